package com.samsung.spensdk.applistener;

// Stand-in for the S Pen SDK's SCanvasModeChangedListener (mode 10 = pen, 11 = eraser).
public interface SCanvasModeChangedListener {
    void onModeChanged(int mode);

    void onMovingModeEnabled(boolean enabled);

    void onColorPickerModeEnabled(boolean enabled);
}
