package com.samsung.spensdk.applistener;

// Stand-in for the S Pen SDK's SCanvasInitializeListener: called once the canvas has its drawing surface.
public interface SCanvasInitializeListener {
    void onInitialized();
}
