package ru.telnevia.ads.api.database.dao;

import android.content.Context;

import androidx.room.Room;

import ru.telnevia.ads.api.database.Database;

/**
 * Stand-in for the ad and statistics library's database setup (that library and its server are
 * not here): opens the Room database that Database_Impl defines.
 */
public final class DatabaseSetup {
    public static final DatabaseSetup INSTANCE = new DatabaseSetup();
    private static final String DATABASE_NAME = "ads.db";

    private DatabaseSetup() {
    }

    /**
     * BootReceiver and the ad screen read the database on the main thread, so such queries are
     * allowed.
     */
    public Database open(Context context) {
        return Room.databaseBuilder(context.getApplicationContext(), Database.class, DATABASE_NAME)
                .allowMainThreadQueries()
                .build();
    }
}
