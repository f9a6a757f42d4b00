package ru.telnevia.ads.api.database.dao;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import ru.telnevia.ads.core.entity.PushEventRecord;

/**
 * Stand-in for the ad and statistics library's background DAO (that library and its server are
 * not here): keeps each push event as a row of the TimerState table of the Room database
 * Database_Impl defines (timerId holds the scId, time the sentat).
 */
public final class BackgroundDaoImpl implements BackgroundDao {
    private final RoomDatabase database;

    public BackgroundDaoImpl(RoomDatabase database) {
        this.database = database;
    }

    @Override
    public void insert(PushEventRecord record) {
        SupportSQLiteStatement statement = database.compileStatement("INSERT INTO `TimerState` (`adId`, `timerId`, `time`) VALUES (?, ?, ?)");
        try {
            statement.bindString(1, record.getAdId());
            statement.bindLong(2, record.getScId());
            statement.bindLong(3, record.getSentat());
            statement.executeInsert();
        } finally {
            try {
                statement.close();
            } catch (java.io.IOException ignored) {
            }
        }
    }
}
