/*
 * Concrete Room database over five tables. createOpenHelper supplies a delegate that Room drives:
 * on first open it creates the tables and records the schema hash, on a destructive migration it
 * drops them, on validation it checks each table against the expected layout, and on open it keeps
 * the handle and change tracker. Each of these events is forwarded to registered callbacks.
 * clearAllTables empties every table in one transaction and then compacts the file. The three DAO
 * getters each create their implementation lazily, once per database instance, under a lock.
 */
package ru.telnevia.ads.api.database;

import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import ru.telnevia.ads.api.database.dao.AdDao;
import ru.telnevia.ads.api.database.dao.AdDaoImpl;
import ru.telnevia.ads.api.database.dao.BackgroundDao;
import ru.telnevia.ads.api.database.dao.BackgroundDaoImpl;
import ru.telnevia.ads.api.database.dao.ContactDao;
import ru.telnevia.ads.api.database.dao.ContactDaoImpl;

public final class Database_Impl extends Database {
    /**
     * Each DAO is created at most once. volatile lets the unlocked read in the getters see an
     * instance fully published by another thread.
     */
    private volatile ContactDao contactDaoImpl;
    private volatile AdDao adDaoImpl;
    private volatile BackgroundDao backgroundDaoImpl;

    /**
     * Observers of these five table names are notified when writes change them. There are no
     * shadow tables or views, hence the empty maps.
     */
    @Override
    protected androidx.room.InvalidationTracker createInvalidationTracker() {
        HashMap _shadowTablesMap = new HashMap(0);
        HashMap _viewTables = new HashMap(0);
        return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, new String[]{"AdModel", "BackgroundTask", "TimerState", "BackgroundNotificationRestriction", "RecommendSendedContact"});
    }

    @Override
    protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration config) {
        // The delegate's argument 1 is the schema version. The two strings after the delegate are
        // the identity hash checked against room_master_table and a legacy hash. An on-disk
        // database with a different version or hash makes Room take its migration path or raise an
        // error instead of opening it.
        RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // adId is NOT NULL and made unique by the next index, so at most one AdModel row
                // exists per ad id. bdId is the generated row key, and endDate is the only
                // nullable column.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `AdModel` (`bdId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `adId` TEXT NOT NULL, `previewUri` TEXT NOT NULL, `name` TEXT NOT NULL, `endDate` INTEGER, `content` TEXT NOT NULL)");
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_AdModel_adId` ON `AdModel` (`adId`)");
                // The flag columns hasZone, hasDate and hasElapsedTime are NOT NULL, while the
                // zone, date and elapsed-time values that go with them are nullable.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `BackgroundTask` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `hasZone` INTEGER NOT NULL, `radius` REAL, `lat` REAL, `lng` REAL, `hasDate` INTEGER NOT NULL, `date` INTEGER, `dateRepeat` INTEGER, `hasElapsedTime` INTEGER NOT NULL, `elapsedTime` INTEGER, `elapsedTimeRepeat` INTEGER, `header` TEXT NOT NULL, `message` TEXT NOT NULL, `key` TEXT NOT NULL, `adId` TEXT NOT NULL, `triggerId` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `TimerState` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `adId` TEXT NOT NULL, `timerId` INTEGER NOT NULL, `time` INTEGER NOT NULL)");
                // adId itself is the primary key here, giving a single allowed flag per ad, unlike
                // the other tables with generated ids.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `BackgroundNotificationRestriction` (`adId` TEXT NOT NULL, `allowed` INTEGER NOT NULL, PRIMARY KEY(`adId`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `RecommendSendedContact` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `adId` TEXT NOT NULL, `contactId` TEXT NOT NULL)");
                // Room's bookkeeping table. Its row holds the identity hash that is compared on
                // every later open.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must equal the first string passed to RoomOpenHelper below; change both
                // together whenever the schema changes.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '28a3a23956c98fd895cf4a1ee13c6068')");
            }

            @Override
            public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // The drop order is free, since no table declares a foreign key.
                _db.execSQL("DROP TABLE IF EXISTS `AdModel`");
                _db.execSQL("DROP TABLE IF EXISTS `BackgroundTask`");
                _db.execSQL("DROP TABLE IF EXISTS `TimerState`");
                _db.execSQL("DROP TABLE IF EXISTS `BackgroundNotificationRestriction`");
                _db.execSQL("DROP TABLE IF EXISTS `RecommendSendedContact`");
                // Callbacks are told after the drop so they can react to the lost data. The list
                // is null-checked because it may be absent.
                if (Database_Impl.this.mCallbacks != null) {
                    int _i = 0;

                    for(int _size = Database_Impl.this.mCallbacks.size(); _i < _size; ++_i) {
                        Database_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }

            }

            @Override
            protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Runs after createAllTables on a brand-new database, so registered callbacks see
                // the empty tables.
                if (Database_Impl.this.mCallbacks != null) {
                    int _i = 0;

                    for(int _size = Database_Impl.this.mCallbacks.size(); _i < _size; ++_i) {
                        Database_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }

            }

            @Override
            public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Stores the open handle and starts change tracking on it before callbacks run, so
                // callbacks get a database ready for queries.
                Database_Impl.this.mDatabase = _db;
                Database_Impl.this.internalInitInvalidationTracker(_db);
                if (Database_Impl.this.mCallbacks != null) {
                    int _i = 0;

                    for(int _size = Database_Impl.this.mCallbacks.size(); _i < _size; ++_i) {
                        Database_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }

            }

            @Override
            public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Removes any FTS synchronisation triggers before migrations change the schema.
                androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
            }

            // Builds the expected TableInfo for each table in turn and compares it with what
            // TableInfo.read finds in the file. The first mismatch is returned as a failure naming
            // the table and both layouts, and later tables go unchecked. Column arguments are
            // name, type, not-null, primary-key position (1 for the key column, 0 otherwise),
            // default value and origin.
            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                HashMap _columnsAdModel = new HashMap(6);
                _columnsAdModel.put("bdId", new TableInfo.Column("bdId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAdModel.put("adId", new TableInfo.Column("adId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAdModel.put("previewUri", new TableInfo.Column("previewUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAdModel.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAdModel.put("endDate", new TableInfo.Column("endDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAdModel.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                HashSet _foreignKeysAdModel = new HashSet(0);
                HashSet _indicesAdModel = new HashSet(1);
                _indicesAdModel.add(new TableInfo.Index("index_AdModel_adId", true, Arrays.asList("adId")));
                TableInfo _infoAdModel = new TableInfo("AdModel", _columnsAdModel, _foreignKeysAdModel, _indicesAdModel);
                TableInfo _existingAdModel = TableInfo.read(_db, "AdModel");
                // Example: a file whose AdModel lacks the unique adId index differs here, and a
                // failure is returned without looking at BackgroundTask.
                if (!_infoAdModel.equals(_existingAdModel)) {
                    return new RoomOpenHelper.ValidationResult(false, "AdModel(ru.telnevia.ads.model.AdModel).\n Expected:\n" + _infoAdModel + "\n Found:\n" + _existingAdModel);
                } else {
                    HashMap _columnsBackgroundTask = new HashMap(16);
                    _columnsBackgroundTask.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                    _columnsBackgroundTask.put("hasZone", new TableInfo.Column("hasZone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                    _columnsBackgroundTask.put("radius", new TableInfo.Column("radius", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                    _columnsBackgroundTask.put("lat", new TableInfo.Column("lat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                    _columnsBackgroundTask.put("lng", new TableInfo.Column("lng", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                    _columnsBackgroundTask.put("hasDate", new TableInfo.Column("hasDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                    _columnsBackgroundTask.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                    _columnsBackgroundTask.put("dateRepeat", new TableInfo.Column("dateRepeat", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                    _columnsBackgroundTask.put("hasElapsedTime", new TableInfo.Column("hasElapsedTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                    _columnsBackgroundTask.put("elapsedTime", new TableInfo.Column("elapsedTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                    _columnsBackgroundTask.put("elapsedTimeRepeat", new TableInfo.Column("elapsedTimeRepeat", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                    _columnsBackgroundTask.put("header", new TableInfo.Column("header", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                    _columnsBackgroundTask.put("message", new TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                    _columnsBackgroundTask.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                    _columnsBackgroundTask.put("adId", new TableInfo.Column("adId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                    _columnsBackgroundTask.put("triggerId", new TableInfo.Column("triggerId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                    HashSet _foreignKeysBackgroundTask = new HashSet(0);
                    HashSet _indicesBackgroundTask = new HashSet(0);
                    TableInfo _infoBackgroundTask = new TableInfo("BackgroundTask", _columnsBackgroundTask, _foreignKeysBackgroundTask, _indicesBackgroundTask);
                    TableInfo _existingBackgroundTask = TableInfo.read(_db, "BackgroundTask");
                    if (!_infoBackgroundTask.equals(_existingBackgroundTask)) {
                        return new RoomOpenHelper.ValidationResult(false, "BackgroundTask(ru.telnevia.ads.api.models.BackgroundTask).\n Expected:\n" + _infoBackgroundTask + "\n Found:\n" + _existingBackgroundTask);
                    } else {
                        HashMap _columnsTimerState = new HashMap(4);
                        _columnsTimerState.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                        _columnsTimerState.put("adId", new TableInfo.Column("adId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                        _columnsTimerState.put("timerId", new TableInfo.Column("timerId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                        _columnsTimerState.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                        HashSet _foreignKeysTimerState = new HashSet(0);
                        HashSet _indicesTimerState = new HashSet(0);
                        TableInfo _infoTimerState = new TableInfo("TimerState", _columnsTimerState, _foreignKeysTimerState, _indicesTimerState);
                        TableInfo _existingTimerState = TableInfo.read(_db, "TimerState");
                        if (!_infoTimerState.equals(_existingTimerState)) {
                            return new RoomOpenHelper.ValidationResult(false, "TimerState(ru.telnevia.ads.api.models.TimerState).\n Expected:\n" + _infoTimerState + "\n Found:\n" + _existingTimerState);
                        } else {
                            HashMap _columnsBackgroundNotificationRestriction = new HashMap(2);
                            // Primary-key position 1 on adId matches the PRIMARY KEY(adId) clause
                            // in createAllTables.
                            _columnsBackgroundNotificationRestriction.put("adId", new TableInfo.Column("adId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                            _columnsBackgroundNotificationRestriction.put("allowed", new TableInfo.Column("allowed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                            HashSet _foreignKeysBackgroundNotificationRestriction = new HashSet(0);
                            HashSet _indicesBackgroundNotificationRestriction = new HashSet(0);
                            TableInfo _infoBackgroundNotificationRestriction = new TableInfo("BackgroundNotificationRestriction", _columnsBackgroundNotificationRestriction, _foreignKeysBackgroundNotificationRestriction, _indicesBackgroundNotificationRestriction);
                            TableInfo _existingBackgroundNotificationRestriction = TableInfo.read(_db, "BackgroundNotificationRestriction");
                            if (!_infoBackgroundNotificationRestriction.equals(_existingBackgroundNotificationRestriction)) {
                                return new RoomOpenHelper.ValidationResult(false, "BackgroundNotificationRestriction(ru.telnevia.ads.api.models.BackgroundNotificationRestriction).\n Expected:\n" + _infoBackgroundNotificationRestriction + "\n Found:\n" + _existingBackgroundNotificationRestriction);
                            } else {
                                HashMap _columnsRecommendSendedContact = new HashMap(3);
                                _columnsRecommendSendedContact.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                                _columnsRecommendSendedContact.put("adId", new TableInfo.Column("adId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                                _columnsRecommendSendedContact.put("contactId", new TableInfo.Column("contactId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                                HashSet _foreignKeysRecommendSendedContact = new HashSet(0);
                                HashSet _indicesRecommendSendedContact = new HashSet(0);
                                TableInfo _infoRecommendSendedContact = new TableInfo("RecommendSendedContact", _columnsRecommendSendedContact, _foreignKeysRecommendSendedContact, _indicesRecommendSendedContact);
                                TableInfo _existingRecommendSendedContact = TableInfo.read(_db, "RecommendSendedContact");
                                // A success result is returned only when this last table also
                                // matches.
                                return !_infoRecommendSendedContact.equals(_existingRecommendSendedContact) ? new RoomOpenHelper.ValidationResult(false, "RecommendSendedContact(ru.telnevia.ads.api.models.RecommendSendedContact).\n Expected:\n" + _infoRecommendSendedContact + "\n Found:\n" + _existingRecommendSendedContact) : new RoomOpenHelper.ValidationResult(true, null);
                            }
                        }
                    }
                }
            }
        }, "28a3a23956c98fd895cf4a1ee13c6068", "8d58bb9d81e9c839873cac061c13e107");
        // The SQLite helper comes from the configured factory, with the file name and the
        // RoomOpenHelper as its callback; this is how the delegate above gets invoked.
        androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(config.context);
        _sqliteConfigBuilder.name(config.name);
        _sqliteConfigBuilder.callback(_openCallback);
        androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless the configuration allows main-thread
        // queries, since the deletes and VACUUM block.
        super.assertNotMainThread();
        // The writable handle is taken before the transaction so that it can also serve the
        // checkpoint and VACUUM after the transaction ends.
        androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The deletes share one transaction, so on failure none of the tables is emptied.
            super.beginTransaction();
            // The same five tables as the create and drop steps above.
            _db.execSQL("DELETE FROM `AdModel`");
            _db.execSQL("DELETE FROM `BackgroundTask`");
            _db.execSQL("DELETE FROM `TimerState`");
            _db.execSQL("DELETE FROM `BackgroundNotificationRestriction`");
            _db.execSQL("DELETE FROM `RecommendSendedContact`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs even when a delete failed. The checkpoint writes the write-ahead log back into
            // the main file so that VACUUM can then shrink it.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when this call is nested in
            // an outer transaction that is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public ContactDao contactDao() {
        // Double-checked creation: the fast path skips locking once the field is set, and the
        // second check under the lock stops two threads from each building a DAO.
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
        // Same locking pattern as contactDao.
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
        // Same locking pattern as contactDao.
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
