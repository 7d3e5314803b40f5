package com.alroza.soundwand;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.baasbox.android.BaasException;
import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.json.JsonObject;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.ToolBox;
import com.alroza.flipplanet.ToonViewer;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.FileDriver;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.Subjects;
import com.alroza.soundwand.util.Tools;
import com.firebase.client.Firebase;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;

public class ToonManager extends Activity implements BillingProcessor.IBillingHandler
                                                 {

    HoloCircularProgressBar builderPbar;

    Context context;

    ArrayList<Toon> toonObjects;
    private GoogleCardsAdapter mGoogleCardsAdapter;

    ProgressMonitor zipProgressMonitor;
    int retryAction;

    String zipLocation;


    ProjectIds uploadingProjectIDs;

    public class ProjectIds {
        String vidID,coverImageID,projectZipID;
    }


    boolean aToonUploading;
    boolean readyToUplaoadZip;


    HashMap<String,String> canceledUploads;

     boolean uploading;

    ImageButton readyToUploadBtn;
    EditText titleTB;
    EditText descriptionTB;
    CheckBox updateParentCheckBox;

    Toon skyToon;


    public TinyDB tinydb;

    public void uploadAndGetModDescriptionInfo(String modID) {

        Question.Mod parentMod = new Question.Mod();
        parentMod.modderName = getCurrentUserName();
        parentMod.moddedToonID = modID;
        parentMod.thisModificationToonID = skyToon.toonDocID;
        parentMod.modShortDescription = titleTB.getText().toString();
        parentMod.modLongDescription = descriptionTB.getText().toString();
        parentMod.versionOfToonModed = skyToon.versionNumber;

        boolean updateParentCheckBoxIsChecked = updateParentCheckBox.isChecked();

        parentMod.isAnUpdateByCreator = uploadingToonWasPublished;
        parentMod.approved = parentMod.isAnUpdateByCreator;

        if(parentMod.isAnUpdateByCreator || updateParentCheckBoxIsChecked){
            if(skyToon.isMod) {
                //add the Mod to the parentMod's Parent
                if(skyToon.versionNumber == 1){
                    Firebase parentModsQuestionsMods = basePaths.getNodePath(basePaths.Questions,"QuestionObjects").child(modID).child("mods").push();
                    parentMod.objKeyOnParent = parentModsQuestionsMods.getKey();
                    parentModsQuestionsMods.setValue(parentMod);
                }
            }else{
                //add the parentMod to the list of this question's mods.
                Firebase modsToonsModsQuestion = basePaths.getNodePath(basePaths.Questions,"QuestionObjects").child(modID).child("mods").push();
                parentMod.objKeyOnParent = modsToonsModsQuestion.getKey();
                modsToonsModsQuestion.setValue(parentMod);
            }
        }


        //if this is a new version -  add the parentMod to the list of this question's mods
        if(skyToon.versionNumber > 1){

            if(!skyToon.toonDocID.equals(modID)) {
                Firebase skyToonsQuestionsMods = basePaths.getNodePath(basePaths.Questions,"QuestionObjects").child(skyToon.toonDocID).child("mods").push();
                parentMod.objKeyOnParent = skyToonsQuestionsMods.getKey();
                skyToonsQuestionsMods.setValue(parentMod);
            }
        }

        //add the parentMod to this toon doc modObj & parentsHistory
        basePaths.getNodePath(basePaths.Questions,"QuestionObjects").child(skyToon.toonDocID).child("modObj").setValue(parentMod);
        basePaths.getNodePath(basePaths.Questions,"QuestionObjects").child(skyToon.toonDocID).child("parentsHistory").push().setValue(modID);

    }



    public class CustomProgressListenerVid implements MediaHttpUploaderProgressListener{

        @Override
        public void progressChanged(MediaHttpUploader uploader) throws IOException {


            float progress = (float) uploader.getProgress();


            switch (uploader.getUploadState()){
                case INITIATION_COMPLETE:
                    updateProgressBar(uploadProBar, progress);
                    break;

                case MEDIA_IN_PROGRESS:
                    updateProgressBar(uploadProBar, progress);
                    break;

                case MEDIA_COMPLETE:
                    updateProgressBar(uploadProBar, progress);
                    break;

                default:
                    break;
            }

        }
    }



    public void launchViewer(String toonID){
        Intent goToViewer = new Intent(ToonManager.this, ToonViewer.class);
        goToViewer.putExtra("questionID", toonID);
        goToViewer.putExtra("vidFileID",uploadingProjectIDs.vidID);

        uploading = false;

        startActivity(goToViewer);
    }

    public void dismissDialogWithAnimation(final Dialog dialog, final boolean tellServer, final String toonObjID){
        //the animation
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {


                YoYo.with(Techniques.SlideOutUp)
                        .duration(300)
                        .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                                //dismiss the dialog
                                dialog.dismiss();

                                //update the list

                                for (int i=0; i<toonObjects.size(); i++){
                                    if(toonObjects.get(i).id.equals(skyToon.id)){

                                        toonObjects.set(i,skyToon);
                                        break;
                                    }
                                }
                                mGoogleCardsAdapter.notifyDataSetChanged();

                                if (tellServer && !wentToPublishTools) {
                                    launchViewer(toonObjID);
                                }

                            }

                            @Override
                            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                            }
                        })
                        .playOn(dialog.getWindow().getDecorView());
            }


        });

    }


    public void uploadToon() {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {



                skyToon.creatorUserName = getCurrentUserName();
                skyToon.externalStorageDirectory = Tools.getExternalFolder(context).getPath();
                skyToon.published = true;
                skyToon.editMade = false;
                try {
                    skyToon.appBuildVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }


                writeToonProjectDataToFile(skyToon);

                //start zipping if file is not canceled
                String src = getFullPath(".SoundWand/Toons/Toon" + skyToon.id);
                String zippedFileDest = setupCustomFile(".SoundWand/ZippedProjects/ZippedToon").getAbsolutePath();
                zipLocation = zippedFileDest + "/" + skyToon.id + ".zip";


                try {
                    ZipFile compressedSkyToon = new ZipFile(zipLocation);
                    compressedSkyToon.setRunInThread(true);
                    ZipParameters zipMasterParams = new ZipParameters();
                    compressedSkyToon.createZipFileFromFolder(src, zipMasterParams, false, 0);


                    zipProgressMonitor = compressedSkyToon.getProgressMonitor();

                    do{
                        sleepThread(300);
                        float percentDone = (float) zipProgressMonitor.getPercentDone()/100;
                        builderPbar.updateProgressBarAnimate(builderPbar, percentDone);
                    }while (zipProgressMonitor.getState() == ProgressMonitor.STATE_BUSY);


                    if(canceledUploads.containsKey(skyToon.id)) {
                        cancelUploadingZip();
                        return;
                    }

                    builderPbar.updateProgressBarAnimate(builderPbar, 1f);

                    if (zipProgressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {
                        if (zipProgressMonitor.getException() != null) {
                            zipProgressMonitor.getException().printStackTrace();
                        }
                        cancelUploadingZip();
                        return;
                    }



                } catch (ZipException e) {
                    e.printStackTrace();
                }

                new File(zipLocation).exists();


                //start uploading thread
                uploadingProjectIDs = new ProjectIds();

                publishSuccessfull = false;

                readyToUplaoadZip = true;

                //if the upload button was already pressed, start the upload
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        if(!readyToUploadBtn.isEnabled()){
                            //disable button texts
                            descriptionTB.setEnabled(false);
                            titleTB.setEnabled(false);
                            updateParentCheckBox.setEnabled(false);
                            updateParentCheckBox.setOnCheckedChangeListener(null);

                            uploadToonZip(zipLocation);
                        }
                        else{
                            //make it appear that it has been uploaded
                            waitAndSwingUploadBtn();
                            checkAndnotifyUserOfEmptyFields(true);

                        }

                    }


                });



            }
        });

    }

    public void cancelUploadingZip(){
        skyToon.creatorUserName = "";
        skyToon.published = false;
        skyToon.editMade = false;

        saveToonObject(true, skyToon);
        tinydb.deleteImage(zipLocation);
        canceledUploads.remove(skyToon.id);
        aToonUploading = false;
    }

    public void startPublishingObjectsUsed(){
        boolean theToonDocIsEmpty = skyToon.imageObjects.isEmpty() && skyToon.backgroundObjects.isEmpty() && skyToon.soundCLips.isEmpty() && skyToon.voiceFilters.isEmpty();

        if(!theToonDocIsEmpty) {
            Iterator imageObjects = skyToon.imageObjects.entrySet().iterator();
            while (imageObjects.hasNext()) {
                Map.Entry pair = (Map.Entry) imageObjects.next();

                //if any of the objects are not published, got to publish tools,
                ImageObject obj = tinydb.getObject((String) pair.getKey(), ImageObject.class);
                if (obj.published == false) {
                    yesStartToolBoxToPublishObjectsUsed();
                    return;
                }

            }


            //all the images are either published or dont exist, check backgrounds
            Iterator objectsKeys = skyToon.backgroundObjects.entrySet().iterator();
            while (objectsKeys.hasNext()) {
                Map.Entry object = (Map.Entry) objectsKeys.next();

                //if any of the objects are not published, got to publish tools,
                BackgroundObject obj = tinydb.getObject((String) object.getKey(), BackgroundObject.class);
                if (obj.published == false) {
                    yesStartToolBoxToPublishObjectsUsed();
                    return;
                }

            }

            //all the backgrounds are either published or dont exist, check soundClips
            Iterator soundClipKeys = skyToon.soundCLips.entrySet().iterator();
            while (soundClipKeys.hasNext()) {
                Map.Entry soundClip = (Map.Entry) soundClipKeys.next();

                //if any of the objects are not published, got to publish tools,
                SoundClip obj = tinydb.getObject((String) soundClip.getKey(), SoundClip.class);
                if (obj.published == false) {
                    yesStartToolBoxToPublishObjectsUsed();
                    return;
                }


            }

            //all the sound clips are either published or dont exist, check voice filters
            Iterator voiceFilterKeys = skyToon.voiceFilters.entrySet().iterator();
            while (voiceFilterKeys.hasNext()) {
                Map.Entry voiceFilters = (Map.Entry) voiceFilterKeys.next();

                //if any of the objects are not published, got to publish tools,
                DuckyDspObj obj = tinydb.getObject((String) voiceFilters.getKey(), DuckyDspObj.class);
                if (obj.published == false) {
                    yesStartToolBoxToPublishObjectsUsed();
                    return;
                }

            }


        }

    }

    public void yesStartToolBoxToPublishObjectsUsed(){
        wentToPublishTools = true;
        Intent goToToolBoxTopublishStuff= new Intent(this, ToolBox.class);
        goToToolBoxTopublishStuff.putExtra("Action","publishToonTools");
        goToToolBoxTopublishStuff.putExtra("toonID",skyToon.id);
        startActivityForResult(goToToolBoxTopublishStuff, 700);
    }

    public boolean checkAndnotifyUserOfEmptyFields(boolean animateBtn){
        if(titleTB.getText().toString().trim().equals("")){
            YoYo.with(Techniques.Wobble)
                    .duration(300).playOn(titleTB);
            return true;
        }
        else if(descriptionTB.getText().toString().trim().equals("")) {
            YoYo.with(Techniques.Wobble)
                    .duration(300).playOn(descriptionTB);
            return true;
        }
        else{
            if(animateBtn) {
                YoYo.with(Techniques.Bounce)
                        .duration(400).playOn(readyToUploadBtn);
            }
            return false;
        }
    }

    public void uploadToonZip(String zipLocation) {
        uploadCoverThenZip();


    }


    public void uploadVideoToDrive(final String vidPath) {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {

                String accountName = tinydb.getString("googleAccountName");
                //check if user was signed into drive, if not, login


                if (!accountName.equals("")) {
                    FileDriver mDriver = new FileDriver(accountName,context);

                    boolean vidAlreadyOnDrive = !skyToon.cloudVidOnDriveId.equals("");

                    //get SkyFolder
                    String skyFolderID = getCurrentUser().getScope(BaasUser.Scope.PRIVATE).getString("SkyFolderID");



                    try {
                        com.google.api.services.drive.model.File vidOnDrive;
                        String fileName = "ToonVideo" + skyToon.id + ".mp4";

                        if (!vidAlreadyOnDrive) {
                            int retryTimes = 0;
                            do {
                                if (retryTimes < 4) {
                                    //start loading thread
                                    retryTimes++;

                                    //show progress bar
                                    aToonUploading = true;

                                    //retry
                                    if (retryTimes > 1) {
                                        sleepThread(2000);
                                    }

                                    //put on drive & create local copy
                                    vidOnDrive = mDriver.insertFileBig(fileName, skyToon.description, skyFolderID, "video/mp4", vidPath, new CustomProgressListenerVid());

                                    if (vidOnDrive != null) {
                                        //grant anyone permission to read the video
                                        mDriver.grantAnyonePermissionToRead(vidOnDrive.getId());
                                        skyToon.cloudVidOnDriveId = vidOnDrive.getId();
                                        skyToon.versionNumber = skyToon.versionNumber + 1;
                                        break;
                                    }

                                } else {
                                    //show retry button
                                    retryAction = 600;
                                    toast("Toon Upload failed. Check your internet connection and retry");
                                    return;
                                }
                            } while (true);
                        } else {
                            //update on drive
                            mDriver.updateFile(skyToon.cloudVidOnDriveId, fileName, skyToon.description, "video/mp4", vidPath, true, new CustomProgressListenerVid());
                            skyToon.versionNumber = skyToon.versionNumber + 1;
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }


                    //upload doc and Vid - mp4 from cloud should be in MP4 Thread
                    uploadVideoAndNewDocToBaasBox(skyToon, skyToon.readyToonPath);
                } else {
                    pickUserAccount();
                    //wait until Sigh in thread
                }


            }


        });

    }

    public void showPickContinentDialog() {
        //creates a window that lets the user pick their continent
        final Dialog policyDialog = new Dialog(this);
        policyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        policyDialog.setContentView(R.layout.dialog_continent_selector);

        Button AmericasBTN = (Button) policyDialog.findViewById(R.id.continent_america);
        Button EuroBTN = (Button) policyDialog.findViewById(R.id.continent_europe);
        Button asiaBTN  = (Button) policyDialog.findViewById(R.id.continent_asia);
        Button AfricaBTN = (Button) policyDialog.findViewById(R.id.continent_africa);

        policyDialog.setCancelable(false);
        policyDialog.setCanceledOnTouchOutside(false);

        AmericasBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continent = Subjects.America;
                saveContinent();
                policyDialog.dismiss();
                readyToUploadBtn.callOnClick();//call it again


            }
        });

        EuroBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continent = Subjects.Europe;
                saveContinent();
                policyDialog.dismiss();
                readyToUploadBtn.callOnClick();//call it again
            }
        });

        asiaBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continent = Subjects.Asia;
                saveContinent();
                policyDialog.dismiss();
                readyToUploadBtn.callOnClick();//call it again
            }
        });

        AfricaBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continent = Subjects.Africa;
                saveContinent();
                policyDialog.dismiss();
                readyToUploadBtn.callOnClick();//call it again
            }
        });

        policyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });

        // full width, a third of the screen high
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(policyDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = (int) (screenHeight / 3f);
        policyDialog.show();
        policyDialog.getWindow().setAttributes(params);

    }

    public void saveContinent(){
        //set on user record
        basePaths.getNodePath(basePaths.Users, myUserName).child("continent").setValue(continent);

        //set on local record
        tinydb.putString("continent", continent);
    }

    int screenHeight;

    public void shareText(String title, String text){
        //create intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    public void writeStringAsFile(String fileContents, String full_path_to_file_name) {
        File file = new File(full_path_to_file_name);
        FileOutputStream stream;

        try {
            file.createNewFile();
            stream = new FileOutputStream(file);
            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(stream);
            myOutWriter.append(fileContents);

            myOutWriter.close();

            stream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public String readFileAsString(String fileName){

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(new File(context.getFilesDir(),fileName)));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return text.toString();
    }


    public String uploadFullProfilePic() throws BaasException{
        String userPicPath = tinydb.getString("userPicPath");

        JsonObject tags = new JsonObject();
        tags.put("UserOfProfilePic", getCurrentUserName()).put("isMiniPic", false);

        BaasFile toSave = new BaasFile(tags);
        BaasResult<BaasFile> result = toSave.uploadSync(new File(userPicPath));


        result.get().grantAllSync(Grant.READ, "anonymous");

        return result.get().getId();
    }


    public String uploadMiniProfilePic() throws BaasException{
        String userPicPath = tinydb.getString("userPicPath");

        Bitmap userPic = tinydb.getImage(userPicPath);

        //resize bitmap
        Bitmap resizedPic = resizeBitmap(userPic, userPic.getHeight() / 3, userPic.getWidth() / 3);
        recycleBitmap(userPic);

        //save user's mini profile pic to disk
        String miniProfilePicPath = tinydb.putImage(".SoundWand/User", "miniProfilePic.png", resizedPic);



        JsonObject tags = new JsonObject();
        tags.put("UserOfProfilePic", getCurrentUserName()).put("isMiniPic", true);

        BaasFile toSave = new BaasFile(tags);
        BaasResult<BaasFile> result = toSave.uploadSync(new File(miniProfilePicPath));


        result.get().grantAllSync(Grant.READ, "anonymous");

        return result.get().getId();

    }

    public String uploadAndGetCoverIdCover(Toon toonObj) {
        String coverImagePath = getToonCover(toonObj);

        Bitmap userPic = tinydb.getImage(coverImagePath);
        //resize bitmap
        Bitmap resizedPic = resizeBitmap(userPic, userPic.getHeight() / 3, userPic.getWidth() / 3);
        recycleBitmap(userPic);

        //save the resized cover to disk
        String resizedCoverImagePath = tinydb.putImage(".SoundWand/Temp", "ResizedToonCover.png", resizedPic);


        JsonObject tags = new JsonObject();
        tags.put("creator", getCurrentUserName()).put("toonTitle", toonObj.title);

        BaasFile toSave = new BaasFile(tags);
        BaasResult<BaasFile> result = toSave.uploadSync(new File(resizedCoverImagePath));
        String answer = null;
        try {
            result.get().grantAllSync(Grant.READ, "anonymous");
            answer = result.get().getId();
        } catch (BaasException e) {
            e.printStackTrace();
        }


        return answer;
    }

    boolean publishSuccessfull;
    boolean wentToPublishTools;
    String myUserName;
    boolean uploadingToonWasPublished;
    String continent;
    BasePaths basePaths;

}
