/*
 * Shared setup for the SDK tests. Each test runs with the SDK's static fields cleared, a fresh
 * server that accepts TOKEN, an activity whose network reports internet, and a listener that
 * appends each callback to events as a short string. The helpers drive Robolectric's main looper:
 * idleFor moves its clock, while idleUntil and settle also sleep in real time. That sleep lets
 * server replies, which arrive on other threads, post back to the looper. Tests then compare
 * events and the server's recorded requests.
 */
package com.elmeren.sdk.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import supportserver.SupportServer;

/**
 * A host app on an online device, with the support-server stand-in running and the SDK's static
 * state cleared. The listener's calls are recorded in events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * The only token the server accepts; tests pass any other string to make every request fail
     * with status 401.
     */
    static final String TOKEN = "org-token";

    SupportServer server;
    Activity activity;
    ConnectivityManager connectivityManager;
    /**
     * Listener calls in the order they were made, as strings such as "unread 1". JUnit makes a new
     * instance for each test, so the list starts empty every time.
     */
    final List<String> events = new ArrayList<>();

    @Before
    public void setUpHost() throws Exception {
        // Runs at the start as well, in case an earlier test class left the SDK initialized.
        resetSdk();
        server = new SupportServer(TOKEN);
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        connectivityManager = activity.getSystemService(ConnectivityManager.class);
        // Gives the active network the internet capability so the device counts as online. Tests
        // that want the network gone call the registered callbacks' onLost instead.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
        // Must come after resetSdk, which sets eventListener to null.
        ElmerenSdk.setEventListener(new ElmerenEventListener() {
            public void onOpen() { events.add("open"); }
            public void onClose() { events.add("close"); }
            public void onUpdateUnreadMessageCount(int count) { events.add("unread " + count); }
            public void onUpdateUnansweredMessageCount(int count) { events.add("unanswered " + count); }
        });
    }

    @After
    public void tearDownHost() throws InterruptedException {
        // A request still under way would post into the next test's main looper.
        settle();
        resetSdk();
        server.stop();
    }

    /** Clears the SDK's static state, which lives on from one test to the next. */
    static void resetSdk() {
        if (ElmerenSdk.initialized) {
            // Unregisters the network callback, whose flag is private.
            ElmerenSdk.setIsInForeground(false);
        }
        ElmerenSdk.initialized = false;
        ElmerenSdk.token = null;
        ElmerenSdk.domain = null;
        ElmerenSdk.deviceId = null;
        ElmerenSdk.settingsFetcher = null;
        ElmerenSdk.retentionTracker = null;
        ElmerenSdk.eventPoller = null;
        ElmerenSdk.language = null;
        ElmerenSdk.signedMetadataToken = null;
        ElmerenSdk.player = null;
        ElmerenSdk.eventListener = null;
        ElmerenSdk.tags.clear();
        ElmerenSdk.fields.clear();
        // Unlike the other flags, isInForeground starts true, so a fresh SDK behaves as if the app
        // is in front.
        ElmerenSdk.isInForeground = true;
        ElmerenSdk.isLoggedIn = false;
        ElmerenSdk.unreadMessageCount = 0;
        ElmerenSdk.unansweredMessageCount = 0;
        ElmerenSdk.notificationsEnabled = false;
        ElmerenSdk.youngPlayer = false;
        ElmerenSdk.privacyMode = false;
        ElmerenSdk.supportActivity = null;
        ElmerenSdk.loggingEnabled = false;
    }

    static void idleFor(Duration duration) {
        // Runs every task due within duration and moves the looper clock by that much;
        // Duration.ZERO runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Time on the main looper until its next scheduled task, or null when none is scheduled. */
    static Duration nextScheduledTaskIn() {
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        // getNextScheduledTaskTime gives zero when nothing is queued, hence the null. Otherwise it
        // gives that task's uptime, from which now is subtracted: a task at 700 s with the clock
        // at 101 s gives 599 s.
        return next.isZero() ? null : next.minusMillis(android.os.SystemClock.uptimeMillis());
    }

    /**
     * Runs the main looper, moving its clock on by step each round, until the condition holds,
     * so that requests on other threads can come back. Gives up after about five seconds.
     */
    static void idleUntil(BooleanSupplier condition, Duration step) throws InterruptedException {
        // 250 rounds of 20 ms make the five seconds; with a one-second step the looper clock can
        // also move up to 250 s. It returns quietly on timeout, so callers assert afterwards.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idleFor(step);
        }
    }

    /** Lets a request that may be under way come back, for checks that nothing happened. */
    static void settle() throws InterruptedException {
        // A fixed 300 ms of real time, after which any posted replies are run; a reply slower than
        // that is missed.
        Thread.sleep(300);
        idleFor(Duration.ZERO);
    }

    /** Creates the SupportViewActivity that the SDK asked the host activity to start. */
    SupportViewActivity startedSupportView() {
        // Runs the SDK's posted work first, since the request to start the activity may still be
        // queued on the looper.
        idleFor(Duration.ZERO);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(SupportViewActivity.class, intent).setup().get();
    }
}
