/*
 * Acts as a trampoline: if it is the root of its task it starts the app's launch activity, and it
 * finishes itself at once either way.
 */
package ru.telnevia.ads.android.runtime;

import android.os.Bundle;

public final class IntentActivity extends androidx.appcompat.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(this.isTaskRoot()) {
            this.startActivity(this.getPackageManager().getLaunchIntentForPackage(this.getPackageName()));
        }

        this.finish();
    }
}
