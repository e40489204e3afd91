/*
 * Slides an ad banner into view a few seconds after a show is requested, and hides it on dismiss.
 * requestShow starts a background run of this object only after enable, while no banner is out and
 * no earlier run is waiting. run waits 4000 ms, marks the banner as out, attaches the slide and
 * starts it. dismiss hides the view and allows another show; when rpsGame.sleepScale is at least
 * 1.0 it also schedules another delayed slide and asks for a fresh ad.
 */
package com.elmetor.nking.ads;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import com.admob.android.ads.AdView;
import com.elmetor.nking.game.GameSettings;
import com.elmetor.nking.game.rpsGame;

import java.util.Random;

public final class BannerAd implements Runnable {
	
	private Animation slideAnimation;
	private Random random;
	private boolean ready = true;
    private boolean canShow = true;
    private boolean started = false;
    boolean requested = false;

	AdView adView;
	public BannerAd(AdView adv) {
		adView = adv;
		adView.setRequestInterval(0);
		// The slide starts above the final position by 21.3% of the base height and ends in place;
		// for example, a base height of 480 gives a start offset of -102, since the int cast of
		// -102.24 drops the fraction.
		slideAnimation = new TranslateAnimation(0, 0, (int) (-0.213 * GameSettings.baseHeight), 0);
		slideAnimation.setDuration(800);
		slideAnimation.setInterpolator(new LinearInterpolator());
		slideAnimation.setAnimationListener(new BannerAnimationListener(this));
		random = new Random();		
	}
	
	public final void dismiss() {
		if (started) {
			adView.setVisibility(View.INVISIBLE);
			adView.invalidate();
			canShow = true;
			if (rpsGame.sleepScale >= 1.0f) {
				new Thread(this).start();
				adView.requestFreshAd();
			}
		}
	}
	
	public final void requestShow() {
		if (started && canShow && ready) {
			requested = true;
			new Thread(this).start();
		}
	}
	
	public final void enable() {
		started = true;
		adView.setVisibility(View.INVISIBLE);
	}

	@Override
	public final void run() {
		ready = false;
		try {
			Thread.sleep(4000);
		} catch (InterruptedException e) {
			return;
		}
		// Cleared before the slide starts so that requestShow is ignored until dismiss sets it
		// again.
		canShow = false;
		adView.setAnimation(slideAnimation);
		ready = true;
		slideAnimation.startNow();
		((View) adView.getParent()).postInvalidate();
	}
}
