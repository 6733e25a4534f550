// Stand-in for Kakao's KakaoStory link helper, outside code that can't be had here. It hands a picked image or
// a url to KakaoStory (com.kakao.story) as a share, and counts as available when that app is installed.
package app.res;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Map;

public class KakaoLink
{
	private static final String STORY_PACKAGE = "com.kakao.story";
	
	private static KakaoLink link;
	
	private final Context context;
	
	private KakaoLink(Context context)
	{
		this.context = context;
	}
	
	public static KakaoLink getLink(Context context)
	{
		if (link == null)
			link = new KakaoLink(context.getApplicationContext());
		return link;
	}
	
	public boolean isAvailableIntent()
	{
		try
		{
			context.getPackageManager().getPackageInfo(STORY_PACKAGE, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
	
	/**
	 * Hands the image at imagePath, a file of the media store, to KakaoStory by its content uri, as a
	 * file path cannot leave the app on current Android. An image the media store no longer holds is
	 * not sent.
	 */
	public void openStoryLinkImageApp(Activity activity, String imagePath)
	{
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=?",
				new String[] { imagePath }, null);
		if (cursor == null)
			return;
		Uri image = cursor.moveToFirst() ? ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)) : null;
		cursor.close();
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
	 * Shares the url post; KakaoStory makes its own preview of it.
	 */
	public void openKakaoLink(Activity activity, String post, String appId, String appVer, String appName, String encoding, Map<String, Object> urlInfo)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage(STORY_PACKAGE);
		intent.putExtra(Intent.EXTRA_TEXT, post);
		activity.startActivity(intent);
	}
}
