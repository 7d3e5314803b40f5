/*
 * Checks that AudioEditor opens a toon handed over through TinyDB, reaches its three sub-editors
 * and returns the edited toon. The toon is stored under "Toon" plus its id, with "toonid" naming
 * it. Its preview video is only an empty file whose duration and frames are registered with
 * ShadowMediaMetadataRetriever. After frame extraction ends, each button click is matched against
 * the next started activity. The back press must then leave RESULT_OK with the toon as JSON in
 * "EditedObject", holding one frame and one haptic value per registered video frame.
 */
package com.alroza.soundwand;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.alroza.flipplanet.HapticEditor;
import com.alroza.flipplanet.SceneManager;
import com.alroza.flipplanet.VoiceFilterManager;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.soundwand.util.Tools;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The toon editor hub: opens the toon ToonManager hands it, reaches its editors and returns it. */
@RunWith(RobolectricTestRunner.class)
public class AudioEditorTest {

    @Test
    public void editVideoToonReachesEditorsAndReturnsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a toon as ToonManager makes it from a trimmed 7 s video, handed over as TinyDB "toonid"
        Toon toon = new Toon("abc12345", "");
        File folder = Tools.createFile(".SoundWand/Toons/Toonabc12345", "preview.mp4", app).getParentFile();
        toon.previewVideoPath = new File(folder, "preview.mp4").getPath();
        toon.sound.originalAudioPath = new File(folder, "OriginalAudio.wav").getPath();
        // Both files are created empty, because the editor's media reads go to the shadow
        // retriever, keyed by the video path registered just below.
        new File(toon.previewVideoPath).createNewFile();
        new File(toon.sound.originalAudioPath).createNewFile();
        DataSource video = DataSource.toDataSource(toon.previewVideoPath);
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "7000");
        // Frame times in milliseconds use integer division, ms = i * 1000 / 7, giving 0, 142, 285,
        // ..., 6857 for i = 0..48. At i = 49 the value is 7000 and the loop ends, so 49 frames are
        // registered, each passed to addFrame in microseconds.
        for (long i = 0, ms = 0; ms < 7000; ms = ++i * 1000 / 7)
            ShadowMediaMetadataRetriever.addFrame(video, ms * 1000, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        TinyDB tinydb = new TinyDB(app);
        tinydb.putObject("Toon" + toon.id, toon);
        tinydb.putString("toonid", toon.id);

        AudioEditor editor = Robolectric.buildActivity(AudioEditor.class).setup().get();
        // ToonManagerTest.waitFor idles the main looper in 25 ms steps, so the test sees the flag
        // once the extraction clears it.
        ToonManagerTest.waitFor(() -> !editor.extractingFrames); // off the main thread
        editor.findViewById(R.id.open_haptics_btn).performClick();
        // getNextStartedActivity takes the oldest recorded start off the queue, so each assertion
        // checks the activity started by the click just before it.
        assertEquals(HapticEditor.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        editor.findViewById(R.id.open_storyboard_btn).performClick();
        assertEquals(SceneManager.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        editor.findViewById(R.id.open_voice_filters_btn).performClick();
        assertEquals(VoiceFilterManager.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        editor.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Toon edited = new Gson().fromJson(shadowOf(editor).getResultIntent().getStringExtra("EditedObject"), Toon.class);
        // 49 matches the frames registered above; 49 frames at 7 a second make 7 s, past the six
        // and a half seconds checked next.
        assertEquals(49, edited.frames.framePathList.size());
        assertEquals(49, edited.haptics.hapticInts.size());
        assertEquals(true, edited.animationReachedSixAndHalfSecs());
        // The original audio comes back as the first auxiliary sound layer.
        assertEquals(toon.sound.originalAudioPath, edited.sound.auxLayerPathList.get(0));
    }
}
