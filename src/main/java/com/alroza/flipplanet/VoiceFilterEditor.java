/*
 * Lets a user record a short microphone take, switch and tune a set of effect units on a filter
 * object, build the filtered sound and play either sound, and then save the filter. The intent
 * extra "mode" picks one of three starts. "new" makes a fresh filter. "edit" and "newFromOld" load
 * the object stored in TinyDB under "editingFilterObj", and "newFromOld" then copies its sound
 * files under a new ID. Recording runs on RecordingThread, which writes raw PCM, converts it to
 * WAV and hands the path back on the main thread. Building goes through Example, whose completion
 * callback starts playback. Flags such as recording, testSoundPlaying and appllingEffect gate
 * every button, and customDsp.testSoundIsModed records whether the built sound still matches the
 * current settings. Done writes the object back under the same key and returns -1 to the caller.
 */
package com.alroza.flipplanet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.AsyncJob.OnBackgroundJob;
import com.alroza.flipplanet.util.AsyncJob.OnMainThreadJob;
import com.alroza.flipplanet.util.DuckyDspInfos;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.DuckyDspRanges;
import com.alroza.flipplanet.util.FloatSeekBar;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.soundwand.R;
import com.alroza.soundwand.util.Tools;
import com.example.hellojni.TypeCast;
import com.google.android.glass.sample.waveform.WaveformView;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.pheelicks.visualizer.VisualizerView;
import com.pheelicks.visualizer.renderer.CircleRenderer;
import com.pheelicks.visualizer.renderer.LineRenderer;
import com.ringdroid.DuckyWaveformView;
import com.ringdroid.soundfile.CheapSoundFile;
import com.ringdroid.soundfile.CheapWAV;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.fmod.FMOD;
import org.fmod.effects.Example;

import simplesound.pcm.PcmAudioHelper;
import simplesound.pcm.WavAudioFormat;

/**
 * Only onCreate reads the launching intent, so callers must put a "mode" extra and, for "edit" or
 * "newFromOld", store the filter under "editingFilterObj" first.
 */
public class VoiceFilterEditor extends Activity {

	//instatiated in onCreate
	Context mContext;
	/**
	 * Key-value store used for one-time flags, the filter object handed in and out, parameters for
	 * the drawing screen, and deleting sound and icon files by path.
	 */
	TinyDB tinydb;
	ImageButton micBtn, playRecBtn, playDspSoundBtn, doneEditBtn;
	ImageView editCoverBtn;
	EditText nameInput;
	/**
	 * Each row opens the settings dialog for its unit through dspClickListener.
	 */
	LinearLayout chorusDsp,distortDsp,echoDsp,flangeDsp,highPassDsp,lowpassDsp,oscillatorDsp,pitchDsp,
	reverbDsp,tremoloDsp,frequencyDsp;
	WaveformView recWaveFormView;
	DuckyWaveformView duckyWaveForm;
	/**
	 * Applies customDsp's enabled units to a copy of the test sound and reports through the
	 * FilterApplicationListenerr set in setListeners.
	 */
	Example soundEffector;
	VisualizerView visualizerView,visualizerView2;
	TypeCast typeCastNative;
	/**
	 * The filter being edited. Its testSoundPath, modedSoundPath, iconPath and testSoundIsModed
	 * fields drive most decisions in the button handlers.
	 */
	DuckyDspObj customDsp;
	ToolTipRelativeLayout toolTipRelativeLayout;
	DuckyDspInfos infosObj;
	DuckyDspRanges rangesObj;
	/**
	 * Kept as fields so onBackPressed can tell whether one of them is showing.
	 */
	Dialog modDspDialog, infoDialog, inputDialog;
	CheckBox chorusSwitch,distortSwitch,echoSwitch,flangeSwitch,highPassSwitch,
	lowpassSwitch,oscillatorSwitch,pitchSwitch,
	reverbSwitch,tremoloSwitch,frequencySwitch;
	/**
	 * editingDspName is set by showDspSettingsDialog and picks which unit's values array
	 * updateUnitValue and resetDsp write. The two original paths stay empty except in edit mode,
	 * where they mark the stored filter's files, which are deleted only once Done keeps the new
	 * builds.
	 */
	String dspInfo, editingDspName, mode, originalModSoundPath, originalTestSoundPath;
	CompoundButton.OnCheckedChangeListener dspCheckedListener;
	View.OnClickListener dspClickListener;
	/**
	 * Lists indexed by unit index for the unit whose dialog is open; the adapter rows and the
	 * dialogs read them by that index.
	 */
	ArrayList<String> unitNames,unitInfos;
	ArrayList<Float> unitValues;
	ArrayList<DuckyDspRanges.Rg> unitRanges;
	/**
	 * recordSessionCount rises once per recording start so a delayed auto-stop can tell whether
	 * its session is still the current one. activeWave is 0 when nothing plays, 1 for the
	 * test-sound visualizer and 2 for the filtered-sound visualizer.
	 */
	int recordSessionCount, activeWave;
	/**
	 * One player serves both sounds; playSound and stopSound replace or release it and set it to
	 * null.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * testSoundPlaying is set by playSound for either sound, so it means "something is playing";
	 * moddedSoundPlaying is set as well only for the filtered sound.
	 */
	boolean waveViewShowing, thisRecordingCancelled, recording, testSoundPlaying, 
	moddedSoundPlaying, appllingEffect, newModedSoundCreated, newTestSoundCreated;


	ArrayList<Example.EffectAndTime> effectsAndTimes;

	/**
	 * Null whenever no recording is running; stopRecording clears it.
	 */
	private RecordingThread mRecordingThread;



	/**
	 * Request codes; openSceneCanvas passes EDIT_ICON, and onActivityResult does not look at the
	 * request code.
	 */
	final int DRAW_NEW_ICON = 100;
	final int EDIT_ICON = 200;


