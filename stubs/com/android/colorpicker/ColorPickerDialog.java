// Stand-in for ColorPickerDialog of AOSP's colour picker (frameworks/opt/colorpicker), with the pen width slider and
// OnWidthSelectedListener that the app's copy added: a grid of colour swatches and a width bar.
package com.android.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

    public interface OnWidthSelectedListener {
        void onWidthSelected(int width);
    }

    private int mTitleResId, mSelectedColor, mColumns, mSize;
    private int[] mColors;
    private ColorPickerSwatch.OnColorSelectedListener mListener;
    private OnWidthSelectedListener mWidthListener;

    /** size: 1 large swatches, 2 small ones. */
    public void initialize(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        // Kept only in fields here. AOSP's ColorPickerDialog puts these values in the fragment's
        // arguments and saved instance state, so there they survive recreation and here they do
        // not.
        mTitleResId = titleResId;
        mColors = colors;
        mSelectedColor = selectedColor;
        mColumns = columns;
        mSize = size;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        mListener = listener;
    }

    public void setOnWidthSelectedListener(OnWidthSelectedListener listener) {
        mWidthListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity a = getActivity();
        int side = (int) (a.getResources().getDisplayMetrics().density * (mSize == 1 ? 64 : 48));
        GridLayout grid = new GridLayout(a);
        grid.setColumnCount(mColumns);
        for (int c : mColors) grid.addView(new ColorPickerSwatch(a, c, c == mSelectedColor, this), new ViewGroup.LayoutParams(side, side));
        SeekBar width = new SeekBar(a);
        width.setMax(200);
        width.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mWidthListener != null) mWidthListener.onWidthSelected(Math.max(1, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid);
        root.addView(width);
        return new AlertDialog.Builder(a).setTitle(mTitleResId).setView(root).create();
    }

    @Override
    public void onColorSelected(int color) {
        if (mListener != null) mListener.onColorSelected(color);
        dismiss();
    }
}
