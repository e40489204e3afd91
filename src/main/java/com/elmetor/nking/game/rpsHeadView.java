/*
 * Draws a head into a bitmap from a list of parts and displays it. setGameData trims the part
 * list, frees the previous bitmaps and renders the new head. removeLastMove drops the newest icon
 * part and renders again. renderHead lays down a rounded background, each part at half size and a
 * red border, then shrinks the result slightly. onDraw adds pause and loser overlays, and run
 * blinks the head by toggling its visibility.
 */
package com.elmetor.nking.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elmetor.nking.R;
import com.elmetor.nking.net.GameSession;
import com.elmetor.nking.share.IconIds;
import com.elmetor.nking.share.MeshPart;
import com.elmetor.nking.share.SpriteCache;

/**
 * ImageView that renders a player's head from its parts.
 */
public class rpsHeadView extends ImageView implements Runnable {
    private int bitmapWidth;
    private int bitmapHeight;

    private Context context;
    private Bitmap headBitmap = null;

    private SpriteCache gameData;
    
    private float scale;
    private float cellSize;

    private boolean visible = true;
    private boolean noMoreMoves = false;
    private boolean showLoser = false;

    public rpsHeadView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    private void renderHead() {
        Matrix matrix = new Matrix();

        MeshPart part;

        // With one part or fewer left, removeLastMove has nothing more it can take away.
        if (this.gameData.frames.size() <= 1)
            noMoreMoves = true;

        // Part offsets are counted in cells of baseHeight / frameSize pixels.
        cellSize = (float) GameSettings.baseHeight / (float) gameData.frameSize;
        scale = cellSize / 2f;
        // The bitmap is baseHeight/2 wide and baseWidth/2 tall, e.g. 150 by 200 for the default
        // 400 by 300 base.
        this.bitmapHeight = GameSettings.baseWidth / 2;
        this.bitmapWidth = GameSettings.baseHeight / 2;

        this.headBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(this.headBitmap);

        RectF boxRegion = new RectF();

        boxRegion.set(3, 3, bitmapWidth - 3, bitmapHeight - 3);

        Paint paint = new Paint();
        
        //set the head background to black if side is black.  otherwise, white.
        if(gameData.slot > 0 && gameData.slot <= 3)
            paint.setColor(Color.BLACK);
        else
            paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        canvas.drawRoundRect(boxRegion, 8, 8, paint);
        // The same paint becomes a red stroke for the border drawn after the parts.
        paint.setColor(Color.RED);

        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        canvas.save();
        // Parts are placed at full cell coordinates and scaled by half to match the half-size
        // bitmap.
        canvas.scale(.5f, .5f);

        Bitmap sourceBitmap;

        Bitmap bitmap;

        for (int i = 0; i < gameData.frames.size(); i++) {
            part = (MeshPart) gameData.frames.get(i);

            if (part.flipped)
                matrix.setScale(-1 * part.scale, part.scale);
            else
                matrix.setScale(part.scale, part.scale);

            // Index -1 is the data's own bitmap, which is kept; any other part is decoded from the
            // icon table and recycled after drawing.
            if (part.iconIndex == -1)
                sourceBitmap = gameData.bitmap;
            else
                sourceBitmap = BitmapFactory.decodeResource(getResources(),
                        IconIds.iconIds[part.iconIndex]);

            if (!sourceBitmap.isRecycled()) {
                bitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(),
                        sourceBitmap.getHeight(), matrix, true);

                canvas.drawBitmap(bitmap, part.offsetX * cellSize, part.offsetY
                        * cellSize, null);
            }

            if (part.iconIndex != -1)
                sourceBitmap.recycle();
        }

        canvas.restore();

        canvas.drawRoundRect(boxRegion, 8, 8, paint);

        visible = true;

        matrix = new Matrix();
        // Shrinks the head by 8 px of width, e.g. a factor of 142/150 for a 150 px bitmap, before
        // the unscaled bitmap is recycled.
        scale = (bitmapWidth - 8f) / (bitmapWidth);
        matrix.setScale(scale, scale);
        matrix.postTranslate(4, 4);

        Bitmap scaledBitmap = Bitmap.createBitmap(headBitmap, 0, 0, headBitmap.getWidth(),
                headBitmap.getHeight(), matrix, true);

        headBitmap.recycle();
        headBitmap = scaledBitmap;
    }

    public final void removeLastMove() {
        int index = this.gameData.frames.size() - 1;

        if (index == -1)
            noMoreMoves = true;
        else {
            // Only icon parts are removed; reaching the data's own bitmap (index -1) stops any
            // further removal.
            if (((MeshPart) gameData.frames.get(index)).iconIndex != -1)
                gameData.frames.remove(index);
            else
                noMoreMoves = true;
            
            renderHead();
        }
    }

    public final void setGameData(SpriteCache data) {
        // Keeps at most 11 parts by removing from the end. If the last part is the data's own
        // bitmap, the part before it goes instead.
        while (data.frames.size() > 11) {
            int index = data.frames.size() - 1;

            if (((MeshPart) data.frames.get(index)).iconIndex != -1)
                data.frames.remove(index);
            else
                data.frames.remove(index - 1);
        }

        if (headBitmap != null)
            this.headBitmap.recycle();

        // The previous data's own bitmap is recycled only when different data replaces it.
        if (this.gameData != data && this.gameData != null)
            this.gameData.bitmap.recycle();
        System.gc();

        this.gameData = data;
        this.showLoser = false;
        renderHead();
        refresh();
    }

    public final void setHidden(boolean hidden) {
        //hides or shows the head image.
        if (hidden)
            this.visible = false;
        else
            this.visible = true;

        this.invalidate();
    }

    /**
     * Returns -1 before any data is set, 0 for an empty list and the last index otherwise.
     */
    public final int getLastMoveIndex() {
        int index = -1;

        try {
            index = gameData.frames.size() - 1;
            if (index < 0)
                index = 0;
        } catch (NullPointerException ex) {
        }
        return index;
    }

    public final void markLoser() {
        showLoser = true;
        this.invalidate();
    }

    public final void refresh() {
        this.setImageBitmap(this.headBitmap);
        this.invalidate();
        System.gc();
    }

    public final Bitmap getHeadBitmap() {
        return headBitmap;
    }

    public synchronized void onDraw(Canvas canvas) {
        if (visible == true && headBitmap != null && !headBitmap.isRecycled())
            super.onDraw(canvas);

        // On density level 1 the overlays are drawn at 80 % size.
        if (GameSettings.densityLevel == 1)
            canvas.scale(.8f, .8f);

        //draw pause button
        if (GameSession.connected && gameData != null && (gameData.slot <= 0 || gameData.slot > 3) && GameSession.opponentPaused) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.upause);
            canvas.drawBitmap(bitmap, 0f, 0f, null);
            bitmap.recycle();
        }

        if (showLoser) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.loser_glow);
            canvas.drawBitmap(bitmap, 0f, 0f, null);
            bitmap.recycle();
        }
    }

    public void run() {
        // Four toggles 300 ms apart blink the head twice and leave visible as it was.
        for (int i = 0; i < 4; i++) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
            }

            visible = !visible;
            this.postInvalidate();
        }
    }
}
