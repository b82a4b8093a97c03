package com.renrilin.advantage.data.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * An app the Apps tab can launch: one row of AppItem_table, keyed by its package name. isShown
 * says whether the app appears on the app grid.
 */
@Entity(tableName = "AppItem_table")
public class AppItem {

    @PrimaryKey
    @NonNull
    private String packageName;
    private String name;
    private String category;
    private boolean isShown;
    private byte[] icon;

    public AppItem(@NonNull String packageName, String name, String category, boolean isShown, byte[] icon) {
        this.packageName = packageName;
        this.name = name;
        this.category = category;
        this.isShown = isShown;
        this.icon = icon;
    }

    @NonNull
    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public boolean isShown() {
        return isShown;
    }

    public void setShown(boolean shown) {
        isShown = shown;
    }

    public byte[] getIcon() {
        return icon;
    }
}
