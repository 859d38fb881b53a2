package com.sybenex.authenticator;

/**
 * The resource ids that the screens read under these names, equal to those of R.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class ViewIds {
        private ViewIds() {
        }

        public static final int area_agreement_all = R.id.area_agreement_all;
        public static final int area_agreement_each_1 = R.id.area_agreement_each_1;
        public static final int area_agreement_each_3 = R.id.area_agreement_each_3;
        public static final int btn_add_account = R.id.btn_add_account;
        public static final int btn_close = R.id.btn_close;
        public static final int btn_confirm = R.id.btn_confirm;
        public static final int btn_game = R.id.btn_game;
        public static final int btn_next = R.id.btn_next;
        public static final int btn_privacy = R.id.btn_privacy;
        public static final int chk_agreement_all = R.id.chk_agreement_all;
        public static final int chk_agreement_each_1 = R.id.chk_agreement_each_1;
        public static final int chk_agreement_each_3 = R.id.chk_agreement_each_3;
        public static final int container = R.id.container;
        public static final int layout_registration_complete_appleid = R.id.layout_registration_complete_appleid;
        public static final int layout_registration_complete_facebook = R.id.layout_registration_complete_facebook;
        public static final int layout_registration_complete_google = R.id.layout_registration_complete_google;
        public static final int layout_registration_complete_plaync = R.id.layout_registration_complete_plaync;
        public static final int layout_top_bar = R.id.layout_top_bar;
        public static final int list_history = R.id.list_history;
        public static final int txt_account_current = R.id.txt_account_current;
        public static final int txt_history_none = R.id.txt_history_none;
        public static final int txt_registration_complete_external_name_appleid = R.id.txt_registration_complete_external_name_appleid;
        public static final int txt_registration_complete_external_name_facebook = R.id.txt_registration_complete_external_name_facebook;
        public static final int txt_registration_complete_external_name_google = R.id.txt_registration_complete_external_name_google;
        public static final int txt_registration_complete_name = R.id.txt_registration_complete_name;
        public static final int txt_registration_complete_type = R.id.txt_registration_complete_type;
        public static final int txt_title = R.id.txt_title;
        public static final int txt_top_bar_title = R.id.txt_top_bar_title;
        public static final int view_account_select = R.id.view_account_select;
        public static final int webview = R.id.webview;
    }

    public static final class StyleableResources {
        private StyleableResources() {
        }

        public static final int[] CustomRadioButton = R.styleable.CustomRadioButton;
        public static final int[] CustomRadioGroup = R.styleable.CustomRadioGroup;
    }
}
