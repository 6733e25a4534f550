/*
 * Holds one touching card's data and derives display values from the raw fields passed to the
 * constructor: a name label, a six-digit bar colour, parsed timestamps, an expiry flag and
 * optional menu lists. Front and back card images are held through soft references. Each
 * constructed card adds 2 to a shared static to-load count, and each bitmap setter called with
 * incCount true adds 1 to the shared completed count, so bitmapLoadingComplete reports when every
 * requested image has arrived. Cards sort by most recent visit first, and they compare equal by
 * id, with hashCode matching.
 */
package com.seltefen.delta;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 터칭카드 데이터 자료 구조 클래스
 */
public class CardData implements Comparable {

    // 카드 이미지 로딩 카운트
    public static int bitmapCountComplete = 0; // 로딩 완료된 이미지 수
    /**
     * Both counters are shared by all instances and compared by bitmapLoadingComplete. Most
     * changes go through the synchronized static helpers below, so that updates made from
     * different threads are not lost.
     */
    public static int bitmapCountToLoad = 0; // 로딩해야 할 이미지 수

    /**
     * Set only in the constructor. It stays false when dateValidString cannot be parsed.
     */
    private boolean expired; // 적립유효기간 만료
    private boolean flipped; // 카드 뒤집기 상태
    private int id; // 카드 자체의 ID
    private int shopId; // 카드의 발행처 ID
    private int branchId; // 발행매장 브랜치 ID
    private int brandIdForHomeButton; // 홈 버튼 이동 브랜드 ID
    private String branchNameKor; // 발행매장 브랜치명
    private String nameForGA; // 매장명(매장ID)
    private int bizType;
    private int mileMode; // 적립방식
    private int maxMile; // 최대 적립수
    private int mileCode; // 적립타입
    private int currentMile; // 현재 적립수
    private int lastMile; // 가장 최근 적립
    private int totalMile; // 전체적립 포인트
    /**
     * Sorted once in the constructor by MileEntry's own compareTo order.
     */
    private ArrayList lastMileList; // 최근 적립리스트
    private int alliancepointShopType; // 얼라이언스포인트 매장 타입
    private int touchingmoneyShopType; // 터칭머니 매장 타입
    private int menuCount1;
    private int menuCount2;
    private String nameKor; // 이름(카드)
    private String nameEng; // 이름(카드)
    private String customerGrade; // 고객등급명
    private String currentMileField; // 현재 필드
    private String optionFieldKey; // 선택 필드
    private String optionFieldValue; // 선택 필드
    private String imageFront; // 카드 이미지 주소
    private String imageBack; // 카드 이미지 주소
    private String stampImage; // 스탬프 이미지
    private String customStampImage; // 커스텀스탬프 이미지
    private String barRGB; // 바 컬러(6자리HEX)
    private String dateValidString; // 유효기간
    private Calendar dateLast; // 최근방문
    private Calendar dateCheckin; // 체크인 타임스탬프
    private Calendar dateStamp; // 스탬프 타임스탬프
    private String menuImageUrl1;
    private String menuImageUrl2;
    /**
     * Soft references let the garbage collector drop the bitmaps under memory pressure, so the
     * getters can return null even after a setter has run.
     */
    private SoftReference frontBitmapRef; // 카드이미지 멤버변수 참조
    private SoftReference backBitmapRef; // 카드이미지 멤버변수 참조
    private TouchingCard touchingCard;
    private ArrayList menuArray1;
    private ArrayList menuArray2;

