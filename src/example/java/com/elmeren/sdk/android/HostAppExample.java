/*
 * Drives the SDK's public calls in order against a SupportServer running on localhost under
 * Robolectric, printing the state each call leaves behind. The SDK works on its own threads and
 * posts results back to the main looper, so after each call the example idles that looper,
 * directly or through idleUntil, before it reads results. The server runs for the whole of play
 * and is stopped even when a step throws.
 */
package com.elmeren.sdk.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import com.quavavex.NativeNotifications;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import supportserver.SupportServer;

/**
 * Plays the host game app under Robolectric against the support-server stand-in, and prints what
 * each step gave. It asserts nothing: run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    /**
     * The same token builds the server and goes to ElmerenSdk.initialize, so the SDK's requests
     * carry the token the server was built with.
     */
    private static final String TOKEN = "org-token";

    @Test
    public void run() throws Exception {
        SupportServer server = new SupportServer(TOKEN);
        // The server is started before play and stopped in the finally block, so a step that
        // throws still shuts it down.
        server.start();
        try {
            play(server);
        } finally {
            server.stop();
        }
    }

    private void play(SupportServer server) throws Exception {
        // setup() takes the activity through create, start and resume, so it is a resumed host
        // when the SDK is handed it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The device is online: its active network has internet access.
        ConnectivityManager connectivityManager = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are attached to the network that getActiveNetwork returns, so queries
        // about the active network see the internet capability.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
        print("SDK version " + ElmerenSdk.getSdkVersion() + ", supported: " + ElmerenSdk.isSupported());
        // Each callback only prints, so the output shows the order in which the SDK fires them
        // among the other steps.
        ElmerenSdk.setEventListener(new ElmerenEventListener() {
            public void onOpen() { print("listener: onOpen"); }
            public void onClose() { print("listener: onClose"); }
            public void onUpdateUnreadMessageCount(int count) { print("listener: unread " + count); }
            public void onUpdateUnansweredMessageCount(int count) { print("listener: unanswered " + count); }
        });

        // Remote settings (J11), fetched as the SDK starts in the foreground with network.
        server.setSettings(new JSONObject("{\"recordRetentionAfterSecs\":30,\"resetSessionAfterSecs\":600,\"retryIntervalSecs\":120}"));
        // With "localhost" as the domain, the https URLs that the SDK builds name the local
        // machine.
        ElmerenSdk.initialize(activity, TOKEN, "localhost");
        // This reads the same preferences file that the SDK writes, so the example can see the
        // fetched settings once they are stored.
        PersistedConfig stored = new PersistedConfig(activity);
        // The step is zero because only real time is needed here: the fetch runs on another
        // thread, and its results are stored by a task posted to the main looper. All three
        // settings are written in that one task, so once the last one is present the others are
        // too.
        idleUntil(() -> stored.getMaybeDouble("retryIntervalSecs") != null, Duration.ZERO);
        print("initialize: device id " + ElmerenSdk.deviceId);
        print("settings stored: recordRetentionAfterSecs=" + stored.getMaybeDouble("recordRetentionAfterSecs")
                + " resetSessionAfterSecs=" + stored.getMaybeDouble("resetSessionAfterSecs")
                + " retryIntervalSecs=" + stored.getMaybeDouble("retryIntervalSecs"));

        // Player session, message counts and notifications (J5, J7, J8).
        ElmerenSdk.setPlayer(new ElmerenPlayer("player-1", "ada@example.com", "Ada", "gold"));
        ElmerenSdk.addTag("vip");
        server.addReply("player-1", "Support replied", "Your coins are back.");
        server.addQuestion("player-1");
        ElmerenSdk.enableNotifications();
        // A one-second step also moves the Robolectric clock on, so delayed main-looper tasks come
        // due while the loop waits for the reply to raise the unread count.
        idleUntil(() -> ElmerenSdk.getUnreadMessageCount() > 0, Duration.ofSeconds(1));
        print("counts: unread " + ElmerenSdk.getUnreadMessageCount()
                + ", unanswered " + ElmerenSdk.getUnansweredMessageCount());
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        // The shadow keeps every notification posted through this manager, so each one the SDK
        // showed is printed with its title and text.
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            print("notification posted: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        }

        // Retention (J10).
        ElmerenSdk.recordRetention();
        // Retention is sent from a new thread, so the loop only waits in real time until the
        // server has a record.
        idleUntil(() -> !server.getRetentionRecords().isEmpty(), Duration.ZERO);
        print("retention records at the server: " + server.getRetentionRecords());

        // Help center and resource page (J2, J3, J4, J6).
        ElmerenSdk.openSupport(activity, new ElmerenConfig("fr", null, Collections.singletonMap("level", 12)));
        // openSupport starts the support view through the host activity, and showSupportView picks
        // up that intent, builds the view from it and closes it again.
        showSupportView(activity);
        ElmerenSdk.openResource(activity, "faq");
        showSupportView(activity);

        // Notification permission (J9, N1, N3).
        ElmerenSdk.requestNotificationPermission(activity);
        // Idling runs any main-thread work queued by the request before the example reads the last
        // requested permission.
        shadowOf(Looper.getMainLooper()).idle();
        // This prints the first permission of the most recent request recorded on the activity.
        print("SDK asked for: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        print("NativeNotifications can ask respectfully: "
                + NativeNotifications.CanAskForNotificationsPermissionRespectfully(activity, activity));
        NativeNotifications.AskForNotificationsPermissionRespectfully(activity, activity);
        print("NativeNotifications asked for " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]
                + " with request code " + shadowOf(activity).getLastRequestedPermission().requestCode
                + ", asked count " + NativeNotifications.GetPostNotificationsPermissionAskedCount(activity));

        // Background (J12) and log out (J5).
        ElmerenSdk.setIsInForeground(false);
        // The host is put in the background before reset, and idling afterwards lets queued
        // main-thread work run before the counts are read.
        ElmerenSdk.reset();
        shadowOf(Looper.getMainLooper()).idle();
        print("after reset: unread " + ElmerenSdk.getUnreadMessageCount()
                + ", unanswered " + ElmerenSdk.getUnansweredMessageCount());
    }

    /**
     * getNextStartedActivity takes the oldest intent the host started and removes it from the
     * queue, so each call handles the view opened by the step just before it.
     */
    private static void showSupportView(Activity host) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(host).getNextStartedActivity();
        SupportViewActivity view = Robolectric.buildActivity(SupportViewActivity.class, intent).setup().get();
        print("support view loaded: " + shadowOf((WebView) view.findViewById(R.id.webview)).getLastLoadedUrl());
        ElmerenSdk.close();
        shadowOf(Looper.getMainLooper()).idle();
        print("support view finishing: " + view.isFinishing());
    }

    /** Runs the main looper, moving its clock on by step each round, until the condition holds. */
    private static void idleUntil(BooleanSupplier condition, Duration step) throws InterruptedException {
        // The loop runs at most 200 rounds and gives up without an error, so a step whose
        // condition never holds prints whatever state it reached. That is at most about four
        // seconds of sleep, which gives the SDK's threads real time to finish their requests and
        // post back.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
    }

    /**
     * Every line gets the same prefix, so the example's output can be picked out from the runner's
     * own logging.
     */
    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
