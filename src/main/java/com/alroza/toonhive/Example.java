/*
 * Renders voice effects into audio files through a native audio engine loaded alongside FMOD. For
 * one effect, cBegin opens the source and a temp output, applyCustomFilter builds the DSP chain,
 * and a background job writes the whole clip, copies the temp file over the source, starts a SoX
 * resample and notifies the listener. For timed effects, cBeginForMultipleEffects starts
 * rendering, Handler-delayed runnables swap the chain at each EffectAndTime offset, and a final
 * runnable ends saving once the clip length has passed. Callbacks share the soundPath and
 * tempEffectingSoundpath fields, the multiEffectorRunning flag, and a TinyDB key that carries the
 * resampled file path to the SoX callback.
 */
package com.alroza.toonhive;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.soundwand.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.sourceforge.sox.SoxController;

import org.ffmpeg.android.ShellUtils;
import org.fmod.FMOD;

public class Example {
    /**
     * Integer effect codes matched by the switch in applyEffectNative; RemoveEffect only clears
     * the current chain.
     */
    public static final int RemoveEffect = -1;
    public static final int Reverse = 0;
    public static final int Helium = 1;
    public static final int HexaFluoride = 2;
    public static final int Cave = 3;
    public static final int Robot = 4;
    public static final int Alien =5;
    public static final int Smurf=6;
    public static final int OldRadio = 7;
    public static final int OnlyVocal = 8;
    public static final int Drunk =9;
    public static final int Monster=10;
    public static final int Minion=11;
    public static final int Exorcisnm=12;
    public static final int Bee=13;
    public static final int Kid=14;
    public static final int Church=15;
    public static final int Fan=16;
    public static final int Underwater=17;
    public static final int WalkieTalkie= 18;
    /**
     * Called by onComplete when rendering finishes; while it is null, completion is silent.
     */
    private FilterApplicationListenerr filterApplicationListenerr;

    Context context;
    TinyDB tinydb;
    static {
        // Loaded once, when the class is initialised, so the native methods declared below can
        // resolve; fmod is loaded before example.
        System.loadLibrary("fmod");
        System.loadLibrary("example");
    }
    /**
     * Set true by applyEffects and false by the end runnable, so a delayed effect swap that fires
     * after rendering ended does nothing.
     */
    Boolean multiEffectorRunning;
    /**
     * Each instance initialises FMOD with its context and resolves the shared temp output path,
     * creating the Temp folder if needed.
     */
    public Example(Context c) {
        this.context = c;
        tinydb= new TinyDB(context);
        initFmod();
        multiEffectorRunning = false;
        // Every render writes here first and is then copied over the source file, so two instances
        // rendering at once use the same file.
        tempEffectingSoundpath= setupAudioFolder(".ToonHive/Temp", "TempEffectingSound.wav");
    }

    public void initFmod(){
        FMOD.init(context);
    }
    public void closeFmod(){
        FMOD.close();
    }

    public void setFilterApplicationListener(FilterApplicationListenerr listener){
        this.filterApplicationListenerr = listener;

    }

