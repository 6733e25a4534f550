/*
 * Holds one coupon's display data and turns its raw date strings into Calendar values and
 * ready-made Korean labels for the UI. The constructor parses validUntil, and eventStartTime only
 * for status 1, and those Calendars then feed getEventTime, getValidUntilUrgent and compareTo. The
 * status code picks the behaviour: 0 and 3 are grouped by isPeriodType, 1 uses the event start
 * time and 2 uses the expiry time. getValidUntilUrgent caches any non-empty label in urgentText,
 * so later calls return that first result without recomputing.
 */
package app.res;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Coupon implements Comparable<Coupon>
{
	private String nameKor;
	private String branchKor;
	private String nameForGA;
	private long couponId;
	private int shopId;
	private int status;
	private String dtl;
	private String[] condArray;
	private String address;
	private boolean showHowToUse;
	private String validFrom;
	private String validUntil;
	private String logoUrl;
	private String imageUrl;
	private String ogUrl;
	private String weblink;
	private boolean multiPlaceUsable;
	private int dtlType;
	private Calendar validUntilTime;
	private Calendar eventStartTime;
	private String urgentText;
	private String useTimeStr;
	
	public Coupon(String nameKor, String branchKor, long couponId, int shopId, int status, String dtl, String[] condArray, String address, boolean showHowToUse,
			String validFrom, String validUntil, String eventStartTime, String logoUrl, String imageUrl, String ogUrl, String weblink, boolean multiPlaceUsable, int dtlType)
	{
		this.nameKor = nameKor;
		this.branchKor = branchKor;
		this.couponId = couponId;
		this.shopId = shopId;
		this.status = status;
		this.dtl = dtl;
		this.condArray = condArray;
		this.address = address;
		this.showHowToUse = showHowToUse;
		this.validFrom = validFrom;
		this.validUntil = validUntil;
		this.logoUrl = logoUrl;
		this.imageUrl = imageUrl;
		this.ogUrl = ogUrl;
		this.weblink = weblink;
		this.multiPlaceUsable = multiPlaceUsable;
		this.dtlType = dtlType;
		// Label built as name, space, branch, then the shop id in parentheses; e.g. nameKor A,
		// branchKor B and shopId 7 give "A B(7)".
		nameForGA = nameKor + " " + branchKor + "(" + shopId + ")";
		
		// Created with the current time first, so if parsing fails below, the coupon keeps its
		// construction time as its expiry.
		validUntilTime = Calendar.getInstance();
		DateFormat fd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss" );
		try
		{
			// validUntil must be a bare yyyy-MM-dd date; the appended time makes the coupon expire
			// at the last second of that day.
			validUntilTime.setTime(fd.parse(validUntil + "T23:59:59"));
			// Only status 1 parses the event start and sets useTimeStr; for other statuses
			// eventStartTime and useTimeStr stay null.
			if (this.status == 1)
			{
				this.eventStartTime = Calendar.getInstance();
				this.eventStartTime.setTime(fd.parse(eventStartTime));
				NumberFormat nf2 = new DecimalFormat("00");
				// Builds yyyy.MM.dd with zero-padded month and day; MONTH is zero-based, hence the
				// +1, so a MONTH field of 2 and day 5 end in ".03.05".
				useTimeStr = this.eventStartTime.get(Calendar.YEAR) + "." + nf2.format(this.eventStartTime.get(Calendar.MONTH) + 1) + "." + nf2.format(this.eventStartTime.get(Calendar.DAY_OF_MONTH));
			}
		}
		catch (ParseException e)
		{
			// A parse failure is only logged; construction still completes with whatever fields
			// were set before it.
			e.printStackTrace();
		}
	}
	
	/**
	 * Status 0 and 3 form one group that compareTo places ahead of every other status.
	 */
	private boolean isPeriodType()
	{
		return status == 0 || status == 3;
	}
	
	@Override
	public boolean equals(Object object)
	{
		Coupon coupon = (Coupon)object;
		return couponId == coupon.getCouponId();
	}
	
	public String getAddress()
	{
		return address;
	}
	
	public String getBranchKor()
	{
		return branchKor;
	}
	
	public String[] getCondArray()
	{
		return condArray;
	}
	
	public long getCouponId()
	{
		return couponId;
	}
	
	public String getDtl()
	{
		// Type 31 gets a bracketed prefix before the detail text; every other type returns it
		// unchanged.
		if (dtlType == 31)
		{
			return "[터치머니] " + dtl;
		}
		else
		{
			return dtl;
		}
	}
	
	public Calendar getEventTime()
	{
		// Supplies the Calendar that compareTo sorts by: expiry for status 2, event start for
		// status 1, and null for any other status.
		switch (status)
		{
			case 2:
				return validUntilTime;
			case 1:
				return eventStartTime;
			default: 
				return null;
		}
	}
	
	public String getImageUrl()
	{
		return imageUrl;
	}
	
	public String getLogoUrl()
	{
		return logoUrl;
	}
	
	public String getNameForGA()
	{
		return nameForGA;
	}
	
	public String getNameKor()
	{
		return nameKor;
	}
	
	public String getOgUrl()
	{
		return ogUrl;
	}
	
	public int getShopId()
	{
		return shopId;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public String getUseTimeStr()
	{
		return useTimeStr;
	}
	
	public String getValidFromStr()
	{
		// Assumes validFrom starts with yyyy-MM-dd and reshapes it into yyyy.MM.dd followed by the
		// "usable from" suffix.
		return validFrom.substring(0, 4) + "." + validFrom.substring(5, 7) + "." + validFrom.substring(8, 10) + "부터 사용가능";
	}
	
	public String getValidUntil()
	{
		return validUntil;
	}
	
	public String getValidUntilStr()
	{
		StringBuilder s = new StringBuilder();
		// Status 3 shows a range, so the start date and a tilde come first and the closing "까지"
		// suffix is left off below.
		if (status == 3)
		{
			s.append(validFrom.substring(0, 4));
			s.append(".");
			s.append(validFrom.substring(5, 7));
			s.append(".");
			s.append(validFrom.substring(8, 10));
			s.append(" ~ ");
		}
		// A year of 9999 marks an open-ended coupon and replaces the end date with a fixed label.
		if (validUntil.startsWith("9999"))
			s.append("상시 사용가능");
		else
		{
			s.append(validUntil.substring(0, 4));
			s.append(".");
			s.append(validUntil.substring(5, 7));
			s.append(".");
			s.append(validUntil.substring(8, 10));
			if (status != 3)
				s.append("까지");
		}
		return s.toString();
	}
	
	public String getValidUntilUrgent()
	{
		// A cached non-empty label is returned as is; an empty cache is recomputed on every call.
		if (urgentText != null && urgentText.length() > 0)
			return urgentText;
		// Status 1 always reports as used, before any date check.
		if (status == 1)
			return "사용완료";
		Calendar now = Calendar.getInstance();
		if (now.after(validUntilTime))
		{
			urgentText = "";
			return "";
		}
		int validUntilDay = validUntilTime.get(Calendar.DAY_OF_YEAR);
		
		// 1년이 넘게 남은 경우
		if (validUntilTime.get(Calendar.YEAR) - now.get(Calendar.YEAR) > 1)
		{
			urgentText = "";
			return "";
		}
		
		// 이번 년도 말일까지 계산
		if (validUntilTime.get(Calendar.YEAR) - now.get(Calendar.YEAR) == 1)
		{
			// When expiry falls in next year, adding this year's day count (365 or 366) puts both
			// days on one scale; e.g. now day 364 and expiry day 2 next year give 2 + 365 - 364 =
			// 3.
			Calendar lastDay = Calendar.getInstance();
			lastDay.set(lastDay.get(Calendar.YEAR), Calendar.DECEMBER, 31);
			validUntilDay += lastDay.get(Calendar.DAY_OF_YEAR);
		}
		
		int period = validUntilDay - now.get(Calendar.DAY_OF_YEAR);
		// Only 0 to 7 days left produce a label; more than 7 stores an empty string, and each
		// count from 7 down to 0 maps to its own text.
		if (period > 7)
		{
			urgentText = "";
		}
		else if (period == 7)
		{
			urgentText = "일주일 후 만료";
		}
		else if (period == 6)
		{
			urgentText = "6일 후 만료";
		}
		else if (period == 5)
		{
			urgentText = "5일 후 만료";
		}
		else if (period == 4)
		{
			urgentText = "4일 후 만료";
		}
		else if (period == 3)
		{
			urgentText = "3일 후 만료";
		}
		else if (period == 2)
		{
			urgentText = "2일 후 만료";
		}
		else if (period == 1)
		{
			urgentText = "내일 만료";
		}
		else if (period == 0)
		{
			urgentText = "오늘 만료";
		}
		return urgentText;
	}
	
	public String getWeblink()
	{
		return weblink;
	}
	
	@Override
	public int hashCode()
	{
		return (int)couponId;
	}
	
	public boolean isMultiPlaceUsable()
	{
		return multiPlaceUsable;
	}
	
	public boolean showHowToUse()
	{
		return showHowToUse;
	}
	
	@Override
	public int compareTo(Coupon coupon)
	{
		// Status 0/3 coupons sort ahead of all others and tie with each other; the rest are
		// ordered by getEventTime, later time first.
		if (isPeriodType() && !coupon.isPeriodType())
		{
			return -1;
		}
		else if (!isPeriodType() && coupon.isPeriodType())
		{
			return 1;
		}
		else if (isPeriodType() && coupon.isPeriodType())
		{
			return 0;
		}
		else if (getEventTime().before(coupon.getEventTime()))
		{
			return 1;
		}
		else if (getEventTime().after(coupon.getEventTime()))
		{
			return -1;
		}
		else
		{
			return 0;
		}
	}
}
