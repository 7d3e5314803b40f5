/*
 * Lets the user attach vibration effects to single frames of a stored animation, preview the
 * result as a video with vibrations in step with it, and build that video in the background.
 * onCreate loads the Toon object from TinyDB and pads its per-frame haptic lists to the frame
 * count. It then binds the effect category tabs, the effect list, the use-case list and the frame
 * browser, and calls prepareToon, which mixes audio layers with SoX when needed and renders frames
 * plus audio into ReadyToon.mp4 with ffmpeg. Playback starts the VideoView together with a
 * fixed-rate Timer that walks h.hapticInts frame by frame, and frame edits are written back
 * through saveToonObject.
 */
package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.CycleInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.HapticAccessInts;
import com.alroza.flipplanet.util.HapticAccessNames;
import com.alroza.flipplanet.util.HapticAccessUseCases;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.soundwand.AudioEditor;
import com.alroza.soundwand.R;
import com.alroza.soundwand.util.Tools;
import com.immersion.uhl.Launcher;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.ScaleInAnimationAdapter;
import com.nineoldandroids.animation.Animator;
import com.pierfrancescosoffritti.youtubeplayer.player.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView;
import com.sephiroth.hlistview.widget.HListView;
import com.skyfishjy.library.RippleBackground;
import com.squareup.picasso.Picasso;
import com.thuytrinh.android.collageviews.HapticEditorMultiTouchListener;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

import it.sephiroth.android.library.hlistviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.sox.SoxController;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.MediaDesc;
import org.ffmpeg.android.ShellUtils;

/**
 * Keeps all editing state in fields shared by the listeners, adapters and timers. The Boolean
 * flags guard slide animations and playback against re-entry. The h lists hold one entry per
 * frame: an effect id of 0 or more, -1 for no effect, or a lower value such as -2 meaning stop the
 * vibration on that frame.
 */
public class HapticEditor extends Activity {

    //region Variables

    ListView selectEffectList, useCasesList;
    /**
     * Horizontal list with one HapticFramesAdapter widget per frame path, wrapped in a
     * SwingRightInAnimationAdapter in onCreate.
     */
    public HListView frameBrowserLv;
    /**
     * The fourteen category tabs all share one click listener from setListeners, which maps them
     * to selectedTabIndex 0 to 13 in the same order as effectImages and both colour arrays.
     */
    LinearLayout engineTab,
            weaponsTab,explosionTab,
            buzzTab,buzzBumpsTab,alertTab,
            singleClickTab,doubleClickTab,
            tripleClickTab,
            collisionTab,textureTab,
            rampUpTab, rampDownTab,
            pulsesTab;
    /**
     * Panel slid down by its own height to reveal the video player and slid back up by the same
     * height to hide it.
     */
    LinearLayout examplesHolder;

    /**
     * framesBrowserHolder is moved up and down by the height of hapticTabsHolder to show or hide
     * the tabs; playBtnHolder and videoCurtain cover the VideoView whenever no preview is running.
     */
    FrameLayout hapticTabsHolder, framesBrowserHolder,
            playBtnHolder,videoHolder, rootView;

    /**
     * Per-category arrays of effect ids; built around vib, and looked up with the same tab order
     * as vibNames and vibUses.
     */
    public HapticAccessInts vibInts;
    HapticAccessNames vibNames;
    HapticAccessUseCases vibUses;
    /**
     * The two list adapters are created once in onCreate and refilled by loadTextureTab,
     * loadTabData and the effect row click.
     */
    EffectLevelsAdapter effectsNamesAdapter;
    effectUseCasesAdapter useCaseAdapter;
    /**
     * Filled by getScreenDimensions and used only to size the tutorial prompt dialog.
     */
    int screenWidth,screenHeight;

    Context context;
    public Launcher vib;
    /**
     * selectedEffectInt is the effect id of the chosen row in the current tab; maxnum is the
     * number of effect names in that tab.
     */
    public int selectedEffectInt,maxnum;
    /**
     * selectedEffectIndex is the row index inside the current tab; videoHapticIndex is the frame
     * the haptic timer reads next, reset to 0 on stop and after the last frame.
     */
    public int selectedEffectIndex,videoHapticIndex;
    /**
     * Incremented on every effect preview; waitSmallAndStopPlayingVibration stops the vibration
     * only if no newer preview changed it during the delay.
     */
    public int activeEffectToken;
    /**
     * Copied from toonO.fps; it sets the haptic timer period, the per-frame duration and the total
     * length passed to ffmpeg.
     */
    public int selectedFPS;
    /**
     * One string per effect in the current tab, each holding several use-case examples joined by
     * "//".
     */
    String[] selectedUseCases;
    TextView selectedEffectTv;

    /**
     * effectNamesList and effectIntList are parallel: row i shows effectNamesList.get(i) and
     * previews effectIntList.get(i).
     */
    public ArrayList<String> effectNamesList;
    ArrayList<Integer> effectIntList;
    ArrayList<String> effectUseCases;
    /**
     * showTabsAnimating and showVideoPlayerAnimating block clicks while a slide runs;
     * previewPlaying stops a second playVideo; instructedToPlay lets onPrepared start only if
     * playback is still wanted; activityOn is cleared in onDestroy so late build callbacks skip
     * marking the video ready.
     */
    public Boolean showTabsAnimating, vidPlayerShowing, previewPlaying,
            instructedToPlay, tabsShowing,showVideoPlayerAnimating, activityOn;

    ImageButton showTabsToggler, playToonBtn, doneEditing;
    /**
     * A cancelled java.util.Timer cannot schedule again, so playToonHaptics makes a fresh Timer
     * for each run.
     */
    Timer hapticTimer;
    /**
     * Only created by startZombieTImersKiller.
     */
    Timer zombieTimerChecker;

    /**
     * dummyEffect is the fixed pad that plays the bounce animation; draggableEffect is laid over
     * it at the same screen spot and carries the multi-touch listener.
     */
    public ImageView dummyEffect,draggableEffect, videoCurtain, playBtn;
    HapticFramesAdapter framesAdapter;
    public int selectedTabIndex;
    public int selectedTab;
    /**
     * Resting translationY of a frame widget's info board, captured when a widget is first
     * inflated and restored on each bind.
     */
    float widgetInfoInitTransY;
    /**
     * Indexed by selectedTabIndex, so both colour arrays hold exactly 14 entries, one per tab.
     * Light marks the selected effect row and every use-case row; dark marks unselected effect
     * rows.
     */
    public static String[] effectColorsLight = new String[] {
            "#b6d5a0","#ec9e9c","#f0d48c", "#96e0ed",
            "#fee6b8","#e1d3f1","#93d4c7",
            "#ea999a","#ebbe88","#bfdc93",
            "#fce7e6","#a3dbf6","#eda7cc",
            "#b2b5da"};

    public static String[] effectColorsDark = new String[] {
            "#94bf75","#cf6955","#ddac2d", "#40a9bd",
            "#f2c279","#c79bf6","#389581",
            "#d14d4f","#de8c2e","#87b343",
            "#f7bebd","#44a9df","#cc669b",
            "#747ab9"};

    /**
     * Tab icon for each selectedTabIndex, in tab order 0 to 13. h.resIDs values below its length
     * are read as indexes into this array in setImageViewRes.
     */
    public static Integer[] effectImages = new Integer[] {
            R.drawable.haptic_texture,R.drawable.haptic_collision, R.drawable.haptic_engine,R.drawable.haptic_weapon,
            R.drawable.haptic_explosion,R.drawable.haptic_buzz, R.drawable.haptic_buzz_bump,
            R.drawable.haptic_single_click,R.drawable.haptic_double_click, R.drawable.haptic_triple_click,
            R.drawable.haptic_alert,R.drawable.haptic_ramp_up, R.drawable.haptic_ramp_down,
            R.drawable.haptic_pulse};

    /**
     * Screen position of dummyEffect, recorded in waitAndPositionDraggableEffect when the
     * draggable copy is placed over it.
     */
    public Point effectPadPoint;
    /**
     * Scaling and rotation are switched off in onCreate, so the draggable effect can only be
     * moved.
     */
    HapticEditorMultiTouchListener mMultiTouchListener;
    VideoView toonPlayer;
    YouTubePlayer activeYoutubePlayer;
    /**
     * First frame bitmap shown as the video curtain; recycled in onDestroy.
     */
    Bitmap initialTvCoverBm;

    /**
     * The Toon is read and written as a whole object under the key "Toon" plus toonID.
     */
    TinyDB tinydb;
    String toonName,toonID;
    public Toon toonO;
    public Toon.Frames f;
    public Toon.Haptics h;
    public Toon.Sound s;
    /**
     * Created in the HapticFramesAdapter constructor; it holds effect icons keyed by resource id
     * text and preloaded frame thumbnails keyed by file path, sized in kilobytes.
     */
    public LruCache<String, Bitmap> mMemoryCache;
    //endregion Variables

    //region Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=getApplicationContext();
        tinydb=new TinyDB(context);
        setContentView(R.layout.haptic_editor);
        // Runs early so screenWidth and screenHeight are set before any dialog is sized.
        getScreenDimensions();
        //<editor-fold desc="Bindings">
        textureTab = (LinearLayout) findViewById(R.id.haptic_textue_tab);
        collisionTab
                = (LinearLayout) findViewById(R.id.haptic_collision_tab);
        engineTab
                = (LinearLayout) findViewById(R.id.haptic_engine_tab);
        weaponsTab
                = (LinearLayout)  findViewById(R.id.haptic_weapons_tab);

