/*
 * A manual Robolectric run of the app's launch. It stores the first-run answers and a GPS fix
 * through AppTestBase, then builds ActivityMain from the package's launch intent. It idles the
 * main looper for five seconds so socket and web replies arrive. Finally it walks the decor view
 * for visible texts and draws the view into a PNG.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the launcher activity as a user does, lets it run, prints the
 * texts on the screen and saves a screenshot to target/app-start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		agreeAndSavePhone("01012345678");
		setDeviceLocation(LATITUDE, LONGITUDE);
		// This is the intent a launcher would send, so ActivityMain gets the main action and
		// launcher category it would get on a device.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(ActivityMain.class, launch).setup().get();
		long end = System.currentTimeMillis() + 5000;
		// The condition turns true only after five seconds, so waitFor keeps idling the looper the
		// whole time, well within its 15-second limit.
		waitFor("some seconds of running", () -> System.currentTimeMillis() > end);

		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// setup() has laid the window out, which gives the decor view the size used for the
		// bitmap; native graphics mode makes draw render real pixels.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/app-start.png");
	}

	private static void printTexts(View view) {
		// Hidden or gone views are skipped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("screen: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
