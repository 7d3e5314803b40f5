package com.samsung.spen.impl.canvas;

import android.graphics.Matrix;

// Stand-in for the S Pen SDK's CanvasHelper: the canvas's drawing/zoom switches and its display matrix.
public class CanvasHelper {
    private boolean drawingEnabled = true;
    private boolean zoomEnabled = true;

    public boolean isDrawingEnabled() {
        return drawingEnabled;
    }

    public void setDrawingEnabled(boolean enabled) {
        drawingEnabled = enabled;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public Matrix getDisplayMatrix(boolean inverse) {
        return new Matrix(); // the stand-in canvas neither zooms nor scrolls
    }
}
