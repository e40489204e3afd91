/*
 * Cycles a highlight over three views on a background thread and records the index 0 to 2 it stops
 * on as the result. Every show or hide is posted to FingerAnimationHandler as token | step*2 or
 * token | step*2+1, so only that handler touches the views. run reads the state field, which spin,
 * stopSpin, setTarget and onTouch write, between steps. State -1 keeps cycling, and 0 ends right
 * after a show. State 1 also ends after a show, showing the current index again if it was hidden.
 * State 2 shows the target index after the next hide and ends.
 */
package com.elmetor.nking.game;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.elmetor.nking.R;

import java.util.Random;

public final class FingerSpinner extends Thread implements View.OnTouchListener {

	private final int duration = 200;	
	private boolean armed = false;
	private int state = -1;
	View firstView;
	View secondView;
	View thirdView;
	Animation fadeIn;
	Animation fadeOut;
	private Handler handler = new FingerAnimationHandler(this);
	private int step = -1;
	private int result = -1;
	// random tag in the upper 16 bits so the handler only reacts to this spinner's messages
	int token;
	private int target = 0;
	private Random random;
	
	public FingerSpinner(Context ctnx, View parentView, int first, int second, int third) {
		firstView = parentView.findViewById(first);
		secondView = parentView.findViewById(second);
		thirdView = parentView.findViewById(third);
		fadeIn = AnimationUtils.loadAnimation(ctnx, R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(ctnx, R.anim.fade_out);
		fadeIn.setDuration(duration);
		fadeOut.setDuration(duration);
		parentView.setOnTouchListener(this);
		random = new Random();
		// nextInt(3000) keeps the shifted token positive and clear of the lower 16 bits used for
		// actions.
		token = random.nextInt(3000) << 16;
	}
	
	public final void spin() {
		// Resets any stop request from the previous spin before the new thread starts reading
		// state.
		state = -1;
		new Thread(this).start();
	}
	
	public final void setTarget(int t) {
		state = 2;
		target = t;
	}
	
	public final void stopSpin() {
		state = 0;
	}
	
	public final int getResult() {
		return result;
	}
	
	public final void arm() {
		armed = true;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		// A touch counts only after arm; returning false leaves the event to other handlers.
		if (event.getAction() == MotionEvent.ACTION_DOWN && armed) {
			state = 1;
		}
		return false;
	}

	@Override
	public final void run() {
		// result stays -1 while a spin runs, and also when the first pause returns true, so
		// getResult shows no choice until the loop ends.
		target = result = -1;
		if (step != -1) {
			// + binds tighter than |, so this posts token | (step*2 + 1), the hide code for the
			// index the previous spin left shown; for example, step 2 gives action 5.
			handler.sendEmptyMessage(token | (step << 1) + 1);
		}
		if (!rpsGame.sleepInterruptibly(300)) {
			while (true) {
				synchronized (this) {
					if (armed) {
						// Armed spins step in order 0, 1, 2, 0 and so on; unarmed spins pick a
						// random index each time.
						step = (step + 1)%3;
					}
					else {
						step = random.nextInt(3);
					}
					handler.sendEmptyMessage(token | (step << 1));
					if (rpsGame.sleepInterruptibly(300)) {
						break;
					}
				}
				if (state == 0 || state == 1) {
					break;
				}
				handler.sendEmptyMessage(token | (step << 1) + 1);
				if (rpsGame.sleepInterruptibly(300)) {
					break;
				}
				if (state == 1 || state == 2) {
					if (state == 2) {
						step = target;
					}
					handler.sendEmptyMessage(token | (step << 1));
					rpsGame.sleepInterruptibly(300);
					break;
				}
			}
			result = step;
		}
	}

}
