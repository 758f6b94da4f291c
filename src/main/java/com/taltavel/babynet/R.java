package com.taltavel.babynet;

public final class R {

	public static final class color {
		public static final int blue = 0x7f050000;
		public static final int flag_blue = 0x7f050003;
		public static final int green = 0x7f050005;
		public static final int line_dark_green = 0x7f050007;
		public static final int light_white = 0x7f050001;
		public static final int line_purple = 0x7f050004;
		public static final int purple = 0x7f050002;
		public static final int toco_arae_press = 0x7f050008;
		public static final int toco_area_normal = 0x7f050009;
		public static final int tb_munion_item_force = 0x7f05000a;
		public static final int white = 0x7f050006;
	}

	public static final class attr {
	}

	public static final class id {
		public static final int ad_image = 0x7f0b0083;
		public static final int item_record_calen = 0x7f0b003e;
		public static final int item_record_time = 0x7f0b003d;
		public static final int item_record_week = 0x7f0b003c;
		public static final int item_record_state = 0x7f0b003f;
		public static final int back_title = 0x7f0b0000;
		public static final int btn_submit = 0x7f0b003b;
		public static final int et_contact_way = 0x7f0b003a;
		public static final int tv_contact_way = 0x7f0b0039;
		public static final int et_content_feedback = 0x7f0b0038;
		public static final int ftb_list_lv = 0x7f0b0036;
		public static final int ftb_tips_tv = 0x7f0b0037;
		public static final int ftb_path_tv = 0x7f0b0035;
		public static final int ftb_pre_btn = 0x7f0b0032;
		public static final int ftb_play_btn = 0x7f0b0033;
		public static final int ftb_next_btn = 0x7f0b0034;
		public static final int ftb_stop_btn = 0x7f0b0031;
		public static final int ftb_prog_sb = 0x7f0b0030;
		public static final int ftb_total_tv = 0x7f0b002f;
		public static final int ftb_curr_tv = 0x7f0b002e;
		public static final int ftb_name_tv = 0x7f0b002d;
		public static final int main_bbs_btn = 0x7f0b0049;
		public static final int login_input = 0x7f0b0040;
		public static final int more_back_btn = 0x7f0b0051;
		public static final int record_back_btn = 0x7f0b006e;
		public static final int record_bottom_ll = 0x7f0b0070;
		public static final int record_sound_tv = 0x7f0b0073;
		public static final int record_rate_tv = 0x7f0b0072;
		public static final int record_heart_rate_tv = 0x7f0b0071;
		public static final int record_signal_iv = 0x7f0b0075;
		public static final int record_heart_beat_iv = 0x7f0b0074;
		public static final int record_beat_times_tv = 0x7f0b0078;
		public static final int record_toco_tv = 0x7f0b0077;
		public static final int record_play_back = 0x7f0b0076;
		public static final int record_bottom_linear = 0x7f0b007b;
		public static final int record_title_rela = 0x7f0b006c;
		public static final int record_title_tv = 0x7f0b006d;
		public static final int record_upload_btn = 0x7f0b006f;
		public static final int record_clock_iv = 0x7f0b0079;
		public static final int record_timing_tv = 0x7f0b007a;
		public static final int record_contorl_btn = 0x7f0b007e;
		public static final int record_net = 0x7f0b004b;
		public static final int record_time_tv = 0x7f0b007c;
		
		public static final int frag_record_gv = 0x7f0b002b;
		public static final int record_self_erv = 0x7f0b007d;
		public static final int loading = 0x7f0b0087;
		public static final int main_content = 0x7f0b0050;
		public static final int main_listen_linear = 0x7f0b004d;
		public static final int main_record_linear = 0x7f0b004e;
		public static final int main_tab_linear = 0x7f0b004c;
		public static final int main_teach_baby_linear = 0x7f0b004f;
		public static final int main_title_rela = 0x7f0b0047;
		public static final int main_title_tv = 0x7f0b0048;
		public static final int ftb_play_rela = 0x7f0b002c;

		
		public static final int connect_bluetooth_ib = 0x7f0b0013;
		public static final int connect_text = 0x7f0b0012;
		public static final int cpw_content_area = 0x7f0b0007;
		public static final int cpw_title_tv = 0x7f0b0006;
		
