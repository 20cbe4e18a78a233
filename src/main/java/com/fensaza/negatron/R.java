package com.fensaza.negatron;

public final class R {
    private R() {}

    public static final class array {
        public static int known_game_file_readers = 0x7f010000;

        private array() {}
    }

    public static final class color {
        public static int colorAccent = 0x7f020000;
        public static int colorPrimary = 0x7f020001;
        public static int colorPrimaryDark = 0x7f020002;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f030001;
        public static int ic_launcher_foreground = 0x7f030002;
        public static int ic_launcher_monochrome = 0x7f030003;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f050000;
        public static int app_short = 0x7f050001;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f060000;

        private style() {}
    }
}
