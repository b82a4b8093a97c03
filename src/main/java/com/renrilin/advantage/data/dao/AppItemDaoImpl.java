/*
 * Implements AppItemDao over a Room database with its own SQL. Two insert adapters differ only in
 * their conflict clause: REPLACE for single inserts and IGNORE for list inserts. The delete
 * adapter matches on packageName, and both reads turn cursor rows into AppItem objects through
 * readAll. Each write runs in its own transaction, which is marked successful only after the
 * adapter returns, so an exception leaves it to roll back in endTransaction. getAllAppItems
 * returns LiveData that reruns its query when the invalidation tracker reports a change to
 * AppItem_table.
 */
package com.renrilin.advantage.data.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.renrilin.advantage.data.model.AppItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Column names and order here must stay in step with the AppItem_table definition in
 * AppItemRoomDatabase_Impl.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppItemDaoImpl implements AppItemDao {
  private final RoomDatabase __db;

  // REPLACE adapter, used by insert.
  private final EntityInsertionAdapter<AppItem> __insertionAdapterOfAppItem;

  // IGNORE adapter, used by insertAllIgnoreExisting.
  private final EntityInsertionAdapter<AppItem> __insertionAdapterOfAppItem_1;

  // Deletes by primary key only, so the other fields of the passed item are never read.
  private final EntityDeletionOrUpdateAdapter<AppItem> __deletionAdapterOfAppItem;

  public AppItemDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppItem = new EntityInsertionAdapter<AppItem>(__db) {
      @Override
      public String createQuery() {
        // SQLite's REPLACE removes any row with the same packageName before inserting, so every
        // column takes the new item's value, isShown included.
        return "INSERT OR REPLACE INTO `AppItem_table` (`packageName`,`name`,`category`,`isShown`,`icon`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppItem value) {
        bindAppItem(stmt, value);
      }
    };
    this.__insertionAdapterOfAppItem_1 = new EntityInsertionAdapter<AppItem>(__db) {
      @Override
      public String createQuery() {
        // SQLite's IGNORE skips an item whose packageName is already stored without raising an
        // error, so the rest of a list still goes in.
        return "INSERT OR IGNORE INTO `AppItem_table` (`packageName`,`name`,`category`,`isShown`,`icon`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppItem value) {
        bindAppItem(stmt, value);
      }
    };
    this.__deletionAdapterOfAppItem = new EntityDeletionOrUpdateAdapter<AppItem>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `AppItem_table` WHERE `packageName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppItem value) {
        // Only the key is bound, into the single placeholder of the DELETE.
        stmt.bindString(1, value.getPackageName());
      }
    };
  }

  // Binds the five columns in the order of the insert queries above (placeholders are 1-based).
  private static void bindAppItem(SupportSQLiteStatement stmt, AppItem value) {
    // No null check here, since packageName is the non-null primary key; the other three object
    // columns may be NULL.
    stmt.bindString(1, value.getPackageName());
    if (value.getName() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.getName());
    }
    if (value.getCategory() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.getCategory());
    }
    // SQLite has no boolean type, so isShown is stored as 1 or 0, and readAll maps any non-zero
    // value back to true.
    stmt.bindLong(4, value.isShown() ? 1 : 0);
    if (value.getIcon() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindBlob(5, value.getIcon());
    }
  }

  @Override
  public void insert(final AppItem appItem) {
    // Fails at once if called inside a suspending transaction, where this blocking transaction
    // must not be opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppItem.insert(appItem);
      // Without this mark, endTransaction rolls the insert back, which is what happens when the
      // adapter throws.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAllIgnoreExisting(final List<AppItem> appItems) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so an exception on any item keeps none of
      // them; rows skipped by IGNORE do not count as failures.
      __insertionAdapterOfAppItem_1.insert(appItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final AppItem appItem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Removes the row with the item's packageName; if no row has it, nothing changes and no
      // error is raised.
      __deletionAdapterOfAppItem.handle(appItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<AppItem>> getAllAppItems() {
    // Must match the query declared on AppItemDao.
    final String _sql = "SELECT * from AppItem_table ORDER BY name ASC";
    // This one statement serves every rerun of the LiveData query, so it is released in finalize
    // rather than after each read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false flag runs each rerun outside a transaction; reruns happen while the LiveData is
    // observed and AppItem_table has been invalidated.
    return __db.getInvalidationTracker().createLiveData(new String[]{"AppItem_table"}, false, new Callable<List<AppItem>>() {
      @Override
      public List<AppItem> call() {
        return readAll(_statement);
      }

      @Override
      protected void finalize() {
        // Returns the statement to Room's pool once the callable is garbage-collected.
        _statement.release();
      }
    });
  }

  @Override
  public List<AppItem> getAllAppItemsRawQuery() {
    final String _sql = "SELECT * from AppItem_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    try {
      return readAll(_statement);
    } finally {
      // Released whether the read returns or throws, since this statement is used once.
      _statement.release();
    }
  }

  private List<AppItem> readAll(RoomSQLiteQuery _statement) {
    // The cursor is read directly, with no copy and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once per query, so the column order of SELECT * does not
      // matter; a missing column throws.
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfIsShown = CursorUtil.getColumnIndexOrThrow(_cursor, "isShown");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      final List<AppItem> _result = new ArrayList<AppItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // getString and getBlob return null for NULL cells, which fits the nullable name, category
        // and icon fields.
        _result.add(new AppItem(_cursor.getString(_cursorIndexOfPackageName),
                _cursor.getString(_cursorIndexOfName),
                _cursor.getString(_cursorIndexOfCategory),
                _cursor.getInt(_cursorIndexOfIsShown) != 0,
                _cursor.getBlob(_cursorIndexOfIcon)));
      }
      return _result;
    } finally {
      // Closed in finally, so a failing row conversion does not leak the cursor.
      _cursor.close();
    }
  }
}
