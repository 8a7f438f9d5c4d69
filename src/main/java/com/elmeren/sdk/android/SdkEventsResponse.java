/*
 * Parses the events endpoint's JSON into an immutable value. fromJson reads every field at once,
 * so a body missing a required field fails as a whole with JSONException and yields no partial
 * result.
 */
package com.elmeren.sdk.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of a /api/sdk/events response.
 */
class SdkEventsResponse {
    private final double nextPollSeconds;
    private final Boolean pollWhenNotificationsEnabled;
    private final int unreadMessageCount;
    private final int unansweredMessageCount;
    private final List<NotificationItem> notifications;

    /**
     * The constructor is private, so fromJson is the only way to build one.
     */
    private SdkEventsResponse(double nextPollSeconds, Boolean pollWhenNotificationsEnabled,
                              int unreadMessageCount, int unansweredMessageCount,
                              List<NotificationItem> notifications) {
        this.nextPollSeconds = nextPollSeconds;
        this.pollWhenNotificationsEnabled = pollWhenNotificationsEnabled;
        this.unreadMessageCount = unreadMessageCount;
        this.unansweredMessageCount = unansweredMessageCount;
        this.notifications = notifications;
    }

    /**
     * @throws JSONException when the body is not JSON or a required field is missing
     */
    static SdkEventsResponse fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // The notifications array is required. An empty array gives an empty list.
        JSONArray items = object.getJSONArray("notifications");
        List<NotificationItem> notifications = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            notifications.add(new NotificationItem(
                    item.getString("title"),
                    item.getString("text"),
                    item.isNull("closeAfterSeconds") ? null : item.getDouble("closeAfterSeconds"),
                    item.isNull("action") ? null : item.getString("action")));
        }
        // org.json's getDouble and getInt also accept numeric strings, and getInt truncates, so a
        // count of 3.9 is read as 3. pollWhenNotificationsEnabled stays null when absent, which
        // keeps "not sent" apart from false.
        return new SdkEventsResponse(
                object.getDouble("nextPollSeconds"),
                object.isNull("pollWhenNotificationsEnabled") ? null : object.getBoolean("pollWhenNotificationsEnabled"),
                object.getInt("unreadMessageCount"),
                object.getInt("unansweredMessageCount"),
                notifications);
    }

    double getNextPollSeconds() {
        return nextPollSeconds;
    }

    Boolean getPollWhenNotificationsEnabled() {
        return pollWhenNotificationsEnabled;
    }

    int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    int getUnansweredMessageCount() {
        return unansweredMessageCount;
    }

    /**
     * The list itself is returned, not a copy, so callers share it.
     */
    List<NotificationItem> getNotifications() {
        return notifications;
    }
}
