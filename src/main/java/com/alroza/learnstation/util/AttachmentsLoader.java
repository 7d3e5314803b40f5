/*
 * Shows local image files as numbered tiles in a horizontal list and opens a tapped tile in an
 * enlarged view. imagePathList holds the file paths, and the adapter holds integer positions into
 * that list. Each tile shows its position plus one as a label and loads its file through dicasso's
 * Picasso. A tap parses that label back into a position to find the path. loadQuestions, clear and
 * addNewItem each change both lists together, so every adapter item stays a valid index into
 * imagePathList.
 */
package com.alroza.learnstation.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alroza.flipplanet.util.AsyncJob;
import com.baasbox.android.BaasUser;
import com.alroza.flipplanet.ToonViewer;
import com.alroza.soundwand.R;
import com.sephiroth.hlistview.widget.AbsHListView;
import com.sephiroth.hlistview.widget.AdapterView;
import com.sephiroth.hlistview.widget.HListView;

import it.sephiroth.android.library.hlistviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;

import java.io.File;
import java.util.ArrayList;

public class AttachmentsLoader {
    ToonViewer myActivity;
    Context context;
    HListView lv;
    FrameManagerAdapter frameManagerAdapter;
    ArrayList<String> imagePathList;
    public Dicasso dicasso;

    public AttachmentsLoader(HListView lv, ToonViewer myActivity, Dicasso dicasso) {
        this.lv = lv;
        this.myActivity = myActivity;
        context = myActivity.context;
        imagePathList = new ArrayList<>();
        this.dicasso = dicasso;

        // imagePathList is still empty at this point, so the adapter starts with no items.
        frameManagerAdapter = new FrameManagerAdapter(getItems());
        SwingRightInAnimationAdapter swingLeftInAnimationAdapter = new SwingRightInAnimationAdapter(frameManagerAdapter);
        swingLeftInAnimationAdapter.setAbsHListView(lv);

        lv.setAdapter(swingLeftInAnimationAdapter);

        twoDp = (int) DpToPixel(2);

        setListeners();
    }

    /**
     * Replaces all tiles. The given list is cloned, so later changes to the caller's list do not
     * reach this loader.
     */
    public void loadQuestions(ArrayList<String> photoPaths) {
        frameManagerAdapter.clear();
        frameManagerAdapter.notifyDataSetChanged();

        imagePathList.clear();
        imagePathList = (ArrayList<String>) photoPaths.clone();
        // getItems now numbers the new list. For example, three paths give items 0, 1 and 2,
        // labelled 1, 2 and 3.
        frameManagerAdapter.addAll(getItems());
    }

    public void setListeners() {
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View wholeComment = view;
                // The tapped path is found from the tile's label through getWidgetIndex, not from
                // the position argument.
                int widgetIndex = getWidgetIndex(wholeComment);

                String imagePath = AttachmentsLoader.this.imagePathList.get(widgetIndex);
                myActivity.showEnlargeDialogLocalImage(imagePath);
            }
        });
    }

    public void clear() {
        frameManagerAdapter.clear();
        frameManagerAdapter.notifyDataSetChanged();
        imagePathList.clear();
    }


    /**
     * Runs on the main thread so it can be called from a background thread. The new item is size
     * minus 1 after the append: with two paths already present, the new path gets index 2 and
     * label "3".
     */
    public void addNewItem(final String framePath) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                imagePathList.add(framePath);
                int index = imagePathList.size() - 1;
                frameManagerAdapter.add(index);
                frameManagerAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Builds the indices 0 to size minus 1 from the current path list.
     */
    private ArrayList<Integer> getItems() {
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < imagePathList.size(); i++)
            list.add(i);
        return list;
    }


    public class FrameManagerAdapter extends com.nhaarman.listviewanimations.ArrayAdapter<Integer> {
        ViewHolder viewHolder;
        View view;

        public FrameManagerAdapter(ArrayList<Integer> items) {
            super(items);
        }

        @Override
        public long getItemId(int position) {
            // An Integer's hashCode is its own value, so each item's id is its index into
            // imagePathList. That keeps ids stable, as hasStableIds declares.
            Integer i = getItem(position);
            return i.hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Integer index;
            view = convertView;

            // A view is inflated and sized only when none is recycled. A recycled view brings back
            // its holder through its tag.
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.attachment_widget, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.widgetIndexTV = (TextView) view.findViewById(R.id.widget_index_textview);
                viewHolder.framePreview = (ImageView) view.findViewById(R.id.frame_display);

                adjustWidgetSize(view);
                view.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


                // New and recycled views are both rebound here, so a recycled tile never keeps the
                // old label or image.
                index = getItem(position);
                viewHolder.widgetIndexTV.setText(index + 1 + "");
                File f = new File(imagePathList.get(index));
                dicasso.picasso.load(f).into(viewHolder.framePreview);

            return view;
        }


        private class ViewHolder {
            TextView widgetIndexTV;
            ImageView framePreview;
        }
    }


    /**
     * Reverses the label set in getView: the label "3" gives index 2.
     */
    public int getWidgetIndex(View view) {

        int widgetIndex = Integer.valueOf( ( (  (TextView)view.findViewById(R.id.widget_index_textview) ).getText().toString() ) ) - 1;
        return widgetIndex;
    }

    public BaasUser getCurrentUser() {
        return BaasUser.current();
    }


    /**
     * Posts the refresh to the main thread so that background callers can use it.
     */
    public void notifydataSetChangedOnUI() {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                frameManagerAdapter.notifyDataSetChanged();
            }
        });
    }



    /**
     * Scales by densityDpi / 160. For example, 2 dp at 320 dpi gives 4 px.
     */
    public float DpToPixel(float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    int twoDp;
    /**
     * Each tile is one sixth of the list's width and nine tenths of its height. A 600 by 200 list
     * gives 100 by 180 tiles.
     */
    public void adjustWidgetSize(View view) {
        int width = (int) (lv.getWidth() / 6f);
        int height = (int) (lv.getHeight() - (lv.getHeight() / 10f));
        view.setLayoutParams(new AbsHListView.LayoutParams( width, height));
    }


    /**
     * Posted to the main thread so that it works from any thread.
     */
    public void toast(final String thetext) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(context, thetext, Toast.LENGTH_LONG).show();
            }
        });
    }
}
