package com.e1c.multisoftscanner;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0500be;
        public static int purple_500 = 0x7f0500bf;
        public static int purple_700 = 0x7f0500c0;
        public static int teal_200 = 0x7f0500ce;
        public static int teal_700 = 0x7f0500cf;
        public static int white = 0x7f0500d4;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070068;
        public static int ic_launcher_foreground = 0x7f070069;

        private drawable() {}
    }

    public static final class id {
        public static int button_base_64 = 0x7f080058;
        public static int button_check_fiscalization = 0x7f080059;
        public static int button_close_shift = 0x7f08005a;
        public static int button_correct_check = 0x7f08005b;
        public static int button_display_show = 0x7f08005c;
        public static int button_ffd = 0x7f08005d;
        public static int button_get_current_status = 0x7f08005e;
        public static int button_get_data_kkt = 0x7f08005f;
        public static int button_income = 0x7f080060;
        public static int button_open_shift = 0x7f080061;
        public static int button_outcome = 0x7f080062;
        public static int button_print_labels = 0x7f080063;
        public static int button_print_text = 0x7f080064;
        public static int button_print_x_report = 0x7f080065;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001b;

        private string() {}
    }

    public static final class style {
        public static int Theme_MyApplication = 0x7f0f01d0;

        private style() {}
    }
}
