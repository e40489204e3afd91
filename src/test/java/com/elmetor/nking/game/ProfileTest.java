/*
 * Checks that a profile loads from its slot files, a PNG sprite sheet in .dat and a text part list
 * in .obj, and that a profile is refused when it is missing, empty, malformed or carries a trailer
 * signed for another device id. When a profile is refused, the loaded one stays. writeProfile and
 * profile build the files on disk, and the test then loads slots by clicking items in the rpsGame
 * menu. It reads the shown nickname and score back after each click.
 */
package com.elmetor.nking.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Menu;
import android.view.SubMenu;

import com.elmetor.nking.DeviceTest;
import com.elmetor.nking.R;
import com.elmetor.nking.share.SpriteCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProfileTest extends DeviceTest {

	/** Writes a profile's .dat image and its .obj, with the trailer that the given id signs. */
	static void writeProfile(int slot, String obj, Long signedFor) throws IOException {
		String path = SpriteCache.buildPath(slot);
		try (FileOutputStream out = new FileOutputStream(path + ".dat")) {
			out.write(png());
		}
		// The trailer is the id plus the byte length of the .dat file, so the .dat must be written
		// first. A null id writes no trailer at all.
		if (signedFor != null)
			obj += "=" + (signedFor + new File(path + ".dat").length()) + "\n";
		try (FileOutputStream out = new FileOutputStream(path + ".obj")) {
			out.write(obj.getBytes());
		}
	}

	static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(new int[] {Color.MAGENTA, Color.MAGENTA, Color.MAGENTA, Color.MAGENTA},
				2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static String profile(String name, int parts) {
		// For example, profile("Bob", 1) gives the header "Bob/4/3", then the face line, then
		// "1/1/hma7sw/1/1/1/1". The last header field counts every line, the header included,
		// which is why it is parts + 2.
		StringBuilder obj = new StringBuilder(name + "/4/" + (parts + 2) + "\n0/-1/hma7sw/0/0/2/2\n");
		for (int i = 1; i <= parts; i++)
			obj.append(i).append("/").append(i).append("/hma7sw/1/1/1/1\n");
		return obj.toString();
	}

	@Test
	public void profilesLoadFromTheirFilesAndForeignOrMalformedOnesAreRefused() throws IOException {
		// The screen settings are set up from an rpsLoader activity's window manager before any
		// profile is written or the game starts.
		GameSettings.initScreen(RuntimeEnvironment.getApplication(), Robolectric.buildActivity(rpsLoader.class).get().getWindowManager());
		writeProfile(1, profile("Alice", 3), GameSettings.deviceId);
		// Carol's trailer is signed for deviceId + 1, so it does not match this device.
		writeProfile(3, profile("Carol", 2), GameSettings.deviceId + 1);

		// slot 3 is chosen but foreign, so the first slot that loads is taken
		rpsGame game = Robolectric.buildActivity(rpsGame.class,
				new Intent().putExtra("server", "local").putExtra("player", 3)).setup().get();
		assertEquals("Alice", GameTest.text(game, R.id.mynick));
		// The score shown equals the profile's part count: Alice has 3 parts and Bob has 1.
		assertEquals(3, GameTest.score(game, R.id.myscore));

		// Load items are Menu.FIRST + 2 + slot, so slot 3 is FIRST + 5 and slot 2 is FIRST + 4.
		shadowOf(game).clickMenuItem(Menu.FIRST + 5); // Load Profile C
		assertEquals("Alice", GameTest.text(game, R.id.mynick));
		// The header promises 3 lines but only 2 follow, and the part has five fields.
		writeProfile(3, "Carol/4/3\n0/-1/hma7sw/0/0\n", null);
		shadowOf(game).clickMenuItem(Menu.FIRST + 5);
		assertEquals("Alice", GameTest.text(game, R.id.mynick));
		assertEquals(3, GameTest.score(game, R.id.myscore));

		// slot B has no profile yet, then an empty one
		shadowOf(game).clickMenuItem(Menu.FIRST + 4); // Load Profile B
		assertEquals("Alice", GameTest.text(game, R.id.mynick));
		writeProfile(2, "", null);
		shadowOf(game).clickMenuItem(Menu.FIRST + 4);
		assertEquals("Alice", GameTest.text(game, R.id.mynick));
		// Bob has no trailer at all and is still accepted, unlike Carol's trailer signed for
		// another id.
		writeProfile(2, profile("Bob", 1), null);
		shadowOf(game).clickMenuItem(Menu.FIRST + 4);
		assertEquals("Bob", GameTest.text(game, R.id.mynick));
		assertEquals(1, GameTest.score(game, R.id.myscore));
		// the sheet is stretched to the base width
		assertEquals(GameSettings.baseWidth, GameSettings.localGame.bitmap.getWidth());
		// The options menu is built and prepared by hand. Item 1 is the Load Profile submenu, and
		// with Bob loaded it lists no slot 1 or slot 2 entry.
		RoboMenu menu = new RoboMenu(game);
		game.onPrepareOptionsMenu(menu);
		SubMenu load = menu.getItem(1).getSubMenu();
		assertEquals("Load Profile", menu.getItem(1).getTitle().toString());
		assertNull(load.findItem(Menu.FIRST + 3));
		assertNull(load.findItem(Menu.FIRST + 4));
		assertEquals("Profile C", load.findItem(Menu.FIRST + 5).getTitle().toString());
	}
}
