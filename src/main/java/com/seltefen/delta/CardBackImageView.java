/*
 * Paints the back of a membership card on top of the card image the view shows, and the content
 * depends on the CardData passed to setCardItem. onDraw resizes every text paint to the current
 * content width, then picks one renderer: the touching-card summary, a proportional mileage bar, a
 * recent-points list, a visit-count panel, or one of three stamp grids. Stamp grids are drawn into
 * a transparent overlay the size of the drawable's bitmap and then composited with the image
 * matrix, so the stamps stay aligned with the artwork however the image is scaled. Stamp positions
 * are stored in a fixed 855 by 549 reference space and scaled to the overlay's pixel size.
 */
package com.seltefen.delta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CardBackImageView extends AppCompatImageView {

	/**
	 * Each baseline is a fraction of the content height, measured from the top padding. On a
	 * content area 500 px high, 0.18 puts the user ID baseline 90 px down.
	 */
	private float nameYRatio = 0.18f;		// 사용자 ID
	
	private float labelYRatio = 0.33f;
	
	private float branchYRatio = 0.37f;		// 총 멤버십카드
	private float rankYRatio = 0.49f;		// 최다 방문매장
	private float unusedRatio = 0.77f;
	private float unusedRatio2 = 0.88f;

	/**
	 * These are horizontal fractions of the content width, used by the touching-card layout:
	 * labels start at leftRatio and values at countRatio. On a 1000 px width that is 50 px and 380
	 * px.
	 */
	private float leftRatio = 0.05f;
	private float countRatio = 0.38f;

	/**
	 * This must be set through setCardItem before the first draw. If it is null, onDraw's catch
	 * block absorbs the NullPointerException and nothing extra is drawn.
	 */
	private CardData cardItem;
	/**
	 * These are working bitmaps for a single stamp pass. Each stamp renderer sets its bitmap back
	 * to null at the end, so the next pass reloads and rescales from the source instead of
	 * shrinking an already scaled bitmap again.
	 */
	private Bitmap stampBitmap;
	private Bitmap menuBitmap;
	/**
	 * This overlay is reused between draws while the drawable's bitmap keeps the same size, and is
	 * cleared or reallocated by stampCanvas.
	 */
	private Bitmap stampOverlay;

	private Paint blackPaint;
	private Paint rightAlignPaint;
	private Paint centerBoldPaint;

	private Paint grayPaint;
	private Paint optionValuePaint;
	private Paint bluePaint;
	private Paint gradePaint;

	private Paint barCountPaint;
	private Paint menuCountPaint;
	private Paint namePaint;
	private Paint labelPaint;
	private Paint bodyPaint;

	/**
	 * The corner radius of the mileage bar, recomputed from the content width on every draw by
	 * updateTextSizes.
	 */
	private float barRadius;
	private DecimalFormat mileFormat;
	/**
	 * One options object is shared by every resource decode in this view. The stamp renderers set
	 * its flags just before each decode.
	 */
	private BitmapFactory.Options decodeOptions;

	// 메뉴 위치 데이터
	private static final float[] menuXPositions = { 118.5f, 271.5f, 423.5f, 576.5f, 728.5f };
	/**
	 * Stamp centres are given in an 855 by 549 reference space. Each renderer multiplies them by
	 * overlay width / 855 and height / 549, then subtracts half the stamp size so the bitmap is
	 * centred on the point.
	 */
	private static final float[] menuRowYs = { 203.5f, 347.5f }; // y1, y2
	private static final float[] smallLayoutXs = {90.5f, 223.5f, 357.5f, 490.5f, 624.5f, 757.5f};
	private static final float[] smallLayoutYs = menuRowYs;
	/**
	 * Three-row grids reuse their first row's x positions for the third row. The middle row is
	 * shifted right by about half a column, which gives a staggered pattern.
	 */
	private static final float[] midLayoutXs1 = {135f, 267f, 399f, 530f, 662f};
	private static final float[] midLayoutXs2 = {201f, 333f, 465f, 596f, 728f};
	private static final float[] midLayoutXs3 = midLayoutXs1;
	private static final float[] midLayoutYs = {166f, 274f, 382f};
	private static final float[] highLayoutXs1 = {98f, 218f, 338f, 457f, 577f, 697f};
	private static final float[] highLayoutXs2 = {158f, 278f, 398f, 517f, 637f, 757f};
	private static final float[] highLayoutXs3 = highLayoutXs1;
	private static final float[] highLayoutYs = midLayoutYs;
	/**
	 * The 19–20 stamp layout has rows of 7, 6 and 7 columns. The xs arrays must have at least as
	 * many entries as the loops that index them.
	 */
	private static final float[] topLayoutXs1 = {100.5f, 208.5f, 316.5f, 424.5f, 531.5f, 639.5f, 747.5f};
	private static final float[] topLayoutXs2 = {154.5f, 262.5f, 370.5f, 477.5f, 585.5f, 693.5f};
	private static final float[] topLayoutXs3 = topLayoutXs1;
	private static final float[] topLayoutYs = {166.5f, 282.5f, 396.5f};
	// 마일리지 그래프 그리기 위한 페인트
	private static Paint stampPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Both paints are static and therefore shared by every instance. drawMileBar sets barPaint's
	 * colour on each call, so the colour always comes from the card currently being drawn.
	 */
	private static Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Creates the instance paints once per view, from the constructors. Text sizes are left unset
	 * here because they depend on the view width, and updateTextSizes assigns them on each draw.
	 */
	private void initPaints() {
		blackPaint = new Paint();
		blackPaint.setARGB(0xff, 0, 0, 0);
		blackPaint.setAntiAlias(true);
		grayPaint = new Paint();
		grayPaint.setARGB(0xff, 0xa4, 0xa3, 0xa3);
		grayPaint.setAntiAlias(true);

		bluePaint = new Paint();
		bluePaint.setTypeface(MyApplication.getTypefaceLight());
		bluePaint.setARGB(0xff, 0x28, 0xae, 0xdb);
		bluePaint.setAntiAlias(true);
		gradePaint = new Paint();
		gradePaint.setARGB(0xff, 0x28, 0xae, 0xdb);
		gradePaint.setAntiAlias(true);

		barCountPaint = new Paint();
		barCountPaint.setARGB(0xff, 0x66, 0x66, 0x66);
		barCountPaint.setAntiAlias(true);
		barCountPaint.setTextAlign(Paint.Align.CENTER);
		barCountPaint.setTypeface(Typeface.DEFAULT);
		// The copy constructor gives menuCountPaint its own copy of barCountPaint's settings, so
		// the different text size set later affects only the menu counts.
		menuCountPaint = new Paint(barCountPaint);
		namePaint = new Paint(blackPaint);
		namePaint.setTypeface(Typeface.DEFAULT_BOLD);

		bodyPaint = new Paint(blackPaint);
		optionValuePaint = new Paint(grayPaint);
		optionValuePaint.setARGB(0xff, 0x5e,0x59,0x51);
		// namePaint and bodyPaint start as copies of blackPaint and are then recoloured. They must
		// be copied before these calls, otherwise blackPaint would share the change.
		namePaint.setARGB(0xff, 0x44, 0x44, 0x44);
		bodyPaint.setARGB(0xff, 0x44, 0x44, 0x44);

		rightAlignPaint = new Paint(blackPaint);
		rightAlignPaint.setTextAlign(Paint.Align.RIGHT);
		centerBoldPaint = new Paint(blackPaint);
		centerBoldPaint.setTextAlign(Paint.Align.CENTER);
		centerBoldPaint.setTypeface(Typeface.DEFAULT_BOLD);
		labelPaint = new Paint(bodyPaint);
		labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		// Groups thousands with no decimals; for example, 12345 becomes "12,345". It is used for
		// the points figures in drawRecentMiles.
		mileFormat = new DecimalFormat("#,##0");
		decodeOptions = new BitmapFactory.Options();
	}

	/**
	 * Sizes every paint as a fixed fraction of the content width, so text scales with the view.
	 * With a 1000 px content width, blackPaint gets 50 px, barCountPaint 115 px and barRadius 19
	 * px. It runs at the start of every onDraw, so a change in width takes effect on the next
	 * frame.
	 */
	private void updateTextSizes(){
		int canvasWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		blackPaint.setTextSize((int)(canvasWidth * 0.0500f));
		rightAlignPaint.setTextSize((int)(canvasWidth * 0.0500f));
		centerBoldPaint.setTextSize((int)(canvasWidth * 0.0500f));
		grayPaint.setTextSize((int)(canvasWidth * 0.0400f));
		optionValuePaint.setTextSize((int)(canvasWidth * 0.0400f));
		bluePaint.setTextSize((int)(canvasWidth * 0.0925f));
		gradePaint.setTextSize((int)(canvasWidth * 0.0400f));

		namePaint.setTextSize((int)(canvasWidth * 0.0561f));
		bodyPaint.setTextSize((int)(canvasWidth * 0.0446f));
		labelPaint.setTextSize((int)(canvasWidth * 0.0446f));
		barCountPaint.setTextSize((int)(canvasWidth * 0.1150f));
		menuCountPaint.setTextSize((int)(canvasWidth * 0.0375f));
		// The value is truncated to whole pixels before it is stored in the float field. For
		// example, 0.0192 × 1000 = 19.2 becomes 19.
		barRadius = (int)(canvasWidth * 0.0192f);
	}

	/**
	 * Draws the touching-card summary: the user ID, the total card count with a "개" suffix, and
	 * the most-visited store with its branch. Every position is a ratio of the padded content box,
	 * offset by the top-left padding.
	 */
	private void drawTouchingCard(Canvas canvas) {
		int canvasWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int canvasHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		int startX = getPaddingLeft();
		int startY = getPaddingTop();

		String cardName = cardItem.getTouchingCard().getUserId();	
		canvas.drawText(cardName, startX+canvasWidth* leftRatio, startY+canvasHeight* nameYRatio, namePaint);

		// 총 멤버십카드 수
		canvas.drawText("총 멤버십카드", startX+canvasWidth* leftRatio, startY+canvasHeight* branchYRatio, labelPaint);
		String totalCards = String.valueOf(cardItem.getTouchingCard().getTouchingCardTotalCards()) + "개";
		canvas.drawText(totalCards, startX+canvasWidth* countRatio, startY+canvasHeight* branchYRatio, bodyPaint);
		canvas.drawText("최다 방문매장", startX+canvasWidth* leftRatio, startY+canvasHeight* rankYRatio, labelPaint);
		String storeName = cardItem.getTouchingCard().getTouchingCardNameEng();
		String branchName = cardItem.getTouchingCard().getTouchingCardBranchEng();

		// The English names are used only when both are non-empty. If either one is empty, both
		// are replaced by the Korean names, so the store and branch names never mix the two
		// languages.
		if(storeName.equals("") || branchName.equals("")) {
			storeName = cardItem.getTouchingCard().getTouchingCardNameKor();
			branchName = cardItem.getTouchingCard().getTouchingCardBranchKor();
		}


		// The store line is skipped when the store name is still empty after the fallback. A
		// branch name with no store name is never drawn.
		if (!storeName.equals("")) {
			int width = (int) Math.ceil(bodyPaint.measureText(storeName+" "+branchName));
			canvas.drawText(storeName + " "+branchName, startX+canvasWidth* countRatio, startY+canvasHeight* rankYRatio, bodyPaint);
		}



	}

	/**
	 * Draws a horizontal bar whose length is proportional to currentMile / maxMile, with the
	 * current count printed to its left. The bar is centred vertically on the content box, and its
	 * height is about 10.9% of the content height.
	 */
	private void drawMileBar(Canvas canvas) {
		int canvasWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int canvasHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float barLeftMargin = canvasWidth * 0.278f;		
		float barInnerRightMargin = canvasWidth * 0.098f;				
		float numberLeftMargin = canvasWidth * 0.152f;
		float numberVMargin = canvasHeight * 0.590f;
		int miles = cardItem.getCurrentMile();
		if (miles > 0) {
			int barHalfHeight = (int) (canvasHeight * 0.10864663f / 2.0f);
			// The usable track runs from 27.8% of the width to 9.8% short of the right edge. With
			// a width of 1000, the track is 1000 − 278 − 98 = 624 px, so 5 of 10 miles gives a 312
			// px bar. The cast to float keeps the ratio from truncating to 0 or 1.
			float barInnerWidth = (float)miles / cardItem.getMaxMile() * (canvasWidth - barLeftMargin - barInnerRightMargin);
			Rect rect = new Rect((int)(getPaddingLeft() + barLeftMargin), getPaddingTop() + canvasHeight / 2 - barHalfHeight + 1, (int)(getPaddingLeft() + barLeftMargin + barInnerWidth),
					getPaddingTop() + canvasHeight / 2 + barHalfHeight + 1);
			RectF rectF = new RectF(rect);
			String color = cardItem.getBarRGB();
			// The bar colour string is stored without the leading '#' and must be a hex colour
			// that Color.parseColor accepts, for example "28aedb".
			barPaint.setColor(Color.parseColor("#" + color));
			canvas.drawRoundRect(rectF, barRadius, barRadius, barPaint);
			Rect tempRect = null;
			// This plain rectangle covers the rounded rectangle from barRadius onward, squaring
			// off the right end. Only the left end of the bar keeps its rounded corners.
			tempRect = new Rect((int)(getPaddingLeft() + barLeftMargin + barRadius), getPaddingTop() + canvasHeight / 2 - barHalfHeight + 1, (int)(getPaddingLeft()	+ barLeftMargin + barInnerWidth),
						getPaddingTop() + canvasHeight / 2 + barHalfHeight + 1);
			canvas.drawRect(tempRect, barPaint);
		}

		// The count is printed even when miles is zero or negative. In that case only the bar is
		// left out.
		canvas.drawText(String.valueOf(miles), getPaddingLeft() + numberLeftMargin, getPaddingTop() + numberVMargin,barCountPaint);
	}

	/**
	 * Draws the visit-count panel. It shows current and total visits side by side in large blue
	 * text, then up to three optional lines: expiry date, a custom key/value option, and the
	 * customer grade.
	 */
	private void drawMileInfo(Canvas canvas) {
		// Optional lines fill these slots from the bottom up. The first present line goes at 91.4%
		// of the height, the next at 81.9%, and the next at 72.4%, so the lines that are present
		// pack against the bottom with no gaps.
		float[] infoYRatios = { 0.914f, 0.819f, 0.724f };
		int canvasWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int canvasHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		int startX = getPaddingLeft();
		int startY = getPaddingTop();
		int infoTextIndex = 0;
		// If the card supplies no label for the current count, the default label "이번달 방문횟수" is
		// shown instead.
		String mileFieldName = cardItem.getCurrentMileField();
		if (mileFieldName.equals(""))
			mileFieldName = "이번달 방문횟수";
		float keyXRatio = 0.0568f;
		float valueXRatio = 0.51f;
		float keyYRatio = 0.34f;
		float valueYRatio = 0.515f;
		canvas.drawText(mileFieldName, startX + canvasWidth * keyXRatio, 
				startY+canvasHeight * keyYRatio, grayPaint);
		canvas.drawText("전체 방문횟수", startX + canvasWidth * valueXRatio, 
				startY+canvasHeight * keyYRatio, grayPaint);
		
		String currentMile = String.valueOf(cardItem.getCurrentMile());
		canvas.drawText(currentMile, startX + canvasWidth * keyXRatio, 
				startY + canvasHeight * valueYRatio, bluePaint);
		canvas.drawText(String.valueOf(cardItem.getTotalMile()), 
				startX + canvasWidth * valueXRatio, startY + canvasHeight * valueYRatio, bluePaint);

		if (!cardItem.getDateValidStringCheckin().equals("")) {
			canvas.drawText("만료일자", startX + canvasWidth * keyXRatio, startY + canvasHeight * infoYRatios[infoTextIndex], 
					grayPaint);
			// The value starts after the width of the key plus two spaces, measured with the key's
			// paint, so it sits a fixed gap after the key whatever the font size.
			canvas.drawText(cardItem.getDateValidStringCheckin(), 
					startX + canvasWidth * keyXRatio+ grayPaint.measureText("만료일자  "), 
					startY + canvasHeight * infoYRatios[infoTextIndex], optionValuePaint);
			infoTextIndex++;
		}

		if (!cardItem.getOptionFieldKey().equals("")) {
			canvas.drawText(cardItem.getOptionFieldKey(), startX + canvasWidth * keyXRatio, 
					startY + canvasHeight * infoYRatios[infoTextIndex], grayPaint);
			canvas.drawText(cardItem.getOptionFieldValue(), 
					startX + canvasWidth * keyXRatio+ grayPaint.measureText(cardItem.getOptionFieldKey() + "  "), 
					startY + canvasHeight * infoYRatios[infoTextIndex], optionValuePaint);
			infoTextIndex++;
		}

		// The grade uses whichever slot is next free. With no expiry and no option it sits in the
		// bottom slot; with both it sits in the top slot.
		if (!cardItem.getCustomerGrade().equals("")) {
			canvas.drawText(cardItem.getCustomerGrade(), 
					startX + canvasWidth * keyXRatio, startY + canvasHeight * infoYRatios[infoTextIndex], 
					gradePaint);
		}

	}

	/**
	 * Lists up to three recent point entries as date on the left and right-aligned points on the
	 * right, then a Total line. Rows are spaced by a ratio of the height plus a multiple of the
	 * text size, so the gaps grow with the font.
	 */
	private void drawRecentMiles(Canvas canvas) {
		int canvasWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int canvasHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		int startX = getPaddingLeft();
		int startY = getPaddingTop();
		ArrayList<app.res.MileEntry> lastMileList = cardItem.getLastMileList();
		int recordIndex = 0;
		// With exactly four entries, an ellipsis is drawn above the list and the first entry is
		// skipped, so entries 1 to 3 are shown. With more than four entries the first three are
		// shown and there is no ellipsis.
		if (lastMileList.size() == 4) {
			canvas.drawText(". . .", startX + canvasWidth * 0.5f, 
					startY + canvasHeight* 0.326f - blackPaint.getTextSize(), centerBoldPaint);
			recordIndex = 1;
		}
		// Each row is drawn only if the list is long enough. An empty list shows only the Total
		// line.
		if (lastMileList.size() > 0) {
			canvas.drawText(lastMileList.get(recordIndex).getDateStr(), 
					startX + canvasWidth * 0.06f, startY + canvasHeight* 0.36f, blackPaint);
			canvas.drawText(mileFormat.format(lastMileList.get(recordIndex).getMile()) + "P", 
					startX + canvasWidth * 0.94f, startY + canvasHeight* 0.36f, rightAlignPaint);
		}
		if (lastMileList.size() > 1) {
			canvas.drawText(lastMileList.get(recordIndex + 1).getDateStr(), 
					startX + canvasWidth * 0.06f, 
					startY + canvasHeight * 0.39400002f + blackPaint.getTextSize(), blackPaint);
			canvas.drawText(mileFormat.format(lastMileList.get(recordIndex + 1).getMile()) + "P", 
					startX + canvasWidth * 0.94f, 
					startY + canvasHeight * 0.39400002f + blackPaint.getTextSize(), rightAlignPaint);
		}
		if (lastMileList.size() > 2) {
			canvas.drawText(lastMileList.get(recordIndex + 2).getDateStr(), 
					startX + canvasWidth * 0.06f, 
					startY + canvasHeight * 0.42800003f + blackPaint.getTextSize() * 2, blackPaint);
			canvas.drawText(mileFormat.format(lastMileList.get(recordIndex + 2).getMile()) + "P",
					startX + canvasWidth * 0.94f, 
					startY + canvasHeight * 0.42800003f + blackPaint.getTextSize() * 2, rightAlignPaint);
		}
		// The total is formatted from currentMile, not summed from the listed entries.
		canvas.drawText("Total", startX + canvasWidth * 0.06f, startY + canvasHeight * 0.74f, 
				blackPaint);
		canvas.drawText(mileFormat.format(cardItem.getCurrentMile()) + "P",
				startX + canvasWidth * 0.94f, startY + canvasHeight * 0.74f, rightAlignPaint);
	}

	/**
	 * Draws two rows of menu stamps. Row one takes a stamp for every entry of menu array 1. In row
	 * two, entries equal to 1 get the stamp image, entries equal to 2 get the second menu image,
	 * and any other value leaves the cell empty. The two menu counts are printed beside the rows.
	 */
	private void drawMenuStamps(Canvas canvas) {
		String stampImageSource = cardItem.getMenuImageUrl1();
		// A non-empty URL is looked up in the stamp cache first. If the cache returns null, or
		// there is no URL, the named drawable resource is decoded instead; an unknown name makes
		// getIdentifier return 0, and the default stamp is used.
		if (stampImageSource != null && stampImageSource.length() > 0) stampBitmap = AppController.getStampCache().getCustomStampImage(stampImageSource);
		int bitmapId = 0;
		if (stampBitmap == null) {
			String defaultName = cardItem.getStampImage();
			bitmapId = this.getContext().getResources().getIdentifier(defaultName, "drawable", MyApplication.getContext().getPackageName());
			if (bitmapId == 0) bitmapId = AppResources.DrawableRes.defaultStamp;
			decodeOptions.inPurgeable = true;
			decodeOptions.inInputShareable = true;
			stampBitmap = BitmapFactory.decodeResource(getResources(), bitmapId, decodeOptions);
		}
		stampImageSource = cardItem.getMenuImageUrl2();
		if (stampImageSource != null && stampImageSource.length() > 0) menuBitmap = AppController.getStampCache().getCustomStampImage(stampImageSource);
		int bitmapId2 = 0;
		if (menuBitmap == null) {
			String defaultName2 = cardItem.getStampImage();
			bitmapId2 = this.getContext().getResources().getIdentifier(defaultName2, "drawable", MyApplication.getContext().getPackageName());
			if (bitmapId2 == 0) bitmapId2 = AppResources.DrawableRes.defaultStamp;
			decodeOptions.inPurgeable = true;
			decodeOptions.inInputShareable = true;
			menuBitmap = BitmapFactory.decodeResource(getResources(), bitmapId2, decodeOptions);
		}
		float density = 1f;
		// A non-zero bitmapId means the image was decoded from resources rather than taken from
		// the cache. Only such images are shrunk on screens denser than 3, by 3 / density; density
		// 4 gives 0.75. Cached images keep their own size.
		if (MyApplication.getDisplayMetrics2().density > 3 && bitmapId != 0) density *= 3f / MyApplication.getDisplayMetrics2().density;
		stampBitmap = Bitmap.createScaledBitmap(stampBitmap, Math.round(stampBitmap.getWidth() * density), 
				Math.round(stampBitmap.getHeight() * density), true);
		density = 1f;
		if (MyApplication.getDisplayMetrics2().density > 3 && bitmapId2 != 0) density *= 3f / MyApplication.getDisplayMetrics2().density;
		menuBitmap = Bitmap.createScaledBitmap(menuBitmap, Math.round(menuBitmap.getWidth() * density), 
				Math.round(menuBitmap.getHeight() * density), true);

		int stampImageHalfWidth = stampBitmap.getWidth() / 2;
		int stampImageHalfHeight = stampBitmap.getHeight() / 2;

		// Here the canvas is the stamp overlay, so this ratio maps reference coordinates to the
		// drawable's bitmap pixels, not to view pixels.
		float xRatio = (float) canvas.getWidth() / 855f;
		float yRatio = (float) canvas.getHeight() / 549f;

		ArrayList<Integer> menuList = cardItem.getMenuArray1();
		// Columns start at index 1 of menuXPositions. Each menu array can therefore hold at most
		// four entries, because index i + 1 must stay within the five positions.
		for (int i = 0; i < menuList.size(); i++) {
			canvas.drawBitmap(stampBitmap, Math.round(menuXPositions[i + 1] * xRatio - stampImageHalfWidth), Math.round(menuRowYs[0] * yRatio - stampImageHalfHeight), stampPaint);
		}
		menuList = cardItem.getMenuArray2();
		for (int i = 0; i < menuList.size(); i++) {
			if (menuList.get(i) == 1) 
				canvas.drawBitmap(stampBitmap, Math.round(menuXPositions[i + 1] * xRatio - stampImageHalfWidth), Math.round(menuRowYs[1] * yRatio - stampImageHalfHeight), stampPaint);
			else if(menuList.get(i) == 2) {
				canvas.drawBitmap(menuBitmap, Math.round(menuXPositions[i + 1] * xRatio - stampImageHalfWidth), Math.round(menuRowYs[1] * yRatio - stampImageHalfHeight), stampPaint);
			}
		}

		// The count positions are fractions of the overlay size, not of the 855 by 549 reference
		// grid.
		float startX = canvas.getWidth() * 0.1414f;
		float startY = canvas.getHeight() * 0.3862f;
		canvas.drawText(String.valueOf(cardItem.getMenuCount1()), startX, startY, menuCountPaint);

		startY = canvas.getHeight() * 0.6462f;
		canvas.drawText(String.valueOf(cardItem.getMenuCount2()), startX, startY, menuCountPaint);

		// Both working bitmaps are cleared so the next pass takes the image again from the cache
		// or resources.
		stampBitmap = null;
		menuBitmap = null;
	}

	/**
	 * Draws stamps at fixed cells chosen by the bits of mileCode rather than by a count. The grid
	 * is chosen from maxMile in the same way as drawCurrentStamps, and any cell can be filled
	 * independently.
	 */
	private void drawFixedStamps(Canvas canvas) {
		String stampImageSource = cardItem.getCustomStampImage();
		if (stampImageSource!=null && stampImageSource.length()>0) 
			stampBitmap = AppController.getStampCache().getCustomStampImage(stampImageSource);
		int bitmapId = 0;
		if (stampBitmap == null) {
			String defaultName = cardItem.getStampImage();
			bitmapId = this.getContext().getResources().getIdentifier(defaultName, "drawable", MyApplication.getContext().getPackageName());
			if (bitmapId == 0) 
				bitmapId = AppResources.DrawableRes.defaultStamp;
			decodeOptions.inPurgeable = true;
			decodeOptions.inInputShareable = true;
			stampBitmap = BitmapFactory.decodeResource(getResources(), bitmapId, decodeOptions);
		} 

		float density = 1f;
		// Default artwork, either a URL containing "default" or a bundled resource, is shrunk to
		// fit the denser grids. maxMile 19–20 scales by 0.8103448, and 13–18 by 0.9051724. The
		// density correction below multiplies on top of this; for example, 0.8103448 × 0.75 ≈
		// 0.608 at density 4.
		if ((stampImageSource != null && stampImageSource.contains("default")) || bitmapId != 0) {
			if (cardItem.getMaxMile() >= 19 && cardItem.getMaxMile() <= 20) {
				density *= 0.8103448f;
			} else if ((cardItem.getMaxMile() >= 16 && cardItem.getMaxMile() <= 18)
					|| (cardItem.getMaxMile() >= 13 && cardItem.getMaxMile() <= 15))
				density *= 0.9051724f;
		}
		if (MyApplication.getDisplayMetrics2().density > 3 && bitmapId != 0) 
			density *= 3f / MyApplication.getDisplayMetrics2().density;
		// Rescaling is skipped when the factor stays exactly 1, and the decoded or cached bitmap
		// is then drawn as is.
		if (density != 1f) stampBitmap = Bitmap.createScaledBitmap(stampBitmap, 
				Math.round(stampBitmap.getWidth() * density), Math.round(stampBitmap.getHeight() * density), true);

		int stampImageHalfWidth = stampBitmap.getWidth() / 2;
		int stampImageHalfHeight = stampBitmap.getHeight() / 2;
		// Bit 0 maps to the first cell of the first row, and bits fill each row left to right
		// before moving to the next row. Each loop shifts right without sign extension, so the
		// high bits move down in turn.
		int collectedStamps = cardItem.getMileCode();

		float xRatio = (float) canvas.getWidth() / 855f;
		float yRatio = (float) canvas.getHeight() / 549f;

		// Example: with maxMile 14 and mileCode 11 (binary 1011), the middle layout fills cells 0,
		// 1 and 3 of its first row and leaves the rest empty.
		if (cardItem.getMaxMile() >= 19 && cardItem.getMaxMile() <= 20) {
			for (int i = 0; i < 7; i++) {
				if ((collectedStamps & 1) == 1) {
					canvas.drawBitmap(stampBitmap, Math.round(topLayoutXs1[i] * xRatio - stampImageHalfWidth),
							Math.round(topLayoutYs[0] * yRatio - stampImageHalfHeight), stampPaint);
				}
				collectedStamps = collectedStamps >>> 1;
			}
			for (int i = 0; i < 6; i++) {
				if ((collectedStamps & 1) == 1) {
					canvas.drawBitmap(stampBitmap, Math.round(topLayoutXs2[i] * xRatio - stampImageHalfWidth),
							Math.round(topLayoutYs[1] * yRatio - stampImageHalfHeight), stampPaint);
				}
				collectedStamps = collectedStamps >>> 1;
			}
			for (int i = 0; i < 7; i++) {
				if ((collectedStamps & 1) == 1) {
					canvas.drawBitmap(stampBitmap, Math.round(topLayoutXs3[i] * xRatio - stampImageHalfWidth),
							Math.round(topLayoutYs[2] * yRatio - stampImageHalfHeight), stampPaint);
				}
				collectedStamps = collectedStamps >>> 1;
			}
		} else if (cardItem.getMaxMile() >= 16 && cardItem.getMaxMile() <= 18) {
			for (int i = 0; i < 6; i++) {
				if ((collectedStamps & 1) == 1) {
					canvas.drawBitmap(stampBitmap, Math.round(highLayoutXs1[i] * xRatio - stampImageHalfWidth),
							Math.round(highLayoutYs[0] * yRatio - stampImageHalfHeight), stampPaint);
				}
				collectedStamps = collectedStamps >>> 1;
			}
			for (int i = 0; i < 6; i++) {
				if ((collectedStamps & 1) == 1) {
					canvas.drawBitmap(stampBitmap, Math.round(highLayoutXs2[i] * xRatio - stampImageHalfWidth),
							Math.round(highLayoutYs[1] * yRatio - stampImageHalfHeight), stampPaint);
				}
				collectedStamps = collectedStamps >>> 1;
			}
			for (int i = 0; i < 6; i++) {
				if ((collectedStamps & 1) == 1) {
					canvas.drawBitmap(stampBitmap, Math.round(highLayoutXs3[i] * xRatio - stampImageHalfWidth),
							Math.round(highLayoutYs[2] * yRatio - stampImageHalfHeight), stampPaint);
				}
				collectedStamps = collectedStamps >>> 1;
			}
		} else if (cardItem.getMaxMile() >= 13 && cardItem.getMaxMile() <= 15) {
			for (int i = 0; i < 5; i++) {
				if ((collectedStamps & 1) == 1) {
					canvas.drawBitmap(stampBitmap, Math.round(midLayoutXs1[i] * xRatio - stampImageHalfWidth),
							Math.round(midLayoutYs[0] * yRatio - stampImageHalfHeight), stampPaint);
				}
				collectedStamps = collectedStamps >>> 1;
			}
			for (int i = 0; i < 5; i++) {
				if ((collectedStamps & 1) == 1) {
					canvas.drawBitmap(stampBitmap, Math.round(midLayoutXs2[i] * xRatio - stampImageHalfWidth),
							Math.round(midLayoutYs[1] * yRatio - stampImageHalfHeight), stampPaint);
				}
				collectedStamps = collectedStamps >>> 1;
			}
			for (int i = 0; i < 5; i++) {
				if ((collectedStamps & 1) == 1) {
					canvas.drawBitmap(stampBitmap, Math.round(midLayoutXs3[i] * xRatio - stampImageHalfWidth),
							Math.round(midLayoutYs[2] * yRatio - stampImageHalfHeight), stampPaint);
				}
				collectedStamps = collectedStamps >>> 1;
			}
		} else {
			// Any maxMile below 13 or above 20 lands here. It uses two rows of six, so only the
			// lowest 12 bits of mileCode are read.
			for (int i = 0; i < 6; i++) {
				if ((collectedStamps & 1) == 1) {
					canvas.drawBitmap(stampBitmap, Math.round(smallLayoutXs[i] * xRatio - stampImageHalfWidth),
							Math.round(smallLayoutYs[0] * yRatio - stampImageHalfHeight), stampPaint);
				}
				collectedStamps = collectedStamps >>> 1;
			}
			for (int i = 0; i < 6; i++) {
				if ((collectedStamps & 1) == 1) {
					canvas.drawBitmap(stampBitmap, Math.round(smallLayoutXs[i] * xRatio - stampImageHalfWidth),
							Math.round(smallLayoutYs[1] * yRatio - stampImageHalfHeight), stampPaint);
				}
				collectedStamps = collectedStamps >>> 1;
			}
		}
		stampBitmap = null;
	}

	/**
	 * Fills stamps in reading order up to currentMile, row by row. The row sizes depend on
	 * maxMile: 7/6/7 for 19–20, 6/6/6 for 16–18, 5/5/5 for 13–15, 6/6 for 11–12, and 5/5
	 * otherwise.
	 */
	private void drawCurrentStamps(Canvas canvas) {
		String stampImageSource = cardItem.getCustomStampImage();
		if (stampImageSource!=null && stampImageSource.length()>0) 
			stampBitmap = AppController.getStampCache().getCustomStampImage(stampImageSource);
		int bitmapId = 0;
		if (stampBitmap == null) {
			String defaultName = cardItem.getStampImage();
			bitmapId = this.getContext().getResources().getIdentifier(defaultName, "drawable", MyApplication.getContext().getPackageName());
			if (bitmapId == 0) 
				bitmapId = AppResources.DrawableRes.defaultStamp;
			decodeOptions.inPurgeable = true;
			decodeOptions.inInputShareable = true;
			stampBitmap = BitmapFactory.decodeResource(getResources(), bitmapId, decodeOptions);
		}
		
		float density = 1f;
		if ((stampImageSource != null && stampImageSource.contains("default")) || bitmapId != 0) {
			if (cardItem.getMaxMile() >= 19 && cardItem.getMaxMile() <= 20) {
				density *= 0.8103448f;
			} else if ((cardItem.getMaxMile() >= 16 && cardItem.getMaxMile() <= 18)
					|| (cardItem.getMaxMile() >= 13 && cardItem.getMaxMile() <= 15))
				density *= 0.9051724f;
		} 
		if (MyApplication.getDisplayMetrics2().density > 3 && bitmapId != 0) 
			density *= 3f / MyApplication.getDisplayMetrics2().density;
		if (density != 1f) stampBitmap = Bitmap.createScaledBitmap(stampBitmap, Math.round(stampBitmap.getWidth() * density),
				Math.round(stampBitmap.getHeight() * density), true);

		int stampImageHalfWidth = stampBitmap.getWidth() / 2;
		int stampImageHalfHeight = stampBitmap.getHeight() / 2;
		// Counts above the grid's capacity are clipped by the Math.min bounds, so a count of 25 on
		// the 7/6/7 grid draws 20 stamps.
		int collectedStamps = cardItem.getCurrentMile();

		float xRatio = (float) canvas.getWidth() / 855f;
		float yRatio = (float) canvas.getHeight() / 549f;

		// Example: maxMile 20 and currentMile 10 put 7 stamps in the first row and 3 in the
		// second. The second-row loop runs only when the count exceeds 7, and its bound is 10 − 7
		// = 3.
		if (cardItem.getMaxMile() >= 19 && cardItem.getMaxMile() <= 20) {		
			for (int i = 0; i < Math.min(collectedStamps, 7); i++) {
				canvas.drawBitmap(stampBitmap, Math.round(topLayoutXs1[i] * xRatio - stampImageHalfWidth), 
						Math.round(topLayoutYs[0] * yRatio - stampImageHalfHeight), stampPaint);
			}
			if (collectedStamps > 7) {
				for (int i = 0; i < Math.min(collectedStamps - 7, 6); i++) {
					canvas.drawBitmap(stampBitmap, Math.round(topLayoutXs2[i] * xRatio - stampImageHalfWidth), 
							Math.round(topLayoutYs[1] * yRatio - stampImageHalfHeight), stampPaint);
				}
			}
			if (collectedStamps > 13) {
				for (int i = 0; i < Math.min(collectedStamps - 13, 7); i++) {
					canvas.drawBitmap(stampBitmap, Math.round(topLayoutXs3[i] * xRatio - stampImageHalfWidth), 
							Math.round(topLayoutYs[2] * yRatio - stampImageHalfHeight), stampPaint);
				}
			}
		} else if (cardItem.getMaxMile() >= 16 && cardItem.getMaxMile() <= 18) {
			for (int i = 0; i < Math.min(collectedStamps, 6); i++) {
				canvas.drawBitmap(stampBitmap, Math.round(highLayoutXs1[i] * xRatio - stampImageHalfWidth), 
						Math.round(highLayoutYs[0] * yRatio - stampImageHalfHeight), stampPaint);
			}
			if (collectedStamps > 6) {
				for (int i = 0; i < Math.min(collectedStamps - 6, 6); i++) {
					canvas.drawBitmap(stampBitmap, Math.round(highLayoutXs2[i] * xRatio - stampImageHalfWidth), 
							Math.round(highLayoutYs[1] * yRatio - stampImageHalfHeight), stampPaint);
				}
			}
			if (collectedStamps > 12) {
				for (int i = 0; i < Math.min(collectedStamps - 12, 6); i++) {
					canvas.drawBitmap(stampBitmap, Math.round(highLayoutXs3[i] * xRatio - stampImageHalfWidth), 
							Math.round(highLayoutYs[2] * yRatio - stampImageHalfHeight), stampPaint);
				}
			}
		} else if (cardItem.getMaxMile() >= 13 && cardItem.getMaxMile() <= 15) {
			for (int i = 0; i < Math.min(collectedStamps, 5); i++) {
				canvas.drawBitmap(stampBitmap, Math.round(midLayoutXs1[i] * xRatio - stampImageHalfWidth), 
						Math.round(midLayoutYs[0] * yRatio - stampImageHalfHeight), stampPaint);
			}
			if (collectedStamps > 5) {
				for (int i = 0; i < Math.min(collectedStamps - 5, 5); i++) {
					canvas.drawBitmap(stampBitmap, Math.round(midLayoutXs2[i] * xRatio -stampImageHalfWidth), 
							Math.round(midLayoutYs[1] * yRatio -stampImageHalfHeight), stampPaint);
				}
			}
			if (collectedStamps > 10) {
				for (int i = 0; i < Math.min(collectedStamps - 10, 5); i++) {
					canvas.drawBitmap(stampBitmap, Math.round(midLayoutXs3[i] * xRatio - stampImageHalfWidth), 
							Math.round(midLayoutYs[2] * yRatio - stampImageHalfHeight), stampPaint);
				}
			}
		} else if (cardItem.getMaxMile() >= 11 && cardItem.getMaxMile() <= 12) {
			for (int i = 0; i < Math.min(collectedStamps, 6); i++) {
				canvas.drawBitmap(stampBitmap, Math.round(smallLayoutXs[i] * xRatio - stampImageHalfWidth), 
						Math.round(smallLayoutYs[0] * yRatio - stampImageHalfHeight), stampPaint);
			}
			if (collectedStamps > 6) {
				for (int i = 0; i < Math.min(collectedStamps - 6, 6); i++) {
					canvas.drawBitmap(stampBitmap, Math.round(smallLayoutXs[i] * xRatio - stampImageHalfWidth), 
							Math.round(smallLayoutYs[1] * yRatio - stampImageHalfHeight), stampPaint);
				}
			}
		} else {
			// Any maxMile of 10 or less, or above 20, uses the menu grid from column 0, as two
			// rows of five.
			for (int i = 0; i < Math.min(collectedStamps, 5); i++) {
				canvas.drawBitmap(stampBitmap, Math.round(menuXPositions[i] * xRatio - stampImageHalfWidth), 
						Math.round(menuRowYs[0] * yRatio - stampImageHalfHeight), stampPaint);
			}
			if (collectedStamps > 5) {
				for (int i = 0; i < Math.min(collectedStamps - 5, 5); i++) {
					canvas.drawBitmap(stampBitmap, Math.round(menuXPositions[i] * xRatio - stampImageHalfWidth), 
							Math.round(menuRowYs[1] * yRatio - stampImageHalfHeight), stampPaint);
				}
			}
		}
		// Only stampBitmap is used here, and it is reset so the next pass reloads it rather than
		// rescaling the scaled copy.
		stampBitmap = null;
	}

	/**
	 * This draw filter clears the anti-alias flag and then sets it, so every paint used while
	 * children draw renders with anti-aliasing.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));
		super.dispatchDraw(canvas);
	};

	/**
	 * The card image is drawn first by the superclass, and the card details are painted on top of
	 * it. A touching card takes precedence over the mile mode. Mile mode 1 draws a bar when a
	 * colour is set and stamps otherwise, mode 2 the recent list, mode 3 the visit panel, mode 4
	 * bitmask stamps and mode 5 menu stamps. Any other mode draws nothing extra.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Without a drawable, or with one of zero intrinsic width, nothing is added and the
		// sibling height below is not updated.
		if (getDrawable() == null || getDrawable().getIntrinsicWidth() == 0) return;
		
		// Text sizes must be refreshed before any renderer runs, because every renderer reads
		// sizes from the paints.
		updateTextSizes();
		try {
			if (cardItem.getTouchingCard() != null) {
				drawTouchingCard(canvas);
			} else if (cardItem.getMileMode() == 1) {
				if (cardItem.getBarRGB() != null && cardItem.getBarRGB().length() > 0) {
					drawMileBar(canvas);
				} else {
					// Modes 1, 4 and 5 draw the stamps into a cleared overlay the size of the
					// drawable's bitmap, which is then drawn over the drawable with the image
					// matrix. The drawable must be a BitmapDrawable.
					Canvas c = stampCanvas();
					drawCurrentStamps(c);
					drawStampOverlay(canvas);
				}
			} else if (cardItem.getMileMode() == 4) {
				Canvas c = stampCanvas();
				drawFixedStamps(c);
				drawStampOverlay(canvas);
			} else if (cardItem.getMileMode() == 2) {
				drawRecentMiles(canvas);
			} else if (cardItem.getMileMode() == 5) {
				Canvas c = stampCanvas();
				drawMenuStamps(c);
				drawStampOverlay(canvas);
			} else if (cardItem.getMileMode() == 3) {
				drawMileInfo(canvas);
			}
			((View)getParent()).findViewById(AppResources.IdRes.layout_back).getLayoutParams().height = this.getHeight();
			((View)getParent()).findViewById(AppResources.IdRes.layout_back).requestLayout();
		} catch (NullPointerException e) {
			// The NullPointerException from a missing cardItem or an absent sibling view is caught
			// here and its stack trace is printed, ending this frame's drawing. Other exceptions
			// are not caught.
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a canvas over the overlay sized to the drawable's bitmap. The overlay is reallocated
	 * only when that size changes; otherwise it is erased to transparent, so no stamps from the
	 * previous pass remain. The cast needs a BitmapDrawable.
	 */
	private Canvas stampCanvas() {
		Bitmap src = ((BitmapDrawable)getDrawable()).getBitmap();
		if (stampOverlay == null || stampOverlay.getWidth() != src.getWidth() || stampOverlay.getHeight() != src.getHeight()) {
			stampOverlay = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		} else {
			stampOverlay.eraseColor(Color.TRANSPARENT);
		}
		return new Canvas(stampOverlay);
	}

	/**
	 * Repeats the transform ImageView applies to its drawable, first the padding translation and
	 * then the image matrix, and draws the overlay into the drawable's bounds. The stamps
	 * therefore line up with the bitmap pixels they were placed against. Restoring to the saved
	 * count undoes both transforms.
	 */
	private void drawStampOverlay(Canvas canvas) {
		int saveCount = canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		canvas.concat(getImageMatrix());
		canvas.drawBitmap(stampOverlay, null, getDrawable().getBounds(), stampPaint);
		canvas.restoreToCount(saveCount);
	}

	/**
	 * With a drawable present, the width is the size given in the spec and the height is the
	 * static height kept by CardFrontImageView, so both faces of the card have the same height.
	 * The spec mode is not checked. Without a drawable, normal ImageView measuring applies.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (getDrawable() != null) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = CardFrontImageView.cardLayoutImageViewHeight;	
			setMeasuredDimension(width, height);
			setMinimumHeight(height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public CardBackImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public CardBackImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public CardBackImageView(Context context) {
		super(context);
		initPaints();
	}

	/**
	 * The reference is stored only. The new data is painted on the next onDraw, and nothing here
	 * requests a redraw.
	 */
	public void setCardItem(CardData cardItem) {
		this.cardItem = cardItem;
	}
}
