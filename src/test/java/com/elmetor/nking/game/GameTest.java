package com.elmetor.nking.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.elmetor.nking.R;
import com.elmetor.nking.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

	// views are drawn and animate as on a device, whatever thread starts the animation
	@Before
	public void drawLikeADevice() {
		ShadowView.setUseRealDrawTraversals(true);
	}

	static int score(rpsGame game, int id) {
		return Integer.parseInt(((TextView) game.findViewById(id)).getText().toString());
	}

	// a fling up on the head frame, the way its gesture detector hands it on
	static void flingUp(rpsGame game) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 50, 0);
		((rpsHeadFrame) game.findViewById(R.id.frame)).onFling(down, up, 0, -2000);
	}

	@Test
	public void aLocalRoundTakesAPartOffTheLoser() {
		Intent single = new Intent().putExtra("server", "local").putExtra("player", 1).putExtra("mute", false);
		rpsGame game = Robolectric.buildActivity(rpsGame.class, single).setup().get();
		int mine = score(game, R.id.myscore), yours = score(game, R.id.yourscore);
		long t0 = System.currentTimeMillis();
		Ui.until(() -> game.startedFlag, 20);
		System.out.println("started " + (System.currentTimeMillis() - t0));
		Ui.until(() -> {
			flingUp(game);
			return score(game, R.id.myscore) + score(game, R.id.yourscore) < mine + yours;
		}, 60);
		System.out.println("round " + (System.currentTimeMillis() - t0));
		assertEquals(mine + yours - 1, score(game, R.id.myscore) + score(game, R.id.yourscore));
	}
}
