package tv.evs.Discovery;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int action_settings=0x7f080000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int arp_label=0x7f05000d;
        public static final int detect_ip_button_label=0x7f050009;
        public static final int detect_mac_button_label=0x7f05000b;
        public static final int detected_ip_label=0x7f05000a;
        public static final int detected_mac_label=0x7f05000c;
        public static final int discovery_title=0x7f050007;
        public static final int discovery_welcome=0x7f050003;
        public static final int gateway_title=0x7f050008;
        public static final int hello_world=0x7f050002;
        public static final int no_bound_service=0x7f050006;
        public static final int start_client=0x7f050004;
        public static final int stop_client=0x7f050005;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
