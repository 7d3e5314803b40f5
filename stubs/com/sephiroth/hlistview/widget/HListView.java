// Stand-in for HListView of sephiroth's HListView library (vendored under com.sephiroth.hlistview): a horizontal list
// with header and footer views (the list itself is in AdapterView).
package com.sephiroth.hlistview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class HListView extends AbsHListView {

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View v) {
        mHeaders.add(v);
        requestLayout();
    }

    public void addFooterView(View v) {
        mFooters.add(v);
        requestLayout();
    }

    public int getHeaderViewsCount() {
        return mHeaders.size();
    }
}
