/*
 * Calls the frame's onPortraitUp when the animation it is attached to finishes; start and repeat
 * events are ignored.
 */
package com.elmetor.nking.game;

import android.view.animation.Animation;

final class HeadFrameAnimationListener implements Animation.AnimationListener {
	
	private rpsHeadFrame frame;

	HeadFrameAnimationListener(rpsHeadFrame hf) {
		frame = hf;
	}

	public final void onAnimationEnd(Animation animation) {
		frame.onPortraitUp();
	}
	
	public final void onAnimationStart(Animation animation) {			
	}

	public final void onAnimationRepeat(Animation animation) {
	}		
}
