package app.res;

import android.text.util.Linkify;

public class HttpLinkFilter implements Linkify.MatchFilter
{
	@Override
	public boolean acceptMatch(CharSequence s, int start, int end)
	{
		String url = s.subSequence(start, end).toString();
		return url.startsWith("http://") || url.startsWith("https://");
	}
}
