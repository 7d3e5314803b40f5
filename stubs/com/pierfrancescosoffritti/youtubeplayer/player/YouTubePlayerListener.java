// Stand-in for Android-YouTube-Player's YouTubePlayerListener (see YouTubePlayerView); state 0 is the video's end.
package com.pierfrancescosoffritti.youtubeplayer.player;

public interface YouTubePlayerListener {
    void onReady();

    void onStateChange(int state);

    void onPlaybackQualityChange(int playbackQuality);

    void onPlaybackRateChange(String playbackRate);

    void onError(int error);

    void onApiChange();

    void onCurrentSecond(float second);

    void onVideoDuration(float duration);

    void onVideoId(String videoId);

    void onVideoTitle(String videoTitle);

    void onMessage(String message);
}
