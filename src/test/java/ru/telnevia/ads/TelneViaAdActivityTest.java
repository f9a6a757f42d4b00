/*
 * Opens the ad activity for a stored ad and checks that its AdFragment shows the ad's name and
 * that the close button finishes the activity.
 */
package ru.telnevia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.telnevia.ads.android.runtime.AdFragment;
import ru.telnevia.ads.android.runtime.TelneViaAdActivity;

@RunWith(RobolectricTestRunner.class)
public class TelneViaAdActivityTest {
    @Test
    public void showsTheAdOfItsAdIdAndTheCloseButtonFinishesIt() {
        Context context = RuntimeEnvironment.getApplication();
        // The activity can only load ad-1 once the settings and the row are stored.
        AdTestData.storeServerSettings(context);
        AdTestData.insertAd(context, "ad-1", "Spring sale", "Tones for spring");
        Intent intent = new Intent(context, TelneViaAdActivity.class).putExtra("adId", "ad-1");

        TelneViaAdActivity activity = Robolectric.buildActivity(TelneViaAdActivity.class, intent).setup().get();

        // The ad is shown by the fragment placed in this container, not by the activity's own
        // layout.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.is_fragment_layout);
        assertTrue(fragment instanceof AdFragment);
        assertEquals("Spring sale", ((TextView) fragment.requireView().findViewById(R.id.adNameTextView)).getText().toString());
        // The click goes through the button's listener, as a real tap would.
        activity.findViewById(R.id.closeImageButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
