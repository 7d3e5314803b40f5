/*
 * Renders a sound file through a chain of native DSP effects into a temporary WAV, copies the
 * result back over the source file, then resamples it with SoX. With one filter set, applyEffect
 * starts a session, installs the filters through applyCustomFilter, and renders the whole length
 * on a background thread. With several, applyEffects starts a session and posts each filter change
 * on a Handler at its offset; a last runnable ends the save once the sound's padded length has
 * passed. Both paths share soundPath and tempEffectingSoundpath, so a session started before
 * another finishes overwrites the target path. Both paths end by notifying the listener.
 */
package org.fmod.effects;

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
import java.util.ArrayList;

import net.sourceforge.sox.SoxController;

import org.ffmpeg.android.ShellUtils;
import org.fmod.FMOD;

public class Example {

	/**
	 * Optional listener; onComplete checks it for null, so it may stay unset.
	 */
	private FilterApplicationListenerr filterApplicationListenerr;
	/**
	 * Preset codes dispatched by applyEffectNative; RemoveEffect clears the chain instead of
	 * choosing a preset.
	 */
	public static final int RemoveEffect=-1;
	public static final int Reverse=0;
	public static final int Helium=1;
	public static final int HexaFluoride=2;
	public static final int Cave=3;
	public static final int Robot=4;
	public static final int Alien=5;
	public static final int Smurf=6;
	public static final int OldRadio=7;
	public static final int OnlyVocal=8;
	public static final int Drunk=9;
	public static final int Monster=10;
	public static final int Minion=11;
	public static final int Exorcisnm=12;
	public static final int Bee=13;
	public static final int Kid=14;
	public static final int Church=15;
	public static final int Fan=16;
	public static final int Underwater=17;
	public static final int WalkieTalkie=18;
	Context context;
	/*
	 * Native methods
	 */

	public native void cBegin(String path, String secondaryPathOutputFilepath);
	public native void cBeginForMultipleEffects(String path, String secondaryPathOutputFilepath);
	public native int cWriteAndEndSave(int playbackDurationMs);
	public native void cPause();
	public native boolean cGetPaused();
	public native void cLowpassToggle();
	public native void cHighpassToggle();
	public native void cEchoToggle();
	public native void cFlangeToggle();
	public native void cUpdate();
	public native void cDistortionToggle();
	public native void cChorusToggle();
	public native void cParameqToggle();
	public native void cEndSave();
	public native void cEnd();

	public native void cRemoveEffects();
	private native void cApplyPitch(float val, int fftsize);
	private native void cApplyEcho(int delay, float decay, float dryMix, float wetMix);
	private native void cApplyTremolo(float freq, float depth, float shape, float skew, float duty);
	private native void cApplyChorus(float fff, float ddd, float www);
	private native void cApplyDistortion(float level);
	private native void cChangeFrequency(float dspFreq);
	private native void cApplyOscillator(int wave, float freq);
	private native void cApplyHighPass(int freq, float q);
	private native void cApplyLowPass(int freq, float q);
	private native void cApplyFlange(float speed, float maxDepth);
	private native void cApplyReeverb(float k1, float k2, float k3, float k4);

	/**
	 * The B variants take every parameter as a float and are fed from DuckyDspObj values in
	 * applyCustomFilter, while the plain variants are called by the fixed presets below.
	 */
	private native void cApplyPitchB(float val, float fftsize);
	private native void cApplyEchoB(float delay, float decay, float dryMix, float wetMix);
	private native void cApplyTremoloB(float freq, float depth, float shape, float skew, float duty, float phase, float spread, float drunkiness);
	private native void cApplyChorusB(float fff, float ddd, float www, float amount, float r10, float r11, float r12);
	private native void cApplyDistortionB(float drive);
	private native void cApplyOscillatorB(int wave, float freq);
	private native void cApplyHighPassB(float freq, float q);
	private native void cApplyLowPassB(float freq, float q);
	private native void cApplyFlangeB(float speed, float depth, float feedback, float chorusAmount);
	private native void cApplyReeverbB(float k1, float k2, float k3, float k4, float k5, float k6, float k7, float k8, float k9, float r10, float r11, float r12, float r13, float r14);




