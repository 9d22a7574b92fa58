package com.calrevik.fenix;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int background_app = 2131034141;
        public static int background_top = 2131034146;
        public static int black = 2131034147;
        public static int ic_launcher_background = 2131034208;
        public static int link_color = 2131034209;
        public static int purple_200 = 2131034845;
        public static int purple_500 = 2131034846;
        public static int purple_700 = 2131034847;
        public static int teal_200 = 2131034860;
        public static int teal_700 = 2131034861;
        public static int text_color = 2131034862;
        public static int transparent = 2131034865;
        public static int white = 2131034866;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165323;
        public static int ic_launcher_foreground = 2131165324;
    }

    public static final class id {
        private id() {}

        public static int PoweredBy = 2131230727;
        public static int btnPlay = 2131230820;
        public static int btnStop = 2131230821;
        public static int lblStatus = 2131230956;
        public static int main = 2131230966;
        public static int relativeLayout2 = 2131231086;
        public static int txtStationName = 2131231203;
        public static int webview = 2131231218;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int btnPlay = 2131689508;
        public static int btnStop = 2131689509;
        public static int button_close = 2131689510;
        public static int notification_context_text = 2131689656;
        public static int powered = 2131689662;
        public static int radio_name = 2131689663;
        public static int radio_url = 2131689664;
        public static int status = 2131689671;
        public static int stream_url = 2131689673;
        public static int text_buffering = 2131689674;
        public static int text_exception = 2131689675;
        public static int text_playing = 2131689676;
        public static int text_stopped = 2131689677;
    }

    public static final class style {
        private style() {}

        public static int Theme_Fenix = 2131755564;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
