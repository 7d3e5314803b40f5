package com.alroza.learnstation.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The raw drawing canvas used when there is no S Pen (PenServiceRcanvas): touch strokes of the pen colour and width
 * drawn on a bitmap, an eraser, undo/redo, and a mode where touches are left to the image objects above it.
 */
public class CanvasView extends View {

    Bitmap bitmap;
    private Canvas canvas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each entry is a full copy of the drawing, taken before a stroke or a restore.
     */
    private final ArrayList<Bitmap> undos = new ArrayList<>();
    private final ArrayList<Bitmap> redos = new ArrayList<>();
    private ImageView backgroundView; // the image shown under the strokes
    private boolean erasing, imageObjectMode;
    private float lastX, lastY;

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    private void newBitmap(int w, int h) {
        Bitmap old = bitmap;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        // The old drawing is scaled into the new size, so a resize keeps the strokes.
        if (old != null && !old.isRecycled()) canvas.drawBitmap(old, null, new Rect(0, 0, w, h), null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero size keeps the current bitmap.
        if (w > 0 && h > 0) newBitmap(w, h);
    }

    @Override
    protected void onDraw(Canvas c) {
        // The bitmap is stretched to the view, so its size may differ from the view's.
        if (bitmap != null && !bitmap.isRecycled()) c.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch to other views; before the first layout there is no
        // canvas to draw on.
        if (imageObjectMode || canvas == null) return false;
        // Scaled from view to bitmap coordinates: over a 500 px view and a 1000 px bitmap, x 100
        // becomes 200.
        float x = event.getX() * bitmap.getWidth() / getWidth();
        float y = event.getY() * bitmap.getHeight() / getHeight();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The drawing before each stroke is saved for undo, and a new stroke drops the redo
            // history.
            undos.add(bitmap.copy(Bitmap.Config.ARGB_8888, true));
            redos.clear();
            lastX = x;
            lastY = y;
        }
        // CLEAR makes the line transparent in the bitmap, so the eraser shows what lies beneath.
        paint.setXfermode(erasing ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
        canvas.drawLine(lastX, lastY, x, y, paint);
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    public void setPaintStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    public void setPaintStrokeColor(int color) {
        paint.setColor(color);
    }

    /** The colour of this device's user. */
    public void setPaintStrokeColorForNativeUser(int color) {
        setPaintStrokeColor(color);
    }

    public void setBackgroundView(ImageView view) {
        backgroundView = view;
    }

    public void setModeToDraw() {
        erasing = false;
        imageObjectMode = false;
    }

    public void setModeToEraser() {
        erasing = true;
        imageObjectMode = false;
    }

    /**
     * erasing is left as it is; setModeToDraw or setModeToEraser turns this mode off again.
     */
    public void setModeToImageObject() {
        imageObjectMode = true;
    }

    public boolean isInImageObjectMode() {
        return imageObjectMode;
    }

    private void restore(ArrayList<Bitmap> from, ArrayList<Bitmap> to) {
        // With nothing saved, or no canvas yet, nothing changes.
        if (from.isEmpty() || canvas == null) return;
        // The current drawing goes onto the other list, so undo and redo can go back and forth.
        to.add(bitmap.copy(Bitmap.Config.ARGB_8888, true));
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(from.remove(from.size() - 1), 0, 0, null);
        invalidate();
    }

    public void undo() {
        restore(undos, redos);
    }

    public void redo() {
        restore(redos, undos);
    }

    /** Starts an empty drawing (the old bitmap may already be recycled by the caller). */
    public void clear() {
        // Dropped first so newBitmap starts empty instead of copying the old drawing.
        bitmap = null;
        // Before layout the new bitmap is 1×1.
        newBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1));
        undos.clear();
        redos.clear();
        invalidate();
    }

    /** Draws the image over the drawing, stretched to it; before layout the drawing takes the image's size. */
    public void drawBitmap(Bitmap image) {
        if (canvas == null || getWidth() == 0) {
            // Dropped so newBitmap doesn't copy the old drawing into the image-sized bitmap.
            bitmap = null;
            newBitmap(image.getWidth(), image.getHeight());
        }
        canvas.drawBitmap(image, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
        invalidate();
    }

    /** A copy of the drawing (callers recycle what they get). */
    public Bitmap getBitmap() {
        // With no bitmap yet, an empty one of the view's size, at least 1×1.
        if (bitmap == null) newBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1));
        // A mutable copy; the view keeps its own bitmap.
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
