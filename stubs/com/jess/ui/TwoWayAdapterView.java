// Stand-in for TwoWayAdapterView of jess-anders' TwoWayGridView: the adapter view with its own click and long-click
// listener types. It reuses the horizontal strip of the HListView stand-in (com.sephiroth.hlistview.widget.AdapterView).
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;

public abstract class TwoWayAdapterView<T extends Adapter> extends com.sephiroth.hlistview.widget.AdapterView<T> {

    public interface OnItemClickListener {
        void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(TwoWayAdapterView<?> parent, View view, int position, long id);
    }

    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    public TwoWayAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // No click sound is played before the listener runs, unlike Android's AdapterView, whose
        // click handling the library follows.
        if (mOnItemClickListener == null) return false;
        mOnItemClickListener.onItemClick(this, view, position, id);
        return true;
    }

    @Override
    protected boolean performItemLongClick(View view, int position, long id) {
        return mOnItemLongClickListener != null && mOnItemLongClickListener.onItemLongClick(this, view, position, id);
    }
}
