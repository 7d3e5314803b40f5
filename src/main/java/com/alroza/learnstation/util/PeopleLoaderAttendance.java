/*
 * Pages a list of user names into a grid of attendance cards in a ToonViewer, fetching each user's
 * record once from the Firebase Users node. loadQuestions resets the shown cards and starts a
 * forced first batch, and the scroll listener requests more. Each background batch moves endIndex
 * forward by four and either reuses a cached User or reads it once through a value listener.
 * addNewItem posts each card to the main thread as an index into adaptiveList. Each card shows the
 * user's name, a picture looked up by profilePicOnDriveID and up to three mastery subjects. A tap
 * reads the card's printed number back to find the user and opens that user's Profile.
 */
package com.alroza.learnstation.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.alroza.flipplanet.util.AsyncJob;
import com.baasbox.android.BaasUser;
import com.alroza.flipplanet.ToonViewer;
import com.alroza.learnstation.Profile;
import com.alroza.soundwand.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class PeopleLoaderAttendance {


    /**
     * Compares names against cards shown, so names whose fetch is still pending count as not
     * loaded.
     */
    boolean loadedMoreItems = true;
    /**
     * True while a batch is handing out requests; the scroll listener and fetchQuestions(false)
     * skip new batches while it is set.
     */
    boolean streamLoading = false;
    int startIndex = 0;
    /**
     * Exclusive end of the last batch and so the start of the next one; it grows by four per batch
     * even after the list end is reached.
     */
    int endIndex = 0;

    ToonViewer myActivity;
    GridView lv;
    FrameManagerAdapter frameManagerAdapter;
    public Dicasso dicasso;
    BasePaths basePaths;
    ArrayList<String> userNameList;
    /**
     * Names in the order their cards were added; adapter item i shows adaptiveList.get(i).
     */
    ArrayList<String> adaptiveList;
    /**
     * Cache of fetched users kept across loadQuestions calls; a null value marks a fetch in
     * flight.
     */
    HashMap<String, User> userObjects;
    Context context;
    String myUserName;
    String selectedSubject;
    int twoDp;

    public PeopleLoaderAttendance(GridView listView, ToonViewer myActivity, Dicasso dicasso) {
        lv = listView;
        this.myActivity = myActivity;
        context = myActivity.context;

        basePaths = new BasePaths();
        userNameList = new ArrayList<>();
        adaptiveList = new ArrayList<>();
        userObjects = new HashMap<>();

        this.dicasso = dicasso;
        frameManagerAdapter = new FrameManagerAdapter(context, getItems());
        myUserName = getCurrentUser().getName();

        // The adapter is set directly, so new cards appear without an entry animation.
        lv.setAdapter(frameManagerAdapter);

        twoDp = (int) DpToPixel(2);

        setListeners();
    }

    public void loadQuestions(final ArrayList<String> userNames, final String subject) {
        userNameList = userNames;
        selectedSubject = subject;
        frameManagerAdapter.clear();
        frameManagerAdapter.notifyDataSetChanged();
        adaptiveList.clear();
        // Resetting endIndex makes the next batch start again at the first name of the new list.
        endIndex = 0;

        fetchQuestions(true);
    }

    public void setListeners() {

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                int widgetIndex = getWidgetIndex(view);
                // The card's printed number minus one is its index in adaptiveList.
                String userNameTemp = adaptiveList.get(widgetIndex);
                User u = userObjects.get(userNameTemp);
                // Taps on cards whose record has not arrived do nothing.
                if (u != null) {
                    Intent intent = new Intent(myActivity, Profile.class);
                    intent.putExtra("userName", u.name);
                    myActivity.startActivity(intent);
                }
            }
        });

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!streamLoading) {
                    // Requests a batch when the items left beyond the view are few; total 12,
                    // visible 6 and first 3 gives 6 <= 9.
                    if (totalItemCount - visibleItemCount <= (firstVisibleItem + visibleItemCount)) {
                        fetchQuestions(false);
                    }
                }
            }
        });
    }

    /**
     * Runs the batch on a background thread; mustFetchNow skips the streamLoading check.
     */
    public void fetchQuestions(boolean mustFetchNow) {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                if (mustFetchNow || !streamLoading)
                    loadToonsCustomInBg(selectedSubject);
            }
        });
    }

    /**
     * Synchronized so endIndex advances one batch at a time. Example: with endIndex 4 and 6 names,
     * startIndex 4 and endIndex 8 make the loop run for i = 4 and 5.
     */
    private synchronized void loadToonsCustomInBg(String subject) {
        streamLoading = true;
        startIndex = endIndex;
        endIndex = startIndex + 4;
        loadedMoreItems = userNameList.size() > adaptiveList.size();

        for (int i = startIndex; (i < endIndex) && (i < userNameList.size()); i++) {
            final String user = userNameList.get(i);
            if (!userObjects.containsKey(user)) {
                //Dont add object again
                userObjects.put(user, null);
                Firebase fireBase = basePaths.getNodePath(basePaths.Users);
                final Firebase fireBaseUser = fireBase.child(user);

                fireBaseUser.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        //only the first value is needed, stop listening
                        fireBaseUser.removeEventListener(this);

                        User u = dataSnapshot.getValue(User.class);
                        if (u != null) {
                            userObjects.put(user, u);
                            // Cards are added when responses arrive, so grid order follows
                            // response order.
                            addNewItem(user);
                        } else {
                            // No card is added for a name with no data at its path.
                            Log.d("Simple notice:", user + " is null");
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                    }
                });

            }else{
                //Item already exists, add it
                addNewItem(user);
            }
        }
        // Cleared once the listeners are attached, not when their data arrives.
        streamLoading = false;
    }

    /**
     * Main-thread append; the new adapter item is adaptiveList's last index, so the first card is
     * item 0.
     */
    public void addNewItem(final String questionID) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                adaptiveList.add(questionID);
                int index = adaptiveList.size() - 1;
                frameManagerAdapter.add(index);
                frameManagerAdapter.notifyDataSetChanged();
            }
        });
    }

    private ArrayList<Integer> getItems() {
        ArrayList<Integer> items = new ArrayList<Integer>();
        for (int i = 0; i < adaptiveList.size(); i++)
            items.add(i);
        return items;
    }

    /**
     * Parses the one-based number shown on the card; throws NumberFormatException if that text is
     * not a number.
     */
    public int getWidgetIndex(View widget) {
        TextView widgetIndexTV = (TextView) widget.findViewById(R.id.widget_index_textview);
        String widgetID = widgetIndexTV.getText().toString();
        return Integer.valueOf(widgetID) - 1;
    }

    public BaasUser getCurrentUser() {
        return BaasUser.current();
    }

    /**
     * Caches the card's child views in the view tag so recycled cards skip findViewById.
     */
    private class ViewHolder {
        TextView widgetIndexTV;
        TextView userName;
        ImageView profilePic;
        TextView subject1TV;
        TextView subject2TV;
        TextView subject3TV;
    }

    public class FrameManagerAdapter extends ArrayAdapter<Integer> {

        private LruCache<String, Bitmap> mMemoryCache;
        private final Context mContext;
        View view;
        ViewHolder viewHolder;

        public FrameManagerAdapter(final Context context, ArrayList<Integer> items) {
            super(items);
            mContext = context;

            // maxMemory bytes / 1024 gives kilobytes, and one twentieth of that is the cache
            // capacity.
            final int memClass = (int) ((Runtime.getRuntime().maxMemory()) / 1024) ;  //Memory in kiloBytes

            // Use 1/20th of the available memory for this memory cache.
            final int cacheSize = memClass / 20;

            // Entry sizes are in kilobytes to match the capacity's unit.
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.

                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        @Override
        public long getItemId(int position) {
            // An Integer's hash is its value, so each id equals its index into adaptiveList.
            return getItem(position).hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // view and viewHolder are shared fields that each call overwrites.
            view = convertView;

            if (convertView == null) {
                // inflate the layout
                view = LayoutInflater.from(mContext).inflate(R.layout.widget_response_attendance_person,
                        parent, false);

                // Caching the layout for faster processing
                viewHolder = new ViewHolder();

                viewHolder.widgetIndexTV = (TextView) view.findViewById(R.id.widget_index_textview);
                viewHolder.userName = (TextView) view.findViewById(R.id.user_name_textview);
                viewHolder.profilePic = (ImageView) view.findViewById(R.id.person_pic);
                viewHolder.subject1TV = (TextView) view.findViewById(R.id.mastery_subject_1);
                viewHolder.subject2TV = (TextView) view.findViewById(R.id.mastery_subject_2);
                viewHolder.subject3TV = (TextView) view.findViewById(R.id.mastery_subject_3);

                // Sizing happens only when a card is first inflated.
                adjustWidgetSize(view);

                view.setTag(viewHolder);

            } else {
                // recycle the already inflated view
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // update the item view
            //given its item (data as per position) and its viewHolder reference
            int id = getItem(position);

            // One-based number shown on the card, read back by getWidgetIndex.
            viewHolder.widgetIndexTV.setText((id + 1) + "");
            String user = adaptiveList.get(id);
            User userObj = userObjects.get(user);
            if (userObj != null) {
                viewHolder.userName.setText(userObj.name);
                // The picture is looked up by the user's profilePicOnDriveID.
                dicasso.setProfilePicOnto(userObj.profilePicOnDriveID, viewHolder.profilePic);

                // Raw list whose items are cast to String; ["Math"] gives subject1 " Math " and
                // leaves the other two empty.
                ArrayList masteries = userObj.mastery.masterySubjects;
                if(!masteries.isEmpty()){
                    viewHolder.subject1TV.setText(" "+(String)masteries.get(0)+ " ");

                    if(masteries.size()>1)
                    viewHolder.subject2TV.setText(" "+(String)masteries.get(1)+ " ");
                    else
                        viewHolder.subject2TV.setText("");

                    if(masteries.size()>2)
                    viewHolder.subject3TV.setText(" "+(String)masteries.get(2)+ " ");
                    else
                        viewHolder.subject3TV.setText("");

                }else{
                    // All three are cleared so a recycled card does not keep an earlier user's
                    // subjects.
                    viewHolder.subject1TV.setText("");
                    viewHolder.subject2TV.setText("");
                    viewHolder.subject3TV.setText("");
                }
            } else {
                // Record still pending; the name is blanked so a recycled card does not show the
                // previous user.
                viewHolder.userName.setText("");
            }
            return view;
        }
    }

    public void notifydataSetChangedOnUI() {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                frameManagerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * dp * densityDpi / 160; 2 dp at 480 dpi gives 6 px.
     */
    public float DpToPixel(float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;
        float pixel = dp * (densityDpi / 160f);
        return pixel;
    }

    public void adjustWidgetSize(View v) {
        // On 1080x1920 this gives 291 x 369 px, so about three or four cards fit across the
        // screen.
        int widgetWidth = (int) (myActivity.screenWidth / 3.7f);
        int widgetHeight = (int) (myActivity.screenHeight / 5.2f);
        v.setLayoutParams(new AbsListView.LayoutParams(widgetWidth, widgetHeight));
    }

    /**
     * Posted to the main thread so background code can show a long toast.
     */
    public void toast(final String text) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
