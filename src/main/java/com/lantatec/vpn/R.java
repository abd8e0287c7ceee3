package com.lantatec.vpn;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_suda = 0x7f030000;
        public static int ic_vpn_tile = 0x7f030001;
        public static int suda_icon = 0x7f030002;
    }
    public static final class id {
        private id() {}
        public static int filter_excluded = 0x7f040001;
        public static int filter_included = 0x7f040002;
    }
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0a0000;
    }
}
