/*
 * Records a camera clip of a chosen length while the user taps sound clips and toggles voice
 * filters, and stamps each tap against a stopwatch. When the camera hands back the file, a
 * background job copies it into the take's folder and makes a cover image. FFmpeg then extracts
 * the audio and SoX resamples it. The result is copied into a new audio layer, the stamped filters
 * are applied with the effector, and the stamped clips are pasted with SoX. Finally a share dialog
 * builds, previews and shares the finished video. The recording and busy flags gate every button,
 * and toonO gathers all paths and used IDs. Billing callbacks unlock the longer durations and logo
 * removal.
 */
package com.alroza.soundwand;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.collection.LruCache;
import androidx.core.content.FileProvider;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.SoundClipManager;
import com.alroza.flipplanet.ToolBox;
import com.alroza.flipplanet.VoiceFilterManager;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.LoaderSoundClipObjects;
import com.alroza.flipplanet.util.LoaderVoiceFilters;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.SoundPoolPlayer;
import com.alroza.flipplanet.util.SoxSoundWrapper;
import com.alroza.flipplanet.util.StopWatch;
import com.alroza.flipplanet.util.Toon;
import com.alroza.flipplanet.util.ToonBuilder;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.learnstation.util.Question;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.User;
import com.alroza.soundwand.util.BillingHolder;
import com.alroza.soundwand.util.Tools;
import com.google.gson.Gson;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.lusfold.spinnerloading.SpinnerLoading;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.sephiroth.hlistview.widget.HListView;
import com.squareup.picasso.Picasso;
import com.wonderkiln.camerakit.CameraKitError;
import com.wonderkiln.camerakit.CameraKitEvent;
import com.wonderkiln.camerakit.CameraKitEventListener;
import com.wonderkiln.camerakit.CameraKitImage;
import com.wonderkiln.camerakit.CameraKitVideo;
import com.wonderkiln.camerakit.CameraView;

import de.ankri.views.AutoScaleTextView;
import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import net.sourceforge.sox.SoxController;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.MediaDesc;
import org.ffmpeg.android.ShellUtils;
import org.fmod.effects.Example;

import pl.droidsonroids.gif.GifImageView;

/**
 * Implements the billing handler so that purchases started from the duration buttons or the
 * remove-logo button come back through onProductPurchased on this activity.
 */
public class VideoRecorder extends Activity implements BillingProcessor.IBillingHandler {


    /**
     * Request codes for child activities. onActivityResult refreshes the sound clip list for
     * PICK_SOUND_CLIP and ACTION_SC, and the voice filter list for EDIT_FILTERS and ACTION_VF,
     * whatever the result code.
     */
    final int PICK_SOUND_CLIP = 400;
    final int EDIT_FILTERS = 500;
    final int ACTION_SC = 300;
    final int ACTION_VF = 4001;

    /**
     * Set to "Toon" plus the random toon id. It serves both as the folder name under
     * .SoundWand/Toons and as the TinyDB key that saveToonObject writes the toon under.
     */
    String toonName;
    Context context;
    SoundPoolPlayer soundPoolPlayer;
    AudioManager audioManager;
    TinyDB tinydb;
    Toon toonO;
    User pubUser;
    /**
     * Audio layer file that voice filters and clips are applied to. It is assigned on the main
     * thread in the SoX completion callback, just before applySelectedEffect reads it.
     */
    public String recordedLayerPath;
    /**
     * Length of the current take in seconds (7, 10, 15 or 30). The record button sets it after
     * starting capture, and onVideo reads it later as the toon's maxAnimTime.
     */
    public int selectedDuration;

    public Toon.Sound s;
    public Toon.Frames f;

    MediaPlayer soundClipPlayer, mediaPlayer;
    PopupMenu popupMenu;
    Example soundEffector;
    SoxSoundWrapper soxWrapper;
    /**
     * Timeline of filter switches made during a take. startRecordingEffects replaces it with an
     * empty list each time, and stampEffectK appends to it.
     */
    ArrayList<Example.EffectAndTime> effectsAndTimes;
    /**
     * Timeline of sound clips tapped during a take, as elapsed stopwatch time plus clip path. It
     * is created fresh in startRecordingEffects and is only non-null after the first recording
     * starts.
     */
    ArrayList<AudioEditor.ClipsAndTime> clipsAndTimes;

    //Modded Sound Clips
    HashMap<String, SoundClip> clipsMap;
    /**
     * Voice filter objects keyed by ID. dspIds holds the display order, so a widget's zero-based
     * index resolves through dspIds to an entry here.
     */
    HashMap<String, DuckyDspObj> dspObjMap;
    ArrayList<String> clipIds, dspIds, publishingIDs;

    LoaderSoundClipObjects cloudSoundClipsLoader;
    LoaderVoiceFilters cloudVoiceFilterLoader;
    Question dwnToon;

    Button record7Seconds, record15Seconds, record30Seconds, record10Seconds;
    HoloCircularProgressBar prog7sec, prog30sec, prog15sec, prog10sec;

    ImageButton switchCameraBtn, flashToggleBtn,
                addSoundCLipBtn, addVoiceFilterBtn, shopSoundCLipBtn, shopVoiceFilterBtn, expandSoundClipBtn, expandVoiceFilterBtn;
    CameraView cameraView;

    //ADAPTERS
    public TwoWayGridView clipGridView;
    public SoundClipsAdapter soundClipsAdapter;
    public VoiceFiltersAdapter voiceFiltersAdapter;
    public HListView filtersHlist;

    //TITLES
    TextView soundCLipsTitleTV, voiceFilterTitleTV;

    /**
     * lastplayed and playing indexes are declared but only testCounter is touched in this class,
     * incremented on each build progress update while the logo is not being added.
     */
    int testCounter, lastplayedLayerIndexClips;
    int lastplayedIndexFilter, playingLayerIndexClips, playingIndexFilters;
    /**
     * activeFilterIndex is -1 when no filter is on. usedStartFilterIndex snapshots it when a take
     * starts, so the filter that was already active can be recorded as used.
     */
    int usedStartFilterIndex, activeFilterIndex, maxnumFilters, maxnumSoundClips, LastPlayedAsset;
    /**
     * recording is true only between a record button tap and its scheduled stop. busy stays true
     * from the start of a take until onVideo's main-thread job clears it, covering the gap while
     * the camera finishes the file.
     */
    boolean recording, flashIsOn;
    public boolean showingCloudSclipsObjects, showingCloudVoiceFilters;

    public int screenWidth, screenHeight;
    String sharingVideoPath;

    LinearLayout removeLogoView;
    FrameLayout scListHolder, vfListHolder, bgListHolder,ioListHolder;
    /**
     * Parallel to dspIds: element i is true when filter i is the active one. At most one entry is
     * true, because the filter click handler clears the previous active index before setting a new
     * one.
     */
    public ArrayList<Boolean> layerPlayingClips, playingFilterList;
    ArrayList<Boolean> activeFilterList;
    ToolTipRelativeLayout toolTipRelativeLayout;

    /**
     * Sets instructedToPlay before onCreate runs, because playVideo's prepared listener unboxes
     * this Boolean field.
     */
    public VideoRecorder() {
        testCounter = 0;
        instructedToPlay = false;
    }
    /**
     * Duration in milliseconds for the share dialog's progress animation. It is raised while the
     * logo is added and set back to 700 when the video is ready.
     */
    int progressDuration = 700;
    Activity myActivity;
    View playingFilterWidget;
    ImageView playingBtnClips;
    StopWatch stopWatch;
    Dialog shareDialog, loadingDialog;
    /**
     * processingShareFile is true while ToonBuilder is still building.
     * removeLogoClickedWhileBuilding queues a remove-logo tap until the build finishes, and
     * previewPlaying blocks a second playVideo start.
     */
    boolean busy, processingShareFile, removeLogoClickedWhileBuilding, alreadyToldTOConnectHeadset, previewPlaying;

    BillingProcessor billingProcessor;
    boolean purchasedRemoveLogo;
    String purchasedItem;
    public Dicasso dicasso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All findViewById lookups below must come after setContentView, and the list loaders and
        // setListeners further down depend on these view fields being set.
        setContentView(R.layout.activity_video_recorder);

        context = getApplicationContext();
        tinydb = new TinyDB(context);
        myActivity = this;
        dicasso = Dicasso.getInstance(new TinyDB(context), context);
        // Taken again in onResume with this activity as argument, presumably so the shared
        // processor reports back to the current instance.
        billingProcessor = BillingHolder.getInstance().getBp(this);
        getScreenDimensions();
        clipGridView = (TwoWayGridView) findViewById(R.id.horizontal_gridview);
        filtersHlist = (HListView) findViewById(R.id.filtersHlist);

        scListHolder = (FrameLayout) findViewById(R.id.list_holder_sc);
        vfListHolder = (FrameLayout) findViewById(R.id.list_holder_vf);

        cameraView = ((CameraView) findViewById(R.id.camera));
        flashToggleBtn = (ImageButton) findViewById(R.id.flash_btn);
        switchCameraBtn = (ImageButton) findViewById(R.id.swap_cam_btn);

        record7Seconds = (Button) findViewById(R.id.record_7sec);
        record10Seconds = (Button) findViewById(R.id.record_10sec);
        record15Seconds = (Button) findViewById(R.id.record_15sec);
        record30Seconds = (Button) findViewById(R.id.record_30sec);

