// Stand-in for the AdapterView of sephiroth's HListView library (vendored by the app under com.sephiroth.hlistview):
// shows its adapter's views side by side in a strip that scrolls sideways, keeps only the visible ones as children
// (as a ListView does), follows the adapter's changes and reports item clicks and long-clicks.
package com.sephiroth.hlistview.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;

import java.util.ArrayList;

public abstract class AdapterView<T extends Adapter> extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id);
    }

    protected final ArrayList<View> mHeaders = new ArrayList<>(), mFooters = new ArrayList<>();
    private final ArrayList<View> mViews = new ArrayList<>();
    private T mAdapter;
    private int[] mLefts = new int[0];
    private int mFirst, mContentWidth, mPendingSelection = -1;
    private final int mTouchSlop;
    private float mDownX, mLastX;
    private boolean mDragging, mLongPressed;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            int i = indexAt(mDownX);
            mLongPressed = i >= 0 && performItemLongClick(item(i), i, idAt(i));
        }
    };

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(T adapter) {
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(mObserver);
        mViews.clear();
        rebuild();
    }

    public T getAdapter() {
        return mAdapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    public boolean performItemClick(View view, int position, long id) {
        if (mOnItemClickListener == null) return false;
        playSoundEffect(SoundEffectConstants.CLICK);
        mOnItemClickListener.onItemClick(this, view, position, id);
        return true;
    }

    protected boolean performItemLongClick(View view, int position, long id) {
        return mOnItemLongClickListener != null && mOnItemLongClickListener.onItemLongClick(this, view, position, id);
    }

    public int getFirstVisiblePosition() {
        return mFirst;
    }

    public int getLastVisiblePosition() {
        return mFirst + getChildCount() - 1;
    }

    public void setSelection(int position) {
        mPendingSelection = position;
        requestLayout();
    }

    /** Called after the visible items changed or moved; and with the new state when the user starts or stops dragging. */
    protected void onItemsScrolled(int visibleCount, int totalCount) {
    }

    protected void onScrollStateChanged(int state) {
    }

    /**
     * Asks the adapter for a view of every position at once and keeps them all, unlike the
     * library's list, which builds only the visible items and recycles them while scrolling. Here
     * a view goes back as convertView only to the same position, and only when the adapter has a
     * single view type.
     */
    private void rebuild() {
        int n = mAdapter == null ? 0 : mAdapter.getCount();
        boolean reuse = n > 0 && mAdapter.getViewTypeCount() == 1;
        ArrayList<View> views = new ArrayList<>();
        for (int i = 0; i < n; i++)
            views.add(mAdapter.getView(i, reuse && i < mViews.size() ? mViews.get(i) : null, this));
        mViews.clear();
        mViews.addAll(views);
        requestLayout();
        invalidate();
    }

    protected int count() {
        return mHeaders.size() + mViews.size() + mFooters.size();
    }

    private View item(int i) {
        int h = mHeaders.size(), n = mViews.size();
        return i < h ? mHeaders.get(i) : i < h + n ? mViews.get(i - h) : mFooters.get(i - h - n);
    }

    private long idAt(int i) {
        int a = i - mHeaders.size();
        return a >= 0 && a < mViews.size() ? mAdapter.getItemId(a) : -1;
    }

    private int indexAt(float x) {
        int cx = (int) x + getScrollX();
        for (int i = 0; i + 1 < mLefts.length; i++)
            if (cx >= mLefts[i] && cx < mLefts[i + 1]) return i;
        return -1;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int n = count(), x = getPaddingLeft(), maxH = 0;
        int[] lefts = new int[n + 1];
        for (int i = 0; i < n; i++) {
            View v = item(i);
            LayoutParams lp = v.getLayoutParams() != null ? v.getLayoutParams() : generateDefaultLayoutParams();
            v.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
            lefts[i] = x;
            x += v.getMeasuredWidth();
            maxH = Math.max(maxH, v.getMeasuredHeight());
        }
        lefts[n] = x;
        mLefts = lefts;
        mContentWidth = x + getPaddingRight();
        setMeasuredDimension(resolveSize(mContentWidth, widthMeasureSpec),
                resolveSize(maxH + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        sync();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        sync();
    }

    private void scrollToX(int x) {
        scrollTo(Math.max(0, Math.min(x, mContentWidth - getWidth())), 0);
    }

    // attaches the items that intersect the visible part of the strip and lays them out
    private void sync() {
        int n = count();
        if (mLefts.length != n + 1 || getWidth() == 0) return;
        int sx = getScrollX();
        if (mPendingSelection >= 0 && n > 0) {
            int target = mLefts[Math.min(mPendingSelection, n - 1)];
            mPendingSelection = -1;
            scrollToX(target);
            if (getScrollX() != sx) return;
        }
        if (sx > Math.max(0, mContentWidth - getWidth())) {
            scrollToX(sx);
            return;
        }
        int first = 0;
        while (first < n && mLefts[first + 1] <= sx) first++;
        int last = first;
        while (last < n && mLefts[last] < sx + getWidth()) last++;
        boolean same = getChildCount() == last - first;
        for (int i = first; same && i < last; i++) same = getChildAt(i - first) == item(i);
        if (!same) {
            removeAllViewsInLayout();
            for (int i = first; i < last; i++) {
                View v = item(i);
                addViewInLayout(v, -1, v.getLayoutParams() != null ? v.getLayoutParams() : generateDefaultLayoutParams(), true);
            }
        }
        mFirst = first;
        for (int i = first; i < last; i++) {
            View v = item(i);
            v.layout(mLefts[i], getPaddingTop(), mLefts[i] + v.getMeasuredWidth(), getPaddingTop() + v.getMeasuredHeight());
        }
        onItemsScrolled(last - first, n);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = mLastX = e.getX();
            mDragging = false;
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !mDragging && Math.abs(e.getX() - mDownX) > mTouchSlop) {
            mLastX = e.getX();
            startDrag();
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDragging = mLongPressed = false;
                postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) startDrag();
                // The strip moves only while the finger drags and stops on release, unlike the
                // library's list, which keeps flinging after a fast swipe.
                if (mDragging) scrollToX(getScrollX() + (int) (mLastX - x));
                mLastX = x;
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(mLongPress);
                int i = indexAt(x);
                if (!mDragging && !mLongPressed && i >= 0) performItemClick(item(i), i, idAt(i));
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mLongPress);
                endDrag();
                break;
        }
        return true;
    }

    private void startDrag() {
        mDragging = true;
        removeCallbacks(mLongPress);
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        onScrollStateChanged(1);
    }

    private void endDrag() {
        if (!mDragging) return;
        mDragging = false;
        onScrollStateChanged(0);
    }
}
