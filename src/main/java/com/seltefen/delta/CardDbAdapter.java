/*
 * Keeps one row per loyalty card in a local SQLite table, in a database file named from the build
 * flag, the server domain setting and the login id. Callers must run open() first: it sets the
 * static hostPrefix, then builds the helper, whose constructor reads that prefix to name the file,
 * and stores the writable database that the delete, fetch and replaceRow methods use. replaceRow
 * flattens one card and up to four recent point entries into a single row, replacing any row with
 * the same id. The helper drops and recreates the table when the stored schema version is older
 * than the one it declares.
 */
package com.seltefen.delta;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class CardDbAdapter {

	// Server domain prefix that keeps non-release databases apart per server
	private static String hostPrefix = "";

    /**
     * Column names of cards_table, listed with the schema's column spelling. The methods below
     * write the same names as string literals rather than using these constants, so renaming a
     * column means editing the schema, the fetch column lists and replaceRow as well.
     */
    public static final String KEY_BAR_RGB = "bar_rgb";
    public static final String KEY_CUSTOM_STAMP_IMAGE = "custom_stamp_img_url";
    public static final String KEY_STAMP_IMAGE = "stamp_img_url";
    public static final String KEY_IMAGE_BACK = "image_back";
    public static final String KEY_IMAGE_FRONT = "image_front";
    public static final String KEY_CUSTOMER_GRADE = "customer_type";
    public static final String KEY_OPTION_FIELD_VALUE = "first_value";
    public static final String KEY_OPTION_FIELD_KEY = "first_key";
    public static final String KEY_CURRENT_MILE_FIELD = "current_mile_field";
    public static final String KEY_CURRENT_MILE = "current_mile";
    public static final String KEY_LAST_MILE = "last_mile";
    public static final String KEY_TOTAL_MILE = "total_mile";
    public static final String KEY_MILE_CODE_MENU = "mile_code_menu";
    public static final String KEY_MILE_CODE = "mile_code";
    public static final String KEY_MAX_MILE = "max_mile";
    public static final String KEY_MILE_MODE = "mile_mode";
    public static final String KEY_BIZ_TYPE = "biztype_id";
    public static final String KEY_BRAND_ID_FOR_HOME_BUTTON = "brand_id_for_home_button";
    public static final String KEY_BRANCH_NAME_KOR = "branch_name_kor";
    public static final String KEY_NAME_ENG = "name_eng";
    public static final String KEY_NAME_KOR = "name_kor";
    public static final String KEY_BRANCH_ID = "branch_id";
    public static final String KEY_SHOP_ID = "shop_id";
    public static final String KEY_ID = "id";
    public static final String KEY_VALID_DATE = "valid_date";
    public static final String KEY_LAST_DATE = "last_date";
    public static final String KEY_MTS = "mts";
    public static final String KEY_STS = "sts";
    public static final String KEY_CARD_VALID = "card_valid";   
    
    /**
     * Four fixed slots for the most recent point entries, filled in list order by replaceRow.
     */
    public static final String KEY_LAST_POINT_1_MILE = "last_point_1_mile" ;
    public static final String KEY_LAST_POINT_1_DATE = "last_point_1_date" ;
    public static final String KEY_LAST_POINT_2_MILE = "last_point_2_mile" ;
    public static final String KEY_LAST_POINT_2_DATE = "last_point_2_date" ;
    public static final String KEY_LAST_POINT_3_MILE = "last_point_3_mile" ;
    public static final String KEY_LAST_POINT_3_DATE = "last_point_3_date" ;
    public static final String KEY_LAST_POINT_4_MILE = "last_point_4_mile" ;
    public static final String KEY_LAST_POINT_4_DATE = "last_point_4_date" ;
    
    public static final String KEY_IS_ALLIANCEPOINT_SHOP = "is_alliancepoint_shop";
    public static final String KEY_IS_TOUCHINGMONEY_SHOP = "is_touchingmoney_shop";
    public static final String KEY_TOUCHING_CARD_NAME_KOR = "touching_card_name_kor";
    public static final String KEY_TOUCHING_CARD_NAME_ENG = "touching_card_name_eng";
    public static final String KEY_TOUCHING_CARD_BRANCH_KOR = "touching_card_branch_kor";
    public static final String KEY_TOUCHING_CARD_BRANCH_ENG = "touching_card_branch_eng";
    public static final String KEY_TOUCHING_CARD_TOTAL_CARDS = "touching_card_total_cards";
    public static final String KEY_TOUCHING_CARD_TOUCHING_COUNT = "touching_card_touching_count";
    public static final String KEY_TOUCHING_CARD_TOUCHING_COUNT_AT_SHOP = "touching_card_touching_count_at_shop";
    
    /**
     * Set once in the constructor and passed to the helper on every open().
     */
    private final Context context;
    /**
     * Null until open() runs. isOpen() tests only this field.
     */
    private CardDbHelper helper;
    /**
     * Writable handle taken from the helper in open(). Every query and write method uses it, so
     * none of them work before open().
     */
    private SQLiteDatabase db;

    /**
     * Only keeps the context. No database file is opened or created until open() is called.
     */
    public CardDbAdapter(Context context) {
        this.context = context;
    }

    /**
     * Closes the helper, which closes its database. helper is left non-null, so isOpen() keeps
     * returning true afterwards.
     */
    public void close() {
        helper.close();
    }

    /**
     * Removes the row whose primary key equals id. If no such row exists, nothing changes.
     */
    public void deleteCardAcount(int id) {
        db.delete("cards_table", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Passing "1" as the where clause matches every row, so the table is emptied while its schema
     * stays. The return value is the number of rows removed.
     */
    public int deleteTable() {
        return db.delete("cards_table", "1", null);
    }

    /**
     * Returns every card with all columns, unfiltered and unsorted. Callers that read by index
     * depend on this column order.
     */
    public Cursor fetchALLAcount() {
        return db.query("cards_table", new String[]{"id", "shop_id", "branch_id", "brand_id_for_home_button", "name_kor", "name_eng", "branch_name_kor", "biztype_id", "mile_mode", "max_mile", "mile_code", "mile_code_menu", "current_mile", "last_mile", "total_mile", "customer_type", "current_mile_field", "first_key", "first_value", "image_front", "image_back", "stamp_img_url", "custom_stamp_img_url", "bar_rgb", "valid_date","last_date", "mts", "sts","card_valid","last_point_1_mile","last_point_1_date","last_point_2_mile","last_point_2_date","last_point_3_mile","last_point_3_date","last_point_4_mile","last_point_4_date","is_alliancepoint_shop","is_touchingmoney_shop","touching_card_name_kor","touching_card_name_eng","touching_card_branch_kor","touching_card_branch_eng","touching_card_total_cards","touching_card_touching_count","touching_card_touching_count_at_shop"}, null, null, null, null, null);
    }

    /**
     * Builds the selection by appending the int directly, e.g. id 42 gives "id=42". Because id is
     * the primary key, the cursor holds zero or one row. The column order matches fetchALLAcount.
     */
    public Cursor fetchCardAcount(int id) {
        return db.query(false, "cards_table", new String[]{"id", "shop_id", "branch_id", "brand_id_for_home_button", "name_kor", "name_eng", "branch_name_kor", "biztype_id", "mile_mode", "max_mile", "mile_code", "mile_code_menu", "current_mile", "last_mile", "total_mile", "customer_type", "current_mile_field", "first_key", "first_value", "image_front", "image_back", "stamp_img_url", "custom_stamp_img_url","bar_rgb", "valid_date", "last_date", "mts", "sts", "card_valid", "last_point_1_mile", "last_point_1_date","last_point_2_mile", "last_point_2_date","last_point_3_mile", "last_point_3_date","last_point_4_mile", "last_point_4_date","is_alliancepoint_shop", "is_touchingmoney_shop", "touching_card_name_kor", "touching_card_name_eng", "touching_card_branch_kor", "touching_card_branch_eng", "touching_card_total_cards", "touching_card_touching_count", "touching_card_touching_count_at_shop"}, new StringBuilder().append("id=").append(id).toString(), null, null, null, null, null);
    }

    public boolean isOpen() {
        return helper != null;
    }

    /**
     * Must run before any other method. Calling it again builds a fresh helper under whatever
     * prefix applies at that moment.
     */
    public CardDbAdapter open() {

    	// The prefix is static and shared by all instances, so it is reset on every open. Without
    	// the reset, a value set earlier would still apply in release builds, where the branch
    	// below is skipped.
    	hostPrefix = "";
    	// Example: a non-release build with custom domain "qa" gives prefix "qa.", so the file is
    	// "touchingDB.db.qa." plus the login id. A release build uses "touchingDB.db." plus the
    	// login id.
    	if(!AppResources.BuildFlags.RELEASE) {
    		if(MyApplication.getUseCustomServerDomain () == false ) {
    			hostPrefix = "demo.pos.example.";
    		} else {
    			hostPrefix = MyApplication.getCustomServerDomain() + ".";
    		}
    	}
    	
        // The helper must be built after hostPrefix is set, because its constructor reads the
        // prefix to form the file name. getWritableDatabase is the point where the file is created
        // or upgraded.
        helper = new CardDbHelper(this.context);
        db = helper.getWritableDatabase();
        return this;
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.replace reports an error. Because id is
     * declared integer primary key, it aliases the rowid, so a successful call returns id itself.
     * Every column except id is NOT NULL, so a null string argument makes the write fail and
     * return -1. lastPoints must not be null, since its size is read.
     */
    public long replaceRow(int id, int shop_id, int branch_id, int brandIdForHomeButton, String name_kor, String name_eng, String branch_name_kor, int biztype_id, int mile_mode, int max_mile, int mile_code, String mile_code_menu, int current_mile, int last_mile, int total_mile, String customer_type, String current_mile_field, String first_key, String first_value, String image_front, String image_back, String stamp_img_url, String custom_stamp_img_url, String bar_rgb, String valid_date, String last_date, String mts, String sts, int card_valid, ArrayList<app.res.MileEntry> lastPoints, int isAlliancepointShop,int isTouchingmoneyShop,String touchingCardNameKor,String touchingCardNameEng,String touchingCardBranchKor,String touchingCardBranchEng,int touchingCardTotalCards,int touchingCardTouchingCount,int touchingCardTouchingCountAtShop) {
        ContentValues args = new ContentValues();
        args.put("id", Integer.valueOf(id));
        args.put("shop_id", Integer.valueOf(shop_id));
        args.put("branch_id", Integer.valueOf(branch_id));
        args.put("brand_id_for_home_button", Integer.valueOf(brandIdForHomeButton));
        args.put("name_kor", name_kor);
        args.put("name_eng", name_eng);
        args.put("branch_name_kor", branch_name_kor);
        args.put("biztype_id", Integer.valueOf(biztype_id));
        args.put("mile_mode", Integer.valueOf(mile_mode));
        args.put("max_mile", Integer.valueOf(max_mile));
        args.put("mile_code", Integer.valueOf(mile_code));
        args.put("mile_code_menu", mile_code_menu);
        args.put("current_mile", Integer.valueOf(current_mile));
        args.put("last_mile", Integer.valueOf(last_mile));
        args.put("total_mile", Integer.valueOf(total_mile));
        args.put("customer_type", customer_type);
        args.put("current_mile_field", current_mile_field);
        args.put("first_key", first_key);
        args.put("first_value", first_value);
        args.put("image_front", image_front);
        args.put("image_back", image_back);
        args.put("stamp_img_url", stamp_img_url);
        args.put("custom_stamp_img_url", custom_stamp_img_url);
        args.put("bar_rgb", bar_rgb);
        args.put("valid_date", valid_date);
        args.put("last_date", last_date);
        args.put("mts", mts);
        args.put("sts", sts);
        args.put("card_valid", Integer.valueOf(card_valid));
        // All four point slots are first set to 0 and an empty date so the NOT NULL columns are
        // always filled. The checks below then overwrite only as many slots as the list holds. For
        // example, a list of two entries fills slots 1 and 2, and slots 3 and 4 stay 0 and "".
        // Entries after the fourth are ignored.
        args.put("last_point_1_mile", Integer.valueOf(0));
        args.put("last_point_1_date","");
        args.put("last_point_2_mile", Integer.valueOf(0));
        args.put("last_point_2_date","");
        args.put("last_point_3_mile", Integer.valueOf(0));
        args.put("last_point_3_date","");
        args.put("last_point_4_mile", Integer.valueOf(0));
        args.put("last_point_4_date","");
        if(lastPoints.size() > 0) {
        	args.put("last_point_1_mile",lastPoints.get(0).getMile());
        	args.put("last_point_1_date", lastPoints.get(0).getDate());
        }
        if(lastPoints.size() > 1) {
        	args.put("last_point_2_mile",lastPoints.get(1).getMile());
        	args.put("last_point_2_date", lastPoints.get(1).getDate());
        }
        if(lastPoints.size() > 2) {
        	args.put("last_point_3_mile",lastPoints.get(2).getMile());
        	args.put("last_point_3_date", lastPoints.get(2).getDate());
        }
        if(lastPoints.size() > 3) {
        	args.put("last_point_4_mile",lastPoints.get(3).getMile());
        	args.put("last_point_4_date", lastPoints.get(3).getDate());
        }
        
        // These ints are autoboxed by ContentValues.put. The order of puts does not affect the
        // stored row.
        args.put("is_alliancepoint_shop",isAlliancepointShop);
        args.put("is_touchingmoney_shop", isTouchingmoneyShop);
        args.put("touching_card_name_kor", touchingCardNameKor);
        args.put("touching_card_name_eng",touchingCardNameEng);
        args.put("touching_card_branch_kor",touchingCardBranchKor);
        args.put("touching_card_branch_eng",touchingCardBranchEng);
        args.put("touching_card_total_cards",touchingCardTotalCards);
        args.put("touching_card_touching_count",touchingCardTouchingCount);
        args.put("touching_card_touching_count_at_shop",touchingCardTouchingCountAtShop);
        
        
        // replace deletes any existing row with the same id before inserting. A refreshed card
        // therefore overwrites its old row in full, including point slots that are now empty.
        return db.replace("cards_table", null, args);
    }

    /**
     * Opens the per-host, per-login database file and owns its schema. Because it is static, it
     * reaches the adapter only through the static hostPrefix.
     */
    private static class CardDbHelper extends SQLiteOpenHelper {

        CardDbHelper(Context context) {
            // Reads hostPrefix and the login id at construction time. Changing either later has no
            // effect until a new helper is built in open(). Version 17 is the schema version that
            // onUpgrade compares against.
            super(context, "touchingDB.db." + hostPrefix + MyApplication.getLoginId() , null, 17);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	// Logs the exact statement executed below, in non-release builds only. If the schema
        	// changes, both strings must be edited together.
        	if(!AppResources.BuildFlags.RELEASE) 
        		Log.i("sql", "create table cards_table (id integer primary Key, shop_id integer not null, branch_id integer not null, brand_id_for_home_button integer not null, name_kor text not null, name_eng text not null, branch_name_kor text not null, biztype_id integer not null, mile_mode integer not null, max_mile integer not null, mile_code integer not null, mile_code_menu text not null, current_mile integer not null, last_mile integer not null, total_mile integer not null, customer_type text not null, current_mile_field text not null, first_key text not null, first_value text not null, image_front text not null, image_back text not null, stamp_img_url text not null, custom_stamp_img_url text not null, bar_rgb text not null, valid_date text not null, last_date text not null, mts text not null, sts text not null, card_valid integer not null, last_point_1_mile integer not null, last_point_1_date text not null, last_point_2_mile integer not null, last_point_2_date text not null, last_point_3_mile integer not null, last_point_3_date text not null, last_point_4_mile integer not null, last_point_4_date text not null, is_alliancepoint_shop integer not null, is_touchingmoney_shop integer not null, touching_card_name_kor text not null, touching_card_name_eng text not null, touching_card_branch_kor text not null, touching_card_branch_eng text not null, touching_card_total_cards integer not null, touching_card_touching_count integer not null, touching_card_touching_count_at_shop integer not null);");
            
        	// Runs only when the database file has no table yet. Columns are declared in the same
        	// order the fetch methods list them.
        	db.execSQL("create table cards_table (id integer primary Key, shop_id integer not null, branch_id integer not null, brand_id_for_home_button integer not null, name_kor text not null, name_eng text not null, branch_name_kor text not null, biztype_id integer not null, mile_mode integer not null, max_mile integer not null, mile_code integer not null, mile_code_menu text not null, current_mile integer not null, last_mile integer not null, total_mile integer not null, customer_type text not null, current_mile_field text not null, first_key text not null, first_value text not null, image_front text not null, image_back text not null, stamp_img_url text not null, custom_stamp_img_url text not null, bar_rgb text not null, valid_date text not null, last_date text not null, mts text not null, sts text not null, card_valid integer not null, last_point_1_mile integer not null, last_point_1_date text not null, last_point_2_mile integer not null, last_point_2_date text not null, last_point_3_mile integer not null, last_point_3_date text not null, last_point_4_mile integer not null, last_point_4_date text not null, is_alliancepoint_shop integer not null, is_touchingmoney_shop integer not null, touching_card_name_kor text not null, touching_card_name_eng text not null, touching_card_branch_kor text not null, touching_card_branch_eng text not null, touching_card_total_cards integer not null, touching_card_touching_count integer not null, touching_card_touching_count_at_shop integer not null);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	if(!AppResources.BuildFlags.RELEASE) {
	            Log.v("CardsDBAdapter", "Upgrading database from version" + oldVersion + "to" + newVersion + ",which will destroy all old data");
        	}
            // IF EXISTS lets this succeed even when an older file never had the table.
            db.execSQL("DROP TABLE IF EXISTS cards_table");
            // Reuses onCreate so the upgraded and freshly created schemas stay identical.
            onCreate(db);
        }
    }
}
