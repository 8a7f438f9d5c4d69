package com.quavavex.network.security.config;

/**
 * Used to access Android resources.
 */
public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f160007;
    }
}
