package com.teltelio.alarm;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f050006;
        public static int ic_stat_alarm = 0x7f050007;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int channel_alarm_desc = 0x7f0a0009;
        public static int channel_alarm_name = 0x7f0a000a;
        public static int ringing_notification_title = 0x7f0a0050;
        public static int upcoming_notification_title = 0x7f0a0058;
        private string() {}
    }

    public static final class style {
        public static int Theme_HolidayAlarm = 0x7f0b0008;
        private style() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f030004;
        private color() {}
    }

}
