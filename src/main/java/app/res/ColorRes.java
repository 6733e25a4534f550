/*
 * Publishes named int constants for colors as non-final static fields, grouped by screen or widget
 * with blank lines.
 */
package app.res;

public abstract class ColorRes{
	public static int touching_color_primary = 2131099821;
	public static int touching_color_primary_dark = 2131099822;
	
	public static int text_color_touching = 2131099818;
	
	public static int touchingmoney_text_color_blue = 2131099823;
	public static int touchingmoney_text_color_red = 2131099824;
	
	/**
	 * Values follow alphabetical name order, so coupon_bg (2131099729) and coupon_bg_dim
	 * (2131099730) sit below coupon_btn_bg_blue (2131099731) even though they are declared after
	 * it.
	 */
	public static int coupon_btn_bg_blue = 2131099731;
	public static int coupon_btn_bg_gray = 2131099732;
	public static int coupon_bg_dim = 2131099730;
	public static int coupon_bg = 2131099729;
	
	public static int card_text_btn_home_gray = 2131099693;
	public static int card_text_btn_home_white = 2131099694;
	public static int card_text_valid_until_gray = 2131099695;
	public static int card_text_valid_until_white = 2131099696;
	
	public static int downcoupon_back_bg = 2131099750;
	
}
