/*
 * Holds one shop comment with an optional reply, parsing their timestamps once in the constructor
 * and formatting them as short Korean date-time labels. Comments order by commentDate, earliest
 * first. An empty reply string means no reply, and replyDate is then left at construction time.
 */
package app.res;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ShopComment implements Comparable<ShopComment>
{
	private String comment;
	private String userId;
	private String writer;
	private int point;
	private int commentId;
	private String reply;
	private Calendar commentDate;
	private Calendar replyDate;
	
	public ShopComment(String comment, String commentDateStr, String userId, String writer, int point, int commentId, String reply, String replyDateStr)
	{
		this.comment = comment;
		this.userId = userId;
		this.writer = writer;
		this.point = point;
		this.commentId = commentId;
		this.reply = reply;
		commentDate = Calendar.getInstance();
		replyDate = Calendar.getInstance();
		// The trailing Z expects an RFC 822 zone offset such as +0900 after the seconds.
		DateFormat fd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ" );
		try
		{
			// A parse failure is only logged and the affected Calendar keeps the construction
			// time; reply must be non-null because its length is read.
			commentDate.setTime(fd.parse(commentDateStr));
			if (reply.length() > 0)
				replyDate.setTime(fd.parse(replyDateStr));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
	}
	
	public String getComment()
	{
		return comment;
	}
	
	public Calendar getCommentDate()
	{
		return commentDate;
	}
	
	public String getCommentDateString()
	{
		StringBuilder s = new StringBuilder();
		NumberFormat nf2 = new DecimalFormat("00");
		// Formatting the year and keeping characters 2 to 4 leaves its last two digits for a
		// four-digit year.
		s.append(nf2.format(commentDate.get(Calendar.YEAR)).substring(2, 4));
		s.append(".");
		s.append(nf2.format(commentDate.get(Calendar.MONTH) + 1));
		s.append(".");
		s.append(nf2.format(commentDate.get(Calendar.DAY_OF_MONTH)));
		// AM_PM picks the morning or afternoon word; e.g. 14:05 ends as " 오후 2:05".
		if (commentDate.get(Calendar.AM_PM) == Calendar.AM)
			s.append(" 오전 ");
		else
			s.append(" 오후 ");
		int hour = commentDate.get(Calendar.HOUR_OF_DAY);
		// Converts to 12-hour form. 13 becomes 1, 12 stays 12 and hour 0 prints as 12.
		hour = hour > 12 ? hour - 12 : hour == 0 ? 12 : hour;
		s.append(hour);
		s.append(":");
		s.append(nf2.format(commentDate.get(Calendar.MINUTE)));
		return s.toString();
	}
	
	public int getCommentId()
	{
		return commentId;
	}
	
	public int getPoint()
	{
		return point;
	}
	
	public String getReply()
	{
		return reply;
	}
	
	public String getReplyDateString()
	{
		StringBuilder s = new StringBuilder();
		NumberFormat nf2 = new DecimalFormat("00");
		// Same layout as getCommentDateString, read from replyDate; without a reply it formats the
		// construction time.
		s.append(nf2.format(replyDate.get(Calendar.YEAR)).substring(2, 4));
		s.append(".");
		s.append(nf2.format(replyDate.get(Calendar.MONTH) + 1));
		s.append(".");
		s.append(nf2.format(replyDate.get(Calendar.DAY_OF_MONTH)));
		if (replyDate.get(Calendar.AM_PM) == Calendar.AM)
			s.append(" 오전 ");
		else
			s.append(" 오후 ");
		int hour = replyDate.get(Calendar.HOUR_OF_DAY);
		hour = hour > 12 ? hour - 12 : hour == 0 ? 12 : hour;
		s.append(hour);
		s.append(":");
		s.append(nf2.format(replyDate.get(Calendar.MINUTE)));
		return s.toString();
	}
	
	public String getUserId()
	{
		return userId;
	}
	
	public String getWriter()
	{
		return writer;
	}
	
	public boolean hasReply()
	{
		return reply.length() > 0;
	}
	
	@Override
	public int compareTo(ShopComment another)
	{
		return commentDate.compareTo(another.getCommentDate());
	}
}
