/*
 * Exercises the round rules through reflection: resolveOutcome for every pair of choices and for
 * both network roles, fling gestures turned into round codes on rpsHeadFrame, and how sleepScale
 * shrinks over networked rounds. The tests set GameSession's static flags directly, and the @After
 * method resets them so later tests start local.
 */
package com.elmetor.nking.game;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.elmetor.nking.DeviceTest;
import com.elmetor.nking.R;
import com.elmetor.nking.net.GameSession;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class RulesTest extends DeviceTest {

	@After
	public void local() {
		GameSession.connected = false;
		GameSession.isHost = false;
	}

	static int outcome(rpsGame game, int yours, int hers) {
		// resolveOutcome is private, so it is called through reflection with explicit int
		// parameter types.
		return ReflectionHelpers.callInstanceMethod(game, "resolveOutcome",
				ClassParameter.from(int.class, yours), ClassParameter.from(int.class, hers));
	}

	@Test
	public void rockPaperScissorsOutcomes() {
		rpsGame game = GameTest.startLocal();
		// 0 rock, 1 paper, 2 scissors: each beats the one below it, and rock beats scissors
		int[][] table = {{0, -1, 1}, {1, 0, -1}, {-1, 1, 0}};
		for (int yours = 0; yours < 3; yours++)
			for (int hers = 0; hers < 3; hers++)
				assertEquals(yours + " against " + hers, table[yours][hers], outcome(game, yours, hers));

		// in a network game the client publishes its result and the host takes it negated
		GameSession.connected = true;
		// A sentinel value, so the next assert proves that outcome wrote remoteTag.
		GameSession.remoteTag = -100;
		assertEquals(1, outcome(game, 1, 0));
		assertEquals(1, GameSession.remoteTag);
		GameSession.isHost = true;
		// As host, with remoteTag still 1 from the client step, the result is that value negated:
		// -1.
		assertEquals(-1, outcome(game, 0, 1));
	}

	static int fling(rpsHeadFrame frame, float dx, float dy, float vx, float vy) {
		// Clears the choice and idle state so the fling is accepted, and zeroes localRound so the
		// return value shows only what this fling wrote.
		ReflectionHelpers.setField(frame, "playerChoice", 0);
		ReflectionHelpers.setField(frame, "idle", false);
		GameSession.localRound = 0;
		long now = SystemClock.uptimeMillis();
		frame.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 150, 0),
				MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 150 + dx, 150 + dy, 0), vx, vy);
		return GameSession.localRound;
	}

	@Test
	public void flingDirections() {
		rpsHeadFrame frame = GameTest.startLocal().findViewById(R.id.frame);
		// Right gives -1, left gives 1, down (positive y) gives -2 and up gives 2.
		assertEquals(-1, fling(frame, 60, 10, 500, 50));
		assertEquals(1, fling(frame, -60, 10, -500, 50));
		assertEquals(-2, fling(frame, 10, 60, 50, 500));
		assertEquals(2, fling(frame, 10, -60, 50, -500));
		// too short, or too slow, is no choice
		assertEquals(0, fling(frame, 20, 0, 500, 0));
		assertEquals(0, fling(frame, 0, -60, 0, -40));
	}

	@Test
	public void networkRoundsSpeedUpFromRoundSix() {
		rpsGame game = GameTest.startLocal();
		GameSession.connected = true;
		// With roundCount starting at 1, the eight calls expect 1.0 four times, then 0.9 three
		// times, then 0.8, so sleepScale drops by 0.1 on the fifth and eighth calls.
		float[] scales = {1.0f, 1.0f, 1.0f, 1.0f, 0.9f, 0.9f, 0.9f, 0.8f};
		ReflectionHelpers.setField(game, "roundCount", 1);
		// sleepScale is static, so it is reset here rather than carried over from earlier tests.
		rpsGame.sleepScale = 1.0f;
		for (float scale : scales) {
			game.startRound();
			assertEquals(scale, rpsGame.sleepScale, 0f);
		}
	}
}
