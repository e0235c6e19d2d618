package nextapp.websharing;

/** Automatically generated resource IDs. */
public final class R {

	/** Animation resource IDs. */
	public static final class anim {
		public static final int popup_menu_in=0x7f040000;
		public static final int popup_menu_out=0x7f040001;
		public static final int sharing_fail=0x7f040002;
	}
	
	/** Attribute resource IDs. */
	public static final class attr {
	}
	
	/** Color resource IDs. */
	public static final class color {
		public static final int control_button_fg=0x7f060000;
		public static final int description_prefix_fg=0x7f06000c;
		public static final int description_url_fg=0x7f06000b;
		public static final int diag_begin_end=0x7f060004;
		public static final int diag_begin_end_bg=0x7f060005;
		public static final int diag_fail=0x7f060003;
		public static final int diag_header=0x7f060006;
		public static final int diag_header_bg=0x7f060007;
		public static final int diag_ok=0x7f060002;
		public static final int diag_standard=0x7f060001;
		public static final int list_even_bg=0x7f06000e;
		public static final int list_odd_bg=0x7f06000d;
		public static final int list_subhead_bg=0x7f06000f;
		public static final int status_state_active=0x7f060008;
		public static final int status_state_failed=0x7f06000a;
		public static final int status_state_inactive=0x7f060009;
	}
	
	/** Drawable resource IDs. */
	public static final class drawable {
		public static final int control_button=0x7f020000;
		public static final int control_button_default=0x7f020001;
		public static final int control_button_highlight=0x7f020002;
		public static final int control_button_selection=0x7f020003;
		public static final int fade_top=0x7f020004;
		public static final int fill_bright_gray=0x7f020005;
		public static final int fill_url_active=0x7f020006;
		public static final int fill_url_active_above=0x7f020007;
		public static final int fill_url_active_below=0x7f020008;
		public static final int fill_url_error=0x7f020009;
		public static final int fill_url_error_above=0x7f02000a;
		public static final int fill_url_error_below=0x7f02000b;
		public static final int fill_url_inactive=0x7f02000c;
		public static final int fill_url_inactive_above=0x7f02000d;
		public static final int fill_url_inactive_below=0x7f02000e;
		public static final int icon=0x7f02000f;
		public static final int icon_about=0x7f020010;
		public static final int icon_arrow_down=0x7f020011;
		public static final int icon_arrow_left=0x7f020012;
		public static final int icon_arrow_up=0x7f020013;
		public static final int icon_diag=0x7f020014;
		public static final int icon_email=0x7f020015;
		public static final int icon_help=0x7f020016;
		public static final int icon_play=0x7f020017;
		public static final int icon_settings=0x7f020018;
		public static final int icon_stop=0x7f020019;
		public static final int item_background=0x7f02001a;
		public static final int item_lead_header_background=0x7f02001b;
		public static final int item_lead_subheader_background=0x7f02001c;
		public static final int lightbulb=0x7f02001d;
		public static final int moonlight=0x7f02001e;
		public static final int panel_background=0x7f02001f;
		public static final int sharing_active=0x7f020020;
		public static final int sharing_inactive=0x7f020021;
		public static final int title_icon_diag=0x7f020022;
		public static final int title_icon_email=0x7f020023;
	}
	
	/** Identifier resource IDs. */
	public static final class id {
		public static final int ContentContainer=0x7f0a000f;
		public static final int LinearLayout01=0x7f0a0012;
		public static final int LinearLayout02=0x7f0a000a;
		public static final int ScrollView01=0x7f0a0004;
		public static final int TextView01=0x7f0a0010;
		public static final int TitleContainer=0x7f0a0006;
		public static final int TitleImage=0x7f0a0002;
		public static final int TitleLayout=0x7f0a0001;
		public static final int TitleText=0x7f0a0003;
		public static final int about=0x7f0a0019;
		public static final int activity_title_image=0x7f0a0007;
		public static final int activity_title_text=0x7f0a0008;
		public static final int cancel=0x7f0a0015;
		public static final int content_container=0x7f0a0009;
		public static final int content_layout=0x7f0a0005;
		public static final int diagnostics=0x7f0a001a;
		public static final int email=0x7f0a0016;
		public static final int email_address=0x7f0a0011;
		public static final int email_check_guest=0x7f0a0014;
		public static final int email_check_owner=0x7f0a0013;
		public static final int help=0x7f0a0018;
		public static final int issue_field=0x7f0a000e;
		public static final int issue_prompt=0x7f0a000d;
		public static final int layout_root=0x7f0a000c;
		public static final int send=0x7f0a000b;
		public static final int settings=0x7f0a0017;
		public static final int title_container=0x7f0a0000;
	}
	
	/** XML layout resource IDs. */
	public static final class layout {
		public static final int about=0x7f030000;
		public static final int diagnostics=0x7f030001;
		public static final int diagnostics_email_dialog=0x7f030002;
		public static final int email=0x7f030003;
		public static final int help_contents=0x7f030004;
	}

	/** Menu resource IDs. */
	public static final class menu {
		public static final int options_menu=0x7f090000;
	}

