package ru.telnevia.ads.api.database.dao;

import ru.telnevia.ads.api.models.BackgroundNotificationRestriction;

/**
 * Stand-in for the ad and statistics library's contact DAO (that library and its server are not
 * here): whether an ad may still show pushes.
 */
public interface ContactDao {
    /**
     * The stored record of this ad, or null when none is stored.
     */
    BackgroundNotificationRestriction getRecord(String adId);
}