    /**
     * Read later by background and delayed callbacks, so a new call before earlier work finishes
     * redirects where those callbacks copy their output.
     */
    String soundPath;
    /**
     * Must run on a thread with a Looper, because the delayed steps use new Handler() bound to the
     * calling thread. Example: effects at 0 and 3000 ms on a 10,000 ms clip swap the chain at 0
     * and 3000 ms, and saving ends at 10,500 ms.
     */
    public void applyEffects(String path, ArrayList<EffectAndTime> effects){
        soundPath = path;
        cBeginForMultipleEffects(soundPath, tempEffectingSoundpath);
        multiEffectorRunning = true;
        for(EffectAndTime effectAndTime : effects){
            waitAndApplyEffect(effectAndTime.time, effectAndTime.effect);
        }
        // Scheduled on the same clock as the effect swaps, so any effect whose time is past the
        // clip length sees the flag already false and is skipped.
        waitForEffectApplicationToCompleteThenEndPlay(getSoundLength(path));

    }
    String tempEffectingSoundpath;
    /**
     * The native session and DSP chain are set up on the calling thread; only writing, copying and
     * resampling run in the background.
     */
    public void applyEffect(final String soundPath, DuckyDspObj effect){
        this.soundPath = soundPath;
        cBegin(soundPath, tempEffectingSoundpath);
        applyCustomFilter(effect);
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // The length includes the 500 ms padding from getSoundLength; the returned int is
                // ignored.
                cWriteAndEndSave((getSoundLength(soundPath)));
                // The copy must finish before resampling, because the resample reads the source
                // path that now holds the rendered audio.
                copyAndPasteFile(tempEffectingSoundpath, soundPath);
                setStrictSampleRate(soundPath);
                onComplete();
            }
        });
    }

    /**
     * Drives the engine one cUpdate per 21.33 ms of clip length, then ends saving and copies the
     * result over the source. Example: a 10,500 ms length gives 10500 / 21.33 = 492.26, truncated
     * to 492 updates.
     */
    private void writeDataAndEnd(){
        double a = (float) getSoundLength(soundPath);
        int b= (int) (a / 21.33);
        for(int i=0; i<b; i++){
            cUpdate();
        }

        cEndSave();
        copyAndPasteFile(tempEffectingSoundpath, soundPath);
    }

    /**
     * Ends the timed render: finishes the save, stops further effect swaps, replaces the source
     * with the temp file, then resamples and notifies.
     */
    private void waitForEffectApplicationToCompleteThenEndPlay(int time){
        Runnable stopEffecting = new Runnable() {
            @Override
            public void run() {
                cEndSave();
                multiEffectorRunning = false;
                copyAndPasteFile(tempEffectingSoundpath, soundPath);
                setStrictSampleRate(soundPath);
                onComplete();
            }
        };
        // The runnable runs on the Looper of the thread that called applyEffects.
        Handler handler = new Handler();
        handler.postDelayed(stopEffecting, time);
    }
    /**
     * Posts one chain swap after the given delay; applyCustomFilter clears the previous chain
     * first, so each swap replaces rather than stacks.
     */
    private void waitAndApplyEffect(int time, final DuckyDspObj theEffect){
        Runnable applyEffect = new Runnable() {
            @Override
            public void run() {
                if(multiEffectorRunning){
                    applyCustomFilter(theEffect);
                }
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(applyEffect, time);
    }

    /**
     * Returns the metadata duration in milliseconds plus 500, e.g. 4200 becomes 4700. If the file
     * has no duration, Integer.valueOf gets null and throws NumberFormatException.
     */
    public int getSoundLength(String audioPath){
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(audioPath);
        String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try { mmr.release(); } catch (IOException e) { }
        int mSecs = Integer.valueOf(durationStr) + 500;
        return mSecs;
    }

    /**
     * Posts to the main thread, so it can be called from the background job.
     */
    public void toast(final String thetext){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(context,thetext , Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Only builds the path and makes the folder; no file is created. If mkdirs fails, the error is
     * logged and the path is still returned.
     */
    public String setupAudioFolder(String folderName, String audioFileName){
        File savePath = Tools.getExternalFolder(context);
        File defaultSavePath = new File(savePath, folderName);
        if (!defaultSavePath.exists()) {
            if (!defaultSavePath.mkdirs()) {
                Log.e("While creatingsave path", "Default Save Path Creation Error");
            }
        }
        String filePath = defaultSavePath.getPath() + "/" + audioFileName;
        return filePath; // Just some string joining
    }

    /**
     * Overwrites the destination in 1 KB chunks. Open and read failures are printed and swallowed,
     * so callers carry on as if the copy succeeded.
     */
    public void copyAndPasteFile(String fileToCopy, String newFileStuff){
        File sourcePath = new File(fileToCopy);
        File destinationPath = new File(newFileStuff);
        FileOutputStream destinationStream=null;
        InputStream sourceStream=null;
        try {
            sourceStream= new FileInputStream(sourcePath);
            destinationStream = new FileOutputStream(destinationPath);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = sourceStream.read(buffer)) > 0) {
                destinationStream.write(buffer, 0, length);
            }
            destinationStream.close();
            sourceStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Covers the exception paths; after a normal copy these closes run a second time on
            // streams that are already closed.
            if (destinationStream != null) try { destinationStream.close(); } catch (IOException e) { }
            if (sourceStream != null) try { sourceStream.close(); } catch (IOException e) { }
        }
    }

    /**
     * Stores the output path in TinyDB before starting SoX; the completion callback reads it back
     * and copies the resampled file over soundPath, the field, not inFile.
     */
    public void setStrictSampleRate(String inFile) {
        SoxController soxController = null;
        ShellUtils.ShellCallback sox_sc = new ShellUtils.ShellCallback() {

            @Override
            public void shellOut(String msg) {
                return;
            }

            @Override
            public void processComplete(int exit_code) {
                String audioRsamplrPath = tinydb.getString(
                        "AudEditorResampledAudio");
                copyAndPasteFile(audioRsamplrPath, soundPath); // Copy resampled on src file
            }
        };
        try {
            soxController = new SoxController(context, sox_sc);
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        String outFile = getResampledAudioOutPath();
        tinydb.putString("AudEditorResampledAudio",outFile);
        // If the controller could not be built, no resampling happens, but the TinyDB key has
        // already been updated.
        if (soxController == null) {
            return;
        }
        soxController.setStrictSampleRate(inFile, outFile);
    }
    /**
     * Fixed file name, so each resample overwrites the previous one.
     */
    private String getResampledAudioOutPath(){
        return setupAudioFolder(".ToonHive/Temp",
                "resampledAudio.wav");
    }
    /**
     * Maps an effect code to its preset; a code with no case leaves the chain unchanged.
     */
    private void applyEffectNative( int effect){
        switch ( effect ){
            case RemoveEffect:
                cRemoveEffects();
                break;
            case Alien:
                effectAlien();
                break;
            case Smurf:
                effectSmurf();
                break;
            case Monster:
                effectMonster();
                break;
            case Minion:
                effectMinion();
                break;
            case Bee:
                effectBee();
                break;
            case Helium:
                effectHelium();
                break;
            case HexaFluoride:
                effectHexafluoride();
                break;
            case Robot:
                effectRobot();
                break;
            case Kid:
                effectKid();
                break;
            case Cave:
                effectCave();
                break;
            case Drunk:
                effectDrunk();
                break;
            case Fan:
                effectFan();
                break;
            case Church:
                effectChurch();
                break;
            case Underwater:
                effectUnderwater();
                break;
            case OldRadio:
                effectOldRadio();
                break;
            case WalkieTalkie:
                effectWalkieTalkie();
                break;
            case OnlyVocal:
                effectOnlyVocals();
                break;
        }

    }

    /**
     * The View argument lets these methods be bound as click handlers; none of them reads it.
     */
    public void pauseStream(View v){
        cPause();
    }
    public void toggleLowpass(View v) {
        cLowpassToggle();
    }
    public void toggleHighpass(View v) {
        cHighpassToggle();
    }
    public void toggleEcho(View v) {
        cEchoToggle();
    }
    public void toggleFlange(View v) {cFlangeToggle(); }
    public void toggleDistortion(View v) {cDistortionToggle(); }
    public void toggleChorus(View v) {cChorusToggle(); }
    public void toggleParameq(View v) {
        cParameqToggle();
    }

    public void endEffects() {cEnd();}

    /**
     * Clears the chain first, so a null map leaves no effects applied. Each enabled stage is added
     * in a fixed order, chorus through frequency, and its values array must be long enough: chorus
     * 7, echo 4, reverb 14, tremolo 8, for example. A shorter array throws
     * ArrayIndexOutOfBoundsException, and a null element throws NullPointerException on unboxing.
     */
    public void applyCustomFilter(DuckyDspObj dspMap){
        cRemoveEffects();
        if( dspMap == null ){
            return;
        }

        if( dspMap.chorus.enabled ){
            Float vals[] = dspMap.chorus.values;
            cApplyChorusB(vals[0], vals[1], vals[2], vals[3], vals[4], vals[5], vals[6]);
        }

        if( dspMap.distortion.enabled ){
            Float vals[] = dspMap.distortion.values;
            cApplyDistortionB(vals[0]);
        }

        if( dspMap.echo.enabled ){
            Float vals[] = dspMap.echo.values;
            cApplyEchoB( vals[0], vals[1], vals[2], vals[3] );
        }

        if( dspMap.flange.enabled ){
            Float vals[] = dspMap.flange.values;
            cApplyFlangeB( vals[0], vals[1], vals[2], vals[3] );
        }

        if( dspMap.highPass.enabled ){
            Float vals[] = dspMap.highPass.values;
            cApplyHighPassB( vals[0], vals[1] );
        }

        if( dspMap.lowPass.enabled ){
            Float vals[] = dspMap.lowPass.values;
            cApplyLowPassB( vals[0], vals[1] );
        }

        if( dspMap.oscillator.enabled ){
            Float vals[] = dspMap.oscillator.values;
            // The first value is truncated to int, e.g. 2.9 becomes 2.
            cApplyOscillatorB( vals[0].intValue(), vals[1] );
        }

        if( dspMap.pitch.enabled ){
            Float vals[] = dspMap.pitch.values;
            cApplyPitchB( vals[0], vals[1] );
        }

        if( dspMap.reverb.enabled ){
            Float vals[] = dspMap.reverb.values;
            cApplyReeverbB(vals[0], vals[1], vals[2], vals[3], vals[4], vals[5],
                    vals[6], vals[7], vals[8], vals[9], vals[10], vals[11],
                    vals[12], vals[13]);
        }

        if( dspMap.tremolo.enabled ){
            Float vals[] = dspMap.tremolo.values;
            cApplyTremoloB( vals[0], vals[1], vals[2], vals[3], vals[4], vals[5], vals[6], vals[7] );
        }

        if( dspMap.frequency.enabled ){
            // Frequency is set as an absolute value rather than added as a DSP stage.
            cChangeFrequency( dspMap.frequency.values[0] );
        }

    }

    /**
     * Each preset below clears the chain before adding its own fixed stages, so presets replace
     * one another instead of combining.
     */
    public void effectAlien(){

        cRemoveEffects();
        cApplyPitch(1.7f, 1024);
        cApplyEcho(65, 0.6f, 1.0f, 1.0f);
    }
    public void effectBee(){
        // Bee is effect transposition + pitch shifting
        cRemoveEffects();
        cApplyPitch(2.0f, 2048);
        cChangeFrequency(77175);
    }
    public void effectCave(){

        cRemoveEffects();
        cApplyEcho(200, 0.4f, 1.0f, 0.5f);
    }
    public void effectChurch(){

        cRemoveEffects();
        cApplyPitch(1.0f, 2048);
        cApplyEcho(60, 0.5f, 1.0f, 0.5f);
        // High-pass at 300 and low-pass at 3000 keep only the band between them, with light
        // distortion added on top.
        cApplyHighPass(300, 7.0f);
        cApplyLowPass(3000, 7.0f);
        cApplyDistortion(0.2f);
    }
    public void effectDrunk(){

        cRemoveEffects();
        cApplyPitch(2.0f, 2048);
        // Same pitch as Helium, but with a different playback frequency.
        cChangeFrequency(17640);
    }
    public void effectFan(){

        cRemoveEffects();
        // Fan and Robot use the same tremolo shape at rates 20 and 15.
        cApplyTremolo(20.0f, 0.8f, 1.0f, 0.0f, 1.0f);
        cApplyDistortion(0.3f);
    }
    public void effectHelium(){

        cRemoveEffects();
        cApplyPitch(2.0f, 2048);
    }
    public void effectHexafluoride(){

        cRemoveEffects();
        cApplyPitch(0.7f, 2048);
    }
    public void effectKid(){

        cRemoveEffects();
        cApplyPitch(1.9f, 2048);
    }
    public void effectMinion(){

        cRemoveEffects();
        cApplyPitch(1.0f, 2048);
        cChangeFrequency(77175);
    }
    public void effectMonster(){

        cRemoveEffects();
        cApplyPitch(0.55f, 2048);
    }
    public void effectOldRadio(){

        cRemoveEffects();
        cApplyHighPass(300, 7.0f);
        // Band-limits to 300–1500 with heavy distortion; WalkieTalkie uses a wider band with less
        // distortion.
        cApplyLowPass(1500, 7.0f);
        cApplyDistortion(0.8f);
    }
    public void effectOnlyVocals(){
        cRemoveEffects();
        cApplyHighPass(460, 6.0f);
    }
    public void effectReverse(){

        cRemoveEffects();
        // The negated value of the frequency used by Bee and Minion.
        cChangeFrequency(-77175);
    }
    public void effectRobot(){

        cRemoveEffects();
        cApplyTremolo(15.0f, 0.7f, 1.0f, 0.0f, 1.0f);
        cApplyPitch(0.8f, 1024);
        cApplyFlange(0.6f, 0.1f);
    }
    public void effectSmurf(){

        cRemoveEffects();
        cApplyPitch(1.4f, 512);
        cApplyTremolo(20.0f, 0.3f, 1.0f, 1.0f, 0.0f);
    }
    public void effectUnderwater(){

        cRemoveEffects();
        cApplyHighPass(100, 7.0f);
        cApplyLowPass(500, 7.0f);
    }
    public void effectWalkieTalkie(){

        cRemoveEffects();
        cApplyHighPass(500, 7.0f);
        cApplyLowPass(2000, 7.0f);
        cApplyDistortion(0.1f);
    }
    /**
     * Runs on whichever thread finished rendering: the background job or the Handler's Looper
     * thread.
     */
    private void onComplete(){
        if(filterApplicationListenerr!=null){
            filterApplicationListenerr.onComplete();
        }
    }
    public interface FilterApplicationListenerr{
        void onComplete();
    }

    /**
     * Takes the source audio path and the output path that rendering writes to.
     */
    public native void cBegin(String audio, String filePath);
    public native void cUpdate();
    public native void cBeginForMultipleEffects(String audio, String filePath);
    private native void cChangeFrequency(float newFrequency);
    private native void cApplyOscillator(int flags, float gain);
    private native void cApplyHighPass(int flags, float cutoff);
    public native void cHighpassToggle();
    private native void cApplyLowPass(int flags, float cutoff);
    public native void cLowpassToggle();
    private native void cApplyEcho(int flags, float gain, float wet, float drywet);
    public native void cEchoToggle();
    private native void cApplyFlange(float drywet, float depth);
    public native void cFlangeToggle();
    private native void cApplyDistortion(float amount);
    public native void cDistortionToggle();
    private native void cApplyTremolo(float frequency, float wet,
                                     float dry, float dc, float depth);
    private native void cApplyChorus(float drywet, float wet,
                                    float feedback);
    public native void cChorusToggle();
    private native void cApplyReeverb(float a, float b, float c, float d);
    public native void cParameqToggle();
    private native void cApplyPitch(float val, int windowSize);
    public native void cRemoveEffects();
    public native void cPause();
    public native boolean cGetPaused();
    public native void cEnd();
    public native void cEndSave();
    /**
     * Takes the render length in milliseconds.
     */
    public native int cWriteAndEndSave(int length);

    // Custom Effects
    private native void cApplyChorusB(float a, float b, float c, float d,
                                      float e, float f, float g
                                      );
    private native void cApplyDistortionB(float a
                                          );
    private native void cApplyEchoB(float a, float b, float c, float d
                                    );
    private native void cApplyFlangeB(float a, float b, float c, float d
                                      );
    private native void cApplyHighPassB(float a, float b
                                        );
    private native void cApplyLowPassB(float a, float b
                                       );
    private native void cApplyOscillatorB(int a, float b
                                          );
    private native void cApplyPitchB(float a, float b	);
    private native void cApplyReeverbB(float a, float b, float c, float d,
                                       float e, float f, float g, float h,
                                       float i, float j, float k, float l,
                                       float m, float n
                                       );
    private native void cApplyTremoloB(float a, float b, float c, float d,
                                       float e, float f, float g, float h
                                       );
    /**
     * One timed step for applyEffects: time is the delay in milliseconds from the call, and effect
     * is the chain to swap in.
     */
    public static class EffectAndTime{
        public int time;
        public DuckyDspObj effect;
        public EffectAndTime(int ms, DuckyDspObj anEffect){
            this.time= ms;
            this.effect = anEffect;
        }
    }
}
