/*
 * Runs the statistics service against the recording ApiClient. The first test waits for the first
 * batch and checks its path, its app id and its device and app info events. The second test
 * creates the manifest's providers by hand, lets the first batch go out, and moves the launch
 * activity to the background and back. It then reads the service's private event queue and expects
 * the session events in order.
 */
package ru.telnevia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.dravera.hpsp.SplashScreen;
import ru.telnevia.ads.network.api.ApiClient;
import ru.telnevia.ads.runtime.StatisticsEvent;
import ru.telnevia.ads.runtime.events.SendStatisticsRequest;
import ru.telnevia.ads.session.ApiRequestFactory;
import ru.telnevia.ads.statistics.StatisticsSenderService;

@RunWith(RobolectricTestRunner.class)
public class StatisticsSenderServiceTest {
    @Test
    public void sendsTheCollectedEventsAsABatch() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        AdTestData.storeServerSettings(context);

        // startCommand begins the send cycle; the request itself is sent off the test thread, so
        // firstRequest has to wait for it.
        StatisticsSenderService service = Robolectric.buildService(StatisticsSenderService.class).create().startCommand(0, 1).get();

        ApiRequestFactory.Request request = firstRequest(service.getStatisticsSender());
        assertEquals("statistics", request.path);
        SendStatisticsRequest batch = (SendStatisticsRequest) request.body;
        assertEquals(context.getPackageName(), batch.appId);
        List<String> types = new ArrayList<>();
        for (StatisticsEvent event : batch.events) {
            types.add(event.type);
        }
        // The list of event types is the failure message, so a failing run shows what was actually
        // sent.
        assertTrue(types.toString(), types.contains("device_info"));
        assertTrue(types.toString(), types.contains("app_info"));
    }

    @Test
    public void sessionTrackerReportsTheAppGoingToTheBackgroundAndBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdTestData.storeServerSettings(context);
        // Robolectric creates none of the providers the manifest declares; Android creates each at
        // process start.
        PackageManager packageManager = context.getPackageManager();
        ProviderInfo[] providers = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
            ((ContentProvider) Class.forName(provider.name).newInstance()).attachInfo(context, provider);
        }
        StatisticsSenderService service = Robolectric.buildService(StatisticsSenderService.class).create().startCommand(0, 1).get();
        // The first batch is out; events queued from now on wait in the queue for the next cycle.
        firstRequest(service.getStatisticsSender());

        Intent launch = packageManager.getLaunchIntentForPackage(context.getPackageName());
        // The launch activity is built from the package's real launch intent, as the system would
        // start it.
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, launch).setup();
        splash.pause().stop();
        // Advances the main looper's clock by one second, so delayed work posted while the
        // activity was stopped gets to run before it comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        splash.restart().resume();

        // The queue is private, so the test reads it by reflection.
        Field queueField = StatisticsSenderService.class.getDeclaredField("eventQueue");
        queueField.setAccessible(true);
        List<?> queue = (List<?>) queueField.get(service);
        List<String> sessionEvents = new ArrayList<>();
        // Holds the list's lock while walking it, so the walk does not overlap other code that
        // locks the same list.
        synchronized (queue) {
            for (Object event : queue) {
                if (((StatisticsEvent) event).type.startsWith("session_")) {
                    sessionEvents.add(((StatisticsEvent) event).type);
                }
            }
        }
        // Expects a start, a stop on going to the background, and a new start on return; other
        // event types are ignored.
        assertEquals(Arrays.asList("session_start", "session_stop", "session_start"), sessionEvents);
    }

    /**
     * Polls every 50 ms for up to 10 seconds. If nothing was sent by then, get(0) throws and the
     * test fails.
     */
    private static ApiRequestFactory.Request firstRequest(ApiClient client) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (client.getSentRequests().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        return client.getSentRequests().get(0);
    }
}
