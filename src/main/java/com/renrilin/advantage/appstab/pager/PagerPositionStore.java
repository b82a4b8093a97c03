/*
 * Stores an int pager position under a key the caller supplies, in the default shared preferences,
 * and reads it back; writes are applied asynchronously.
 */
package com.renrilin.advantage.appstab.pager;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Remembers which page of the Apps tab pager was shown last.
 */
public class PagerPositionStore {

    public static final String TAG = "AppsTabPagerPosition";

    public static void savePagerPosition(Context context, String key, int position) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, position).apply();
    }

    public static int loadPagerPosition(Context context, String key) {
        // Returns 0, the first page, when nothing has been saved under the key.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }
}
