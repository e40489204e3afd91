/*
 * Turns a spinner's posted codes into fade animations on its three views, on the handler's thread.
 * The lower 16 bits hold an action: action / 2 picks the view (0 second, 1 first, 2 third). An
 * even action fades that view in and shows it, and an odd action fades it out and hides it.
 */
package com.elmetor.nking.game;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class FingerAnimationHandler extends Handler {
	
	private FingerSpinner spinner;

	FingerAnimationHandler(FingerSpinner fs) {
		spinner = fs;
	}

    public final void handleMessage(Message msg) {
    	View view = null;
    	
    	// OR-ing both sides with 0xffff compares only the upper 16 bits, so codes carrying another
    	// spinner's token are skipped; for example, token 0x00050000 with action 3 arrives as
    	// 0x00050003.
    	if ((spinner.token | 0xffff) == (msg.what | 0xffff)) {
    		msg.what &= 0xffff;
	    	switch (msg.what) {
	    	case 0:
	    	case 1:
	    		view = spinner.secondView;
	    		break;
	    	case 2:
	    	case 3:
	    		view = spinner.firstView;
	    		break;  
	    	case 4:
	    	case 5:
	    		view = spinner.thirdView;
	    		break;  
	    	}
	    	if (view != null) {
	    		switch (msg.what) {
		    	case 0:
		    	case 2:
		    	case 4:
	    			view.startAnimation(spinner.fadeIn);
	    			view.setVisibility(View.VISIBLE);
		    		break;
		    	case 1:
		    	case 3:
		    	case 5:
	    			view.startAnimation(spinner.fadeOut);
	    			view.setVisibility(View.INVISIBLE);
		    		break;
		    	}	    		
	    	}
    	}
    	super.handleMessage(msg);
    }
}
