package com.e1c.espconnect;

public final class R {
    private R() {}
    public static final class attr {
        public static int src = 0x7f03036a;
        private attr() {}
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int colorSecondary = 0x7f05002f;
        public static int color_shadow = 0x7f050030;
        public static int purple_200 = 0x7f050244;
        public static int purple_500 = 0x7f050245;
        public static int purple_700 = 0x7f050246;
        public static int teal_200 = 0x7f050254;
        public static int teal_700 = 0x7f050255;
        public static int white = 0x7f05025b;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070067;
        public static int ic_launcher_foreground = 0x7f070068;
        public static int state_0 = 0x7f070099;
        public static int state_1 = 0x7f07009a;
        public static int state_2 = 0x7f07009b;
        public static int state_3 = 0x7f07009c;
        public static int styles = 0x7f07009d;
        private drawable() {}
    }

    public static final class id {
        public static int conentoperation = 0x7f08007f;
        public static int imageButton3 = 0x7f0800e2;
        public static int imageview = 0x7f0800e3;
        public static int label = 0x7f0800ed;
        public static int vertikal1 = 0x7f0801d8;
        public static int vertikal2 = 0x7f0801d9;
        public static int vertikal3 = 0x7f0801da;
        public static int view = 0x7f0801db;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int rt_bottomsheet = 0x7f0b0063;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int contentoperation = 0x7f0e0025;
        public static int operation = 0x7f0e0075;
        public static int test = 0x7f0e007d;
        private string() {}
    }

    public static final class style {
        public static int Theme_Edms = 0x7f0f0214;
        private style() {}
    }

    public static final class styleable {
        private styleable() {}
        public static int[] GIFView = {
                0x7f03036a
        };
        public static int GIFView_src = 0;
    }
}