    /**
     * nameKor, branchNameKor and lastMileList must be non-null, because equals and
     * Collections.sort are called on them here. nameEng must be non-null when nameKor is empty.
     */
    public CardData(int id, int shopId, int branchId, int brandIdForHomeButton, String nameKor, String nameEng,
                    String branchNameKor, int bizType, int mileMode, int maxMile, int mileCode,
                    String menuJSONString, int currentMile, int lastMile, int totalMile, String customerGrade,
                    String currentMileField, String optionFieldKey, String optionFieldValue, String imageFront,
                    String imageBack, String stampImage, String customStampImage, String barRGB, String dateValidString,
                    String dateLastString, String dateCheckinString, String dateStampString,
                    ArrayList<app.res.MileEntry> lastMileList, int alliancepointShopType,
                    int touchingmoneyShopType, TouchingCard touchingCard) {

        this.lastMileList = null;
        this.frontBitmapRef = null;
        this.backBitmapRef = null;
        this.menuArray1 = null;
        this.menuArray2 = null;

        this.id = id;
        this.shopId = shopId;
        this.branchId = branchId;
        this.brandIdForHomeButton = brandIdForHomeButton;
        this.nameKor = nameKor;
        this.nameEng = nameEng;
        this.branchNameKor = branchNameKor;

        // Builds the label from the Korean name, or the English name when the Korean one is empty,
        // then the branch name after a space if there is one, then the shop id in parentheses. For
        // example, nameKor "A", branch "B" and shopId 12 give "A B(12)".
        StringBuilder sb = new StringBuilder();
        if (!nameKor.equals("")) sb.append(nameKor);
        else sb.append(nameEng);
        if (!branchNameKor.equals("")) sb.append(" ").append(branchNameKor);
        sb.append("(").append(shopId).append(")");
        this.nameForGA = sb.toString();

        this.bizType = bizType;
        this.mileMode = mileMode;
        this.maxMile = maxMile;
        this.mileCode = mileCode;
        this.currentMile = currentMile;
        this.lastMile = lastMile;
        this.totalMile = totalMile;
        this.customerGrade = customerGrade;
        this.currentMileField = currentMileField;
        this.optionFieldKey = optionFieldKey;
        this.optionFieldValue = optionFieldValue;
        this.imageFront = imageFront;
        this.imageBack = imageBack;
        this.stampImage = stampImage;
        this.customStampImage = customStampImage;
        // Strips every '#', left-justifies the rest in 6 characters and turns the padding spaces
        // into '0'. For example, "#FFF" becomes "FFF   " and then "FFF000". A value longer than 6
        // characters is kept whole, and null or empty gives "".
        if (barRGB != null && barRGB.length() > 0) this.barRGB = String.format("%-6s", barRGB.replace("#","")).replace(" ","0");
        else this.barRGB = "";
        this.dateValidString = dateValidString;
        // All three calendars start at the construction time and keep it unless their own parse
        // succeeds. A parse failure skips the remaining parses, so those calendars also keep the
        // construction time.
        this.dateLast = Calendar.getInstance();
        this.dateCheckin = Calendar.getInstance();
        this.dateStamp = Calendar.getInstance();
        this.lastMileList = lastMileList;
        Collections.sort(lastMileList); // 적립리스트 정렬
        this.alliancepointShopType = alliancepointShopType;
        this.touchingmoneyShopType = touchingmoneyShopType;
        this.touchingCard = touchingCard;
        // The 'Z' pattern letter expects a numeric offset such as +0900 after the seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        try {
            this.dateLast.setTime(sdf.parse(dateLastString));
            this.dateCheckin.setTime(sdf.parse(dateCheckinString));
            this.dateStamp.setTime(sdf.parse(dateStampString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Two images, front and back, are counted for every card, whether or not the image URLs
        // are set. The matching completions come from the setters called with incCount true.
        CardData.addBitmapCountToLoad(2);

        // 적립유효기간 만료 체크
        Calendar cal1 = Calendar.getInstance();
        // cal2 holds the current time. The valid date has " 23:59:59" appended (as "T23:59:59"),
        // so the card counts as unexpired through the whole last day in the device time zone.
        Calendar cal2 = Calendar.getInstance();
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try {
            cal1.setTime(sdf2.parse(dateValidString + "T23:59:59"));
            this.expired = cal2.after(cal1);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // 메뉴 정보가 있을 경우
        if (menuJSONString != null && !menuJSONString.equals("null") && menuJSONString.length() > 0) {

            try {
                JSONObject jsonBody = new JSONObject(menuJSONString);
                menuCount1 = jsonBody.optInt("menu_count01");
                menuCount2 = jsonBody.optInt("menu_count02");

                JSONArray menuJSON1 = jsonBody.optJSONArray("menu01");
                this.menuArray1 = new ArrayList();
                // The null check sits in the loop condition, so a missing "menu01" array leaves an
                // empty list. A non-integer element throws JSONException, which leaves the lists
                // partly filled and skips the image URLs.
                for (int i=0; menuJSON1 != null && i<menuJSON1.length(); i++) {
                    this.menuArray1.add(menuJSON1.getInt(i));
                }

                JSONArray menuJSON2 = jsonBody.optJSONArray("menu02");
                this.menuArray2 = new ArrayList();
                for (int i=0; menuJSON2 != null && i<menuJSON2.length(); i++) {
                    this.menuArray2.add(menuJSON2.getInt(i));
                }

                menuImageUrl1 = jsonBody.optString("menu_image01");
                menuImageUrl2 = jsonBody.optString("menu_image02");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Being synchronized and static, these helpers lock on the class object, the same lock that
     * bitmapLoadingComplete uses.
     */
    private synchronized static void incrementBitmapCountComplete() {
        CardData.bitmapCountComplete++;
    }

    private synchronized static void addBitmapCountToLoad(int count) {
        CardData.bitmapCountToLoad += count;
    }

    /**
     * Also true when nothing has been requested, because 0 >= 0. Extra completions beyond the
     * target still count as complete.
     */
    public static synchronized boolean bitmapLoadingComplete() {
        return bitmapCountComplete >= bitmapCountToLoad;
    }

    /**
     * Sets both counters back to zero so that a new loading round starts from nothing.
     */
    static void resetBitmapCounts() {
        CardData.bitmapCountToLoad = 0;
        CardData.bitmapCountComplete = 0;
    }

    static synchronized void setBitmapCountToLoad(int count) {
        CardData.bitmapCountToLoad = count;
    }

    /**
     * Lowers the target by count. If the result falls below bitmapCountComplete,
     * bitmapLoadingComplete reports true.
     */
    static synchronized void subtractBitmapCountToLoad(int count) {
        CardData.bitmapCountToLoad -= count;
    }

    @Override
    public int compareTo(Object o) {
        // Bridges the raw Comparable interface to the typed overload. An argument that is not a
        // CardData throws ClassCastException.
        return compareTo((CardData) o);
    }

    public int compareTo(CardData otherCard) {
        Calendar otherLast = otherCard.getDateLast();
        // Negating Calendar's ascending result puts the later dateLast first. Two cards with equal
        // visit times compare as 0.
        return -1*dateLast.compareTo(otherLast); // 최근방문순(내림차순)
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the card id alone, consistent with hashCode returning id. An argument that
        // is not a CardData throws ClassCastException.
        return id == ((CardData) o).getId();
    }

    public boolean equalsTimeStamp(CardData otherCard) {
        // True only when both the check-in time and the stamp time match to the millisecond.
        return dateCheckin.compareTo(otherCard.dateCheckin) == 0
                && dateStamp.compareTo(otherCard.dateStamp) == 0;
    }

    public void flip() {
        flipped = !flipped;
    }

    public String getBarRGB() {
        return barRGB;
    }

    public Bitmap getBitmapBack() {
        // Returns null when no bitmap was set, after recycleBitmap, or after the collector has
        // cleared the soft reference.
        if (backBitmapRef == null) return null;
        else return (Bitmap) backBitmapRef.get();
    }

    public Bitmap getBitmapFront() {
        if (frontBitmapRef == null) return null;
        else return (Bitmap) frontBitmapRef.get();
    }

    public int getBizType() {
        return bizType;
    }

    public int getBranchId() { return branchId; }

    public String getBranchNameKor() {
        return branchNameKor;
    }

    public int getBrandIdForHomeButton() { return brandIdForHomeButton; }

    public int getCurrentMile() {
        return currentMile;
    }

    public String getCurrentMileField() {
        return currentMileField;
    }

    public String getCustomStampImage() {
        return customStampImage;
    }

    public String getCustomerGrade() {
        return customerGrade;
    }

    public Calendar getDateLast() {
        return dateLast;
    }

    public String getDateValidString() {
        // An empty value, or one starting with "9999", gives "". Otherwise the text is split at
        // the first two '-' characters into year, month and day, with digits kept as given:
        // "yyyy-MM-dd" becomes "유효기간 yyyy년 MM월 dd일까지".
        if (dateValidString.equals("") || dateValidString.startsWith("9999")) return "";
        String year = dateValidString.substring(0, dateValidString.indexOf("-"));
        String month = dateValidString.substring(dateValidString.indexOf("-")+1, dateValidString.indexOf("-", dateValidString.indexOf("-")+1));
        String day = dateValidString.substring(dateValidString.indexOf("-", dateValidString.indexOf("-")+1)+1);
        return "유효기간 " + year + "년 " + month + "월 " + day + "일까지";
    }

    public String getDateValidStringCheckin() {
        // Uses the same split as getDateValidString but without the prefix and suffix, so
        // "yyyy-MM-dd" gives "yyyy년 MM월 dd일".
        if (dateValidString.equals("") || dateValidString.startsWith("9999")) return "";
        String year = dateValidString.substring(0, dateValidString.indexOf("-"));
        String month = dateValidString.substring(dateValidString.indexOf("-")+1, dateValidString.indexOf("-", dateValidString.indexOf("-")+1));
        String day = dateValidString.substring(dateValidString.indexOf("-", dateValidString.indexOf("-")+1)+1);
        return year + "년 " + month + "월 " + day + "일";
    }

    public int getId() {
        return id;
    }

    public String getImageBack() {
        return imageBack;
    }

    public String getImageFront() {
        return imageFront;
    }

    public int getLastMile() {
        return lastMile;
    }

    public ArrayList<app.res.MileEntry> getLastMileList() {
        return lastMileList;
    }

    /**
     * Builds a relative label from dateLast against now, always ending in " 방문". Within the same
     * calendar year, a DAY_OF_YEAR difference of 0 to 7 picks 오늘 through 일주일 전; a visit 3 days
     * back gives "3일 전 방문". After that come the same month, the previous month, and otherwise the
     * month-index difference; current month index 5 and visit month 2 give "3달 전 방문".
     */
    public String getLastVisitString() {
        StringBuilder sb = new StringBuilder();
        Calendar cal = Calendar.getInstance();

        // 날짜 출력
        if (dateLast.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) { // 동일한 년
            if (dateLast.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
                sb.append("오늘");
            } else if (dateLast.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR) - 1) {
                sb.append("어제");
            } else if (dateLast.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR) - 2) {
                sb.append("2일 전");
            } else if (dateLast.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR) - 3) {
                sb.append("3일 전");
            } else if (dateLast.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR) - 4) {
                sb.append("4일 전");
            } else if (dateLast.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR) - 5) {
                sb.append("5일 전");
            } else if (dateLast.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR) - 6) {
                sb.append("6일 전");
            } else if (dateLast.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR) - 7) {
                sb.append("일주일 전");
            } else if (dateLast.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) {
                sb.append("이번달");
            } else if (dateLast.get(Calendar.MONTH) == cal.get(Calendar.MONTH) - 1) {
                sb.append("지난달 ");
            } else {
                sb.append(String.valueOf(cal.get(Calendar.MONTH) - dateLast.get(Calendar.MONTH)));
                sb.append("달 전");
            }
        } else if (dateLast.get(Calendar.YEAR) == cal.get(Calendar.YEAR) - 1) {
            sb.append("작년에");
        } else {
            sb.append(String.valueOf(cal.get(Calendar.YEAR) - dateLast.get(Calendar.YEAR)));
            sb.append("년 전");
        }

