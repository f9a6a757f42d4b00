package ru.telnevia.ads;

/**
 * Stand-in for the ad and statistics library's string id holder (that library and its server
 * are not here): the ids of the library's strings in src/main/res/values/ads_strings.xml.
 */
public final class StringIds {
    public static final int app_preferences = R.string.app_preferences;
    public static final int api_url = R.string.api_url;
    public static final int key_api_url = R.string.key_api_url;

    private StringIds() {
    }
}
