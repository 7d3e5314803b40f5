// Stand-in for SwingRightInAnimationAdapter of sephiroth's HListView-Animations: wraps an adapter for a horizontal list
// and slides each item in from the right the first time it is shown.
package it.sephiroth.android.library.hlistviewanimations.swinginadapters.prepared;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sephiroth.hlistview.widget.AbsHListView;

public class SwingRightInAnimationAdapter extends BaseAdapter {

    private final BaseAdapter mAdapter;
    private AbsHListView mList;
    private int mLastAnimated = -1;

    public SwingRightInAnimationAdapter(BaseAdapter adapter) {
        mAdapter = adapter;
    }

    public void setAbsHListView(AbsHListView list) {
        mList = list;
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = mAdapter.getView(position, convertView, parent);
        // Each item starts its slide at once, while the library's animation adapter staggers items
        // that appear together by a short delay.
        if (position > mLastAnimated && mList != null) {
            mLastAnimated = position;
            v.setTranslationX(mList.getWidth());
            v.animate().translationX(0).setDuration(300).start();
        }
        return v;
    }
}
