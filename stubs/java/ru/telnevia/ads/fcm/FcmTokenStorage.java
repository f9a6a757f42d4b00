package ru.telnevia.ads.fcm;

import android.content.Context;

import ru.telnevia.ads.R;

/**
 * Stand-in for the ad and statistics library's token storage (that library and its server are not
 * here): keeps the Firebase token in the library's preferences.
 */
public final class FcmTokenStorage {
    private static final String KEY_TOKEN = "fcm_token";

    public void saveToken(Context context, String token) {
        context.getSharedPreferences(context.getString(R.string.app_preferences), Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_TOKEN, token)
                .apply();
    }
}
