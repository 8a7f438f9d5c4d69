/*
 * Posts support notifications through the system NotificationManager from one shared instance,
 * creating the channel on first use and giving each post a new id. A tap goes through a
 * PendingIntent that wraps the intent from ElmerenSdk.createSupportViewIntent.
 */
package com.elmeren.sdk.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the notifications that the events endpoint returns. Run it on the main thread.
 */
class ElmerenNotificationManager {
    static final String CHANNEL_ID = "elmeren_sdk_support";
    /**
     * There is one instance, so the channel flag and the id counter are shared by every caller in
     * the process.
     */
    private static final ElmerenNotificationManager INSTANCE = new ElmerenNotificationManager();

    /**
     * The flag only skips repeated creation calls for the channel.
     */
    private boolean channelCreated = false;
    /**
     * Ids start at 1 and grow with each post, so a new notification never replaces an earlier one.
     */
    private int nextNotificationId = 1;

    static ElmerenNotificationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Posts a system notification. A tap opens the support view on the action's page, or on the
     * help center when there is no action.
     *
     * @param closeAfterSeconds Seconds after which the system removes it, or null to keep it
     */
    void showNotification(Context context, String title, String text, Double closeAfterSeconds, String action) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!channelCreated) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Support", NotificationManager.IMPORTANCE_DEFAULT));
            channelCreated = true;
        }

        // The id is also the PendingIntent request code. Distinct codes keep each tap target
        // separate, where FLAG_UPDATE_CURRENT would otherwise overwrite an earlier notification's
        // extras.
        int notificationId = nextNotificationId++;
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        if (closeAfterSeconds != null) {
            // Seconds become milliseconds, truncated: 2.5 gives 2500 ms, and 0.0004 gives 0, with
            // no timeout.
            builder.setTimeoutAfter((long) (closeAfterSeconds * 1000.0));
        }
        // A null action becomes "/help-center", the page a tap opens by default.
        Intent intent = ElmerenSdk.createSupportViewIntent(context, action != null ? action : "/help-center", null);
        // When no intent comes back, the notification is still posted, only without a tap target.
        if (intent != null) {
            // NEW_TASK is needed because the intent may be started from a context that is not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        manager.notify(notificationId, builder.build());
    }
}
