package com.dorberio.knowhow.sdk;

public final class R {

    private R() {
    }

    public static final class string {

        public static final int the_close_btn = 2131492929;
        public static final int sophon_cny = 2131492926;
        public static final int sophon_prod = 2131492927;
        public static final int sophon_usd = 2131492928;
        public static final int xm_cny = 2131492934;
        public static final int xm_prod = 2131492935;
        public static final int xm_usd = 2131492936;

        private string() {}
    }


    public static final class anim {

        public static final int sheet_hide=2130771992;
        public static final int sheet_show=2130771993;

        private anim() {}
    }

    public static final class layout {

        public static final int dialog_widget = 2131361821;

        private layout() {}
    }

    public static final class id {

        public static final int webViewLayout = 2131165316;
        public static final int xsdk_webview = 2131165319;

        private id() {}
    }

    public static final class style {

        public static final int DialogTheme = 2131558563;

        public static final int activityAnimation=2131558751;

        private style() {}
    }

    public static final class drawable {
        public static final int close = 2131099736;
        public static final int  close_btn_bg=2131099737;
        public static final int  dialog_bg=2131099738;

        private drawable() {}
    }
}
