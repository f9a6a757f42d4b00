package ru.telnevia.ads.api.models;

/**
 * Stand-in for the ad and statistics library's notification permission of one ad (that library
 * and its server are not here): a row of the BackgroundNotificationRestriction table that
 * Database_Impl creates.
 */
public final class BackgroundNotificationRestriction {
    public final String adId;
    public final boolean allowed;

    public BackgroundNotificationRestriction(String adId, boolean allowed) {
        this.adId = adId;
        this.allowed = allowed;
    }

    /**
     * Whether pushes of this ad may be shown.
     */
    public boolean isActive() {
        return allowed;
    }
}
