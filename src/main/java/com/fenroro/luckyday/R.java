package com.fenroro.luckyday;

@SuppressWarnings("all")
public final class R {
    public static final class drawable {
        public static final int ic_launcher_background = 0x7F010000;
        public static final int ic_launcher_foreground = 0x7F010001;
        public static final int ic_launcher_monochrome = 0x7F010002;
        public static final int ic_stat_update = 0x7F010003;
        public static final int luckyday_launcher_background = 0x7F010004;
        public static final int luckyday_launcher_foreground = 0x7F010005;
        public static final int luckyday_launcher_monochrome = 0x7F010006;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7F020000;
        public static final int ic_launcher_round = 0x7F020001;
    }

    public static final class style {
        public static final int LuckyDayDialog = 0x7F030000;
    }

    public static final class xml {
        public static final int backup_rules = 0x7F040000;
        public static final int data_extraction_rules = 0x7F040001;
    }
}
