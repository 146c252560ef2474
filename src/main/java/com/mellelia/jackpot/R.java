package com.mellelia.jackpot;

public final class R {

    public static final class attr {
        public static final int circleCrop = 2130772154;
        public static final int imageAspectRatio = 2130772153;
        public static final int imageAspectRatioAdjust = 2130772152;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837617;
    }

    public static final class id {
        public static final int adjust_height = 2131492893;
        public static final int adjust_width = 2131492894;
        public static final int none = 2131492878;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131558403;
    }

    public static final class string {
        public static final int bootup_stopped = 2131165251;
        public static final int common_google_play_services_enable_button = 2131165225;
        public static final int common_google_play_services_enable_text = 2131165226;
        public static final int common_google_play_services_enable_title = 2131165227;
        public static final int common_google_play_services_install_button = 2131165228;
        public static final int common_google_play_services_install_title = 2131165230;
        public static final int common_google_play_services_notification_ticker = 2131165231;
        public static final int common_google_play_services_unknown_issue = 2131165232;
        public static final int common_google_play_services_unsupported_text = 2131165233;
        public static final int common_google_play_services_update_button = 2131165234;
        public static final int common_google_play_services_update_text = 2131165235;
        public static final int common_google_play_services_update_title = 2131165236;
        public static final int common_google_play_services_updating_text = 2131165237;
        public static final int common_open_on_phone = 2131165239;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = {2130772152, 2130772153, 2130772154};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }
}
