/*
 * Checks, under Robolectric, that HttpLinkFilter lets Linkify turn only http and https matches
 * into URL links, leaving the other schemes as plain text.
 */
package app.res;

import static org.junit.Assert.assertEquals;

import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpLinkFilterTest {

	@Test
	public void linksOnlyHttpAndHttpsAddresses() {
		SpannableString text = new SpannableString("see http://a.example and ftp://b.example or https://c.example");
		Linkify.addLinks(text, Pattern.compile("[a-z]+://[a-z.]+"), null, new HttpLinkFilter(), null);
		URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
		assertEquals(2, spans.length);
		assertEquals("http://a.example", spans[0].getURL());
		assertEquals("https://c.example", spans[1].getURL());
	}
}
