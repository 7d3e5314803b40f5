/*
 * Shows a question's replies in a vertical list that animates in from the bottom, oldest first,
 * and opens a reply's full text when its row is tapped. The constructor sorts the passed list in
 * place and builds the adapter from its indexes. Adapter items are positions in replies, and each
 * row stores its position plus one so that the click handler can find the reply again.
 * addNewResponseItem appends to the end on the main thread without sorting again.
 */
package com.alroza.learnstation.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alroza.flipplanet.ToonViewer;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.learnstation.util.Question.Response.Reply;
import com.alroza.soundwand.R;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RepliesLoader {
    ListView lv;
    ArrayList<Reply> replies;
    ToonViewer myActivity;
    Context context;
    Dicasso dicasso;
    final FrameManagerAdapter frameManagerAdapter;

    public RepliesLoader(ListView lv,ArrayList<Reply> replies, ToonViewer myActivity) {
        this.lv = lv;
        this.replies = replies;
        this.myActivity = myActivity;
        this.context = myActivity.context;
        this.dicasso = myActivity.dicasso;
        // Sorts the caller's list in place, ascending by timeStamp, so adapter positions match the
        // order shown.
        Collections.sort(replies, new Comparator<Reply>() {
            @Override
            public int compare(Reply lhs, Reply rhs) {
                return lhs.timeStamp - rhs.timeStamp;
            }
        });
        this.frameManagerAdapter = new FrameManagerAdapter(getItems(replies));
        SwingBottomInAnimationAdapter swingRightInAnimationAdapter = new SwingBottomInAnimationAdapter(frameManagerAdapter);
        swingRightInAnimationAdapter.setAbsListView(lv);
        lv.setAdapter(swingRightInAnimationAdapter);
        setListeners();
    }

    /**
     * The row's stored index, not the click position, selects which reply's text is shown.
     */
    public void setListeners() {
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int finalIndex = getWidgetIndex(view);
                myActivity.showFullTextDialog(replies.get(finalIndex));
            }
        });
    }

    /**
     * Turns the one-based number written by getView back into a zero-based index into replies.
     */
    public int getWidgetIndex(View view) {
        TextView widgerIndexTV = (TextView) view.findViewById(R.id.widget_index_textview);
        String finalIndex = widgerIndexTV.getText().toString();
        return Integer.valueOf(finalIndex) - 1;
    }

    /**
     * Returns the positions 0 to size-1 of the sorted replies.
     */
    private ArrayList<Integer> getItems(ArrayList<Reply> responses) {
        final ArrayList<Integer> localList = new ArrayList<>();
        for (int index = 0; index < responses.size(); index++) {
            localList.add(index);
        }
        return localList;
    }

    /**
     * The new reply goes to the end whatever its timeStamp. Its index is size - 1, which the
     * adapter then displays.
     */
    public void addNewResponseItem(final Reply reply) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                replies.add(reply);
                int nextIndex = replies.size() - 1;
                frameManagerAdapter.add(nextIndex);
                frameManagerAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Row height is screenHeight × 100 dp / 1280 dp. The density factor cancels, so a 1920 px
     * screen gives 150 px rows.
     */
    public void adjustWidgetSizeTitle(View view) {
        float defaultHeight = myActivity.DpToPixel(100);
        float actualHeightDefineds = myActivity.DpToPixel(1280);
        float factor = (myActivity.screenHeight * defaultHeight) / actualHeightDefineds;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) factor);
        view.setLayoutParams(params);
    }

    public class FrameManagerAdapter extends ArrayAdapter<Integer> {

        View view;
        ViewHolder viewHolder;


        public boolean hasStableIds() {
            return true;
        }


        public FrameManagerAdapter(ArrayList<Integer> objects) {
            super(objects);
        }

        @Override
        public long getItemId(int position) {
            // Integer.hashCode is the int value, so each row ID is the reply's index.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int i, View convertView, final ViewGroup parent) {

            view = convertView;
            if (view == null) {

                view = LayoutInflater.from(context).inflate(R.layout.reply_widget, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.widgetIndexTV = (TextView) view.findViewById(R.id.widget_index_textview);

                viewHolder.replyTV = (TextView) view.findViewById(R.id.reply_text_tv);


                adjustWidgetSizeTitle(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            int finalIndex = getItem(i);
            // One-based display index that getWidgetIndex reads back; index 0 shows "1".
            viewHolder.widgetIndexTV.setText(finalIndex + 1 + "");
            Reply reply = replies.get(finalIndex);
            viewHolder.replyTV.setText(reply.replyText);
            return view;
        }

        private class ViewHolder {
            TextView widgetIndexTV;
            TextView replyTV;
            ImageView framePr;

        }
    }
}
