/*
 * Plays video objects for a canvas once attach has registered a listener on the layout. When the
 * layout reports a video object, an optional user listener can decline it. Otherwise style 0 plays
 * a local file in a ResizableVideoView inside the container, and style 1 opens the URL in an
 * external viewer. While a local video shows, drawing and zoom are turned off. dismiss restores
 * the values saved before the first view and removes the view. The rectangle is kept in canvas
 * coordinates and mapped through the canvas display matrix each time updateLayout runs.
 */
package com.samsung.spen.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.samm.common.SObjectVideo;
import com.samsung.spen.impl.canvas.CanvasHelper;
import com.samsung.spen.impl.layout.CanvasLayout;
import com.samsung.spensdk.applistener.SObjectVideoListener;

public class VideoManager implements VideoController {

	private ViewGroup container = null;
	private RectF bounds = null;
	private Context context;
	private ResizableVideoView videoView = null;
	private boolean looping = false;
	/**
	 * Hold the canvas drawing and zoom flags for dismiss to restore. Before any video has played,
	 * both stay true.
	 */
	private boolean savedDrawingEnabled = true;
	private boolean savedZoomEnabled = true;

	private CanvasHelper canvasHelper;
	private CanvasLayout canvasLayout;

	private SObjectVideoListener userListener = null;

	public VideoManager(Context context, ViewGroup videoContainer) {
		this.context = context;
		this.container = videoContainer;
	}
	
	@Override
	public void attach(CanvasHelper helper, CanvasLayout layout) {
		canvasHelper = helper;
		canvasLayout = layout;
		// attach must come before any playback, because handleVideoObject and updateLayout
		// dereference canvasHelper.
		layout.onSetOnSCanvasLayoutVideoObjectListener(videoObjectListener);
	}

	@Override
	public boolean playVideoObject(SObjectVideo vo) {
		return handleVideoObject(vo);
	}

	private boolean handleVideoObject(SObjectVideo vo) {
		if (vo == null)
			return false;
		// The flags are captured only when no view exists. Replacing a playing video therefore
		// keeps the state from before the first video, not the disabled state.
		if (videoView == null) {
			savedDrawingEnabled = canvasHelper.isDrawingEnabled();
			savedZoomEnabled = canvasHelper.isZoomEnabled();
		}

		int style = vo.getStyle();
		if (style == 0) {
			// Local video file, played inside the layout
			canvasHelper.setDrawingEnabled(false);
			canvasHelper.setZoomEnabled(false);
			return playVideoPath(vo.getVideoPath(), vo.getRect());
		} else if (style == 1) {
			// Web video, handed to an external viewer
			openVideoUrl(vo.getVideoURL());
			return true;
		} else if (style == 100) {
			Log.e("VideoManager", "Lauch vido object as your preference");
		}
		return false;
	}

	public boolean playVideoPath(String videoPath, RectF bounds) {
		if (container == null) {
			Log.e("VideoManager", "Invalid video Layout");
			return false;
		}
		if (videoPath == null || bounds == null) {
			Log.e("VideoManager", "Invalid video Object");
			return false;
		}
		// Only one video view exists at a time, and any earlier one is stopped and removed first.
		removeVideoView();

		videoView = new ResizableVideoView(context);
		container.addView(videoView);
		this.bounds = new RectF(bounds);
		// The view is placed before the path is set. If the display matrix is null, placement is
		// skipped silently, and the view keeps its default 480x360 size.
		updateLayout();
		videoView.setOnPreparedListener(preparedListener);
		videoView.setVideoPath(videoPath);
		videoView.requestFocus();
		// VideoView defers this start until the player is prepared.
		videoView.start();
		return true;
	}

	private MediaPlayer.OnVideoSizeChangedListener sizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int arg1, int arg2) {
			Log.w("VideoManager", "ViewView Size Changed");
		}
	};

	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			mediaPlayer.setOnVideoSizeChangedListener(sizeListener);
			// Looping is applied here because the MediaPlayer is only reachable once it is
			// prepared.
			mediaPlayer.setLooping(looping);
			if (videoView != null)
				videoView.applyBounds();
		}
	};

	public boolean updateLayout() {
		if (container == null || videoView == null || bounds == null)
			return false;

		// The two corners are mapped as two points. For a matrix of scale 2 and translate (10,0),
		// the rect (5,5,55,30) maps to (20,10,120,60). placeVideo then sizes the view 101x51.
		float[] rectCoords = new float[] { bounds.left, bounds.top,
				bounds.right, bounds.bottom };

		Matrix displayMatrix = canvasHelper.getDisplayMatrix(false);
		if (displayMatrix == null)
			return false;

		displayMatrix.mapPoints(rectCoords); // rectCoords will be modified by
												// this call

		RectF mdfBounds = new RectF();
		mdfBounds.left = rectCoords[0];
		mdfBounds.top = rectCoords[1];
		mdfBounds.right = rectCoords[2];
		mdfBounds.bottom = rectCoords[3];

		videoView.setNormalBounds(mdfBounds);

		Rect r = new Rect();
		// When the container has no visible part, the alternate bounds fall back to the mapped
		// rectangle. Otherwise they are the container's visible area.
		if (!container.getLocalVisibleRect(r))
			videoView.setAlternateBounds(mdfBounds);
		else
			videoView.setAlternateBounds(new RectF(r));

		return videoView.applyBounds();
	}

	@Override
	public boolean dismiss() {
		// Restores the flags saved before the first video view, even when dismiss is called with
		// no view showing.
		canvasHelper.setDrawingEnabled(savedDrawingEnabled);
		canvasHelper.setZoomEnabled(savedZoomEnabled);
		return removeVideoView();
	}

	private boolean removeVideoView() {
		if (container != null && videoView != null) {
			videoView.stopPlayback();
			videoView.setVisibility(View.GONE);
			container.removeView(videoView);
			// Clearing the field makes hasVideoView false and lets the next local video capture
			// the flags again.
			videoView = null;
			return true;
		}
		return false;
	}

	@Override
	public boolean hasVideoView() {
		return (videoView == null) ? false : true;
	}

	@Override
	public boolean isPlaying() {
		if (videoView == null)
			return false;
		return videoView.isPlaying();
	}

	@Override
	public boolean play() {
		if (videoView == null)
			return false;
		// Returns true only when this call started playback. It returns false with no view or when
		// already playing, and pause mirrors this.
		if (!videoView.isPlaying()) {
			videoView.start();
			return true;
		}
		return false;
	}

	@Override
	public boolean pause() {
		if (videoView == null)
			return false;
		if (videoView.isPlaying()) {
			videoView.pause();
			return true;
		}
		return false;
	}

	public void openVideoUrl(String videoURL) {
		Uri uri = Uri.parse(videoURL);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(intent);
	}

	@Override
	public void setUserListener(SObjectVideoListener l) {
		userListener = l;
	}
	
	private final SObjectVideoListener videoObjectListener = new SObjectVideoListener() {
		// Plays the object unless the user listener declines it.
		@Override
		public boolean onVideoObjectPlay(SObjectVideo videoObject) {
			// With no user listener, every object is handled. The layout always gets true back,
			// whether or not playback happened.
			boolean bDoAction = (userListener == null)?true:userListener.onVideoObjectPlay(videoObject);
			if(bDoAction){
				handleVideoObject(videoObject);
			}			
			return true;
		}		
	};	
}
