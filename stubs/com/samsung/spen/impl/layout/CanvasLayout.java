package com.samsung.spen.impl.layout;

import android.content.Context;
import android.widget.RelativeLayout;

import com.samsung.spensdk.applistener.SObjectVideoListener;

// Stand-in for the S Pen SDK's CanvasLayout: the layout around the canvas; keeps the video-object listener.
public class CanvasLayout extends RelativeLayout {
    SObjectVideoListener videoObjectListener;

    public CanvasLayout(Context context) {
        super(context);
    }

    public void onSetOnSCanvasLayoutVideoObjectListener(SObjectVideoListener listener) {
        videoObjectListener = listener;
    }
}
