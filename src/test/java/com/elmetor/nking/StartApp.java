/*
 * Resolves the launcher activity from the package manager instead of naming it, then builds and
 * sets it up with the launch intent. It waits on the main looper until the main menu's
 * single-player button exists, then draws the whole window into a bitmap and writes it out as a
 * PNG.
 */
package com.elmetor.nking;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric: launches the launcher activity as a device would, lets its
 * intro run to the main menu and saves what the screen shows as target/start-menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity loader = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// Fails the test if the menu is not there within 30 s; meanwhile Ui.until keeps the looper
		// and the intro's own threads moving.
		Ui.until(() -> loader.findViewById(R.id.gosingle_on) != null, 30);
		View screen = loader.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The path is relative to the working directory, so the file lands under the target
		// directory of wherever the tests run from.
		File file = new File("target/start-menu.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The main menu is shown; its picture is " + file);
	}
}
