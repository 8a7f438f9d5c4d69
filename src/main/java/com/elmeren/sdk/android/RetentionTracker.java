/*
 * Keeps a session clock that runs only while the player is logged in, the app is in the
 * foreground, the network is up and the SDK view is closed. Every change of state goes through
 * update, which banks the elapsed time and reschedules the automatic record for whatever part of
 * recordRetentionAfterSecs remains. Each record is a POST sent from a new thread, and a failure
 * schedules retryRunnable back on the main looper. SdkSettingsFetcher changes the three timing
 * settings through applySetting.
 */
package com.elmeren.sdk.android;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Records retention at the retention endpoint: on request, and by itself once a session after
 * recordRetentionAfterSecs of time in which it should be running.
 *
 * All methods of RetentionTracker should be run on the main thread.
 */
class RetentionTracker {
    /**
     * Delayed records and retries run on the main thread, the same thread on which the
     * state-change methods update the fields.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String token;
    private final String domain;
    private final String deviceId;
    /** Null when no automatic record is made. */
    private Double recordRetentionAfterSecs;
    /** Null when a return to the foreground never starts a new session. */
    private Double resetSessionAfterSecs;
    /**
     * Package-private and not final because applySetting changes it, and SdkSettingsFetcher reads
     * it for its own retry delay.
     */
    double retryIntervalSecs;

    private boolean isLoggedIn = false;
    private boolean isInForeground = true;
    private boolean hasNetworkConnectivity = true;
    private boolean isSdkOpen = false;

    /** Running time of this session before runningSince, in milliseconds. */
    private long runningMillis = 0;
    /** SystemClock.elapsedRealtime() when the tracker last started running, or -1 while stopped. */
    private long runningSince = -1;
    /**
     * elapsedRealtime() at the last move to the background, or -1 before the first one, so the
     * first return to the foreground can never reset the session.
     */
    private long backgroundSince = -1;
    /**
     * Once the automatic record has fired, update schedules no other record in this session. Only
     * a long enough stay in the background clears the flag.
     */
    private boolean recordedThisSession = false;

    /**
     * The session is marked as recorded before sending, so a failed send is retried through
     * retryRunnable rather than scheduled again as an automatic record.
     */
    private final Runnable recordRunnable = () -> {
        recordedThisSession = true;
        trackRetention();
    };
    /**
     * A separate Runnable lets removeCallbacks cancel pending retries without touching a scheduled
     * automatic record.
     */
    private final Runnable retryRunnable = this::trackRetention;

    RetentionTracker(String token, String domain, String deviceId, Double recordRetentionAfterSecs,
                     Double resetSessionAfterSecs, double retryIntervalSecs) {
        this.token = token;
        this.domain = domain;
        this.deviceId = deviceId;
        this.recordRetentionAfterSecs = recordRetentionAfterSecs;
        this.resetSessionAfterSecs = resetSessionAfterSecs;
        this.retryIntervalSecs = retryIntervalSecs;
    }

