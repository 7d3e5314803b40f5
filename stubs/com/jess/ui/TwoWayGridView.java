// Stand-in for TwoWayGridView of jess-anders' TwoWayGridView, in its horizontal mode: one row of the adapter's items
// that scrolls sideways.
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;

public class TwoWayGridView extends TwoWayAbsListView {

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
