/*
 * Fetches toon documents from a BaasBox collection, or from a given list of document IDs, and
 * shows them as a scrolling list of cover images that can turn into muted, looping video previews.
 * One manager drives either a staggered vertical grid or a horizontal list of mods, chosen at
 * construction. The adapter items are only integer positions into the shared newestToons list of
 * per-item VidStatus records. Loading runs in background jobs and appends items on the main
 * thread, then starts a chain that fetches each cover URI in turn and may go on to download
 * preview videos. Shared flags such as streamLoading, aVideoDownloading, scrolling and
 * aboutToStartIntent coordinate the scroll listener, the download chain and getView, and a click
 * opens ToonViewer, after which notifyBackFromOpenToonIntent must be called before another click
 * is accepted.
 */
package com.alroza.flipplanet.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasException;
import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.RequestToken;
import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;
import com.alroza.flipplanet.ToonViewer;
import com.alroza.soundwand.R;
import com.alroza.soundwand.util.Tools;
import com.etsy.android.grid.StaggeredGridView;
import com.etsy.android.grid.util.DynamicHeightImageView;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.sephiroth.hlistview.widget.AbsHListView;
import com.sephiroth.hlistview.widget.HListView;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.hlistviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tree.love.animtabsview.AnimTabsView;

/**
 * All list state lives on the instance; the inner VidStatus, MiniVidStatus and adapter classes are
 * non-static, so they read and change these fields directly.
 */
public class ToonListViewManager {
    JsonArray allModsArray;
    int loadedVidCount;
    /**
     * Number of preview videos currently on disk: raised by each successful download and lowered
     * by evictVideo.
     */
    int cachedVideoCount;

    /**
     * Only one of the two views is set, depending on which constructor ran.
     */
    StaggeredGridView streamGrid;
    HListView horizList;
    Activity activity;
    /**
     * Application context used for inflation, toasts, TinyDB and the external folder; the Activity
     * above is kept for intents and for its class name, which names the per-screen video cache
     * folder.
     */
    Context context;
    /**
     * Only the adapter for the active mode is created by setGridAdapter; the other stays null.
     */
    public ModsAdapter mModsAdapter;
    public GoogleCardsAdapter mGoogleCardsAdapter;
    /**
     * Per-item state in display order; adapter items are indices into this list, and each
     * VidStatus's vidNumber is its position here.
     */
    ArrayList<VidStatus> newestToons;
    /**
     * Documents fetched by ID in list mode, in the order their fetches completed; loadToonsCustom
     * reads it starting at queuedToonCount.
     */
    ArrayList<BaasDocument> gottenDocList;
    /**
     * streamLoading makes the scroll listener skip loads while a batch is marked in progress,
     * aVideoDownloading is checked before an automatic download starts, scrolling is set only
     * during touch scrolling, and itemAlreadyClicked blocks repeated clicks.
     */
    boolean streamLoading, aVideoDownloading, loadFromList, loadedMoreItems, scrolling, autoPlayIsOn, itemAlreadyClicked;
    /**
     * autoDownloadVideoIsOn enables downloads started from getView and from the end of the cover
     * chain; removeItemBG clears the background of grid rows as they are inflated.
     */
    public boolean aboutToStartIntent, autoDownloadVideoIsOn, removeItemBG, isModsInstance;
    public MiniVidStatus statusForToonViewer;
    /**
     * Created only by the GoogleCardsAdapter constructor, so it stays null for a mods-list
     * manager.
     */
    LruCache<String, Bitmap> mMemoryCache;

    /**
     * startIndex is the first position of the batch most recently queued and is where the cover
     * chain starts; clickedIndex is -1 until an item is clicked.
     */
    int startIndex, endIndex, clickedIndex, waitingindex;
    /**
     * How many documents have already been handed to background jobs; each load resumes from here
     * and clearDataSet resets it to zero.
     */
    private int queuedToonCount;
    String specifiedCollection;
    /**
     * Request code passed to startActivityForResult when ToonViewer is opened, so the host
     * activity can match the result.
     */
    public int REQUEST_CODE_OPEN_TOON = 100;
    TinyDB tinydb, textViewTinydb;
    AnimTabsView mTabsView;


    /**
     * Builds only statusForToonViewer from the document; activity, context, TinyDB, views and
     * adapters are all left null by this constructor.
     */
    public ToonListViewManager(BaasDocument baasDoc) {
        VidStatus tempVidStatus = new VidStatus(baasDoc, "", null, false);
        statusForToonViewer = new MiniVidStatus(tempVidStatus);
    }

    /**
     * Vertical grid mode: rows are shown through GoogleCardsAdapter in the staggered grid.
     */
    public ToonListViewManager(StaggeredGridView theGridView, Activity theAct) {
        activity = theAct;
        context = activity.getApplicationContext();
        tinydb = new TinyDB(context);
        streamGrid = theGridView;
        initialize(false);
    }

    /**
     * Horizontal mods mode: initialize(true) selects ModsAdapter and the HListView scroll
     * listener.
     */
    public ToonListViewManager(HListView theGridView, Activity theAct) {
        activity = theAct;
        context = activity.getApplicationContext();
        tinydb = new TinyDB(context);
        horizList = theGridView;
        initialize(true);
    }

    /**
     * Resets every flag and list before building the adapter and listeners; the order matters
     * because setGridAdapter reads newestToons and both calls branch on isModsInstance.
     */
    public void initialize(boolean doModsInstead) {
        newestToons = new ArrayList<>();
        gottenDocList = new ArrayList<>();
        streamLoading = false;
        aVideoDownloading = false;
        loadedMoreItems = false;
        scrolling = false;
        autoPlayIsOn = false;
        aboutToStartIntent = false;
        autoDownloadVideoIsOn = false;
        itemAlreadyClicked = false;
        isModsInstance = doModsInstead;
        removeItemBG = false;
        loadedVidCount = 0;
        cachedVideoCount = 0;
        startIndex = 0;
        endIndex = 0;
        clickedIndex = -1;
        setGridAdapter();
        setListeners();
    }

    /**
     * Server-paged mode: clears everything and queues the first page of the named collection;
     * later pages are requested by the scroll listener.
     */
    public void loadAllInCollection(String collectionName) {
        clearDataSet();
        specifiedCollection = collectionName;
        loadFromList = false;
        loadToonsInBg();
    }