	TinyDB tinydb;
	/**
	 * FMOD is initialised before any session can begin, and multiEffectorRunning starts false so
	 * no scheduled effect applies until applyEffects sets it; the temp output folder is created
	 * here.
	 */
	public Example(Context _context){
		context=_context;
		tinydb=new TinyDB(context);
		initFmod();
		multiEffectorRunning=false;
		tempEffectingSoundpath=setupAudioFolder(".ToonHive/Temp", "TempEffectingSound.wav");
	}

	public void initFmod() {
		FMOD.init(context);
	}

	public void closeFmod() {
		FMOD.close();
	}

	/*
	 * Android GUI
	 */
	public void setFilterApplicationListener(
			FilterApplicationListenerr filterApplicationListenerr) {
		this.filterApplicationListenerr=filterApplicationListenerr;
	}

	String soundPath;
	/**
	 * Each EffectAndTime.time is a delay in milliseconds from this call, and every runnable is
	 * posted with new Handler(), which binds to the calling thread's Looper. For example, a 4000
	 * ms file with effects at 0 and 2000 ms switches filters at those points, and the save ends at
	 * 4500 ms because getSoundLength adds 500.
	 */
	public void applyEffects(String inputPath, ArrayList<Example.EffectAndTime> effectsToApplyAndMillisecondsToApplyAfterTime) {
		soundPath=inputPath;
		cBeginForMultipleEffects(inputPath, tempEffectingSoundpath);
		multiEffectorRunning=true;
		for(EffectAndTime etime:effectsToApplyAndMillisecondsToApplyAfterTime)
		waitAndApplyEffect(etime.time,etime.effect);
		waitForEffectApplicationToCompleteThenEndPlay(getSoundLength(inputPath));
	}

