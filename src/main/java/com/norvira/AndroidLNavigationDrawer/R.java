package com.norvira.AndroidLNavigationDrawer;

public final class R {
    public static final class layout {
        public static int item_navigation=0x7f03004a;
    }
    public static final class string {
        public static int app_name=0x7f060000;
    }
    public static final class drawable{
        public static int ic_launcher=0x7f0200db;
    }
    public static final class id{
        public static int item_navigation_container = 0x7f0900cb;
        public static int item_navigation_img = 0x7f0900cc;
        public static int item_navigation_title = 0x7f0900cd;
    }
    public static final class color{
        public static int blue = 0x7f070001;
        public static int dark_grey = 0x7f070000;
    }
}
