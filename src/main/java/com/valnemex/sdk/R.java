package com.valnemex.sdk;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background = 2131099677;
        public static int button_border = 2131099690;
        public static int button_click = 2131099691;
        public static int button_focus = 2131099692;
        public static int button_primary_normal = 2131099695;
        public static int button_primary_text_color = 2131099696;
        public static int button_secondary_normal = 2131099697;
        public static int button_secondary_text = 2131099698;
        public static int button_secondary_text_color = 2131099699;
        public static int button_text = 2131099700;
        public static int color_primary = 2131099710;
        public static int color_primary_high_alpha = 2131099711;
        public static int color_primary_low_alpha = 2131099712;
        public static int color_white_background = 2131099713;
        public static int hyperlink = 2131099783;
        public static int text = 2131100645;

        private color() {
        }
    }

    public static final class drawable {
        public static int bottom_sheet_background = 2131230846;
        public static int button_primary_background = 2131230858;
        public static int button_primary_click = 2131230859;
        public static int button_primary_focus = 2131230860;
        public static int button_primary_normal = 2131230861;
        public static int button_secondary_background = 2131230862;
        public static int button_secondary_click = 2131230863;
        public static int button_secondary_focus = 2131230864;
        public static int button_secondary_normal = 2131230865;
        public static int ic_notification_small = 2131231043;
        public static int logo = 2131231052;
        public static int scheme = 2131231137;

        private drawable() {
        }
    }

    public static final class font {
        public static int lato_bold = 2131296256;
        public static int lato_regular = 2131296257;
        public static int lato_semi_bold = 2131296258;
        public static int manrope = 2131296259;
        public static int manrope_bold = 2131296260;

        private font() {
        }
    }

    public static final class id {
        public static int buttons_linear_layout = 2131361985;
        public static int consent_button = 2131362030;
        public static int consent_description = 2131362031;
        public static int consent_disable = 2131362032;
        public static int consent_keep_running = 2131362033;
        public static int consent_title = 2131362034;
        public static int decline_button = 2131362054;
        public static int hg_logo = 2131362230;
        public static int privacy_policy_text = 2131362463;
        public static int root_layout = 2131362483;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_consent = 2131558430;

        private layout() {
        }
    }

    public static final class string {
        public static int consentAgree = 2132017218;
        public static int consentDescription = 2132017219;
        public static int consentDisableMessage = 2132017220;
        public static int consentDisagree = 2132017221;
        public static int consentKeepRunning = 2132017222;
        public static int consentTitle = 2132017223;
        public static int consentTos = 2132017224;

        private string() {
        }
    }
}
