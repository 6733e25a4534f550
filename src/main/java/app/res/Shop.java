/*
 * Holds one shop's offer data for listing, deriving a display name, a tracking label and a
 * Location from the constructor arguments. possessed and flipped are the only mutable state,
 * changed through setPossessed and flip. getValidUntilStr turns the yyyy-MM-dd expiry into a today
 * or tomorrow label when it is that close, and a dotted date otherwise.
 */
package app.res;

import android.location.Location;

import java.util.Calendar;

public class Shop
{
	private String name;
	private String nameAndBranch;
	private String nameForGA;
	private String branch;
	private int shopId;
	private long id;
	private String dtl;
	private String[] condArray;
	private String validUntil;
	private String logoUrl;
	private String imageUrl;
	private String ogUrl;
	private String address;
	private Location location;
	private boolean possessed;
	private boolean multiPlaceUsable;
	private boolean soldOut;
	private boolean flipped;
	private String weblink;
	
	public Shop(String name, String branch, int shopId, long id, String dtl, String[] condArray, String validUntil, String logoUrl, String imageUrl, String ogUrl, String address,
			double latitude, double longitude, String weblink, boolean possessed, boolean soldOut, boolean multiPlaceUsable)
	{
		this.name = name;
		this.branch = branch;
		this.shopId = shopId;
		this.id = id;
		this.dtl = dtl;
		this.condArray = condArray;
		this.validUntil = validUntil;
		this.logoUrl = logoUrl;
		this.imageUrl = imageUrl;
		this.ogUrl = ogUrl;
		StringBuilder s = new StringBuilder();
		s.append(name);
		// branch must be non-null; an empty branch leaves nameAndBranch as the bare name with no
		// trailing space.
		if (!branch.isEmpty())
			s.append(" ").append(branch);
		nameAndBranch = s.toString();
		// Built as name, underscore, dtl, then the id in parentheses.
		nameForGA = name + "_" + dtl + "(" + id + ")";
		this.address = address;
		// The provider string is only a label; the Location carries just the given latitude and
		// longitude.
		location = new Location("ShopLocation");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		this.weblink = weblink;
		this.possessed = possessed;
		this.soldOut = soldOut;
		this.multiPlaceUsable = multiPlaceUsable;
	}
	
	public void flip()
	{
		flipped = !flipped;
	}
	
	public String getAddress()
	{
		return address;
	}
	
	public String getBranch()
	{
		return branch;
	}
	
	public String getCond(int index)
	{
		// A null array or an index past the end gives an empty string instead of throwing.
		if (condArray != null && condArray.length > index)
			return condArray[index];
		else
			return "";
	}
	
	public String[] getCondArray()
	{
		return condArray;
	}
	
	public int getCondLength()
	{
		return condArray != null ? condArray.length : 0;
	}
	
	public String getDtl()
	{
		return dtl;
	}
	
	public long getId()
	{
		return id;
	}
	
	public String getImageUrl()
	{
		return imageUrl;
	}
	
	public Location getLocation()
	{
		return location;
	}
	
	public String getLogoUrl()
	{
		return logoUrl;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getNameAndBranch()
	{
		return nameAndBranch;
	}
	
	public String getNameForGA()
	{
		return nameForGA;
	}
	
	public String getOgUrl()
	{
		return ogUrl;
	}
	
	public int getShopId()
	{
		return shopId;
	}
	
	public String getValidUntil()
	{
		return validUntil;
	}
	
	public String getValidUntilStr()
	{
		StringBuilder s = new StringBuilder();
		// A year of 9999 means no expiry and shows the fixed always-usable label.
		if (validUntil.startsWith("9999"))
			s.append("상시 사용가능");
		else
		{
			Calendar now = Calendar.getInstance();
			Calendar redeem = Calendar.getInstance();
			// Only year, month (made zero-based) and day are set; the time fields keep the current
			// time, which DAY_OF_YEAR ignores.
			redeem.set(Integer.valueOf(validUntil.substring(0, 4)), Integer.valueOf(validUntil.substring(5, 7)) - 1, Integer.valueOf(validUntil.substring(8, 10)));
			int redeemDay = redeem.get(Calendar.DAY_OF_YEAR);
			// Expiry next year adds this year's length so the count runs on across New Year; e.g.
			// now day 365 and expiry day 1 next year give 1 + 365 - 365 = 1, the tomorrow label.
			if (redeem.get(Calendar.YEAR) - now.get(Calendar.YEAR) == 1)
			{
				Calendar lastDay = Calendar.getInstance();
				lastDay.set(lastDay.get(Calendar.YEAR), Calendar.DECEMBER, 31);
				redeemDay += lastDay.get(Calendar.DAY_OF_YEAR);
			}
			int yearDiff = redeem.get(Calendar.YEAR) - now.get(Calendar.YEAR);
			// Any other year gap forces -1, and past dates this year give a negative count, so
			// both fall through to the dotted date.
			int period = (yearDiff == 0 || yearDiff == 1) ? redeemDay - now.get(Calendar.DAY_OF_YEAR) : -1;
			if (period == 0)
				s.append("오늘까지");
			else if (period == 1)
				s.append("내일까지");
			else
			{
				s.append(validUntil.substring(0, 4));
				s.append(".");
				s.append(validUntil.substring(5, 7));
				s.append(".");
				s.append(validUntil.substring(8, 10));
				s.append("까지");
			}
		}
		return s.toString();
	}
	
	public String getWeblink()
	{
		return weblink;
	}
	
	public boolean isFlipped()
	{
		return flipped;
	}
	
	public boolean isMultiPlaceUsable()
	{
		return multiPlaceUsable;
	}
	
	public boolean isPossessed()
	{
		return possessed;
	}
	
	public boolean isSoldOut()
	{
		return soldOut;
	}
	
	public void setPossessed(boolean possessed)
	{
		this.possessed = possessed;
	}
}