	/**
	 * Binds views, shows the first-visit tooltip, builds or loads customDsp from the mode, resets
	 * all flags, sizes the capture buffers, starts FMOD and the effector, schedules the delayed
	 * reflection of saved state and finally registers listeners.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		tinydb = new TinyDB(mContext);
		setContentView(R.layout.activity_voice_filter_editor);

		micBtn = (ImageButton)findViewById(R.id.test_sound_mic);
		playRecBtn = (ImageButton)findViewById(R.id.test_sound_play_btn);
		playDspSoundBtn = (ImageButton)findViewById(R.id.play_filterd_sound_btn);
		doneEditBtn = (ImageButton)findViewById(R.id.done_editing_filter_btn);
		editCoverBtn = (ImageView)findViewById(R.id.edit_filter_cover_icon);
		nameInput = (EditText)findViewById(R.id.filter_name_input);
		visualizerView = (VisualizerView)findViewById(R.id.visualizerView);
		visualizerView2 = (VisualizerView)findViewById(R.id.moded_sound_visualizerView);
		
		recWaveFormView = (WaveformView)findViewById(R.id.waveform_view);
		duckyWaveForm = (DuckyWaveformView)findViewById(R.id.duckywaveform);

		chorusDsp = (LinearLayout)findViewById(R.id.chorus_dsp);
		distortDsp = (LinearLayout)findViewById(R.id.distortion_dsp);
		echoDsp = (LinearLayout)findViewById(R.id.echo_dsp);
		flangeDsp = (LinearLayout)findViewById(R.id.flange_dsp);
		highPassDsp = (LinearLayout)findViewById(R.id.highpass_dsp);
		lowpassDsp = (LinearLayout)findViewById(R.id.lowpass_dsp);
		oscillatorDsp = (LinearLayout)findViewById(R.id.oscillator_dsp);
		pitchDsp = (LinearLayout)findViewById(R.id.pitch_dsp);
		reverbDsp = (LinearLayout)findViewById(R.id.reverb_dsp);
		tremoloDsp = (LinearLayout)findViewById(R.id.tremolo_dsp);
		frequencyDsp = (LinearLayout)findViewById(R.id.frequency_dsp);
		toolTipRelativeLayout = (ToolTipRelativeLayout)findViewById(R.id.activity_main_tooltipRelativeLayout);
		
		chorusSwitch = (CheckBox)findViewById(R.id.chorus_switch);
		distortSwitch = (CheckBox)findViewById(R.id.distortion_switch);
		echoSwitch = (CheckBox)findViewById(R.id.echo_switch);
		flangeSwitch = (CheckBox)findViewById(R.id.flange_switch);
		highPassSwitch = (CheckBox)findViewById(R.id.highpass_switch);
		lowpassSwitch = (CheckBox)findViewById(R.id.lowpass_switch);
		oscillatorSwitch = (CheckBox)findViewById(R.id.oscillator_switch);
		pitchSwitch = (CheckBox)findViewById(R.id.pitch_switch);
		reverbSwitch = (CheckBox)findViewById(R.id.reverb_switch);
		tremoloSwitch = (CheckBox)findViewById(R.id.tremolo_switch);
		frequencySwitch = (CheckBox)findViewById(R.id.frequency_switch);

		//tip(s)
		if(tinydb.getBoolean("tipsHasShownOnVoiceFilterEditor")==false)
		{
			toolTipRelativeLayout.setVisibility(View.VISIBLE);
			this.showToolTip(playDspSoundBtn, "Play filtered sound",
					Color.parseColor("#62b4f5"));
			tinydb.putBoolean("tipsHasShownOnVoiceFilterEditor",true);
		}

		Intent i = getIntent();
		Bundle b = i.getExtras();
		// Only "new", "edit" and "newFromOld" assign customDsp; the later calls on it require one
		// of these.
		mode = b.getString("mode");
		originalModSoundPath = "";
		originalTestSoundPath = "";
		if(mode.equals("new"))
		{
			customDsp = new DuckyDspObj();
			customDsp.creatorName = getCurrentUserName();
			customDsp.origin = DuckyDspObj.MY_CREATED;
		}else if(mode.equals("edit") || mode.equals("newFromOld")){
			customDsp = tinydb.getObject("editingFilterObj", DuckyDspObj.class);
		}
		// Only edit mode remembers the stored files, so that builds made here can replace them at
		// Done or be dropped on exit without touching them.
		if(mode.equals("edit"))
		{
			originalModSoundPath = customDsp.modedSoundPath;
			originalTestSoundPath = customDsp.testSoundPath;

		}
		infosObj = new DuckyDspInfos();
		rangesObj = new DuckyDspRanges();
		tinydb.putBoolean("visitedFilterEditor", true);
		recordSessionCount = 0;
		activeWave = 0;
		waveViewShowing = false;
		thisRecordingCancelled = false;
		recording = false;
		testSoundPlaying = false;
		moddedSoundPlaying = false;
		appllingEffect = false;
		newModedSoundCreated = false;
		newTestSoundCreated = false;
		// Minimum byte size for 44100 Hz mono 16-bit capture; the short buffer gets half as many
		// slots because each sample takes two bytes, so 3584 bytes would give 1792 samples.
		mBufferSize = AudioRecord.getMinBufferSize(SAMPLING_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

		mAudioBuffer = new short[mBufferSize / 2];
		audioBufferByte = new byte[mBufferSize];
		mDecibelFormat = "%1$.1f dB";

		// FMOD is started before Example is created; onDestroy closes it.
		FMOD.init(this);
		typeCastNative = new TypeCast();
		soundEffector = new Example(mContext);
		effectsAndTimes = new ArrayList<Example.EffectAndTime>();

		//set saved states
		nameInput.setText(customDsp.name);
		// Playback of the test take is offered only when a path is stored; RecordingThread enables
		// the button once a take is adopted.
		if(customDsp.testSoundPath.equals(""))
		{
			playRecBtn.setEnabled(false);
		}else{

			playRecBtn.setEnabled(true);

		}
		// Switch states, name and cover are applied 600 ms later rather than here; setListeners
		// has already run by then, so those setChecked calls reach dspCheckedListener.
		waitForSomeTimeThenReflectDspAttributes();

		setListeners();
	}

	/**
	 * Registers every handler; call it once, after onCreate has created soundEffector and bound
	 * the views.
	 */
	public void setListeners()
	{
		micBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				// Taps are ignored while a sound plays or a build runs; otherwise the same button
				// starts or cancels a recording.
				if(!testSoundPlaying && !appllingEffect){
					if(!recording){

						playRecBtn.setEnabled(false);//this btn will be enabled when recording is no longer
						//hapenning (below)
						startRecording();
						// The counter is bumped before the 5000 ms auto-stop is scheduled with it.
						// If the user cancels session 1 and starts session 2 within 5 s, the first
						// timer sees 1 != 2 and leaves session 2 running.
						recordSessionCount++;
						waitfroAudioRecordingThenCloseRecorder(5000,recordSessionCount);
						hideOrShowSoundWaveTest();

					}else if(recording){
						// The cancel flag is set before stopRecording copies it into the thread,
						// which then deletes the WAV instead of adopting it.
						thisRecordingCancelled = true;
						stopRecording();
						hideOrShowSoundWaveTest();
					}
				}
			}

		});
		playRecBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				if(!appllingEffect)
				{
					if(!testSoundPlaying)
					{
						try{
							playRecBtn.setImageResource(R.drawable.ic_action_stop_32);
						}catch(Exception e){}

						// playSound creates a new MediaPlayer, so the visualizer must be linked
						// after it and not before.
						playSound(customDsp.testSoundPath);  
						visualizerView.link(mediaPlayer);
						addLineRenderer(visualizerView);
						notifyUserIfVolumeIsOff();
						hideOrShowSoundWaveTest();

						// Tells the completion listener which visualizer to switch off.
						activeWave = 1;

					}else{

						// testSoundPlaying is also true while the filtered sound plays, so this
						// branch stops either one; its visualizer is hidden first when it was the
						// filtered one.
						if(moddedSoundPlaying)
						{
							hideOrShowSoundWaveMod(false,false);
						}
						stopSound();
						hideOrShowSoundWaveTest();
					}
				}else{

					toast("please wait..");

				}
			}

		});
		editCoverBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				Boolean approach;
				// An empty iconPath means a new drawing; otherwise the existing icon is opened for
				// editing.
				if(customDsp.iconPath.equals(""))//user hasn't yet drawn an icon
				{
					approach = true;

				}else{

					approach = false;
				}
				openSceneCanvas(approach);

			}

		});
		playDspSoundBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				// Ignored while anything plays or a build runs. A built sound that still matches
				// the settings is just replayed; otherwise a new build starts.
				if(!testSoundPlaying && !appllingEffect){

					try{

						if(customDsp.testSoundPath.equals(""))
						{
							toast("Record a sound first");
							YoYo.with(Techniques.Bounce)
							.duration(400).playOn(micBtn);
							return;
						}

						String path;
						path = customDsp.modedSoundPath;
						// The previous build file is deleted unless it is the stored filter's
						// original, which must survive until Done or exit. A fresh random path is
						// then used for the new build.
						if(!customDsp.testSoundIsModed)
						{
							if(!originalModSoundPath.equals(customDsp.modedSoundPath))
							{
								tinydb.deleteImage(customDsp.modedSoundPath);
							}
							//modded sound path will always be set by the following method
							path = setupModedSoundPath();
							customDsp.modedSoundPath = path;

							appllingEffect = true;
							// The test take is copied to the new path and the effects are applied
							// to that copy; copyAndPasteFile returns the destination path even
							// when the copy fails.
							soundEffector.applyEffect(copyAndPasteFile(customDsp.testSoundPath,path),customDsp);

							//this animation stops anyway when build finishes and is calling playSound(customDsp.modedSoundPath)
							float px = (playDspSoundBtn.getWidth() / 2.0f);
							float py = (playDspSoundBtn.getHeight() / 2.0f);
							// spin endlessly from 0 degrees to 360 degrees, rotating around the
							// coordinates (px,py) in its own space
							RotateAnimation anim = new RotateAnimation(0, 360, px, py);
							anim.setRepeatCount(RotateAnimation.INFINITE);
							anim.setDuration(350);
							// start the animation!
							playDspSoundBtn.startAnimation(anim);

						}else{

							// Already built, so the existing file is played and the circle
							// visualizer is attached.
							playSound(path);
							moddedSoundPlaying = true;
							activeWave = 2;
							visualizerView2.link(mediaPlayer);  
							addLineRendererCircle(visualizerView2);
							notifyUserIfVolumeIsOff();
							hideOrShowSoundWaveMod(false,true);
						}
					}catch(Throwable e)
					{
						toast("Exception: \n"+e.getLocalizedMessage());
					}

				}
			}

		});

		// Runs when a build finishes; the UI work is posted to the main thread through AsyncJob.
		soundEffector.setFilterApplicationListener(new Example.FilterApplicationListenerr()
		{
			@Override
			public void onComplete()
			{

				AsyncJob.doOnMainThread(new OnMainThreadJob() {
					@Override
					public void doInUIThread() {
						playSound(customDsp.modedSoundPath);

						moddedSoundPlaying = true;
						activeWave = 2;
						visualizerView2.link(mediaPlayer);
						addLineRendererCircle(visualizerView2);
						notifyUserIfVolumeIsOff();
						playDspSoundBtn.clearAnimation();
						hideOrShowSoundWaveMod(true,true);
						// Marks the build as current; any later switch or value change sets this
						// back to false.
						customDsp.testSoundIsModed = true;
						appllingEffect = false;
						// Lets Done delete the replaced original build, or lets exit delete this
						// new one.
						newModedSoundCreated = true;
					}
				});


			}
		});

		// Checks run in a fixed order, each returning early with a hint: a build is running, a
		// sound is playing (stopped), no take, no active unit, not built, empty name, no icon.
		// Only when all pass is the filter saved.
		doneEditBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				hideKeyboard();
				if(appllingEffect){return;}
				if(testSoundPlaying)
				{
					stopSound();
				}
				if(customDsp.testSoundPath.equals(""))
				{
					toast("Record a sound first");
					YoYo.with(Techniques.Bounce)
					.duration(400).playOn(micBtn);
					return;
				}
				if(!anEffectActive())
				{
					ScrollView sv = (ScrollView)findViewById(R.id.dsp_options_scrollView);
					YoYo.with(Techniques.Bounce)
					.duration(400).playOn(sv);
					toast("Activate some Effects");
					return;
				}
				if(!customDsp.testSoundIsModed)
				{
					YoYo.with(Techniques.Bounce)
					.duration(400).playOn(playDspSoundBtn);
					toast("Build the effect");
					return;
				}

				String name = nameInput.getText().toString();
				if(name.trim().equals("")){
					YoYo.with(Techniques.Bounce)
					.duration(400).playOn(nameInput);
					return;}
				if(customDsp.iconPath.equals("")){
					YoYo.with(Techniques.Bounce)
					.duration(400).playOn(editCoverBtn);
					return;}

				// filterSource records how the filter came to be and follows the mode.
				if(mode.equals("new"))
				{
					customDsp.filterSource = "myCreated";
				}
				if(mode.equals("newFromOld"))
				{
					customDsp.filterSource = "myModed";
				}
				if(mode.equals("edit"))
				{
					//keep only the new builds, the original ones they replace are deleted
					if(newModedSoundCreated){tinydb.deleteImage(originalModSoundPath);}//delete the previous mod build, same in check below
					if(newTestSoundCreated)
					{
						tinydb.deleteImage(originalTestSoundPath);
					}
				}

				customDsp.name = name;
				// The caller reads the result back from this key.
				tinydb.putObject("editingFilterObj",customDsp);
				// -1 is Activity.RESULT_OK.
				setResult(-1);
				finish();
			}

		});
		// Maps each row id to the matching unit object on customDsp.
		dspClickListener = new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.chorus_dsp)
				{
					showDspSettingsDialog(customDsp.chorus);
				}else if(v.getId() == R.id.distortion_dsp)
				{
					showDspSettingsDialog(customDsp.distortion);
				}else if(v.getId() == R.id.echo_dsp)
				{
					showDspSettingsDialog(customDsp.echo);
				}else if(v.getId() == R.id.flange_dsp)
				{
					showDspSettingsDialog(customDsp.flange);
				}else if(v.getId() == R.id.highpass_dsp)
				{
					showDspSettingsDialog(customDsp.highPass);
				}else if(v.getId() == R.id.lowpass_dsp)
				{
					showDspSettingsDialog(customDsp.lowPass);
				}else if(v.getId() == R.id.oscillator_dsp)
				{
					showDspSettingsDialog(customDsp.oscillator);
				}else if(v.getId() == R.id.pitch_dsp)
				{
					showDspSettingsDialog(customDsp.pitch);
				}else if(v.getId() == R.id.reverb_dsp)
				{
					showDspSettingsDialog(customDsp.reverb);
				}else if(v.getId() == R.id.tremolo_dsp)
				{
					showDspSettingsDialog(customDsp.tremolo);
				}
				else if(v.getId() == R.id.frequency_dsp)
				{
					showDspSettingsDialog(customDsp.frequency);
				}
			}
		};
		chorusDsp.setOnClickListener(dspClickListener);
		distortDsp.setOnClickListener(dspClickListener);
		echoDsp.setOnClickListener(dspClickListener);
		flangeDsp.setOnClickListener(dspClickListener);
		highPassDsp.setOnClickListener(dspClickListener);
		lowpassDsp.setOnClickListener(dspClickListener);
		oscillatorDsp.setOnClickListener(dspClickListener);
		pitchDsp.setOnClickListener(dspClickListener);
		reverbDsp.setOnClickListener(dspClickListener);
		tremoloDsp.setOnClickListener(dspClickListener);
		frequencyDsp.setOnClickListener(dspClickListener);

		dspCheckedListener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton switchBtn, boolean isChecked) {
				// While a build runs, the switch is put back and its row (two parents up) wobbles,
				// so the filter cannot change mid-build.
				if(appllingEffect)
				{
					switchBtn.setChecked(!isChecked);//means this switch press wasn't successful
					View wobbleNode = (View)switchBtn.getParent().getParent();
					YoYo.with(Techniques.Wobble)
					.duration(300).playOn(wobbleNode);
					toast("Pls wait for the current build to complete");
					return;
				}
				// Any accepted toggle means the built sound no longer matches, so the next play
				// tap rebuilds.
				customDsp.testSoundIsModed = false;
				switch(switchBtn.getId())
				{
				case R.id.chorus_switch:{
					if(isChecked)
					{
						customDsp.chorus.enabled = true;
					}else{
						customDsp.chorus.enabled = false;}
					break;
				}
				case R.id.distortion_switch:{
					if(isChecked)
					{
						customDsp.distortion.enabled = true;
					}else{
						customDsp.distortion.enabled = false;}
					break;
				}
				case R.id.echo_switch:{
					if(isChecked)
					{
						customDsp.echo.enabled = true;
					}else{
						customDsp.echo.enabled = false;}
					break;
				}
				case R.id.flange_switch:{
					if(isChecked)
					{
						customDsp.flange.enabled = true;
					}else{
						customDsp.flange.enabled = false;}
					break;
				}
				case R.id.highpass_switch:{
					if(isChecked)
					{
						customDsp.highPass.enabled = true;
					}else{
						customDsp.highPass.enabled = false;}
					break;
				}
				case R.id.lowpass_switch:{
					if(isChecked)
					{
						customDsp.lowPass.enabled = true;
					}else{
						customDsp.lowPass.enabled = false;}
					break;
				}
				case R.id.oscillator_switch:{
					if(isChecked)
					{
						customDsp.oscillator.enabled = true;
					}else{
						customDsp.oscillator.enabled = false;}
					break;
				}
				case R.id.pitch_switch:{
					if(isChecked)
					{
						customDsp.pitch.enabled = true;
					}else{
						customDsp.pitch.enabled = false;}
					break;
				}
				case R.id.reverb_switch:{
					if(isChecked)
					{
						customDsp.reverb.enabled = true;
					}else{
						customDsp.reverb.enabled = false;}
					break;
				}
				case R.id.tremolo_switch:{
					if(isChecked)
					{
						customDsp.tremolo.enabled = true;
					}else{
						customDsp.tremolo.enabled = false;}
					break;
				}
				case R.id.frequency_switch:{
					if(isChecked)
					{
						customDsp.frequency.enabled = true;
					}else{
						customDsp.frequency.enabled = false;}
					break;
				}
				}
			}
		};
		chorusSwitch.setOnCheckedChangeListener(dspCheckedListener);
		distortSwitch.setOnCheckedChangeListener(dspCheckedListener);
		echoSwitch.setOnCheckedChangeListener(dspCheckedListener);
		flangeSwitch.setOnCheckedChangeListener(dspCheckedListener);
		highPassSwitch.setOnCheckedChangeListener(dspCheckedListener);
		lowpassSwitch.setOnCheckedChangeListener(dspCheckedListener);
		oscillatorSwitch.setOnCheckedChangeListener(dspCheckedListener);
		pitchSwitch.setOnCheckedChangeListener(dspCheckedListener);
		reverbSwitch.setOnCheckedChangeListener(dspCheckedListener);
		tremoloSwitch.setOnCheckedChangeListener(dspCheckedListener);
		frequencySwitch.setOnCheckedChangeListener(dspCheckedListener);

	}

	/**
	 * Closes FMOD and removes the ".ToonHive/Temp" folder; setupCustomFile creates that folder
	 * first if it is missing.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(soundEffector!=null)
		{
			FMOD.close();
		}
		File tempDir = setupCustomFile(".ToonHive/Temp");
		DeleteRecursive(tempDir);

	}


	/**
	 * Back goes to the default handling when one of the editor's dialogs is showing; otherwise it
	 * asks before leaving.
	 */
	@Override
	public void onBackPressed() {

		boolean modDspShowing = false,infoShowing = false,inputShowing = false;
		if(modDspDialog!=null){
			modDspShowing = modDspDialog.isShowing();
		}
		if(infoDialog!=null){
			infoShowing = infoDialog.isShowing();
		}
		if(inputDialog!=null){
			inputShowing = inputDialog.isShowing();
		}
		if(modDspShowing || infoShowing || inputShowing){
			super.onBackPressed();
		}else{
			alertActivityFinish(this,"Exit filter editing?");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only a result of -1 with data is used; the drawing screen returns the icon path in the
	 * "editedScenePath" extra.
	 */
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==-1)//user finished drawing
		{
			if(data==null)
			{
				return;
			}
			Bundle colBundle = data.getExtras();
			String path = colBundle.getString("editedScenePath");
			customDsp.iconPath = path;
			Bitmap iconBitmp = tinydb.getImage(path);
			editCoverBtn.setImageBitmap(iconBitmp);
			YoYo.with(Techniques.Bounce)
			.duration(400).playOn(editCoverBtn);
		}
	}
	/**
	 * The click listener is empty, so tapping the tip does nothing extra.
	 */
	public void showToolTip(View view,String tipz, int bgColor){
		ToolTip tt = new ToolTip()
		.withText(tipz)
		.withColor(bgColor)
		.withShadow()
		.withAnimationType(ToolTip.AnimationType.FROM_TOP);
		toolTipRelativeLayout.showToolTipForView(tt, view)
		.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {

			@Override
			public void onToolTipViewClicked(ToolTipView toolTipView) {

			}
		});
	}
	/**
	 * Parameters go to QuickCanvas through TinyDB rather than intent extras: whether the drawing
	 * is new, the image path, and launch code 5.
	 */
	public void openSceneCanvas(Boolean newDrawingOrEdit)//true for new
	{
		Intent intent = new Intent(VoiceFilterEditor.this, QuickCanvas.class);
		if(newDrawingOrEdit)
		{
			tinydb.putBoolean("isNewDrawing", true);
			tinydb.putString("editingImagePath", getNewIconPath());
		}else{
			tinydb.putBoolean("isNewDrawing", false);
			tinydb.putString("editingImagePath", customDsp.iconPath);
		}
		tinydb.putInt("miniCanvasLaunchCode",5);

		startActivityForResult(intent,EDIT_ICON);

	}
	/**
	 * With ID "ab12cd34" this gives
	 * ".SoundWand/VoiceFilters/voiceFilter-ab12cd34/FilterIconab12cd34.png" under the external
	 * folder.
	 */
	public String getNewIconPath(){
		String fileName = "FilterIcon"+customDsp.ID+".png";
		return setupAudioFolder(".SoundWand/VoiceFilters/voiceFilter-"+customDsp.ID, fileName);
	}
	/**
	 * Identifies the unit by comparing dspObj's class with each unit field's class, taking the
	 * first match, so it relies on each unit having its own class. It then loads names, values,
	 * ranges and infos into the shared lists and fills the list with one row per value.
	 */
	public void showDspSettingsDialog(Object dspObj){

		modDspDialog = new Dialog(VoiceFilterEditor.this);
		modDspDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		modDspDialog.setContentView(R.layout.voice_filter_edit_popup);
		final ImageButton doneBtn,resetBtn;
		Button infoBtn;
		TextView modDspName;
		ListView settingsLV;
		resetBtn = (ImageButton)modDspDialog.findViewById(R.id.reset_dsp_changes);
		doneBtn = (ImageButton)modDspDialog.findViewById(R.id.done);
		infoBtn = (Button)modDspDialog.findViewById(R.id.dsp_info);
		settingsLV = (ListView)modDspDialog.findViewById(R.id.settings_listview);
		modDspName = (TextView)modDspDialog.findViewById(R.id.dsp_name);

		// The row count equals the unit's values length; names, ranges and infos must have at
		// least as many entries because rows index all four lists.
		if(dspObj.getClass().equals(customDsp.chorus.getClass()))
		{
			int range = customDsp.chorus.values.length;
			this.dspInfo = customDsp.chorus.description;
			modDspName.setText("Chorus");
			editingDspName = "Chorus";
			unitNames = new ArrayList<String>(Arrays.asList(customDsp.chorus.names));
			unitValues = new ArrayList<Float>(Arrays.asList(customDsp.chorus.values));
			unitRanges = new ArrayList<DuckyDspRanges.Rg>(Arrays.asList(rangesObj.chorus.ranges));
			unitInfos = new ArrayList<String>(Arrays.asList(infosObj.chorus.infos));
			setlistAdapter(settingsLV, range);

		}else if(dspObj.getClass().equals(customDsp.distortion.getClass()))
		{
			int range = customDsp.distortion.values.length;
			this.dspInfo = customDsp.distortion.description;
			modDspName.setText("Distortion");
			editingDspName = "Distortion";
			unitNames = new ArrayList<String>(Arrays.asList(customDsp.distortion.names));
			unitValues = new ArrayList<Float>(Arrays.asList(customDsp.distortion.values));
			unitRanges = new ArrayList<DuckyDspRanges.Rg>(Arrays.asList(rangesObj.distortion.ranges));
			unitInfos = new ArrayList<String>(Arrays.asList(infosObj.distortion.infos));
			setlistAdapter(settingsLV, range);

		}else if(dspObj.getClass().equals(customDsp.echo.getClass()))
		{
			int range = customDsp.echo.values.length;
			this.dspInfo = customDsp.echo.description;
			modDspName.setText("Echo");
			editingDspName = "Echo";
			unitNames = new ArrayList<String>(Arrays.asList(customDsp.echo.names));
			unitValues = new ArrayList<Float>(Arrays.asList(customDsp.echo.values));
			unitRanges = new ArrayList<DuckyDspRanges.Rg>(Arrays.asList(rangesObj.echo.ranges));
			unitInfos = new ArrayList<String>(Arrays.asList(infosObj.echo.infos));
			setlistAdapter(settingsLV, range);

		}else if(dspObj.getClass().equals(customDsp.flange.getClass()))
		{
			int range = customDsp.flange.values.length;
			this.dspInfo = customDsp.flange.description;
			modDspName.setText("Flange");
			editingDspName = "Flange";
			unitNames = new ArrayList<String>(Arrays.asList(customDsp.flange.names));
			unitValues = new ArrayList<Float>(Arrays.asList(customDsp.flange.values));
			unitRanges = new ArrayList<DuckyDspRanges.Rg>(Arrays.asList(rangesObj.flange.ranges));
			unitInfos = new ArrayList<String>(Arrays.asList(infosObj.flange.infos));
			setlistAdapter(settingsLV, range);

		}else if(dspObj.getClass().equals(customDsp.highPass.getClass()))
		{
			int range = customDsp.highPass.values.length;
			this.dspInfo = customDsp.highPass.description;
			modDspName.setText("Highpass");
			editingDspName = "Highpass";
			unitNames = new ArrayList<String>(Arrays.asList(customDsp.highPass.names));
			unitValues = new ArrayList<Float>(Arrays.asList(customDsp.highPass.values));
			unitRanges = new ArrayList<DuckyDspRanges.Rg>(Arrays.asList(rangesObj.highPass.ranges));
			unitInfos = new ArrayList<String>(Arrays.asList(infosObj.highPass.infos)); 
			setlistAdapter(settingsLV, range);

		}else if(dspObj.getClass().equals(customDsp.lowPass.getClass()))
		{
			int range = customDsp.lowPass.values.length;
			this.dspInfo = customDsp.lowPass.description;
			modDspName.setText("Lowpass");
			editingDspName = "Lowpass";
			unitNames = new ArrayList<String>(Arrays.asList(customDsp.lowPass.names));
			unitValues = new ArrayList<Float>(Arrays.asList(customDsp.lowPass.values));
			unitRanges = new ArrayList<DuckyDspRanges.Rg>(Arrays.asList(rangesObj.lowPass.ranges));
			unitInfos = new ArrayList<String>(Arrays.asList(infosObj.lowPass.infos));
			setlistAdapter(settingsLV, range);


		}else if(dspObj.getClass().equals(customDsp.oscillator.getClass()))
		{
			int range = customDsp.oscillator.values.length;
			this.dspInfo = customDsp.oscillator.description;
			modDspName.setText("Oscillator");
			editingDspName = "Oscillator";
			unitNames = new ArrayList<String>(Arrays.asList(customDsp.oscillator.names));
			unitValues = new ArrayList<Float>(Arrays.asList(customDsp.oscillator.values));
			unitRanges = new ArrayList<DuckyDspRanges.Rg>(Arrays.asList(rangesObj.oscillator.ranges));
			unitInfos = new ArrayList<String>(Arrays.asList(infosObj.oscillator.infos));
			setlistAdapter(settingsLV, range);


		}else if(dspObj.getClass().equals(customDsp.pitch.getClass()))
		{
			int range = customDsp.pitch.values.length;
			this.dspInfo = customDsp.pitch.description;
			modDspName.setText("Pitch");
			editingDspName = "Pitch";
			unitNames = new ArrayList<String>(Arrays.asList(customDsp.pitch.names));
			unitValues = new ArrayList<Float>(Arrays.asList(customDsp.pitch.values));
			unitRanges = new ArrayList<DuckyDspRanges.Rg>(Arrays.asList(rangesObj.pitch.ranges));
			unitInfos = new ArrayList<String>(Arrays.asList(infosObj.pitch.infos));
			setlistAdapter(settingsLV, range);


		}else if(dspObj.getClass().equals(customDsp.reverb.getClass()))
		{
			int range = customDsp.reverb.values.length;
			this.dspInfo = customDsp.reverb.description;
			modDspName.setText("Reverb");
			editingDspName = "Reverb";
			unitNames = new ArrayList<String>(Arrays.asList(customDsp.reverb.names));
			unitValues = new ArrayList<Float>(Arrays.asList(customDsp.reverb.values));
			unitRanges = new ArrayList<DuckyDspRanges.Rg>(Arrays.asList(rangesObj.reverb.ranges));
			unitInfos = new ArrayList<String>(Arrays.asList(infosObj.reverb.infos));
			setlistAdapter(settingsLV, range);


		}else if(dspObj.getClass().equals(customDsp.tremolo.getClass()))
		{
			int range = customDsp.tremolo.values.length;
			this.dspInfo = customDsp.tremolo.description;
			modDspName.setText("Tremolo");
			editingDspName = "Tremolo";
			unitNames = new ArrayList<String>(Arrays.asList(customDsp.tremolo.names));
			unitValues = new ArrayList<Float>(Arrays.asList(customDsp.tremolo.values));
			unitRanges = new ArrayList<DuckyDspRanges.Rg>(Arrays.asList(rangesObj.tremolo.ranges));
			unitInfos = new ArrayList<String>(Arrays.asList(infosObj.tremolo.infos));
			setlistAdapter(settingsLV, range);
		}
		else if(dspObj.getClass().equals(customDsp.frequency.getClass()))
		{
			int range = customDsp.frequency.values.length;
			this.dspInfo = customDsp.frequency.description;
			modDspName.setText("Frequency");
			editingDspName = "Frequency";
			unitNames = new ArrayList<String>(Arrays.asList(customDsp.frequency.names));
			unitValues = new ArrayList<Float>(Arrays.asList(customDsp.frequency.values));
			unitRanges = new ArrayList<DuckyDspRanges.Rg>(Arrays.asList(rangesObj.frequency.ranges));
			unitInfos = new ArrayList<String>(Arrays.asList(infosObj.frequency.infos));
			setlistAdapter(settingsLV, range);
		}else{ toast("error"); return;}
		

		View.OnClickListener resetListener = new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Resets the unit named by editingDspName and asks the list to redraw.
				resetDsp((GoogleCardsAdapter)settingsLV.getAdapter());
			}

		};
		View.OnClickListener doneListener = new OnClickListener(){

			@Override
			public void onClick(View v) {
				modDspDialog.dismiss();
			}

		};
		resetBtn.setOnClickListener(resetListener);
		doneBtn.setOnClickListener(doneListener);
		infoBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				showInfoDialog(dspInfo);

			}

		});
		modDspDialog.setOnDismissListener(new OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface arg0) {
			}});

		// The full-width layout is copied before show and applied after it, on the shown window.
		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		wmlp.copyFrom(modDspDialog.getWindow().getAttributes());
		wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		// The Reverb dialog swaps in the alternate footer and gives its buttons the same reset and
		// done listeners.
		if(editingDspName.equals("Reverb"))
		{		
			final ImageButton doneBtn2,resetBtn2;
			LinearLayout bottomSectionMustShow,bottomSectionToHide;
			resetBtn2 = (ImageButton)modDspDialog.findViewById(R.id.reset_dsp_changes_alt);
			doneBtn2 = (ImageButton)modDspDialog.findViewById(R.id.done_alt);
			bottomSectionToHide = (LinearLayout)modDspDialog.findViewById(R.id.finish_section);
			bottomSectionMustShow = (LinearLayout)modDspDialog.findViewById(R.id.finish_section_alt);
			bottomSectionMustShow.setVisibility(View.VISIBLE);
			bottomSectionToHide.setVisibility(View.GONE);
			resetBtn2.setOnClickListener(resetListener);
			doneBtn2.setOnClickListener(doneListener);
			toast("Scroll down to reveal more units");
		}
		modDspDialog.show();

		modDspDialog.getWindow().setAttributes(wmlp);
	}
	/**
	 * Yes drops the sound files built or recorded in this session in edit and newFromOld modes and
	 * then finishes; new mode deletes nothing. No only closes the dialog.
	 */
	public void alertActivityFinish(final Activity activity,String message){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setIcon(activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert));
		alertDialogBuilder.setTitle(activity.getResources().getString(R.string.app_name))
		.setMessage(message)
		.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
				//drop the builds made in this session
				if(mode.equals("edit") || mode.equals("newFromOld"))
				{
					if(newModedSoundCreated){tinydb.deleteImage(customDsp.modedSoundPath);}
					
					if(newTestSoundCreated){tinydb.deleteImage(customDsp.testSoundPath);}
					
				}
				activity.finish();
			}
		  });

		alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
			}
		});
		alertDialogBuilder.show();
	}
	public void showInfoDialog(String infos){

		infoDialog = new Dialog(VoiceFilterEditor.this);
		infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		infoDialog.setContentView(R.layout.dsp_info_popup);

		TextView infoText;
		infoText = (TextView)infoDialog.findViewById(R.id.info_tv);
		infoText.setText(infos);

		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		wmlp.copyFrom(infoDialog.getWindow().getAttributes());
		wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		infoDialog.show();

		infoDialog.getWindow().setAttributes(wmlp);
	}
	/**
	 * Bounds come from the seek bar and the current value is shown rounded to 2 places. Empty
	 * input closes the dialog, non-numeric or out-of-range input shakes the field, and a valid
	 * value is applied. With min 0 and max 1, "1.5" is rejected and "0.25" is applied.
	 */
	public void showManualInputDialog(final FloatSeekBar seekBar,final int index){

		inputDialog = new Dialog(VoiceFilterEditor.this);
		inputDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		inputDialog.setContentView(R.layout.dsp_manual_value_input_popup);

		TextView minLimit,maxLimit,unitName;
		final EditText inputTextCard;
		final ImageButton doneBtn2;
		minLimit = (TextView)inputDialog.findViewById(R.id.min_tv);
		maxLimit = (TextView)inputDialog.findViewById(R.id.max_tv);
		unitName = (TextView)inputDialog.findViewById(R.id.manual_unit_name);
		inputTextCard = (EditText)inputDialog.findViewById(R.id.value_input);
		doneBtn2 = (ImageButton)inputDialog.findViewById(R.id.done_entering_value);
		final float min = seekBar.min;
		final float max = seekBar.max;
		minLimit.setText(""+min);
		maxLimit.setText(""+max);

		float valueBeng = round(seekBar.getValue(), 2);//shown rounded to 2 decimal places
		inputTextCard.setText(""+valueBeng);
		unitName.setText(""+unitNames.get(index));
		doneBtn2.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				String value = inputTextCard.getText().toString().trim();
				if(value.equals(""))
				{
					inputDialog.dismiss();
					return;
				}
				float number;
				try{
					number = Float.valueOf(value);
				}catch(NumberFormatException e){
					YoYo.with(Techniques.Shake)
					.duration(400).playOn(inputTextCard);
					toast("Enter a number between the provided Minimum and Maximum");
					return;
				}
				if(number<min || number>max){
					YoYo.with(Techniques.Shake)
					.duration(400).playOn(inputTextCard);
					toast("Number is out of range");
					toast("Enter a number between the provided Minimum and Maximum");
				}else{
					seekBar.setValue(number);
					// The typed text is passed on and parsed again by updateUnitValue; the build
					// is then marked stale.
					updateUnitValue(seekBar, value, index);
					customDsp.testSoundIsModed = false;
					inputDialog.dismiss();
				}
			}
		});
		inputDialog.show();
	}

	//misCellaneous methods
	public void setlistAdapter(ListView lv, int range){

		//UI thread of course
		GoogleCardsAdapter adapterV = new GoogleCardsAdapter();
		adapterV.addAll(getItems(range));
		lv.setAdapter(adapterV);
	}
	/**
	 * Reuses the existing adapter, refilling it with indexes 0 to range-1.
	 */
	public void resetUnits(ListView lv, int range){

		//UI thread of course
		GoogleCardsAdapter adapterV = (GoogleCardsAdapter)lv.getAdapter();
		adapterV.clear();
		adapterV.addAll(getItems(range));
		lv.setAdapter(adapterV);
	}
	private ArrayList<Integer> getItems(int mRange) {
		ArrayList<Integer> wGot = new ArrayList<Integer>();
		for(int i = 0; i<mRange;i++)
		{
			wGot.add(i);
		}
		return wGot; 
	}

	//recording and playback methods
	public void startRecording() {

		// The thread starts before the flags are set; cancelled is reset for the new take.
		mRecordingThread = new RecordingThread();
		mRecordingThread.start();

		recording = true;
		thisRecordingCancelled = false;

	}
	/**
	 * Copies the cancel flag into the thread before asking it to stop; the thread finishes writing
	 * and hands its file back later on the main thread.
	 */
	public void stopRecording(){

		if (null != mRecordingThread) {
			mRecordingThread.cancelled = thisRecordingCancelled;
			mRecordingThread.stopRunning();
			mRecordingThread = null;

		}
		recording = false;

	}

	public void playSound(String path){

		// A sound that is still playing is stopped and released before a new player is made.
		if(this.mediaPlayer != null){
			try{

				if(mediaPlayer.isPlaying()){stopSound();}

			}
			catch(Exception e){}
		}
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			// prepare runs synchronously on the calling thread; failures are only printed.
			mediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mediaPlayer.start();
		testSoundPlaying = true;
		// On natural end the player is released and nulled, both views are reset, and the
		// visualizer named by activeWave is disabled before activeWave returns to 0.
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				mediaPlayer = null;
				hideOrShowSoundWaveTest(); 
				if(visualizerView2.isShown()){hideOrShowSoundWaveMod(false,false);}
				testSoundPlaying = false;
				moddedSoundPlaying = false;
				if(activeWave==0){}else if(activeWave==1)
				{
					visualizerView.mVisualizer.setEnabled(false);
				}else if(activeWave==2){
					visualizerView2.mVisualizer.setEnabled(false);
				}
				activeWave=0;
				try{
					playRecBtn.setImageResource(R.drawable.ic_action_play_32);
					visualizerView.release();
				}catch(Exception e){}

				try{
					visualizerView2.release();
				}
				catch(Exception e){}
			}
		});
	}
	/**
	 * Safe to call with no player; the play icon is restored and both visualizers are released
	 * either way, with failures ignored.
	 */
	public void stopSound(){

		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			testSoundPlaying = false;
			moddedSoundPlaying = false;
			activeWave = 0;
		}
		try{
			playRecBtn.setImageResource(R.drawable.ic_action_play_32);
			visualizerView.release();
		}catch(Exception e){}

		try{
			visualizerView2.release();

		}catch(Exception e){}
	}

	/**
	 * Deletes the icon, the test sound and the built sound of the given filter through TinyDB.
	 */
	public void deleteDspResources(DuckyDspObj dno)
	{
		tinydb.deleteImage(dno.iconPath);
		tinydb.deleteImage(dno.testSoundPath);
		tinydb.deleteImage(dno.modedSoundPath);
	}
	/**
	 * Reads the music stream volume off the main thread; toast posts back to the main thread, and
	 * the warning appears only at volume 0.
	 */
	public void notifyUserIfVolumeIsOff()
	{
		AsyncJob.doInBackground(new OnBackgroundJob() {

			@Override
			public void doOnBackground() {

				AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

				int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

				if(currentVolume < 1)
				{
					toast("Please turn the volume up");
				}
			}
		});
	}
	/**
	 * Copies both sound files to new random paths under the current ID's folder and points
	 * customDsp at them, so the copy and the source filter do not share files. It must run after
	 * the new ID is assigned.
	 */
	public void transferOldResourcesToNew()
	{
		String testSoundPath = setupNewTestSoundPath();
		copyAndPasteFile(customDsp.testSoundPath, testSoundPath);
		customDsp.testSoundPath = testSoundPath;
		String modedSoundPath = setupModedSoundPath();
		copyAndPasteFile(customDsp.modedSoundPath, modedSoundPath);
		customDsp.modedSoundPath = modedSoundPath;
	}
	//visualizer methods
	private void addLineRenderer(VisualizerView vv) {
		Paint linePaint = new Paint();
		linePaint.setStrokeWidth(1f);
		linePaint.setAntiAlias(true);
		linePaint.setColor(Color.argb(188, 45, 166, 203));

		Paint lineFlashPaint = new Paint();
		lineFlashPaint.setStrokeWidth(5f);
		lineFlashPaint.setAntiAlias(true);
		lineFlashPaint.setColor(Color.argb(188, 45, 166, 203));
		LineRenderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint, true);
		vv.addRenderer(lineRenderer);
	}
	/**
	 * The circle uses only the 5 px paint; the thin paint is built but not passed.
	 */
	private void addLineRendererCircle(VisualizerView vv){
		Paint linePaint = new Paint();
		linePaint.setStrokeWidth(1f);
		linePaint.setAntiAlias(true);
		linePaint.setColor(Color.argb(188, 45, 166, 203));

		Paint lineFlashPaint = new Paint();
		lineFlashPaint.setStrokeWidth(5f);
		lineFlashPaint.setAntiAlias(true);
		lineFlashPaint.setColor(Color.argb(188, 45, 166, 203));

		CircleRenderer circleRenderer = new CircleRenderer(lineFlashPaint, false);
		vv.addRenderer(circleRenderer);
	}

	/**
	 * Depth-first: children are deleted before their directory, since a directory must be empty to
	 * be removed.
	 */
	public static void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);

		fileOrDirectory.delete();
	}
	/**
	 * Creates the folder under Tools.getExternalFolder when missing, logs a failed mkdirs, and
	 * returns folder + "/" + name.
	 */
	public String setupAudioFolder(String folderName, String fName) {

		File path = null;

		path = Tools.getExternalFolder(mContext);

		File  tempPath = new File(path,folderName);
		if(!tempPath.exists()){
			if(tempPath.mkdirs()){
			}else{
				Log.e("While creatingsave path","Default Save Path Creation Error");
			}
		}
		String filePath = tempPath.getPath() + "/" + fName;

		return filePath;
	}
	/**
	 * An empty stored name is returned as null.
	 */
	public String getCurrentUserName(){

		TinyDB tinyDb = new TinyDB(getApplicationContext());
		String name = tinyDb.getString("SignedInUser");
		if(name.isEmpty()){
			name = null;
		}
		return name;
	}
	/**
	 * The Handler binds to the calling thread's looper, so call this on the main thread. After
	 * theTime ms it stops the recording only if it was not cancelled and no newer session has
	 * begun.
	 */
	public void waitfroAudioRecordingThenCloseRecorder(int theTime, final int thisSession)
	{
		Runnable waitForAudioCapture=new Runnable(){
			public void run(){
				if(!thisRecordingCancelled && thisSession == recordSessionCount){//"thisSession == recordSessionCount" makes sure only the latest record session gets closed here

					stopRecording();
					YoYo.with(Techniques.Bounce)
					.duration(370).playOn(playDspSoundBtn);
					hideOrShowSoundWaveTest();
				}
			}
		};

		Handler handler2 = new Handler();
		handler2.postDelayed(waitForAudioCapture, theTime);

	}
	/**
	 * Picks the view from the flags in priority order, recording then playing then idle, so call
	 * it after they change.
	 */
	public void hideOrShowSoundWaveTest(){

		if(recording){
			micBtn.setImageResource(R.drawable.ic_action_cancel);
			recWaveFormView.setVisibility(View.VISIBLE);
			visualizerView.setVisibility(View.GONE);
			duckyWaveForm.setVisibility(View.GONE);
		}else if(testSoundPlaying){
			micBtn.setImageResource(R.drawable.ic_action_mic_32);
			recWaveFormView.setVisibility(View.GONE);
			visualizerView.setVisibility(View.VISIBLE);
			duckyWaveForm.setVisibility(View.GONE);

		}else{
			micBtn.setImageResource(R.drawable.ic_action_mic_32);
			recWaveFormView.setVisibility(View.GONE);
			visualizerView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * (true, true) follows a fresh build, (false, true) a replay, and anything else hides the
	 * visualizer. Renderers are cleared once the hide animation ends, so the next playback starts
	 * with only the one it adds.
	 */
	public void hideOrShowSoundWaveMod(boolean modBuilt, boolean modPlaying){

		if(modBuilt && modPlaying){

			YoYo.with(Techniques.RollOut)
			.duration(400).playOn(playDspSoundBtn);
			visualizerView2.setVisibility(View.VISIBLE);

		}else if(modPlaying){

			YoYo.with(Techniques.RotateOutUpRight)
			.duration(250).playOn(playDspSoundBtn);
			visualizerView2.setVisibility(View.VISIBLE);


		}else{
			YoYo.with(Techniques.RotateInDownRight)
			.duration(300)
			.withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(com.nineoldandroids.animation.Animator arg0) {}

				@Override
				public void onAnimationRepeat(com.nineoldandroids.animation.Animator arg0) {}

				@Override
				public void onAnimationEnd(com.nineoldandroids.animation.Animator arg0) {
					visualizerView2.clearRenderers();
					visualizerView2.setVisibility(View.GONE);

				}

				@Override
				public void onAnimationCancel(com.nineoldandroids.animation.Animator arg0) {}
			})
			.playOn(playDspSoundBtn);

		}
	}
	/**
	 * Hides the soft keyboard
	 */
	private void hideKeyboard() {
		View view = this.getCurrentFocus();
		if (view != null) {

			InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		}
	}


	/**
	 * Copies in 1 KB chunks until read returns no bytes. The destination path is returned whether
	 * or not the copy succeeded, and failures are only printed.
	 */
	public static String copyAndPasteFile(String sourcePath, String destPath) {
		File source = new File(sourcePath);
		File destination = new File(destPath);
		try{
			FileOutputStream fout = new FileOutputStream(destination);
			FileInputStream fin = new FileInputStream(source);

			int noOfBytes = 0;
			byte[] buffer = new byte[1024];

			while( (noOfBytes = fin.read(buffer)) > 0 )
			{
				fout.write(buffer, 0, noOfBytes);
			}
			fout.close();
			fin.close();
			return destPath;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return destPath;
	}

	/**
	 * The 4-character random part gives each build a new file name, so a rebuild never overwrites
	 * the file being replaced.
	 */
	private String setupModedSoundPath(){
		String rand = getRandomSring(4);
		String fileName = "ModedSound"+customDsp.ID+"-"+rand+".wav";
		return setupAudioFolder(".SoundWand/VoiceFilters/voiceFilter-"+customDsp.ID, fileName);
	}
	public String setupNewTestSoundPath(){
		String rand = getRandomSring(4);
		String fileName = "TestSound"+customDsp.ID+"-"+rand+".wav";
		return setupAudioFolder(".SoundWand/VoiceFilters/voiceFilter-"+customDsp.ID, fileName);
	}
	/**
	 * Like setupAudioFolder but returns the folder itself.
	 */
	public File setupCustomFile(String parentDir) {

		File path = null;

		path = Tools.getExternalFolder(mContext);

		File  tempPath = new File(path,parentDir);
		if(!tempPath.exists()){
			if(tempPath.mkdirs()){
			}else{
				Log.e("While creatingsave path","Default Save Path Creation Error");
			}
		}
		return tempPath;
	}
	/**
	 * Parses the test take as WAV, scales the waveform heights by display density, then redraws.
	 */
	public void assignSoundToStaticWaveForm(){
		CheapSoundFile mSoundFile = new CheapWAV();
		try {
			mSoundFile.ReadFile(new File(customDsp.testSoundPath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float mDensity = metrics.density;

		//waveform
		duckyWaveForm.setSoundFile(mSoundFile);
		duckyWaveForm.recomputeHeights(mDensity);
		updateDisplay();
	}

	private synchronized void updateDisplay() {

		duckyWaveForm.invalidate();

	}

	/**
	 * Resets whichever unit editingDspName names, then notifies the adapter.
	 */
	public void resetDsp(GoogleCardsAdapter adapter){
		if(editingDspName.equals("Chorus")){
			customDsp.chorus.reset();
		}else if(editingDspName.equals("Distortion")){
			customDsp.distortion.reset();
		}else if(editingDspName.equals("Echo")){
			customDsp.echo.reset();
		}else if(editingDspName.equals("Flange")){
			customDsp.flange.reset();
		}else if(editingDspName.equals("Highpass")){
			customDsp.highPass.reset();
		}else if(editingDspName.equals("Lowpass")){
			customDsp.lowPass.reset();
		}else if(editingDspName.equals("Oscillator")){
			customDsp.oscillator.reset();
		}else if(editingDspName.equals("Pitch")){
			customDsp.pitch.reset();
		}else if(editingDspName.equals("Reverb")){
			customDsp.reverb.reset();
		}else if(editingDspName.equals("Tremolo")){
			customDsp.tremolo.reset();
		}else if(editingDspName.equals("Frequency")){
			customDsp.frequency.reset();
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 
	 * @param seekBar
	 * @param value The value inside the entry card if coming from the manual input dialog, if not pass null and the .getValue() of the seekbar paramter will be used
	 * @param index
	 */
	public void updateUnitValue(FloatSeekBar seekBar,String value, int index){
		float seekvalue;
		if(value!=null)
		{
			seekvalue = Float.valueOf(value);
		}else{
			seekvalue = seekBar.getValue();
		}
		if(editingDspName.equals("Chorus")){
			customDsp.chorus.values[index] = seekvalue;
		}else if(editingDspName.equals("Distortion")){
			customDsp.distortion.values[index] = seekvalue;
		}else if(editingDspName.equals("Echo")){
			customDsp.echo.values[index] = seekvalue;
		}else if(editingDspName.equals("Flange")){
			customDsp.flange.values[index] = seekvalue;
		}else if(editingDspName.equals("Highpass")){
			customDsp.highPass.values[index] = seekvalue;
		}else if(editingDspName.equals("Lowpass")){
			customDsp.lowPass.values[index] = seekvalue;
		}else if(editingDspName.equals("Oscillator")){
			customDsp.oscillator.values[index] = seekvalue;
		}else if(editingDspName.equals("Pitch")){
			customDsp.pitch.values[index] = getRoundedPitchValueIf_FFT(seekvalue, index);
		}else if(editingDspName.equals("Reverb")){
			customDsp.reverb.values[index] = seekvalue;
		}else if(editingDspName.equals("Tremolo")){
			customDsp.tremolo.values[index] = seekvalue;
		}else if(editingDspName.equals("Frequency")){
			customDsp.frequency.values[index] = seekvalue;
		}
	}
	/**
	 * Reflects the filter's saved attributes (switches, name, cover) in the views after a short delay
	 */
	public void waitForSomeTimeThenReflectDspAttributes(){
		// Runs on the main thread 600 ms after onCreate. In newFromOld mode it gives the copy a
		// new 8-character ID, clears the icon, suffixes "-2" to the name and copies the sound
		// files.
		Runnable waitThenReflectDspAttributes=new Runnable(){
			public void run(){
				preFillDspCheckStates(customDsp);
				String path = customDsp.iconPath;
				if(mode.equals("edit")){
					editCoverBtn.setImageBitmap(tinydb.getImage(path));
					// preFillDspCheckStates fires dspCheckedListener for every switch whose state
					// changes, which clears testSoundIsModed. Setting it to true afterwards keeps
					// the loaded build counted as current, so this order must stay.
					customDsp.testSoundIsModed=true;
					
					visualizerView.setVisibility(View.VISIBLE);
				}else if(mode.equals("newFromOld")){
					// The new ID must be set before transferOldResourcesToNew so the copies land
					// in the new ID's folder.
					customDsp.ID = getRandomSring(8);
					customDsp.iconPath = "";
					customDsp.name = customDsp.name + "-2";
					transferOldResourcesToNew();
					customDsp.testSoundIsModed=true;
					visualizerView.setVisibility(View.VISIBLE);
				}
				nameInput.setText(customDsp.name);
				nameInput.clearFocus();
			}
		};

		Handler handler2 = new Handler();
		handler2.postDelayed(waitThenReflectDspAttributes, 600);
	}
	/**
	 * Mirrors each unit's enabled flag onto its switch.
	 */
	public void preFillDspCheckStates(DuckyDspObj dspObj)
	{
		if(dspObj.chorus.enabled){ chorusSwitch.setChecked(true); }else{ chorusSwitch.setChecked(false); }
		if(dspObj.distortion.enabled){ distortSwitch.setChecked(true); }else{ distortSwitch.setChecked(false); }
		if(dspObj.echo.enabled){ echoSwitch.setChecked(true); }else{ echoSwitch.setChecked(false); }
		if(dspObj.flange.enabled){ flangeSwitch.setChecked(true); }else{ flangeSwitch.setChecked(false); }
		if(dspObj.highPass.enabled){ highPassSwitch.setChecked(true); }else{ highPassSwitch.setChecked(false); }
		if(dspObj.lowPass.enabled){ lowpassSwitch.setChecked(true); }else{ lowpassSwitch.setChecked(false); }
		if(dspObj.oscillator.enabled){ oscillatorSwitch.setChecked(true); }else{ oscillatorSwitch.setChecked(false); }
		if(dspObj.pitch.enabled){ pitchSwitch.setChecked(true); }else{ pitchSwitch.setChecked(false); }
		if(dspObj.reverb.enabled){ reverbSwitch.setChecked(true); }else{ reverbSwitch.setChecked(false); }
		if(dspObj.tremolo.enabled){ tremoloSwitch.setChecked(true); }else{ tremoloSwitch.setChecked(false); }
		if(dspObj.frequency.enabled){ frequencySwitch.setChecked(true); }else{ frequencySwitch.setChecked(false); }
	}
	/**
	 * True when at least one of the eleven units is enabled; Done requires this.
	 */
	public boolean anEffectActive()
	{
		Boolean anEffectIsActive;
		if(customDsp.chorus.enabled || customDsp.distortion.enabled || customDsp.echo.enabled || customDsp.flange.enabled || customDsp.highPass.enabled
				|| customDsp.lowPass.enabled || customDsp.oscillator.enabled || customDsp.pitch.enabled  || customDsp.reverb.enabled || 
				customDsp.tremolo.enabled || customDsp.frequency.enabled)
		{
			anEffectIsActive=true;

		}else{  
			anEffectIsActive=false;
		}
		return anEffectIsActive;
	}
	//utils
	public String getRandomSring(int length)
	{
		// Takes the leading characters of a random UUID string. Up to 8 they are all hex digits,
		// and a length above 36 throws.
		return UUID.randomUUID().toString().substring(0, length);

	}
	/**
	 * Goes through Float.toString so the decimal text is rounded rather than the binary value:
	 * 0.125f becomes 0.13 with half-up.
	 */
	public static float round(float number, int scale) {
		BigDecimal decimal = new BigDecimal(Float.toString(number));
		decimal = decimal.setScale(scale, BigDecimal.ROUND_HALF_UP);
		return decimal.floatValue();
	}
	/**
	 * Each row stores its unit index as text in widget_index; row listeners read it back here
	 * instead of keeping a position.
	 */
	public int getWidgetIndex(View vGroup){
		return Integer.valueOf(((TextView)vGroup.findViewById(R.id.widget_index)).getText().toString());
	}
	/**
	 * Posts to the main thread, so it can be called from background jobs such as the volume check.
	 */
	public void toast(final String theText)
	{
		AsyncJob.doOnMainThread(new OnMainThreadJob(){

			@Override
			public void doInUIThread() {

				Toast errorToast = Toast.makeText(mContext, theText, Toast.LENGTH_LONG);
				errorToast.setGravity(Gravity.CENTER, 0, 0);
				errorToast.show();

			}});

	}

	//index 0 holds the FFT size, snapped to a power of two
	public float getRoundedPitchValueIf_FFT(float val, int index)
	{
		if(index!=0){return val;}
		if(val<=384.0f){return 256.0f;}
		else if(val<=768.0f){return 512.0f;}
		else if(val<=1536.0f){return 1024.0f;}
		else if(val<=3072.0f){return 2048.0f;}
		else{return 4096.0f;}
	}
	/**
	 * Buffer size in bytes from AudioRecord.getMinBufferSize; mAudioBuffer is filled by
	 * RecordingThread and read by the waveform view and the level calculation.
	 */
	private int mBufferSize;
	private short[] mAudioBuffer;
	private byte[] audioBufferByte;
	private String mDecibelFormat;
	private static final int SAMPLING_RATE = 44100;

	/**
	 * One card per unit index. Each row reads the shared unit lists at its index and writes
	 * changes back through updateUnitValue, so the lists must be loaded before the adapter is set.
	 */
	private class GoogleCardsAdapter extends ArrayAdapter<Integer> {

		View rowView;
		ViewHolder viewHolder;
		private LruCache<String, Bitmap> mMemoryCache;

		public GoogleCardsAdapter() {}

		@Override public View getView(int pos, View view, ViewGroup parent) {


			// rowView and viewHolder are reassigned on every call, so only the values inside one
			// call matter.
			rowView = view;
			if (rowView == null) {
				// Stash all the views that need to be updated on scroll in a view holder, so we don't have to do expensive
				// findViewByIds repeatedly.
				rowView = LayoutInflater.from(mContext).inflate(R.layout.voice_filter_config_layer, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.widgetIndex = (TextView) rowView.findViewById(R.id.widget_index);
				viewHolder.showInfoBtn = (Button)rowView.findViewById(R.id.setting_info_btn);
				viewHolder.settingName = (TextView)rowView.findViewById(R.id.setting_name);
				viewHolder.mSeekBar = (FloatSeekBar)rowView.findViewById(R.id.setting_seekbar);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			int mIndex = getItem(pos);
			// The index text is what getWidgetIndex reads later to find this row's unit.
			viewHolder.widgetIndex.setText("" + mIndex);
			viewHolder.settingName.setText(unitNames.get(mIndex));
			viewHolder.mSeekBar.setMin(unitRanges.get(mIndex).min);
			viewHolder.mSeekBar.setMax(unitRanges.get(mIndex).max);
			viewHolder.mSeekBar.setValue((float)unitValues.get(mIndex));

			viewHolder.showInfoBtn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {

					// The info button's row is two parents up; this depends on the nesting in
					// voice_filter_config_layer.
					View vGroup = (View)v.getParent().getParent();
					int index  = getWidgetIndex(vGroup);
					FloatSeekBar seekBar = (FloatSeekBar)vGroup.findViewById(R.id.setting_seekbar);
					String infoPlus;
					String unitInfo = unitInfos.get(index);
					float min = seekBar.min;
					float max = seekBar.max;
					float now = seekBar.getValue();
					infoPlus = unitInfo + "\n\nMinimum value:  " + min + "\nCurrent value:  " + round(now,2) + "\nMaximum value:  " + max;
					showInfoDialog(infoPlus);

				}

			});
			viewHolder.mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onProgressChanged(SeekBar seekBar, int value,
						boolean fromUser) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// The seek bar sits one level deeper than the info button, so the row is three
					// parents up.
					View vGroup = (View)seekBar.getParent().getParent().getParent();
					int index  = getWidgetIndex(vGroup);
					FloatSeekBar seekBarr = (FloatSeekBar)seekBar;
					updateUnitValue(seekBarr,null,index);
					// A slider change is stored when the drag ends and marks the build stale.
					customDsp.testSoundIsModed = false;
				}


			});
			// A long press on the info button opens exact numeric entry for this row.
			viewHolder.showInfoBtn.setOnLongClickListener(new OnLongClickListener(){

				@Override
				public boolean onLongClick(View v) {

					View vGroup = (View)v.getParent().getParent();
					int index  = getWidgetIndex(vGroup);
					FloatSeekBar seekBar = (FloatSeekBar)vGroup.findViewById(R.id.setting_seekbar);
					showManualInputDialog(seekBar,index);
					return true;
				}


			});

			return rowView;
		}

		private class ViewHolder {
			TextView widgetIndex,settingName;
			Button showInfoBtn;
			FloatSeekBar mSeekBar;
		}
	}
	/**
	 * Captures microphone audio into a raw file until stopRunning, converts it to WAV, then on the
	 * main thread either deletes the WAV (cancelled) or makes it the filter's test sound.
	 */
	private class RecordingThread extends Thread 
	{

		private boolean mShouldContinue;
		volatile boolean cancelled;
		String fileName_raw, fileName_wav;

		private RecordingThread()
		{
			mShouldContinue = true;
			fileName_raw = "";
			fileName_wav = "";
		}
		@Override
		public void run() 
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

			// Uses the buffer size computed in onCreate, so that must run first.
			AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
			setupRawDataDirectory();
			setupWavDataDirectory();
			// Raw and WAV paths are fixed before capture starts; the raw file is opened in append
			// mode after any old one is removed.
			FileOutputStream fos = prepareWriting(fileName_raw);
			audioRecord.startRecording();
			// The lock is created inside run and used only by this thread.
			ReentrantLock reentrantLock = new ReentrantLock(true);
			while (shouldContinue()) 

			{
				reentrantLock.lock();
				// mBufferSize / 2 shorts fills the whole buffer, which is then written and
				// displayed each pass.
				audioRecord.read(mAudioBuffer, 0,mBufferSize / 2);
				write(fos);

				recWaveFormView.updateAudioData(mAudioBuffer);

				updateDecibelLevel();

				reentrantLock.unlock();
			}
			audioRecord.stop();
			audioRecord.release();

			finishWriting(fos);

			convertRawToWav();
			// cancelled is read once after the loop, when stopRecording has already copied it in,
			// and captured for the main-thread job.
			final boolean wasCancelled = cancelled;
			AsyncJob.doOnMainThread(new OnMainThreadJob() {
				@Override
				public void doInUIThread() {
					if(wasCancelled)
					{
						
						tinydb.deleteImage(fileName_wav);
					}else{

						
						String deletePath = customDsp.testSoundPath;
						// The previous take is deleted unless none exists or it is the stored
						// filter's original.
						if(!deletePath.equals("") && !originalTestSoundPath.equals(deletePath))
						{
							tinydb.deleteImage(deletePath);
						}
						customDsp.testSoundPath = fileName_wav;
						customDsp.testSoundIsModed = false;//coz testSound has just been re-recorded, the mod build no longer matches it
						newTestSoundCreated = true;
						playRecBtn.setEnabled(true);
					}
				}
			});
		}

		/**
		 * Little-endian split of each sample: -2 (0xFFFE) becomes the bytes 0xFE then 0xFF.
		 */
		public byte[] ShortToByte(short[] input)
		{
			int index;
			int iterations = input.length;

			byte[] buffer = new byte[input.length*2];

			int z = 0;
			for(index = 0; index != iterations; ++index)
			{
				buffer[z++] = (byte)(input[index] & 0x00ff);
				buffer[z++] = (byte)((input[index] & 0xff00) >> 8);
			}

			return buffer;
		}

		/**
		 * The raw and WAV names draw separate random suffixes, so their names can differ.
		 */
		private void setupRawDataDirectory() {
			String randomString = getRandomSring(4);
			String fileName = "TestSound-"+customDsp.ID+"-"+randomString+".raw";
			String folderName = ".SoundWand/VoiceFilters/voiceFilter-"+customDsp.ID;
			fileName_raw = setupAudioFolder(folderName, fileName);
		}
		private void setupWavDataDirectory() {
			String randomString = getRandomSring(4);
			String fileName = "TestSound-"+customDsp.ID+"-"+randomString+".wav";
			String folderName = ".SoundWand/VoiceFilters/voiceFilter-"+customDsp.ID;
			fileName_wav = setupAudioFolder(folderName, fileName);
		}
		/**
		 * Nothing happens when no raw file exists; the raw file is deleted only after a successful
		 * conversion.
		 */
		private void convertRawToWav() 
		{
			File rawInputFile = new File(fileName_raw);

			if (!rawInputFile.exists()) { 
				return;
			}

			File wavOutputFile = new File(fileName_wav);

			if (wavOutputFile.exists()) {
				wavOutputFile.delete();
			}

			try {
				PcmAudioHelper.convertRawToWav(WavAudioFormat.mono16Bit(SAMPLING_RATE), rawInputFile, wavOutputFile);
				rawInputFile.delete();
			}
			catch (IOException e) {
				e.printStackTrace();
			}

		}
		private void finishWriting(FileOutputStream fos) 
		{
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		private void write(FileOutputStream fos) 
		{
			try {
				// Each pass writes the whole buffer, converted to bytes by TypeCast.shortToByte.
				fos.write(TypeCast.shortToByte(mAudioBuffer));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


		/**
		 * Returns null when the file cannot be opened.
		 */
		private FileOutputStream prepareWriting(String path) 
		{
			File f = new File(path);

			if (f.exists()) {
				f.delete();
			}

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(path, true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return fos;
		}

		/**
		 * Synchronized so the flag set from the main thread by stopRunning is seen by this
		 * thread's loop.
		 */
		private synchronized boolean shouldContinue() 
		{
			return mShouldContinue;
		}

		public synchronized void stopRunning() 
		{
			mShouldContinue = false;
		}

		/**
		 * Scales each sample by 32768 to the range -1 to 1 and takes the root mean square. A
		 * buffer of all 16384 gives 0.5, whose log10 is about -0.301, or -6.02 dB once multiplied
		 * by 20.
		 */
		private void updateDecibelLevel() 
		{
			// Compute the RMS value. (Note that this does not remove DC).
			double rms = 0;

			for (int i = 0; i < mAudioBuffer.length; i++) {
				double sample = mAudioBuffer[i] / 32768.0;
				rms += sample * sample;
			}

			rms = Math.sqrt(rms / mAudioBuffer.length);

			// Compute the decibel value.
			Math.log10(rms);

		}
	}

}