	/** String resource IDs. */
	public static final class string {
		public static final int about=0x7f070008;
		public static final int app_name=0x7f070004;
		public static final int app_title=0x7f070005;
		public static final int cancel=0x7f070003;
		public static final int default_port=0x7f070034;
		public static final int diag=0x7f070007;
		public static final int diag_email_dialog_prompt=0x7f07009e;
		public static final int diag_email_header=0x7f07009c;
		public static final int diag_email_header_post_description=0x7f07009d;
		public static final int diag_email_subject=0x7f07009b;
		public static final int diag_result_fail_cellular=0x7f0700a1;
		public static final int diag_result_fail_gateway=0x7f07009f;
		public static final int diag_result_fail_internet=0x7f0700a0;
		public static final int diag_result_fail_server=0x7f0700a2;
		public static final int diag_result_ok=0x7f0700a3;
		public static final int diag_send=0x7f07009a;
		public static final int diag_title=0x7f070098;
		public static final int diag_title_complete=0x7f070099;
		public static final int dialog_about_go_to_site=0x7f070070;
		public static final int dialog_about_title=0x7f07006f;
		public static final int dialog_cellular_verify_message=0x7f07007a;
		public static final int dialog_cellular_verify_ok=0x7f07007b;
		public static final int dialog_cellular_verify_title=0x7f070079;
		public static final int dialog_confirm_stop_message=0x7f07007d;
		public static final int dialog_confirm_stop_message_active_transfers=0x7f07007e;
		public static final int dialog_confirm_stop_title=0x7f07007c;
		public static final int dialog_connectivity_monitor_disabled_message=0x7f07006e;
		public static final int dialog_connectivity_monitor_disabled_title=0x7f07006d;
		public static final int dialog_expired_message=0x7f070072;
		public static final int dialog_expired_title=0x7f070071;
		public static final int dialog_noaccess_message=0x7f070078;
		public static final int dialog_noaccess_title=0x7f070077;
		public static final int dialog_settings_while_active_message=0x7f070074;
		public static final int dialog_settings_while_active_title=0x7f070073;
		public static final int dialog_sharingnotpossible_message=0x7f070076;
		public static final int dialog_sharingnotpossible_title=0x7f070075;
		public static final int email=0x7f070031;
		public static final int email_check_guest=0x7f070090;
		public static final int email_check_owner=0x7f07008f;
		public static final int email_confirm_owner_message=0x7f070097;
		public static final int email_confirm_owner_title=0x7f070096;
		public static final int email_message_prompt_generic=0x7f070093;
		public static final int email_message_prompt_guest=0x7f070095;
		public static final int email_message_prompt_owner=0x7f070094;
		public static final int email_message_subject=0x7f070092;
		public static final int email_prompt_address=0x7f07008e;
		public static final int email_send=0x7f070091;
		public static final int email_title=0x7f07008d;
		public static final int empty=0x7f070000;
		public static final int help=0x7f070006;
		public static final int help_contents_prompt=0x7f070080;
		public static final int help_option_connectivity=0x7f070089;
		public static final int help_option_connectivity_desc=0x7f07008a;
		public static final int help_option_diagnostics=0x7f07008b;
		public static final int help_option_diagnostics_desc=0x7f07008c;
		public static final int help_option_quickstart=0x7f070083;
		public static final int help_option_quickstart_desc=0x7f070084;
		public static final int help_option_settings=0x7f070085;
		public static final int help_option_settings_desc=0x7f070086;
		public static final int help_option_troubleshooting=0x7f070087;
		public static final int help_option_troubleshooting_desc=0x7f070088;
		public static final int help_option_webdav=0x7f070081;
		public static final int help_option_webdav_desc=0x7f070082;
		public static final int help_title=0x7f07007f;
		public static final int menu_item_about=0x7f070027;
		public static final int menu_item_diagnostics=0x7f070028;
		public static final int menu_item_email=0x7f070029;
		public static final int menu_item_help=0x7f07002b;
		public static final int menu_item_menu_close=0x7f07002d;
		public static final int menu_item_menu_open=0x7f07002c;
		public static final int menu_item_settings=0x7f07002a;
		public static final int menu_item_start=0x7f07002e;
		public static final int menu_item_stop=0x7f07002f;
		public static final int network_indicator_receive=0x7f070010;
		public static final int network_indicator_transmit=0x7f070011;
		public static final int network_state_cellular_text=0x7f070013;
		public static final int network_state_disconnected_text=0x7f070014;
		public static final int network_state_usb_text=0x7f070015;
		public static final int network_state_wifi_text=0x7f070012;
		public static final int notification_sharing_active=0x7f070009;
		public static final int notification_sharing_failed=0x7f07000a;
		public static final int notification_sharing_network_interrupt=0x7f07000b;
		public static final int ok=0x7f070002;
		public static final int open_settings=0x7f0700a4;
		public static final int pref_category_advanced=0x7f070054;
		public static final int pref_category_guest=0x7f07003c;
		public static final int pref_category_guest_access=0x7f070043;
		public static final int pref_category_guest_update=0x7f07004c;
		public static final int pref_category_owner=0x7f070037;
		public static final int pref_category_personal=0x7f070051;
		public static final int pref_email_summary=0x7f070053;
		public static final int pref_email_title=0x7f070052;
		public static final int pref_guest_enabled_summary=0x7f07003e;
		public static final int pref_guest_enabled_title=0x7f07003d;
		public static final int pref_guest_password_summary=0x7f070040;
		public static final int pref_guest_password_title=0x7f07003f;
		public static final int pref_guest_priv_file_access_summary=0x7f070045;
		public static final int pref_guest_priv_file_access_title=0x7f070044;
		public static final int pref_guest_priv_file_update_summary=0x7f07004e;
		public static final int pref_guest_priv_file_update_title=0x7f07004d;
		public static final int pref_guest_priv_music_access_summary=0x7f070047;
		public static final int pref_guest_priv_music_access_title=0x7f070046;
		public static final int pref_guest_priv_music_update_summary=0x7f070050;
		public static final int pref_guest_priv_music_update_title=0x7f07004f;
		public static final int pref_guest_priv_photo_access_summary=0x7f070049;
		public static final int pref_guest_priv_photo_access_title=0x7f070048;
		public static final int pref_guest_priv_video_access_summary=0x7f07004b;
		public static final int pref_guest_priv_video_access_title=0x7f07004a;
		public static final int pref_guest_privileges_summary=0x7f070042;
		public static final int pref_guest_privileges_title=0x7f070041;
		public static final int pref_lite_not_available=0x7f070036;
		public static final int pref_lite_not_configurable=0x7f070035;
		public static final int pref_network_cellular_dialog_message=0x7f07006a;
		public static final int pref_network_cellular_dialog_title=0x7f070069;
		public static final int pref_network_cellular_summary=0x7f070060;
		public static final int pref_network_cellular_title=0x7f07005f;
		public static final int pref_network_connectivity_monitor_message=0x7f07006c;
		public static final int pref_network_connectivity_monitor_title=0x7f07006b;
		public static final int pref_network_port_summary=0x7f07005e;
		public static final int pref_network_port_title=0x7f07005d;
		public static final int pref_network_signatures_summary=0x7f070062;
		public static final int pref_network_signatures_title=0x7f070061;
		public static final int pref_network_summary=0x7f07005c;
		public static final int pref_network_title=0x7f07005b;
		public static final int pref_owner_enabled_summary=0x7f070039;
		public static final int pref_owner_enabled_title=0x7f070038;
		public static final int pref_owner_password_summary=0x7f07003b;
		public static final int pref_owner_password_title=0x7f07003a;
		public static final int pref_power_display_active_summary=0x7f07005a;
		public static final int pref_power_display_active_title=0x7f070059;
		public static final int pref_service_confirm_stop_summary=0x7f070066;
		public static final int pref_service_confirm_stop_title=0x7f070065;
		public static final int pref_service_priority_summary=0x7f070068;
		public static final int pref_service_priority_title=0x7f070067;
		public static final int pref_service_summary=0x7f070064;
		public static final int pref_service_title=0x7f070063;
		public static final int pref_webdav_dialog_message=0x7f070058;
		public static final int pref_webdav_dialog_title=0x7f070057;
		public static final int pref_webdav_enabled_summary=0x7f070056;
		public static final int pref_webdav_enabled_title=0x7f070055;
		public static final int quick_enable_guest=0x7f070033;
		public static final int quick_enable_owner=0x7f070032;
		public static final int settings=0x7f070030;
		public static final int status_access_guest_enabled_custom=0x7f070024;
		public static final int status_access_guest_enabled_generated=0x7f070026;
		public static final int status_access_owner_enabled_custom=0x7f070023;
		public static final int status_access_owner_enabled_generated=0x7f070025;
		public static final int status_control_ignore=0x7f070022;
		public static final int status_control_more_information=0x7f070021;
		public static final int status_control_retry=0x7f07001f;
		public static final int status_control_retry_in_progress=0x7f070020;
		public static final int status_description_active_prefix=0x7f07001b;
		public static final int status_description_active_suffix=0x7f07001c;
		public static final int status_description_connectivity_interrupted_prefix=0x7f070019;
		public static final int status_description_connectivity_interrupted_suffix=0x7f07001a;
		public static final int status_description_failed_prefix=0x7f07001d;
		public static final int status_description_failed_suffix=0x7f07001e;
		public static final int status_description_ready_prefix=0x7f070017;
		public static final int status_description_ready_suffix=0x7f070018;
		public static final int status_state_active_text=0x7f07000e;
		public static final int status_state_connectivity_interrupted_detail=0x7f070016;
		public static final int status_state_connectivity_interrupted_text=0x7f07000f;
		public static final int status_state_failed_text=0x7f07000c;
		public static final int status_state_inactive_text=0x7f07000d;
		public static final int support_email=0x7f070001;
	}

	/** Style resource IDs. */
	public static final class style {
		public static final int animation_popup_menu=0x7f080000;
	}

	/** XML resource IDs. */
	public static final class xml {
		public static final int preferences=0x7f050000;
	}
}
