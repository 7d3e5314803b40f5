package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.learnstation.util.FileDriverC;
import com.alroza.learnstation.util.User;
import com.alroza.soundwand.R;
import com.alroza.soundwand.util.Tools;
import com.etsy.android.grid.util.DynamicHeightImageView;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler {

    Context context;
    Activity myActivity;

    TinyDB tinydb;
    public Dicasso dicasso;
    public int screenHeight;
    BillingProcessor bp;
    public BackgroundsAdapter backgroundsAdapter;

    FileDriverC picUploader;
    BasePaths basePaths;
    boolean payingFromWallet;
    ImageButton clickedPurchaseBtn;
    float myBankTotal;
    Object purchasedObj;
    ArrayList<String> iObjecstsIds,bgObjecstsIds;
    HashMap<String,BackgroundObject> bgObjecstsMap;
    User pubUser;

       public void showBuyObjectDialog(final ImageObject io)
    {
        final Dialog publishDialog=new Dialog(this);
        publishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        publishDialog.setContentView(R.layout.dialog_purchas_image_object);
        publishDialog.setCanceledOnTouchOutside(false);
        final TextView view=(TextView)publishDialog.findViewById(R.id.object_name_tv);

        final TextView priceTV=(TextView)publishDialog.findViewById(R.id.object_price_tv);
        final ImageButton buyNowBtn=(ImageButton)publishDialog.findViewById(R.id.publish_now_btn);
        buyNowBtn.setEnabled(false);

        view.setText(io.name);
        if(io.origin.equals(io.STOCK))
            priceTV.setText("✓");
        else
            priceTV.setText("$"+io.price);
        final DynamicHeightImageView view2=(DynamicHeightImageView)publishDialog.findViewById(R.id.newlayerPreview);

       dicasso.setImageOntoDc2(io.imageFileID,view2);

        final String userName = getCurrentUserName();

        payingFromWallet = false;

        if(Tools.isUserSpecial(context))
        {
            basePaths.getNodePath(basePaths.Users)
                    .child(userName).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    User pubUser=dataSnapshot.getValue(User.class);

                    if(pubUser==null)
                    {
                        toast("Check your internet connection and try again");
                        return;
                    }


                    boolean ob=pubUser.myImageObjectsIDs.containsKey(io.ID) || io.origin.equals(ImageObject.STOCK) ;

                    if(ob)
                    {
                        priceTV.setText("✓");

                    }
                    else
                    {
                        if(myBankTotal>=io.price)
                        {
                            payingFromWallet=true;
                            priceTV.setText("$"+io.price);
                        }
                        else
                        {
                            priceTV.setText("$"+io.price);
                        }
                    }
                    buyNowBtn.setEnabled(true);
                    final boolean ownedFlag=ob;

                    buyNowBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {


                            io.origin=io.DOWNLOADED;

                            if(ownedFlag || io.creatorName.equals("creator"))
                            {
                                buyNowBtn.setEnabled(false);
                                startDownloadingObject(io);


                                return;
                            }

                            purchasedObj=io;

                            buyNowBtn.setEnabled(false);

                            clickedPurchaseBtn=buyNowBtn;


                            if(payingFromWallet)
                                processPurchasedObject(true,null,null);
                            else
                            {
                                if(io.price==1)
                                    bp.purchase(myActivity,"buy_object_1d");
                                else
                                if(io.price==2)
                                    bp.purchase(myActivity,"buy_object_2d");
                                else
                                if(io.price==3)
                                    bp.purchase(myActivity,"buy_object_3d");

                            }




                        }


                    });





                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });

        }
        else
        {
            boolean ob= iObjecstsIds.contains(io.ID) || io.origin.equals(ImageObject.STOCK);

            if(ob)
            {
                priceTV.setText("✓");

            }
            else
            {
                priceTV.setText("$"+io.price);

            }
            buyNowBtn.setEnabled(true);
            final boolean ownedFlag=ob;

            buyNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    io.origin=io.DOWNLOADED;

                    if(ownedFlag || io.creatorName.equals("creator"))
                    {
                        buyNowBtn.setEnabled(false);
                        startDownloadingObject(io);


                        return;
                    }

                    purchasedObj=io;

                    buyNowBtn.setEnabled(false);

                    clickedPurchaseBtn=buyNowBtn;


                    if(payingFromWallet)
                    processPurchasedObject(true,null,null);
                    else
                    {
                        if(io.price==1)
                            bp.purchase(myActivity,"buy_object_1d");
                        else
                            if(io.price==2)
                                bp.purchase(myActivity,"buy_object_2d");
                        else
                        if(io.price==3)
                            bp.purchase(myActivity,"buy_object_3d");

                    }




                }


            });
        }



        view2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showEnlargeDialog(io.imageFileID);
            }
        });



        WindowManager.LayoutParams lp= new WindowManager.LayoutParams();
        lp.copyFrom(publishDialog.getWindow().getAttributes());
        lp.width=WindowManager.LayoutParams.MATCH_PARENT;
        lp.height=((int)(screenHeight/2f));

        publishDialog.show();

        publishDialog.getWindow().setAttributes(lp);



    }

    public void showPublishBgDialog(BackgroundObject io)
    {
        final Dialog publishDialog=new Dialog(this);
        publishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        publishDialog.setContentView(R.layout.dialog_publish_image_obj);
        publishDialog.setCanceledOnTouchOutside(false);
        final EditText nameTb=(EditText)publishDialog.findViewById(R.id.object_name_tv);
        final TextView instructionTV=(TextView)publishDialog.findViewById(R.id.instruction_tv);

        final Button priceOne=(Button)publishDialog.findViewById(R.id.price_one_dollar);
        final Button priceTwo=(Button)publishDialog.findViewById(R.id.price_two_dollar);
        final Button priceThree=(Button)publishDialog.findViewById(R.id.price_three_dollar);
        final ImageButton publishNowBtn=(ImageButton)publishDialog.findViewById(R.id.publish_now_btn);
        final ProgressBar pBar=(ProgressBar) publishDialog.findViewById(R.id.upload_progress_bar);
        final FrameLayout layout=(FrameLayout)publishDialog.findViewById(R.id.insert_preview_holder);
        final DynamicHeightImageView view=(DynamicHeightImageView)publishDialog.findViewById(R.id.newlayerPreview);

        Bitmap bitmap=backgroundsAdapter.getBitmapFromMemCache(io.imagePath);

        if(bitmap==null)
        {
            bitmap=tinydb.getImage(io.imagePath);

            if(bitmap==null)
            {
                toast("Image no longer exists");
                publishDialog.dismiss();
                return;
            }
        }


        FrameLayout.LayoutParams l;

        if(bitmap.getWidth()>bitmap.getHeight())
            l=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        else
            l=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT);

        l.gravity= Gravity.CENTER;
        view.setLayoutParams(l);
        layout.setLayoutParams(l);

        view.setImageBitmap(bitmap);
        nameTb.setText(io.name);

        final String myUserName = getCurrentUserName();


        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showImagePreviewDialog(io.imagePath);
            }
        });



        priceOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                io.price=1;
                priceOne.setEnabled(false);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(true);

            }
        });

        priceTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                io.price=2;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(false);
                priceThree.setEnabled(true);

            }
        });

        priceThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                io.price=3;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(false);

            }
        });

        publishNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if(nameTb.getText().toString().trim().isEmpty())
                {
                    YoYo.with(Techniques.Bounce)
                            .duration(300)
                            .playOn(nameTb);

                    return;
                }

                if(io.price==0)
                {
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
                io.creatorName=myUserName;

                io.postTime= Calendar.getInstance();

                io.externalStorageDirectory= Tools.getExternalFolder(context).getPath();

                if(myUserName.equals("creator"))
                {
                    io.origin=BackgroundObject.STOCK;
                }


                UploadTask up = picUploader.uploadFile(io.imagePath,null);

                up.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        String name=up.getResult().getStorage().getName();
                        io.imageFileID=name;
                        io.published=true;

                        io.name=nameTb.getText().toString().trim();
                        basePaths.getNodePath(basePaths.Backgrounds,"Objects").child(io.ID).setValue(io);
                        basePaths.getNodePath(basePaths.Backgrounds,"All").child(io.ID).setValue(io.ID);
                        basePaths.getNodePath(basePaths.Users,myUserName,"myBackgroundsIDs").child(io.ID).setValue(io.ID);

                        bgObjecstsMap.put(io.ID,io);

                        tinydb.putObject(io.ID,io);
                        stopRotatingBtn(publishNowBtn);

                        hideKeyboard();
                        publishDialog.dismiss();

                        toast("Published!");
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
                    public void onFailure(Exception e) {

                        toast("Check your internet connection and try again");
                    }
                });


                up.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {

                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot
                                .getTotalByteCount();
                        System.out.println("Upload is " + progress + "% done");
                        int prog=(int)progress;
                        pBar.setProgress(prog);
                    }
                });
            }
        });


        publishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {


                if(pubUser!=null)
                    publishNextObjOnQue();

            }
        });

        WindowManager.LayoutParams lp= new WindowManager.LayoutParams();
        lp.copyFrom(publishDialog.getWindow().getAttributes());
        lp.width=WindowManager.LayoutParams.MATCH_PARENT;
        lp.height=((int)(screenHeight/2f));

        publishDialog.show();

        publishDialog.getWindow().setAttributes(lp);
    }


    public void showBuyBgObjectDialog(final BackgroundObject io)
    {
        final Dialog publishDialog=new Dialog(this);
        publishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        publishDialog.setContentView(R.layout.dialog_purchas_image_object);
        publishDialog.setCanceledOnTouchOutside(false);
        final TextView view=(TextView)publishDialog.findViewById(R.id.object_name_tv);

        final TextView priceTV=(TextView)publishDialog.findViewById(R.id.object_price_tv);
        final ImageButton buyNowBtn=(ImageButton)publishDialog.findViewById(R.id.publish_now_btn);

        FrameLayout picFrame=(FrameLayout)publishDialog.findViewById(R.id.insert_preview_holder);

        buyNowBtn.setEnabled(false);

        view.setText(io.name);

        if(io.origin.equals(io.STOCK))
            priceTV.setText("✓");
        else
            priceTV.setText("$"+io.price);

        final DynamicHeightImageView newLayerTv=(DynamicHeightImageView)publishDialog.findViewById(R.id.newlayerPreview);

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {


                Uri uri=dicasso.uriHashMap.get(io.imageFileID);

                if(uri==null)
                {
                    publishDialog.dismiss();
                    return;
                }


                final Bitmap bitmap;
                Bitmap bs=null;


                try {
                    bs=Picasso.with(context).load(uri).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }


                bitmap=bs;

                final FrameLayout.LayoutParams l;

                if(bitmap.getWidth()>bitmap.getHeight())
                    l=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                else
                    l=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT);


                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {


                        l.gravity= Gravity.CENTER;
                        newLayerTv.setLayoutParams(l);
                        picFrame.setLayoutParams(l);
                        dicasso.setImageOntoDc2(io.imageFileID,newLayerTv);

                    }
                });



            }
        });

        payingFromWallet = false;
        final String userName = getCurrentUserName();

        if(Tools.isUserSpecial(context))
        {
            basePaths.getNodePath(basePaths.Users)
                    .child(userName).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    User pubUser=dataSnapshot.getValue(User.class);

                    if(pubUser==null)
                    {
                        toast("Check your internet connection and try again");
                        return;
                    }



                    boolean ob=pubUser.myBackgroundsIDs.containsKey(io.ID) || io.origin.equals(BackgroundObject.STOCK);

                    if(ob)
                    {
                        priceTV.setText("✓");

                    }
                    else
                    {
                        if(myBankTotal>=io.price)
                        {
                            payingFromWallet=true;
                            priceTV.setText("$"+io.price);
                        }
                        else
                        {
                            priceTV.setText("$"+io.price);
                        }
                    }
                    buyNowBtn.setEnabled(true);
                    final boolean ownedFlag=ob;

                    buyNowBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {


                            io.origin=io.DOWNLOADED;

                            if(ownedFlag || io.creatorName.equals("creator"))
                            {
                                buyNowBtn.setEnabled(false);
                                startDownloadingObject(io);


                                return;
                            }




                            purchasedObj=io;

                            buyNowBtn.setEnabled(false);

                            clickedPurchaseBtn=buyNowBtn;


                            if(payingFromWallet)
                                processPurchasedObject(true,null,null);
                            else
                            {
                                if(io.price==1)
                                    bp.purchase(myActivity,"buy_object_1d");
                                else
                                if(io.price==2)
                                    bp.purchase(myActivity,"buy_object_2d");
                                else
                                if(io.price==3)
                                    bp.purchase(myActivity,"buy_object_3d");

                            }




                        }


                    });





                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });

        }
        else
        {
            boolean ob= bgObjecstsIds.contains(io.ID) || io.origin.equals(BackgroundObject.STOCK);

            if(ob)
            {
                priceTV.setText("✓");

            }
            else
            {



                if(myBankTotal>=io.price)
                {
                    payingFromWallet=true;
                    priceTV.setText("$"+io.price);
                }
                else
                {
                    priceTV.setText("$"+io.price);
                }


            }
            buyNowBtn.setEnabled(true);
            final boolean ownedFlag=ob;

            buyNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    io.origin=io.DOWNLOADED;

                    if(ownedFlag || io.creatorName.equals("creator"))
                    {
                        buyNowBtn.setEnabled(false);
                        startDownloadingObject(io);


                        return;
                    }



                    purchasedObj=io;

                    buyNowBtn.setEnabled(false);

                    clickedPurchaseBtn=buyNowBtn;


                    if(payingFromWallet)
                        processPurchasedObject(true,null,null);
                    else
                    {
                        if(io.price==1)
                            bp.purchase(myActivity,"buy_object_1d");
                        else
                        if(io.price==2)
                            bp.purchase(myActivity,"buy_object_2d");
                        else
                        if(io.price==3)
                            bp.purchase(myActivity,"buy_object_3d");

                    }




                }


            });
        }



        newLayerTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showEnlargeDialog(io.imageFileID);
            }
        });



        WindowManager.LayoutParams lp= new WindowManager.LayoutParams();
        lp.copyFrom(publishDialog.getWindow().getAttributes());
        lp.width=WindowManager.LayoutParams.MATCH_PARENT;
        lp.height=((int)(screenHeight/2f));

        publishDialog.show();

        publishDialog.getWindow().setAttributes(lp);



    }

}
