/*
 * Collects Android drawable resource ids into one class of public static int fields, each copied
 * from the R.drawable entry with the same name when this class is initialized. With no import, the
 * simple name R resolves to the class R in this same package app.res. No methods or instances are
 * involved: callers read or write the fields directly, and the fields are the only shared state.
 * Since none of the fields is final, a write by any code changes the id that every later reader in
 * the process gets.
 */
package app.res;

/**
 * Declared abstract only to block new DrawableResources(): it has no abstract members, and every
 * member is static, so no instance is ever needed. A subclass could still be declared, but it
 * would share these same static fields rather than get its own copies. Class initialization
 * publishes the starting values to every thread. A later reassignment has no volatile or lock
 * behind it, so a write from one thread needs its own synchronization before another thread is
 * sure to see it.
 */
public abstract class DrawableResources {
	/**
	 * Every field below follows one pattern: a non-final public static int assigned from the
	 * R.drawable member of the identical name. Java runs these assignments once, in textual order,
	 * when the class is first initialized, typically on the first read of any field. No right-hand
	 * side reads a field of this class, so lines can be added, removed or reordered without
	 * changing any value.
	 */
	public static int _bic_ask= R.drawable._bic_ask;
	/**
	 * The int is copied at initialization. Reassigning this field leaves R.drawable._bic_blog
	 * untouched, and a later change to the R.drawable member (if it isn't final) doesn't reach
	 * this field.
	 */
	public static int _bic_blog= R.drawable._bic_blog;
	public static int _bic_call= R.drawable._bic_call;
	public static int _bic_coupon= R.drawable._bic_coupon;
	public static int _bic_download= R.drawable._bic_download;
	public static int _bic_etc= R.drawable._bic_etc;
	public static int _bic_event= R.drawable._bic_event;
	/**
	 * Each name on the left must match a member of R.drawable exactly, or this class won't
	 * compile. Deleting or renaming a drawable therefore means deleting or renaming its line here,
	 * and then every caller that names the field.
	 */
	public static int _bic_facebook= R.drawable._bic_facebook;
	public static int _bic_guide= R.drawable._bic_guide;
	public static int _bic_history= R.drawable._bic_history;
	public static int _bic_info= R.drawable._bic_info;
	public static int _bic_instagram= R.drawable._bic_instagram;
	public static int _bic_join= R.drawable._bic_join;
	public static int _bic_map= R.drawable._bic_map;
	public static int _bic_menu= R.drawable._bic_menu;
	public static int _bic_message= R.drawable._bic_message;
	public static int _bic_notice= R.drawable._bic_notice;
	public static int _bic_paper= R.drawable._bic_paper;
	public static int _bic_personal= R.drawable._bic_personal;
	public static int _bic_program= R.drawable._bic_program;
	public static int _bic_relation= R.drawable._bic_relation;
	public static int _bic_reservation= R.drawable._bic_reservation;
	public static int _bic_share= R.drawable._bic_share;
	public static int _bic_shop= R.drawable._bic_shop;
	public static int _bic_teachers= R.drawable._bic_teachers;
	public static int _bic_terms= R.drawable._bic_terms;
	public static int _bic_video= R.drawable._bic_video;
	public static int _bic_web= R.drawable._bic_web;
	/**
	 * The stamp fields are eight separate ids whose suffixes run 1 to 7 and then jump to 901. The
	 * digits are only name characters. Nothing in this class turns a number into one of these
	 * fields, so any lookup by number has to list the fields one by one.
	 */
	public static int _stamp_1= R.drawable._stamp_1;
	public static int _stamp_2= R.drawable._stamp_2;
	public static int _stamp_3= R.drawable._stamp_3;
	public static int _stamp_4= R.drawable._stamp_4;
	public static int _stamp_5= R.drawable._stamp_5;
	public static int _stamp_6= R.drawable._stamp_6;
	public static int _stamp_7= R.drawable._stamp_7;
	/**
	 * Sorts after _stamp_7 because names are compared character by character and '9' follows '7'.
	 * The list as a whole keeps ASCII order of the names, with underscore-prefixed names first
	 * because '_' sorts before lowercase letters.
	 */
	public static int _stamp_901= R.drawable._stamp_901;
	/**
	 * The base, _pressed and _unpressed names are three distinct entries with three distinct ids.
	 * Reading one field gives nothing about the other two, so code that needs a particular variant
	 * must name that field itself.
	 */
	public static int actionbar_btn_bg= R.drawable.actionbar_btn_bg;
	public static int actionbar_btn_bg_pressed= R.drawable.actionbar_btn_bg_pressed;
	public static int actionbar_btn_bg_unpressed= R.drawable.actionbar_btn_bg_unpressed;
	public static int actionbar_btn_box= R.drawable.actionbar_btn_box;
	public static int actionbar_btn_box_pressed= R.drawable.actionbar_btn_box_pressed;
	public static int actionbar_btn_box_unpressed= R.drawable.actionbar_btn_box_unpressed;
	/**
	 * Reassignment is the only way to change what callers get from here. For example, after
	 * DrawableResources.app_bg = DrawableResources.app_bg_white, every later read of app_bg yields
	 * the app_bg_white id, while R.drawable.app_bg keeps its own value.
	 */
	public static int app_bg= R.drawable.app_bg;
	public static int app_bg_white= R.drawable.app_bg_white;
	/**
	 * Written without a space before R, but it follows the same rule as its neighbours: same name
	 * on both sides, copied once at initialization.
	 */
	public static int background_outline=R.drawable.background_outline;
	public static int bg_photo_slide_title= R.drawable.bg_photo_slide_title;
	public static int bi_touching_blue= R.drawable.bi_touching_blue;
	/**
	 * These names share the brand_ prefix with btn_brand_ further down, but they are separate
	 * R.drawable entries; a prefix search for brand_ misses the btn_brand_ fields.
	 */
	public static int brand_btn_bg= R.drawable.brand_btn_bg;
	public static int brand_btn_bg_pressed= R.drawable.brand_btn_bg_pressed;
	public static int brand_menu_divider= R.drawable.brand_menu_divider;
	public static int brand_menu_shadow= R.drawable.brand_menu_shadow;
	public static int brand_top_slide_off= R.drawable.brand_top_slide_off;
	public static int brand_top_slide_on= R.drawable.brand_top_slide_on;
	public static int brandlist_bg= R.drawable.brandlist_bg;
	public static int brandlist_bg_pressed= R.drawable.brandlist_bg_pressed;
	public static int brandlist_bg_unpressed= R.drawable.brandlist_bg_unpressed;
	public static int brandlist_imgframe= R.drawable.brandlist_imgframe;
	/**
	 * The btn_ fields form the longest run of shared-prefix names in the class, and within it most
	 * families come in sets of base, _pressed and _unpressed. A family can be only partly present,
	 * so check that a variant exists here before naming it.
	 */
	public static int btn_blue= R.drawable.btn_blue;
	public static int btn_blue_pressed= R.drawable.btn_blue_pressed;
	public static int btn_blue_stroke_round= R.drawable.btn_blue_stroke_round;
	public static int btn_blue_stroke_round_pressed= R.drawable.btn_blue_stroke_round_pressed;
	public static int btn_blue_stroke_round_unpressed= R.drawable.btn_blue_stroke_round_unpressed;
	public static int btn_blue_unpressed= R.drawable.btn_blue_unpressed;
	public static int btn_brand_blue= R.drawable.btn_brand_blue;
	public static int btn_brand_blue_unpressed= R.drawable.btn_brand_blue_unpressed;
	public static int btn_brand_gray= R.drawable.btn_brand_gray;
	public static int btn_brand_gray_bdr_unpressed= R.drawable.btn_brand_gray_bdr_unpressed;
	/**
	 * Uses the _prsd spelling, while most button families here use _pressed. Both spellings appear
	 * in this class, and a search for one misses the other.
	 */
	public static int btn_brand_prsd= R.drawable.btn_brand_prsd;
	public static int btn_checkbox_survey= R.drawable.btn_checkbox_survey;
	public static int btn_coolgray= R.drawable.btn_coolgray;
	public static int btn_coupon_full_download= R.drawable.btn_coupon_full_download;
	public static int btn_coupon_full_download_no_image= R.drawable.btn_coupon_full_download_no_image;
	public static int btn_coupon_full_possess= R.drawable.btn_coupon_full_possess;
	public static int btn_coupon_full_possess_no_image= R.drawable.btn_coupon_full_possess_no_image;
	public static int btn_delete_coupon= R.drawable.btn_delete_coupon;
	/**
	 * This family spells its variants _prsd and _unprsd. The right and left families hold three
	 * ids each, six fields in all, none derived from another.
	 */
	public static int btn_downcoupon_back_left= R.drawable.btn_downcoupon_back_left;
	public static int btn_downcoupon_back_left_prsd= R.drawable.btn_downcoupon_back_left_prsd;
	public static int btn_downcoupon_back_left_unprsd= R.drawable.btn_downcoupon_back_left_unprsd;
	public static int btn_downcoupon_back_right= R.drawable.btn_downcoupon_back_right;
	public static int btn_downcoupon_back_right_prsd= R.drawable.btn_downcoupon_back_right_prsd;
	public static int btn_downcoupon_back_right_unprsd= R.drawable.btn_downcoupon_back_right_unprsd;
	public static int btn_fb= R.drawable.btn_fb;
	public static int btn_fb_pressed= R.drawable.btn_fb_pressed;
	public static int btn_fb_share= R.drawable.btn_fb_share;
	public static int btn_fb_share_pressed= R.drawable.btn_fb_share_pressed;
	public static int btn_fb_share_text= R.drawable.btn_fb_share_text;
	public static int btn_fb_share_unpressed= R.drawable.btn_fb_share_unpressed;
	public static int btn_fb_unpressed= R.drawable.btn_fb_unpressed;
	public static int btn_fbblue= R.drawable.btn_fbblue;
	public static int btn_gray= R.drawable.btn_gray;
	public static int btn_gray_pressed= R.drawable.btn_gray_pressed;
	public static int btn_gray_stroke= R.drawable.btn_gray_stroke;
	public static int btn_gray_stroke_pressed= R.drawable.btn_gray_stroke_pressed;
	public static int btn_gray_stroke_round_unpressed= R.drawable.btn_gray_stroke_round_unpressed;
	public static int btn_gray_stroke_unpressed= R.drawable.btn_gray_stroke_unpressed;
	public static int btn_gray_unpressed= R.drawable.btn_gray_unpressed;
	/**
	 * Only the _unpressed name of this family is listed; no base or _pressed field with this
	 * prefix exists in the class.
	 */
	public static int btn_history_close_unpressed= R.drawable.btn_history_close_unpressed;
	public static int btn_kakao_logo= R.drawable.btn_kakao_logo;
	public static int btn_more_unpressed= R.drawable.btn_more_unpressed;
	public static int btn_my_location_off= R.drawable.btn_my_location_off;
	public static int btn_my_location_on= R.drawable.btn_my_location_on;
	public static int btn_orange= R.drawable.btn_orange;
	public static int btn_orange_pressed= R.drawable.btn_orange_pressed;
	public static int btn_orange_unpressed= R.drawable.btn_orange_unpressed;
	public static int btn_play= R.drawable.btn_play;
	public static int btn_play_pressed= R.drawable.btn_play_pressed;
	public static int btn_play_unpressed= R.drawable.btn_play_unpressed;
	public static int btn_plus= R.drawable.btn_plus;
	public static int btn_prepay_cancel= R.drawable.btn_prepay_cancel;
	public static int btn_prepay_cancel_pressed= R.drawable.btn_prepay_cancel_pressed;
	public static int btn_prepay_cancel_unpressed= R.drawable.btn_prepay_cancel_unpressed;
	public static int btn_push_survey= R.drawable.btn_push_survey;
	public static int btn_push_survey_pressed= R.drawable.btn_push_survey_pressed;
	public static int btn_push_survey_unpressed= R.drawable.btn_push_survey_unpressed;
	public static int btn_radio_survey= R.drawable.btn_radio_survey;
	public static int btn_rectangle_blue= R.drawable.btn_rectangle_blue;
	public static int btn_rectangle_blue_pressed= R.drawable.btn_rectangle_blue_pressed;
	public static int btn_rectangle_blue_unpressed= R.drawable.btn_rectangle_blue_unpressed;
	public static int btn_rectangle_gray_unpressed= R.drawable.btn_rectangle_gray_unpressed;
	public static int btn_red= R.drawable.btn_red;
	public static int btn_red_pressed= R.drawable.btn_red_pressed;
	public static int btn_red_unpressed= R.drawable.btn_red_unpressed;
	public static int btn_register_facebook= R.drawable.btn_register_facebook;
	public static int btn_register_facebook_pressed= R.drawable.btn_register_facebook_pressed;
	public static int btn_register_facebook_unpressed= R.drawable.btn_register_facebook_unpressed;
	public static int btn_register_id= R.drawable.btn_register_id;
	public static int btn_register_id_pressed= R.drawable.btn_register_id_pressed;
	public static int btn_register_id_unpressed= R.drawable.btn_register_id_unpressed;
	public static int btn_register_kakao= R.drawable.btn_register_kakao;
	public static int btn_register_kakao_pressed= R.drawable.btn_register_kakao_pressed;
	public static int btn_register_kakao_unpressed= R.drawable.btn_register_kakao_unpressed;
	public static int btn_reply= R.drawable.btn_reply;
	public static int btn_reply_pressed= R.drawable.btn_reply_pressed;
	public static int btn_reply_unpressed= R.drawable.btn_reply_unpressed;
	/**
	 * The rereply names are an icon and a _pressed entry, with no base btn_rereply field and no
	 * _unpressed one. Don't infer them from the btn_reply family just before.
	 */
	public static int btn_rereply_icon= R.drawable.btn_rereply_icon;
	public static int btn_rereply_pressed= R.drawable.btn_rereply_pressed;
	public static int btn_search= R.drawable.btn_search;
	public static int btn_search_cancel= R.drawable.btn_search_cancel;
	public static int btn_search_cancel_pressed= R.drawable.btn_search_cancel_pressed;
	public static int btn_search_cancel_unpressed= R.drawable.btn_search_cancel_unpressed;
	public static int btn_small_blue= R.drawable.btn_small_blue;
	public static int btn_small_blue_pressed= R.drawable.btn_small_blue_pressed;
	public static int btn_small_blue_unpressed= R.drawable.btn_small_blue_unpressed;
	public static int btn_small_red= R.drawable.btn_small_red;
	public static int btn_small_red_pressed= R.drawable.btn_small_red_pressed;
	public static int btn_small_red_unpressed= R.drawable.btn_small_red_unpressed;
	/**
	 * Zoom-in has four entries, counting _disabled with the base, _pressed and _unpressed. The
	 * zoom-out family below mirrors it with the same four suffixes.
	 */
	public static int btn_zoom_in= R.drawable.btn_zoom_in;
	public static int btn_zoom_in_disabled= R.drawable.btn_zoom_in_disabled;
	public static int btn_zoom_in_pressed= R.drawable.btn_zoom_in_pressed;
	public static int btn_zoom_in_unpressed= R.drawable.btn_zoom_in_unpressed;
	public static int btn_zoom_out= R.drawable.btn_zoom_out;
	public static int btn_zoom_out_disabled= R.drawable.btn_zoom_out_disabled;
	public static int btn_zoom_out_pressed= R.drawable.btn_zoom_out_pressed;
	public static int btn_zoom_out_unpressed= R.drawable.btn_zoom_out_unpressed;
	/**
	 * The cal_ entries are four separate ids. Nothing here ties a selected or today state to one
	 * of them; a caller picks the field by name.
	 */
	public static int cal_day_selected= R.drawable.cal_day_selected;
	public static int cal_event= R.drawable.cal_event;
	public static int cal_event_selected= R.drawable.cal_event_selected;
	public static int cal_today= R.drawable.cal_today;
	public static int card_coupon_info= R.drawable.card_coupon_info;
	/**
	 * The card_expired fields come in two parallel sets, one plain and one ending _for_dashboard.
	 * Changing or reassigning a field in one set has no effect on its counterpart in the other.
	 */
	public static int card_expired_icon= R.drawable.card_expired_icon;
	public static int card_expired_icon_back= R.drawable.card_expired_icon_back;
	public static int card_expired_icon_back_for_dashboard= R.drawable.card_expired_icon_back_for_dashboard;
	public static int card_expired_icon_for_dashboard= R.drawable.card_expired_icon_for_dashboard;
	public static int card_expired_shadow= R.drawable.card_expired_shadow;
	public static int card_expired_shadow_for_dashboard= R.drawable.card_expired_shadow_for_dashboard;
	public static int card_go_history= R.drawable.card_go_history;
	public static int card_message_info= R.drawable.card_message_info;
	public static int card_shadow= R.drawable.card_shadow;
	public static int card_timeline= R.drawable.card_timeline;
	public static int checkbox_off= R.drawable.checkbox_off;
	public static int checkbox_on= R.drawable.checkbox_on;
	/**
	 * The digits in this name are only characters of the resource name; this class derives no size
	 * or count from them.
	 */
	public static int chevron_gray_24_36= R.drawable.chevron_gray_24_36;
	public static int comment_box_bottom= R.drawable.comment_box_bottom;
	public static int comment_box_line= R.drawable.comment_box_line;
	public static int comment_box_mid= R.drawable.comment_box_mid;
	public static int comment_box_top= R.drawable.comment_box_top;
	public static int coupon_box_expired= R.drawable.coupon_box_expired;
	public static int coupon_box_no_shadow= R.drawable.coupon_box_no_shadow;
	public static int coupon_box_no_shadow_fg= R.drawable.coupon_box_no_shadow_fg;
	public static int coupon_box_no_shadow_prsd= R.drawable.coupon_box_no_shadow_prsd;
	public static int coupon_box_square_unprsd= R.drawable.coupon_box_square_unprsd;
	/**
	 * The coupon_ status names are plain separate ids, not a mapping. Code choosing among them by
	 * some status value must do its own branch, since no table here links a value to a field.
	 */
	public static int coupon_expired= R.drawable.coupon_expired;
	public static int coupon_full_line= R.drawable.coupon_full_line;
	public static int coupon_img_frame= R.drawable.coupon_img_frame;
	public static int coupon_menu_icon_urgent= R.drawable.coupon_menu_icon_urgent;
	public static int coupon_pending= R.drawable.coupon_pending;
	public static int coupon_rewarded= R.drawable.coupon_rewarded;
	public static int coupon_used= R.drawable.coupon_used;
	public static int dashboard_box= R.drawable.dashboard_box;
	public static int dashboard_line= R.drawable.dashboard_line;
	public static int dim_bg= R.drawable.dim_bg;
	public static int dim_setting_card= R.drawable.dim_setting_card;
	public static int dim_setting_card_pressed= R.drawable.dim_setting_card_pressed;
	/**
	 * downcoupon_ and downcouponlist_ share a prefix, but downcouponlist_ sorts after every
	 * downcoupon_ name because '_' comes before 'l'.
	 */
	public static int downcoupon_back_top= R.drawable.downcoupon_back_top;
	public static int downcoupon_line= R.drawable.downcoupon_line;
	public static int downcoupon_soldout= R.drawable.downcoupon_soldout;
	public static int downcoupon_underimg= R.drawable.downcoupon_underimg;
	public static int downcouponlist_bg_pressed= R.drawable.downcouponlist_bg_pressed;
	public static int downcouponlist_bg_unpressed= R.drawable.downcouponlist_bg_unpressed;
	public static int event_bg= R.drawable.event_bg;
	public static int event_border= R.drawable.event_border;
	public static int event_btn_chevron= R.drawable.event_btn_chevron;
	public static int event_btn_close= R.drawable.event_btn_close;
	public static int event_expired= R.drawable.event_expired;
	public static int event_pattern_bg= R.drawable.event_pattern_bg;
	public static int fb_btn_complete= R.drawable.fb_btn_complete;
	public static int fb_btn_complete_pressed= R.drawable.fb_btn_complete_pressed;
	public static int fb_btn_complete_unpressed= R.drawable.fb_btn_complete_unpressed;
	public static int fb_coupon_bg= R.drawable.fb_coupon_bg;
	public static int fb_link_bg= R.drawable.fb_link_bg;
	public static int fb_menu_bg= R.drawable.fb_menu_bg;
	public static int fb_photo_icon= R.drawable.fb_photo_icon;
	public static int fb_tag_bg= R.drawable.fb_tag_bg;
	public static int fb_tag_icon= R.drawable.fb_tag_icon;
	public static int go_next= R.drawable.go_next;
	public static int go_prev= R.drawable.go_prev;
	/**
	 * The history_ entries are independent ids, all copied in the same initialization pass as the
	 * rest of the class.
	 */
	public static int history_bg_gray= R.drawable.history_bg_gray;
	public static int history_bg_white= R.drawable.history_bg_white;
	public static int history_line= R.drawable.history_line;
	public static int history_line_divider= R.drawable.history_line_divider;
	public static int history_line_top= R.drawable.history_line_top;
	public static int history_popup_bg= R.drawable.history_popup_bg;
	public static int homepage_bbs_bg= R.drawable.homepage_bbs_bg;
	public static int homepage_bbs_bg_manager= R.drawable.homepage_bbs_bg_manager;
	/**
	 * Rate has four entries, counting _disabled, while new has three; the two homepage_btn_
	 * families don't share the same set of suffixes.
	 */
	public static int homepage_btn_new= R.drawable.homepage_btn_new;
	public static int homepage_btn_new_pressed= R.drawable.homepage_btn_new_pressed;
	public static int homepage_btn_new_unpressed= R.drawable.homepage_btn_new_unpressed;
	public static int homepage_btn_rate= R.drawable.homepage_btn_rate;
	public static int homepage_btn_rate_disabled= R.drawable.homepage_btn_rate_disabled;
	public static int homepage_btn_rate_pressed= R.drawable.homepage_btn_rate_pressed;
	public static int homepage_btn_rate_unpressed= R.drawable.homepage_btn_rate_unpressed;
	public static int homepage_photo_shadow= R.drawable.homepage_photo_shadow;
	public static int homepage_sector_line_pattern= R.drawable.homepage_sector_line_pattern;
	/**
	 * Three numbered fields, 1 to 3, with no array over them. A caller stepping through them by
	 * index needs its own list of these fields.
	 */
	public static int howto_1= R.drawable.howto_1;
	public static int howto_2= R.drawable.howto_2;
	public static int howto_3= R.drawable.howto_3;
	/**
	 * The ic_ block holds most of the icon names in the class. It sorts before the icon_ block
	 * because '_' comes before 'o' in ASCII.
	 */
	public static int ic_action_back= R.drawable.ic_action_back;
	public static int ic_action_close= R.drawable.ic_action_close;
	public static int ic_action_close_gray= R.drawable.ic_action_close_gray;
	public static int ic_action_home= R.drawable.ic_action_home;
	public static int ic_action_home_prepay= R.drawable.ic_action_home_prepay;
	public static int ic_action_logo= R.drawable.ic_action_logo;
	public static int ic_action_sort= R.drawable.ic_action_sort;
	public static int ic_badge_alliancepoint= R.drawable.ic_badge_alliancepoint;
	public static int ic_badge_center= R.drawable.ic_badge_center;
	public static int ic_badge_left= R.drawable.ic_badge_left;
	public static int ic_badge_right= R.drawable.ic_badge_right;
	public static int ic_badge_touchingmoney= R.drawable.ic_badge_touchingmoney;
	public static int ic_card_go_homepage= R.drawable.ic_card_go_homepage;
	public static int ic_card_go_homepage_back= R.drawable.ic_card_go_homepage_back;
	public static int ic_card_ribbon_coupon= R.drawable.ic_card_ribbon_coupon;
	public static int ic_card_ribbon_message= R.drawable.ic_card_ribbon_message;
	public static int ic_check= R.drawable.ic_check;
	public static int ic_comment_star_white= R.drawable.ic_comment_star_white;
	public static int ic_comment_star_yellow= R.drawable.ic_comment_star_yellow;
	public static int ic_coupon_facebook= R.drawable.ic_coupon_facebook;
	public static int ic_coupon_full_download= R.drawable.ic_coupon_full_download;
	/**
	 * Spelled posses, one s short of the _possess names in the btn_coupon_full_ family. Each field
	 * copies the R.drawable entry of its exact spelling, so callers must use the names as written.
	 */
	public static int ic_coupon_full_posses= R.drawable.ic_coupon_full_posses;
	public static int ic_coupon_location= R.drawable.ic_coupon_location;
	public static int ic_coupon_shoppage= R.drawable.ic_coupon_shoppage;
	public static int ic_dashboard_go_homepage= R.drawable.ic_dashboard_go_homepage;
	public static int ic_dashboard_reward= R.drawable.ic_dashboard_reward;
	public static int ic_dashboard_touchingmoney= R.drawable.ic_dashboard_touchingmoney;
	public static int ic_exclamation= R.drawable.ic_exclamation;
	public static int ic_exclamation_menu= R.drawable.ic_exclamation_menu;
	public static int ic_go= R.drawable.ic_go;
	public static int ic_homepage_about= R.drawable.ic_homepage_about;
	/**
	 * Several ic_homepage_ names come in pairs, with and without _new, and each pair is two
	 * independent ids. Of the pairs' names, policy appears only in its _new form.
	 */
	public static int ic_homepage_about_new= R.drawable.ic_homepage_about_new;
	public static int ic_homepage_call= R.drawable.ic_homepage_call;
	public static int ic_homepage_call_new= R.drawable.ic_homepage_call_new;
	public static int ic_homepage_checkin= R.drawable.ic_homepage_checkin;
	public static int ic_homepage_coupon= R.drawable.ic_homepage_coupon;
	public static int ic_homepage_coupon_bg= R.drawable.ic_homepage_coupon_bg;
	public static int ic_homepage_event_bg= R.drawable.ic_homepage_event_bg;
	public static int ic_homepage_faq= R.drawable.ic_homepage_faq;
	public static int ic_homepage_faq_new= R.drawable.ic_homepage_faq_new;
	public static int ic_homepage_go_brand= R.drawable.ic_homepage_go_brand;
	public static int ic_homepage_map= R.drawable.ic_homepage_map;
	public static int ic_homepage_map_new= R.drawable.ic_homepage_map_new;
	public static int ic_homepage_policy_new= R.drawable.ic_homepage_policy_new;
	public static int ic_homepage_speech= R.drawable.ic_homepage_speech;
	public static int ic_homepage_star_half= R.drawable.ic_homepage_star_half;
	public static int ic_homepage_star_white= R.drawable.ic_homepage_star_white;
	public static int ic_homepage_star_yellow= R.drawable.ic_homepage_star_yellow;
	public static int ic_homepage_web= R.drawable.ic_homepage_web;
	public static int ic_homepage_web_new= R.drawable.ic_homepage_web_new;
	public static int ic_information= R.drawable.ic_information;
	/**
	 * Read like any other field here; reassigning it changes only what callers of this class get,
	 * not any id the platform takes from elsewhere.
	 */
	public static int ic_launcher= R.drawable.ic_launcher;
	public static int ic_login_id= R.drawable.ic_login_id;
	public static int ic_login_password= R.drawable.ic_login_password;
	public static int ic_logo_background= R.drawable.ic_logo_background;
	public static int ic_mile_coupon= R.drawable.ic_mile_coupon;
	public static int ic_mile_stamp= R.drawable.ic_mile_stamp;
	public static int ic_mile_survey= R.drawable.ic_mile_survey;
	public static int ic_reply= R.drawable.ic_reply;
	public static int ic_search_reset= R.drawable.ic_search_reset;
	public static int ic_setting_btn_off= R.drawable.ic_setting_btn_off;
	public static int ic_setting_btn_on= R.drawable.ic_setting_btn_on;
	public static int ic_setting_logo_touching= R.drawable.ic_setting_logo_touching;
	public static int ic_setting_profile_image= R.drawable.ic_setting_profile_image;
	public static int ic_setting_profile_image_label= R.drawable.ic_setting_profile_image_label;
	public static int ic_setting_profile_image_shadow= R.drawable.ic_setting_profile_image_shadow;
	public static int ic_setting_touching= R.drawable.ic_setting_touching;
	/**
	 * Eighteen ic_sort_ fields follow, from beauty to touching, each a plain id. This class holds
	 * no string-to-field map, so code choosing one of them by a key needs its own switch.
	 */
	public static int ic_sort_beauty= R.drawable.ic_sort_beauty;
	public static int ic_sort_cafe= R.drawable.ic_sort_cafe;
	public static int ic_sort_cinema= R.drawable.ic_sort_cinema;
	public static int ic_sort_culture= R.drawable.ic_sort_culture;
	public static int ic_sort_dress= R.drawable.ic_sort_dress;
	public static int ic_sort_drink= R.drawable.ic_sort_drink;
	public static int ic_sort_education= R.drawable.ic_sort_education;
	public static int ic_sort_fastfood= R.drawable.ic_sort_fastfood;
	public static int ic_sort_funeral= R.drawable.ic_sort_funeral;
	public static int ic_sort_golf= R.drawable.ic_sort_golf;
	public static int ic_sort_hairshop= R.drawable.ic_sort_hairshop;
	public static int ic_sort_health= R.drawable.ic_sort_health;
	public static int ic_sort_hotel= R.drawable.ic_sort_hotel;
	public static int ic_sort_interior= R.drawable.ic_sort_interior;
	public static int ic_sort_restaurant= R.drawable.ic_sort_restaurant;
	public static int ic_sort_shopping= R.drawable.ic_sort_shopping;
	public static int ic_sort_themecafe= R.drawable.ic_sort_themecafe;
	public static int ic_sort_touching= R.drawable.ic_sort_touching;
	public static int ic_stat= R.drawable.ic_stat;
	public static int ic_store_coupon= R.drawable.ic_store_coupon;
	public static int ic_store_speech= R.drawable.ic_store_speech;
	public static int ic_verify_auth= R.drawable.ic_verify_auth;
	public static int ic_verify_phone= R.drawable.ic_verify_phone;
	/**
	 * The icon_ prefix is a separate family from ic_, and names in the two don't pair up one to
	 * one.
	 */
	public static int icon_birthday= R.drawable.icon_birthday;
	public static int icon_coupon_full_soldout= R.drawable.icon_coupon_full_soldout;
	public static int icon_coupon_share= R.drawable.icon_coupon_share;
	public static int icon_coupondown= R.drawable.icon_coupondown;
	public static int icon_downcoupon_detail= R.drawable.icon_downcoupon_detail;
	public static int icon_downcoupon_down= R.drawable.icon_downcoupon_down;
	public static int icon_downcoupon_possess= R.drawable.icon_downcoupon_possess;
	public static int icon_downcoupon_soldout= R.drawable.icon_downcoupon_soldout;
	public static int icon_enable_location= R.drawable.icon_enable_location;
	public static int icon_gender= R.drawable.icon_gender;
	public static int icon_go_coupon= R.drawable.icon_go_coupon;
	public static int icon_go_home= R.drawable.icon_go_home;
	public static int icon_header_beta= R.drawable.icon_header_beta;
	public static int icon_home_beta= R.drawable.icon_home_beta;
	public static int icon_issue_card= R.drawable.icon_issue_card;
	public static int icon_search= R.drawable.icon_search;
	/**
	 * id_invalid and id_valid are two separate ids; this class doesn't pick between them.
	 */
	public static int id_invalid= R.drawable.id_invalid;
	public static int id_valid= R.drawable.id_valid;
	public static int info_item_bg= R.drawable.info_item_bg;
	public static int info_item_selected= R.drawable.info_item_selected;
	public static int info_list_divider= R.drawable.info_list_divider;
	public static int info_photo_shadow= R.drawable.info_photo_shadow;
	public static int inputbox= R.drawable.inputbox;
	public static int line_basic= R.drawable.line_basic;
	public static int line_light= R.drawable.line_light;
	public static int login_or_register_bg_bottom= R.drawable.login_or_register_bg_bottom;
	/**
	 * The _jpg suffix is part of the resource name, since names in R can't hold a dot. So
	 * login_or_register_bg_bottom and login_or_register_bg_bottom_jpg are two distinct entries,
	 * and the illust pair below works the same way.
	 */
	public static int login_or_register_bg_bottom_jpg= R.drawable.login_or_register_bg_bottom_jpg;
	public static int login_or_register_bg_illust= R.drawable.login_or_register_bg_illust;
	public static int login_or_register_bg_illust_jpg= R.drawable.login_or_register_bg_illust_jpg;
	public static int map_pin= R.drawable.map_pin;
	public static int map_pin_my_location= R.drawable.map_pin_my_location;
	/**
	 * menu_ and the ic_ fields earlier are unrelated sets, even where the rest of a name matches.
	 */
	public static int menu_alliancepoint= R.drawable.menu_alliancepoint;
	public static int menu_bg= R.drawable.menu_bg;
	public static int menu_btn_bg= R.drawable.menu_btn_bg;
	public static int menu_btn_bg_pressed= R.drawable.menu_btn_bg_pressed;
	public static int menu_btn_bg_unpressed= R.drawable.menu_btn_bg_unpressed;
	public static int menu_downcoupon= R.drawable.menu_downcoupon;
	public static int menu_drawer_bg= R.drawable.menu_drawer_bg;
	public static int menu_event= R.drawable.menu_event;
	public static int menu_home= R.drawable.menu_home;
	public static int menu_info= R.drawable.menu_info;
	public static int menu_message= R.drawable.menu_message;
	public static int menu_mycard= R.drawable.menu_mycard;
	public static int menu_mycoupon= R.drawable.menu_mycoupon;
	public static int menu_open_btn= R.drawable.menu_open_btn;
	public static int menu_open_btn_pressed= R.drawable.menu_open_btn_pressed;
	public static int menu_open_btn_unpressed= R.drawable.menu_open_btn_unpressed;
	public static int menu_setting= R.drawable.menu_setting;
	public static int menu_shadow= R.drawable.menu_shadow;
	public static int menu_shop= R.drawable.menu_shop;
	public static int menu_touchingmoney= R.drawable.menu_touchingmoney;
	/**
	 * The mile_cover_ fields and mile_line share only the mile_ prefix; each copies its own
	 * R.drawable entry.
	 */
	public static int mile_cover_bg= R.drawable.mile_cover_bg;
	public static int mile_cover_checkin_ic= R.drawable.mile_cover_checkin_ic;
	public static int mile_cover_checkout_ic= R.drawable.mile_cover_checkout_ic;
	public static int mile_cover_coupon_bg= R.drawable.mile_cover_coupon_bg;
	public static int mile_cover_coupon_image= R.drawable.mile_cover_coupon_image;
	public static int mile_cover_mile_bg= R.drawable.mile_cover_mile_bg;
	public static int mile_line= R.drawable.mile_line;
	public static int more_chevron= R.drawable.more_chevron;
	public static int more_chevron_black= R.drawable.more_chevron_black;
	public static int more_chevron_blue= R.drawable.more_chevron_blue;
	public static int noti_popup_ic_coupon= R.drawable.noti_popup_ic_coupon;
	public static int noti_popup_ic_event= R.drawable.noti_popup_ic_event;
	public static int noti_popup_ic_message= R.drawable.noti_popup_ic_message;
	/**
	 * An on/off pair of separate ids, like the other on/off pairs in this class. Switching state
	 * means reading the other field.
	 */
	public static int order_status_off= R.drawable.order_status_off;
	public static int order_status_on= R.drawable.order_status_on;
	public static int page_line_basic= R.drawable.page_line_basic;
	public static int pay_bracket= R.drawable.pay_bracket;
	public static int photo_shadow= R.drawable.photo_shadow;
	/**
	 * popup_ and profile_popup_ are separate families; a search on the popup_ prefix alone misses
	 * the profile_popup_ names.
	 */
	public static int popup_bg= R.drawable.popup_bg;
	public static int popup_btn_close= R.drawable.popup_btn_close;
	public static int popup_checkbox_off= R.drawable.popup_checkbox_off;
	public static int popup_checkbox_on= R.drawable.popup_checkbox_on;
	public static int profile_popup_bg= R.drawable.profile_popup_bg;
	public static int profile_popup_btn_cancel= R.drawable.profile_popup_btn_cancel;
	public static int profile_popup_btn_submit= R.drawable.profile_popup_btn_submit;
	/**
	 * Each of these two push_comment_ families lists a base name with _off and _on, three ids
	 * apiece, with push_comment_icon between them in sort order.
	 */
	public static int push_comment_bbtn= R.drawable.push_comment_bbtn;
	public static int push_comment_bbtn_off= R.drawable.push_comment_bbtn_off;
	public static int push_comment_bbtn_on= R.drawable.push_comment_bbtn_on;
	public static int push_comment_icon= R.drawable.push_comment_icon;
	public static int push_comment_wbtn= R.drawable.push_comment_wbtn;
	public static int push_comment_wbtn_off= R.drawable.push_comment_wbtn_off;
	public static int push_comment_wbtn_on= R.drawable.push_comment_wbtn_on;
	public static int radiobtn_off= R.drawable.radiobtn_off;
	public static int radiobtn_on= R.drawable.radiobtn_on;
	/**
	 * The rate_ entries are independent of the homepage_btn_rate_ family earlier; changing one set
	 * doesn't affect the other.
	 */
	public static int rate_btn_complete= R.drawable.rate_btn_complete;
	public static int rate_btn_complete_pressed= R.drawable.rate_btn_complete_pressed;
	public static int rate_btn_complete_unpressed= R.drawable.rate_btn_complete_unpressed;
	public static int rate_fb_off= R.drawable.rate_fb_off;
	public static int rate_fb_on= R.drawable.rate_fb_on;
	public static int rate_ic_facebook_off= R.drawable.rate_ic_facebook_off;
	public static int rate_ic_facebook_on= R.drawable.rate_ic_facebook_on;
	public static int rate_star_off= R.drawable.rate_star_off;
	public static int rate_star_on= R.drawable.rate_star_on;
	public static int search_inputfield= R.drawable.search_inputfield;
	public static int setting_box= R.drawable.setting_box;
	public static int setting_box_line= R.drawable.setting_box_line;
	public static int setting_input= R.drawable.setting_input;
	public static int shop_bg= R.drawable.shop_bg;
	/**
	 * Spelled labal, while the next name uses label; it sorts first because 'a' comes before 'e'.
	 * Each field must keep the exact spelling of its R.drawable entry.
	 */
	public static int shop_labal_bg_place= R.drawable.shop_labal_bg_place;
	public static int shop_label_icon_place= R.drawable.shop_label_icon_place;
	public static int shop_label_new= R.drawable.shop_label_new;
	public static int shop_menu_divider= R.drawable.shop_menu_divider;
	public static int shoplist_banner_shadow= R.drawable.shoplist_banner_shadow;
	public static int shoplist_ic_coupon= R.drawable.shoplist_ic_coupon;
	public static int shoplist_ic_event= R.drawable.shoplist_ic_event;
	public static int shoplist_ic_member= R.drawable.shoplist_ic_member;
	/**
	 * A two-field on/off pair; like every field here, either can be reassigned at runtime, and
	 * each reader then gets the new id.
	 */
	public static int slide_off= R.drawable.slide_off;
	public static int slide_on= R.drawable.slide_on;
	public static int splash_bg= R.drawable.splash_bg;
	public static int splash_logo= R.drawable.splash_logo;
	public static int start_logo= R.drawable.start_logo;
	public static int store_photo_bg= R.drawable.store_photo_bg;
	public static int store_photo_bg_pressed= R.drawable.store_photo_bg_pressed;
	public static int sub_menu_btn_off= R.drawable.sub_menu_btn_off;
	public static int sub_menu_btn_on= R.drawable.sub_menu_btn_on;
	public static int sub_menu_divider= R.drawable.sub_menu_divider;
	public static int submenu_bg= R.drawable.submenu_bg;
	public static int submenu_bg_pressed= R.drawable.submenu_bg_pressed;
	public static int submenu_bg_unpressed= R.drawable.submenu_bg_unpressed;
	public static int submenu_icon_warning= R.drawable.submenu_icon_warning;
	public static int switch_track_off= R.drawable.switch_track_off;
	public static int switch_track_on= R.drawable.switch_track_on;
	/**
	 * The selector entry is a third id listed beside the _off and _on entries; reading it yields
	 * only its own id.
	 */
	public static int switch_track_selector= R.drawable.switch_track_selector;
	public static int touchingmoney_box_bg= R.drawable.touchingmoney_box_bg;
	public static int touchingmoney_main_img= R.drawable.touchingmoney_main_img;
	public static int transparent_dim_bg= R.drawable.transparent_dim_bg;
	/**
	 * The two_button_dialog_ fields close the list in sort order. Each side has a base, _prsd and
	 * _unprsd entry, using the short spelling seen in the downcoupon button families.
	 */
	public static int two_button_dialog_bg= R.drawable.two_button_dialog_bg;
	public static int two_button_dialog_btn_left= R.drawable.two_button_dialog_btn_left;
	public static int two_button_dialog_btn_left_prsd= R.drawable.two_button_dialog_btn_left_prsd;
	public static int two_button_dialog_btn_left_unprsd= R.drawable.two_button_dialog_btn_left_unprsd;
	public static int two_button_dialog_btn_right= R.drawable.two_button_dialog_btn_right;
	public static int two_button_dialog_btn_right_prsd= R.drawable.two_button_dialog_btn_right_prsd;
	public static int two_button_dialog_btn_right_unprsd= R.drawable.two_button_dialog_btn_right_unprsd;
	/**
	 * Last field in the class. A new line belongs where its name falls in ASCII order and must
	 * name an entry that R.drawable really has, or the class fails to compile.
	 */
	public static int two_button_dialog_top_bg= R.drawable.two_button_dialog_top_bg;
}
