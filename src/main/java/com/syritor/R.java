package com.syritor;

public final class R {
    private R() {}

    public static final class color {
        public static int cabin_blue = 0x7f040028;
        public static int cabin_icon_tile = 0x7f040029;
        public static int cabin_ink = 0x7f04002a;
        public static int cabin_ink_3 = 0x7f04002b;
        public static int cabin_line = 0x7f04002c;
        public static int cabin_navy = 0x7f04002d;
        public static int cabin_private = 0x7f04002e;

        private color() {}
    }

    public static final class drawable {
        public static int cabin_app_icon = 0x7f06005e;
        public static int site_shield = 0x7f060072;
        public static int site_shield_off = 0x7f060073;

        private drawable() {}
    }

    public static final class id {
        public static int protection_site = 0x7f070071;
        public static int site_protection = 0x7f070089;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_Cabin = 0x7f0d0109;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;
        public static int print_share_paths = 0x7f0f0002;

        private xml() {}
    }
}
