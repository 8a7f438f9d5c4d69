package com.elmeren.sdk.android;

/**
 * Implemented by the host app to receive SDK events. Every method is called on the main thread.
 */
public interface ElmerenEventListener {
    /**
     * The SDK's view has been opened.
     */
    void onOpen();

    /**
     * The SDK's view has been closed.
     */
    void onClose();

    /**
     * @param count The new number of unread messages for the current player
     */
    void onUpdateUnreadMessageCount(int count);

    /**
     * @param count The new number of unanswered messages for the current player
     */
    void onUpdateUnansweredMessageCount(int count);
}
