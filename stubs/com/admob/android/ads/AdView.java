package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad service's banner view, which is not rebuilt here: a plain View that shows
 * its layout background where the banner would be, holding only the calls BannerAd makes.
 */
public class AdView extends View {

	private int requestInterval;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets how often, in seconds, a new ad is asked for; 0 asks for none on its own. */
	public void setRequestInterval(int seconds) {
		// Only stored and never read, so this stub fetches no ads on a timer, unlike the SDK view.
		requestInterval = seconds;
	}

	/** Asks for a new ad now: the stand-in has none to fetch, so it only redraws. */
	public void requestFreshAd() {
		invalidate();
	}
}
