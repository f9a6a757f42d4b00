/*
 * Prepares the state the ad tests need: server settings in the library's preferences and ad rows
 * in its database. Tests call storeServerSettings before anything that reads the settings.
 */
package ru.telnevia.ads;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteDatabase;

import ru.telnevia.ads.manager.AdManager;

/**
 * The server settings and database rows the library finds on a device where it has run.
 */
public final class AdTestData {
    private AdTestData() {
    }

    public static void storeServerSettings(Context context) {
        // commit is synchronous, so the values are saved before code under test reads them.
        context.getSharedPreferences(context.getString(R.string.app_preferences), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.api_url), "https://ads.example")
                .putString(context.getString(R.string.key_api_url), "key-1")
                .commit();
    }

    public static SupportSQLiteDatabase database(Context context) {
        // Opens the database through a new AdManager, which gets the same server settings that
        // storeServerSettings writes.
        return new AdManager(context, "https://ads.example", "key-1").getDatabase().getOpenHelper().getWritableDatabase();
    }

    public static void insertAd(Context context, String adId, String name, String content) {
        // Rows get an empty previewUri and a null endDate; only the id, name and content vary.
        database(context).execSQL("INSERT INTO `AdModel` (`adId`, `previewUri`, `name`, `endDate`, `content`) VALUES (?, ?, ?, NULL, ?)",
                new Object[]{adId, "", name, content});
    }
}
