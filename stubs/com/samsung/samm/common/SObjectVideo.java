package com.samsung.samm.common;

import android.graphics.RectF;

// Stand-in for the S Pen SDK's SObjectVideo: a video object on the canvas (style 0 local file, 1 web URL, 100 custom).
public class SObjectVideo {
    private int style;
    private String videoPath;
    private String videoURL;
    private RectF rect;

    public int getStyle() {
        return style;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public RectF getRect() {
        return rect;
    }
}
