package ru.telnevia.ads.runtime.identity.provider;

/**
 * Stand-in for the ad and statistics library's device id provider (that library and its server
 * are not here): the device's ANDROID_ID (null when the system has none).
 */
public final class AndroidIdProvider {
    private final String androidId;

    public AndroidIdProvider(String androidId) {
        this.androidId = androidId;
    }

    public String getAndroidId() {
        return androidId;
    }
}
