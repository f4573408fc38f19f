package com.aldanor.widererp;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165322;
        public static int ic_settings = 2131165331;
        public static int ic_status_indicator = 2131165332;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_add_kitchen_printer = 2131230808;
        public static int btn_clear_cache = 2131230809;
        public static int btn_clear_queue = 2131230810;
        public static int btn_delete_job = 2131230811;
        public static int btn_edit_kitchen = 2131230812;
        public static int btn_remove_kitchen = 2131230813;
        public static int btn_retry = 2131230814;
        public static int btn_safe_render = 2131230815;
        public static int btn_save_erp_url = 2131230816;
        public static int btn_save_template = 2131230817;
        public static int btn_scan_devices = 2131230818;
        public static int btn_template_settings = 2131230819;
        public static int btn_test_a4 = 2131230820;
        public static int btn_test_bill = 2131230821;
        public static int btn_test_both = 2131230822;
        public static int btn_test_kot = 2131230823;
        public static int btn_test_print = 2131230824;
        public static int btn_view_queue = 2131230825;
        public static int cb_auto_back = 2131230828;
        public static int cb_auto_cut = 2131230829;
        public static int cb_dialog_bold = 2131230830;
        public static int cb_dialog_visible = 2131230831;
        public static int cb_open_drawer = 2131230832;
        public static int cb_visible = 2131230833;
        public static int et_erp_url = 2131230899;
        public static int fab_pending_prints = 2131230903;
        public static int fab_settings = 2131230904;
        public static int img_logo = 2131230939;
        public static int img_status = 2131230940;
        public static int kitchen_printers_container = 2131230950;
        public static int layout_cart_summary = 2131230953;
        public static int layout_error = 2131230954;
        public static int layout_test_panel = 2131230955;
        public static int loadingView = 2131230964;
        public static int print_frame = 2131231058;
        public static int progress_bar = 2131231059;
        public static int rb_big = 2131231064;
        public static int rb_center = 2131231065;
        public static int rb_font_condensed = 2131231066;
        public static int rb_font_normal = 2131231067;
        public static int rb_left = 2131231068;
        public static int rb_normal = 2131231069;
        public static int rb_right = 2131231070;
        public static int rb_tall = 2131231071;
        public static int rb_wide = 2131231072;
        public static int recycler_devices = 2131231074;
        public static int recycler_fields = 2131231075;
        public static int recycler_queue = 2131231076;
        public static int rg_alignment = 2131231078;
        public static int rg_font_type = 2131231079;
        public static int rg_size = 2131231080;
        public static int spinner_connection_type = 2131231137;
        public static int spinner_paper_size = 2131231138;
        public static int spinner_printer_role = 2131231139;
        public static int swipe = 2131231159;
        public static int tv_cart_total = 2131231206;
        public static int tv_connected_device = 2131231207;
        public static int tv_device_info = 2131231208;
        public static int tv_device_name = 2131231209;
        public static int tv_dialog_title = 2131231210;
        public static int tv_empty = 2131231211;
        public static int tv_field_desc = 2131231212;
        public static int tv_field_label = 2131231213;
        public static int tv_job_snippet = 2131231214;
        public static int tv_job_time = 2131231215;
        public static int tv_job_type = 2131231216;
        public static int tv_kitchen_name = 2131231217;
        public static int tv_kitchen_status = 2131231218;
        public static int tv_message = 2131231219;
        public static int tv_title = 2131231220;
        public static int tv_welcome = 2131231221;
        public static int webview = 2131231234;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_print_queue = 2131427357;
        public static int activity_printer_settings = 2131427358;
        public static int activity_template_settings = 2131427359;
        public static int dialog_field_edit = 2131427376;
        public static int item_field_config = 2131427377;
        public static int item_kitchen_printer = 2131427378;
        public static int item_print_job = 2131427379;
        public static int item_printer_device = 2131427380;
        public static int presentation_customer = 2131427438;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class style {
        public static int ScannerDialogTheme = 2131820879;

        private style() {
        }
    }

    public static final class xml {
        public static int provider_paths = 2131951616;

        private xml() {
        }
    }
}
