/*
 * Pages a list of question IDs from a Firebase node into an animated ListView of question cards,
 * up to four IDs per window, and opens a viewer activity when a card is tapped. A caller passes an
 * ID list to loadQuestions or loadQuestionsSearch, which sorts it, resets the lists, bumps a job
 * token and calls fetchQuestions; scrolling near the end calls fetchQuestions again for the next
 * window. Each window either reuses a Question already in questionObjects or reads it once from
 * Firebase, and IDs whose subject matches are appended to adaptiveList through a main-thread job.
 * The inner adapter's items are indexes into adaptiveList, and each card shows its 1-based index
 * so a click can map back to its question. The job token lets a newer load discard results still
 * arriving for an older one.
 */
package com.alroza.learnstation.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.alroza.flipplanet.util.AsyncJob;
import com.baasbox.android.BaasUser;
import com.alroza.flipplanet.ToonViewer;
import com.alroza.soundwand.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.GenericTypeIndicator;
import com.firebase.client.ValueEventListener;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class QuestionsLoader {
    /**
     * Question by ID, filled in bulk by getAllQuestions and per ID by the paging code; a key
     * mapped to null marks an ID that was requested but has not arrived or was filtered out, and
     * containsKey still counts it as handled.
     */
    public HashMap<String,Question> questionObjects;
    public Dicasso dicasso;
    FrameManagerAdapter frameManagerAdapter;
    ListView lv;
    Context context;
    public int screenWidth;
    public int screenHeight;
    String selectedSubject;
    Activity myActivity;
    public String currentlyViewingToonID;
    /**
     * Recomputed at each window: true while questionList still holds IDs not yet in
     * requestedObjList.
     */
    boolean shouldLoadedMoreItems = true;
    /**
     * Set while a window is being processed; fetchQuestions and the scroll listener skip new
     * windows while it is true.
     */
    boolean streamLoading = false;
    boolean processingAclick = false;
    /**
     * When true, cards show the mod description and a slightly shorter height, and clicking the
     * question already open only shows a toast.
     */
    public boolean showingToonViwerMods = false;
    /**
     * Bounds of the current window over questionList, both taken from the size of requestedObjList
     * when the window starts.
     */
    int startIndex = 0;
    int endIndex = 0;
    /**
     * Generation counter bumped by every clear or new load; each window and Firebase callback
     * keeps the value it started with and stops or discards its result once the counter has moved
     * on.
     */
    int  loadMoreJobToken =0;
    BasePaths basePaths = new BasePaths();
   /**
    * Full ordered ID list for the current tab or search; paging walks it from the front.
    */
   ArrayList<String> questionList;
    /**
     * IDs actually shown, in display order; adapter items are indexes into this list.
     */
    ArrayList<String> adaptiveList;
    /**
     * IDs already taken by a window, whether cached, fetched or filtered; its size is where the
     * next window starts.
     */
    ArrayList<String> requestedObjList;


    /**
     * The lists and map exist before getAllQuestions so paging has a map to read until the bulk
     * read replaces it. The adapter starts with no items because adaptiveList is still empty, and
     * listeners are attached last, after the adapter is wrapped for bottom-in animation and set on
     * the list.
     */
    public QuestionsLoader(ListView lv, Activity myActivity, Dicasso dicasso){
        this.lv = lv;
        this.myActivity = myActivity;
        context = myActivity;
        getScreenDimensions();
        questionList = new ArrayList<>();
        adaptiveList = new ArrayList<>();
        requestedObjList = new ArrayList<>();
        questionObjects = new HashMap<>();
        getAllQuestions();
        this.dicasso = dicasso;
        frameManagerAdapter = new FrameManagerAdapter(context,getItems());
        getCurrentUser();
        SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(frameManagerAdapter);
        swingBottomInAnimationAdapter.setAbsListView(lv);
        lv.setAdapter(swingBottomInAnimationAdapter);
        setListeners();
    }

    public synchronized void loadQuestions(ArrayList<String> sourceList, String subject){
        // newest questions first
        Collections.sort(sourceList, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                int rtrn = 0;

                Question ob1 = questionObjects.get(lhs);
                Question ob2 = questionObjects.get(rhs);

                if(ob1 != null && ob2 != null){
                    // Comparing right to left puts the later postTime first; if either ID has no
                    // loaded Question the pair returns 0 and is treated as equal.
                    rtrn = ob2.postTime.compareTo(ob1.postTime);
                }

                return rtrn;


            }
        });
        // For the All tab the fixed creator ID is pulled out and put at index 0; if it was not in
        // the list, the remove does nothing and the ID is still inserted.
        if(subject.equals(Subjects.All)){

            String firstItem = "creator-question-0";
            sourceList.remove(firstItem);
            sourceList.add(0,firstItem);
        }
        // After clearing, the new list becomes the source and the first window runs under the
        // freshly bumped token, so callbacks from earlier loads find a different token and drop
        // their results.
        clearList();
        questionList = sourceList;
        selectedSubject = subject;
        loadMoreJobToken++;
        fetchQuestions(loadMoreJobToken,"tab");
    }

    public synchronized void loadQuestionsSearch(ArrayList<String> sourceList, String subject){
        // highest query score first
        Collections.sort(sourceList, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                int rtrn = 0;
                Question ob1 = questionObjects.get(lhs);
                Question ob2 = questionObjects.get(rhs);

                if(ob1 != null && ob2 != null){
                    // With lhs score 3 and rhs score 7 this returns 4, placing lhs after rhs; a
                    // missing Question on either side returns 0.
                    rtrn = (ob2.queryScore) - (ob1.queryScore);
                }
                return rtrn;
            }
        });
        clearList();
        questionList = sourceList;
        selectedSubject = subject;
        loadMoreJobToken++;
        fetchQuestions(loadMoreJobToken,"tab");
    }

    /**
     * Bumping the token first makes a running window stop at its next loop check and a pending
     * Firebase callback remove its placeholder instead of adding a card. The adapter is notified
     * at once so the list shows empty.
     */
    public synchronized void clearList(){
        loadMoreJobToken++;
        questionList.clear();
        frameManagerAdapter.clear();
        frameManagerAdapter.notifyDataSetChanged();
        adaptiveList.clear();
        requestedObjList.clear();
    }

    public void setListeners() {

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                processingAclick = true;
                // The card's displayed 1-based number, not the click position, picks the entry in
                // adaptiveList.
                final int index = getWidgetIndex(view);
                final String uuid = adaptiveList.get(index);
                final Question qObj = questionObjects.get(uuid);
                if (qObj != null) {
                    // Outside the mod view any known question opens; inside it, reopening the
                    // question currently shown is refused with a toast.
                    if(!showingToonViwerMods){
                        openToonViewer(qObj.ID);
                    }else{
                        if(!qObj.ID.equals(currentlyViewingToonID)){
                            openToonViewer(qObj.ID);
                        }else{

                            toast("You're already on the page");
                        }
                    }

                }
                processingAclick = false;
            }
        });

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!streamLoading) {
                    // Fetches when the rows past the screen are no more than the first visible
                    // index plus the visible count: with 8 rows, 3 visible and first at 2, 5 <= 5
                    // triggers a window, while with 20 rows 17 <= 5 does not.
                    if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleItemCount)) {
                        fetchQuestions(loadMoreJobToken,"onScroll");
                    }
                }
            }
        });
    }

    /**
     * Hands the window to an AsyncJob background job; streamLoading is checked again inside the
     * job, and the window is skipped if one is already marked as running.
     */
    public void fetchQuestions(final int token, final String theobtainedFrom) {
            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                @Override
                public void doOnBackground() {
                    if (!streamLoading) {
                        loadToonsCustomInBg(token,theobtainedFrom);
                    }
                }
            });
    }
    /**
     * Visits up to four IDs starting at the size of requestedObjList: with 8 already requested and
     * 20 in the list it takes indexes 8 to 11. It is synchronized with the load and clear methods,
     * and the loop also ends as soon as its token is no longer current.
     */
    private synchronized void loadToonsCustomInBg(final int jobToken, String theobtainedFrom) {
        streamLoading = true;
        startIndex = requestedObjList.size();
        endIndex = requestedObjList.size() + 4;
        shouldLoadedMoreItems = (questionList.size() > requestedObjList.size());
        if (shouldLoadedMoreItems){
            Log.d("Simple notice:","loading stream\n"+theobtainedFrom);
            for (int i = startIndex; i < endIndex && i < questionList.size() && jobToken == loadMoreJobToken; i++) {
                final String uuid = questionList.get(i);

                // IDs already in the map, placeholders included, are not fetched again: they are
                // recorded as requested and shown only if a real Question with a matching subject
                // is present.
                if(uuid == null || questionObjects == null || questionObjects.containsKey(uuid)){
                    if(jobToken != loadMoreJobToken){
                         continue;
                    }
                    if(!requestedObjList.contains(uuid)){requestedObjList.add(uuid); }
                    // A null map makes the activity recreate on the main thread and ends the
                    // window.
                    if(questionObjects == null){
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                myActivity.recreate();
                            }
                        });
                        return;
                    }
                    final Question qObj = questionObjects.get(uuid);
                    if(qObj != null){
                        if(qObj.subject.equals(selectedSubject)|| selectedSubject.equals(Subjects.All)){
                            addNewItem(uuid);
                            Log.d("Simple notice:",qObj.subject +" : "+selectedSubject);
                        }

                    }
                    continue;
                }
                // New IDs are recorded before the request so the next window starts past them even
                // though the result arrives later.
                requestedObjList.add(uuid);
                // placeholder marks the question as requested until it arrives
                questionObjects.put(uuid, null);
                final Firebase refN = basePaths.getNodePath(basePaths.Questions, "QuestionObjects");
                // The listener removes itself on its first delivery, so it acts as a one-time read
                // of this question.
                refN.child(uuid).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        refN.child(uuid).removeEventListener(this);
                        // A stale token means a newer load has cleared the lists, so the
                        // placeholder is removed and the ID can be fetched again later.
                        if(jobToken != loadMoreJobToken){
                            questionObjects.remove(uuid);
                            return;
                        }
                        final Question qObj = snapshot.getValue(Question.class);
                        if(qObj != null){
                            // Only unanswered questions with no current session are stored and
                            // shown; any other question keeps its null placeholder, so later
                            // windows skip it.
                            if(!qObj.answered && qObj.currentSession == null){
                                questionObjects.put(uuid,qObj);

                                if(qObj.subject.equals(selectedSubject) || selectedSubject.equals(Subjects.All)){
                                    Log.d("Simple notice:",qObj.subject +" .:. "+selectedSubject);

                                    addNewItem(uuid);

                                }else{
                                    Log.d( "Simple notice:","-B");
                                }

                            }else{

                                Log.d( "Simple notice:","-A");
                            }
                        }else{

                            Log.d( "Simple notice:","question "+uuid+"is null" );
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });
            }
        }
        streamLoading = false;
    }

    /**
     * The adapter item is the index of the ID just appended, so the third ID appended becomes item
     * 2.
     */
    public void addNewItem(final String uuid){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                adaptiveList.add(uuid);
                int lastitem = adaptiveList.size()-1;
                frameManagerAdapter.add(lastitem);
                frameManagerAdapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * Builds 0 to size-1 over adaptiveList; at construction the list is empty, so the adapter
     * starts with no items.
     */
    private ArrayList<Integer> getItems() {
        ArrayList<Integer> temp = new ArrayList<>();
        for (int i = 0; i < adaptiveList.size(); i++) {
            temp.add(i);
        }
        return temp;
    }

    /**
     * One read of the whole question node; the result replaces questionObjects outright, dropping
     * any placeholders already in it, and an empty node yields an empty map rather than null.
     */
    public void getAllQuestions(){
        Firebase refN = basePaths.getNodePath(basePaths.Questions,"QuestionObjects");
        refN.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                GenericTypeIndicator<HashMap<String,Question>> t = new GenericTypeIndicator<HashMap<String,Question>>() {};
                questionObjects = dataSnapshot.getValue(t);
                if (questionObjects == null) questionObjects = new HashMap<>();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {


            }
        });
    }

    /**
     * Writes the whole Question under its ID; only after a successful write, and only when asked,
     * is the question read back and appended through refreshAndAddQuestionObj.
     */
    public void updateQuestionObj(final Question qObject, final boolean refreshListAfterwards) {
        final Firebase mref = basePaths.getNodePath(basePaths.Questions, "QuestionObjects").child(qObject.ID);
        mref.setValue(qObject, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError == null) {
                if(refreshListAfterwards){
                    refreshAndAddQuestionObj(qObject.ID);
                }
                }
            }
        });
    }

    /**
     * A one-time read with the same unanswered and no-session filter as the paging callback, but
     * with no token check and no entry in requestedObjList, so the card is appended to whatever
     * list is current.
     */
    public void refreshAndAddQuestionObj(final String ID){
        final Firebase refN = basePaths.getNodePath(basePaths.Questions, "QuestionObjects");
        refN.child(ID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                refN.child(ID).removeEventListener(this);
                final Question qObj = snapshot.getValue(Question.class);
                if (qObj == null) {
                    return;
                }
                if (!qObj.answered && qObj.currentSession == null) {
                    questionObjects.put(qObj.ID, qObj);
                    if(qObj.subject.equals(selectedSubject)|| selectedSubject.equals("All")){
                        addNewItem(qObj.ID);
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }


    /**
     * The viewer activity receives the question ID under the extra key questionID.
     */
    public void openToonViewer(String questionID) {
        Intent i = new Intent(myActivity, ToonViewer.class);
        i.putExtra("questionID", questionID);
        myActivity.startActivity(i);
    }

    /**
     * True as soon as any learner's role contains TO_TEACH; a session with no learners gives
     * false.
     */
    public boolean thereIsTeacher(Question.Session session) {
        boolean isTeacher = false;
        for (Question.Session.Learner learner : session.learners.values()) {
            if (learner.role.contains("TO_TEACH")) {
                isTeacher = true;
                break;
            }
        }
        return isTeacher;
    }

    /**
     * Reverses the numbering done in getView: a card labelled 3 yields index 2 in adaptiveList.
     */
    public int getWidgetIndex(View widget) {
        TextView theWidgetIndexTV;
        theWidgetIndexTV = (TextView) widget.findViewById(R.id.widget_index_textview);
        int index = Integer.valueOf(theWidgetIndexTV.getText().toString());
        return index - 1;
    }

    public BaasUser getCurrentUser(){
        return BaasUser.current();
    }

    public void notifydataSetChangedOnUI(){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                frameManagerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Width is the screen width over 1.3 and height the screen height over 3.66, or over 3.7 in
     * the mod view, truncated to int; a 1080 by 1920 screen gives 830 by 524, or 830 by 518.
     */
    public void adjustWidgetSize(View widget) {
        if(!showingToonViwerMods){
            widget.setLayoutParams(new AbsListView.LayoutParams((int) (screenWidth / 1.3f), (int) (screenHeight / 3.66f)));
        }else{
            widget.setLayoutParams(new AbsListView.LayoutParams((int) (screenWidth / 1.3f), (int) (screenHeight / 3.7f)));

        }

    }

    /**
     * Read once in the constructor, before any card is sized.
     */
    private void getScreenDimensions() {
        WindowManager wm = (WindowManager) myActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenWidth = display.getWidth();  // deprecated
        screenHeight = display.getHeight();  // deprecated
    }

    /**
     * Posted through AsyncJob's main-thread job, like the other UI updates in this class.
     */
    public void toast(final String thetext) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(context, thetext, Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Items are integers indexing adaptiveList; each row finds its question through that index and
     * questionObjects.
     */
    public class FrameManagerAdapter extends ArrayAdapter<Integer> {
        private final Context mContext;
        View view;
        ViewHolder viewHolder;
        private LruCache<String, Bitmap> mMemoryCache;

        public FrameManagerAdapter(Context context, ArrayList<Integer> items) {

            super(items);
            mContext = context;
            // The bitmap cache budget is one twentieth of the heap limit in kilobytes: a 256 MB
            // limit is 262144 KB, giving 13107 KB, and each bitmap is charged its byte count over
            // 1024.
            int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 20;

            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        @Override
        public long getItemId(int position) {
            // Integer.hashCode is the value itself, so the row ID equals the adaptiveList index,
            // which is what the stable-ID answer below rests on.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            view = convertView;
            // New rows are inflated, sized once with adjustWidgetSize and tagged with their
            // holder; recycled rows reuse the holder and keep the size they were given.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.question_widget, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.currentWidget = (LinearLayout) view.findViewById(R.id.thisWidget);
                viewHolder.widgetIndexTV = (TextView) view.findViewById(R.id.widget_index_textview);
                viewHolder.questionTextTV = (TextView) view.findViewById(R.id.question_text);
                viewHolder.framePreview = (ImageView) view.findViewById(R.id.question_pic);
                viewHolder.teachNowBtn = (ImageView) view.findViewById(R.id.teach_now);
                viewHolder.modIndicator = (ImageView) view.findViewById(R.id.mod_indicator);

                adjustWidgetSize(view);
                view.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final int index = getItem(position);
            // The 1-based number written here is what getWidgetIndex reads back on a click.
            viewHolder.widgetIndexTV.setText((index + 1) + "");
            final String uuid = adaptiveList.get(index);
            Question qObj = questionObjects.get(uuid);
            if (qObj != null) {

                if(!showingToonViwerMods){
                    viewHolder.questionTextTV.setText(qObj.title);
                }else{
                    // In the mod view the text comes from modObj, so a question shown there needs
                    // one.
                    viewHolder.questionTextTV.setText(qObj.modObj.modShortDescription);
                }
                dicasso.setImageOntoDc(qObj.coverImageID, viewHolder.framePreview);

                if(!qObj.isMod) {
                    viewHolder.modIndicator.setVisibility(View.GONE);
                }else{
                    viewHolder.modIndicator.setVisibility(View.VISIBLE);
                }
            } else {

                // A question not yet in the map only blanks the text; the image and mod indicator
                // keep what the recycled row last showed.
                viewHolder.questionTextTV.setText("");
            }

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        private class ViewHolder {

            LinearLayout currentWidget;
            TextView widgetIndexTV;
            TextView questionTextTV;
            ImageView framePreview;
            ImageView teachNowBtn;
            ImageView modIndicator;

        }
    }

}
