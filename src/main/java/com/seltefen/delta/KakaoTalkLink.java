package com.seltefen.delta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opens KakaoTalk with a message to share, through a kakaolink://sendurl link. Every value in the
 * link is URL-encoded with the encoding the caller names.
 */
public class KakaoTalkLink {

	private static final String LINK_URI = "kakaolink://sendurl";
	private static final String API_VERSION = "2.0";

	private static KakaoTalkLink link;

	/**
	 * The link holds no state of its own, so every caller shares one.
	 */
	public static KakaoTalkLink getLink(Context context) {
		if (link == null) {
			link = new KakaoTalkLink();
		}
		return link;
	}

	/**
	 * True when an installed app, KakaoTalk, opens kakaolink:// links. Callers ask before any
	 * getLink, so the application context is used.
	 */
	public static boolean isAvailableIntent() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK_URI));
		return !MyApplication.getContext().getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * Shares a message with a url.
	 */
	public void openKakaoLink(Activity activity, String url, String message, String appId, String appVer, String appName, String encoding) {
		String uri = linkUri("link", url, message, appId, appVer, appName, encoding);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	/**
	 * Shares a message that opens this app: each map of metaInfoArray gives one platform's os,
	 * devicetype, installurl and executeurl.
	 */
	public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer, String appName, String encoding, List<Map<String, String>> metaInfoArray) {
		JSONArray metaInfos = new JSONArray();
		for (Map<String, String> metaInfo : metaInfoArray) {
			metaInfos.put(new JSONObject(metaInfo));
		}
		String metaInfo = "{\"metainfo\":" + metaInfos.toString() + "}";

		String uri = linkUri("app", url, message, appId, appVer, appName, encoding)
				+ "&metainfo=" + encode(metaInfo, encoding);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	private static String linkUri(String type, String url, String message, String appId, String appVer, String appName, String encoding) {
		return LINK_URI
				+ "?msg=" + encode(message, encoding)
				+ "&url=" + encode(url, encoding)
				+ "&appid=" + encode(appId, encoding)
				+ "&appver=" + encode(appVer, encoding)
				+ "&appname=" + encode(appName, encoding)
				+ "&apiver=" + API_VERSION
				+ "&type=" + type;
	}

	/**
	 * An encoding the platform does not know is a mistake in the caller.
	 */
	private static String encode(String value, String encoding) {
		try {
			return URLEncoder.encode(value, encoding);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
