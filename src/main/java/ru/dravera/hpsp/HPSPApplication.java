/*
 * Application entry point: it starts analytics once the process is created and applies the saved
 * or current language as soon as a base context is attached.
 */
package ru.dravera.hpsp;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

public class HPSPApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        YandexAppMetricaAccessor.initAppMetrica(getApplicationContext(), this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        LocaleManager.getInstance().updateLanguage(getBaseContext());
    }
}
