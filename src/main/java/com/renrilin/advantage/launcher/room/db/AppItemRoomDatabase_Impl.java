/*
 * Implements AppItemRoomDatabase on Room's open helper for schema version 2, with a single table
 * keyed by packageName. createOpenHelper supplies the delegate that Room calls to create, drop,
 * open and validate the database. It also stores an identity string in room_master_table that Room
 * compares on later opens. The invalidation tracker observes only AppItem_table, clearAllTables
 * empties it, and appItemDao hands out one lazily created DAO per database instance.
 */
package com.renrilin.advantage.launcher.room.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.renrilin.advantage.data.dao.AppItemDao;
import com.renrilin.advantage.data.dao.AppItemDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppItemRoomDatabase_Impl extends AppItemRoomDatabase {
	private volatile AppItemDao _appItemDao;

	@Override
	protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
		final RoomOpenHelper _openCallback = new RoomOpenHelper(config,
				new RoomOpenHelper.Delegate(2) {
					@Override
					public void createAllTables(SupportSQLiteDatabase _db) {
						// packageName is the not-null primary key, isShown is a not-null integer,
						// and name, category and icon may be null; onValidateSchema must describe
						// exactly this shape.
						_db.execSQL("CREATE TABLE IF NOT EXISTS `AppItem_table` (`packageName` TEXT NOT NULL, `name` TEXT, `category` TEXT, `isShown` INTEGER NOT NULL, `icon` BLOB, PRIMARY KEY(`packageName`))");
						_db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
						_db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '44edefe4f2c7efc8c220439292282c63')");
					}

					@Override
					public void dropAllTables(SupportSQLiteDatabase _db) {
						_db.execSQL("DROP TABLE IF EXISTS `AppItem_table`");
						// Registered callbacks, such as the one added in getDatabase, learn of the
						// destructive migration only after the table is gone.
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
						// The database reference and invalidation tracker are set before the
						// registered onOpen callbacks run, so those callbacks can already query
						// through this instance.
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
						DBUtil.dropFtsSyncTriggers(_db);
					}

					@Override
					public void onPostMigrate(SupportSQLiteDatabase _db) {
					}

					@Override
					protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
						final HashMap<String, TableInfo.Column> _columnsAppItemTable = new HashMap<String, TableInfo.Column>(
								5);
						// The arguments are name, type, not-null flag, position in the primary key
						// (0 when not part of it), default value and how the column was created;
						// packageName is the only key column, at position 1.
						_columnsAppItemTable.put("packageName", new TableInfo.Column(
								"packageName", "TEXT", true, 1, null, 1));
						_columnsAppItemTable.put("name", new TableInfo.Column("name",
								"TEXT", false, 0, null, 1));
						_columnsAppItemTable.put("category", new TableInfo.Column(
								"category", "TEXT", false, 0, null, 1));
						_columnsAppItemTable.put("isShown", new TableInfo.Column("isShown",
								"INTEGER", true, 0, null, 1));
						_columnsAppItemTable.put("icon", new TableInfo.Column("icon",
								"BLOB", false, 0, null, 1));
						final HashSet<TableInfo.ForeignKey> _foreignKeysAppItemTable = new HashSet<TableInfo.ForeignKey>(0);
						final HashSet<TableInfo.Index> _indicesAppItemTable = new HashSet<TableInfo.Index>(0);
						final TableInfo _infoAppItemTable = new TableInfo("AppItem_table",
								_columnsAppItemTable, _foreignKeysAppItemTable,
								_indicesAppItemTable);
						final TableInfo _existingAppItemTable = TableInfo
								.read(_db, "AppItem_table");
						// Any difference from the table found on disk, such as a missing column or
						// changed nullability, fails validation, and the message carries both the
						// expected and the found description.
						if (!_infoAppItemTable.equals(_existingAppItemTable)) {
							return new RoomOpenHelper.ValidationResult(
									false,
									"AppItem_table(com.renrilin.advantage.launcher.room.model.AppItem).\n Expected:\n"
											+ _infoAppItemTable + "\n Found:\n"
											+ _existingAppItemTable);
						}
						return new RoomOpenHelper.ValidationResult(true, null);
					}
				}, "44edefe4f2c7efc8c220439292282c63",
				"f1060d95a2b8eb7ea3b1fe8f3d967e37");
		final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfig = SupportSQLiteOpenHelper.Configuration
				.builder(config.context);
		_sqliteConfig.name(config.name);
		_sqliteConfig.callback(_openCallback);
		final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(
				_sqliteConfig.build());
		return _helper;
	}

	@Override
	protected InvalidationTracker createInvalidationTracker() {
		final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(
				0);
		final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(
				0);
		// With no shadow or view tables, observers are notified only for writes to AppItem_table.
		return new InvalidationTracker(this, _shadowTablesMap,
				_viewTables, "AppItem_table");
	}

	@Override
	public void clearAllTables() {
		// Throws when called on the main thread, since the delete, checkpoint and VACUUM below
		// block.
		super.assertNotMainThread();
		final SupportSQLiteDatabase _db = super
				.getOpenHelper().getWritableDatabase();
		try {
			super.beginTransaction();
			_db.execSQL("DELETE FROM `AppItem_table`");
			super.setTransactionSuccessful();
		} finally {
			super.endTransaction();
			// After the transaction ends, the write-ahead log is checkpointed. VACUUM runs only
			// when no outer transaction is still open, because SQLite rejects VACUUM inside a
			// transaction.
			_db.query("PRAGMA wal_checkpoint(FULL)").close();
			if (!_db.inTransaction()) {
				_db.execSQL("VACUUM");
			}
		}
	}

	@Override
	public AppItemDao appItemDao() {
		// Unlocked fast path; the volatile field and the second null check inside
		// synchronized(this) make sure each database builds at most one AppItemDaoImpl.
		if (_appItemDao != null) {
			return _appItemDao;
		} else {
			synchronized (this) {
				if (_appItemDao == null) {
					_appItemDao = new AppItemDaoImpl(this);
				}
				return _appItemDao;
			}
		}
	}
}
