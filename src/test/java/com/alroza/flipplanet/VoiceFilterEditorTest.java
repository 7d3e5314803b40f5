/*
 * Robolectric tests for VoiceFilterEditor, run with WavMetadataRetriever as a shadow. One test
 * drives a "new" filter from start to finish: a fake microphone, a chorus value typed into a
 * long-press dialog, building the filtered sound, and an icon drawn in QuickCanvas whose result is
 * handed back to the editor. It then checks what was stored in TinyDB under editingFilterObj. The
 * other two check that done is refused while the filter is unfinished, and that "newFromOld" gives
 * the copy its own identity and files. Background work is awaited with EditorsTestFiles.idleUntil
 * and by idling the main looper.
 */
package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.soundwand.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.alroza.flipplanet.EditorsTestFiles.idleUntil;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WavMetadataRetriever.class)
public class VoiceFilterEditorTest {

    // VoiceFilterManager opens the editor with mode "new": record the test sound, enable and tune chorus,
    // build the filtered sound (FMOD), draw the icon in QuickCanvas, name it, done: the filter is in TinyDB
    @Test
    public void newFilterIsSavedForTheManager() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the microphone: a tone, delivered at the pace of a real one
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeps as long as real capture at 44100 samples per second would take, for
                    // example 100 ms for 4410 samples, and at least 1 ms. An interrupt ends the
                    // read with 0 samples.
                    Thread.sleep(Math.max(1, size * 1000L / 44100));
                } catch (InterruptedException e) {
                    return 0;
                }
                // Fills the buffer with a sine wave of amplitude 8000 and a period of about 63
                // samples (2π × 10). Every read restarts the wave at phase zero.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(i / 10.0));
                return size;
            }
        });
        // Every media source reports a 300 ms duration and no preparation delay, so playback in
        // the editor can complete.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Intent open = new Intent(app, VoiceFilterEditor.class).putExtra("mode", "new");
        VoiceFilterEditor editor = Robolectric.buildActivity(VoiceFilterEditor.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        editor.findViewById(R.id.test_sound_mic).performClick();
        // A real sleep lets the recording thread pull samples from the fake microphone before 5 s
        // of looper time is run.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        idleUntil(() -> !editor.customDsp.testSoundPath.isEmpty());
        // More than 44 bytes means the WAV file holds samples beyond its header.
        assertTrue(new File(editor.customDsp.testSoundPath).length() > 44);

        ((CheckBox) editor.findViewById(R.id.chorus_switch)).performClick();
        editor.findViewById(R.id.chorus_dsp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView units = ShadowDialog.getLatestDialog().findViewById(R.id.settings_listview);
        // A long press on the first setting's info button opens the dialog for typing a value.
        units.getChildAt(0).findViewById(R.id.setting_info_btn).performLongClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.value_input)).setText("-"); // not a number yet: asked again
        input.findViewById(R.id.done_entering_value).performClick();
        // The dialog stays open because "-" does not parse as a number.
        assertTrue(input.isShowing());
        ((EditText) input.findViewById(R.id.value_input)).setText("60");
        input.findViewById(R.id.done_entering_value).performClick();

        editor.findViewById(R.id.play_filterd_sound_btn).performClick();
        // Playing the filtered sound builds it, and the test waits until the editor marks the
        // sound as modified.
        idleUntil(() -> editor.customDsp.testSoundIsModed);

        editor.findViewById(R.id.edit_filter_cover_icon).performClick();
        // The same intent builds the canvas and then routes its result back to the editor.
        Intent toCanvas = shadowOf(editor).getNextStartedActivityForResult().intent;
        QuickCanvas canvas = Robolectric.buildActivity(QuickCanvas.class, toCanvas).setup().get();
        View paper = canvas.findViewById(R.id.customCanvasView);
        long t = SystemClock.uptimeMillis();
        // Both events share one timestamp and form a single stroke from (10,10) to (100,100), so
        // the canvas has something to save.
        paper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        paper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
        canvas.findViewById(R.id.finishedBtn).performClick();
        // Delivers the canvas's result code and data to the editor as that activity's result.
        shadowOf(editor).receiveResult(toCanvas, shadowOf(canvas).getResultCode(), shadowOf(canvas).getResultIntent());

        ((EditText) editor.findViewById(R.id.filter_name_input)).setText("Robo");
        editor.findViewById(R.id.done_editing_filter_btn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        DuckyDspObj filter = new TinyDB(app).getObject("editingFilterObj", DuckyDspObj.class);
        assertEquals("Robo", filter.name);
        assertTrue(filter.chorus.enabled);
        assertEquals(60f, filter.chorus.values[0], 0);
        assertTrue(new File(filter.modedSoundPath).length() > 44);
        assertTrue(new File(filter.iconPath).exists());
    }

    // done is refused until a sound is recorded, an effect is on and built: nothing goes to the manager
    @Test
    public void unfinishedFilterIsNotSaved() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), VoiceFilterEditor.class).putExtra("mode", "new");
        VoiceFilterEditor editor = Robolectric.buildActivity(VoiceFilterEditor.class, open).setup().get();
        // A test sound path is set directly without recording, so done is blocked only by the
        // missing effect.
        editor.customDsp.testSoundPath = "recorded.wav";
        ((EditText) editor.findViewById(R.id.filter_name_input)).setText("Robo");
        // The first done is pressed with no effect enabled. The echo is then switched on but not
        // built, and the second done must show "Build the effect".
        editor.findViewById(R.id.done_editing_filter_btn).performClick();
        ((CheckBox) editor.findViewById(R.id.echo_switch)).performClick();
        editor.findViewById(R.id.done_editing_filter_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Build the effect", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // Nothing is stored under editingFilterObj, so the manager receives no filter.
        assertEquals("", new TinyDB(editor).getString("editingFilterObj"));
    }

    // "newFromOld" (a copy of a filter): new id, name + "-2", its own copies of the sounds, no icon yet
    @Test
    public void filterCopyGetsItsOwnFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DuckyDspObj old = new DuckyDspObj();
        old.name = "Robo";
        old.echo.enabled = true;
        old.iconPath = "icon.png";
        // The helper writes a WAV file and returns its path; the copy's sound files are later
        // compared with these by length.
        old.testSoundPath = EditorsTestFiles.wav(new File(app.getFilesDir(), "test.wav"), 1);
        old.modedSoundPath = EditorsTestFiles.wav(new File(app.getFilesDir(), "moded.wav"), 1);
        // The old filter goes under the same key the editor reads in "newFromOld" mode.
        new TinyDB(app).putObject("editingFilterObj", old);
        Intent open = new Intent(app, VoiceFilterEditor.class).putExtra("mode", "newFromOld");
        VoiceFilterEditor editor = Robolectric.buildActivity(VoiceFilterEditor.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        DuckyDspObj copy = editor.customDsp;
        assertNotEquals(old.ID, copy.ID);
        assertEquals("Robo-2", ((EditText) editor.findViewById(R.id.filter_name_input)).getText().toString());
        assertEquals("", copy.iconPath);
        // The copy's modified sound is a new file named after the copy's own ID, and it has the
        // same length as the original.
        assertTrue(copy.modedSoundPath.contains("voiceFilter-" + copy.ID));
        assertEquals(new File(old.modedSoundPath).length(), new File(copy.modedSoundPath).length());
        assertTrue(((CheckBox) editor.findViewById(R.id.echo_switch)).isChecked());
    }
}
