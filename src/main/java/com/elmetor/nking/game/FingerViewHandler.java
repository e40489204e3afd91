/*
 * On code 999, calls the view's showFinger with its current gesture and mirrored fields; other
 * codes do nothing here.
 */
package com.elmetor.nking.game;

import android.os.Handler;
import android.os.Message;

final class FingerViewHandler extends Handler {
		
	private rpsFingerView view;
	
	FingerViewHandler(rpsFingerView rfv) {
		view = rfv;
	}
	
	public final void handleMessage(Message msg) {				
		if (msg.what == 999) {
			view.showFinger(view.gesture, view.mirrored);
		}
		super.handleMessage(msg);			
	}
}
