// Stand-in for Android-YouTube-Player's AbstractYouTubePlayerListener: a YouTubePlayerListener doing nothing.
package com.pierfrancescosoffritti.youtubeplayer.player;

public abstract class AbstractYouTubePlayerListener implements YouTubePlayerListener {
    @Override public void onReady() {}
    @Override public void onStateChange(int state) {}
    @Override public void onPlaybackQualityChange(int playbackQuality) {}
    @Override public void onPlaybackRateChange(String playbackRate) {}
    @Override public void onError(int error) {}
    @Override public void onApiChange() {}
    @Override public void onCurrentSecond(float second) {}
    @Override public void onVideoDuration(float duration) {}
    @Override public void onVideoId(String videoId) {}
    @Override public void onVideoTitle(String videoTitle) {}
    @Override public void onMessage(String message) {}
}
