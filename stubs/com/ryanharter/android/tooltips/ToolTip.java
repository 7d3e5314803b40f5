// Stand-in for ToolTip of Ryan Harter's android-tooltips: what a ToolTipLayout shows (a content view in a coloured
// box) and where (next to an anchor view, on the side given by a Gravity, a pointer's size away).
package com.ryanharter.android.tooltips;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

public class ToolTip {

    final Context context;
    View anchor, contentView;
    int gravity = Gravity.TOP, color, pointerSize;

    private ToolTip(Context context) {
        this.context = context;
    }

    public static class Builder {
        private final ToolTip mTip;

        public Builder(Context context) {
            mTip = new ToolTip(context);
        }

        public Builder anchor(View anchor) {
            mTip.anchor = anchor;
            return this;
        }

        public Builder gravity(int gravity) {
            mTip.gravity = gravity;
            return this;
        }

        public Builder color(int color) {
            mTip.color = color;
            return this;
        }

        public Builder pointerSize(int size) {
            mTip.pointerSize = size;
            return this;
        }

        public Builder contentView(View view) {
            mTip.contentView = view;
            return this;
        }

        public ToolTip build() {
            return mTip;
        }
    }
}
