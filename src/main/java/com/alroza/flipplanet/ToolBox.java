package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.LoaderBackgroundObjects;
import com.alroza.flipplanet.util.LoaderImageObjects;
import com.alroza.flipplanet.util.LoaderSoundClipObjects;
import com.alroza.flipplanet.util.LoaderVoiceFilters;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.learnstation.util.FileDriverC;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.User;
import com.alroza.soundwand.R;
import com.alroza.soundwand.util.BillingHolder;
import com.alroza.soundwand.util.Tools;
import com.pheelicks.visualizer.VisualizerView;
import com.sephiroth.hlistview.widget.AdapterView;
import com.sephiroth.hlistview.widget.HListView;
import java.util.ArrayList;
import java.util.HashMap;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.collection.LruCache;
import com.alroza.flipplanet.util.Purchase;
import com.alroza.learnstation.SignInActivity;
import com.alroza.soundwand.App;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.etsy.android.grid.util.DynamicHeightImageView;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.GenericTypeIndicator;
import com.firebase.client.ValueEventListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.jess.ui.TwoWayAbsListView;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.pheelicks.visualizer.renderer.LineRenderer;
import com.pierfrancescosoffritti.youtubeplayer.player.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView;
import com.squareup.picasso.Picasso;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;
import jp.wasabeef.blurry.Blurry;
import me.xdrop.fuzzywuzzy.FuzzySearch;

/**
 * **********************
 * ** ToolBox Class  ***
 * ********************
 * <p>
 * Class containing some common functions.
 */
public class ToolBox extends Activity implements BillingProcessor.IBillingHandler {

    /**
     * Ordered image-object IDs read from the "imageObjectsIds" TinyDB list. Adapter items are
     * positions into this list, so position 0 is the first ID; downloaded objects are inserted at
     * index 0, which shifts every later position by one.
     */
    ArrayList<String> iObjecstsIds;
    /**
     * Maps each image-object ID to the object stored in TinyDB under that same ID as key;
     * getIoPath and getIoObject first take the ID from the list by position and then look it up
     * here.
     */
    HashMap<String,ImageObject> iObjecstsMap;

    /**
     * Ordered background IDs read from the "BgObjectsIds" TinyDB list; positions in this list are
     * what the local backgrounds adapter holds as items.
     */
    ArrayList<String>bgObjecstsIds;
    /**
     * Background objects keyed by ID, filled from TinyDB in loadBgObjectsMap and updated after
     * publishing or downloading.
     */
    HashMap<String,BackgroundObject> bgObjecstsMap;

    /**
     * One list view per tool kind; the clip grid gets 2 columns and the filter grid 3 in onCreate,
     * and all four share the blurred background drawable built in setSmoothBgOnListViews.
     */
    public HListView bgHlist;
    public GridView clipGridView;
    public GridView filtersHlist;
    public HListView imageObjHList;
    /**
     * The lastplayed indexes start at -1 once a list has loaded; they hold the widget tapped last,
     * which makes a second tap on it stop playback. The playing indexes name the flag to clear
     * when playback ends or moves to another widget.
     */
    int playingIndexFilters,lastplayedIndexFilter,lastplayedLayerIndexClips,playingLayerIndexClips;
    /**
     * One flag per sound-clip position, read by SoundClipsAdapter so a recycled row still shows
     * the stop icon and visualizer while its clip plays; it must grow and shrink together with the
     * adapter's items.
     */
    public ArrayList<Boolean> layerPlayingClips;
    /**
     * One flag per voice-filter position, read by VoiceFiltersAdapter to hide the name label on
     * the row that is playing; kept the same length as the adapter's items.
     */
    public ArrayList<Boolean> playingFilterList;
    /**
     * Play/stop icon of the clip playing now, in the list or in a dialog; the completion listener
     * and closeVisualiserForOtherToolType search its parent for the visualizer to fade out.
     */
    ImageView playingBtnClips;

    /**
     * When a flag is true, that kind's adapter shows cloud loader entries, taps open buy dialogs,
     * the add button becomes a search toggle, and onActivityResult skips reloading local items.
     */
    public boolean showingCloudImageObjects,showingCloudBgObjects,showingCloudSclipsObjects ,showingCloudVoiceFilters;
    /**
     * Set on the main thread only after the voice filter adapter is attached; the "shopping"
     * intent action reads it to decide whether the store can be shown at once.
     */
    boolean voiceFiltersLoaded;
    /**
     * playingFromDialog is true when playback started inside a publish or buy dialog, so the
     * completion and switch handlers leave the list flags alone. isBackStageJob lets syncMyObjects
     * skip waiting for loaders that a background-only instance never creates.
     */
    boolean playingFromDialog,isBackStageJob;
    /**
     * Bitmap shown in the preview dialog; it is recycled when that dialog is dismissed, so it is
     * only valid while the dialog is open.
     */
    Bitmap previewImage;
    /**
     * Object being paid for, set by a buy button before wallet payment or billing starts and read
     * later by processPurchasedObject, which may run from the billing callback.
     */
    Object purchasedObj;
    /**
     * Cloud loaders, created at the end of the matching background load; code that needs them
     * either spins with Thread.yield until all four are non-null or assumes a load has finished.
     */
    LoaderImageObjects cloudImageObjectsLoader;
    LoaderBackgroundObjects cloudBgObjectsLoader;
    LoaderSoundClipObjects cloudSoundClipsLoader;
    LoaderVoiceFilters cloudVoiceFilterLoader;

    /**
     * Buy button disabled while a purchase is in flight; onBillingError re-enables it so the user
     * can retry.
     */
    ImageButton clickedPurchaseBtn;

    //sound
    ArrayList<String>clipIds;
    /**
     * Sound clips keyed by ID, filled from TinyDB and updated on publish and download.
     */
    HashMap<String,SoundClip>clipsMap;

    /**
     * Builds the Firebase node references for users, questions and the four object kinds.
     */
    BasePaths basePaths;

    /**
     * Ordered voice-filter IDs from the "CustomDspObjectsIds" TinyDB list; positions into it are
     * the local filter adapter's items.
     */
    ArrayList<String> dspIds;
    /**
     * Voice-filter objects keyed by ID, read from TinyDB under each ID.
     */
    HashMap<String,DuckyDspObj> dspObjMap;
    /**
     * Item counts of the four local lists, refreshed whenever a local list is (re)shown.
     */
    int maxnumiObjects,maxnumBgs,maxnumSoundClips,maxnumVoiceFilters;

    /**
     * Adapters hold Integer positions only; getView resolves each position against the local lists
     * or the loader's adaptiveList, depending on the matching showingCloud flag.
     */
    public ImageObjsAdapter objectsGridAdapter;
    public BackgroundsAdapter backgroundsAdapter;
    public SoundClipsAdapter soundClipsAdapter;
    public VoiceFiltersAdapter voiceFiltersAdapter;
    /**
     * Queue of object IDs to publish, filled from a toon and consumed from the front by
     * publishNextObjOnQue; downloadToonTools also appends the toon's IDs to it.
     */
    ArrayList<String> publishingIDs;

    /**
     * Shared image loader that also caches storage download Uris by file ID in uriHashMap; cloud
     * thumbnails, previews and streamed sounds go through it.
     */
    public Dicasso dicasso;
    PopupMenu popupMenu;

    /**
     * Question fetched by downloadToonTools; its four ID maps list the tools to download.
     */
    Question dwnToon;
    /**
     * Toon read from TinyDB by publishToonTools; its four ID maps give the tools to queue for
     * publishing.
     */
    Toon toonO;

    /**
     * 0 before anything has played, 1 for a sound clip, 2 for a voice filter; the completion
     * listener and closeVisualiserForOtherToolType use it to decide which widget's visualizer and
     * icon to reset.
     */
    int  LastPlayedAsset;
    /**
     * Single player shared by clips and filters in lists and dialogs; each play replaces it, and
     * stopSound or the completion listener releases it and sets it to null.
     */
    MediaPlayer mediaPlayer;
    /**
     * Display size in pixels from getScreenDimensions, used for dialog heights and widget sizes.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Request codes for the four manager screens; onActivityResult and the startActivityForResult
     * calls use the same values as literals 100, 200, 300 and 400.
     */
    final int ACTION_IO= 100;
    final int ACTION_BG= 200;
    final int ACTION_SC= 300;
    final int ACTION_VF= 400;

    /**
     * Request code for the sign-in screen; a result triggers a wallet recount and the first-launch
     * sync.
     */
    final int SIGN_IN = 500;
    /**
     * Sum of every tip amount in the signed-in user's tip jar, negative deductions included.
     * sumUpWallet sets it in the background and a wallet purchase lowers it locally.
     */
    float myBankTotal;
    /**
     * Both purchaseDialog and the list-holder frames below are only ever set here, never assigned
     * elsewhere in this class.
     */
    Dialog purchaseDialog;
    /**
     * Billing processor taken from the shared BillingHolder; it is fetched again in onResume and
     * released in onDestroy.
     */
    BillingProcessor bp;
    /**
     * Search boxes, one per kind, shown in place of the section title while searching the store.
     */
    EditText searchTbIO,searchTbBG,searchTbSC,searchTbVF;
    /**
     * Reset to false each time a buy dialog opens and set when the known balance covers the price;
     * processPurchasedObject reads it to choose between a tip-jar deduction and consuming a
     * billing purchase.
     */
    boolean payingFromWallet;
    /**
     * The activity itself, passed to billing and to dialogs that need an Activity rather than the
     * application context.
     */
    Activity myActivity;
    /**
     * restoreButton starts a full sync; profilePic appears only when another user's tools are
     * shown.
     */
    ImageView restoreButton,profilePic;

    /**
     * Section titles, hidden while the matching search box is visible and shown again after a
     * search.
     */
    TextView imageObjectTitleTV,
            backgroundsTitleTV,soundCLipsTitleTV,voiceFilterTitleTV;

    /**
     * Application context, used for TinyDB, toasts, assets and audio; the background constructor
     * sets it from its argument instead.
     */
    Context context;
    TinyDB tinydb;

    /**
     * Asset folder names for stock images. Code treats any path containing "stamp" or "background"
     * as a stock asset: it loads the path from assets and refuses to edit it.
     */
    String imageObjsAssetPath="spen_sdk_resource_stamp";
    String bgsAssetPath="spen_sdk_resource_background";

    /**
     * Per-kind action buttons; their icons and meaning change when a section switches between
     * local and store mode.
     */
    ImageButton expandImageObjectBtn,addImageObjectBtn,shopImageObjectBtn,
            expandBackgroundsBtn,addBackgroundBtn,shopBackgroundBtn,
            expandSoundClipBtn,addSoundCLipBtn,shopSoundCLipBtn,
            expandVoiceFilterBtn,addVoiceFilterBtn,shopVoiceFilterBtn;

    /**
     * Section holders that Blurry blurs to push focus onto the section an intent asks for.
     */
    FrameLayout ioListHolder,scListHolder,bgListHolder,vfListHolder;
    /**
     * Row view of the voice filter playing now; completion and switching look up its visualizer
     * and name label.
     */
    View playingFilterWidget;
    /**
     * Uploader bound to the user name read in onCreate; its uploadFile returns a Storage
     * UploadTask.
     */
    FileDriverC picUploader;
    /**
     * Set only by publishToonTools; when non-null, dismissing any publish dialog moves on to the
     * next queued ID.
     */
    User pubUser;
    /**
     * No-argument constructor needed for the activity to be created by the framework.
     */
    public ToolBox(){
    }

