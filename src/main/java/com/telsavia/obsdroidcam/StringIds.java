/*
 * Maps 244 names to distinct int constants, so other code can refer to each number by name rather
 * than by a bare literal. Every field is a public static final int set from a literal, which makes
 * each one a compile-time constant. The Java compiler copies such constants into every class that
 * reads them, so a changed value here reaches a caller only after that caller is recompiled.
 * Fields appear in ASCII order of their names, and their values strictly increase in that same
 * order. The class has no methods and no mutable state.
 */
package com.telsavia.obsdroidcam;

/**
 * Declaring the class abstract blocks direct instantiation with new, while the constants stay
 * reachable as StringIds.name without any instance. Because all values are distinct compile-time
 * constants, any two of them can serve together as case labels in one switch without a
 * duplicate-label error.
 */
public abstract class StringIds {
    /**
     * This is the smallest value in the table. Each later field is strictly larger than the one
     * above it, so comparing two of these constants gives the same order as comparing their names.
     */
    public static final int about = 2131623936;
    public static final int activate = 2131623937;
    public static final int ad_consent_msg = 2131623938;
    public static final int ad_tier = 2131623939;
    public static final int adv_options = 2131623940;
    /**
     * This run, from af through af_s, is contiguous from 2131623941 to 2131623948, eight values
     * with no gap. For example, af_macro is af plus 5, which is 2131623946.
     */
    public static final int af = 2131623941;
    public static final int af_c = 2131623942;
    public static final int af_continuous_ios = 2131623943;
    public static final int af_continuous_video = 2131623944;
    public static final int af_infinity = 2131623945;
    public static final int af_macro = 2131623946;
    public static final int af_normal = 2131623947;
    public static final int af_s = 2131623948;
    public static final int allow_wifi_nsd = 2131623949;
    /**
     * The value 2131623950 belongs to no field, so adding 1 to a constant does not always give the
     * next field. For example, allow_wifi_nsd plus 1 is 2131623950, but annual, the next name,
     * holds 2131623951.
     */
    public static final int annual = 2131623951;
    public static final int anti_flicker = 2131623952;
    public static final int app_active = 2131623953;
    public static final int app_headline = 2131623954;
    public static final int app_name = 2131623955;
    public static final int app_port = 2131623956;
    public static final int app_reset = 2131623957;
    public static final int app_stopped = 2131623958;
    /**
     * The eleven values from 2131623959 through 2131623969 are absent between app_stopped and
     * are_u_sure. A loop stepping by 1 across this table would meet numbers that no field here
     * carries.
     */
    public static final int are_u_sure = 2131623970;
    public static final int audio = 2131623971;
    public static final int audio_agc = 2131623972;
    public static final int audio_agc_sum = 2131623973;
    public static final int audio_hz = 2131623974;
    public static final int audio_source = 2131623975;
    public static final int auto_dim = 2131623976;
    public static final int auto_focus = 2131623977;
    public static final int automatic = 2131623978;
    public static final int avc = 2131623979;
    public static final int awb = 2131623980;
    public static final int back = 2131623981;
    public static final int battery_optim = 2131623982;
    public static final int battery_optim_sum = 2131623983;
    public static final int bg_restarts = 2131623984;
    public static final int bg_restarts_sum = 2131623985;
    public static final int bg_stream = 2131623986;
    public static final int bg_stream_sum = 2131623987;
    public static final int bitrate_opt = 2131623988;
    public static final int block_detect = 2131623989;
    public static final int bth_sco_link = 2131623990;
    public static final int bug_report = 2131623991;
    public static final int bug_report_confirm = 2131623992;
    /**
     * This field is named by a single letter and holds 2131623993, one above bug_report_confirm
     * and one below camera, inside an unbroken run.
     */
    public static final int c = 2131623993;
    public static final int camera = 2131623994;
    public static final int camera2_api = 2131623995;
    public static final int camera2_sum = 2131623996;
    public static final int camera_api_probe = 2131623997;
    public static final int camera_info = 2131623998;
    public static final int camera_probe_sum = 2131623999;
    public static final int cancel = 2131624000;
    public static final int channels = 2131624001;
    public static final int client_outdated = 2131624002;
    public static final int close = 2131624003;
    /**
     * The eighteen values from 2131624004 through 2131624021 are absent between close and
     * confirm_stop, which is the widest gap in the table.
     */
    public static final int confirm_stop = 2131624022;
    public static final int conn_stop = 2131624023;
    public static final int connect_hint = 2131624024;
    public static final int contact = 2131624025;
    /**
     * 2131624026 is absent, so cycle_camera sits two above contact rather than one.
     */
    public static final int cycle_camera = 2131624027;
    public static final int cycle_zoom = 2131624028;
    public static final int dash = 2131624029;
    public static final int default_camera = 2131624030;
    public static final int default_lens = 2131624031;
    public static final int dim = 2131624032;
    public static final int dim_info = 2131624033;
    public static final int disable_ois_eis = 2131624034;
    public static final int disable_ois_eis_sum = 2131624035;
    public static final int disclaimer = 2131624036;
    public static final int double_tap_action = 2131624037;
    public static final int droidcam_busy = 2131624038;
    /**
     * The names with the e_ prefix form one contiguous run from 2131624039 to 2131624062,
     * twenty-four fields in all. Only inside this run does the offset from e_ad_request equal the
     * position: e_mic_capture is the eighteenth entry, and 2131624039 + 17 = 2131624056.
     */
    public static final int e_ad_request = 2131624039;
    public static final int e_audio_config = 2131624040;
    public static final int e_camera_config = 2131624041;
    public static final int e_camera_open = 2131624042;
    public static final int e_camera_size = 2131624043;
    public static final int e_camera_start = 2131624044;
    public static final int e_encoder_init = 2131624045;
    public static final int e_format_size = 2131624046;
    public static final int e_iap_failed = 2131624047;
    public static final int e_iap_response = 2131624048;
    public static final int e_iap_service = 2131624049;
    public static final int e_iap_start = 2131624050;
    public static final int e_insufficient_consent = 2131624051;
    public static final int e_ios_add_input = 2131624052;
    public static final int e_legacy_app = 2131624053;
    public static final int e_legacy_client = 2131624054;
    public static final int e_legacy_plugin = 2131624055;
    public static final int e_mic_capture = 2131624056;
    public static final int e_not_available = 2131624057;
    public static final int e_permission = 2131624058;
    public static final int e_perms = 2131624059;
    public static final int e_phone_settings = 2131624060;
    public static final int e_server_start = 2131624061;
    public static final int e_skip_frames = 2131624062;
    public static final int el = 2131624063;
    public static final int enable_dev_options = 2131624064;
    public static final int enable_usb_debugging = 2131624065;
    public static final int encoder_options = 2131624066;
    public static final int ev = 2131624067;
    public static final int exit = 2131624068;
    public static final int exposure_lock = 2131624069;
    public static final int exposure_value = 2131624070;
    /**
     * The values 2131624071 through 2131624073 are absent, so follow_me follows exposure_value
     * after a gap of three.
     */
    public static final int follow_me = 2131624074;
    public static final int fps = 2131624075;
    public static final int front = 2131624076;
    public static final int gcm_defaultSenderId = 2131624077;
    public static final int get_pro = 2131624078;
    public static final int get_pro_remote = 2131624079;
    public static final int get_started = 2131624080;
    public static final int google_api_key = 2131624081;
    public static final int google_app_id = 2131624082;
    public static final int google_crash_reporting_api_key = 2131624083;
    public static final int google_storage_bucket = 2131624084;
    public static final int hash = 2131624085;
    public static final int hd = 2131624086;
    public static final int hd_mode_hint = 2131624087;
    public static final int hd_reward = 2131624088;
    public static final int hd_unlocked = 2131624089;
    public static final int high = 2131624090;
    public static final int iframe_interval = 2131624091;
    public static final int iframe_summary = 2131624092;
    public static final int info = 2131624093;
    public static final int info_text_client = 2131624094;
    public static final int info_text_plugin = 2131624095;
    public static final int jpg = 2131624096;
    public static final int keep_active = 2131624097;
    public static final int keep_active_sum = 2131624098;
    public static final int led = 2131624099;
    public static final int license_warn_text = 2131624100;
    public static final int license_warn_title = 2131624101;
    public static final int load_advert = 2131624102;
    public static final int lock_input = 2131624103;
    public static final int lock_input_sum = 2131624104;
    public static final int low = 2131624105;
    public static final int lp_detect = 2131624106;
    public static final int m = 2131624107;
    public static final int manage_consent = 2131624108;
    public static final int manual = 2131624109;
    public static final int mf = 2131624110;
    public static final int microphone = 2131624111;
    public static final int min_fps_opt = 2131624112;
    public static final int min_fps_tar = 2131624113;
    public static final int mono = 2131624114;
    public static final int more_help = 2131624115;
    public static final int mute_sound = 2131624116;
    /**
     * The three values 2131624117 through 2131624119 are absent between mute_sound and need_help.
     */
    public static final int need_help = 2131624120;
    public static final int next_c = 2131624121;
    public static final int no = 2131624122;
    public static final int no_network = 2131624123;
    public static final int noise_reduction = 2131624124;
    public static final int normal = 2131624125;
    /**
     * The three values 2131624126 through 2131624128 are absent between normal and notifs.
     */
    public static final int notifs = 2131624129;
    public static final int notifs_desc = 2131624130;
    public static final int obs_camera = 2131624131;
    public static final int off = 2131624132;
    /**
     * The eight values 2131624133 through 2131624140 are absent between off and ok.
     */
    public static final int ok = 2131624141;
    public static final int on = 2131624142;
    public static final int one_time = 2131624143;
    public static final int open_settings = 2131624144;
    public static final int options_test = 2131624145;
    public static final int other = 2131624146;
    public static final int pc_webcam = 2131624147;
    public static final int permissions = 2131624148;
    public static final int perms_intro = 2131624149;
    public static final int phone_name = 2131624150;
    public static final int plugin_outdated = 2131624151;
    public static final int power_screen = 2131624152;
    public static final int privacy_options = 2131624153;
    /**
     * pro_feature_k equals 2131624154 + k for every k from 0 to 7, because the eight fields run
     * contiguously. For example, k = 5 gives 2131624159. This arithmetic holds only within this
     * run.
     */
    public static final int pro_feature_0 = 2131624154;
    public static final int pro_feature_1 = 2131624155;
    public static final int pro_feature_2 = 2131624156;
    public static final int pro_feature_3 = 2131624157;
    public static final int pro_feature_4 = 2131624158;
    public static final int pro_feature_5 = 2131624159;
    public static final int pro_feature_6 = 2131624160;
    public static final int pro_feature_7 = 2131624161;
    public static final int pro_headline = 2131624162;
    public static final int pro_payments = 2131624163;
    public static final int pro_payments_ios = 2131624164;
    public static final int project_id = 2131624165;
    public static final int quality_opt = 2131624166;
    public static final int rate_app = 2131624167;
    public static final int rate_prompt = 2131624168;
    public static final int re_start = 2131624169;
    public static final int remote_control = 2131624170;
    public static final int restore_fail_text = 2131624171;
    public static final int restore_fail_text_ios = 2131624172;
    public static final int restore_fail_title = 2131624173;
    public static final int restore_pro = 2131624174;
    /**
     * The seven values 2131624175 through 2131624181 are absent between restore_pro and
     * save_cam_params.
     */
    public static final int save_cam_params = 2131624182;
    public static final int save_cam_params_sum = 2131624183;
    public static final int scale_fill = 2131624184;
    public static final int scale_fit = 2131624185;
    public static final int screen_off_actions = 2131624186;
    public static final int screen_on = 2131624187;
    public static final int screen_on_sum = 2131624188;
    public static final int set_ringer = 2131624189;
    public static final int set_ringer_sum = 2131624190;
    public static final int settings = 2131624191;
    public static final int settings_wifi = 2131624192;
    public static final int show_battery = 2131624193;
    public static final int show_tally = 2131624194;
    public static final int source_voip = 2131624195;
    /**
     * 2131624196 is absent, so stereo is two above source_voip.
     */
    public static final int stereo = 2131624197;
    public static final int stop = 2131624198;
    public static final int supported_sizes = 2131624199;
    public static final int tar_fps_opt = 2131624200;
    public static final int terms_privacy = 2131624201;
    public static final int test_fail = 2131624202;
    public static final int test_pass = 2131624203;
    public static final int thanks_for_using = 2131624204;
    public static final int try_other_inputs = 2131624205;
    public static final int unlock_all = 2131624206;
    public static final int update = 2131624207;
    public static final int update_text = 2131624208;
    public static final int update_warn = 2131624209;
    public static final int upgrade_pro = 2131624210;
    public static final int usb_only = 2131624211;
    public static final int usb_setup = 2131624212;
    public static final int usb_setup_ok = 2131624213;
    public static final int v = 2131624214;
    public static final int verify = 2131624215;
    public static final int very_high = 2131624216;
    public static final int vf = 2131624217;
    public static final int video = 2131624218;
    public static final int video_inactive = 2131624219;
    public static final int video_inactive_sum = 2131624220;
    /**
     * 2131624221 is absent before wb. From wb_daylight through wb_twilight, the seven wb_ fields
     * run contiguously from 2131624223 to 2131624229, each one above the last.
     */
    public static final int wb = 2131624222;
    public static final int wb_daylight = 2131624223;
    public static final int wb_daylight_cloudy = 2131624224;
    public static final int wb_fluorescent = 2131624225;
    public static final int wb_fluorescent_warm = 2131624226;
    public static final int wb_incandescent = 2131624227;
    public static final int wb_shade = 2131624228;
    public static final int wb_twilight = 2131624229;
    public static final int wbl = 2131624230;
    public static final int welcome_to_app = 2131624231;
    public static final int whats_new = 2131624232;
    public static final int white_bal = 2131624233;
    public static final int white_bal_lock = 2131624234;
    public static final int yes = 2131624235;
    /**
     * This is the largest value. The table spans 301 values, from 2131623936 to 2131624236. 244
     * fields occupy them, and the 57 values left over are exactly the gaps noted above: 1 + 11 +
     * 18 + 1 + 3 + 3 + 3 + 8 + 7 + 1 + 1 = 57.
     */
    public static final int zoom_speed = 2131624236;
}
