package com.zalnofen.video_call;

/**
 * Resource mapping
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class R {

    private R() {
        // No instances
    }

    public static final class drawable {

        public static int ic_video_on = 0x7f0800f3;
        public static int ic_end_call =0x7f0800e5;
        public static int ic_mic_off = 0x7f0800ea;
        public static int ic_mic_on = 0x7f0800eb;
        public static int ic_start_video_call = 0x7f0800f1;
        public static int ic_video_off = 0x7f0800f2;

        private drawable() {
            // No instances
        }
    }

    public static final class layout {
        public static int telehealth_video_view = 0x7f0c0063;
        public static int backup_layout = 0x7f0c001c;

        private layout() {
            // No instances
        }
    }

    public static final class id {

        public static int reconnectingProgressBar = 0x7f0900dc;
        public static int thumbnailVideoView = 0x7f09012d;
        public static int videoStatus = 0x7f09013f;
        public static int callEventLog = 0x7f09004c;
        public static int connectActionFab = 0x7f09005d;
        public static int primaryVideoView = 0x7f0900d8;
        public static int container = 0x7f09005e;
        public static int primaryVideoAvatar = 0x7f0900d7;
        public static int imageView = 0x7f090097;
        public static int volumeStatus = 0x7f090147;
        public static int temp_container = 0x7f09011f;
        public static int avatar = 0x7f090045;

        private id() {
            // No instances
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f100007;

        private style() {
            // No instances
        }
    }
    public static final class color {

        public static int red_button = 0x7f0600c9;
        public static int white_button = 0x7f0600da;
        public static int black_overlay = 0x7f060023;
        public static int cell_border_blue = 0x7f060036;
        public static int light_grey = 0x7f060073;
        public static int lighter_text = 0x7f060074;
        public static int active_blue = 0x7f06001b;
        public static int grey_button = 0x7f06006a;
        public static int inactive_grey = 0x7f06006e;
        public static int grey_button_pressed = 0x7f06006b;
        public static int darker_text = 0x7f06003b;
        public static int colorPrimary = 0x7f060039;
        public static int blue_button_pressed = 0x7f060025;
        public static int colorPrimaryDark = 0x7f06003a;
        public static int blue_button = 0x7f060024;
        public static int colorAccent = 0x7f060038;
        public static int window_grey = 0x7f0600db;

        private color() {
            // No instances
        }
    }

}
