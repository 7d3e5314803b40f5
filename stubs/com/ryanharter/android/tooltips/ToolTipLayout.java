// Stand-in for ToolTipLayout of Ryan Harter's android-tooltips: a layer over the screen that shows tooltips next to
// their anchors.
package com.ryanharter.android.tooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class ToolTipLayout extends FrameLayout {

    public ToolTipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addTooltip(final ToolTip tip) {
        final FrameLayout box = new FrameLayout(getContext());
        box.setBackgroundColor(tip.color);
        box.addView(tip.contentView);
        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        post(new Runnable() {
            @Override
            public void run() {
                int[] me = new int[2], at = new int[2];
                getLocationInWindow(me);
                tip.anchor.getLocationInWindow(at);
                // In this stub pointerSize only sets the gap to the anchor and no pointer is
                // drawn, unlike the library's tooltip, which points at its anchor.
                float x = at[0] - me[0], y = at[1] - me[1], p = tip.pointerSize;
                float w = box.getWidth(), h = box.getHeight(), aw = tip.anchor.getWidth(), ah = tip.anchor.getHeight();
                switch (tip.gravity) {
                    case Gravity.BOTTOM: box.setX(x + (aw - w) / 2); box.setY(y + ah + p); break;
                    case Gravity.LEFT: box.setX(x - w - p); box.setY(y + (ah - h) / 2); break;
                    case Gravity.RIGHT: box.setX(x + aw + p); box.setY(y + (ah - h) / 2); break;
                    default: box.setX(x + (aw - w) / 2); box.setY(y - h - p);
                }
            }
        });
    }
}