        explosionTab
                = (LinearLayout) findViewById(R.id.haptic_Explosions_tab);
        buzzTab
                = (LinearLayout)  findViewById(R.id.haptic_Buzz_tab);
        buzzBumpsTab = (LinearLayout) findViewById(R.id.haptic_buzz_bump_tab);
        singleClickTab
                = (LinearLayout) findViewById(R.id.haptic_single_click_tab);

        doubleClickTab = (LinearLayout) findViewById(R.id.haptic_double_click_tab);
        tripleClickTab = (LinearLayout) findViewById(R.id.haptic_triple_click_tab);
        alertTab = (LinearLayout) findViewById(R.id.haptic_alert_tab);
        rampUpTab = (LinearLayout) findViewById(R.id.haptic_ramp_up);

        rampDownTab = (LinearLayout) findViewById(R.id.haptic_ramp_down);
        pulsesTab = (LinearLayout) findViewById(R.id.haptic_pulses);
        examplesHolder = (LinearLayout) findViewById(R.id.haptic_usecases_holder);
        hapticTabsHolder
                = (FrameLayout) findViewById(R.id.haptic_tabs_holder);
        framesBrowserHolder = (FrameLayout) findViewById(R.id.framesListHolder);
        playBtnHolder = (FrameLayout) findViewById(R.id.play_Btn_holder);
        videoHolder = (FrameLayout) findViewById(R.id.the_video_bg_holder);
        rootView = (FrameLayout) findViewById(R.id.root_view);
        selectEffectList= (ListView) findViewById(R.id.haptic_selection_list);

        useCasesList = (ListView) findViewById(R.id.haptic_usecases_list);
        frameBrowserLv = (HListView) findViewById(R.id.haptic_frames_browser_lv);
        showTabsToggler= (ImageButton) findViewById(R.id.show_tabsToggler);
        playToonBtn= (ImageButton) findViewById(R.id.play_haptic_toon_btn);
        doneEditing= (ImageButton) findViewById(R.id.done_editing_haptics);
        dummyEffect = (ImageView) findViewById(R.id.haptic_dummy_effect);
        draggableEffect = (ImageView) findViewById(R.id.haptic_draggable_effect);
        videoCurtain = (ImageView) findViewById(R.id.canvas_curtain);
        playBtn = (ImageView) findViewById(R.id.playBtn);

        progressBar = (HoloCircularProgressBar) findViewById(R.id.build_Progress);
        toonPlayer = (VideoView) findViewById(R.id.haptic_viideo_player);


        //</editor-fold>

        //load toon data
         toonID=tinydb.getString("toonid");
         // The key joins "Toon" with the stored id, so an id of "7" reads the object at key
         // "Toon7"; saveToonObject writes back to the same key.
         toonName="Toon"+toonID;
         toonO=tinydb.getObject(toonName, Toon.class);
         // s, f and h are references into toonO, so changes through them are saved whenever toonO
         // is written.
         s=toonO.sound;
         f=toonO.frames;
         h=toonO.haptics;
         selectedFPS=toonO.fps;
         // The frame list is trimmed to the foreground count first, so the padding below matches
         // the trimmed count.
         removeAnyShadowFramePath();
        // Pads the four parallel haptic lists until they are as long as the frame list. With 12
        // frames and 10 haptic entries, two rows of -1, "", 0 and 0 are added. The frame adapter
        // reads all four lists by frame position, so they must not be shorter.
        while(h.hapticInts.size()<f.framePathList.size()){h.hapticInts.add(-1);h.effectNames.add("");h.effectColors.add(0);h.resIDs.add(0);}
        vib = new Launcher(context);
        vibInts=new HapticAccessInts(vib);
        vibNames=new HapticAccessNames();
        vibUses=new HapticAccessUseCases();
        effectsNamesAdapter=new EffectLevelsAdapter();
        useCaseAdapter=new effectUseCasesAdapter();
        // The frame adapter's items are the indexes 0 to n-1; the swing wrapper must be told its
        // list view before it can animate rows in.
        framesAdapter=new HapticFramesAdapter(getItemsswipe(f.framePathList.size()));
        SwingRightInAnimationAdapter swingAdapater = new SwingRightInAnimationAdapter(framesAdapter);
        swingAdapater.setAbsHListView(frameBrowserLv);
        frameBrowserLv.setAdapter(swingAdapater);

        //hiding dummy effect
        dummyEffect.setVisibility(View.INVISIBLE);
        draggableEffect.setVisibility(View.INVISIBLE);
        //cover the video with the first frame
        initialTvCoverBm=tinydb.getImage(f.framePathList.get(0));
        // get(0) throws on an empty frame list, so the editor expects at least one frame.
        videoCurtain.setImageBitmap(initialTvCoverBm);

        //ininitialising vars
        tabsShowing=false;
        // The flags are set before the listeners and the build start, because both read them.
        showTabsAnimating=false;
        showVideoPlayerAnimating=false;
        vidPlayerShowing=false;
        previewPlaying=false;
        instructedToPlay=false;
        activityOn=true;
        activeEffectToken=0;
        selectedTabIndex=0;
        videoHapticIndex=0;
        progCounter=0;
        // Fills the effect and use-case lists for tab 0; it needs the adapters created above.
        loadTextureTab();

        // Starts the background audio mix and/or video build only when stored flags say the video
        // is out of date.
        prepareToon();

