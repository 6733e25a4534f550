package app.res;

/**
 * One event of a shop's homepage. The list of the homepage screen gives every field; the touching
 * homepage gives only duration, title, content and content image, and its link, logo and og urls
 * are null.
 */
public class EventItem
{
	private String duration;
	private String title;
	private String content;
	private String contentImageUrl;
	private String linkUrl;
	private String logoUrl;
	private String ogUrl;
	
	public EventItem(String duration, String title, String content, String contentImageUrl, String linkUrl, String logoUrl, String ogUrl)
	{
		this.duration = duration;
		this.title = title;
		this.content = content;
		this.contentImageUrl = contentImageUrl;
		this.linkUrl = linkUrl;
		this.logoUrl = logoUrl;
		this.ogUrl = ogUrl;
	}
	
	/**
	 * Empty when the event has no period to show.
	 */
	public String getDuration()
	{
		return duration;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getContent()
	{
		return content;
	}
	
	/**
	 * Empty when the event has no image.
	 */
	public String getContentImageUrl()
	{
		return contentImageUrl;
	}
	
	public String getLinkUrl()
	{
		return linkUrl;
	}
	
	public String getLogoUrl()
	{
		return logoUrl;
	}
	
	public String getOgUrl()
	{
		return ogUrl;
	}
}
