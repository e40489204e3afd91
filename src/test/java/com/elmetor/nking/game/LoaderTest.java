/*
 * Drives rpsLoader, the launcher screen, under Robolectric. The tests cover its intro of two logos
 * up to the main menu, the help manual, a start straight into the game when the intent already
 * carries settings, and the profile button, which either starts the editor or warns and offers the
 * store. Colours are checked on drawn pixels through shownAt, and other apps are registered by
 * install in the shadow package manager.
 */
package com.elmetor.nking.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Looper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import com.elmetor.nking.DeviceTest;
import com.elmetor.nking.R;
import com.elmetor.nking.Ui;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LoaderTest extends DeviceTest {

	@Test
	public void introRunsToTheMenuWhoseHelpOpensAndClosesTheManual() {
		rpsLoader loader = Robolectric.buildActivity(rpsLoader.class).setup().get();
		// Exit is offered only once the menu shows, and Back never leaves the loader
		RoboMenu menu = new RoboMenu(loader);
		loader.onPrepareOptionsMenu(menu);
		assertEquals(0, menu.size());
		assertTrue(loader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

		// the game logo fades in alone, then the company logo takes its place
		View companyLogo = loader.findViewById(R.id.company_logo);
		// getAnimation stays null until the fade is set on the view, so that is awaited before
		// hasEnded is asked.
		Ui.until(() -> loader.findViewById(R.id.game_logo).getAnimation() != null, 5);
		Ui.until(() -> loader.findViewById(R.id.game_logo).getAnimation().hasEnded(), 5);
		// The pixel at the company logo's centre is compared with one fixed colour once the game
		// logo has faded in, and with another once the company logo's own animation has ended.
		assertEquals(0xFF1976D2, shownAt(companyLogo));
		Ui.until(() -> companyLogo.getAnimation() != null, 10);
		Ui.until(() -> companyLogo.getAnimation().hasEnded(), 5);
		assertEquals(0xFF455A64, shownAt(companyLogo));

		// gosingle_on exists only once the menu is in place, so its presence marks the end of the
		// intro.
		Ui.until(() -> loader.findViewById(R.id.gosingle_on) != null, 20);
		assertNotNull(loader.findViewById(R.id.gonetwork_on));
		assertNotNull(loader.findViewById(R.id.goprofile_on));
		assertNotNull(loader.findViewById(R.id.gohelp_on));

		loader.findViewById(R.id.gohelp_on).performClick();
		// The manual is the dialog that the help click just showed, and its close view dismisses
		// it.
		Dialog manual = ShadowDialog.getLatestDialog();
		assertTrue(manual.isShowing());
		manual.findViewById(R.id.close).performClick();
		assertFalse(manual.isShowing());

		loader.onPrepareOptionsMenu(menu);
		// Exit has item id 11, which is not counted from Menu.FIRST.
		assertEquals("Exit!!!", menu.findItem(11).getTitle().toString());
		shadowOf(loader).clickMenuItem(11);
		assertTrue(loader.isFinishing());
	}

	// the colour the screen shows at the middle of the view
	static int shownAt(View view) {
		// The whole window is drawn, so anything covering the view counts too. For a 200 by 80
		// view at 40,100 in the window, the pixel read is at 140,140.
		View screen = view.getRootView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return picture.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
	}

	@Test
	public void reloadScreenStartsTheGameWithTheSameSettings() {
		Intent redo = new Intent().putExtra("player", 2).putExtra("mute", true).putExtra("server", "local");
		// The intent carries player, mute and server, and the loader hands these on to the game
		// and finishes.
		ActivityController<rpsLoader> controller = Robolectric.buildActivity(rpsLoader.class, redo).setup();
		rpsLoader loader = controller.get();
		Ui.until(loader::isFinishing, 10);
		Intent game = shadowOf(loader).getNextStartedActivity();
		assertEquals(rpsGame.class.getName(), game.getComponent().getClassName());
		assertEquals(2, game.getIntExtra("player", 0));
		assertTrue(game.getBooleanExtra("mute", false));
		assertEquals("local", game.getStringExtra("server"));
		// Only one activity was started.
		assertNull(shadowOf(loader).getNextStartedActivity());
	}

	static void install(String packageName, IntentFilter filter) throws Exception {
		// An activity named packageName.Main is registered with the filter, so intents that match
		// the filter resolve to it.
		ComponentName app = new ComponentName(packageName, packageName + ".Main");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	@Test
	public void profileOpensTheEditorOrOffersToInstallIt() throws Exception {
		// With activity checks on, startActivity throws ActivityNotFoundException for an intent
		// that nothing resolves, so the missing editor and store behave as on a device.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		rpsLoader loader = Robolectric.buildActivity(rpsLoader.class).setup().get();
		Ui.until(() -> loader.menuShown, 20);
		loader.findViewById(R.id.goprofile_on).performClick();
		// No editor is registered yet, so the profile button shows the Warning dialog and the
		// loader keeps running.
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Warning", shadowOf(warning).getTitle().toString());
		assertFalse(loader.isFinishing());
		IntentFilter store = new IntentFilter(Intent.ACTION_VIEW);
		store.addCategory(Intent.CATEGORY_DEFAULT);
		store.addDataScheme("market");
		// Without a store that handles market URIs, the Install button's startActivity would
		// throw, the listener would swallow it, and no activity would be recorded.
		install("com.example.store", store);
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's handler is posted to the main looper, so the looper is run before the
		// started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent page = shadowOf(loader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("market://details?id=com.elmetor.comicface", page.getDataString());

		IntentFilter editor = new IntentFilter("com.elmetor.comicface.EDITOR");
		editor.addCategory(Intent.CATEGORY_DEFAULT);
		// Once the editor is registered, the same button starts it directly with the player's
		// slot, and the loader finishes.
		install("com.elmetor.comicface", editor);
		loader.findViewById(R.id.goprofile_on).performClick();
		Intent edit = shadowOf(loader).getNextStartedActivity();
		assertEquals("com.elmetor.comicface.EDITOR", edit.getAction());
		assertEquals(1, edit.getIntExtra("player", 0));
		assertTrue(loader.isFinishing());
	}
}
