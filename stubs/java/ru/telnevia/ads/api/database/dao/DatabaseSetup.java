package ru.telnevia.ads.api.database.dao;

import android.content.Context;

import androidx.room.Room;

import java.io.File;

import ru.telnevia.ads.api.database.Database;

/**
 * Stand-in for the ad and statistics library's database setup (that library and its server are
 * not here): opens the Room database that Database_Impl defines, once per database file.
 */
public final class DatabaseSetup {
    public static final DatabaseSetup INSTANCE = new DatabaseSetup();
    private static final String DATABASE_NAME = "ads.db";
    private Database database;
    private File databaseFile;

    private DatabaseSetup() {
    }

    /**
     * BootReceiver and the ad screen read the database on the main thread, so such queries are
     * allowed.
     */
    public synchronized Database open(Context context) {
        File file = context.getDatabasePath(DATABASE_NAME);
        if (database == null || !file.equals(databaseFile)) {
            if (database != null) {
                database.close();
            }
            database = Room.databaseBuilder(context.getApplicationContext(), Database.class, DATABASE_NAME)
                    .allowMainThreadQueries()
                    .build();
            databaseFile = file;
        }
        return database;
    }
}
