package com.alroza.flipplanet.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

// A VideoView that remembers the path it plays (ToonListViewManager compares it before loading another video).
public class FlowVideoView extends VideoView {

    public String videoPath = "";

    public FlowVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVideoPath(String path) {
        // The path is recorded before playback starts, so videoPath always holds the last path
        // passed here.
        videoPath = path;
        super.setVideoPath(path);
    }
}
