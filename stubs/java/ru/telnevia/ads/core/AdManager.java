package ru.telnevia.ads.core;

import android.content.Context;

/**
 * Stand-in for the ad and statistics library's manager as its Kotlin services name it (that
 * library and its server are not here): the same manager as ru.telnevia.ads.manager.AdManager.
 */
public class AdManager extends ru.telnevia.ads.manager.AdManager {
    public AdManager(Context context, String apiUrl, String apiKey) {
        super(context, apiUrl, apiKey);
    }
}
