package ru.telnevia.ads.api.database.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import ru.telnevia.ads.api.models.BackgroundNotificationRestriction;

/**
 * Stand-in for the ad and statistics library's contact DAO (that library and its server are not
 * here): reads the BackgroundNotificationRestriction table of the Room database Database_Impl
 * defines.
 */
public final class ContactDaoImpl implements ContactDao {
    private final RoomDatabase database;

    public ContactDaoImpl(RoomDatabase database) {
        this.database = database;
    }

    @Override
    public BackgroundNotificationRestriction getRecord(String adId) {
        Cursor cursor = database.query("SELECT `adId`, `allowed` FROM `BackgroundNotificationRestriction` WHERE `adId` = ?", new Object[]{adId});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new BackgroundNotificationRestriction(cursor.getString(0), cursor.getInt(1) != 0);
        } finally {
            cursor.close();
        }
    }
}
