// Stand-in for AbsHListView of sephiroth's HListView library (vendored under com.sephiroth.hlistview): the horizontal
// list base with its item LayoutParams and the scroll listener that the loaders use to fetch more items.
package com.sephiroth.hlistview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        /**
         * This stub never reports this state, because a drag stops where the finger lifts; the
         * library's list reports it while flinging after a fast release.
         */
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    private OnScrollListener mOnScrollListener;

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
        onItemsScrolled(getChildCount(), count());
    }

    @Override
    protected void onItemsScrolled(int visibleCount, int totalCount) {
        if (mOnScrollListener != null) mOnScrollListener.onScroll(this, getFirstVisiblePosition(), visibleCount, totalCount);
    }

    @Override
    protected void onScrollStateChanged(int state) {
        if (mOnScrollListener != null) mOnScrollListener.onScrollStateChanged(this, state);
    }
}