    /**
     * Helper constructor for use without the activity lifecycle: onCreate never runs, so no views
     * or loaders exist. A background job loads the four local maps and, when syncObjects is true,
     * may start a sync.
     */
    public  ToolBox(final boolean forQuickJob, final Context ctx, final boolean syncObjects){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // Set before any sync so syncMyObjects skips the loop that waits for loaders,
                // which never get created in this mode.
                isBackStageJob=forQuickJob;
                context=ctx;
                tinydb=new TinyDB(context);
                basePaths=new BasePaths();
                loadImageObjectsMap();
                loadBgObjectsMap();
                loadClipsMapCustom();
                loadVoiceFilterMapCustom();
                if(!syncObjects){
                    return;
                }
                // Launch counter: a stored 0 syncs and stores 1, a stored 1 skips and stores 2,
                // and a stored 2 syncs again. In effect only the run that reads exactly 1 skips
                // the sync.
                int syncCount=tinydb.getInt("syncCount");

                if(syncCount!=1){
                    syncAllObjectsStockAndMine();
                }

                // The pre-increment stores the incremented value, so each run moves the counter up
                // by one.
                tinydb.putInt("syncCount",++syncCount);
            }
        });

    }

    /**
     * Queues a background job that pulls missing sound clips and voice filters either from the
     * signed-in special user's own collection or from the "creator" account's collection.
     */
    public void syncAllObjectsStockAndMine(){

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                boolean onHistory=true;
                // Only special users with a stored sign-in name sync their own collection; the
                // "creator" account does not also sync itself as the default collection.
                if(Tools.isUserSpecial(context)){
                    String userName=getCurrentUserName();

                    if(userName!=null){
                        syncMyObjects(true);
                    }
                    if(userName!=null && userName.equals("creator")){
                        onHistory=false;
                    }
                }

                // isUI false makes syncMyObjects read the "creator" account instead of the
                // signed-in user.
                if(onHistory){
                    syncMyObjects(false);
                }
            }
        });

    }


    /**
     * Synchronous clip load with no adapter or playing flags; the background constructor uses it,
     * while the activity uses loadSoundClips instead.
     */
    public void loadClipsMapCustom(){
        clipIds = tinydb.getListString("clipIDs");
        clipsMap=new HashMap<String, SoundClip>();

        for (String key : clipIds) {
            SoundClip object = tinydb.getObject(key, SoundClip.class);
            clipsMap.put(key,object);
        }
    }



    /**
     * Synchronous voice-filter load without adapter or flags, for the background constructor.
     */
    public void loadVoiceFilterMapCustom(){
        dspIds = tinydb.getListString("CustomDspObjectsIds");
        dspObjMap=new HashMap<String, DuckyDspObj>();
        for (String key : dspIds) {
            DuckyDspObj object = tinydb.getObject(key, DuckyDspObj.class);
            dspObjMap.put(key,object);
        }
    }


    /**
     * Finds the views, initialises flags and shared helpers, then starts the background loads, the
     * first-layout work, the wallet count and the listeners, in that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tool_box);


        // The application context is used instead of the activity, so TinyDB, toasts and asset
        // reads do not hold the activity.
        context=this.getApplicationContext();
        tinydb=new TinyDB(context);
        myActivity=this;

        // Dicasso is a shared instance given its own TinyDB; it also holds the Uri cache that
        // cloud playback and previews rely on.
        dicasso = Dicasso.getInstance(new com.alroza.flipplanet.util.TinyDB(context), context);
        bp=BillingHolder.getInstance().getBp(this);

        // Must run before anything that sizes dialogs or widgets from screenWidth or screenHeight.
        getScreenDimensions();
        basePaths=new BasePaths();
        // Bound to the name stored at this moment; a sign-in later in the session does not update
        // the uploader.
        picUploader=new FileDriverC(getCurrentUserName());

        restoreButton=(ImageView)findViewById(R.id.sync_tools_btn);

        profilePic=(ImageView)findViewById(R.id.profilePic);


        imageObjHList = (HListView) findViewById(R.id.imageObjs);
        bgHlist = (HListView) findViewById(R.id.backgroundsBox);
        clipGridView = (GridView) findViewById(R.id.horizontal_gridview);
        filtersHlist = (GridView) findViewById(R.id.filtersHlist);
        ioListHolder = (FrameLayout) findViewById(R.id.list_holder_io);
        bgListHolder = (FrameLayout) findViewById(R.id.list_holder_bg);
        scListHolder = (FrameLayout) findViewById(R.id.list_holder_sc);
        vfListHolder = (FrameLayout) findViewById(R.id.list_holder_vf);

        myBankTotal=0;
        LastPlayedAsset=0;

        // Every mode flag starts false, so the sections open in local mode.
        playingFromDialog=false;
        isBackStageJob=false;
        publishingIDs=new ArrayList<>();
        showingCloudImageObjects=false;
        showingCloudBgObjects=false;
        showingCloudSclipsObjects=false;
        showingCloudVoiceFilters=false;
        voiceFiltersLoaded=false;


        // Column counts are fixed here; adjustWidgetSizeVoiceFilter and adjustWidgetSizeSoundCLip
        // size the cells to match.
        clipGridView.setNumColumns(2);
        filtersHlist.setNumColumns(3);

        // These loads run in background jobs and attach their adapters later on the main thread,
        // so adapters and loaders can still be null right after onCreate.
        loadImageObjects();
        loadBackgrounds();
        loadSoundClips();
        // Registers a one-shot layout callback; it runs after setListeners has found the action
        // buttons that the intent actions hide or change.
        handleIntentTask();
        // Fetches the tip jar so buy dialogs can offer wallet payment; it does nothing when nobody
        // is signed in.
        sumUpWallet();
        setListeners();
    }

    /**
     * Wires the action buttons, the sync button, long-press menus and item taps for all four
     * sections.
     */
    public void setListeners(){
        setMainActionBtnsListeners();
        // One press starts a full sync and disables the button; nothing in this class enables it
        // again.
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncAllObjectsStockAndMine();
                restoreButton.setEnabled(false);
            }
        });


        /*
        ImageObjects
         */

        imageObjHList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Returning true consumes the long press, so the normal tap handler does not also
            // fire.
            @Override
            public boolean onItemLongClick(com.sephiroth.hlistview.widget.AdapterView<?> adapterView, View view, int i, long l) {
                showPopupMenuImageObject(view, i);
                return true;
            }
        });

        bgHlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(com.sephiroth.hlistview.widget.AdapterView<?> adapterView, View view, int i, long l) {
                showPopupMenuBackgrounds(view, i);
                return true;
            }
        });

        // Clip and filter grids use the platform AdapterView, while the image and background lists
        // use the HListView variant, hence the two listener types.
        clipGridView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                showPopupMenuSoundClips(view, i);
                return true;
            }
        });

        filtersHlist.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                showPopupMenuVoiceFilters(view, i);
                return true;
            }
        });

        // In local mode a tap previews the stored image; in store mode it opens the buy dialog for
        // the loader entry at that position.
        imageObjHList.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(com.sephiroth.hlistview.widget.AdapterView<?> adapterView, View view, int pos, long l) {
                if(!showingCloudImageObjects) {
                    showImagePreviewDialog(getIoPath(pos));
                }else{
                    showBuyObjectDialog(getCloudIoObject(pos));
                }
            }
        });

        // Same split as image objects: local preview or store buy dialog.
        bgHlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(com.sephiroth.hlistview.widget.AdapterView<?> adapterView, View view, int pos, long l) {

                if(!showingCloudBgObjects) {
                    showImagePreviewDialog(getBgPath(pos));
                }else{
                    showBuyBgObjectDialog(getCloudBgObject(pos));
                }
            }
        });

        // Plays or stops a clip. Tapping the same widget again stops it; tapping another resets
        // the previous widget first, then the new clip starts with its visualizer linked to the
        // fresh player.
        clipGridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int pos, long id) {
                // A voice filter that is still playing gets its visualizer and label reset before
                // the clip logic runs.
                closeVisualiserForOtherToolType(1);
                // The clip index comes from the widget's hidden index label rather than the pos
                // argument.
                int widgetIndex= getWidgetIndex(view);
                if(showingCloudSclipsObjects){
                    showBuySoundClipDialog(getCloudScObject(widgetIndex));
                    return;
                }
                playingFromDialog=false;
                final ImageView playButton=(ImageView)view.findViewById(R.id.play_pause_audio_layer);

                // A second tap on the last clip stops it if it is still playing; if it had already
                // finished, the icon is simply reset to play.
                if(lastplayedLayerIndexClips==widgetIndex && mediaPlayer!=null ){
                    if( mediaPlayer.isPlaying()){
                        stopSound();
                        layerPlayingClips.set(widgetIndex,false);
                        VisualizerView visualizer=(VisualizerView)((View) playButton.getParent()).findViewById(R.id.visualizerView);
                        try {
                            visualizer.release();
                            visualizer.clearRenderers();
                        }catch (Exception e){}
                        alphaOutVisualizer(visualizer);
                    }
                    // Reset to the play icon even when nothing was playing.
                    try{
                        playButton.setImageResource(R.drawable.ic_action_play_48);
                    }catch (Exception e){}

                    return;
                }


                // Another clip played before: its stop icon, visualizer and playing flag are
                // reset; failures, such as a row scrolled out of view, are swallowed.
                if(lastplayedLayerIndexClips!=-1 && lastplayedLayerIndexClips!=widgetIndex) {
                    try {
                        playingBtnClips.setImageResource(R.drawable.ic_action_play_48);
                        VisualizerView visualizer = (VisualizerView) ((View) playingBtnClips.getParent()).findViewById(R.id.visualizerView);
                        visualizer.release();
                        visualizer.clearRenderers();
                        alphaOutVisualizer(visualizer);
                        layerPlayingClips.set(playingLayerIndexClips, false);
                    }catch (Exception e){

                    }
                }

                // Records the new widget as the toggle target and as the flag to clear on
                // completion.
                lastplayedLayerIndexClips=widgetIndex;

                layerPlayingClips.set(widgetIndex,true);
                playingLayerIndexClips=widgetIndex;
                playingBtnClips=playButton;
                playingBtnClips.setImageResource(R.drawable.ic_action_stop_48);
                LastPlayedAsset=1;
                // playSound prepares synchronously and replaces mediaPlayer, so the visualizer is
                // linked only after it returns, to the new player.
                playSound(getSoundPath(widgetIndex),false);
                VisualizerView visualizer=(VisualizerView)((View) playButton.getParent()).findViewById(R.id.visualizerView);
                visualizer.setVisibility(View.VISIBLE);
                visualizer.link(mediaPlayer);
                addLineRenderer(visualizer);
                notifyUserIfVolumeIsOff();
            }
        });

        /*
        VOICE FILTERS
        */
        filtersHlist.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){

            // Plays or stops a voice filter's processed sound. The name label flips out while
            // playing and flips back in when stopped; the toggle and switch rules match the clip
            // grid.
            @Override
            public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int pos, long id) {
                closeVisualiserForOtherToolType(2);
                int widgetIndex= getWidgetIndex(view);
                if(showingCloudVoiceFilters){
                    showBuyVoiceFilterDialog(getCloudVfObject(widgetIndex));
                    return;
                }
                playingFromDialog=false;
                final TextView filterNameTv=(TextView) view.findViewById(R.id.filter_name_tv);

                // A second tap on the same filter only acts if the player is still playing.
                if(lastplayedIndexFilter==widgetIndex && mediaPlayer!=null ){
                    if( mediaPlayer.isPlaying()){
                        stopSound();
                        playingFilterList.set(widgetIndex,false);
                        YoYo.with(Techniques.FlipInX)
                                .duration(350)
                                .playOn(filterNameTv);
                        VisualizerView visualizer=(VisualizerView)view.findViewById(R.id.visualizerView);
                        try {
                            visualizer.release();
                            visualizer.clearRenderers();
                        }catch (Exception e){}
                        alphaOutVisualizer(visualizer);
                    }
                    return;
                }

                // Resets the previously playing filter widget; exceptions are swallowed because
                // that view may have been recycled.
                if(lastplayedIndexFilter!=-1 && lastplayedIndexFilter!=widgetIndex) {
                    try {
                        TextView filterNameTv2=(TextView) playingFilterWidget.findViewById(R.id.filter_name_tv);
                        YoYo.with(Techniques.FlipInX)
                                .duration(350)
                                .playOn(filterNameTv2);
                        VisualizerView visualizer = (VisualizerView) playingFilterWidget.findViewById(R.id.visualizerView);
                        visualizer.release();
                        visualizer.clearRenderers();
                        alphaOutVisualizer(visualizer);
                        playingFilterList.set(playingIndexFilters, false);
                    }catch (Exception e){

                    }
                }

                lastplayedIndexFilter=widgetIndex;

                playingFilterList.set(widgetIndex,true);
                playingIndexFilters=widgetIndex;
                // Kept so the completion listener can find this row's visualizer and label later.
                playingFilterWidget=view;

                YoYo.with(Techniques.FlipOutX)
                        .duration(350)
                        .playOn(filterNameTv);

                LastPlayedAsset=2;
                // Filters play their stored processed sound file, modedSoundPath.
                playSound(getDspObj(widgetIndex).modedSoundPath, false);
                VisualizerView visualizer=(VisualizerView)view.findViewById(R.id.visualizerView);
                visualizer.setVisibility(View.VISIBLE);
                visualizer.link(mediaPlayer);
                addLineRenderer(visualizer);
                notifyUserIfVolumeIsOff();
            }
        });
    }

    /**
     * Releases the billing processor before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (bp != null)
            bp.release();
        super.onDestroy();
    }

    /**
     * Fetches the billing processor again, since onDestroy of a previous instance may have
     * released the shared one, and reapplies the title font.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bp=BillingHolder.getInstance().getBp(this);
        setAppFont();
    }


    /**
     * Reloads a local section after its manager screen returns, or refreshes the wallet and runs
     * the first-launch sync after sign-in. A section showing store items is left unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Image objects: the adapter is cleared and its bitmap cache emptied before reloading,
            // because an edited image can keep the same path and would otherwise show the stale
            // cached bitmap.
            case 100:
                if (showingCloudImageObjects)
                    return;
                // The adapter is null until its background load attaches it; nothing is reloaded
                // in that case.
                if (objectsGridAdapter == null) {
                    return;
                }
                objectsGridAdapter.clear();
                objectsGridAdapter.mMemoryCache.evictAll();
                loadImageObjects();

                break;

            case 200:
                if (showingCloudBgObjects)
                    return;
                if (backgroundsAdapter == null) {
                    return;
                }
                backgroundsAdapter.clear();
                backgroundsAdapter.mMemoryCache.evictAll();
                loadBackgrounds();


                break;

            case 300:
                if (showingCloudSclipsObjects)
                    return;
                if (soundClipsAdapter == null) {
                    return;
                }
                soundClipsAdapter.clear();
                soundClipsAdapter.mMemoryCache.evictAll();
                loadSoundClips();

                break;

            case 400:
                if (showingCloudVoiceFilters)
                    return;
                if (voiceFiltersAdapter == null) {
                    return;
                }
                voiceFiltersAdapter.clear();
                voiceFiltersAdapter.mMemoryCache.evictAll();
                loadVoiceFilters();
                break;
            // After sign-in, recount the wallet and, on the first launch, download the user's
            // tools.
            case 500:
                sumUpWallet();
                syncMyObjectsIfInitialLunch();
                break;

            default:

                break;
        }

    }


    /**
     * Defers intent handling until the filter grid has been laid out, because the blurred
     * background needs its drawing cache and the voice filters load from there.
     */
    public void handleIntentTask() {
        filtersHlist.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the body run once, not on every later layout
                // pass.
                filtersHlist.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                setSmoothBgOnListViews();
                loadVoiceFilters();

                // Dispatch order: user profile, shopping, publish or download a toon's tools, show
                // a toon's tools; otherwise a ToolType plus Action pair. With no extras, first-use
                // hints are shown instead.
                if (getIntent().getExtras() != null) {
                    String toolType = getIntent().getExtras().getString("ToolType", "nothing");
                    String action = getIntent().getExtras().getString("Action", "nothing");

                    // Shows another user's tools in store mode and shows that user's profile
                    // picture.
                    if (action.equals("showUserObjects")){
                        String extUserName = getIntent().getExtras().getString("externalUser", "nothing");
                        showExternalUserObjects(extUserName);
                        profilePic.setVisibility(View.VISIBLE);
                        dicasso.setProfilePicOnto(extUserName,profilePic);

                        return;
                    }
                    else if (action.equals("shopping")){

                        // The store needs all four adapters; if voice filters have not finished
                        // loading, a single delayed attempt is made instead.
                        if (voiceFiltersLoaded) {

                            showOnlyStoreItems();

                        }else
                            waitshowOnlyStoreItems();

                        return;
                    }else if (action.equals("publishToonTools")){

                        String toonID = getIntent().getExtras().getString("toonID", "nothing");
                        publishToonTools(toonID);

                        return;
                    }

                    else if (action.equals("downloadToonTools")){

                        String toonID = getIntent().getExtras().getString("toonID", "nothing");
                        downloadToonTools(toonID);

                        return;
                    }

                    else if (action.equals("showToonTools")){

                        String toonDocID = getIntent().getExtras().getString("toonDocID", "nothing");
                        showToonTools(toonDocID);
                        return;
                    }

                    // The sections unrelated to the requested tool type are blurred so the target
                    // section stands out.
                    if (!toolType.equals("nothing")) {
                        if (toolType.equals("imageObjects")) {


                            Blurry.with(context).radius(25).sampling(2).onto(bgListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(scListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(vfListHolder);

                            if (action.equals("showStore"))
                                showStoreImageObjects();
                            else if (action.equals("publish")){
                                // The object to publish is looked up by the objectID extra in the
                                // local map.
                                String id = getIntent().getExtras().getString("objectID");
                                showPublishObjectDialog(iObjecstsMap.get(id));
                            }



                        } else if (toolType.equals("backgroundObjects")) {




                            Blurry.with(context).radius(25).sampling(2).onto(ioListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(scListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(vfListHolder);


                            if (action.equals("showStore"))
                                showStoreBgObjects();
                            else if (action.equals("publish")){
                                String id = getIntent().getExtras().getString("objectID");
                                showPublishBgDialog(bgObjecstsMap.get(id));

                            }

                        } else if (toolType.equals("soundClips")) {



                            Blurry.with(context).radius(25).sampling(2).onto(vfListHolder);



                            if (action.equals("showStore"))
                                showStoreSoundClips();
                            else if (action.equals("publish")){
                                String id = getIntent().getExtras().getString("objectID");
                                showPublishSoundClipDialog(clipsMap.get(id));
                            }


                        } else if (toolType.equals("voiceFilters")) {

                            Blurry.with(context).radius(25).sampling(2).onto(scListHolder);


                            if (action.equals("showStore")) {
                                showStoreVoiceFilters();
                            }else if (action.equals("publish")){
                                String id = getIntent().getExtras().getString("objectID");
                                showPublishVoiceFilterDialog(dspObjMap.get(id));
                            }

                        }
                    }
                }else{
                    // The long-press hint appears while the stored count is 0 to 3, so at most
                    // four times, and the count goes up by one each time.
                    int notifyCount = tinydb.getInt("longclickNotifyCountToolB");
                    if (!(notifyCount > 3)) {
                        toast("Long click any object for options");
                        tinydb.putInt("longclickNotifyCountToolB", (notifyCount+1));
                    }

                    // The guide dialog is offered only once; the flag is stored before the dialog
                    // is closed.
                    boolean seen = tinydb.getBoolean("tipsHasShownOnToolbox");
                    if (!seen) {
                        showWatchGuideVideoDialog();
                        tinydb.putBoolean("tipsHasShownOnToolbox", true);
                    }

                }


            }

        });
    }


    /**
     * Asks whether to watch a guide video and opens the player if accepted. The dialog is 80% of
     * the screen width and screenHeight / 2.6 high; on 1080x1920 that is 864 by 738 pixels.
     */
    public void showWatchGuideVideoDialog(){
        final Dialog confirmExitdialog = new Dialog(this);
        confirmExitdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmExitdialog.setContentView(R.layout.dialog_watch_tutorial);

        ImageButton stillBtn = (ImageButton) confirmExitdialog.findViewById(R.id.still_in_session);
        ImageButton noMoreBtn = (ImageButton) confirmExitdialog.findViewById(R.id.no_longer_in_session);
        TextView tvQuestion = (TextView) confirmExitdialog.findViewById(R.id.question_tv);
        String qestion = "Get familiar with your ToolBox \n\n  Watch the video \uD83D\uDC47";
        tvQuestion.setText(qestion);

        confirmExitdialog.setCanceledOnTouchOutside(false);

        stillBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExitdialog.dismiss();
                // Opens the player dialog on a fixed video ID.
                showYoutubePlayerDialog("hrOI-bpIe5g");
            }
        });
        noMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               confirmExitdialog.dismiss();
            }
        });
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(confirmExitdialog.getWindow().getAttributes());

        // Width is reduced by a fifth: 1080 - 1080 / 5 = 864.
        int px = screenWidth;
        float dividier = (float) 5.00;
        float decrese = px / dividier;


        layoutParams.width =(int) (px - decrese);
        layoutParams.height = (int) (screenHeight / 2.6f);

        confirmExitdialog.show();
        confirmExitdialog.getWindow().setAttributes(layoutParams);
    }



    /**
     * Full-screen dialog with an embedded YouTube player that loads the given video when ready and
     * closes when playback ends; dismissing it releases the player and locks the activity to
     * portrait.
     */
    public void showYoutubePlayerDialog(final String videoID){
        final Dialog confirmExitdialog = new Dialog(myActivity);
        confirmExitdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmExitdialog.setContentView(R.layout.dialog_youtube_player);

        confirmExitdialog.setCanceledOnTouchOutside(false);
        final YouTubePlayerView youTubePlayerView = (YouTubePlayerView)confirmExitdialog.findViewById(R.id.youtube_player_view);


            youTubePlayerView.initialize(new YouTubePlayerInitListener() {
                @Override
                public void onInitSuccess(final YouTubePlayer initializedYouTubePlayer) {
                    initializedYouTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                        @Override
                        public void onReady() {

                            // Starts the video from second 0 once the player reports ready.
                            initializedYouTubePlayer.loadVideo(videoID, 0);

                            // The end-of-video listener is attached one second later by
                            // waitAndAddVideoEndListener.
                            waitAndAddVideoEndListener(confirmExitdialog, initializedYouTubePlayer);
                        }
                    });
                }
            }, true);
         youTubePlayerView.getPlayerUIController().showFullscreenButton(false);


         // Releasing the player on dismiss frees the embedded player whether the user closed the
         // dialog or the video ended.
         confirmExitdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                youTubePlayerView.release();
                myActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(confirmExitdialog.getWindow().getAttributes());

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        confirmExitdialog.show();
        confirmExitdialog.getWindow().setAttributes(layoutParams);

    }

    /**
     * Posts, one second later on a Handler for the calling thread's looper, the registration of a
     * listener that dismisses the dialog when the player reports state 0; every other callback is
     * left empty.
     */
    public void waitAndAddVideoEndListener(final Dialog d, final YouTubePlayer initializedYouTubePlayer){
        Runnable r = new Runnable() {
            @Override
            public void run() {
                YouTubePlayerListener listener = new YouTubePlayerListener() {
                    @Override
                    public void onApiChange() {

                    }

                    @Override
                    public void onCurrentSecond(float p0) {

                    }

                    @Override
                    public void onError(int p0) {

                    }

                    @Override
                    public void onMessage(String p0) {

                    }

                    @Override
                    public void onPlaybackQualityChange(int p0) {

                    }

                    @Override
                    public void onPlaybackRateChange(String p0) {

                    }

                    @Override
                    public void onReady() {

                    }

                    @Override
                    public void onStateChange(int p0) {
                        if(p0==0){//0 end video
                            d.dismiss();
                        }

                    }

                    @Override
                    public void onVideoDuration(float p0) {

                    }

                    @Override
                    public void onVideoId(String p0) {

                    }

                    @Override
                    public void onVideoTitle(String p0) {

                    }
                };
                initializedYouTubePlayer.addListener(listener);
            }
        };


            new Handler().postDelayed(r, 1000);

    }
    /**
     * Fetches a question by ID and downloads every tool it lists. The fetch starts in a background
     * job; after the loaders exist, the downloads are issued on the main thread.
     */
    public void downloadToonTools(final String toonID) {

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {

                basePaths.getNodePath(basePaths.Questions, "QuestionObjects").child(toonID)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        dwnToon = dataSnapshot.getValue(Question.class);
                        // An empty or missing snapshot yields null, and nothing is downloaded.
                        if (dwnToon == null) {
                            return;
                        }



                        // The question's IDs are also appended to the publishing queue.
                        publishingIDs.addAll(dwnToon.imageObjects.keySet());
                        publishingIDs.addAll(dwnToon.backgroundObjects.keySet());
                        publishingIDs.addAll(dwnToon.soundCLips.keySet());
                        publishingIDs.addAll(dwnToon.voiceFilters.keySet());



                        // Spins until the four loaders have been created by their background
                        // loads.
                        while (cloudImageObjectsLoader == null
                                || cloudBgObjectsLoader == null
                                || cloudSoundClipsLoader == null
                                || cloudVoiceFilterLoader == null) {Thread.yield();}

                        // Each download fetches the object by ID from its "Objects" node and then
                        // its files; see downloadImageObject(String) and its siblings.
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                for (String id : dwnToon.imageObjects.keySet())
                                    downloadImageObject(id);
                                for (String id : dwnToon.backgroundObjects.keySet())
                                    downloadBgObject(id);
                                for (String id : dwnToon.soundCLips.keySet())
                                    downloadSoundClip(id);
                                for (String id : dwnToon.voiceFilters.keySet())
                                    downloadVoiceFilter(id);

                            }
                        });

                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });
            }
        });


    }
    /**
     * Starts a chain of publish dialogs for every unpublished tool in a locally stored toon. The
     * user record is fetched first, so pubUser is set and each dismissed dialog continues the
     * chain.
     */
    public void publishToonTools(final String toonID) {

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                basePaths.getNodePath(basePaths.Users, getCurrentUserName())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        pubUser = dataSnapshot.getValue(User.class);
                        if (pubUser == null) {
                            return;
                        }

                        // Toons are stored under "Toon" plus the ID; an ID of 42 gives the key
                        // "Toon42".
                        String key = "Toon" + toonID;
                            toonO = tinydb.getObject(key, Toon.class);

                            publishingIDs.addAll(toonO.imageObjects.keySet());
                            publishingIDs.addAll(toonO.backgroundObjects.keySet());
                            publishingIDs.addAll(toonO.soundCLips.keySet());
                            publishingIDs.addAll(toonO.voiceFilters.keySet());



                        // Waits for the loaders before the first dialog can open.
                        while (cloudImageObjectsLoader == null
                                || cloudBgObjectsLoader == null
                                || cloudSoundClipsLoader == null
                                || cloudVoiceFilterLoader == null) {Thread.yield();}

                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                // Opens the first dialog; the dismiss listeners repeat this until
                                // the queue is empty, and then the activity finishes.
                                publishNextObjOnQue();

                            }
                        });

                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });
            }
        });


    }

    /**
     * Takes the next queued ID and opens the matching publish dialog, or skips IDs that are
     * published, stock, or not found locally. For a queue [a, b] where a is already published, it
     * removes a, calls itself, removes b and shows b's dialog; once the queue is empty, the
     * activity finishes.
     */
    public void publishNextObjOnQue() {
        if (publishingIDs.isEmpty()) {
            finish();
             return;
        }

        String id = publishingIDs.remove(0);

        // The ID is searched in the image, background, clip and filter lists in that order, and
        // the first list that contains it decides the dialog.
        if (iObjecstsIds.contains(id)){
            ImageObject imgO = iObjecstsMap.get(id);

            if (imgO.published || imgO.origin.equals(ImageObject.STOCK))
                publishNextObjOnQue();
            else
                showPublishObjectDialog(imgO);
        }

        else if (bgObjecstsIds.contains(id)){
            BackgroundObject bgO = bgObjecstsMap.get(id);

            if (bgO.published || bgO.origin.equals(BackgroundObject.STOCK))
                publishNextObjOnQue();
            else
                showPublishBgDialog(bgO);

        }
        else if (clipIds.contains(id)){ // sclip
            SoundClip sClip = clipsMap.get(id);
            if (sClip.published || sClip.origin.equals(SoundClip.STOCK))
                publishNextObjOnQue();
            else
                showPublishSoundClipDialog(sClip);
        }
        else if (dspIds.contains(id)){ //dsp
            DuckyDspObj dspObj = dspObjMap.get(id);

            if (dspObj.published || dspObj.origin.equals(DuckyDspObj.STOCK))
                publishNextObjOnQue();
            else
                showPublishVoiceFilterDialog(dspObj);
        }
        else
            publishNextObjOnQue();



    }

    /**
     * Switches all four sections to store mode; all four adapters must already exist because each
     * is cleared.
     */
    public void showOnlyStoreItems() {
        showStoreImageObjects();
        showStoreBgObjects();
        showStoreSoundClips();
        showStoreVoiceFilters();
    }



    /**
     * Tries once more after 500 ms; the voice filter load is not checked again, so a slower load
     * still leaves that adapter null.
     */
    public void waitshowOnlyStoreItems(){
        Runnable r = new Runnable() {
            @Override
            public void run() {
                showOnlyStoreItems();
            }
        };


        new Handler().postDelayed(r, 500);

    }

    /**
     * Shows another user's tools read from their user node, with every section in store mode and
     * the action buttons hidden, and toasts when they own none.
     */
    public void showExternalUserObjects(String uid){
        if(uid==null)return;
        // Hidden so the viewer cannot add items or switch the sections back to local mode.
        hideAllActionButtons();
        basePaths.getNodePath(basePaths.Users,uid).addListenerForSingleValueEvent(new ValueEventListener(){
            @Override
            public void onDataChange(DataSnapshot dataSnapshot){
                User user = dataSnapshot.getValue(User.class);
                if(user==null)return;

                // wait until all cloud loaders have been created by the background jobs
                while (cloudImageObjectsLoader==null||cloudBgObjectsLoader==null ||
                        cloudSoundClipsLoader==null||cloudVoiceFilterLoader==null){
                    Thread.yield();
                }

                showingCloudImageObjects = true;
                // The user's ID maps are used by value: each map value is an object ID.
                ArrayList<String> imageObjKeys = new ArrayList<String>(user.myImageObjectsIDs.values());
                cloudImageObjectsLoader.loadQuestions(imageObjKeys,LoaderImageObjects.STORE_ALL);

                showingCloudBgObjects = true;
                ArrayList<String> bgObjKeys = new ArrayList<String>(user.myBackgroundsIDs.values());
                cloudBgObjectsLoader.loadObjects(bgObjKeys,LoaderImageObjects.STORE_ALL);

                showingCloudSclipsObjects = true;
                ArrayList<String> sclipObjectKeys = new ArrayList<String>(user.mySoundClipsIDs.values());
                cloudSoundClipsLoader.loadObjects(sclipObjectKeys,LoaderImageObjects.STORE_ALL);

                showingCloudVoiceFilters = true;
                ArrayList<String> voicefilterObjKeys = new ArrayList<String>(user.myVoiceFiltersIDs.values());
                cloudVoiceFilterLoader.loadObjects(voicefilterObjKeys,LoaderImageObjects.STORE_ALL);

                // The toast shows only when all four ID lists are empty.
                if(imageObjKeys.isEmpty() && bgObjKeys.isEmpty() &&
                        sclipObjectKeys.isEmpty() && voicefilterObjKeys.isEmpty()){
                    toast(user.name+" doesn't have any tools yet");
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError){

            }
        });
    }

    /**
     * Shows the tools of one question in store mode, reading its four ID maps by key and loading
     * them into the loaders with STORE_ALL.
     */
    public void showToonTools(String qid){
        if(qid==null)return;
        hideAllActionButtons();
        basePaths.getNodePath(basePaths.Questions,"QuestionObjects").child(qid).
                addListenerForSingleValueEvent(new ValueEventListener(){
            @Override
            public void onDataChange(DataSnapshot dataSnapshot){
                Question question = dataSnapshot.getValue(Question.class);
                if(question==null)return;

                showingCloudImageObjects = true;
                ArrayList<String> imageObjKeys = new ArrayList<String>(question.imageObjects.keySet());
                cloudImageObjectsLoader.loadQuestions(imageObjKeys,LoaderImageObjects.STORE_ALL);
                showingCloudBgObjects = true;
                ArrayList<String> bgObjKeys = new ArrayList<String>(question.backgroundObjects.keySet());
                cloudBgObjectsLoader.loadObjects(bgObjKeys,LoaderImageObjects.STORE_ALL);
                showingCloudSclipsObjects = true;
                ArrayList<String> sclipObjectKeys = new ArrayList<String>(question.soundCLips.keySet());
                cloudSoundClipsLoader.loadObjects(sclipObjectKeys,LoaderImageObjects.STORE_ALL);
                showingCloudVoiceFilters = true;
                ArrayList<String> voicefilterObjKeys = new ArrayList<String>(question.voiceFilters.keySet());
                cloudVoiceFilterLoader.loadObjects(voicefilterObjKeys,LoaderImageObjects.STORE_ALL);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError){
            }
        });
    }

    /**
     * INVISIBLE rather than GONE keeps the space the buttons take, so the section headers keep
     * their layout.
     */
    public void hideAllActionButtons(){
        addImageObjectBtn.setVisibility(View.INVISIBLE);
        shopImageObjectBtn.setVisibility(View.INVISIBLE);
        expandImageObjectBtn.setVisibility(View.INVISIBLE);
        addBackgroundBtn.setVisibility(View.INVISIBLE);
        shopBackgroundBtn.setVisibility(View.INVISIBLE);
        expandBackgroundsBtn.setVisibility(View.INVISIBLE);
        addSoundCLipBtn.setVisibility(View.INVISIBLE);
        shopSoundCLipBtn.setVisibility(View.INVISIBLE);
        expandSoundClipBtn.setVisibility(View.INVISIBLE);
        addVoiceFilterBtn.setVisibility(View.INVISIBLE);
        shopVoiceFilterBtn.setVisibility(View.INVISIBLE);
        expandVoiceFilterBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * Blurs a snapshot of the laid-out filter grid and uses the result as a shared background for
     * all four lists. It needs a completed layout, which is why handleIntentTask calls it from the
     * layout callback.
     */
    public void setSmoothBgOnListViews(){
        filtersHlist.setDrawingCacheEnabled(true);
        // The drawing cache is copied before the cache is turned off.
        Bitmap bmp = Bitmap.createBitmap(filtersHlist.getDrawingCache());
        filtersHlist.setDrawingCacheEnabled(false);
        ImageView layout = (ImageView)findViewById(R.id.image_view_for_the_bg);
        int radius = 25;
        int sampling = 2;
        // Radius 25 and sampling 2 match the blur applied to section holders; the blurred image
        // goes into a hidden ImageView only to obtain its drawable.
        Blurry.with(context).radius(radius).sampling(sampling).from(bmp).into(layout);
        Drawable drawable = layout.getDrawable();
        layout.setVisibility(View.GONE);
        imageObjHList.setBackground(drawable);
        bgHlist.setBackground(drawable);
        clipGridView.setBackground(drawable);
        filtersHlist.setBackground(drawable);
    }

    /**
     * Reads the local image objects off the main thread, builds the adapter and the cloud loader
     * there, then attaches the adapter on the main thread.
     */
    public void loadImageObjects(){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob(){
            @Override
            public void doOnBackground(){
                loadImageObjectsMap();
                maxnumiObjects = iObjecstsIds.size();
                objectsGridAdapter = new ImageObjsAdapter(context, getItemsImageObjs());
                // Other flows spin on this loader, so creating it here is what unblocks them.
                cloudImageObjectsLoader = new LoaderImageObjects(ToolBox.this);
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob(){
                    @Override
                    public void doInUIThread(){
                        imageObjHList.setAdapter(objectsGridAdapter);
                    }
                });
            }
        });
    }

    /**
     * Builds positions 0..n-1 for the current ID list; 3 IDs give [0, 1, 2].
     */
    private ArrayList<Integer> getItemsImageObjs(){
        ArrayList<Integer>items = new ArrayList<Integer>();
        for (int i = 0; i < iObjecstsIds.size(); i++)
            items.add(i);
        return  items;
    }

    /**
     * Rebuilds the list and map from TinyDB; every listed ID is read with getObject, and a missing
     * entry is stored as whatever getObject returns.
     */
    public void loadImageObjectsMap(){
        iObjecstsIds = tinydb.getListString("imageObjectsIds");
        iObjecstsMap = new HashMap<>();
        if(!iObjecstsIds.isEmpty()){
            for(String id:iObjecstsIds){
                ImageObject object = tinydb.getObject(id,ImageObject.class);
                iObjecstsMap.put(id,object);
            }
        }
    }

    /**
     * Returns the image section to local items: the adapter is refilled with fresh positions for
     * the current ID list.
     */
    public void showMylocalImageObjects(){
        maxnumiObjects = iObjecstsIds.size();
        objectsGridAdapter.clear();
        objectsGridAdapter.addAll(getItemsImageObjs());
    }

    /**
     * Position to ID to stored image path; getIoPath(0) returns the path of the first listed ID.
     */
    public String getIoPath(int index){
        String id = iObjecstsIds.get(index);
        return iObjecstsMap.get(id).imagePath;
    }

    /**
     * Reads the whole QuestionObjects node once and deserializes it into a string map inside the
     * callback.
     */
    public void getAllQuestions(){
        final Firebase fireBase = basePaths.getNodePath(basePaths.Questions,
                "QuestionObjects");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener(){
            @Override
            public void onDataChange(DataSnapshot dataSnapshot){
                // Removing the listener inside the callback keeps a single-value read from staying
                // registered.
                fireBase.removeEventListener(this);
                HashMap<String, String> map = dataSnapshot.getValue(
                        new GenericTypeIndicator<HashMap<String, String>>(){});
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    /**
     * Same pattern as loadImageObjects for backgrounds: background read, adapter and loader built
     * there, adapter attached on the main thread.
     */
    public void loadBackgrounds(){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob(){
            @Override
            public void doOnBackground(){
                loadBgObjectsMap();
                maxnumBgs = bgObjecstsIds.size();
                backgroundsAdapter = new BackgroundsAdapter(context,getItemsBgs());
                cloudBgObjectsLoader = new LoaderBackgroundObjects(ToolBox.this);
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob(){
                    @Override
                    public void doInUIThread(){
                        bgHlist.setAdapter(backgroundsAdapter);
                    }
                });
            }
        });
    }

    /**
     * Positions 0..n-1 over the background ID list.
     */
    private ArrayList<Integer> getItemsBgs(){
        ArrayList<Integer>items = new ArrayList<Integer>();
        for (int i = 0; i < bgObjecstsIds.size(); i++)
            items.add(i);
        return  items;
    }

    /**
     * Rebuilds the background list and map from TinyDB.
     */
    public void loadBgObjectsMap(){
        bgObjecstsIds = tinydb.getListString("BgObjectsIds");
        bgObjecstsMap = new HashMap<>();
        if(!bgObjecstsIds.isEmpty()){
            for(String id:bgObjecstsIds){
                BackgroundObject object = tinydb.getObject(id,BackgroundObject.class);
                bgObjecstsMap.put(id,object);
            }
        }
    }

    /**
     * Refills the background adapter from the local list after leaving store mode.
     */
    public void showMylocalBgObjects(){
        maxnumBgs = bgObjecstsIds.size();
        backgroundsAdapter.clear();
        backgroundsAdapter.addAll(getItemsBgs());
    }

    /**
     * Position to ID to stored background path.
     */
    public String getBgPath(int index){
        String id = bgObjecstsIds.get(index);
        return bgObjecstsMap.get(id).imagePath;
    }

    /**
     * Loads clips and a fresh playing-flag list in the background, attaches the adapter, then
     * resets the toggle indexes on the main thread.
     */
    public void loadSoundClips(){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob(){
            @Override
            public void doOnBackground(){
                clipIds = tinydb.getListString("clipIDs");
                clipsMap = new HashMap<>();
                layerPlayingClips = new ArrayList<>();
                for(String id:clipIds){
                    SoundClip clip = tinydb.getObject(id,SoundClip.class);
                    clipsMap.put(id,clip);
                }

                maxnumSoundClips = clipIds.size();
                soundClipsAdapter = new SoundClipsAdapter();
                // addAll receives getItemsSoundClips, which appends one false flag per clip, so
                // the flags match the adapter items.
                soundClipsAdapter.addAll(getItemsSoundClips());
                cloudSoundClipsLoader = new LoaderSoundClipObjects(ToolBox.this);
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob(){
                    @Override
                    public void doInUIThread(){
                        clipGridView.setAdapter(soundClipsAdapter);
                        // -1 means no clip has been tapped yet, so the first tap never matches the
                        // toggle check.
                        lastplayedLayerIndexClips = -1;
                        playingLayerIndexClips = 0;
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the local clip items. The flags are cleared first because getItemsSoundClips
     * appends a new false per clip; without the clear the flags would no longer line up with the
     * positions.
     */
    public void showMyLocalSoundClipObjects(){
        maxnumSoundClips = clipIds.size();
        soundClipsAdapter.clear();
        layerPlayingClips.clear();
        soundClipsAdapter.addAll(getItemsSoundClips());
    }

    /**
     * Position to ID to local sound file path.
     */
    public String getSoundPath(int index){
        String id = clipIds.get(index);
        return clipsMap.get(id).soundPath;
    }

    /**
     * Position to ID to the local SoundClip object.
     */
    public SoundClip getSoundClip(int index){
        String id = clipIds.get(index);
        return clipsMap.get(id);
    }

    /**
     * Loads voice filters like loadSoundClips, and sets voiceFiltersLoaded only after the adapter
     * is attached and the indexes are reset.
     */
    public void loadVoiceFilters(){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob(){
            @Override
            public void doOnBackground(){
                dspIds = tinydb.getListString("CustomDspObjectsIds");
                dspObjMap = new HashMap<>();
                playingFilterList = new ArrayList<>();
                for(String id:dspIds){
                    DuckyDspObj dspObj = tinydb.getObject(id,DuckyDspObj.class);
                    dspObjMap.put(id,dspObj);
                }

                maxnumVoiceFilters = dspIds.size();
                voiceFiltersAdapter = new VoiceFiltersAdapter();
                cloudVoiceFilterLoader = new LoaderVoiceFilters(ToolBox.this);
                voiceFiltersAdapter.addAll(getItemsVoiceFilters());
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob(){
                    @Override
                    public void doInUIThread(){
                        filtersHlist.setAdapter(voiceFiltersAdapter);
                        lastplayedIndexFilter = -1;
                        playingIndexFilters = 0;
                        // Set last, so a true value implies the adapter and loader both exist.
                        voiceFiltersLoaded = true;
                    }
                });
            }
        });
    }

    /**
     * Rebuilds local filter items; flags are cleared before refilling to keep them aligned with
     * positions.
     */
    public void showMyLocalVoiceFilterObjects(){
        maxnumVoiceFilters = dspIds.size();
        voiceFiltersAdapter.clear();
        playingFilterList.clear();
        voiceFiltersAdapter.addAll(getItemsVoiceFilters());
    }

    /**
     * Position to ID to local voice-filter object.
     */
    public DuckyDspObj getDspObj(int index){
        String id = dspIds.get(index);
        return dspObjMap.get(id);
    }

    /**
     * Position to ID to local image object.
     */
    public ImageObject getIoObject(int index){
        String id = iObjecstsIds.get(index);
        return iObjecstsMap.get(id);
    }

    /**
     * Position to ID to local background object.
     */
    public BackgroundObject getBgObject(int index){
        String id = bgObjecstsIds.get(index);
        return bgObjecstsMap.get(id);
    }

    /**
     * Store-mode lookup: the position indexes the loader's adaptiveList, and the key found there
     * indexes its imageObjects map.
     */
    public ImageObject getCloudIoObject(int index){
        String key = cloudImageObjectsLoader.adaptiveList.get(index);
        return cloudImageObjectsLoader.imageObjects.get(key);
    }

    /**
     * Store-mode background lookup through the loader's adaptiveList and objects map.
     */
    public BackgroundObject getCloudBgObject(int index){
        String key = cloudBgObjectsLoader.adaptiveList.get(index);
        return cloudBgObjectsLoader.objects.get(key);
    }

    /**
     * Store-mode clip lookup through the loader's adaptiveList and objects map.
     */
    public SoundClip getCloudScObject(int index){
        String key = cloudSoundClipsLoader.adaptiveList.get(index);
        return cloudSoundClipsLoader.objects.get(key);
    }

    /**
     * Store-mode filter lookup through the loader's adaptiveList and objects map.
     */
    public DuckyDspObj getCloudVfObject(int index){
        String key = cloudVoiceFilterLoader.adaptiveList.get(index);
        return cloudVoiceFilterLoader.objects.get(key);
    }

    /**
     * Returns positions 0..n-1 and, as a side effect, appends one false playing flag per clip.
     */
    private ArrayList<Integer> getItemsSoundClips(){
        ArrayList<Integer>items = new ArrayList<Integer>();
        for (int i = 0; i < clipIds.size(); i++){
            items.add(i);
            layerPlayingClips.add(false);
        }
        return  items;
    }

    /**
     * Returns positions 0..n-1 and appends one false playing flag per filter.
     */
    private ArrayList<Integer> getItemsVoiceFilters(){
        ArrayList<Integer>items = new ArrayList<Integer>();
        for (int i = 0; i < dspIds.size(); i++){
            items.add(i);
            playingFilterList.add(false);
        }
        return  items;
    }

    private ArrayList<String> getStampPathsInAssets(){
        /*return the names of all stamp files in the image objects asset directory */
        AssetManager assetManager = getAssets();
        // files stays null if listing the folder fails; the stack trace is printed.
        String[] files = null;
        try {
            files = assetManager.list(imageObjsAssetPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<String>(Arrays.asList(files));
    }

    private ArrayList<String> getbackgroundPathsInAssets(){
        /*return the names of all background files in the backgrounds asset directory */
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list(bgsAssetPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<String>(Arrays.asList(files));
    }

    /**
     * Scales down by an integer divisor using integer division: a 301x201 bitmap with dev 2
     * becomes 150x100, and dev 1 makes a same-size copy.
     */
    public Bitmap resizeBitmap(Bitmap bitmap,int dev){
        return Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()/dev),
                (int)(bitmap.getHeight()/dev), false);
    }

    /**
     * Takes height before width and scales without filtering.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap,int hgh,int width){
        return Bitmap.createScaledBitmap(bitmap, width, hgh, false);
    }

    /**
     * Opens a stock background from the background asset folder; the path is relative to that
     * folder, and null is returned if the asset cannot be opened.
     */
    public Bitmap getAssetBackground(String path) {
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap = null;
        try {
            String assets_path = "spen_sdk_resource_background/" + path;
            InputStream imageStream = assetManager.open(assets_path);
            bitmap = BitmapFactory.decodeStream(imageStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Opens a stock stamp from the stamp asset folder, or returns null if it cannot be opened.
     */
    public Bitmap getAssetStamp(String path){
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap = null;
        try {
            String assets_path = "spen_sdk_resource_stamp/" + path;
            InputStream imageStream = assetManager.open(assets_path);
            bitmap = BitmapFactory.decodeStream(imageStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Shows a local image at its natural size with a drop shadow. TinyDB is tried first, then the
     * asset folders for stock paths.
     */
    public void showImagePreviewDialog(String imagePath) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tool_box_image_preview_dialog);

        FrameLayout holder = (FrameLayout) dialog.findViewById(R.id.image_preview_holder);
        ImageView imagePrev = (ImageView) dialog.findViewById(R.id.image_preview);

        // TinyDB is tried first; only when it returns null does the path decide between the stamp
        // and background asset folders.
        previewImage = tinydb.getImage(imagePath);
        if (previewImage == null) {
            if (imagePath.contains("stamp")) {
                previewImage = getAssetStamp(imagePath);
            } else if (imagePath.contains("background")) {
                previewImage = getAssetBackground(imagePath);
            }
        }
        // addShadowA recycles the bitmap it receives, so previewImage is replaced by the shadowed
        // copy.
        previewImage = addShadowA(previewImage);
        int preview_image_width = previewImage.getWidth();
        int preview_image_height = previewImage.getHeight();

        imagePrev.setImageBitmap(previewImage);

        // The shadowed copy is recycled when the dialog closes; previewImage must not be used
        // afterwards.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                recycleBitmap(previewImage);
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());

        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }


    /**
     * Builds the long-press menu for an image object. Local items get Edit (id 1) and, for special
     * users, Publish (id 2) on their own unpublished creations; store items get no entries.
     */
    private void showPopupMenuImageObject(final View v, final int LClickedIndex) {
        popupMenu = new PopupMenu(context, v);


        ImageObject ioObject;
        if (showingCloudImageObjects == false) {
            ioObject = getIoObject(LClickedIndex);
            popupMenu.getMenu().add(Menu.NONE, 1, 0, "Edit");
            // Publish is offered only for an object the user created that is not yet published.
            if (Tools.isUserSpecial(context) && ioObject.origin.equals(ImageObject.MY_CREATED)
                    && !ioObject.published) {
                popupMenu.getMenu().add(Menu.NONE, 2, 0, "Publish");
            }

        } else {
            ioObject = getCloudIoObject(LClickedIndex);
        }


        final ImageObject io = ioObject;
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        String image_path = getIoPath(LClickedIndex);
                        // Stock stamps cannot be edited; returning false leaves the menu click
                        // unhandled.
                        boolean is_asset = image_path.contains("stamp");
                        if (is_asset) {
                            YoYo.with(Techniques.Wobble).duration(300).playOn(v);
                            String tst = "You cannot edit stock images";
                            toast(tst);
                            return false;
                        }

                        // Opens the manager on this position; its result code 100 reloads the
                        // section.
                        Intent editIntent = new Intent(ToolBox.this, Image_Object_Manager.class);
                        editIntent.putExtra("Action", "Edit");
                        editIntent.putExtra("Index", LClickedIndex);
                        startActivityForResult(editIntent, 100);
                        break;
                    case 2:
                        // show a dialog
                        if (getCurrentUserName() != null) {
                            showPublishObjectDialog(io);
                        } else {
                            Intent intent = new Intent(ToolBox.this, SignInActivity.class);
                            startActivityForResult(intent, 500);
                            toast("Sign in first");
                        }

                        break;
                    default:
                        return true;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Long-press menu for backgrounds: Publish (id 2) for eligible own creations and Edit (id 1)
     * in local mode, nothing in store mode.
     */
    private void showPopupMenuBackgrounds(final View v, final int LClickedIndex) {
        popupMenu = new PopupMenu(context, v);

        BackgroundObject bgObject;

        if (showingCloudBgObjects == false) {

            bgObject = getBgObject(LClickedIndex);

            if (Tools.isUserSpecial(context) && bgObject.origin.equals(BackgroundObject.MY_CREATED)
                    && !bgObject.published) {
                popupMenu.getMenu().add(Menu.NONE, 2, 0, "Publish");
            }

            popupMenu.getMenu().add(Menu.NONE, 1, 0, "Edit");

        } else {
            bgObject = getCloudBgObject(LClickedIndex);
        }


        final BackgroundObject io = bgObject;
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:


                        String image_path = getBgPath(LClickedIndex);
                        // Paths containing "background" are stock assets and cannot be edited.
                        boolean is_asset = image_path.contains("background");
                        if (is_asset) {
                            YoYo.with(Techniques.Wobble).duration(300).playOn(v);
                            String tst = "You cannot edit stock Backgrounds";
                            toast(tst);
                            return false;
                        }

                        // Edits return through request code 200, which reloads the backgrounds.
                        Intent editIntent = new Intent(ToolBox.this, BackgroundManager.class);
                        editIntent.putExtra("Action", "Edit");
                        editIntent.putExtra("Index", LClickedIndex);
                        startActivityForResult(editIntent, 200);
                        break;
                    case 2:
                        // show a dialog
                        if (getCurrentUserName() != null) {
                            showPublishBgDialog(io);
                        } else {
                            Intent intent = new Intent(ToolBox.this, SignInActivity.class);
                            startActivityForResult(intent, 500);
                            toast("Sign in first");
                        }

                        break;
                    default:
                        return true;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Long-press menu for clips: Rename (1), Edit (2) and, for eligible own creations, Publish
     * (3); both manager actions return through code 300.
     */
    private void showPopupMenuSoundClips(final View view, final int LClickedIndex) {
        popupMenu = new PopupMenu(context, view);

        SoundClip soundClip;

        if (showingCloudSclipsObjects == false) {
            soundClip = getSoundClip(LClickedIndex);

            popupMenu.getMenu().add(Menu.NONE, 1, 0, "Rename");
            popupMenu.getMenu().add(Menu.NONE, 2, 0, "Edit");
            if (Tools.isUserSpecial(context) && soundClip.origin.equals(SoundClip.MY_CREATED)
                    && !soundClip.published) {
                popupMenu.getMenu().add(Menu.NONE, 3, 0, "Publish");
            }

        } else {
            soundClip = getCloudScObject(LClickedIndex);
        }


        final SoundClip io = soundClip;
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        Intent renameIntent = new Intent(ToolBox.this, SoundClipManager.class);
                        renameIntent.putExtra("Action", "Rename");
                        renameIntent.putExtra("Index", LClickedIndex);
                        startActivityForResult(renameIntent, 300);
                        break;
                    case 2:
                        Intent editIntent = new Intent(ToolBox.this, SoundClipManager.class);
                        editIntent.putExtra("Action", "Edit");
                        editIntent.putExtra("Index", LClickedIndex);
                        startActivityForResult(editIntent, 300);
                        break;

                    case 3:
                        // show a dialog
                        if (getCurrentUserName() != null) {
                            showPublishSoundClipDialog(io);
                        } else {
                            Intent intent = new Intent(ToolBox.this, SignInActivity.class);
                            startActivityForResult(intent, 500);
                            toast("Sign in first");
                        }
                        break;
                    default:
                        return true;
                }
                return true;
            }
        });
        popupMenu.show();
    }


    /**
     * Long-press menu for voice filters: Rename (1), Edit (2) and Publish (3) under the same
     * rules, returning through code 400.
     */
    private void showPopupMenuVoiceFilters(final View view, final int LClickedIndex) {
        popupMenu = new PopupMenu(context, view);

        DuckyDspObj dspObj;
        if (showingCloudVoiceFilters == false) {
            dspObj = getDspObj(LClickedIndex);

            popupMenu.getMenu().add(Menu.NONE, 1, 0, "Rename");
            popupMenu.getMenu().add(Menu.NONE, 2, 0, "Edit");
            if (Tools.isUserSpecial(context) && dspObj.origin.equals(DuckyDspObj.MY_CREATED)
                    && !dspObj.published) {
                popupMenu.getMenu().add(Menu.NONE, 3, 0, "Publish");
            }


        } else {
            dspObj = getCloudVfObject(LClickedIndex);
        }


        final DuckyDspObj io = dspObj;
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        Intent renameIntent = new Intent(ToolBox.this, VoiceFilterManager.class);
                        renameIntent.putExtra("Action", "Rename");
                        renameIntent.putExtra("Index", LClickedIndex);
                        startActivityForResult(renameIntent, 400);
                        break;
                    case 2:
                        Intent editIntent = new Intent(ToolBox.this, VoiceFilterManager.class);
                        editIntent.putExtra("Action", "Edit");
                        editIntent.putExtra("Index", LClickedIndex);
                        startActivityForResult(editIntent, 400);
                        break;

                    case 3:
                        // show a dialog
                        if (getCurrentUserName() != null) {
                            showPublishVoiceFilterDialog(io);
                        } else {
                            Intent intent = new Intent(ToolBox.this, SignInActivity.class);
                            startActivityForResult(intent, 500);
                            toast("Sign in first");
                        }
                        break;
                    default:
                        return true;
                }
                return true;
            }
        });
        popupMenu.show();
    }


    /**
     * Fades a visualizer out over 300 ms, then restores full alpha while hiding it, so the next
     * time it is shown it is opaque.
     */
    public void alphaOutVisualizer(final VisualizerView visualizerView) {
        visualizerView.animate().alpha(0).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                visualizerView.setAlpha(1);
                visualizerView.setVisibility(View.INVISIBLE);
            }
        }).start();
    }

    /**
     * Stops any current playback, creates a new player, prepares it synchronously and starts it.
     * When it completes, the widget named by LastPlayedAsset is reset and the player is released.
     */
    public void playSound(String path, boolean isDeviceStorage) {

        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    stopSound();
                }
            } catch (Exception e) {

            }
        }
        mediaPlayer = new MediaPlayer();

        try {
            // A plain path for local files; with isDeviceStorage true the string is parsed as a
            // Uri and opened through the context, which is how proxied cloud URLs are played.
            if (isDeviceStorage == false)
                mediaPlayer.setDataSource(path);
            else
                mediaPlayer.setDataSource(context, Uri.parse(path));

            // prepare() blocks until the source is ready, which for a streamed URL includes
            // network time.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Registered even if preparing failed, in which case it never fires.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {


                // 1 means a clip was playing: its icon's parent holds the visualizer to disable
                // and fade out.
                if (LastPlayedAsset == 1) {
                    ViewParent playPauseBtnParent = playingBtnClips.getParent();
                    View playPauseBtnF = (View) playPauseBtnParent;
                    final VisualizerView mVisualizerView = (VisualizerView) playPauseBtnF.findViewById(R.id.visualizerView);
                    mVisualizerView.mVisualizer.setEnabled(false);
                    mVisualizerView.release();
                    mVisualizerView.clearRenderers();
                    alphaOutVisualizer(mVisualizerView);

                    // Dialog playback has no list flag to clear.
                    if (playingFromDialog == false)
                        layerPlayingClips.set(playingLayerIndexClips, false);

                    // Any value other than 1 is treated as a voice filter, and its row's label
                    // flips back in.
                    playingBtnClips.setImageResource(R.drawable.ic_action_play_48);

                } else {
                    final VisualizerView mVisualizerView = (VisualizerView) playingFilterWidget.findViewById(R.id.visualizerView);
                    mVisualizerView.mVisualizer.setEnabled(false);
                    mVisualizerView.release();
                    mVisualizerView.clearRenderers();
                    alphaOutVisualizer(mVisualizerView);

                    if (playingFromDialog == false)
                        playingFilterList.set(playingIndexFilters, false);

                    TextView filterNameTv = (TextView) playingFilterWidget.findViewById(R.id.filter_name_tv);
                    YoYo.with(Techniques.FlipInX).duration(350).playOn(filterNameTv);
                }


                // Both the callback's player and the field are released, the second inside a try,
                // and the field is cleared so later null checks see no player.
                mp.release();

                try {
                    mediaPlayer.release();
                } catch (Exception e) {

                }

                mediaPlayer = null;
            }
        });

    }

    /**
     * Stops and releases the current player, if there is one; callers use it before switching
     * modes or opening dialogs.
     */
    public void stopSound() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Prepares a player for a streamed URL without starting it, replacing any current player.
     */
    public void preloadSoundFromCLoud(String url) {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    stopSound();
                }
            } catch (Exception e) {

            }
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, Uri.parse(url));
            mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the widget of the other tool type when the user acts on a different kind. For
     * example, with a filter playing (2) and a clip tapped (1), the filter row's visualizer fades
     * out and its label returns.
     */
    public void closeVisualiserForOtherToolType(int ToolTypeUndergoingAction) {
        // Returns early when nothing has played yet or the same kind is being acted on.
        if (LastPlayedAsset == 0) {
            return;
        }
        if (ToolTypeUndergoingAction == LastPlayedAsset) {
            return;
        }
        // A player that exists but has stopped needs no reset; a null player falls through to the
        // reset.
        if ((mediaPlayer != null) && !mediaPlayer.isPlaying()) {
            return;
        }

        if (LastPlayedAsset == 1) {
            ViewParent playPauseBtnParent = playingBtnClips.getParent();
            View playPauseBtnF = (View) playPauseBtnParent;
            final VisualizerView mVisualizerView = (VisualizerView) playPauseBtnF.findViewById(R.id.visualizerView);
            alphaOutVisualizer(mVisualizerView);

            if (playingFromDialog == false)
                layerPlayingClips.set(playingLayerIndexClips, false);

            playingBtnClips.setImageResource(R.drawable.ic_action_play_48);

        } else {
            final VisualizerView mVisualizerView = (VisualizerView) playingFilterWidget.findViewById(R.id.visualizerView);
            alphaOutVisualizer(mVisualizerView);

            if (playingFromDialog == false)
                playingFilterList.set(playingIndexFilters, false);

            TextView filterNameTv = (TextView) playingFilterWidget.findViewById(R.id.filter_name_tv);
            YoYo.with(Techniques.FlipInX).duration(350).playOn(filterNameTv);
        }
    }

    /**
     * Reads the music stream volume in a background job and, when it is 0, asks the user to turn
     * it up.
     */
    public void notifyUserIfVolumeIsOff() {
        AsyncJob.OnBackgroundJob asyncJob = new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                int volume = ((AudioManager) context.getSystemService(AUDIO_SERVICE))
                        .getStreamVolume(AudioManager.STREAM_MUSIC);
                if (volume < 1) {
                    toast("Please turn the volume up");
                }
            }
        };
        AsyncJob.doInBackground(asyncJob);
    }

    /**
     * Posts the toast to the main thread, so background jobs and Firebase callbacks can call it;
     * it is centred and long.
     */
    public void toast(final String theText) {
        AsyncJob.OnMainThreadJob mainThreadJob = new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast tst = Toast.makeText(context, theText, Toast.LENGTH_LONG);
                tst.setGravity(Gravity.CENTER, 0, 0);
                tst.show();
            }
        };
        AsyncJob.doOnMainThread(mainThreadJob);
    }


    /**
     * Returns the first characters of a random UUID string; 8 gives eight hex digits, and any
     * length above 36 throws.
     */
    public String getRandomSring(int string_length) {
        return UUID.randomUUID().toString().substring(0, string_length);
    }

    /**
     * Adds a black shadow at the bitmap's own size, offset 1 px right and 3 px down with blur 3;
     * the input bitmap is recycled.
     */
    public Bitmap addShadowA(final Bitmap bm) {
        return addShadow(bm, bm.getHeight(), bm.getWidth(), Color.BLACK, 3, 1, 3);
    }

    /**
     * Draws bm scaled into a bitmap of the target size with a blurred shadow behind it. The shadow
     * is the part of a shifted copy that sticks out past the original, blurred and tinted with
     * color.
     */
    public static Bitmap addShadow(final Bitmap bm, int dstHeight, int dstWidth, int color,
                                   int size, float dx, float dy) {
        Bitmap mask = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ALPHA_8);

        Matrix scaleToFit = new Matrix();
        RectF src = new RectF(0, 0, bm.getWidth(), bm.getHeight());
        // The bitmap is fitted into a rectangle shrunk by the offset, so the shifted copy still
        // fits: a 100x100 input with dx 1 and dy 3 fits into 99x97, scaling to 97x97 centred.
        RectF dst = new RectF(0, 0, dstWidth - dx, dstHeight - dy);
        scaleToFit.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

        Matrix dropShadow = new Matrix(scaleToFit);
        dropShadow.postTranslate(dx, dy);

        Canvas maskCanvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // First draw: the bitmap's alpha at its fitted place.
        maskCanvas.drawBitmap(bm, scaleToFit, paint);

        // SRC_OUT keeps the shifted copy only where the first draw left the mask empty, which
        // leaves the rim that becomes the shadow.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        maskCanvas.drawBitmap(bm, dropShadow, paint);

        // The mask is blurred by size pixels and painted in the shadow color.
        BlurMaskFilter filter = new BlurMaskFilter(size, BlurMaskFilter.Blur.NORMAL);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setMaskFilter(filter);
        paint.setFilterBitmap(true);

        Bitmap ret = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas retCanvas = new Canvas(ret);
        retCanvas.drawBitmap(mask, 0, 0, paint);
        // The original is drawn on top of the shadow at its fitted place.
        retCanvas.drawBitmap(bm, scaleToFit, null);
        // Both inputs are recycled: callers must never use bm again after this call.
        recycleBitmap(bm);
        recycleBitmap(mask);
        return ret;
    }

    /**
     * Reads the 1-based index the adapters write into each row's hidden label and returns it
     * 0-based; text "3" gives 2.
     */
    public int getWidgetIndex(View view) {
        TextView hiddenTV = (TextView) view.findViewById(R.id.widget_index);
        int hiddenText = Integer.valueOf(hiddenTV.getText().toString()) - 1;
        return hiddenText;
    }


    /**
     * Recycles without a null check; every caller passes a bitmap it just created or received.
     */
    public static void recycleBitmap(Bitmap bmp) {
        bmp.recycle();
    }


    /**
     * Adds a line renderer with a thin translucent blue line and a thicker white flash line to a
     * visualizer.
     */
    private void addLineRenderer(VisualizerView visualizerView) {
        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(1f);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.argb(88, 0, 128, 255));

        Paint lineFlashPaint = new Paint();
        lineFlashPaint.setStrokeWidth(5f);
        lineFlashPaint.setAntiAlias(true);
        lineFlashPaint.setColor(Color.argb(188, 255, 255, 255));

        LineRenderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint, true);
        visualizerView.addRenderer(lineRenderer);
    }
    /**
     * Finds the per-section buttons, search boxes and titles, then wires search, add, shop and
     * expand for each section.
     */
    public void setMainActionBtnsListeners(){
        addImageObjectBtn = (ImageButton)findViewById(R.id.toolbox_addImageObject);
        addBackgroundBtn = (ImageButton)findViewById(R.id.toolbox_addBackground);
        addSoundCLipBtn = (ImageButton)findViewById(R.id.toolbox_addSoundClip);
        addVoiceFilterBtn = (ImageButton)findViewById(R.id.toolbox_addVoiceFilter);

        shopImageObjectBtn = (ImageButton)findViewById(R.id.toolbox_shopImageObject);
        shopBackgroundBtn = (ImageButton)findViewById(R.id.toolbox_shopBackground);
        shopSoundCLipBtn = (ImageButton)findViewById(R.id.toolbox_shopSoundClip);
        shopVoiceFilterBtn = (ImageButton)findViewById(R.id.toolbox_shopVoiceFilter);

        expandImageObjectBtn = (ImageButton)findViewById(R.id.toolbox_expandImageObject);
        expandBackgroundsBtn = (ImageButton)findViewById(R.id.toolbox_expandBackground);
        expandSoundClipBtn = (ImageButton)findViewById(R.id.toolbox_expandSoundClip);
        expandVoiceFilterBtn = (ImageButton)findViewById(R.id.toolbox_expandVoiceFilter);

        searchTbIO = (EditText) findViewById(R.id.search_tb_imageobjects);
        searchTbBG = (EditText) findViewById(R.id.search_tb_backgrounds);
        searchTbSC = (EditText) findViewById(R.id.search_tb_soundclips);
        searchTbVF = (EditText) findViewById(R.id.search_tb_voiceFilter);

        imageObjectTitleTV = (TextView) findViewById(R.id.image_objects_title);
        backgroundsTitleTV = (TextView) findViewById(R.id.backgrounds_title);
        soundCLipsTitleTV = (TextView) findViewById(R.id.soundclips_title);
        voiceFilterTitleTV = (TextView) findViewById(R.id.voiceFilter_title);

        // The search action starts a store search only for a non-empty query; the keyboard is
        // hidden and the title comes back.
        searchTbIO.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = v.getText().toString().trim();
                    if(!query.isEmpty()){
                        loadSearchedObjectsOnCloud(query);
                        hideKeyboard();
                        searchTbIO.setVisibility(View.GONE);
                        imageObjectTitleTV.setVisibility(View.VISIBLE);
                    }

                    // The search action is consumed even when the query is empty.
                    return true;
                }
                return false;
            }
        });
        searchTbBG.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = v.getText().toString().trim();
                    if(!query.isEmpty()){
                        loadSearchedBackgroundsOnCloud(query);
                        hideKeyboard();
                        searchTbBG.setVisibility(View.GONE);
                        backgroundsTitleTV.setVisibility(View.VISIBLE);
                    }

                    return true;
                }
                return false;
            }
        });
        searchTbSC.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = v.getText().toString().trim();
                    if(!query.isEmpty()){
                        loadSearchedSoundClipsOnCloud(query);
                        hideKeyboard();
                        searchTbSC.setVisibility(View.GONE);
                        soundCLipsTitleTV.setVisibility(View.VISIBLE);
                    }

                    return true;
                }
                return false;
            }
        });
        searchTbVF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = v.getText().toString().trim();
                    if(!query.isEmpty()){
                        loadSearchedVoiceFiltersOnCloud(query);
                        hideKeyboard();
                        searchTbVF.setVisibility(View.GONE);
                        voiceFilterTitleTV.setVisibility(View.VISIBLE);
                    }

                    return true;
                }
                return false;
            }
        });
        // In store mode this is a search toggle with three states. If the box is showing and holds
        // text, it searches; if the box is hidden, it opens and focuses it; if it is showing but
        // empty, it closes. In local mode it opens the manager to add a new object.
        addImageObjectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudImageObjects) {
                    String query = searchTbIO.getText().toString().trim();
                    if (searchTbIO.isShown() && !query.isEmpty()) {
                        loadSearchedObjectsOnCloud(query);
                        hideKeyboard();
                        searchTbIO.setVisibility(View.GONE);
                        imageObjectTitleTV.setVisibility(View.VISIBLE);
                    } else if(!searchTbIO.isShown()) {
                        searchTbIO.setVisibility(View.VISIBLE);
                        imageObjectTitleTV.setVisibility(View.GONE);
                        searchTbIO.requestFocus();
                    }else {
                        searchTbIO.setVisibility(View.GONE);
                        imageObjectTitleTV.setVisibility(View.VISIBLE);
                    }
                    // The shop icon goes back to the store bag whenever the search toggle is used.
                    shopImageObjectBtn.setImageResource(R.drawable.shopbag_48);
                } else {
                    // A new object returns through code 100, which reloads the local images.
                    Intent intent = new Intent(ToolBox.this, Image_Object_Manager.class);
                    intent.putExtra("Action", "addNew");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 100);
                }


            }
        });
        addBackgroundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudBgObjects) {
                    String query = searchTbBG.getText().toString().trim();
                    if (searchTbBG.isShown() && !query.isEmpty()) {
                        loadSearchedBackgroundsOnCloud(query);
                        hideKeyboard();
                        searchTbBG.setVisibility(View.GONE);
                        backgroundsTitleTV.setVisibility(View.VISIBLE);
                    } else if(!searchTbBG.isShown()) {
                        searchTbBG.setVisibility(View.VISIBLE);
                        backgroundsTitleTV.setVisibility(View.GONE);
                        searchTbBG.requestFocus();
                    }else {
                        searchTbBG.setVisibility(View.GONE);
                        backgroundsTitleTV.setVisibility(View.VISIBLE);
                    }
                    shopBackgroundBtn.setImageResource(R.drawable.shopbag_48);
                } else {
                    Intent intent = new Intent(ToolBox.this, BackgroundManager.class);
                    intent.putExtra("Action", "addNew");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 200);
                }
            }
        });
        addSoundCLipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudSclipsObjects) {
                    String query = searchTbSC.getText().toString().trim();
                    if (searchTbSC.isShown() && !query.isEmpty()) {
                        loadSearchedSoundClipsOnCloud(query);
                        hideKeyboard();
                        searchTbSC.setVisibility(View.GONE);
                        soundCLipsTitleTV.setVisibility(View.VISIBLE);
                    } else if(!searchTbSC.isShown()) {
                        searchTbSC.setVisibility(View.VISIBLE);
                        soundCLipsTitleTV.setVisibility(View.GONE);
                        searchTbSC.requestFocus();
                    }else {
                        searchTbSC.setVisibility(View.GONE);
                        soundCLipsTitleTV.setVisibility(View.VISIBLE);
                    }
                    shopSoundCLipBtn.setImageResource(R.drawable.shopbag_48);
                } else {
                    Intent intent = new Intent(ToolBox.this, SoundClipManager.class);
                    intent.putExtra("Action", "addNew");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 300);
                }
            }
        });
        addVoiceFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudVoiceFilters) {
                    String query = searchTbVF.getText().toString().trim();
                    if (searchTbVF.isShown() && !query.isEmpty()) {
                        loadSearchedVoiceFiltersOnCloud(query);
                        hideKeyboard();
                        searchTbVF.setVisibility(View.GONE);
                        voiceFilterTitleTV.setVisibility(View.VISIBLE);
                    } else if(!searchTbVF.isShown()) {
                        searchTbVF.setVisibility(View.VISIBLE);
                        voiceFilterTitleTV.setVisibility(View.GONE);
                        searchTbVF.requestFocus();
                    }else {
                        searchTbVF.setVisibility(View.GONE);
                        voiceFilterTitleTV.setVisibility(View.VISIBLE);
                    }
                    shopVoiceFilterBtn.setImageResource(R.drawable.shopbag_48);
                } else {
                    Intent intent = new Intent(ToolBox.this, VoiceFilterManager.class);
                    intent.putExtra("Action", "addNew");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 400);
                }
            }
        });
        shopImageObjectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle back to local items only from the unfiltered cloud view; otherwise (re)load all cloud items
                if(showingCloudImageObjects && (cloudImageObjectsLoader.category == LoaderImageObjects.STORE_ALL) && !searchTbIO.isShown()) {
                    showingCloudImageObjects = false;
                    // setDummScrollListener is called on the loader before the local items are
                    // shown again.
                    cloudImageObjectsLoader.setDummScrollListener();
                    showMylocalImageObjects();
                    shopImageObjectBtn.setImageResource(R.drawable.shopbag_48);
                    addImageObjectBtn.setImageResource(R.drawable.ic_action_new_32);
                    expandImageObjectBtn.setImageResource(R.drawable.expand_32);
                }else {
                    // Clearing first lets the store items replace the local ones when the loader
                    // fills the adapter.
                    objectsGridAdapter.clear();
                    showingCloudImageObjects = true;
                    shopImageObjectBtn.setImageResource(R.drawable.ic_action_person_32);
                    addImageObjectBtn.setImageResource(R.drawable.ic_action_search_32);
                    expandImageObjectBtn.setImageResource(R.drawable.thunder_c);
                    searchTbIO.setVisibility(View.GONE);
                    imageObjectTitleTV.setVisibility(View.VISIBLE);
                    getAllImageObjectsOnCloud(LoaderImageObjects.STORE_ALL);
                }
            }
        });
        // Same toggle as the image section: the unfiltered store view returns to local items, and
        // any other view loads the full store again.
        shopBackgroundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudBgObjects && (cloudBgObjectsLoader.category == LoaderImageObjects.STORE_ALL) && !searchTbBG.isShown()) {
                    showingCloudBgObjects = false;
                    cloudBgObjectsLoader.setDummScrollListener();
                    showMylocalBgObjects();
                    shopBackgroundBtn.setImageResource(R.drawable.shopbag_48);
                    addBackgroundBtn.setImageResource(R.drawable.ic_action_new_32);
                    expandBackgroundsBtn.setImageResource(R.drawable.expand_32);
                }else {
                    backgroundsAdapter.clear();
                    showingCloudBgObjects = true;
                    shopBackgroundBtn.setImageResource(R.drawable.ic_action_person_32);
                    addBackgroundBtn.setImageResource(R.drawable.ic_action_search_32);
                    expandBackgroundsBtn.setImageResource(R.drawable.thunder_c);
                    searchTbBG.setVisibility(View.GONE);
                    backgroundsTitleTV.setVisibility(View.VISIBLE);
                    getAllBgObjectsOnCloud(LoaderImageObjects.STORE_ALL);
                }
            }
        });
        // Playback is stopped first, since the rows it points at are about to be replaced.
        shopSoundCLipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSound();
                if(showingCloudSclipsObjects && (cloudSoundClipsLoader.category == LoaderImageObjects.STORE_ALL) && !searchTbSC.isShown()) {
                    showingCloudSclipsObjects = false;
                    cloudSoundClipsLoader.setDummScrollListener();
                    showMyLocalSoundClipObjects();
                    shopSoundCLipBtn.setImageResource(R.drawable.shopbag_48);
                    addSoundCLipBtn.setImageResource(R.drawable.ic_action_new_32);
                    expandSoundClipBtn.setImageResource(R.drawable.expand_32);
                }else {
                    soundClipsAdapter.clear();
                    showingCloudSclipsObjects = true;
                    shopSoundCLipBtn.setImageResource(R.drawable.ic_action_person_32);
                    addSoundCLipBtn.setImageResource(R.drawable.ic_action_search_32);
                    expandSoundClipBtn.setImageResource(R.drawable.thunder_c);
                    searchTbSC.setVisibility(View.GONE);
                    soundCLipsTitleTV.setVisibility(View.VISIBLE);
                    getAllSoundClipsOnCloud(LoaderImageObjects.STORE_ALL);
                }
            }
        });
        // Voice-filter version of the store toggle, also stopping playback first.
        shopVoiceFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSound();
                if(showingCloudVoiceFilters && (cloudVoiceFilterLoader.category == LoaderImageObjects.STORE_ALL) && !searchTbVF.isShown()) {
                    showingCloudVoiceFilters = false;
                    cloudVoiceFilterLoader.setDummScrollListener();
                    showMyLocalVoiceFilterObjects();
                    shopVoiceFilterBtn.setImageResource(R.drawable.shopbag_48);
                    addVoiceFilterBtn.setImageResource(R.drawable.ic_action_new_32);
                    expandVoiceFilterBtn.setImageResource(R.drawable.expand_32);
                }else {
                    voiceFiltersAdapter.clear();
                    showingCloudVoiceFilters = true;
                    shopVoiceFilterBtn.setImageResource(R.drawable.ic_action_person_32);
                    addVoiceFilterBtn.setImageResource(R.drawable.ic_action_search_32);
                    expandVoiceFilterBtn.setImageResource(R.drawable.thunder_c);
                    searchTbVF.setVisibility(View.GONE);
                    voiceFilterTitleTV.setVisibility(View.VISIBLE);
                    getAllVoiceFiltersOnCloud(LoaderImageObjects.STORE_ALL);
                }
            }
        });

        // In store mode this loads the trending category; in local mode it stops sound and opens
        // the manager in Explore mode.
        expandImageObjectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudImageObjects){
                    getAllImageObjectsOnCloud(LoaderImageObjects.STORE_TRENDING);
                    shopImageObjectBtn.setImageResource(R.drawable.shopbag_48);
                }else{
                    stopSound();
                    Intent intent = new Intent(ToolBox.this, Image_Object_Manager.class);
                    intent.putExtra("Action", "Explore");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 100);
                }
            }
        });

        // Background version: trending in store mode, Explore in local mode with code 200.
        expandBackgroundsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudBgObjects){
                    getAllBgObjectsOnCloud(LoaderImageObjects.STORE_TRENDING);
                    shopBackgroundBtn.setImageResource(R.drawable.shopbag_48);
                }else{
                    stopSound();
                    Intent intent = new Intent(ToolBox.this, BackgroundManager.class);
                    intent.putExtra("Action", "Explore");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 200);
                }
            }
        });

        // Clip version: trending in store mode, Explore in local mode with code 300.
        expandSoundClipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudSclipsObjects){
                    getAllSoundClipsOnCloud(LoaderImageObjects.STORE_TRENDING);
                    shopSoundCLipBtn.setImageResource(R.drawable.shopbag_48);
                }else{
                    stopSound();
                    Intent intent = new Intent(ToolBox.this, SoundClipManager.class);
                    intent.putExtra("Action", "Explore");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 300);
                }
            }
        });

        // Voice filter version; in local mode the manager gets only the Index extra.
        expandVoiceFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudVoiceFilters){
                    getAllVoiceFiltersOnCloud(LoaderImageObjects.STORE_TRENDING);
                    shopVoiceFilterBtn.setImageResource(R.drawable.shopbag_48);
                }else{
                    stopSound();
                    Intent intent = new Intent(ToolBox.this, VoiceFilterManager.class);
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 400);
                }
            }
        });
    }


    /**
     * Searches store image objects by name. The whole "Objects" node is read, each name is scored
     * against the query, every object is cached in the loader, and those scoring above 5 are
     * loaded in the search category.
     */
    public void loadSearchedObjectsOnCloud(final String mQuery) {
        final Firebase allObjects = basePaths.getNodePath(basePaths.ImageObjects, "Objects");
        allObjects.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                allObjects.removeEventListener(this);

                final HashMap<String, ImageObject> snapShotValue = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, ImageObject>>() {});
                // An empty node leaves the section with no items.
                if(snapShotValue == null){
                    //nothing was returned from query, clear adapter grid
                    objectsGridAdapter.clear();
                    return;
                }
                String theName = mQuery.trim().toLowerCase();
                ArrayList<String> forceLoadThese = new ArrayList<>();
                for(ImageObject i : snapShotValue.values()){


                    // FuzzySearch.ratio gives 0 to 100 after both strings are trimmed and
                    // lowercased: "cat" against "Cat " scores 100, so it is kept.
                    i.queryScore = FuzzySearch.ratio(theName, i.name.trim().toLowerCase());
                    if(i.queryScore > 5)
                        forceLoadThese.add(i.ID);
                    // Every object is cached, including those below the threshold.
                    cloudImageObjectsLoader.imageObjects.put(i.ID, i);
                }
                cloudImageObjectsLoader.loadQuestions(forceLoadThese, LoaderImageObjects.STORE_SEARCH);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });



    }
    /**
     * Same search for backgrounds against the backgrounds "Objects" node.
     */
    public void loadSearchedBackgroundsOnCloud(final String mQuery) {
        final Firebase allObjects = basePaths.getNodePath(basePaths.Backgrounds, "Objects");
        allObjects.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                allObjects.removeEventListener(this);

                final HashMap<String, BackgroundObject> snapShotValue = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, BackgroundObject>>() {});
                if(snapShotValue == null){
                    //nothing was returned from query, clear adapter grid
                    backgroundsAdapter.clear();
                    return;
                }
                String theName = mQuery.trim().toLowerCase();
                ArrayList<String> forceLoadThese = new ArrayList<>();
                for(BackgroundObject i : snapShotValue.values()){


                    i.queryScore = FuzzySearch.ratio(theName, i.name.trim().toLowerCase());
                    if(i.queryScore > 5)
                        forceLoadThese.add(i.ID);
                    cloudBgObjectsLoader.objects.put(i.ID, i);
                }
                cloudBgObjectsLoader.loadObjects(forceLoadThese, LoaderImageObjects.STORE_SEARCH);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });



    }

    /**
     * Same search for sound clips.
     */
    public void loadSearchedSoundClipsOnCloud(final String mQuery) {
        final Firebase allObjects = basePaths.getNodePath(basePaths.SoundClips, "Objects");
        allObjects.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                allObjects.removeEventListener(this);

                final HashMap<String, SoundClip> snapShotValue = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, SoundClip>>() {});
                if(snapShotValue == null){
                    //nothing was returned from query, clear adapter grid
                    soundClipsAdapter.clear();
                    return;
                }
                String theName = mQuery.trim().toLowerCase();
                ArrayList<String> forceLoadThese = new ArrayList<>();
                for(SoundClip i : snapShotValue.values()){


                    i.queryScore = FuzzySearch.ratio(theName, i.name.trim().toLowerCase());
                    if(i.queryScore > 5)
                        forceLoadThese.add(i.ID);
                    cloudSoundClipsLoader.objects.put(i.ID, i);
                }
                cloudSoundClipsLoader.loadObjects(forceLoadThese, LoaderImageObjects.STORE_SEARCH);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });



    }
    /**
     * Same search for voice filters.
     */
    public void loadSearchedVoiceFiltersOnCloud(final String mQuery) {
        final Firebase allObjects = basePaths.getNodePath(basePaths.VoiceFilters, "Objects");
        allObjects.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                allObjects.removeEventListener(this);

                final HashMap<String, DuckyDspObj> snapShotValue = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, DuckyDspObj>>() {});
                if(snapShotValue == null){
                    //nothing was returned from query, clear adapter grid
                    voiceFiltersAdapter.clear();
                    return;
                }
                String theName = mQuery.trim().toLowerCase();
                ArrayList<String> forceLoadThese = new ArrayList<>();
                for(DuckyDspObj i : snapShotValue.values()){


                    i.queryScore = FuzzySearch.ratio(theName, i.name.trim().toLowerCase());
                    if(i.queryScore > 5)
                        forceLoadThese.add(i.ID);
                    cloudVoiceFilterLoader.objects.put(i.ID, i);
                }
                cloudVoiceFilterLoader.loadObjects(forceLoadThese, LoaderImageObjects.STORE_SEARCH);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });



    }




    /**
     * Reads the "All" index, whose values are object IDs, removes the IDs already stored locally,
     * and hands the rest to the loader under the given category. With All {a, b, c} and local [b],
     * the loader receives [a, c].
     */
    public void getAllImageObjectsOnCloud(final int thisCategory){


        final Firebase allObjects = basePaths.getNodePath(basePaths.ImageObjects,"All");
        allObjects.addListenerForSingleValueEvent((new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                allObjects.removeEventListener(this);
                HashMap<String,String> snapShotValue = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, String>>() {});

                // An empty index clears the section.
                if(snapShotValue == null){
                    objectsGridAdapter.clear();
                    return;
                }
                ArrayList<String> allIds = new ArrayList<>(snapShotValue.values());

                //here we have a list of all q ids, no need to load those who we already have
                allIds.removeAll(iObjecstsIds);

                //these are q the user has not loaded, load them on cloud loader
                cloudImageObjectsLoader.loadQuestions(allIds, thisCategory);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        }));

    }
    /**
     * Background version of the store index read, skipping local background IDs.
     */
    public void getAllBgObjectsOnCloud(final int thisCategory){


        final Firebase allObjects = basePaths.getNodePath(basePaths.Backgrounds,"All");
        allObjects.addListenerForSingleValueEvent((new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                allObjects.removeEventListener(this);
                HashMap<String,String> snapShotValue = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, String>>() {});

                if(snapShotValue == null){
                    backgroundsAdapter.clear();
                    return;
                }
                ArrayList<String> allIds = new ArrayList<>(snapShotValue.values());

                //here we have a list of all q ids, no need to load those who we already have
                allIds.removeAll(bgObjecstsIds);

                //these are q the user has not loaded, load them on cloud loader
                cloudBgObjectsLoader.loadObjects(allIds, thisCategory);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        }));

    }

    /**
     * Sound clip version, skipping local clip IDs.
     */
    public void getAllSoundClipsOnCloud(final int thisCategory){


        final Firebase allObjects = basePaths.getNodePath(basePaths.SoundClips,"All");
        allObjects.addListenerForSingleValueEvent((new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                allObjects.removeEventListener(this);
                HashMap<String,String> snapShotValue = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, String>>() {});

                if(snapShotValue == null){
                    soundClipsAdapter.clear();
                    return;
                }
                ArrayList<String> allIds = new ArrayList<>(snapShotValue.values());

                //here we have a list of all q ids, no need to load those who we already have
                allIds.removeAll(clipIds);

                //these are q the user has not loaded, load them on cloud loader
                cloudSoundClipsLoader.loadObjects(allIds, thisCategory);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        }));

    }
    /**
     * Voice filter version, skipping local filter IDs.
     */
    public void getAllVoiceFiltersOnCloud(final int thisCategory){


        final Firebase allObjects = basePaths.getNodePath(basePaths.VoiceFilters,"All");
        allObjects.addListenerForSingleValueEvent((new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                allObjects.removeEventListener(this);
                HashMap<String,String> snapShotValue = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, String>>() {});

                if(snapShotValue == null){
                    voiceFiltersAdapter.clear();
                    return;
                }
                ArrayList<String> allIds = new ArrayList<>(snapShotValue.values());

                //here we have a list of all q ids, no need to load those who we already have
                allIds.removeAll(dspIds);

                //these are q the user has not loaded, load them on cloud loader
                cloudVoiceFilterLoader.loadObjects(allIds, thisCategory);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        }));

    }


    /**
     * Publish dialog for an image object: the user names it and picks a price of 1 to 3. The image
     * file is uploaded, and on success the object is written to the object node, the "All" index
     * and the user's own list, then saved locally.
     */
    public void showPublishObjectDialog(final ImageObject io) {


        final Dialog publishDialog = new Dialog(ToolBox.this);
        publishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        publishDialog.setContentView(R.layout.dialog_publish_image_obj);
        publishDialog.setCanceledOnTouchOutside(false);


        final EditText nameTb = (EditText)publishDialog.findViewById(R.id.object_name_tv);
        final TextView instructionTV = (TextView)publishDialog.findViewById(R.id.instruction_tv);

        final Button  priceOne = (Button)publishDialog.findViewById(R.id.price_one_dollar);
        final Button priceTwo = (Button)publishDialog.findViewById(R.id.price_two_dollar);
        final Button priceThree = (Button)publishDialog.findViewById(R.id.price_three_dollar);

        final ImageButton publishNowBtn = (ImageButton)publishDialog.findViewById(R.id.publish_now_btn);
        final ProgressBar pBar = (ProgressBar)publishDialog.findViewById(R.id.upload_progress_bar);

        final DynamicHeightImageView view1 = (DynamicHeightImageView)publishDialog.findViewById(R.id.newlayerPreview);




        //set preview
        Bitmap bmp = objectsGridAdapter.getBitmapFromMemCache(io.imagePath);
        // The adapter cache is tried first, then TinyDB; if neither has the image, the dialog is
        // dismissed before it was ever shown.
        if(bmp == null){
            bmp = tinydb.getImage(io.imagePath);
            if(bmp == null){
                toast("Image no longer exists");
                publishDialog.dismiss();
                return;
            }
        }
        view1.setImageBitmap(bmp);
        nameTb.setText(io.name);



        final String myUserName = getCurrentUserName();

        // Tapping the thumbnail opens the full local preview.
        view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePreviewDialog(io.imagePath);
            }
        });




        //set on click listeners
        priceOne.setOnClickListener(new View.OnClickListener() {
            // Each price button stores its value and disables itself, so the disabled button marks
            // the current choice.
            @Override
            public void onClick(View v) {
                io.price = 1L;
                priceOne.setEnabled(false);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(true);
            }
        });
        priceTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                io.price = 2L;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(false);
                priceThree.setEnabled(true);

            }
        });

        priceThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                io.price = 3L;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(false);
            }
        });

        // Validates the name and price, starts the spinner and progress bar, stamps creator, time
        // and this device's storage folder on the object, then uploads the image.
        publishNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(nameTb.getText().toString().trim().isEmpty()){
                    YoYo.with(Techniques.Bounce).duration(300).playOn(nameTb);
                    return;
                }

                // A price still at 0 means no price button was pressed; the three buttons are
                // animated as a hint.
                if(io.price == 0L){
                    YoYo.with(Techniques.Bounce).duration(300).playOn(priceOne);
                    YoYo.with(Techniques.Tada).duration(300).playOn(priceTwo);
                    YoYo.with(Techniques.Wobble).duration(300).playOn(priceThree);
                    return;
                }


                hideKeyboard();
                rotateBtn(publishNowBtn);

                instructionTV.setVisibility(View.GONE);
                pBar.setVisibility(View.VISIBLE);

                io.creatorName = myUserName;
                io.postTime = Calendar.getInstance();
                io.externalStorageDirectory = Tools.getExternalFolder(context).getPath();

                // Objects published by the "creator" account become stock, which buy dialogs show
                // as owned and download without payment.
                if(myUserName.equals("creator"))
                    io.origin = ImageObject.STOCK;


                final UploadTask up = picUploader.uploadFile(io.imagePath, null);



                up.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        //here we get the file name on cloud storage
                        String filename = up.getResult().getStorage().getName();
                        //then set field to our object
                        io.imageFileID = filename;
                        // The storage file name is the link the download code later resolves into
                        // a URL.
                        io.published = true;
                        io.name = nameTb.getText().toString().trim();

                        //finally place object in cloud database
                        basePaths.getNodePath(basePaths.ImageObjects, "Objects").child(io.ID).setValue(io);

                        //place both ids in respective node (mine and all)
                        basePaths.getNodePath(basePaths.ImageObjects, "All").child(io.ID).setValue(io.ID);
                        // Three writes: the full object under "Objects", its ID in the "All"
                        // index, and its ID in the publisher's own list.
                        basePaths.getNodePath(basePaths.Users, myUserName, "myImageObjectsIDs").child(io.ID).setValue(io.ID);


                        // The local map and TinyDB copy are updated, so the object now counts as
                        // published and publishNextObjOnQue skips it.
                        iObjecstsMap.put(io.ID,io);
                        tinydb.putObject(io.ID, io);




                        //stop the button animation

                        stopRotatingBtn(publishNowBtn);
                        hideKeyboard();
                        publishDialog.dismiss();


                        toast("Published!");



                        //close if ops were to be done in that previos activity
                       closeActivityIfStartedForPublish();

                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                            }
                        });




                    }
                });

                // A failed upload only toasts; the spinner keeps turning and the dialog stays
                // open.
                up.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {

                        toast("Check your internet connection and try again");
                    }
                });
                up.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {


                        // The progress is a fraction; it is multiplied by 100 for the bar, so half
                        // the bytes gives 50.
                        double progress = ((double) taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                        System.out.println("Upload is " + progress + "% done");
                        pBar.setProgress((int) (100 * progress));
                    }
                });

            }
        });

        // In a toon publishing chain, closing this dialog, after publishing or by cancelling,
        // moves on to the next queued ID.
        publishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                if(pubUser != null)
                    publishNextObjOnQue();
            }
        });
        // Full width and screenHeight / 1.8 high: 1066 pixels on a 1920-pixel screen.
        WindowManager.LayoutParams params=new WindowManager.LayoutParams();
        params.copyFrom(publishDialog.getWindow().getAttributes());
        params.width=WindowManager.LayoutParams.MATCH_PARENT;
        params.height=(int)(screenHeight/1.8f);

        //show layer to user
        publishDialog.show();
        publishDialog.getWindow().setAttributes(params);


    }

       /**
        * Buy dialog for a store image object. The buy button stays disabled until ownership is
        * known; owned, stock or "creator" items then download directly, and others are paid from
        * the wallet or through billing at the product matching a price of 1, 2 or 3.
        */
       public void showBuyObjectDialog(final ImageObject io)
    {
        final Dialog publishDialog=new Dialog(this);
        publishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        publishDialog.setContentView(R.layout.dialog_purchas_image_object);
        publishDialog.setCanceledOnTouchOutside(false);
        final TextView view=(TextView)publishDialog.findViewById(R.id.object_name_tv);

        final TextView priceTV=(TextView)publishDialog.findViewById(R.id.object_price_tv);
        final ImageButton buyNowBtn=(ImageButton)publishDialog.findViewById(R.id.publish_now_btn);
        buyNowBtn.setEnabled(false);

        view.setText(io.name);
        // The first label shows a check mark for stock items and the price otherwise; the
        // ownership check below may replace it.
        if(io.origin.equals(io.STOCK))
            priceTV.setText("✓");
        else
            priceTV.setText("$"+io.price);
        final DynamicHeightImageView view2=(DynamicHeightImageView)publishDialog.findViewById(R.id.newlayerPreview);

       dicasso.setImageOntoDc2(io.imageFileID,view2);

        final String userName = getCurrentUserName();

        // Reset for every dialog, so a previous dialog's choice cannot carry over.
        payingFromWallet = false;

        // Special users are checked against their server-side owned list, which can also enable
        // wallet payment.
        if(Tools.isUserSpecial(context))
        {
            basePaths.getNodePath(basePaths.Users)
                    .child(userName).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    User pubUser=dataSnapshot.getValue(User.class);

                    if(pubUser==null)
                    {
                        toast("Check your internet connection and try again");
                        return;
                    }


                    // Owned means the ID is in the user's image-object list, or the object is
                    // stock.
                    boolean ob=pubUser.myImageObjectsIDs.containsKey(io.ID) || io.origin.equals(ImageObject.STOCK) ;

                    if(ob)
                    {
                        priceTV.setText("✓");

                    }
                    else
                    {
                        // Wallet payment is chosen when the known tip-jar total covers the price.
                        if(myBankTotal>=io.price)
                        {
                            payingFromWallet=true;
                            priceTV.setText("$"+io.price);
                        }
                        else
                        {
                            priceTV.setText("$"+io.price);
                        }
                    }
                    buyNowBtn.setEnabled(true);
                    final boolean ownedFlag=ob;

                    buyNowBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {


                            // The origin is set to downloaded before either branch, so the copy
                            // saved after download is marked as downloaded.
                            io.origin=io.DOWNLOADED;

                            // Owned items, or items published by "creator", are downloaded without
                            // payment.
                            if(ownedFlag || io.creatorName.equals("creator"))
                            {
                                buyNowBtn.setEnabled(false);
                                startDownloadingObject(io);


                                return;
                            }

                            // Remembered for processPurchasedObject, which the billing callback
                            // may call later.
                            purchasedObj=io;

                            buyNowBtn.setEnabled(false);

                            clickedPurchaseBtn=buyNowBtn;


                            // Wallet payment is handled at once. Otherwise billing starts for the
                            // product matching the price, and a price outside 1 to 3 starts
                            // nothing while the button stays disabled.
                            if(payingFromWallet)
                                processPurchasedObject(true,null,null);
                            else
                            {
                                if(io.price==1)
                                    bp.purchase(myActivity,"buy_object_1d");
                                else
                                if(io.price==2)
                                    bp.purchase(myActivity,"buy_object_2d");
                                else
                                if(io.price==3)
                                    bp.purchase(myActivity,"buy_object_3d");

                            }




                        }


                    });





                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });

        }
        else
        {
            // Without the special status, ownership comes from the local ID list; payingFromWallet
            // stays false here, so unowned items go through billing.
            boolean ob= iObjecstsIds.contains(io.ID) || io.origin.equals(ImageObject.STOCK);

            if(ob)
            {
                priceTV.setText("✓");

            }
            else
            {
                priceTV.setText("$"+io.price);

            }
            buyNowBtn.setEnabled(true);
            final boolean ownedFlag=ob;

            buyNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    io.origin=io.DOWNLOADED;

                    if(ownedFlag || io.creatorName.equals("creator"))
                    {
                        buyNowBtn.setEnabled(false);
                        startDownloadingObject(io);


                        return;
                    }

                    purchasedObj=io;

                    buyNowBtn.setEnabled(false);

                    clickedPurchaseBtn=buyNowBtn;


                    if(payingFromWallet)
                    processPurchasedObject(true,null,null);
                    else
                    {
                        if(io.price==1)
                            bp.purchase(myActivity,"buy_object_1d");
                        else
                            if(io.price==2)
                                bp.purchase(myActivity,"buy_object_2d");
                        else
                        if(io.price==3)
                            bp.purchase(myActivity,"buy_object_3d");

                    }




                }


            });
        }



        // Tapping the preview opens a zoomable full-screen image.
        view2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showEnlargeDialog(io.imageFileID);
            }
        });



        WindowManager.LayoutParams lp= new WindowManager.LayoutParams();
        lp.copyFrom(publishDialog.getWindow().getAttributes());
        lp.width=WindowManager.LayoutParams.MATCH_PARENT;
        lp.height=((int)(screenHeight/2f));

        publishDialog.show();

        publishDialog.getWindow().setAttributes(lp);



    }

    /**
     * Publish dialog for a background: same flow and database writes as for image objects, with
     * the preview frame shaped by the image's orientation.
     */
    public void showPublishBgDialog(BackgroundObject io)
    {
        final Dialog publishDialog=new Dialog(this);
        publishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        publishDialog.setContentView(R.layout.dialog_publish_image_obj);
        publishDialog.setCanceledOnTouchOutside(false);
        final EditText nameTb=(EditText)publishDialog.findViewById(R.id.object_name_tv);
        final TextView instructionTV=(TextView)publishDialog.findViewById(R.id.instruction_tv);

        final Button priceOne=(Button)publishDialog.findViewById(R.id.price_one_dollar);
        final Button priceTwo=(Button)publishDialog.findViewById(R.id.price_two_dollar);
        final Button priceThree=(Button)publishDialog.findViewById(R.id.price_three_dollar);
        final ImageButton publishNowBtn=(ImageButton)publishDialog.findViewById(R.id.publish_now_btn);
        final ProgressBar pBar=(ProgressBar) publishDialog.findViewById(R.id.upload_progress_bar);
        final FrameLayout layout=(FrameLayout)publishDialog.findViewById(R.id.insert_preview_holder);
        final DynamicHeightImageView view=(DynamicHeightImageView)publishDialog.findViewById(R.id.newlayerPreview);

        Bitmap bitmap=backgroundsAdapter.getBitmapFromMemCache(io.imagePath);

        if(bitmap==null)
        {
            bitmap=tinydb.getImage(io.imagePath);

            if(bitmap==null)
            {
                toast("Image no longer exists");
                publishDialog.dismiss();
                return;
            }
        }


        FrameLayout.LayoutParams l;

        // Landscape images fill the width and portrait ones the height: an 800x600 image gets
        // MATCH_PARENT by WRAP_CONTENT.
        if(bitmap.getWidth()>bitmap.getHeight())
            l=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        else
            l=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT);

        l.gravity= Gravity.CENTER;
        view.setLayoutParams(l);
        layout.setLayoutParams(l);

        view.setImageBitmap(bitmap);
        nameTb.setText(io.name);

        final String myUserName = getCurrentUserName();


        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showImagePreviewDialog(io.imagePath);
            }
        });



        priceOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                io.price=1;
                priceOne.setEnabled(false);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(true);

            }
        });

        priceTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                io.price=2;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(false);
                priceThree.setEnabled(true);

            }
        });

        priceThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                io.price=3;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(false);

            }
        });

        publishNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if(nameTb.getText().toString().trim().isEmpty())
                {
                    YoYo.with(Techniques.Bounce)
                            .duration(300)
                            .playOn(nameTb);

                    return;
                }

                if(io.price==0)
                {
                    YoYo.with(Techniques.Bounce)
                            .duration(300)
                            .playOn(priceOne);
                    YoYo.with(Techniques.Tada)
                            .duration(300)
                            .playOn(priceTwo);
                    YoYo.with(Techniques.Wobble)
                            .duration(300)
                            .playOn(priceThree);


                    return;
                }





                hideKeyboard();
                rotateBtn(publishNowBtn);
                instructionTV.setVisibility(View.GONE);
                pBar.setVisibility(View.VISIBLE);
                io.creatorName=myUserName;

                io.postTime= Calendar.getInstance();

                io.externalStorageDirectory= Tools.getExternalFolder(context).getPath();

                if(myUserName.equals("creator"))
                {
                    io.origin=BackgroundObject.STOCK;
                }


                // Uploads the local background file; its storage name is written to the object on
                // success.
                UploadTask up = picUploader.uploadFile(io.imagePath,null);

                up.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        String name=up.getResult().getStorage().getName();
                        io.imageFileID=name;
                        io.published=true;

                        io.name=nameTb.getText().toString().trim();
                        basePaths.getNodePath(basePaths.Backgrounds,"Objects").child(io.ID).setValue(io);
                        basePaths.getNodePath(basePaths.Backgrounds,"All").child(io.ID).setValue(io.ID);
                        basePaths.getNodePath(basePaths.Users,myUserName,"myBackgroundsIDs").child(io.ID).setValue(io.ID);

                        bgObjecstsMap.put(io.ID,io);

                        tinydb.putObject(io.ID,io);
                        stopRotatingBtn(publishNowBtn);

                        hideKeyboard();
                        publishDialog.dismiss();

                        toast("Published!");
                        closeActivityIfStartedForPublish();

                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {

                            }
                        });

                    }
                });

                up.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        toast("Check your internet connection and try again");
                    }
                });


                up.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {

                        // This progress is already a percentage, computed as 100 times bytes sent
                        // over total bytes.
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot
                                .getTotalByteCount();
                        System.out.println("Upload is " + progress + "% done");
                        int prog=(int)progress;
                        pBar.setProgress(prog);
                    }
                });
            }
        });


        // Dismissal continues the toon publishing chain when one is running.
        publishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {


                if(pubUser!=null)
                    publishNextObjOnQue();

            }
        });

        // Full width and half the screen height.
        WindowManager.LayoutParams lp= new WindowManager.LayoutParams();
        lp.copyFrom(publishDialog.getWindow().getAttributes());
        lp.width=WindowManager.LayoutParams.MATCH_PARENT;
        lp.height=((int)(screenHeight/2f));

        publishDialog.show();

        publishDialog.getWindow().setAttributes(lp);
    }


    /**
     * Buy dialog for a store background. The preview's orientation is measured in a background
     * job, and ownership and payment follow the image-object rules, except that non-special users
     * can also pay from the wallet here.
     */
    public void showBuyBgObjectDialog(final BackgroundObject io)
    {
        final Dialog publishDialog=new Dialog(this);
        publishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        publishDialog.setContentView(R.layout.dialog_purchas_image_object);
        publishDialog.setCanceledOnTouchOutside(false);
        final TextView view=(TextView)publishDialog.findViewById(R.id.object_name_tv);

        final TextView priceTV=(TextView)publishDialog.findViewById(R.id.object_price_tv);
        final ImageButton buyNowBtn=(ImageButton)publishDialog.findViewById(R.id.publish_now_btn);

        FrameLayout picFrame=(FrameLayout)publishDialog.findViewById(R.id.insert_preview_holder);

        buyNowBtn.setEnabled(false);

        view.setText(io.name);

        if(io.origin.equals(io.STOCK))
            priceTV.setText("✓");
        else
            priceTV.setText("$"+io.price);

        final DynamicHeightImageView newLayerTv=(DynamicHeightImageView)publishDialog.findViewById(R.id.newlayerPreview);

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {


                // Without a cached download Uri for the file, the dialog is dismissed.
                Uri uri=dicasso.uriHashMap.get(io.imageFileID);

                if(uri==null)
                {
                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                            publishDialog.dismiss();
                        }
                    });
                    return;
                }


                final Bitmap bitmap;
                Bitmap bs=null;


                try {
                    // Picasso's blocking get() is used because this runs off the main thread; the
                    // bitmap only serves to measure orientation.
                    bs=Picasso.with(context).load(uri).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }


                bitmap=bs;
                if(bitmap==null)
                    return;

                final FrameLayout.LayoutParams l;

                if(bitmap.getWidth()>bitmap.getHeight())
                    l=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                else
                    l=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT);


                // The layout params are applied on the main thread, and Dicasso then loads the
                // displayed image.
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {


                        l.gravity= Gravity.CENTER;
                        newLayerTv.setLayoutParams(l);
                        picFrame.setLayoutParams(l);
                        dicasso.setImageOntoDc2(io.imageFileID,newLayerTv);

                    }
                });



            }
        });

        payingFromWallet = false;
        final String userName = getCurrentUserName();

        if(Tools.isUserSpecial(context))
        {
            basePaths.getNodePath(basePaths.Users)
                    .child(userName).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    User pubUser=dataSnapshot.getValue(User.class);

                    if(pubUser==null)
                    {
                        toast("Check your internet connection and try again");
                        return;
                    }



                    boolean ob=pubUser.myBackgroundsIDs.containsKey(io.ID) || io.origin.equals(BackgroundObject.STOCK);

                    if(ob)
                    {
                        priceTV.setText("✓");

                    }
                    else
                    {
                        if(myBankTotal>=io.price)
                        {
                            payingFromWallet=true;
                            priceTV.setText("$"+io.price);
                        }
                        else
                        {
                            priceTV.setText("$"+io.price);
                        }
                    }
                    buyNowBtn.setEnabled(true);
                    final boolean ownedFlag=ob;

                    buyNowBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {


                            io.origin=io.DOWNLOADED;

                            if(ownedFlag || io.creatorName.equals("creator"))
                            {
                                buyNowBtn.setEnabled(false);
                                startDownloadingObject(io);


                                return;
                            }




                            purchasedObj=io;

                            buyNowBtn.setEnabled(false);

                            clickedPurchaseBtn=buyNowBtn;


                            if(payingFromWallet)
                                processPurchasedObject(true,null,null);
                            else
                            {
                                if(io.price==1)
                                    bp.purchase(myActivity,"buy_object_1d");
                                else
                                if(io.price==2)
                                    bp.purchase(myActivity,"buy_object_2d");
                                else
                                if(io.price==3)
                                    bp.purchase(myActivity,"buy_object_3d");

                            }




                        }


                    });





                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });

        }
        else
        {
            // Local ownership check; in this branch a sufficient wallet total also selects wallet
            // payment.
            boolean ob= bgObjecstsIds.contains(io.ID) || io.origin.equals(BackgroundObject.STOCK);

            if(ob)
            {
                priceTV.setText("✓");

            }
            else
            {



                if(myBankTotal>=io.price)
                {
                    payingFromWallet=true;
                    priceTV.setText("$"+io.price);
                }
                else
                {
                    priceTV.setText("$"+io.price);
                }


            }
            buyNowBtn.setEnabled(true);
            final boolean ownedFlag=ob;

            buyNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    io.origin=io.DOWNLOADED;

                    if(ownedFlag || io.creatorName.equals("creator"))
                    {
                        buyNowBtn.setEnabled(false);
                        startDownloadingObject(io);


                        return;
                    }



                    purchasedObj=io;

                    buyNowBtn.setEnabled(false);

                    clickedPurchaseBtn=buyNowBtn;


                    if(payingFromWallet)
                        processPurchasedObject(true,null,null);
                    else
                    {
                        if(io.price==1)
                            bp.purchase(myActivity,"buy_object_1d");
                        else
                        if(io.price==2)
                            bp.purchase(myActivity,"buy_object_2d");
                        else
                        if(io.price==3)
                            bp.purchase(myActivity,"buy_object_3d");

                    }




                }


            });
        }



        newLayerTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showEnlargeDialog(io.imageFileID);
            }
        });



        WindowManager.LayoutParams lp= new WindowManager.LayoutParams();
        lp.copyFrom(publishDialog.getWindow().getAttributes());
        lp.width=WindowManager.LayoutParams.MATCH_PARENT;
        lp.height=((int)(screenHeight/2f));

        publishDialog.show();

        publishDialog.getWindow().setAttributes(lp);



    }

    /**
     * Publish dialog for a sound clip: the preview widget plays the local file, and the icon and
     * sound are uploaded in parallel.
     */
    public void showPublishSoundClipDialog(final SoundClip clip){
        // Stops list playback so the dialog's preview can take over the shared player.
        stopSound();
        final Dialog myDialog = new Dialog(this);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(R.layout.dialog_publish_soundclip);
        myDialog.setCanceledOnTouchOutside(false);

        final EditText nameTb = (EditText)myDialog.findViewById(R.id.object_name_tv);
        final TextView instructionTV = (TextView)myDialog.findViewById(R.id.instruction_tv);
        final Button priceOne, priceTwo, priceThree;
        priceOne = (Button) myDialog.findViewById(R.id.price_one_dollar);
        priceTwo = (Button) myDialog.findViewById(R.id.price_two_dollar);
        priceThree = (Button) myDialog.findViewById(R.id.price_three_dollar);
        final ImageButton publishNowBtn = (ImageButton) myDialog.findViewById(R.id.publish_now_btn);
        final ProgressBar pBar = (ProgressBar)myDialog.findViewById(R.id.upload_progress_bar);
        FrameLayout layout = (FrameLayout)myDialog.findViewById(R.id.frontView);

        // The widget is full width and screenHeight / 12 high: 160 pixels on 1920.
        makeWIdgetMatchParentSC(layout);
        TextView nameTV = (TextView)myDialog.findViewById(R.id.sound_clip_name_textview);
        ImageView iconIV = (ImageView)myDialog.findViewById(R.id.sound_clip_icon);
        nameTV.setText(clip.name);
        // The icon comes from the adapter cache, then from TinyDB; if both fail, the dialog is
        // dismissed before it is shown.
        Bitmap bitmap = soundClipsAdapter.getBitmapFromMemCache(clip.iconPath);
        if(bitmap==null)
        bitmap = tinydb.getImage(clip.iconPath);
        if(bitmap==null)
        {
            toast("Image no longer exists");
            myDialog.dismiss();
            return;
        }
        iconIV.setImageBitmap(bitmap);
        nameTb.setText(clip.name);
        final String myUserName;
        myUserName = getCurrentUserName();
        // Plays or stops the local file inside the dialog; playingFromDialog keeps list flags
        // untouched.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playingFromDialog = true;
                handleClickedSoundCLip(clip,myDialog,false);
            }
        });

        priceOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clip.price = 1;
                priceOne.setEnabled(false);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(true);
            }
        });

        priceTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clip.price = 2;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(false);
                priceThree.setEnabled(true);
            }
        });

        priceThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clip.price = 3;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(false);
            }
        });

        publishNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nameTb.getText().toString().trim().isEmpty()) {
                    YoYo.with(Techniques.Bounce)
                            .duration(300)
                            .playOn(nameTb);
                    return;
                }

                if(clip.price==0){
                    YoYo.with(Techniques.Bounce)
                            .duration(300)
                            .playOn(priceOne);
                    YoYo.with(Techniques.Tada)
                            .duration(300)
                            .playOn(priceTwo);
                    YoYo.with(Techniques.Wobble)
                            .duration(300)
                            .playOn(priceThree);
                    return;
                }
                hideKeyboard();
                rotateBtn(publishNowBtn);

                instructionTV.setVisibility(View.GONE);
                pBar.setVisibility(View.VISIBLE);

                clip.creatorName = myUserName;

                clip.postTime = Calendar.getInstance();

                clip.externalStorageDirectory = Tools.getExternalFolder(context).getPath();

                if(myUserName.equals("creator"))
                    clip.origin = SoundClip.STOCK;
                //upload the icon and the sound file
                UploadTask iconUpload = picUploader.uploadFile(clip.iconPath, null);
                // Each upload's success handler writes the whole clip. The first to finish stores
                // it with only its own file ID, and the second write, which carries both IDs,
                // replaces it.
                iconUpload.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        String imageFileID = iconUpload.getResult().getStorage().getName();
                        clip.imageFileID = imageFileID;
                        clip.published = true;
                        clip.name = nameTb.getText().toString().trim();
                        basePaths.getNodePath(basePaths.SoundClips, "Objects").child(clip.ID).setValue(clip);
                        basePaths.getNodePath(basePaths.SoundClips, "All").child(clip.ID).setValue(clip.ID);
                        basePaths.getNodePath(basePaths.Users, myUserName, "mySoundClipsIDs").child(clip.ID).setValue(clip.ID);

                        clipsMap.put(clip.ID, clip);
                        tinydb.putObject(clip.ID,clip);

                        // The icon upload also dismisses the dialog and may close the activity,
                        // possibly before the sound upload finishes.
                        myDialog.dismiss();
                        toast("Published!");
                        closeActivityIfStartedForPublish();
                    }
                });

                iconUpload.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        toast("Check your internet connection and try again");
                    }
                });

                iconUpload.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                        System.out.println("Upload is " + progress + "% done");
                        pBar.setProgress((int) progress);
                    }
                });

                // Sound file upload; its storage name becomes soundFileID.
                UploadTask soundUpload = picUploader.uploadFile(clip.soundPath, null);
                soundUpload.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        String soundFileID = soundUpload.getResult().getStorage().getName();
                        clip.soundFileID = soundFileID;
                        clip.published = true;
                        clip.name = nameTb.getText().toString().trim();
                        basePaths.getNodePath(basePaths.SoundClips, "Objects").child(clip.ID).setValue(clip);
                        basePaths.getNodePath(basePaths.SoundClips, "All").child(clip.ID).setValue(clip.ID);
                        basePaths.getNodePath(basePaths.Users, myUserName, "mySoundClipsIDs").child(clip.ID).setValue(clip.ID);

                        clipsMap.put(clip.ID, clip);
                        tinydb.putObject(clip.ID,clip);

                        // Spinner stops only here, after the sound upload succeeds.
                        stopRotatingBtn(publishNowBtn);
                        myDialog.dismiss();
                        toast("Published!");
                        closeActivityIfStartedForPublish();
                        hideKeyboard();
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                            }
                        });
                    }
                });

                soundUpload.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        toast("Check your internet connection and try again");
                    }
                });

                soundUpload.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                        System.out.println("Upload is " + progress + "% done");
                        pBar.setProgress((int) progress);
                    }
                });
            }
        });

        // Closing the dialog stops the preview sound and continues a toon publishing chain.
        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                stopSound();
                if (pubUser != null)
                    publishNextObjOnQue();
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(myDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = (int)(screenHeight/2f);
        myDialog.show();
        myDialog.getWindow().setAttributes(params);

    }

    /**
     * Buy dialog for a store clip. The stream is prepared in advance, the preview plays through
     * the proxied storage URL, and ownership and payment follow the other buy dialogs.
     */
    public void showBuySoundClipDialog(final SoundClip clip){
        stopSound();

        // Caches the download Uri and prepares a player ahead of a preview tap.
        startPreloadingSound(clip.soundFileID);


        final Dialog myDialog = new Dialog(this);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(R.layout.dialog_purchase_soundclip);
        myDialog.setCanceledOnTouchOutside(false);

        final TextView nameTV = (TextView)myDialog.findViewById(R.id.object_name_tv);
        final TextView priceTV = (TextView) myDialog.findViewById(R.id.object_price_tv);
        final ImageButton buyNowBtn = (ImageButton) myDialog.findViewById(R.id.publish_now_btn);
        FrameLayout layout = (FrameLayout)myDialog.findViewById(R.id.frontView);

        makeWIdgetMatchParentSC(layout);
        TextView nameTextView = (TextView)myDialog.findViewById(R.id.sound_clip_name_textview);
        ImageView iconView = (ImageView)myDialog.findViewById(R.id.sound_clip_icon);
        nameTextView.setText(clip.name);
        dicasso.setImageOntoDc2(clip.imageFileID, iconView);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playingFromDialog = true;
                handleClickedSoundCLip(clip,myDialog,true);
            }
        });

        buyNowBtn.setEnabled(false);
        nameTV.setText(clip.name);
        if(clip.origin.equals(SoundClip.STOCK))
            priceTV.setText("\u2713");
        else
            priceTV.setText("$"+clip.price);

        payingFromWallet =false;
        // Read only in the non-special branch; the callback below keeps its own flag.
        boolean alreadyOwned = false;
        final String currentUserName = getCurrentUserName();

        if(Tools.isUserSpecial(context)) {
            basePaths.getNodePath(basePaths.Users).child(currentUserName).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    User user = null;
                    boolean alreadyOwned = false;
                    user = dataSnapshot.getValue(User.class);
                    if(user==null){
                        toast("Check your internet connection and try again");
                        return;
                    }
                    if (user.mySoundClipsIDs.containsKey(clip.ID) || clip.origin.equals(SoundClip.STOCK)) {
                        priceTV.setText("\u2713");
                        alreadyOwned = true;
                    } else {
                        if (myBankTotal >= clip.price) {
                            payingFromWallet = true;
                            priceTV.setText("$" + clip.price);
                        } else
                            priceTV.setText("$" + clip.price);
                    }


                    buyNowBtn.setEnabled(true);
                    final boolean finalAlreadyOwned = alreadyOwned;
                    buyNowBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            clip.origin = ImageObject.DOWNLOADED;
                            if (finalAlreadyOwned || clip.creatorName.equals("creator")) {
                                buyNowBtn.setEnabled(false);
                                startDownloadingObject(clip);
                                return;
                            }
                            purchasedObj = clip;
                            buyNowBtn.setEnabled(false);
                            clickedPurchaseBtn = buyNowBtn;
                            if (payingFromWallet)
                                processPurchasedObject(true, null, null);
                            else {
                                if (clip.price == 1)
                                    bp.purchase(myActivity, "buy_object_1d");
                                else if (clip.price == 2)
                                    bp.purchase(myActivity, "buy_object_2d");
                                else if (clip.price == 3)
                                    bp.purchase(myActivity, "buy_object_3d");
                            }

                        }

                    });

                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });
        }else {
            // Locally stored or stock clips count as owned; otherwise wallet payment is used when
            // the total covers the price.
            if (clipIds.contains(clip.ID) || clip.origin.equals(SoundClip.STOCK)) {
                priceTV.setText("\u2713");
                alreadyOwned = true;
            } else {
                if (myBankTotal >= clip.price) {
                    payingFromWallet = true;
                    priceTV.setText("$" + clip.price);
                } else
                    priceTV.setText("$" + clip.price);
            }


            buyNowBtn.setEnabled(true);
            final boolean finalAlreadyOwned = alreadyOwned;
            buyNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clip.origin = ImageObject.DOWNLOADED;
                    if (finalAlreadyOwned || clip.creatorName.equals("creator")) {
                        buyNowBtn.setEnabled(false);
                        startDownloadingObject(clip);
                        return;
                    }
                    purchasedObj = clip;
                    buyNowBtn.setEnabled(false);
                    clickedPurchaseBtn = buyNowBtn;
                    if (payingFromWallet)
                        processPurchasedObject(true, null, null);
                    else {
                        if (clip.price == 1)
                            bp.purchase(myActivity, "buy_object_1d");
                        else if (clip.price == 2)
                            bp.purchase(myActivity, "buy_object_2d");
                        else if (clip.price == 3)
                            bp.purchase(myActivity, "buy_object_3d");
                    }

                }

            });
        }

        // Closing the dialog stops any preview.
        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                stopSound();
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(myDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = (int)(screenHeight/2f);
        myDialog.show();
        myDialog.getWindow().setAttributes(params);

    }


    /**
     * Publish dialog for a voice filter. The icon, the processed sound and the test sound are
     * uploaded in parallel, and each success writes the whole filter again with the file IDs known
     * so far.
     */
    public void showPublishVoiceFilterDialog(final DuckyDspObj filter) {
        stopSound();
        final Dialog publishDialog = new Dialog(this);
        publishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        publishDialog.setContentView(R.layout.dialog_publish_voicefilter);
        publishDialog.setCanceledOnTouchOutside(false);
        final EditText nameTb = (EditText) publishDialog.findViewById(R.id.object_name_tv);
        final TextView instructionTV = (TextView) publishDialog.findViewById(R.id.instruction_tv);
        final Button priceOne = (Button) publishDialog.findViewById(R.id.price_one_dollar);
        final Button priceTwo = (Button) publishDialog.findViewById(R.id.price_two_dollar);
        final Button priceThree = (Button) publishDialog.findViewById(R.id.price_three_dollar);
        final ImageButton publishNowBtn = (ImageButton) publishDialog.findViewById(R.id.publish_now_btn);
        final ProgressBar pBar = (ProgressBar) publishDialog.findViewById(R.id.upload_progress_bar);
        LinearLayout widget = (LinearLayout) publishDialog.findViewById(R.id.toolbox_filter_widget);
        // The widget is full width and screenHeight / 6 high: 320 pixels on 1920.
        makeWIdgetMatchParentVF(widget);
        TextView filterNameTV = (TextView) publishDialog.findViewById(R.id.filter_name_tv);
        ImageView filterIconIV = (ImageView) publishDialog.findViewById(R.id.filter_icon);
        filterNameTV.setText(filter.name);
        Bitmap icon = voiceFiltersAdapter.getBitmapFromMemCache(filter.iconPath);
        if (icon == null) {
            icon = tinydb.getImage(filter.iconPath);
            if (icon == null) {
                toast("Image no longer exists");
                publishDialog.dismiss();
                return;
            }
        }
        filterIconIV.setImageBitmap(icon);

        nameTb.setText(filter.name);
        final String myUserName = getCurrentUserName();
        widget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playingFromDialog = true;
                // Plays the local processed sound inside the dialog.
                handleClickedVoiceFilter(filter, publishDialog, false);
            }
        });
        priceOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter.price = 1;
                priceOne.setEnabled(false);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(true);
            }
        });
        priceTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter.price = 2;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(false);
                priceThree.setEnabled(true);
            }
        });
        priceThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter.price = 3;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(false);
            }
        });
        publishNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nameTb.getText().toString().trim().isEmpty()) {
                    YoYo.with(Techniques.Bounce).duration(300).playOn(nameTb);
                    return;
                }
                if (filter.price == 0) {
                    YoYo.with(Techniques.Bounce).duration(300).playOn(priceOne);
                    YoYo.with(Techniques.Tada).duration(300).playOn(priceTwo);
                    YoYo.with(Techniques.Wobble).duration(300).playOn(priceThree);
                    return;
                }

                hideKeyboard();
                rotateBtn(publishNowBtn);
                instructionTV.setVisibility(View.GONE);
                pBar.setVisibility(View.VISIBLE);
                filter.creatorName = myUserName;
                filter.postTime = Calendar.getInstance();
                filter.externalStorageDirectory = Tools.getExternalFolder(context).getPath();

                if (myUserName.equals("creator")) {
                    filter.origin = DuckyDspObj.STOCK;
                }

                // The icon upload toasts and may close the activity, but does not dismiss the
                // dialog; the two sound uploads do that.
                final UploadTask task1 = picUploader.uploadFile(filter.iconPath, null);
                task1.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        StorageReference storageRef = task1.getResult().getStorage();
                        String fileId = storageRef.getName();
                        filter.imageFileID = fileId;
                        filter.published = true;
                        filter.name = nameTb.getText().toString().trim();

                        basePaths.getNodePath(basePaths.VoiceFilters, "Objects").child(filter.ID).setValue(filter);
                        basePaths.getNodePath(basePaths.VoiceFilters, "All").child(filter.ID).setValue(filter.ID);
                        basePaths.getNodePath(basePaths.Users, myUserName, "myVoiceFiltersIDs").child(filter.ID).setValue(filter.ID);

                        dspObjMap.put(filter.ID, filter);
                        tinydb.putObject(filter.ID, filter);
                        toast("Published!");
                        closeActivityIfStartedForPublish();
                    }
                });
                task1.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        toast("Check your internet connection and try again");
                    }
                });
                task1.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                        System.out.println("Upload is " + progress + "% done");
                        pBar.setProgress((int) progress);
                    }
                });


                // Processed sound upload, saved as modedSoundFileID.
                final UploadTask task3 = picUploader.uploadFile(filter.modedSoundPath, null);
                task3.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        StorageReference storageRef = task3.getResult().getStorage();
                        String fileId = storageRef.getName();
                        filter.modedSoundFileID = fileId;
                        filter.published = true;
                        filter.name = nameTb.getText().toString().trim();

                        basePaths.getNodePath(basePaths.VoiceFilters, "Objects").child(filter.ID).setValue(filter);
                        basePaths.getNodePath(basePaths.VoiceFilters, "All").child(filter.ID).setValue(filter.ID);
                        basePaths.getNodePath(basePaths.Users, myUserName, "myVoiceFiltersIDs").child(filter.ID).setValue(filter.ID);

                        dspObjMap.put(filter.ID, filter);
                        tinydb.putObject(filter.ID, filter);

                        stopRotatingBtn(publishNowBtn);
                        publishDialog.dismiss();
                        hideKeyboard();

                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                            }
                        });
                    }
                });
                task3.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        toast("Check your internet connection and try again");
                    }
                });
                task3.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                        System.out.println("Upload is " + progress + "% done");
                        pBar.setProgress((int) progress);
                    }
                });

                // Test sound upload, saved as testSoundFileID.
                final UploadTask task4 = picUploader.uploadFile(filter.testSoundPath, null);
                task4.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        StorageReference storageRef = task4.getResult().getStorage();
                        String fileId = storageRef.getName();

                        filter.testSoundFileID = fileId;
                        filter.published = true;
                        filter.name = nameTb.getText().toString().trim();

                        basePaths.getNodePath(basePaths.VoiceFilters, "Objects").child(filter.ID).setValue(filter);
                        basePaths.getNodePath(basePaths.VoiceFilters, "All").child(filter.ID).setValue(filter.ID);
                        basePaths.getNodePath(basePaths.Users, myUserName, "myVoiceFiltersIDs").child(filter.ID).setValue(filter.ID);

                        dspObjMap.put(filter.ID, filter);
                        tinydb.putObject(filter.ID, filter);

                        stopRotatingBtn(publishNowBtn);
                        publishDialog.dismiss();
                        hideKeyboard();

                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                            }
                        });
                    }
                });
                task4.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        toast("Check your internet connection and try again");
                    }
                });
                task4.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                        System.out.println("Upload is " + progress + "% done");
                        pBar.setProgress((int) progress);
                    }
                });
            }
        });
        // Dismissal stops the preview and continues a toon publishing chain.
        publishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                stopSound();
                if (pubUser != null)
                    publishNextObjOnQue();

            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = publishDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = (int) (screenHeight / 2f);
        publishDialog.show();
        window.setAttributes(lp);

    }

    /**
     * Buy dialog for a store voice filter: it preloads the processed sound and previews it from
     * storage, then buys or downloads by the same ownership and payment rules.
     */
    public void showBuyVoiceFilterDialog(final DuckyDspObj filter) {
        stopSound();
        startPreloadingSound(filter.modedSoundFileID);

        final Dialog publishDialog = new Dialog(this);
        publishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        publishDialog.setContentView(R.layout.dialog_purchase_voicefilter);
        publishDialog.setCanceledOnTouchOutside(false);
        final TextView nameTV = (TextView) publishDialog.findViewById(R.id.object_name_tv);
        final TextView priceTV = (TextView) publishDialog.findViewById(R.id.object_price_tv);
        final ImageButton buyNowBtn = (ImageButton) publishDialog.findViewById(R.id.publish_now_btn);
        LinearLayout widget = (LinearLayout) publishDialog.findViewById(R.id.toolbox_filter_widget);
        makeWIdgetMatchParentVF(widget);
        TextView filterNameTV = (TextView) publishDialog.findViewById(R.id.filter_name_tv);
        ImageView filterIconIV = (ImageView) publishDialog.findViewById(R.id.filter_icon);
        filterNameTV.setText(filter.name);
        // The icon is loaded with setImageOntoDc rather than the Dc2 variant the other dialogs
        // use.
        dicasso.setImageOntoDc(filter.imageFileID, filterIconIV);

        widget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playingFromDialog = true;
                handleClickedVoiceFilter(filter, publishDialog, true);
            }
        });
        buyNowBtn.setEnabled(false);
        nameTV.setText(filter.name);
        if (filter.origin.equals(DuckyDspObj.STOCK)) {
            priceTV.setText("✓");
        } else {
            priceTV.setText("$" + filter.price);
        }

        payingFromWallet = false;
        final String currentUserName = getCurrentUserName();
        if (Tools.isUserSpecial(context)) {
            basePaths.getNodePath(basePaths.Users).child(currentUserName).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    User user = dataSnapshot.getValue(User.class);
                    if (user == null) {
                        toast("Check your internet connection and try again");
                        return;
                    }
                    boolean alreadyOwned = false;
                    // Owned if the ID is in the user's filter list or the filter is stock;
                    // otherwise the wallet is used when it covers the price.
                    if (user.myVoiceFiltersIDs.containsKey(filter.ID) || filter.origin.equals(DuckyDspObj.STOCK)) {
                        priceTV.setText("✓");
                        alreadyOwned = true;
                    } else if (myBankTotal >= filter.price) {
                        payingFromWallet = true;
                        priceTV.setText("$" + filter.price);
                    } else {
                        priceTV.setText("$" + filter.price);
                    }
                    buyNowBtn.setEnabled(true);
                    final boolean ownedCopy = alreadyOwned;
                    buyNowBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            filter.origin = ImageObject.DOWNLOADED;
                            if (ownedCopy || filter.creatorName.equals("creator")) {
                                buyNowBtn.setEnabled(false);
                                startDownloadingObject(filter);
                                return;
                            } else {
                                purchasedObj = filter;
                                buyNowBtn.setEnabled(false);
                                clickedPurchaseBtn = buyNowBtn;
                                if (payingFromWallet) {
                                    processPurchasedObject(true, null, null);
                                } else if (filter.price == 1) {
                                    bp.purchase(myActivity, "buy_object_1d");
                                } else if (filter.price == 2) {
                                    bp.purchase(myActivity, "buy_object_2d");
                                } else if (filter.price == 3) {
                                    bp.purchase(myActivity, "buy_object_3d");
                                }
                            }
                        }
                    });

                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });
        } else {
            boolean alreadyOwned = false;
            // Local ownership check against the stored filter IDs, with the wallet offered when it
            // covers the price.
            if (dspIds.contains(filter.ID) || filter.origin.equals(DuckyDspObj.STOCK)) {
                priceTV.setText("✓");
                alreadyOwned = true;
            } else if (myBankTotal >= filter.price) {
                payingFromWallet = true;
                priceTV.setText("$" + filter.price);
            } else {
                priceTV.setText("$" + filter.price);
            }
            buyNowBtn.setEnabled(true);
            final boolean ownedCopy = alreadyOwned;
            buyNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filter.origin = ImageObject.DOWNLOADED;
                    if (ownedCopy || filter.creatorName.equals("creator")) {
                        buyNowBtn.setEnabled(false);
                        startDownloadingObject(filter);
                        return;
                    } else {
                        purchasedObj = filter;
                        buyNowBtn.setEnabled(false);
                        clickedPurchaseBtn = buyNowBtn;
                        if (payingFromWallet) {
                            processPurchasedObject(true, null, null);
                        } else if (filter.price == 1) {
                            bp.purchase(myActivity, "buy_object_1d");
                        } else if (filter.price == 2) {
                            bp.purchase(myActivity, "buy_object_2d");
                        } else if (filter.price == 3) {
                            bp.purchase(myActivity, "buy_object_3d");
                        }
                    }
                }
            });
        }

        // Closing the dialog stops the preview.
        publishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                stopSound();
            }
        });
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = publishDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = (int) (screenHeight / 2f);
        publishDialog.show();
        window.setAttributes(lp);

    }

    /**
     * Returns the stored sign-in name, or null when the stored value is empty; callers compare
     * against null to decide whether the user is signed in.
     */
    public String getCurrentUserName() {
        String result = tinydb.getString("SignedInUser");
        if (result.isEmpty())
            result = null;
        return result;
    }

    /**
     * Reads the full display size in pixels into screenWidth and screenHeight.
     */
    private void getScreenDimensions() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenWidth = display.getWidth();  // deprecated
        screenHeight = display.getHeight();  // deprecated
    }

    /**
     * Hides the soft keyboard for the view that has focus; nothing happens when no view has focus.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Spins the button around its centre endlessly, one turn per 350 ms, as an upload indicator;
     * posted to the main thread so upload callbacks can call it.
     */
    public void rotateBtn(final ImageButton publishNowBtn){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                float pivotX = publishNowBtn.getWidth() / 2f;
                float pivotY = publishNowBtn.getHeight() / 2f;  // Create animation
                RotateAnimation anim = new RotateAnimation(0, 360, pivotX, pivotY);
                anim.setRepeatCount(anim.INFINITE);
                anim.setDuration(350);
                publishNowBtn.startAnimation(anim);
            }
        });
    }

    /**
     * Stops the spinner animation on the main thread.
     */
    public void stopRotatingBtn(final View btn){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                btn.clearAnimation();
            }
        });
    }

    /**
     * Billing callback: tells the user and completes the purchase with the billing details.
     */
    @Override
    public void onProductPurchased(String productId, PurchaseInfo details) {
        toast("The item will be available in your collection");
        processPurchasedObject(false, productId, details);

    }
    /**
     * A failed billing flow re-enables the buy button so the user can try again.
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        if(clickedPurchaseBtn!=null)
            clickedPurchaseBtn.setEnabled(true);
    }



    /**
     * Completes a purchase of purchasedObj. For special users it records payment, revenue-sharing
     * tips and ownership on the server; for others it consumes the billing product. In both cases
     * the object is then downloaded.
     */
    public void processPurchasedObject(boolean t, String productId, PurchaseInfo pinfo) {

        if(Tools.isUserSpecial(context)){

            String username = getCurrentUserName();
            // Defaults for an object of unknown type: empty names, no amount, and the gift tip
            // type.
            String creatorName="", ID="", tipType= User.TipType.MONEY_GIFT;
            float donatedAmount = 0.0f;

            // Price, creator, ID and tip type are read according to the object's class.
            if(purchasedObj instanceof ImageObject){
                creatorName = ((ImageObject) purchasedObj).creatorName;
                donatedAmount = ((ImageObject) purchasedObj).price;
                tipType = User.TipType.IMAGE_OBJECT_SALE;
                ID = ((ImageObject) purchasedObj).ID;
            }else  if(purchasedObj instanceof BackgroundObject){
                creatorName = ((BackgroundObject) purchasedObj).creatorName;
                donatedAmount = ((BackgroundObject) purchasedObj).price;
                tipType = User.TipType.BACKGROUND_OBJECT_SALE;
                ID = ((BackgroundObject) purchasedObj).ID;

            }else  if(purchasedObj instanceof SoundClip){
                creatorName = ((SoundClip) purchasedObj).creatorName;
                donatedAmount = ((SoundClip) purchasedObj).price;
                tipType = User.TipType.SOUND_CLIP_SALE;
                ID = ((SoundClip) purchasedObj).ID;
            }else  if(purchasedObj instanceof DuckyDspObj){
                creatorName = ((DuckyDspObj) purchasedObj).creatorName;
                donatedAmount = ((DuckyDspObj) purchasedObj).price;
                tipType = User.TipType.VOICE_FILTER_SALE;
                ID = ((DuckyDspObj) purchasedObj).ID;
            }


                if(payingFromWallet){
                    User.Tip tip = new User.Tip(creatorName,username,-donatedAmount,pinfo);//deduct the payment from the buyer's own tip jar
                    tip.type = tipType;
                    tip.objectID = ID;

                    basePaths.getNodePath(basePaths.Users,username,"tipJar","tips").push().setValue(tip);
                    // Lowered locally too, so a second wallet purchase in this session sees the
                    // reduced balance.
                    myBankTotal -= donatedAmount;

                    toast("$"+donatedAmount+" will be deducted from your Tip jar");

                }else //paying directly
                    {
                        // Direct billing purchases are consumed, so the same price product can be
                        // bought again.
                        consumePurchase(productId);

                    }

                //paying from wallet or from Google Pay                        //in any case, there IS a sale session.

                ////////////////////SAVING THE TIPE PACKAGE and REVENUE SHARING/////////////////////////

                    //first the same user but logging in his giving-logs for the author but from his side.
                    float half_of_tip_amount = donatedAmount / 2;

                   // Each side logs half the price: a price of 3 gives 1.5 in the buyer's givings
                   // log and 1.5 in the creator's tip jar.
                   User.Tip tip = new User.Tip(username,creatorName,half_of_tip_amount, pinfo);
                   tip.type = tipType;
                    tip.objectID = ID;

                   basePaths.getNodePath(basePaths.Users,username,"givingsLogJar","tips").push().setValue(tip);

                    //now we save it for the artist on his 'received' jar
                    tip = new User.Tip(username,creatorName,half_of_tip_amount, pinfo);
                    tip.type = tipType;
                    tip.objectID = ID;

                    basePaths.getNodePath(basePaths.Users,creatorName,"tipJar","tips").push().setValue(tip);
                    ////////////////////////////////////////////////////////////////////////////////

                    if(payingFromWallet){
                        // Wallet payments have no order ID and record an empty transaction;
                        // billing purchases record the order ID from the purchase details.
                        allotPurchaseData(purchasedObj,"");
                    }else allotPurchaseData(purchasedObj,pinfo.purchaseData.orderId);
        }else {
            //the user is not special: just consume this purchase
            consumePurchase(productId);
        }

        // Downloads whatever was bought, for special and non-special users alike.
        startDownloadingObject(purchasedObj);

    }

    /**
     * Records a successful purchase under the object's "purchases" node and adds the ID to the
     * buyer's owned list for that kind.
     */
    public void allotPurchaseData(Object obj, String ordid){
        String username = getCurrentUserName();

        float price = 0f;
        Purchase p = new Purchase();
        p.isSuccess = true;
        p.buyer = username;
        p.transactionID = ordid;

        if(obj instanceof ImageObject){
            price = ((ImageObject) obj).price;
            p.pricePaid = price;
            basePaths.getNodePath(basePaths.ImageObjects,"Objects",((ImageObject) obj).ID)
                    .child("purchases").push().setValue(p);
            basePaths.getNodePath(basePaths.Users,username,"myImageObjectsIDs").child(((ImageObject) obj).ID)
                    .setValue(((ImageObject) obj).ID);

        }else if(obj instanceof BackgroundObject){
            price = ((BackgroundObject) obj).price;
            p.pricePaid = price;
            basePaths.getNodePath(basePaths.Backgrounds,"Objects",((BackgroundObject) obj).ID)
                    .child("purchases").push().setValue(p);
            basePaths.getNodePath(basePaths.Users,username,"myBackgroundsIDs").child(((BackgroundObject) obj).ID)
                    .setValue(((BackgroundObject) obj).ID);

        }else if(obj instanceof SoundClip){
            price = ((SoundClip) obj).price;
            p.pricePaid = price;
            basePaths.getNodePath(basePaths.SoundClips,"Objects",((SoundClip) obj).ID)
                    .child("purchases").push().setValue(p);
            basePaths.getNodePath(basePaths.Users,username,"mySoundClipsIDs").child(((SoundClip) obj).ID)
                    .setValue(((SoundClip) obj).ID);

        }else if(obj instanceof DuckyDspObj){
            price = ((DuckyDspObj) obj).price;
            p.pricePaid = price;
            basePaths.getNodePath(basePaths.VoiceFilters,"Objects",((DuckyDspObj) obj).ID)
                    .child("purchases").push().setValue(p);
            basePaths.getNodePath(basePaths.Users,username,"myVoiceFiltersIDs").child(((DuckyDspObj) obj).ID)
                    .setValue(((DuckyDspObj) obj).ID);

        }

    }

    /**
     * Dispatches to the download routine for the object's class; other types are ignored.
     */
    public void startDownloadingObject(Object obj){
        if(obj instanceof ImageObject){
            downloadImageObject((ImageObject) obj);
        }else if(obj instanceof BackgroundObject){
            downloadBackgroundObject((BackgroundObject) obj);
        }else if(obj instanceof SoundClip){
            downloadSoundClipObject((SoundClip) obj);
        }else if(obj instanceof DuckyDspObj){
            downloadVoiceFilterObject((DuckyDspObj) obj);
        }
    }


    /**
     * Downloads a store image into this device's storage and registers it locally once the file
     * has arrived.
     */
    public void downloadImageObject(ImageObject imageObject){
        String rootPath =  Tools.getExternalFolder(context).getPath();
        // The publisher's storage folder inside the path is swapped for this device's, so a file
        // saved under the publisher's folder lands in the same relative place here. replaceAll
        // treats the folder as a regular expression.
        imageObject.imagePath = imageObject.imagePath.replaceAll(imageObject.externalStorageDirectory,rootPath);

        // If the ID already exists locally, the object gets a fresh 8-character ID, substituted
        // into its path too, so the copy does not overwrite the existing entry.
        if(iObjecstsIds.contains(imageObject.ID)){
            String newID, oldID;
            oldID = imageObject.ID;
            newID = getRandomSring(8);

            imageObject.imagePath = imageObject.imagePath.replaceAll(oldID,newID);
            imageObject.ID = newID;
        }

        //getting image file
        FirebaseStorage.getInstance().getReference().child("files")
                .child(imageObject.imageFileID).getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {

                        final Uri downloadLink = uri;
                        final File imgFile = new File(imageObject.imagePath);
                        // Parent folders are created before the download manager writes the file.
                        imgFile.getParentFile().mkdirs();
                        Uri imgUri = Uri.parse(imageObject.imagePath);

                        DownloadRequest downloadRequest = new DownloadRequest(downloadLink)
                                .setRetryPolicy(new DefaultRetryPolicy())
                                .setDestinationURI(imgUri).setPriority(DownloadRequest.Priority.HIGH)
                                .setDownloadListener(new DownloadStatusListener() {
                                    @Override
                                    public void onDownloadComplete(int i) {
                                        // Registration happens only after the file exists, so the
                                        // local lists never point at a missing image.
                                        allocateDownloadedObject(imageObject);

                                    }

                                    @Override
                                    public void onDownloadFailed(int i, int i1, String s) {

                                    }

                                    @Override
                                    public void onProgress(int i, long l, long l1, int i1) {

                                    }
                                });
                        // A new download manager is created for each request.
                        ThinDownloadManager downloadManager = new ThinDownloadManager();
                        downloadManager.add(downloadRequest);                    //Download the image data


                    }
                });
    }

    /**
     * Background version: rewrites the path to this device, renames on an ID clash, downloads,
     * then registers.
     */
    public void downloadBackgroundObject(BackgroundObject backgroundObject){
        String rootPath =  Tools.getExternalFolder(context).getPath();
        backgroundObject.imagePath = backgroundObject.imagePath.replaceAll(backgroundObject.externalStorageDirectory,rootPath);

        if(bgObjecstsIds.contains(backgroundObject.ID)){
            String newID, oldID;
            oldID = backgroundObject.ID;
            newID = getRandomSring(8);

            backgroundObject.imagePath = backgroundObject.imagePath.replaceAll(oldID,newID);
            backgroundObject.ID = newID;
        }

        //getting image file
        FirebaseStorage.getInstance().getReference().child("files")
                .child(backgroundObject.imageFileID).getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {

                        final Uri downloadLink = uri;
                        final File imgFile = new File(backgroundObject.imagePath);
                        imgFile.getParentFile().mkdirs();
                        Uri imgUri = Uri.parse(backgroundObject.imagePath);

                        DownloadRequest downloadRequest = new DownloadRequest(downloadLink)
                                .setRetryPolicy(new DefaultRetryPolicy())
                                .setDestinationURI(imgUri).setPriority(DownloadRequest.Priority.HIGH)
                                .setDownloadListener(new DownloadStatusListener() {
                                    @Override
                                    public void onDownloadComplete(int i) {
                                        allocateDownloadedObject(backgroundObject);

                                    }

                                    @Override
                                    public void onDownloadFailed(int i, int i1, String s) {

                                    }

                                    @Override
                                    public void onProgress(int i, long l, long l1, int i1) {

                                    }
                                });
                        ThinDownloadManager downloadManager = new ThinDownloadManager();
                        downloadManager.add(downloadRequest);                    //Download the image data


                    }
                });
    }

    /**
     * Downloads a clip's icon and sound, rewriting both paths and renaming on an ID clash, and
     * registers the clip after both files arrive.
     */
    public void downloadSoundClipObject(SoundClip soundClip){
        String rootPath = Tools.getExternalFolder(context).getPath();
        soundClip.iconPath = soundClip.iconPath.replaceAll(soundClip.externalStorageDirectory,rootPath);
        soundClip.soundPath = soundClip.soundPath.replaceAll(soundClip.externalStorageDirectory,rootPath);

       if(clipIds.contains(soundClip.ID)){
           String newID, oldID;
           oldID = soundClip.ID;
           newID = getRandomSring(8);

            soundClip.iconPath = soundClip.iconPath.replaceAll(oldID,newID);
            soundClip.soundPath = soundClip.soundPath.replaceAll(oldID,newID);
            soundClip.ID = newID;
        }

       // Counts finished downloads shared by both listeners: the first completion is recorded,
       // making the size 1, and the second sees size 1 and registers the clip.
       final ArrayList<Integer> downloadLog = new ArrayList<>();
        final ThinDownloadManager downloadManager = new ThinDownloadManager();
        StorageReference storageRef = FirebaseStorage.getInstance().getReference().child("files");

        //getting image file
        storageRef.child(soundClip.imageFileID)
                .getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {


                final Uri downloadLink = uri;
                final File imgFile = new File(soundClip.iconPath);
                imgFile.getParentFile().mkdirs();
                Uri imgUri = Uri.parse(soundClip.iconPath);

                DownloadRequest downloadRequest = new DownloadRequest(downloadLink)
                        .setRetryPolicy(new DefaultRetryPolicy())
                        .setDestinationURI(imgUri).setPriority(DownloadRequest.Priority.HIGH)
                        .setDownloadListener(new DownloadStatusListener() {
                            @Override
                            public void onDownloadComplete(int i) {
                                if(downloadLog.size()==1){
                                    allocateDownloadedObject(soundClip);
                                }else downloadLog.add(i);
                            }

                            @Override
                            public void onDownloadFailed(int i, int i1, String s) {

                            }

                            @Override
                            public void onProgress(int i, long l, long l1, int i1) {

                            }
                        });
                downloadManager.add(downloadRequest);                    //Download the image data

            }
        });

        //getting sound file
        storageRef.child(soundClip.soundFileID)
                .getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {


                        final Uri downloadLink = uri;
                        final File soundFile = new File(soundClip.soundPath);
                        soundFile.getParentFile().mkdirs();

                        Uri audioUri = Uri.parse(soundClip.soundPath);
                        DownloadRequest downloadRequest = new DownloadRequest(downloadLink)
                                .setRetryPolicy(new DefaultRetryPolicy())
                                .setDestinationURI(audioUri).setPriority(DownloadRequest.Priority.HIGH)
                                .setDownloadListener(new DownloadStatusListener() {
                                    @Override
                                    public void onDownloadComplete(int i) {
                                        if(downloadLog.size()==1){
                                            allocateDownloadedObject(soundClip);
                                        }else downloadLog.add(i);

                                    }

                                    @Override
                                    public void onDownloadFailed(int i, int i1, String s) {

                                    }

                                    @Override
                                    public void onProgress(int i, long l, long l1, int i1) {

                                    }
                                });
                        downloadManager.add(downloadRequest);                    //Download the sound data
                    }
                });
    }

    /**
     * Downloads a filter's icon, processed sound and test sound into rewritten paths, and
     * registers the filter after all three arrive.
     */
    public void downloadVoiceFilterObject(DuckyDspObj dspObject){
        String rootPath =  Tools.getExternalFolder(context).getPath();

        dspObject.iconPath = dspObject.iconPath.replaceAll(dspObject.externalStorageDirectory,rootPath);
        dspObject.modedSoundPath = dspObject.modedSoundPath.replaceAll(dspObject.externalStorageDirectory,rootPath);
        dspObject.testSoundPath = dspObject.testSoundPath.replaceAll(dspObject.externalStorageDirectory,rootPath);

        if(dspIds.contains(dspObject.ID)){
            String newID, oldID;
            oldID = dspObject.ID;
            newID = getRandomSring(8);

            dspObject.iconPath = dspObject.iconPath.replaceAll(oldID,newID);
            dspObject.modedSoundPath = dspObject.modedSoundPath.replaceAll(oldID,newID);
            dspObject.testSoundPath = dspObject.testSoundPath.replaceAll(oldID,newID);

            dspObject.ID = newID;
        }

        // Shared completion counter: the first two completions are recorded, and the third sees
        // size 2 and registers the filter.
        final ArrayList<Integer> downloadLog = new ArrayList<>();
        final ThinDownloadManager downloadManager = new ThinDownloadManager();
        StorageReference storageRef = FirebaseStorage.getInstance().getReference().child("files");

        //getting image file
        storageRef.child(dspObject.imageFileID)
                .getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {


                final Uri downloadLink = uri;
                final File imgFile = new File(dspObject.iconPath);
                imgFile.getParentFile().mkdirs();
                Uri imgUri = Uri.parse(dspObject.iconPath);

                DownloadRequest downloadRequest = new DownloadRequest(downloadLink)
                        .setRetryPolicy(new DefaultRetryPolicy())
                        .setDestinationURI(imgUri).setPriority(DownloadRequest.Priority.HIGH)
                        .setDownloadListener(new DownloadStatusListener() {
                            @Override
                            public void onDownloadComplete(int i) {
                                if(downloadLog.size()==2){
                                    allocateDownloadedObject(dspObject);
                                }else downloadLog.add(i);
                            }

                            @Override
                            public void onDownloadFailed(int i, int i1, String s) {

                            }

                            @Override
                            public void onProgress(int i, long l, long l1, int i1) {

                            }
                        });
                downloadManager.add(downloadRequest);                    //Download the image data

            }
        });

        //getting modded sound file
        storageRef.child(dspObject.modedSoundFileID)
                .getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        final Uri downloadLink = uri;
                        final File soundFile = new File(dspObject.modedSoundPath);
                        soundFile.getParentFile().mkdirs();

                        Uri audioUri = Uri.parse(dspObject.modedSoundPath);
                        DownloadRequest downloadRequest = new DownloadRequest(downloadLink)
                                .setRetryPolicy(new DefaultRetryPolicy())
                                .setDestinationURI(audioUri).setPriority(DownloadRequest.Priority.HIGH)
                                .setDownloadListener(new DownloadStatusListener() {
                                    @Override
                                    public void onDownloadComplete(int i) {
                                        if(downloadLog.size()==2){
                                            //end of Download
                                            allocateDownloadedObject(dspObject);
                                        }else downloadLog.add(i);
                                    }

                                    @Override
                                    public void onDownloadFailed(int i, int i1, String s) {

                                    }

                                    @Override
                                    public void onProgress(int i, long l, long l1, int i1) {

                                    }
                                });
                        downloadManager.add(downloadRequest);                    //Download the sound data
                    }
                });

        //getting test sound file
        storageRef.child(dspObject.testSoundFileID)
                .getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {

                        final Uri downloadLink = uri;
                        final File soundFile = new File(dspObject.testSoundPath);
                        soundFile.getParentFile().mkdirs();

                        Uri audioUri = Uri.parse(dspObject.testSoundPath);
                        DownloadRequest downloadRequest = new DownloadRequest(downloadLink)
                                .setRetryPolicy(new DefaultRetryPolicy())
                                .setDestinationURI(audioUri).setPriority(DownloadRequest.Priority.HIGH)
                                .setDownloadListener(new DownloadStatusListener() {
                                    @Override
                                    public void onDownloadComplete(int i) {
                                        if(downloadLog.size()==2){
                                            //end of Download
                                            allocateDownloadedObject(dspObject);
                                        }else downloadLog.add(i);
                                    }

                                    @Override
                                    public void onDownloadFailed(int i, int i1, String s) {

                                    }

                                    @Override
                                    public void onProgress(int i, long l, long l1, int i1) {

                                    }
                                });
                        downloadManager.add(downloadRequest);                    //Download the sound data
                    }
                });
    }

    /**
     * Saves a downloaded object in TinyDB, prepends its ID to the stored list and to the in-memory
     * list, and adds it to the map. The adapters are not refreshed here, so new items appear when
     * the section is shown again.
     */
    public void allocateDownloadedObject(Object obj){
        if(obj instanceof ImageObject){
            ImageObject typedObj = (ImageObject) obj;
            tinydb.putObject(typedObj.ID,typedObj);

            // The stored list is reread and rewritten, so the new ID becomes first in both the
            // stored and in-memory orders.
            ArrayList<String> ids = tinydb.getListString("imageObjectsIds");
            ids.add(0,typedObj.ID);
            tinydb.putListString("imageObjectsIds",ids);

            iObjecstsIds.add(0,typedObj.ID);
            iObjecstsMap.put(typedObj.ID,typedObj);

        }else if(obj instanceof BackgroundObject){
            BackgroundObject typedObj = (BackgroundObject) obj;
            tinydb.putObject(typedObj.ID,typedObj);

            ArrayList<String> ids = tinydb.getListString("BgObjectsIds");
            ids.add(0,typedObj.ID);
            tinydb.putListString("BgObjectsIds",ids);

            bgObjecstsIds.add(0,typedObj.ID);
            bgObjecstsMap.put(typedObj.ID,typedObj);

        }else if(obj instanceof SoundClip){
            SoundClip typedObj = (SoundClip) obj;
            tinydb.putObject(typedObj.ID,typedObj);

            ArrayList<String> ids = tinydb.getListString("clipIDs");
            ids.add(0,typedObj.ID);
            tinydb.putListString("clipIDs",ids);

            clipIds.add(0,typedObj.ID);
            clipsMap.put(typedObj.ID,typedObj);

        }else if(obj instanceof DuckyDspObj){
            DuckyDspObj typedObj = (DuckyDspObj) obj;
            tinydb.putObject(typedObj.ID,typedObj);

            ArrayList<String> ids = tinydb.getListString("CustomDspObjectsIds");
            ids.add(0,typedObj.ID);
            tinydb.putListString("CustomDspObjectsIds",ids);

            dspIds.add(0,typedObj.ID);
            dspObjMap.put(typedObj.ID,typedObj);

        }
    }

    /**
     * Opens sign-in; the result comes back as code 500.
     */
    public void promptLogin(){
        Intent intent  = new Intent(this, SignInActivity.class);
        startActivityForResult(intent,500);
    }

    /**
     * When the activity was opened only to publish, it returns RESULT_OK and finishes after the
     * first successful upload.
     */
    public void closeActivityIfStartedForPublish(){
        if(getIntent().getExtras()!=null && getIntent().getExtras().getString("Action","nothing").equals("publish")){
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Plays or stops a clip inside a dialog. Anything playing is stopped and the dialog's
     * visualizer and icon reset; otherwise the clip plays from storage through the proxy or from
     * its local file.
     */
    public void handleClickedSoundCLip(SoundClip clip, Dialog dialog, boolean playFromGoogleStorage){
        ImageView playBtn = dialog.findViewById(R.id.play_pause_audio_layer);

        if(mediaPlayer!=null && mediaPlayer.isPlaying())
        {
            stopSound();
            VisualizerView visualizerView = dialog.findViewById(R.id.visualizerView);
            try {
                visualizerView.release();
                visualizerView.clearRenderers();
            }catch (Exception ignored){}
            alphaOutVisualizer(visualizerView);

            try{playBtn.setImageResource(R.drawable.ic_action_play_48);}catch (Exception ignored){}
        }else {
            // Completion uses this icon to find the dialog's visualizer.
            playingBtnClips = playBtn; //for controlling the stop icon
            playBtn.setImageResource(R.drawable.ic_action_stop_48);
            LastPlayedAsset = 1; //Sound clip
            if(playFromGoogleStorage){
                VisualizerView visualizerView = (VisualizerView) ((View)playBtn.getParent()).findViewById(R.id.visualizerView);
                playSoundFromID(clip.soundFileID,visualizerView);
            }else {
                playSound(clip.soundPath,false);
                VisualizerView visualizerView = (VisualizerView) ((View)playBtn.getParent()).findViewById(R.id.visualizerView);
                visualizerView.setVisibility(View.VISIBLE);
                visualizerView.link(mediaPlayer);
                addLineRenderer(visualizerView);
            }


            notifyUserIfVolumeIsOff();
        }
    }

    /**
     * Plays or stops a voice filter inside a dialog with the same toggle logic; the widget is
     * saved so completion can reset its label and visualizer.
     */
    public void handleClickedVoiceFilter(final DuckyDspObj filter, final Dialog dialog, boolean isFromCloud)
    {
        TextView nameTV = (TextView)dialog.findViewById(R.id.filter_name_tv);
        if(mediaPlayer != null && mediaPlayer.isPlaying())
        {
            stopSound();
            YoYo.with(Techniques.FlipInX)
                    .duration(350)
                    .playOn(nameTV);
            
            VisualizerView visualizerView = (VisualizerView)dialog.findViewById(R.id.visualizerView);
            try {
                visualizerView.release();
                visualizerView.clearRenderers();
            } catch (Exception e){}
            alphaOutVisualizer(visualizerView);
            return;
        }

        final LinearLayout videoFilterWidget = (LinearLayout)dialog.findViewById(R.id.toolbox_filter_widget);
        playingFilterWidget = videoFilterWidget;
        YoYo.with(Techniques.FlipOutX)
                .duration(350)
                .playOn(nameTV);

        LastPlayedAsset = 2; // playing a voice filter

        if(isFromCloud)
        {
            // For store filters the visualizer is searched from the widget's parent.
            VisualizerView visualizerView = (VisualizerView) ((View)videoFilterWidget.getParent()).findViewById(R.id.visualizerView);
            playSoundFromID(filter.modedSoundFileID, visualizerView);
        }
        else
        {
            playSound(filter.modedSoundPath, false);
            final VisualizerView visualizerView = (VisualizerView)dialog.findViewById(R.id.visualizerView);
            visualizerView.setVisibility(View.VISIBLE);
            visualizerView.link(mediaPlayer);
            addLineRenderer(visualizerView);
        }

        notifyUserIfVolumeIsOff();
    }
    /**
     * Streams a storage file through the app proxy. The download Uri is taken from Dicasso's cache
     * or fetched and cached; the sound then plays with the given visualizer linked.
     */
    public void playSoundFromID(String objectFileID, final VisualizerView currentVisualizer) {
        final String videoFileID = objectFileID;
        Uri cachedUri = dicasso.uriHashMap.get(videoFileID);
        if (cachedUri != null) {

            // The proxy URL is played as a Uri through playSound.
            String proxyUrl = App.getProxy(context).getProxyUrl(cachedUri.toString(), true);

            playSound(proxyUrl, true);
            currentVisualizer.setVisibility(View.VISIBLE);
            currentVisualizer.link(mediaPlayer);
            addLineRenderer(currentVisualizer);

        } else {
            FirebaseStorage.getInstance()
                    .getReference()
                    .child("files")
                    .child(videoFileID)
                    .getDownloadUrl()
                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            dicasso.uriHashMap.put(videoFileID, uri);
                            String proxyUrl = App.getProxy(context).getProxyUrl(uri.toString(), true);
                            playSound(proxyUrl, true);
                            currentVisualizer.setVisibility(View.VISIBLE);
                            currentVisualizer.link(mediaPlayer);
                            addLineRenderer(currentVisualizer);
                        }
                    });
        }
    }
    /**
     * Fetches and caches a file's download Uri in the background and prepares a player on the
     * proxied URL without starting it. Nothing happens when the Uri is already cached.
     */
    public void startPreloadingSound(String objectFileID) {
        final String soundFileID = objectFileID;
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                Uri cachedUri = dicasso.uriHashMap.get(soundFileID);
                if (cachedUri != null)
                    return;

                FirebaseStorage.getInstance()
                        .getReference()
                        .child("files")
                        .child(soundFileID)
                        .getDownloadUrl()
                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                dicasso.uriHashMap.put(soundFileID, uri);
                                String proxyUrl = App.getProxy(context).getProxyUrl(uri.toString(), true);
                                preloadSoundFromCLoud(proxyUrl);
                            }
                        });
            }
        });
    }
    /**
     * Applies the title font loaded from assets; it runs on every resume.
     */
    public void setAppFont() {
        TextView toolboxTitle = (TextView) findViewById(R.id.toolbox_title_tv);
        TextView store_tv = (TextView) findViewById(R.id.image_objects_title);
        TextView mybank_tv = (TextView) findViewById(R.id.backgrounds_title);
        TextView mystImageObjects_tv = (TextView) findViewById(R.id.soundclips_title);
        TextView mystFilters_tv = (TextView) findViewById(R.id.voiceFilter_title);

        Typeface bangers = Typeface.createFromAsset(getAssets(), "fonts/salsa_regular.ttf");
        toolboxTitle.setTypeface(bangers);
    }
    /**
     * Gives a dialog filter widget full width and one sixth of the screen height.
     */
    public void makeWIdgetMatchParentVF(View widget) {

        float matchHeight = screenHeight/(float)6;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) matchHeight);

        widget.setLayoutParams(params);
    }
    /**
     * Gives a dialog clip widget full width and one twelfth of the screen height.
     */
    public void makeWIdgetMatchParentSC(View widget) {

        float matchHeight = screenHeight/(float)12;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) matchHeight);

        widget.setLayoutParams(params);
    }
    /**
     * Sizes a filter cell to a quarter of the screen width and the grid height divided by 2.3; a
     * 1080-wide screen and a 920-high grid give 270 by 400.
     */
    public void adjustWidgetSizeVoiceFilter(View widget) {
        float columnWidth = screenWidth/(float)4;
        float columnHeight = filtersHlist.getHeight()/(float)2.3;
        AbsListView.LayoutParams params = new AbsListView.LayoutParams((int) columnWidth, (int) columnHeight);

        widget.setLayoutParams(params);
    }
    /**
     * Sizes a clip cell to screenWidth / 2.2 by screenHeight / 13: 490 by 147 on 1080x1920.
     */
    public void adjustWidgetSizeSoundCLip(View widget) {
        float columnWidth = screenWidth/(float)2.2;
        float columnHeight = screenHeight/(float)13;
        TwoWayAbsListView.LayoutParams params = new TwoWayAbsListView.LayoutParams((int) columnWidth, (int) columnHeight);

        widget.setLayoutParams(params);
    }
    /**
     * Opens a full-screen zoomable view of a storage image loaded by Dicasso without fitting.
     */
    public void showEnlargeDialog(String objectFileID) {
        // Shows the image full screen in a zoomable view.
        final Dialog enlargeDialog = new Dialog(this);
        enlargeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        enlargeDialog.setContentView(R.layout.enlarge_image_dialog);

        PhotoView imageView = (PhotoView) enlargeDialog.findViewById(R.id.iv_photo);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        String fileID = objectFileID;
        dicasso.setImageNoFitOntoDc(fileID, imageView);

        enlargeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface theDialog) {

                return;
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(enlargeDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        enlargeDialog.show();
        enlargeDialog.getWindow().setAttributes(lp);

    }
    /**
     * Switches the image section to the full store: items are cleared, the button icons change,
     * the search box is hidden, and every store ID not stored locally is loaded.
     */
    public void showStoreImageObjects() {
        objectsGridAdapter.clear();
        showingCloudImageObjects = true;
        shopImageObjectBtn.setImageResource(R.drawable.ic_action_person_32);
        addImageObjectBtn.setImageResource(R.drawable.ic_action_search_32);
        expandImageObjectBtn.setImageResource(R.drawable.thunder_c);
        searchTbIO.setVisibility(View.GONE);
        imageObjectTitleTV.setVisibility(View.VISIBLE);

        getAllImageObjectsOnCloud(LoaderImageObjects.STORE_ALL);
    }
    /**
     * Same switch to the full store for backgrounds.
     */
    public void showStoreBgObjects() {
        backgroundsAdapter.clear();
        showingCloudBgObjects = true;
        shopBackgroundBtn.setImageResource(R.drawable.ic_action_person_32);
        addBackgroundBtn.setImageResource(R.drawable.ic_action_search_32);
        expandBackgroundsBtn.setImageResource(R.drawable.thunder_c);
        searchTbBG.setVisibility(View.GONE);
        backgroundsTitleTV.setVisibility(View.VISIBLE);

        getAllBgObjectsOnCloud(LoaderImageObjects.STORE_ALL);
    }
    /**
     * Same switch to the full store for clips.
     */
    public void showStoreSoundClips() {
        soundClipsAdapter.clear();
        showingCloudSclipsObjects = true;
        shopSoundCLipBtn.setImageResource(R.drawable.ic_action_person_32);
        addSoundCLipBtn.setImageResource(R.drawable.ic_action_search_32);
        expandSoundClipBtn.setImageResource(R.drawable.thunder_c);
        searchTbSC.setVisibility(View.GONE);
        soundCLipsTitleTV.setVisibility(View.VISIBLE);
        getAllSoundClipsOnCloud(LoaderImageObjects.STORE_ALL);
    }
    /**
     * Same switch to the full store for voice filters.
     */
    public void showStoreVoiceFilters() {
        voiceFiltersAdapter.clear();
        showingCloudVoiceFilters = true;
        shopVoiceFilterBtn.setImageResource(R.drawable.ic_action_person_32);
        addVoiceFilterBtn.setImageResource(R.drawable.ic_action_search_32);
        expandVoiceFilterBtn.setImageResource(R.drawable.thunder_c);
        searchTbVF.setVisibility(View.GONE);
        voiceFilterTitleTV.setVisibility(View.VISIBLE);
        getAllVoiceFiltersOnCloud(LoaderImageObjects.STORE_ALL);
    }
    /**
     * Runs the full sync once, after sign-in on a device where the launch flag has never been
     * stored.
     */
    public void syncMyObjectsIfInitialLunch() {
        boolean firstLaunch = tinydb.getBoolean("initialToolBoxLaunch");
        if(!firstLaunch) // on the first launch of the toolbox, sync all stock objects and the user's own
        {
            syncAllObjectsStockAndMine();
            tinydb.putBoolean("initialToolBoxLaunch", true);
        }
    }
    /**
     * Adds tip amounts in iteration order and returns true as soon as the running total reaches
     * the price; with tips 2, -1, 1 and price 2, the first tip already returns true.
     */
    public boolean walletCanAfford(com.alroza.learnstation.util.User me, int priceOfObject) {
        float wallet = 0.0f;
        for(User.Tip tip : me.tipJar.tips.values())
        {
            wallet += tip.amount;
            if (wallet >= priceOfObject)
                return true;
        }

        return (wallet >= priceOfObject);
    }
    /**
     * Reads the signed-in user and adds up all tip amounts, deductions included, in a background
     * job; the result replaces myBankTotal and is used when buy dialogs decide on wallet payment.
     */
    public void sumUpWallet() {
        String userName = getCurrentUserName();

        if (userName == null)
            return;

        basePaths.getNodePath(basePaths.Users)
                .child(userName)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot userSnapshot) {

                        final com.alroza.learnstation.util.User u = userSnapshot.getValue(com.alroza.learnstation.util.User.class);
                        if(u==null)
                            return;

                        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                            @Override
                            public void doOnBackground() {
                                float total = 0;
                                for(User.Tip tip : u.tipJar.tips.values())
                                    total +=tip.amount;
                                myBankTotal = total;
                            }
                        });
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });
    }
    /**
     * Downloads the sound clips and voice filters listed in a user's node that are neither stored
     * locally nor in that user's trash. isUI picks the signed-in user; otherwise the "creator"
     * account is used.
     */
    public void syncMyObjects(boolean isUI) {
        String userName = "creator"; // default: the creator's collection
        if(isUI)
            userName = getCurrentUserName();

        basePaths.getNodePath(basePaths.Users)
                .child(userName)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot userSnapshot) {

                        com.alroza.learnstation.util.User u = userSnapshot.getValue(com.alroza.learnstation.util.User.class);
                        if(u==null)
                            return;

                        // A background-only instance never creates loaders, so only the activity
                        // waits for them here.
                        if(!isBackStageJob) //  UI jobs are done AFTER the load of loaders
                            while (cloudImageObjectsLoader == null || cloudBgObjectsLoader == null || cloudSoundClipsLoader == null || cloudVoiceFilterLoader == null)
                            {
                                // wait for all the loaders to be initiated before executing
                                Thread.yield();
                            }


                        // An ID is skipped if it is already stored locally or sits in the user's
                        // trash.
                        for(String clipID : u.mySoundClipsIDs.values())
                        {
                            if(clipIds.contains(clipID) || u.trash.soundClipsIDs.containsKey(clipID))
                                continue;

                            downloadSoundClip(clipID);
                        }


                        for(String filterID : u.myVoiceFiltersIDs.values())
                        {
                            if(dspIds.contains(filterID) || u.trash.voiceFiltersIDs.containsKey(filterID))
                                continue;

                            downloadVoiceFilter(filterID);
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });

    }
    /**
     * Fetches an image object by ID from the "Objects" node and downloads its file.
     */
    public void downloadImageObject(String filterID)
    {
        basePaths.getNodePath(basePaths.ImageObjects, "Objects", filterID)
        .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot filterSnapshot) {

                ImageObject io = filterSnapshot.getValue(ImageObject.class);
                if(io==null) // this might happen -may be due to a poor connection-
                {
                    toast("Check your internet connection and try again");
                    return;
                }


                downloadImageObject(io);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }
    /**
     * Fetches a background by ID and downloads its file.
     */
    public void downloadBgObject(String objectID) {
        basePaths.getNodePath(basePaths.Backgrounds, "Objects", objectID)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                BackgroundObject filter = dataSnapshot.getValue(BackgroundObject.class);
                if(filter == null) // can be a fault connection problem. Do nothing and exit
                {
                    toast("Check your internet connection and try again");
                    return;
                }

                downloadBackgroundObject(filter);

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }
    /**
     * Fetches a clip by ID and downloads its files; when the object is missing, the ID itself is
     * shown in a second toast.
     */
    public void downloadSoundClip(final String clipID) {
        basePaths.getNodePath(basePaths.SoundClips, "Objects", clipID)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot filterSnapshot) {

                        SoundClip io = filterSnapshot.getValue(SoundClip.class);
                        if (io == null) // this might happen -may be due to a poor connection-
                        {
                            toast("Check your internet connection and try again");
                            toast(clipID);
                            return;
                        }

                        downloadSoundClipObject(io);
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });
    }
    /**
     * Fetches a voice filter by ID and downloads its three files.
     */
    public void downloadVoiceFilter(String filterID)
    {
        basePaths.getNodePath(basePaths.VoiceFilters, "Objects", filterID)
        .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot filterSnapshot) {

                DuckyDspObj io = filterSnapshot.getValue(DuckyDspObj.class);
                if(io==null) // this might happen -may be due to a poor connection-
                {
                    toast("Check your internet connection and try again");
                    return;
                }


                downloadVoiceFilterObject(io);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }
    /**
     * Consumes a billing product asynchronously so it can be bought again; both result callbacks
     * are empty.
     */
    public void consumePurchase(String productID)
    {
        //make it be avaliable for future purchase
        bp.consumePurchaseAsync(productID, new BillingProcessor.IPurchasesResponseListener() {
            @Override
            public void onPurchasesSuccess() {

            }

            @Override
            public void onPurchasesError() {

            }
        });
    }
    

    // converts a dp value to pixels: px = dp * (dpi / 160)
    public float DpToPixel(float gggive){
        // Pixels are dp times dpi / 160: 24 dp on a 480 dpi screen gives 72 px.
        float px = gggive * (context.getResources().getDisplayMetrics().densityDpi / 160f);
        return px;
    }

    /**
     * Billing callbacks this screen leaves empty.
     */
    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }


    /**
     * Adapter for voice filter cells. Items are positions; each cell shows the filter's name and
     * icon from local storage or from the store loader and writes a 1-based hidden index used by
     * the tap handler.
     */
    public class VoiceFiltersAdapter extends ArrayAdapter<Integer> {

        private class ViewHolder {
            TextView widgetIndex;
            ImageView playPauseBtn;
            VisualizerView visualizerView;
            TextView filterName;
            ImageView clipIcon;
        }
        /**
         * Shared fields, overwritten on every getView call; only the current call's view is valid.
         */
        View v;
        ViewHolder viewHolder;

        public VoiceFiltersAdapter () {
            super();
            // The cache takes 1/20 of the maximum heap, counted in KB: a 256 MB heap is 262144 KB,
            // giving about 13107 KB.
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = memClass / 20;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };

        }
        /**
         * Inflates and sizes the cell once, then reuses its holder; the playing flag and the
         * current mode decide the name visibility and the data source.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            v = convertView;
            if (v == null) {
                v = LayoutInflater.from(context).inflate(R.layout.sound_filter_widget2, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.widgetIndex = (TextView) v.findViewById(R.id.widget_index);
                viewHolder.playPauseBtn = (ImageView) v.findViewById(R.id.hear_preview);
                viewHolder.filterName = (TextView) v.findViewById(R.id.filter_name_tv);
                viewHolder.visualizerView = (VisualizerView) v.findViewById(R.id.visualizerView);
                viewHolder.clipIcon = (ImageView) v.findViewById(R.id.filter_icon);
                adjustWidgetSizeVoiceFilter(v);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }
            final int id = getItem(position);

            // A playing filter hides its name so the visualizer shows; the visualizer view stays
            // visible in both states.
            if (playingFilterList.get(id)) {
                viewHolder.visualizerView.setVisibility(View.VISIBLE);
                viewHolder.filterName.setVisibility(View.GONE);
            } else {
                viewHolder.visualizerView.setVisibility(View.VISIBLE);
                viewHolder.filterName.setVisibility(View.VISIBLE);
            }
            // Writes position plus one; getWidgetIndex subtracts one to recover it.
            String indexPlusOne = "" + (id + 1);
            viewHolder.widgetIndex.setText(indexPlusOne);

            if (!showingCloudVoiceFilters) {
                DuckyDspObj dspObj = getDspObj(id);
                viewHolder.filterName.setText(dspObj.name);
                setImageView(viewHolder, id);
            } else {
                String k = cloudVoiceFilterLoader.adaptiveList.get(id);
                DuckyDspObj dObj = cloudVoiceFilterLoader.objects.get(k);
                viewHolder.filterName.setText(dObj.name);
                dicasso.setImageOntoDc2(dObj.imageFileID, viewHolder.clipIcon);
            }
            return v;
        }

        /**
         * Icon from the cache, else from TinyDB, then cached.
         */
        private void setImageView(ViewHolder vHolder, int id) {

            String cPath = getDspObj(id).iconPath;
            Bitmap bitmap = getBitmapFromMemCache(cPath);
            if (bitmap == null) {
                bitmap = tinydb.getImage(cPath);
                addBitmapToMemoryCache(cPath, bitmap);
            }
            vHolder.clipIcon.setImageBitmap(bitmap);
        }

        private LruCache<String, Bitmap> mMemoryCache;
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        /**
         * LruCache.get throws on a null key, so any failure is treated as a cache miss.
         */
        private Bitmap getBitmapFromMemCache(String key) {
            try {
                return mMemoryCache.get(key);
            } catch (Exception e) {
                return null;
            }
        }
    }



    /**
     * Adapter for clip cells: the name, icon and play state come from the playing flags, and a
     * 1-based hidden index is written for getWidgetIndex.
     */
    public class SoundClipsAdapter extends ArrayAdapter<Integer> {

        ViewHolder viewHolder;
        View v;

        private class ViewHolder {
            TextView widgetIndex;
            ImageView playPauseBtn;
            VisualizerView visualizerView;
            TextView LayerNameTV;
            ImageView clipIcon;
        }

        public SoundClipsAdapter () {
            super();
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = memClass / 20;
            // Same 1/20-of-heap cache, measured in KB.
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            v = convertView;
            if (v == null) {
                v = LayoutInflater.from(context).inflate(R.layout.sound_clip_widget_mini, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.widgetIndex = (TextView) v.findViewById(R.id.widget_index);
                viewHolder.LayerNameTV = (TextView) v.findViewById(R.id.sound_clip_name_textview);
                viewHolder.playPauseBtn = (ImageView) v.findViewById(R.id.play_pause_audio_layer);
                viewHolder.visualizerView = (VisualizerView) v.findViewById(R.id.visualizerView);
                viewHolder.clipIcon = (ImageView) v.findViewById(R.id.sound_clip_icon);
                v.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            final int id = getItem(position);
            // A playing clip shows its visualizer and the stop icon, so recycled rows reflect the
            // current state.
            if (layerPlayingClips.get(id)) {
                viewHolder.visualizerView.setVisibility(View.VISIBLE);
                viewHolder.playPauseBtn.setImageResource(R.drawable.ic_action_stop_48);
            } else {
                viewHolder.visualizerView.setVisibility(View.INVISIBLE);
                viewHolder.playPauseBtn.setImageResource(R.drawable.ic_action_play_48);
            }

            String indexPlusOne = "" + (id + 1);
            viewHolder.widgetIndex.setText(indexPlusOne);
            if (!showingCloudSclipsObjects) {
                SoundClip sclipObj = getSoundClip(id);
                viewHolder.LayerNameTV.setText(sclipObj.name);
                setImageView(viewHolder, id);
            } else {
                String k = cloudSoundClipsLoader.adaptiveList.get(id);
                SoundClip sClip = cloudSoundClipsLoader.objects.get(k);
                viewHolder.LayerNameTV.setText(sClip.name);
                dicasso.setImageOntoDc2(sClip.imageFileID, viewHolder.clipIcon);
            }
            return v;
        }

        /**
         * The icon is scaled to 120x120 before caching. Any failure, such as a missing stored
         * image, falls back to Picasso loading the file directly without caching.
         */
        private void setImageView(ViewHolder vHolder, int id) {

            String cPath = getSoundClip(id).iconPath;
            try {
                Bitmap bitmap = getBitmapFromMemCache(cPath);
                if (bitmap == null) {
                    bitmap = tinydb.getImage(cPath);
                    bitmap = resizeBitmap(bitmap, 120, 120);
                    addBitmapToMemoryCache(cPath, bitmap);
                }
                vHolder.clipIcon.setImageBitmap(bitmap);
            } catch (Exception e) {
                Picasso.with(context).load(new File(cPath)).fit().into(vHolder.clipIcon);
            }
        }

        private LruCache<String, Bitmap> mMemoryCache;

        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        private Bitmap getBitmapFromMemCache(String key) {
            try {
                return mMemoryCache.get(key);
            } catch (Exception e) {
                return null;
            }
        }
    }



    /**
     * Adapter for background thumbnails: stock assets are shown at full size, and local images at
     * half size with a shadow; store mode loads the storage image through Dicasso.
     */
    public class BackgroundsAdapter extends ArrayAdapter<Integer> {
        private final Context mContext;

        public BackgroundsAdapter(final Context context, ArrayList<Integer> backgrounds) {
            super(backgrounds);
            mContext = context;

            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = memClass / 20;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        /**
         * Integer.hashCode is the value itself, so the item ID equals the position stored as the
         * item.
         */
        @Override
        public long getItemId(final int position) {
            return getItem(position).hashCode();
        }

        /**
         * Unlike the clip and filter adapters, this one writes the position without adding one,
         * into a separate index label.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            miniViewHolder viewHolder;

            if (v == null) {
                v = LayoutInflater.from(mContext).inflate(R.layout.mini_image_object_widget, parent, false);
                viewHolder = new miniViewHolder();
                viewHolder.signifierView  = (ImageView) v.findViewById(R.id.signifier);
                viewHolder.widgetIndex = (TextView) v.findViewById(R.id.publish_obj_widget_index);
                viewHolder.mImageBg = (DynamicHeightImageView) v.findViewById(R.id.stamp);
                v.setTag(viewHolder);
            } else {
                viewHolder = (miniViewHolder) v.getTag();
            }

            final int id = getItem(position);
            String iPlusOne = "" + id;
            viewHolder.widgetIndex.setText(iPlusOne);

            if (!showingCloudBgObjects) {
                setImageView(viewHolder, id);
                viewHolder.signifierView.setVisibility(View.GONE);
            } else {
                String bgFileName = cloudBgObjectsLoader.adaptiveList.get(id);
                BackgroundObject bObj = cloudBgObjectsLoader.objects.get(bgFileName);
                dicasso.setImageOntoDc2(bObj.imageFileID, viewHolder.mImageBg);
                viewHolder.signifierView.setVisibility(View.GONE);
            }

            return v;
        }

        /**
         * Builds and caches a background thumbnail. If TinyDB has no image, the null bitmap makes
         * resizing throw, and the method returns without setting or caching an image.
         */
        private void setImageView(miniViewHolder vHolder, int id) {
            Bitmap bitmap;
            String path = getBgPath(id);
            bitmap = getBitmapFromMemCache(path);
            if (bitmap == null) {
                if (path.contains("background")) {
                    bitmap = getAssetBackground(path);
                    bitmap = resizeBitmap(bitmap, 1);
                } else {
                    try {
                        bitmap = tinydb.getImage(path);
                        bitmap = resizeBitmap(bitmap, 2);
                        // Halved and shadowed: a 600x400 image becomes 300x200 with its shadow.
                        bitmap = addShadow(bitmap, bitmap.getHeight(), bitmap.getWidth(), Color.BLACK, 3, 1f, 3);

                    } catch (NullPointerException npe) {
                        // Leave the image untouched and skip caching
                        BitmapFactory.decodeResource(getResources(), R.drawable.drop_shadow);
                        return;
                    }
                }
                addBitmapToMemoryCache(path, bitmap);
            }
            vHolder.mImageBg.setImageBitmap(bitmap);
        }

        private class miniViewHolder {
            DynamicHeightImageView mImageBg;
            ImageView signifierView;
            TextView widgetIndex;
        }

        /**
         * Public so onActivityResult can empty it after edits.
         */
        public LruCache<String, Bitmap> mMemoryCache;
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        private Bitmap getBitmapFromMemCache(String key) {
            try {
                return mMemoryCache.get(key);
            } catch (Exception e) {
                return null;
            }
        }
    }


    /**
     * Adapter for image-object thumbnails, mirroring BackgroundsAdapter: stamp assets are shown as
     * is, and user images at half size with a shadow.
     */
    public class ImageObjsAdapter extends ArrayAdapter<Integer> {
        private final Context mContext;

        public ImageObjsAdapter(final Context context, ArrayList<Integer> imageObjs) {
            super(imageObjs);
            mContext = context;

            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = memClass / 20;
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
        public long getItemId(final int position) {
            // The item ID equals the stored position.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            miniViewHolder viewHolder;

            if (v == null) {
                v = LayoutInflater.from(mContext).inflate(R.layout.mini_image_object_widget, parent, false);
                viewHolder = new miniViewHolder();
                viewHolder.signifierView = (ImageView) v.findViewById(R.id.signifier);
                viewHolder.widgetIndex = (TextView) v.findViewById(R.id.publish_obj_widget_index);
                viewHolder.mImageOBJ = (DynamicHeightImageView) v.findViewById(R.id.stamp);
                v.setTag(viewHolder);
            } else {
                viewHolder = (miniViewHolder) v.getTag();
            }

            final int id = getItem(position);
            String iPlusOne = "" + id;
            viewHolder.widgetIndex.setText(iPlusOne);

            if (!showingCloudImageObjects) {
                setImageView(viewHolder, id);
                viewHolder.signifierView.setVisibility(View.GONE);
            } else {
                String dBaseRef = cloudImageObjectsLoader.adaptiveList.get(id);
                ImageObject iObject =  cloudImageObjectsLoader.imageObjects.get(dBaseRef);
                dicasso.setImageOntoDc2(iObject.imageFileID, viewHolder.mImageOBJ);
                viewHolder.signifierView.setVisibility(View.GONE);
            }

            return v;
        }

        /**
         * Builds a thumbnail for an image object: stamp assets are copied at full size, and user
         * images are halved with a shadow; if there is no stored image, the method returns without
         * caching.
         */
        private void setImageView(miniViewHolder vHolder, int id) {
            Bitmap bitmap;
            String io = getIoPath(id);
            bitmap = getBitmapFromMemCache(io);
            if (bitmap == null) {
                if (io.contains("stamp")) {
                    bitmap = getAssetStamp(io);
                    bitmap = resizeBitmap(bitmap, 1);
                } else {
                    try {
                        bitmap = tinydb.getImage(io);
                        bitmap = resizeBitmap(bitmap, 2);
                        bitmap = addShadow(bitmap, bitmap.getHeight(), bitmap.getWidth(), Color.BLACK, 3, 1f, 3);

                    } catch (NullPointerException npe) {
                        // Leave the image untouched and skip caching
                        BitmapFactory.decodeResource(getResources(), R.drawable.drop_shadow);
                        return;
                    }
                }
                addBitmapToMemoryCache(io, bitmap);
            }
            vHolder.mImageOBJ.setImageBitmap(bitmap);
        }

        private class miniViewHolder {
            DynamicHeightImageView mImageOBJ;
            ImageView signifierView;
            TextView widgetIndex;
        }

        /**
         * Public for the cache eviction in onActivityResult.
         */
        public LruCache<String, Bitmap> mMemoryCache;
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        private Bitmap getBitmapFromMemCache(String key) {
            try {
                return mMemoryCache.get(key);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
