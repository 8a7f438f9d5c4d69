/*
 * Tests the NativeNotifications methods that drive the notification-permission flow on an
 * Activity. There are two paths. The respectful ask requests POST_NOTIFICATIONS once and otherwise
 * stays silent. The escalating ask requests twice and then opens the app's notification settings.
 * Both raise the count that GetPostNotificationsPermissionAskedCount reports, which grows across
 * calls, and neither asks while permission is granted and notifications are on.
 */
package com.quavavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The permission flow as the game's engine scripts call it, on an Activity. */
@RunWith(RobolectricTestRunner.class)
public class NativeNotificationsTest {
    private Activity activity;

    @Before
    public void setUp() {
        // A new activity for each test; the asserts show the asked count starting at 0 in every
        // test.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void grantPermission() {
        // Grants through the shadow application, whose state the permission checks read.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Asserts that one escalating ask opens the app notification settings for this package.
     */
    private void assertOpensNotificationSettings() {
        NativeNotifications.AskForNotificationsPermission(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Skips the permission dialogs that earlier requests started.
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(activity.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void respectfulAskRequestsOnlyOnce() {
        assertTrue(NativeNotifications.CanAskForNotificationsPermissionRespectfully(activity, activity));
        NativeNotifications.AskForNotificationsPermissionRespectfully(activity, activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // This flow uses request code 1, where the SDK's own request uses 0.
        assertEquals(1, request.requestCode);
        assertEquals(1, NativeNotifications.GetPostNotificationsPermissionAskedCount(activity));

        // After one ask the count is 1 and the respectful path refuses; a second call makes no new
        // request.
        assertFalse(NativeNotifications.CanAskForNotificationsPermissionRespectfully(activity, activity));
        NativeNotifications.AskForNotificationsPermissionRespectfully(activity, activity);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void respectfulAskStaysSilentForRationaleOrGrantedPermission() {
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        // A due rationale blocks the respectful ask, and no request is made.
        assertFalse(NativeNotifications.CanAskForNotificationsPermissionRespectfully(activity, activity));
        NativeNotifications.AskForNotificationsPermissionRespectfully(activity, activity);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false);
        grantPermission();
        assertTrue(NativeNotifications.IsPostNotificationsPermissionGranted(activity));
        assertFalse(NativeNotifications.CanAskForNotificationsPermissionRespectfully(activity, activity));
        NativeNotifications.AskForNotificationsPermissionRespectfully(activity, activity);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // A granted permission blocks it too, and a blocked ask does not add to the count.
        assertEquals(0, NativeNotifications.GetPostNotificationsPermissionAskedCount(activity));
    }

    @Test
    public void escalatingAskRequestsTwiceThenOpensSettings() {
        ShadowActivity.PermissionsRequest previous = null;
        // Each of the first two asks makes a new request with code 1 and raises the count;
        // assertNotSame shows that each request is a fresh object.
        for (int askedCount = 0; askedCount < 2; askedCount++) {
            assertTrue(NativeNotifications.CanAskForNotificationsPermission(activity));
            NativeNotifications.AskForNotificationsPermission(activity);
            assertEquals(askedCount + 1, NativeNotifications.GetPostNotificationsPermissionAskedCount(activity));
            assertNotSame(previous, shadowOf(activity).getLastRequestedPermission());
            previous = shadowOf(activity).getLastRequestedPermission();
            assertEquals(1, previous.requestCode);
        }
        // At count 2 asking is still allowed, but the third ask opens settings instead of
        // requesting, and the count stays at 2.
        assertTrue(NativeNotifications.CanAskForNotificationsPermission(activity));
        assertOpensNotificationSettings();
        assertEquals(2, NativeNotifications.GetPostNotificationsPermissionAskedCount(activity));
    }

    @Test
    public void grantedPermissionWithNotificationsOffOpensSettings() {
        grantPermission();
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        assertTrue(NativeNotifications.AreNotificationsEnabled(activity));
        assertFalse(NativeNotifications.CanAskForNotificationsPermission(activity));
        NativeNotifications.AskForNotificationsPermission(activity);
        // Granted and enabled leaves nothing to ask, and the call starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With notifications turned off for the app, asking becomes possible again, and it goes to
        // settings, never to a permission request.
        shadowOf(notificationManager).setNotificationsEnabled(false);
        assertFalse(NativeNotifications.AreNotificationsEnabled(activity));
        assertTrue(NativeNotifications.CanAskForNotificationsPermission(activity));
        assertOpensNotificationSettings();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
