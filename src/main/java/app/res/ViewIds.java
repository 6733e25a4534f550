/*
 * Copies the int value of each R.id entry into a public static int field of the same name,
 * gathered in one abstract holder so callers can write ViewIds.btn_close instead of
 * R.id.btn_close. The copies are taken once, when this class is first initialized, and later reads
 * return those stored ints without consulting R.id again. Because the fields are not final, they
 * are not compile-time constants: the compiler cannot inline them into callers, and they cannot
 * appear as case labels in a switch, which needs constant expressions. Every reader in the process
 * shares the same static fields, and the class holds no methods or instance state.
 */
package app.res;

/**
 * Declared abstract so that new ViewIds() does not compile, though it has no abstract methods and
 * a subclass could still be declared. The fields are meant to be reached statically. The first
 * read or write of any one field runs the class initializer, which evaluates every initializer
 * below in source order, so all fields are set on first use, not just the one touched. Each
 * initializer reads a single R.id entry and no other field here, so reordering or regrouping
 * declarations changes no value.
 */
public abstract class ViewIds {
	/**
	 * Each field's name matches its R.id entry exactly, but only the right-hand side decides the
	 * value. Renaming just the left side still compiles and silently breaks every caller that used
	 * the old name. Renaming just the right side fails to compile unless R.id has that new name.
	 * The two capitalised names here are ordinary fields like the rest; Java names are
	 * case-sensitive, so the capital letter is part of the name that must match.
	 */
	public static int CheckinCalendarFragment 	= R.id.CheckinCalendarFragment; 
	public static int FBLoginFragment 			= R.id.FBLoginFragment;
	
	/**
	 * The actionbar_ block holds two badge families, info_badge and total_badge, each with center,
	 * left, right and text members; only total_badge also has a layout member. The counter entries
	 * come as a plain counter plus counter_coupon and counter_mycard. All are plain ints, so
	 * nothing at compile time stops one family's member from being passed where the other's is
	 * expected. When an entry is added to one family, check the other for the same shape.
	 */
	public static int actionbar_back    			= R.id.actionbar_back;
	public static int actionbar_close    			= R.id.actionbar_close;
	public static int actionbar_complete		= R.id.actionbar_complete;
	public static int actionbar_counter    		= R.id.actionbar_counter;
	public static int actionbar_counter_coupon  = R.id.actionbar_counter_coupon;
	public static int actionbar_counter_mycard 	= R.id.actionbar_counter_mycard;
	public static int actionbar_home    			= R.id.actionbar_home;
	public static int actionbar_info_badge_center = R.id.actionbar_info_badge_center;
	public static int actionbar_info_badge_left = R.id.actionbar_info_badge_left;
	public static int actionbar_info_badge_right = R.id.actionbar_info_badge_right;
	public static int actionbar_info_badge_text = R.id.actionbar_info_badge_text;
	public static int actionbar_logo    			= R.id.actionbar_logo;
	public static int actionbar_menu    			= R.id.actionbar_menu;
	public static int actionbar_progress_bar    	= R.id.actionbar_progress_bar;
	public static int actionbar_search  			= R.id.actionbar_search; 
	public static int actionbar_setting_exclamation = R.id.actionbar_setting_exclamation; 
	public static int actionbar_sort    			= R.id.actionbar_sort;
	public static int actionbar_sort_text    	= R.id.actionbar_sort_text;
	public static int actionbar_title   			= R.id.actionbar_title;
	public static int actionbar_title_layout 	= R.id.actionbar_title_layout;
	public static int actionbar_title_sub 		= R.id.actionbar_title_sub;
	public static int actionbar_total_badge_center = R.id.actionbar_total_badge_center;
	public static int actionbar_total_badge_layout = R.id.actionbar_total_badge_layout;
	public static int actionbar_total_badge_left = R.id.actionbar_total_badge_left;
	public static int actionbar_total_badge_right = R.id.actionbar_total_badge_right;
	public static int actionbar_total_badge_text = R.id.actionbar_total_badge_text;
	
	/**
	 * Spelling mixes camelCase and underscores inside one group: addButton, addButtonText and
	 * addButton_for_empty are three separate R.id entries. A caller must use each form exactly as
	 * written. Changing the case or adding an underscore names a different field, or no field at
	 * all.
	 */
	public static int addButton    			    = R.id.addButton;
	public static int addButtonText    			= R.id.addButtonText;
	public static int addButton_for_empty    	= R.id.addButton_for_empty;
	
	/**
	 * From here the blocks run roughly in alphabetical order by field name, which makes an entry
	 * easy to find but is not checked by the compiler. A new field can go anywhere without
	 * changing any value, since each initializer reads only its own R.id entry.
	 */
	public static int avl_shops_ic_chevron    	= R.id.avl_shops_ic_chevron;
	public static int banner_bracket    		= R.id.banner_bracket;
	public static int banner_content    		= R.id.banner_content;
	public static int banner_title    			= R.id.banner_title;
	public static int banner_title_shop_name    = R.id.banner_title_shop_name;
	public static int banner_touchingmoney      = R.id.banner_touchingmoney;
	public static int base_timeline    			= R.id.base_timeline;
	public static int birthday_header_text    	= R.id.birthday_header_text;
	public static int birthday_picker    		= R.id.birthday_picker;
	/**
	 * The box_ entries include box_current_password and box_new_password, which are separate from
	 * password_current and password_new further down. Each pair copies its own R.id entries, so
	 * the two pairs may hold different ints even though their names look alike.
	 */
	public static int box_current_password    	= R.id.box_current_password;
	public static int box_guide    				= R.id.box_guide;
	public static int box_new_password    		= R.id.box_new_password;
	public static int box_show_id    			= R.id.box_show_id;
	public static int box_show_result    		= R.id.box_show_result;
	/**
	 * branch_name and branch_name_header are distinct entries. The _header suffix also appears on
	 * birthday_header_text, email_header_text and name_header_text, each its own value.
	 */
	public static int branch_address    			= R.id.branch_address;
	public static int branch_ic_go    				= R.id.branch_ic_go;
	public static int branch_layout    			= R.id.branch_layout;
	public static int branch_name    			= R.id.branch_name;
	public static int branch_name_header    			= R.id.branch_name_header;
	/**
	 * brand_ uses three numbered slots, 1 to 3. Each slot has brand_N, brand_logo_N and
	 * brand_name_N, nine fields in all. A fourth slot would need three new fields here and three
	 * matching R.id entries; otherwise its initializers fail to compile.
	 */
	public static int brand_1    				= R.id.brand_1;
	public static int brand_2    				= R.id.brand_2;
	public static int brand_3    				= R.id.brand_3;
	public static int brand_card_issue_btn    	= R.id.brand_card_issue_btn;
	public static int brand_card_issue_btn_chevron = R.id.brand_card_issue_btn_chevron;
	public static int brand_card_issue_btn_text    = R.id.brand_card_issue_btn_text;
	public static int brand_logo_1    			= R.id.brand_logo_1;
	public static int brand_logo_2    			= R.id.brand_logo_2;
	public static int brand_logo_3    			= R.id.brand_logo_3;
	public static int brand_membership_count    	= R.id.brand_membership_count;
	public static int brand_membership_info_layout = R.id.brand_membership_info_layout;
	public static int brand_membership_name    	= R.id.brand_membership_name;
	public static int brand_mini_logo    		= R.id.brand_mini_logo;
	public static int brand_name_1    			= R.id.brand_name_1;
	public static int brand_name_2    			= R.id.brand_name_2;
	public static int brand_name_3    			= R.id.brand_name_3;
	/**
	 * The btn_ block is in alphabetical order, e.g. btn_change_password sorts before btn_charge
	 * because "chan" precedes "char". btn_charge has two variants, btn_charge_bank and
	 * btn_charge_credit, each a separate int. The three btn_register_ entries end in fb, id and
	 * kakao.
	 */
	public static int btn_action    			= R.id.btn_action;
	public static int btn_avl_shops 	  		= R.id.btn_avl_shops;
	public static int btn_buy_cash				= R.id.btn_buy_cash;
	public static int btn_cancel				= R.id.btn_cancel;
	public static int btn_change_password   	= R.id.btn_change_password;
	public static int btn_charge				= R.id.btn_charge;
	public static int btn_charge_bank			= R.id.btn_charge_bank;
	public static int btn_charge_credit			= R.id.btn_charge_credit;
	public static int btn_chevron    			= R.id.btn_chevron;
	public static int btn_close    				= R.id.btn_close;
	public static int btn_confirm    			= R.id.btn_confirm;
	public static int btn_coupons    			= R.id.btn_coupons;
	public static int btn_delete    				= R.id.btn_delete;
	public static int btn_fb_checkin    			= R.id.btn_fb_checkin;
	public static int btn_fb_share   			= R.id.btn_fb_share;
	public static int btn_go    					= R.id.btn_go;
	public static int btn_go_home    			= R.id.btn_go_home;
	public static int btn_go_touchingmoney       = R.id.btn_go_touchingmoney;
	public static int btn_guide    			    = R.id.btn_guide;
	public static int btn_layout    				= R.id.btn_layout;
	public static int btn_merge    				= R.id.btn_merge;
	public static int btn_my_location    		= R.id.btn_my_location;
	public static int btn_next    			    = R.id.btn_next;
	public static int btn_pass    			    = R.id.btn_pass;
	public static int btn_previous    			= R.id.btn_previous;
	public static int btn_rate_shop    			= R.id.btn_rate_shop;
	public static int btn_refund				= R.id.btn_refund;
	public static int btn_register_fb   			= R.id.btn_register_fb;
	public static int btn_register_id   			= R.id.btn_register_id;
	public static int btn_register_kakao   		= R.id.btn_register_kakao;
	public static int btn_relogin    			= R.id.btn_relogin;
	public static int btn_rename    				= R.id.btn_rename; 
	public static int btn_restore    			= R.id.btn_restore;
	public static int btn_search_go    			= R.id.btn_search_go;
	public static int btn_search_reset    		= R.id.btn_search_reset;
	public static int btn_show_near    			= R.id.btn_show_near; 
	public static int btn_survey    				= R.id.btn_survey;
	public static int btn_text  					= R.id.btn_text;
	public static int btn_user_review    		= R.id.btn_user_review;
	public static int btn_zoom_in    			= R.id.btn_zoom_in;
	public static int btn_zoom_out   			= R.id.btn_zoom_out;
	/**
	 * bullet sits alone after the btn_ block; coupon_cond_bullet further down is a different entry
	 * with its own value.
	 */
	public static int bullet				   		= R.id.bullet;
	/**
	 * button_ repeats the slot pattern with indices 1 to 3: button_N, button_image_N and
	 * button_text_N give nine fields. button_submit has no number. buttons_layout (plural),
	 * layout_buttons, btn_layout and coupon_buttons are four distinct entries despite similar
	 * names.
	 */
	public static int button_1   				= R.id.button_1;
	public static int button_2   				= R.id.button_2;
	public static int button_3   				= R.id.button_3;
	public static int button_image_1    			= R.id.button_image_1; 
	public static int button_image_2    			= R.id.button_image_2; 
	public static int button_image_3    			= R.id.button_image_3; 
	public static int button_submit    			= R.id.button_submit; 
	public static int button_text_1    			= R.id.button_text_1; 
	public static int button_text_2    			= R.id.button_text_2; 
	public static int button_text_3    			= R.id.button_text_3; 
	public static int buttons_layout    			= R.id.buttons_layout; 
	/**
	 * buy_cash_content and buy_cash_label pair up, while btn_buy_cash and layout_buy_cash sit in
	 * other blocks under other prefixes. Searching for buy_cash finds all four.
	 */
	public static int buy_cash_content			= R.id.buy_cash_content;
	public static int buy_cash_label				= R.id.buy_cash_label;
	
