/*
 * Plays local single-player games on rpsGame through its views, its menu and reflected private
 * fields. startLocal builds the activity, flingUp feeds the head frame a fling, winEveryThrow rigs
 * the opponent's throws, and the tests wait with Ui.until while the game's own threads run. Scores
 * are read back as integers from their text views. The tests check rounds, the order of opponents,
 * the end of the game and the in-game menu.
 */
package com.elmetor.nking.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elmetor.nking.DeviceTest;
import com.elmetor.nking.R;
import com.elmetor.nking.Ui;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Random;

public class GameTest extends DeviceTest {

	static int score(rpsGame game, int id) {
		return Integer.parseInt(((TextView) game.findViewById(id)).getText().toString());
	}

	// a fling up on the head frame, the way its gesture detector hands it on
	static void flingUp(rpsGame game) {
		// Down at y 200 and up at y 50 on the same x, 50 ms apart, with a y velocity of -2000,
		// which is upward in screen coordinates. onFling is called directly, so no gesture
		// detection takes place.
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 50, 0);
		((rpsHeadFrame) game.findViewById(R.id.frame)).onFling(down, up, 0, -2000);
	}

	@Test
	public void aLocalRoundTakesAPartOffTheLoser() {
		rpsGame game = startLocal();
		int mine = score(game, R.id.myscore), yours = score(game, R.id.yourscore);
		View banner = game.findViewById(R.id.ads);
		assertEquals(View.INVISIBLE, banner.getVisibility());
		// A fling is sent again on every pass, so one that arrives before the game accepts it does
		// not stall the test; the loop ends once the sum of both scores has dropped.
		Ui.until(() -> {
			flingUp(game);
			return score(game, R.id.myscore) + score(game, R.id.yourscore) < mine + yours;
		}, 60);
		// Exactly one part was lost in total, whoever lost it: a sum of 6 must end at 5.
		assertEquals(mine + yours - 1, score(game, R.id.myscore) + score(game, R.id.yourscore));
		// the record screen hid the banner, and it slides in again 4 s later
		assertEquals(View.INVISIBLE, banner.getVisibility());
		Ui.until(() -> banner.getVisibility() == View.VISIBLE, 10);
	}

	// the opponent's throw always loses to the player's, so the player leads each fling round
	static void winEveryThrow(rpsGame game) {
		FingerSpinner mine = ReflectionHelpers.getField(game, "handPanelAlt");
		ReflectionHelpers.setField(game, "random", new Random() {
			@Override
			public int nextInt(int bound) {
				// Only the three-way draws are rigged: a player result of 0 gives 2, 1 gives 0 and
				// 2 gives 1. Every other bound still goes to the real generator.
				return bound == 3 ? (mine.getResult() + 2) % 3 : super.nextInt(bound);
			}
		});
	}

	static boolean roundOn(rpsHeadFrame frame) {
		// A round is on while the frame's private idle flag is false.
		return !(boolean) ReflectionHelpers.getField(frame, "idle");
	}

	@Test
	public void aRoundLedByThePlayerEndsWithoutAFlingAndTakesALateOne() {
		rpsGame game = startLocal();
		winEveryThrow(game);
		rpsHeadFrame frame = game.findViewById(R.id.frame);
		View myHead = game.findViewById(R.id.me);
		int mine = score(game, R.id.myscore);
		// the opponent's head comes to the centre at once, and the arrows show when it is there
		Ui.until(() -> roundOn(frame), 30);
		Ui.until(() -> frame.showArrows, 1);
		// no fling: the round is lost, both heads go home at once, and the next round comes
		Ui.until(() -> (int) ReflectionHelpers.getField(frame, "rightSlot") == 1, 15);
		Ui.until(() -> myHead.getAnimation().hasStarted(), 1);
		Ui.until(() -> score(game, R.id.myscore) == mine - 1, 20);
		Ui.until(() -> roundOn(frame), 30);

		// a fling made while the opponent's thread waits for it is answered
		Ui.until(() -> Thread.getAllStackTraces().values().stream().anyMatch(frames ->
				frames.length > 0 && frames[0].getMethodName().equals("chooseRandomMove")), 10);
		// A further second passes with the looper running, so the fling lands well inside that
		// wait and not just as it begins.
		long waited = System.currentTimeMillis() + 1000;
		Ui.until(() -> System.currentTimeMillis() > waited, 2);
		flingUp(game);
		// The answer shows as a nonzero opponentChoice within 3 s.
		Ui.until(() -> (int) ReflectionHelpers.getField(frame, "opponentChoice") != 0, 3);
	}

	static rpsGame startLocal() {
		// server local makes a game with no network, in slot 1 with sound on.
		Intent single = new Intent().putExtra("server", "local").putExtra("player", 1).putExtra("mute", false);
		return Robolectric.buildActivity(rpsGame.class, single).setup().get();
	}

	static String text(rpsGame game, int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	@Test
	public void beatenOpponentsGiveWayToFasterOnesUntilTheGameIsWon() {
		rpsGame game = startLocal();
		assertEquals("Rocky", text(game, R.id.yournick));
		// Zeroing the opponent's score and starting a round beats the current opponent. Rocky
		// gives way to Scissorina, who starts with 3 parts at sleepScale 1.0, then Paperman
		// follows at 0.5, and beating Paperman ends the game as won.
		ReflectionHelpers.setField(game, "yourScore", 0);
		game.startRound();
		assertEquals("Scissorina", text(game, R.id.yournick));
		assertEquals(1.0f, rpsGame.sleepScale, 0f);
		assertEquals(3, score(game, R.id.yourscore));
		ReflectionHelpers.setField(game, "yourScore", 0);
		game.startRound();
		assertEquals("Paperman", text(game, R.id.yournick));
		assertEquals(0.5f, rpsGame.sleepScale, 0f);
		ReflectionHelpers.setField(game, "yourScore", 0);
		game.startRound();
		assertFalse(rpsGame.gameRunning);
		assertEquals(View.VISIBLE, game.findViewById(R.id.restart_msg).getVisibility());
		assertTrue(game.findViewById(R.id.gameover).getBackground() instanceof AnimationDrawable);

		// the game over menu offers Replay, which restarts through the loader with the same settings
		RoboMenu menu = new RoboMenu(game);
		game.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(Menu.FIRST + 15));
		shadowOf(game).clickMenuItem(Menu.FIRST + 15);
		// Focus is handed back, as after the menu closes, before the started activity is read.
		game.onWindowFocusChanged(true);
		Intent redo = shadowOf(game).getNextStartedActivity();
		assertEquals(rpsLoader.class.getName(), redo.getComponent().getClassName());
		assertEquals("local", redo.getStringExtra("server"));
		assertEquals(GameSettings.localGame.slot, redo.getIntExtra("player", 0));
		assertTrue(game.isFinishing());
	}

	@Test
	public void losingTheLastPartEndsTheGameAsLost() {
		rpsGame game = startLocal();
		// the start's own threads are over, so nothing else on the screen changes after the end
		Ui.drain();
		// With the player's score at zero, the next round ends the game as lost instead of
		// starting.
		ReflectionHelpers.setField(game, "myScore", 0);
		game.startRound();
		assertFalse(rpsGame.gameRunning);
		assertEquals(View.VISIBLE, game.findViewById(R.id.restart_msg).getVisibility());
		assertEquals("Rocky", text(game, R.id.yournick));
		// the banner slides in 4 s after the end
		Ui.until(() -> game.findViewById(R.id.ads).getVisibility() == View.VISIBLE, 8);
	}

	@Test
	public void theInGameMenuWaitsForTheStartPausesAndSwitchesSound() {
		rpsGame game = startLocal();
		KeyEvent menuKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		// Before the game has started, the menu key is consumed and no menu opens; once
		// startedFlag is set, the key is passed on.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_MENU, menuKey));
		Ui.until(() -> game.startedFlag, 20);
		assertFalse(game.onKeyDown(KeyEvent.KEYCODE_MENU, menuKey));

		View pauseMark = game.findViewById(R.id.pause);
		RoboMenu menu = new RoboMenu(game);
		game.onPrepareOptionsMenu(menu);
		// Preparing the menu is enough to show the pause mark.
		assertEquals(View.VISIBLE, pauseMark.getVisibility());
		assertNotNull(menu.findItem(Menu.FIRST + 7)); // Mute
		shadowOf(game).clickMenuItem(Menu.FIRST + 11); // Pause
		game.onWindowFocusChanged(true);
		assertEquals(View.VISIBLE, pauseMark.getVisibility());
		game.onPrepareOptionsMenu(menu);
		shadowOf(game).clickMenuItem(Menu.FIRST + 12); // Resume
		shadowOf(game).clickMenuItem(Menu.FIRST + 7);
		assertTrue(GameSettings.muted);
		game.onWindowFocusChanged(true);
		assertEquals(View.INVISIBLE, pauseMark.getVisibility());
		game.onPrepareOptionsMenu(menu);
		// Once the game is muted, the menu no longer offers Mute, and the Music item below unmutes
		// it.
		assertNull(menu.findItem(Menu.FIRST + 7));
		shadowOf(game).clickMenuItem(Menu.FIRST + 8); // Music
		assertFalse(GameSettings.muted);

		// Back is consumed and shows the About dialog instead of finishing the activity.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("About Nimble King:", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(game.isFinishing());
		shadowOf(game).clickMenuItem(Menu.FIRST + 6); // Exit
		assertTrue(game.isFinishing());
		assertFalse(rpsGame.gameRunning);
	}
}