		public static final int cpw_confirm_password_et = 0x7f0b000a;
		public static final int cpw_new_password_et = 0x7f0b0009;
		public static final int cpw_old_password_et = 0x7f0b0008;
		public static final int cpw_posi_btn = 0x7f0b000b;
		
		public static final int cpw_neg_btn = 0x7f0b000c;
		public static final int choice_dlg_bottom_ll = 0x7f0b000e;
		public static final int choice_dlg_content_tv = 0x7f0b0011;
		public static final int choice_dlg_nega_btn = 0x7f0b0010;
		public static final int choice_dlg_posi_btn = 0x7f0b000f;
		public static final int choice_dlg_title_tv = 0x7f0b000d;
		
		public static final int cnd_bottom_ll = 0x7f0b0002;
		public static final int cnd_content_et = 0x7f0b0005;
		public static final int cnd_nega_btn = 0x7f0b0004;
		public static final int cnd_posi_btn = 0x7f0b0003;
		public static final int cnd_title_tv = 0x7f0b0001;
		
		public static final int exit_dlg_bottom_ll = 0x7f0b0015;
		public static final int exit_dlg_nega_btn = 0x7f0b0017;
		public static final int exit_dlg_posi_btn = 0x7f0b0016;
		public static final int exit_dlg_title_tv = 0x7f0b0014;
		
		public static final int fl_beat_ib = 0x7f0b001d;
		public static final int fl_heart_beat_iv = 0x7f0b001b;
		public static final int fl_signal_iv = 0x7f0b001c;
		public static final int fl_heart_rate_tv = 0x7f0b0018;
		public static final int fl_sound_tv = 0x7f0b001a;
		public static final int fl_rate_tv = 0x7f0b0019;
		public static final int fl_beat_times_tv = 0x7f0b0023;
		public static final int fl_toco_tv_0 = 0x7f0b0021;
		public static final int fl_tocoreset_ib = 0x7f0b001e;
		public static final int fl_toco_area = 0x7f0b001f;
		public static final int fl_toco_tv = 0x7f0b0020;
		public static final int fl_toco_reset_tv = 0x7f0b0022;
		public static final int fl_bottom_linear = 0x7f0b0027;
		public static final int fl_clock_iv = 0x7f0b0024;
		public static final int fl_timing_tv = 0x7f0b0025;
		public static final int fl_contorl_btn = 0x7f0b002a;
		public static final int fl_battery = 0x7f0b0026;
		public static final int fl_self_ev = 0x7f0b0029;
		public static final int fl_time_tv = 0x7f0b0028;

		
		
		public static final int login_birth_ll = 0x7f0b0041;

		public static final int login_name_et = 0x7f0b0043;
		public static final int login_next_btn = 0x7f0b0044;
		public static final int login_service_tv = 0x7f0b0046;
		public static final int login_bottom_iv = 0x7f0b0045;
		public static final int login_uid_et = 0x7f0b0042;
		public static final int main_more_ib = 0x7f0b004a;

		public static final int more_com_tv = 0x7f0b0052;
		public static final int more_manual_tv = 0x7f0b0053;
		public static final int more_birth_tv = 0x7f0b0054;
		public static final int more_name_tv = 0x7f0b0055;
		public static final int more_feed_tv = 0x7f0b0056;
		public static final int more_check_tv = 0x7f0b0057;
		public static final int more_change_password_tv = 0x7f0b0058;
		public static final int more_system_tv = 0x7f0b0059;
		public static final int more_clear_btn = 0x7f0b005a;

		public static final int progressTitle = 0x7f0b005b;
		public static final int progressBar = 0x7f0b005c;

		public static final int query_dlg_title_tv = 0x7f0b005d;
		public static final int query_dlg_text = 0x7f0b005e;
		public static final int query_dlg_bottom_ll = 0x7f0b005f;
		public static final int query_dlg_posi_btn = 0x7f0b0060;
		public static final int query_dlg_nega_btn = 0x7f0b0061;

		public static final int radio_dlg_title_tv = 0x7f0b0062;
		public static final int radio_dlg_bottom_ll = 0x7f0b0063;
		public static final int radio_dlg_posi_btn = 0x7f0b0064;
		public static final int radio_dlg_nega_btn = 0x7f0b0065;
		public static final int radio_dlg_content_tv = 0x7f0b0066;

