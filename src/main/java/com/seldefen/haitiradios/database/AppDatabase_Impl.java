/*
 * Implements the Room database for three tables, radio, track and alarm, on top of a SQLite open
 * helper built from the supplied configuration. createOpenHelper installs a callback that creates
 * the tables at schema version 25, drops them for destructive migration, turns on foreign keys and
 * starts change tracking when a connection opens, and compares the live schema with the expected
 * one. The connection stored in onOpen and the invalidation tracker built from the three table
 * names are shared state for the rest of the database. stationDao lazily builds one RadioDao over
 * this object, and clearAllTables empties all three tables in one transaction.
 */
package com.seldefen.haitiradios.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.db.RadioDao;
import app.db.RadioRepository;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile so that a thread taking the unlocked fast path in stationDao sees a fully constructed
   * object once another thread has published it.
   */
  private volatile RadioRepository repository;

  @Override
  public RadioRepository stationDao() {
    // Double-checked locking: the common case returns without locking, and the second null test
    // inside the lock keeps two racing threads from each building their own RadioDao, so every
    // caller gets the same instance.
    if (repository != null) {
      return repository;
    } else {
      synchronized(this) {
        if(repository == null) {
          repository = new RadioDao(this);
        }
        return repository;
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because no table here has shadow tables and no views are declared, so
    // change tracking watches just the three tables named below.
    HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Writes to radio, track or alarm made through this database notify observers of those tables;
    // a new table must be added to this list as well as to createAllTables, dropAllTables,
    // clearAllTables and onValidateSchema.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "radio","track","alarm");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The argument 25 is the schema version; raising it without a matching migration sends Room
    // down its migration or destructive path when an older file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(25) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // dateClicked is the only radio column without NOT NULL, so it may hold null;
        // onValidateSchema expects the same, with false as the third Column argument.
        db.execSQL("CREATE TABLE IF NOT EXISTS `radio` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `cleansedName` TEXT NOT NULL, `cleansedContent` TEXT NOT NULL, `slogan` TEXT NOT NULL, `audioUrl` TEXT NOT NULL, `tags` TEXT NOT NULL, `genre` TEXT NOT NULL, `quality` TEXT NOT NULL, `village` TEXT NOT NULL, `likes` INTEGER NOT NULL, `unavailable` INTEGER NOT NULL, `website` TEXT NOT NULL, `state` TEXT NOT NULL, `country` TEXT NOT NULL, `language` TEXT NOT NULL, `dateCreated` TEXT NOT NULL, `favored` INTEGER NOT NULL, `dateClicked` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_radio_favored` ON `radio` (`favored`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_radio_dateClicked` ON `radio` (`dateClicked`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `track` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `artist` TEXT NOT NULL, `album` TEXT NOT NULL, `year` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `favored` INTEGER NOT NULL, `metaCollected` INTEGER NOT NULL, `timestamp` TEXT NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_track_favored` ON `track` (`favored`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_track_timestamp` ON `track` (`timestamp`)");
        // Deleting a radio row also deletes the alarm rows whose radio column holds its id, but
        // only while foreign key enforcement is on, which onOpen sets for each connection.
        db.execSQL("CREATE TABLE IF NOT EXISTS `alarm` (`id` TEXT NOT NULL, `radio` TEXT NOT NULL, `name` TEXT NOT NULL, `hour` INTEGER NOT NULL, `minute` INTEGER NOT NULL, `alarmDate` INTEGER, `isRepeated` INTEGER NOT NULL, `daysActive` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`radio`) REFERENCES `radio`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_alarm_radio` ON `alarm` (`radio`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must stay equal to the first string passed to the RoomOpenHelper constructor below. Any
        // change to the table definitions has to change both, together with the expected
        // descriptions in onValidateSchema.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '131c92fcef202f89ca4b5d8101906bec')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `radio`");
        db.execSQL("DROP TABLE IF EXISTS `track`");
        db.execSQL("DROP TABLE IF EXISTS `alarm`");
        // mCallbacks may be null when no callbacks were registered, so each loop over it is
        // guarded.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          int _size = AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        if (AppDatabase_Impl.this.mCallbacks != null) {
          int _size = AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The connection is stored before internalInitInvalidationTracker and the callbacks run, so anything they reach through
        // this object finds it set.
        AppDatabase_Impl.this.mDatabase = db;
        // SQLite leaves foreign key enforcement off for each new connection, so without this the
        // cascade from radio to alarm would not fire on this connection.
        db.execSQL("PRAGMA foreign_keys = ON");
        AppDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          int _size = AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Clears the triggers Room uses to keep full-text tables in sync before a migration runs;
        // none of the three tables here is a full-text table.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // The capacity matches the column count: radio has 19 columns, track 9 and alarm 8. In
        // each Column the third argument is the not-null flag and the fourth the column's position
        // in the primary key, 1 for id and 0 for the rest.
        final HashMap<String, TableInfo.Column> _columnsRadio = new HashMap<String, TableInfo.Column>(19);
        _columnsRadio.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsRadio.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsRadio.put("cleansedName", new TableInfo.Column("cleansedName", "TEXT", true, 0, null, 1));
        _columnsRadio.put("cleansedContent", new TableInfo.Column("cleansedContent", "TEXT", true, 0, null, 1));
        _columnsRadio.put("slogan", new TableInfo.Column("slogan", "TEXT", true, 0, null, 1));
        _columnsRadio.put("audioUrl", new TableInfo.Column("audioUrl", "TEXT", true, 0, null, 1));
        _columnsRadio.put("tags", new TableInfo.Column("tags", "TEXT", true, 0, null, 1));
        _columnsRadio.put("genre", new TableInfo.Column("genre", "TEXT", true, 0, null, 1));
        _columnsRadio.put("quality", new TableInfo.Column("quality", "TEXT", true, 0, null, 1));
        _columnsRadio.put("village", new TableInfo.Column("village", "TEXT", true, 0, null, 1));
        _columnsRadio.put("likes", new TableInfo.Column("likes", "INTEGER", true, 0, null, 1));
        _columnsRadio.put("unavailable", new TableInfo.Column("unavailable", "INTEGER", true, 0, null, 1));
        _columnsRadio.put("website", new TableInfo.Column("website", "TEXT", true, 0, null, 1));
        _columnsRadio.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, 1));
        _columnsRadio.put("country", new TableInfo.Column("country", "TEXT", true, 0, null, 1));
        _columnsRadio.put("language", new TableInfo.Column("language", "TEXT", true, 0, null, 1));
        _columnsRadio.put("dateCreated", new TableInfo.Column("dateCreated", "TEXT", true, 0, null, 1));
        _columnsRadio.put("favored", new TableInfo.Column("favored", "INTEGER", true, 0, null, 1));
        _columnsRadio.put("dateClicked", new TableInfo.Column("dateClicked", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRadio = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRadio = new HashSet<TableInfo.Index>(2);
        _indicesRadio.add(new TableInfo.Index("index_radio_favored", false, Arrays.asList("favored"), Arrays.asList("ASC")));
        _indicesRadio.add(new TableInfo.Index("index_radio_dateClicked", false, Arrays.asList("dateClicked"), Arrays.asList("ASC")));
        final TableInfo _infoRadio = new TableInfo("radio", _columnsRadio, _foreignKeysRadio, _indicesRadio);
        // The table is read back from the open database and compared whole, columns, foreign keys
        // and indices together, so a single renamed index or changed null rule fails validation.
        final TableInfo _existingRadio = TableInfo.read(db, "radio");
        if (!_infoRadio.equals(_existingRadio)) {
          // Returns at the first mismatched table, so when radio differs track and alarm are not
          // checked; the message names the entity class and shows expected and found descriptions
          // side by side.
          return new RoomOpenHelper.ValidationResult(false, "radio(com.seldefen.haitiradios.database.entities.DBRadio).\n"
                  + " Expected:\n" + _infoRadio + "\n"
                  + " Found:\n" + _existingRadio);
        }
        final HashMap<String, TableInfo.Column> _columnsTrack = new HashMap<String, TableInfo.Column>(9);
        _columnsTrack.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsTrack.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        _columnsTrack.put("artist", new TableInfo.Column("artist", "TEXT", true, 0, null, 1));
        _columnsTrack.put("album", new TableInfo.Column("album", "TEXT", true, 0, null, 1));
        _columnsTrack.put("year", new TableInfo.Column("year", "TEXT", true, 0, null, 1));
        _columnsTrack.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", true, 0, null, 1));
        _columnsTrack.put("favored", new TableInfo.Column("favored", "INTEGER", true, 0, null, 1));
        _columnsTrack.put("metaCollected", new TableInfo.Column("metaCollected", "INTEGER", true, 0, null, 1));
        _columnsTrack.put("timestamp", new TableInfo.Column("timestamp", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTrack = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTrack = new HashSet<TableInfo.Index>(2);
        _indicesTrack.add(new TableInfo.Index("index_track_favored", false, Arrays.asList("favored"), Arrays.asList("ASC")));
        _indicesTrack.add(new TableInfo.Index("index_track_timestamp", false, Arrays.asList("timestamp"), Arrays.asList("ASC")));
        final TableInfo _infoTrack = new TableInfo("track", _columnsTrack, _foreignKeysTrack, _indicesTrack);
        final TableInfo _existingTrack = TableInfo.read(db, "track");
        if (!_infoTrack.equals(_existingTrack)) {
          return new RoomOpenHelper.ValidationResult(false, "track(com.seldefen.haitiradios.database.entities.DBTrack).\n"
                  + " Expected:\n" + _infoTrack + "\n"
                  + " Found:\n" + _existingTrack);
        }
        final HashMap<String, TableInfo.Column> _columnsAlarm = new HashMap<String, TableInfo.Column>(8);
        _columnsAlarm.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsAlarm.put("radio", new TableInfo.Column("radio", "TEXT", true, 0, null, 1));
        _columnsAlarm.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsAlarm.put("hour", new TableInfo.Column("hour", "INTEGER", true, 0, null, 1));
        _columnsAlarm.put("minute", new TableInfo.Column("minute", "INTEGER", true, 0, null, 1));
        _columnsAlarm.put("alarmDate", new TableInfo.Column("alarmDate", "INTEGER", false, 0, null, 1));
        _columnsAlarm.put("isRepeated", new TableInfo.Column("isRepeated", "INTEGER", true, 0, null, 1));
        _columnsAlarm.put("daysActive", new TableInfo.Column("daysActive", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlarm = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the delete action, the update action, the local
        // columns and the referenced columns, matching ON DELETE CASCADE and ON UPDATE NO ACTION
        // in the CREATE statement for alarm.
        _foreignKeysAlarm.add(new TableInfo.ForeignKey("radio", "CASCADE", "NO ACTION", Arrays.asList("radio"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesAlarm = new HashSet<TableInfo.Index>(1);
        _indicesAlarm.add(new TableInfo.Index("index_alarm_radio", false, Arrays.asList("radio"), Arrays.asList("ASC")));
        final TableInfo _infoAlarm = new TableInfo("alarm", _columnsAlarm, _foreignKeysAlarm, _indicesAlarm);
        final TableInfo _existingAlarm = TableInfo.read(db, "alarm");
        if (!_infoAlarm.equals(_existingAlarm)) {
          return new RoomOpenHelper.ValidationResult(false, "alarm(com.seldefen.haitiradios.database.entities.Alarm).\n"
                  + " Expected:\n" + _infoAlarm + "\n"
                  + " Found:\n" + _existingAlarm);
        }
        // Reached only when all three tables match, letting the open continue.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "131c92fcef202f89ca4b5d8101906bec", "70da0bb7f327458203e099d9e989c772");
    // Combines configuration context and name with the open callback above before asking its factory
    // for the helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The factory comes from the configuration, so the kind of helper used is chosen outside this
    // class; this helper is what getOpenHelper later hands to clearAllTables and the DAO.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Runs three full-table deletes on a writable connection, so calling it from the main thread
    // is refused before any work starts.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Postpones foreign key checks until commit, so the order of the three deletes cannot fail
      // midway; by commit all three tables are empty and no alarm row points at a missing radio.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `radio`");
      _db.execSQL("DELETE FROM `track`");
      _db.execSQL("DELETE FROM `alarm`");
      // If any delete throws, this is skipped and endTransaction in the finally block rolls
      // everything back, so the tables are never left half cleared.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations are declared, so schema changes depend on migrations supplied
    // through the configuration or on the destructive path.
    return Arrays.asList(new Migration[0]);
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because no automatic migration spec is required.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Registers the list returned by RadioDao.emptyClassList under RadioRepository, the type that
    // stationDao returns.
    _typeConvertersMap.put(RadioRepository.class, RadioDao.emptyClassList());
    return _typeConvertersMap;
  }
}
