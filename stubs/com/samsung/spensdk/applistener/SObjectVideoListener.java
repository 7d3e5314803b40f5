package com.samsung.spensdk.applistener;

import com.samsung.samm.common.SObjectVideo;

// Stand-in for the S Pen SDK's SObjectVideoListener: asked before a video object on the canvas is played.
public interface SObjectVideoListener {
    boolean onVideoObjectPlay(SObjectVideo videoObject);
}
