package com.brarotra;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int colorBlack = 2131099743;

        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165266;
        public static final int activity_vertical_margin = 2131165267;
        public static final int marginBottom_10 = 2131165406;
        public static final int margin_16 = 2131165407;
        public static final int vk_share_dialog_padding = 2131165649;
        public static final int vk_share_dialog_padding_top = 2131165650;
        public static final int vk_share_dialog_view_padding = 2131165651;
        public static final int vk_share_link_top_margin = 2131165652;
        public static final int vk_share_send_text_size = 2131165653;
        public static final int vk_share_settings_button_min_height = 2131165654;
        public static final int vk_share_title_link_host_size = 2131165655;
        public static final int vk_share_title_link_title_size = 2131165656;
        public static final int vk_share_title_text_size = 2131165657;
        public static final int vk_share_top_button_padding_left = 2131165658;
        public static final int vk_share_top_button_padding_right = 2131165659;
        public static final int vk_share_top_image_margin = 2131165660;
        public static final int vk_share_top_line_margin = 2131165661;
        public static final int vk_share_top_panel_height = 2131165662;
        public static final int vk_share_top_title_margin = 2131165663;
        public static final int width_0 = 2131165664;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int app_icon = 2131230938;
        public static final int wao_notify_s = 2131231136;

        private drawable() {
        }
    }

    public static final class id {
        public static final int activity_my_vk = 2131361861;
        public static final int count = 2131362137;
        public static final int grid_view = 2131362212;
        public static final int leftBtn = 2131362247;
        public static final int rightBtn = 2131362367;
        public static final int title = 2131362473;

        private id() {
        }
    }

    public static final class integer {
        public static final int com_vk_sdk_AppId = 2131427335;
        public static final int google_play_services_version = 2131427340;

        private integer() {
        }
    }

    public static final class layout {
        public static final int activity_my_vk = 2131558428;
        public static final int image_chooser = 2131558529;

        private layout() {
        }
    }

    public static final class string {
        public static final int google_app_id = 2131886296;
        public static final int need_save_perm = 2131886357;
        public static final int no_perm = 2131886358;
        public static final int no_perm_img = 2131886359;
        public static final int perm_dlg_cancle = 2131886375;
        public static final int perm_dlg_ok = 2131886376;
        public static final int perm_tip = 2131886377;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131951658;
        public static final int ImagePicker = 2131951882;
        public static final int VKAlertDialog = 2131952180;
        public static final int VK_Transparent = 2131952179;

        private style() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 2132082692;

        private xml() {
        }
    }
}
