/*
 * Publishes named int constants for animations as static fields; the fields are not final, so
 * callers read them at run time instead of having the values inlined.
 */
package app.res;

public abstract class AnimRes {
	/**
	 * Values rise in the alphabetical order of the names, not in declaration order: slide_in_left
	 * is 2130772010 and slide_in_right is 2130772011.
	 */
	public static int slide_in_right = 2130772011;
	public static int slide_out_left = 2130772012;
	public static int multi_out_right = 2130772005;
	public static int multi_out_left = 2130772004;
	public static int slide_out_right = 2130772013;
	public static int multi_in_right = 2130772003;
	public static int multi_in_left = 2130772002;
	public static int slide_in_left = 2130772010;
	
	public static int slide_in_bottom = 2130772009;
	public static int scale_in = 2130772007;
	public static int scale_out = 2130772008;
	
	public static int fade_in = 2130771997;
	public static int fade_out = 2130771998;
	
	public static int card_alpha = 2130771992;
	public static int stamp_alpha = 2130772014;
	
	public static int menu_show = 2130772001;
	public static int menu_hide = 2130772000;
	
	public static int rotate = 2130772006;
}
