package com.seldefen.haitiradios.database;

import androidx.room.i0_2;
import androidx.room.j_2;
import androidx.room.k0_2;
import androidx.room.p_2;

import app.db.RadioDao;
import app.db.RadioRepository;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import l1.g_2;
import l1.h_2;

public final class AppDatabase_Impl extends AppDatabase {
  private volatile RadioRepository repository;

  @Override
  public RadioRepository stationDao() {
    // Lazy creation with a second check under the lock, so two threads racing here cannot each
    // build a RadioDao. The field is volatile so the unlocked read on later calls sees the
    // finished object.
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
  protected p_2 g() {
    HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists every table. A table added to the CREATE statements but left out here is not passed
    // along with the others.
    return new p_2(this, _shadowTablesMap, _viewTables, "radio","track","alarm");
  }

  @Override
  protected h_2 h(j_2 configuration) {
    final k0_2 _openCallback = new k0_2(configuration, new k0_2.a_2(25) {
      @Override
      public void a(g_2 db) {
        // dateClicked is the only nullable column in radio. Every other column must be given a
        // value on insert.
        db.o("CREATE TABLE IF NOT EXISTS `radio` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `cleansedName` TEXT NOT NULL, `cleansedContent` TEXT NOT NULL, `slogan` TEXT NOT NULL, `audioUrl` TEXT NOT NULL, `tags` TEXT NOT NULL, `genre` TEXT NOT NULL, `quality` TEXT NOT NULL, `village` TEXT NOT NULL, `likes` INTEGER NOT NULL, `unavailable` INTEGER NOT NULL, `website` TEXT NOT NULL, `state` TEXT NOT NULL, `country` TEXT NOT NULL, `language` TEXT NOT NULL, `dateCreated` TEXT NOT NULL, `favored` INTEGER NOT NULL, `dateClicked` TEXT, PRIMARY KEY(`id`))");
        db.o("CREATE INDEX IF NOT EXISTS `index_radio_favored` ON `radio` (`favored`)");
        db.o("CREATE INDEX IF NOT EXISTS `index_radio_dateClicked` ON `radio` (`dateClicked`)");
        db.o("CREATE TABLE IF NOT EXISTS `track` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `artist` TEXT NOT NULL, `album` TEXT NOT NULL, `year` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `favored` INTEGER NOT NULL, `metaCollected` INTEGER NOT NULL, `timestamp` TEXT NOT NULL, PRIMARY KEY(`id`))");
        db.o("CREATE INDEX IF NOT EXISTS `index_track_favored` ON `track` (`favored`)");
        db.o("CREATE INDEX IF NOT EXISTS `index_track_timestamp` ON `track` (`timestamp`)");
        // Alarms belong to a radio: deleting the radio row deletes its alarms, while updates to
        // radio.id are not carried over.
        db.o("CREATE TABLE IF NOT EXISTS `alarm` (`id` TEXT NOT NULL, `radio` TEXT NOT NULL, `name` TEXT NOT NULL, `hour` INTEGER NOT NULL, `minute` INTEGER NOT NULL, `alarmDate` INTEGER, `isRepeated` INTEGER NOT NULL, `daysActive` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`radio`) REFERENCES `radio`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexes the child column of the foreign key, so a cascade delete from radio can find the
        // matching alarms without scanning the table.
        db.o("CREATE INDEX IF NOT EXISTS `index_alarm_radio` ON `alarm` (`radio`)");
        db.o("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must stay equal to the first string passed to the k0_2 constructor below. Any
        // change to the table definitions has to change both, together with the expected
        // descriptions in g.
        db.o("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '131c92fcef202f89ca4b5d8101906bec')");
      }

      @Override
      public void b(g_2 db) {
        db.o("DROP TABLE IF EXISTS `radio`");
        db.o("DROP TABLE IF EXISTS `track`");
        db.o("DROP TABLE IF EXISTS `alarm`");
        // The callback list may be null, in which case there is nothing to notify after the drops.
        if (AppDatabase_Impl.this.h != null) {
          int _size = AppDatabase_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            ((i0_2.b_2) AppDatabase_Impl.this.h.get(_i)).b(db);
          }
        }
      }

      @Override
      protected void c(g_2 db) {
        if (AppDatabase_Impl.this.h != null) {
          int _size = AppDatabase_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            ((i0_2.b_2) AppDatabase_Impl.this.h.get(_i)).a(db);
          }
        }
      }

      @Override
      public void d(g_2 db) {
        // The connection is stored before x and the callbacks run, so anything they reach through
        // this object finds it set.
        AppDatabase_Impl.this.a = db;
        // SQLite leaves foreign keys off on each new connection. Without this the ON DELETE
        // CASCADE from alarm.radio to radio.id never fires, and deleting a radio would leave its
        // alarms behind.
        db.o("PRAGMA foreign_keys = ON");
        AppDatabase_Impl.this.x(db);
        if (AppDatabase_Impl.this.h != null) {
          int _size = AppDatabase_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            ((i0_2.b_2) AppDatabase_Impl.this.h.get(_i)).c(db);
          }
        }
      }

      @Override
      public void e(g_2 db) {
      }

      @Override
      public void f(g_2 db) {
        k1.c_2.b(db);
      }

      @Override
      protected k0_2.b_2 g(g_2 db) {
        // Each expected table must equal what the open file reports, or opening fails with an
        // expected/found message. Tables are checked in the order radio, track, alarm, and the
        // check stops at the first mismatch. The map capacities 19, 9 and 8 equal the column
        // counts.
        final HashMap<String, k1.g_2.a_2> _columnsRadio = new HashMap<String, k1.g_2.a_2>(19);
        // The boolean mirrors NOT NULL in the CREATE statement and is false only for dateClicked
        // and alarmDate. The fourth argument is 1 only for the id primary key. These values must
        // track any edit to the SQL above.
        _columnsRadio.put("id", new k1.g_2.a_2("id", "TEXT", true, 1, null, 1));
        _columnsRadio.put("name", new k1.g_2.a_2("name", "TEXT", true, 0, null, 1));
        _columnsRadio.put("cleansedName", new k1.g_2.a_2("cleansedName", "TEXT", true, 0, null, 1));
        _columnsRadio.put("cleansedContent", new k1.g_2.a_2("cleansedContent", "TEXT", true, 0, null, 1));
        _columnsRadio.put("slogan", new k1.g_2.a_2("slogan", "TEXT", true, 0, null, 1));
        _columnsRadio.put("audioUrl", new k1.g_2.a_2("audioUrl", "TEXT", true, 0, null, 1));
        _columnsRadio.put("tags", new k1.g_2.a_2("tags", "TEXT", true, 0, null, 1));
        _columnsRadio.put("genre", new k1.g_2.a_2("genre", "TEXT", true, 0, null, 1));
        _columnsRadio.put("quality", new k1.g_2.a_2("quality", "TEXT", true, 0, null, 1));
        _columnsRadio.put("village", new k1.g_2.a_2("village", "TEXT", true, 0, null, 1));
        _columnsRadio.put("likes", new k1.g_2.a_2("likes", "INTEGER", true, 0, null, 1));
        _columnsRadio.put("unavailable", new k1.g_2.a_2("unavailable", "INTEGER", true, 0, null, 1));
        _columnsRadio.put("website", new k1.g_2.a_2("website", "TEXT", true, 0, null, 1));
        _columnsRadio.put("state", new k1.g_2.a_2("state", "TEXT", true, 0, null, 1));
        _columnsRadio.put("country", new k1.g_2.a_2("country", "TEXT", true, 0, null, 1));
        _columnsRadio.put("language", new k1.g_2.a_2("language", "TEXT", true, 0, null, 1));
        _columnsRadio.put("dateCreated", new k1.g_2.a_2("dateCreated", "TEXT", true, 0, null, 1));
        _columnsRadio.put("favored", new k1.g_2.a_2("favored", "INTEGER", true, 0, null, 1));
        _columnsRadio.put("dateClicked", new k1.g_2.a_2("dateClicked", "TEXT", false, 0, null, 1));
        final HashSet<k1.g_2.b_2> _foreignKeysRadio = new HashSet<k1.g_2.b_2>(0);
        final HashSet<k1.g_2.d_2> _indicesRadio = new HashSet<k1.g_2.d_2>(2);
        _indicesRadio.add(new k1.g_2.d_2("index_radio_favored", false, Arrays.asList("favored"), Arrays.asList("ASC")));
        _indicesRadio.add(new k1.g_2.d_2("index_radio_dateClicked", false, Arrays.asList("dateClicked"), Arrays.asList("ASC")));
        final k1.g_2 _infoRadio = new k1.g_2("radio", _columnsRadio, _foreignKeysRadio, _indicesRadio);
        final k1.g_2 _existingRadio = k1.g_2.a(db, "radio");
        // A table that is missing from the file also fails here, because its reported description
        // will not equal the expected one.
        if (!_infoRadio.equals(_existingRadio)) {
          return new k0_2.b_2(false, "radio(com.seldefen.haitiradios.database.entities.DBRadio).\n"
                  + " Expected:\n" + _infoRadio + "\n"
                  + " Found:\n" + _existingRadio);
        }
        final HashMap<String, k1.g_2.a_2> _columnsTrack = new HashMap<String, k1.g_2.a_2>(9);
        _columnsTrack.put("id", new k1.g_2.a_2("id", "TEXT", true, 1, null, 1));
        _columnsTrack.put("title", new k1.g_2.a_2("title", "TEXT", true, 0, null, 1));
        _columnsTrack.put("artist", new k1.g_2.a_2("artist", "TEXT", true, 0, null, 1));
        _columnsTrack.put("album", new k1.g_2.a_2("album", "TEXT", true, 0, null, 1));
        _columnsTrack.put("year", new k1.g_2.a_2("year", "TEXT", true, 0, null, 1));
        _columnsTrack.put("imageUrl", new k1.g_2.a_2("imageUrl", "TEXT", true, 0, null, 1));
        _columnsTrack.put("favored", new k1.g_2.a_2("favored", "INTEGER", true, 0, null, 1));
        _columnsTrack.put("metaCollected", new k1.g_2.a_2("metaCollected", "INTEGER", true, 0, null, 1));
        _columnsTrack.put("timestamp", new k1.g_2.a_2("timestamp", "TEXT", true, 0, null, 1));
        final HashSet<k1.g_2.b_2> _foreignKeysTrack = new HashSet<k1.g_2.b_2>(0);
        final HashSet<k1.g_2.d_2> _indicesTrack = new HashSet<k1.g_2.d_2>(2);
        _indicesTrack.add(new k1.g_2.d_2("index_track_favored", false, Arrays.asList("favored"), Arrays.asList("ASC")));
        _indicesTrack.add(new k1.g_2.d_2("index_track_timestamp", false, Arrays.asList("timestamp"), Arrays.asList("ASC")));
        final k1.g_2 _infoTrack = new k1.g_2("track", _columnsTrack, _foreignKeysTrack, _indicesTrack);
        final k1.g_2 _existingTrack = k1.g_2.a(db, "track");
        if (!_infoTrack.equals(_existingTrack)) {
          return new k0_2.b_2(false, "track(com.seldefen.haitiradios.database.entities.DBTrack).\n"
                  + " Expected:\n" + _infoTrack + "\n"
                  + " Found:\n" + _existingTrack);
        }
        final HashMap<String, k1.g_2.a_2> _columnsAlarm = new HashMap<String, k1.g_2.a_2>(8);
        _columnsAlarm.put("id", new k1.g_2.a_2("id", "TEXT", true, 1, null, 1));
        _columnsAlarm.put("radio", new k1.g_2.a_2("radio", "TEXT", true, 0, null, 1));
        _columnsAlarm.put("name", new k1.g_2.a_2("name", "TEXT", true, 0, null, 1));
        _columnsAlarm.put("hour", new k1.g_2.a_2("hour", "INTEGER", true, 0, null, 1));
        _columnsAlarm.put("minute", new k1.g_2.a_2("minute", "INTEGER", true, 0, null, 1));
        _columnsAlarm.put("alarmDate", new k1.g_2.a_2("alarmDate", "INTEGER", false, 0, null, 1));
        _columnsAlarm.put("isRepeated", new k1.g_2.a_2("isRepeated", "INTEGER", true, 0, null, 1));
        _columnsAlarm.put("daysActive", new k1.g_2.a_2("daysActive", "TEXT", true, 0, null, 1));
        final HashSet<k1.g_2.b_2> _foreignKeysAlarm = new HashSet<k1.g_2.b_2>(1);
        // The "CASCADE" and "NO ACTION" values mirror the ON DELETE and ON UPDATE clauses in the
        // alarm CREATE statement. Change one and the other must follow, or validation fails.
        _foreignKeysAlarm.add(new k1.g_2.b_2("radio", "CASCADE", "NO ACTION", Arrays.asList("radio"), Arrays.asList("id")));
        final HashSet<k1.g_2.d_2> _indicesAlarm = new HashSet<k1.g_2.d_2>(1);
        _indicesAlarm.add(new k1.g_2.d_2("index_alarm_radio", false, Arrays.asList("radio"), Arrays.asList("ASC")));
        final k1.g_2 _infoAlarm = new k1.g_2("alarm", _columnsAlarm, _foreignKeysAlarm, _indicesAlarm);
        final k1.g_2 _existingAlarm = k1.g_2.a(db, "alarm");
        if (!_infoAlarm.equals(_existingAlarm)) {
          return new k0_2.b_2(false, "alarm(com.seldefen.haitiradios.database.entities.Alarm).\n"
                  + " Expected:\n" + _infoAlarm + "\n"
                  + " Found:\n" + _existingAlarm);
        }
        return new k0_2.b_2(true, null);
      }
    }, "131c92fcef202f89ca4b5d8101906bec", "70da0bb7f327458203e099d9e989c772");
    // Combines configuration b and c with the open callback above before asking configuration a
    // for the helper.
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.b).c(configuration.c).b(_openCallback).a();
    final h_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<j1.b_2> j(Map<Class<? extends j1.a_2>, j1.a_2> autoMigrationSpecs) {
    // There are no automatic migrations, so the list is empty whatever specs are passed in.
    return Arrays.asList(new j1.b_2[0]);
  }

  @Override
  public Set<Class<? extends j1.a_2>> p() {
    final HashSet<Class<? extends j1.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends j1.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> q() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The key is the RadioRepository interface returned by stationDao, not its RadioDao
    // implementation.
    _typeConvertersMap.put(RadioRepository.class, RadioDao.emptyClassList());
    return _typeConvertersMap;
  }
}
