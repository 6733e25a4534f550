/*
 * Maps 236 names to int values through public static fields of one abstract class, read directly
 * as StringRes followed by the field name with no method call or instance. Nothing runs beyond the
 * field initializers, so there is no state to set up and no call order to follow. As in LayoutRes,
 * values rise strictly in declaration order, which matches the character order of the names, and
 * the whole range lies above every LayoutRes value. Because every field is a plain int, a reader
 * gets only a number from this class, never text.
 */
package app.res;

/**
 * Abstract with only static members, so it is used through the class name and cannot be created by
 * new on its own; in code it shares only the package and the field pattern with LayoutRes.
 */
public abstract class StringRes {
    /**
     * Lowest value in the table, 2131623963. The six action_ fields fill 2131623963 to 2131623968
     * in pairs, each name followed at the next integer by its _default partner, for example
     * action_eating at 2131623963 and action_eating_default at 2131623964.
     */
    public static int action_eating = 2131623963;
    public static int action_eating_default = 2131623964;
    public static int action_location = 2131623965;
    public static int action_location_default = 2131623966;
    public static int action_people = 2131623967;
    public static int action_people_default = 2131623968;
    public static int address = 2131623969;
    public static int aiddescription = 2131623970;
    /**
     * aiddescription above is 2131623970, so 2131623971 has no field.
     */
    public static int announce = 2131623972;
    public static int apduservicedesc = 2131623973;
    public static int app_name = 2131623974;
    /**
     * app_name at 2131623974 is followed here by 2131623977, leaving 2131623975 and 2131623976
     * without a name.
     */
    public static int cancelled = 2131623977;
    public static int card_initial_update = 2131623978;
    public static int card_refreshing_text = 2131623979;
    public static int cardreader_complete = 2131623980;
    public static int cardreader_id = 2131623981;
    public static int cardreader_reading = 2131623982;
    public static int cardreader_rftype = 2131623983;
    public static int cardreader_scanning = 2131623984;
    public static int cardreader_techtype = 2131623985;
    public static int change_password_activity_btn_cancel = 2131623986;
    public static int change_password_activity_btn_change = 2131623987;
    public static int change_password_activity_current = 2131623988;
    public static int change_password_activity_new = 2131623989;
    public static int change_password_activity_new_confirm = 2131623990;
    public static int change_password_activity_title = 2131623991;
    public static int com_facebook_choose_friends = 2131623994;
    /**
     * Jumps from the previous field at 2131623994 to 2131624002, skipping the seven numbers
     * 2131623995 through 2131624001; fields sharing this name prefix are spaced unevenly, with
     * further gaps of two before 2131624006 and one before 2131624010.
     */
    public static int com_facebook_loginview_cancel_action = 2131624002;
    public static int com_facebook_loginview_log_in_button = 2131624003;
    public static int com_facebook_loginview_log_out_action = 2131624006;
    public static int com_facebook_loginview_log_out_button = 2131624007;
    public static int com_facebook_loginview_logged_in_as = 2131624008;
    public static int com_facebook_picker_done_button_text = 2131624010;
    /**
     * The widest break in the table: the field above holds 2131624010 and this one 2131624038, so
     * the 27 numbers 2131624011 to 2131624037 have no field.
     */
    public static int connection_error = 2131624038;
    public static int coupon_button_new = 2131624040;
    public static int coupon_button_urgent = 2131624041;
    public static int coupon_refreshing_text = 2131624042;
    public static int crash_dialog_comment_prompt = 2131624043;
    public static int crash_dialog_ok_toast = 2131624044;
    public static int crash_dialog_text = 2131624045;
    public static int crash_dialog_title = 2131624046;
    public static int crash_toast_text = 2131624047;
    /**
     * None of these fields is final, so readers do not copy the number into their own compiled
     * code; they read it from this class each time, which means a different number here reaches
     * every reader without recompiling them, and an assignment made at run time by any code is
     * seen by all later reads.
     */
    public static int default_value_edittext_preference = 2131624048;
    public static int default_value_list_preference = 2131624049;
    public static int default_web_client_id = 2131624050;
    public static int dialog_based_preferences = 2131624051;
    public static int dialog_title_edittext_preference = 2131624052;
    public static int dialog_title_list_preference = 2131624053;
    public static int email_dialog_text = 2131624054;
    public static int enable_gps = 2131624055;
    public static int enable_gps_dialog = 2131624056;
    public static int error = 2131624057;
    public static int error_authentication_reopen = 2131624058;
    public static int error_authentication_retry = 2131624059;
    public static int error_bad_request = 2131624060;
    public static int error_dialog_button_text = 2131624061;
    public static int error_dialog_default_text = 2131624062;
    public static int error_dialog_title = 2131624063;
    public static int error_permission = 2131624064;
    public static int error_server = 2131624065;
    public static int error_unknown = 2131624066;
    public static int example_preference_dependency = 2131624067;
    public static int exception = 2131624068;
    public static int facebook_app_id = 2131624071;
    public static int fb_login_btn_text = 2131624075;
    public static int find_id_title = 2131624077;
    public static int find_password_title = 2131624078;
    public static int firebase_database_url = 2131624079;
    public static int gcm_defaultSenderId = 2131624080;
    public static int gender_dialog_text = 2131624081;
    public static int get_started = 2131624082;
    /**
     * Like every field here it stores only an int, 2131624083, not the text its name suggests; the
     * same holds for neighbouring fields whose names end in _id, _key, _url or _bucket, so no key
     * or address text is kept in this class.
     */
    public static int google_api_key = 2131624083;
    public static int google_app_id = 2131624084;
    public static int google_crash_reporting_api_key = 2131624085;
    public static int google_map_api_key = 2131624086;
    public static int google_storage_bucket = 2131624087;
    public static int hello_user = 2131624088;
    /**
     * Starts the homepage_ run 2 above hello_user at 2131624088, leaving 2131624089 unassigned;
     * from here through homepage_url at 2131624118 the 29 fields use every integer in turn.
     */
    public static int homepage_address = 2131624090;
    public static int homepage_bbs = 2131624091;
    public static int homepage_bbs_rate = 2131624092;
    public static int homepage_button_call = 2131624093;
    public static int homepage_button_delete = 2131624094;
    public static int homepage_button_favorite = 2131624095;
    public static int homepage_button_history = 2131624096;
    public static int homepage_button_map = 2131624097;
    public static int homepage_button_url = 2131624098;
    public static int homepage_coupon = 2131624099;
    public static int homepage_coupon_history = 2131624100;
    public static int homepage_date_first = 2131624101;
    public static int homepage_date_last = 2131624102;
    public static int homepage_date_valid = 2131624103;
    public static int homepage_event = 2131624104;
    public static int homepage_event_dialog_title = 2131624105;
    public static int homepage_history = 2131624106;
    public static int homepage_introduce = 2131624107;
    public static int homepage_introduce_about = 2131624108;
    public static int homepage_introduce_faq = 2131624109;
    public static int homepage_introduce_homepage = 2131624110;
    public static int homepage_introduce_kakao = 2131624111;
    public static int homepage_movie = 2131624112;
    public static int homepage_my_coupon = 2131624113;
    public static int homepage_phonenumber = 2131624114;
    public static int homepage_photo = 2131624115;
    public static int homepage_rate_btn_complete = 2131624116;
    public static int homepage_rate_hint = 2131624117;
    public static int homepage_url = 2131624118;
    public static int howtouse_text1 = 2131624119;
    public static int howtouse_text2 = 2131624120;
    public static int info_refreshing_text = 2131624121;
    public static int inline_preferences = 2131624122;
    public static int kakaolink_btn_complete = 2131624123;
    public static int kakaolink_label_message = 2131624124;
    public static int kakaolink_label_preview = 2131624125;
    public static int kakaolink_title = 2131624126;
    public static int latlng = 2131624127;
    public static int launch_preferences = 2131624128;
    public static int login = 2131624129;
    public static int login_dialog_find_id = 2131624130;
    public static int login_dialog_find_password = 2131624131;
    public static int login_dialog_id = 2131624132;
    public static int login_dialog_login = 2131624133;
    public static int login_dialog_password = 2131624134;
    public static int login_dialog_password_confirm = 2131624135;
    public static int menu_abc = 2131624136;
    public static int menu_drawer_alliancepoint = 2131624137;
    public static int menu_drawer_card = 2131624138;
    public static int menu_drawer_coupon = 2131624139;
    public static int menu_drawer_downcoupon = 2131624140;
    public static int menu_drawer_event = 2131624141;
    public static int menu_drawer_home = 2131624142;
    public static int menu_drawer_info = 2131624143;
    public static int menu_drawer_prepay = 2131624144;
    public static int menu_drawer_setting = 2131624145;
    public static int menu_drawer_shop = 2131624146;
    public static int menu_expiry = 2131624147;
    public static int menu_ganada = 2131624148;
    public static int menu_recent = 2131624149;
    public static int menu_sort = 2131624150;
    public static int merge_initial_update = 2131624151;
    /**
     * Sits 3 above merge_initial_update at 2131624151, so 2131624152 and 2131624153 carry no
     * field.
     */
    public static int multiple_users_selected = 2131624154;
    public static int name_dialog_text = 2131624155;
    public static int no_friends_selected = 2131624156;
    public static int no_location_error = 2131624157;
    public static int no_place_selected = 2131624158;
    public static int not_support_gps = 2131624159;
    public static int not_support_network = 2131624160;
    public static int ok = 2131624161;
    /**
     * After ok at 2131624161 this field takes 2131624167, skipping the five numbers 2131624162 to
     * 2131624166.
     */
    public static int permission_not_granted = 2131624167;
    public static int photo_post = 2131624168;
    public static int pick_seattle_place = 2131624169;
    public static int popup_activity_coupon_condition = 2131624170;
    public static int popup_activity_coupon_title = 2131624171;
    public static int popup_activity_event_title = 2131624172;
    public static int popup_activity_message_title = 2131624173;
    public static int preference_attributes = 2131624174;
    public static int progress_dialog_text = 2131624175;
    public static int project_id = 2131624176;
    public static int qual_width = 2131624177;
    public static int result_dialog_button_text = 2131624178;
    public static int result_dialog_text = 2131624179;
    public static int result_dialog_title = 2131624180;
    /**
     * 2 above result_dialog_title at 2131624180, so 2131624181 has no field.
     */
    public static int select_meal = 2131624182;
    public static int select_picture = 2131624183;
    public static int setting_account = 2131624184;
    public static int setting_account_change_password = 2131624185;
    public static int setting_account_logout = 2131624186;
    public static int setting_account_signout = 2131624187;
    public static int setting_account_userid = 2131624188;
    public static int setting_card = 2131624189;
    public static int setting_change_photo = 2131624190;
    public static int setting_default = 2131624191;
    public static int setting_gender_female = 2131624192;
    public static int setting_gender_male = 2131624193;
    public static int setting_need_update = 2131624194;
    public static int setting_nfc_enable = 2131624195;
    public static int setting_profile = 2131624196;
    public static int setting_push_enable = 2131624197;
    public static int setting_type_manually = 2131624198;
    public static int settings = 2131624199;
    public static int shop_button_around = 2131624200;
    public static int shop_button_brand = 2131624201;
    public static int shop_button_new = 2131624202;
    public static int signout_activity_actionbar_title = 2131624203;
    public static int signout_activity_btn_cancel = 2131624204;
    public static int signout_activity_btn_signout = 2131624205;
    /**
     * The signout_activity_checkbox_ fields come in detail and title pairs for numbers 1 to 5,
     * while number 6 has only a title at 2131624216, so there is no checkbox_6_detail field.
     */
    public static int signout_activity_checkbox_1_detail = 2131624206;
    public static int signout_activity_checkbox_1_title = 2131624207;
    public static int signout_activity_checkbox_2_detail = 2131624208;
    public static int signout_activity_checkbox_2_title = 2131624209;
    public static int signout_activity_checkbox_3_detail = 2131624210;
    public static int signout_activity_checkbox_3_title = 2131624211;
    public static int signout_activity_checkbox_4_detail = 2131624212;
    public static int signout_activity_checkbox_4_title = 2131624213;
    public static int signout_activity_checkbox_5_detail = 2131624214;
    public static int signout_activity_checkbox_5_title = 2131624215;
    public static int signout_activity_checkbox_6_title = 2131624216;
    public static int signout_activity_confirm_checkbox = 2131624217;
    public static int signout_activity_detail = 2131624218;
    public static int signout_activity_reason = 2131624219;
    public static int signout_check_password_activity_btn_next = 2131624220;
    public static int signout_check_password_activity_guide = 2131624221;
    public static int single_user_selected = 2131624222;
    /**
     * 2 above single_user_selected at 2131624222, leaving 2131624223 without a field; from here to
     * the end every integer has one.
     */
    public static int status_update = 2131624224;
    public static int success = 2131624225;
    public static int successfully_posted_post = 2131624226;
    public static int summary_checkbox_preference = 2131624227;
    public static int summary_child_preference = 2131624228;
    public static int summary_edittext_preference = 2131624229;
    public static int summary_intent_preference = 2131624230;
    public static int summary_list_preference = 2131624231;
    public static int summary_my_preference = 2131624232;
    public static int summary_off_advanced_toggle_preference = 2131624233;
    public static int summary_on_advanced_toggle_preference = 2131624234;
    public static int summary_parent_preference = 2131624235;
    public static int title_advanced_toggle_preference = 2131624236;
    public static int title_checkbox_preference = 2131624237;
    public static int title_child_preference = 2131624238;
    public static int title_edittext_preference = 2131624239;
    public static int title_intent_preference = 2131624240;
    public static int title_list_preference = 2131624241;
    public static int title_my_preference = 2131624242;
    public static int title_parent_preference = 2131624243;
    public static int title_wifi = 2131624244;
    public static int title_wifi_settings = 2131624245;
    public static int two_users_selected = 2131624246;
    public static int unknown = 2131624247;
    public static int use_both_providers = 2131624248;
    public static int use_fine_provider = 2131624249;
    public static int verify_phone_number = 2131624250;
    public static int verify_phone_number_guide = 2131624251;
    public static int verify_phone_number_resend = 2131624252;
    public static int verify_phone_number_retry = 2131624253;
    public static int verify_phone_number_spam = 2131624254;
    public static int view_with_map = 2131624255;
    public static int xml_error = 2131624256;
    /**
     * Highest value here, 2131624257. From 2131623963 to this value the table spans 295 integers,
     * of which 236 carry a field, so 59 numbers in the range have no name.
     */
    public static int you_picked = 2131624257;
}
