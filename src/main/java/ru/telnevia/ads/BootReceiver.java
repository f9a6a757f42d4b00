/*
 * On either boot-completed broadcast, it rebuilds an AdManager from the two URLs saved in the
 * app's private preferences and reschedules every stored ad. Nothing happens when either URL is
 * missing or empty. Errors opening the database and illegal-state errors are dropped, so the
 * receiver returns quietly.
 */
package ru.telnevia.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteCantOpenDatabaseException;

import ru.telnevia.ads.manager.AdManager;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(context, "context");
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(intent, "intent");
        String action = intent.getAction();
        // The normal boot broadcast and the locked-boot one lead to the same rescheduling. Any
        // other action is ignored.
        if (kotlin.jvm.internal.Intrinsics.areEqual(action, "android.intent.action.BOOT_COMPLETED") || kotlin.jvm.internal.Intrinsics.areEqual(action, "android.intent.action.LOCKED_BOOT_COMPLETED")) {
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_preferences), Context.MODE_PRIVATE);
                String key = context.getString(R.string.api_url);
                String apiUrl = sharedPreferences.getString(key, "");
                key = context.getString(R.string.key_api_url);
                String keyApiUrl = sharedPreferences.getString(key, "");
                // A missing key yields the "" default, so absent and empty values are treated
                // alike.
                boolean isEmpty = apiUrl == null || apiUrl.length() == 0;
                if (!isEmpty) {
                    isEmpty = keyApiUrl == null || keyApiUrl.length() == 0;
                    if (!isEmpty) {
                        Context applicationContext = context.getApplicationContext();
                        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(applicationContext, "context.applicationContext");
                        AdManager adManager = new AdManager(applicationContext, apiUrl, keyApiUrl);
                        // Every ad read back from the database is handed to scheduleAds in one
                        // call.
                        adManager.scheduleAds(adManager.getDatabase().adDao().getAllAds());
                    }
                }
            } catch (SQLiteCantOpenDatabaseException | IllegalStateException ignored) {
            }
        }

    }
}
