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

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler {

    ArrayList<String> iObjecstsIds;
    HashMap<String,ImageObject> iObjecstsMap;

    ArrayList<String>bgObjecstsIds;
    HashMap<String,BackgroundObject> bgObjecstsMap;

    public HListView bgHlist;
    public GridView clipGridView;
    public GridView filtersHlist;
    public HListView imageObjHList;
    int playingIndexFilters,lastplayedIndexFilter,lastplayedLayerIndexClips,playingLayerIndexClips;
    public ArrayList<Boolean> layerPlayingClips;
    public ArrayList<Boolean> playingFilterList;
    ImageView playingBtnClips;

    public boolean showingCloudImageObjects,showingCloudBgObjects,showingCloudSclipsObjects ,showingCloudVoiceFilters;
    boolean voiceFiltersLoaded;
    boolean playingFromDialog,isBackStageJob;
    Bitmap previewImage;
    Object purchasedObj;
    LoaderImageObjects cloudImageObjectsLoader;
    LoaderBackgroundObjects cloudBgObjectsLoader;
    LoaderSoundClipObjects cloudSoundClipsLoader;
    LoaderVoiceFilters cloudVoiceFilterLoader;

    ImageButton clickedPurchaseBtn;

    //sound
    ArrayList<String>clipIds;
    HashMap<String,SoundClip>clipsMap;

    BasePaths basePaths;

    ArrayList<String> dspIds;
    HashMap<String,DuckyDspObj> dspObjMap;
    int maxnumiObjects,maxnumBgs,maxnumSoundClips,maxnumVoiceFilters;

    public ImageObjsAdapter objectsGridAdapter;
    public BackgroundsAdapter backgroundsAdapter;
    public SoundClipsAdapter soundClipsAdapter;
    public VoiceFiltersAdapter voiceFiltersAdapter;
    ArrayList<String> publishingIDs;

    public Dicasso dicasso;
    PopupMenu popupMenu;

    Question dwnToon;
    Toon toonO;

    int  LastPlayedAsset;
    MediaPlayer mediaPlayer;
    public int screenWidth;
    public int screenHeight;
    final int ACTION_IO= 100;
    final int ACTION_BG= 200;
    final int ACTION_SC= 300;
    final int ACTION_VF= 400;

    final int SIGN_IN = 500;
    float myBankTotal;
    Dialog purchaseDialog;
    BillingProcessor bp;
    EditText searchTbIO,searchTbBG,searchTbSC,searchTbVF;
    boolean payingFromWallet;
    Activity myActivity;
    ImageView restoreButton,profilePic;

    TextView imageObjectTitleTV,
            backgroundsTitleTV,soundCLipsTitleTV,voiceFilterTitleTV;

    Context context;
    TinyDB tinydb;

    String imageObjsAssetPath="spen_sdk_resource_stamp";
    String bgsAssetPath="spen_sdk_resource_background";

    ImageButton expandImageObjectBtn,addImageObjectBtn,shopImageObjectBtn,
            expandBackgroundsBtn,addBackgroundBtn,shopBackgroundBtn,
            expandSoundClipBtn,addSoundCLipBtn,shopSoundCLipBtn,
            expandVoiceFilterBtn,addVoiceFilterBtn,shopVoiceFilterBtn;

    FrameLayout ioListHolder,scListHolder,bgListHolder,vfListHolder;
    View playingFilterWidget;
    FileDriverC picUploader;
    User pubUser;
    public ToolBox(){
    }

    public  ToolBox(final boolean forQuickJob, final Context ctx, final boolean syncObjects){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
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
                int syncCount=tinydb.getInt("syncCount");

                if(syncCount!=1){
                    syncAllObjectsStockAndMine();
                }

                tinydb.putInt("syncCount",++syncCount);
            }
        });

    }

    public void syncAllObjectsStockAndMine(){

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                boolean onHistory=true;
                if(Tools.isUserSpecial(context)){
                    String userName=getCurrentUserName();

                    if(userName!=null){
                        syncMyObjects(true);
                    }
                    if(userName!=null && userName.equals("creator")){
                        onHistory=false;
                    }
                }

                if(onHistory){
                    syncMyObjects(false);
                }
            }
        });

    }


    public void loadClipsMapCustom(){
        clipIds = tinydb.getListString("clipIDs");
        clipsMap=new HashMap<String, SoundClip>();

        for (String key : clipIds) {
            SoundClip object = tinydb.getObject(key, SoundClip.class);
            clipsMap.put(key,object);
        }
    }



    public void loadVoiceFilterMapCustom(){
        dspIds = tinydb.getListString("CustomDspObjectsIds");
        dspObjMap=new HashMap<String, DuckyDspObj>();
        for (String key : dspIds) {
            DuckyDspObj object = tinydb.getObject(key, DuckyDspObj.class);
            dspObjMap.put(key,object);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tool_box);


        context=this.getApplicationContext();
        tinydb=new TinyDB(context);
        myActivity=this;

        dicasso = Dicasso.getInstance(new com.alroza.learnstation.util.TinyDB(context), context);
        bp=BillingHolder.getInstance().getBp(this);

        getScreenDimensions();
        basePaths=new BasePaths();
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

        playingFromDialog=false;
        isBackStageJob=false;
        publishingIDs=new ArrayList<>();
        showingCloudImageObjects=false;
        showingCloudBgObjects=false;
        showingCloudSclipsObjects=false;
        showingCloudVoiceFilters=false;
        voiceFiltersLoaded=false;


        clipGridView.setNumColumns(2);
        filtersHlist.setNumColumns(3);

        loadImageObjects();
        loadBackgrounds();
        loadSoundClips();
        handleIntentTask();
        sumUpWallet();
        setListeners();
    }

    public void setListeners(){
        setMainActionBtnsListeners();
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

        clipGridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int pos, long id) {
                closeVisualiserForOtherToolType(1);
                int widgetIndex= getWidgetIndex(view);
                if(showingCloudSclipsObjects){
                    showBuySoundClipDialog(getCloudScObject(widgetIndex));
                    return;
                }
                playingFromDialog=false;
                final ImageView playButton=(ImageView)view.findViewById(R.id.play_pause_audio_layer);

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
                    try{
                        playButton.setImageResource(R.drawable.ic_action_play_48);
                    }catch (Exception e){}

                    return;
                }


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

                lastplayedLayerIndexClips=widgetIndex;

                layerPlayingClips.set(widgetIndex,true);
                playingLayerIndexClips=widgetIndex;
                playingBtnClips=playButton;
                playingBtnClips.setImageResource(R.drawable.ic_action_stop_48);
                LastPlayedAsset=1;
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
                playingFilterWidget=view;

                YoYo.with(Techniques.FlipOutX)
                        .duration(350)
                        .playOn(filterNameTv);

                LastPlayedAsset=2;
                playSound(getDspObj(widgetIndex).modedSoundPath, false);
                VisualizerView visualizer=(VisualizerView)view.findViewById(R.id.visualizerView);
                visualizer.setVisibility(View.VISIBLE);
                visualizer.link(mediaPlayer);
                addLineRenderer(visualizer);
                notifyUserIfVolumeIsOff();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (bp != null)
            bp.release();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bp=BillingHolder.getInstance().getBp(this);
        setAppFont();
    }

}
