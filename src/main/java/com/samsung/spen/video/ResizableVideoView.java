/*
 * A VideoView that reports a stored pixel size from onMeasure instead of the size its parent
 * offers, and positions itself on screen from one of two stored rectangles. applyBounds picks a
 * rectangle and passes it to placeVideo. placeVideo turns it into a width and height, moves the
 * view in a way that depends on the Android release string, then stores the new size, resizes the
 * surface and requests a fresh layout. Any touch goes through a GestureDetector whose onDown
 * toggles between play and pause.
 */
package com.samsung.spen.video;

import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class ResizableVideoView extends VideoView
{
	GestureDetector gestureDetector;

	/**
	 * Initial size reported by onMeasure until placeVideo stores a new one.
	 */
	protected int videoWidth = 480, videoHeight = 360;

	private RectF normalBounds = new RectF();
	private RectF alternateBounds = new RectF();
	private boolean useAlternate = false;

	public ResizableVideoView(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context, new TapListener() );
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Replaces the size computed by super, so the parent's measure specs never change what
		// this view reports.
		setMeasuredDimension(videoWidth, videoHeight);
		Log.w("SPenVideoView", "VideoView onMeasure(" + videoWidth + ","
				+ videoHeight + ")");
	}

	public boolean setNormalBounds(RectF bounds) {
		// A copy is stored, so later changes to the caller's RectF do not move the video. A null
		// argument returns false and keeps the previous bounds.
		if (bounds != null)
			normalBounds = new RectF(bounds);
		else
			return false;
		return true;
	}

	public boolean setAlternateBounds(RectF bounds) {
		if (bounds != null)
			alternateBounds = new RectF(bounds);
		else
			return false;
		return true;
	}

	public boolean applyBounds() {
		if (useAlternate)
			return placeVideo(alternateBounds);
		else
			return placeVideo(normalBounds);
	}

	// Positions the view by translation on Android 4.x and by layout margins on 2.3.
	private boolean placeVideo(RectF bounds) {
		// The edges are counted inclusively and the result is truncated. For example, left 10 and
		// right 109.5 give (int) 100.5 = 100.
		int width = (int) (bounds.right - bounds.left + 1);
		int height = (int) (bounds.bottom - bounds.top + 1);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				width, height);
		String aos_version = Build.VERSION.RELEASE;

		// With a null release string the method returns before moving or resizing anything.
		if (aos_version == null) {
			return false;
		}
		// Releases starting with '4' are moved by translation, and lp is left unused. "2.3"
		// releases get margins through RelativeLayout params. Any other release is only resized in
		// place.
		if (aos_version.length() > 0 && aos_version.charAt(0) == '4') {
			this.setTranslationX(bounds.left);
			this.setTranslationY(bounds.top);
		} else if (aos_version.startsWith("2.3")) {
			lp.leftMargin = (int) bounds.left;
			lp.topMargin = (int) bounds.top;
			this.setLayoutParams(lp);
		}
		// Reached for every non-null release string, so the size always follows the bounds even
		// when no positioning branch ran.
		resizeVideo2(width, height);
		return true;
	}

	private void resizeVideo2(int width, int height) {

		videoHeight = height;
		videoWidth = width;
		SurfaceHolder holder = getHolder();
		// The surface buffer is fixed to the same size. requestLayout then runs onMeasure again,
		// which reports the new videoWidth and videoHeight.
		holder.setFixedSize(videoWidth, videoHeight);

		this.requestLayout();
		this.invalidate();

		Log.w("SPenVideoView", "VideoView resizeVideo(" + width + "," + height
				+ ")");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector decides which touches are consumed, so the view's own touch handling is not
		// used.
		return gestureDetector.onTouchEvent(event);
	}

	public boolean togglePlayback() {
		if (this.isPlaying()){
			Log.w("SPenVideoView", "VideoView pause()");
			this.pause();
		}
		else{
			Log.w("SPenVideoView", "VideoView start()");
			this.start();			
		}
		return true;
	}

	private class TapListener extends GestureDetector.SimpleOnGestureListener {

		// Double taps are ignored.
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// onDown fires on the first touch of every gesture, so each press toggles play and
			// pause. Returning true keeps the detector receiving the rest of the gesture.
			togglePlayback();
			Log.w("SPenVideoView", "VideoView onDown()");
			return true;
		}
	}
}
