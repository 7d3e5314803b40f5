package com.samsung.spen.lib.gesture;

import android.graphics.Bitmap;

// Stand-in for the S Pen SDK's SPenGestureInfo: one recognised or registered gesture.
public class SPenGestureInfo {
    public int mIndex;
    public int mScore;
    public String mName;
    public Bitmap mImage;
}
