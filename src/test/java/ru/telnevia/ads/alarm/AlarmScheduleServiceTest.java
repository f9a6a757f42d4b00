/*
 * Checks that AlarmScheduleService, given the id of a push stored in the BackgroundTask table,
 * either posts that push as a notification or, when the ad may not show pushes, posts nothing and
 * still records a status in the shared AdManager outbox. storePush prepares the database that both
 * tests share. Each test then calls onHandleIntent directly and checks the results once it
 * returns.
 */
package ru.telnevia.ads.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.sqlite.db.SupportSQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.telnevia.ads.AdTestData;
import ru.telnevia.ads.android.runtime.AdFragment;
import ru.telnevia.ads.manager.AdManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmScheduleServiceTest {
    /**
     * Returns the open database so that a test can add rows next to the stored push.
     */
    private static SupportSQLiteDatabase storePush(Context context) {
        AdTestData.storeServerSettings(context);
        // Clears any ad that another test left marked as open, because pushes for an open ad
        // screen come as a broadcast instead of a notification.
        AdFragment.currentAdId = null;
        SupportSQLiteDatabase database = AdTestData.database(context);
        // Stores row 12, where header is the title, message the body and key the link (empty
        // here), and triggerId -1 means no scId.
        database.execSQL("INSERT INTO `BackgroundTask` (`id`, `hasZone`, `hasDate`, `hasElapsedTime`, `header`, `message`, `key`, `adId`, `triggerId`)"
                + " VALUES (?, 0, 0, 0, ?, ?, ?, ?, ?)", new Object[]{12, "Evening tones", "Time to relax", "", "ad-9", -1});
        return database;
    }

    @Test
    public void showsTheStoredPushOfAnId() {
        Context context = RuntimeEnvironment.getApplication();
        storePush(context);
        AlarmScheduleService service = Robolectric.buildService(AlarmScheduleService.class).create().get();

        // The id is passed as the string "12" and must match the row id that storePush stored.
        service.onHandleIntent(new Intent().putExtra("id", "12").putExtra("background", true));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under id 10001, so it must be posted under that id.
        Notification notification = shadowOf(notificationManager).getNotification(10001);
        assertEquals("Evening tones", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Time to relax", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The tap intent must carry the ad's id.
        assertEquals("ad-9", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("adId"));
    }

    @Test
    public void anInactiveContactGetsNoNotificationButItsStatusIsUpdated() {
        Context context = RuntimeEnvironment.getApplication();
        // allowed 0 marks ad-9 as not allowed to show pushes.
        storePush(context).execSQL("INSERT INTO `BackgroundNotificationRestriction` (`adId`, `allowed`) VALUES (?, ?)", new Object[]{"ad-9", 0});
        // The outbox is static and shared by the whole process, so any status left by another test
        // is removed first.
        AdManager.INSTANCE.statuses.clear();
        AlarmScheduleService service = Robolectric.buildService(AlarmScheduleService.class).create().get();

        service.onHandleIntent(new Intent().putExtra("id", "12").putExtra("background", true));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        // The expected status is "delivered:" followed by the push id, 12.
        assertEquals("delivered:12", AdManager.INSTANCE.statuses.get("ad-9"));
    }
}