	/**
	 * calendar_gridview is distinct from the unprefixed gridview and from homepage_staff_gridview
	 * and shop_sort_gridview.
	 */
	public static int calendar_gridview    		= R.id.calendar_gridview;
	public static int calendar_title    			= R.id.calendar_title;
	
	/**
	 * card_rename_default_ runs over indices 0 to 4, but index 0 has only the base entry and _btn,
	 * while indices 1 to 4 each also have _text. That gives 2 + 4 × 3 = 14 fields. Code that forms
	 * a _text name from an index would find no field for 0.
	 */
	public static int card_frame 				= R.id.card_frame; 
	public static int card_initial_text 			= R.id.card_initial_text; 
	public static int card_layout 				= R.id.card_layout; 
	public static int card_null					= R.id.card_null; 
	public static int card_progress_bar 			= R.id.card_progress_bar; 
	public static int card_refreshing_text 		= R.id.card_refreshing_text; 
	public static int card_rename_default_0 		= R.id.card_rename_default_0; 
	public static int card_rename_default_0_btn 	= R.id.card_rename_default_0_btn; 
	public static int card_rename_default_1 		= R.id.card_rename_default_1; 
	public static int card_rename_default_1_btn 	= R.id.card_rename_default_1_btn; 
	public static int card_rename_default_1_text 	= R.id.card_rename_default_1_text; 
	public static int card_rename_default_2 		= R.id.card_rename_default_2; 
	public static int card_rename_default_2_btn 	= R.id.card_rename_default_2_btn; 
	public static int card_rename_default_2_text 	= R.id.card_rename_default_2_text; 
	public static int card_rename_default_3 		= R.id.card_rename_default_3; 
	public static int card_rename_default_3_btn 	= R.id.card_rename_default_3_btn; 
	public static int card_rename_default_3_text 	= R.id.card_rename_default_3_text; 
	public static int card_rename_default_4 		= R.id.card_rename_default_4; 
	public static int card_rename_default_4_btn 	= R.id.card_rename_default_4_btn; 
	public static int card_rename_default_4_text 	= R.id.card_rename_default_4_text; 
	
	/**
	 * Each of id, rftype and techtype appears twice, once under cardreader_ and once under
	 * cardreaderlabel_ (no underscore between reader and label), six fields in all.
	 * cardreader_detail has no label counterpart.
	 */
	public static int cardreader_detail			= R.id.cardreader_detail; 	
	public static int cardreader_id				= R.id.cardreader_id; 	
	public static int cardreader_rftype			= R.id.cardreader_rftype; 	
	public static int cardreader_techtype		= R.id.cardreader_techtype; 	
	public static int cardreaderlabel_id			= R.id.cardreaderlabel_id; 	
	public static int cardreaderlabel_rftype		= R.id.cardreaderlabel_rftype; 	
	public static int cardreaderlabel_techtype	= R.id.cardreaderlabel_techtype; 	
	 
	/**
	 * checkbox and checkbox_text are unprefixed; checkbox_use_https and checkbox_use_timeout are
	 * separate entries. register_checkbox_policy, register_checkbox_terms and the
	 * signout_checkbox_ entries each hold their own values.
	 */
	public static int checkbox    				= R.id.checkbox; 
	public static int checkbox_text    			= R.id.checkbox_text; 
	public static int checkbox_use_https    		= R.id.checkbox_use_https; 
	public static int checkbox_use_timeout    	= R.id.checkbox_use_timeout; 
	public static int checkin_time    			= R.id.checkin_time; 
	public static int checkin_where    			= R.id.checkin_where; 
	/**
	 * comment_line_ comes in top, mid and bottom; sector_line and history_ use only top and
	 * bottom. Each name copies its own R.id entry, so the mid variant exists only here.
	 */
	public static int comment_layout    			= R.id.comment_layout; 
	public static int comment_line_bottom    	= R.id.comment_line_bottom; 
	public static int comment_line_mid    		= R.id.comment_line_mid; 
	public static int comment_line_top    		= R.id.comment_line_top; 
	public static int count    					= R.id.count; 
	
	/**
	 * coupon_cond_ uses a two-level index: the first number runs 1 to 3 and the second 1 to 2,
	 * giving six fields, coupon_cond_1_1 through coupon_cond_3_2. coupon_cond, coupon_cond_bullet
	 * and coupon_cond_layout sit beside them without numbers.
	 */
	public static int coupon_btn_delete    		= R.id.coupon_btn_delete; 
	public static int coupon_btn_fb_share    	= R.id.coupon_btn_fb_share; 
	public static int coupon_btn_go_home    		= R.id.coupon_btn_go_home;
	public static int coupon_buttons    			= R.id.coupon_buttons; 
	public static int coupon_cond    			= R.id.coupon_cond; 
	public static int coupon_cond_1_1    		= R.id.coupon_cond_1_1; 
	public static int coupon_cond_1_2    		= R.id.coupon_cond_1_2; 
	public static int coupon_cond_2_1    		= R.id.coupon_cond_2_1; 
	public static int coupon_cond_2_2    		= R.id.coupon_cond_2_2;
	public static int coupon_cond_3_1    		= R.id.coupon_cond_3_1; 
	public static int coupon_cond_3_2    		= R.id.coupon_cond_3_2; 
	public static int coupon_cond_bullet    		= R.id.coupon_cond_bullet; 
	public static int coupon_cond_layout    		= R.id.coupon_cond_layout;
	public static int coupon_counter				= R.id.coupon_counter;
	/**
	 * coupon_cover_ has seven variants: download, expired, pending, possess, rewarded, soldout and
	 * used. Note the spelling soldout without an underscore here, against cover_sold_out further
	 * down. They are different names copying different R.id entries.
	 */
	public static int coupon_cover_download    	        = R.id.coupon_cover_download; 
	public static int coupon_cover_expired    			= R.id.coupon_cover_expired; 
	public static int coupon_cover_pending    			= R.id.coupon_cover_pending; 
	public static int coupon_cover_possess    		= R.id.coupon_cover_possess; 
	public static int coupon_cover_rewarded    	    	= R.id.coupon_cover_rewarded; 
	public static int coupon_cover_soldout    			= R.id.coupon_cover_soldout; 
	public static int coupon_cover_used    		        = R.id.coupon_cover_used; 
	public static int coupon_date    					= R.id.coupon_date; 
	public static int coupon_extra_2    					= R.id.coupon_extra_2;
	public static int coupon_guide    					= R.id.coupon_guide;
	public static int coupon_image    					= R.id.coupon_image; 
	public static int coupon_image_layout    		= R.id.coupon_image_layout; 
	public static int coupon_label   					= R.id.coupon_label;
	public static int coupon_layout    					= R.id.coupon_layout; 
	public static int coupon_line    					= R.id.coupon_line; 
	public static int coupon_logo    					= R.id.coupon_logo; 
	public static int coupon_logo_frame    				= R.id.coupon_logo_frame; 
	public static int coupon_null						= R.id.coupon_null; 
	/**
	 * The coupon_shop_ entries pair a label with a text for guide and for location, plus
	 * coupon_shop_name and coupon_shop_branch, each a separate int.
	 */
	public static int coupon_shop_branch   				= R.id.coupon_shop_branch;
	public static int coupon_shop_guide_label    		= R.id.coupon_shop_guide_label; 
	public static int coupon_shop_guide_text    			= R.id.coupon_shop_guide_text; 
	public static int coupon_shop_location_label    		= R.id.coupon_shop_location_label; 
	public static int coupon_shop_location_text    		= R.id.coupon_shop_location_text; 
	public static int coupon_shop_name    				= R.id.coupon_shop_name; 
	public static int coupon_tag_touchingmoney	        = R.id.coupon_tag_touchingmoney; 
	public static int coupon_text_urgent    				= R.id.coupon_text_urgent; 
	public static int coupon_title    					= R.id.coupon_title; 
	
	public static int coupons_ic_chevron    		= R.id.coupons_ic_chevron;
	
	/**
	 * cover_expired and cover_sold_out are distinct from coupon_cover_expired and
	 * coupon_cover_soldout. A caller that picks one where the other was meant still compiles,
	 * since every field is an int.
	 */
	public static int cover_expired    			= R.id.cover_expired; 
	public static int cover_sold_out    			= R.id.cover_sold_out; 
	
	public static int custom_actionbar    		= R.id.custom_actionbar; 
	public static int custom_field_key    		= R.id.custom_field_key; 
	public static int custom_field_value    		= R.id.custom_field_value; 
	public static int custom_server_domain    	= R.id.custom_server_domain;
	public static int custom_server_domain_layout = R.id.custom_server_domain_layout; 
	
