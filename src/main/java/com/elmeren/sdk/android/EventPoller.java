package com.elmeren.sdk.android;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

/**
 * Polls the SDK events endpoint at regular intervals.
 *
 * All methods of EventPoller should be run on the main thread.
 */
class EventPoller {
    /**
     * The poll runnable and event dispatch both run on the main looper through this handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String token;
    private final String domain;
    private final String deviceId;
    private boolean isRunning = false;
    private boolean isLoggedIn = false;
    private boolean isInForeground = true;
    private boolean hasNetworkConnectivity = true;
    private boolean isSdkOpen = false;
    private double retryIntervalSecs;

    private volatile Date nextPollDate;
    /**
     * Set when a request starts, so failed requests also count toward the one-minute limit.
     */
    private Date lastPollDate; // rate limiter

    /**
     * One shared instance, so removeCallbacks in pause() cancels every pending post of it.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            pollEventsRequest();
        }
    };

    /**
     * The server can turn this off through pollWhenNotificationsEnabled. It stays as it is when
     * the response omits the field.
     */
    private volatile boolean pollWhenNotificationsEnabled = true;

    /**
     * Creates a new EventPoller.
     *
     * @param token The API token sent with the events request
     * @param domain The domain to send the events request to
     * @param deviceId The device ID to poll for
     * @param retryIntervalSecs Interval to wait before retrying the poll request
     */
    public EventPoller(
            String token,
            String domain,
            String deviceId,
            double retryIntervalSecs
    ) {
        this.token = token;
        this.domain = domain;
        this.deviceId = deviceId;
        this.retryIntervalSecs = retryIntervalSecs;
    }

    /**
     * Called when the poller should resume. Schedules a fetch immediately, or at the next poll date.
     *
     * @param rescheduleNextPoll if set to true, the poller will schedule next poll request as soon as possible.
     */
    public void resume(boolean rescheduleNextPoll) {
        isRunning = true;
        Date now = new Date();

        // On the first resume, or when asked to reschedule, the poll is set one second from now.
        if (nextPollDate == null || rescheduleNextPoll) {
            nextPollDate = new Date(now.getTime() + 1000);
        }

        // A nextPollDate already in the past, for example after a long stay in the background,
        // polls immediately.
        if (now.before(nextPollDate)) {
            long millisUntilNextPoll = nextPollDate.getTime() - now.getTime();
            // Milliseconds become seconds here. For example, 2500 ms becomes 2.5.
            scheduleNextPollEventsRequest(millisUntilNextPoll / 1000.0);
        } else {
            pollEventsRequest();
        }
    }

    /**
     * Called when the poller should pause.
     */
    public void pause() {
        isRunning = false;
        // A request already on its thread is not cancelled. Any poll it schedules returns early
        // while isRunning is false.
        MAIN.removeCallbacks(pollRunnable);
    }

    private boolean shouldBeRunning() {
        return isLoggedIn
                && isInForeground
                && hasNetworkConnectivity
                && !isSdkOpen;
    }

    /**
     * Queries for the poller's state, and resumes it if it should be running.
     */
    private void resumeIfNeeded(boolean rescheduleNextPoll) {
        // Doing nothing when already running and no reschedule is asked keeps an existing schedule
        // intact.
        if (shouldBeRunning() && (!isRunning || rescheduleNextPoll)) {
            resume(rescheduleNextPoll);
        }
    }

    /**
     * Queries for the poller's state, and pauses it if it shouldn't be running.
     */
    private void pauseIfNeeded() {
        if (isRunning && !shouldBeRunning()) {
            pause();
        }
    }

    /**
     * Should be called when notifications have been enabled by the player. This will cause
     * the next poll to be scheduled immediately.
     */
    public void onEnableNotifications() {
        // Requests a poll with no delay, but the one-minute limit in pollEventsRequest still
        // applies.
        if (isRunning && pollWhenNotificationsEnabled) {
            scheduleNextPollEventsRequest(0.0);
        }
    }

    /**
     * Should be called when any UI from the SDK is about to open.
     */
    public void onOpen() {
        isSdkOpen = true;
        pauseIfNeeded();
    }

    /**
     * Should be called when any UI from the SDK is about to close.
     */
    public void onClose() {
        isSdkOpen = false;
        resumeIfNeeded(true);
    }

    /**
     * Should be called when the user has logged in.
     */
    public void onLogin() {
        isLoggedIn = true;
        resumeIfNeeded(true);
    }

    /**
     * Should be called when the user has logged out.
     */
    public void onLogout() {
        isLoggedIn = false;
        pauseIfNeeded();
    }

    /**
     * Should be called when the app has gone to the foreground or background.
     */
    public void onIsInForegroundChanged(boolean isInForeground) {
        this.isInForeground = isInForeground;

        if (isInForeground) {
            // Regaining foreground or connectivity keeps the existing nextPollDate rather than
            // forcing a poll.
            resumeIfNeeded(false);
        } else {
            pauseIfNeeded();
        }
    }

    /**
     * Should be called when the device connectivity changes.
     */
    public void onHasNetworkConnectivityChanged(boolean hasNetworkConnectivity) {
        this.hasNetworkConnectivity = hasNetworkConnectivity;

        if (hasNetworkConnectivity) {
            resumeIfNeeded(false);
        } else {
            pauseIfNeeded();
        }
    }

    private void scheduleNextPollEventsRequest(double delaySecs) {
        // Fractions below a millisecond are truncated. For example, 1.2345 s becomes 1234 ms.
        final long delayMillis = (long)(delaySecs * 1000.0);
        this.nextPollDate = new Date(System.currentTimeMillis() + delayMillis);
        ElmerenSdk.logDebug("Scheduling poll events request in " + delaySecs + " seconds");
        // A poll already pending is replaced, so only one chain of polls runs.
        MAIN.removeCallbacks(pollRunnable);
        MAIN.postDelayed(pollRunnable, delayMillis);
    }

