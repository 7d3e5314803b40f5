// Stand-in for Android-YouTube-Player's YouTubePlayerView (a WebView playing YouTube, which needs the network): a
// blank view whose player reports ready when initialized and, some seconds after loadVideo, the video's end.
package com.pierfrancescosoffritti.youtubeplayer.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout {

    // how long a "video" plays before it ends
    static final long VIDEO_MILLIS = 3000;

    public class PlayerUIController {
        public void showFullscreenButton(boolean show) {
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<YouTubePlayerListener> listeners = new ArrayList<>();

    private final YouTubePlayer player = new YouTubePlayer() {
        @Override
        public void loadVideo(String videoId, float startSeconds) {
            // videoId and startSeconds are ignored and only state 0 is reported, with none of the
            // buffering or playing states the YouTube player gives.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                for (YouTubePlayerListener l : new ArrayList<>(listeners)) l.onStateChange(0);
            }, VIDEO_MILLIS);
        }

        @Override
        public void pause() {
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public boolean addListener(YouTubePlayerListener listener) {
            return listeners.add(listener);
        }
    };

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * handleNetworkEvents is ignored; the library uses it to recover the player when the network
     * returns.
     */
    public void initialize(final YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        handler.post(() -> {
            initListener.onInitSuccess(player);
            for (YouTubePlayerListener l : new ArrayList<>(listeners)) l.onReady();
        });
    }

    public PlayerUIController getPlayerUIController() {
        return new PlayerUIController();
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }
}
