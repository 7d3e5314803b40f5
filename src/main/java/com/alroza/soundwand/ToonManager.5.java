package com.alroza.soundwand;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.flipplanet.util.ToonBuilder;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.FileDriverC;
import com.alroza.learnstation.util.ObjectGetter;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.Subjects;
import com.alroza.learnstation.util.User;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;
import java.util.ArrayList;
import java.util.HashMap;

public class ToonManager extends Activity implements
        BillingProcessor.IBillingHandler {
    Context context;
    BasePaths basePaths;

    ShimmerFrameLayout shimmerView;
    int screenHeight, retryAction;
    public TinyDB tinydb;

    HashMap<String, String> canceledUploads;

    Dialog pDialog;
    ImageButton readyToUploadBtn;
    HoloCircularProgressBar builderPbar, uploadProBar;
    EditText descriptionTB, titleTB;
    Button signUpBtn;
    CheckBox updateParentCheckBox;
    Toon skyToon;
    String myUserName, idOfNewUploadingToon, continent;

    ProjectIds uploadingProjectIDs;
    String zipLocation;
    boolean publishSuccessfull, readyToUplaoadZip, uploadingToonWasPublished,
            aToonUploading, uploading;

    public void showPublishToonDialog(final Toon skyToon) {
        if (aToonUploading) {
            toast("please wait for the current upload to complete..");
            return;
        }
        aToonUploading = true;
        pDialog = new Dialog(this);
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setContentView(R.layout.publish_toon_dialog);
        final TextView percentTV = (TextView) pDialog
                .findViewById(R.id.progress_1_Tv);
        descriptionTB = (EditText) pDialog
                .findViewById(R.id.toon_description_entry);
        titleTB = (EditText) pDialog.findViewById(R.id.toon_title_entry);
        signUpBtn = (Button) pDialog.findViewById(R.id.show_sign_up_dialog);
        readyToUploadBtn = (ImageButton) pDialog
                .findViewById(R.id.readyToUploadBtn);
        LinearLayout mainPillarPanel = (LinearLayout) pDialog
                .findViewById(R.id.should_update_parent_section);
        updateParentCheckBox = (CheckBox) pDialog
                .findViewById(R.id.should_update_parent_checkbox);

        final Button continueUploadBtn = (Button) pDialog
                .findViewById(R.id.continueUploadBtn);
        builderPbar = (HoloCircularProgressBar) pDialog
                .findViewById(R.id.circle_progress1);
        uploadProBar = (HoloCircularProgressBar) pDialog
                .findViewById(R.id.circle_progress2);

        shimmerView = (ShimmerFrameLayout) pDialog
                .findViewById(R.id.shimmer_view_container);

        this.skyToon = skyToon;
        uploadingToonWasPublished = this.skyToon.published;

        if ((this.skyToon.isMod && this.skyToon.versionNumber == 0)) {
            mainPillarPanel.setVisibility(View.VISIBLE);
            updateParentCheckBox.setChecked(true);
        } else {
            updateParentCheckBox.setChecked(false);
            mainPillarPanel.setVisibility(View.INVISIBLE);
        }

        if (!(skyToon.versionNumber > 0 || skyToon.isMod)) {
            descriptionTB.setText(this.skyToon.description);
            titleTB.setText(this.skyToon.title);
        } else {
            titleTB.setHint("Main change");
            descriptionTB.setHint("Detailed summary of changes");
        }

        TextWatcher textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // only a first, non-mod version keeps the typed title and description
                if (ToonManager.this.skyToon.versionNumber == 0 && !ToonManager.this.skyToon.isMod) {
                    ToonManager.this.skyToon.title = titleTB.getText().toString().trim();
                    ToonManager.this.skyToon.description = descriptionTB.getText().toString()
                            .trim();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        };

        titleTB.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    descriptionTB.requestFocus();
                    hideKeyboard();

                    return true;
                }

                return false;
            }
        });

        descriptionTB.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    descriptionTB.clearFocus();

                    hideKeyboard();

                    return true;
                }

                return false;
            }
        });

        titleTB.addTextChangedListener(textWatcher);
        descriptionTB.addTextChangedListener(textWatcher);

        final ToonBuilder builder = new ToonBuilder(context, skyToon);

        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (retryAction) {
                    case 500:
                        // show sign in dialog
                        showSignInDialog(true);
                        break;

                    case 600:
                        // retry zip upload
                        uploadToonZip(zipLocation);
                        break;
                }

            }
        });

        continueUploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInternetAvailable()) {
                    continueUploadBtn.setVisibility(View.GONE);
                    if (isUserLoggedIn()) {
                        uploadToon();
                    } else {
                        showSignInDialog(true);
                    }
                } else {
                    toast("no internet connection detected");
                    toast("pls check your internet connection");
                    continueUploadBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        readyToUploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkAndnotifyUserOfEmptyFields(false)) {
                    if (!isUserLoggedIn()) {
                        showSignInDialog(true);

                        return;
                    }
                    if (tinydb.getString("continent").isEmpty()) {
                        showPickContinentDialog();

                        return;
                    }
                    readyToUploadBtn.setEnabled(false);
                    descriptionTB.setEnabled(false);
                    updateParentCheckBox.setEnabled(false);
                    ((View) updateParentCheckBox.getParent().getParent()
                            .getParent()).setVisibility(View.INVISIBLE);
                    titleTB.setEnabled(false);

                    if (readyToUplaoadZip) {

                        uploadToonZip(zipLocation);

                    }

                    startPublishingObjectsUsed();

                }
            }
        });

        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (aToonUploading) {
                    canceledUploads.put(ToonManager.this.skyToon.id, ToonManager.this.skyToon.id);
                    ToonManager.this.skyToon.creatorUserName = "";
                    ToonManager.this.skyToon.published = false;
                    ToonManager.this.skyToon.editMade = false;
                    saveToonObject(true, ToonManager.this.skyToon);
                }
                if (!uploading) {
                    aToonUploading = false;
                    uploading = false;
                }
            }
        });

        pDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.copyFrom(pDialog.getWindow().getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        lp.height = (int) (screenHeight / 3f);
        lp.height = lp.height
                + (int) (((float) (lp.height) / 2.25f));

        pDialog.show();
        pDialog.getWindow().setAttributes(lp);

        if (builder.isToonVideoBuilt()) {
            updateProgressBar(builderPbar, 1f);
            percentTV.setText("100%");

            if (isUserLoggedIn()) {
                uploadToon();
            } else {
                showSignInDialog(true);
            }
        } else {
            builder.buildToonVideo();
            builder.setToonVideoBuildListener(new ToonBuilder.ToonVideoBuildListener() {
                public void onProgressUpdated(final float currentProgress,
                                              final Toon builtToon) {
                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                            ToonManager.this.skyToon = builtToon;
                            updateProgressBar(builderPbar,
                                    currentProgress / 100f);
                            percentTV.setText("" + (int) currentProgress);
                            if (currentProgress == 100f) {
                                percentTV.setText("100%");
                                updateAndSaveToon(builtToon);
                                if (isInternetAvailable()) {
                                    if (isUserLoggedIn()) {
                                        uploadToon();
                                    } else {
                                        showSignInDialog(true);
                                    }
                                } else {
                                    toast("no internet connection detected");
                                    toast("pls check your internet connection");
                                    continueUploadBtn
                                            .setVisibility(View.VISIBLE);
                                }

                            }
                        }
                    });

                }
            });
        }

    }

    public void writeToonProjectDataToFile(Toon skyToon) {
        Gson gson = new Gson();
        String skyToonJsonString = gson.toJson(skyToon);

        writeStringAsFile(
                skyToonJsonString,
                getFullPath(".SoundWand/Toons/Toon" + skyToon.id
                        + "/ToonObjectJsonString.txt"));
    }

    public void uploadCoverThenZip() {
        myUserName = getCurrentUserName();
        uploading = true;
        skyToon.coverPath = getToonCover(skyToon);
        final String coverPath = skyToon.coverPath;

        final UploadTask ut = new FileDriverC(myUserName).uploadFile(coverPath,
                null);

        updateProgressBar(uploadProBar, .05f);

        ut
                .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot snapshot) {

                        float progress = snapshot.getBytesTransferred()
                                / (float) snapshot.getTotalByteCount();

                        uploading = true;
                        if (progress > 0.05) {
                            updateProgressBar(uploadProBar, progress);
                        }
                    }
                });
        ut.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(Task<UploadTask.TaskSnapshot> task) {

                uploadingProjectIDs.coverImageID = ut.getResult()
                        .getStorage().getName();
                uploadZipThenVideoFile();

            }
        });
        ut.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                toast("Toon cover Upload failed. Check your internet connection and retry");
                uploading = false;
                publishSuccessfull = false;
            }
        });

    }

    public void uploadZipThenVideoFile() {
        uploading = true;
        final String zipLocation;
        readyToUplaoadZip = false;
        zipLocation = this.zipLocation;

        final UploadTask ut = new FileDriverC(myUserName).uploadFile(
                zipLocation, null);

        updateProgressBar(uploadProBar, .05f);

        ut
                .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot snapshot) {

                        float progress = snapshot.getBytesTransferred()
                                / (float) snapshot.getTotalByteCount();

                        uploading = true;
                        if (progress > 0.05) {
                            updateProgressBar(uploadProBar, progress);
                        }
                    }
                });
        ut.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(Task<UploadTask.TaskSnapshot> task) {

                uploadingProjectIDs.projectZipID = ut.getResult()
                        .getStorage().getName();

                uploadVideoThenDetails();

            }
        });
        ut.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                toast("Toon video Upload failed. Check your internet connection and retry");
                uploading = false;
                publishSuccessfull = false;
            }
        });
    }

    public void uploadVideoThenDetails() {
        uploading = true;
        String readyToonPath = skyToon.readyToonPath;

        final UploadTask ut = new FileDriverC(myUserName).uploadFile(
                readyToonPath, null);

        updateProgressBar(uploadProBar, 5f);

        ut
                .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot snapshot) {

                        float progress = snapshot.getBytesTransferred()
                                / (float) snapshot.getTotalByteCount();
                        uploading = true;
                        if (progress > 0.05) {
                            updateProgressBar(uploadProBar, progress);
                        }
                    }
                });
        ut.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(Task<UploadTask.TaskSnapshot> task) {

                AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                    @Override
                    public void doOnBackground() {

                        uploadingProjectIDs.vidID = ut.getResult()
                                .getStorage().getName();
                        createToonObjectInCloud();

                    }
                });

            }
        });
        ut.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception ex) {
                toast("Toon video Upload failed. Check your internet connection and retry");
                uploading = false;
                publishSuccessfull = false;
            }
        });
    }

    public void createToonObjectInCloud() {

        User currentUserObj = (User) new ObjectGetter(
                basePaths.getNodePath(basePaths.Users)).getFireBaseObj(
                myUserName, User.class);

        if (continent == null && currentUserObj != null) {
            continent = currentUserObj.continent;
        }

        skyToon.versionNumber++;

        User currentUser = null;
        Question skyQuestion = new Question();

        if (skyToon.versionNumber == 1) {
            boolean isAuthorMod = false;
            if (skyToon.isMod) {
                isAuthorMod = updateParentCheckBox.isChecked();
            }

            skyQuestion.qPics.add(new Question.QuestionPic());

            currentUser = currentUserObj;
            if (currentUser == null) {
                toast("Check your internet connection and try again");
                uploading = false;

                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        updateProgressBar(uploadProBar, 0f);
                    }
                });

                return;
            }
            skyQuestion.creatorName = getCurrentUserName();

            skyQuestion.index = currentUser.toonTotalCount++;

            skyQuestion.ID = skyQuestion.creatorName + "-question-"
                    + skyQuestion.index;

            currentUser.askedQuestionsIDs.add(0, skyQuestion.ID);

            Firebase currentUserNode = basePaths.getNodePath(
                    basePaths.Users, myUserName);

            currentUserNode.child("askedQuestionsIDs").setValue(
                    currentUser.askedQuestionsIDs);

            currentUserNode.child("toonTotalCount").setValue(
                    currentUser.toonTotalCount);
            tinydb.putInt("publishedToonsCount", currentUser.toonTotalCount);

            idOfNewUploadingToon = skyQuestion.ID;

            skyQuestion.qPics.get(0).picOnDriveID = uploadingProjectIDs.coverImageID;
            skyQuestion.questionText = titleTB.getText().toString().trim();

            if (!skyToon.isMod) {
                skyQuestion.title = titleTB.getText().toString().trim();
                skyQuestion.description = descriptionTB.getText().toString()
                        .trim();
                skyToon.title = skyQuestion.title;
                skyToon.description = skyQuestion.description;
            } else {
                skyQuestion.title = skyToon.title;
                skyQuestion.description = skyToon.description;
            }

            skyQuestion.subject = tinydb.getString("continent");

            String uploadingQuestionID = skyQuestion.ID;
            skyQuestion.videoFileID = uploadingProjectIDs.vidID;
            skyQuestion.sourceFileID = uploadingProjectIDs.projectZipID;
            skyQuestion.coverImageID = uploadingProjectIDs.coverImageID;
            skyQuestion.sourceFileSize = getFileSize(zipLocation);
            skyQuestion.isMod = skyToon.isMod;
            skyQuestion.localToonID = skyToon.id;
            skyQuestion.hapticInts = skyToon.haptics.hapticInts;
            skyQuestion.fps = skyToon.fps;
            skyQuestion.frameCount = skyToon.frames.foregroundpathList.size();
            skyQuestion.imageObjects = skyToon.imageObjects;
            skyQuestion.backgroundObjects = skyToon.backgroundObjects;
            skyQuestion.soundCLips = skyToon.soundCLips;
            skyQuestion.voiceFilters = skyToon.voiceFilters;

            basePaths
                    .getNodePath(basePaths.Questions, "QuestionObjects")
                    .child(skyQuestion.ID).setValue(skyQuestion);

            // index the new toon under all subjects and under its own subject
            basePaths.getNodePath(basePaths.Questions, Subjects.All)
                    .child(skyQuestion.ID).setValue(skyQuestion.ID);

            basePaths.getNodePath(basePaths.Questions, skyQuestion.subject)
                    .child(skyQuestion.ID).setValue(skyQuestion.ID);

            skyToon.toonDocID = skyQuestion.ID;

        } else {
            String QuestionObjectid = skyToon.toonDocID;

            Firebase questionObj = basePaths.getNodePath(basePaths.Questions,
                    "QuestionObjects").child(QuestionObjectid);

            questionObj.child("videoFileID").setValue(
                    uploadingProjectIDs.vidID);

            questionObj.child("sourceFileID").setValue(
                    uploadingProjectIDs.projectZipID);

            questionObj.child("sourceFileSize").setValue(
                    getFileSize(zipLocation));

            questionObj.child("coverImageID").setValue(
                    uploadingProjectIDs.coverImageID);
            questionObj.child("versionNumber").setValue(skyToon.versionNumber);
            questionObj.child("hapticInts").setValue(skyToon.haptics.hapticInts);
            questionObj.child("fps").setValue(skyToon.fps);
            questionObj.child("frameCount").setValue(
                    skyToon.frames.foregroundpathList.size());
            questionObj.child("localToonID").setValue(skyToon.id);
            questionObj.child("imageObjects").setValue(skyToon.imageObjects);
            questionObj.child("backgroundObjects").setValue(
                    skyToon.backgroundObjects);
            questionObj.child("soundCLips").setValue(skyToon.soundCLips);
            questionObj.child("voiceFilters").setValue(skyToon.voiceFilters);

        }

        allocateNewToonData();

        allotToonToFollowers(skyToon.toonDocID);

    }

    public void allocateNewToonData() {
        publishSuccessfull = true;

        if (skyToon.versionNumber > 1 || skyToon.isMod) {
            uploadAndGetModDescriptionInfo((skyToon.parentsToonDocID.isEmpty() ? skyToon.toonDocID
                    : skyToon.parentsToonDocID.get(skyToon.parentsToonDocID
                    .size() - 1)));
        }

        if (publishSuccessfull) {
            skyToon.published = true;
            skyToon.editMade = false;
            saveToonObject(false, skyToon);

            aToonUploading = false;

            dismissDialogWithAnimation(pDialog, true, skyToon.toonDocID);
            notifyDatasetChangedOnUI();

        } else {
            skyToon.published = false;
            skyToon.editMade = true;
            saveToonObject(false, skyToon);
        }
        aToonUploading = false;

        tinydb.deleteImage(zipLocation);

    }

    public void allotToonToFollowers(final String toonID) {

        Firebase currentUserNode = basePaths
                .getNodePath(basePaths.Users, myUserName);

        currentUserNode.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // push the new toon into every follower's personal stream
                User currentUser = dataSnapshot
                        .getValue(User.class);
                if (currentUser == null) {
                    return;
                }

                ArrayList<String> usernamesList = new ArrayList<>(
                        currentUser.peopleFollowingMe.keySet());

                for (String username : usernamesList
                        ) {
                    basePaths.getNodePath(basePaths.Users, username, "personalStream").child(toonID).setValue(myUserName);

                }

            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });

    }

}
