/*
 * Maps the radio, track and alarm tables of a Room database to suspending calls, blocking calls
 * and Flows. The constructor builds the writers once: insertion and update/delete adapters bind
 * entity fields to ? marks by position, and shared statements hold fixed UPDATE or DELETE SQL that
 * a caller acquires, binds, runs and releases. Suspending writes hand a Callable to
 * CoroutinesRoom.execute and wrap the write in beginTransaction, setTransactionSuccessful and
 * endTransaction. One-shot reads release their query in finally, while observe methods build a
 * Flow that reruns its query whenever a named table changes. Reads turn NULL text cells into null
 * and integer flag columns into booleans by testing for non-zero.
 */
package app.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import app.alarm2.Alarm;
import app.alarm2.RadioRecord;
import app.alarm2.TrackEntity;
import app.radios.DetailedRadio;
import app.radios.MinimalRadio;
import app.radios.RadioSloganAndWebsite;
import app.radios.SearchRadio;

import com.seldefen.haitiradios.track.Track;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Implements RadioRepository over the radio, track and alarm tables.
 */
public final class RadioDao implements RadioRepository {
  /**
   * The database passed to the constructor. Every adapter, shared statement, transaction, query
   * and Flow in this class runs against this one instance, so a write made through any method here
   * is seen by the Flows that watch the same table.
   */
  private final RoomDatabase db;

  /**
   * Each writer pairs createQuery(), which returns its SQL, with bind(), which fills the ? marks by 1-based
   * position. The positions used in bind() must follow the column order written in createQuery(). Reordering
   * one without the other shifts every later value into the wrong column.
   */
  private final EntityInsertionAdapter<TrackEntity> trackInserter;

  /**
   * Writes alarm rows with INSERT OR REPLACE across eight columns. insertAlarm is its only caller
   * here.
   */
  private final EntityInsertionAdapter<Alarm> alarmInserter;

  /**
   * Writes radio rows with INSERT OR ABORT across nineteen columns. insertRadioList is its only
   * caller here, and it passes a whole list.
   */
  private final EntityInsertionAdapter<RadioRecord> radioInserter;

  /**
   * Deletes one alarm row matched on id alone. deleteAlarm is its only caller.
   */
  private final EntityDeletionOrUpdateAdapter<Alarm> alarmDeleter;

  /**
   * Rewrites all nine columns of one track row found by id. updateTrack is its only caller.
   */
  private final EntityDeletionOrUpdateAdapter<TrackEntity> trackUpdater;

  /**
   * Rewrites all eight columns of one alarm row found by id. updateAlarm is its only caller.
   */
  private final EntityDeletionOrUpdateAdapter<Alarm> alarmUpdater;

  /**
   * Holds the UPDATE of radio.dateClicked. updateRadioDateClicked acquires it, binds the date and
   * the id, runs it and releases it.
   */
  private final SharedSQLiteStatement radioDateClickedUpdater;

  private final SharedSQLiteStatement alarmsDeleter;

  /**
   * Holds an unparameterised DELETE of the radio table. clearRadios runs it.
   */
  private final SharedSQLiteStatement radiosDeleter;

  /**
   * Holds the UPDATE of radio.favored. setRadioFavored acquires it, binds the flag and the id,
   * runs it and releases it.
   */
  private final SharedSQLiteStatement radioFavoredUpdater;