	/**
	 * cBegin runs on the caller's thread, but writing the output, copying it back and resampling
	 * all run in the background job, and onComplete fires from that thread.
	 */
	public void applyEffect(final String soundPath, DuckyDspObj filterToUse) {
		this.soundPath=soundPath;
		cBegin(soundPath, tempEffectingSoundpath);
		applyCustomFilter(filterToUse);
		AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob(){
			public void doOnBackground() {
				cWriteAndEndSave(getSoundLength(soundPath));
				copyAndPasteFile(tempEffectingSoundpath, soundPath);
				setStrictSampleRate(soundPath);
				onComplete();
			}
		});
	}
	/**
	 * Calls cUpdate once per 21.33 ms of padded audio, truncating; a 4500 ms length gives 4500 /
	 * 21.33 = 210.97, so 210 updates, then ends the save and copies the temp file over soundPath.
	 */
	private void writeDataAndEnd() {
		int timesToLoop=(int) (getSoundLength(soundPath)/21.33);
		for(int i=0;i<timesToLoop;i++)
			cUpdate();
		cEndSave();
		copyAndPasteFile(tempEffectingSoundpath, soundPath);
	}

	/*
	 * Effects and JNI
	 */
	String tempEffectingSoundpath;
	/**
	 * Gate read by waitAndApplyEffect; once the ending runnable clears it, effect changes still
	 * queued are skipped.
	 */
	Boolean multiEffectorRunning;
	/**
	 * Clearing the flag straight after cEndSave stops any later queued runnable from changing
	 * filters on a finished session. The copy has to follow cEndSave so that it reads the finished
	 * temp file.
	 */
	private void waitForEffectApplicationToCompleteThenEndPlay(int millisecondsToWait) {
		Runnable r=new Runnable(){
			public void run() {
				cEndSave();
				multiEffectorRunning=false;
				copyAndPasteFile(tempEffectingSoundpath, soundPath);
				setStrictSampleRate(soundPath);
				onComplete();
			}
		};
		new Handler().postDelayed(r, millisecondsToWait);
	}

	/**
	 * The effect is applied only if the multi-effect session is still running when the delay
	 * expires.
	 */
	private void waitAndApplyEffect(int millisecondsToWait, final DuckyDspObj theEffect) {
		Runnable r=new Runnable(){
			public void run() {
				if(multiEffectorRunning)
				applyCustomFilter(theEffect);
			}
		};
		new Handler().postDelayed(r, millisecondsToWait);
	}

	/**
	 * Reads the duration string from the file's metadata and adds 500 ms; a 3200 ms file returns
	 * 3700. Integer.valueOf throws if the metadata has no duration.
	 */
	public int getSoundLength(String soundFileFullPath){
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(soundFileFullPath);
		String duration =
				mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		try { mmr.release(); } catch (IOException e) { }
		return Integer.valueOf( duration ) + 500;//some extra so there is no chopping of audio
	}

	/**
	 * Posts the toast to the main thread, so it can be called from the background render.
	 */
	public void toast(final String thetext) {
		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob(){
			public void doInUIThread() {
				Toast.makeText(context, thetext, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Builds folderName under the app's external folder. If mkdirs fails, the error is only logged
	 * and the path is still returned, so a later write there can fail.
	 */
	public  String setupAudioFolder(String folderName, String saveFileName) {
		File sdCard = Tools.getExternalFolder(context);
		File dir = new File(sdCard,folderName);
		if(!dir.exists()) {
			if (!dir.mkdirs()) {
				Log.e("While creatingsave path","Default Save Path Creation Error");
			}
		}
		String pathToAudio = dir.getPath() +"/"+ saveFileName;
		return pathToAudio;
	}

	/**
	 * Overwrites toFilepath with fromFilepath in 1 KB chunks until read returns -1. Missing files
	 * and I/O errors are printed and swallowed, so the caller carries on as if the copy had
	 * succeeded.
	 */
	public void copyAndPasteFile(String fromFilepath, String toFilepath){
		File f1 = new File(fromFilepath);
		File f2 = new File(toFilepath);
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(f1);
			out = new FileOutputStream(f2);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}

			//flush and close the streams
			out.close();
			in.close();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}catch (IOException e2){
			e2.printStackTrace();
		}finally {
			if(out!=null) try { out.close(); } catch (IOException e3) { }
			if(in!=null) try { in.close(); } catch (IOException e3) { }
		}
	}

	/**
	 * The resample output path is kept in TinyDB under a fixed key. The SoX callback reads it back
	 * and copies the resampled file over the soundPath field rather than over the parameter.
	 */
	public void setStrictSampleRate(String soundFileFullPath) {
		ShellUtils.ShellCallback sc=new ShellUtils.ShellCallback(){
			public void shellOut(String output) {
			}
			public void processComplete(int output) {
				String resampledFilePath=tinydb.getString("AudEditorResampledAudio");
				copyAndPasteFile(resampledFilePath, soundPath);//replace with same sound but resampled now
			}
		};
		SoxController sox;
		try {
			sox = new SoxController(context, sc);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			sox = null;
		} catch (IOException e) {
			e.printStackTrace();
			sox = null;
		}
		// If SoxController cannot be built, resampling is skipped and the file stays at whatever
		// rate the render produced.
		if(sox==null) return;
		String pathToAudio = getResampledAudioOutPath();
		// The path is stored before SoX starts, so processComplete can find it.
		tinydb.putString("AudEditorResampledAudio", pathToAudio);
		sox.setStrictSampleRate(soundFileFullPath, pathToAudio);
	}

	private String getResampledAudioOutPath() {
		return setupAudioFolder(".ToonHive/Temp", "resampledAudio.wav");
	}

	/**
	 * Each code clears the chain and installs one fixed preset. A code with no matching case
	 * leaves the current chain untouched.
	 */
	private void applyEffectNative(int effect) {
		switch(effect){
		case RemoveEffect:  cRemoveEffects();
		break;
		case Helium:			effectHelium();
		break;
		case HexaFluoride:	effectHexafluoride();
		break;
		case Cave:		effectCave();
		break;
		case Robot:		effectRobot();
		break;
		case Alien:		effectAlien();
		break;
		case Smurf:		effectSmurf();
		break;
		case OldRadio:	effectOldRadio();
		break;
		case OnlyVocal:	effectOnlyVocals();
		break;
		case Drunk:	effectDrunk();
		break;
		case Monster:	effectMonster();
		break;
		case Minion:	effectMinion();
		break;
		case Bee:	effectBee();
		break;
		case Kid:	effectKid();
		break;
		case Church:	effectChurch();
		break;
		case Fan:	effectFan();
		break;
		case Underwater:	effectUnderwater();
		break;
		case WalkieTalkie:	effectWalkieTalkie();
		}
	}

	/*
	 * Button handling on Android GUI
	 */
	public void pauseStream(View v) {
		cPause();
	}
	/**
	 * The View parameters match the signature Android needs for onClick handlers bound in layout
	 * XML; each handler forwards straight to its native toggle.
	 */
	public void toggleLowpass(View v)      { cLowpassToggle();    }
	public void toggleHighpass(View v)     { cHighpassToggle();   }
	public void toggleEcho(View v)       { cEchoToggle();      }
	public void toggleFlange(View v)     { cFlangeToggle();    }
	public void toggleDistortion(View v) { cDistortionToggle(); }
	public void toggleChorus(View v)     { cChorusToggle();     }
	public void toggleParameq(View v)    { cParameqToggle();    }


	public void endEffects()   {  
		cEnd();
	}




	/**
	 * The chain is cleared first, so each call replaces the previous filters instead of adding to
	 * them, and a null object leaves the sound dry. Enabled stages are added in a fixed order:
	 * chorus, distortion, echo, flange, high pass, low pass, oscillator, pitch, reverb, tremolo,
	 * frequency. Each stage's values array must hold at least as many entries as its call reads,
	 * for example 14 for reverb.
	 */
	public void applyCustomFilter(DuckyDspObj dObj){
		cRemoveEffects();
		if(dObj==null) return;
		if(dObj.chorus.enabled)
			cApplyChorusB(dObj.chorus.values[0],dObj.chorus.values[1],dObj.chorus.values[2],dObj.chorus.values[3],dObj.chorus.values[4],dObj.chorus.values[5],dObj.chorus.values[6]);
		if(dObj.distortion.enabled)
			cApplyDistortionB(dObj.distortion.values[0]);
		if(dObj.echo.enabled)
			cApplyEchoB(dObj.echo.values[0],dObj.echo.values[1],dObj.echo.values[2],dObj.echo.values[3]);
		if(dObj.flange.enabled)
			cApplyFlangeB(dObj.flange.values[0],dObj.flange.values[1],dObj.flange.values[2],dObj.flange.values[3]);
		if(dObj.highPass.enabled)
			cApplyHighPassB(dObj.highPass.values[0],dObj.highPass.values[1]);
		if(dObj.lowPass.enabled)
			cApplyLowPassB(dObj.lowPass.values[0],dObj.lowPass.values[1]);
		if(dObj.oscillator.enabled)
			cApplyOscillatorB(dObj.oscillator.values[0].intValue(),dObj.oscillator.values[1]);
		if(dObj.pitch.enabled)
			cApplyPitchB(dObj.pitch.values[0],dObj.pitch.values[1]);
		if(dObj.reverb.enabled)
			cApplyReeverbB(dObj.reverb.values[0],dObj.reverb.values[1],dObj.reverb.values[2],dObj.reverb.values[3],dObj.reverb.values[4],dObj.reverb.values[5],dObj.reverb.values[6],dObj.reverb.values[7],dObj.reverb.values[8],dObj.reverb.values[9],dObj.reverb.values[10],dObj.reverb.values[11],dObj.reverb.values[12],dObj.reverb.values[13]);
		if(dObj.tremolo.enabled)
			cApplyTremoloB(dObj.tremolo.values[0],dObj.tremolo.values[1],dObj.tremolo.values[2],dObj.tremolo.values[3],dObj.tremolo.values[4],dObj.tremolo.values[5],dObj.tremolo.values[6],dObj.tremolo.values[7]);
		if(dObj.frequency.enabled)
			cChangeFrequency(dObj.frequency.values[0]);

	}

	/*
	 * Effects 
	 */
	public void effectReverse() {
		// Every preset starts with cRemoveEffects, so the result holds only that preset's stages;
		// here a negative frequency is passed.
		cRemoveEffects();
		cChangeFrequency(-77175);
	}
	/**
	 * Same pitch call as effectHelium, with a frequency change added.
	 */
	public void effectBee() {
		cRemoveEffects();
		cApplyPitch(2,2048);
		cChangeFrequency(77175);
	}
	public void effectHelium() {
		cRemoveEffects();
		cApplyPitch(2,2048);
	}
	public void effectHexafluoride() {
		cRemoveEffects();
		cApplyPitch(0.7f,2048);
	}
	public void effectAlien() {
		cRemoveEffects();
		cApplyPitch(1.7f,1024);
		cApplyEcho(65,0.60f,1.0f,1.0f);
	}
	public void effectKid() {
		cRemoveEffects();
		cApplyPitch(1.9f,2048);
	}
	public void effectMonster() {
		cRemoveEffects();
		cApplyPitch(0.55f,2048);
	}
	public void effectMinion() {
		cRemoveEffects();
		cApplyPitch(1f,2048);
		cChangeFrequency(77175);
	}
	public void effectDrunk() {
		cRemoveEffects();
		cApplyPitch(2,2048);
		cChangeFrequency(17640);
	}
	public void effectSmurf() {
		cRemoveEffects();
		cApplyPitch(1.4f,512);
		cApplyTremolo(20,0.3f,1.0f,1.0f,0.0f);
	}
	/**
	 * Five stages, each added after the chain is cleared: pitch, echo, a high pass at 300 and low
	 * pass at 3000 with the same q of 7, then distortion.
	 */
	public void effectChurch() {
		cRemoveEffects();
		cApplyPitch(1.0f,2048);
		cApplyEcho(60,0.5f,1.0f,0.5f);
		cApplyHighPass(300,7);
		cApplyLowPass(3000,7);
		cApplyDistortion(0.2f);
	}
	public void effectCave() {
		cRemoveEffects();
		cApplyEcho(200,0.4f,1.0f,0.5f);
	}
	public void effectFan() {
		cRemoveEffects();
		cApplyTremolo(20,0.8f,1.0f,0.0f,1.0f);
		cApplyDistortion(0.3f);
	}
	public void effectWalkieTalkie() {
		cRemoveEffects();
		cApplyHighPass(500,7);
		cApplyLowPass(2000,7);
		cApplyDistortion(0.1f);
	}
	public void effectUnderwater() {
		cRemoveEffects();
		cApplyHighPass(100,7);
		cApplyLowPass(500,7);
	}
	public void effectOldRadio() {
		cRemoveEffects();
		cApplyHighPass(300,7);
		cApplyLowPass(1500,7);
		cApplyDistortion(0.8f);
	}
	public void effectOnlyVocals() {
		cRemoveEffects();
		cApplyHighPass(460,6);
	}
	/**
	 * Tremolo is added before pitch and flange, so the stages are installed in that order.
	 */
	public void effectRobot() {
		cRemoveEffects();
		cApplyTremolo(15,0.7f,1.0f,0.0f,1.0f);
		cApplyPitch(0.8f,1024);
		cApplyFlange(0.6f,0.1f);
	}

	  /**
	   * Runs on whichever thread finished the render, the background job for applyEffect or the
	   * Handler's Looper thread for applyEffects, so the listener must handle thread switching
	   * itself.
	   */
	  private void onComplete(){
		  if(filterApplicationListenerr!=null)
			  filterApplicationListenerr.onComplete();
	  }

	public interface FilterApplicationListenerr{
		public void onComplete();
	}

	/**
	 * Pairs a filter set with its start offset in milliseconds, counted from the applyEffects
	 * call.
	 */
	public static class EffectAndTime{
		public int time;
		public DuckyDspObj effect;
		public EffectAndTime(int time, DuckyDspObj effect) {
			super();
			this.time = time;
			this.effect = effect;
		}
	}


	static {
		// Both native libraries load when the class is initialised, before any native method can
		// run, with fmod loaded before example.
		System.loadLibrary("fmod");
		System.loadLibrary("example");
	}
}
