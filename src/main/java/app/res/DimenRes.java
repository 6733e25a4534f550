/*
 * Publishes named int constants for dimensions as non-final static fields, sectioned by the screen
 * named in each line comment, with general padding sizes at the end. Declaration order groups the
 * fields by screen, while the values rise in the alphabetical order of the field names across the
 * whole class, from actionbar_padding_left at 2131165265 to touchingmoney_shop_photo_size at
 * 2131165536. No two fields share a value.
 */
package app.res;

public abstract class DimenRes {
	/**
	 * The three action bar values are consecutive, 2131165265 to 2131165267, in declared order.
	 */
	public static int actionbar_padding_left = 2131165265;
	public static int actionbar_title_padding_left = 2131165266;
	public static int actionbar_title_padding_left_no_icon = 2131165267;
	
	/**
	 * brand_list_item sorts before brandpage, so 2131165268 lies just below the BrandPage values
	 * 2131165269 and 2131165270.
	 */
	public static int brand_list_item_padding_top = 2131165268;
	
	public static int btn_small_padding_side = 2131165273;
	public static int btn_small_padding_vertical = 2131165274;
	
	/**
	 * Card values run from 2131165275 to 2131165283 by name, so card_height (2131165277) and
	 * card_hompage_margin (2131165278) are declared late but sit in the middle.
	 */
	public static int card_badge_margin = 2131165275;
	public static int card_header_height = 2131165276;
	public static int card_shadow_padding = 2131165279;
	public static int card_timeline_icon_margin_top = 2131165280;
	public static int card_timeline_width = 2131165281;
	public static int card_total_height = 2131165282;
	public static int card_hompage_margin = 2131165278;
	public static int card_height = 2131165277;
	public static int card_width = 2131165283;
	
	
	// BrandPage
	public static int brandpage_membership_info_padding = 2131165270;
	/**
	 * The chevron padding is declared second yet is lower, 2131165269 against 2131165270, because
	 * its name sorts first.
	 */
	public static int brandpage_membership_info_chevron_padding = 2131165269;
	
	// CheckinDetail
	public static int checkin_detail_icon_event_padding_bottom = 2131165287;
	/**
	 * Seven checkin values span 2131165287 to 2131165293; text_padding_left takes the top value,
	 * although padding_bottom and padding_top are declared after it.
	 */
	public static int checkin_detail_list_item_height = 2131165288;
	public static int checkin_detail_list_item_height_with_where = 2131165289;
	public static int checkin_detail_list_item_label_padding_left = 2131165290;
	public static int checkin_detail_list_item_text_padding_left = 2131165293;
	public static int checkin_detail_list_item_padding_bottom = 2131165291;
	public static int checkin_detail_list_item_padding_top = 2131165292;
	
	// Coupon
	public static int coupon_full_download_button_width = 2131165317;
	public static int coupon_list_date_padding_bottom = 2131165318;
	public static int coupon_list_download_button_width = 2131165319;
	public static int coupon_list_margin_bottom = 2131165320;
	public static int coupon_list_margin_left = 2131165321;
	public static int coupon_list_margin_right = 2131165322;
	public static int coupon_list_margin_top = 2131165323;
	public static int coupon_list_photo_padding_left = 2131165324;
	public static int coupon_list_photo_padding_top = 2131165325;
	public static int coupon_list_photo_size = 2131165326;
	
	// Dashboard
	public static int dashboard_box_padding = 2131165327;
	/**
	 * Dashboard values span 2131165327 to 2131165336: the downcoupon pair, declared last, holds
	 * 2131165331 and 2131165332, and order_width is above order_height.
	 */
	public static int dashboard_box_padding_marginal = 2131165328;
	public static int dashboard_card_height = 2131165329;
	public static int dashboard_card_width = 2131165330;
	public static int dashboard_order_width = 2131165336;
	public static int dashboard_order_height = 2131165335;
	public static int dashboard_label_padding_in = 2131165333;
	public static int dashboard_label_padding_out = 2131165334;
	public static int dashboard_downcoupon_padding = 2131165331;
	public static int dashboard_downcoupon_padding_inside = 2131165332;
	
	// DownCoupon
	public static int downcoupon_height = 2131165384;
	/**
	 * button_height (2131165383) sorts before height (2131165384), so the value order here differs
	 * from the declared order.
	 */
	public static int downcoupon_button_height = 2131165383;
	public static int downcoupon_line_padding = 2131165386;
	public static int downcoupon_line_margin_bottom = 2131165385;
	public static int downcoupon_photo_height = 2131165387;
	
	// Global
	public static int global_content_padding_side = 2131165391;
	/**
	 * global_grid_item_padding_inside is declared third in its trio but takes the lowest grid
	 * value, 2131165394, because its name sorts first.
	 */
	public static int global_content_padding_side_half = 2131165392;
	public static int global_content_padding_side_plus_six = 2131165393;
	
