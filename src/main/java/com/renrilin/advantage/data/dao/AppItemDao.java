package com.renrilin.advantage.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.renrilin.advantage.data.model.AppItem;

import java.util.List;

@Dao
public interface AppItemDao {

    /**
     * Emits again whenever the table changes.
     */
    @Query("SELECT * from AppItem_table ORDER BY name ASC")
    LiveData<List<AppItem>> getAllAppItems();

    /**
     * Blocking read of every row, for background tasks.
     */
    @Query("SELECT * from AppItem_table")
    List<AppItem> getAllAppItemsRawQuery();

    /**
     * A row whose package is already stored is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AppItem appItem);

    /**
     * Rows whose package is already stored are left as they are (with their isShown choice).
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertAllIgnoreExisting(List<AppItem> appItems);

    @Delete
    void delete(AppItem appItem);
}
