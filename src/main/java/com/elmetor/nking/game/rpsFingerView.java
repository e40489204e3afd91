/*
 * Shows a finger bitmap pointing in one of four directions for 1.5 seconds. showFinger maps a
 * direction to a row of three lookup tables indexed by row and pose. Those tables pick one of two
 * source bitmaps, an optional horizontal mirror and a rotation. It then starts a timer thread
 * whose run clears the showing flag. onDraw draws only while that flag is set, and hide clears it.
 */
package com.elmetor.nking.game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.elmetor.nking.R;

/**
 * ImageView that briefly shows a finger turned towards the chosen direction.
 */
public class rpsFingerView extends ImageView implements Runnable {
    private Bitmap normalBitmap;
    private Bitmap alternateBitmap;

    private Handler handler;

    int gesture = 0;
    private int pose;

    private boolean showing;
    private volatile Thread timer;
    boolean mirrored;

    private boolean[][] flipFlags = new boolean[][]{{false, false}, {false, true}, {true, false},
            {true, true}};

    private boolean[][] mirrorFlags = new boolean[][]{{false, true}, {false, false}, {true, true},
            {true, false}};

    private int[][] rotations = new int[][]{{90, -90}, {0, 0}, {0, 0}, {90, -90}};

    public rpsFingerView(Context context, AttributeSet attributes) {
        super(context, attributes);

        this.handler = new FingerViewHandler(this);

        Resources resources = context.getResources();
        this.normalBitmap = BitmapFactory.decodeResource(resources, R.drawable.finger);
        this.alternateBitmap = BitmapFactory.decodeResource(resources, R.drawable.finger_i);
    }

    public final void hide() {
        this.showing = false;
        // postInvalidate lets hide be called from the round thread as well as the UI thread.
        postInvalidate();
    }

    public final void setPose(int pose) {
        // Keeps pose at 0 or 1 as the second index of the lookup tables, e.g. 3 becomes 1.
        this.pose = pose % 2;
    }

    public final void setGesture(int gesture, boolean mirrored) {
        this.gesture = gesture;
        this.mirrored = mirrored;

        handler.sendEmptyMessage(999);
    }

    public final void showFinger(int index, boolean mirrored) {
        // Direction 0 clears and hides the finger without starting a timer.
        if (index == 0) {
            showing = false;

            setVisibility(View.INVISIBLE);
            invalidate();
        } else {
            // map the directions -2, -1, 1, 2 to the table rows 0..3
            if (index <= 0)
                index += 2;
            else
                index += 1;

            Matrix matrix = new Matrix();

            Bitmap baseBitmap;

            // Example: direction 1 with pose 0 gives row 2, and flipFlags[2][0] is true, so
            // without mirroring it uses normalBitmap. mirrorFlags then adds a horizontal flip and
            // the rotation is 0.
            if (flipFlags[index][pose] ^ mirrored)
                baseBitmap = this.normalBitmap;
            else
                baseBitmap = this.alternateBitmap;

            if (mirrorFlags[index][pose])
                matrix.setScale(-1, 1);

            matrix.postRotate(rotations[index][pose]);

            Bitmap scaledBitmap = Bitmap.createBitmap(baseBitmap, 0, 0, baseBitmap.getWidth(), baseBitmap
                    .getHeight(), matrix, true);

            setImageBitmap(scaledBitmap);
            setVisibility(View.VISIBLE);

            showing = true;
            invalidate();

            // Each shown finger gets its own timer thread; only the latest one blanks it after 1.5 s.
            timer = new Thread(this);
            timer.start();
        }
    }

    public void onDraw(Canvas canvas) {
        if (showing)
            super.onDraw(canvas);
    }

    public void run() {
        try {
            Thread.sleep(1500);
        } catch (InterruptedException ex) {
        }

        // An older timer that wakes after a newer finger was shown leaves the flag alone and only
        // triggers a redraw.
        if (Thread.currentThread() == timer)
            showing = false;

        postInvalidate();
    }
}
