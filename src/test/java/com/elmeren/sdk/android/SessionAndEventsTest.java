/*
 * Covers the SDK's event poller and session state: polling for counts and notifications, stopping
 * for background or network loss, retry after failure, reset after login, the kept device id, the
 * notification-permission request and logging. Tests seed the server with replies and questions
 * per player and drive time on the main looper. They then read the server's recorded events
 * requests, the SDK's counters, the listener's events list and the notifications posted to
 * NotificationManager.
 */
package com.elmeren.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class SessionAndEventsTest extends SdkTestBase {

    /**
     * Notifications the SDK posted, read from the shadow NotificationManager of this test's
     * activity.
     */
    private List<Notification> notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void pollUpdatesCountsAndShowsRepliesAsNotifications() throws Exception {
        // One reply and two questions for p1, so the server answers unreadMessageCount 1 and
        // unansweredMessageCount 2.
        server.addReply("p1", "Support replied", "Your coins are back.");
        server.addQuestion("p1");
        server.addQuestion("p1");
        ElmerenSdk.initialize(activity, TOKEN, "localhost");
        ElmerenSdk.setIsInForeground(true);
        ElmerenSdk.setPlayer(new ElmerenPlayer("p1", null, null, null));
        idleFor(Duration.ZERO);
        // Nothing has been polled yet: the looper ran only the tasks already due, and the first
        // poll is not among them.
        assertTrue(server.getEventsRequests().isEmpty());

        // Enabling notifications asks for a poll at once instead of in a second.
        ElmerenSdk.enableNotifications();
        idleUntil(() -> ElmerenSdk.getUnreadMessageCount() > 0, Duration.ZERO);

        // notificationsPaused "false" is what makes the server hand back the undelivered reply as
        // a notification.
        assertEquals("false", server.getEventsRequests().get(0).get("notificationsPaused"));
        assertEquals("p1", server.getEventsRequests().get(0).get("unsignedPlayerId"));
        assertEquals(1, ElmerenSdk.getUnreadMessageCount());
        assertEquals(2, ElmerenSdk.getUnansweredMessageCount());
        // Each count change fires one listener call, unread before unanswered.
        assertEquals(Arrays.asList("unread 1", "unanswered 2"), events);
        Notification notification = notifications().get(0);
        assertEquals("Support replied", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your coins are back.", notification.extras.getString(Notification.EXTRA_TEXT));
        // The small icon is the host app's launcher icon, so this test depends on that app's R
        // class.
        assertEquals(com.quavavex.solve.mystery.puzzle.adventure.R.mipmap.app_icon,
                notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SupportViewActivity.class.getName(), tap.getComponent().getClassName());
        // A tap opens the support view on /help-center, passed as a serialized
        // SupportViewConfiguration in the "config" extra.
        assertEquals("/help-center", ((SupportViewConfiguration) tap.getSerializableExtra("config")).path);

        // The poll that enabling notifications brought forward was the only one: the next waits
        // for the server's interval.
        idleFor(Duration.ofSeconds(1));
        settle();
        // The server asked for 600 s and one second has passed, so 599 s remain. A second poll
        // from the original one-second timer would show here as a shorter wait.
        assertEquals(Duration.ofSeconds(599), nextScheduledTaskIn());
    }

    @Test
    public void pausedNotificationsStillUpdateCountsButShowNothing() throws Exception {
        server.addReply("p1", "Support replied", "Hello");
        ElmerenSdk.initialize(activity, TOKEN, "localhost");
        ElmerenSdk.enableNotifications();
        ElmerenSdk.disableNotifications();
        ElmerenSdk.setPlayer(new ElmerenPlayer("p1", null, null, null));
        // Steps the clock a second per round so the normal first poll comes due.
        idleUntil(() -> ElmerenSdk.getUnreadMessageCount() > 0, Duration.ofSeconds(1));

        // Disabling right after enabling leaves notifications paused: counts still arrive, but the
        // server sends no notification and none is posted.
        assertEquals("true", server.getEventsRequests().get(0).get("notificationsPaused"));
        assertEquals(1, ElmerenSdk.getUnreadMessageCount());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void wrongTokenKeepsCountsAndRetriesAfterTheInterval() throws Exception {
        server.addReply("p1", "Support replied", "Hello");
        // With the wrong token the server answers 401 to every request.
        ElmerenSdk.initialize(activity, "wrong-token", "localhost");
        ElmerenSdk.setPlayer(new ElmerenPlayer("p1", null, null, null));
        idleFor(Duration.ofSeconds(1));
        idleUntil(() -> nextScheduledTaskIn() != null, Duration.ZERO);

        assertEquals(0, ElmerenSdk.getUnreadMessageCount());
        assertEquals(List.of(), events);
        // The failed poll schedules its retry 300 s ahead; counts stay 0 and the listener is never
        // called.
        assertEquals(Duration.ofSeconds(300), nextScheduledTaskIn());
    }

    @Test
    public void resetAfterLoginZeroesCountsAndStopsThePoller() throws Exception {
        server.addQuestion("p1");
        ElmerenSdk.initialize(activity, TOKEN, "localhost");
        ElmerenSdk.setSignedMetadataToken("signed");
        ElmerenSdk.setPlayer(new ElmerenPlayer("p1", null, null, null));
        idleUntil(() -> ElmerenSdk.getUnansweredMessageCount() > 0, Duration.ofSeconds(1));
        // The signed token travels as the signedMetadataToken query parameter of each events
        // request.
        assertEquals("signed", server.getEventsRequests().get(0).get("signedMetadataToken"));

        ElmerenSdk.reset();
        idleFor(Duration.ZERO);
        // reset brings the count back to 0 with one more listener call, clears the player and
        // leaves nothing scheduled, so the poller has stopped.
        assertEquals(0, ElmerenSdk.getUnansweredMessageCount());
        assertEquals(Arrays.asList("unanswered 1", "unanswered 0"), events);
        assertNull(ElmerenSdk.getPlayer());
        assertNull(nextScheduledTaskIn());

        // Removing the listener before the logout's update runs is safe.
        ElmerenSdk.unreadMessageCount = 1;
        ElmerenSdk.setSignedMetadataToken("signed");
        ElmerenSdk.reset();
        ElmerenSdk.setEventListener(null);
        idleFor(Duration.ZERO);
        assertEquals(0, ElmerenSdk.getUnreadMessageCount());
    }

    @Test
    public void backgroundAndNetworkLossStopRequestsUntilBothAreBack() throws Exception {
        ElmerenSdk.initialize(activity, TOKEN, "localhost");
        ElmerenSdk.setPlayer(new ElmerenPlayer("p1", null, null, null));
        // A copy, so the loop below can still reach the callbacks after leaving the foreground
        // empties the shadow's list.
        List<ConnectivityManager.NetworkCallback> callbacks =
                new ArrayList<>(shadowOf(connectivityManager).getNetworkCallbacks());
        for (ConnectivityManager.NetworkCallback callback : callbacks) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        idleFor(Duration.ofSeconds(10));
        settle();
        // Ten seconds offline is well past the first poll, yet no events request was sent.
        assertTrue(server.getEventsRequests().isEmpty());

        for (ConnectivityManager.NetworkCallback callback : callbacks) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        // The network is back but the app is now in the background, so polling stays stopped, and
        // leaving the foreground also unregisters the network callback.
        ElmerenSdk.setIsInForeground(false);
        assertTrue(shadowOf(connectivityManager).getNetworkCallbacks().isEmpty());
        idleFor(Duration.ofSeconds(10));
        settle();
        assertTrue(server.getEventsRequests().isEmpty());

        ElmerenSdk.setIsInForeground(true);
        idleUntil(() -> !server.getEventsRequests().isEmpty(), Duration.ofSeconds(1));
        // Exactly one request once both conditions hold again, not one for each interval that was
        // missed.
        assertEquals(1, server.getEventsRequests().size());
    }

    @Test
    public void deviceIdIsKeptAndLaterInitializeCallsAreIgnored() {
        ElmerenSdk.initialize(activity, TOKEN, "localhost");
        String deviceId = ElmerenSdk.deviceId;
        // The device id is a UUID in canonical form: parsing it and printing it again gives the
        // same string.
        assertEquals(deviceId, UUID.fromString(deviceId).toString());
        // A second initialize is ignored entirely, so token and domain keep their first values.
        ElmerenSdk.initialize(activity, "other-token", "elsewhere");
        assertEquals(TOKEN, ElmerenSdk.token);
        assertEquals("localhost", ElmerenSdk.domain);

        resetSdk();
        ElmerenSdk.initialize(activity, TOKEN, "localhost");
        // The device id survives resetSdk, so it is read from the device's storage rather than
        // from static state; the poller, tracker and fetcher are rebuilt.
        assertEquals(deviceId, ElmerenSdk.deviceId);
        assertTrue(ElmerenSdk.eventPoller != null && ElmerenSdk.retentionTracker != null
                && ElmerenSdk.settingsFetcher != null);
    }

    @Test
    public void requestNotificationPermissionAsksUnlessRationaleIsDue() {
        ElmerenSdk.requestNotificationPermission(activity);
        idleFor(Duration.ZERO);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The first call asks for POST_NOTIFICATIONS with request code 0.
        assertEquals(0, request.requestCode);

        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        ElmerenSdk.requestNotificationPermission(activity);
        idleFor(Duration.ZERO);
        // When a rationale is due no new request is made, so the last recorded request is still
        // the same object.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void disabledLoggingKeepsOnlyErrorsAndVersionIsReported() {
        assertEquals("1.1.5", ElmerenSdk.getSdkVersion());
        assertTrue(ElmerenSdk.isSupported());

        ShadowLog.clear();
        ElmerenSdk.disableLogging();
        // With logging disabled, info is dropped but errors still go out; debug passes once
        // logging is enabled again. Every line uses the tag ElmerenSdk.
        ElmerenSdk.logInfo("info while disabled");
        ElmerenSdk.logError("error while disabled");
        ElmerenSdk.enableLogging();
        ElmerenSdk.logDebug("debug while enabled");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ElmerenSdk")) {
            logged.add(item.type + " " + item.msg);
        }
        assertEquals(Arrays.asList(Log.ERROR + " error while disabled", Log.DEBUG + " debug while enabled"), logged);
    }
}
