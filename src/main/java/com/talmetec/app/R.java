package com.talmetec.app;

public final class R {
    private R() {}

    public static final class style {
        private style() {}

        public static int SeanTheme = 0x7f050000;
    }

    public static final class color {
        private color() {}

        public static int bg = 0x7f010000;
        public static int rose = 0x7f010001;
        public static int text = 0x7f010002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f040000;
        public static int call_channel = 0x7f040001;
        public static int call_text = 0x7f040002;
        public static int call_title = 0x7f040003;
        public static int hang_up = 0x7f040004;
        public static int load_failed = 0x7f040005;
        public static int music_access_label = 0x7f040006;
        public static int music_channel = 0x7f040007;
        public static int music_local = 0x7f040008;
        public static int music_playing = 0x7f040009;
        public static int music_radio_easyfm = 0x7f04000a;
        public static int music_stop = 0x7f04000b;
        public static int recognizer_cloud = 0x7f04000c;
        public static int recognizer_default = 0x7f04000d;
        public static int recognizer_on_device = 0x7f04000e;
        public static int retry = 0x7f04000f;
        public static int share_label = 0x7f040010;
        public static int start_failed = 0x7f040011;
        public static int waking_up = 0x7f040012;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f020000;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f060000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f030000;

    }
}
