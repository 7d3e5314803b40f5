/*
 * Shows a horizontal, animated list of question cards whose data is read once per ID from the
 * Firebase "QuestionObjects" node and cached in questionObjects. loadQuestions sets the ID list,
 * and a background pass then fetches uncached IDs and queues cached ones. Each loaded ID goes
 * through addNewItem on the main thread, which appends it to adaptiveList and adds its position to
 * the adapter. Adapter items are integer indexes into adaptiveList. Each card writes its index
 * plus one into a hidden text view, and the click handlers read that number back to find the
 * question.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.TinyDB;
import com.baasbox.android.BaasUser;
import com.alroza.flipplanet.ToonViewer;
import com.alroza.flipplanet.util.ToonProjectDownloader;
import com.alroza.learnstation.Profile;
import com.alroza.soundwand.R;
import com.alroza.soundwand.ToonManager;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.sephiroth.hlistview.widget.AbsHListView;
import com.sephiroth.hlistview.widget.AdapterView;
import com.sephiroth.hlistview.widget.HListView;

import it.sephiroth.android.library.hlistviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class QuestionsLoaderB{
    /**
     * Loads cover images and icons into the card image views.
     */
    public Dicasso dicasso;

    HListView lv;
    Profile myActivity;
    Context context;
    BasePaths basePaths;
    /**
     * streamLoading is checked by the scroll listener so that no new fetch starts while a load
     * pass is running.
     */
    boolean loadedMoreItems = true, streamLoading = false;
    int twoDp;
    /**
     * questionList is the requested order of IDs. adaptiveList holds IDs in the order their data
     * arrived, and that order can differ from questionList when Firebase replies come back out of
     * order.
     */
    ArrayList<String> questionList, adaptiveList;
    /**
     * A key mapped to null means a fetch is pending or the question came back missing. It is not
     * fetched again.
     */
    HashMap<String,Question> questionObjects;
    int startIndex=0, endIndex = 0;
    String selectedSubject;
    Set<String> localToonIds, onCloudToonDocIds;
    String myUserName;
    FrameManagerAdapter frameManagerAdapter;





    /**
     * Each item is a position in adaptiveList, not the question itself, so getView looks the
     * question up through that list.
     */
    public class FrameManagerAdapter extends ArrayAdapter<Integer> {

        private final Context mContext;
        private LruCache<String,Bitmap> mMemoryCache;
        View view;
        ViewHolder viewHolder;

        public FrameManagerAdapter(Context context,ArrayList<Integer> objects) {
            super(objects);
            mContext = context;
            // The heap limit in KB divided by 20: a 256 MB limit gives 262144 KB and a cache of
            // 13107 KB. sizeOf also counts in KB, so the units match.
            int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            int cacheSize = maxMemory/20;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize){
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount() / 1024;
                }
            };
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }


        /**
         * Integer.hashCode is the int value itself, so the row ID equals the adaptiveList index
         * and stays the same when rows are recycled.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }



        @Override
        public View getView(int i, View convertView, final ViewGroup parent) {

            view = convertView;

            // New rows are inflated, sized and tagged with a holder. Recycled rows reuse the
            // holder stored in their tag.
            if (view == null) {

                view = LayoutInflater.from(mContext).inflate(R.layout.question_widget_personal, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.widgetIndexTV = (TextView) view.findViewById(R.id.widget_index_textview);
                viewHolder.questionIndexTV = (TextView) view.findViewById(R.id.question_index_textview);
                viewHolder.questionTextTV = (TextView) view.findViewById(R.id.question_text);
                viewHolder.notificationCountTV = (TextView) view.findViewById(R.id.notification_count);
                viewHolder.framePreview = (ImageView) view.findViewById(R.id.question_pic);
                viewHolder.answeredIndicator = (ImageView) view.findViewById(R.id.notification_tv);
                viewHolder.teachNowBtn = (ImageView) view.findViewById(R.id.teach_now);
                viewHolder.countHolder = (FrameLayout) view.findViewById(R.id.notification_count_holder);
                viewHolder.modIndicator = (ImageView) view.findViewById(R.id.mod_indicator);

                adjustWidgetSize(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            int finalIndex = getItem(i);
            // Stores the one-based position, for example "1" for index 0. getWidgetIndex subtracts
            // one to get back to the adaptiveList index.
            viewHolder.widgetIndexTV.setText(finalIndex + 1 + "");

            final String questionID = adaptiveList.get(finalIndex);
            Question question = questionObjects.get(questionID);

            if (question != null) {
                viewHolder.questionTextTV.setText(question.title);
                dicasso.setImageOntoDc(question.coverImageID, viewHolder.framePreview);
                // On the user's own profile the button shows a download icon unless either the
                // original or the updated local toon ID is stored on the device. In that case it
                // shows the open-board icon. Other users' profiles always show the expand icon.
                if (myActivity.meViewingMe) {
                    if (!(localToonIds.contains(question.localToonID) || localToonIds.contains(question.updatedLocalToonID)))
                        dicasso.picasso.load(R.drawable.ic_action_download_32).into(viewHolder.teachNowBtn);
                    else
                        dicasso.picasso.load(R.drawable.open_board).into(viewHolder.teachNowBtn);
                } else
                    dicasso.picasso.load(R.drawable.expand_32).into(viewHolder.teachNowBtn);

                // The number of mods on the question drives the hammer badge. The badge is hidden
                // when there are none, so a recycled row does not keep a stale count.
                int reportCount = question.mods.size();
                if (reportCount > 0) {
                    viewHolder.countHolder.setVisibility(View.VISIBLE);
                    dicasso.picasso.load(R.drawable.hammer_icon_48).into(viewHolder.answeredIndicator);
                    viewHolder.notificationCountTV.setText(reportCount + "");
                }
                else viewHolder.countHolder.setVisibility(View.INVISIBLE);

                if(!question.isMod) viewHolder.modIndicator.setVisibility(View.GONE);
                else viewHolder.modIndicator.setVisibility(View.VISIBLE);

            } else viewHolder.questionTextTV.setText("");


            // The listener is replaced on each bind. It finds the row from the clicked view's
            // position rather than capturing i, which would be stale after recycling.
            viewHolder.teachNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Relies on the button sitting two levels below the row root that holds
                    // widget_index_textview.
                    View parentView = (View) v.getParent().getParent();
                    int index = getWidgetIndex(parentView);
                    String questionID = adaptiveList.get(index);
                    final Firebase fireBase = basePaths.getNodePath(basePaths.Questions, "QuestionObjects");
                    // Reads the question fresh, once. Removing the listener in the first callback
                    // turns the persistent listener into a single read.
                    fireBase.child(questionID).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            fireBase.child(questionID).removeEventListener(this);
                            Question question = dataSnapshot.getValue(Question.class);
                            if (question == null) {
                                Log.d("Simple notice:", "question is null");
                                return;
                            }

                            // The owner edits the toon in ToonManager when its local ID is on the
                            // device, or downloads it with the "TO_RESTORE" mode otherwise. Other
                            // viewers open it read-only in ToonViewer.
                            if (myActivity.meViewingMe) {
                                if (localToonIds.contains(question.localToonID)) {
                                    Intent intent = new Intent(myActivity, ToonManager.class);
                                    intent.putExtra("toon_to_edit", question.localToonID);
                                    myActivity.startActivity(intent);
                                } else
                                    new ToonProjectDownloader(question, myActivity, "TO_RESTORE").modToon();
                            } else {
                                Intent intent = new Intent(myActivity, ToonViewer.class);
                                intent.putExtra("questionID", question.ID);
                                myActivity.startActivity(intent);

                            }
                        }

                        @Override
                        public void onCancelled(FirebaseError firebaseError) {

                        }
                    });
                }
            });

            return view;
        }

        private class ViewHolder {
            TextView widgetIndexTV;
            TextView questionIndexTV;
            TextView questionTextTV;
            TextView notificationCountTV;
            ImageView framePreview, answeredIndicator, teachNowBtn, modIndicator;
            FrameLayout countHolder;
        }

    }

    /**
     * Builds the adapter from getItems(), which is empty at this point because adaptiveList was
     * just created. Rows come only through addNewItem. The set of local toon IDs is read once here
     * from the "allToons" list.
     */
    public QuestionsLoaderB(HListView lv, Profile myActivity, Dicasso dicasso) {
        this.lv = lv;
        this.myActivity = myActivity;
        this.context = myActivity.context;
        this.basePaths = new BasePaths();
        this.questionList = new ArrayList<>();
        this.adaptiveList = new ArrayList<>();
        this.questionObjects = new HashMap<>();
        this.localToonIds = new HashSet<>(myActivity.tinydb.getListString("allToons"));
        this.dicasso = dicasso;
        this.frameManagerAdapter = new FrameManagerAdapter(context, getItems());
        this.myUserName = getCurrentUserName();
        SwingRightInAnimationAdapter swingRightInAnimationAdapter = new SwingRightInAnimationAdapter(frameManagerAdapter);

        // The animation adapter is bound to the list view before it becomes the view's adapter.
        swingRightInAnimationAdapter.setAbsHListView(lv);
        lv.setAdapter(swingRightInAnimationAdapter);
        twoDp = (int) DpToPixel(2);
        setListeners();
    }

    /**
     * Clears the visible rows and adaptiveList but keeps questionObjects, so questions loaded
     * earlier are shown without fetching them again.
     */
    public void loadQuestions(ArrayList<String> quesList, String selectedSubj) {
        this.questionList = quesList; this.selectedSubject = selectedSubj;
        frameManagerAdapter.clear(); frameManagerAdapter.notifyDataSetChanged();
        adaptiveList.clear();
        fetchQuestions(true);
    }

    /**
     * Gathers cached questions flagged isMod and sorts them newest first by postTime, so q2 is
     * compared against q1. A pair where either object is missing compares as equal. The result is
     * shown under the subject "All".
     */
    public void loadMyMods(){
        ArrayList<String> myQuestions = new ArrayList<>();
        for(Question question:questionObjects.values())
            if(question!=null && question.isMod) myQuestions.add(question.ID);
        Collections.sort(myQuestions, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                Question q1 = questionObjects.get(lhs), q2 = questionObjects.get(rhs);
                if(q1!=null&&q2!=null){
                    return q2.postTime.compareTo(q1.postTime);
                }
                return 0;
            }
        });
        loadQuestions(myQuestions, "All");

    }


    public void setListeners() {
        lv.setOnItemClickListener(new com.sephiroth.hlistview.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(com.sephiroth.hlistview.widget.AdapterView<?> parent, View view, int position, long id) {
                // The position is taken from the row's stored index text, not from the position
                // argument.
                int finalIndex = getWidgetIndex(view);
                String qID = adaptiveList.get(finalIndex);
                final Question question = questionObjects.get(qID);
                if(question!=null) {
                    // Clears the question's notifications in the cached object and refreshes the
                    // list before opening the viewer.
                    question.notificationCount.clear();
                    questionObjects.put(qID, question);
                    notifydataSetChangedOnUI();
                    Intent intent = new Intent(myActivity, ToonViewer.class);
                    intent.putExtra("questionID", question.ID);
                    myActivity.startActivity(intent);
                }


            }
        });


        lv.setOnScrollListener(new AbsHListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView absHListView, int i) {

            }

            @Override
            public void onScroll(AbsHListView o, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the items past the visible window number no more than the first
                // visible position plus the visible count. For example, with 10 items, 3 visible
                // and the first at 4: 10 - 3 = 7 and 4 + 3 = 7, so 7 <= 7 and it fetches.
                if (!streamLoading && totalItemCount - visibleItemCount <= (firstVisibleItem + visibleItemCount))
                    fetchQuestions(false);
            }
        });
    }


    /**
     * streamLoading is set from firstTime inside the background job. A load pass runs only when
     * firstTime is true; a false call just leaves streamLoading false.
     */
    public void fetchQuestions(boolean firstTime) {

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                streamLoading = firstTime;
                if (streamLoading) loadToonsCustomInBg(selectedSubject);
            }
        });
    }

    private void loadToonsCustomInBg(String subject) {
        streamLoading = true;
        // Scans questionList from the number of rows already shown up to its end.
        startIndex = adaptiveList.size();
        endIndex = questionList.size();
        loadedMoreItems = (questionList.size()>adaptiveList.size());
        for (int i = startIndex; i < endIndex && i < questionList.size(); i++) {
            final String questionID = questionList.get(i);

            if (!questionObjects.containsKey(questionID)) {
                // The null placeholder is written before the request is made, so a later pass sees
                // the key and does not start a second fetch for the same ID.
                questionObjects.put(questionID, null);
                final Firebase fireBase = basePaths.getNodePath(basePaths.Questions, "QuestionObjects");
                fireBase.child(questionID).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        fireBase.child(questionID).removeEventListener(this);
                        Question question = dataSnapshot.getValue(Question.class);
                        if (question != null) {
                            questionObjects.put(questionID, question);
                            addNewItem(questionID);
                        } else Log.d("Simple notice:", "question " + questionID + "is null");

                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });
            } else if (questionObjects.get(questionID) != null) addNewItem(questionID);
        }
        // Cleared as soon as the requests have been issued, not when their replies arrive.
        streamLoading = false;
    }


    public void addNewItem(final String questionID) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                // Drops IDs that no longer belong to the current questionList, for example late
                // replies after loadQuestions switched lists, and drops IDs already shown.
                if (!questionList.contains(questionID) || adaptiveList.contains(questionID)) return;
                adaptiveList.add(questionID);
                int nextIndex = adaptiveList.size() - 1;
                frameManagerAdapter.add(nextIndex);
                frameManagerAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Returns the positions 0 to size-1 of adaptiveList.
     */
    private ArrayList<Integer> getItems() {
        final ArrayList<Integer> localList = new ArrayList<>();
        for (int index = 0; index < adaptiveList.size(); index++) {
            localList.add(index);
        }
        return localList;
    }


    /**
     * Reads the one-based number that getView wrote into the row and returns the zero-based
     * adaptiveList index. It throws if the text is not a number.
     */
    public int getWidgetIndex(View view) {
        TextView widgerIndexTV = (TextView) view.findViewById(R.id.widget_index_textview);
        String finalIndex = widgerIndexTV.getText().toString();
        return Integer.valueOf(finalIndex) - 1;
    }


    public BaasUser getCurrentUser() {
        return BaasUser.current();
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
     * Scales by densityDpi / 160. At 480 dpi, 2 dp becomes 6 px.
     */
    public float DpToPixel(float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Sizes each card from the screen size held by the activity. A 1080 x 1920 screen gives 1080 /
     * 1.37 = 788 px wide and 1920 / 2.83 = 678 px tall.
     */
    public void adjustWidgetSize(View view) {
        int shorterSide = myActivity.screenWidth;
        int targetWidth = (int) (shorterSide / 1.37f);
        int targetheight = (int) (myActivity.screenHeight / 2.83f);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(targetWidth, targetheight);
        view.setLayoutParams(params);
    }

    public void toast(final String thetext) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(context, thetext, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * An empty stored name is returned as null.
     */
    public String getCurrentUserName(){
        TinyDB tinyDB = new TinyDB(context);
        String username = tinyDB.getString("SignedInUser");
        return (username.isEmpty())?null:username;
    }
}