	/**
	 * dialog_btn_left and dialog_btn_right stand apart from the history_dialog_,
	 * notification_dialog_ and profile_dialog_ entries. Each prefix copies a different set of R.id
	 * entries.
	 */
	public static int dialog_btn_left    		= R.id.dialog_btn_left; 
	public static int dialog_btn_right    		= R.id.dialog_btn_right; 
	public static int dialog_image    			= R.id.dialog_image; 
	public static int dialog_text    			= R.id.dialog_text; 
	
	/**
	 * downcoupon_ uses two numbered slots. Each slot N has downcoupon_N with _back and _front,
	 * plus line_N, logo_N, logo_soldout_N, shop_distance_N, shop_name_N, title_N and title_back_N.
	 * The back buttons differ by side: btn_back_left_N has _icon and _text members, while
	 * btn_back_right_N has neither.
	 */
	public static int downcoupon_1    			= R.id.downcoupon_1;
	public static int downcoupon_1_back    	= R.id.downcoupon_1_back;
	public static int downcoupon_1_front    		= R.id.downcoupon_1_front;
	public static int downcoupon_2    			= R.id.downcoupon_2;
	public static int downcoupon_2_back    	= R.id.downcoupon_2_back;
	public static int downcoupon_2_front    		= R.id.downcoupon_2_front;
	public static int downcoupon_btn_back_left_1    			= R.id.downcoupon_btn_back_left_1;
	public static int downcoupon_btn_back_left_1_icon    	= R.id.downcoupon_btn_back_left_1_icon;
	public static int downcoupon_btn_back_left_1_text    	= R.id.downcoupon_btn_back_left_1_text;
	public static int downcoupon_btn_back_left_2    			= R.id.downcoupon_btn_back_left_2;
	public static int downcoupon_btn_back_left_2_icon    	= R.id.downcoupon_btn_back_left_2_icon;
	public static int downcoupon_btn_back_left_2_text    	= R.id.downcoupon_btn_back_left_2_text;
	public static int downcoupon_btn_back_right_1   			= R.id.downcoupon_btn_back_right_1;
	public static int downcoupon_btn_back_right_2   			= R.id.downcoupon_btn_back_right_2;
	public static int downcoupon_line_1    		= R.id.downcoupon_line_1;
	public static int downcoupon_line_2    		= R.id.downcoupon_line_2;
	public static int downcoupon_logo_1    		= R.id.downcoupon_logo_1; 
	public static int downcoupon_logo_2    		= R.id.downcoupon_logo_2; 
	public static int downcoupon_logo_soldout_1 	= R.id.downcoupon_logo_soldout_1; 
	public static int downcoupon_logo_soldout_2 	= R.id.downcoupon_logo_soldout_2; 
	/**
	 * downcoupon_myshops_layout and downcoupon_popular_layout are separate from
	 * label_downcoupon_myshops, label_downcoupon_popular and section_downcoupon_myshops. The same
	 * words appear under three prefixes, each bound to its own R.id entry.
	 */
	public static int downcoupon_myshops_layout	= R.id.downcoupon_myshops_layout;
	public static int downcoupon_popular_layout	= R.id.downcoupon_popular_layout;
	public static int downcoupon_shop_distance_1	= R.id.downcoupon_shop_distance_1;
	public static int downcoupon_shop_distance_2	= R.id.downcoupon_shop_distance_2;
	public static int downcoupon_shop_name_1    	= R.id.downcoupon_shop_name_1; 	
	public static int downcoupon_shop_name_2    	= R.id.downcoupon_shop_name_2; 	
	public static int downcoupon_title_1    		= R.id.downcoupon_title_1;
	public static int downcoupon_title_2    		= R.id.downcoupon_title_2;
	public static int downcoupon_title_back_1    = R.id.downcoupon_title_back_1;
	public static int downcoupon_title_back_2    = R.id.downcoupon_title_back_2;
	
	/**
	 * The two dummy_padding_ entries and text_dummy_1 and text_dummy_2 are ordinary copied ints
	 * like every other field.
	 */
	public static int dummy_padding_1    		= R.id.dummy_padding_1; 
	public static int dummy_padding_2    		= R.id.dummy_padding_2; 
	
	/**
	 * email_default_ has the same shape as card_rename_default_ but stops at 3. Index 0 has the
	 * base entry and _btn only, and indices 1 to 3 add _text, giving 2 + 3 × 3 = 11 fields. The
	 * lone email field precedes them.
	 */
	public static int edit_search    			= R.id.edit_search; 
	public static int email 							= R.id.email; 
	public static int email_default_0 					= R.id.email_default_0; 
	public static int email_default_0_btn 				= R.id.email_default_0_btn; 
	public static int email_default_1 					= R.id.email_default_1; 
	public static int email_default_1_btn 				= R.id.email_default_1_btn; 
	public static int email_default_1_text 				= R.id.email_default_1_text; 
	public static int email_default_2 					= R.id.email_default_2; 
	public static int email_default_2_btn 				= R.id.email_default_2_btn; 
	public static int email_default_2_text 				= R.id.email_default_2_text; 
	public static int email_default_3 					= R.id.email_default_3; 
	public static int email_default_3_btn 				= R.id.email_default_3_btn; 
	public static int email_default_3_text 				= R.id.email_default_3_text; 
	public static int email_header_text 				= R.id.email_header_text; 
	/**
	 * emptyText (camelCase), text_empty, layout_empty and history_text_empty are four different
	 * entries. text_empty_sub extends only text_empty.
	 */
	public static int emptyText    						= R.id.emptyText; 
	/**
	 * The event_ entries hold content, image, image_layout, label, link and title. message_
	 * further down uses the same six suffixes under its own prefix.
	 */
	public static int event_content    					= R.id.event_content; 
	public static int event_image    					= R.id.event_image; 
	public static int event_image_layout    				= R.id.event_image_layout; 
	public static int event_label    					= R.id.event_label; 
	public static int event_link    						= R.id.event_link; 
	public static int event_title    					= R.id.event_title; 
	
	/**
	 * expired_icon and expired_icon_back pair up, and expired_shadow_ comes as back and front. The
	 * back/front wording recurs in downcoupon_ and text_shop_name_.
	 */
	public static int expired_icon    					= R.id.expired_icon; 
	public static int expired_icon_back   				= R.id.expired_icon_back; 
	public static int expired_shadow_back    			= R.id.expired_shadow_back; 
	public static int expired_shadow_front    			= R.id.expired_shadow_front; 
	
	/**
	 * The _tail_icon suffix also ends inquire_, logout_, membershipcards_, name_, signout_ and
	 * touchingcards_ entries, as well as homepage_introduce_event_tail_icon. Alphabetical
	 * placement scatters them, so a suffix search finds the whole set.
	 */
	public static int faq_tail_icon    					= R.id.faq_tail_icon;
	
	public static int fb_icon_photo    					= R.id.fb_icon_photo; 
	public static int fb_icon_tag    					= R.id.fb_icon_tag; 
	public static int fb_link_layout    					= R.id.fb_link_layout; 
	public static int fb_message_edit    				= R.id.fb_message_edit; 
	public static int fb_share_layout    				= R.id.fb_share_layout; 
	public static int fb_share_pic    					= R.id.fb_share_pic; 
	public static int fb_share_text   					= R.id.fb_share_text; 
	public static int fb_tag_layout   					= R.id.fb_tag_layout; 
	public static int fb_text_action    					= R.id.fb_text_action; 
	public static int fb_user_photo    					= R.id.fb_user_photo; 
	
	/**
	 * The find_ entries are find_id_email, find_pass_email, find_password, find_password_id and
	 * find_password_number. login_dialog_find_id and login_dialog_find_password are separate
	 * entries under the login prefix.
	 */
	public static int find_id_email    					= R.id.find_id_email; 
	public static int find_pass_email    				= R.id.find_pass_email; 
	public static int find_password   					= R.id.find_password; 
	public static int find_password_id    				= R.id.find_password_id; 
	public static int find_password_number    			= R.id.find_password_number; 
	
	/**
	 * footerView, fragment_container and gridview stand alone. gridview is unprefixed and distinct
	 * from the three prefixed gridview entries.
	 */
	public static int footerView   						= R.id.footerView; 
	
	public static int fragment_container   				= R.id.fragment_container; 
	
	public static int gridview   						= R.id.gridview; 
	
	public static int guide_comment   					= R.id.guide_comment; 
	public static int guide_survey   					= R.id.guide_survey; 
	
