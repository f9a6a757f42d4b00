/*
 * Checks that IntentActivity, when started as the first activity of its task, starts the app's
 * launch activity and then finishes.
 */
package ru.telnevia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.telnevia.ads.android.runtime.IntentActivity;

@RunWith(RobolectricTestRunner.class)
public class IntentActivityTest {
    @Test
    public void asTaskRootItOpensTheLauncherAndFinishes() {
        // The activity is built with no intent and no other activity in front of it, so it is the
        // root of its task.
        IntentActivity activity = Robolectric.buildActivity(IntentActivity.class).setup().get();

        Intent launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Only the component is compared, because flags or extras on the started intent may
        // differ.
        assertEquals(launcher.getComponent(), started.getComponent());
        assertTrue(activity.isFinishing());
    }
}
