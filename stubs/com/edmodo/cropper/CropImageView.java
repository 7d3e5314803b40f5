// Stand-in for Edmodo's CropImageView, with the public mBitmap and cropImage(boolean, OnCropCompleteListener) that the
// app's modified copy had: shows an image with a crop frame the user drags (its edges, or the whole frame) and crops
// the image to it.
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public interface OnCropCompleteListener {
        void onComplete(Bitmap cropped);
    }

    public Bitmap mBitmap;
    private final RectF mCrop = new RectF();
    private final Paint mPaint = new Paint();
    private final float mSlop;
    private int mEdges; // bits: 1 left, 2 top, 4 right, 8 bottom; 0 moves the frame
    private float mLastX, mLastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(3);
        // The edges react within 24 dp of a touch, and a dragged edge stops that far from the
        // opposite edge.
        mSlop = 24 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
        mCrop.setEmpty();
        super.setImageBitmap(bm);
    }

    public void rotateImage(int degrees) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        setImageBitmap(Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true));
    }

    private RectF imageRect() {
        RectF r = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        getImageMatrix().mapRect(r);
        r.offset(getPaddingLeft(), getPaddingTop());
        return r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) return;
        // Only a white outline is drawn, with no guidelines, corner handles or dimmed area outside
        // the frame as in Edmodo's view.
        if (mCrop.isEmpty()) mCrop.set(imageRect());
        canvas.drawRect(mCrop, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mBitmap == null) return false;
        float x = e.getX(), y = e.getY();
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mEdges = (Math.abs(x - mCrop.left) < mSlop ? 1 : 0) | (Math.abs(y - mCrop.top) < mSlop ? 2 : 0)
                    | (Math.abs(x - mCrop.right) < mSlop ? 4 : 0) | (Math.abs(y - mCrop.bottom) < mSlop ? 8 : 0);
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = x - mLastX, dy = y - mLastY;
            RectF img = imageRect();
            if (mEdges == 0) {
                mCrop.offset(Math.max(img.left - mCrop.left, Math.min(dx, img.right - mCrop.right)),
                        Math.max(img.top - mCrop.top, Math.min(dy, img.bottom - mCrop.bottom)));
            } else {
                if ((mEdges & 1) != 0) mCrop.left = Math.max(img.left, Math.min(mCrop.left + dx, mCrop.right - mSlop));
                if ((mEdges & 2) != 0) mCrop.top = Math.max(img.top, Math.min(mCrop.top + dy, mCrop.bottom - mSlop));
                if ((mEdges & 4) != 0) mCrop.right = Math.min(img.right, Math.max(mCrop.right + dx, mCrop.left + mSlop));
                if ((mEdges & 8) != 0) mCrop.bottom = Math.min(img.bottom, Math.max(mCrop.bottom + dy, mCrop.top + mSlop));
            }
            invalidate();
        }
        mLastX = x;
        mLastY = y;
        return true;
    }

    /** Crops the image to the frame and hands the result to the listener, on a background thread when inBackground. */
    public void cropImage(boolean inBackground, final OnCropCompleteListener listener) {
        RectF img = imageRect();
        RectF crop = mCrop.isEmpty() ? img : mCrop;
        float s = mBitmap.getWidth() / img.width();
        final int left = Math.max(0, (int) ((crop.left - img.left) * s)), top = Math.max(0, (int) ((crop.top - img.top) * s));
        final int width = Math.max(1, Math.min(mBitmap.getWidth() - left, (int) (crop.width() * s)));
        final int height = Math.max(1, Math.min(mBitmap.getHeight() - top, (int) (crop.height() * s)));
        final Bitmap source = mBitmap;
        Runnable crop1 = () -> listener.onComplete(Bitmap.createBitmap(source, left, top, width, height));
        if (inBackground) new Thread(crop1).start();
        else crop1.run();
    }
}
