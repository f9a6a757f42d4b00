/*
 * Wraps the AppMetrica analytics SDK in static methods. initAppMetrica activates it with the key
 * held in API_key and turns on automatic activity tracking, and reportEvent forwards one key/value
 * event.
 */
package ru.dravera.hpsp;

import android.app.Application;
import android.content.Context;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class YandexAppMetricaAccessor {
    private static String API_key = "YOUR_APPMETRICA_API_KEY";

    /**
     * Called from the application's onCreate.
     */
    public static void initAppMetrica(Context applicationContext, Application application) {
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(API_key).build();
        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(applicationContext, config);
        // Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking(application);
    }

    public static void reportEvent(String key, String value) {
        YandexMetrica.reportEvent(key, value);
    }

}
