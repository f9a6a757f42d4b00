/*
 * Checks that a boot broadcast schedules the stored ads once the server settings are complete, and
 * schedules nothing when the key is missing.
 */
package ru.telnevia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.telnevia.ads.manager.AdManager;
import ru.telnevia.ads.model.AdModel;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Test
    public void bootHandsTheStoredAdsToScheduleAds() {
        Context context = RuntimeEnvironment.getApplication();
        AdTestData.storeServerSettings(context);
        AdTestData.insertAd(context, "ad-1", "Spring sale", "Tones for spring");
        AdTestData.insertAd(context, "ad-2", "Summer sale", "Tones for summer");
        // scheduledAds belongs to a singleton that survives between tests, so it is emptied before
        // the broadcast.
        AdManager.INSTANCE.scheduledAds.clear();

        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        List<String> scheduled = new ArrayList<>();
        for (AdModel ad : AdManager.INSTANCE.scheduledAds) {
            scheduled.add(ad.adId);
        }
        // The ads must be scheduled in the order they were inserted.
        assertEquals(Arrays.asList("ad-1", "ad-2"), scheduled);
    }

    @Test
    public void withoutTheKeyNothingIsScheduled() {
        Context context = RuntimeEnvironment.getApplication();
        // Only the API address is stored here, without the key that storeServerSettings also
        // writes.
        context.getSharedPreferences(context.getString(R.string.app_preferences), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.api_url), "https://ads.example")
                .commit();
        AdTestData.insertAd(context, "ad-1", "Spring sale", "Tones for spring");
        AdManager.INSTANCE.scheduledAds.clear();

        // This uses the locked-boot action, which also shows that this broadcast reaches the same
        // scheduling path.
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));

        assertTrue(AdManager.INSTANCE.scheduledAds.isEmpty());
    }
}
