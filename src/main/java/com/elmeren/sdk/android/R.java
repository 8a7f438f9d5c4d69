package com.elmeren.sdk.android;

/**
 * Used to access Android resources.
 */
public final class R {
    private R() {}

    public static final class animator {
        private animator() {}
        public static int button_press_state = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}
        public static int icon_close = 0x7f0801eb;
        public static int icon_connection = 0x7f0801ec;
    }

    public static final class id {
        private id() {}

        public static int root_layout = 0x7f0a0375;
        public static int webview = 0x7f0a0458;
        public static int error_connection = 0x7f0a012e;
        public static int error_icon = 0x7f0a012f;
        public static int error_text = 0x7f0a0130;
        public static int close_button = 0x7f0a00d9;
        public static int progress_spinner = 0x7f0a0365;
    }

    public static final class layout {
        private layout() {}
        public static int activity_support_view = 0x7f0d001c;
    }

    public static final class string {
        private string() {}
        public static int connection_error = 0x7f1300ac;
        public static int device_id_pref_key = 0x7f1300b5;
        public static int preference_file_key = 0x7f1301ee;
    }
}
