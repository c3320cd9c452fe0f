package com.norvira.AndroidLDialog;

public final class R {
    public static final class style {
        public static int Light=0x7f080000;
        public static int Dark=0x7f080001;
    }
    public static final class string {
        public static int app_name=0x7f060000;
    }
    public static final class layout {
        public static int dialog_custom=0x7f03002c;
        public static int dialog_custom_edittext=0x7f03002d;
        public static int dialog_follow_custom=0x7f030030;
        public static int dialog_list_custom=0x7f030031;
        public static int item_dialog_list=0x7f030048;
        public static int item_dialog_list_follow=0x7f030049;
    }
    public static final class id {
        public static int dialog_custom_alongside_buttons=0x7f0900a2;
        public static int dialog_custom_cancel=0x7f0900a3;
        public static int dialog_custom_cancel_stacked=0x7f0900a7;
        public static int dialog_custom_confirm=0x7f0900a4;
        public static int dialog_custom_confirm_stacked=0x7f0900a6;
        public static int dialog_custom_content=0x7f0900a1;
        public static int dialog_custom_stacked_buttons=0x7f0900a5;
        public static int dialog_custom_title=0x7f09009f;
        public static int dialog_list_custom_list=0x7f0900ad;
        public static int dialog_list_custom_title=0x7f0900ac;
        public static int item_dialog_list_image=0x7f0900ca;
        public static int item_dialog_list_item=0x7f0900c8;
        public static int linearLayout=0x7f090051;
        public static int rowItem=0x7f0900c9;
        public static int scrollView=0x7f0900a0;
    }
    public static final class drawable {
        public static int button_selector=0x7f020083;
    }
    public static final class color {
        public static int dim_lighter_gray=0x7f070003;
        public static int transparent=0x7f070002;
    }
}
