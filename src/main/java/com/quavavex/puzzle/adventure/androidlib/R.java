package com.quavavex.puzzle.adventure.androidlib;

/**
 * Used to access Android resources.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
	
	public static int notification_default = 0x7f0802da;
        public static int notification_default_big = 0x7f0802db;
    }
}
