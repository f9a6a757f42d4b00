/*
 * Drives the push service with a data message in two cases. With no ad screen open, the message
 * must become one notification that opens the ad activity for its adId. With the same ad already
 * open, the message must appear on that screen and post no notification.
 */
package ru.telnevia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.telnevia.ads.android.runtime.AdFragment;
import ru.telnevia.ads.android.runtime.TelneViaAdActivity;
import ru.telnevia.ads.fcm.FBMessagingService;

@RunWith(RobolectricTestRunner.class)
public class FBMessagingServiceTest {
    /**
     * A data-only message carries title, body and adId as data entries; the only thing that varies
     * is adId.
     */
    private static RemoteMessage pushFor(String adId) {
        return new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .setMessageId("message-1")
                .addData("title", "New tones")
                .addData("body", "Open the spring course")
                .addData("adId", adId)
                .build();
    }

    @Test
    public void dataMessageBecomesANotificationThatOpensTheAd() {
        Context context = RuntimeEnvironment.getApplication();
        // A static value can survive from an earlier test; clearing it means no ad counts as open.
        AdFragment.currentAdId = null;
        FBMessagingService service = Robolectric.buildService(FBMessagingService.class).create().get();

        service.onMessageReceived(pushFor("ad-7"));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("New tones", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // Reads the Intent held by the notification's PendingIntent, without launching it.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TelneViaAdActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("ad-7", opened.getStringExtra("adId"));
    }

    @Test
    public void pushForTheOpenAdGoesToItsScreenInsteadOfANotification() {
        Context context = RuntimeEnvironment.getApplication();
        AdTestData.storeServerSettings(context);
        // The activity needs the settings and the stored ad before it can show ad-7.
        AdTestData.insertAd(context, "ad-7", "Spring sale", "Tones for spring");
        TelneViaAdActivity activity = Robolectric.buildActivity(TelneViaAdActivity.class,
                new Intent(context, TelneViaAdActivity.class).putExtra("adId", "ad-7")).setup().get();
        FBMessagingService service = Robolectric.buildService(FBMessagingService.class).create().get();

        service.onMessageReceived(pushFor("ad-7"));
        // Runs work that was posted to the main thread, so the text appears on screen before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        TextView push = activity.findViewById(R.id.adPushTextView);
        // Title and body are shown on two lines, joined by a newline.
        assertEquals("New tones\nOpen the spring course", push.getText().toString());
    }
}