		public static final int radio_group = 0x7f0b0067;
		public static final int radio_btn_1 = 0x7f0b0068;
		public static final int radio_btn_2 = 0x7f0b0069;
		public static final int radio_btn_3 = 0x7f0b006a;
		public static final int radio_btn_4 = 0x7f0b006b;

		public static final int service_title = 0x7f0b007f;
		public static final int service_title_tv = 0x7f0b0080;
		public static final int service_bottom_iv = 0x7f0b0081;
		public static final int service_content_text = 0x7f0b0082;

		public static final int toast_tv = 0x7f0b0089;
		public static final int title_name = 0x7f0b0088;
		public static final int promoter_frame = 0x7f0b0084;
		public static final int umeng_update_id_check = 0x7f0b0096;
		public static final int umeng_update_content = 0x7f0b0095;
		public static final int umeng_update_wifi_indicator = 0x7f0b0093;
		public static final int progress_frame = 0x7f0b0085;
		public static final int umeng_update_frame = 0x7f0b0092;
		public static final int umeng_update_id_cancel = 0x7f0b0098;
		public static final int status_msg = 0x7f0b0086;
		public static final int umeng_update_id_close = 0x7f0b0094;
		public static final int umeng_update_id_ok = 0x7f0b0097;
		public static final int umeng_update_id_ignore = 0x7f0b0099;
		public static final int umeng_common_progress_text = 0x7f0b0090;
		public static final int umeng_common_icon_view = 0x7f0b008a;
		public static final int umeng_common_progress_bar = 0x7f0b0091;
		public static final int umeng_common_notification_controller = 0x7f0b008b;
		public static final int umeng_common_rich_notification_continue = 0x7f0b008c;
		public static final int umeng_common_title = 0x7f0b008f;
		public static final int umeng_common_rich_notification_cancel = 0x7f0b008d;
		public static final int umeng_common_notification = 0x7f0b008e;
	
	}

	public static final class layout {
		public static final int back_record = 0x7f030000;
		public static final int fragment_main = 0x7f030009;
		public static final int frag_listen = 0x7f030006;
		public static final int exit_dialog = 0x7f030005;
		public static final int item_recod = 0x7f03000b;
		public static final int frag_teach_baby = 0x7f030008;
		
		public static final int main = 0x7f03000d;
		public static final int connect = 0x7f030004;
		public static final int choice_dialog = 0x7f030003;
		public static final int change_password_dialog = 0x7f030002;
		public static final int change_name_dialog = 0x7f030001;
		public static final int login = 0x7f03000c;
		public static final int item_music = 0x7f03000a;
		public static final int frag_record = 0x7f030007;
		public static final int more = 0x7f03000e;
		
		public static final int radio_dialog = 0x7f030011;
		public static final int query_remain_dialog = 0x7f030010;
		public static final int record = 0x7f030012;
		public static final int service = 0x7f030013;
		public static final int my_prgdlg_layout = 0x7f03000f;
		public static final int tb_munion_aditem = 0x7f030014;
		public static final int tb_munion_adview = 0x7f030015;
		public static final int title = 0x7f030016;
		public static final int toast_view = 0x7f030017;
		public static final int umeng_common_download_notification = 0x7f030018;
		public static final int umeng_update_dialog = 0x7f030019;
	
	}

	public static final class anim {
		public static final int bluetooth_conn = 0x7f040000;
		public static final int progress_bar = 0x7f040001;
	}

	public static final class dimen {
		public static final int line_width = 0x7f060000;
		public static final int back_text_size = 0x7f060003;
		public static final int times_text_size = 0x7f060002;
		public static final int title_text_size = 0x7f060001;
		public static final int toco_text_size = 0x7f060004;
		public static final int time_text_size = 0x7f060005;
		public static final int dialog_width = 0x7f060006;
		public static final int dialog_height = 0x7f060007;
		public static final int progress_dlg_height = 0x7f060009;
		public static final int password_dlg_width = 0x7f06000a;
		public static final int activity_horizontal_margin = 0x7f06000c;
		public static final int password_dlg_height = 0x7f06000b;
		public static final int radio_dlg_height = 0x7f060008;
	}

