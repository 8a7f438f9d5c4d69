/*
 * Checks how the SDK records retention and applies fetched settings, against the SupportServer
 * that SdkTestBase starts. Each test initializes the SDK and sets a player. It then moves the main
 * looper's clock with idleFor and counts the server's retention records with waitForRecords. The
 * times sit just before and just after each threshold, so a one-second slip in the SDK's timing
 * fails the test. Settings are seeded or read through PersistedConfig on the same activity, which
 * is how they reach a later initialize.
 */
package com.elmeren.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.Map;

public class RetentionAndSettingsTest extends SdkTestBase {

    /**
     * Waits up to about five seconds of real time for at least count records without moving the
     * clock. It then settles, so a late extra record is counted and the exact-size assert also
     * catches too many. With count 0 the wait ends at once and only settle runs.
     */
    private void waitForRecords(int count) throws InterruptedException {
        idleUntil(() -> server.getRetentionRecords().size() >= count, Duration.ZERO);
        settle();
        assertEquals(count, server.getRetentionRecords().size());
    }

    @Test
    public void recordRetentionSendsDeviceAndPlayer() throws Exception {
        ElmerenSdk.initialize(activity, TOKEN, "localhost");
        ElmerenSdk.setPlayer(new ElmerenPlayer("p1", null, null, null));
        ElmerenSdk.recordRetention();
        waitForRecords(1);

        Map<String, String> record = server.getRetentionRecords().get(0);
        assertEquals(ElmerenSdk.deviceId, record.get("deviceId"));
        assertEquals("p1", record.get("unsignedPlayerId"));
    }

    @Test
    public void automaticRecordComesOncePerSessionOfRunningTime() throws Exception {
        // Values stored before initialize are the ones the SDK starts with: a record after 30
        // seconds of counted time, and a new session after 600 seconds away.
        PersistedConfig persisted = new PersistedConfig(activity);
        persisted.setDouble("recordRetentionAfterSecs", 30);
        persisted.setDouble("resetSessionAfterSecs", 600);
        ElmerenSdk.initialize(activity, TOKEN, "localhost");
        ElmerenSdk.setPlayer(new ElmerenPlayer("p1", null, null, null));
        idleFor(Duration.ofSeconds(20));

        // Time with the SDK's view open does not count.
        ElmerenSdk.openSupport(activity);
        startedSupportView();
        idleFor(Duration.ofSeconds(60));
        ElmerenSdk.close();
        // 20 seconds were counted before the view opened and the 60 inside it don't count, so
        // these 9 make 29, one short of 30; the next second makes 30 and brings the first record.
        idleFor(Duration.ofSeconds(9));
        waitForRecords(0);
        idleFor(Duration.ofSeconds(1));
        waitForRecords(1);
        // 120 more seconds in the same session bring no second record.
        idleFor(Duration.ofSeconds(120));
        waitForRecords(1);

        // A short stay in the background keeps the session; a long one starts a new one.
        ElmerenSdk.setIsInForeground(false);
        // 60 seconds is well under 600, so the session that already recorded goes on.
        idleFor(Duration.ofSeconds(60));
        ElmerenSdk.setIsInForeground(true);
        idleFor(Duration.ofSeconds(60));
        waitForRecords(1);
        ElmerenSdk.setIsInForeground(false);
        // 601 is one past resetSessionAfterSecs, so a new session starts and counting begins
        // again: 29 seconds give nothing, and the 30th gives the second record.
        idleFor(Duration.ofSeconds(601));
        ElmerenSdk.setIsInForeground(true);
        idleFor(Duration.ofSeconds(29));
        waitForRecords(1);
        idleFor(Duration.ofSeconds(1));
        waitForRecords(2);
    }

    @Test
    public void fetchedSettingsAreAppliedAndReadByTheNextInitialize() throws Exception {
        server.setSettings(new JSONObject()
                .put("recordRetentionAfterSecs", 5).put("retryIntervalSecs", 42));
        ElmerenSdk.initialize(activity, TOKEN, "localhost");
        ElmerenSdk.setPlayer(new ElmerenPlayer("p1", null, null, null));
        ElmerenSdk.setIsInForeground(true);
        PersistedConfig persisted = new PersistedConfig(activity);
        // retryIntervalSecs showing up in storage means the fetched settings were stored.
        // resetSessionAfterSecs was not in the response and stays unset, so only the keys sent are
        // written.
        idleUntil(() -> persisted.getMaybeDouble("retryIntervalSecs") != null, Duration.ZERO);
        assertEquals(5.0, persisted.getMaybeDouble("recordRetentionAfterSecs"), 0.0);
        assertNull(persisted.getMaybeDouble("resetSessionAfterSecs"));

        // The fetched 5 seconds replaces the threshold, so 5 seconds of foreground time give a
        // record.
        idleFor(Duration.ofSeconds(5));
        waitForRecords(1);

        // resetSdk clears static state but not PersistedConfig, so the new initialize reads the
        // stored 42.
        resetSdk();
        ElmerenSdk.initialize(activity, TOKEN, "localhost");
        assertEquals(42.0, ElmerenSdk.retentionTracker.retryIntervalSecs, 0.0);
    }

    @Test
    public void failedSettingsRequestKeepsStoredValuesAndRetries() throws Exception {
        server.setSettings(new JSONObject().put("retryIntervalSecs", 42));
        PersistedConfig persisted = new PersistedConfig(activity);
        persisted.setDouble("retryIntervalSecs", 7);
        ElmerenSdk.initialize(activity, "wrong-token", "localhost");
        ElmerenSdk.setIsInForeground(true);
        // The wrong token makes the settings request fail with 401. The stored 7 stays, and the
        // next attempt is scheduled 7 seconds ahead, not 42.
        idleUntil(() -> nextScheduledTaskIn() != null, Duration.ZERO);

        assertEquals(Duration.ofSeconds(7), nextScheduledTaskIn());
        assertEquals(7.0, persisted.getMaybeDouble("retryIntervalSecs"), 0.0);
    }
}
