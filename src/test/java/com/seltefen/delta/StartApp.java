package com.seltefen.delta;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README, "Start"): mvn -B -q test -Dtest=StartApp [-Dstart.user=someone].
 * Starts the stub server and does the host's part of a launch: Robolectric creates MyApplication,
 * this starts SplashScreen's launcher intent and each screen and service the app starts after it,
 * until no new screen comes for 3 s, then prints that screen and saves it as target/start-screen.png.
 * With start.user, that user is signed up and verified on the server first and the app holds its token.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.server();
		if (!System.getProperty("start.user", "").isEmpty()) StartTest.signedUp(System.getProperty("start.user"));
		Application app = RuntimeEnvironment.getApplication();
		Activity screen = null;
		for (Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()); i != null; i = Host.nextStarted(3000)) {
			StartTest.services(); // a service started along with this screen is created first, as asked
			if (i.getComponent() != null)
				screen = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
			StartTest.services();
		}
		View root = screen.getWindow().getDecorView();
		System.out.print("Screen: " + screen.getClass().getName() + "\n" + visible(root));
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing()) System.out.print("Dialog over it:\n" + visible(d.getWindow().getDecorView()));
		Bitmap png = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(png));
		try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/start-screen.png");
	}

	/** The texts on screen: shown and not scrolled or paged out of sight. */
	static String visible(View v) {
		StringBuilder b = new StringBuilder();
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append("  ").append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(visible(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}
}