        // The listener is attached to draggableEffect later, in waitAndPositionDraggableEffect,
        // once the layout has sizes.
        mMultiTouchListener = new HapticEditorMultiTouchListener(this);
        mMultiTouchListener.isScaleEnabled = false;
        mMultiTouchListener.isRotateEnabled = false;
        // An initial Timer exists so stopVideoAndHaptics and onDestroy can cancel it before any
        // playback has run.
        hapticTimer=new Timer();
        showYoutubeIfNeccasary();
        updateHapticUsageLog();
        setListeners();
    }

    /**
     * Positions the draggable effect once the layout has run; the work itself is posted one second
     * later.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        waitAndPositionDraggableEffect();
    }

    /**
     * activityOn is cleared first so a video build that finishes later does not flag the video as
     * ready. Exceptions from cancelling the timer or stopping vib are swallowed so teardown goes
     * on.
     */
    @Override
    protected void onDestroy() {
        activityOn=false;
        try {
            hapticTimer.cancel();
            vib.stop();
        }catch (Exception e){
        }

        super.onDestroy();
        if(effectsNamesAdapter!=null)
            effectsNamesAdapter=null;
        if(useCaseAdapter!=null)
            useCaseAdapter=null;
        if(framesAdapter!=null)
            framesAdapter=null;

        // Deletes the ffmpeg temp folder whose path getTempDirectory stored, along with its
        // contents.
        File dir= new File(tinydb.getString("previewVidFFmpegTempFolder"));
        AudioEditor.DeleteRecursive(dir);
        AudioEditor.recycleBitmap(initialTvCoverBm);
        System.gc();
    }

    /**
     * Leaving the screen closes the preview panel, which stops video and haptics, and pauses any
     * tutorial video.
     */
    @Override
    protected void onPause() {
        hideVideoIfShowing();
        pauseYoutubePlayerIfPlaying();
        super.onPause();
    }

    //endregion Overrides

    //region Listeners
    public void setListeners(){
        // The done button only closes the editor; edits are already saved as they are made.
        doneEditing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //playVideo float window
        playToonBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while the panel slide is still running, so the showing flag cannot
                // flip twice.
                if(showVideoPlayerAnimating)
                    return;

                // The height is read at tap time, and the same distance is used in both directions
                // so the panel returns to its start.
                final int height=examplesHolder.getHeight();

                showVideoPlayerAnimating=true;
                // Opening branch: the player stays invisible until playToon shows it after the
                // slide ends.
                if(!vidPlayerShowing){

                    toonPlayer.setVisibility(View.INVISIBLE);

                    examplesHolder.
                            animate().translationYBy(height).
                            setDuration(1000).
                            withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    // Plays effect id 25 as feedback when the slide ends, then
                                    // starts the video; playToon does nothing if the video is not
                                    // built yet.
                                    vib.play(25);
                                    showVideoPlayerAnimating=false;
                                    vidPlayerShowing=true;
                                    playToonBtn.setImageResource(R.drawable.ic_action_stop_32);
                                    playToon();
                                }
                            }).start();


                    YoYo.with(Techniques.ZoomInDown)
                            .duration(1000)
                            .playOn(videoHolder);
                }

                else{
                    // Closing branch: curtain and play button are shown at once, while the stop
                    // and flag reset wait for the slide to finish.
                    videoCurtain.setVisibility(View.VISIBLE);
                    playBtnHolder.setVisibility(View.VISIBLE);
                    toonPlayer.setVisibility(View.INVISIBLE);

                    examplesHolder.
                            animate().translationYBy(-height).
                            setDuration(1000).
                            withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    vib.play(25);
                                    if(toonPlayer.isPlaying()){
                                    }
                                    // Stops video and haptics and clears the playback flags so the
                                    // next opening can play again.
                                    stopVideoAndHaptics();
                                    showVideoPlayerAnimating=false;
                                    vidPlayerShowing=false;
                                    playToonBtn.setImageResource(R.drawable.ic_action_play_32);
                                }
                            }).start();

                    YoYo.with(Techniques.ZoomOutUp)
                            .duration(1000)
                            .playOn(videoHolder);
                }
            }
        });

        showTabsToggler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showTabsAnimating)
                    return;

                // The negative height moves the frames browser up to reveal the tabs. For a 300 px
                // tabs holder, opening moves it by -300 and closing by +300, so it lands back
                // where it was.
                int heigh=-hapticTabsHolder.getHeight();

                if(!tabsShowing){

                    showTabsAnimating=true;
                    // The expand icon is set while the tabs are open; the collapse icon is set
                    // when they are closed.
                    showTabsToggler.setImageResource(R.drawable.ic_action_expand_32);
                    framesBrowserHolder.animate().translationYBy(heigh).setDuration(600).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            vib.play(25);
                            showTabsAnimating=false;
                            tabsShowing=true;
                        }
                    }).start();
                }

                else{

                    showTabsAnimating=true;
                    showTabsToggler.setImageResource(R.drawable.ic_action_collapse_32);
                    framesBrowserHolder.animate().translationYBy(-heigh).setDuration(600).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            vib.play(25);
                            showTabsAnimating=false;
                            tabsShowing=false;
                        }
                    }).start();

                }
            }
        });

        // Replays the built video from the curtain's play button; it does nothing until
        // toonVideoBuilt is true.
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playToon();
            }
        });

        // Each tab case stops any running vibration, sets selectedTabIndex to the tab's slot in
        // effectImages and the colour arrays, and loads that category's names, ids and use cases.
        // A view id that matches no case does nothing.
        View.OnClickListener myhapticTabs = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.haptic_textue_tab:
                        vib.stop();
                        selectedTabIndex=0;
                        loadTabData(vibNames.textureNames,vibInts.textureInt,vibUses.textureUseCases);
                        break;

                    case R.id.haptic_collision_tab:
                        vib.stop();
                        selectedTabIndex=1;
                        loadTabData(vibNames.collisionNames,vibInts.collisionInt,vibUses.collisionUseCases);
                        break;
                    case R.id.haptic_engine_tab:
                        vib.stop();
                        selectedTabIndex=2;
                        loadTabData(vibNames.engineNames,vibInts.engineInt,vibUses.engineUseCases);
                        break;
                    case R.id.haptic_weapons_tab:
                        vib.stop();
                        selectedTabIndex=3;
                        loadTabData(vibNames.weaponsNames,vibInts.weaponsInt,vibUses.weaponsUseCases);
                        break;
                    case R.id.haptic_Explosions_tab:
                        vib.stop();
                        selectedTabIndex=4;
                        loadTabData(vibNames.explosionNames,vibInts.explosionInt,vibUses.explosionUseCases);
                        break;
                    case R.id.haptic_Buzz_tab:
                        vib.stop();
                        selectedTabIndex=5;
                        loadTabData(vibNames.buzzNames,vibInts.buzzInt,vibUses.buzzUseCases);
                        break;
                    case R.id.haptic_buzz_bump_tab:
                        vib.stop();
                        selectedTabIndex=6;
                        loadTabData(vibNames.buzzBumpNames,vibInts.buzzBumpInt,vibUses.buzzBumpUseCases);
                        break;
                    case R.id.haptic_single_click_tab:
                        vib.stop();
                        selectedTabIndex=7;
                        loadTabData(vibNames.singleClickNames,vibInts.singleClickInt,vibUses.singleClickUseCases);
                        break;

                    case R.id.haptic_double_click_tab:
                        vib.stop();
                        selectedTabIndex=8;
                        loadTabData(vibNames.doubleClickNames,vibInts.doubleClickInt,vibUses.doubleClickUseCases);
                        break;

                    case R.id.haptic_triple_click_tab:
                        vib.stop();
                        selectedTabIndex=9;
                        loadTabData(vibNames.trippleClickNames,vibInts.trippleClickInt,vibUses.tripleClickUseCases);
                        break;

                    case R.id.haptic_alert_tab:
                        vib.stop();
                        selectedTabIndex=10;
                        loadTabData(vibNames.alertNames,vibInts.alertInt,vibUses.alertUseCases);
                        break;


                    case R.id.haptic_ramp_up:
                        vib.stop();
                        selectedTabIndex=11;
                        loadTabData(vibNames.rampUpNames,vibInts.rampUpInt,vibUses.rampUpUseCases);
                        break;

                    case R.id.haptic_ramp_down:
                        vib.stop();
                        selectedTabIndex=12;
                        loadTabData(vibNames.rampDownNames,vibInts.rampDownInt,vibUses.rampDownUseCases);
                        break;

                    case R.id.haptic_pulses:
                        vib.stop();
                        selectedTabIndex=13;
                        loadTabData(vibNames.punlsesNames,vibInts.punlsesInt,vibUses.punlsesUseCases);
                        break;

                }

            }
        };
        // All fourteen tabs share the one listener above, which tells them apart by view id.
        textureTab.setOnClickListener(myhapticTabs);
        collisionTab.setOnClickListener(myhapticTabs);
        engineTab.setOnClickListener(myhapticTabs);
        weaponsTab.setOnClickListener(myhapticTabs);
        explosionTab.setOnClickListener(myhapticTabs);
        buzzTab.setOnClickListener(myhapticTabs);
        buzzBumpsTab.setOnClickListener(myhapticTabs);
        singleClickTab.setOnClickListener(myhapticTabs);
        doubleClickTab.setOnClickListener(myhapticTabs);
        tripleClickTab.setOnClickListener(myhapticTabs);
        alertTab.setOnClickListener(myhapticTabs);
        rampUpTab.setOnClickListener(myhapticTabs);
        rampDownTab.setOnClickListener(myhapticTabs);
        pulsesTab.setOnClickListener(myhapticTabs);
    }
    //endregion Listeners

    //region Play toon stuff

    public void startZombieTImersKiller(){
        // Starts one second later and runs every 500 ms. Each tick goes to the UI thread, then to
        // a background job that cancels hapticTimer and stops vib whenever previewPlaying is
        // false.
        zombieTimerChecker= new Timer();
        zombieTimerChecker.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                            @Override
                            public void doOnBackground() {
                                if(!previewPlaying){
                                    hapticTimer.cancel();
                                    vib.stop();
                                }

                            }
                        });
                    }
                });
            }
        },1000,500);



    }
    /**
     * Resets the curtain and play button, stops vib, rewinds videoHapticIndex to frame 0, and
     * cancels and purges the haptic timer so no queued tick fires after the stop.
     */
    public void stopVideoAndHaptics(){
        videoCurtain.setVisibility(View.VISIBLE);
        playBtnHolder.setVisibility(View.VISIBLE);
        vib.stop();
        videoHapticIndex=0;
        hapticTimer.cancel();
        hapticTimer.purge();

        // stopPlayback releases the current media; playVideo sets the video path again on the next
        // play.
        toonPlayer.stopPlayback();

        // Both flags must be cleared, or playVideo and onPrepared would refuse the next play.
        previewPlaying=false;
        instructedToPlay=false;
    }

    /**
     * Shorter 500 ms form of the play button's closing branch. onPause, loadTabData and the effect
     * row click use it so a running preview ends when the user moves on.
     */
    public void hideVideoIfShowing(){
        if(showVideoPlayerAnimating)
            return;
        final int height=examplesHolder.getHeight();
        if(vidPlayerShowing){
            showVideoPlayerAnimating=true;
            videoCurtain.setVisibility(View.VISIBLE);
            playBtnHolder.setVisibility(View.VISIBLE);
            toonPlayer.setVisibility(View.INVISIBLE);

            YoYo.with(Techniques.ZoomOutUp)
                    .duration(500)
                    .playOn(videoHolder);

            examplesHolder.
                    animate().translationYBy(-height).
                    setDuration(500).
                    withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if(toonPlayer.isPlaying()){
                            }
                            stopVideoAndHaptics();
                            vib.play(25);
                            showVideoPlayerAnimating=false;
                            vidPlayerShowing=false;
                            playToonBtn.setImageResource(R.drawable.ic_action_play_32);
                        }
                    }).start();
        }
    }

    /**
     * Rebuilds the preview when the audio layers are not mixed, the haptics changed since the last
     * build, or the compiled audio was replaced. The background job checks them in that order and
     * runs only the first match: unmixed audio goes through combineAudioLayersAndCreateToon, which
     * ends in createToon. When none applies, nothing is built and toonVideoBuilt keeps its stored
     * value.
     */
    public void prepareToon(){
        Boolean hapNeedsUpdating=!h.readyToonBuilt;
        Boolean isReplaced=lastUsedCompiledAudioIsReplaced();

        if (!s.layersCompiled||hapNeedsUpdating||isReplaced) {
            // The play button is disabled and the video marked unbuilt before the job starts, so a
            // stale video cannot be played; enablePlayButtonOnUI turns it back on after a build.
            playBtn.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            toonO.toonVideoBuilt=false;
        }

        // The flags are copied into finals so the anonymous background job can read them.
        final Boolean compiledAudIsReplaced=isReplaced;
        final Boolean framesAltered=hapNeedsUpdating;

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                if (!s.layersCompiled)
                    combineAudioLayersAndCreateToon();
                else if (compiledAudIsReplaced) {
                    // The audio is marked up to date right after createToon returns, so a later
                    // prepareToon does not rebuild for the same audio.
                    createToon();
                    unifyCompiledAudioCount();
                }

                else if(framesAltered)
                    createToon();
            }
        });
    }

    /**
     * instructedToPlay must be set before playVideo, because onPrepared starts the player and
     * haptics only while it is true.
     */
    public void playToon(){
        if(toonO.toonVideoBuilt) {
            instructedToPlay=true;
            toonPlayer.setVisibility(View.VISIBLE);
            playVideo();
        }
    }

    /**
     * Progress and play button views are touched through AsyncJob.doOnMainThread because build
     * callbacks can arrive off the UI thread.
     */
    public void showProgressCircleOnUI(){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    public void enablePlayButtonOnUI(){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                playBtn.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    //region Compile audio

    public void combineAudioLayersAndCreateToon(){
        // Builds s.compiledAudioPath from the audio layers, then calls createToon. A single layer
        // is copied as it is. Any other count, including zero, goes to the SoX mix, whose
        // completion callback starts the video build.
        ShellUtils.ShellCallback cb;
        SoxController soxController = null;

        // Only a list of exactly one layer takes the copy path.
        Boolean hasOnlyOneLayer=s.auxLayerPathList.size()==1;

        if(hasOnlyOneLayer){
            copyTheOnlyLayerToCompiledAudioDestination(s.auxLayerPathList.get(0));
            s.layersCompiled =true;
            createToon();
            return;
        }

        // When SoX completes, the layers are marked mixed, the Toon is saved in the background,
        // and the video build starts; the exit value is not checked and shell output is ignored.
        cb = new ShellUtils.ShellCallback() {

            @Override
            public void shellOut(String shellLine) {

            }

            @Override
            public void processComplete(int exitValue) {
                s.layersCompiled =true;
                saveToonObject(true);
                createToon();
            }
        };

        // If the SoxController cannot be created, the method returns with layersCompiled still
        // false, so a later prepareToon tries the mix again; the progress circle stays up and play
        // stays disabled.
        try {
            soxController = new SoxController(context, cb);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        ArrayList<MediaDesc> audios = new ArrayList<>();

        // The output path is set before mixing so the callback and createToon read the new file,
        // .SoundWand/Toons/Toon<id>/Audios/compiledAudio.wav under the external folder.
        s.compiledAudioPath=getToonAudioOutPath();

        for (String audPath:s.auxLayerPathList) {
            audios.add(new MediaDesc(audPath));
        }

        soxController.combineMix(audios,new MediaDesc(s.compiledAudioPath));

    }

    /**
     * Renders every frame image plus s.compiledAudioPath into ReadyToon.mp4 through
     * FfmpegController. The callback advances the progress ring and, only if the output file
     * exists, marks the video and haptics built, enables play and saves the Toon at once.
     */
    public void createToon(){
        String compiledAudioPath= s.compiledAudioPath;
        String previewVideoPath= toonO.previewVideoPath;
        ShellUtils.ShellCallback  cb;

        cb = new ShellUtils.ShellCallback() {

            @Override
            public void shellOut(String shellLine) {

            }

            @Override
            public void processComplete(int exitValue) {
                // Progress is progCounter over frame count plus two. With 10 frames, the first
                // callback shows 1/12, about 0.083.
                progCounter++;
                float buildVideoProgressIncrement=(float)progCounter/(f.framePathList.size()+2);
                progressBar.updateProgressBarAnimate(progressBar, buildVideoProgressIncrement);
                String toonPath=toonO.readyToonPath;
                // After onDestroy, the callback stops here, so the video is not marked ready and
                // nothing is saved.
                if(!activityOn)
                    return;

                File toonFile=new File(toonPath);
                //get the final video path and update buttons etc..
                if(toonFile.exists()){
                    toonO.toonVideoBuilt=true;
                    h.readyToonBuilt =true;
                    enablePlayButtonOnUI();
                    // Saves at once rather than through a background job, so the built flags are
                    // stored before this callback returns.
                    saveToonObject(false);
                }
            }
        };

        showProgressCircleOnUI();

        FfmpegController fc;

        // Trims the frames again so the slideshow holds the same count as the foreground list.
        removeAnyShadowFramePath();

        //gather all frames path into mediaDesc List
        ArrayList<MediaDesc> imagePathList = new ArrayList<MediaDesc>();
        for(String imgPath: f.framePathList){
            imagePathList.add(new MediaDesc(imgPath));
        }
        // The output lands in .SoundWand/Toons/Toon<id>/ReadyToon.mp4 under the external folder,
        // and the folders are created if missing.
        String readyToonPath=setupAudioFolder(".SoundWand/Toons/"+toonName+"/","ReadyToon.mp4");

        deleteFileIfExists(readyToonPath);
        toonO.readyToonPath =readyToonPath;

        try {
            fc = new FfmpegController(context,getTempDirectory());
            // Each frame lasts 1/fps seconds and the total length string is derived from the same
            // fps. For 24 frames at 12 fps, that is about 0.0833 s per frame and "00:00:02.000" in
            // total. Exceptions are only printed, so the circle stays visible and play stays
            // disabled.
            fc.createSlideshowFromImagesAndAudio(imagePathList, new MediaDesc(compiledAudioPath), new MediaDesc(readyToonPath), getDurationPerFrame(selectedFPS), getFormatedLength(), true, cb);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops trailing frame paths until the list is no longer than foregroundpathList. With 12
     * paths and 10 foregrounds, indexes 11 and then 10 are removed. When there are as many or
     * fewer paths than foregrounds, nothing changes.
     */
    public void removeAnyShadowFramePath() {
        while (f.framePathList.size()>f.foregroundpathList.size()){
            int index=f.framePathList.size()-1;
            f.framePathList.remove(index);
        }
    }

    /**
     * Schedules one tick per video frame on a new Timer. Each tick goes to the UI thread, then to
     * a background job that acts on the marker for videoHapticIndex and moves on to the next
     * frame.
     */
    public void playToonHaptics(){


        hapticTimer=new Timer();
        // Integer milliseconds per frame: 12 fps gives 83 ms and 24 fps gives 41 ms. An fps of 0
        // would throw ArithmeticException here.
        int period=1000/selectedFPS;
        int initDelay=period;
        initDelay=getInitialHapticDelay(initDelay);

        hapticTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                            @Override
                            public void doOnBackground() {
                                // Effect ids of 0 or more are played, -1 leaves the current
                                // vibration running, and lower values stop it.
                                int effectToken=(h.hapticInts.get(videoHapticIndex));

                                //-1 means no effect on this frame, anything lower is a stop marker
                                if(effectToken>-1)
                                    vib.play(effectToken);
                                else if(effectToken!=-1)
                                    vib.stop();

                                videoHapticIndex++;

                                // The run ends after the last foreground frame, so haptic entries
                                // beyond that count are not played; the index is reset for the
                                // next run.
                                if(videoHapticIndex==f.foregroundpathList.size()){
                                    vib.stop();
                                    hapticTimer.cancel();
                                    hapticTimer.purge();
                                    videoHapticIndex=0;
                                }

                            }
                        });
                    }
                });
            }
        }, initDelay, period);
    }

    /**
     * Scales the first tick's delay by fps so haptics start later than the first frame. With
     * periods from 1000/fps: 5 fps gives 200*4=800 ms, 7 fps gives 142*7=994 ms, 9 fps gives
     * 111*5=555 ms, 15 fps gives 66*4=264 ms, and 12 fps keeps 83 ms.
     */
    public int getInitialHapticDelay(int initDelay) {
        if(toonO.fps==5)
            return initDelay*4;
        if(toonO.fps==7)
            return initDelay*toonO.fps;
        if(toonO.fps==9)
            return 5*initDelay;
        if(toonO.fps==11||toonO.fps==13||toonO.fps==15||toonO.fps==18)
            return 4*initDelay;
        return initDelay;
    }

    /**
     * Adds this toon's id to the stored "haptedToons" set in the background; as a set, repeat
     * visits add no duplicate.
     */
    public void updateHapticUsageLog(){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                Set<String> hapTedToons = tinydb.getStringSet("haptedToons");
                hapTedToons.add(toonID);
                tinydb.putStringSet("haptedToons",hapTedToons);
            }
        });
    }
    //region video playback config stuff

    public void playVideo()
    {
        // A second play request is ignored until completion or stopVideoAndHaptics clears
        // previewPlaying.
        if(previewPlaying)
            return;
        previewPlaying=true;
        playBtnHolder.setVisibility(View.INVISIBLE);
        String videoURL=toonO.readyToonPath;
        toonPlayer.setVideoPath(videoURL);

        // The video and haptic timer start together here, and only if no stop came in while the
        // player was preparing.
        toonPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {

                if(instructedToPlay){
                    player.start();
                    playToonHaptics();
                    videoCurtain.setVisibility(View.GONE);
                    playBtnHolder.setVisibility(View.GONE);
                }
            }
        });

        // Completion only resets the curtain and flags; the haptic timer cancels itself after the
        // last frame.
        toonPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoCurtain.setVisibility(View.VISIBLE);
                playBtnHolder.setVisibility(View.VISIBLE);
                previewPlaying=false;
                instructedToPlay=false;
            }
        });

    }

    //endregion Play_toon_stuff

    //region gent

    public void incrementAudCompileCount(){
        // Counts audio compilations on the sound object; it is saved with the rest of toonO.
        s.compileCount++;
    }

    /**
     * The audio counts as replaced whenever h.activeAudIsUpToDate is false;
     * unifyCompiledAudioCount sets it back to true after a rebuild.
     */
    public Boolean lastUsedCompiledAudioIsReplaced(){
        return !h.activeAudIsUpToDate;
    }

    //region Stuff_for_compiledAudio

    public void unifyCompiledAudioCount() {
        // Marks the haptics as built against the current compiled audio, which turns off that
        // rebuild trigger in prepareToon.
        h.activeAudIsUpToDate =true;
    }

    //endregion Stuff_for_compiledAudio

    //region Main_helper_methods

    public void deleteFileIfExists(String filePath){
        // Clears old output before a new build; the result of delete is not checked.
        File fileToDelete=new File(filePath);
        if(fileToDelete.exists()){
            fileToDelete.delete();
        }
    }

    /**
     * Total video length as HH:mm:ss.SSS. The formatter uses UTC so no local offset is added to
     * the epoch-based Date. For 25 frames at 12 fps: 25/12*1000 = 2083 ms, giving "00:00:02.083".
     */
    public String getFormatedLength(){
        int milis=(int)(((float)f.framePathList.size()/selectedFPS)*1000);
        final TimeZone utcTz = TimeZone.getTimeZone("UTC");
        final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");
        format.setTimeZone(utcTz);
        return format.format(new Date(milis));
    }

    /**
     * Single-layer case: the layer is copied to the same compiled path a SoX mix would write, and
     * s.compiledAudioPath is updated.
     */
    public void copyTheOnlyLayerToCompiledAudioDestination(String onlyLayerPath){
        final String compiledAudPath = getToonAudioOutPath();
        s.compiledAudioPath =compiledAudPath;
        AudioEditor.copyAndPasteFile(onlyLayerPath, compiledAudPath);
    }

    /**
     * Records the temp folder path so onDestroy can delete it later.
     */
    public File getTempDirectory(){
        File saveFolder=setupCustomFile(".SoundWand/FFmpegTemp");

        tinydb.putString("previewVidFFmpegTempFolder", saveFolder.getPath());
        return saveFolder;
    }

    /**
     * Creates the folder under Tools.getExternalFolder if it is missing. A failed mkdirs is only
     * logged, and the File is returned anyway.
     */
    public File setupCustomFile(String folderPath){
        File extFolder;
        extFolder= Tools.getExternalFolder(context);
        File file = new File(extFolder, folderPath);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e("While creatingsave path", "Default Save Path Creation Error");
            }
        }

        return file;
    }

    /**
     * Per-toon audio output path, so each toon's compiled audio lives in its own folder.
     */
    private String getToonAudioOutPath() {
        return setupAudioFolder(".SoundWand/Toons/"+toonName+"/Audios", "compiledAudio.wav");
    }

    /**
     * Same folder setup as setupCustomFile, but it returns a path string with the file name joined
     * by "/".
     */
    public String setupAudioFolder(String folderPath,String filename){
        File extFolder;
        extFolder= Tools.getExternalFolder(context);
        File file = new File(extFolder, folderPath);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e("While creatingsave path", "Default Save Path Creation Error");
            }
        }
        return file.getPath()+"/"+filename;
    }

    //endregion Main_helper_methods


    public void closeTabs(){
        // Same as the toggler's closing branch, without the vibration feedback; it does nothing if
        // the tabs are shut or still sliding, and refreshes the touch listener's widgets once the
        // slide ends.
        if(tabsShowing){
            if(showTabsAnimating)
                return;
            int heigh=-hapticTabsHolder.getHeight();
            showTabsAnimating=true;

            showTabsAnimating=true;
            showTabsToggler.setImageResource(R.drawable.ic_action_collapse_32);
            framesBrowserHolder.animate().translationYBy(-heigh).setDuration(600).withEndAction(new Runnable() {
                @Override
                public void run() {

                    showTabsAnimating=false;
                    tabsShowing=false;
                    mMultiTouchListener.getWidgets();

                }
            }).start();
        }
    }

    /**
     * Walks the visible rows and darkens the one whose hidden index equals selectedEffectIndex.
     * The row click calls it before updating that index, so it finds the previously selected row.
     * Any exception for a row, such as a missing child, is printed and that row is skipped.
     */
    public void setPreviousClickedTvDark(){
        int first=selectEffectList.getFirstVisiblePosition();
        int last=selectEffectList.getLastVisiblePosition();
        for(int i =first;i<=last;i++){

            try {
                int actualPos=getActualPosition(i,selectEffectList);
                View view=selectEffectList.getChildAt(actualPos);
                if(getWidgetIndex(view, R.id.haptic_names_widget_index)==selectedEffectIndex) {
                    TextView tv=(TextView)view.findViewById(R.id.haptic_names_tv);
                    setCorrespondingColorDark(tv);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Turns an adapter position into a child index of the visible rows. With first visible
     * position 10 and no headers, position 12 is child 2.
     */
    public static int getActualPosition(int position, ListView listView) {
        int firstPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount() ;// This is the same as child #0
        int wantedChild = position - firstPosition;
        return wantedChild;
    }

    /**
     * Start-up form of loadTabData for tab 0: the adapters are still empty, so nothing is cleared,
     * and there is no bounce or video hiding. The use cases shown belong to the first texture
     * effect.
     */
    public void loadTextureTab(){
        effectNamesList=new ArrayList<String>(Arrays.asList(vibNames.textureNames));
        effectIntList=new ArrayList<Integer>(Arrays.asList(vibInts.textureInt));
        maxnum=effectNamesList.size();
        effectsNamesAdapter.addAll(getItemsswipe(maxnum));
        ScaleInAnimationAdapter scaleInAnimatAdapter = new ScaleInAnimationAdapter(effectsNamesAdapter);
        scaleInAnimatAdapter.setAbsListView(selectEffectList);
        selectEffectList.setAdapter(scaleInAnimatAdapter);
        draggableEffect.setImageResource(effectImages[0]);
        selectedUseCases=vibUses.textureUseCases;

        // Use cases are split on "//"; for example, "Sand//Gravel" becomes two rows, "Sand" and
        // "Gravel".
        String[] examples= TextUtils.split(vibUses.textureUseCases[0],"//");

        effectUseCases=new ArrayList<String>(Arrays.asList(examples));

        int count=effectUseCases.size();
        useCaseAdapter.addAll(getItemsswipe(count));
        ScaleInAnimationAdapter scaleInAll = new ScaleInAnimationAdapter(useCaseAdapter);
        scaleInAll.setAbsListView(useCasesList);
        useCasesList.setAdapter(scaleInAll);
        selectedEffectIndex=0;
        // The first effect of the tab starts selected, matching the light row drawn by
        // EffectLevelsAdapter.
        selectedEffectInt=effectIntList.get(0);
    }

    /**
     * Replaces the current names and ids, refills both adapters with fresh ScaleInAnimationAdapter
     * wrappers so rows animate in, bounces the tab icon, and resets the selection to the first
     * effect. It reads examplesArr[0] and effectIntList.get(0), so each tab needs at least one
     * effect.
     */
    private void loadTabData(String[] texturenames,Integer[] effectInts,String[] examplesArr) {

        effectNamesList=new ArrayList<String>(Arrays.asList(texturenames));
        effectIntList=new ArrayList<Integer>(Arrays.asList(effectInts));
        maxnum=effectNamesList.size();
        effectsNamesAdapter.clear();
        effectsNamesAdapter.addAll(getItemsswipe(maxnum));
        ScaleInAnimationAdapter scaleInAnimatAdapter = new ScaleInAnimationAdapter(effectsNamesAdapter);
        scaleInAnimatAdapter.setAbsListView(selectEffectList);
        selectEffectList.setAdapter(scaleInAnimatAdapter);

        // Bounces the new tab's icon on the pad; the draggable copy reappears when the bounce
        // ends.
        bouncInEffect(620);

        selectedUseCases=examplesArr;
        String[] examples=TextUtils.split(examplesArr[0],"//");
        effectUseCases=new ArrayList<String>(Arrays.asList(examples));

        int count=effectUseCases.size();
        useCaseAdapter.clear();
        useCaseAdapter.addAll(getItemsswipe(count));
        ScaleInAnimationAdapter scaleInAll = new ScaleInAnimationAdapter(useCaseAdapter);
        scaleInAll.setAbsListView(useCasesList);
        useCasesList.setAdapter(scaleInAll);
        selectedEffectIndex=0;
        selectedEffectInt=effectIntList.get(0);
        // Closes a running preview so it does not keep playing under the new tab.
        hideVideoIfShowing();
    }



    //#region Save_toon_stuuff
    public void saveHapticData(){
        // Marks the toon as edited, then saves it in the background.
        toonO.editMade=true;
        saveToonObject(true);
    }

    /**
     * With async true the write runs as a background job and returns at once; with false it
     * completes before returning.
     */
    public void saveToonObject(boolean async) {
        if(async){
            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                @Override
                public void doOnBackground() {
                    tinydb.putObject(toonName,toonO);
                }
            });
        }else {
            tinydb.putObject(toonName,toonO);
        }

    }
    //#endregion Save_toon_stuff

    //region effect Select effect Stuff

    public void bouncInEffect(int duration){
        //animate dummy tileview, & make the draggable effect visible afterwards
        dummyEffect.setImageResource(effectImages[selectedTabIndex]);
        // The dummy pad plays the bounce while the draggable copy stays hidden; both get the
        // current tab's icon, and the listener swaps their visibility when the bounce ends.
        dummyEffect.setVisibility(View.VISIBLE);
        draggableEffect.setVisibility(View.INVISIBLE);
        draggableEffect.setImageResource(effectImages[selectedTabIndex]);

        YoYo.with(Techniques.BounceIn)
                .duration(duration)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        dummyEffect.setVisibility(View.INVISIBLE);
                        draggableEffect.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .playOn(dummyEffect);
    }

    /**
     * Both colour helpers index by selectedTabIndex, so every row takes the current tab's colour
     * pair.
     */
    public void setCorrespondingColorDark(TextView tv) {
        tv.setBackgroundColor(Color.parseColor(effectColorsDark[selectedTabIndex]));
    }

    public void setCorrespondingColorLight(TextView tv) {
        tv.setBackgroundColor(Color.parseColor(effectColorsLight[selectedTabIndex]));
    }

    //#endregion

    //#region Adapters


    private class EffectLevelsAdapter extends ArrayAdapter<Integer> {

        /**
         * Single holder and view fields reused by each getView call rather than kept per row.
         */
        ViewHolder viewHolder;
        View view;

        /**
         * No items at construction; rows are supplied later with addAll of index lists.
         */
        public EffectLevelsAdapter() {
        }



        /**
         * Each item is an index into effectNamesList. The same index is written into a hidden
         * TextView so click handlers can recover it with getWidgetIndex.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            view = convertView;

            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.haptic_effect_names_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.effectNameTv=((TextView)view.findViewById(R.id.haptic_names_tv));
                viewHolder.widgetIndex=((TextView)view.findViewById(R.id.haptic_names_widget_index));
                view.setTag(viewHolder);
            }
            else {
                viewHolder= (ViewHolder) view.getTag();
            }

            int theposition=getItem(position);

            viewHolder.widgetIndex.setText(""+theposition);
            viewHolder.effectNameTv.setText(effectNamesList.get(theposition).trim());

            // The selected row is drawn light and every other row dark.
            if(selectedEffectIndex!=theposition)
                setCorrespondingColorDark(viewHolder.effectNameTv);
            else {
                setCorrespondingColorLight(viewHolder.effectNameTv);
            }

            // Closes the preview, bounces the icon, and plays the row's effect with a timed stop
            // tied to a new token. On a different row it lightens this one, darkens the old one,
            // rebuilds the use cases from selectedUseCases, and only then stores the new index.
            viewHolder.effectNameTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideVideoIfShowing();
                    bouncInEffect(400);
                    View parent = (View) v.getParent();
                    int index=getWidgetIndex(parent, R.id.haptic_names_widget_index);
                    selectedEffectInt=effectIntList.get(index);
                    activeEffectToken++;
                    vib.play(selectedEffectInt);
                    waitSmallAndStopPlayingVibration(activeEffectToken);
                    if(selectedEffectIndex!=index){
                        setCorrespondingColorLight((TextView)v);
                        setPreviousClickedTvDark();
                        useCaseAdapter.clear();
                        String[] examples=TextUtils.split(selectedUseCases[index],"//");
                        effectUseCases=new ArrayList<String>(Arrays.asList(examples));
                        int count=effectUseCases.size();

                        useCaseAdapter.addAll(getItemsswipe(count));
                        // The use-case adapter is set directly here, without the scale-in wrapper
                        // used on tab changes.
                        useCasesList.setAdapter(useCaseAdapter);
                        selectedEffectIndex=index;
                    }

                }
            });


            return view;
        }

        private class ViewHolder {
            TextView effectNameTv;
            TextView widgetIndex;
        }
    }

    /**
     * Shows the current effectUseCases entries, every row in the tab's light colour.
     */
    private class effectUseCasesAdapter extends ArrayAdapter<Integer> {

        ViewHolder viewHolder;
        View view;

        public effectUseCasesAdapter() {
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            view = convertView;

            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.haptic_use_cases_tv_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.useCaseTv =((TextView)view.findViewById(R.id.haptic_names_tv));
                viewHolder.widgetIndex=((TextView)view.findViewById(R.id.haptic_names_widget_index));
                view.setTag(viewHolder);
            }
            else {
                viewHolder= (ViewHolder) view.getTag();
            }

            int theposition=getItem(position);

            viewHolder.widgetIndex.setText(""+theposition);
            viewHolder.useCaseTv.setText(effectUseCases.get(theposition).trim());
            setCorrespondingColorLight(viewHolder.useCaseTv);

            return view;
        }

        private class ViewHolder {
            TextView useCaseTv;
            TextView widgetIndex;
        }
    }

    /**
     * Returns the indexes 0 to count-1, which the adapters use as positions into their parallel
     * lists; a count of 0 gives an empty list.
     */
    private ArrayList<Integer> getItemsswipe(int count) {
        ArrayList<Integer> mSwipenums=new ArrayList<Integer>();
        for(int i=0;i<count;i++)
            mSwipenums.add(i);
        return mSwipenums;
    }

    //#endregion Adapters

    //region frame Browser Stuff\

    public void hideOrShowStop(View theWidget, boolean showStop) {
        // With showStop true, the widget's info board is filled with the stop icon, colour and
        // "Stop" label and slid up; with false it is slid down.
        ImageView img=(ImageView) theWidget.findViewById(R.id.widget_applied_effect_image);
        final LinearLayout infoBoard=(LinearLayout) theWidget.findViewById(R.id.widget_effect_description_center);
        LinearLayout hapContent=(LinearLayout) theWidget.findViewById(R.id.widget_effect_description_content);
        TextView effectName=(TextView) theWidget.findViewById(R.id.widget_applied_effect_name_TV);
        if(showStop){
            img.setImageResource(R.drawable.ic_action_stop_48);
            hapContent.setBackgroundColor(Color.parseColor("#ebda8a"));
            effectName.setText("Stop");
            infoBoard.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideInUp)
                    .duration(450)
                    .playOn(infoBoard);
        }else{

            YoYo.with(Techniques.SlideOutDown)
                    .duration(550)
                    .playOn(infoBoard);
        }
    }

    /**
     * Binds one widget per frame: a Picasso thumbnail, a 1-based label, and an info board showing
     * the frame's effect, a stop marker, or nothing. Taps on the widget and its remove button edit
     * h.hapticInts and save the Toon.
     */
    public class HapticFramesAdapter extends ArrayAdapter<Integer> {

        ViewHolder viewHolder;
        View view;

        public HapticFramesAdapter(ArrayList<Integer> mSwipenums) {
            super(mSwipenums);
            // The cache gets a twentieth of the heap in kilobytes; a 256 MB heap gives 262144 KB
            // and a 13107 KB cache.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/20th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 20;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;

                }
            };

            // Starts decoding thumbnails for the first frames in the background right after the
            // cache exists.
            preloadFrameBitmaps();


        }

        /**
         * Integer.hashCode is the value itself, so each row id equals its frame index, which is
         * what makes hasStableIds true.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Recycled widgets keep the ripple, remove button and board position from earlier rows, so
         * each bind resets them before applying the frame's marker.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            view = convertView;

            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.haptic_frames_widget, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.widgetIndexTV= ((TextView) view.findViewById(R.id.widget_index_textview));
                viewHolder.framePreview= ((ImageView) view.findViewById(R.id.frame_preview));
                viewHolder.rippleBg= (RippleBackground) view.findViewById(R.id.haptic_widget_ripple_bg);
                viewHolder.rippleCenterImg= (ImageView) view.findViewById(R.id.ripple_bg_centerImage);
                viewHolder.appliedEffectImg= ((ImageView) view.findViewById(R.id.widget_applied_effect_image));
                viewHolder.infoBoard= (LinearLayout) view.findViewById(R.id.widget_effect_description_center);
                viewHolder.effectContent= (LinearLayout) view.findViewById(R.id.widget_effect_description_content);
                viewHolder.effectNameTv=((TextView)view.findViewById(R.id.widget_applied_effect_name_TV));
                viewHolder.removeEffectBtn= ((ImageButton) view.findViewById(R.id.haptic_remove_effect));
                // Captured from a freshly inflated widget, before any slide has moved its board.
                widgetInfoInitTransY=viewHolder.infoBoard.getTranslationY();
                view.setTag(viewHolder);
            }
            else {
                viewHolder= (ViewHolder) view.getTag();
            }
            int theposition=getItem(position);
            // The label is 1-based; click handlers read it back and subtract 1 to get the frame
            // index.
            viewHolder.widgetIndexTV.setText(""+(theposition+1));
            viewHolder.rippleBg.setVisibility(View.GONE);
            viewHolder.rippleCenterImg.setVisibility(View.GONE);
            viewHolder.removeEffectBtn.setVisibility(View.INVISIBLE);
            viewHolder.infoBoard.setTranslationY(widgetInfoInitTransY);


            setImageView(viewHolder, theposition);

            //image view holdes the effect..
            int intAtindex=h.hapticInts.get(theposition);
            if(intAtindex>-1) {
                setImageViewRes(viewHolder, theposition);
                viewHolder.effectContent.setBackgroundColor(h.effectColors.get(theposition));
                viewHolder.effectNameTv.setText("");
                viewHolder.effectNameTv.setText(h.effectNames.get(theposition));
                viewHolder.infoBoard.setVisibility(View.VISIBLE);
            } else if(intAtindex==-1){ //no effect
                viewHolder.infoBoard.setVisibility(View.GONE);

            }else{ //set stop
                viewHolder.appliedEffectImg.setImageResource(R.drawable.ic_action_stop_48);
                viewHolder.effectContent.setBackgroundColor(Color.parseColor("#ebda8a"));
                viewHolder.effectNameTv.setText("Stop");
                viewHolder.infoBoard.setVisibility(View.VISIBLE);
            }

            // Clicking a frame previews its effect with a timed stop, turns an empty frame into a
            // stop marker, or toggles the remove button for effect and stop frames.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The frame index comes from the label text, so the click works on whichever
                    // frame the recycled view shows now.
                    int frameIndex=getWidgetIndex(v, R.id.widget_index_textview)-1;

                    int ef=h.hapticInts.get(frameIndex);
                    final ImageButton removeEffectBtn= (ImageButton) v.findViewById(R.id.haptic_remove_effect);

                    if(ef>-1) {
                        vib.play(ef);
                        activeEffectToken++;
                        waitSmallAndStopPlayingVibration(activeEffectToken);
                        if(!removeEffectBtn.isShown()) {
                            removeEffectBtn.setVisibility(View.VISIBLE);
                            YoYo.with(Techniques.SlideInRight)
                                    .duration(200)
                                    .playOn(removeEffectBtn);
                        }else{
                            YoYo.with(Techniques.SlideOutRight)
                                    .duration(550)
                                    .withListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            removeEffectBtn.setVisibility(View.GONE);

                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animator) {

                                        }
                                    })
                                    .playOn(removeEffectBtn);
                        }
                    } else if(ef==-1){
                        // An empty frame becomes -2, so playback calls vib.stop on that frame; the
                        // change is saved at once.
                        h.hapticInts.set(frameIndex,-2);
                        removeEffectBtn.setVisibility(View.GONE);
                        hideOrShowStop(v,true);
                        saveHapticData();
                    }else{
                        // Stop frames only toggle the remove button; there is nothing to preview.
                        if(!removeEffectBtn.isShown()) {
                            removeEffectBtn.setVisibility(View.VISIBLE);
                            YoYo.with(Techniques.SlideInRight)
                                    .duration(200)
                                    .playOn(removeEffectBtn);
                        }else{
                            YoYo.with(Techniques.SlideOutRight)
                                    .duration(550)
                                    .withListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            removeEffectBtn.setVisibility(View.GONE);

                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animator) {

                                        }
                                    })
                                    .playOn(removeEffectBtn);
                        }
                    }
                }
            });

            viewHolder.removeEffectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Climbs five parents from the button to the widget root; this count depends
                    // on the nesting in haptic_frames_widget, so a layout change must update it.
                    View widget1Parent= (View) v.getParent().getParent().getParent().getParent().getParent();
                    LinearLayout infoboard1=(LinearLayout)widget1Parent.findViewById(R.id.widget_effect_description_center);
                    infoboard1.setVisibility(View.VISIBLE);
                    int frameIndex=getWidgetIndex(widget1Parent, R.id.widget_index_textview)-1;

                    // Clearing only the int sets the frame to no effect; the stored name, colour
                    // and resID stay until a new effect overwrites them.
                    h.hapticInts.set(frameIndex,-1);
                    YoYo.with(Techniques.SlideOutDown)
                            .duration(550)
                            .playOn(infoboard1);

                    saveHapticData();
                    vib.stop();
                }
            });
            return view;
        }



        /**
         * Thumbnails load straight from the frame file through Picasso, fitted to the preview
         * view.
         */
        private void setImageView(ViewHolder vH, int theposition) {

            String currentFramePath =f.framePathList.get(theposition);

            Picasso.with(context).load(new File(currentFramePath)).fit().into(vH.framePreview);
        }

        /**
         * Treats the resIDs value as a raw drawable id and caches its bitmap under the id's text.
         * If decoding or the BitmapDrawable cast fails, Picasso loads the same resource instead.
         */
        private void setImageViewRes2(ViewHolder vH, int theposition) {
            int currentRes= h.resIDs.get(theposition);
            String tag2=""+(currentRes);
            Bitmap currentFrameBm =getBitmapFromMemCache(tag2);

            try {
                if (currentFrameBm == null) {
                    BitmapDrawable drawable2 = (BitmapDrawable) getResources().getDrawable(currentRes);
                    currentFrameBm = drawable2.getBitmap();
                    addBitmapToMemoryCache(tag2, currentFrameBm);
                }
            }catch (Exception e){
                Picasso.with(context).load(currentRes).fit().into(vH.appliedEffectImg);
                return;

            }

            vH.appliedEffectImg.setImageBitmap(currentFrameBm);
        }

        /**
         * Values below effectImages.length pick a tab icon, so resIDs 3 shows haptic_weapon;
         * values of 14 or more, or a failed decode, go to setImageViewRes2.
         */
        private void setImageViewRes(ViewHolder vH, int theposition) {
            int currentRes=h.resIDs.get(theposition);

            if(currentRes>=effectImages.length) {
                setImageViewRes2(vH,theposition);
                return;
            }

            String tag2=""+(effectImages[currentRes]);
            Bitmap currentFrameBm =getBitmapFromMemCache(tag2); //effectImages[currentRes]
            try {
                if (currentFrameBm == null) {
                    BitmapDrawable drawable2 = (BitmapDrawable) getResources().getDrawable(effectImages[currentRes]);
                    currentFrameBm = drawable2.getBitmap();
                    addBitmapToMemoryCache(tag2, currentFrameBm);
                }
            }catch (Exception e){
                setImageViewRes2(vH,theposition);
                return;

            }

            vH.appliedEffectImg.setImageBitmap(currentFrameBm);
        }



        /**
         * An existing entry for the key is kept rather than replaced.
         */
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        /**
         * Any exception from the cache, such as the one LruCache throws for a null key, is turned
         * into a null miss.
         */
        private Bitmap getBitmapFromMemCache(String key) {
            try {
                return mMemoryCache.get(key);
            }catch (Exception e){
                return null;
            }
        }

        /**
         * Decodes up to the first 35 frames, or all of them when there are fewer. Each is stored
         * scaled under its file path; frames already cached are skipped.
         */
        public void preloadFrameBitmaps(){
            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                @Override
                public void doOnBackground() {

                    int maxFrameLoad=35;
                    int frameCount=f.framePathList.size();
                    if(frameCount<35)
                        maxFrameLoad=f.framePathList.size();

                    for(int i =0;i<maxFrameLoad;i++){
                        String framePath=f.framePathList.get(i);
                        Bitmap existingBm=getBitmapFromMemCache(framePath);
                        if(existingBm==null) {
                            Bitmap newBm = tinydb.getImage(framePath);

                            // resizeBitmap takes height before width, so these frames are scaled
                            // to 220 wide by 150 high.
                            Bitmap newBmAlt=resizeBitmap(newBm,150,220);
                            addBitmapToMemoryCache(framePath,newBmAlt);
                        }

                    }

                }
            });

        }

        /**
         * Per-widget view references, stored as the view tag on inflate and read back on reuse.
         */
        private class ViewHolder {
            RippleBackground rippleBg;
            ImageView appliedEffectImg,rippleCenterImg,framePreview;
            TextView effectNameTv,widgetIndexTV;
            LinearLayout infoBoard,effectContent;
            ImageButton removeEffectBtn;
        }
    }

    /**
     * Parses the hidden index text of a row or widget; non-numeric text throws
     * NumberFormatException.
     */
    public static int getWidgetIndex(View theWidget, int i) {
        String indexText= ((TextView)theWidget.findViewById(i)).getText().toString();
        return Integer.valueOf(indexText);
    }


    //endregion frame Browser Stuff

    private void waitSmallAndStopPlayingVibration(final int token) {
        // Stops vib 3100 ms later only if no newer preview has changed the token. If effect A gets
        // token 1 and effect B gets token 2 one second later, A's check at 3.1 s sees 2 and skips,
        // and B's check at 4.1 s stops it.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if(activeEffectToken==token) {
                    try {
                        vib.stop();
                    }catch (RuntimeException e){
                        e.printStackTrace();
                    }

                }
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(r, 3100);
    }

    /**
     * Waits one second so dummyEffect has real size and position. It then gives draggableEffect
     * the same size, moves it to dummyEffect's screen coordinates, attaches the drag listener, and
     * plays the hand hint.
     */
    private void waitAndPositionDraggableEffect(){
        Runnable r = new Runnable() {
            @Override
            public void run() {
                int effectPadWidth2=dummyEffect.getWidth();
                int effectPadHeight2=dummyEffect.getHeight();
                int[] location = new int[2];
                dummyEffect.getLocationOnScreen(location);
                int x = location[0];
                int y = location[1];
                effectPadPoint=new Point(x,y);
                FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(effectPadWidth2,effectPadHeight2);
                draggableEffect.setLayoutParams(layoutParams);
                draggableEffect.setTranslationX(x);
                draggableEffect.setTranslationY(y);
                draggableEffect.setVisibility(View.VISIBLE);
                draggableEffect.setOnTouchListener(mMultiTouchListener);
                playDismissLeftAnim(0,1,600,1);
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(r, 1000);

    }

    //#region Volumetric stuff

    public double getDurationPerFrame(int fps) {
        // Seconds per frame, computed in float and widened to double; 12 fps gives about 0.0833.
        return ((float)1/fps);
    }


    //#endregion


    //region Show tips

    public void showYoutubeIfNeccasary(){
        // The tutorial prompt is offered only while the stored flag is false. The flag is set as
        // soon as the prompt is scheduled, so it is offered once even if the user leaves before it
        // appears.
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                Boolean tipsShown=tinydb.getBoolean("tipsHasShownOnHapticEditor");

                if (!tipsShown) {
                    waitAndShowYoutubePlayer();
                    tinydb.putBoolean("tipsHasShownOnHapticEditor",true);
                }
            }
        });
    }

    /**
     * onPause uses this to stop the tutorial video once a player has become ready.
     */
    public void pauseYoutubePlayerIfPlaying(){
        if(activeYoutubePlayer!=null){
            activeYoutubePlayer.pause();
        }
    }

    /**
     * The prompt opens 3 seconds later on the main thread, and only if the activity is not
     * finishing by then.
     */
    public void waitAndShowYoutubePlayer(){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing())
                            showWatchGuideVideoDialog();
                    }
                };

                Handler handler = new Handler();
                handler.postDelayed(r, 3000);
            }
        });
    }

    /**
     * Dialog asking whether to watch the tutorial; accepting opens the video player dialog. It is
     * 4/5 of the screen high and the screen width over 2.2 wide, so a 1920x1080 screen gives 872
     * by 864. The size is applied after show.
     */
    public void showWatchGuideVideoDialog(){
        final Dialog confirmExitdialog=new Dialog(this);
        confirmExitdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmExitdialog.setContentView(R.layout.dialog_watch_tutorial);
        ImageButton goodButton=(ImageButton)confirmExitdialog.findViewById(R.id.still_in_session);
        ImageButton exitButton=(ImageButton)confirmExitdialog.findViewById(R.id.no_longer_in_session);
        TextView text=(TextView) confirmExitdialog.findViewById(R.id.question_tv);
        text.setText("Get familiar with adding Haptics \n\n  Watch the video \uD83D\uDC47");

        confirmExitdialog.setCanceledOnTouchOutside(false);


        goodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExitdialog.dismiss();
                // The prompt closes before the player dialog opens with the fixed video id.
                showYoutubePlayerDialog("uOOBpehne5o");
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExitdialog.dismiss();
            }
        });

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(confirmExitdialog.getWindow().getAttributes());
        layoutParams.height=(int)(screenHeight-(screenHeight/5f));
        layoutParams.width=(int)(screenWidth/2.2f);

        confirmExitdialog.show();
        confirmExitdialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Full-screen dialog with a YouTubePlayerView. When the player is ready, it is stored for
     * onPause, the video loads from 0 seconds, and an end listener is added a second later.
     * Dismissing the dialog releases the player view.
     */
    public void showYoutubePlayerDialog(final String videoID){
        final Dialog confirmExitdialog=new Dialog(this);
        confirmExitdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmExitdialog.setContentView(R.layout.dialog_youtube_player);
        confirmExitdialog.setCanceledOnTouchOutside(false);
        final YouTubePlayerView youTubePlayerView = (YouTubePlayerView) confirmExitdialog.findViewById(R.id.youtube_player_view);

        youTubePlayerView.initialize(new YouTubePlayerInitListener() {
            @Override
            public void onInitSuccess(final YouTubePlayer initializedYouTubePlayer) {
                initializedYouTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady() {
                        activeYoutubePlayer=initializedYouTubePlayer;
                        initializedYouTubePlayer.loadVideo(videoID, 0);
                        waitAndAddVideoEndListener(confirmExitdialog,initializedYouTubePlayer);
                    }
                });
            }
        }, true);
        // The player's fullscreen button is hidden; the dialog already fills the window.
        youTubePlayerView.getPlayerUIController().showFullscreenButton(false);

        confirmExitdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                youTubePlayerView.release();
            }
        });

        // Both sizes are MATCH_PARENT and, as in the prompt dialog, are set after show.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(confirmExitdialog.getWindow().getAttributes());
        layoutParams.width= FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height=FrameLayout.LayoutParams.MATCH_PARENT;

        confirmExitdialog.show();
        confirmExitdialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * One second later, adds a listener that dismisses the dialog when the player reports state
     * code 0; all other callbacks are ignored.
     */
    public void waitAndAddVideoEndListener(final Dialog d, final YouTubePlayer initializedYouTubePlayer){
        Runnable r = new Runnable() {
            @Override
            public void run() {
                initializedYouTubePlayer.addListener( new YouTubePlayerListener() {
                    @Override
                    public void onReady() {
                    }

                    @Override
                    public void onStateChange(int state) {
                        if(state==0)
                            d.dismiss();
                    }

                    @Override
                    public void onPlaybackQualityChange(int playbackQuality) {

                    }

                    @Override
                    public void onPlaybackRateChange(String playbackRate) {

                    }

                    @Override
                    public void onError(int error) {

                    }

                    @Override
                    public void onApiChange() {

                    }

                    @Override
                    public void onCurrentSecond(float second) {

                    }

                    @Override
                    public void onVideoDuration(float duration) {

                    }

                    @Override
                    public void onVideoId(String videoId) {

                    }

                    @Override
                    public void onVideoTitle(String videoTitle) {

                    }

                    @Override
                    public void onMessage(String message) {

                    }
                });
            }
        };

        Handler handler = new Handler();
        handler.postDelayed(r, 1000);
    }
    //endregion Youtube tips

    //region  utilities

    private void getScreenDimensions() {
        // Reads the default display's size in pixels for the tutorial dialog.
        Display display =  ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }

    /**
     * createScaledBitmap takes width before height, so the arguments are swapped when passed on;
     * scaling is unfiltered.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int new_height, int new_width) {
        return Bitmap.createScaledBitmap(bitmap,new_width,new_height , false);
    }

    /**
     * Toasts are posted through AsyncJob.doOnMainThread so background jobs can call this.
     */
    public void toast(final String thetext) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(getApplicationContext(), thetext,Toast.LENGTH_LONG).show();
            }
        });


    }

    /**
     * Plays the hand hint over the root view. x is given to a CycleInterpolator, y is the duration
     * of each of the five steps, and the other parameters are not read.
     */
    public void playDismissLeftAnim(int offsetHeight,int x,int y,int z){

        // Once the stored launch count is above 4, the count goes up by one and the hint is
        // skipped.
        int launchCount=tinydb.getInt("hapticLaunchCount");
        if(launchCount>4){
            launchCount++;
            tinydb.putInt("hapticLaunchCount",launchCount);
            return;
        }


        final ImageView hand= (ImageView) findViewById(R.id.hand);
        hand.setVisibility(View.VISIBLE);
        hand.setAlpha(1f);

        // Each step lasts y ms; with the 600 ms used by callers, a full pass takes 3 seconds.
        final int dur=y;

        // a bumping animation transition
        CycleInterpolator cycler = new CycleInterpolator((float)x);

        // Positions are fractions of the root size. On a 1200x800 root the hand goes from
        // (600,400) to (1000,400), down to (1000,444) while shrinking to 0.7, up to (545,110), to
        // (600,133) at full size, then fades out.
        int parentWidth=rootView.getWidth();
        int parentHeight=rootView.getHeight();
        final int pw=parentWidth;
        final int ph=parentHeight;
        final float vPosMidDown=parentHeight/2;
        hand.setY(vPosMidDown);
        hand.setX(parentWidth/2);


        hand.animate().y(vPosMidDown).x(parentWidth/1.2f).setDuration(dur).withEndAction(new Runnable() {
            @Override
            public void run() {
                hand.animate().scaleX(0.7f).scaleY(0.7f).y(ph/1.8f).x(pw / 1.2f).setDuration(dur).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        hand.animate().x(pw / 2.2f).y(ph / 7.25f).setDuration(dur).withEndAction(new Runnable() {
                            @Override
                            public void run() {

                                hand.animate().x(pw / 2f).y(ph / 6f).scaleX(1).scaleY(1).setDuration(dur).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {

                                        hand.animate().alpha(0).scaleX(1f).scaleY(1).setDuration(dur).withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                hand.setVisibility(View.INVISIBLE);
                                                // After the first pass the hint replays once more,
                                                // because playAgain is cleared before the replay
                                                // starts.
                                                if(playAgain) {
                                                    playAgain=false;
                                                    playDismissLeftAnim(0,1,600,1);
                                                }
                                            }
                                        }).start();
                                    }
                                }).start();
                            }
                        }).start();
                    }
                }).start();
            }
        }).start();
        
    }

    /**
     * Starts true and is cleared after the first replay, so the hint runs at most twice for each
     * activity instance.
     */
    boolean playAgain=true;
    /**
     * Count of ffmpeg completion callbacks; it is the numerator of the progress fraction in
     * createToon and is zeroed in onCreate.
     */
    int progCounter;
    /**
     * Circular progress shown during the audio mix and video build, and hidden again by
     * enablePlayButtonOnUI.
     */
    HoloCircularProgressBar progressBar;
    
    //endregion Utilities
}
