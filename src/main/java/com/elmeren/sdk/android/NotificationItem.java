/*
 * A value built by SdkEventsResponse.fromJson for each entry of the notifications array. Title and
 * text must be present in the JSON, and the other two are null when the JSON value is null or
 * absent.
 */
package com.elmeren.sdk.android;

/**
 * One notification of an events response.
 */
class NotificationItem {
    private final String title;
    private final String text;
    private final Double closeAfterSeconds;
    private final String action;

    NotificationItem(String title, String text, Double closeAfterSeconds, String action) {
        this.title = title;
        this.text = text;
        this.closeAfterSeconds = closeAfterSeconds;
        this.action = action;
    }

    String getTitle() {
        return title;
    }

    String getText() {
        return text;
    }

    /** Null when the notification stays until it is dismissed. */
    Double getCloseAfterSeconds() {
        return closeAfterSeconds;
    }

    /** The support-view path that a tap opens, or null for the help center. */
    String getAction() {
        return action;
    }
}
