package ru.telnevia.ads.api.database;

import androidx.room.j_2;
import androidx.room.l;
import androidx.room.s.e_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import ru.telnevia.ads.api.database.dao.AdDao;
import ru.telnevia.ads.api.database.dao.AdDaoImpl;
import ru.telnevia.ads.api.database.dao.BackgroundDao;
import ru.telnevia.ads.api.database.dao.BackgroundDaoImpl;
import ru.telnevia.ads.api.database.dao.ContactDao;
import ru.telnevia.ads.api.database.dao.ContactDaoImpl;

/**
 * Builds the five-table schema, checks an opened database against it, and hands out one instance
 * of each DAO per database object.
 */
public final class Database_Impl extends Database {
    /**
     * Volatile so a DAO published under the lock in the getters below is seen fully built by
     * threads that read it without the lock.
     */
    private volatile ContactDao contactDaoImpl;
    private volatile AdDao adDaoImpl;
    private volatile BackgroundDao backgroundDaoImpl;

    @Override
    protected androidx.room.g_2 e() {
        // Both maps are empty: no table here has a shadow table or a view.
        HashMap _shadowTablesMap = new HashMap(0);
        HashMap _viewTables = new HashMap(0);
        // These names must stay the same as the five tables created and dropped in the open
        // callback below; keep all three lists matched when a table is added.
        return new androidx.room.g_2(this, _shadowTablesMap, _viewTables, new String[]{"AdModel", "BackgroundTask", "TimerState", "BackgroundNotificationRestriction", "RecommendSendedContact"});
    }

