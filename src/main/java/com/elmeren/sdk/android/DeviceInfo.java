/*
 * Gives the device a lasting id stored in the SDK's shared preferences file, the same file that
 * PersistedConfig uses.
 */
package com.elmeren.sdk.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

class DeviceInfo {
    /**
     * Returns the device id kept in the SDK's preferences file, making and storing a random UUID
     * on the first call.
     */
    static String getOrCreateDeviceUUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String key = context.getString(R.string.device_id_pref_key);
        String deviceId = preferences.getString(key, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply() writes to disk later but updates the in-memory preferences at once, so the
            // next call in the same process reads this id instead of making another.
            preferences.edit().putString(key, deviceId).apply();
        }
        return deviceId;
    }
}
