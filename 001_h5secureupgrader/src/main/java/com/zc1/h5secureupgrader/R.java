package com.zc1.h5secureupgrader;

public final class R {
    private R() {}

    public static final class drawable {
        public static int launch_background = 0x7f060006;

        private drawable() {}
    }


    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() {}
    }


    public static final class style {
        public static int LaunchTheme = 0x7f0c0000;
        public static int NormalTheme = 0x7f0c0001;

        private style() {}
    }


    public static final class xml {
        public static int update_file_paths = 0x7f0e0000;
        public static int usb_device_filter = 0x7f0e0001;

        private xml() {}
    }

}
