package com.alroza.flipplanet;

import android.graphics.Bitmap;

public class Editor {

    // scales the image, keeping its ratio, so that its longer side fits the canvas rect
    public static Bitmap resizeImageToFitCanvasRect(Bitmap image, int boundsWidth, int boundsHeight) {
        // Images at least as wide as tall scale to boundsWidth, others to boundsHeight. For
        // example, 400x200 into width 800 gives scale 2 and a result of 800x400.
        float scale = image.getWidth() >= image.getHeight()
                ? (float) boundsWidth / image.getWidth() : (float) boundsHeight / image.getHeight();
        return Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale),
                Math.round(image.getHeight() * scale), false);
    }
}
