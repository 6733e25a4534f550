/*
 * Pairs a mileage amount with its date string and orders entries by that string.
 */
package app.res;

public class MileEntry implements Comparable<MileEntry>
{
	private int mile;
	private String date;
	
	public MileEntry(int mile, String date)
	{
		this.mile = mile;
		this.date = date;
	}
	
	public String getDate()
	{
		return date;
	}
	
	public String getDateStr()
	{
		// Splits on the first two '-' and the first 'T' after them; e.g. "Y-03-05T..." gives
		// "Y.03.05". Without a 'T', day2 is -1 and substring throws.
		int year1 = date.indexOf("-");
		int month1 = year1 + 1;
		int month2 = date.indexOf("-", month1);
		int day1 = month2 + 1;
		int day2 = date.indexOf("T", day1);
		return date.substring(0, year1) + "." + date.substring(month1, month2) + "." + date.substring(day1, day2);
	}
	
	public int getMile()
	{
		return mile;
	}
	
	@Override
	public int compareTo(MileEntry another)
	{
		// Plain string comparison, which follows time order only when every date uses the same
		// fixed-width format.
		return date.compareTo(another.getDate());
	}
}