    private void pollEventsRequest() {
        // Returns early for posts that fire after pause().
        if (!this.isRunning) {
            return;
        }

        // don't poll more frequently than once per minute
        if (this.lastPollDate != null) {
            // If the last poll was 20 s ago, this waits the remaining 40 s.
            Date minimumPollInterval = new Date(this.lastPollDate.getTime() + 60000);
            long timeToWait = minimumPollInterval.getTime() - System.currentTimeMillis();
            if (timeToWait > 0) {
                scheduleNextPollEventsRequest(timeToWait / 1000.0);
                return;
            }
        }

        this.lastPollDate = new Date();

        final String url;
        try {
            // The domain is percent-encoded as a whole, so it must be a bare host. Characters such
            // as ':' or '/' would be escaped.
            StringBuilder urlBuilder = new StringBuilder("https://");

            urlBuilder
                    .append(URLEncoder.encode(this.domain, StandardCharsets.UTF_8.name()))
                    .append("/api/sdk/events?token=")
                    .append(URLEncoder.encode(this.token, StandardCharsets.UTF_8.name()))
                    .append("&deviceId=")
                    .append(URLEncoder.encode(this.deviceId, StandardCharsets.UTF_8.name()))
                    .append("&notificationsPaused=")
                    .append(ElmerenSdk.notificationsEnabled ? "false" : "true");

            String language = ElmerenSdk.getLanguage();
            // Optional parameters are left out when null, while userLanguage is always sent.
            if (language != null) {
                urlBuilder
                        .append("&language=")
                        .append(URLEncoder.encode(language, StandardCharsets.UTF_8.name()));
            }

            String userLanguage = Locale.getDefault().getLanguage();
            urlBuilder
                    .append("&userLanguage=")
                    .append(URLEncoder.encode(userLanguage, StandardCharsets.UTF_8.name()));

            ElmerenPlayer player = ElmerenSdk.getPlayer();
            if (player != null) {
                String playerId = player.getId();
                if (playerId != null) {
                    urlBuilder
                            .append("&unsignedPlayerId=")
                            .append(URLEncoder.encode(playerId, StandardCharsets.UTF_8.name()));
                }
            }

            String signedMetadataToken = ElmerenSdk.getSignedMetadataToken();
            if (signedMetadataToken != null) {
                urlBuilder
                        .append("&signedMetadataToken=")
                        .append(URLEncoder.encode(signedMetadataToken, StandardCharsets.UTF_8.name()));
            }

            url = urlBuilder.toString();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support.
            throw new RuntimeException("UTF-8 encoding not supported", e);
        }

        // Android disallows blocking network calls on the main thread.
        Thread thread = new Thread(() -> {
            try {
                // run this in a separate thread since we're performing a blocking network request
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                int responseCode = urlConnection.getResponseCode();
                // Any code other than 200, including other 2xx codes, is treated as a failure and
                // retried after retryIntervalSecs.
                if (responseCode != 200) {
                    ElmerenSdk.logError("Error fetching events, got response code " +
                            responseCode + ", retrying in " + retryIntervalSecs + " seconds");
                    scheduleNextPollEventsRequest(retryIntervalSecs);
                    return;
                }

                InputStream inputStream = urlConnection.getInputStream();
                // Lines are joined without separators, which is harmless for JSON.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder responseBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }
                reader.close();

                String responseText = responseBuilder.toString();
                ElmerenSdk.logDebug("events response: " + responseText);
                SdkEventsResponse response = SdkEventsResponse.fromJson(responseText);

                // update local properties
                scheduleNextPollEventsRequest(response.getNextPollSeconds());
                if (response.getPollWhenNotificationsEnabled() != null) {
                    pollWhenNotificationsEnabled = response.getPollWhenNotificationsEnabled();
                }
                // Changes are computed before the stored counts are overwritten, so listeners fire
                // only when a count differs.
                boolean unreadMessageCountChanged = response.getUnreadMessageCount() != ElmerenSdk.unreadMessageCount;
                boolean unansweredMessageCountChanged = response.getUnansweredMessageCount() != ElmerenSdk.unansweredMessageCount;
                ElmerenSdk.unreadMessageCount = response.getUnreadMessageCount();
                ElmerenSdk.unansweredMessageCount = response.getUnansweredMessageCount();

                // dispatch events on the main thread
                MAIN.post(() -> {
                    // No listener may be registered, so each callback is skipped when it is null.
                    if (unreadMessageCountChanged && ElmerenSdk.eventListener != null) {
                        ElmerenSdk.eventListener.onUpdateUnreadMessageCount(response.getUnreadMessageCount());
                    }

                    if (unansweredMessageCountChanged && ElmerenSdk.eventListener != null) {
                        ElmerenSdk.eventListener.onUpdateUnansweredMessageCount(response.getUnansweredMessageCount());
                    }

                    // Notifications are shown on the main thread after the counters update.
                    for (NotificationItem notification : response.getNotifications()) {
                        ElmerenNotificationManager.getInstance().showNotification(
                                ElmerenSdk.appContext,
                                notification.getTitle(),
                                notification.getText(),
                                notification.getCloseAfterSeconds(),
                                notification.getAction()
                        );
                    }
                });

            } catch (Exception e) {
                // Every failure, including a response that cannot be parsed, schedules a retry
                // after retryIntervalSecs.
                ElmerenSdk.logError("Error fetching events, retrying in " + retryIntervalSecs + " seconds.", e);
                scheduleNextPollEventsRequest(retryIntervalSecs);
            }
        });

        thread.start();
    }
}
