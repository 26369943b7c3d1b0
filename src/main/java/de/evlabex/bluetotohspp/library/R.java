package de.evlabex.bluetotohspp.library;

public final class R {
    public static final class layout {
        public static final int device_list = 2130968626;

        public static final int device_name = 2130968627;
    }

    public static final class id {
        public static final int button_scan = 2131689616;

        public static final int list_devices = 2131689615;
    }

    public static final class dimen {
        public static final int bluetooth_spp_padding = 2131296275;

        public static final int bluetooth_spp_text_size = 2131296276;
    }
}
