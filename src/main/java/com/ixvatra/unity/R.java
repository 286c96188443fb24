package com.ixvatra.unity;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int app_banner=0x7f020000;
        public static int app_icon=0x7f020001;
    }
    public static final class layout {
        public static int activity_pay=0x7f030000;
        public static int activity_picasso=0x7f030001;
    }
    public static final class string {
        public static int app_name=0x7f040000;
        public static int title_activity_pay=0x7f040001;
        public static int hello_world=0x7f040002;
        public static int title_activity_picasso=0x7f040003;
    }
    public static final class style {
        /** Base application theme. */
        public static int AppBaseTheme=0x7f050000;
        /** Application theme. */
        public static int AppTheme=0x7f050001;
    }
}
