// Stand-in for ColorPickerSwatch of AOSP's colour picker (frameworks/opt/colorpicker): one round colour to pick, ringed
// when it is the current colour.
package com.android.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class ColorPickerSwatch extends View implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int mColor;
    private final boolean mChecked;
    private final OnColorSelectedListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        mColor = color;
        mChecked = checked;
        mListener = listener;
        setOnClickListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) * 0.8f;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        canvas.drawCircle(cx, cy, r, mPaint);
        if (!mChecked) return;
        // A white ring marks the current colour here; AOSP's swatch shows a check-mark image
        // instead.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(r / 6);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r * 0.6f, mPaint);
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) mListener.onColorSelected(mColor);
    }
}
