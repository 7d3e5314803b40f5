package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.Purchase;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.SignInActivity;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.User;
import com.alroza.soundwand.R;
import com.alroza.soundwand.util.Tools;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.pheelicks.visualizer.VisualizerView;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler {

    Object purchasedObj;//the purchased object

    boolean payingFromWallet = false;

    BasePaths basePaths;


    MediaPlayer mediaPlayer; TinyDB tinydb;

    Context context;

    int LastPlayedAsset;
    HashMap<String, SoundClip> clipsMap;
    ArrayList<String>          clipIds;
    HashMap<String, BackgroundObject> bgObjecstsMap;
    ArrayList<String>                 bgObjecstsIds;
    HashMap<String, ImageObject> iObjecstsMap;
    ArrayList<String>            iObjecstsIds;
    HashMap<String, DuckyDspObj> dspObjMap;
    ArrayList<String>            dspIds;



    public void processPurchasedObject(boolean t, String productId, PurchaseInfo pinfo) {

        if(Tools.isUserSpecial(context)){

            String username = getCurrentUserName();
            String creatorName="", ID="", tipType= User.TipType.MONEY_GIFT;
            float donatedAmount = 0.0f;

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

                    toast("$"+donatedAmount+" will be deducted from your Tip jar");

                }else //paying directly
                    {
                        consumePurchase(productId);

                    }

                //paying from wallet or from Google Pay                        //in any case, there IS a sale session.

                ////////////////////SAVING THE TIPE PACKAGE and REVENUE SHARING/////////////////////////

                    //first the same user but logging in his giving-logs for the author but from his side.
                    float half_of_tip_amount = donatedAmount / 2;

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
                        allotPurchaseData(purchasedObj,"");
                    }else allotPurchaseData(purchasedObj,pinfo.purchaseData.orderId);
        }else {
            //the user is not special: just consume this purchase
            consumePurchase(productId);
        }

        startDownloadingObject(purchasedObj);

    }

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


    public void downloadImageObject(ImageObject imageObject){
        String rootPath =  Tools.getExternalFolder(context).getPath();
        imageObject.imagePath = imageObject.imagePath.replaceAll(imageObject.externalStorageDirectory,rootPath);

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
                        imgFile.mkdirs();
                        Uri imgUri = Uri.parse(imageObject.imagePath);

                        DownloadRequest downloadRequest = new DownloadRequest(downloadLink)
                                .setRetryPolicy(new DefaultRetryPolicy())
                                .setDestinationURI(imgUri).setPriority(DownloadRequest.Priority.HIGH)
                                .setDownloadListener(new DownloadStatusListener() {
                                    @Override
                                    public void onDownloadComplete(int i) {
                                        allocateDownloadedObject(imageObject);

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
                        imgFile.mkdirs();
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
                imgFile.mkdirs();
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
                        soundFile.mkdirs();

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
                imgFile.mkdirs();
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
                        soundFile.mkdirs();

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
                        soundFile.mkdirs();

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

    public void allocateDownloadedObject(Object obj){
        if(obj instanceof ImageObject){
            ImageObject typedObj = (ImageObject) obj;
            tinydb.putObject(typedObj.ID,typedObj);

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

    public void promptLogin(){
        Intent intent  = new Intent(this, SignInActivity.class);
        startActivityForResult(intent,500);
    }

    public void closeActivityIfStartedForPublish(){
        if(getIntent().getExtras()!=null && getIntent().getExtras().getString("Action","nothing").equals("publish")){
            setResult(RESULT_OK);
            finish();
        }
    }

    ImageView playingBtnClips; //for sound clip bottom sheet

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

}
