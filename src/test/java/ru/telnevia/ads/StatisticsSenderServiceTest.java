package ru.telnevia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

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

        StatisticsSenderService service = Robolectric.buildService(StatisticsSenderService.class).create().startCommand(0, 1).get();

        ApiClient client = service.getStatisticsSender();
        long deadline = System.currentTimeMillis() + 10000;
        while (client.getSentRequests().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        ApiRequestFactory.Request request = client.getSentRequests().get(0);
        assertEquals("statistics", request.path);
        SendStatisticsRequest batch = (SendStatisticsRequest) request.body;
        assertEquals(context.getPackageName(), batch.appId);
        List<String> types = new ArrayList<>();
        for (StatisticsEvent event : batch.events) {
            types.add(event.type);
        }
        assertTrue(types.toString(), types.contains("device_info"));
        assertTrue(types.toString(), types.contains("app_info"));
    }
}