        sb.append(" 방문");
        return sb.toString();
    }

    public int getMaxMile() {
        return maxMile;
    }

    public ArrayList<Integer> getMenuArray1() {
        return menuArray1;
    }

    public ArrayList<Integer> getMenuArray2() {
        return menuArray2;
    }

    public int getMenuCount1() {
        return menuCount1;
    }

    public int getMenuCount2() {
        return menuCount2;
    }

    public String getMenuImageUrl1() {
        return menuImageUrl1;
    }

    public String getMenuImageUrl2() {
        return menuImageUrl2;
    }

    public int getMileCode() {
        return mileCode;
    }

    public int getMileMode() {
        return mileMode;
    }

    /**
     * Formats dateLast as "yyyy.MM.dd" followed by 오전 or 오후 and a two-digit 12-hour time. MONTH
     * gets +1 because Calendar months start at 0, and HOUR runs 0 to 11. For example, 13:05 gives
     * " 오후 01:05".
     */
    public String getMileTimeString() {

        StringBuilder sb = new StringBuilder();
        NumberFormat formatter = new DecimalFormat("00");

        // 날짜 출력
        sb.append(dateLast.get(Calendar.YEAR)).append("."); // 년
        sb.append(formatter.format(dateLast.get(Calendar.MONTH)+1)).append("."); // 월
        sb.append(formatter.format(dateLast.get(Calendar.DAY_OF_MONTH))); // 일

        // 시간 출력
        if (dateLast.get(Calendar.AM_PM) == Calendar.AM) sb.append(" 오전 ");
        else sb.append(" 오후 ");

        // 0 오전 또는 오후 12시가 된다.
        if (dateLast.get(Calendar.HOUR) == 0) sb.append("12");
        else sb.append(formatter.format(dateLast.get(Calendar.HOUR)));

        sb.append(":").append(formatter.format(dateLast.get(Calendar.MINUTE)));
        return sb.toString();
    }

    public String getNameEng() {
        return nameEng;
    }

    public String getNameForGA() { return nameForGA; }

    public String getNameKor() {
        return nameKor;
    }

    public String getOptionFieldKey() {
        return optionFieldKey;
    }

    public String getOptionFieldValue() {
        return optionFieldValue;
    }

    public int getShopId() {
        return shopId;
    }

    public String getStampImage() {
        return stampImage;
    }

    public int getTotalMile() {
        return totalMile;
    }

    public TouchingCard getTouchingCard() {
        return touchingCard;
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only id, so equal cards share a hash bucket.
        return id;
    }

    /**
     * Only the value 1 counts as an alliance-point shop; every other type value gives false.
     */
    public boolean isAlliancepointShop() { return alliancepointShopType == 1; }

    public boolean isExpired() {
        return expired;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public boolean isTouchingmoneyShop() {
        return touchingmoneyShopType == 1;
    }

    /**
     * recycle frees each bitmap's pixel memory and clear empties the reference, so both getters
     * return null afterwards. The loading counters are not touched.
     */
    public void recycleBitmap() {

        if (frontBitmapRef != null && frontBitmapRef.get() != null) {
            ((Bitmap) frontBitmapRef.get()).recycle();
            frontBitmapRef.clear();
        }
        frontBitmapRef = null;

        if (backBitmapRef != null && backBitmapRef.get() != null) {
            ((Bitmap) backBitmapRef.get()).recycle();
            backBitmapRef.clear();
        }
        backBitmapRef = null;
    }

    /**
     * The extension is whatever follows the last '.' of imageBack. Exactly "png" (case-sensitive)
     * keeps the bitmap as given; any other text, including the whole URL when it has no dot, gets
     * rounded corners. v receives the bitmap read back from the new reference. Pass incCount true
     * once per image so completions match the 2 counted per card.
     */
    public void setBitmapAndImageViewBack(Bitmap bt, boolean incCount, ImageView v) {
        String ext = imageBack.substring(imageBack.lastIndexOf(".") + 1);
        if (ext.equals("png")) backBitmapRef = new SoftReference(bt);
        else backBitmapRef = new SoftReference(BitmapUtils.getRoundedCornerBitmap(bt));
        if (v != null) v.setImageBitmap((Bitmap) backBitmapRef.get());
        if (incCount) incrementBitmapCountComplete(); // 동기화된 카운트 증가
    }

    /**
     * Same as the back-image version but uses imageFront and frontBitmapRef. A null view only
     * stores the bitmap.
     */
    public void setBitmapAndImageViewFront(Bitmap bt, boolean incCount, ImageView v) {
        String ext = imageFront.substring(imageFront.lastIndexOf(".") + 1);
        if (ext.equals("png")) frontBitmapRef = new SoftReference(bt);
        else frontBitmapRef = new SoftReference(BitmapUtils.getRoundedCornerBitmap(bt));
        if (v != null) v.setImageBitmap((Bitmap) frontBitmapRef.get());
        if (incCount) incrementBitmapCountComplete(); // 동기화된 카운트 증가
    }

    /**
     * Stores the bitmap like setBitmapAndImageViewBack but updates no view. incCount decides
     * whether this load counts toward bitmapLoadingComplete.
     */
    public void setBitmapBack(Bitmap bt, boolean incCount) {
        String ext = imageBack.substring(imageBack.lastIndexOf(".") + 1);
        if (ext.equals("png")) backBitmapRef = new SoftReference(bt);
        else backBitmapRef = new SoftReference(BitmapUtils.getRoundedCornerBitmap(bt));
        if (incCount) incrementBitmapCountComplete(); // 동기화된 카운트 증가
    }

    /**
     * Front-image counterpart of setBitmapBack, with the same png rule and the same counting rule.
     */
    public void setBitmapFront(Bitmap bt, boolean incCount) {
        String ext = imageFront.substring(imageFront.lastIndexOf(".") + 1);
        if (ext.equals("png")) frontBitmapRef = new SoftReference(bt);
        else frontBitmapRef = new SoftReference(BitmapUtils.getRoundedCornerBitmap(bt));
        if (incCount) incrementBitmapCountComplete(); // 동기화된 카운트 증가
    }
}