	/**
	 * header_card, header_coupon and header_survey share their card/coupon/survey suffixes with
	 * icon_ and title_ entries below. Each is a separate R.id copy, so the triple has to be kept
	 * in step by hand.
	 */
	public static int header_card	    				= R.id.header_card; 
	public static int header_coupon    					= R.id.header_coupon; 
	public static int header_label    					= R.id.header_label;
	public static int header_layout    					= R.id.header_layout;
	public static int header_survey    					= R.id.header_survey;
	public static int header_text    					= R.id.header_text; 
	/**
	 * The history_dialog_ entries form their own subgroup inside history_. Note
	 * history_dialog_progressbar spells progressbar without an underscore, unlike progress_bar
	 * elsewhere.
	 */
	public static int history_bottom_line    			= R.id.history_bottom_line; 
	public static int history_dialog_btn_close    		= R.id.history_dialog_btn_close; 
	public static int history_dialog_empty_text  		= R.id.history_dialog_empty_text; 
	public static int history_dialog_guide_text  		= R.id.history_dialog_guide_text; 
	public static int history_dialog_next    			= R.id.history_dialog_next; 
	public static int history_dialog_next_icon    		= R.id.history_dialog_next_icon; 
	public static int history_dialog_progressbar    		= R.id.history_dialog_progressbar; 
	public static int history_dialog_spinner    			= R.id.history_dialog_spinner;
	public static int history_dialog_text_branch    		= R.id.history_dialog_text_branch;
	public static int history_dialog_text_date    		= R.id.history_dialog_text_date; 
	public static int history_dialog_text_mile    		= R.id.history_dialog_text_mile; 
	public static int history_dialog_text_type   		= R.id.history_dialog_text_type; 
	public static int history_dialog_title  				= R.id.history_dialog_title; 
	/**
	 * history_item_, history_text_mile_ and history_text_time_ each run over 1 to 3, nine fields.
	 * Unnumbered history_text_mile and history_text_time also exist, so a name without a number is
	 * a different entry from history_text_mile_1.
	 */
	public static int history_item_1    					= R.id.history_item_1; 
	public static int history_item_2    					= R.id.history_item_2; 
	public static int history_item_3    					= R.id.history_item_3; 
	public static int history_layout    					= R.id.history_layout; 
	public static int history_more    					= R.id.history_more; 
	public static int history_more_ic_chevron    		= R.id.history_more_ic_chevron; 
	public static int history_popup_banner   			= R.id.history_popup_banner; 
	/**
	 * history_text_balance comes with _header and _tail; touchingmoney_text_balance has those plus
	 * _unit. history_text_unit is a separate unprefixed history entry.
	 */
	public static int history_text_balance   			= R.id.history_text_balance; 
	public static int history_text_balance_header   		= R.id.history_text_balance_header; 
	public static int history_text_balance_tail   		= R.id.history_text_balance_tail; 
	public static int history_text_current    			= R.id.history_text_current; 
	public static int history_text_current_header   		= R.id.history_text_current_header; 
	public static int history_text_empty   				= R.id.history_text_empty; 
	public static int history_text_mile    				= R.id.history_text_mile; 
	public static int history_text_mile_1    			= R.id.history_text_mile_1; 
	public static int history_text_mile_2    			= R.id.history_text_mile_2; 
	public static int history_text_mile_3    			= R.id.history_text_mile_3; 
	public static int history_text_shop_name 			= R.id.history_text_shop_name; 
	public static int history_text_tail 					= R.id.history_text_tail; 
	public static int history_text_time    				= R.id.history_text_time; 
	public static int history_text_time_1    			= R.id.history_text_time_1; 
	public static int history_text_time_2    			= R.id.history_text_time_2; 
	public static int history_text_time_3    			= R.id.history_text_time_3; 
	public static int history_text_unit    				= R.id.history_text_unit; 
	public static int history_top_line    				= R.id.history_top_line; 
	
	public static int home_merge_text 					= R.id.home_merge_text;
	
	/**
	 * homepage_ is the largest block. Its bbs entries split into homepage_bbs_button_ (delete,
	 * layout, modify, reply) and homepage_bbs_reply_ (button_delete, button_modify, date, header,
	 * icon, layout, shopname), each its own int.
	 */
	public static int homepage_banner_shop_branch  		= R.id.homepage_banner_shop_branch;
	public static int homepage_banner_shop_name  		= R.id.homepage_banner_shop_name;
	public static int homepage_bbs_btn  					= R.id.homepage_bbs_btn;
	public static int homepage_bbs_btn_text  			= R.id.homepage_bbs_btn_text;
	public static int homepage_bbs_button_delete  		= R.id.homepage_bbs_button_delete;
	public static int homepage_bbs_button_layout  		= R.id.homepage_bbs_button_layout;
	public static int homepage_bbs_button_modify  		= R.id.homepage_bbs_button_modify;
	public static int homepage_bbs_button_reply  		= R.id.homepage_bbs_button_reply;
	public static int homepage_bbs_count_text  			= R.id.homepage_bbs_count_text;
	public static int homepage_bbs_empty_text  			= R.id.homepage_bbs_empty_text;
	public static int homepage_bbs_reply_button_delete  	= R.id.homepage_bbs_reply_button_delete;
	public static int homepage_bbs_reply_button_modify  	= R.id.homepage_bbs_reply_button_modify;
	public static int homepage_bbs_reply_date  			= R.id.homepage_bbs_reply_date;
	public static int homepage_bbs_reply_header  		= R.id.homepage_bbs_reply_header;
	public static int homepage_bbs_reply_icon  			= R.id.homepage_bbs_reply_icon;
	public static int homepage_bbs_reply_layout  		= R.id.homepage_bbs_reply_layout;
	public static int homepage_bbs_reply_shopname  		= R.id.homepage_bbs_reply_shopname;
	public static int homepage_btn_kakao  				= R.id.homepage_btn_kakao;
	public static int homepage_btn_play  				= R.id.homepage_btn_play;
	public static int homepage_button_back  				= R.id.homepage_button_back;
	public static int homepage_coupon_issue 				= R.id.homepage_coupon_issue;
	public static int homepage_coupon_issue_icon 		= R.id.homepage_coupon_issue_icon;
	public static int homepage_coupon_issue_text 		= R.id.homepage_coupon_issue_text;
	public static int homepage_downcoupon_count_text 	= R.id.homepage_downcoupon_count_text;
	public static int homepage_downcoupon_layout 		= R.id.homepage_downcoupon_layout;
	public static int homepage_event_count_text 			= R.id.homepage_event_count_text;
	public static int homepage_event_layout 				= R.id.homepage_event_layout;
	public static int homepage_event_sector_line 		= R.id.homepage_event_sector_line;
	public static int homepage_image_photo 				= R.id.homepage_image_photo;
	public static int homepage_image_photo_shadow 		= R.id.homepage_image_photo_shadow;
	/**
	 * homepage_image_star_ and homepage_list_item_star_ each run 1 to 5, as does rate_star_
	 * further down, fifteen star fields in all. Only the list_item series has a star_layout entry.
	 */
	public static int homepage_image_star_1 				= R.id.homepage_image_star_1;
	public static int homepage_image_star_2 				= R.id.homepage_image_star_2;
	public static int homepage_image_star_3 				= R.id.homepage_image_star_3;
	public static int homepage_image_star_4 				= R.id.homepage_image_star_4;
	public static int homepage_image_star_5 				= R.id.homepage_image_star_5;
	/**
	 * homepage_introduce_button_ has six buttons: about, call, faq, homepage, map and policy. Only
	 * homepage adds _icon and _text members.
	 */
	public static int homepage_introduce_button_about	= R.id.homepage_introduce_button_about;
	public static int homepage_introduce_button_call 	= R.id.homepage_introduce_button_call;
	public static int homepage_introduce_button_faq 		= R.id.homepage_introduce_button_faq;
	public static int homepage_introduce_button_homepage	= R.id.homepage_introduce_button_homepage;
	public static int homepage_introduce_button_homepage_icon = R.id.homepage_introduce_button_homepage_icon;
	public static int homepage_introduce_button_homepage_text = R.id.homepage_introduce_button_homepage_text;
	public static int homepage_introduce_button_map 		= R.id.homepage_introduce_button_map;
	public static int homepage_introduce_button_policy 	= R.id.homepage_introduce_button_policy;
	public static int homepage_introduce_event_layout 	= R.id.homepage_introduce_event_layout;
	public static int homepage_introduce_event_tail_icon = R.id.homepage_introduce_event_tail_icon;
	public static int homepage_introduce_event_text 		= R.id.homepage_introduce_event_text;
	public static int homepage_list_item_date 			= R.id.homepage_list_item_date;
	public static int homepage_list_item_report 			= R.id.homepage_list_item_report;
	public static int homepage_list_item_star_1 			= R.id.homepage_list_item_star_1;
	public static int homepage_list_item_star_2 			= R.id.homepage_list_item_star_2;
	public static int homepage_list_item_star_3 			= R.id.homepage_list_item_star_3;
	public static int homepage_list_item_star_4 			= R.id.homepage_list_item_star_4;
	public static int homepage_list_item_star_5 			= R.id.homepage_list_item_star_5;
	public static int homepage_list_item_star_layout 	= R.id.homepage_list_item_star_layout;
	public static int homepage_list_item_userid 			= R.id.homepage_list_item_userid;
	/**
	 * The _count_text suffix ends seven homepage_ entries: bbs, downcoupon, event, movie,
	 * my_coupon, photo and prepay. store_coupon_count and store_event_count use a different form.
	 */
	public static int homepage_movie_count_text 			= R.id.homepage_movie_count_text;
	public static int homepage_movie_gallery 			= R.id.homepage_movie_gallery;
	public static int homepage_my_coupon_count_text 		= R.id.homepage_my_coupon_count_text;
	public static int homepage_my_coupon_layout 			= R.id.homepage_my_coupon_layout;
	public static int homepage_photo_count_text 			= R.id.homepage_photo_count_text;
	public static int homepage_photo_gallery 			= R.id.homepage_photo_gallery;
	public static int homepage_photo_sector_line 		= R.id.homepage_photo_sector_line;
	public static int homepage_prepay_count_text 		= R.id.homepage_prepay_count_text;
	public static int homepage_prepay_layout 			= R.id.homepage_prepay_layout;
	public static int homepage_staff_gridview 			= R.id.homepage_staff_gridview;
	public static int homepage_staff_sector_line 		= R.id.homepage_staff_sector_line;
	public static int homepage_text_coupon 				= R.id.homepage_text_coupon;
	public static int homepage_text_distance 			= R.id.homepage_text_distance;
	public static int homepage_text_introduce 			= R.id.homepage_text_introduce;
	public static int homepage_text_rank 				= R.id.homepage_text_rank;
	public static int homepage_text_user_count 			= R.id.homepage_text_user_count;
	public static int homepage_user_rank 				= R.id.homepage_user_rank;
	/**
	 * homepagelabel_ has no underscore between homepage and label, so these nine entries (bbs,
	 * coupon, downcoupon, event, movie, photo, prepay, staff, survey) are not under the homepage_
	 * prefix. A search for homepage_label finds none of them.
	 */
	public static int homepagelabel_bbs 		  			= R.id.homepagelabel_bbs;
	public static int homepagelabel_coupon 	  	    	= R.id.homepagelabel_coupon;
	public static int homepagelabel_downcoupon 	  		= R.id.homepagelabel_downcoupon;
	public static int homepagelabel_event 		  		= R.id.homepagelabel_event;
	public static int homepagelabel_movie 		  		= R.id.homepagelabel_movie;
	public static int homepagelabel_photo 		  		= R.id.homepagelabel_photo;
	public static int homepagelabel_prepay 		  		= R.id.homepagelabel_prepay;
	public static int homepagelabel_staff 		  		= R.id.homepagelabel_staff;
	public static int homepagelabel_survey 		  		= R.id.homepagelabel_survey;
	
