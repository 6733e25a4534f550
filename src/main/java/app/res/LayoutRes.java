/*
 * Holds a fixed table of named int values as public static fields of one abstract class, so other
 * code reads a value by writing LayoutRes followed by the field name, with no lookup call and no
 * instance. The class runs no code beyond assigning these values when it is initialized, so reads
 * need no call order. Values rise strictly in declaration order, which is also the alphabetical
 * order of the names, and every value here is smaller than every value in StringRes, so the two
 * tables never share a number.
 */
package app.res;

/**
 * Being abstract, it cannot be created with new on its own; every member is static, so callers go
 * through the class name and never need an object.
 */
public abstract class LayoutRes {
	/**
	 * Lowest value in this table, 2131492892. Each later field is larger, mostly by exactly 1, as
	 * with activity_brand_footer_gallery at 2131492893 and activity_brand_footer_gallery_item at
	 * 2131492894. The 149 fields span 199 integers up to the last one, leaving 50 numbers with no
	 * field.
	 */
	public static int activity_brand = 2131492892;
	public static int activity_brand_footer_gallery = 2131492893;
	public static int activity_brand_footer_gallery_item = 2131492894;
	public static int activity_brand_header_banner = 2131492895;
	public static int activity_brand_list_item = 2131492896;
	public static int activity_brand_map = 2131492897;
	public static int activity_brand_map_list_item = 2131492898;
	public static int activity_brand_photo = 2131492899;
	public static int activity_cardreader = 2131492900;
	public static int activity_change_password = 2131492901;
	public static int activity_checkin_detail = 2131492902;
	public static int activity_checkin_detail_basic_item = 2131492903;
	public static int activity_checkin_detail_detail_item = 2131492904;
	public static int activity_checkin_detail_detail_item_with_where = 2131492905;
	public static int activity_checkin_detail_header = 2131492906;
	public static int activity_event_webview = 2131492907;
	public static int activity_fb_main = 2131492908;
	public static int activity_find_id_ask_phone_number = 2131492909;
	public static int activity_find_id_complete = 2131492910;
	public static int activity_find_id_confirm_sms = 2131492911;
	public static int activity_find_password_ask_phone_number = 2131492912;
	public static int activity_find_password_change_password = 2131492913;
	public static int activity_find_password_complete = 2131492914;
	public static int activity_find_password_confirm_sms = 2131492915;
	public static int activity_history_popup_dialog = 2131492916;
	public static int activity_history_popup_dialog_footer = 2131492917;
	public static int activity_history_popup_dialog_list_item = 2131492918;
	/**
	 * The activity_homepage entries run without gaps from 2131492919 here to
	 * activity_homepage_touching at 2131492941, so each of these 23 names takes the next integer
	 * after its predecessor.
	 */
	public static int activity_homepage = 2131492919;
	public static int activity_homepage_header_banner = 2131492920;
	public static int activity_homepage_header_bbs = 2131492921;
	public static int activity_homepage_header_coupon = 2131492922;
	public static int activity_homepage_header_downcoupon = 2131492923;
	public static int activity_homepage_header_downcoupon_item = 2131492924;
	public static int activity_homepage_header_event = 2131492925;
	public static int activity_homepage_header_introduce = 2131492926;
	public static int activity_homepage_header_introduce_event_item = 2131492927;
	public static int activity_homepage_header_introduce_touching = 2131492928;
	public static int activity_homepage_header_movie = 2131492929;
	public static int activity_homepage_header_my_coupon = 2131492930;
	public static int activity_homepage_header_my_coupon_coupon_item = 2131492931;
	public static int activity_homepage_header_photo = 2131492932;
	public static int activity_homepage_header_prepay = 2131492933;
	public static int activity_homepage_header_staff_touching = 2131492934;
	public static int activity_homepage_header_survey = 2131492935;
	public static int activity_homepage_list_item = 2131492936;
	public static int activity_homepage_photo = 2131492937;
	public static int activity_homepage_photo_gallery_item = 2131492938;
	public static int activity_homepage_rate = 2131492939;
	public static int activity_homepage_reply = 2131492940;
	public static int activity_homepage_touching = 2131492941;
	public static int activity_info_footer = 2131492942;
	public static int activity_kakaolink = 2131492943;
	public static int activity_lead_social_login = 2131492944;
	public static int activity_login_dialog = 2131492945;
	public static int activity_main = 2131492946;
	public static int activity_map = 2131492947;
	public static int activity_merge_account_auth = 2131492948;
	public static int activity_notice_popup_dialog = 2131492949;
	public static int activity_notification_dialog = 2131492950;
	public static int activity_popfile_popup_dialog = 2131492951;
	public static int activity_popup_coupon = 2131492952;
	public static int activity_popup_coupon_cond_item = 2131492953;
	public static int activity_popup_event = 2131492954;
	public static int activity_popup_message = 2131492955;
	public static int activity_popup_mile = 2131492956;
	public static int activity_popup_touchingmoney = 2131492957;
	public static int activity_popup_touchingmoney_coupon_list_item = 2131492958;
	public static int activity_profile = 2131492959;
	public static int activity_register = 2131492960;
	public static int activity_setting_archived_milecards_list_item = 2131492961;
	public static int activity_setting_rfcards = 2131492962;
	public static int activity_setting_rfcards_list_item = 2131492963;
	public static int activity_share_popup_dialog = 2131492964;
	public static int activity_share_popup_dialog_list_item = 2131492965;
	public static int activity_shop_sort_dialog = 2131492966;
	public static int activity_shop_sort_dialog_item = 2131492967;
	public static int activity_signout = 2131492968;
	public static int activity_signout_check_password = 2131492969;
	public static int activity_storylink = 2131492970;
	public static int activity_survey = 2131492971;
	/**
	 * The step from activity_survey at 2131492971 to this field at 2131492973 is 2, so 2131492972
	 * has no name here; this is the first of five places where consecutive fields differ by more
	 * than 1.
	 */
	public static int activity_touching_guide = 2131492973;
	public static int activity_touchingmoney_card_detail = 2131492974;
	public static int activity_touchingmoney_coupons_list = 2131492975;
	public static int activity_touchingmoney_history_detail = 2131492976;
	public static int activity_touchingmoney_history_detail_list_item = 2131492977;
	public static int activity_touchingmoney_pay_complete = 2131492978;
	public static int activity_touchingmoney_policy_detail = 2131492979;
	public static int activity_touchingmoney_product_detail = 2131492980;
	public static int activity_touchingmoney_shop_detail = 2131492981;
	public static int activity_touchingmoney_shop_detail_header = 2131492982;
	public static int activity_touchingmoney_shops_list = 2131492983;
	public static int activity_touchingmoney_shops_list_header = 2131492984;
	public static int activity_touchingmoney_webview = 2131492985;
	public static int activity_two_button_dialog = 2131492986;
	public static int activity_verify_phone_number_first = 2131492987;
	public static int activity_verify_phone_number_second = 2131492988;
	public static int activity_webview = 2131492989;
	public static int alliancepoint_history_footerview = 2131492990;
	public static int alliancepoint_history_list_item = 2131492991;
	/**
	 * Jumps from 2131492991 on the line before to 2131493014, so the 22 numbers 2131492992 through
	 * 2131493013 carry no field, the widest break except the one before ptm_header.
	 */
	public static int dialog_alliancepoint = 2131493014;
	public static int dialog_badge_all = 2131493015;
	public static int fragment_brand_banner_page = 2131493016;
	public static int fragment_cards = 2131493017;
	public static int fragment_cards_footer = 2131493018;
	public static int fragment_cards_list_item = 2131493019;
	public static int fragment_checkin_calendar = 2131493020;
	public static int fragment_checkin_calendar_day_item = 2131493021;
	public static int fragment_coupon = 2131493022;
	public static int fragment_coupon_footer = 2131493023;
	public static int fragment_coupon_list_item = 2131493024;
	/**
	 * Like every field in this class, this one is static but not final, so it is not a
	 * compile-time constant: each read fetches the current value at run time, it cannot serve as a
	 * case label in a switch, and any code may assign a new number that every later reader in the
	 * same class loader then sees. Without synchronization, such a write on one thread has no
	 * guaranteed visibility on another.
	 */
	public static int fragment_dashboard = 2131493025;
	public static int fragment_dashboard_order_list_item = 2131493026;
	public static int fragment_dialog_birthday = 2131493027;
	public static int fragment_dialog_card_rename = 2131493028;
	public static int fragment_dialog_email = 2131493029;
	public static int fragment_dialog_gender = 2131493030;
	public static int fragment_dialog_name = 2131493031;
	public static int fragment_dialog_policy_confirm = 2131493032;
	public static int fragment_dialog_text_body = 2131493033;
	public static int fragment_dialog_verify_phone_number = 2131493034;
	public static int fragment_downcoupon = 2131493035;
	public static int fragment_downcoupon_footer = 2131493036;
	public static int fragment_downcoupon_header_label = 2131493037;
	public static int fragment_downcoupon_header_popular = 2131493038;
	public static int fragment_downcoupon_list_item = 2131493039;
	public static int fragment_event = 2131493040;
	public static int fragment_event_list_item = 2131493041;
	public static int fragment_fb_login = 2131493042;
	public static int fragment_info = 2131493043;
	public static int fragment_info_list_item = 2131493044;
	public static int fragment_main_banner_page = 2131493045;
	public static int fragment_photo_slide_page = 2131493046;
	public static int fragment_setting = 2131493047;
	public static int fragment_setting_card_item = 2131493048;
	public static int fragment_shops = 2131493049;
	public static int fragment_shops_brand_item = 2131493050;
	public static int fragment_shops_footer = 2131493051;
	public static int fragment_shops_list_item = 2131493052;
	public static int fragment_touching_guide_login_page = 2131493053;
	public static int fragment_touching_guide_page = 2131493054;
	public static int fragment_touchingmoney = 2131493055;
	public static int fragment_touchingmoney_footer = 2131493056;
	public static int fragment_touchingmoney_header = 2131493057;
	public static int fragment_touchingmoney_list_item = 2131493058;
	/**
	 * Breaks the run again: fragment_touchingmoney_list_item above is 2131493058, so the 23
	 * numbers 2131493059 to 2131493081 lie between them with no field.
	 */
	public static int ptm_header = 2131493082;
	/**
	 * Sits 4 above ptm_header at 2131493082, leaving 2131493083 to 2131493085 unassigned, and 2
	 * below touchingmoney_coupon_list_item, leaving 2131493087 unassigned.
	 */
	public static int splash = 2131493086;
	public static int touchingmoney_coupon_list_item = 2131493088;
	public static int touchingmoney_products_list_item = 2131493089;
	/**
	 * Highest value here, 2131493090; it is below the lowest StringRes value, 2131623963, by
	 * 130873, so an int taken from either class can be placed in its own table by range alone.
	 */
	public static int touchingmoney_shops_list_item = 2131493090;
}
