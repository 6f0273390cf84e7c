package com.ixrotra.actionmoments;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_app_logo_photo = 2131034194;
        public static int ic_launcher_background = 2131034201;
        public static int ic_launcher_foreground = 2131034202;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }

    public static final class color {
        private color() {}
        public static int launcher_icon_background = 2130903051;
    }

    public static final class xml {
        private xml() {}
        public static int locales_config = 2131689472;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131492888;
        public static int app_name_en = 2131492889;
        public static int app_description = 2131492887;
        public static int version_label = 2131493230;
        public static int toast_cached_video_cleared = 2131493218;
        public static int toast_reuse_last_analysis = 2131493225;
        public static int toast_waiting_original_download = 2131493227;
        public static int toast_using_local_cache = 2131493226;
        public static int toast_remote_analysis_failed = 2131493224;
        public static int toast_promoted_to_candidate = 2131493223;
        public static int toast_export_done = 2131493219;
        public static int toast_export_done_with_failures = 2131493220;
        public static int toast_export_unknown_error = 2131493221;
        public static int toast_launch_video_not_found = 2131493222;
        public static int toast_autostart_only_video_uri = 2131493217;

        public static int export_in_progress = 2131493110;
        public static int export_in_progress_count = 2131493111;

        public static int workspace_subtitle = 2131493232;

        public static int cd_loop_on = 2131493015;
        public static int cd_loop_off = 2131493014;
        public static int cd_sampling_preview = 2131493019;

        public static int export_error_no_track = 2131493104;
        public static int export_error_create_target_failed = 2131493098;
        public static int export_error_legacy_path_unavailable = 2131493101;

        public static int analysis_section_title = 2131492878;
        public static int candidate_section_title = 2131493012;

        public static int template_highlight = 2131493206;
        public static int template_motion = 2131493208;
        public static int template_person = 2131493213;
        public static int template_scene = 2131493215;
        public static int template_neutral = 2131493210;
        public static int template_highlight_desc = 2131493207;
        public static int template_motion_desc = 2131493209;
        public static int template_person_desc = 2131493214;
        public static int template_scene_desc = 2131493216;
        public static int template_neutral_desc = 2131493211;

        public static int cd_play_full = 2131493018;
        public static int cd_pause_full = 2131493017;
        public static int cd_muted = 2131493016;
        public static int cd_unmuted = 2131493021;

        public static int source_label_local = 2131493197;
        public static int source_local_video_vertical = 2131493199;
        public static int source_local_video_horizontal = 2131493198;

        public static int cd_camera_icon = 2131493013;
        public static int cd_toggle_language = 2131493020;

        public static int analysis_stage_idle = 2131492883;
        public static int analysis_stage_initializing = 2131492884;
        public static int analysis_stage_loading_video = 2131492885;
        public static int analysis_stage_analyzing = 2131492880;
        public static int analysis_stage_aborted = 2131492879;
        public static int analysis_stage_completed = 2131492881;
        public static int analysis_stage_completed_caching = 2131492882;
        public static int analysis_metric_checked = 2131492869;
        public static int analysis_metric_skipped = 2131492874;
        public static int analysis_metric_found = 2131492873;
        public static int analysis_metric_estimated = 2131492871;
        public static int analysis_metric_final = 2131492872;
        public static int analysis_metric_duration = 2131492870;
        public static int analysis_action_analyze = 2131492864;
        public static int analysis_action_stop = 2131492866;
        public static int analysis_action_done = 2131492865;
        public static int analysis_depth_fast = 2131492867;
        public static int analysis_depth_standard = 2131492868;
        public static int analysis_sampled_count = 2131492875;
        public static int analysis_sampled_in_progress = 2131492876;
        public static int analysis_sampled_zero = 2131492877;

        public static int source_label_camera = 2131493196;
        public static int source_camera_connectable_vertical = 2131493186;
        public static int source_camera_connectable_horizontal = 2131493185;
        public static int source_camera_connected_vertical = 2131493188;
        public static int source_camera_connected_horizontal = 2131493187;
        public static int source_camera_disconnected_vertical = 2131493190;
        public static int source_camera_disconnected_horizontal = 2131493189;

        public static int source_picker_title = 2131493200;

        public static int source_info_label_source = 2131493194;
        public static int source_info_label_duration = 2131493192;
        public static int source_info_label_size = 2131493193;
        public static int source_info_label_date = 2131493191;
        public static int source_info_label_speed = 2131493195;

        public static int camera_message_default = 2131492954;
        public static int camera_dialog_title = 2131492946;

        public static int camera_video_no_date = 2131493003;

        public static int camera_coord_hotspot_missing = 2131492942;
        public static int camera_coord_hotspot_waiting = 2131492943;
        public static int camera_coord_scanning = 2131492945;
        public static int camera_coord_fetching = 2131492941;
        public static int camera_loading_fetching_media = 2131492951;
        public static int camera_loading_reading_media = 2131492953;
        public static int camera_coord_ble_no_wifi = 2131492939;
        public static int camera_coord_connected_fetching = 2131492940;

        public static int camera_loading_connected = 2131492949;
        public static int camera_loading_connected_named = 2131492950;
        public static int camera_state_connected = 2131492999;
        public static int camera_state_connected_named = 2131493000;
        public static int camera_state_actionable = 2131492998;
        public static int camera_state_disconnected = 2131493001;
        public static int camera_state_visible = 2131493002;

        public static int camera_session_pwd_default_failed = 2131492987;
        public static int camera_session_pwd_failed = 2131492988;
        public static int camera_session_pwd_required = 2131492990;
        public static int camera_session_password_help = 2131492984;
        public static int camera_session_pwd_saved_failed = 2131492991;

        public static int camera_session_request_accepted = 2131492993;
        public static int camera_session_open_wifi_failed = 2131492983;
        public static int camera_session_requesting = 2131492994;
        public static int camera_session_requesting_n = 2131492995;
        public static int camera_session_temp_rejected = 2131492996;
        public static int camera_session_refresh_failed = 2131492992;
        public static int camera_session_temp_timeout = 2131492997;
        public static int camera_session_connect_failed = 2131492978;
        public static int camera_session_pwd_ble_failed = 2131492986;

        public static int camera_session_need_permissions = 2131492982;

        public static int camera_session_hotspot_starting = 2131492980;
        public static int camera_session_hotspot_missing = 2131492979;
        public static int camera_session_manual_instructions = 2131492981;
        public static int camera_session_pwd_prompt = 2131492989;
        public static int camera_session_password_line = 2131492985;

        public static int camera_service_gopro_need_wifi = 2131492970;
        public static int camera_service_gopro_read_failed = 2131492971;
        public static int camera_service_gopro_unsupported = 2131492972;
        public static int camera_service_need_wifi = 2131492973;
        public static int camera_service_no_recognizable = 2131492974;
        public static int camera_service_no_storage = 2131492975;
        public static int camera_service_no_videos = 2131492976;
        public static int camera_service_remote_prep_failed = 2131492977;

        public static int camera_checklist_step1 = 2131492936;
        public static int camera_checklist_step2 = 2131492937;
        public static int camera_checklist_step3 = 2131492938;

        public static int camera_wifi_label = 2131493009;
        public static int camera_wifi_pending = 2131493010;

        public static int camera_wifi_action_system = 2131493005;
        public static int camera_wifi_destination_panel = 2131493006;
        public static int camera_wifi_destination_settings = 2131493007;
        public static int camera_wifi_destination_system = 2131493008;

        public static int camera_scanning_with_count = 2131492969;
        public static int camera_loading_message = 2131492952;

        public static int camera_scanning = 2131492968;

        public static int camera_remote_analysis_fast = 2131492966;
        public static int camera_remote_analysis_standard = 2131492967;

        public static int camera_coord_keep_connected = 2131492944;

        public static int camera_action_collapse = 2131492932;
        public static int camera_action_other = 2131492933;
        public static int camera_action_remote_analyze = 2131492934;
        public static int camera_dismiss_later = 2131492947;
        public static int camera_no_direct_media = 2131492955;
        public static int camera_options_actionable = 2131492956;
        public static int camera_options_waiting = 2131492957;

        public static int camera_brand_fallback_label = 2131492935;
        public static int camera_fallback_message = 2131492948;
        public static int candidate_empty = 2131493011;

        public static int ble_no_wifi_name = 2131492924;
        public static int ble_insta360_failed = 2131492922;
        public static int ble_gopro_starting = 2131492921;
        public static int ble_insta360_reading = 2131492923;
        public static int ble_gopro_failed = 2131492920;

        public static int ble_error_gopro_cmd_request_char_missing = 2131492890;
        public static int ble_error_gopro_cmd_response_char_missing = 2131492891;
        public static int ble_error_gopro_cmd_response_subscribe_failed = 2131492892;
        public static int ble_error_gopro_connect_failed = 2131492893;
        public static int ble_error_gopro_descriptor_missing = 2131492894;
        public static int ble_error_gopro_descriptor_write_failed = 2131492895;
        public static int ble_error_gopro_disconnected = 2131492896;
        public static int ble_error_gopro_incomplete_wifi = 2131492897;
        public static int ble_error_gopro_not_found = 2131492898;
        public static int ble_error_gopro_notify_enable_failed = 2131492899;
        public static int ble_error_gopro_pwd_char_missing = 2131492900;
        public static int ble_error_gopro_pwd_read_failed = 2131492901;
        public static int ble_error_gopro_read_failed = 2131492902;
        public static int ble_error_gopro_scan_failed = 2131492903;
        public static int ble_error_gopro_service_discovery_failed = 2131492904;
        public static int ble_error_gopro_service_unavailable = 2131492905;
        public static int ble_error_gopro_ssid_char_missing = 2131492906;
        public static int ble_error_gopro_ssid_read_failed = 2131492907;
        public static int ble_error_gopro_wifi_start_failed = 2131492908;
        public static int ble_error_gopro_wifi_start_status = 2131492909;
        public static int ble_error_gopro_write_failed = 2131492910;
        public static int ble_error_insta360_connect_failed = 2131492911;
        public static int ble_error_insta360_disconnected = 2131492912;
        public static int ble_error_insta360_not_found = 2131492913;
        public static int ble_error_insta360_scan_failed = 2131492914;
        public static int ble_error_insta360_service_discovery_failed = 2131492915;
        public static int ble_error_insta360_service_unavailable = 2131492916;
        public static int ble_error_missing_permission_gopro = 2131492917;
        public static int ble_error_missing_permission_insta360 = 2131492918;
        public static int ble_error_no_bluetooth = 2131492919;

        public static int export_selected_action = 2131493112;

        public static int summary_selected_count = 2131493202;
        public static int summary_total_duration = 2131493203;

        public static int camera_pwd_hide = 2131492961;
        public static int camera_pwd_cancel = 2131492958;
        public static int camera_pwd_confirm = 2131492959;
        public static int camera_pwd_help = 2131492960;
        public static int camera_pwd_show = 2131492964;
        public static int camera_pwd_label = 2131492962;
        public static int camera_pwd_manual = 2131492963;
        public static int camera_pwd_title = 2131492965;

        public static int video_preview_empty = 2131493231;
        public static int near_miss_section_title = 2131493175;
        public static int near_miss_action_promote = 2131493172;
        public static int near_miss_collapse = 2131493173;
        public static int near_miss_expand = 2131493174;

        public static int camera_video_preview_placeholder = 2131493004;

        public static int export_error_invalid_range = 2131493100;
        public static int export_error_too_short = 2131493109;
        public static int export_error_no_samples = 2131493103;
        public static int export_error_no_video_track = 2131493106;
        public static int export_error_no_duration = 2131493102;
        public static int export_error_no_video_samples = 2131493105;
        public static int export_error_generic = 2131493099;
        public static int export_error_start_negative = 2131493107;
        public static int export_error_start_out_of_range = 2131493108;

        public static int sampling_frame_label = 2131493181;
        public static int sampling_mode_golden = 2131493182;
        public static int sampling_mode_uniform = 2131493183;

        public static int clip_count_format = 2131493022;
        public static int clip_count_zero = 2131493023;

        public static int clip_reason_stage_early = 2131493033;
        public static int clip_reason_stage_early_mid = 2131493034;
        public static int clip_reason_stage_mid = 2131493038;
        public static int clip_reason_stage_late_mid = 2131493037;
        public static int clip_reason_stage_late = 2131493036;
        public static int clip_reason_stage_fallback = 2131493035;
        public static int clip_reason_person_action = 2131493032;
        public static int clip_reason_motion_change = 2131493031;
        public static int clip_reason_camera_motion = 2131493027;
        public static int clip_reason_centroid_jump = 2131493028;
        public static int clip_reason_luma_jump = 2131493030;
        public static int clip_reason_audio_jump = 2131493025;
        public static int clip_reason_audio_sustain = 2131493026;
        public static int clip_reason_audio_breakout = 2131493024;
        public static int clip_reason_generic_motion = 2131493029;
        public static int clip_reason_unknown = 2131493039;

        public static int clip_template_bonus = 2131493040;

        public static int toast_promoted = 2131493233;
        public static int toast_remote_cache_failed = 2131493234;
        public static int prompt_section_title = 2131493235;
    }
}
