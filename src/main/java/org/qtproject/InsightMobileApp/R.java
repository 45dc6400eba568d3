package org.qtproject.InsightMobileApp;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int bundled_libs = 0x7f010000;
        public static final int load_local_libs = 0x7f010001;
        public static final int qt_libs = 0x7f010002;
        public static final int qt_sources = 0x7f010003;

        private array() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020001;
        public static final int ic_launcher_background = 0x7f020002;
        public static final int ic_launcher_foreground = 0x7f020003;
        public static final int ic_launcher_round = 0x7f020004;
        public static final int splash = 0x7f020005;

        private drawable() {
        }
    }

    public static final class layout {
        public static final int splash = 0x7f030000;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
        public static final int ic_launcher_round = 0x7f040001;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int fatal_error_msg = 0x7f050000;
        public static final int ministro_needed_msg = 0x7f050001;
        public static final int ministro_not_found_msg = 0x7f050002;
        public static final int unsupported_android_version = 0x7f050003;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;

        private style() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 0x7f070000;

        private xml() {
        }
    }
}