	public static final class drawable {

		public static final int login_bg = 0x7f020044;
		public static final int bluetooth_17 = 0x7f020015;
		public static final int tab_normal = 0x7f020075;
		public static final int record_bg = 0x7f02006b;
		public static final int signal_0 = 0x7f02006f;
		public static final int mm_edit_normal = 0x7f020049;
		public static final int btn_style_normal = 0x7f020024;
		public static final int bluetooth_3 = 0x7f020018;
		public static final int bluetooth_2 = 0x7f020017;
		public static final int bluetooth_5 = 0x7f02001a;
		public static final int bluetooth_4 = 0x7f020019;
		public static final int battery1 = 0x7f020004;
		public static final int battery0 = 0x7f020003;
		public static final int ecg_bg = 0x7f020033;
		public static final int baby_beat = 0x7f020000;
		public static final int tab_press = 0x7f020076;
		public static final int bluetooth_9 = 0x7f02001e;
		public static final int bluetooth_8 = 0x7f02001d;
		public static final int bluetooth_7 = 0x7f02001c;
		public static final int bluetooth_6 = 0x7f02001b;
		public static final int bluetooth_18 = 0x7f020016;
		public static final int signal_2 = 0x7f020071;
		public static final int signal_1 = 0x7f020070;
		public static final int btn_toco = 0x7f020026;
		public static final int battery3 = 0x7f020006;
		public static final int battery2 = 0x7f020005;
		public static final int record = 0x7f02006a;
		public static final int ten_month_mark = 0x7f02007a;
		public static final int music = 0x7f02004c;
		public static final int bluetooth_16 = 0x7f020014;
		public static final int dialog_bg2 = 0x7f02002f;
		public static final int dialog_bg1 = 0x7f02002e;
		public static final int dialog_bg3 = 0x7f020030;
		public static final int dialog_bg7 = 0x7f020031;
		public static final int baby_beat_press = 0x7f020002;
		public static final int login_bottom = 0x7f020045;
		public static final int bluetooth_15 = 0x7f020013;
		public static final int ecg_run = 0x7f020036;
		public static final int bluetooth_12 = 0x7f020010;
		public static final int bluetooth_13 = 0x7f020011;
		public static final int bluetooth_10 = 0x7f02000e;
		public static final int bluetooth_11 = 0x7f02000f;
		public static final int fhr_toco_record_bg = 0x7f02003b;
		public static final int change_name = 0x7f02002a;
		public static final int mm_edit_focused = 0x7f020048;
		public static final int bluetooth = 0x7f02000b;
		public static final int bluetooth_14 = 0x7f020012;
		public static final int ecg_press = 0x7f020034;
		public static final int heart_beat_2 = 0x7f020040;
		public static final int heart_beat_1 = 0x7f02003f;
		public static final int file_ok = 0x7f02003e;
		public static final int file_net = 0x7f02003d;
		public static final int btn_bg_normal = 0x7f020022;
		public static final int ecg_run_default = 0x7f020037;
		public static final int baby_beat_normal = 0x7f020001;
		public static final int dialog_btn_bg = 0x7f020032;
		public static final int icon = 0x7f020041;
		public static final int more_bg = 0x7f02004b;
		public static final int play_seekbar = 0x7f020069;
		public static final int music_pre = 0x7f020059;
		public static final int bgk_content = 0x7f020009;
		public static final int btn_toco_press = 0x7f020028;
		public static final int bluetooth_press = 0x7f020020;
		public static final int music_sb_prog = 0x7f02005d;
		public static final int music_box = 0x7f02004d;
		public static final int music_sb_style = 0x7f02005e;
		public static final int music_pause = 0x7f020053;
		public static final int music_sb_bg = 0x7f02005c;
		public static final int music_play = 0x7f020056;
		public static final int music_stop = 0x7f020061;
		public static final int ecg_stop = 0x7f020038;
		public static final int next = 0x7f020066;
		public static final int tb_munion_icon = 0x7f020077;
		public static final int connect_bg = 0x7f02002c;
		public static final int service_bg = 0x7f02006c;
		public static final int fhr_toco_bg = 0x7f02003a;
		public static final int file_local = 0x7f02003c;
		public static final int clock = 0x7f02002b;
		public static final int music_pause_normal = 0x7f020054;
		public static final int my_feedback_button = 0x7f020064;
		public static final int bluetooth_0 = 0x7f02000c;
		public static final int btn_style_pressed = 0x7f020025;
		public static final int btn_bg_press = 0x7f020023;
		public static final int dialog_bg = 0x7f02002d;
		public static final int music_sb_thumb_default = 0x7f020060;
		public static final int line_text = 0x7f020042;
		public static final int beat_zd = 0x7f020008;
		public static final int music_pause_press = 0x7f020055;
		public static final int music_sb_thumb = 0x7f02005f;
		public static final int music_next_normal = 0x7f020050;
		public static final int share = 0x7f02006e;
		public static final int music_next_press = 0x7f020051;
		public static final int more = 0x7f02004a;
		public static final int music_stop_normal = 0x7f020062;
		public static final int music_stop_press = 0x7f020063;
		public static final int title_btn = 0x7f02007c;
	