	/**
	 * ic_ and icon_ are separate prefixes. ic_action_sort, ic_badge and ic_badge_touchingmoney sit
	 * apart from the icon_ entries that follow.
	 */
	public static int ic_action_sort  					= R.id.ic_action_sort; 
	public static int ic_badge    						= R.id.ic_badge; 
	public static int ic_badge_touchingmoney    			= R.id.ic_badge_touchingmoney; 
	
	/**
	 * icon_has_event and icon_has_event_selected are two separate ints. icon_card, icon_coupon and
	 * icon_survey repeat the triple used by header_ and title_.
	 */
	public static int icon_card    						= R.id.icon_card; 
	public static int icon_comment    					= R.id.icon_comment; 
	public static int icon_coupon    					= R.id.icon_coupon; 
	public static int icon_has_event    					= R.id.icon_has_event; 
	public static int icon_has_event_selected    		= R.id.icon_has_event_selected; 
	public static int icon_history_back    				= R.id.icon_history_back; 
	public static int icon_survey    					= R.id.icon_survey; 
	
	/**
	 * image, imageContainer, imageView, imageView1, imageView2, imageViewIcon and image_photo are
	 * seven distinct names. Java is case-sensitive, so imageView and imageview would also differ.
	 */
	public static int image    							= R.id.image; 
	public static int imageContainer    					= R.id.imageContainer; 
	public static int imageView    						= R.id.imageView; 
	public static int imageView1    						= R.id.imageView1; 
	public static int imageView2    						= R.id.imageView2; 
	public static int imageViewIcon    					= R.id.imageViewIcon; 
	public static int image_photo    					= R.id.image_photo; 
	
	public static int info_photo   						= R.id.info_photo; 
	public static int info_refreshing_text 				= R.id.info_refreshing_text; 
	
	public static int inquire_tail_icon                 = R.id.inquire_tail_icon;
	
	/**
	 * is_active and is_today are plain ints like the rest, not booleans, despite the is_ prefix.
	 */
	public static int is_active    						= R.id.is_active; 
	public static int is_today    						= R.id.is_today; 
	
	/**
	 * kakaolink_ has label_message and label_preview beside message and preview, plus text and
	 * three text_preview_ parts: header, middle and tail.
	 */
	public static int kakaolink_label_message   			= R.id.kakaolink_label_message; 
	public static int kakaolink_label_preview   			= R.id.kakaolink_label_preview; 
	public static int kakaolink_message   				= R.id.kakaolink_message; 
	public static int kakaolink_preview   				= R.id.kakaolink_preview; 
	public static int kakaolink_text   					= R.id.kakaolink_text; 
	public static int kakaolink_text_preview_header    	= R.id.kakaolink_text_preview_header; 
	public static int kakaolink_text_preview_middle    	= R.id.kakaolink_text_preview_middle; 
	public static int kakaolink_text_preview_tail   		= R.id.kakaolink_text_preview_tail; 
	
	/**
	 * label and layout are unprefixed entries. Other fields reuse those words as prefixes or
	 * suffixes, and each of those copies its own R.id entry.
	 */
	public static int label    							= R.id.label; 
	public static int label_downcoupon_label    			= R.id.label_downcoupon_label; 
	public static int label_downcoupon_myshops   		= R.id.label_downcoupon_myshops; 
	public static int label_downcoupon_popular   		= R.id.label_downcoupon_popular; 
	
	/**
	 * The layout_ block is alphabetical. layout_reward and layout_reward_coupon differ from the
	 * reward_coupon_ entries below, and layout_progressbar is spelled without an underscore,
	 * unlike progress_bar_layout.
	 */
	public static int layout    							= R.id.layout; 
	public static int layout_back    					= R.id.layout_back; 
	public static int layout_badge    					= R.id.layout_badge; 
	public static int layout_banner    					= R.id.layout_banner; 
	public static int layout_body    					= R.id.layout_body; 
	public static int layout_buttons    					= R.id.layout_buttons; 
	public static int layout_buy_cash                = R.id.layout_buy_cash;
	public static int layout_card    					= R.id.layout_card; 
	public static int layout_confirm    					= R.id.layout_confirm; 
	public static int layout_coupon    					= R.id.layout_coupon; 
	public static int layout_empty    					= R.id.layout_empty; 
	public static int layout_front    					= R.id.layout_front; 
	public static int layout_guide    					= R.id.layout_guide; 
	public static int layout_header    					= R.id.layout_header; 
	public static int layout_history    					= R.id.layout_history; 
	public static int layout_item     					= R.id.layout_item;
	public static int layout_main    					= R.id.layout_main; 
	public static int layout_pay    					= R.id.layout_pay;
	public static int layout_pay_soldout             = R.id.layout_pay_soldout;
	public static int layout_phone_number 		    = R.id.layout_phone_number; 
	public static int layout_policy    					= R.id.layout_policy; 
	public static int layout_progressbar             = R.id.layout_progressbar;
	public static int layout_reward    					= R.id.layout_reward;    
	public static int layout_reward_coupon			    = R.id.layout_reward_coupon;
	public static int layout_show_all    				= R.id.layout_show_all; 
	public static int layout_show_near  					= R.id.layout_show_near; 
	public static int layout_tail    					= R.id.layout_tail; 
	public static int layout_terms    					= R.id.layout_terms; 
	public static int layout_title    					= R.id.layout_title; 
	
	/**
	 * line_divider, line_divider_empty and line_divider_guide share a stem. line_rate_bar is
	 * separate from rate_bar.
	 */
	public static int line_divider    					= R.id.line_divider;
	public static int line_divider_empty    			= R.id.line_divider_empty;
	public static int line_divider_guide    			= R.id.line_divider_guide;
	public static int line_rate_bar    					= R.id.line_rate_bar;
	
	public static int link_logo    						= R.id.link_logo; 
	public static int link_shop_name    					= R.id.link_shop_name; 
	public static int link_title    						= R.id.link_title; 
	
	/**
	 * listview is unprefixed, and the seven listview_ variants (basic, brand, detail, downcoupon,
	 * popular_more, search, shop) are each distinct. recyclerview further down is another separate
	 * entry.
	 */
	public static int list_shadow    					= R.id.list_shadow; 
	public static int listview    						= R.id.listview; 
	public static int listview_basic						= R.id.listview_basic;
	public static int listview_brand 					= R.id.listview_brand;
	public static int listview_detail 					= R.id.listview_detail;
	public static int listview_downcoupon 				= R.id.listview_downcoupon;
	public static int listview_popular_more 				= R.id.listview_popular_more;
	public static int listview_search 					= R.id.listview_search; 
	public static int listview_shop 						= R.id.listview_shop; 
	
	/**
	 * login_id_icon exists both without a number and as _1 and _2, three separate ints.
	 * login_dialog_box and login_dialog_box_2 follow the _2 pattern also used by profile_box,
	 * register_box and verify_phone_box.
	 */
	public static int login_button   					= R.id.login_button;
	public static int login_dialog_box   				= R.id.login_dialog_box;
	public static int login_dialog_box_2   				= R.id.login_dialog_box_2;
	public static int login_dialog_button_login   		= R.id.login_dialog_button_login;
	public static int login_dialog_find_divider   		= R.id.login_dialog_find_divider;
	public static int login_dialog_find_id 				= R.id.login_dialog_find_id;
	public static int login_dialog_find_password 		= R.id.login_dialog_find_password;
	public static int login_dialog_id    				= R.id.login_dialog_id;
	public static int login_dialog_password    			= R.id.login_dialog_password;
	public static int login_id_icon    					= R.id.login_id_icon;
	public static int login_id_icon_1    				= R.id.login_id_icon_1;
	public static int login_id_icon_2    				= R.id.login_id_icon_2;
	public static int login_password_icon    			= R.id.login_password_icon;

	public static int logout_tail_icon                  = R.id.logout_tail_icon;
	
	public static int main_ui_container    				= R.id.main_ui_container;
	public static int map			   					= R.id.map;
	
	public static int membershipcards_tail_icon           = R.id.membershipcards_tail_icon;
	
	/**
	 * menu_button_guide and menu_button_history are separate from the menu_drawer_btn_ entries.
	 * menu_drawer_ic_info and menu_drawer_ic_setting pair with menu_drawer_btn_info and
	 * menu_drawer_btn_setting but hold their own values.
	 */
	public static int menu_button_guide    				= R.id.menu_button_guide;
	public static int menu_button_history    			= R.id.menu_button_history;
	public static int menu_drawer  						= R.id.menu_drawer;
	public static int menu_drawer_btn_alliancepoint       = R.id.menu_drawer_btn_alliancepoint;
	public static int menu_drawer_btn_coupon    			= R.id.menu_drawer_btn_coupon;
	public static int menu_drawer_btn_downcoupon        = R.id.menu_drawer_btn_downcoupon;
	public static int menu_drawer_btn_event  			= R.id.menu_drawer_btn_event;
	public static int menu_drawer_btn_home 			  	= R.id.menu_drawer_btn_home;
	public static int menu_drawer_btn_info      			= R.id.menu_drawer_btn_info; 
	public static int menu_drawer_btn_mycard    			= R.id.menu_drawer_btn_mycard;
	public static int menu_drawer_btn_prepay 			= R.id.menu_drawer_btn_prepay;
	public static int menu_drawer_btn_setting   			= R.id.menu_drawer_btn_setting; 
	public static int menu_drawer_btn_shop 			  	= R.id.menu_drawer_btn_shop;
	public static int menu_drawer_ic_info 				= R.id.menu_drawer_ic_info;
	public static int menu_drawer_ic_setting 			= R.id.menu_drawer_ic_setting;
	
	public static int message_content      				= R.id.message_content;
	public static int message_image      				= R.id.message_image;
	public static int message_image_layout      			= R.id.message_image_layout;
	public static int message_label      				= R.id.message_label;
	public static int message_link      					= R.id.message_link;  
	public static int message_title     			      	= R.id.message_title;
	