    @Override
    protected c.r.a.c_2 f(androidx.room.a config) {
        l _openCallback = new l(config, new l.a(1) {
            @Override
            public void a(c.r.a.b_2 _db) {
                // endDate is the only column of AdModel that may be null.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `AdModel` (`bdId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `adId` TEXT NOT NULL, `previewUri` TEXT NOT NULL, `name` TEXT NOT NULL, `endDate` INTEGER, `content` TEXT NOT NULL)");
                // The unique index allows one AdModel row per adId; a second insert with the same
                // adId fails unless the insert replaces.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_AdModel_adId` ON `AdModel` (`adId`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `BackgroundTask` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `hasZone` INTEGER NOT NULL, `radius` REAL, `lat` REAL, `lng` REAL, `hasDate` INTEGER NOT NULL, `date` INTEGER, `dateRepeat` INTEGER, `hasElapsedTime` INTEGER NOT NULL, `elapsedTime` INTEGER, `elapsedTimeRepeat` INTEGER, `header` TEXT NOT NULL, `message` TEXT NOT NULL, `key` TEXT NOT NULL, `adId` TEXT NOT NULL, `triggerId` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `TimerState` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `adId` TEXT NOT NULL, `timerId` INTEGER NOT NULL, `time` INTEGER NOT NULL)");
                // adId is the primary key here, so each ad has at most one restriction row.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `BackgroundNotificationRestriction` (`adId` TEXT NOT NULL, `allowed` INTEGER NOT NULL, PRIMARY KEY(`adId`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `RecommendSendedContact` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `adId` TEXT NOT NULL, `contactId` TEXT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must equal the first string passed to l below; change both together
                // whenever the schema changes.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '28a3a23956c98fd895cf4a1ee13c6068')");
            }

            @Override
            public void b(c.r.a.b_2 _db) {
                // Drops every table the create step makes, so after this the create step rebuilds
                // an empty schema.
                _db.execSQL("DROP TABLE IF EXISTS `AdModel`");
                _db.execSQL("DROP TABLE IF EXISTS `BackgroundTask`");
                _db.execSQL("DROP TABLE IF EXISTS `TimerState`");
                _db.execSQL("DROP TABLE IF EXISTS `BackgroundNotificationRestriction`");
                _db.execSQL("DROP TABLE IF EXISTS `RecommendSendedContact`");
                if (Database_Impl.this.g != null) {
                    int _i = 0;

                    for(int _size = Database_Impl.this.g.size(); _i < _size; ++_i) {
                        ((j_2.b_2)Database_Impl.this.g.get(_i)).b(_db);
                    }
                }

            }

            @Override
            protected void c(c.r.a.b_2 _db) {
                if (Database_Impl.this.g != null) {
                    int _i = 0;

                    for(int _size = Database_Impl.this.g.size(); _i < _size; ++_i) {
                        ((j_2.b_2)Database_Impl.this.g.get(_i)).a(_db);
                    }
                }

            }

            @Override
            public void d(c.r.a.b_2 _db) {
                Database_Impl.this.a_4 = _db;
                Database_Impl.this.m(_db);
                if (Database_Impl.this.g != null) {
                    int _i = 0;

                    for(int _size = Database_Impl.this.g.size(); _i < _size; ++_i) {
                        ((j_2.b_2)Database_Impl.this.g.get(_i)).c(_db);
                    }
                }

            }

            @Override
            public void e(c.r.a.b_2 _db) {
            }

            @Override
            public void f(c.r.a.b_2 _db) {
                androidx.room.s.c_2.a(_db);
            }

            @Override
            protected l.b_2 g(c.r.a.b_2 _db) {
                // Tables are checked one at a time in this order, and the first mismatch returns
                // at once, so only that table is named in the message.
                HashMap _columnsAdModel = new HashMap(6);
                // Each descriptor must mirror its CREATE TABLE statement: same column names, same
                // SQL types, and NOT NULL only where the statement says so.
                _columnsAdModel.put("bdId", new e_2.a("bdId", "INTEGER", true, 1, (String)null, 1));
                _columnsAdModel.put("adId", new e_2.a("adId", "TEXT", true, 0, (String)null, 1));
                _columnsAdModel.put("previewUri", new e_2.a("previewUri", "TEXT", true, 0, (String)null, 1));
                _columnsAdModel.put("name", new e_2.a("name", "TEXT", true, 0, (String)null, 1));
                _columnsAdModel.put("endDate", new e_2.a("endDate", "INTEGER", false, 0, (String)null, 1));
                _columnsAdModel.put("content", new e_2.a("content", "TEXT", true, 0, (String)null, 1));
                HashSet _foreignKeysAdModel = new HashSet(0);
                HashSet _indicesAdModel = new HashSet(1);
                // The index name and column must match the CREATE UNIQUE INDEX above, or the
                // AdModel check fails even when the table itself matches.
                _indicesAdModel.add(new e_2.d_2("index_AdModel_adId", true, Arrays.asList("adId")));
                e_2 _infoAdModel = new e_2("AdModel", _columnsAdModel, _foreignKeysAdModel, _indicesAdModel);
                e_2 _existingAdModel = e_2.a(_db, "AdModel");
                // On a mismatch the result is false and the message gives both the expected and
                // the found description, for example a column present in one and missing in the
                // other.
                if (!_infoAdModel.equals(_existingAdModel)) {
                    return new l.b_2(false, "AdModel(ru.telnevia.ads.model.AdModel).\n Expected:\n" + _infoAdModel + "\n Found:\n" + _existingAdModel);
                } else {
                    // BackgroundTask has 16 columns; the nullable ones are radius, lat, lng, date,
                    // dateRepeat, elapsedTime and elapsedTimeRepeat, the rest are NOT NULL.
                    HashMap _columnsBackgroundTask = new HashMap(16);
                    _columnsBackgroundTask.put("id", new e_2.a("id", "INTEGER", true, 1, (String)null, 1));
                    _columnsBackgroundTask.put("hasZone", new e_2.a("hasZone", "INTEGER", true, 0, (String)null, 1));
                    _columnsBackgroundTask.put("radius", new e_2.a("radius", "REAL", false, 0, (String)null, 1));
                    _columnsBackgroundTask.put("lat", new e_2.a("lat", "REAL", false, 0, (String)null, 1));
                    _columnsBackgroundTask.put("lng", new e_2.a("lng", "REAL", false, 0, (String)null, 1));
                    _columnsBackgroundTask.put("hasDate", new e_2.a("hasDate", "INTEGER", true, 0, (String)null, 1));
                    _columnsBackgroundTask.put("date", new e_2.a("date", "INTEGER", false, 0, (String)null, 1));
                    _columnsBackgroundTask.put("dateRepeat", new e_2.a("dateRepeat", "INTEGER", false, 0, (String)null, 1));
                    _columnsBackgroundTask.put("hasElapsedTime", new e_2.a("hasElapsedTime", "INTEGER", true, 0, (String)null, 1));
                    _columnsBackgroundTask.put("elapsedTime", new e_2.a("elapsedTime", "INTEGER", false, 0, (String)null, 1));
                    _columnsBackgroundTask.put("elapsedTimeRepeat", new e_2.a("elapsedTimeRepeat", "INTEGER", false, 0, (String)null, 1));
                    _columnsBackgroundTask.put("header", new e_2.a("header", "TEXT", true, 0, (String)null, 1));
                    _columnsBackgroundTask.put("message", new e_2.a("message", "TEXT", true, 0, (String)null, 1));
                    _columnsBackgroundTask.put("key", new e_2.a("key", "TEXT", true, 0, (String)null, 1));
                    _columnsBackgroundTask.put("adId", new e_2.a("adId", "TEXT", true, 0, (String)null, 1));
                    _columnsBackgroundTask.put("triggerId", new e_2.a("triggerId", "INTEGER", true, 0, (String)null, 1));
                    HashSet _foreignKeysBackgroundTask = new HashSet(0);
                    HashSet _indicesBackgroundTask = new HashSet(0);
                    e_2 _infoBackgroundTask = new e_2("BackgroundTask", _columnsBackgroundTask, _foreignKeysBackgroundTask, _indicesBackgroundTask);
                    e_2 _existingBackgroundTask = e_2.a(_db, "BackgroundTask");
                    if (!_infoBackgroundTask.equals(_existingBackgroundTask)) {
                        return new l.b_2(false, "BackgroundTask(ru.telnevia.ads.api.models.BackgroundTask).\n Expected:\n" + _infoBackgroundTask + "\n Found:\n" + _existingBackgroundTask);
                    } else {
                        HashMap _columnsTimerState = new HashMap(4);
                        _columnsTimerState.put("id", new e_2.a("id", "INTEGER", true, 1, (String)null, 1));
                        _columnsTimerState.put("adId", new e_2.a("adId", "TEXT", true, 0, (String)null, 1));
                        _columnsTimerState.put("timerId", new e_2.a("timerId", "INTEGER", true, 0, (String)null, 1));
                        _columnsTimerState.put("time", new e_2.a("time", "INTEGER", true, 0, (String)null, 1));
                        HashSet _foreignKeysTimerState = new HashSet(0);
                        HashSet _indicesTimerState = new HashSet(0);
                        e_2 _infoTimerState = new e_2("TimerState", _columnsTimerState, _foreignKeysTimerState, _indicesTimerState);
                        e_2 _existingTimerState = e_2.a(_db, "TimerState");
                        if (!_infoTimerState.equals(_existingTimerState)) {
                            return new l.b_2(false, "TimerState(ru.telnevia.ads.api.models.TimerState).\n Expected:\n" + _infoTimerState + "\n Found:\n" + _existingTimerState);
                        } else {
                            HashMap _columnsBackgroundNotificationRestriction = new HashMap(2);
                            // Here adId is the primary key, unlike the other tables, which key on
                            // an autoincrement id.
                            _columnsBackgroundNotificationRestriction.put("adId", new e_2.a("adId", "TEXT", true, 1, (String)null, 1));
                            _columnsBackgroundNotificationRestriction.put("allowed", new e_2.a("allowed", "INTEGER", true, 0, (String)null, 1));
                            HashSet _foreignKeysBackgroundNotificationRestriction = new HashSet(0);
                            HashSet _indicesBackgroundNotificationRestriction = new HashSet(0);
                            e_2 _infoBackgroundNotificationRestriction = new e_2("BackgroundNotificationRestriction", _columnsBackgroundNotificationRestriction, _foreignKeysBackgroundNotificationRestriction, _indicesBackgroundNotificationRestriction);
                            e_2 _existingBackgroundNotificationRestriction = e_2.a(_db, "BackgroundNotificationRestriction");
                            if (!_infoBackgroundNotificationRestriction.equals(_existingBackgroundNotificationRestriction)) {
                                return new l.b_2(false, "BackgroundNotificationRestriction(ru.telnevia.ads.api.models.BackgroundNotificationRestriction).\n Expected:\n" + _infoBackgroundNotificationRestriction + "\n Found:\n" + _existingBackgroundNotificationRestriction);
                            } else {
                                HashMap _columnsRecommendSendedContact = new HashMap(3);
                                _columnsRecommendSendedContact.put("id", new e_2.a("id", "INTEGER", true, 1, (String)null, 1));
                                _columnsRecommendSendedContact.put("adId", new e_2.a("adId", "TEXT", true, 0, (String)null, 1));
                                _columnsRecommendSendedContact.put("contactId", new e_2.a("contactId", "TEXT", true, 0, (String)null, 1));
                                HashSet _foreignKeysRecommendSendedContact = new HashSet(0);
                                HashSet _indicesRecommendSendedContact = new HashSet(0);
                                e_2 _infoRecommendSendedContact = new e_2("RecommendSendedContact", _columnsRecommendSendedContact, _foreignKeysRecommendSendedContact, _indicesRecommendSendedContact);
                                e_2 _existingRecommendSendedContact = e_2.a(_db, "RecommendSendedContact");
                                // The result is true only when all five tables match; any earlier
                                // mismatch has already returned false.
                                return !_infoRecommendSendedContact.equals(_existingRecommendSendedContact) ? new l.b_2(false, "RecommendSendedContact(ru.telnevia.ads.api.models.RecommendSendedContact).\n Expected:\n" + _infoRecommendSendedContact + "\n Found:\n" + _existingRecommendSendedContact) : new l.b_2(true, (String)null);
                            }
                        }
                    }
                }
            }
        }, "28a3a23956c98fd895cf4a1ee13c6068", "8d58bb9d81e9c839873cac061c13e107");
        c.r.a.c_2.b_2.a _sqliteConfigBuilder = c.r.a.c_2.b_2.a(config.b);
        _sqliteConfigBuilder.c(config.c);
        _sqliteConfigBuilder.b(_openCallback);
        c.r.a.c_2.b_2 _sqliteConfig = _sqliteConfigBuilder.a();
        return config.a.a(_sqliteConfig);
    }

