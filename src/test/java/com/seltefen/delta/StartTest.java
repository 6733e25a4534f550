package com.seltefen.delta;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void startServer() {
		Host.server();
	}

	@Test
	public void newInstallLandsOnGuide() throws Exception {
		Robolectric.buildActivity(SplashScreen.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		Intent next = Host.nextStarted(5000);
		assertEquals(TouchingGuideActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(TouchingGuideActivity.class, next).setup();
	}
}
