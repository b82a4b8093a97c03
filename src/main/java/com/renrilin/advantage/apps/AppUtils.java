package com.renrilin.advantage.apps;

import android.content.Context;
import android.util.DisplayMetrics;

public class AppUtils {

    /**
     * How many items of the given width (in dp) fit across the screen.
     */
    public static int calculateColumns(Context context, float itemWidthDp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        return (int) (screenWidthDp / itemWidthDp);
    }
}
