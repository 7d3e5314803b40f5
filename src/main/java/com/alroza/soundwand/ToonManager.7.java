package com.alroza.soundwand;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasException;
import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;
import com.alroza.flipplanet.ToolBox;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.HiveUser;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.soundwand.util.K4LVideoTrimmer2;
import com.alroza.soundwand.util.Tools;
import com.google.gson.Gson;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;
import net.sourceforge.sox.SoxController;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.MediaDesc;
import org.ffmpeg.android.ShellUtils;

// This file shows part 7 of 9 of the ToonManager class. This part covers the progress
// and trimming dialogs, video duration and processing, FFmpeg and Sox callbacks,
// and user and document helpers.
// Members used here, declared in other parts:
//   public File setupCustomFile(String s)
//   public void calculateAndUpdateProgressBar(HoloCircularProgressBar bar, Toon toon)
//   public void rotateBtn(ImageButton btn)
//   public BaasUser getCurrentUser()
//   public String setupAudioFolder(String s, String s1)
//   public void requestRecordAudioPermision(View actionBtn)
//   public void processAndOpenAudioEditor(Toon toon, boolean z)
//   public String getRandomSring(int i)
//   public static String getRealPathFromURI(Activity activity, Uri uri)
//   public void recycleBitmap(Bitmap bitmap)
//   public String getCurrentUserName()
//   public void toast(String theText)
//   private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
public class ToonManager extends Activity implements BillingProcessor.IBillingHandler   {

    int screenHeight;

    Activity activity;

    public TinyDB tinydb;


    Context context;


    Toon skyToon;


    //Billing
    public BillingProcessor bp;

    String purchasedItem;

    Button clickedPremiumButton;



    //Authentication

    HiveUser userPublic;



