package ru.telnevia.ads.session;

import android.content.Context;

/**
 * Stand-in for the ad and statistics library's session (that library and its server are not
 * here): its settings name the application the statistics are about.
 */
public final class ApiSession {
    public final Settings settings;

    public ApiSession(Context context) {
        this.settings = new Settings(context.getPackageName());
    }

    public static final class Settings {
        private final String appId;

        Settings(String appId) {
            this.appId = appId;
        }

        /**
         * The application's package name.
         */
        public String getAppId() {
            return appId;
        }
    }
}