        prog7sec = (HoloCircularProgressBar) findViewById(R.id.vid_rec_progress7sec);
        prog10sec = (HoloCircularProgressBar) findViewById(R.id.vid_rec_progress10sec);
        prog15sec = (HoloCircularProgressBar) findViewById(R.id.vid_rec_progress15sec);
        prog30sec = (HoloCircularProgressBar) findViewById(R.id.vid_rec_progress30sec);

        addSoundCLipBtn = (ImageButton) findViewById(R.id.toolbox_addSoundClip);
        addVoiceFilterBtn = (ImageButton) findViewById(R.id.toolbox_addVoiceFilter);
        shopSoundCLipBtn = (ImageButton) findViewById(R.id.toolbox_shopSoundClip);
        shopVoiceFilterBtn = (ImageButton) findViewById(R.id.toolbox_shopVoiceFilter);
        expandSoundClipBtn = (ImageButton) findViewById(R.id.toolbox_expandSoundClip);
        expandVoiceFilterBtn = (ImageButton) findViewById(R.id.toolbox_expandVoiceFilter);

        toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);


        LastPlayedAsset = 0;
        activeFilterIndex = -1;
        usedStartFilterIndex = -1;
        selectedDuration = 7;
        publishingIDs = new ArrayList<>();
        showingCloudSclipsObjects = false;
        showingCloudVoiceFilters = false;
        busy = false;

        // Loaded once here and written back only in onDestroy when true. The "connect a headset"
        // hint therefore appears at most once per install after the first activity lifetime that
        // shows it.
        alreadyToldTOConnectHeadset = tinydb.getBoolean("alreadyToldTOConnectHeadset");
        recording = false; flashIsOn = false; previewPlaying = false;
        // Keeps the display awake while the camera preview and the timed recordings run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        audioManager =  (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        // First-run tips are shown at 0, 5 and 10 seconds. The flag is stored right away, so the
        // tips never repeat even if the activity closes before the delayed ones fire.
        if(!tinydb.getBoolean("tipsHasShownOnVideoRecorder")){
            toolTipRelativeLayout.setVisibility(View.VISIBLE);
            showToolTip(clipGridView, "Click while recording", Color.parseColor("#62b4f5"));
            waitAndShowVoiceFiltersToolTip(5000);
            waitAndShowRecordingTOoltip(10000);

            tinydb.putBoolean("tipsHasShownOnVideoRecorder", true);
        }


        // Each activity instance works on one new toon whose id is the first 8 characters of a
        // random UUID. s and f alias its sound and frames objects for the layer helpers below.
        toonO = new Toon(getRandomSring(8), "");
        toonName = "Toon" + toonO.id;
        s = toonO.sound;
        f = toonO.frames;
        // soundEffector and soxWrapper must exist before setListeners, which registers their
        // completion listeners.
        soundEffector = new Example(context);
        effectsAndTimes = new ArrayList<>();
        soxWrapper = new SoxSoundWrapper(context);

        // Filters load first and clips second. loadMiniClipsList also starts building the
        // SoundPool in the background, so soundPoolPlayer can be null for a short time after
        // onCreate.
        loadFiltersList();
        loadMiniClipsList();
        setListeners();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-fetched on every resume so that purchase callbacks reach the current activity.
        billingProcessor = BillingHolder.getInstance().getBp(this);

        // onPause stopped the camera, so it is restarted after 200 ms. Restarting is skipped while
        // the share dialog is open, because the preview is not in use then.
        if(shareDialog == null || !shareDialog.isShowing()){
            waitAndRefreshCameraView(200);
        }
        // onPause turns the flash off but leaves flashIsOn set, so the user's flash choice is
        // restored here.
        if(flashIsOn){
            // 1 = flash on
            cameraView.setFlash(1);
        }
    }
    @Override
    public void onBackPressed() {
        // Puts the toon into the result intent before the activity finishes, so the caller
        // receives it as JSON.
        allotToonObjectIntoIntent();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
       // Only a true value is written, so a hint that has already been shown is never reset to
       // false.
       if(alreadyToldTOConnectHeadset){
           tinydb.putBoolean("alreadyToldTOConnectHeadset", true);
       }
    }

    @Override
    protected void onPause() {
        // The flash is turned off before the camera stops, and flashIsOn is kept for onResume.
        if(flashIsOn){
            // 0 = flash off
            cameraView.setFlash(0);
        }
        cameraView.stop();
        super.onPause();
    }

    public void setListeners(){

        // The CameraKit listener reacts only to finished videos. Events, errors and images are
        // ignored.
        cameraView.addCameraKitListener(new CameraKitEventListener() {
            @Override
            public void onEvent(CameraKitEvent cameraKitEvent) {

            }

            @Override
            public void onError(CameraKitError cameraKitError) {


            }

            @Override
            public void onImage(CameraKitImage cameraKitImage) {

            }

            // Runs after cameraView.stopVideo. In the background it copies the raw capture to
            // Toons/<toonName>/preview.mp4 and makes cover.png from it. It then deletes the raw
            // temp file and starts audio processing. Meanwhile the main thread shows the loading
            // dialog and clears busy, so the dialog exists before the later dismiss calls in the
            // effect listeners.
            @Override
            public void onVideo(final CameraKitVideo cameraKitVideo) {

                AsyncJob.OnBackgroundJob job1 = new AsyncJob.OnBackgroundJob() {
                    @Override
                    public void doOnBackground() {
                        String rawVideoPath = cameraKitVideo.getVideoFile().getPath();
                        String folder = ".SoundWand/Toons/" + toonName + "/";
                        String fileName = "preview.mp4";

                        String destPath = setupAudioFolder(folder, fileName);
                        // The preview path is recorded on the toon before the copy runs.
                        toonO.previewVideoPath = destPath;
                        AudioEditor.copyAndPasteFile(rawVideoPath, destPath);
                        // The raw path is captured so the thumbnail job can read the temp file
                        // before it is deleted.
                        final String recordedPath = rawVideoPath;

                        AsyncJob.OnBackgroundJob job1 = new AsyncJob.OnBackgroundJob() {
                            @Override
                            public void doOnBackground() {
                                Bitmap videoFrame = ThumbnailUtils.createVideoThumbnail(recordedPath, MediaStore.Images.Thumbnails.MINI_KIND);
                                String imgPath = tinydb.putImage(".SoundWand/Toons/" + toonName + "/", "cover.png", videoFrame);
                                toonO.coverPath = imgPath;
                                recycleBitmap(videoFrame);
                                tinydb.deleteImage(recordedPath);
                            }
                        };
                        // The inner job is run by calling doOnBackground directly, so it completes
                        // on this same background thread. The cover is written and the raw file
                        // deleted before processVideoThenPromptShare starts.
                        job1.doOnBackground();

                        // Hands the copied preview, not the deleted raw file, to the audio
                        // pipeline, together with the take length in seconds.
                        processVideoThenPromptShare(destPath, selectedDuration);
                    }
                };

                AsyncJob.doInBackground(job1);
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        showLoadingDialog();
                        busy = false;
                    }
                });
            }
        });

        // The 7-second take needs no purchase. It highlights its holder, locks camera switching,
        // starts capture into a temp file and resets the timelines and stopwatch. It then fills
        // the ring over 7000 ms and schedules the automatic stop at the same delay, so the ring
        // and the recording end together.
        record7Seconds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a take is running or its file is still being handled. This
                // also keeps a second capture from overwriting the timelines.
                if(recording || busy){
                    return;
                }

                removeAllHolderBackgrounds();
                ((View)record7Seconds.getParent()).setBackgroundResource(R.drawable.rounded_corner_bg7);
                switchCameraBtn.setEnabled(false);
                // Temp file name is PickedVideo- plus 4 random characters. onVideo copies this
                // file to the toon folder and then deletes it.
                cameraView.captureVideo(Tools.createFile(".SoundWand/Temp","PickedVideo-" + Tools.getRandomSring(4) + ".mp4", context));
                // Must run before any clip or filter tap is logged, because those taps read
                // stopWatch and append to the lists created here.
                startRecordingEffects();
                prog7sec.setDefaultAnimationTime(7000);
                prog7sec.updateProgressBarAnimate(prog7sec, 1);

                YoYo.with(Techniques.Bounce).duration(300).playOn(prog7sec);
                waitAndShowVoiceFiltersToolTipRec(3000);
                waitAndShowSoundclipToolTipRec(5000);
                waitAndStopRecordingVideo(7000, prog7sec);
                playHintAnimationOnLists();
                // Set after capture starts. onVideo reads it only once the scheduled stop fires,
                // so the order here does not matter to it.
                selectedDuration = 7;
            }
        });

        // Same flow as the 7-second button, but gated by a stored purchase flag. Without the flag
        // the tap starts the purchase and returns, and the next tap after onProductPurchased
        // stores the flag starts recording.
        record10Seconds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(recording || busy){
                    return;
                } if(!tinydb.getBoolean("ten_sec_duration_activated")){
                    // purchasedItem remembers which SKU was last requested; onProductPurchased
                    // itself decides by the SKU string it receives.
                    purchasedItem = "ten_sec_duration_activated";
                    billingProcessor.purchase(myActivity, "ten_sec_duration_activated");
                    return;
                }
                removeAllHolderBackgrounds();
                ((View)record10Seconds.getParent()).setBackgroundResource(R.drawable.rounded_corner_bg7);
                switchCameraBtn.setEnabled(false);
                cameraView.captureVideo(Tools.createFile(".SoundWand/Temp","PickedVideo-" + Tools.getRandomSring(4) + ".mp4", context));
                startRecordingEffects();
                prog10sec.setDefaultAnimationTime(10000);
                prog10sec.updateProgressBarAnimate(prog10sec, 1);
                YoYo.with(Techniques.Bounce).duration(300).playOn(prog10sec);
                waitAndShowVoiceFiltersToolTipRec(3000);
                waitAndShowSoundclipToolTipRec(5000);
                waitAndStopRecordingVideo(10000, prog10sec);
                playHintAnimationOnLists();
                selectedDuration = 10;
            }
        });

        // 15-second take, gated like the 10-second one. A 30-second purchase also sets this flag
        // in onProductPurchased.
        record15Seconds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(recording || busy){
                    return;
                }
                if(!tinydb.getBoolean("fifteen_sec_duration_activated")){
                    purchasedItem = "fifteen_sec_duration_activated";
                    billingProcessor.purchase(myActivity, "fifteen_sec_duration_activated");
                    return;
                }

                removeAllHolderBackgrounds();
                ((View)record15Seconds.getParent()).setBackgroundResource(R.drawable.rounded_corner_bg7);

                switchCameraBtn.setEnabled(false);
                cameraView.captureVideo(Tools.createFile(".SoundWand/Temp","PickedVideo-"+Tools.getRandomSring(4) +".mp4",context));
                startRecordingEffects();
                prog15sec.setDefaultAnimationTime(15000);
                prog15sec.updateProgressBarAnimate(prog15sec, 1);
                YoYo.with(Techniques.Bounce).duration(300).playOn(prog15sec);
                waitAndShowVoiceFiltersToolTipRec(3000);
                waitAndShowSoundclipToolTipRec(5000);
                waitAndStopRecordingVideo(15000, prog15sec);
                playHintAnimationOnLists();
                selectedDuration = 15;

            }
        });

        // 30-second take, gated by its own purchase flag. The ring and the stop are both timed at
        // 30000 ms.
        record30Seconds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(recording || busy){
                    return;
                }
                if(!tinydb.getBoolean("thirty_sec_duration_activated")){
                    purchasedItem = "thirty_sec_duration_activated";
                    billingProcessor.purchase(myActivity, "thirty_sec_duration_activated");
                    return;
                }

                removeAllHolderBackgrounds();
                ((View)record30Seconds.getParent()).setBackgroundResource(R.drawable.rounded_corner_bg7);
                switchCameraBtn.setEnabled(false);
                cameraView.captureVideo(Tools.createFile(".SoundWand/Temp","PickedVideo-"+Tools.getRandomSring(4) +".mp4",context));
                startRecordingEffects();
                prog30sec.setDefaultAnimationTime(30000);
                prog30sec.updateProgressBarAnimate(prog30sec, 1);
                YoYo.with(Techniques.Bounce).duration(300).playOn(prog30sec);
                waitAndShowVoiceFiltersToolTipRec(3000);
                waitAndShowSoundclipToolTipRec(5000);
                waitAndStopRecordingVideo(30000, prog30sec);
                playHintAnimationOnLists();
                selectedDuration = 30;


            }
        });

        // Toggles the flash between off (0) and on (1) and loads the matching icon with Picasso.
        // flashIsOn is what onResume and onPause consult.
        flashToggleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(flashIsOn){
                    cameraView.setFlash(0);
                    flashIsOn = false;
                    Picasso.with(context).load(R.drawable.ic_action_flash_off_48).into(flashToggleBtn);
                }else{
                    cameraView.setFlash(1);
                    flashIsOn = true;
                    Picasso.with(context).load(R.drawable.ic_action_flash_on_48).into(flashToggleBtn);
                }
            }
        });

        switchCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 = back camera, 1 = front camera
                if(cameraView.isFacingFront()){ cameraView.setFacing(0); }
                else{ cameraView.setFacing(1); }
            }
        });

        // During a take, a tap logs the clip's path at the current stopwatch time and records the
        // clip ID with the current time in the toon. The clip is heard live only when a wired
        // headset is on; otherwise the one-time hint shows. Outside a take the tap just previews
        // the clip. The index comes from the widget's label, not the adapter position.
        clipGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {

                    int widgetIndex = getWidgetIndex(view);
                    final String clipPath = getSoundPath(widgetIndex);

                    if (recording) {
                        AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
                            @Override
                            public void doOnBackground() {
                                // Appended on a background thread. stopWatch is non-null here
                                // because recording is true only between startRecordingEffects and
                                // the stop task that nulls it.
                                clipsAndTimes.add(new AudioEditor.ClipsAndTime(stopWatch.elapsedTime(), clipPath));
                            }
                        };

                        AsyncJob.doInBackground(job);
                        stopPlayingClip();

                        SoundClip obj  = getSoundClip(widgetIndex);
                        // Using the clip ID as key means tapping the same clip twice keeps a
                        // single entry, holding the latest time.
                        toonO.soundCLips.put(obj.ID, Calendar.getInstance());
                        if(audioManager.isWiredHeadsetOn()) {
                            // Prefers the preloaded SoundPool. If that sample, or the pool itself,
                            // is not ready yet, it falls back to a new MediaPlayer.
                            if (soundPoolPlayer.isSoundLoaded(widgetIndex)) {
                                soundPoolPlayer.playSound(widgetIndex);
                            } else {
                                playSoundClip(clipPath);
                            }
                        }else{
                            if(!alreadyToldTOConnectHeadset) {
                                toast("Connect a headset to hear the effect Live while recording");
                                alreadyToldTOConnectHeadset = true;
                            }
                        }
                    } else {
                        stopPlayingClip();
                        playSoundClip(clipPath);
                    }
                // Runs on every tap, recording or not. The volume check happens in the background
                // and any toast is posted to the main thread.
                notifyUserIfVolumeIsOff();
            }
        });

        clipGridView.setOnItemLongClickListener(new TwoWayAdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
                // Returning false while recording lets the long press pass through without opening
                // the options menu.
                if(recording){ return false; }
                showPopupMenuClipsGrid(view, getWidgetIndex(view));
                return true;
            }
        });

        // Opens the sound clip store in ToolBox. The result code ACTION_SC makes onActivityResult
        // reload the clip grid.
        shopSoundCLipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording || busy) {
                    toast("wait till this recording is complete");
                    return;
                }
                Intent intent = new Intent(VideoRecorder.this, ToolBox.class);
                intent.putExtra("ToolType", "soundClips");
                intent.putExtra("Action", "showStore");
                startActivityForResult(intent, ACTION_SC);
            }
        });

        // Opens the voice filter store. ACTION_VF makes onActivityResult reload the filter list.
        shopVoiceFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording || busy) {
                    toast("wait till this recording is complete");
                    return;
                }
                Intent intent = new Intent(VideoRecorder.this, ToolBox.class);
                intent.putExtra("ToolType", "voiceFilters");
                intent.putExtra("Action", "showStore");
                startActivityForResult(intent, ACTION_VF);
            }
        });

        // Called after the effector has written the filtered audio. It clears the active filter in
        // the UI, then either pastes the logged clips with SoX, whose own listener opens the share
        // dialog, or dismisses the loading dialog and opens the share dialog directly.
        soundEffector.setFilterApplicationListener(new Example.FilterApplicationListenerr() {
            @Override
            public void onComplete() {

                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        deactivateAnyActiveVoiceFilter();
                        if (!clipsAndTimes.isEmpty()) {
                            // Pastes each logged clip at its stopwatch time into the layer file,
                            // with the toon's take length passed as the duration.
                            soxWrapper.pasteClips(clipsAndTimes, recordedLayerPath, getDurationForAudio());
                        } else {
                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {
                                    loadingDialog.dismiss();
                                    showShareToonDialog(toonO, false);
                                }
                            });

                        }
                    }
                });
            }
        });

        // Final step of the clip-pasting path. The loading dialog shown in onVideo is dismissed
        // and the share dialog opened on the main thread.
        soxWrapper.setSoundApplicationListener(new SoxSoundWrapper.SoundApplicationListener() {
            @Override
            public void onComplete() {
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        loadingDialog.dismiss();
                        showShareToonDialog(toonO, false);
                    }
                });
            }
        });

        // Opens SoundClipManager in addNew mode at index 0. It is blocked during a take, like
        // every other navigation button here.
        addSoundCLipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording || busy) {
                    toast("wait till this recording is complete");
                    return;
                }
                Intent intent = new Intent(VideoRecorder.this, SoundClipManager.class);
                intent.putExtra("Action", "addNew");
                intent.putExtra("Index", 0);
                startActivityForResult(intent, ACTION_SC);
            }
        });

        addVoiceFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording || busy) {
                    toast("wait till this recording is complete");
                    return;
                }

                // Opens VoiceFilterManager in addNew mode. The ACTION_VF result reloads the filter
                // list.
                Intent intent = new Intent(VideoRecorder.this, VoiceFilterManager.class);
                intent.putExtra("Action", "addNew");
                intent.putExtra("Index", 0);
                startActivityForResult(intent, ACTION_VF);
            }
        });

        expandSoundClipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording || busy) {
                    toast("wait till this recording is complete");
                    return;
                }
                // Stops any preview clip before leaving, so playback does not continue behind the
                // manager screen.
                stopPlayingClip();
                Intent intent = new Intent(VideoRecorder.this, SoundClipManager.class);
                intent.putExtra("Action", "Explore");
                intent.putExtra("Index", 0);
                startActivityForResult(intent, ACTION_SC);
            }
        });

        expandVoiceFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording || busy) {
                    toast("wait till this recording is complete");
                    return;
                }
                stopPlayingClip();
                Intent intent = new Intent(VideoRecorder.this, VoiceFilterManager.class);
                intent.putExtra("Index", 0);
                startActivityForResult(intent, ACTION_VF);
            }
        });
    }

    /**
     * Chooses one of four paths. If a filter is active but no switch was stamped, that single
     * filter is applied to the whole layer. If switches were stamped, the timeline is applied. If
     * only clips were tapped, the layer is widened to 2 channels and the clips are pasted. With
     * nothing at all, the layer is widened, the user is told, and the share dialog opens at once.
     * The two filter paths continue in the effector listener.
     */
    public void applySelectedEffect(){
        // The camera is stopped here, and onResume skips restarting it while the share dialog is
        // up.
        cameraView.stop();
        // Example: filter 2 is active before the take and never touched, so effectsAndTimes stays
        // empty and activeFilterIndex is 2. Filter 2 is then applied to the whole layer.
        if (effectsAndTimes.isEmpty() && activeFilterIndex != -1) {
            soundEffector.applyEffect(recordedLayerPath, getDspObj(activeFilterIndex));
        } else if (!effectsAndTimes.isEmpty()) {
            soundEffector.applyEffects(recordedLayerPath, effectsAndTimes);
        } else if(!clipsAndTimes.isEmpty()){
            soxWrapper.increaseAudioChannels(recordedLayerPath, 2);
            soxWrapper.pasteClips(clipsAndTimes, recordedLayerPath, getDurationForAudio());
        }else{
            soxWrapper.increaseAudioChannels(recordedLayerPath, 2);
            toast("You didnt click any effect while recording :(");
            toast("click some effects.. While the camera is recording, ");
            loadingDialog.dismiss();
            showShareToonDialog(toonO, false);

        }

        // In the background, records which voice filters the take used: the filter active at start
        // plus every non-null stamped filter, each keyed by ID with the current time, so
        // duplicates collapse.
        AsyncJob.OnBackgroundJob applyEffectsJob = new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                if (usedStartFilterIndex != -1){
                    toonO.voiceFilters.put(getDspObj(usedStartFilterIndex).ID, Calendar.getInstance());
                }
                for (Example.EffectAndTime eff : effectsAndTimes) {
                    if (eff.effect != null) {
                        DuckyDspObj obj = eff.effect;
                        toonO.voiceFilters.put(obj.ID, Calendar.getInstance());
                    }
                }

            }
        };

        AsyncJob.doInBackground(applyEffectsJob);
    }

    /**
     * Stores the take length as maxAnimTime. It then asks FFmpeg to extract the preview's audio as
     * WAV into Temp/ExtractedAudio.wav. OriginalAudio.wav in the toon folder is only prepared as a
     * path here; the resampling step fills it.
     */
    public void processVideoThenPromptShare(String videoToolPath, int originalMaxProgressTime){
        toonO.maxAnimTime = originalMaxProgressTime;
        String toonFolder = "Toon" + toonO.id;
        final String extractedAudioP = setupAudioFolder(".SoundWand/Temp/", "ExtractedAudio.wav");
        String originalAudioP = setupAudioFolder(".SoundWand/Toons/" + toonFolder + "/","OriginalAudio.wav");
        toonO.sound.originalAudioPath = originalAudioP;

        // Whatever the exit value, completion hands the extracted file to setStrictSampleRate. The
        // pipeline continues only through this callback.
        ShellUtils.ShellCallback extractCallback = new ShellUtils.ShellCallback () {
            @Override
             public void shellOut(String msg) {
            }
            @Override
            public void processComplete (int exitValue){
                setStrictSampleRate(extractedAudioP);
            }
        };


        // Errors while starting FFmpeg are only printed. The callback then never runs, and the
        // loading dialog shown in onVideo stays up.
        try {
            FfmpegController ffmpeg = new FfmpegController(context, getTempDirectory());
            MediaDesc b = new MediaDesc(videoToolPath);
            ffmpeg.extractAudio(b, "wav", new File(extractedAudioP), extractCallback);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resamples the extracted WAV into the toon's OriginalAudio.wav with SoX. On completion, on
     * the main thread, it copies that file into a fresh numbered layer, adds the layer to the toon
     * and starts applySelectedEffect.
     */
    public void setStrictSampleRate(String exportedPath){

        final ShellUtils.ShellCallback soundCallback = new ShellUtils.ShellCallback () {
            @Override
            public void shellOut(String msg) {
            }

            @Override
            public void processComplete(int exitValue) {
                   AsyncJob.OnMainThreadJob finalJob = new AsyncJob.OnMainThreadJob() {
                       @Override
                       public void doInUIThread() {
                           // Allocating a new layer path increments highestAudNum, so the effected
                           // audio never overwrites the original recording.
                           recordedLayerPath = getPathForNewlayer();
                           AudioEditor.copyAndPasteFile(toonO.sound.originalAudioPath, recordedLayerPath);
                           addPickedAudioToLayers(recordedLayerPath);
                           applySelectedEffect();
                       }
                   };
                    AsyncJob.doOnMainThread(finalJob);
            }
        };
        SoxController sox = null;
        try {
            sox = new SoxController(context,soundCallback);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // writes the extracted audio to the original audio path at a fixed sample rate
        if (sox == null) return;
        sox.setStrictSampleRate(exportedPath, toonO.sound.originalAudioPath);
    }

    /**
     * Inserts at index 0 in both lists so each path keeps its volume at the same index. The new
     * layer starts at full volume, 1.0, and the toon is saved in the background.
     */
    public void addPickedAudioToLayers(String muxedSoundPath){
        s.auxLayerPathList.add(0, muxedSoundPath);
        s.layerVolumes.add(0, 1.0);
        saveToonObject(true);
    }

    /**
     * Pulses the clip grid after 1 s and the filter list after 2.4 s to point the user at them
     * once recording starts.
     */
    public void playHintAnimationOnLists(){
        YoYo.with(Techniques.Pulse).duration(400).delay(1000).playOn(clipGridView);
        YoYo.with(Techniques.Pulse).duration(400).delay(2400).playOn(filtersHlist);

    }

    /**
     * Posts the stop to the Handler of the calling thread; the record buttons call it on the UI
     * thread. recording is cleared before stopVideo, so a tap arriving during the stop is no
     * longer logged. The ring is reset in 10 ms, camera switching is unlocked, and stopWatch is
     * dropped.
     */
    public void waitAndStopRecordingVideo(int time, final HoloCircularProgressBar progBar){
        Runnable task = new Runnable() {
            @Override
            public void run() {
                stopRecordingEffects();
                cameraView.stopVideo();

                progBar.setDefaultAnimationTime(10);
                progBar.updateProgressBarAnimate(progBar, 0);
                switchCameraBtn.setEnabled(true);
                stopWatch = null;
            }
        };
        Handler handy = new Handler();
        handy.postDelayed(task, time);
    }


    /**
     * Clears the toggle UI after processing. When no filter is active it does nothing.
     */
    public void deactivateAnyActiveVoiceFilter(){
        if(activeFilterIndex != -1) {
            activeFilterList.set(activeFilterIndex, false);
            activeFilterIndex = -1;
            voiceFiltersAdapter.notifyDataSetChanged();
        }
    }

    /**
     * MediaPlayer.start is called from a background job so the caller is not held up.
     */
    public void playSoundInBackground(final MediaPlayer sound){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                sound.start();;
            }
        });
    }

    /**
     * Creates a new MediaPlayer on every call and prepares it synchronously. The field then holds
     * only the newest player, so stopPlayingClip can stop only the latest clip. Each player
     * releases itself when it completes.
     */
    public void playSoundClip(String soundPath){

        soundClipPlayer = new MediaPlayer();
        try {
            soundClipPlayer.setDataSource(soundPath);
            soundClipPlayer.prepare();
        } catch(IllegalStateException e) { e.printStackTrace(); } catch(IOException e) { e.printStackTrace(); }

        soundClipPlayer
                .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        playSoundInBackground(mp);
                    }
                });

        soundClipPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });

    }

    /**
     * isPlaying throws IllegalStateException once the player has released itself on completion.
     * That exception is caught here, so calling this after a clip finished is harmless.
     */
    public void stopPlayingClip(){
        try {
            if (soundClipPlayer != null) {

                if (soundClipPlayer.isPlaying()) {
                    soundClipPlayer.stop();

                }
            }
        } catch(IllegalStateException e) { e.printStackTrace(); }

    }

    /**
     * Clears the highlight from all four record holders before the chosen one is highlighted.
     */
    public void removeAllHolderBackgrounds(){

        ((View)record7Seconds.getParent()).setBackground(null);
        ((View)record10Seconds.getParent()).setBackground(null);
        ((View)record15Seconds.getParent()).setBackground(null);
        ((View)record30Seconds.getParent()).setBackground(null);

    }

    public DuckyDspObj getDsp(Object obj) {

        return (DuckyDspObj) obj;
    }

    /**
     * Widget index maps through dspIds to the object. An index outside dspIds throws.
     */
    public DuckyDspObj getDspObj(int index) {
        return dspObjMap.get(dspIds.get(index));
    }

    /**
     * Rebuilds everything about filters from TinyDB: the ordered ID list, the objects by ID, and
     * an all-false active list of the same length. A new adapter is created whose items are just
     * the indices 0..n-1.
     */
    public void loadFiltersList(){
        dspIds = tinydb.getListString("CustomDspObjectsIds");
        dspObjMap = new HashMap<String, DuckyDspObj>();
        activeFilterList = new ArrayList<>();

        for (String id : dspIds) {
            DuckyDspObj obj = tinydb.getObject(id, DuckyDspObj.class);
            dspObjMap.put(id, obj);
            activeFilterList.add(false);
        }

        maxnumFilters = dspIds.size();
        voiceFiltersAdapter = new VoiceFiltersAdapter(context);
        voiceFiltersAdapter.addAll(getItemsFilter());
        filtersHlist.setAdapter(voiceFiltersAdapter);
    }

    /**
     * Same pattern for sound clips. loadSoundClips also starts a background SoundPool build over
     * the clip paths.
     */
    public void loadMiniClipsList(){
        clipIds = tinydb.getListString("clipIDs");
        clipsMap = new HashMap<String, SoundClip>();
        loadSoundClips();

        maxnumSoundClips = clipIds.size();
        soundClipsAdapter = new SoundClipsAdapter(context);
        soundClipsAdapter.addAll(getItemsMiniClips());
        clipGridView.setAdapter(soundClipsAdapter);
    }

    /**
     * The paths list is in clipIds order, so a SoundPool sample index equals the widget index used
     * by the grid click handler.
     */
    public void loadSoundClips(){

        ArrayList<String> clipPathsArray = new ArrayList<>();
        for (String id : clipIds) {
            SoundClip obj = tinydb.getObject(id, SoundClip.class);
            clipsMap.put(id, obj);
            clipPathsArray.add(obj.soundPath);
        }
        loadSoundPoolInBg(clipPathsArray);
    }

    public String getSoundPath(int index) {

        return clipsMap.get(clipIds.get(index)).soundPath;
    }

    public SoundClip getSoundClip(int index) {
        return clipsMap.get(clipIds.get(index));
    }

    /**
     * The old adapter is emptied and its bitmap cache evicted before loadFiltersList replaces it.
     * activeFilterList is rebuilt all false.
     */
    public void refreshFiltersList(){
        voiceFiltersAdapter.clear();
        voiceFiltersAdapter.mMemoryCache.evictAll();
        loadFiltersList();
    }

    /**
     * Same as loadMiniClipsList after clearing the old adapter and its cache. The SoundPool is
     * rebuilt in the background too.
     */
    public void refreshSoundClipsList(){
        soundClipsAdapter.clear();
        soundClipsAdapter.mMemoryCache.evictAll();
        clipIds = tinydb.getListString("clipIDs");
        clipsMap = new HashMap<String, SoundClip>();
        loadSoundClips();

        maxnumSoundClips = clipIds.size();
        soundClipsAdapter = new SoundClipsAdapter(context);
        soundClipsAdapter.addAll(getItemsMiniClips());
        clipGridView.setAdapter(soundClipsAdapter);
    }



    public void loadSoundPoolInBg(final ArrayList<String> clipPathsArray){
        final AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                soundPoolPlayer = new SoundPoolPlayer(clipPathsArray);
            }
        };
        AsyncJob.doInBackground(job);
    }


    /**
     * Adapter items are plain indices 0..size-1; the adapters resolve each index to its object.
     */
    private ArrayList<Integer> getItemsFilter() {
        final ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < dspIds.size(); i++) {
            list.add(i);
        }
        return list;
    }

    private ArrayList<Integer> getItemsMiniClips() {
        final ArrayList<Integer> list = new ArrayList<Integer>();

        for (int i = 0; i < clipIds.size(); i++) {
            list.add(i);
        }
        return list;
    }

    /**
     * Snapshots the currently active filter as the starting filter, gives the take empty timelines
     * and a fresh stopwatch, and sets both recording and busy.
     */
    public void startRecordingEffects() {
        usedStartFilterIndex = activeFilterIndex;
        effectsAndTimes = new ArrayList<>();
        clipsAndTimes = new ArrayList<>();
        stopWatch = new StopWatch();
        recording = true;
        busy = true;
    }

    /**
     * Only recording is cleared; busy stays set until onVideo's main-thread job runs.
     */
    public void stopRecordingEffects() {
        recording = false;
    }

    /**
     * Opens the share dialog and starts ToonBuilder on the toon. While building, the play, share,
     * remove-logo and format controls are locked or deferred. Once the plain video file exists it
     * is saved, the toon is added to the collection, and the logo step starts. When the logo build
     * reports progress, the logo version becomes the shared file and plays automatically.
     * Dismissing the dialog recreates the activity for a new take.
     */
    public void showShareToonDialog(Toon toon, boolean inOrigSize){
        shareDialog = new Dialog(this);
        shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shareDialog.setContentView(R.layout.share_toon_dialog);
        final VideoView videoView = (VideoView) shareDialog.findViewById(R.id.previewVideo);
        final ImageView curtain = (ImageView) shareDialog.findViewById(R.id.video_curtain);
        final FrameLayout playBtnHolder = (FrameLayout) shareDialog.findViewById(R.id.play_Btn_holder);
        final HoloCircularProgressBar progressBar = (HoloCircularProgressBar) shareDialog.findViewById(R.id.build_Progress);
        final ImageView playBtn = (ImageView) shareDialog.findViewById(R.id.playBtn);
        final RadioButton videoTv = (RadioButton) shareDialog.findViewById(R.id.share_as_video_toggle);
        final RadioButton gifTV = (RadioButton) shareDialog.findViewById(R.id.share_as_gif_toggle);
        final TextView videoOptionTw = (TextView) shareDialog.findViewById(R.id.video_option_tv);
        final TextView videoStatus = (TextView) shareDialog.findViewById(R.id.vidStatusTv);
        removeLogoView = (LinearLayout) shareDialog.findViewById(R.id.removeLogoBtn);
        final GifImageView gifiv = (GifImageView) shareDialog.findViewById(R.id.gif_image_view);

        final ImageButton shareNowBtn = (ImageButton) shareDialog.findViewById(R.id.share_nowBtn);
        ImageButton retakeBtn = (ImageButton) shareDialog.findViewById(R.id.retakeBtn);

        // The cover made in onVideo is shown as a curtain over the video view until playback
        // starts.
        Picasso.with(context)
                .load(new File(toonO.coverPath))
                .fit().centerInside().into(curtain);
        playBtn.setEnabled(false);
        removeLogoClickedWhileBuilding = false;
        // Remove-logo state is reset for every dialog, so a purchase applies only to the video
        // being built.
        processingShareFile = false; purchasedRemoveLogo = false;
        shareNowBtn.setEnabled(false);
        final ToonBuilder toonBd = new ToonBuilder(context, toon);

        // Passing false turns image downsizing off in the builder. Every call in this class passes
        // false.
        if(!inOrigSize){
            toonBd.downsizeImages = false;
        }


        // Deletes the toon's folder in the background. It then removes the toon from TinyDB and
        // from the allToons list and dismisses the dialog, which recreates the activity.
        retakeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
                    @Override
                    public void doOnBackground() {
                        File tempFolder = setupCustomFile(".SoundWand/Toons/" + toonName);
                        final String folderPath = tempFolder.getPath();
                       DeleteRecursive(new File(folderPath));
                    }
                };

                AsyncJob.doInBackground(job);
                tinydb.remove(toonName);
                removeToonFromCollection(toonO.id);
                shareDialog.dismiss();
            }
        });

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo(videoView, sharingVideoPath, curtain, playBtnHolder);
            }
        });

        // During the build the tap is queued and replayed when the build reports readiness.
        // Without a purchase it starts the remove_logo purchase. After purchase it switches the
        // share path to the logo-free file, slides the button out and plays that file.
        removeLogoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(processingShareFile){
                    removeLogoClickedWhileBuilding = true;
                    toast("please wait..");
                    return;
                } if(!purchasedRemoveLogo) {
                    purchasedItem = "remove_logo";
                    billingProcessor.purchase(myActivity, "remove_logo");
                }else{
                    sharingVideoPath = toonBd.toonO.readyToonPath;
                    YoYo.with(Techniques.SlideOutRight).duration(350).playOn(removeLogoView);
                    playVideo(videoView, sharingVideoPath, curtain, playBtnHolder);
                }
            }
        });

        // While building, the change is undone at once. Otherwise checking video shows the video
        // views and unchecks GIF, and unchecking video checks GIF, so exactly one format is
        // selected.
        videoTv.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(processingShareFile){
                        buttonView.setChecked(!isChecked);

                    toast("please wait..");
                }else {
                    if (isChecked == true) {
                        gifTV.setChecked(false);
                        playBtnHolder.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.VISIBLE);
                        curtain.setVisibility(View.VISIBLE);
                        gifiv.setVisibility(View.GONE);

                    } else {
                        gifTV.setChecked(true);
                    }
                }
            }
        });

        // Shares whichever path is current: the logo version after the build, or the plain one
        // after a logo purchase.
        shareNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(processingShareFile){
                    toast("please wait..");
                }else {
                    shareVideo(sharingVideoPath, toon);
                }
            }
        });

        shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                previewPlaying = false;
                purchasedRemoveLogo = false;
                // recreate rebuilds the activity, so onCreate makes a new Toon and the next take
                // starts clean.
                recreate();
            }
        });

        shareDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(shareDialog.getWindow().getAttributes());
        // Height -1 is MATCH_PARENT. The width is the screen width divided by 1.82, for example
        // 1920 px gives 1054 px. The attributes are applied after show so they override the
        // dialog's defaults.
        lp.height =-1;
        lp.width = (int) (screenWidth / 1.82f);
        shareDialog.show();
        shareDialog.getWindow().setAttributes(lp);

        processingShareFile = true;
        toonBd.buildToonVideo();

        rotateView(playBtn, true);
        playBtn.setEnabled(false);
        shareNowBtn.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // The builder reports progress from a worker. Each update is moved to the main thread,
        // where the UI is branched on whether the logo step has started.
        toonBd.setToonVideoBuildListener(new ToonBuilder.ToonVideoBuildListener() {
            @Override
            public void onProgressUpdated(final float progressPercentage, final Toon builtToon) {
                AsyncJob.OnMainThreadJob job = new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        if (!toonBd.addingLogo) {
                            testCounter++;
                            // The first update after the plain file appears saves the built toon
                            // and starts adding the logo.
                            File dummy = new File(toonBd.toonO.readyToonPath);
                            if (dummy.exists()) {
                                saveToonObject(true, builtToon);
                                saveToonToCollection();
                                toonBd.addLogoToVideo(toonBd.toonO.readyToonPath);
                                // Expected logo time in ms is twice the take length plus 3 s. For
                                // a 7-second take that is 7 * 2 * 1000 + 3000 = 17000 ms for the
                                // ring.
                                progressDuration = toonO.maxAnimTime * 2 * 1000;
                                progressDuration = progressDuration + 3000;
                                progressBar.setDefaultAnimationTime(progressDuration);

                                progressBar.updateProgressBarAnimate(progressBar, 1);
                                if (new Random().nextBoolean()) {
                                    videoStatus.setText("finalyzing effects .. pls wait...");
                                } else {
                                    videoStatus.setText("finalyzing effects... pls wait ..");
                                }
                            } else {
                                if (new Random().nextBoolean()) {
                                    videoStatus.setText("applying effects..");
                                } else {
                                    videoStatus.setText("applying effects ..");
                                }
                            }
                        } else {
                            // Once addingLogo is set, the build is treated as done. Controls are
                            // unlocked, the spinner stops, the share path becomes the logo
                            // version, and playback starts by a simulated play tap.
                            videoStatus.setText("Video is ready ");
                            progressDuration = 700;
                            processingShareFile = false;
                            progressBar.setDefaultAnimationTime(progressDuration);
                            progressBar.updateProgressBarAnimate(progressBar, 1);
                            playBtn.setEnabled(true);
                            shareNowBtn.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            playBtn.setEnabled(true);
                            sharingVideoPath = toonBd.readyToonWithLogoPath;
                            shareNowBtn.setEnabled(true);
                            rotateView(playBtn, false);
                            playBtn.callOnClick();

                        }

                        // Replays a remove-logo tap made during the build. Because
                        // processingShareFile may now be false, it reaches the purchase or swap
                        // branch.
                        if (removeLogoClickedWhileBuilding) {
                            removeLogoClickedWhileBuilding = false;
                            removeLogoView.callOnClick();
                        }
                    }
                };
                AsyncJob.doOnMainThread(job);
            }
        });


    }

    /**
     * Puts the current toon's id at the front of the stored allToons list, newest first.
     */
    public void saveToonToCollection(){
        ArrayList<String> toonsArray = tinydb.getListString("allToons");
        toonsArray.add(0, toonO.id);
        tinydb.putListString("allToons", toonsArray);
    }

    /**
     * ArrayList.remove(Object) drops only the first matching id. It does nothing if the id is
     * absent.
     */
    public void removeToonFromCollection(String id){
        ArrayList<String> toonsArray = tinydb.getListString("allToons");
        toonsArray.remove(id);
        tinydb.putListString("allToons", toonsArray);
    }

    /**
     * Non-cancelable spinner dialog sized to a third of the screen width and two thirds of its
     * height. Only the effect and SoX completion paths, or applySelectedEffect's no-effect branch,
     * dismiss it.
     */
    public void showLoadingDialog(){
        loadingDialog = new Dialog(this);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);

        final SpinnerLoading spiiin = (SpinnerLoading)loadingDialog.findViewById(R.id.spinner_loading);
        spiiin.setPaintMode(1);
        spiiin.setCircleRadius((int)DpToPixel(7, context));
        spiiin.setItemCount(8);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(loadingDialog.getWindow().getAttributes());
        lp.height = (int) (screenHeight/1.5f);
        lp.width = (int) (screenWidth/3.0f);
        loadingDialog.show();
        loadingDialog.getWindow().setAttributes(lp);
    }

    /**
     * Scales dp by densityDpi over the 160 dpi baseline. For example, 7 dp at 480 dpi is 7 * 3 =
     * 21 px.
     */
    public static float DpToPixel(float value, Context ctx) {
        // Get resources.
        Resources r = ctx.getResources();
        return value * (r.getDisplayMetrics().densityDpi / 160f);
    }

    Boolean instructedToPlay;
    /**
     * Ignored while a preview is already playing. The play holder is hidden, the path is set, and
     * playback starts on prepare, hiding the curtain. Completion shows the curtain and play button
     * again and clears both flags so it can be replayed.
     */
    public void playVideo(final VideoView vidView, String downPath, final ImageView curtain, final FrameLayout playBtnHolder){
        if(previewPlaying){ return; } else {
            instructedToPlay = true;
        }
        playBtnHolder.setVisibility(View.INVISIBLE);
        vidView.setVideoPath(downPath);
        vidView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if(instructedToPlay){
                    mediaPlayer.start();
                    curtain.setVisibility(View.GONE);
                    playBtnHolder.setVisibility(View.GONE);
                    previewPlaying = true;
                }
            }
        });
        vidView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                curtain.setVisibility(View.VISIBLE);
                playBtnHolder.setVisibility(View.VISIBLE);
                previewPlaying = false;
                instructedToPlay = false;

            }
        });

    }

    /**
     * Writes the toon as Gson JSON into the launching intent under EditedObject and sets
     * RESULT_OK, so the caller receives it when the activity finishes.
     */
    public void allotToonObjectIntoIntent() {
        Intent resultLoadIntent = getIntent();
        resultLoadIntent.putExtra("EditedObject", new Gson().toJson(toonO));
        setResult(RESULT_OK, resultLoadIntent);
    }

    /**
     * Shows a tooltip anchored to the view and removes it 5 seconds later. The click listener is
     * empty, so tapping the tip does nothing extra.
     */
    public void showToolTip(View targetView, String tipText, int color){

            ToolTip toolTip = new ToolTip()
                    .withText(tipText)
                    .withColor(color)
                    .withShadow()
                    .withAnimationType(ToolTip.AnimationType.FROM_TOP);

            ToolTipView tipView = toolTipRelativeLayout.showToolTipForView(toolTip, targetView);
            tipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                @Override
                public void onToolTipViewClicked(ToolTipView toolTipView) {

                }
            });

         waitAndRemoveToolTip(tipView, 5000);
    }

    /**
     * Camera start is delayed so it runs after the activity has resumed. The same runnable is used
     * whether or not the camera was running.
     */
    public void waitAndRefreshCameraView(int delay) {
        Runnable task = new Runnable() {
            public void run() {
                cameraView.invalidate();
                cameraView.start(); }
        };
        Handler handy = new Handler();
        handy.postDelayed(task, delay);
    }

    public void waitAndShowSoundclipToolTipRec(int time) {
        Runnable task = new Runnable() {
            public void run() {
            }
        };
        Handler handy = new Handler();
        handy.postDelayed(task, time);
    }

    /**
     * First-run tip for the filter list, posted 5 s after onCreate.
     */
    public void waitAndShowVoiceFiltersToolTip(int time) {
        Runnable task = new Runnable() {
            public void run() {
                showToolTip(filtersHlist, "Change voice while recording", Color.parseColor("#62b4f5"));
            }
        };
        Handler handy = new Handler();
        handy.postDelayed(task, time);
    }

    /**
     * Tip posted 3 s into every take, explaining the filter on/off toggle.
     */
    public void waitAndShowVoiceFiltersToolTipRec(int time) {
        Runnable task = new Runnable() {
            public void run() {
                showToolTip(filtersHlist, "Click to turn on, click to turn off", Color.parseColor("#62b4f5"));
            }
        };
        Handler handy = new Handler();
        handy.postDelayed(task, time);
    }

    /**
     * Shown only if no take is running when the delay ends, so it does not cover the record button
     * mid-recording.
     */
    public void waitAndShowRecordingTOoltip(int delay) {
        Runnable task = new Runnable() {
            public void run() {
                if(!recording){
                    showToolTip(record7Seconds, "Start recording", Color.parseColor("#62b4f5"));
                }
            }
        };
        Handler handy = new Handler();
        handy.postDelayed(task, delay);
    }

    public void waitAndRemoveToolTip(final ToolTipView tooltip, int delay) {
        Runnable task = new Runnable() {
            public void run() {
                tooltip.remove();
            }
        };
        Handler handy = new Handler();
        handy.postDelayed(task, delay);
    }

    /**
     * Appends a filter switch at the current stopwatch time; null means filters off. On the first
     * stamp of a take, if a filter was already active, that filter is inserted at time 20 first so
     * the start is covered. Example: filter 1 active, the user picks filter 3 at elapsed 2500,
     * giving [(20, f1), (2500, f3)].
     */
    public void stampEffectK(DuckyDspObj obj) {

        if (effectsAndTimes.isEmpty() && activeFilterIndex != -1) {
            effectsAndTimes.add(new Example.EffectAndTime(20, getDspObj(activeFilterIndex)));
        }
        effectsAndTimes.add(new Example.EffectAndTime((int) stopWatch.elapsedTime(), obj));
    }

    /**
     * One "Options" item opens SoundClipManager for the long-pressed clip. PICK_SOUND_CLIP reloads
     * the grid on return.
     */
    private void showPopupMenuClipsGrid(View view, final int longClickedIndex) {

        popupMenu = new PopupMenu(context, view);
        Menu menu = popupMenu.getMenu();
        menu.add(0, 1, 0, "Options");

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The grid-visibility check keeps the manager from opening when the grid is no
                // longer on screen.
                if(item.getItemId() == 1) {
                    if(clipGridView.isShown()){
                        Intent intent = new Intent(VideoRecorder.this, SoundClipManager.class);
                        intent.putExtra("LongClickedIndex", longClickedIndex);
                        startActivityForResult(intent, PICK_SOUND_CLIP);
                    }
                    }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Item 1 plays the filter's sample audio, but is refused during a take. Item 2 opens
     * VoiceFilterManager on that filter with EDIT_FILTERS, which reloads the filter list on
     * return.
     */
    private void showPopupMenuFilterGrid(View view, final int longClickedIndex) {

        popupMenu = new PopupMenu(context, view);
        Menu menu = popupMenu.getMenu();
        menu.add(0, 1, 0, "Hear sample");
        menu.add(0, 2, 0, "Options");

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId() ) {
                    case 1:
                        if(recording){
                            toast("finish the recording first");
                            return false;
                        }
                        stopPlayingClip();
                       DuckyDspObj obj = getDspObj(longClickedIndex);
                        playSoundClip(obj.modedSoundPath);
                        break;

                    case 2:
                        if(filtersHlist.isShown()){
                            Intent intent = new Intent(VideoRecorder.this, VoiceFilterManager.class);
                            intent.putExtra("LongClickedIndex", longClickedIndex);
                            startActivityForResult(intent, EDIT_FILTERS);
                        }
                        break;

                }
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Horizontal list adapter whose items are filter indices. Each cell shows the 1-based number,
     * the icon and an on/off indicator read from activeFilterList, and taps toggle the single
     * active filter.
     */
    private class VoiceFiltersAdapter extends ArrayAdapter<Integer> {
        View view;
        ViewHolder viewHolder;
        private LruCache<String, Bitmap> mMemoryCache;

        public VoiceFiltersAdapter(final Context context) {

            // Cache budget is one twentieth of the max heap in KB, and sizeOf counts KB so the
            // units match. For example, a 256 MB heap gives 262144 / 20 = 13107 KB.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024) / 20;
            mMemoryCache = new LruCache<String, Bitmap>(maxMemory) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        private class ViewHolder {
            TextView widgetIndex;
            View stateIndicator;
            ImageView clipIcon;
            LinearLayout filterView;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            view = convertView;

            // Standard holder reuse: a new cell is inflated only when no recycled view is offered.
            // Otherwise its tagged holder is reused and rebound below.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.filter_activation_widget, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.widgetIndex = (TextView) view.findViewById(R.id.widget_index);
                viewHolder.stateIndicator = (View) view.findViewById(R.id.filter_togggle_indicator);
                viewHolder.clipIcon = (ImageView) view.findViewById(R.id.filter_icon);
                viewHolder.filterView = (LinearLayout) view.findViewById(R.id.the_filter_widget);
                view.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final int filterIndex = getItem(position);
            if(activeFilterList.get(filterIndex)){
                setViewBg(viewHolder.stateIndicator, true);
            }else{
                setViewBg(viewHolder.stateIndicator, false);
            }

            // The 1-based label is what getWidgetIndex parses back to find the index, so it must
            // stay in this format.
            viewHolder.widgetIndex.setText((filterIndex + 1) + "");

            setImageView(viewHolder, filterIndex);
            // Turns off a different active filter, then toggles the tapped one. During a take each
            // change is stamped at the current time: turning off stamps null, turning on stamps
            // that filter. The list is then redrawn so the indicators match.
            viewHolder.filterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int widgetIndex = getWidgetIndex(v);

                    // Only the old flag is cleared here; activeFilterIndex is overwritten by the
                    // branch below.
                    if(activeFilterIndex != -1){
                        if(activeFilterIndex != widgetIndex) {
                            activeFilterList.set(activeFilterIndex, false);
                        }
                    }

                    if (activeFilterList.get(widgetIndex)){
                        activeFilterList.set(widgetIndex, false);
                        if (recording) {
                            stampEffectK(null);
                        }
                        activeFilterIndex = -1;
                    }else {
                        if(recording){
                            stampEffectK(getDspObj(widgetIndex));
                        }
                        activeFilterList.set(widgetIndex, true);
                        activeFilterIndex = widgetIndex;
                    }

                    voiceFiltersAdapter.notifyDataSetChanged();

                }
            });

            // While recording the long press is declined. Otherwise the filter popup is anchored
            // to the cell's parent.
            viewHolder.filterView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (recording) {
                        return false;
                    }
                    View parentView = (View)v.getParent();
                    int widgetIndex = getWidgetIndex(v);
                    showPopupMenuFilterGrid(parentView, widgetIndex);;
                    return true;
                }
            });

            return view;
        }

        /**
         * Indicator bitmaps are decoded once and cached, keyed by the drawable resource id as a
         * string, so recycled cells reuse them.
         */
        private void setViewBg(View view, boolean isOn){
            Bitmap bm;
            String id = "";

            if(isOn){
                id = R.drawable.snote_btn_pressed_holo_dark + "";
                bm = getBitmapFromMemCache(id);
                if (bm == null) {
                    bm = BitmapFactory.decodeResource(getResources(), R.drawable.snote_btn_pressed_holo_dark);
                    addBitmapToMemoryCache(id, bm);
                }
                view.setBackground(new BitmapDrawable(getResources(), bm));
            }else{
                id = R.drawable.snote_popup_in_bg02 + "";
                bm = getBitmapFromMemCache(id);
                if (bm == null) {
                    bm = BitmapFactory.decodeResource(getResources(), R.drawable.snote_popup_in_bg02);
                    addBitmapToMemoryCache(id, bm);
                }
                view.setBackground(new BitmapDrawable(getResources(), bm));

            }

        }

        /**
         * Icons are cached by their file path and loaded from TinyDB storage on a miss.
         */
        private void setImageView(ViewHolder holder, int index) {

            String imgPath = getDspObj(index).iconPath;
            Bitmap bitmap = getBitmapFromMemCache(imgPath);
            if (bitmap == null) {
                bitmap = tinydb.getImage(imgPath);
                addBitmapToMemoryCache(imgPath, bitmap);
            }
            holder.clipIcon.setImageBitmap(bitmap);

        }


        /**
         * Stores only absent keys, so an already cached bitmap is never replaced.
         */
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }
        /**
         * Any exception from the cache lookup is treated as a miss and returns null.
         */
        private Bitmap getBitmapFromMemCache(String key) {
            try {
                return mMemoryCache.get(key);
            } catch (Exception e) {
                return null;
            }
        }

    }

    /**
     * Grid adapter whose items are sound clip indices. Each cell shows the 1-based number, the
     * clip name and the icon. Taps are handled by the grid's own listeners, and the copy button
     * holder is always hidden here.
     */
    private class SoundClipsAdapter extends ArrayAdapter<Integer> {
        View view;
        ViewHolder viewHolder;
        private LruCache<String, Bitmap> mMemoryCache;

        public SoundClipsAdapter(final Context context) {

            // Same budget as the filter adapter: one twentieth of the max heap, counted in KB.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024) / 20;
            mMemoryCache = new LruCache<String, Bitmap>(maxMemory) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        private class ViewHolder {
            ImageView clipIcon;
            TextView widgetIndex;
            AutoScaleTextView nameTV;
            ImageButton copyClip;
            FrameLayout copyBtnParent;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            view = convertView;

            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.mini_sound_clip_widget, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.widgetIndex = (TextView) view.findViewById(R.id.widget_index);
                viewHolder.clipIcon = (ImageView) view.findViewById(R.id.mini_clip_icon);
                viewHolder.nameTV = (AutoScaleTextView) view.findViewById(R.id.sound_clip_name_textview);
                viewHolder.copyClip = (ImageButton) view.findViewById(R.id.copy_mini_clip);
                viewHolder.copyBtnParent = (FrameLayout) view.findViewById(R.id.copy_btn_holder);


                view.setTag(viewHolder);
                // Turns off the system click sound on the cell, so only the clip itself is heard
                // when tapped.
                view.setSoundEffectsEnabled(false);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final int miniClipIndex = getItem(position);
            viewHolder.widgetIndex.setText((miniClipIndex + 1) + "");
            viewHolder.nameTV.setText(getSoundClip(miniClipIndex).name);

            viewHolder.copyBtnParent.setVisibility(View.INVISIBLE);
            setImageView(viewHolder, miniClipIndex);
            return view;
        }


        private void setImageView(ViewHolder holder, int index) {

            String imgPath = getSoundClip(index).iconPath;
            Bitmap bitmap = getBitmapFromMemCache(imgPath);
            if (bitmap == null) {
                bitmap = tinydb.getImage(imgPath);
                addBitmapToMemoryCache(imgPath, bitmap);
            }
            holder.clipIcon.setImageBitmap(bitmap);

        }

        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }
        private Bitmap getBitmapFromMemCache(String key) {
            try {
                return mMemoryCache.get(key);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Take length in seconds, as stored from selectedDuration, passed to SoX as the duration when
     * pasting clips.
     */
    public double getDurationForAudio() {
        return toonO.maxAnimTime;
    }

    /**
     * Persists toonO under toonName, either on a background job or right away on the caller's
     * thread.
     */
    public void saveToonObject(boolean async) {

        if (async) {
            AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
                @Override
                public void doOnBackground() {
                    tinydb.putObject(toonName, toonO);
                }
            };

            AsyncJob.doInBackground(job);
        } else {
            tinydb.putObject(toonName, toonO);
        }
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Same as above but for a given toon, such as the one returned by the builder, still stored
     * under this activity's toonName.
     */
    public void saveToonObject(boolean async, final Toon toonObj) {

        if (async) {
            AsyncJob.OnBackgroundJob job1 = new AsyncJob.OnBackgroundJob() {
                @Override
                public void doOnBackground() {
                    tinydb.putObject(toonName, toonObj);
                }
            };

            AsyncJob.doInBackground(job1);
        } else {
            tinydb.putObject(toonName, toonObj);
        }
    }

    /**
     * Starts an endlessly repeating 350 ms full turn around the view's centre, or clears it. The
     * work is posted to the main thread, and the size is read there so the pivot uses the laid-out
     * dimensions.
     */
    public static void rotateView(final View view, boolean rotateEnabled) {

        if (rotateEnabled) {
            AsyncJob.OnMainThreadJob job = new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    float pivotX = view.getWidth() / 2.0f;
                    float pivotY = view.getHeight() / 2.0f;
                    final RotateAnimation rotateAnim = new RotateAnimation(0.0f, 360.0f, pivotX, pivotY);
                    rotateAnim.setRepeatCount(Animation.INFINITE);
                    rotateAnim.setDuration(350);
                    view.startAnimation(rotateAnim);
                }
            };
            AsyncJob.doOnMainThread(job);
        } else {
            AsyncJob.OnMainThreadJob job2 = new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    view.clearAnimation();
                }
            };
            AsyncJob.doOnMainThread(job2);
        }
    }



    /**
     * Increments highestAudNum before building the name. For example, a count of 0 becomes 1 and
     * gives Audios/AudioLayers/AudioLayer1.wav. The folder is created if needed; the file itself
     * is not.
     */
    public String getPathForNewlayer() {

        s.highestAudNum = s.highestAudNum + 1;
        String folder = ".SoundWand/Toons/" + toonName + "/Audios/AudioLayers";
        String fileName = "AudioLayer" + s.highestAudNum + ".wav";
        String destPath = setupAudioFolder(folder, fileName);

        return destPath;
    }

    /**
     * Ensures the FFmpeg temp folder exists and stores its path in TinyDB under
     * previewVidFFmpegTempFolder.
     */
    public File getTempDirectory(){
        File tempFolder = setupCustomFile(".SoundWand/FFmpegTemp");
        tinydb.putString("previewVidFFmpegTempFolder", tempFolder.getPath());
        return tempFolder;
    }

    /**
     * Creates the folder under the app's external folder if it is missing. A failed mkdirs is only
     * logged, and the File is returned either way.
     */
    public File setupCustomFile(String customName) {
        File parent = Tools.getExternalFolder(context);
        File dir = new File(parent, customName);

        boolean isPresent = true;
        if (!dir.exists()) {
            isPresent = dir.mkdirs();
        }
        if (!isPresent) {
            Log.e("While creatingsave path", "Default Save Path Creation Error");
        }
        return dir;
    }

    /**
     * Deletes children first, because File.delete cannot remove a non-empty directory.
     */
    public static void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                DeleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Ensures the folder exists and returns folder + "/" + fileName as a path string. No file is
     * created.
     */
    public String setupAudioFolder(String customName, String fileName) {

        File parent = Tools.getExternalFolder(context);
        File dir = new File(parent, customName);
        boolean isPresent = true;
        if (!dir.exists()) {
            isPresent = dir.mkdirs();
        }
        if (!isPresent) {
            Log.e("While creatingsave path", "Default Save Path Creation Error");
        }
        String path = dir.getPath() + "/" + fileName;
        return path;
    }

    public void shareVideo(String vidPath, Toon toon) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The URI comes from the FileProvider whose authority is the package name plus
        // ".provider". The read grant flag lets the chosen app open it.
        Uri videoURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(vidPath));
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, toon.title);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, videoURI);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Create yours in the SoundWand app: " + "play.google.com/store/apps/details?id=com.alroza.soundwand");
        startActivity(Intent.createChooser(shareIntent, "Share via.."));
    }

    /**
     * Reads the music stream volume in the background and asks the user to raise it when it is 0.
     */
    public void notifyUserIfVolumeIsOff() {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (volume < 1 ) {
                    toast("Please turn the volume up");
                }
            }
        });
    }

    /**
     * Posts to the main thread so background jobs can call it safely.
     */
    public void toast(final String theText) {

        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(getApplicationContext(), theText, Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * Returns the first limit characters of a random UUID string; limit must be at most 36. With
     * 8, the result is the UUID's first hex group.
     */
    public static String getRandomSring(int limit){
        String random = UUID.randomUUID().toString().substring(0,limit);
        return random;
    }
    /**
     * Inverse of the adapters' 1-based labels: a widget showing "3" gives index 2. It throws if
     * the view has no numeric widget_index label.
     */
    public static int getWidgetIndex (View view){
        return Integer.valueOf(((TextView)view.findViewById(R.id.widget_index)).getText().toString()) - 1;

    }
    private void getScreenDimensions() {

        // Display.getWidth and getHeight give the app's display size in pixels. The dialog sizes
        // are derived from them.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

    }

    /**
     * remove_logo sets the flag, consumes the purchase and replays the remove-logo tap, which now
     * takes the purchased branch. Each duration SKU stores its own flag plus every shorter one;
     * for example, 30 s also unlocks 15 s and 10 s. Every SKU is then consumed.
     */
    @Override
    public void onProductPurchased(String s, PurchaseInfo purchaseInfo) {
        if(s.equals("remove_logo")) {
            purchasedRemoveLogo = true;
            consumePurchase(s);
            removeLogoView.callOnClick();
            toast("removing logo..");
        }else if(s.equals("ten_sec_duration_activated")){
            tinydb.putBoolean("ten_sec_duration_activated", true);
            toast("Recording up to 10 seconds now activated ✓");
        } if(s.equals("fifteen_sec_duration_activated")){
            tinydb.putBoolean("fifteen_sec_duration_activated", true);
            tinydb.putBoolean("ten_sec_duration_activated", true);
            toast("Recording up to 15 seconds now activated ✓");
        } if(s.equals("thirty_sec_duration_activated")){
            tinydb.putBoolean("thirty_sec_duration_activated", true);
            tinydb.putBoolean("fifteen_sec_duration_activated", true);
            tinydb.putBoolean("ten_sec_duration_activated", true);
            toast("Recording up to 30 seconds now activated ✓");
        } if(s.equals("whole_vid_duration_activated")){
            tinydb.putBoolean("whole_vid_duration_activated", true);
            tinydb.putBoolean("thirty_sec_duration_activated", true);
            tinydb.putBoolean("fifteen_sec_duration_activated", true);
            tinydb.putBoolean("ten_sec_duration_activated", true);

        }
        consumePurchase(s);
    }
    @Override
    public void onBillingError(int i, Throwable throwable) {

    }
    @Override
    public void onBillingInitialized() {
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    /**
     * Consumes the SKU so it can be bought again. Both success and error are ignored.
     */
    public void consumePurchase(String sku) {
        billingProcessor.consumePurchaseAsync(sku, new BillingProcessor.IPurchasesResponseListener() {
            @Override
            public void onPurchasesSuccess() {

            }

            @Override
            public void onPurchasesError() {

            }
        });
    }

    /**
     * Reloads the clip or filter list after any child activity returns, regardless of result code,
     * since that activity may have added or edited items.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case PICK_SOUND_CLIP:
            refreshSoundClipsList();

            break;

            case ACTION_SC:
            refreshSoundClipsList();
            break;

            case EDIT_FILTERS:
            refreshFiltersList();

            break;

            case ACTION_VF:
            refreshFiltersList();
            break;
        }
    }

}
