/*
 * Sets the static rpsGame.waitingForSignal flag while the animation it listens to is running, and
 * clears it when that animation ends.
 */
package com.elmetor.nking.game;

import android.view.animation.Animation;

final class GameAnimationListener implements Animation.AnimationListener {
	
	private rpsGame game;

	GameAnimationListener(rpsGame game) {
		this.game = game;
	}
	
	public final void onAnimationEnd(Animation animation) {
		rpsGame.waitingForSignal = false;
	}
	
	public final void onAnimationStart(Animation animation) {
		rpsGame.waitingForSignal = true;
	}

	public final void onAnimationRepeat(Animation animation) {
	}	
}
