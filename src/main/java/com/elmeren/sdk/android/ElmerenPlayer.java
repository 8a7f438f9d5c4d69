/*
 * A value record of the player the host reports. RetentionTracker sends only the id, adding it as
 * unsignedPlayerId when it is not null.
 */
package com.elmeren.sdk.android;

import androidx.annotation.Nullable;

/**
 * The player of the current session, made by the host app. A player with an id counts as
 * logged in.
 */
public class ElmerenPlayer {
    /**
     * All four fields are final and set once, so a changed player means building a new
     * ElmerenPlayer.
     */
    private final String id;
    private final String email;
    private final String name;
    private final String tier;

    /**
     * @param id Player id, or null
     * @param email Player email, or null
     * @param name Player name, or null
     * @param tier Player tier, or null
     */
    public ElmerenPlayer(@Nullable String id, @Nullable String email, @Nullable String name, @Nullable String tier) {
        this.id = id;
        this.email = email;
        this.name = name;
        this.tier = tier;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getTier() {
        return tier;
    }
}
