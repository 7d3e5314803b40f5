package com.samsung.sdraw;

// Stand-in for the S Pen SDK's internal StrokeInfo: a stroke's settings (only the width is used).
public class StrokeInfo {
    private float strokeWidth;

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
