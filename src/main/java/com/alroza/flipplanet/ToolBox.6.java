package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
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
import com.alroza.learnstation.util.FileDriverC;
import com.alroza.learnstation.util.User;
import com.alroza.soundwand.R;
import com.alroza.soundwand.util.Tools;
import com.etsy.android.grid.util.DynamicHeightImageView;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.GenericTypeIndicator;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.UploadTask;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import me.xdrop.fuzzywuzzy.FuzzySearch;

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler{

    BasePaths basePaths;
    Context context;
    TinyDB tinydb;
    FileDriverC picUploader;
    User pubUser;
    public int screenHeight;

    HashMap<String,ImageObject> iObjecstsMap;
    ArrayList<String> iObjecstsIds;
    ArrayList<String> bgObjecstsIds;
    ArrayList<String> clipIds;
    ArrayList<String> dspIds;

    LoaderImageObjects cloudImageObjectsLoader;
    LoaderBackgroundObjects cloudBgObjectsLoader;
    LoaderSoundClipObjects cloudSoundClipsLoader;
    LoaderVoiceFilters cloudVoiceFilterLoader;


    public void loadSearchedObjectsOnCloud(final String mQuery) {
        final Firebase allObjects = basePaths.getNodePath(basePaths.ImageObjects, "Objects");
        allObjects.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                allObjects.removeEventListener(this);

                final HashMap<String, ImageObject> snapShotValue = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, ImageObject>>() {});
                if(snapShotValue == null){
                    //nothing was returned from query, clear adapter grid
                    objectsGridAdapter.clear();
                    return;
                }
                String theName = mQuery.trim().toLowerCase();
                ArrayList<String> forceLoadThese = new ArrayList<>();
                for(ImageObject i : snapShotValue.values()){


                    i.queryScore = FuzzySearch.ratio(theName, i.name.trim().toLowerCase());
                    if(i.queryScore > 5)
                        forceLoadThese.add(i.ID);
                    cloudImageObjectsLoader.imageObjects.put(i.ID, i);
                }
                cloudImageObjectsLoader.loadQuestions(forceLoadThese, LoaderImageObjects.STORE_SEARCH);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });



    }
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




    public void getAllImageObjectsOnCloud(final int thisCategory){


        final Firebase allObjects = basePaths.getNodePath(basePaths.ImageObjects,"All");
        allObjects.addListenerForSingleValueEvent((new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                allObjects.removeEventListener(this);
                HashMap<String,String> snapShotValue = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, String>>() {});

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


    public ImageObjsAdapter objectsGridAdapter;
    public SoundClipsAdapter soundClipsAdapter;
    public BackgroundsAdapter backgroundsAdapter;
    public VoiceFiltersAdapter voiceFiltersAdapter;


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

        view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePreviewDialog(io.imagePath);
            }
        });




        //set on click listeners
        priceOne.setOnClickListener(new View.OnClickListener() {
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

        publishNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(nameTb.getText().toString().trim().isEmpty()){
                    YoYo.with(Techniques.Bounce).duration(300).playOn(nameTb);
                    return;
                }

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
                        io.published = true;
                        io.name = nameTb.getText().toString().trim();

                        //finally place object in cloud database
                        basePaths.getNodePath(basePaths.ImageObjects, "Objects").child(io.ID).setValue(io);

                        //place both ids in respective node (mine and all)
                        basePaths.getNodePath(basePaths.ImageObjects, "All").child(io.ID).setValue(io.ID);
                        basePaths.getNodePath(basePaths.Users, myUserName, "myImageObjectsIDs").child(io.ID).setValue(io.ID);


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

                up.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {

                        toast("Check your internet connection and try again");
                    }
                });
                up.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {


                        double progress = ((double) taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                        System.out.println("Upload is " + progress + "% done");
                        pBar.setProgress((int) (100 * progress));
                    }
                });

            }
        });

        publishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                if(pubUser != null)
                    publishNextObjOnQue();
            }
        });
        WindowManager.LayoutParams params=new WindowManager.LayoutParams();
        params.copyFrom(publishDialog.getWindow().getAttributes());
        params.width=WindowManager.LayoutParams.MATCH_PARENT;
        params.height=(int)(screenHeight/1.8f);

        //show layer to user
        publishDialog.show();
        publishDialog.getWindow().setAttributes(params);


    }


}
