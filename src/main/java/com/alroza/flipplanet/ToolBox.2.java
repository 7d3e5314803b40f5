package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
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
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.User;
import com.alroza.soundwand.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.pierfrancescosoffritti.youtubeplayer.player.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView;
import java.util.ArrayList;
import java.util.HashMap;

import jp.wasabeef.blurry.Blurry;


public class ToolBox extends Activity implements BillingProcessor.IBillingHandler{

    Activity myActivity;
    Context context;

    public ImageObjsAdapter objectsGridAdapter;

    public BackgroundsAdapter backgroundsAdapter;

    public SoundClipsAdapter soundClipsAdapter;
    public GridView filtersHlist;
    public VoiceFiltersAdapter voiceFiltersAdapter;

    FrameLayout ioListHolder;
    FrameLayout bgListHolder;
    FrameLayout scListHolder;
    FrameLayout vfListHolder;

     HashMap<String, DuckyDspObj> dspObjMap;
     ArrayList<String> dspIds;
     HashMap<String, ImageObject> iObjecstsMap ;
     ArrayList<String> iObjecstsIds ;
     HashMap<String, BackgroundObject> bgObjecstsMap;
     ArrayList<String> bgObjecstsIds;

     HashMap<String, SoundClip> clipsMap;
     ArrayList<String> clipIds;

    ImageView profilePic ;

    public boolean showingCloudImageObjects = false;
    public boolean showingCloudBgObjects = false;
    public boolean showingCloudSclipsObjects=false;
    public boolean showingCloudVoiceFilters=false;
    LoaderImageObjects cloudImageObjectsLoader;
    LoaderBackgroundObjects cloudBgObjectsLoader;
    LoaderSoundClipObjects cloudSoundClipsLoader;
    LoaderVoiceFilters cloudVoiceFilterLoader;
    TinyDB tinydb;

    public int screenWidth;
    public int screenHeight;
     boolean voiceFiltersLoaded = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 100:
                if (showingCloudImageObjects)
                    return;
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
            case 500:
                sumUpWallet();
                syncMyObjectsIfInitialLunch();
                break;

            default:

                break;
        }

    }

    public Dicasso dicasso;


    public void handleIntentTask() {
        filtersHlist.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                filtersHlist.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                setSmoothBgOnListViews();
                loadVoiceFilters();

                if (getIntent().getExtras() != null) {
                    String toolType = getIntent().getExtras().getString("ToolType", "nothing");
                    String action = getIntent().getExtras().getString("Action", "nothing");

                    if (action.equals("showUserObjects")){
                        String extUserName = getIntent().getExtras().getString("externalUser", "nothing");
                        showExternalUserObjects(extUserName);
                        profilePic.setVisibility(View.VISIBLE);
                        dicasso.setProfilePicOnto(extUserName,profilePic);

                        return;
                    }
                    else if (action.equals("shopping")){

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
                        publishToonTools(toonID);

                        return;
                    }

                    else if (action.equals("showToonTools")){

                        String toonDocID = getIntent().getExtras().getString("toonDocID", "nothing");
                        showToonTools(toonDocID);
                        return;
                    }

                    if (!toolType.equals("nothing")) {
                        if (toolType.equals("imageObjects")) {


                            Blurry.with(context).radius(25).sampling(2).onto(bgListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(scListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(vfListHolder);

                            if (action.equals("showStore"))
                                showStoreImageObjects();
                            else if (action.equals("publish")){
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
                    int notifyCount = tinydb.getInt("longclickNotifyCountToolB");
                    if (!(notifyCount > 3)) {
                        toast("Long click any object for options");
                        tinydb.putInt("longclickNotifyCountToolB", (notifyCount+1));
                    }

                    boolean seen = tinydb.getBoolean("tipsHasShownOnToolbox");
                    if (!seen) {
                        showWatchGuideVideoDialog();
                        tinydb.putBoolean("tipsHasShownOnToolbox", true);
                    }

                }


            }

        });
    }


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

        int px = screenWidth;
        float dividier = (float) 5.00;
        float decrese = px / dividier;


        layoutParams.width =(int) (px - decrese);
        layoutParams.height = (int) (screenHeight / 2.6f);

        confirmExitdialog.show();
        confirmExitdialog.getWindow().setAttributes(layoutParams);
    }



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

                            initializedYouTubePlayer.loadVideo(videoID, 0);

                            waitAndAddVideoEndListener(confirmExitdialog, initializedYouTubePlayer);
                        }
                    });
                }
            }, true);
         youTubePlayerView.getPlayerUIController().showFullscreenButton(false);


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


    Question dwnToon;
    public void downloadToonTools(final String toonID) {

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {

                basePaths.getNodePath(basePaths.Users, getCurrentUserName())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        dwnToon = dataSnapshot.getValue(Question.class);
                        if (dwnToon == null) {
                            return;
                        }



                        publishingIDs.addAll(dwnToon.imageObjects.keySet());
                        publishingIDs.addAll(dwnToon.backgroundObjects.keySet());
                        publishingIDs.addAll(dwnToon.soundCLips.keySet());
                        publishingIDs.addAll(dwnToon.voiceFilters.keySet());



                        while (cloudImageObjectsLoader == null
                                || cloudBgObjectsLoader == null
                                || cloudSoundClipsLoader == null
                                || cloudVoiceFilterLoader == null) {}

                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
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

    BasePaths basePaths;
    User pubUser;
    Toon toonO;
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

                        String key = "Toon" + toonID;
                            toonO = tinydb.getObject(key, Toon.class);

                            publishingIDs.addAll(toonO.imageObjects.keySet());
                            publishingIDs.addAll(toonO.backgroundObjects.keySet());
                            publishingIDs.addAll(toonO.soundCLips.keySet());
                            publishingIDs.addAll(toonO.voiceFilters.keySet());



                        while (cloudImageObjectsLoader == null
                                || cloudBgObjectsLoader == null
                                || cloudSoundClipsLoader == null
                                || cloudVoiceFilterLoader == null) {}

                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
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


    ArrayList<String> publishingIDs ;

    public void publishNextObjOnQue() {
        if (publishingIDs.isEmpty()) {
            finish();
             return;
        }

        String id = publishingIDs.remove(0);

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

    public void showOnlyStoreItems() {
        showStoreImageObjects();
        showStoreBgObjects();
        showStoreSoundClips();
        showStoreVoiceFilters();
    }



    public void waitshowOnlyStoreItems(){
        Runnable r = new Runnable() {
            @Override
            public void run() {
                showOnlyStoreItems();
            }
        };


        new Handler().postDelayed(r, 500);

    }


}
