package com.garteria.webradio;

// Resource ids referenced by the code
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_radio = 0x7F010000;
        public static int map_blue = 0x7F010001;
        public static int map_cyan = 0x7F010002;
        public static int map_lime = 0x7F010003;
        public static int map_orange = 0x7F010004;
        public static int map_purple = 0x7F010005;
        public static int map_red = 0x7F010006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7F020000;
        public static int ic_launcher_foreground = 0x7F020001;
        public static int ic_launcher_round = 0x7F020002;
    }
}
