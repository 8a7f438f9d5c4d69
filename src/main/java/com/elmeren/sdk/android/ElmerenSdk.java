package com.elmeren.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElmerenSdk {

    /** ====================================================================================
     *  STATE
     *  ==================================================================================== */

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    static boolean initialized = false;
    static String token;
    static String domain;
    static String deviceId;
    static Context appContext;
    static SdkSettingsFetcher settingsFetcher;
    static RetentionTracker retentionTracker;
    static EventPoller eventPoller;
    static String language;
    static String signedMetadataToken;
    static ElmerenPlayer player;
    static ElmerenEventListener eventListener;
    static Set<String> tags = new HashSet<>();
    static Map<String, Object> fields = new HashMap<>();
    /**
     * The app is assumed to be in the foreground until setIsInForeground says otherwise.
     */
    static boolean isInForeground = true;
    static boolean isLoggedIn = false;
    static volatile int unreadMessageCount = 0;
    static volatile int unansweredMessageCount = 0;
    static boolean notificationsEnabled = false;
    static boolean youngPlayer = false;
    static boolean privacyMode = false;
    /**
     * A weak reference, so a finished activity can be collected. It is null when no activity has
     * been recorded.
     */
    static WeakReference<SupportViewActivity> supportActivity;
    private static ConnectivityManager connectivityManager;
    private static ConnectivityManager.NetworkCallback networkCallback;
    private static boolean isMonitoringNetwork = false;
    static boolean loggingEnabled = false;
    /**
     * This default is used when no retry interval has been persisted. It equals 5 minutes.
     */
    private static final double defaultRetryIntervalSecs = 300.0;

    enum LogLevel {
        DEBUG, INFO, WARNING, ERROR
    }

    /** ====================================================================================
     *  INITIALIZATION
     *  ==================================================================================== */

    /**
     * Initializes the Elmeren SDK. Must be called before using other SDK methods.
     * Calls after the first one are ignored.
     *
     * @param context Context used to initialize the SDK
     * @param orgToken Organization token
     * @param domain Elmeren organization domain
     */
    public static void initialize(@NonNull Context context, @NonNull String orgToken, @Nullable String domain) {
        // Later calls return here, so a different token or domain passed after the first call is
        // ignored.
        if (initialized) {
            return;
        }
        
        // Only the application context is kept in static state, so the caller's activity is not
        // held past its lifetime.
        appContext = context.getApplicationContext();
        ElmerenSdk.token = orgToken;
        ElmerenSdk.domain = domain;
        deviceId = DeviceInfo.getOrCreateDeviceUUID(context);

        PersistedConfig persistedConfig = new PersistedConfig(context);
        // These are null when nothing was persisted, and the tracker receives them as null.
        Double initialRecordRetentionAfterSecs = persistedConfig.getMaybeDouble("recordRetentionAfterSecs");
        Double initialResetSessionAfterSecs = persistedConfig.getMaybeDouble("resetSessionAfterSecs");
        // Falls back to 300 seconds (5 minutes) when no retry interval was stored.
        double initialRetryIntervalSecs = persistedConfig.getDouble("retryIntervalSecs", defaultRetryIntervalSecs);

        RetentionTracker tracker = new RetentionTracker(ElmerenSdk.token, ElmerenSdk.domain,
                deviceId, initialRecordRetentionAfterSecs, initialResetSessionAfterSecs,
                initialRetryIntervalSecs);

        EventPoller poller = new EventPoller(ElmerenSdk.token, ElmerenSdk.domain, deviceId,
                initialRetryIntervalSecs);

        // The settings fetcher gets the same tracker instance that is published here, so settings
        // it applies reach the live tracker.
        retentionTracker = tracker;
        eventPoller = poller;
        settingsFetcher = new SdkSettingsFetcher(
            ElmerenSdk.token,
            ElmerenSdk.domain,
            persistedConfig,
            tracker
        );

        // This runs while initialized is still false, so the start call inside it returns at its
        // guard, and monitoring starts below once the SDK is initialized.
        setupNetworkMonitoring(context);

        // This is set before monitoring starts, so an exception above leaves the SDK uninitialized
        // and a later initialize() call runs the setup again.
        initialized = true;
        if (isInForeground) {
            startMonitoringNetwork();
        }
    }

    private static void setupNetworkMonitoring(@NonNull Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                // Network callbacks arrive on a ConnectivityManager thread, not on the main
                // thread.
                onHasNetworkConnectivityChanged(true);
            }

            @Override
            public void onLost(@NonNull Network network) {
                onHasNetworkConnectivityChanged(false);
            }
        };

        startMonitoringNetwork();
    }

    private static void startMonitoringNetwork() {
        // This does nothing until initialize() has finished and the manager and callback exist.
        // isMonitoringNetwork keeps the callback registered at most once, so repeated foreground
        // calls are no-ops.
        if (!initialized || connectivityManager == null || networkCallback == null || isMonitoringNetwork) {
            return;
        }

        isMonitoringNetwork = true;
        
        // Create a request for any network type with internet access
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        connectivityManager.registerNetworkCallback(request, networkCallback);
        
        // Update initial state based on current network status
        boolean hasConnectivity = checkNetworkConnectivity();
        // Registering only produces callbacks for later events, so the current state is pushed
        // once here and the fetcher, poller and tracker start from a known value.
        onHasNetworkConnectivityChanged(hasConnectivity);
    }

    private static boolean checkNetworkConnectivity() {
        if (connectivityManager == null) {
            // Without a connectivity manager the SDK reports itself as connected.
            return true;
        }

        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            // No active network is also reported as connected, not as offline.
            return true;
        }

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        // Null capabilities count as disconnected, as happens when the network goes away between
        // the two calls.
        return capabilities != null && 
               capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private static void stopMonitoringNetwork() {
        if (!initialized || connectivityManager == null || networkCallback == null || !isMonitoringNetwork) {
            return;
        }

        connectivityManager.unregisterNetworkCallback(networkCallback);
        // The flag is cleared only after unregistering, so a later start registers again.
        isMonitoringNetwork = false;
    }

    /** ====================================================================================
     *  INTERNAL HELPERS
     *  ==================================================================================== */

    static Intent createSupportViewIntent(@NonNull Context context, @NonNull String path, @Nullable ElmerenConfig configOverrides) {
        SupportViewConfiguration supportConfig = getSupportConfig(path, configOverrides);
        // This is null until initialize() has set token, domain and deviceId, and callers get a
        // null intent back.
        if (supportConfig == null) {
            logWarning("supportConfig is null, has initialize() been called?");
            return null;
        }

        Intent intent = new Intent(context, SupportViewActivity.class);
        // The configuration travels as an intent extra, so it must stay a type that putExtra
        // accepts.
        intent.putExtra("config", supportConfig);
        return intent;
    }

    static void openPage(@NonNull Context context, @NonNull String path, @Nullable ElmerenConfig configOverrides) {
        Intent intent = createSupportViewIntent(context, path, configOverrides);
        if (intent != null && context != null) {
            // The start is posted to the main looper. onOpen runs right after startActivity
            // returns, before the activity is visible.
            MAIN.post(() -> {
                safedk_Context_startActivity(context, intent);
                onOpen();
            });
        }
    }

    /** ====================================================================================
     *  PUBLIC API
     *  ==================================================================================== */

    /**
     * Set an event listener to receive callbacks for SDK events. You should typically only call this once.
     *
     * @param listener Event listener to set, or null to remove it
     */
    public static void setEventListener(@Nullable ElmerenEventListener listener) {
        eventListener = listener;
    }

    /**
     * Open the main help center view. Opens a new activity containing a webview.
     *
     * @param context Context used to create the new activity enclosing the help center webview
     * @param configOverrides (Optional) Per-open configuration overrides
     */
    public static void openSupport(@NonNull Context context, @Nullable ElmerenConfig configOverrides) {
        openPage(context, "/help-center", configOverrides);
    }

    /**
     * Open the main help center view using default configuration.
     * 
     * @param context Context used to create the new activity enclosing the help center webview
     */
    public static void openSupport(@NonNull Context context) {
        openSupport(context, null);
    }

    /**
     * Open a specific support resource page. Opens a new activity containing a webview.
     * 
     * @param context Context used to create the new activity enclosing the resource webview
     * @param resourceSlug Resource page slug
     * @param configOverrides (Optional) Per-open configuration overrides
     */
    public static void openResource(@NonNull Context context, @NonNull String resourceSlug, @Nullable ElmerenConfig configOverrides) {
        // The slug is appended as given. For example, "faq" opens "/resources/faq".
        openPage(context, "/resources/" + resourceSlug, configOverrides);
    }

    /**
     * Open a specific support resource page using default configuration.
     * 
     * @param context Context used to create the new activity enclosing the resource webview
     * @param resourceSlug Resource page slug
     */
    public static void openResource(@NonNull Context context, @NonNull String resourceSlug) {
        openResource(context, resourceSlug, null);
    }

    /**
     * Programmatically close any SDK-opened webview.
     */
    public static void close() {
        // This does nothing when no support activity was recorded or it has already been
        // collected. In that case onClose is not fired.
        SupportViewActivity activity = supportActivity != null ? supportActivity.get() : null;
        if (activity != null) {
            // finish() and the close notifications run on the UI thread of that activity.
            activity.runOnUiThread(() -> {
                // A second close() posted before the first ran finds the reference cleared.
                if (supportActivity == null) {
                    return;
                }
                activity.finish();
                supportActivity.clear();
                supportActivity = null;
                onClose();
            });
        }
    }

    /**
     * Get the current SDK version.
     * 
     * @return SDK version string (e.g., "1.1.5")
     */
    public static String getSdkVersion() {
        // This value is also sent as "_sdkVersion" in every metadata payload.
        return "1.1.5";
    }

    /**
     * Check if the current Android version is supported by the SDK. This SDK supports
     * Android 9.0 (API level 28) and above. This method will return true if invoked on
     * such a device, or false otherwise.
     * 
     * @return true if the Android version is supported, false otherwise
     */
    public static boolean isSupported() {
        // P is API level 28.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Request notification permission if needed. Does nothing on pre-Android 13, if permission is
     * already granted, or if a rationale should be shown.
     * You probably want to call this at a time that makes sense for your application instead of calling it automatically.
     * 
     * @param activity Activity to use for notification permission request
     */
    public static void requestNotificationPermission(@NonNull Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            logInfo("No need to ask for notification permission on pre-Android 13");
            return;
        }

        if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) 
            == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            logInfo("Notification permission already granted");
            return;
        }
        // When a rationale should be shown, the host app is expected to explain it first, so the
        // SDK does not ask.
        if (activity.shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
            logInfo("Not asking notification permission, should show rationale");
            return;
        } else {
            logInfo("Asking for notification permission");

            // Request code 0 is used, so the result reaches the activity's
            // onRequestPermissionsResult with code 0.
            MAIN.post(() -> {
                activity.requestPermissions(
                        new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 0
                );
            });
        }
    }

    /**
     * Enable notifications.
     */
    public static void enableNotifications() {
        boolean originalValue = notificationsEnabled;
        notificationsEnabled = true;
        
        // Only a false-to-true change notifies the poller. Disabling notifies nothing.
        if (!originalValue) {
            onEnableNotifications();
        }
    }

    /**
     * Disable notifications.
     */
    public static void disableNotifications() {
        notificationsEnabled = false;
    }

    /**
     * Get the number of unread messages for the current player.
     * 
     * @return Number of unread messages for the current player
     */
    public static int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    /**
     * Get the number of unanswered messages for the current player.
     * 
     * @return Number of unanswered messages for the current player
     */
    public static int getUnansweredMessageCount() {
        return unansweredMessageCount;
    }

    /**
     * Record that the current user is still active in the app.
     */
    public static void recordRetention() {
        // A local copy guards against the field being reassigned between the null check and the
        // call. The same pattern is used in the handlers below.
        RetentionTracker tracker = retentionTracker;
        if (tracker != null) {
            tracker.trackRetention();
        }
    }

    /**
     * Clears the language, signed metadata, player, tags and fields, and logs out the
     * current player if one is logged in.
     */
    public static void reset() {
        language = null;
        signedMetadataToken = null;
        player = null;
        tags.clear();
        fields.clear();

        // onLogout runs only when a player was logged in, so the counts are reset and the listener
        // is notified once.
        if (isLoggedIn) {
            onLogout();
        }
    }

    /**
     * Get the current language for the SDK.
     * 
     * @return Current language code, or null if not set
     */
    public static String getLanguage() {
        return language;
    }

    /**
     * Set the language for the SDK.
     * 
     * @param language Language code (e.g., "en", "es", "fr")
     */
    public static void setLanguage(@Nullable String language) {
        ElmerenSdk.language = language;
    }

    /**
     * Get the current signed metadata token.
     * 
     * @return Current signed metadata token, or null if not set
     */
    public static String getSignedMetadataToken() {
        return signedMetadataToken;
    }

    /**
     * Set the signed metadata token for the current player. A non-null token counts as a
     * logged-in session.
     * 
     * @param token Signed metadata token from your server
     */
    public static void setSignedMetadataToken(@Nullable String token) {
        signedMetadataToken = token;
        checkIsLoggedIn();
    }

    /**
     * Get the current player.
     * 
     * @return Current player, or null if not set
     */
    public static ElmerenPlayer getPlayer() {
        return player;
    }

    /**
     * Set the player for the session. A player with an id counts as a logged-in session.
     * 
     * @param player Player to set as active, or null to clear
     */
    public static void setPlayer(@Nullable ElmerenPlayer player) {
        ElmerenSdk.player = player;
        checkIsLoggedIn();
    }

    /**
     * Get the current tags.
     * 
     * @return Set of current tags
     */
    public static Set<String> getTags() {
        // A copy is returned, so callers cannot change the SDK's tags through it.
        return new HashSet<>(tags);
    }

    /**
     * Set the complete set of tags. Replaces any existing tags.
     * 
     * @param tags Set of tags to replace current tags
     */
    public static void setTags(@NonNull Set<String> tags) {
        // The input is copied, so later edits to the caller's set have no effect here.
        ElmerenSdk.tags = new HashSet<>(tags);
    }

    /**
     * Add a tag to the current set of tags.
     * 
     * @param tag Tag to add
     */
    public static void addTag(@NonNull String tag) {
        tags.add(tag);
    }

    /**
     * Add multiple tags to the current set of tags.
     * 
     * @param tags Set of tags to add
     */
    public static void addTags(@NonNull Set<String> tags) {
        ElmerenSdk.tags.addAll(tags);
    }

    /**
     * Remove a tag from the current set of tags.
     * 
     * @param tag Tag to remove
     */
    public static void removeTag(@NonNull String tag) {
        tags.remove(tag);
    }

    /**
     * Remove multiple tags from the current set of tags.
     * 
     * @param tags Set of tags to remove
     */
    public static void removeTags(@NonNull Set<String> tags) {
        ElmerenSdk.tags.removeAll(tags);
    }

    /**
     * Remove all tags from the current set.
     */
    public static void removeAllTags() {
        tags.clear();
    }

    /**
     * Get the current fields.
     * 
     * @return Map of current fields
     */
    public static Map<String, Object> getFields() {
        // A copy is returned. The values are the same objects, not copies.
        return new HashMap<>(fields);
    }

    /**
     * Set the complete set of fields. Replaces any existing fields.
     * 
     * @param fields Map of fields to replace current fields
     */
    public static void setFields(@NonNull Map<String, Object> fields) {
        // The map is copied, but the value objects are shared with the caller.
        ElmerenSdk.fields = new HashMap<>(fields);
    }

    /**
     * Add a field to the current set of fields.
     * 
     * @param key Field key
     * @param value Field value
     */
    public static void addField(@NonNull String key, @NonNull Object value) {
        fields.put(key, value);
    }

    /**
     * Add multiple fields to the current set of fields.
     * 
     * @param fields Map of fields to add
     */
    public static void addFields(@NonNull Map<String, Object> fields) {
        ElmerenSdk.fields.putAll(fields);
    }

    /**
     * Remove a field from the current set of fields.
     * 
     * @param key Field key to remove
     */
    public static void removeField(@NonNull String key) {
        fields.remove(key);
    }

    /**
     * Remove multiple fields from the current set of fields.
     * 
     * @param keys Set of field keys to remove
     */
    public static void removeFields(@NonNull Set<String> keys) {
        for (String key : keys) {
            fields.remove(key);
        }
    }

    /**
     * Remove all fields from the current set.
     */
    public static void removeAllFields() {
        fields.clear();
    }

    /**
     * Get whether the app is in the foreground.
     * 
     * @return true if app is in foreground, false otherwise
     */
    public static boolean getIsInForeground() {
        return isInForeground;
    }

    /**
     * Set whether the app is in the foreground. Network monitoring is started in the
     * foreground and stopped in the background.
     * 
     * @param inForeground true if app is in foreground, false otherwise
     */
    public static void setIsInForeground(boolean inForeground) {
        boolean originalValue = isInForeground;
        isInForeground = inForeground;
        
        // Start and stop run on every call. Their guards make repeats no-ops.
        if (isInForeground) {
            startMonitoringNetwork();
        } else {
            stopMonitoringNetwork();
        }
        
        // Listeners are notified only when the value actually changes.
        if (originalValue != inForeground) {
            onIsInForegroundChanged();
        }
    }

    /**
     * Enable logging of debug, info and warning messages. Errors are always logged.
     */
    public static void enableLogging() {
        loggingEnabled = true;
    }

    /**
     * Disable logging of debug, info and warning messages. Errors are always logged.
     */
    public static void disableLogging() {
        loggingEnabled = false;
    }

    /**
     * Get whether the current player is marked as a young player.
     *
     * @return true if the player is marked as a young player, false otherwise
     */
    public static boolean isYoungPlayer() {
        return youngPlayer;
    }

    /**
     * Set whether the current player is a young player. When set, the metadata marks the
     * player as young and privacy mode is enabled as well.
     *
     * @param youngPlayer true if the player is a young player, false otherwise
     */
    public static void setYoungPlayer(boolean youngPlayer) {
        ElmerenSdk.youngPlayer = youngPlayer;
    }

    /**
     * Get whether privacy mode is enabled.
     *
     * @return true if privacy mode is enabled, false otherwise
     */
    public static boolean isPrivacyMode() {
        return privacyMode;
    }

    /**
     * Set whether privacy mode is enabled.
     *
     * @param privacyMode true to enable privacy mode, false to disable it
     */
    public static void setPrivacyMode(boolean privacyMode) {
        ElmerenSdk.privacyMode = privacyMode;
    }

    /** ====================================================================================
     *  INTERNAL METHODS
     *  ==================================================================================== */

    static void log(@NonNull LogLevel level, @NonNull String message, @Nullable Throwable throwable) {
        // Errors are always logged. Every other level is logged only while logging is enabled.
        if (!loggingEnabled && level != LogLevel.ERROR) {
            return;
        }

        switch (level) {
            case DEBUG:
                if (throwable != null) Log.d("ElmerenSdk", message, throwable);
                else Log.d("ElmerenSdk", message);
                break;
            case INFO:
                if (throwable != null) Log.i("ElmerenSdk", message, throwable);
                else Log.i("ElmerenSdk", message);
                break;
            case WARNING:
                if (throwable != null) Log.w("ElmerenSdk", message, throwable);
                else Log.w("ElmerenSdk", message);
                break;
            case ERROR:
                if (throwable != null) Log.e("ElmerenSdk", message, throwable);
                else Log.e("ElmerenSdk", message);
                break;
        }
    }

    static void log(@NonNull LogLevel level, @NonNull String message) {
        log(level, message, null);
    }

    static void logDebug(@NonNull String message) {
        log(LogLevel.DEBUG, message, null);
    }

    static void logInfo(@NonNull String message) {
        log(LogLevel.INFO, message, null);
    }

    static void logWarning(@NonNull String message) {
        log(LogLevel.WARNING, message, null);
    }

    static void logError(@NonNull String message) {
        log(LogLevel.ERROR, message, null);
    }

    static void logError(@NonNull String message, @Nullable Throwable throwable) {
        log(LogLevel.ERROR, message, throwable);
    }

    /** ====================================================================================
     *  EVENT HANDLERS / METADATA
     *  ==================================================================================== */

    private static void checkIsLoggedIn() {
        boolean originalLoggedIn = isLoggedIn;
        // A signed token alone counts as logged in. A player counts only with a non-null id, so a
        // player without an id does not log anyone in.
        boolean newLoggedIn = (signedMetadataToken != null) || (player != null && player.getId() != null);

        // Only a change fires onLogin or onLogout, so setting the same token or player again does
        // not notify the poller or tracker a second time.
        if (newLoggedIn && !originalLoggedIn) {
            onLogin();
        } else if (!newLoggedIn && originalLoggedIn) {
            onLogout();
        }
    }

    private static void onLogin() {
        isLoggedIn = true;
        EventPoller poller = eventPoller;
        if (poller != null) {
            poller.onLogin();
        }
        RetentionTracker tracker = retentionTracker;
        if (tracker != null) {
            tracker.onLogin();
        }
    }

    private static void onLogout() {
        isLoggedIn = false;

        EventPoller poller = eventPoller;
        if (poller != null) {
            poller.onLogout();
        }

        RetentionTracker tracker = retentionTracker;
        if (tracker != null) {
            tracker.onLogout();
        }

        // The old counts are captured before they are zeroed, so the listener hears about a count
        // only when it was non-zero.
        boolean dispatchUnreadMessageCountUpdate = (getUnreadMessageCount() != 0);
        boolean dispatchUnansweredMessageCountUpdate = (getUnansweredMessageCount() != 0);

        unreadMessageCount = 0;
        unansweredMessageCount = 0;

        ElmerenEventListener listener = eventListener;
        if (dispatchUnreadMessageCountUpdate && listener != null) {
            // Listener callbacks are posted to the main looper, so the listener always runs on the
            // main thread.
            MAIN.post(() -> listener.onUpdateUnreadMessageCount(0));
        }
        if (dispatchUnansweredMessageCountUpdate && listener != null) {
            MAIN.post(() -> listener.onUpdateUnansweredMessageCount(0));
        }
    }

    private static void onOpen() {
        logInfo("SDK opened");

        ElmerenEventListener listener = eventListener;
        if (listener != null) {
            // This runs inside the main-looper post from openPage, so the listener is called on
            // the main thread.
            listener.onOpen();
        }

        EventPoller poller = eventPoller;
        if (poller != null) {
            poller.onOpen();
        }
        
        RetentionTracker tracker = retentionTracker;
        if (tracker != null) {
            tracker.onOpen();
        }
    }

    private static void onClose() {
        logInfo("SDK closed");

        ElmerenEventListener listener = eventListener;
        if (listener != null) {
            listener.onClose();
        }
        
        EventPoller poller = eventPoller;
        if (poller != null) {
            poller.onClose();
        }
        
        RetentionTracker tracker = retentionTracker;
        if (tracker != null) {
            tracker.onClose();
        }
    }

    private static void onEnableNotifications() {
        EventPoller poller = eventPoller;
        if (poller != null) {
            poller.onEnableNotifications();
        }
    }

    private static void onIsInForegroundChanged() {
        logInfo("isInForeground changed: " + isInForeground);
        
        SdkSettingsFetcher fetcher = settingsFetcher;
        if (fetcher != null) {
            fetcher.onIsInForegroundChanged(isInForeground);
        }
        EventPoller poller = eventPoller;
        if (poller != null) {
            poller.onIsInForegroundChanged(isInForeground);
        }
        RetentionTracker tracker = retentionTracker;
        if (tracker != null) {
            tracker.onIsInForegroundChanged(isInForeground);
        }
    }

    private static void onHasNetworkConnectivityChanged(boolean hasNetworkConnectivity) {
        logInfo("hasNetworkConnectivity changed: " + hasNetworkConnectivity);
        
        SdkSettingsFetcher fetcher = settingsFetcher;
        if (fetcher != null) {
            fetcher.onHasNetworkConnectivityChanged(hasNetworkConnectivity);
        }
        EventPoller poller = eventPoller;
        if (poller != null) {
            poller.onHasNetworkConnectivityChanged(hasNetworkConnectivity);
        }
        RetentionTracker tracker = retentionTracker;
        if (tracker != null) {
            tracker.onHasNetworkConnectivityChanged(hasNetworkConnectivity);
        }
    }

    /**
     * Overrides are merged into copies, so the SDK-wide tags and fields are not changed. Tags are
     * unioned, and an override field replaces a global field with the same key. For example,
     * fields {a:1} with override {a:2, b:3} give {a:2, b:3}.
     */
    static JSONObject getMetadata(@Nullable ElmerenConfig configOverrides) {
        JSONObject metadata = new JSONObject();
        Set<String> allTags = new HashSet<>(tags);
        if (configOverrides != null && configOverrides.getTags() != null) {
            allTags.addAll(configOverrides.getTags());
        }
        Map<String, Object> allFields = new HashMap<>(fields);
        if (configOverrides != null && configOverrides.getFields() != null) {
            allFields.putAll(configOverrides.getFields());
        }

        try {
            // The signed token is sent unchanged beside the unsigned block.
            if (signedMetadataToken != null) {
                metadata.put("signed", signedMetadataToken);
            }

            JSONObject unsigned = new JSONObject();
            
            if (player != null) {
                JSONObject playerJson = new JSONObject();
                // On org.json, putting a null value removes the key, so null player properties are
                // left out of the JSON instead of being sent as null.
                playerJson.put("id", player.getId());
                playerJson.put("email", player.getEmail());
                playerJson.put("name", player.getName());
                playerJson.put("tier", player.getTier());
                unsigned.put("player", playerJson);
            }

            JSONArray tagsArray = new JSONArray();
            for (String tag : allTags) {
                tagsArray.put(tag);
            }
            unsigned.put("tags", tagsArray);

            // The underscore keys are written after the caller's fields, so a caller field named
            // "_platform" or similar is always overwritten.
            JSONObject fieldsJson = new JSONObject(allFields);
            
            fieldsJson.put("_platform", "android");
            fieldsJson.put("_model", android.os.Build.MODEL);
            fieldsJson.put("_osVersion", android.os.Build.VERSION.RELEASE);
            fieldsJson.put("_androidApiVersion", android.os.Build.VERSION.SDK_INT);
            fieldsJson.put("_sdkVersion", getSdkVersion());

            if (youngPlayer) {
                fieldsJson.put("_youngPlayer", true);
            }
            // A young player also sends the privacy flag, but the privacyMode field itself is left
            // unchanged.
            if (privacyMode || youngPlayer) {
                fieldsJson.put("_privacyMode", true);
            }
            
            unsigned.put("fields", fieldsJson);
            metadata.put("unsigned", unsigned);
        } catch (Exception e) {
            ElmerenSdk.log(ElmerenSdk.LogLevel.ERROR, "Error creating metadata JSON", e);
        }

        return metadata;
    }

    /** ====================================================================================
     *  PRIVATE HELPERS
     *  ==================================================================================== */

    private static SupportViewConfiguration getSupportConfig(@NonNull String path, @Nullable ElmerenConfig configOverrides) {
        // This is null before initialize() has run.
        if (token == null || domain == null || deviceId == null) {
            return null;
        }

        // An override language wins over the global one, even when the global one is set.
        String actualLanguage = (configOverrides != null && configOverrides.getLanguage() != null) ?
            configOverrides.getLanguage() : language;
        
        JSONObject metadata = getMetadata(configOverrides);

        return new SupportViewConfiguration(
                token, domain, deviceId, path, actualLanguage, metadata.toString()
        );
    }

    // Logs the call through SafeDK, then starts the activity if an intent is given
    public static void safedk_Context_startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored after logging.
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

}
