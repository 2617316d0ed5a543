package io.prilerex.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int prilerex_mark = 0x7f010000;
        public static int google_signin = 0x7f010001;
        public static int ic_bolt = 0x7f010002;
        public static int microsoft_signin = 0x7f010003;
        public static int tv_banner = 0x7f010004;
        public static int world_mesh = 0x7f010005;

        private drawable() {
        }
    }

    public static final class style {
        public static int BoltTheme = 0x7f020000;

        private style() {
        }
    }
}
