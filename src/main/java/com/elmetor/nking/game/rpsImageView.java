/*
 * An ImageView that keeps the bitmap last passed to setImageBitmap, so onDraw can skip drawing
 * once that bitmap has been recycled.
 */
package com.elmetor.nking.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that skips drawing once its bitmap has been recycled.
 */
public class rpsImageView extends ImageView {
	private Bitmap bitmap;
	
	public rpsImageView(Context context, AttributeSet attributes)
	{
		super(context, attributes);
	}
	
	public synchronized void onDraw(Canvas canvas)
	{
		if(!bitmap.isRecycled())
			super.onDraw(canvas);
	}
	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		super.setImageBitmap(bitmap);
	}
}