    /**
     * Records retention now. A failure is tried again after retryIntervalSecs.
     */
    void trackRetention() {
        // Any call, whether automatic, manual or itself a retry, first cancels a waiting retry, so
        // at most one retry is pending at a time.
        MAIN.removeCallbacks(retryRunnable);
        final String url;
        try {
            String utf8 = StandardCharsets.UTF_8.name();
            StringBuilder urlBuilder = new StringBuilder("https://")
                    .append(URLEncoder.encode(domain, utf8))
                    .append("/api/sdk/retention?token=").append(URLEncoder.encode(token, utf8))
                    .append("&deviceId=").append(URLEncoder.encode(deviceId, utf8));
            ElmerenPlayer player = ElmerenSdk.getPlayer();
            if (player != null && player.getId() != null) {
                urlBuilder.append("&unsignedPlayerId=").append(URLEncoder.encode(player.getId(), utf8));
            }
            String signedMetadataToken = ElmerenSdk.getSignedMetadataToken();
            if (signedMetadataToken != null) {
                urlBuilder.append("&signedMetadataToken=").append(URLEncoder.encode(signedMetadataToken, utf8));
            }
            url = urlBuilder.toString();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available on Java, so this branch only turns the checked exception
            // into an unchecked one.
            throw new RuntimeException("UTF-8 encoding not supported", e);
        }

        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                // Only 200 counts as success. Any other code, like a connection error, ends in the
                // catch block and is retried.
                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    throw new IOException("response code " + responseCode);
                }
                ElmerenSdk.logDebug("Retention recorded");
            } catch (Exception e) {
                ElmerenSdk.logError("Error recording retention, retrying in " + retryIntervalSecs + " seconds.", e);
                // With retryIntervalSecs 120 the retry comes after 120000 ms. Each failed retry
                // schedules the next, so retries repeat until a request gets a 200.
                MAIN.postDelayed(retryRunnable, (long) (retryIntervalSecs * 1000.0));
            }
        }).start();
    }

    /**
     * Applies a setting from SdkSettingsFetcher. It takes effect from now on.
     */
    void applySetting(String name, double value) {
        // An unknown name changes nothing, but update still runs.
        switch (name) {
            case "recordRetentionAfterSecs":
                recordRetentionAfterSecs = value;
                break;
            case "resetSessionAfterSecs":
                resetSessionAfterSecs = value;
                break;
            case "retryIntervalSecs":
                retryIntervalSecs = value;
                break;
        }
        // update reschedules at once, so a new recordRetentionAfterSecs counts the time already
        // run in this session.
        update();
    }

    private boolean shouldBeRunning() {
        return isLoggedIn
                && isInForeground
                && hasNetworkConnectivity
                && !isSdkOpen;
    }

    /**
     * Stops the session clock, then starts it again while the tracker should be running, with the
     * automatic record scheduled for the rest of recordRetentionAfterSecs.
     */
    private void update() {
        long now = SystemClock.elapsedRealtime();
        // Time is banked before anything else: running since 10000 ms with now at 25000 ms adds
        // 15000 to runningMillis.
        if (runningSince >= 0) {
            runningMillis += now - runningSince;
            runningSince = -1;
            MAIN.removeCallbacks(recordRunnable);
        }
        // While the tracker should not be running, nothing is scheduled, so time outside the four
        // required states never counts toward the record.
        if (shouldBeRunning()) {
            runningSince = now;
            if (recordRetentionAfterSecs != null && !recordedThisSession) {
                // With recordRetentionAfterSecs 30 and 12000 ms already run, the record is due in
                // 18000 ms. Past the threshold the delay goes negative and is clamped to 0, so the
                // record fires on the next pass of the looper.
                long remainingMillis = (long) (recordRetentionAfterSecs * 1000.0) - runningMillis;
                MAIN.postDelayed(recordRunnable, Math.max(0, remainingMillis));
            }
        }
    }

    void onLogin() {
        isLoggedIn = true;
        update();
    }

    void onLogout() {
        isLoggedIn = false;
        update();
    }

    void onOpen() {
        isSdkOpen = true;
        update();
    }

    void onClose() {
        isSdkOpen = false;
        update();
    }

    void onIsInForegroundChanged(boolean isInForeground) {
        this.isInForeground = isInForeground;
        // The same reading of now serves as the background mark and in the comparison, so the two
        // agree.
        long now = SystemClock.elapsedRealtime();
        // With resetSessionAfterSecs 600, leaving at 1000000 ms and returning at 1700000 ms gives
        // 700000 > 600000, so a new session starts. A return within 600000 ms keeps the banked
        // time and the recorded flag.
        if (!isInForeground) {
            backgroundSince = now;
        } else if (backgroundSince >= 0 && resetSessionAfterSecs != null
                && now - backgroundSince > resetSessionAfterSecs * 1000.0) {
            // The clock is stopped in the background, so the new session starts from zero here.
            runningMillis = 0;
            recordedThisSession = false;
        }
        update();
    }

    void onHasNetworkConnectivityChanged(boolean hasNetworkConnectivity) {
        this.hasNetworkConnectivity = hasNetworkConnectivity;
        update();
    }
}