	/**
	 * The spinner entries sit under four names: the unprefixed spinner, mile_card_spinner,
	 * mile_cover_spinner and history_dialog_spinner, each a separate int.
	 */
	public static int mile_card_spinner					= R.id.mile_card_spinner;
	
	/**
	 * mile_cover_ splits into coupon and mile groups, each with _number and _text, plus two
	 * checkin entries, _extra and _ic. mile_line_bottom sits apart.
	 */
	public static int mile_cover      					    = R.id.mile_cover;
	public static int mile_cover_checkin_extra      		    = R.id.mile_cover_checkin_extra;
	public static int mile_cover_checkin_ic      		    = R.id.mile_cover_checkin_ic;
	public static int mile_cover_coupon      		    = R.id.mile_cover_coupon;
	public static int mile_cover_coupon_number      		= R.id.mile_cover_coupon_number;
	public static int mile_cover_coupon_text      		= R.id.mile_cover_coupon_text;
	public static int mile_cover_mile      				= R.id.mile_cover_mile;
	public static int mile_cover_mile_number      		= R.id.mile_cover_mile_number;
	public static int mile_cover_mile_text	      		= R.id.mile_cover_mile_text;
	public static int mile_cover_spinner      			= R.id.mile_cover_spinner;
	
	public static int mile_line_bottom      			    = R.id.mile_line_bottom;
	
	/**
	 * more_downcoupon_popular, listview_popular_more and popular_more_layout use the same words in
	 * different orders; they are three different entries.
	 */
	public static int more_downcoupon_popular      		= R.id.more_downcoupon_popular;
	
	public static int name                              = R.id.name;
	public static int name_header_text                  = R.id.name_header_text;
	public static int name_tail_icon                    = R.id.name_tail_icon;
	
	/**
	 * notice_popup_ has btn_close, image, stop_show_check_box, stop_show_text and text. Note
	 * check_box here is spelled with an underscore, unlike checkbox elsewhere.
	 */
	public static int notice_popup_btn_close   			= R.id.notice_popup_btn_close; 
	public static int notice_popup_image   				= R.id.notice_popup_image; 
	public static int notice_popup_stop_show_check_box   = R.id.notice_popup_stop_show_check_box; 
	public static int notice_popup_stop_show_text   		= R.id.notice_popup_stop_show_text; 
	public static int notice_popup_text   				= R.id.notice_popup_text; 
	
	/**
	 * notification_dialog_text1 has no text2 counterpart among these fields, and text1 differs
	 * from text_1 further down.
	 */
	public static int notification_dialog_button_cancel  = R.id.notification_dialog_button_cancel; 
	public static int notification_dialog_button_ok  	= R.id.notification_dialog_button_ok; 
	public static int notification_dialog_image  		= R.id.notification_dialog_image; 
	public static int notification_dialog_text1  		= R.id.notification_dialog_text1; 
	public static int notification_dialog_title  		= R.id.notification_dialog_title; 
	
	/**
	 * page_indicator_ runs from 1 to 5, with page_indicator_layout beside them. pager and
	 * viewPager are two separate entries.
	 */
	public static int page_indicator_1   				= R.id.page_indicator_1;
	public static int page_indicator_2   				= R.id.page_indicator_2;
	public static int page_indicator_3   				= R.id.page_indicator_3;
	public static int page_indicator_4   				= R.id.page_indicator_4;
	public static int page_indicator_5   				= R.id.page_indicator_5;
	public static int page_indicator_layout   			= R.id.page_indicator_layout;
	public static int pager	   							= R.id.pager;
	/**
	 * password_current, password_new and password_new_confirm are unprefixed and differ from the
	 * box_ and register_password entries.
	 */
	public static int password_current    				= R.id.password_current;
	public static int password_new    					= R.id.password_new;
	public static int password_new_confirm    			= R.id.password_new_confirm;
	
	public static int popular_more_layout   				= R.id.popular_more_layout;
	
	public static int prepay_product_container		    = R.id.prepay_product_container;
	public static int product_item_layout                = R.id.product_item_layout;
	/**
	 * profile_gender_ has plain female and male entries and separate radio_female and radio_male
	 * entries, plus layout, six fields with the bare profile_gender.
	 */
	public static int profile_birthday   				= R.id.profile_birthday; 
	public static int profile_birthday_layout  			= R.id.profile_birthday_layout;
	public static int profile_box  						= R.id.profile_box;
	public static int profile_box_2  					= R.id.profile_box_2;
	public static int profile_button_complete   			= R.id.profile_button_complete; 
	public static int profile_dialog_btn_cancel   		= R.id.profile_dialog_btn_cancel; 
	public static int profile_dialog_btn_submit   		= R.id.profile_dialog_btn_submit; 
	public static int profile_dialog_text   				= R.id.profile_dialog_text; 
	public static int profile_gender   					= R.id.profile_gender; 
	public static int profile_gender_female   			= R.id.profile_gender_female; 
	public static int profile_gender_layout   			= R.id.profile_gender_layout; 
	public static int profile_gender_male   				= R.id.profile_gender_male; 
	public static int profile_gender_radio_female  		= R.id.profile_gender_radio_female; 
	public static int profile_gender_radio_male  		= R.id.profile_gender_radio_male; 
	public static int profile_guide_text   				= R.id.profile_guide_text;
	public static int profile_name   					= R.id.profile_name; 
	public static int profile_name_layout   				= R.id.profile_name_layout; 
	
	/**
	 * progress_bar has _for_brand, _for_card and _for_shop variants plus _layout.
	 * actionbar_progress_bar and card_progress_bar sit under their own prefixes.
	 */
	public static int progress_bar    					= R.id.progress_bar; 
	public static int progress_bar_for_brand    			= R.id.progress_bar_for_brand; 
	public static int progress_bar_for_card    			= R.id.progress_bar_for_card; 
	public static int progress_bar_for_shop    			= R.id.progress_bar_for_shop; 
	public static int progress_bar_layout   				= R.id.progress_bar_layout; 
	
	/**
	 * ptm_ has a header and, for both left and right, a layout and a text entry.
	 */
	public static int ptm_header   		  				= R.id.ptm_header;
	public static int ptm_layout_left   		        		  	= R.id.ptm_layout_left;
	public static int ptm_layout_right   		        		  	= R.id.ptm_layout_right;
	public static int ptm_left_text   		        		  	= R.id.ptm_left_text;
	public static int ptm_right_text  		        		  	= R.id.ptm_right_text; 
	
	/**
	 * rate_bar and rate_comment precede rate_star_1 to rate_star_5.
	 */
	public static int rate_bar    						= R.id.rate_bar;
	public static int rate_comment    					= R.id.rate_comment;
	public static int rate_star_1   	    				= R.id.rate_star_1;
	public static int rate_star_2    					= R.id.rate_star_2;
	public static int rate_star_3    					= R.id.rate_star_3;
	public static int rate_star_4    					= R.id.rate_star_4;
	public static int rate_star_5    					= R.id.rate_star_5;
	public static int recyclerview   	 				  	= R.id.recyclerview;
	
	/**
	 * register_ holds box and box_2, two checkboxes (policy and terms), id with id_valid, password
	 * with password_confirm, and plain policy and terms entries.
	 */
	public static int register_box      	                = R.id.register_box;
	public static int register_box_2     	            = R.id.register_box_2;
	public static int register_button_register           = R.id.register_button_register;
	public static int register_checkbox_policy           = R.id.register_checkbox_policy;
	public static int register_checkbox_terms            = R.id.register_checkbox_terms;
	public static int register_id      	             	= R.id.register_id;
	public static int register_id_valid	                = R.id.register_id_valid;
	public static int register_password      	         = R.id.register_password;
	public static int register_password_confirm          = R.id.register_password_confirm;
	public static int register_policy                    = R.id.register_policy;
	public static int register_terms                     = R.id.register_terms;
	
	/**
	 * reward_coupon_container, reward_coupon_counter and reward_coupon_label are separate from
	 * layout_reward_coupon and from coupon_counter.
	 */
	public static int reward_coupon_container            = R.id.reward_coupon_container;
	public static int reward_coupon_counter              = R.id.reward_coupon_counter;
	public static int reward_coupon_label                = R.id.reward_coupon_label;
	
	public static int rootView   						= R.id.rootView; 
	
	/**
	 * scrollView and scrollview differ only by case, so they are two fields copying two different
	 * R.id entries. scrollViewLayout and setting_scrollview are further distinct entries.
	 */
	public static int scrollView   						= R.id.scrollView; 
	public static int scrollViewLayout 					= R.id.scrollViewLayout; 
	public static int scrollview   						= R.id.scrollview; 
	
