package dev.local.advancedenglish;

public final class R {
    public static final class drawable {
        public static final int app_brand = 0x7f010000;
        public static final int app_icon = 0x7f010001;
        public static final int launch_brand = 0x7f010002;
        public static final int launch_mark = 0x7f010003;
        public static final int launch_scene = 0x7f010004;
        public static final int launch_splash_icon = 0x7f010005;
    }

    public static final class string {
        public static final int alipay_standard_sdk_loading = 0x7f020000;
        public static final int alipay_standard_sdk_loading_go_auth = 0x7f020001;
        public static final int alipay_standard_sdk_loading_go_pay = 0x7f020002;
    }

    public static final class style {
        public static final int XzdLaunchTheme = 0x7f030000;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f040000;
    }
}
