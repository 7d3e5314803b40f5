// Stand-in for rtoshiro's FullscreenVideoLayout, with the play, pause and full-screen listeners of the app's copy: a
// video player (a VideoView) that autoplays and loops when asked, toggles play/pause on a tap and fills its parent
// and the screen in full-screen mode.
package com.github.rtoshiro.view.video;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.IOException;

public class FullscreenVideoLayout extends FrameLayout {

    public interface OnPlayListener {
        void onPlay();
    }

    public interface OnPauseListener {
        void onPause();
    }

    public interface OnToggleFullScreenListener {
        void onToggle();
    }

    public boolean isFullscreen;
    private final VideoView mVideo;
    private Activity mActivity;
    private boolean mAutoplay, mLooping;
    private int mNormalWidth, mNormalHeight;
    private MediaPlayer.OnPreparedListener mOnPrepared;
    private OnPlayListener mOnPlay;
    private OnPauseListener mOnPause;
    private OnToggleFullScreenListener mOnToggle;

    public FullscreenVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVideo = new VideoView(context);
        addView(mVideo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(mLooping);
                if (mAutoplay) play();
                if (mOnPrepared != null) mOnPrepared.onPrepared(mp);
            }
        });
        // A tap toggles playback directly, where rtoshiro's layout instead shows its control bar
        // with play, seek and full-screen controls.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideo.isPlaying()) pause();
                else play();
            }
        });
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setShouldAutoplay(boolean autoplay) {
        mAutoplay = autoplay;
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
    }

    public void setVideoPath(String path) throws IOException {
        mVideo.setVideoPath(path);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPrepared = listener;
    }

    public void setOnPlayListener(OnPlayListener listener) {
        mOnPlay = listener;
    }

    public void setOnPauseListener(OnPauseListener listener) {
        mOnPause = listener;
    }

    public void setOnToggleListener(OnToggleFullScreenListener listener) {
        mOnToggle = listener;
    }

    private void play() {
        mVideo.start();
        if (mOnPlay != null) mOnPlay.onPlay();
    }

    public void pause() {
        mVideo.pause();
        if (mOnPause != null) mOnPause.onPause();
    }

    public void pauseIfPlaying() {
        if (mVideo.isPlaying()) pause();
    }

    public void stop() {
        mVideo.stopPlayback();
    }

    public void toggleFullScreen() {
        isFullscreen = !isFullscreen;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (isFullscreen) {
            mNormalWidth = lp.width;
            mNormalHeight = lp.height;
            lp.width = lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            lp.width = mNormalWidth;
            lp.height = mNormalHeight;
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setLayoutParams(lp);
        if (mOnToggle != null) mOnToggle.onToggle();
    }
}
