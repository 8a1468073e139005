package uk.vallaren.omniplayer;

public final class R {
    private R() {}

    public static final class array {
        public static int approved_playback_subdomain_origins = 0x7f010000;

        private array() {}
    }

    public static final class color {
        public static int omniplayer_launcher_background = 0x7f030004;

        private color() {}
    }

    public static final class drawable {
        public static int brand_launcher = 0x7f050000;
        public static int omniplayer_banner = 0x7f05000d;
        public static int omniplayer_icon = 0x7f05000e;
        public static int omniplayer_launcher = 0x7f05000f;
        public static int omniplayer_launcher_foreground = 0x7f050010;

        private drawable() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0c0000;

        private xml() {}
    }
}
