/*
 * Concrete database behind WeatherDataItemRoomDatabase that creates, validates and tracks a single
 * table of weather data items and hands out its DAO. createOpenHelper wires a RoomOpenHelper
 * delegate for schema version 1. That delegate creates or drops the table, forwards create, open
 * and destructive-migration events to the registered callbacks, and checks the on-disk table
 * against the expected column set. The invalidation tracker watches that one table, clearAllTables
 * empties it, and weatherDataItemDao creates the DAO lazily, once per database object.
 */
package com.renrilin.advantage.weather.room.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.renrilin.advantage.forecast.dao.WeatherDataItemDao;
import com.renrilin.advantage.forecast.dao.WeatherDataItemDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class WeatherDataItemRoomDatabase_Impl extends WeatherDataItemRoomDatabase {
  /**
   * Volatile so the unlocked first read in weatherDataItemDao sees either null or a fully built
   * DAO.
   */
  private volatile WeatherDataItemDao _weatherDataItemDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Rows are keyed by the pair (name, local_date_time_full), and both are required, so one
        // name may hold many times but each time only once.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WeatherDataItem_table` (`local_date_time_full` TEXT NOT NULL, `name` TEXT NOT NULL, `sort_order` INTEGER, `wmo` INTEGER, `history_product` TEXT, `local_date_time` TEXT, `aifstime_utc` TEXT, `lat` REAL, `lon` REAL, `cloud` TEXT, `cloud_type` TEXT, `gust_kt` INTEGER, `press_tend` TEXT, `rain_trace` TEXT, `sea_state` TEXT, `swell_dir_worded` TEXT, `vis_km` TEXT, `weather` TEXT, `wind_dir` TEXT, `wind_spd_kt` INTEGER, PRIMARY KEY(`name`, `local_date_time_full`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the same identity hash that is passed to RoomOpenHelper below, so later opens can
        // confirm the file was built with this schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7dfc68065334b65243c6ef15797e7477')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `WeatherDataItem_table`");
        // Callbacks are told only after the table is gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database handle and invalidation tracker are set up before the callbacks run, so the
        // forecast fetch started by the parent's onOpen writes into a fully initialised database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected schema, with one entry for each of the 20 columns. The fourth argument is the
        // column's position in the primary key, so name is 1 and local_date_time_full is 2, as in
        // PRIMARY KEY(name, local_date_time_full), while 0 marks columns outside the key.
        final HashMap<String, TableInfo.Column> _columnsWeatherDataItemTable = new HashMap<String, TableInfo.Column>(20);
        _columnsWeatherDataItemTable.put("local_date_time_full", new TableInfo.Column("local_date_time_full", "TEXT", true, 2, null, 1));
        _columnsWeatherDataItemTable.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, 1));
        _columnsWeatherDataItemTable.put("sort_order", new TableInfo.Column("sort_order", "INTEGER", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("wmo", new TableInfo.Column("wmo", "INTEGER", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("history_product", new TableInfo.Column("history_product", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("local_date_time", new TableInfo.Column("local_date_time", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("aifstime_utc", new TableInfo.Column("aifstime_utc", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("lat", new TableInfo.Column("lat", "REAL", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("lon", new TableInfo.Column("lon", "REAL", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("cloud", new TableInfo.Column("cloud", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("cloud_type", new TableInfo.Column("cloud_type", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("gust_kt", new TableInfo.Column("gust_kt", "INTEGER", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("press_tend", new TableInfo.Column("press_tend", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("rain_trace", new TableInfo.Column("rain_trace", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("sea_state", new TableInfo.Column("sea_state", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("swell_dir_worded", new TableInfo.Column("swell_dir_worded", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("vis_km", new TableInfo.Column("vis_km", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("weather", new TableInfo.Column("weather", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("wind_dir", new TableInfo.Column("wind_dir", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("wind_spd_kt", new TableInfo.Column("wind_spd_kt", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWeatherDataItemTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWeatherDataItemTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWeatherDataItemTable = new TableInfo("WeatherDataItem_table", _columnsWeatherDataItemTable, _foreignKeysWeatherDataItemTable, _indicesWeatherDataItemTable);
        final TableInfo _existingWeatherDataItemTable = TableInfo.read(_db, "WeatherDataItem_table");
        // Any difference in columns, types, nullability or key positions fails validation, and the
        // message lists the expected and the found table so the mismatch can be read off.
        if (!_infoWeatherDataItemTable.equals(_existingWeatherDataItemTable)) {
          return new RoomOpenHelper.ValidationResult(false, "WeatherDataItem_table(com.renrilin.advantage.weather.room.model.observations.WeatherDataItem).\n"
                  + " Expected:\n" + _infoWeatherDataItemTable + "\n"
                  + " Found:\n" + _existingWeatherDataItemTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "7dfc68065334b65243c6ef15797e7477", "45804e74284da54edc297d62def8ec12");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    // The file name comes from the builder configuration, so it is the name given in getDatabase.
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only WeatherDataItem_table is observed, and there are no shadow or view tables to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "WeatherDataItem_table");
  }

  @Override
  public void clearAllTables() {
    // Deleting and vacuuming block, so the call is refused on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `WeatherDataItem_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends: the checkpoint copies write-ahead-log pages into the main
      // file, and VACUUM, which SQLite cannot run inside a transaction, is skipped if an outer
      // transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public WeatherDataItemDao weatherDataItemDao() {
    // Double-checked lazy creation: the fast path returns without locking, and the check inside
    // the lock keeps two threads from each building a DAO.
    if (_weatherDataItemDao != null) {
      return _weatherDataItemDao;
    } else {
      synchronized(this) {
        if(_weatherDataItemDao == null) {
          _weatherDataItemDao = new WeatherDataItemDaoImpl(this);
        }
        return _weatherDataItemDao;
      }
    }
  }
}
