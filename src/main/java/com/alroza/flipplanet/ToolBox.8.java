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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.learnstation.util.FileDriverC;
import com.alroza.learnstation.util.User;
import com.alroza.soundwand.R;
import com.alroza.soundwand.util.Tools;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.UploadTask;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler{

    Context context;
    Activity myActivity;

    TinyDB tinydb;

    HashMap<String, SoundClip> clipsMap;
    ArrayList<String> clipIds;
    public SoundClipsAdapter soundClipsAdapter;
    public Dicasso dicasso;

    public int screenHeight;

    BasePaths basePaths;

    FileDriverC picUploader;

    User pubUser;

    boolean playingFromDialog;
    BillingProcessor bp;

    Object purchasedObj;

    ImageButton clickedPurchaseBtn;

    float myBankTotal;

    boolean payingFromWallet;

    public void showPublishSoundClipDialog(final SoundClip clip){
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

        makeWIdgetMatchParentSC(layout);
        TextView nameTV = (TextView)myDialog.findViewById(R.id.sound_clip_name_textview);
        ImageView iconIV = (ImageView)myDialog.findViewById(R.id.sound_clip_icon);
        nameTV.setText(clip.name);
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

    public void showBuySoundClipDialog(final SoundClip clip){
        stopSound();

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

}
