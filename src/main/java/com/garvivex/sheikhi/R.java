package com.garvivex.sheikhi;

public final class R {

    public static final class drawable {
        public static final int widget_bg = 0x7f020000;
    }

    public static final class id {
        public static final int widget_root = 0x7f03000c;
        public static final int w_title = 0x7f03000b;
        public static final int w_name0 = 0x7f030000;
        public static final int w_time0 = 0x7f030006;
        public static final int w_name1 = 0x7f030001;
        public static final int w_time1 = 0x7f030007;
        public static final int w_name2 = 0x7f030002;
        public static final int w_time2 = 0x7f030008;
        public static final int w_name3 = 0x7f030003;
        public static final int w_time3 = 0x7f030009;
        public static final int w_name4 = 0x7f030004;
        public static final int w_time4 = 0x7f03000a;
        public static final int w_next = 0x7f030005;
    }

    public static final class layout {
        public static final int widget_prayer = 0x7f040000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
        public static final int ic_launcher_background = 0x7f050001;
        public static final int ic_launcher_foreground = 0x7f050002;
    }

    public static final class raw {
        public static final int adhan = 0x7f060000;
        public static final int adhan_minshawi = 0x7f060001;
        public static final int adhan_qattawi3 = 0x7f060002;
        public static final int adhan_qattawi_fajr = 0x7f060003;
        public static final int adhan_rifaat = 0x7f060004;
        public static final int adhan_studio = 0x7f060005;
        public static final int pre_0 = 0x7f060006;
        public static final int pre_1 = 0x7f060007;
        public static final int pre_2 = 0x7f060008;
        public static final int pre_3 = 0x7f060009;
        public static final int pre_4 = 0x7f06000a;
    }

    public static final class string {
        public static final int app_name = 0x7f070000;
        public static final int widget_prayer_desc = 0x7f070001;
    }

    public static final class xml {
        public static final int widget_prayer_info = 0x7f080000;
    }

    public static final class color {
        public static final int ic_launcher_background = 0x7f010000;
    }
}