    public void showProgressDetailDialog(Toon toon)
    {
        final Dialog progressDialog = new Dialog(ToonManager.this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //place this line before  layout inflation

        progressDialog.setContentView(R.layout.dialog_progress_info);


        TextView remaining_frames_tv;
        TextView reached_seven_seconds_tv;
        TextView completed_status_tv;

        TextView progresss_explanation_tv;

        remaining_frames_tv =  (TextView) progressDialog.findViewById(R.id.remaining_frames_tv);
        reached_seven_seconds_tv = (TextView) progressDialog.findViewById(R.id.reached_seven_seconds_status_tv);
        completed_status_tv = (TextView) progressDialog.findViewById(R.id.completed_status_tv);

        progresss_explanation_tv = (TextView) progressDialog.findViewById(R.id.progresss_explanation_tv);




        //update progress bar
        HoloCircularProgressBar holoCircularProgressBar = (HoloCircularProgressBar) progressDialog.findViewById(R.id.holoCircularProgressBar);
        calculateAndUpdateProgressBar(holoCircularProgressBar,toon);


        //update progress text
        int fps = toon.fps;
        int maxAnimationFrameLenth = toon.maxAnimTime * fps;
        int totalFrames = toon.frames.foregroundpathList.size();
        int remainingFrames =maxAnimationFrameLenth -totalFrames;
        remaining_frames_tv.setText("\u25FBRemaining frames: " + remainingFrames + " ");


        //update ( Reached 7 seconds ) info

        if(toon.animationReachedSixAndHalfSecs())
        {reached_seven_seconds_tv.setText("Reached 7 seconds: Yes");
            completed_status_tv.setText("Complete: Yes");
        }
        else
        {reached_seven_seconds_tv.setText("Reached 7 seconds: No");
            completed_status_tv.setText("Complete: No");
        }


        //update progress explanation text


        String completeExplanation;
        String explanationPart1 = getAnimationLog(toon);
        String explanationPart2 ="";

        boolean isPlural = remainingFrames != 1;


        if (remainingFrames>0)
        {
            if(isPlural) explanationPart2 = "<br> Draw " + remainingFrames + " more frames to complete the animation.";
            else  explanationPart2 = "<br> Draw " + remainingFrames + " more frame to complete the animation.";


            completeExplanation = explanationPart1.replace("\n","<br>")+ "<b>"+explanationPart2+"</b> ";

            progresss_explanation_tv.setText(Html.fromHtml(completeExplanation));
        }
        else
        {
            progresss_explanation_tv.setText("\n You can now add Audio \uD83C\uDF99\uD83C\uDFA4 and haptics \uD83D\uDCF3");
        }



        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(progressDialog.getWindow().getAttributes());
        lp.height = (int) (screenHeight / 2.2f);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;


        progressDialog.show();
        progressDialog.getWindow().setAttributes(lp);


    }

    public String getAnimationLog(Toon toon)
    {
        int fps = toon.fps;
        int maxAnimationFrameLenth = toon.maxAnimTime * fps;
        int totalFrames = toon.frames.foregroundpathList.size();
        int remainingFrames =maxAnimationFrameLenth -totalFrames;


        int framesInSeconds =(int) (totalFrames/(float)fps);
        int secondsRemaining =toon.maxAnimTime - framesInSeconds;
        boolean isPluralSecond = secondsRemaining > 1;
        String secondsPlural = (isPluralSecond) ? " seconds " : " second " ;


        String userLogMessage = "@" + fps + " Frames per second" +",\n\n" + framesInSeconds+ " seconds animated"+  "  :  " + secondsRemaining +secondsPlural +"("+(remainingFrames) +" Frames)"+ " remaining"  ;

        return userLogMessage;
    }

    public void showRemainingFramesInfo(Toon toon)
    {

        int remaining = getRemainingFramesCount(toon);


        if(remaining==1) toast("Draw " +remaining +" more frame");
        else toast("Draw " +remaining +" more frames");
    }

    public int getRemainingFramesCount(Toon toon)
    {
        int fps = toon.fps;
        int maxAnimationFrameLenth = toon.maxAnimTime * fps;
        int totalFrames = toon.frames.foregroundpathList.size();
        int remainingFrames =maxAnimationFrameLenth -totalFrames;

        return remainingFrames;
    }

    public int getFileSize(String videoPath)
    {
        File file = new File(videoPath);
        long length = file.length();
        int fileSize = (int) (length/1024/1024);
        return fileSize;
    }

    public void deleteOldSkyToonResources(BaasDocument baasDocument)
    {


        String fileDocId = baasDocument.getString("videoId");
        BaasFile file = null;
        try {
            file = BaasFile.fetchSync(fileDocId).get();
            file.deleteSync();
        } catch (BaasException e) {
            e.printStackTrace();
        }

    }

    public String createNewWebActivityDoc()
    {

        BaasDocument webActivityDoc = BaasDocument.create("ToonsWebActivityData");


        JsonObject liveRatings = new JsonObject()
                .put("average",  0.0)
                .put("ratingsCount",  (double) 0)
                .put("ratingsSum",  0.0);  //start  with 0


        webActivityDoc.put("Ratings", liveRatings);



        //set empty comments array
        JsonArray start = new JsonArray();

        webActivityDoc.put("Comments", start);

        webActivityDoc.put("ViewCount", 0L); //no views yet

        webActivityDoc.put("isMod", skyToon.isMod);




        webActivityDoc.put("ToonsParentsIds", getParentsDocIdsArray());

        webActivityDoc.put("Title", ToonManager.this.skyToon.title);

        webActivityDoc.put("Description", ToonManager.this.skyToon.description);



        BaasResult<BaasDocument> result = webActivityDoc.saveSync();
        String webActivityDataId = null;
        try {
            webActivityDataId =   result.get().getId();

            result.get().grantAllSync(Grant.ALL, "anonymous");
        } catch (BaasException e) {
            e.printStackTrace();
        }
        return webActivityDataId;
    }


    public JsonArray getParentsDocIdsArray()
    {


        JsonArray parentDocIds = new JsonArray();


        for(String parentDocId: skyToon.parentsToonDocID)
            parentDocIds.add(parentDocId);

        return parentDocIds;

    }


    public void processAnyVideoIntent() {

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null)
        {
            if (type.startsWith("video/"))
            {

                Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                String videoPath = getRealPathFromURI(this, videoUri);

                showTrimVidDialog(videoPath);

            }

        }
    }