	public static int global_grid_item_padding_side = 2131165395;
	public static int global_grid_item_padding_side_no_shadow = 2131165396;
	public static int global_grid_item_padding_inside = 2131165394;
	
	public static int global_list_item_padding_side = 2131165397;
	public static int global_list_item_padding_top = 2131165398;
	
	// Homepage
	public static int homepage_banner_height = 2131165406;
	/**
	 * Homepage values fill 2131165406 to 2131165420; the bbs entries hold 2131165409, 2131165410,
	 * 2131165408 and 2131165407 in declared order, and gallery width 2131165416 is above height
	 * 2131165415.
	 */
	public static int homepage_bbs_item_padding_vertical = 2131165409;
	public static int homepage_bbs_item_padding_vertical_minus_button_padding = 2131165410;
	public static int homepage_bbs_item_padding_side = 2131165408;
	public static int homepage_bbs_item_button_padding = 2131165407;
	public static int homepage_padding_vertical = 2131165418;
	public static int homepage_introduce_button_margin = 2131165417;
	public static int homepage_prepay_item_logo_label_padding = 2131165419;
	public static int homepage_event_dialog_text_padding_left = 2131165411;
	public static int homepage_event_dialog_text_padding_top = 2131165412;
	public static int homepage_event_dialog_text_title_padding_left = 2131165413;
	public static int homepage_event_dialog_text_title_padding_top = 2131165414;
	public static int homepage_gallery_item_width = 2131165416;
	public static int homepage_gallery_item_height = 2131165415;
	public static int homepage_rate_activity_star_layout_padding = 2131165420;
	
	// InfoList
	public static int info_list_header_dummy_height = 2131165421;
	public static int info_list_item_height = 2131165422;
	public static int info_list_photo_size = 2131165423;
	
	// LoginOrRegister
	public static int login_edittext_image_margin_bottom = 2131165427;
	/**
	 * Login values run from 2131165427 to 2131165431; margin_top (2131165429) sorts after
	 * margin_bottom (2131165428) even though it is declared first.
	 */
	public static int login_edittext_margin_top = 2131165429;
	public static int login_edittext_margin_bottom = 2131165428;
	public static int login_or_register_bottom_textview_height = 2131165430;
	public static int login_or_register_button_height = 2131165431;
	
	// Main
	public static int main_banner_height = 2131165432;
	
	/**
	 * These menu drawer fields fall under the Main section comment; drawer width 2131165434 is
	 * declared before layout padding 2131165433.
	 */
	public static int menu_drawer_width = 2131165434;
	public static int menu_drawer_layout_padding_top = 2131165433;
	
	// Popup
	public static int popup_title_margin_left = 2131165504;
	/**
	 * Popup values 2131165501 to 2131165505 are ordered by name, so the two mile cover number
	 * heights, declared last, hold the lowest values.
	 */
	public static int popup_touchingmoney_padding = 2131165505;
	public static int popup_mile_cover_upper_height_in_circle = 2131165503;
	public static int popup_mile_cover_mile_number_text_height = 2131165501;
	public static int popup_mile_cover_mile_number_text_height_point = 2131165502;
	
	// PrepayCoupon
	public static int prepay_coupon_item_padding_side = 2131165506;
	
	// PrepayHistory
	public static int prepay_history_list_padding_side = 2131165507;
	
	// PrepayList
	public static int prepay_list_item_padding_side = 2131165508;
	
	// PrepayProductDetail
	public static int prepay_product_detail_logo_label_padding = 2131165509;
	
	// Setting
	public static int setting_label_height = 2131165512;
	public static int setting_box_height = 2131165510;
	public static int setting_padding_top = 2131165513;
	public static int setting_email_minwidth = 2131165511;
	public static int setting_profile_photo_size = 2131165514;
	
	// Signout
	public static int signout_padding_between_buttons = 2131165517;
	/**
	 * The three signout values fall as declared: 2131165517, 2131165516, 2131165515.
	 */
	public static int signout_detail_padding_left = 2131165516;
	public static int signout_checkbox_padding_left = 2131165515;
	
	// StorePhoto
	public static int store_photo_bg_height = 2131165518;
	
	// TouchingGuide
	public static int touching_guide_logo_margin_top = 2131165532;
	/**
	 * Guide values 2131165531 to 2131165535 follow name order, so their last three digits run 532,
	 * 533, 531, 535, 534 as declared.
	 */
	public static int touching_guide_page_indicator_margin_bottom = 2131165533;
	public static int touching_guide_button_layout_margin_bottom_from_text = 2131165531;
	public static int touching_guide_text_sub_margin_bottom = 2131165535;
	public static int touching_guide_skip_button_margin = 2131165534;
	
	// TouchingMoney
	public static int touchingmoney_shop_photo_size = 2131165536;
	
	/**
	 * These three sit outside any section comment; as padding_ names they sort between menu_ and
	 * popup_ and take 2131165498 to 2131165500.
	 */
	public static int padding_large = 2131165498;
	public static int padding_medium = 2131165499;
	public static int padding_small = 2131165500;
}
