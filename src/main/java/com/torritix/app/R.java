package com.torritix.app;

public final class R {
    private R() {}
    public static final class id {
        private id() {}
        public static int root=2131296602, toolbar=2131296700, swipe=2131296664, web=2131296727,
            progress=2131296589, offline=2131296554, offlineImg=2131296556, offlineEmoji=2131296555,
            retry=2131296596, chatFab=2131296356, socialFab=2131296639, nav=2131296538, bottomNav=2131296345,
            drawer=2131296403,
            adTop = 2131296323, adBottom = 2131296324,
            splashIcon=2131296642, splashName=2131296643, splashTag=2131296644, maintenance=2131296479,
            content=2131296369;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main=2131492892, activity_splash=2131492893;
    }
    public static final class string {
        private string() {}
        public static int offline_title=2131755176, offline_text=2131755175, app_name=2131755036,
            retry=2131755182;
    }
    public static final class drawable {
        private drawable() {}
        public static int splash_icon=2131230953, splash_bg=2131230952,
            ic_link = 2131230868, ic_back = 2131230857, ic_chat = 2131230864, ic_menu = 2131230872,
            ic_notify=2131230877;
    }
    public static final class color {
        private color() {}
        public static int w2d_splash=2131100427, w2d_accent=2131100422, w2d_icon_bg=2131100423,
            w2d_primary_dark=2131100426, w2d_primary=2131100425, w2d_on_primary=2131100424;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=2131623936, ic_launcher_round=2131623938,
            ic_launcher_foreground=2131623937;
    }
    public static final class xml {
        private xml() {}
        public static int w2d_files = 2131951616;
    }
    public static final class style {
        private style() {}
        public static int Theme_W2D = 2131821172, Theme_W2D_Splash = 2131821173;
    }
}
