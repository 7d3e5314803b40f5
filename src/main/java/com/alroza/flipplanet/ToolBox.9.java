package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.ImageObject;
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
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler {

    BasePaths basePaths;
    FileDriverC picUploader;
    Context context;
    public Dicasso dicasso;
    boolean playingFromDialog;
    Activity myActivity;
    BillingProcessor bp;
    TinyDB tinydb;
    public VoiceFiltersAdapter voiceFiltersAdapter;
    ArrayList<String> dspIds;
    HashMap<String, DuckyDspObj> dspObjMap;
    float myBankTotal;
    User pubUser;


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

    public String getCurrentUserName() {
        String result = tinydb.getString("SignedInUser");
        if (result.isEmpty())
            result = null;
        return result;
    }

    public int screenWidth, screenHeight;

    private void getScreenDimensions() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenWidth = display.getWidth();  // deprecated
        screenHeight = display.getHeight();  // deprecated
    }

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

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

    public void stopRotatingBtn(final View btn){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                btn.clearAnimation();
            }
        });
    }

    Object purchasedObj;
    ImageButton clickedPurchaseBtn;
    boolean payingFromWallet;

    @Override
    public void onProductPurchased(String productId, PurchaseInfo details) {
        toast("The item will be available in your collection");
        processPurchasedObject(false, productId, details);

    }
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        clickedPurchaseBtn.setEnabled(true);
    }
}
