package com.alroza.soundwand;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasResult;
import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.GifBuilder;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.flipplanet.util.ToonBuilder;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;
import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ToonManager extends Activity implements BillingProcessor.IBillingHandler {

    ArrayList<String> toonList, toonCovers;
    public TinyDB tinydb;
    boolean previewPlaying;//video being played inside "share" button
    int screenHeight, progressDuration;//progress duration (after Toon  is built)
    boolean processingShareFile = false, shareGifBuilt, purchasedRemoveLogo, removeLogoClickedWhileBuilding;
    LinearLayout removeLogoView;
    public BillingProcessor bp;
    String sharingVideoPath,purchasedItem;
    GifDrawable gifDrawable;
    Context context;
    Activity activity;



    // -------------- Dialog to share the builded Toon/video --------------------\\
    public void showShareToonDialog(final Toon toon,boolean downledImages) {//maybe check (video...) before dialog shows

        final Dialog share_toon_dialog = new Dialog(this);
        share_toon_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        share_toon_dialog.setContentView(R.layout.share_toon_dialog);
        final VideoView videoView = (VideoView) share_toon_dialog.findViewById(R.id.previewVideo);
        final ImageView curtain = (ImageView) share_toon_dialog.findViewById(R.id.video_curtain);
        final FrameLayout play_Btn_holder = (FrameLayout) share_toon_dialog.findViewById(R.id.play_Btn_holder);
        final HoloCircularProgressBar progressBar = (HoloCircularProgressBar) share_toon_dialog.findViewById(R.id.build_Progress);
        final ImageView playBtn = (ImageView) share_toon_dialog.findViewById(R.id.playBtn);
        final RadioButton shareAsVideoToggle = (RadioButton) share_toon_dialog.findViewById(R.id.share_as_video_toggle);
        final RadioButton shareAsGifToggle = (RadioButton) share_toon_dialog.findViewById(R.id.share_as_gif_toggle);
        final TextView vidOptionTv = (TextView) share_toon_dialog.findViewById(R.id.video_option_tv);
        removeLogoView = (LinearLayout) share_toon_dialog.findViewById(R.id.removeLogoBtn);
        final GifImageView gifImageView = (GifImageView) share_toon_dialog.findViewById(R.id.gif_image_view);
        final ImageButton shareNowBtn = (ImageButton) share_toon_dialog.findViewById(R.id.share_nowBtn);
        ImageButton retakeBtn = (ImageButton) share_toon_dialog.findViewById(R.id.retakeBtn);
        ((View) retakeBtn.getParent()).setVisibility(View.INVISIBLE);
        final String toonCoverImage = toonCovers.get(toonList.indexOf(toon.id));

        //set curtain image (toon cover)
        curtain.setImageBitmap(tinydb.getImage(toonCoverImage));
        //disable play button (until video is created)
        playBtn.setEnabled(false);
        //shareGif built (will change while toggeling)
        shareGifBuilt = false;//re-initialize
        removeLogoClickedWhileBuilding = false;


        /*------------------ TOGGLING ------------------------------*/
        final String toonGifSavePath = getFullPath(".SoundWand/ExportMedia/ToonGif.gif");

        //create GifBuilder with current toon, and disable shareButton (later set listener after builder is instantiated )
        final GifBuilder gifBuilder = new GifBuilder(context, toon.frames.framePathList, toon.fps, toonGifSavePath);
        shareNowBtn.setEnabled(false);

        //create toonBuilder to build the first video
        final ToonBuilder toonBuilder = new ToonBuilder(context, toon);
        if(!downledImages) {
            toonBuilder.downsizeImages = false;
        }


        //play button listener (when enabled)
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo(videoView, sharingVideoPath, curtain, play_Btn_holder);
            }
        });


        //remove logo button listener
        removeLogoView.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onClick(View v) {

                if (processingShareFile) {
                    //sharing file being processed

                    removeLogoClickedWhileBuilding = true;
                    toast("please wait..");

                } else {//so sharing file is ready....

                    if (!purchasedRemoveLogo) {//prompt user for in-app purchase

                        purchasedItem = "remove_logo";
                        bp.purchase(activity, "remove_logo");

                    } else {//the code when purchased "Remove logo" is successful..:

                        //set vidBuilder to create with no logo
                        gifBuilder.buildWithLogo = false;

                        //now the sharing video will be without logo -and must be updated too-
                        sharingVideoPath = toonBuilder.toonO.readyToonPath;


                        if (shareAsGifToggle.isChecked()) {

                            if (gifDrawable != null) {
                                gifDrawable.stop();
                            }
                            //remove the button
                            YoYo.with(Techniques.SlideOutRight).duration(350).playOn(removeLogoView);
                            //show the progress bar
                            play_Btn_holder.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            playBtn.setEnabled(false);
                            shareNowBtn.setEnabled(false);
                            processingShareFile = true;
                            setOutPutGifDimensions(gifBuilder, sharingVideoPath);
                            progressBar.setProgress(0);

                            gifBuilder.buildGifFromFrames();

                        } else {//play video.. and when it's done (and nothing change while the vid is being played) set $gifBuildWithLogo new value


                            //remove the button
                            YoYo.with(Techniques.SlideOutRight).duration(350).playOn(removeLogoView);
                            //now play the video without uploading it
                            playVideo(videoView, sharingVideoPath, curtain, play_Btn_holder);
                            //now this value will change because shared media(gif in this case) will be without logo, and need to be processed again
                            shareGifBuilt = false;//used when toonToggled.. to true

                        }


                    }

                }

            }
        });

        //--------toonToggle listeners
        shareAsVideoToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (processingShareFile) {
                    buttonView.setChecked(!isChecked);
                    toast("please wait..");
                } else {
                    if (isChecked) {
                        shareAsGifToggle.setChecked(false);
                        play_Btn_holder.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.VISIBLE);
                        curtain.setVisibility(View.VISIBLE);
                        gifImageView.setVisibility(View.GONE);
                        if (gifDrawable != null) {
                            gifDrawable.stop();
                        }
                    } else {
                        shareAsGifToggle.setChecked(true);
                    }
                }
            }
        });

        shareAsGifToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (processingShareFile) {//the user wants to toggle but now is processing the file
                    buttonView.setChecked(!isChecked);
                    toast("please wait..");
                } else {


                    if (isChecked) {
                        shareAsVideoToggle.setChecked(false);

                        /*
                        *thw way this machine works is, if gif is opened, it search for these variables:
                        * 1- share gifBuilt is true
                        * 2- if removeLogo clicked, and if it's clicked would the built gif have logo
                        */
                        boolean removeLogoClicked = (gifBuilder.buildWithLogo && !gifBuilder.gifWitoutLogoBuilt);
                        if (shareGifBuilt && !removeLogoClicked) {
                            play_Btn_holder.setVisibility(View.GONE);
                            videoView.setVisibility(View.GONE);
                            curtain.setVisibility(View.GONE);
                            gifImageView.setVisibility(View.VISIBLE);
                            gifDrawable.start();
                        } else {//gif still being processed or should be processed again (because logo removed)

                            //show the thing for the process
                            play_Btn_holder.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            playBtn.setEnabled(false);
                            shareNowBtn.setEnabled(false);
                            processingShareFile = true;
                            setOutPutGifDimensions(gifBuilder, sharingVideoPath);
                            progressBar.setProgress(0);
                            gifBuilder.buildGifFromFrames();//built with logo
                        }

                    } else {
                        shareAsVideoToggle.setChecked(true);
                    }
                }
            }
        });


        //----share now listener
        View.OnClickListener shareBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (processingShareFile) {
                    toast("please wait..");
                } else {

                    if (shareAsVideoToggle.isChecked()) {

                        shareVideo(sharingVideoPath,toon);

                    } else {
                        shareGif(toonGifSavePath,toon);
                    }
                }
            }
        };
        shareNowBtn.setOnClickListener(shareBtnListener);

        share_toon_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (gifDrawable != null) {
                    gifDrawable.recycle();
                }
                previewPlaying = false;
                purchasedRemoveLogo = false;

            }
        });


        //------show dialog
        share_toon_dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(share_toon_dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        int thirdOfScreenHeight = (int) (screenHeight / 3f);
        lp.height = thirdOfScreenHeight + (int) (thirdOfScreenHeight / 3f);
        share_toon_dialog.show();
        share_toon_dialog.getWindow().setAttributes(lp);


        //----- build first video (without logo) code goes below...
        processingShareFile = true;
        toonBuilder.buildToonVideo();
        rotateView(playBtn, true);//rotate works as (processing video build) sign
        playBtn.setEnabled(false);
        shareNowBtn.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        GifBuilder.GifBuildListener gifBuildListener = new GifBuilder.GifBuildListener() {
            @Override
            public void onProgressUpdated(final float progress) {
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {

                        updateProgressBar(progressBar, progress / 100f);

                        if (progress == 100) {
                            if (processingShareFile) {
                                processingShareFile = false;
                            }
                            //gif built
                            shareGifBuilt = true;

                            //now hide the progress views
                            play_Btn_holder.setVisibility(View.GONE);
                            videoView.setVisibility(View.GONE);
                            curtain.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            playBtn.setEnabled(true);
                            shareNowBtn.setEnabled(true);
                            //and show gif view
                            gifImageView.setVisibility(View.VISIBLE);
                            //set gif to gifImageView
                            try {
                                gifDrawable = new GifDrawable(toonGifSavePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            gifImageView.setImageDrawable(gifDrawable);
                            gifDrawable.start();

                            if (removeLogoClickedWhileBuilding) {
                                removeLogoClickedWhileBuilding = false;
                                removeLogoView.callOnClick();
                            }
                        }
                    }
                });
            }
        };
        gifBuilder.setOnGIFBuildListener(gifBuildListener);

        //--------toon video builder listener (1st built video should be without logo.. then added logo)
        // toonBuilder listner sets logo png etc (sequential build video 1, add logo...)
        toonBuilder.setToonVideoBuildListener(new ToonBuilder.ToonVideoBuildListener() {
            @Override
            public void onProgressUpdated(final float progress, final Toon builtToon) {
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        if (!toonBuilder.addingLogo) {//building video without logo...

                            updateProgressBar(progressBar, progress / 100f / 2f);

                            if (progress == 100) { //video 1 is built but he hasn't set logo etc..


                                //make toon have video1 path
                                updateAndSaveToon(builtToon);


                                //set videoPath1 readyToon1Path checker to gifBuildLogic
                                gifBuilder.videoPath = toonBuilder.toonO.readyToonPath;

                                //create toon video with logo
                                toonBuilder.addLogoToVideo(toonBuilder.toonO.readyToonPath);



                                progressDuration = (toon.maxAnimTime * 2) * 1000;
                                progressDuration = progressDuration + 3000;//duration for the 2nd progress (logo builder)
                                progressBar.setDefaultAnimationTime(progressDuration);
                                progressBar.updateProgressBarAnimate(progressBar, 1f);

                            }

                        } else {//video logo built.. remove processing sign and remove rotating sign
                            progressDuration = 700;
                            processingShareFile = false;
                            updateProgressBar(progressBar, 1f);
                            playBtn.setEnabled(true);
                            shareNowBtn.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            playBtn.setEnabled(true);
                            //set sharing path to readyWithLogo path
                            sharingVideoPath = toonBuilder.readyToonWithLogoPath;
                            shareNowBtn.setEnabled(true);
                            rotateView(playBtn, false);
                            //rotate playBtn to normal position.... and playVideo
                            playBtn.callOnClick();
                        }

                        if (removeLogoClickedWhileBuilding) {
                            removeLogoClickedWhileBuilding = false;
                            removeLogoView.callOnClick();//handle the remove logo click that came in while building
                        }
                    }
                });
            }
        });

    }


    public void setOutPutGifDimensions(GifBuilder builder, String videoPath) {

        MediaMetadataRetriever metaRetriver;
            metaRetriver = new MediaMetadataRetriever();
            metaRetriver.setDataSource(videoPath);
            int vidW = Integer.valueOf(metaRetriver.extractMetadata(metaRetriver.METADATA_KEY_VIDEO_WIDTH));
            int vidH = Integer.valueOf(metaRetriver.extractMetadata(metaRetriver.METADATA_KEY_VIDEO_HEIGHT));
            metaRetriver.release();

            int n = vidH;
            while (n > 140) {
                n -= 10;
            }
            int newVidW = (int) (n * vidW / (float) vidH);
            int newVidH = n;

            builder.preferedVidW = newVidW;
            builder.preferedVidH = newVidH;

            Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.toon_hive_logo);
            float curW = b.getWidth();
            float curH = b.getHeight();

            float preferedLogoWidth = (curW * newVidW) / vidW;
            float preferedLogoHeight = (curH * newVidH) / vidH;

            builder.preferedLogoWidth = (int) preferedLogoWidth;
            builder.preferedLogoHeight = (int) preferedLogoHeight;

            recycleBitmap(b);


    }

    public void uploadModInfoToParent(String parentId,JsonObject modInfoObject){
        //add modder to toonDoc data (modified toons array contains modified toonDocId, and modInfo including modder etc)
        BaasDocument parentToonDoc = BaasDocument.fetchSync("ToonDocs", parentId).value();
        String webActivityId = parentToonDoc.getString("webActivityDataId");
        BaasResult<BaasDocument> webActivityQueryResult = BaasDocument.fetchSync("ToonsWebActivityData",webActivityId);
        if(webActivityQueryResult.isSuccess()){
            BaasDocument webActivityDoc = webActivityQueryResult.value();
            //upload data to parent doc
            modInfoObject.put("ToonDocIdOfmodifiedToon", parentId);

            //update jsonArray directly (it might be null)
            JsonArray modArrayCph = webActivityDoc.getArray("ModMemoryLaneArray");
            JsonArray parentModArray = modArrayCph.add(modInfoObject);
            webActivityDoc.put("ModMemoryLaneArray", parentModArray);

            //upload or discard when not connected?? discard may be for the best...
            webActivityDoc.saveSync();
        }

    }

    public JsonArray getInitialModersArray(){
        String userName = getCurrentUserName();
        JsonObject obj = new JsonObject().put("ModderName", userName);
        obj.put("modDate", getformatedTime());
        obj.put("modShortDescription","Initial publish");
        //custom mod info
        obj.put("modLongDescription","This is the first publish of this Toon");

        return new JsonArray().add(obj);
    }

}
