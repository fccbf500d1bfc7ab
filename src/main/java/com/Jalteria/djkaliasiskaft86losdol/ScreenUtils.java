package com.Jalteria.djkaliasiskaft86losdol;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * Screen facts and the grid setting that ColumnGridLayoutManager asks for.
 */
final class ScreenUtils {
    /**
     * The key of the adaptive columns checkbox in res/xml/preferences.xml.
     */
    static final String KEY_ADAPTIVE_COLUMNS = "adaptive_columns";

    /**
     * Off until the checkbox in the settings is ticked.
     */
    static boolean isAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_ADAPTIVE_COLUMNS, false);
    }

    /**
     * The width of the screen held upright (its shorter side), so the column width wanted stays
     * the same when the screen is turned and a wider grid gets more columns.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