    @Override
    public ContactDao contactDao() {
        // First read without the lock; the second check inside the lock makes sure two threads
        // arriving together still create only one ContactDaoImpl.
        if (this.contactDaoImpl != null) {
            return this.contactDaoImpl;
        } else {
            synchronized(this) {
                if (this.contactDaoImpl == null) {
                    this.contactDaoImpl = new ContactDaoImpl(this);
                }

                return this.contactDaoImpl;
            }
        }
    }

    @Override
    public AdDao adDao() {
        // Same double-checked pattern as contactDao: at most one AdDaoImpl per database object.
        if (this.adDaoImpl != null) {
            return this.adDaoImpl;
        } else {
            synchronized(this) {
                if (this.adDaoImpl == null) {
                    this.adDaoImpl = new AdDaoImpl(this);
                }

                return this.adDaoImpl;
            }
        }
    }

    @Override
    public BackgroundDao backgroundDao() {
        // Same double-checked pattern: at most one BackgroundDaoImpl per database object.
        if (this.backgroundDaoImpl != null) {
            return this.backgroundDaoImpl;
        } else {
            synchronized(this) {
                if (this.backgroundDaoImpl == null) {
                    this.backgroundDaoImpl = new BackgroundDaoImpl(this);
                }

                return this.backgroundDaoImpl;
            }
        }
    }
}
