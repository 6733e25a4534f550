// Stand-in for Kakao's KakaoTalk link helper, outside code that can't be had here. It hands what the caller
// passes to KakaoTalk (com.kakao.talk) as a plain-text share, and counts as available when that app is
// installed.
package com.seltefen.delta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.Map;

public class KakaoTalkLink {

	private static final String TALK_PACKAGE = "com.kakao.talk";

	private static KakaoTalkLink link;

	public static KakaoTalkLink getLink(Context context) {
		if (link == null) {
			link = new KakaoTalkLink();
		}
		return link;
	}

	/**
	 * Callers ask before any getLink, so the application context is used.
	 */
	public static boolean isAvailableIntent() {
		try {
			MyApplication.getContext().getPackageManager().getPackageInfo(TALK_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Shares the message, then the url.
	 */
	public void openKakaoLink(Activity activity, String url, String message, String appId, String appVer, String appName, String encoding) {
		send(activity, message + "\n" + url);
	}

	/**
	 * Shares the message, the url, then the executeurl that opens this app on Android (the entry of
	 * metaInfoArray whose os is android).
	 */
	public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer, String appName, String encoding, List<Map<String, String>> metaInfoArray) {
		String text = message + "\n" + url;
		for (Map<String, String> metaInfo : metaInfoArray) {
			if ("android".equals(metaInfo.get("os"))) {
				text += "\n" + metaInfo.get("executeurl");
			}
		}
		send(activity, text);
	}

	private static void send(Activity activity, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage(TALK_PACKAGE);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(intent);
	}
}
