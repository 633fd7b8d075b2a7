package com.huawei.hms.mlkit.handkeypoint;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f10002a;
    }

    public static final class raw {
        private raw() {
        }

        public static final int version = 0x7f0f0005;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int ic_launcher = 0x7f0d0074;
        public static final int ic_launcher_round = 0x7f0d0075;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_launcher_background = 0x7f0800ce;
        public static final int ic_launcher_foreground = 0x7f0800cf;
    }

    public static final class color {
        private color() {
        }

        public static final int colorAccent = 0x7f06004c;
        public static final int colorPrimary = 0x7f06004e;
        public static final int colorPrimaryDark = 0x7f06004f;
    }
}
