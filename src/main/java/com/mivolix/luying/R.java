package com.mivolix.luying;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
        public static final int large=0x7f040002;
    }
    public static final class drawable {
        public static final int ly1=0x7f020000;
        public static final int mc1=0x7f020001;
        public static final int mc2=0x7f020002;
        public static final int mc3=0x7f020003;
        public static final int mc4=0x7f020004;
        public static final int mc48=0x7f020005;
        public static final int rec=0x7f020006;
        public static final int stop=0x7f020007;
        public static final int vumeter=0x7f020008;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f090008;
        public static final int LinearLayout3=0x7f09000e;
        public static final int LinearLayout4=0x7f090016;
        public static final int LinearLayout7=0x7f090005;
        public static final int LinearLayout8=0x7f090014;
        public static final int RelativeLayout1=0x7f090019;
        public static final int action_settings=0x7f090026;
        public static final int adview_ayout=0x7f090020;
        public static final int button1=0x7f090017;
        public static final int button2=0x7f090018;
        public static final int checkBox1=0x7f090015;
        public static final int editText1=0x7f09000d;
        public static final int editText2=0x7f090010;
        public static final int editText3=0x7f090013;
        public static final int editText4=0x7f09002b;
        public static final int editText5=0x7f09002c;
        public static final int imageButton1=0x7f09001d;
        public static final int imageView1=0x7f09001c;
        public static final int imageView2=0x7f090023;
        public static final int item2=0x7f090029;
        public static final int item3=0x7f090027;
        public static final int item4=0x7f09002a;
        public static final int item5=0x7f090028;
        public static final int itemView1=0x7f09001a;
        public static final int itemView2=0x7f09001b;
        public static final int linearLayout1=0x7f090011;
        public static final int linearLayout2=0x7f09000b;
        public static final int linearLayout5=0x7f090002;
        public static final int linearLayout6=0x7f090007;
        public static final int listView1=0x7f090001;
        public static final int progressBar1=0x7f09001e;
        public static final int spinner1=0x7f090004;
        public static final int textView1=0x7f090003;
        public static final int textView2=0x7f09000f;
        public static final int textView3=0x7f090000;
        public static final int textView4=0x7f09000c;
        public static final int textView5=0x7f090012;
        public static final int textView6=0x7f090009;
        public static final int textView7=0x7f090006;
        public static final int textView8=0x7f09000a;
        public static final int titleberView1=0x7f090021;
        public static final int titleberimageView1=0x7f090022;
        public static final int tittext1=0x7f090024;
        public static final int tittext2=0x7f090025;
        public static final int vUMeter1=0x7f09001f;
    }
    public static final class integer {
        public static final int maxBar=0x7f050000;
    }
    public static final class layout {
        public static final int activity_alarm_set=0x7f030000;
        public static final int activity_list=0x7f030001;
        public static final int activity_setings=0x7f030002;
        public static final int listview_item=0x7f030003;
        public static final int main=0x7f030004;
        public static final int titlebar=0x7f030005;
        public static final int titshow=0x7f030006;
    }
    public static final class menu {
        public static final int alarm_set=0x7f080000;
        public static final int list=0x7f080001;
        public static final int setings=0x7f080002;
        public static final int stop=0x7f080003;
        public static final int test=0x7f080004;
    }
    public static final class string {
        public static final int action_del=0x7f060008;
        public static final int action_list=0x7f060006;
        public static final int action_merge=0x7f06000a;
        public static final int action_play=0x7f060009;
        public static final int action_return=0x7f060005;
        public static final int action_settings=0x7f060004;
        public static final int activity_stop=0x7f060003;
        public static final int app_name=0x7f060002;
        public static final int hello_world=0x7f060001;
        public static final int menu_name=0x7f060007;
        public static final int title_activity_alarm_set=0x7f06000b;
        public static final int title_activity_test=0x7f060000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