		public static final int title = 0x7f02007b;
		public static final int listen = 0x7f020043;
		
		public static final int toco_reset_mark = 0x7f020081;
		
		public static final int btn_bg = 0x7f020021;
		
		public static final int setting_edit = 0x7f02006d;
		
		public static final int toast_bg = 0x7f02007f;

		public static final int battery4 = 0x7f020007;
		public static final int bkg_title = 0x7f02000a;
		public static final int bluetooth_1 = 0x7f02000d;
		public static final int bluetooth_normal = 0x7f02001f;
		public static final int btn_toco_normal = 0x7f020027;
		public static final int chang_name = 0x7f020029;
		public static final int ecg_record_bg = 0x7f020035;
		public static final int ecg_stop_default = 0x7f020039;
		public static final int login_input = 0x7f020046;
		public static final int login_title = 0x7f020047;
		public static final int music_list_bg = 0x7f02004e;
		public static final int music_next = 0x7f02004f;
		public static final int music_path = 0x7f020052;
		public static final int music_play_normal = 0x7f020057;
		public static final int music_play_press = 0x7f020058;
		public static final int music_pre_normal = 0x7f02005a;
		public static final int music_pre_press = 0x7f02005b;
		public static final int my_progress_bar = 0x7f020065;
		public static final int next_normal = 0x7f020067;
		public static final int next_press = 0x7f020068;
		public static final int signal_3 = 0x7f020072;
		public static final int sound = 0x7f020073;
		public static final int tab = 0x7f020074;
		public static final int tb_munion_item_selector = 0x7f020078;
		public static final int teach_baby = 0x7f020079;
		public static final int title_btn_normal = 0x7f02007d;
		public static final int title_btn_press = 0x7f02007e;
		public static final int toco_arae_bg = 0x7f020080;
	
		public static final int umeng_common_gradient_green = 0x7f020082;
		public static final int umeng_common_gradient_orange = 0x7f020083;
		public static final int umeng_common_gradient_red = 0x7f020084;
		public static final int umeng_update_btn_check_off_focused_holo_light = 0x7f020085;
		public static final int umeng_update_btn_check_off_holo_light = 0x7f020086;
		public static final int umeng_update_btn_check_off_pressed_holo_light = 0x7f020087;
		public static final int umeng_update_btn_check_on_focused_holo_light = 0x7f020088;
		public static final int umeng_update_btn_check_on_holo_light = 0x7f020089;
		public static final int umeng_update_btn_check_on_pressed_holo_light = 0x7f02008a;
		public static final int umeng_update_button_cancel_bg_focused = 0x7f02008b;
		public static final int umeng_update_button_cancel_bg_normal = 0x7f02008c;
		public static final int umeng_update_button_cancel_bg_selector = 0x7f02008d;
		public static final int umeng_update_button_cancel_bg_tap = 0x7f02008e;
		public static final int umeng_update_button_check_selector = 0x7f02008f;
		public static final int umeng_update_button_close_bg_selector = 0x7f020090;
		public static final int umeng_update_button_ok_bg_focused = 0x7f020091;
		public static final int umeng_update_button_ok_bg_normal = 0x7f020092;
		public static final int umeng_update_button_ok_bg_selector = 0x7f020093;
		public static final int umeng_update_button_ok_bg_tap = 0x7f020094;
		public static final int umeng_update_close_bg_normal = 0x7f020095;
		public static final int umeng_update_close_bg_tap = 0x7f020096;
		public static final int umeng_update_dialog_bg = 0x7f020097;
		public static final int umeng_update_title_bg = 0x7f020098;
		public static final int umeng_update_wifi_disable = 0x7f020099;


	}