    /**
     * Mods come from the document's ModMemoryLaneArray; with isModsInstance set, loadToonsFromList
     * reads each ToonDocId from those objects rather than treating the entries as plain ID
     * strings. allModsArray is kept because ModsAdapter looks up each mod's description and like
     * count in it.
     */
    public void loadAllMods(BaasDocument baasDoc) {
        isModsInstance = true;
        allModsArray = baasDoc.getArray("ModMemoryLaneArray");
        String collectionName = "ToonDocs";
        loadFromList = true;
        specifiedCollection = collectionName;
        loadToonsFromList(allModsArray, specifiedCollection);
    }

    /**
     * Clears the adapter together with both lists; resetting queuedToonCount makes the next load
     * start again from the first document.
     */
    public void clearDataSet() {
        clearAdapter();
        newestToons.clear();
        gottenDocList.clear();
        queuedToonCount = 0;
    }

    /**
     * Returns the positions 0 to arrayNum-1, for example 3 gives [0, 1, 2]; these positions are
     * the adapter's items.
     */
    private ArrayList<Integer> getItems(int arrayNum) {
        ArrayList<Integer> items = new ArrayList<Integer>();
        for (int curNum=0; curNum<arrayNum; curNum++) {
            items.add(curNum);
        }
        return items;
    }

