// Stand-in for the app's ImageObjectMultiTouchListener, a variant of thuytrinh's android-collage-views
// MultiTouchListener: one finger moves the touched view, two fingers scale it (up to maximumScale).
package com.thuytrinh.android.collageviews;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ImageObjectMultiTouchListener implements View.OnTouchListener {

    public float maximumScale = 10f;
    private ScaleGestureDetector mScaleDetector;
    private View mView;
    private float mDownX, mDownY, mStartX, mStartY;
    private boolean mMoving;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mView = v;
        if (mScaleDetector == null)
            mScaleDetector = new ScaleGestureDetector(v.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float scale = Math.max(0.5f, Math.min(mView.getScaleX() * detector.getScaleFactor(), maximumScale));
                    mView.setScaleX(scale);
                    mView.setScaleY(scale);
                    return true;
                }
            });
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mStartX = v.getTranslationX();
                mStartY = v.getTranslationY();
                mMoving = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mMoving = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMoving) {
                    v.setTranslationX(mStartX + event.getRawX() - mDownX);
                    v.setTranslationY(mStartY + event.getRawY() - mDownY);
                }
                break;
        }
        return true;
    }
}
