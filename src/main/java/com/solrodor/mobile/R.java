package com.solrodor.mobile;

public final class R {

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_task_notification = 2131165299;
        public static int launch_background = 2131165300;

        private drawable() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131624005;
        public static int google_api_key = 2131624006;
        public static int google_app_id = 2131624007;
        public static int google_crash_reporting_api_key = 2131624008;
        public static int google_storage_bucket = 2131624009;
        public static int project_id = 2131624012;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131689634;
        public static int NormalTheme = 2131689635;

        private style() {
        }
    }

    private R() {
    }
}
