/*
 * Image view that draws its image only while it is being pressed. It is its own touch listener: a
 * down event shows the image when pressable is set, and up, cancel or outside events hide it
 * again. Each change calls invalidate so the view redraws.
 */
package com.elmetor.nking.share;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class rpsImageButton extends ImageView implements View.OnTouchListener { 
	
	private boolean hideImage = true;
	private boolean pressable = true;
	
	public rpsImageButton(Context context, AttributeSet attrs){
		super(context, attrs);
		setOnTouchListener(this);
	}
	
	@Override
	public void onDraw(Canvas canvas){
		// Skipping super.onDraw hides only the image; View.draw still draws the background.
		if (!hideImage) super.onDraw(canvas);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    switch (event.getAction()) {
	    
	    case MotionEvent.ACTION_DOWN:	    	
	    	if(pressable) hideImage = false;
	    	else hideImage = true;
	        invalidate();
	        break;
	        
	    case MotionEvent.ACTION_OUTSIDE:
	        hideImage = true;
	        invalidate();
	        break;
	        
	    case MotionEvent.ACTION_CANCEL:
	    case MotionEvent.ACTION_UP:
	        hideImage = true;
	        invalidate();
	        break;
	        
	    default:
	    	break;
	    }
	    // Returning false passes every event on to the view's own handling, so click listeners
	    // such as those set in showMenu still fire.
	    return false;
	}

}