	/**
	 * The section_ entries end in _more for downcoupon, mycard, mycoupon, nearshop, order and
	 * touchingmoney. section_mycard_ and section_mycoupon_ each add _label, _label_counter and
	 * _line.
	 */
	public static int section_banner   					= R.id.section_banner; 
	public static int section_downcoupon   				= R.id.section_downcoupon; 
	public static int section_downcoupon_label   		= R.id.section_downcoupon_label; 
	public static int section_downcoupon_line   			= R.id.section_downcoupon_line; 
	public static int section_downcoupon_more   			= R.id.section_downcoupon_more; 
	public static int section_downcoupon_myshops   		= R.id.section_downcoupon_myshops; 
	public static int section_mycard      			    = R.id.section_mycard;
	public static int section_mycard_current_mile      	= R.id.section_mycard_current_mile;
	public static int section_mycard_go_homepage      	= R.id.section_mycard_go_homepage;
	public static int section_mycard_icon_reward      	= R.id.section_mycard_icon_reward;
	public static int section_mycard_label      			= R.id.section_mycard_label;
	public static int section_mycard_label_counter      	= R.id.section_mycard_label_counter;
	public static int section_mycard_last_visit      	= R.id.section_mycard_last_visit;
	public static int section_mycard_line      			= R.id.section_mycard_line;
	public static int section_mycard_max_mile      		= R.id.section_mycard_max_mile;
	public static int section_mycard_more      			= R.id.section_mycard_more;
	public static int section_mycard_reward      		= R.id.section_mycard_reward;
	public static int section_mycard_shop_branch      	= R.id.section_mycard_shop_branch;
	public static int section_mycard_shop_name      		= R.id.section_mycard_shop_name;
	public static int section_mycoupon      				= R.id.section_mycoupon;
	public static int section_mycoupon_label      		= R.id.section_mycoupon_label;
	public static int section_mycoupon_label_counter    	= R.id.section_mycoupon_label_counter;
	public static int section_mycoupon_line      		= R.id.section_mycoupon_line;
	public static int section_mycoupon_more      		= R.id.section_mycoupon_more;
	public static int section_nearshop   				= R.id.section_nearshop; 
	public static int section_nearshop_label   			= R.id.section_nearshop_label; 
	public static int section_nearshop_more   			= R.id.section_nearshop_more; 
	public static int section_order   	     			= R.id.section_order; 
	public static int section_order_more 	    			= R.id.section_order_more; 
	public static int section_touchingmoney           	= R.id.section_touchingmoney; 
	public static int section_touchingmoney_more        	= R.id.section_touchingmoney_more; 
	public static int section_touchingmoney_text        	= R.id.section_touchingmoney_text; 
	/**
	 * sector_line has top and bottom variants. homepage_ and signout_ also have their own
	 * sector_line entries.
	 */
	public static int sector_line    					= R.id.sector_line; 
	public static int sector_line_bottom    				= R.id.sector_line_bottom; 
	public static int sector_line_top    				= R.id.sector_line_top; 
	public static int selected_layout    				= R.id.selected_layout; 
	/**
	 * The setting_ bottomline entries are numbered unevenly: the account box has 1, 2 and 5, the
	 * function box has 0 to 2, and the cards box has 0 only. A number does not imply that lower
	 * numbers exist.
	 */
	public static int setting_account_box    			= R.id.setting_account_box; 
	public static int setting_account_box_bottomline_1= R.id.setting_account_box_bottomline_1; 
	public static int setting_account_box_bottomline_2= R.id.setting_account_box_bottomline_2; 
	public static int setting_account_box_bottomline_5= R.id.setting_account_box_bottomline_5; 
	public static int setting_account_box_change_password   	= R.id.setting_account_box_change_password; 
	public static int setting_account_box_logout    		= R.id.setting_account_box_logout; 
	public static int setting_account_box_signout    	= R.id.setting_account_box_signout; 
	public static int setting_account_box_userid    	= R.id.setting_account_box_userid; 
	public static int setting_account_userid    			= R.id.setting_account_userid; 
	public static int setting_card_item    			= R.id.setting_card_item; 
	public static int setting_card_item_bottomline    	= R.id.setting_card_item_bottomline; 
	public static int setting_card_item_label    		= R.id.setting_card_item_label; 
	public static int setting_card_item_text   			= R.id.setting_card_item_text; 
	public static int setting_cards_box    			= R.id.setting_cards_box; 
	public static int setting_cards_box_bottomline_0    = R.id.setting_cards_box_bottomline_0; 
	public static int setting_cards_box_membershipcards    = R.id.setting_cards_box_membershipcards; 
	public static int setting_cards_box_touchingcards   = R.id.setting_cards_box_touchingcards; 
	public static int setting_company_info    			= R.id.setting_company_info; 
	public static int setting_fb_enabled    				= R.id.setting_fb_enabled; 
	public static int setting_function_box    			= R.id.setting_function_box; 
	public static int setting_function_box_bottomline_0= R.id.setting_function_box_bottomline_0; 
	public static int setting_function_box_bottomline_1= R.id.setting_function_box_bottomline_1; 
	public static int setting_function_box_bottomline_2= R.id.setting_function_box_bottomline_2; 
	/**
	 * setting_function_box_ covers faq, inquire, nfc and push. setting_switch_nfc and
	 * setting_switch_push each have a _wrapper entry as well.
	 */
	public static int setting_function_box_faq    		= R.id.setting_function_box_faq; 
	public static int setting_function_box_inquire  		= R.id.setting_function_box_inquire; 
	public static int setting_function_box_nfc  			= R.id.setting_function_box_nfc; 
	public static int setting_function_box_push  		= R.id.setting_function_box_push; 
	public static int setting_profile_box    			= R.id.setting_profile_box; 
	public static int setting_profile_name    			= R.id.setting_profile_name; 
	public static int setting_scrollview    				= R.id.setting_scrollview;
	public static int setting_switch_nfc                 = R.id.setting_switch_nfc;
	public static int setting_switch_nfc_wrapper         = R.id.setting_switch_nfc_wrapper;
	public static int setting_switch_push                = R.id.setting_switch_push;
	public static int setting_switch_push_wrapper        = R.id.setting_switch_push_wrapper;
	/**
	 * setting_version_ has exclamation, image, logo, need_update and text.
	 * actionbar_setting_exclamation is a separate entry under the actionbar_ prefix.
	 */
	public static int setting_version    				= R.id.setting_version;
	public static int setting_version_exclamation     	= R.id.setting_version_exclamation;
	public static int setting_version_image    			= R.id.setting_version_image;
	public static int setting_version_logo   		    	= R.id.setting_version_logo;  
	public static int setting_version_need_update	    = R.id.setting_version_need_update;
	public static int setting_version_text    			= R.id.setting_version_text; 
	
	/**
	 * share_intent_ runs 1 to 3, with share_intent_icon_N and share_intent_name_N for each, nine
	 * fields.
	 */
	public static int share_intent_1   					= R.id.share_intent_1; 
	public static int share_intent_2   					= R.id.share_intent_2; 
	public static int share_intent_3   					= R.id.share_intent_3; 
	public static int share_intent_icon_1   	   			= R.id.share_intent_icon_1; 
	public static int share_intent_icon_2 	    			= R.id.share_intent_icon_2; 
	public static int share_intent_icon_3 	    			= R.id.share_intent_icon_3; 
	public static int share_intent_name_1 	    			= R.id.share_intent_name_1; 
	public static int share_intent_name_2    			= R.id.share_intent_name_2; 
	public static int share_intent_name_3    			= R.id.share_intent_name_3;
	 
	/**
	 * shop_button_ covers around, brand and new, and shop_menu_ has around_text and brand_text.
	 * shop_name has variants card, comment and header, plus text_shop_name and related entries
	 * under text_.
	 */
	public static int shop_button_around    				= R.id.shop_button_around;
	public static int shop_button_brand	    			= R.id.shop_button_brand;
	public static int shop_button_new      	          	= R.id.shop_button_new;  
	public static int shop_logo		    				= R.id.shop_logo;    
	public static int shop_menu    						= R.id.shop_menu;
	public static int shop_menu_around_text    			= R.id.shop_menu_around_text;
	public static int shop_menu_brand_text	    		= R.id.shop_menu_brand_text;
	public static int shop_name	    					= R.id.shop_name; 	
	public static int shop_name_card    		     		= R.id.shop_name_card;
	public static int shop_name_comment    	     		= R.id.shop_name_comment;
	public static int shop_name_header    				= R.id.shop_name_header;
	public static int shop_search_bar   					= R.id.shop_search_bar;
	public static int shop_search_empty_text  		    = R.id.shop_search_empty_text;
	public static int shop_search_layout          	    = R.id.shop_search_layout; 
	public static int shop_sort_dialog_btn_close   		= R.id.shop_sort_dialog_btn_close; 
	public static int shop_sort_gridview    				= R.id.shop_sort_gridview;
	public static int shop_sort_title    				= R.id.shop_sort_title;
	
	/**
	 * signout_checkbox_1 to _5 each have _detail and _detail_dummy, but signout_checkbox_6 has
	 * neither. Unnumbered signout_checkbox and signout_checkbox_text exist too, 17 checkbox fields
	 * in all.
	 */
	public static int signout_btn_cancel  		    		= R.id.signout_btn_cancel;
	public static int signout_btn_next  		    		= R.id.signout_btn_next;
	public static int signout_btn_signout  		    	= R.id.signout_btn_signout; 
	public static int signout_checkbox         	        = R.id.signout_checkbox;  
	public static int signout_checkbox_1   		    	= R.id.signout_checkbox_1;
	public static int signout_checkbox_1_detail		    = R.id.signout_checkbox_1_detail;
	public static int signout_checkbox_1_detail_dummy   	= R.id.signout_checkbox_1_detail_dummy;
	public static int signout_checkbox_2   		    	= R.id.signout_checkbox_2;
	public static int signout_checkbox_2_detail		    = R.id.signout_checkbox_2_detail;
	public static int signout_checkbox_2_detail_dummy   	= R.id.signout_checkbox_2_detail_dummy;
	public static int signout_checkbox_3   		    	= R.id.signout_checkbox_3;
	public static int signout_checkbox_3_detail		    = R.id.signout_checkbox_3_detail;
	public static int signout_checkbox_3_detail_dummy   	= R.id.signout_checkbox_3_detail_dummy;
	public static int signout_checkbox_4   		    	= R.id.signout_checkbox_4;
	public static int signout_checkbox_4_detail		    = R.id.signout_checkbox_4_detail;
	public static int signout_checkbox_4_detail_dummy   	= R.id.signout_checkbox_4_detail_dummy;
	public static int signout_checkbox_5   		    	= R.id.signout_checkbox_5;
	public static int signout_checkbox_5_detail		    = R.id.signout_checkbox_5_detail;
	public static int signout_checkbox_5_detail_dummy   	= R.id.signout_checkbox_5_detail_dummy;
	public static int signout_checkbox_6   		    	= R.id.signout_checkbox_6;
	public static int signout_checkbox_text     		    	= R.id.signout_checkbox_text;
	public static int signout_detail     		    		= R.id.signout_detail; 	
	public static int signout_guide     		    		= R.id.signout_guide;
	public static int signout_reason     		    		= R.id.signout_reason;
	public static int signout_reason_etc     		    	= R.id.signout_reason_etc;
	public static int signout_sector_line     		    = R.id.signout_sector_line;
	public static int signout_tail_icon                 = R.id.signout_tail_icon;
	
	public static int spinner    						= R.id.spinner; 
	
