/*
 * Builds one AppItem per installed package that has a launcher activity, skipping this app and any
 * package already added. Each item holds the label, the category title where the platform provides
 * one, isShown false, and the icon rendered to PNG bytes.
 */
package com.renrilin.advantage.launcher.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.renrilin.advantage.data.model.AppItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app catalogue: the launchable apps installed on this device, other than this one. New
 * entries start hidden; the user picks which to show on the Apps tab.
 */
public class AppCatalogUtils {

    private static final int ICON_SIZE_PX = 96;

    public static List<AppItem> loadCatalogApps(Context context) {
        PackageManager pm = context.getPackageManager();
        // Matches the activities a home screen would list as launchable.
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppItem> items = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcherIntent, 0)) {
            ApplicationInfo appInfo = info.activityInfo.applicationInfo;
            String packageName = appInfo.packageName;
            // A package with several launcher activities is added once, with its first activity's
            // label and icon; the check scans the list, so it is linear in the items added so far.
            if (packageName.equals(context.getPackageName()) || containsPackage(items, packageName)) {
                continue;
            }
            String category = null;
            // Category titles exist only from API 26; on older devices category stays null, and on
            // newer ones it is null when the platform has no title for the app's category.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence title = ApplicationInfo.getCategoryTitle(context, appInfo.category);
                category = title == null ? null : title.toString();
            }
            items.add(new AppItem(packageName, String.valueOf(info.loadLabel(pm)), category, false,
                    iconBytes(info.loadIcon(pm))));
        }
        return items;
    }

    private static boolean containsPackage(List<AppItem> items, String packageName) {
        for (AppItem item : items) {
            if (item.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    // The icon as PNG bytes, the form stored in the icon column.
    private static byte[] iconBytes(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A drawable with no intrinsic size, such as a plain color reporting -1, is drawn at 96 by
        // 96 pixels.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : ICON_SIZE_PX;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : ICON_SIZE_PX;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
