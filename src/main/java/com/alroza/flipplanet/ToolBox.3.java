package com.alroza.flipplanet;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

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
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.User;
import com.alroza.soundwand.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.GenericTypeIndicator;
import com.firebase.client.ValueEventListener;
import com.sephiroth.hlistview.widget.HListView;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.wasabeef.blurry.Blurry;

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler{

    Context context;
    boolean voiceFiltersLoaded;
    ImageButton addImageObjectBtn,addBackgroundBtn,addSoundCLipBtn,addVoiceFilterBtn;
    ImageButton shopImageObjectBtn,shopBackgroundBtn,shopSoundCLipBtn,shopVoiceFilterBtn;
    ImageButton expandImageObjectBtn,expandBackgroundsBtn,expandSoundClipBtn,expandVoiceFilterBtn;

    public HListView imageObjHList;
    public GridView clipGridView;
    public GridView filtersHlist;
    public HListView bgHlist;

    String imageObjsAssetPath;
    String bgsAssetPath;

    int maxnumBgs,maxnumiObjects,maxnumSoundClips,maxnumVoiceFilters;
    ArrayList<String> clipIds,iObjecstsIds,dspIds,bgObjecstsIds;
    HashMap<String,SoundClip>clipsMap;
    HashMap<String,ImageObject>iObjecstsMap;
    HashMap<String,DuckyDspObj>dspObjMap;
    HashMap<String,BackgroundObject>bgObjecstsMap;

    TinyDB tinydb;

    int lastplayedIndexFilter,playingIndexFilters,lastplayedLayerIndexClips,playingLayerIndexClips;
    public ArrayList<Boolean> playingFilterList,layerPlayingClips;

    public ImageObjsAdapter objectsGridAdapter;
    public BackgroundsAdapter backgroundsAdapter;
    public SoundClipsAdapter soundClipsAdapter;
    public VoiceFiltersAdapter voiceFiltersAdapter;
    public boolean showingCloudSclipsObjects,showingCloudVoiceFilters,
            showingCloudImageObjects,showingCloudBgObjects;
    LoaderImageObjects cloudImageObjectsLoader;
    LoaderVoiceFilters cloudVoiceFilterLoader;
    LoaderBackgroundObjects cloudBgObjectsLoader;
    LoaderSoundClipObjects cloudSoundClipsLoader;

    BasePaths basePaths;

    public void showExternalUserObjects(String uid){
        if(uid==null)return;
        hideAllActionButtons();
        basePaths.getNodePath(basePaths.Users,uid).addListenerForSingleValueEvent(new ValueEventListener(){
            @Override
            public void onDataChange(DataSnapshot dataSnapshot){
                User user = dataSnapshot.getValue(User.class);
                if(user==null)return;

                // wait until all cloud loaders have been created by the background jobs
                while (cloudImageObjectsLoader==null||cloudBgObjectsLoader==null ||
                        cloudSoundClipsLoader==null||cloudVoiceFilterLoader==null){
                }

                showingCloudImageObjects = true;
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

    public void setSmoothBgOnListViews(){
        filtersHlist.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(filtersHlist.getDrawingCache());
        filtersHlist.setDrawingCacheEnabled(false);
        ImageView layout = (ImageView)findViewById(R.id.image_view_for_the_bg);
        int radius = 25;
        int sampling = 2;
        Blurry.with(context).radius(radius).sampling(sampling).from(bmp).into(layout);
        Drawable drawable = layout.getDrawable();
        layout.setVisibility(View.GONE);
        imageObjHList.setBackground(drawable);
        bgHlist.setBackground(drawable);
        clipGridView.setBackground(drawable);
        filtersHlist.setBackground(drawable);
    }

    public void loadImageObjects(){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob(){
            @Override
            public void doOnBackground(){
                loadImageObjectsMap();
                maxnumiObjects = iObjecstsIds.size();
                objectsGridAdapter = new ImageObjsAdapter(context, getItemsImageObjs());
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

    private ArrayList<Integer> getItemsImageObjs(){
        ArrayList<Integer>items = new ArrayList<Integer>();
        for (int i = 0; i < iObjecstsIds.size(); i++)
            items.add(i);
        return  items;
    }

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

    public void showMylocalImageObjects(){
        maxnumiObjects = iObjecstsIds.size();
        objectsGridAdapter.clear();
        objectsGridAdapter.addAll(getItemsImageObjs());
    }

    public String getIoPath(int index){
        String id = iObjecstsIds.get(index);
        return iObjecstsMap.get(id).imagePath;
    }

    public void getAllQuestions(){
        final Firebase fireBase = basePaths.getNodePath(basePaths.Questions,
                "QuestionObjects");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener(){
            @Override
            public void onDataChange(DataSnapshot dataSnapshot){
                fireBase.removeEventListener(this);
                HashMap<String, String> map = dataSnapshot.getValue(
                        new GenericTypeIndicator<HashMap<String, String>>(){});
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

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

    private ArrayList<Integer> getItemsBgs(){
        ArrayList<Integer>items = new ArrayList<Integer>();
        for (int i = 0; i < bgObjecstsIds.size(); i++)
            items.add(i);
        return  items;
    }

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

    public void showMylocalBgObjects(){
        maxnumBgs = bgObjecstsIds.size();
        backgroundsAdapter.clear();
        backgroundsAdapter.addAll(getItemsBgs());
    }

    public String getBgPath(int index){
        String id = bgObjecstsIds.get(index);
        return bgObjecstsMap.get(id).imagePath;
    }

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
                soundClipsAdapter.addAll(getItemsSoundClips());
                cloudSoundClipsLoader = new LoaderSoundClipObjects(ToolBox.this);
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob(){
                    @Override
                    public void doInUIThread(){
                        clipGridView.setAdapter(soundClipsAdapter);
                        lastplayedLayerIndexClips = -1;
                        playingLayerIndexClips = 0;
                    }
                });
            }
        });
    }

    public void showMyLocalSoundClipObjects(){
        maxnumSoundClips = clipIds.size();
        soundClipsAdapter.clear();
        layerPlayingClips.clear();
        soundClipsAdapter.addAll(getItemsSoundClips());
    }

    public String getSoundPath(int index){
        String id = clipIds.get(index);
        return clipsMap.get(id).soundPath;
    }

    public SoundClip getSoundClip(int index){
        String id = clipIds.get(index);
        return clipsMap.get(id);
    }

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
                        voiceFiltersLoaded = true;
                    }
                });
            }
        });
    }

    public void showMyLocalVoiceFilterObjects(){
        maxnumVoiceFilters = dspIds.size();
        voiceFiltersAdapter.clear();
        playingFilterList.clear();
        voiceFiltersAdapter.addAll(getItemsVoiceFilters());
    }

    public DuckyDspObj getDspObj(int index){
        String id = dspIds.get(index);
        return dspObjMap.get(id);
    }

    public ImageObject getIoObject(int index){
        String id = iObjecstsIds.get(index);
        return iObjecstsMap.get(id);
    }

    public BackgroundObject getBgObject(int index){
        String id = bgObjecstsIds.get(index);
        return bgObjecstsMap.get(id);
    }

    public ImageObject getCloudIoObject(int index){
        String key = cloudImageObjectsLoader.adaptiveList.get(index);
        return cloudImageObjectsLoader.imageObjects.get(key);
    }

    public BackgroundObject getCloudBgObject(int index){
        String key = cloudBgObjectsLoader.adaptiveList.get(index);
        return cloudBgObjectsLoader.objects.get(key);
    }

    public SoundClip getCloudScObject(int index){
        String key = cloudSoundClipsLoader.adaptiveList.get(index);
        return cloudSoundClipsLoader.objects.get(key);
    }

    public DuckyDspObj getCloudVfObject(int index){
        String key = cloudVoiceFilterLoader.adaptiveList.get(index);
        return cloudVoiceFilterLoader.objects.get(key);
    }

    private ArrayList<Integer> getItemsSoundClips(){
        ArrayList<Integer>items = new ArrayList<Integer>();
        for (int i = 0; i < clipIds.size(); i++){
            items.add(i);
            layerPlayingClips.add(false);
        }
        return  items;
    }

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

    public Bitmap resizeBitmap(Bitmap bitmap,int dev){
        return Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()/dev),
                (int)(bitmap.getHeight()/dev), false);
    }

    public static Bitmap resizeBitmap(Bitmap bitmap,int hgh,int width){
        return Bitmap.createScaledBitmap(bitmap, width, hgh, false);
    }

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

}
