/*
 * Stores numeric settings in the SDK's preferences file, one key per setting, so that values
 * fetched in one run can still be read in the next.
 */
package com.elmeren.sdk.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in the SDK's preferences file. Numbers are stored as the bits of a double.
 */
class PersistedConfig {
    private final SharedPreferences preferences;

    PersistedConfig(Context context) {
        preferences = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * @return The stored number, or null when none is stored
     */
    Double getMaybeDouble(String key) {
        // The contains check tells a missing key from a stored 0.0, because getLong's default 0L
        // would otherwise read back as 0.0.
        if (!preferences.contains(key)) {
            return null;
        }
        return Double.longBitsToDouble(preferences.getLong(key, 0L));
    }

    /**
     * @return The stored number, or defaultValue when none is stored
     */
    double getDouble(String key, double defaultValue) {
        Double value = getMaybeDouble(key);
        return value != null ? value : defaultValue;
    }

    void setDouble(String key, double value) {
        // SharedPreferences has no double type. The raw bit pattern keeps any double exactly, so
        // 120.0 stored here reads back as exactly 120.0.
        preferences.edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }
}