    boolean trimProcessed;
    boolean processingVideo;
    int currentOutputCount;
    int maxOutPutCount;
    boolean recordAudioPermisionGranted;
    int selectedDuration;

    int videoDuration;



    public void showTrimVidDialog(String videoPath)
    {



        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //place this line before  layout inflation
        dialog.setContentView(R.layout.dialog_trim_vid);

        final K4LVideoTrimmer2 videoTrimmer2 =  (K4LVideoTrimmer2) dialog.findViewById(R.id.timeLine);



        View buttonSave =videoTrimmer2.viewButtonSave;

        View laySave = (View) buttonSave.getParent();

        laySave.setVisibility(View.GONE); //hide save layout. we will use a button outside the K4LVideoTrimmer2



        if (videoTrimmer2 != null) {


            videoTrimmer2.setVideoURI(Uri.parse(videoPath));

            videoTrimmer2.setDestinationPath(Tools.getExternalFolder(context)+"/.SoundWand/Temp/");

            videoTrimmer2.setMaxDuration(7);


        }


        selectedDuration = 7;




        final ImageButton nextBtn = (ImageButton) dialog.findViewById(R.id.next_btn);

        final Button btn7 = (Button) dialog.findViewById(R.id.dur_7_sec);
        final Button btn10 = (Button) dialog.findViewById(R.id.dur_10_sec);
        final Button btn15 = (Button) dialog.findViewById(R.id.dur_15_sec);
        final Button btn30 = (Button) dialog.findViewById(R.id.dur_30_sec);

        final Button btnAll = (Button) dialog.findViewById(R.id.dur_whole_video);




        processingVideo =false;
        final String vidPath = videoPath;

        final int originalVidDuration = getVideoDurationInSeconds(videoPath);


        videoTrimmer2.setOnTrimVideoListener(new OnTrimVideoListener() {
            @Override
            public void getResult(final Uri uri)
            {
                trimProcessed = true;



               String outputVidPath = uri.getPath();
               File ouputVidFile = new File(outputVidPath);



               if(ouputVidFile.exists())
               {
                   selectedDuration = getVideoDurationInSeconds(outputVidPath);
                   processVideoThenOpenAudioEditor(outputVidPath,selectedDuration,dialog);
                   deleteIfDuplicate(vidPath);
               }
               else {
                   //no trimmed output: copy the source video to the output path
                   AudioEditor.copyAndPasteFile(vidPath,outputVidPath);
                   selectedDuration = getVideoDurationInSeconds(outputVidPath);
                   processVideoThenOpenAudioEditor(outputVidPath,selectedDuration,dialog);
                   deleteIfDuplicate(vidPath);
               }

            }


            @Override
            public void cancelAction() {
                toast("canceled");
            }
        });



        btn7.setEnabled(false);
        btn10.setEnabled(true);
        btn15.setEnabled(true);
        btn30.setEnabled(true);
        btnAll.setEnabled(true);



        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(processingVideo)
                {
                    toast("processing video..");
                    return;
                }


                if(!recordAudioPermisionGranted)
                {requestRecordAudioPermision(nextBtn) ;
                    return;}


                rotateBtn(nextBtn);


                videoDuration = getVideoDurationInSeconds(vidPath);


                processingVideo =true;

                rotateBtn(nextBtn);


                //trigger the hidden save button of the trimmer
                videoTrimmer2.viewButtonSave.callOnClick();

            }
        });




        btn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                 if(processingVideo)
                 {
                     return;

                 }  //cannot change duration while processing video is ongoing



                btn7.setEnabled(false);
                btn10.setEnabled(true);
                btn15.setEnabled(true);
                btn30.setEnabled(true);

                btnAll.setEnabled(true);

                videoTrimmer2.setMaxDuration(7);


                videoTrimmer2.setVideoURI( Uri.parse(vidPath));

                videoTrimmer2.setDestinationPath(Tools.getExternalFolder(context) +"/.SoundWand/Temp/");

                selectedDuration =7;

            }
        });


        btn10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(processingVideo)
                {
                    return;

                }  //cannot change duration while processing video is ongoing



                if(!(Boolean)tinydb.getBoolean("ten_sec_duration_activated"))//if(user is not premium)
                {
                    clickedPremiumButton = btn10;

                    purchasedItem = "ten_sec_duration_activated";

                    bp.purchase(activity, "ten_sec_duration_activated");
                    return;
                }


                btn7.setEnabled(true);
                btn10.setEnabled(false);
                btn15.setEnabled(true);
                btn30.setEnabled(true);

                btnAll.setEnabled(true);
                videoTrimmer2.setMaxDuration(10);

                videoTrimmer2.setVideoURI( Uri.parse(vidPath));

                videoTrimmer2.setDestinationPath(Tools.getExternalFolder(context) +"/.SoundWand/Temp/");

                selectedDuration =10;


            }
        });



        btn15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(processingVideo)
                { return;

                }  //cannot change duration while processing video is ongoing



                if(!(Boolean)tinydb.getBoolean("fifteen_sec_duration_activated"))//if(user is not premium)
                {
                    clickedPremiumButton = btn15;


                    purchasedItem = "fifteen_sec_duration_activated";

                    bp.purchase(activity, "fifteen_sec_duration_activated");
                    return;
                }


                btn7.setEnabled(true);
                btn10.setEnabled(true);
                btn15.setEnabled(false);
                btn30.setEnabled(true);

                btnAll.setEnabled(true);

                videoTrimmer2.setMaxDuration(15);

                videoTrimmer2.setVideoURI( Uri.parse(vidPath));

                videoTrimmer2.setDestinationPath(Tools.getExternalFolder(context) +"/.SoundWand/Temp/");

                selectedDuration =15;

            }
        });




        btn30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(processingVideo)
                {
                    return;

                }  //cannot change duration while processing video is ongoing


                if(!(Boolean)tinydb.getBoolean("thirty_sec_duration_activated"))//if(user is not premium)
                {
                    clickedPremiumButton = btn30;

                    purchasedItem = "thirty_sec_duration_activated";

                    bp.purchase(activity, "thirty_sec_duration_activated");
                    return;
                }

                btn7.setEnabled(true);
                btn10.setEnabled(true);
                btn15.setEnabled(true);
                btn30.setEnabled(false);

                btnAll.setEnabled(true);

                videoTrimmer2.setMaxDuration(30);

                videoTrimmer2.setVideoURI( Uri.parse(vidPath));

                videoTrimmer2.setDestinationPath(Tools.getExternalFolder(context) +"/.SoundWand/Temp/");

                selectedDuration =30;

            }
        });



        btnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(processingVideo)

                {
                    return;

                }  //cannot change duration while processing video is ongoing



                if(!(Boolean)tinydb.getBoolean("whole_vid_duration_activated"))//if(user is not premium)
                {
                    clickedPremiumButton = btnAll;

                    purchasedItem = ("whole_vid_duration_activated");

                    bp.purchase(activity, "whole_vid_duration_activated");
                    return;
                }


                btn7.setEnabled(true);
                btn10.setEnabled(true);
                btn15.setEnabled(true);
                btn30.setEnabled(true);

                btnAll.setEnabled(false);


                videoTrimmer2.setMaxDuration(originalVidDuration);

                videoTrimmer2.setVideoURI( Uri.parse(vidPath));

                videoTrimmer2.setDestinationPath(Tools.getExternalFolder(context) +"/.SoundWand/Temp/");


                selectedDuration =originalVidDuration;

            }
        });


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        lp.height =(int)(lp.height / 1.8f);


        dialog.show();
        dialog.getWindow().setAttributes(lp);

    }

    public void checkIfFileExists(String videoFilePath)
    {
        File file = new File(videoFilePath);
        if(file.exists()) toast("exists");
        else toast("file missing");
    }




    public void deleteIfDuplicate(String vidPath) {
        //delete files whose path comes from the media picker

        if( vidPath.toLowerCase().contains("mediapicker")) tinydb.deleteImage(vidPath);

    }



    public void  waitAndCallTrimAgain(final K4LVideoTrimmer2 videoTrimmer2)
    {

        final Runnable callTrimm2 = new Runnable()
        {
            @Override
            public void run() {

                //check if trimmer has trimmed

                if(!trimProcessed)

                {
                    videoTrimmer2.viewButtonSave.callOnClick();
                    toast("processing..");
                }

            }
        };


        Handler handler = new Handler();
        handler.postDelayed(callTrimm2, 16000);

    }






    public void processVideoThenOpenAudioEditor(final String videoPath, final int maxAnimLength, final Dialog dialog)

    {

        final Toon toon = new Toon(getRandomSring(8),"");
        toon.maxAnimTime =maxAnimLength;

         //setup dirs and paths for the new toon
         final String id = "Toon" + toon.id;



        currentOutputCount =0;
        maxOutPutCount =50;


        String extractedAudioPath = setupAudioFolder(".SoundWand/Temp/","ExtractedAudio.wav");

        String originalAudioPath = setupAudioFolder(".SoundWand/Toons/"+id+"/","OriginalAudio.wav");


        //set the toon audio path
        toon.sound.originalAudioPath  = originalAudioPath;



        final String vidProjectPath = extractedAudioPath;


        // path of the source video for later deletion
        final String origVidPath = videoPath;


        ShellUtils.ShellCallback shellCallback = new ShellUtils.ShellCallback() {
            @Override
            public void shellOut(String msg) {

            }

            @Override
            public void processComplete(int exitValue) {


                final String id = "Toon" + toon.id;


                //copy the video into the toon folder, then delete the source

                String videoPath = setupAudioFolder(".SoundWand/Toons/"+id+"/","preview.mp4");


                AudioEditor.copyAndPasteFile(origVidPath,videoPath);
                tinydb.deleteImage(origVidPath);

                //set the video path for the new toon
                toon.previewVideoPath=videoPath;



                //set thumb path from the copied video

                Bitmap videoBitmap = ThumbnailUtils.createVideoThumbnail(videoPath,
                        1);

                String coverPath = tinydb.putImage(".SoundWand/Toons/"+id+"/",
                        "cover.png",videoBitmap);

                recycleBitmap(videoBitmap);

                toon.coverPath =coverPath;


                setStrictSampleRate(vidProjectPath, toon, dialog);

            }
        };



        try {

            //extract the audio of the video
            FfmpegController ffmpegController2 = new FfmpegController(context, getTempDirectory());

            ffmpegController2.extractAudio(new MediaDesc(videoPath), "wav", new File(vidProjectPath), shellCallback );

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public void probeFFmpeg()
    {
        ShellUtils.ShellCallback shellCallback = new ShellUtils.ShellCallback() {
            @Override
            public void shellOut(String msg) {

            }

            @Override
            public void processComplete(int exitValue) {

            }
        };



        try {
            FfmpegController ffmpegController = new FfmpegController(context, getTempDirectory());

            ffmpegController.listCodecs(shellCallback);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public int getVideoDurationInSeconds(String videoPath)
    {
        MediaMetadataRetriever retriever =
                new MediaMetadataRetriever();

        retriever.setDataSource(context, Uri.fromFile(new File(videoPath)));
        long time = Long.parseLong( retriever.
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

        int seconds = (int) (time / 1000.0f);


        retriever.release();


        return seconds;
    }




    public void removeSoundFromVideo(final String videoPath, final Toon toon, final Dialog dialog, final String audioPath)
    {

        final String id = "Toon" + toon.id;


        final String vidProjectPath = setupAudioFolder(".SoundWand/Toons/"+id+"/","preview.mp4");



        ShellUtils.ShellCallback shellCallback = new ShellUtils.ShellCallback() {
            @Override
            public void shellOut(String msg) {

            }

            @Override
            public void processComplete(int exitValue) {


                final String id = "Toon" + toon.id;


                tinydb.deleteImage(videoPath); //delete the source video



                toon.previewVideoPath=vidProjectPath;



                //set  thumb path before returning
                Bitmap videoBitmap = ThumbnailUtils.createVideoThumbnail(vidProjectPath,
                        1);


                String coverPath = tinydb.putImage(".SoundWand/Toons/"+id+"/",
                        "cover.png",videoBitmap);


                recycleBitmap(videoBitmap);
                toon.coverPath  = coverPath;


                setStrictSampleRate(audioPath, toon, dialog);

            }
        };



        try {
            FfmpegController ffmpegController = new FfmpegController(context, getTempDirectory());

            ffmpegController.removeSoundFromVideo(new MediaDesc(videoPath) , new File(vidProjectPath), shellCallback );

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }




    public void setStrictSampleRate(String audioPath, final Toon toon, final Dialog dialog) {



        ShellUtils.ShellCallback shellCallback = new ShellUtils.ShellCallback() {
            @Override
            public void shellOut(String msg) {

            }

            @Override
            public void processComplete(int exitValue) {

                dialog.dismiss();


                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {

                    @Override
                    public void doInUIThread() {

                        processAndOpenAudioEditor(toon,true);
                    }
                });

            }
        };



        SoxController soxController = null;
        try {

            soxController = new SoxController(context, shellCallback);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        soxController.setStrictSampleRate(audioPath, toon.sound.originalAudioPath);


    }



    public File getTempDirectory()
    {

        File FFmpegTempFile =  setupCustomFile(".SoundWand/FFmpegTemp");

        tinydb.putString("previewVidFFmpegTempFolder", FFmpegTempFile.getPath());

        return FFmpegTempFile;

    }






     public JsonArray getHapticIntsArray()
     {


         JsonArray hapticIntsArray  = new JsonArray();



         for(Integer hapticInt : skyToon.haptics.hapticInts)
             hapticIntsArray.add(hapticInt.intValue());



         return hapticIntsArray;

     }

  public   HiveUser getUserPublicProfile()
  {



      JsonObject publicObject = BaasUser.current().getScope(BaasUser.Scope.PUBLIC);



      Gson gson = new Gson();

      userPublic = gson.fromJson(publicObject.toString(), HiveUser.class);


      return userPublic;
  }





    private final BaasHandler<Void> logoutHandler;



    public void logoutIfExploringUser()
    {

        if(getCurrentUser() !=null)
        {
            if(getCurrentUser().getName().equals("exploringUser"))
            {

                BaasUser.current().logout(logoutHandler);


            }

        }

    }




    public boolean isUserLoggedIn()
    {


        return (getCurrentUserName()!=null);

    }


    public void loadUserAndDownloadObjects()
    {


        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob()
        {
            @Override
            public void doOnBackground()
            {


                userName = getCurrentUserName();


                downloadMyObjectsInBG();


            }



        });


    }


    String userName;

    public void downloadMyObjectsInBG()
    {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob()
        {
            @Override
            public void doInUIThread()
            {


                new ToolBox(true, context, true);

            }




        });
    }




}
