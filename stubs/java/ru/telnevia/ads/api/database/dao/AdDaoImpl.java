package ru.telnevia.ads.api.database.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.telnevia.ads.api.models.PushMessage;
import ru.telnevia.ads.model.AdModel;

/**
 * Stand-in for the ad and statistics library's ad DAO (that library and its server are not here):
 * reads the AdModel and BackgroundTask tables of the Room database Database_Impl defines.
 */
public final class AdDaoImpl implements AdDao {
    private final RoomDatabase database;

    public AdDaoImpl(RoomDatabase database) {
        this.database = database;
    }

    @Override
    public List<AdModel> getAllAds() {
        List<AdModel> ads = new ArrayList<>();
        Cursor cursor = database.query("SELECT `bdId`, `adId`, `previewUri`, `name`, `endDate`, `content` FROM `AdModel` ORDER BY `bdId`", null);
        try {
            while (cursor.moveToNext()) {
                ads.add(new AdModel(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.isNull(4) ? null : cursor.getLong(4), cursor.getString(5)));
            }
        } finally {
            cursor.close();
        }
        return ads;
    }

    @Override
    public PushMessage getPushMessage(long id) {
        Cursor cursor = database.query("SELECT `id`, `adId`, `header`, `message`, `key`, `triggerId` FROM `BackgroundTask` WHERE `id` = ?", new Object[]{id});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new PushMessage(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getInt(5));
        } finally {
            cursor.close();
        }
    }
}
