package com.welbelia.common;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class string {
        public static final int app_name=0x7f06002b;
    }
    public static final class layout {
        public static final int keyboard_input=0x7f030002;
        public static final int main=0x7f030004;
    }
    public static final class id {
        public static final int button1=0x7f080056;
        public static final int editText1=0x7f080055;
        public static final int linearLayout1=0x7f080053;
        public static final int rootViewGroup=0x7f08005c;
        public static final int textView1=0x7f080054;
    }
    public static final class drawable {
        public static final int icon=0x7f020047;
        public static final int loading_bg=0x7f02004a;
        public static final int loading_spinner=0x7f02004b;
        public static final int progress_indeterminate=0x7f020050;
    }
}
