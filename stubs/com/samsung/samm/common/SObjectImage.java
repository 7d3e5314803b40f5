package com.samsung.samm.common;

import android.graphics.Bitmap;
import android.graphics.RectF;

// Stand-in for the S Pen SDK's SObjectImage: an image placed on the canvas at a rectangle.
public class SObjectImage {
    private final int quality;
    private RectF rect;
    private Bitmap bitmap;

    public SObjectImage(int quality) {
        this.quality = quality;
    }

    public void setRect(RectF rect) {
        this.rect = rect;
    }

    public RectF getRect() {
        return rect;
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getImageBitmap() {
        return bitmap;
    }
}
