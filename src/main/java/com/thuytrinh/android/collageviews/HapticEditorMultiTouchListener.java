// The app's HapticEditorMultiTouchListener, a variant of thuytrinh's android-collage-views
// MultiTouchListener: drags the haptic effect icon of the HapticEditor; dropped on a frame of the frame browser, it
// gives that frame the selected effect and saves; then the icon goes back to its pad.
package com.thuytrinh.android.collageviews;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;

import com.alroza.flipplanet.HapticEditor;
import com.alroza.soundwand.R;

import java.util.ArrayList;

public class HapticEditorMultiTouchListener implements View.OnTouchListener {

    public boolean isScaleEnabled, isRotateEnabled;
    private final HapticEditor mEditor;
    private final ArrayList<View> mWidgets = new ArrayList<>();
    private float mDownX, mDownY, mStartX, mStartY;

    public HapticEditorMultiTouchListener(HapticEditor editor) {
        mEditor = editor;
    }

    // the frame widgets now shown by the frame browser
    public void getWidgets() {
        mWidgets.clear();
        for (int i = 0; i < mEditor.frameBrowserLv.getChildCount(); i++) mWidgets.add(mEditor.frameBrowserLv.getChildAt(i));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the icon moves under the finger, which
                // would shift view-relative x and y as the drag goes on.
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mStartX = v.getTranslationX();
                mStartY = v.getTranslationY();
                // The frame views are captured at touch-down; a frame scrolled into view during
                // the drag is not a drop target.
                getWidgets();
                break;
            case MotionEvent.ACTION_MOVE:
                v.setTranslationX(mStartX + event.getRawX() - mDownX);
                v.setTranslationY(mStartY + event.getRawY() - mDownY);
                break;
            case MotionEvent.ACTION_UP:
                int[] at = new int[2];
                for (View w : mWidgets) {
                    w.getLocationOnScreen(at);
                    // The bounds are half-open, so a point on an edge shared by two frames hits
                    // only one of them, and the first hit wins.
                    if (event.getRawX() >= at[0] && event.getRawX() < at[0] + w.getWidth()
                            && event.getRawY() >= at[1] && event.getRawY() < at[1] + w.getHeight()) {
                        // The frame label counts from 1 and the lists count from 0, so a drop on
                        // label "3" sets frame 2.
                        applyEffect(HapticEditor.getWidgetIndex(w, R.id.widget_index_textview) - 1);
                        break;
                    }
                }
                // The icon goes back to its pad whether or not it was dropped on a frame.
                v.animate().translationX(mEditor.effectPadPoint.x).translationY(mEditor.effectPadPoint.y).setDuration(200).start();
                break;
        }
        // Every event is consumed, so the move and up events keep coming to this view.
        return true;
    }

    /**
     * The four lists are parallel, one entry per frame. All four are set for the same frame, then
     * saved, then the adapter redraws the frames.
     */
    private void applyEffect(int frame) {
        HapticEditor e = mEditor;
        e.h.hapticInts.set(frame, e.selectedEffectInt);
        e.h.effectNames.set(frame, e.effectNamesList.get(e.selectedEffectIndex));
        e.h.effectColors.set(frame, Color.parseColor(HapticEditor.effectColorsDark[e.selectedTabIndex]));
        e.h.resIDs.set(frame, e.selectedTabIndex);
        e.saveHapticData();
        ((BaseAdapter) e.frameBrowserLv.getAdapter()).notifyDataSetChanged();
    }
}