	/**
	 * store_icon_ and store_label_ share coupon, event and place. store_icon_alliancepoint_shop
	 * and store_icon_touchingmoney_shop have no label partner, and store_label_new pairs with
	 * store_name_new and store_branch_new.
	 */
	public static int store_branch_new	    			= R.id.store_branch_new; 
	public static int store_content	    				= R.id.store_content;    
	public static int store_content_1_text	    		= R.id.store_content_1_text;    
	public static int store_coupon_count	    			= R.id.store_coupon_count;
	public static int store_event_count	    			= R.id.store_event_count;
	public static int store_ic_user_count    			= R.id.store_ic_user_count; 
	public static int store_icon_alliancepoint_shop	    = R.id.store_icon_alliancepoint_shop;
	public static int store_icon_coupon    				= R.id.store_icon_coupon;    
	public static int store_icon_event    			    = R.id.store_icon_event;
	public static int store_icon_place    			    = R.id.store_icon_place;   
	public static int store_icon_touchingmoney_shop	    = R.id.store_icon_touchingmoney_shop;
	public static int store_label_coupon    		  	    = R.id.store_label_coupon;    
	public static int store_label_event    			    = R.id.store_label_event;    
	public static int store_label_new	    			    = R.id.store_label_new;
	public static int store_label_place   	  	        = R.id.store_label_place;;
	public static int store_layout  		  	        = R.id.store_layout;;
	public static int store_name_new	    				= R.id.store_name_new;    
	public static int store_photo    				    = R.id.store_photo;    
	public static int store_photo_shadow	    			= R.id.store_photo_shadow;    
	public static int store_text_place   				= R.id.store_text_place; 
	public static int store_user_count    				= R.id.store_user_count; 
	
	/**
	 * submenu stands alone; submenu_guide_text and submenu_history_text match the guide and
	 * history words of the menu_button_ entries.
	 */
	public static int submenu                            = R.id.submenu;
	public static int submenu_guide_text 				= R.id.submenu_guide_text;
	public static int submenu_history_text 	   			= R.id.submenu_history_text;
	
	public static int survey_guide 	    	          	= R.id.survey_guide; 
	public static int survey_layout		              	= R.id.survey_layout;
	public static int swipeContainer 	      			= R.id.swipeContainer;
	
	/**
	 * text, text1, text_1 and text_2 are four names. text1 and text_1 differ only by the
	 * underscore and copy different R.id entries.
	 */
	public static int text	    							= R.id.text; 
	public static int text1   		 	    			= R.id.text1; 
	public static int text_1   		 					= R.id.text_1; 
	public static int text_2   		 	    			= R.id.text_2; 
	public static int text_amount   		 				= R.id.text_amount; 
	public static int text_avl_shops    					= R.id.text_avl_shops; 
	public static int text_balance    					= R.id.text_balance; 
	public static int text_charge   						= R.id.text_charge; 
	public static int text_compulsory  					= R.id.text_compulsory; 
	public static int text_content   					= R.id.text_content; 
	public static int text_coupon    					= R.id.text_coupon; 
	public static int text_coupons    					= R.id.text_coupons; 
	public static int text_date    						= R.id.text_date; 
	public static int text_day   						= R.id.text_day; 
	public static int text_day_selected    				= R.id.text_day_selected; 
	public static int text_dummy_1   					= R.id.text_dummy_1; 
	public static int text_dummy_2   					= R.id.text_dummy_2; 
	public static int text_empty   						= R.id.text_empty; 
	public static int text_empty_sub                     = R.id.text_empty_sub;
	public static int text_guide   						= R.id.text_guide; 
	public static int text_header   						= R.id.text_header; 
	public static int text_history_back 					= R.id.text_history_back;
	/**
	 * text_label_ holds policy_1 to policy_3, which parallel text_policy_1 to text_policy_3 below.
	 * There are also three touchingmoney_shops entries: the plain one and its _brand and _local
	 * variants.
	 */
	public static int text_label   						= R.id.text_label; 
	public static int text_label_amount                 = R.id.text_label_amount;
	public static int text_label_balance                 = R.id.text_label_balance;
	public static int text_label_coupon                 = R.id.text_label_coupon;
	public static int text_label_my_touchingmoney        = R.id.text_label_my_touchingmoney;
	public static int text_label_policy_1                = R.id.text_label_policy_1;
	public static int text_label_policy_2                = R.id.text_label_policy_2;
	public static int text_label_policy_3                = R.id.text_label_policy_3;
	public static int text_label_price                   = R.id.text_label_price;
	public static int text_label_reward                  = R.id.text_label_reward;
	public static int text_label_shop_name               = R.id.text_label_shop_name;
	public static int text_label_touchingmoney_shops     = R.id.text_label_touchingmoney_shops;
	public static int text_label_touchingmoney_shops_brand   = R.id.text_label_touchingmoney_shops_brand;
	public static int text_label_touchingmoney_shops_local   = R.id.text_label_touchingmoney_shops_local;
	public static int text_label_use                     = R.id.text_label_use;
	/**
	 * text_line_1 and text_line_2, text_shop_name_back and text_shop_name_front, and text_price
	 * with text_price_tail are pairs whose members are separate ints.
	 */
	public static int text_line_1                        = R.id.text_line_1;
	public static int text_line_2                        = R.id.text_line_2;
	public static int text_login   					    = R.id.text_login; 
	public static int text_message    					= R.id.text_message; 
	public static int text_message_touchingmoney		    = R.id.text_message_touchingmoney; 
	public static int text_page 			    			= R.id.text_page; 
	public static int text_phone_number                  = R.id.text_phone_number;
	public static int text_policy_1                      = R.id.text_policy_1;
	public static int text_policy_2                      = R.id.text_policy_2;
	public static int text_policy_3                      = R.id.text_policy_3;
	public static int text_price 			    			= R.id.text_price; 
	public static int text_price_tail 			        = R.id.text_price_tail;
	public static int text_product_detail                = R.id.text_product_detail;
	public static int text_register_place                = R.id.text_register_place;
	public static int text_reply 			    			= R.id.text_reply; 
	public static int text_reward   						= R.id.text_reward; 
	public static int text_reward_header   				= R.id.text_reward_header; 
	public static int text_shop_detail                   = R.id.text_shop_detail;
	public static int text_shop_name	                   = R.id.text_shop_name;
	public static int text_shop_name_back 		 		= R.id.text_shop_name_back; 
	public static int text_shop_name_front 		 		= R.id.text_shop_name_front; 
	public static int text_show_id   					= R.id.text_show_id; 
	public static int text_show_near                     = R.id.text_show_near;
	public static int text_show_result                   = R.id.text_show_result;
	public static int text_skip  					    = R.id.text_skip; 
	public static int text_tail                          = R.id.text_tail;
	public static int text_time   						= R.id.text_time; 
	public static int text_timestamp	   				= R.id.text_timestamp; 
	public static int text_title    						= R.id.text_title; 
	public static int text_title_touchingmoney           = R.id.text_title_touchingmoney;
	public static int text_total_acc	 				= R.id.text_total_acc; 
	public static int text_valid_until    		    	= R.id.text_valid_until; 
	
	/**
	 * time_card and the title_ entries repeat the card/coupon/survey triple of header_ and icon_.
	 * Keeping these in step is by hand, since nothing links the fields.
	 */
	public static int time_card    						= R.id.time_card; 
	
	public static int title_card    						= R.id.title_card; 
	public static int title_coupon    					= R.id.title_coupon; 
	public static int title_survey    					= R.id.title_survey; 
	
	/**
	 * touching_logo and touchingmoney_logo are two separate entries. touchingcards_tail_icon uses
	 * yet another stem.
	 */
	public static int touching_logo    					= R.id.touching_logo; 
	
	public static int touchingcards_tail_icon             = R.id.touchingcards_tail_icon;
	
	/**
	 * touchingmoney_text_balance has _header, _tail and _unit members, and
	 * touchingmoney_text_branch, _label and _shop follow. touchingmoney_shops_container is
	 * separate from text_label_touchingmoney_shops.
	 */
	public static int touchingmoney_btn_guide             = R.id.touchingmoney_btn_guide;
	public static int touchingmoney_logo    			    = R.id.touchingmoney_logo; 
	public static int touchingmoney_shops_container     = R.id.touchingmoney_shops_container;
	public static int touchingmoney_text_balance    		= R.id.touchingmoney_text_balance; 
	public static int touchingmoney_text_balance_header = R.id.touchingmoney_text_balance_header;
	public static int touchingmoney_text_balance_tail   = R.id.touchingmoney_text_balance_tail; 
	public static int touchingmoney_text_balance_unit   = R.id.touchingmoney_text_balance_unit;
	public static int touchingmoney_text_branch    		= R.id.touchingmoney_text_branch;
	public static int touchingmoney_text_label    			= R.id.touchingmoney_text_label;
	public static int touchingmoney_text_shop             = R.id.touchingmoney_text_shop;
	
	/**
	 * verify_phone_button_ covers complete, pass, retry and send. verify_phone_retry is a separate
	 * entry from verify_phone_button_retry, and verify_number_icon sits under its own stem.
	 */
	public static int verify_number_icon                 = R.id.verify_number_icon;
	public static int verify_phone_box      	             = R.id.verify_phone_box;
	public static int verify_phone_box_2      	         = R.id.verify_phone_box_2;
	public static int verify_phone_button_complete       = R.id.verify_phone_button_complete;
	public static int verify_phone_button_pass           = R.id.verify_phone_button_pass;
	public static int verify_phone_button_retry          = R.id.verify_phone_button_retry;
	public static int verify_phone_button_send           = R.id.verify_phone_button_send;
	public static int verify_phone_guide                 = R.id.verify_phone_guide;
	public static int verify_phone_msg                   = R.id.verify_phone_msg;
	public static int verify_phone_number                = R.id.verify_phone_number;
	public static int verify_phone_retry                 = R.id.verify_phone_retry;
	
	/**
	 * webview and webview1 are distinct entries, as are viewPager and pager. Like every field
	 * here, they are copied once when the class is first initialized.
	 */
	public static int viewPager	   						= R.id.viewPager;
	public static int webview	   						= R.id.webview;
	public static int webview1	   						= R.id.webview1;
}
