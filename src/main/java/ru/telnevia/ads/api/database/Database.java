/*
 * Abstract Room database whose three DAO getters are supplied by the Database_Impl subclass, which
 * defines the five concrete tables.
 */
package ru.telnevia.ads.api.database;

import androidx.room.RoomDatabase;

import ru.telnevia.ads.api.database.dao.AdDao;
import ru.telnevia.ads.api.database.dao.BackgroundDao;
import ru.telnevia.ads.api.database.dao.ContactDao;
import ru.telnevia.ads.api.database.dao.DatabaseSetup;

public abstract class Database extends RoomDatabase {
    public abstract ContactDao contactDao();

    public abstract AdDao adDao();

    public abstract BackgroundDao backgroundDao();

    public Database() {
        // Makes sure DatabaseSetup's static state is initialized
        DatabaseSetup setup = DatabaseSetup.INSTANCE;
    }
}
