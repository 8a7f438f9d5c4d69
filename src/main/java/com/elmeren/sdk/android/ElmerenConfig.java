/*
 * Holds the optional overrides that the host passes with one opening of the support view. The
 * class stores them as given and applies none of them itself.
 */
package com.elmeren.sdk.android;

import androidx.annotation.Nullable;

import java.util.Map;
import java.util.Set;

/**
 * Per-open configuration overrides. Each value may be null, in which case the SDK-wide value is
 * used alone.
 */
public class ElmerenConfig {
    /**
     * The set and map are kept as given without copying, so changes the caller makes to them later
     * show through the getters.
     */
    private final String language;
    private final Set<String> tags;
    private final Map<String, Object> fields;

    /**
     * @param language Language code that replaces the SDK's language, or null
     * @param tags Tags added to the SDK's tags, or null
     * @param fields Fields that replace SDK fields with the same keys, or null
     */
    public ElmerenConfig(@Nullable String language, @Nullable Set<String> tags, @Nullable Map<String, Object> fields) {
        this.language = language;
        this.tags = tags;
        this.fields = fields;
    }

    public String getLanguage() {
        return language;
    }

    public Set<String> getTags() {
        return tags;
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
