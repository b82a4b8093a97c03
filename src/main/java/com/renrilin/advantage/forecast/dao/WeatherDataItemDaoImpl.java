/*
 * Room-style implementation of WeatherDataItemDao over WeatherDataItem_table. The constructor
 * prepares two insert adapters, one replacing and one ignoring rows that conflict, plus a shared
 * delete-all statement. Each write method asserts it is not inside a suspending transaction, then
 * runs its statement in a transaction so it either completes or leaves the table unchanged.
 * getAllWeatherItems wraps the ordered SELECT in a LiveData that the invalidation tracker re-runs
 * whenever the table changes, mapping each cursor row into a new ObservationEntry.
 */
package com.renrilin.advantage.forecast.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.renrilin.advantage.observation.model.ObservationEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WeatherDataItemDaoImpl implements WeatherDataItemDao {
  // Database that all adapters, statements and the LiveData query run against.
  private final RoomDatabase __db;

  // Adapter used by insertAll and insert; on a constraint conflict the new row replaces the old
  // one.
  private final EntityInsertionAdapter<ObservationEntry> __insertionAdapterOfWeatherDataItem;

  // Adapter used by insertOnlyWhenEmpty; on a conflict the existing row is kept and the new one
  // dropped.
  private final EntityInsertionAdapter<ObservationEntry> __insertionAdapterOfWeatherDataItem_1;

  // Reusable DELETE statement handed out by acquire and taken back by release in deleteAll.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public WeatherDataItemDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWeatherDataItem = new EntityInsertionAdapter<ObservationEntry>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indices below, 1 through 20; adding or moving a
        // column means changing both the list and every index in bind.
        return "INSERT OR REPLACE INTO `WeatherDataItem_table` (`local_date_time_full`,`name`,`sort_order`,`wmo`,`history_product`,`local_date_time`,`aifstime_utc`,`lat`,`lon`,`cloud`,`cloud_type`,`gust_kt`,`press_tend`,`rain_trace`,`sea_state`,`swell_dir_worded`,`vis_km`,`weather`,`wind_dir`,`wind_spd_kt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ObservationEntry value) {
        if (value.getLocalDateTimeFull() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getLocalDateTimeFull());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // Integer fields are widened and bound with bindLong, because SQLite stores them as 64-bit
        // integers.
        if (value.getSortOrder() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getSortOrder());
        }
        if (value.getWmo() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getWmo());
        }
        if (value.getHistoryProduct() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getHistoryProduct());
        }
        if (value.getLocalDateTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLocalDateTime());
        }
        if (value.getAifstimeUtc() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getAifstimeUtc());
        }
        // Latitude and longitude are bound as REAL with bindDouble; null stays SQL NULL rather
        // than becoming 0.0.
        if (value.getLat() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindDouble(8, value.getLat());
        }
        if (value.getLon() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindDouble(9, value.getLon());
        }
        if (value.getCloud() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getCloud());
        }
        if (value.getCloudType() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getCloudType());
        }
        if (value.getGustKt() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getGustKt());
        }
        if (value.getPressTend() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getPressTend());
        }
        if (value.getRainTrace() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getRainTrace());
        }
        if (value.getSeaState() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getSeaState());
        }
        if (value.getSwellDirWorded() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getSwellDirWorded());
        }
        if (value.getVisKm() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getVisKm());
        }
        if (value.getWeather() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getWeather());
        }
        if (value.getWindDir() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getWindDir());
        }
        if (value.getWindSpdKt() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, value.getWindSpdKt());
        }
      }
    };
    this.__insertionAdapterOfWeatherDataItem_1 = new EntityInsertionAdapter<ObservationEntry>(__db) {
      @Override
      public String createQuery() {
        // Same columns as the replacing adapter; only the conflict clause differs.
        return "INSERT OR IGNORE INTO `WeatherDataItem_table` (`local_date_time_full`,`name`,`sort_order`,`wmo`,`history_product`,`local_date_time`,`aifstime_utc`,`lat`,`lon`,`cloud`,`cloud_type`,`gust_kt`,`press_tend`,`rain_trace`,`sea_state`,`swell_dir_worded`,`vis_km`,`weather`,`wind_dir`,`wind_spd_kt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ObservationEntry value) {
        if (value.getLocalDateTimeFull() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getLocalDateTimeFull());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getSortOrder() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getSortOrder());
        }
        if (value.getWmo() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getWmo());
        }
        if (value.getHistoryProduct() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getHistoryProduct());
        }
        if (value.getLocalDateTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLocalDateTime());
        }
        if (value.getAifstimeUtc() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getAifstimeUtc());
        }
        if (value.getLat() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindDouble(8, value.getLat());
        }
        if (value.getLon() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindDouble(9, value.getLon());
        }
        if (value.getCloud() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getCloud());
        }
        if (value.getCloudType() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getCloudType());
        }
        if (value.getGustKt() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getGustKt());
        }
        if (value.getPressTend() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getPressTend());
        }
        if (value.getRainTrace() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getRainTrace());
        }
        if (value.getSeaState() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getSeaState());
        }
        if (value.getSwellDirWorded() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getSwellDirWorded());
        }
        if (value.getVisKm() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getVisKm());
        }
        if (value.getWeather() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getWeather());
        }
        if (value.getWindDir() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getWindDir());
        }
        if (value.getWindSpdKt() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, value.getWindSpdKt());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes every row, with no WHERE clause.
        final String _query = "DELETE FROM WeatherDataItem_table";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<ObservationEntry> weatherItems) {
    // Throws if called inside a suspending transaction, where this blocking call could deadlock.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfWeatherDataItem.insert(weatherItems);
      // Marks success only after every insert has finished; endTransaction in finally then
      // commits, or rolls back if this line was never reached.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts one entry with INSERT OR IGNORE, so a row that conflicts with an existing one is
  // silently skipped and the stored row is left as it was.
  public void insertOnlyWhenEmpty(ObservationEntry item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      this.__insertionAdapterOfWeatherDataItem_1.insert(item);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  // Inserts one entry, replacing any row it conflicts with, inside its own transaction.
  public void insert(ObservationEntry item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfWeatherDataItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction starts and must be released even on
    // failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction in finally, so the statement returns to the shared pool
      // even if the delete throws.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<ObservationEntry>> getAllWeatherItems() {
    final String _sql = "SELECT * from WeatherDataItem_table ORDER BY name ASC";
    // Zero bind arguments, since the SQL has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches only WeatherDataItem_table; false means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"WeatherDataItem_table"}, false, new Callable<List<ObservationEntry>>() {
      @Override
      public List<ObservationEntry> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per query; getColumnIndexOrThrow throws if
          // the table lacks a column.
          final int _cursorIndexOfLocalDateTimeFull = CursorUtil.getColumnIndexOrThrow(_cursor, "local_date_time_full");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final int _cursorIndexOfWmo = CursorUtil.getColumnIndexOrThrow(_cursor, "wmo");
          final int _cursorIndexOfHistoryProduct = CursorUtil.getColumnIndexOrThrow(_cursor, "history_product");
          final int _cursorIndexOfLocalDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "local_date_time");
          final int _cursorIndexOfAifstimeUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "aifstime_utc");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
          final int _cursorIndexOfCloud = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud");
          final int _cursorIndexOfCloudType = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_type");
          final int _cursorIndexOfGustKt = CursorUtil.getColumnIndexOrThrow(_cursor, "gust_kt");
          final int _cursorIndexOfPressTend = CursorUtil.getColumnIndexOrThrow(_cursor, "press_tend");
          final int _cursorIndexOfRainTrace = CursorUtil.getColumnIndexOrThrow(_cursor, "rain_trace");
          final int _cursorIndexOfSeaState = CursorUtil.getColumnIndexOrThrow(_cursor, "sea_state");
          final int _cursorIndexOfSwellDirWorded = CursorUtil.getColumnIndexOrThrow(_cursor, "swell_dir_worded");
          final int _cursorIndexOfVisKm = CursorUtil.getColumnIndexOrThrow(_cursor, "vis_km");
          final int _cursorIndexOfWeather = CursorUtil.getColumnIndexOrThrow(_cursor, "weather");
          final int _cursorIndexOfWindDir = CursorUtil.getColumnIndexOrThrow(_cursor, "wind_dir");
          final int _cursorIndexOfWindSpdKt = CursorUtil.getColumnIndexOrThrow(_cursor, "wind_spd_kt");
          // Sized to the row count so the list does not grow while rows are added.
          final List<ObservationEntry> _result = new ArrayList<ObservationEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ObservationEntry _item;
            _item = new ObservationEntry();
            _item.setLocalDateTimeFull(_cursor.getString(_cursorIndexOfLocalDateTimeFull));
            _item.setName(_cursor.getString(_cursorIndexOfName));
            // Numeric columns are checked with isNull first, because getInt returns 0 for NULL;
            // string columns come back as null directly from getString.
            if (_cursor.isNull(_cursorIndexOfSortOrder)) {
              _item.setSortOrder(null);
            } else {
              _item.setSortOrder(_cursor.getInt(_cursorIndexOfSortOrder));
            }
            if (_cursor.isNull(_cursorIndexOfWmo)) {
              _item.setWmo(null);
            } else {
              _item.setWmo(_cursor.getInt(_cursorIndexOfWmo));
            }
            _item.setHistoryProduct(_cursor.getString(_cursorIndexOfHistoryProduct));
            _item.setLocalDateTime(_cursor.getString(_cursorIndexOfLocalDateTime));
            _item.setAifstimeUtc(_cursor.getString(_cursorIndexOfAifstimeUtc));
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _item.setLat(null);
            } else {
              _item.setLat(_cursor.getDouble(_cursorIndexOfLat));
            }
            if (_cursor.isNull(_cursorIndexOfLon)) {
              _item.setLon(null);
            } else {
              _item.setLon(_cursor.getDouble(_cursorIndexOfLon));
            }
            _item.setCloud(_cursor.getString(_cursorIndexOfCloud));
            _item.setCloudType(_cursor.getString(_cursorIndexOfCloudType));
            if (_cursor.isNull(_cursorIndexOfGustKt)) {
              _item.setGustKt(null);
            } else {
              _item.setGustKt(_cursor.getInt(_cursorIndexOfGustKt));
            }
            _item.setPressTend(_cursor.getString(_cursorIndexOfPressTend));
            _item.setRainTrace(_cursor.getString(_cursorIndexOfRainTrace));
            _item.setSeaState(_cursor.getString(_cursorIndexOfSeaState));
            _item.setSwellDirWorded(_cursor.getString(_cursorIndexOfSwellDirWorded));
            _item.setVisKm(_cursor.getString(_cursorIndexOfVisKm));
            _item.setWeather(_cursor.getString(_cursorIndexOfWeather));
            _item.setWindDir(_cursor.getString(_cursorIndexOfWindDir));
            if (_cursor.isNull(_cursorIndexOfWindSpdKt)) {
              _item.setWindSpdKt(null);
            } else {
              _item.setWindSpdKt(_cursor.getInt(_cursorIndexOfWindSpdKt));
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even if mapping a row throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
