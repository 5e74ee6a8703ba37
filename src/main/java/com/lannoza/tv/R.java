package com.lannoza.tv;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }

    public static final class xml {
        private xml() {}
        public static int archivos = 2131492864;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 2130968576;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }
}