  /**
   * Builds each writer once and ties it to the same database. No query is executed here; each
   * writer's SQL is only used when a method below calls insert, handle or acquire on it.
   */
  public RadioDao(RoomDatabase database) {
    super();
    this.db = database;
    // INSERT OR REPLACE means that when a row with the same key exists, SQLite removes it and
    // inserts the new one. No column keeps its old value, so callers must pass a fully filled
    // TrackEntity, not just the fields they want to change.
    this.trackInserter = new EntityInsertionAdapter<TrackEntity>(database) {
      @Override
      public String createQuery() {
        // Position map for bind(): id 1, title 2, artist 3, album 4, year 5, imageUrl 6, favored
        // 7, metaCollected 8, timestamp 9.
        return "INSERT OR REPLACE INTO `track` (`id`,`title`,`artist`,`album`,`year`,`imageUrl`,`favored`,`metaCollected`,`timestamp`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, TrackEntity entity) {
        // Nullable fields take the bindNull branch and non-null ones go through bindString, at the same position
        // either way. Only favored and metaCollected are always bound, through bindLong.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getTitle());
        }
        if (entity.getArtist() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getArtist());
        }
        if (entity.getAlbum() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getAlbum());
        }
        if (entity.getYear() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getYear());
        }
        if (entity.getImageUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getImageUrl());
        }
        final int _tmp;
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The track reads below
        // turn any non-zero value back into true, and observeFavoriteTracks filters on favored =
        // 1.
        _tmp = entity.getFavored() ? 1 : 0;
        statement.bindLong(7, _tmp);
        final int _tmp_1;
        // metaCollected is stored as 1 or 0 the same way and read back with getInt(...) != 0.
        _tmp_1 = entity.getMetaCollected() ? 1 : 0;
        statement.bindLong(8, _tmp_1);
        // timestamp is stored as text. The track reads order by timestamp DESC, so the order of
        // returned tracks follows how these stored strings compare, not any parsed time.
        if (entity.getTimestamp() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getTimestamp());
        }
      }
    };
    // INSERT OR REPLACE on alarm: storing an Alarm whose id is already present overwrites that
    // whole row instead of failing, so insertAlarm also acts as a full overwrite.
    this.alarmInserter = new EntityInsertionAdapter<Alarm>(database) {
      @Override
      public String createQuery() {
        // Position map for bind(): id 1, radio 2, name 3, hour 4, minute 5, alarmDate 6,
        // isRepeated 7, daysActive 8. updateAlarm's SQL uses the same first eight positions plus
        // the id again at 9.
        return "INSERT OR REPLACE INTO `alarm` (`id`,`radio`,`name`,`hour`,`minute`,`alarmDate`,`isRepeated`,`daysActive`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Alarm entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getRadio() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getRadio());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        // hour and minute are always bound. alarmDate is the only numeric column here that may
        // take the bindNull branch.
        statement.bindLong(4, entity.getHour());
        statement.bindLong(5, entity.getMinute());
        if (entity.getAlarmDate() == null) {
          statement.bindNull(6);
        } else {
          // alarmDate goes through bindLong like hour and minute, and is read back with getLong, so the
          // full long value is kept.
          statement.bindLong(6, entity.getAlarmDate());
        }
        final int _tmp;
        // isRepeated becomes 1 or 0. observeAlarms turns it back into a boolean with getInt(...)
        // != 0, so for example a stored 1 reads back as true.
        _tmp = entity.isRepeated() ? 1 : 0;
        statement.bindLong(7, _tmp);
        // daysActive is stored as the text the Alarm holds. Nothing in this class parses or checks
        // it.
        if (entity.getDaysActive() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDaysActive());
        }
      }
    };
    // Unlike the track and alarm inserters, INSERT OR ABORT makes a row whose key is already
    // stored fail the statement instead of overwriting. Inserting a radio therefore needs its id
    // to be absent from the table, for example after clearRadios has emptied it.
    this.radioInserter = new EntityInsertionAdapter<RadioRecord>(database) {
      @Override
      public String createQuery() {
        // Position map for bind(): id 1, name 2, cleansedName 3, cleansedContent 4, slogan 5,
        // audioUrl 6, tags 7, genre 8, quality 9, village 10, likes 11, unavailable 12, website
        // 13, state 14, country 15, language 16, dateCreated 17, favored 18, dateClicked 19.
        // favored and dateClicked come from the RadioRecord itself, not from any row stored
        // earlier.
        return "INSERT OR ABORT INTO `radio` (`id`,`name`,`cleansedName`,`cleansedContent`,`slogan`,`audioUrl`,`tags`,`genre`,`quality`,`village`,`likes`,`unavailable`,`website`,`state`,`country`,`language`,`dateCreated`,`favored`,`dateClicked`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, RadioRecord entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getCleansedName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getCleansedName());
        }
        if (entity.getCleansedContent() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getCleansedContent());
        }
        if (entity.getSlogan() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getSlogan());
        }
        if (entity.getAudioUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getAudioUrl());
        }
        if (entity.getTags() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getTags());
        }
        if (entity.getGenre() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getGenre());
        }
        if (entity.getQuality() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getQuality());
        }
        if (entity.getVillage() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getVillage());
        }
        // likes is always bound through bindLong. The MinimalRadio queries read it back as text, and the
        // SearchRadio queries read it as an int.
        statement.bindLong(11, entity.getLikes());
        final int _tmp;
        // unavailable becomes 1 or 0. The MinimalRadio and DetailedRadio reads take it from column
        // index 4 and turn it back with getInt(...) != 0.
        _tmp = entity.getUnavailable() ? 1 : 0;
        statement.bindLong(12, _tmp);
        if (entity.getWebsite() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getWebsite());
        }
        if (entity.getState() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getState());
        }
        if (entity.getCountry() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getCountry());
        }
        if (entity.getLanguage() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getLanguage());
        }
        if (entity.getDateCreated() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getDateCreated());
        }
        final int _tmp_1;
        // favored at position 18 becomes 1 or 0, so a record with favored true shows up in
        // observeFavoriteRadios and observeFavoriteSearchRadios, which both filter on favored = 1.
        _tmp_1 = entity.getFavored() ? 1 : 0;
        statement.bindLong(18, _tmp_1);
        // dateClicked is stored as text. observeRecentRadios orders by this column descending, so
        // the text's own sort order decides which radio comes first.
        if (entity.getDateClicked() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getDateClicked());
        }
      }
    };
    // Only id is bound, so any other field of the Alarm passed in is ignored. An id that matches
    // no stored row deletes nothing and raises no error.
    this.alarmDeleter = new EntityDeletionOrUpdateAdapter<Alarm>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `alarm` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Alarm entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
      }
    };
    // UPDATE OR REPLACE means that if the new values clash with a uniqueness constraint held by
    // another track row, SQLite removes that other row so this update can go ahead, rather than
    // failing.
    this.trackUpdater = new EntityDeletionOrUpdateAdapter<TrackEntity>(database) {
      @Override
      public String createQuery() {
        // id appears both in SET and in WHERE. bind() binds it at position 1 and again at position 10
        // (nine SET values, then the WHERE value), so the row keeps its id. UPDATE never inserts,
        // so an id with no matching row writes nothing.
        return "UPDATE OR REPLACE `track` SET `id` = ?,`title` = ?,`artist` = ?,`album` = ?,`year` = ?,`imageUrl` = ?,`favored` = ?,`metaCollected` = ?,`timestamp` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, TrackEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getTitle());
        }
        if (entity.getArtist() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getArtist());
        }
        if (entity.getAlbum() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getAlbum());
        }
        if (entity.getYear() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getYear());
        }
        if (entity.getImageUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getImageUrl());
        }
        final int _tmp;
        _tmp = entity.getFavored() ? 1 : 0;
        statement.bindLong(7, _tmp);
        final int _tmp_1;
        _tmp_1 = entity.getMetaCollected() ? 1 : 0;
        statement.bindLong(8, _tmp_1);
        if (entity.getTimestamp() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getTimestamp());
        }
        // If getId() is null, the WHERE clause becomes id = NULL, which is never true in SQL, so a
        // track with a null id updates no row.
        if (entity.getId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getId());
        }
      }
    };
    // Same shape as trackUpdater: eight SET values at positions 1 to 8, then the WHERE id at
    // position 9. OR REPLACE removes another row that would clash on a uniqueness constraint
    // instead of failing the update.
    this.alarmUpdater = new EntityDeletionOrUpdateAdapter<Alarm>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `alarm` SET `id` = ?,`radio` = ?,`name` = ?,`hour` = ?,`minute` = ?,`alarmDate` = ?,`isRepeated` = ?,`daysActive` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Alarm entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getRadio() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getRadio());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        statement.bindLong(4, entity.getHour());
        statement.bindLong(5, entity.getMinute());
        if (entity.getAlarmDate() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getAlarmDate());
        }
        final int _tmp;
        _tmp = entity.isRepeated() ? 1 : 0;
        statement.bindLong(7, _tmp);
        if (entity.getDaysActive() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDaysActive());
        }
        // Position 9 is the WHERE value. A null id binds NULL here, and id = NULL matches no row,
        // so nothing is updated.
        if (entity.getId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getId());
        }
      }
    };
    // A shared statement is acquired and released on each call, so its bound values change per
    // call. updateRadioDateClicked binds both positions before running it.
    this.radioDateClickedUpdater = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Position 1 takes the new dateClicked and position 2 the id. A NULL dateClicked keeps the
        // row out of observeRecentRadios and observeRecentSearchRadios.
        final String _query = "UPDATE radio set dateClicked=? WHERE id=?";
        return _query;
      }
    };
    this.alarmsDeleter = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM alarm";
        return _query;
      }
    };
    // The DELETE has no WHERE clause, so every radio row goes, together with its favored flag and
    // dateClicked. Flows watching the radio table then rerun and emit empty lists, or null for the
    // single-row ones.
    this.radiosDeleter = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM radio";
        return _query;
      }
    };
    // No values are bound here. setRadioFavored binds both positions before each run.
    this.radioFavoredUpdater = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Position 1 takes 1 or 0 from setRadioFavored, and position 2 takes the id.
        final String _query = "UPDATE radio set favored=? WHERE id=?";
        return _query;
      }
    };
  }

  // Runs the interface's default implementation inside a database transaction.
  @Override
  public Object replaceRadios(final List<RadioRecord> items,
      Continuation<? super Unit> continuation) {
    // withTransaction runs the lambda inside one transaction and passes it its own continuation c.
    // If the default body throws, all of its writes are rolled back together instead of leaving
    // the radio table half replaced.
    return RoomDatabaseKt.withTransaction(db, (c) -> RadioDao.this.replaceRadiosDefault(items, c), continuation);
  }

  /**
   * Its only caller is replaceRadios, inside the withTransaction block. Calling it directly would skip that
   * wrapping.
   */
  private Object replaceRadiosDefault(List list, Continuation continuation) {
    // The interface's default body is called with this as its receiver, so any repository method
    // it calls lands back on a method of this class, inside the transaction opened by
    // replaceRadios.
    return RadioRepository.DefaultImpls.replaceRadios(this, list, continuation);
  }

  @Override
  public Object deleteAlarm(final Alarm alarm, Continuation<? super Unit> continuation) {
    // The true flag marks the Callable as a transaction. The caller suspends until call() returns,
    // and then receives Unit.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // setTransactionSuccessful() is reached only if the write returns normally. endTransaction() runs in finally on every path, so
        // an exception from the write skips setTransactionSuccessful() but still reaches endTransaction(). The other write blocks in
        // this class follow the same order.
        db.beginTransaction();
        try {
          // handle binds the alarm's id and runs the DELETE. An alarm that is no longer stored is
          // a no-op, not an error.
          alarmDeleter.handle(alarm);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object updateTrack(final TrackEntity track, Continuation<? super Unit> continuation) {
    // Same begin, set-successful, end shape as deleteAlarm, so a failure inside the update leaves
    // the track row unchanged.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // handle runs the UPDATE for this track's id. A track that is not stored yet changes no
          // row and is not inserted; insertTrack is the path that creates rows.
          trackUpdater.handle(track);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object insertTrack(final TrackEntity track,
      Continuation<? super Unit> continuation) {
    // INSERT OR REPLACE into track, so an entry with an existing
    // key is overwritten.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // A single insert. Because the SQL is INSERT OR REPLACE, calling this twice with the
          // same id leaves one row holding the second call's values.
          trackInserter.insert(track);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object clearRadios(Continuation<? super Unit> continuation) {
    // Empties the radio table inside a transaction, so a failure during the DELETE leaves every
    // row in place.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is taken before beginTransaction() and handed back through release() after endTransaction(), in the same
        // finally. It is therefore returned even when executeUpdateDelete() throws.
        final SupportSQLiteStatement _stmt = radiosDeleter.acquire();
        db.beginTransaction();
        try {
          // executeUpdateDelete returns the number of rows removed. That count is dropped and the
          // method returns Unit either way, including on an empty table.
          _stmt.executeUpdateDelete();
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
          // release hands the cached statement back so the next acquire can reuse it. It comes
          // after endTransaction in the same finally, so the statement is returned whether the
          // DELETE succeeded or threw.
          radiosDeleter.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Flow<MinimalRadio> observeRadio(String id) {
    // Delegates to the interface's default body with this as receiver, so any query that body
    // needs is served by a method of this class.
    return RadioRepository.DefaultImpls.observeRadio(this, id);
  }

  @Override
  public Flow<DetailedRadio> observeDetailedRadio(String id) {
    // Delegates to the interface's default body with this as receiver, the same way observeRadio
    // does.
    return RadioRepository.DefaultImpls.observeDetailedRadio(this, id);
  }

  @Override
  public void insertRadioList(final List<RadioRecord> radios) {
    // This runs in the caller's thread, not through a Continuation. If the list write throws, for
    // example on an INSERT OR ABORT key clash, setTransactionSuccessful() is skipped and endTransaction() still runs.
    db.assertNotSuspendingTransaction();
    // The transaction is opened after the suspending-transaction check passes.
    db.beginTransaction();
    try {
      // insert on a list runs the statement once per element inside this one transaction. For a
      // list of 50 with a key clash at the 30th, the throw skips setTransactionSuccessful, so none
      // of the 50 rows stay. An empty list runs no insert and commits with no change.
      radioInserter.insert(radios);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public RadioSloganAndWebsite findSloganAndWebsiteById(String id) {
    // Reads the slogan and website of one radio from the radio table. It returns null
    // when no row has this id, and either field may still be null inside a returned object.
    final String _sql = "SELECT slogan, website from radio WHERE id=?";
    // One argument slot for the id. The query object is taken from Room's pool and must be
    // released, which the finally block below does after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    // The check runs before the query, so this blocking read is refused when it is called from
    // inside a suspending transaction.
    db.assertNotSuspendingTransaction();
    // The false argument asks DBUtil not to copy the cursor into memory, so the live cursor must
    // be closed in finally; no cancellation signal is passed.
    Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final RadioSloganAndWebsite _result;
      // moveToFirst is false when no row matched, which gives the null result. Only the first row
      // is read even if more than one matched.
      if (_cursor.moveToFirst()) {
        final String _tmpSlogan;
        if (_cursor.isNull(0)) {
          _tmpSlogan = null;
        } else {
          _tmpSlogan = _cursor.getString(0);
        }
        final String _tmpWebsite;
        if (_cursor.isNull(1)) {
          _tmpWebsite = null;
        } else {
          _tmpWebsite = _cursor.getString(1);
        }
        _result = new RadioSloganAndWebsite(_tmpSlogan,_tmpWebsite);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Object updateRadioDateClicked(final String id, final String dateClicked,
      Continuation<? super Unit> continuation) {
    // Writes only dateClicked for the given id. dateClicked is
    // bound at position 1 and id at position 2, matching the SQL.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired and both positions are bound before beginTransaction, so
        // binding is not part of the transaction; only the UPDATE runs inside it.
        final SupportSQLiteStatement _stmt = radioDateClickedUpdater.acquire();
        int _argIndex = 1;
        if (dateClicked == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, dateClicked);
        }
        // The index moves to 2 for the WHERE id. Passing a null id binds NULL, and id = NULL
        // matches no row, so nothing is updated.
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, id);
        }
        db.beginTransaction();
        try {
          // The count of changed rows is dropped. An id with no row still returns Unit.
          _stmt.executeUpdateDelete();
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
          // The statement goes back to its cache after endTransaction in the same finally, so it
          // is returned even when the UPDATE throws.
          radioDateClickedUpdater.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object insertAlarm(final Alarm alarm, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          alarmInserter.insert(alarm);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object setRadioFavored(final String id, final boolean favored,
      Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Acquired before binding; the flag goes to position 1 and the id to position 2, matching
        // the SQL order.
        final SupportSQLiteStatement _stmt = radioFavoredUpdater.acquire();
        int _argIndex = 1;
        final int _tmp;
        // favored becomes 1 or 0, which is what the favored = 1 filters in observeFavoriteRadios and
        // observeFavoriteSearchRadios compare against.
        _tmp = favored ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, id);
        }
        db.beginTransaction();
        try {
          // The changed-row count is dropped. A missing id returns Unit without error, and radio
          // Flows rerun after the commit.
          _stmt.executeUpdateDelete();
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
          // Released after endTransaction in the same finally, so the cached statement is returned
          // on both success and failure.
          radioFavoredUpdater.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object loadRadios(Continuation<? super List<MinimalRadio>> continuation) {
    // The six columns are read below by index 0 to 5, so the order in this SELECT is what the
    // reader depends on. Reordering the list without changing the indexes would put, for example,
    // name into the id field.
    final String _sql = "SELECT id, name, audioUrl, likes, unavailable, favored from radio";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal is handed to execute, so cancelling the calling coroutine can also cancel the
    // running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag means this read is not wrapped in a transaction. The caller suspends until
    // the list is built.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<MinimalRadio>>() {
      @Override
      public List<MinimalRadio> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // getCount gives the initial capacity. An empty table returns an empty list, never null.
          final List<MinimalRadio> _result = new ArrayList<MinimalRadio>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpId;
            if (_cursor.isNull(0)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(0);
            }
            final String _tmpName;
            if (_cursor.isNull(1)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(1);
            }
            final String _tmpAudioUrl;
            if (_cursor.isNull(2)) {
              _tmpAudioUrl = null;
            } else {
              _tmpAudioUrl = _cursor.getString(2);
            }
            final String _tmpLikes;
            if (_cursor.isNull(3)) {
              _tmpLikes = null;
            } else {
              // likes is read as text here. A row written through radioInserter with likes 12 via
              // bindLong comes back as the string "12", while the SearchRadio reads get the int
              // 12.
              _tmpLikes = _cursor.getString(3);
            }
            final boolean _tmpUnavailable;
            final int _tmp;
            _tmp = _cursor.getInt(4);
            // Any non-zero value means true; for example a stored 1 becomes true and a stored 0
            // becomes false.
            _tmpUnavailable = _tmp != 0;
            final boolean _tmpFavored;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(5);
            // favored is decoded the same way as unavailable: non-zero is true.
            _tmpFavored = _tmp_1 != 0;
            final MinimalRadio _item = new MinimalRadio(_tmpId,_tmpName,_tmpAudioUrl,_tmpLikes,_tmpUnavailable,_tmpFavored);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // A one-shot read releases its query object in finally, after the cursor is closed,
          // whether building the list succeeded or threw.
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Flow<List<MinimalRadio>> observeRecentRadios() {
    // Rows with a NULL dateClicked are left out, so every returned radio has a click date. The
    // rest are sorted by that text column, largest first.
    final String _sql = "SELECT id, name, audioUrl, likes, unavailable, favored from radio WHERE dateClicked IS NOT NULL ORDER BY dateClicked DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // createFlow reruns the Callable each time the radio table is changed, for example by
    // setRadioFavored, updateRadioDateClicked, clearRadios or insertRadioList, and emits the fresh
    // list.
    return CoroutinesRoom.createFlow(db, false, new String[] {"radio"}, new Callable<List<MinimalRadio>>() {
      @Override
      public List<MinimalRadio> call() throws Exception {
        // The same query object serves every rerun, so only the cursor is closed in this finally;
        // the query itself is released in finalize below.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<MinimalRadio> _result = new ArrayList<MinimalRadio>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpId;
            if (_cursor.isNull(0)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(0);
            }
            final String _tmpName;
            if (_cursor.isNull(1)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(1);
            }
            final String _tmpAudioUrl;
            if (_cursor.isNull(2)) {
              _tmpAudioUrl = null;
            } else {
              _tmpAudioUrl = _cursor.getString(2);
            }
            final String _tmpLikes;
            if (_cursor.isNull(3)) {
              _tmpLikes = null;
            } else {
              _tmpLikes = _cursor.getString(3);
            }
            final boolean _tmpUnavailable;
            final int _tmp;
            _tmp = _cursor.getInt(4);
            _tmpUnavailable = _tmp != 0;
            final boolean _tmpFavored;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(5);
            _tmpFavored = _tmp_1 != 0;
            final MinimalRadio _item = new MinimalRadio(_tmpId,_tmpName,_tmpAudioUrl,_tmpLikes,_tmpUnavailable,_tmpFavored);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query object returns to the pool only when this Callable is garbage-collected,
        // because the Flow may run the Callable any number of times while it is collected.
        _statement.release();
      }
    });
  }

  @Override
  public Flow<MinimalRadio> observeRadioById(String id) {
    // Reads the same six columns by the same positions as loadRadios, but for one id.
    final String _sql = "SELECT id, name, audioUrl, likes, unavailable, favored from radio WHERE id=?";
    // The id is bound once, when the Flow is built. Watching a different id needs a new Flow from
    // a new call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    // Watches the radio table as a whole, so a change to any radio row reruns this lookup and
    // emits again, even when this id's row did not change.
    return CoroutinesRoom.createFlow(db, false, new String[] {"radio"}, new Callable<MinimalRadio>() {
      @Override
      public MinimalRadio call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final MinimalRadio _result;
          // When the row is missing or has been deleted, moveToFirst is false and the Flow emits
          // null instead of ending.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            if (_cursor.isNull(0)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(0);
            }
            final String _tmpName;
            if (_cursor.isNull(1)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(1);
            }
            final String _tmpAudioUrl;
            if (_cursor.isNull(2)) {
              _tmpAudioUrl = null;
            } else {
              _tmpAudioUrl = _cursor.getString(2);
            }
            final String _tmpLikes;
            if (_cursor.isNull(3)) {
              _tmpLikes = null;
            } else {
              _tmpLikes = _cursor.getString(3);
            }
            final boolean _tmpUnavailable;
            final int _tmp;
            _tmp = _cursor.getInt(4);
            _tmpUnavailable = _tmp != 0;
            final boolean _tmpFavored;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(5);
            _tmpFavored = _tmp_1 != 0;
            _result = new MinimalRadio(_tmpId,_tmpName,_tmpAudioUrl,_tmpLikes,_tmpUnavailable,_tmpFavored);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<DetailedRadio> observeDetailedRadioById(String id) {
    // Positions 0 to 5 are the same as the MinimalRadio queries; slogan at 6 and tags at 7 are the
    // two extra columns.
    final String _sql = "SELECT id, name, audioUrl, likes, unavailable, favored, slogan, tags from radio WHERE id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    return CoroutinesRoom.createFlow(db, false, new String[] {"radio"}, new Callable<DetailedRadio>() {
      @Override
      public DetailedRadio call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final DetailedRadio _result;
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            if (_cursor.isNull(0)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(0);
            }
            final String _tmpName;
            if (_cursor.isNull(1)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(1);
            }
            final String _tmpAudioUrl;
            if (_cursor.isNull(2)) {
              _tmpAudioUrl = null;
            } else {
              _tmpAudioUrl = _cursor.getString(2);
            }
            final String _tmpLikes;
            if (_cursor.isNull(3)) {
              _tmpLikes = null;
            } else {
              _tmpLikes = _cursor.getString(3);
            }
            final boolean _tmpUnavailable;
            final int _tmp;
            _tmp = _cursor.getInt(4);
            _tmpUnavailable = _tmp != 0;
            final boolean _tmpFavored;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(5);
            _tmpFavored = _tmp_1 != 0;
            final String _tmpSlogan;
            if (_cursor.isNull(6)) {
              _tmpSlogan = null;
            } else {
              _tmpSlogan = _cursor.getString(6);
            }
            final String _tmpTags;
            if (_cursor.isNull(7)) {
              _tmpTags = null;
            } else {
              _tmpTags = _cursor.getString(7);
            }
            // DetailedRadio gets the same six values a MinimalRadio would, followed by slogan and
            // tags, in that constructor order.
            _result = new DetailedRadio(_tmpId,_tmpName,_tmpAudioUrl,_tmpLikes,_tmpUnavailable,_tmpFavored,_tmpSlogan,_tmpTags);
          } else {
            // A missing id emits null, the same as observeRadioById.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<MinimalRadio>> observeFavoriteRadios() {
    // favored = 1 matches the 1 that setRadioFavored and radioInserter store for true. SQLite
    // sorts NULL as the smallest value, so under DESC favorites that were never clicked come after
    // every clicked one.
    final String _sql = "SELECT id, name, audioUrl, likes, unavailable, favored from radio WHERE favored = 1 ORDER BY dateClicked DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Reruns whenever the radio table changes, so toggling a favorite through setRadioFavored adds
    // the radio to, or drops it from, the next emitted list.
    return CoroutinesRoom.createFlow(db, false, new String[] {"radio"}, new Callable<List<MinimalRadio>>() {
      @Override
      public List<MinimalRadio> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<MinimalRadio> _result = new ArrayList<MinimalRadio>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpId;
            if (_cursor.isNull(0)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(0);
            }
            final String _tmpName;
            if (_cursor.isNull(1)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(1);
            }
            final String _tmpAudioUrl;
            if (_cursor.isNull(2)) {
              _tmpAudioUrl = null;
            } else {
              _tmpAudioUrl = _cursor.getString(2);
            }
            final String _tmpLikes;
            if (_cursor.isNull(3)) {
              _tmpLikes = null;
            } else {
              _tmpLikes = _cursor.getString(3);
            }
            final boolean _tmpUnavailable;
            final int _tmp;
            _tmp = _cursor.getInt(4);
            _tmpUnavailable = _tmp != 0;
            final boolean _tmpFavored;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(5);
            _tmpFavored = _tmp_1 != 0;
            final MinimalRadio _item = new MinimalRadio(_tmpId,_tmpName,_tmpAudioUrl,_tmpLikes,_tmpUnavailable,_tmpFavored);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<MinimalRadio>> observeAllRadios() {
    // No filter and no ORDER BY, so the query does not fix the row order; it is whatever SQLite
    // returns.
    final String _sql = "SELECT id, name, audioUrl, likes, unavailable, favored from radio";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Emits the full list again after each change to the radio table, including an empty list
    // right after clearRadios.
    return CoroutinesRoom.createFlow(db, false, new String[] {"radio"}, new Callable<List<MinimalRadio>>() {
      @Override
      public List<MinimalRadio> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<MinimalRadio> _result = new ArrayList<MinimalRadio>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpId;
            if (_cursor.isNull(0)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(0);
            }
            final String _tmpName;
            if (_cursor.isNull(1)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(1);
            }
            final String _tmpAudioUrl;
            if (_cursor.isNull(2)) {
              _tmpAudioUrl = null;
            } else {
              _tmpAudioUrl = _cursor.getString(2);
            }
            final String _tmpLikes;
            if (_cursor.isNull(3)) {
              _tmpLikes = null;
            } else {
              _tmpLikes = _cursor.getString(3);
            }
            final boolean _tmpUnavailable;
            final int _tmp;
            _tmp = _cursor.getInt(4);
            _tmpUnavailable = _tmp != 0;
            final boolean _tmpFavored;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(5);
            _tmpFavored = _tmp_1 != 0;
            final MinimalRadio _item = new MinimalRadio(_tmpId,_tmpName,_tmpAudioUrl,_tmpLikes,_tmpUnavailable,_tmpFavored);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getAllTracks(Continuation<? super List<Track>> continuation) {
    // The newest 1000 tracks by timestamp. observeFavoriteTracks uses a cap of 5000, for favorites only.
    final String _sql = "SELECT * from track ORDER BY timestamp DESC LIMIT 1000";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets cancelling the calling coroutine cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Not a transaction; the caller suspends until the list of at most 1000 tracks is built.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<Track>>() {
      @Override
      public List<Track> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // SELECT * returns columns in the table's order, so they are found by name, not
          // position. getColumnIndexOrThrow throws if any of these nine names is missing from the
          // track table.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
          final int _cursorIndexOfAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "album");
          final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfFavored = CursorUtil.getColumnIndexOrThrow(_cursor, "favored");
          final int _cursorIndexOfMetaCollected = CursorUtil.getColumnIndexOrThrow(_cursor, "metaCollected");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          // getCount is at most 1000 here because of the LIMIT, and an empty table gives an empty
          // list.
          final List<Track> _result = new ArrayList<Track>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpArtist;
            if (_cursor.isNull(_cursorIndexOfArtist)) {
              _tmpArtist = null;
            } else {
              _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
            }
            final String _tmpAlbum;
            if (_cursor.isNull(_cursorIndexOfAlbum)) {
              _tmpAlbum = null;
            } else {
              _tmpAlbum = _cursor.getString(_cursorIndexOfAlbum);
            }
            final String _tmpYear;
            if (_cursor.isNull(_cursorIndexOfYear)) {
              _tmpYear = null;
            } else {
              _tmpYear = _cursor.getString(_cursorIndexOfYear);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final boolean _tmpFavored;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfFavored);
            _tmpFavored = _tmp != 0;
            final boolean _tmpMetaCollected;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfMetaCollected);
            _tmpMetaCollected = _tmp_1 != 0;
            final String _tmpTimestamp;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmpTimestamp = null;
            } else {
              _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
            }
            // The result type is Track, built from the same nine values that TrackEntity writes,
            // in the same order as the INSERT columns.
            final Track _item = new Track(_tmpId,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpYear,_tmpImageUrl,_tmpFavored,_tmpMetaCollected,_tmpTimestamp);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // One-shot read, so the query object is released here after the cursor closes.
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Flow<List<Track>> observeRecentTracks() {
    // Same SQL and cap as getAllTracks, but delivered as a Flow. With 1200 stored tracks, the 200
    // with the smallest timestamps never appear.
    final String _sql = "SELECT * from track ORDER BY timestamp DESC LIMIT 1000";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches only the track table, so insertTrack and updateTrack trigger a new list while radio
    // or alarm writes do not.
    return CoroutinesRoom.createFlow(db, false, new String[] {"track"}, new Callable<List<Track>>() {
      @Override
      public List<Track> call() throws Exception {
        // The one query object is reused on each rerun; only the cursor is closed per run.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
          final int _cursorIndexOfAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "album");
          final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfFavored = CursorUtil.getColumnIndexOrThrow(_cursor, "favored");
          final int _cursorIndexOfMetaCollected = CursorUtil.getColumnIndexOrThrow(_cursor, "metaCollected");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final List<Track> _result = new ArrayList<Track>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpArtist;
            if (_cursor.isNull(_cursorIndexOfArtist)) {
              _tmpArtist = null;
            } else {
              _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
            }
            final String _tmpAlbum;
            if (_cursor.isNull(_cursorIndexOfAlbum)) {
              _tmpAlbum = null;
            } else {
              _tmpAlbum = _cursor.getString(_cursorIndexOfAlbum);
            }
            final String _tmpYear;
            if (_cursor.isNull(_cursorIndexOfYear)) {
              _tmpYear = null;
            } else {
              _tmpYear = _cursor.getString(_cursorIndexOfYear);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final boolean _tmpFavored;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfFavored);
            _tmpFavored = _tmp != 0;
            final boolean _tmpMetaCollected;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfMetaCollected);
            _tmpMetaCollected = _tmp_1 != 0;
            final String _tmpTimestamp;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmpTimestamp = null;
            } else {
              _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
            }
            final Track _item = new Track(_tmpId,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpYear,_tmpImageUrl,_tmpFavored,_tmpMetaCollected,_tmpTimestamp);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Releases the shared query object when this Callable is garbage-collected, since the Flow
        // reuses it across reruns.
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<Track>> observeFavoriteTracks() {
    // Only rows stored with favored 1 are kept, and at most 5000 of them, newest timestamp first.
    // A favorite ranked past 5000 by timestamp is not emitted.
    final String _sql = "SELECT * from track WHERE favored = 1 ORDER BY timestamp DESC LIMIT 5000";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Reruns after any track write, so updateTrack changing a track's favored flag moves it into
    // or out of the next emitted list.
    return CoroutinesRoom.createFlow(db, false, new String[] {"track"}, new Callable<List<Track>>() {
      @Override
      public List<Track> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
          final int _cursorIndexOfAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "album");
          final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfFavored = CursorUtil.getColumnIndexOrThrow(_cursor, "favored");
          final int _cursorIndexOfMetaCollected = CursorUtil.getColumnIndexOrThrow(_cursor, "metaCollected");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final List<Track> _result = new ArrayList<Track>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpArtist;
            if (_cursor.isNull(_cursorIndexOfArtist)) {
              _tmpArtist = null;
            } else {
              _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
            }
            final String _tmpAlbum;
            if (_cursor.isNull(_cursorIndexOfAlbum)) {
              _tmpAlbum = null;
            } else {
              _tmpAlbum = _cursor.getString(_cursorIndexOfAlbum);
            }
            final String _tmpYear;
            if (_cursor.isNull(_cursorIndexOfYear)) {
              _tmpYear = null;
            } else {
              _tmpYear = _cursor.getString(_cursorIndexOfYear);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final boolean _tmpFavored;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfFavored);
            _tmpFavored = _tmp != 0;
            final boolean _tmpMetaCollected;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfMetaCollected);
            _tmpMetaCollected = _tmp_1 != 0;
            final String _tmpTimestamp;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmpTimestamp = null;
            } else {
              _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
            }
            final Track _item = new Track(_tmpId,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpYear,_tmpImageUrl,_tmpFavored,_tmpMetaCollected,_tmpTimestamp);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<Alarm>> observeAlarms() {
    // SELECT * with no ORDER BY, so every alarm is returned in whatever order SQLite gives.
    final String _sql = "SELECT * from alarm";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches the alarm table, so insertAlarm, updateAlarm and deleteAlarm each cause a fresh list
    // to be emitted.
    return CoroutinesRoom.createFlow(db, false, new String[] {"alarm"}, new Callable<List<Alarm>>() {
      @Override
      public List<Alarm> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns are found by name because SELECT * does not fix positions in this code. A
          // missing name throws here before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRadio = CursorUtil.getColumnIndexOrThrow(_cursor, "radio");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfHour = CursorUtil.getColumnIndexOrThrow(_cursor, "hour");
          final int _cursorIndexOfMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "minute");
          final int _cursorIndexOfAlarmDate = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmDate");
          final int _cursorIndexOfIsRepeated = CursorUtil.getColumnIndexOrThrow(_cursor, "isRepeated");
          final int _cursorIndexOfDaysActive = CursorUtil.getColumnIndexOrThrow(_cursor, "daysActive");
          final List<Alarm> _result = new ArrayList<Alarm>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpRadio;
            if (_cursor.isNull(_cursorIndexOfRadio)) {
              _tmpRadio = null;
            } else {
              _tmpRadio = _cursor.getString(_cursorIndexOfRadio);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final int _tmpHour;
            // hour and minute are primitive ints, read straight with getInt; the writers bind them
            // with bindLong in every case.
            _tmpHour = _cursor.getInt(_cursorIndexOfHour);
            final int _tmpMinute;
            _tmpMinute = _cursor.getInt(_cursorIndexOfMinute);
            // alarmDate is a boxed Long, so a NULL cell stays null instead of turning into 0.
            // Values stored through bindLong come back whole through getLong.
            final Long _tmpAlarmDate;
            if (_cursor.isNull(_cursorIndexOfAlarmDate)) {
              _tmpAlarmDate = null;
            } else {
              _tmpAlarmDate = _cursor.getLong(_cursorIndexOfAlarmDate);
            }
            final boolean _tmpIsRepeated;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRepeated);
            // isRepeated is stored as 1 or 0 by both alarm writers; any non-zero reads back as
            // true.
            _tmpIsRepeated = _tmp != 0;
            final String _tmpDaysActive;
            if (_cursor.isNull(_cursorIndexOfDaysActive)) {
              _tmpDaysActive = null;
            } else {
              _tmpDaysActive = _cursor.getString(_cursorIndexOfDaysActive);
            }
            // The constructor order here matches the column order of the alarm writers: id, radio,
            // name, hour, minute, alarmDate, isRepeated, daysActive.
            final Alarm _item = new Alarm(_tmpId,_tmpRadio,_tmpName,_tmpHour,_tmpMinute,_tmpAlarmDate,_tmpIsRepeated,_tmpDaysActive);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<SearchRadio>> observeFavoriteSearchRadios() {
    // Only rows with favored = 1 are returned, with no ORDER BY. The alias renames cleansedContent
    // to content in the result; the reader takes it by position 4 either way.
    final String _sql = "SELECT id, cleansedName, likes, dateClicked, cleansedContent as content from radio WHERE favored = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Reruns after any change to the radio table, so a setRadioFavored call updates this list as
    // well as observeFavoriteRadios.
    return CoroutinesRoom.createFlow(db, false, new String[] {"radio"}, new Callable<List<SearchRadio>>() {
      @Override
      public List<SearchRadio> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<SearchRadio> _result = new ArrayList<SearchRadio>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpId;
            if (_cursor.isNull(0)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(0);
            }
            final String _tmpCleansedName;
            if (_cursor.isNull(1)) {
              _tmpCleansedName = null;
            } else {
              _tmpCleansedName = _cursor.getString(1);
            }
            final int _tmpLikes;
            // likes is read here as an int. The same stored value that the MinimalRadio reads turn
            // into "12" becomes 12 here.
            _tmpLikes = _cursor.getInt(2);
            final String _tmpDateClicked;
            if (_cursor.isNull(3)) {
              _tmpDateClicked = null;
            } else {
              _tmpDateClicked = _cursor.getString(3);
            }
            final String _tmpContent;
            if (_cursor.isNull(4)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(4);
            }
            // SearchRadio gets id, cleansedName, likes, dateClicked and content in the SELECT's
            // column order.
            final SearchRadio _item = new SearchRadio(_tmpId,_tmpCleansedName,_tmpLikes,_tmpDateClicked,_tmpContent);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<SearchRadio>> observeRecentSearchRadios() {
    // Same filter on dateClicked as observeRecentRadios but with no ORDER BY, so the query does
    // not fix the order of the returned rows.
    final String _sql = "SELECT id, cleansedName, likes, dateClicked, cleansedContent as content from radio WHERE dateClicked IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Reruns when the radio table changes, so updateRadioDateClicked with a non-null date adds
    // that radio to the next list.
    return CoroutinesRoom.createFlow(db, false, new String[] {"radio"}, new Callable<List<SearchRadio>>() {
      @Override
      public List<SearchRadio> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<SearchRadio> _result = new ArrayList<SearchRadio>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpId;
            if (_cursor.isNull(0)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(0);
            }
            final String _tmpCleansedName;
            if (_cursor.isNull(1)) {
              _tmpCleansedName = null;
            } else {
              _tmpCleansedName = _cursor.getString(1);
            }
            final int _tmpLikes;
            // likes read as an int, the same as in observeFavoriteSearchRadios.
            _tmpLikes = _cursor.getInt(2);
            final String _tmpDateClicked;
            if (_cursor.isNull(3)) {
              _tmpDateClicked = null;
            } else {
              _tmpDateClicked = _cursor.getString(3);
            }
            final String _tmpContent;
            if (_cursor.isNull(4)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(4);
            }
            final SearchRadio _item = new SearchRadio(_tmpId,_tmpCleansedName,_tmpLikes,_tmpDateClicked,_tmpContent);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<SearchRadio>> observeAllSearchRadios() {
    // Every radio row, unfiltered and unordered, in the same five-column shape as the other
    // SearchRadio queries.
    final String _sql = "SELECT id, cleansedName, likes, dateClicked, cleansedContent as content from radio";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Reruns after every radio write, including clearRadios, after which it emits an empty list.
    return CoroutinesRoom.createFlow(db, false, new String[] {"radio"}, new Callable<List<SearchRadio>>() {
      @Override
      public List<SearchRadio> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<SearchRadio> _result = new ArrayList<SearchRadio>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpId;
            if (_cursor.isNull(0)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(0);
            }
            final String _tmpCleansedName;
            if (_cursor.isNull(1)) {
              _tmpCleansedName = null;
            } else {
              _tmpCleansedName = _cursor.getString(1);
            }
            final int _tmpLikes;
            // likes read as an int, matching the other SearchRadio readers.
            _tmpLikes = _cursor.getInt(2);
            final String _tmpDateClicked;
            if (_cursor.isNull(3)) {
              _tmpDateClicked = null;
            } else {
              _tmpDateClicked = _cursor.getString(3);
            }
            final String _tmpContent;
            if (_cursor.isNull(4)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(4);
            }
            final SearchRadio _item = new SearchRadio(_tmpId,_tmpCleansedName,_tmpLikes,_tmpDateClicked,_tmpContent);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Releases the reused query object once this Callable is garbage-collected.
        _statement.release();
      }
    });
  }

  @Override
  public Object updateAlarm(final Alarm alarm, Continuation<? super Unit> continuation) {
    // Same transaction shape as the other suspending writes: the alarm row stays unchanged if the
    // update throws.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // This goes through alarmUpdater (UPDATE OR REPLACE), so it only rewrites an alarm whose
          // id is already stored. An alarm with a new id is not inserted here; insertAlarm is the
          // path that goes through the insert writer.
          alarmUpdater.handle(alarm);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * Returns an immutable empty list; adding to it throws UnsupportedOperationException.
   */
  public static List<Class<?>> emptyClassList() {
    return Collections.emptyList();
  }
}