	public static final class string {
		public static final int mail_subject = 0x7f08006e;
		public static final int music = 0x7f080003;
		public static final int data = 0x7f080002;
		public static final int io_exception = 0x7f080055;
		public static final int password_wrong = 0x7f080057;
		public static final int input_birth = 0x7f08000d;
		public static final int internet_invalid = 0x7f08006f;
		public static final int regist = 0x7f080010;
		public static final int exception_exit = 0x7f080028;
		public static final int baby_beat = 0x7f080029;
		public static final int listen_not_start = 0x7f080027;
		public static final int bt_paired = 0x7f08001b;
		public static final int connect_info1 = 0x7f080016;
		public static final int positive = 0x7f08004c;
		public static final int connect_unsupport_bt = 0x7f080014;
		public static final int back = 0x7f080020;
		public static final int bt_pairing = 0x7f08001a;
		public static final int play_back = 0x7f08002f;
		public static final int negative = 0x7f08004d;
		public static final int paraments_Missing = 0x7f080059;
		public static final int app_name = 0x7f080000;
		public static final int new_password = 0x7f080049;
		public static final int is_delete_one = 0x7f08001c;
		public static final int record = 0x7f080024;
		public static final int example_record = 0x7f08004e;
		public static final int service_content1 = 0x7f080064;
		public static final int check_update = 0x7f08003c;
		public static final int prompt = 0x7f080040;
		public static final int baby_toco = 0x7f08002a;
		public static final int help = 0x7f080065;
		public static final int activityTitle = 0x7f080031;
		public static final int baby_rate = 0x7f08002b;
		public static final int com_web = 0x7f080039;
		public static final int no_birth = 0x7f080012;
		public static final int is_delete_all = 0x7f080047;
		public static final int feed_back = 0x7f08003b;
		public static final int talk = 0x7f080036;
		public static final int connect_info2 = 0x7f080017;
		public static final int day = 0x7f08001e;
		public static final int change_fail = 0x7f080042;
		public static final int input_password = 0x7f080008;
		public static final int listen = 0x7f080023;
		public static final int sd_mount = 0x7f08002e;
		public static final int has_update = 0x7f080046;
		public static final int submit_error = 0x7f08005a;
		public static final int week = 0x7f08001d;
		public static final int change_name = 0x7f080041;
		public static final int next = 0x7f08000f;
		public static final int time_zero = 0x7f08002d;
		public static final int service = 0x7f080011;
		public static final int no_name = 0x7f080013;
		public static final int discover_finished = 0x7f080018;
		public static final int no_update = 0x7f080045;
		public static final int file_exist = 0x7f08005d;
		public static final int net_err = 0x7f080054;
		public static final int confirm_new_password = 0x7f08004a;
		public static final int password = 0x7f080007;
		public static final int example_title = 0x7f08004f;
		public static final int change_password = 0x7f08003d;
		public static final int image = 0x7f080004;
		public static final int upload_already = 0x7f080022;
		public static final int is_change_birth = 0x7f080044;
		public static final int discover_no_device = 0x7f080019;
		public static final int input_name = 0x7f08000e;
		public static final int account_wrong = 0x7f080058;
		
		public static final int share = 0x7f080030;
		public static final int wrong_password = 0x7f08004b;
		
		public static final int data_none = 0x7f08002c;
		public static final int clear_data = 0x7f08003f;
		public static final int warning = 0x7f080043;
		public static final int connect_count_out = 0x7f080015;
		public static final int record_flush = 0x7f080038;
		public static final int upload_ok = 0x7f080056;
		public static final int old_password = 0x7f080048;
		public static final int query_remain_empty = 0x7f080053;
		public static final int account_exist = 0x7f08005b;
		public static final int send_failed = 0x7f08006d;
		public static final int please_input_feedback_content = 0x7f08006b;
		public static final int uploading = 0x7f080034;
		public static final int username = 0x7f08000c;
		public static final int exit_title = 0x7f080050;
		public static final int send_success = 0x7f08006c;
		public static final int birthday = 0x7f08000b;
		public static final int downloading = 0x7f080035;
		public static final int service_content = 0x7f080063;
		public static final int query_remain_number = 0x7f080052;
		public static final int contact_way_hint = 0x7f080069;
		
