package com.seltefen.delta;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the test host runs it (robolectric.properties names it): a phone without Google Play
 * services, where binding the advertising-id service fails. Robolectric would accept the binding
 * and never connect it, so the Facebook SDK's install ping, started by MyApplication.onCreate,
 * would hold one AsyncTask pool thread for good in every test, until the pool has none left.
 */
public class HostApplication extends MyApplication {
	@Override
	public void onCreate() {
		shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		super.onCreate();
	}
}
