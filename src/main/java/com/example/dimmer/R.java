package com.example.dimmer;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bkcolor=0x7f020007;
        public static final int c=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int ic_launcher2=0x7f020002;
        public static final int ic_launcher5=0x7f020003;
        public static final int lamp_close=0x7f020004;
        public static final int lamp_open=0x7f020005;
        public static final int lamp_set=0x7f020006;
    }
    public static final class id {
        public static final int Blue=0x7f07000f;
        public static final int Green=0x7f07000e;
        public static final int Red=0x7f07000d;
        public static final int Speed=0x7f070014;
        public static final int TextBlue=0x7f070008;
        public static final int TextGreen=0x7f070006;
        public static final int TextRed=0x7f070004;
        public static final int TextWhite1=0x7f07000a;
        public static final int TextWhite2=0x7f07000c;
        public static final int White1=0x7f070010;
        public static final int White2=0x7f070011;
        public static final int addNet=0x7f07001b;
        public static final int checkBox1=0x7f070001;
        public static final int dimmerView1=0x7f07001d;
        public static final int editText2=0x7f070018;
        public static final int editText3=0x7f07001a;
        public static final int fdLinearLayoutList=0x7f070021;
        public static final int fdLinearLayoutList2=0x7f070015;
        public static final int img=0x7f070000;
        public static final int linearLayout1=0x7f07001c;
        public static final int listView1=0x7f070020;
        public static final int menu_settings=0x7f070024;
        public static final int netWork=0x7f070023;
        public static final int seekBar1=0x7f070003;
        public static final int seekBar2=0x7f070005;
        public static final int seekBar3=0x7f070007;
        public static final int seekBar4=0x7f070009;
        public static final int seekBar5=0x7f07000b;
        public static final int seekBar6=0x7f070013;
        public static final int spinner1=0x7f070016;
        public static final int spinner2=0x7f07001f;
        public static final int textSpeed=0x7f070012;
        public static final int textView1=0x7f07001e;
        public static final int textView2=0x7f070022;
        public static final int textView4=0x7f070017;
        public static final int textView5=0x7f070019;
        public static final int title=0x7f070002;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_seekbar=0x7f030001;
        public static final int config=0x7f030002;
        public static final int dimmer_wheel=0x7f030003;
        public static final int lampslist=0x7f030004;
        public static final int router=0x7f030005;
    }
    public static final class menu {
        public static final int activity_main=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int menu_colorrod=0x7f040005;
        public static final int menu_colorwheel=0x7f040007;
        public static final int menu_config=0x7f04000a;
        public static final int menu_default=0x7f040008;
        public static final int menu_dhcpinfo=0x7f040009;
        public static final int menu_exit=0x7f040004;
        public static final int menu_router=0x7f040001;
        public static final int menu_select=0x7f040006;
        public static final int menu_settings=0x7f040002;
        public static final int title_activity_main=0x7f040003;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
    }
}
