package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.learnstation.util.User;
import com.alroza.soundwand.App;
import com.alroza.soundwand.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.jess.ui.TwoWayAbsListView;
import com.pheelicks.visualizer.VisualizerView;
import java.util.ArrayList;

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler  {


    //  <<< VIEWS >>>
    Context context;
    ImageButton shopVoiceFilterBtn, shopImageObjectBtn, shopBackgroundBtn, shopSoundCLipBtn ;
    ImageButton addVoiceFilterBtn, addImageObjectBtn, addBackgroundBtn, addSoundCLipBtn ;

    ImageButton expandVoiceFilterBtn, expandSoundClipBtn, expandImageObjectBtn, expandBackgroundsBtn ;
    EditText searchTbIO, searchTbBG, searchTbSC, searchTbVF;
    GridView filtersHlist;
    TextView soundCLipsTitleTV, imageObjectTitleTV, backgroundsTitleTV, voiceFilterTitleTV;
    View playingFilterWidget;
    
    public VoiceFiltersAdapter voiceFiltersAdapter;
    public SoundClipsAdapter soundClipsAdapter;
    public ImageObjsAdapter objectsGridAdapter;
    public BackgroundsAdapter backgroundsAdapter;


    //   <<< VARIABLES >>>
    public boolean showingCloudBgObjects, showingCloudImageObjects, showingCloudSclipsObjects, showingCloudVoiceFilters;
    boolean isBackStageJob;
    public int screenWidth, screenHeight;
    ArrayList<String> clipIds, dspIds; // ids checked in syncMyObjects before downloading an object
    BillingProcessor bp;
    float myBankTotal;

    //    <<< PLUGINS AND UTILITIES >>>
    public Dicasso dicasso;
    MediaPlayer mediaPlayer;
    int LastPlayedAsset; // kind of asset that was played last
    LoaderVoiceFilters cloudVoiceFilterLoader;
    LoaderImageObjects cloudImageObjectsLoader;
    LoaderBackgroundObjects cloudBgObjectsLoader;
    LoaderSoundClipObjects cloudSoundClipsLoader;
    BasePaths basePaths;
    TinyDB tinydb;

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
    public void playSoundFromID(String objectFileID, final VisualizerView currentVisualizer) {
        final String videoFileID = objectFileID;
        Uri cachedUri = dicasso.uriHashMap.get(videoFileID);
        if (cachedUri != null) {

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
    public void setAppFont() {
        TextView toolboxTitle = (TextView) findViewById(R.id.toolbox_title_tv);
        TextView store_tv = (TextView) findViewById(R.id.image_objects_title);
        TextView mybank_tv = (TextView) findViewById(R.id.backgrounds_title);
        TextView mystImageObjects_tv = (TextView) findViewById(R.id.soundclips_title);
        TextView mystFilters_tv = (TextView) findViewById(R.id.voiceFilter_title);

        Typeface bangers = Typeface.createFromAsset(getAssets(), "fonts/salsa_regular.ttf");
        toolboxTitle.setTypeface(bangers);
    }
    public void makeWIdgetMatchParentVF(View widget) {

        float matchHeight = screenHeight/(float)6;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) matchHeight);

        widget.setLayoutParams(params);
    }
    public void makeWIdgetMatchParentSC(View widget) {

        float matchHeight = screenHeight/(float)12;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) matchHeight);

        widget.setLayoutParams(params);
    }
    public void adjustWidgetSizeVoiceFilter(View widget) {
        float columnWidth = screenWidth/(float)4;
        float columnHeight = filtersHlist.getHeight()/(float)2.3;
        AbsListView.LayoutParams params = new AbsListView.LayoutParams((int) columnWidth, (int) columnHeight);

        widget.setLayoutParams(params);
    }
    public void adjustWidgetSizeSoundCLip(View widget) {
        float columnWidth = screenWidth/(float)2.2;
        float columnHeight = screenHeight/(float)13;
        TwoWayAbsListView.LayoutParams params = new TwoWayAbsListView.LayoutParams((int) columnWidth, (int) columnHeight);

        widget.setLayoutParams(params);
    }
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
    public void syncMyObjectsIfInitialLunch() {
        boolean firstLaunch = tinydb.getBoolean("initialToolBoxLaunch");
        if(!firstLaunch) // on the first launch of the toolbox, sync all stock objects and the user's own
        {
            syncAllObjectsStockAndMine();
            tinydb.putBoolean("initialToolBoxLaunch", true);
        }
    }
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
                                for(User.Tip tip : u.tipJar.tips.values())
                                    myBankTotal +=tip.amount;
                            }
                        });
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });
    }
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

                        if(!isBackStageJob) //  UI jobs are done AFTER the load of loaders
                            while (cloudImageObjectsLoader == null || cloudBgObjectsLoader == null || cloudSoundClipsLoader == null || cloudVoiceFilterLoader == null)
                            {
                                // wait for all the loaders to be initiated before executing
                            }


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
        float px = gggive * (context.getResources().getDisplayMetrics().densityDpi / 160f);
        return px;
    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }
}