    /**
     * Attaches a scroll listener to whichever view this instance drives. Both versions record
     * whether the user is touch-scrolling, which getView reads before starting playback, and
     * request another batch when the end of the list is near.
     */
    public void setListeners() {
        if (!isModsInstance) {
            streamGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                    // Only touch scrolling counts; flinging and idle both clear the flag.
                    if (i == SCROLL_STATE_TOUCH_SCROLL) {
                        scrolling = true;
                    } else
                        scrolling = false;
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int visibleItemCount, int totalItemCount) {
                    if (!streamLoading) {
                        // Near-end test: with 12 items, 4 visible and the first visible at 4,
                        // 12-4=8 is not above 4+4=8, so a load starts; with the first visible at 3
                        // the test 8 <= 7 fails.
                        if ((totalItemCount - visibleItemCount) <= (i + visibleItemCount)) {
                            loadToonsInBg();
                        }
                    }
                }
            });
        } else {
            horizList.setOnScrollListener(new AbsHListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsHListView absListView, int i) {
                    if (i == SCROLL_STATE_TOUCH_SCROLL) {
                        scrolling = true;
                    } else
                        scrolling = false;
                }

                @Override
                public void onScroll(AbsHListView absListView, int i, int visibleItemCount, int totalItemCount) {
                    if (!streamLoading) {
                        // Same near-end rule as the grid listener.
                        if ((totalItemCount - visibleItemCount) <= (i + visibleItemCount)) {
                            loadToonsInBg();
                        }
                    }
                }
            });
        }
    }

    /**
     * Stops each item whose download is running and clears its allowedToDownloadNext so its
     * completion does not chain into the next video. With exceptClickedidx the clicked item keeps
     * downloading, though its chaining is still turned off; inBg moves the same loop onto a
     * background job instead of the calling thread.
     */
    public void pauseAllDownloadingVideos(boolean inBg, final boolean exceptClickedidx) {
        if (inBg) {
            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                @Override
                public void doOnBackground() {
                    for (int i=0;i<newestToons.size();i++) {
                        VidStatus thisStatus = newestToons.get(i);
                        if (thisStatus.downloadingVideo) {
                            thisStatus.allowedToDownloadNext = false;
                            // Empty branch: the clicked item is left running when exceptClickedidx
                            // is set.
                            if ((i==clickedIndex) && exceptClickedidx){}
                            else thisStatus.pauseDownload();
                        }
                    }
                }
            });
        } else {
            for (int i=0;i<newestToons.size();i++) {
                VidStatus thisStatus = newestToons.get(i);
                if (thisStatus.downloadingVideo) {
                    thisStatus.allowedToDownloadNext = false;
                    if ((i==clickedIndex) && exceptClickedidx){}
                    else thisStatus.pauseDownload();
                }
            }
        }
    }

    /**
     * Pauses running downloads first, then queues the next batch from the server or from the
     * prefetched document list, depending on loadFromList.
     */
    private void loadToonsInBg() {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                pauseAllDownloadingVideos(false, false);
                if (!loadFromList)
                    loadToons();
                else
                    loadToonsCustom();
            }
        });
    }

    /**
     * Requests the first queuedToonCount+12 documents, ordered by n descending, and queues only
     * those past queuedToonCount. Example: after one batch queuedToonCount is 12, so endIndex is
     * 24, the query returns up to 24 documents and positions 12 to 23 are queued.
     */
    private void loadToons() {
        streamLoading = true;
        startIndex = queuedToonCount;
        endIndex = queuedToonCount + 12;
        BaasQuery.Criteria myCondition = BaasQuery.builder().pagination(0, endIndex).orderBy("n desc").criteria();
        final BaasHandler<List<BaasDocument>> onComplete;
        onComplete = new BaasHandler<List<BaasDocument>>() {
            @Override
            public void handle(final BaasResult<List<BaasDocument>> res) {
                if (res.isSuccess()) {
                    // True when this page returned anything new; executeNextCoverDownload reads it
                    // at the end of the cover chain.
                    loadedMoreItems = res.value().size() > queuedToonCount;
                    for (int i= queuedToonCount; i<res.value().size(); i++) {
                        // Advanced before the job runs, so a later load resumes after this
                        // document even if its VidStatus has not been appended yet.
                        queuedToonCount = i + 1;
                        final BaasDocument newDoc = res.value().get(i);
                        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                            @Override
                            public void doOnBackground() {
                                final VidStatus newStatus = new VidStatus(newDoc, "", null, false);
                                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                    @Override
                                    public void doInUIThread() {
                                        // vidNumber is the item's position at the moment it is
                                        // appended, which is what the adapter item and the cover
                                        // chain use.
                                        newStatus.vidNumber = newestToons.size();
                                        newestToons.add(newStatus);
                                        final int maxnum= newestToons.size() - 1;
                                        listAdapterDotAdd(maxnum);
                                        // The list is complete once its size reaches the fetched
                                        // count, since the query always starts at the first
                                        // document; only then is the cover chain started from this
                                        // batch's first item.
                                        if (newestToons.size() == res.value().size()) {
                                            newestToons.get(startIndex).getThisCoverImageUrl();
                                        }
                                    }
                                });
                            }
                        });
                    }
                } else {
                    toast(" get ToonDocs failed");
                }
                // Cleared when the handler returns, while the per-document jobs may still be
                // appending items.
                streamLoading = false;
            }
        };
        BaasDocument.fetchAll(specifiedCollection, myCondition, onComplete);
    }

    /**
     * Adds a position to whichever adapter this instance uses; both load paths call it from
     * main-thread jobs.
     */
    public void listAdapterDotAdd(final int maxnum) {
        if (isModsInstance)
            mModsAdapter.add(maxnum);
        else
            mGoogleCardsAdapter.add(maxnum);
    }

    /**
     * Fetches every listed document from ToonDocs in parallel and, once the last callback arrives,
     * success or failure, queues the fetched ones through loadToonsCustom. Failed fetches are
     * counted but not stored, so gottenDocList can be shorter than the ID list; an empty list
     * starts no fetch and never reaches loadToonsCustom.
     */
    public void loadToonsFromList(JsonArray toonIDList, String collectionName) {
        pauseAllDownloadingVideos(false, false);
        clearDataSet();
        loadFromList = true;
        // A one-element array because the anonymous handlers may only capture effectively final
        // locals but must share one counter.
        final int[] finishedFetches = {0};
        for (int i=0;i<toonIDList.size();i++) {
            BaasHandler<BaasDocument> onComplete = new BaasHandler<BaasDocument>() {
                @Override
                public void handle(BaasResult<BaasDocument> result) {
                    finishedFetches[0]++;
                    if (result.isSuccess()) {
                        BaasDocument newDoc = result.value();
                        gottenDocList.add(newDoc);
                        if (finishedFetches[0] == toonIDList.size())
                            loadToonsCustom();
                    } else {
                        if (finishedFetches[0] == toonIDList.size())
                            loadToonsCustom();
                    }
                }
            };
            // Plain ID strings in the normal list mode; in mods mode each ID is the ToonDocId of
            // the allModsArray entry at the same index, while the loop bound still comes from
            // toonIDList.
            String thisID = "";
            if (!isModsInstance)
                thisID = toonIDList.getString(i);
            else
                thisID = allModsArray.getObject(i).getString("ToonDocId");
            BaasDocument.fetch("ToonDocs", thisID, onComplete);
        }
    }

    /**
     * Queues every fetched document from queuedToonCount to the end of gottenDocList, building
     * each VidStatus in a background job and appending it on the main thread as loadToons does.
     * synchronized keeps two callers from reading and advancing queuedToonCount at the same time.
     */
    private synchronized void loadToonsCustom() {
        streamLoading = true;
        startIndex = queuedToonCount;
        endIndex = queuedToonCount + 4;
        loadedMoreItems = gottenDocList.size() > queuedToonCount;
        for (int i= queuedToonCount; (i<gottenDocList.size()); i++) {
            queuedToonCount = i + 1;
            final BaasDocument newDoc = gottenDocList.get(i);
            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                @Override
                public void doOnBackground() {
                    final VidStatus newStatus = new VidStatus(newDoc, "", null, false);
                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                            newStatus.vidNumber = newestToons.size();
                            newestToons.add(newStatus);
                            final int maxnum= newestToons.size() - 1;
                            listAdapterDotAdd(maxnum);
                            // Starts the cover chain at this batch's first item once every fetched
                            // document has been appended.
                            if (newestToons.size() == gottenDocList.size()) {
                                newestToons.get(startIndex).getThisCoverImageUrl();
                            }
                        }
                    });
                }
            });
        }
        streamLoading = false;
    }

    /**
     * Full parent width with the height computed by setPreviewVidDimensions; a resizedHeight still
     * at 0 gives a zero-height view.
     */
    public void setVideoDimension(VidStatus fromThisVidstatus, FlowVideoView intoThisVidView) {
        FrameLayout.LayoutParams vidParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, fromThisVidstatus.resizedHeight);
        intoThisVidView.setLayoutParams(vidParams);
    }

    /**
     * Reads the downloaded file's width, height and duration and stores a display size at half the
     * list width, keeping the aspect ratio. Example: a 640x480 video in a 1080-pixel grid gives
     * width 540 and height 480*540/640 = 405. Any failure releases the retriever, marks the video
     * as not downloaded and returns with the size fields unchanged.
     */
    public void setPreviewVidDimensions(VidStatus oldVidstatus, String inThisSaveName) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(inThisSaveName);
        } catch (IllegalArgumentException e) {
            toast("failed data source: "+inThisSaveName);
            try { retriever.release(); } catch (IOException ex) { }
            oldVidstatus.videoDownloaded = false;
            e.printStackTrace();
            return;
        } catch (RuntimeException e2) {
            e2.printStackTrace();
            toast("failed to setdatasource on MediaMetaDataRetriver \n for: " + inThisSaveName);
            try { retriever.release(); } catch (IOException ex) { }
            oldVidstatus.videoDownloaded = false;
            return;
        }
        int ori_W = 0;
        int ori_H = 0;
        try {
            // Integer.valueOf also throws NumberFormatException for a null string, so a file
            // missing these metadata keys lands in the catch below.
            ori_W = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            ori_H = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            oldVidstatus.durationMilisec = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (NumberFormatException e) {
            toast("failed to get info for: " + inThisSaveName);
            try { retriever.release(); } catch (IOException ex) { }
            oldVidstatus.videoDownloaded = false;
            e.printStackTrace();
            return;
        }
        try { retriever.release(); } catch (IOException ex) { }
        // Half the width of whichever list view is active; a view that has not been laid out yet
        // reports 0.
        int listviewWidth;
        if (isModsInstance)
            listviewWidth = (int) (horizList.getWidth() / 2.0f);
        else
            listviewWidth = (int) (streamGrid.getWidth() / 2.0f);
        // The multiplication is done in int before dividing by the float width.
        int resizeH = (int) ((ori_H * listviewWidth) / (float) ori_W);
        oldVidstatus.resizedWidth = listviewWidth;
        oldVidstatus.resizedHeight = resizeH;
    }

    /**
     * Linear search by saved file path; returns -1 when no item has that path.
     */
    public int getCorrespondingVidStatus(String savePath) {
        int ttlStat = newestToons.size();
        for (int i=0;i<ttlStat;i++)
            if (newestToons.get(i).savePath.equals(savePath))
                return i;
        return -1;
    }

    /**
     * Posts the refresh to the main thread so background jobs and download callbacks can call it.
     */
    public void notifydataSetChangedOnUI() {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                notifyDataSetChanged();
            }
        });
    }

    public void notifyDataSetChanged() {
        if (isModsInstance)
            mModsAdapter.notifyDataSetChanged();
        else
            mGoogleCardsAdapter.notifyDataSetChanged();
    }

    /**
     * Call when ToonViewer returns: re-enables clicks and redraws the rows, whose videos were
     * stopped while aboutToStartIntent was set.
     */
    public void notifyBackFromOpenToonIntent() {
        aboutToStartIntent = false;
        itemAlreadyClicked = false;
        notifyDataSetChanged();
    }

    /**
     * Builds a fresh adapter for the current mode, filled with the positions already in
     * newestToons, and wraps it in a swing-in animation adapter bound to the same view.
     * signInOnComplete calls this again after login.
     */
    public void setGridAdapter() {
        if (isModsInstance) {
            mModsAdapter = new ModsAdapter();
            mModsAdapter.addAll(getItems(newestToons.size()));
            SwingRightInAnimationAdapter animAdapter = new SwingRightInAnimationAdapter(mModsAdapter);
            animAdapter.setAbsHListView(horizList);
            horizList.setAdapter(animAdapter);
        } else {
            mGoogleCardsAdapter = new GoogleCardsAdapter();
            mGoogleCardsAdapter.addAll(getItems(newestToons.size()));
            SwingBottomInAnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(mGoogleCardsAdapter);
            animAdapter.setAbsListView(streamGrid);
            streamGrid.setAdapter(animAdapter);
        }
    }

    /**
     * Stops downloads, empties the adapter and deletes this activity's video cache folder, the
     * same folder downloadVid saves into.
     */
    public void cleanUp() {
        pauseAllDownloadingVideos(false, false);
        clearAdapter();
        // setupCustomFile creates the folder when it is missing, so the delete always has a path
        // to act on.
        File deleteThis = setupCustomFile(".ToonHive/Temp/vidCache" + activity.getLocalClassName());
        DeleteRecursive(deleteThis);

    }

    public void clearAdapter() {
        if (isModsInstance) {
            if (mModsAdapter != null)
                mModsAdapter.clear();
        } else {
            if (mGoogleCardsAdapter != null)
                mGoogleCardsAdapter.clear();
        }
    }

    /**
     * Deletes children before the directory itself, since File.delete only removes empty
     * directories; the delete results are ignored.
     */
    public static void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);
        fileOrDirectory.delete();
    }

    /**
     * Returns a folder under the app's external folder, creating it and its parents when needed;
     * on failure it only logs and still returns the File.
     */
    public File setupCustomFile(final String addThisRoot) {
        File appCacheDir = Tools.getExternalFolder(context);
        File cusmsave = new File(appCacheDir, addThisRoot);
        if (!cusmsave.exists()) {
            if (!cusmsave.mkdirs()) {
                Log.e("While creatingsave path", "Default Save Path Creation Error");
            }
        }
        return cusmsave;
    }

    /**
     * Logged in means BaasUser.current() returned a user.
     */
    public boolean isUserLoggedIn() {
        BaasUser user = getCurrentUser();
        if (user == null)
            return false;
        else
            return true;

    }

    /**
     * Sizes a mod widget from the list height: the height is nine tenths of it and the width is
     * that height plus a third. Example: a 300-pixel list gives height 300 - 300/10 = 270 and
     * width 270 + 90 = 360.
     */
    public void setModWidgetDimensions(View thisWidget) {
        float listviewHeight = horizList.getHeight();
        float thividgetRelWidth = 5.0f;
        int widgetheight = (int)(listviewHeight - (listviewHeight/(thividgetRelWidth * 2.0f)));
        int widgetwidth = (int)(widgetheight + (widgetheight/3.0f));
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(widgetwidth, widgetheight);
        thisWidget.setLayoutParams(new AbsHListView.LayoutParams(widgetwidth, widgetheight));
    }

    /**
     * Signs up or logs in with the same completion handler, which on success rebuilds the adapter
     * and queues the first batch.
     */
    private void signupWithBaasBox(boolean doSignup, String username, String password) {
        final BaasUser user = BaasUser.withUserName(username);
        user.setPassword(password);
        if (doSignup)
            user.signup(signInOnComplete);
        else
            user.login(signInOnComplete);
    }

    private final BaasHandler<BaasUser> signInOnComplete = new BaasHandler<BaasUser>() {
        @Override
        public void handle(BaasResult<BaasUser> result) {
            if (result.isSuccess()) {
                setGridAdapter();
                loadToonsInBg();
            }
            else toast("login failed");
        }
    };

    private final BaasHandler<Void> logoutHandler = new BaasHandler<Void>() {
        @Override
        public void handle(BaasResult<Void> result) {
            if (result.isSuccess()) toast("You have been logged out.");
            else toast("There was a problem logging you out");
        }
    };

    /**
     * Opens the system chooser for a plain-text share with the given subject and body.
     */
    public void shareText(String shareSubject, String shareBody) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        activity.startActivity(Intent.createChooser(sharingIntent, "Share"));
    }

    /**
     * Reads the item position that getView wrote into the row's index TextView; findViewById
     * searches descendants, so any ancestor of that TextView works.
     */
    public static int getWidgetIndex(View currentView) {
        TextView textView = (TextView) currentView.findViewById(R.id.widget_index_textview);
        return Integer.valueOf(textView.getText().toString());
    }

    /**
     * Like setupCustomFile but returns the path of fileName inside the folder, joined with '/';
     * the file itself is not created.
     */
    public String setupAudioFolder(String dirAddy, String fileName) {
        File appCacheDir = Tools.getExternalFolder(context);
        File cusmsave = new File(appCacheDir, dirAddy);
        if (!cusmsave.exists()) {
            if (!cusmsave.mkdirs()) {
                Log.e("While creatingsave path", "Default Save Path Creation Error");
            }
        }
        String newpath = cusmsave.getPath();
        newpath = newpath + "/" + fileName;
        return newpath;
    }

    /**
     * Plays the file muted and looping once the player is prepared; a missing file only shows a
     * toast.
     */
    public void playVideo(final FlowVideoView theVideoView, String theVideoPath) {
        File mFile = new File(theVideoPath);
        if (mFile.exists()) {
            theVideoView.setVideoPath(theVideoPath);
            theVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                    mediaPlayer.setVolume(0f, 0f);
                    mediaPlayer.setLooping(true);
                }
            });
        }
        else toast(theVideoPath+"not exists");
    }

    public BaasUser getCurrentUser() {
        return BaasUser.current();
    }

    /**
     * Synchronous fetch of the cover file's stream URI; a document without coverImageID gets a
     * fixed fallback image URI, and a failed fetch shows the error and returns null.
     */
    public Uri getCoverImageUrl(BaasDocument baasDoc) {
        String imageId = baasDoc.getString("coverImageID");
        if (imageId == null)
            return Uri.parse("http://www.how-to-draw-funny-cartoons.com/image-files/cartoon-dolphin-4.jpg");
        BaasResult<BaasFile> result = BaasFile.fetchSync(imageId);
        Uri coverUri = null;
        try {
            coverUri = result.get().getStreamUri();
        } catch (BaasException e) {
            e.printStackTrace();
            toast(e.getLocalizedMessage());
        }
        return coverUri;
    }

    /**
     * Absolute path of relativePath under the app's external folder.
     */
    public String getFullPath(String relativePath) {
        File appCacheDir = Tools.getExternalFolder(context);
        return new File(appCacheDir, relativePath).getAbsolutePath();
    }

    /**
     * Per-item record: the document, its cover URI, the local video path and preview size, and the
     * download flags. Cover fetches and video downloads chain from one item to the next by
     * vidNumber through the outer newestToons list.
     */
    public class VidStatus {
        boolean videoDownloaded = false;
        boolean downloadingVideo = false;
        boolean downloadPaused = false;
        boolean allowedToDownloadNext = true;
        boolean vidDowloadIsSubscribed = false;
        BaasDocument baasDocument = null;
        BaasFile vidFile = null;
        String savePath = "";
        Uri coverImageUrl = null;
        int vidNumber = -1;
        int resizedWidth = 0;
        int resizedHeight = 0;
        int durationMilisec = 0;
        RequestToken vidDownloadToken;
        /**
         * Reference to this record for use inside the download handler, where this would mean the
         * handler.
         */
        VidStatus mVidStatus;

        public VidStatus(BaasDocument thisDoc, String saveName, Uri imageUrl, boolean yesDownloaded) {
            baasDocument = thisDoc;
            savePath = saveName;
            videoDownloaded = yesDownloaded;
            coverImageUrl = imageUrl;
            mVidStatus = this;
            // An empty BaasFile until a download lookup replaces it; MiniVidStatus reads its
            // attached data either way.
            vidFile = new BaasFile();
        }

        /**
         * Runs downloadVid off the calling thread; getView calls this while binding rows.
         */
        public void downloadVideoInBg() {
            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                @Override
                public void doOnBackground() {
                    downloadVid();
                }
            });
        }

        /**
         * A fresh download looks up the file by the document's videoId and saves it to savePath,
         * choosing ToonCache<vidNumber>.mp4 in this activity's cache folder when no path is set.
         * With downloadPaused set it resumes the stored request token instead. A failed lookup
         * does nothing, leaving the flags untouched.
         */
        private void downloadVid() {
            if (!downloadPaused) {
                BaasFile.fetch(baasDocument.getString("videoId"), new BaasHandler<BaasFile>() {
                    @Override
                    public void handle(final BaasResult<BaasFile> result) {
                        if (result.isSuccess()) {
                            vidFile = result.value();
                            if (savePath.equals("")) {
                                String actName = activity.getLocalClassName();
                                savePath = setupAudioFolder(".ToonHive/Temp/vidCache" + actName, "ToonCache" + vidNumber + ".mp4");
                            }
                            // The busy flags are set only once the file lookup succeeds, not when
                            // the request is first sent.
                            downloadingVideo = true;
                            aVideoDownloading = true;
                            vidDownloadToken = result.value().download(savePath, vidOnDownLoaded);
                        }
                    }
                });
            } else {
                downloadingVideo = true;
                aVideoDownloading = true;
                downloadPaused = false;
                vidDownloadToken.resume(vidOnDownLoaded);
            }
        }

        /**
         * Cancels and aborts the running request and blocks chaining; pauseAllDownloadingVideos
         * calls it only for items with downloadingVideo set, which downloadVid sets just before
         * storing the token.
         */
        public void pauseDownload() {
            allowedToDownloadNext = false;
            downloadingVideo = false;
            vidDownloadToken.cancel();
            vidDownloadToken.abort();
        }

        /**
         * Fetches this item's cover URI in a background job, refreshes the rows, then hands on to
         * the next item through executeNextCoverDownload. A document without coverImageID gets the
         * fallback URI at once and the chain continues on the current thread; a failed fetch
         * leaves coverImageUrl null but still continues the chain.
         */
        public void getThisCoverImageUrl() {
            final String imageId = baasDocument.getString("coverImageID");
            if (imageId == null) {
                coverImageUrl = Uri.parse("http://www.how-to-draw-funny-cartoons.com/image-files/cartoon-dolphin-4.jpg");
                notifydataSetChangedOnUI();
                executeNextCoverDownload();
                return;
            }
            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                @Override
                public void doOnBackground() {
                    BaasResult<BaasFile> result = BaasFile.fetchSync(imageId);
                    try {
                        coverImageUrl = result.get().getStreamUri();
                        notifydataSetChangedOnUI();
                    } catch (BaasException e) {
                        e.printStackTrace();
                    }
                    executeNextCoverDownload();
                }
            });
        }

        /**
         * Moves the cover chain forward: the next position fetches its cover only if it has none,
         * so an item already done ends the chain there. Past the last item, when the latest load
         * added anything, it may start the automatic video download of the batch's first item.
         */
        public void executeNextCoverDownload() {
            if ((vidNumber + 1) < newestToons.size()) {
                VidStatus nextvid = newestToons.get(vidNumber + 1);
                if (nextvid.coverImageUrl == null)
                    nextvid.getThisCoverImageUrl();
            }
            else if (loadedMoreItems) { // search from start
                // startIndex equals the size when the batch added nothing, so there is no item to
                // start from.
                if (startIndex == newestToons.size())
                    return;
                VidStatus nextvid = newestToons.get(startIndex);
                // All four conditions must hold; allowedToDownloadNext here is this last item's
                // own flag, not the next item's.
                if (!nextvid.videoDownloaded)
                    if (autoDownloadVideoIsOn)
                        if (!aVideoDownloading)
                            if (allowedToDownloadNext)
                                nextvid.downloadVideoInBg();
                if (aVideoDownloading)
                    toast("cant download this video now because a video is downloading");
            }
        }

        /**
         * Starts the next position's video if it is not downloaded yet; the download handler calls
         * this to keep the video chain going.
         */
        public void executeNextVideoDownload() {
            if ((vidNumber + 1) < newestToons.size()) {
                VidStatus nextvid = newestToons.get(vidNumber + 1);
                if (!nextvid.videoDownloaded)
                    nextvid.downloadVideoInBg();
            }
        }

        /**
         * Marks the video as gone, asks TinyDB to delete the file at savePath and lowers the
         * cached count.
         */
        public void evictVideo(){
            videoDownloaded = false;
            tinydb.deleteImage(savePath);
            cachedVideoCount--;
        }

        /**
         * Download completion handler. On success it computes the preview size, which can reset
         * videoDownloaded to false when the file's metadata cannot be read, and stores a
         * persistent savePath+"downloaded" flag only if the item was clicked while downloading.
         * Either way the busy flags are cleared before the chain may continue.
         */
        BaasHandler<Pair<BaasFile, String>> vidOnDownLoaded = new BaasHandler<Pair<BaasFile, String>>() {
            @Override
            public void handle(BaasResult<Pair<BaasFile, String>> result) {
                if (result.isSuccess()) {
                    videoDownloaded = true;
                    setPreviewVidDimensions(mVidStatus, savePath);
                    if (vidDowloadIsSubscribed)
                        tinydb.putBoolean(savePath+"downloaded", true);
                    notifydataSetChangedOnUI();
                    cachedVideoCount++;
                }
                else {
                    videoDownloaded = false;
                    toast("failed to download vid");
                }
                downloadingVideo = false;
                aVideoDownloading = false;

                // Chaining needs this item's allowedToDownloadNext, which pauses and getView
                // clear, and the auto-download switch.
                if (allowedToDownloadNext)
                    if (autoDownloadVideoIsOn)
                        if (!aVideoDownloading)
                            executeNextVideoDownload();

            }
        };
    }

    /**
     * Public snapshot of one item plus several fields read from its document; the click handlers
     * store it in TinyDB under clickedToonStatus, and the document-only constructor keeps one in
     * statusForToonViewer.
     */
    public class MiniVidStatus {
        public boolean videoDownloaded = false;
        public boolean downloadingVideo = false;
        public boolean downloadPaused = false;
        public boolean allowedToDownloadNext = true;
        public boolean isMod = false;
        public BaasDocument baasDocument = null;
        public String toonDocId = null, videoOnDriveId, localToonID, projectZipID, versionNumber;
        public BaasFile vidFile = null;
        public long zipFileSizeMB = 0;
        public String savePath = "";
        public String coverImageUrlString = null;
        public int vidNumber = -1;
        public int resizedWidth = 0;
        public int resizedHeight = 0;
        public int durationMilisec = 0;
        public JsonObject attachedData;

        public MiniVidStatus(final VidStatus vidstatus) {
            videoDownloaded = vidstatus.videoDownloaded;
            downloadingVideo = vidstatus.downloadingVideo;
            downloadPaused = vidstatus.downloadPaused;
            allowedToDownloadNext = vidstatus.allowedToDownloadNext;
            baasDocument = vidstatus.baasDocument;
            vidFile = vidstatus.vidFile;
            attachedData = vidstatus.vidFile.getAttachedData();
            localToonID = baasDocument.getString("LocalToonID");
            videoOnDriveId = baasDocument.getString("videoOnDriveId");
            projectZipID = baasDocument.getString("projectZipID");
            versionNumber = baasDocument.getString("versionNumber");
            isMod = baasDocument.getBoolean("isMod");
            toonDocId = baasDocument.getId();
            savePath = vidstatus.savePath;
            vidNumber = vidstatus.vidNumber;
            resizedWidth = vidstatus.resizedWidth;
            resizedHeight = vidstatus.resizedHeight;
            durationMilisec = vidstatus.durationMilisec;
            zipFileSizeMB = baasDocument.getLong("zipFileMbSize");
        }
    }

    /**
     * Row adapter for the horizontal mods list; each item is a position into newestToons, and each
     * row shows a preview plus the mod's short description and like count.
     */
    public class ModsAdapter extends ArrayAdapter<Integer> {
        ViewHolder viewHolder;
        View view;

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The last bound view and holder are kept in fields and reassigned on every call.
            this.view = view;
            if (this.view == null) {
                this.view = LayoutInflater.from(context).inflate(R.layout.mod_preview_widget, viewGroup, false);
                viewHolder = new ViewHolder();

                viewHolder.widgetIndex = (TextView) this.view.findViewById(R.id.widget_index_textview);
                viewHolder.videoView = (FlowVideoView) this.view.findViewById(R.id.videoView);
                viewHolder.toonCurtiain = (DynamicHeightImageView) this.view.findViewById(R.id.canvas_curtain);
                viewHolder.videoHolder = (FrameLayout) this.view.findViewById(R.id.video_holder);
                viewHolder.mainChangeTV = (TextView) this.view.findViewById(R.id.mod_main_change_textview);
                viewHolder.likeCountTV = (TextView) this.view.findViewById(R.id.vote_count_tv);
                // Sized only when first inflated; recycled views keep the size they were given
                // then.
                setModWidgetDimensions(this.view);

                this.view.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) view.getTag();

            int theNumber = getItem(i);
            // The position goes into a TextView in the row so the click handler can recover it
            // from the view with getWidgetIndex.
            viewHolder.widgetIndex.setText("" + theNumber);
            setImageView(viewHolder, theNumber);
            VidStatus thisVid = newestToons.get(theNumber);

            // Display rule: a downloaded video with autoplay on plays when the list is not being
            // touch-scrolled and only restarts if the view holds a different path; during a scroll
            // a view already on this path keeps showing it and others show the cover. Otherwise
            // the cover is shown with a loading placeholder, and if its URI is known an automatic
            // download may start when none is marked as running.
            if (thisVid.videoDownloaded) {
                if (autoPlayIsOn) {
                    String vidFilePath = thisVid.savePath;
                    if (!scrolling) {
                        if (!viewHolder.videoView.videoPath.equals(vidFilePath)) {
                            setVideoDimension(thisVid, viewHolder.videoView);
                            playVideo(viewHolder.videoView, vidFilePath);
                        }
                        viewHolder.videoView.setVisibility(View.VISIBLE);
                        viewHolder.toonCurtiain.setVisibility(View.GONE);
                    }
                    else {
                        if (viewHolder.videoView.videoPath.equals(vidFilePath)) {
                            viewHolder.videoView.setVisibility(View.VISIBLE);
                            viewHolder.toonCurtiain.setVisibility(View.GONE);
                        }
                        else {
                            viewHolder.videoView.setVisibility(View.GONE);
                            viewHolder.toonCurtiain.setVisibility(View.VISIBLE);
                            Picasso.with(context).load(thisVid.coverImageUrl).placeholder(R.drawable.toon_cover_placeholder).into(viewHolder.toonCurtiain);
                        }
                    }
                }
                else {
                    if (thisVid.coverImageUrl != null) {
                        if (!aVideoDownloading) {
                            if (autoDownloadVideoIsOn) {
                                // Clearing allowedToDownloadNext stops this download from chaining
                                // to the next item when it completes.
                                thisVid.allowedToDownloadNext = false;
                                thisVid.downloadVideoInBg();
                            }
                        }

                        viewHolder.videoView.setVisibility(View.GONE);
                        viewHolder.toonCurtiain.setVisibility(View.VISIBLE);
                        Picasso.with(context).load(thisVid.coverImageUrl).placeholder(R.drawable.hour_glass_loading).into(viewHolder.toonCurtiain);
                    } else {
                        viewHolder.videoView.setVisibility(View.GONE);
                        viewHolder.toonCurtiain.setVisibility(View.VISIBLE);
                        Picasso.with(context).load(R.drawable.hour_glass_loading).into(viewHolder.toonCurtiain);
                    }
                }
            } else {
                if (thisVid.coverImageUrl != null) {
                    if (!aVideoDownloading) {
                        if (autoDownloadVideoIsOn) {
                            thisVid.allowedToDownloadNext = false;
                            thisVid.downloadVideoInBg();
                        }
                    }

                    viewHolder.videoView.setVisibility(View.GONE);
                    viewHolder.toonCurtiain.setVisibility(View.VISIBLE);
                    Picasso.with(context).load(thisVid.coverImageUrl).placeholder(R.drawable.hour_glass_loading).into(viewHolder.toonCurtiain);
                } else {
                    viewHolder.videoView.setVisibility(View.GONE);
                    viewHolder.toonCurtiain.setVisibility(View.VISIBLE);
                    Picasso.with(context).load(R.drawable.hour_glass_loading).into(viewHolder.toonCurtiain);
                }
            }
            // While ToonViewer is being launched, each row bound here stops playback and forgets
            // its path, so playback restarts when the rows are redrawn later.
            if (aboutToStartIntent) {
                viewHolder.videoView.videoPath = "";
                viewHolder.videoView.stopPlayback();
            }
            String mainChgTxt = "", likeCntTxt = "";
            try {
                JsonObject selectedMod = null;
                // Finds this document's entry in allModsArray by ToonDocId; if several match, the
                // last one wins. If none match, selectedMod stays null, the next call throws, and
                // the catch shows the two list sizes in place of the description.
                for (int m = 0; m < allModsArray.size(); m++)
                    if (thisVid.baasDocument.getId().equals(allModsArray.getObject(m).getString("ToonDocId")))
                        selectedMod = allModsArray.getObject(m);
                mainChgTxt = selectedMod.getString("modShortDescription");
                likeCntTxt = "" + selectedMod.getLong("LikeCount");
                viewHolder.mainChangeTV.setText(mainChgTxt);
                viewHolder.likeCountTV.setText(likeCntTxt);
            } catch (Exception e) {
                e.printStackTrace();
                String message = "newTnsAry size: " + newestToons.size() + "|| modAr size: " + allModsArray.size();
                mainChgTxt = message;
                viewHolder.mainChangeTV.setText(mainChgTxt);
            }

            // A new listener is set on every bind, so the position is read from the view at click
            // time rather than captured here.
            viewHolder.videoHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The holder's parent is the row that contains the index TextView.
                    View parentWidget = (View)view.getParent();
                    int clickedidx = getWidgetIndex(parentWidget);
                    clickedIndex = clickedidx;
                    VidStatus thisStatus = newestToons.get(clickedidx);
                    // An item becomes clickable only once its cover URI is known.
                    if (thisStatus.coverImageUrl == null) {
                        toast("still loading this Toon..");
                        return;
                    }
                    // Blocks further clicks until notifyBackFromOpenToonIntent clears the flag.
                    if (itemAlreadyClicked) {return;}
                    itemAlreadyClicked = true;
                    // A download still running is marked so its completion records a persistent
                    // downloaded flag.
                    if (thisStatus.downloadingVideo)
                        thisStatus.vidDowloadIsSubscribed = true;

                    MiniVidStatus MiniVideoStatus = new MiniVidStatus(thisStatus);
                    // The intent carries only a boolean extra; the item snapshot goes through
                    // TinyDB under this key.
                    tinydb.putObject("clickedToonStatus", MiniVideoStatus);
                    autoDownloadVideoIsOn = false;
                    // Turns off auto downloads and pauses the others in the background while the
                    // clicked item's download keeps running; the refresh then stops each row's
                    // playback because aboutToStartIntent is set.
                    pauseAllDownloadingVideos(true, true);
                    aboutToStartIntent = true;
                    notifyDataSetChanged();
                    Intent intent = new Intent(activity, ToonViewer.class);
                    intent.putExtra("launchedWithPrefetchedBundle", true);
                    activity.startActivityForResult(intent, REQUEST_CODE_OPEN_TOON);

                }
            });


            return this.view;
        }

        /**
         * Stores a bitmap only when the key is absent, so the first bitmap for a key is kept.
         */
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        /**
         * Any exception, including a cache that was never created in mods mode, gives null.
         */
        private Bitmap getBitmapFromMemCache(String key) {
            Bitmap result = null;
            try {
                result = mMemoryCache.get(key);
            } catch (Exception e) {}
            return result;
        }

        /**
         * Does nothing; covers are loaded with Picasso in getView.
         */
        private void setImageView(ViewHolder holderview, int theNumber) {
        }

        private class ViewHolder {
            TextView widgetIndex, mainChangeTV, likeCountTV, approvedTV;
            FlowVideoView videoView;
            DynamicHeightImageView toonCurtiain;
            FrameLayout videoHolder;


        }

    }

    /**
     * Row adapter for the vertical staggered grid, with the same display and click rules as
     * ModsAdapter but without the mod text.
     */
    public class GoogleCardsAdapter extends ArrayAdapter<Integer> {
        ViewHolder viewHolder;
        View view;
        Toon mToon;

        /**
         * Creates the shared bitmap cache sized in kilobytes at a twentieth of the maximum heap.
         * Example: a 256 MB heap is 262144 KB, giving a 13107 KB cache.
         */
        public GoogleCardsAdapter() {
            final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory/20;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Counts each bitmap by its byte size in kilobytes, matching the unit of the
                    // cache size.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            this.view = view;
            if (this.view == null) {
                this.view = LayoutInflater.from(context).inflate(R.layout.toon_thumbnail_pizza, viewGroup, false);
                // Applied only when a row is inflated, so recycled rows keep the background they
                // had when created.
                if (removeItemBG) {
                    this.view.setBackgroundResource(0);
                }
                viewHolder = new ViewHolder();

                viewHolder.widgetIndex = (TextView) this.view.findViewById(R.id.widget_index_textview);
                viewHolder.videoView = (FlowVideoView) this.view.findViewById(R.id.videoView);
                viewHolder.toonCurtiain = (DynamicHeightImageView) this.view.findViewById(R.id.canvas_curtain);
                viewHolder.videoHolder = (FrameLayout) this.view.findViewById(R.id.video_holder);

                this.view.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) view.getTag();

            int theNumber = getItem(i);
            viewHolder.widgetIndex.setText("" + theNumber);
            setImageView(viewHolder, theNumber);
            VidStatus thisVid = newestToons.get(theNumber);
            if (thisVid.videoDownloaded) {
                if (autoPlayIsOn) {
                    String vidFilePath = thisVid.savePath;
                    if (!scrolling) {
                        if (!viewHolder.videoView.videoPath.equals(vidFilePath)) {
                            setVideoDimension(thisVid, viewHolder.videoView);
                            playVideo(viewHolder.videoView, vidFilePath);
                        }
                        viewHolder.videoView.setVisibility(View.VISIBLE);
                        viewHolder.toonCurtiain.setVisibility(View.GONE);
                    }
                    else {
                        if (viewHolder.videoView.videoPath.equals(vidFilePath)) {
                            viewHolder.videoView.setVisibility(View.VISIBLE);
                            viewHolder.toonCurtiain.setVisibility(View.GONE);
                        }
                        else {
                            viewHolder.videoView.setVisibility(View.GONE);
                            viewHolder.toonCurtiain.setVisibility(View.VISIBLE);
                            Picasso.with(context).load(thisVid.coverImageUrl).placeholder(R.drawable.toon_cover_placeholder).into(viewHolder.toonCurtiain);
                        }
                    }
                }
                else {
                    if (thisVid.coverImageUrl != null) {
                        if (!aVideoDownloading) {
                            if (autoDownloadVideoIsOn) {
                                thisVid.allowedToDownloadNext = false;
                                thisVid.downloadVideoInBg();
                            }
                        }

                            viewHolder.videoView.setVisibility(View.GONE);
                            viewHolder.toonCurtiain.setVisibility(View.VISIBLE);
                            Picasso.with(context).load(thisVid.coverImageUrl).placeholder(R.drawable.hour_glass_loading).into(viewHolder.toonCurtiain);
                    } else {
                            viewHolder.videoView.setVisibility(View.GONE);
                            viewHolder.toonCurtiain.setVisibility(View.VISIBLE);
                        Picasso.with(context).load(R.drawable.hour_glass_loading).into(viewHolder.toonCurtiain);
                    }
                }
            } else {
                if (thisVid.coverImageUrl != null) {
                    if (!aVideoDownloading) {
                        if (autoDownloadVideoIsOn) {
                            thisVid.allowedToDownloadNext = false;
                            thisVid.downloadVideoInBg();
                        }
                    }

                        viewHolder.videoView.setVisibility(View.GONE);
                        viewHolder.toonCurtiain.setVisibility(View.VISIBLE);
                        Picasso.with(context).load(thisVid.coverImageUrl).placeholder(R.drawable.hour_glass_loading).into(viewHolder.toonCurtiain);
                } else {
                        viewHolder.videoView.setVisibility(View.GONE);
                        viewHolder.toonCurtiain.setVisibility(View.VISIBLE);
                    Picasso.with(context).load(R.drawable.hour_glass_loading).into(viewHolder.toonCurtiain);
                }
            }
            if (aboutToStartIntent) {
                viewHolder.videoView.videoPath = "";
                viewHolder.videoView.stopPlayback();
            }

            // Same click flow as in ModsAdapter: recover the position from the row, require a
            // cover URI, snapshot to TinyDB, pause other downloads and open ToonViewer.
            viewHolder.videoHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View parentWidget = (View)view.getParent();
                    int clickedidx = getWidgetIndex(parentWidget);
                    clickedIndex = clickedidx;
                    VidStatus thisStatus = newestToons.get(clickedidx);
                    if (thisStatus.coverImageUrl == null) {
                        toast("still loading this Toon..");
                        return;
                    }
                    if (itemAlreadyClicked) {return;}
                    itemAlreadyClicked = true;
                    if (thisStatus.downloadingVideo)
                        thisStatus.vidDowloadIsSubscribed = true;

                    MiniVidStatus MiniVideoStatus = new MiniVidStatus(thisStatus);
                    tinydb.putObject("clickedToonStatus", MiniVideoStatus);
                    autoDownloadVideoIsOn = false;
                    pauseAllDownloadingVideos(true, true);
                    aboutToStartIntent = true;
                    notifyDataSetChanged();
                    Intent intent = new Intent(activity, ToonViewer.class);
                    intent.putExtra("launchedWithPrefetchedBundle", true);
                    activity.startActivityForResult(intent, REQUEST_CODE_OPEN_TOON);

                }
            });

            return this.view;
        }

        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        private Bitmap getBitmapFromMemCache(String key) {
            Bitmap result = null;
            try {
                result = mMemoryCache.get(key);
            } catch (Exception e) {}
            return result;
        }

        private void setImageView(ViewHolder holderview, int theNumber) {
        }

        private class ViewHolder {
            TextView widgetIndex;
            FlowVideoView videoView;
            DynamicHeightImageView toonCurtiain;
            FrameLayout videoHolder;


        }

    }

    /**
     * Posts the toast to the main thread so background jobs and BaasBox callbacks can call it.
     */
    public void toast(final String theText) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(context, theText, Toast.LENGTH_LONG).show();
            }
        });
    }
}
