/*
 * Carries the values that one support page load needs. Being Serializable lets it go into an
 * Intent extra as one object.
 */
package com.elmeren.sdk.android;

import java.io.Serializable;

/**
 * What SupportViewActivity needs to load its page. It travels as the intent extra "config".
 */
class SupportViewConfiguration implements Serializable {
    /**
     * The fields are final and read directly by SupportViewActivity.buildUrl.
     */
    final String token;
    final String domain;
    final String deviceId;
    final String path;
    /**
     * A null language leaves the language parameter out of the URL.
     */
    final String language;
    /** The metadata JSON as a string. */
    final String metadata;

    SupportViewConfiguration(String token, String domain, String deviceId, String path,
                             String language, String metadata) {
        this.token = token;
        this.domain = domain;
        this.deviceId = deviceId;
        this.path = path;
        this.language = language;
        this.metadata = metadata;
    }
}
