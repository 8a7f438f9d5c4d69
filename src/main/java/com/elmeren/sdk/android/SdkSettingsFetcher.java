/*
 * Fetches the remote SDK settings once for each stay in the foreground with network, then stores
 * each value in PersistedConfig for the next start and applies it to the live RetentionTracker.
 * The flag requested limits the fetch to one per stay. A failure clears the flag and schedules a
 * retry spaced by the tracker's retryIntervalSecs, and every state change re-runs fetchIfNeeded.
 */
package com.elmeren.sdk.android;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fetches the SDK settings once for each stay in the foreground with network, stores them in
 * PersistedConfig for the next start and applies them to the live RetentionTracker.
 *
 * All methods of SdkSettingsFetcher should be run on the main thread.
 */
class SdkSettingsFetcher {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Settings are collected into a LinkedHashMap in this order, so they are stored and applied in
     * the same order.
     */
    private static final String[] SETTINGS = {
            "recordRetentionAfterSecs", "resetSessionAfterSecs", "retryIntervalSecs"
    };

    private final String token;
    private final String domain;
    private final PersistedConfig persistedConfig;
    private final RetentionTracker tracker;
    /**
     * Both flags start true, like RetentionTracker's, so a fetch can start as soon as conditions
     * are reported.
     */
    private boolean isInForeground = true;
    private boolean hasNetworkConnectivity = true;
    /**
     * Set when a request starts in this stay in the foreground. A failure and a move to the
     * background clear it.
     */
    private boolean requested = false;
    private final Runnable retryRunnable = this::fetchIfNeeded;

    SdkSettingsFetcher(String token, String domain, PersistedConfig persistedConfig, RetentionTracker tracker) {
        this.token = token;
        this.domain = domain;
        this.persistedConfig = persistedConfig;
        this.tracker = tracker;
    }

    void onIsInForegroundChanged(boolean isInForeground) {
        this.isInForeground = isInForeground;
        if (!isInForeground) {
            // Clearing the flag lets the next return to the foreground fetch again. The
            // fetchIfNeeded call that follows then does nothing except cancel a pending retry.
            requested = false;
        }
        fetchIfNeeded();
    }

    void onHasNetworkConnectivityChanged(boolean hasNetworkConnectivity) {
        this.hasNetworkConnectivity = hasNetworkConnectivity;
        fetchIfNeeded();
    }

    private void fetchIfNeeded() {
        // Every call cancels a waiting retry first, so a move to the background drops it and a new
        // attempt replaces it.
        MAIN.removeCallbacks(retryRunnable);
        if (!isInForeground || !hasNetworkConnectivity || requested) {
            return;
        }
        // The flag is set before the thread starts, so calls made while a request is in flight
        // start no second one. After a success it stays set, and no further fetch happens until
        // the app goes to the background.
        requested = true;

        final String url;
        try {
            url = "https://" + URLEncoder.encode(domain, StandardCharsets.UTF_8.name())
                    + "/api/sdk/settings?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 encoding not supported", e);
        }

        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    throw new IOException("response code " + responseCode);
                }
                StringBuilder body = new StringBuilder();
                // readLine drops line breaks. The body is JSON, so the lines can be joined without
                // them.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                    }
                }
                ElmerenSdk.logDebug("settings response: " + body);
                JSONObject json = new JSONObject(body.toString());
                Map<String, Double> settings = new LinkedHashMap<>();
                for (String name : SETTINGS) {
                    // A setting that is missing or null is skipped, so both the stored value and
                    // the tracker's value stay as they were.
                    if (!json.isNull(name)) {
                        // A value that is not numeric makes getDouble throw, and the whole fetch
                        // then counts as failed and is retried.
                        settings.put(name, json.getDouble(name));
                    }
                }
                // Storing and applying are posted to the main thread, where PersistedConfig writes
                // and RetentionTracker changes are made. Each value is stored before it is
                // applied, and every applySetting reschedules the tracker.
                MAIN.post(() -> {
                    for (Map.Entry<String, Double> setting : settings.entrySet()) {
                        persistedConfig.setDouble(setting.getKey(), setting.getValue());
                        tracker.applySetting(setting.getKey(), setting.getValue());
                    }
                });
            } catch (Exception e) {
                ElmerenSdk.logError("Error fetching settings, retrying in " + tracker.retryIntervalSecs + " seconds.", e);
                // The flag is cleared on the main thread before the retry is scheduled. With
                // retryIntervalSecs 120 the retry comes after 120000 ms. Because retryRunnable
                // goes through fetchIfNeeded, a retry that comes due in the background or offline
                // does nothing.
                MAIN.post(() -> {
                    requested = false;
                    MAIN.postDelayed(retryRunnable, (long) (tracker.retryIntervalSecs * 1000.0));
                });
            }
        }).start();
    }
}
