package app.res;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts to KakaoStory: a picked image, or a link through a storylink://posting link whose values
 * are URL-encoded with the encoding the caller names.
 */
public class KakaoLink
{
	private static final String STORY_PACKAGE = "com.kakao.story";
	private static final String POSTING_URI = "storylink://posting";
	private static final String API_VERSION = "1.0";
	
	private static KakaoLink link;
	
	private final Context context;
	
	private KakaoLink(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Every caller shares one link, which keeps the application context.
	 */
	public static KakaoLink getLink(Context context)
	{
		if (link == null)
			link = new KakaoLink(context.getApplicationContext());
		return link;
	}
	
	/**
	 * True when an installed app, KakaoStory, opens storylink:// links.
	 */
	public boolean isAvailableIntent()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(POSTING_URI));
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
	
	/**
	 * Hands the image at imagePath, a file of the media store, to KakaoStory. An image the media
	 * store no longer holds is not sent.
	 */
	public void openStoryLinkImageApp(Activity activity, String imagePath)
	{
		Uri image = mediaStoreUri(imagePath);
		if (image == null)
			return;
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.setPackage(STORY_PACKAGE);
		intent.putExtra(Intent.EXTRA_STREAM, image);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(intent);
	}
	
	/**
	 * A file path cannot leave the app on current Android, so the content uri of the image is
	 * looked up by its path.
	 */
	private Uri mediaStoreUri(String imagePath)
	{
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=?",
				new String[] { imagePath }, null);
		if (cursor == null)
			return null;
		try
		{
			if (!cursor.moveToFirst())
				return null;
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
		}
		finally
		{
			cursor.close();
		}
	}
	
	/**
	 * Posts the url. urlInfo gives the preview: title, desc, imageurl (a String array) and type.
	 */
	public void openKakaoLink(Activity activity, String post, String appId, String appVer, String appName, String encoding, Map<String, Object> urlInfo)
	{
		String uri = POSTING_URI
				+ "?post=" + encode(post, encoding)
				+ "&appid=" + encode(appId, encoding)
				+ "&appver=" + encode(appVer, encoding)
				+ "&apiver=" + API_VERSION
				+ "&appname=" + encode(appName, encoding)
				+ "&urlinfo=" + encode(toJson(urlInfo), encoding);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}
	
	private static String toJson(Map<String, Object> urlInfo)
	{
		JSONObject json = new JSONObject();
		try
		{
			for (Map.Entry<String, Object> entry : urlInfo.entrySet())
			{
				Object value = entry.getValue();
				if (value instanceof String[])
					value = new JSONArray(Arrays.asList((String[]) value));
				json.put(entry.getKey(), value);
			}
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
		return json.toString();
	}
	
	/**
	 * An encoding the platform does not know is a mistake in the caller.
	 */
	private static String encode(String value, String encoding)
	{
		try
		{
			return URLEncoder.encode(value, encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
}
