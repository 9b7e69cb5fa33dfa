package com.bellaro.ApplaudeSounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Titles of the app's screens, by their index in the activity classes array. */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /** The label of the screen at the index, or the app's label for an index outside the array. */
    static String getTitle(Context context, int classIndex) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (classIndex >= 0 && classIndex < classes.length) {
            try {
                String name = context.getPackageName() + "." + classes[classIndex];
                return pm.getActivityInfo(new ComponentName(context, name), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