		public static final int advice_feedback_hint = 0x7f080067;
		public static final int contact_way = 0x7f080068;
		
		public static final int msgTitle = 0x7f080032;
		public static final int msgText = 0x7f080033;
		public static final int more = 0x7f080037;
		public static final int manual = 0x7f08003a;
		public static final int teach_baby = 0x7f080025;
		public static final int advice_feedback_title = 0x7f080066;
		
		public static final int file_empty = 0x7f08005c;
		public static final int system_setting = 0x7f08003e;
		public static final int updata_timeout = 0x7f080062;
		public static final int query_remain_title = 0x7f080051;
		public static final int updata_no_wifi = 0x7f080061;
		public static final int updata_no_new_version = 0x7f080060;
		public static final int updata_checking = 0x7f08005f;
		
		public static final int input_uid = 0x7f080006;
		public static final int no_pwd = 0x7f08000a;
		public static final int no_uid = 0x7f080009;
		public static final int tmb = 0x7f080001;
		public static final int use_id = 0x7f080005;
		public static final int fr_time = 0x7f08001f;
		public static final int upload = 0x7f080021;
		public static final int select_music = 0x7f080026;
		public static final int wave_file_protocol_violation = 0x7f08005e;
		public static final int submit = 0x7f08006a;
		public static final int tb_munion_tip_download_prefix = 0x7f080070;
		public static final int umeng_common_action_info_exist = 0x7f080071;
		public static final int umeng_common_info_interrupt = 0x7f080072;
		public static final int umeng_common_action_pause = 0x7f080073;
		public static final int umeng_common_action_continue = 0x7f080074;
		public static final int umeng_common_action_cancel = 0x7f080075;
		public static final int umeng_common_download_notification_prefix = 0x7f080076;
		public static final int umeng_common_pause_notification_prefix = 0x7f080077;
		public static final int umeng_common_start_download_notification = 0x7f080078;
		public static final int umeng_common_start_patch_notification = 0x7f080079;
		public static final int umeng_common_network_break_alert = 0x7f08007a;
		public static final int umeng_common_download_failed = 0x7f08007b;
		public static final int umeng_common_download_finish = 0x7f08007c;
		public static final int umeng_common_patch_finish = 0x7f08007d;
		public static final int umeng_common_silent_download_finish = 0x7f08007e;
		public static final int umeng_common_icon = 0x7f08007f;
		public static final int UMBreak_Network = 0x7f080080;
		public static final int UMUpdateTitle = 0x7f080081;
		public static final int UMNewVersion = 0x7f080082;
		public static final int UMUpdateContent = 0x7f080083;
		public static final int UMUpdateSize = 0x7f080084;
		public static final int UMTargetSize = 0x7f080085;
		public static final int UMGprsCondition = 0x7f080086;
		public static final int UMUpdateNow = 0x7f080087;
		public static final int UMAppUpdate = 0x7f080088;
		public static final int UMNotNow = 0x7f080089;
		public static final int UMIgnore = 0x7f08008a;
		public static final int UMToast_IsUpdating = 0x7f08008b;
		public static final int UMDialog_InstallAPK = 0x7f08008c;
		public static final int UMUpdateCheck = 0x7f08008d;
	}

	public static final class array {
		public static final int bt_searching = 0x7f090000;
		public static final int fr_month = 0x7f090002;
		public static final int toco_reset_array = 0x7f090001;
	}

	public static final class plurals {
		public static final int connect_times = 0x7f070000;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f0a0000;
		public static final int AppTheme = 0x7f0a0001;
		public static final int style_baby_beat = 0x7f0a0005;
		public static final int style_music_name = 0x7f0a0007;
		public static final int style_sound = 0x7f0a0006;
		public static final int style_text_1 = 0x7f0a0002;
		public static final int style_times = 0x7f0a0004;
		public static final int style_toco = 0x7f0a0003;
	}

}
