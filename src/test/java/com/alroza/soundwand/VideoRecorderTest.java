/*
 * Drives the video recording screen end to end under Robolectric. Before each test, TinyDB is
 * seeded with one sound clip, whose WAV is made by the sox command, and one voice filter. The
 * first test goes from ToonManager's record button through a 7-second take with that clip and
 * filter to a saved toon, checks the built MP4 with ffprobe, then follows the share intent and
 * ToonManager's grid. The second test covers the camera buttons, the locked 10-second take, the
 * clip long-press menu, the filter shop and how filter toggles are stamped during a take.
 * Background work is awaited with waitFor, which polls while advancing the main looper.
 */
package com.alroza.soundwand;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import androidx.core.content.FileProvider;

import com.alroza.flipplanet.SoundClipManager;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.soundwand.util.Tools;
import com.jess.ui.TwoWayGridView;
import com.sephiroth.hlistview.widget.HListView;
import com.wonderkiln.camerakit.CameraView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

/** VideoRecorder as ToonManager's record button starts it (request 600). */
@RunWith(RobolectricTestRunner.class)
public class VideoRecorderTest {

    /**
     * Both are set anew before each test, and the tests read the activities' saved results through
     * tinydb.
     */
    Context context;
    TinyDB tinydb;

    @Before
    public void seedSoundClipAndVoiceFilter() throws Exception {
        context = RuntimeEnvironment.getApplication();
        tinydb = new TinyDB(context);
        // The sox command takes no input (-n), and synth 0.5 sine 880 writes half a second of an
        // 880 Hz tone at 44 100 Hz in two channels; run ignores the exit code, so a sox failure
        // only shows up later in the test.
        File clip = Tools.createFile(".SoundWand/SoundClips", "boing.wav", context);
        run("sox", "-n", "-r", "44100", "-c", "2", clip.getPath(), "synth", "0.5", "sine", "880");
        SoundClip soundClip = new SoundClip();
        soundClip.ID = "clip1";
        soundClip.name = "Boing";
        soundClip.soundPath = clip.getPath();
        // Each object is stored under its own ID, and its ID is listed under the key the screens
        // read: clipIDs for clips, CustomDspObjectsIds for filters.
        tinydb.putObject("clip1", soundClip);
        tinydb.putListString("clipIDs", new ArrayList<>(Arrays.asList("clip1")));
        DuckyDspObj filter = new DuckyDspObj();
        filter.ID = "filter1";
        tinydb.putObject("filter1", filter);
        tinydb.putListString("CustomDspObjectsIds", new ArrayList<>(Arrays.asList("filter1")));
    }

    @Test
    public void recordSevenSecondsWithClipAndFilterBuildsSavedToon() throws Exception {
        // Granted on the application before any activity starts, so the activities find them
        // already held; the second test grants none.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // setup() takes the activity through create, start, resume and making it visible, so its
        // views exist and take clicks.
        ToonManager manager = Robolectric.buildActivity(ToonManager.class).setup().get();
        manager.findViewById(R.id.record_live).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult record = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals(600, record.requestCode);
        // The recorder is built from the very intent ToonManager started, so it begins as
        // ToonManager asked.
        VideoRecorder recorder = Robolectric.buildActivity(VideoRecorder.class, record.intent).setup().get();
        recorder.findViewById(R.id.record_7sec).performClick();
        // Robolectric's media retriever knows only what it is told: the take (frame for the cover), the built video and the layer
        Field take = CameraView.class.getDeclaredField("videoFile");
        take.setAccessible(true);
        // The camera's private output file, read by reflection after the record click; the
        // retriever metadata below is keyed by this path.
        String takePath = ((File) take.get(recorder.cameraView)).getPath();
        // Built from the toon's id, so id 5 gives .../.SoundWand/Toons/Toon5/ReadyToon.mp4 under
        // the external folder.
        String readyToon = new File(Tools.getExternalFolder(context), ".SoundWand/Toons/Toon" + recorder.toonO.id + "/ReadyToon.mp4").getPath();
        for (String video : Arrays.asList(takePath, readyToon)) {
            ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
            ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        }
        ShadowMediaMetadataRetriever.addMetadata(takePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "7000");
        // Durations are in milliseconds and frame times in microseconds, so the 7000 ms take has
        // its one frame at 3 500 000 µs, i.e. 3.5 s, halfway through.
        ShadowMediaMetadataRetriever.addFrame(takePath, 3500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        String layer = new File(Tools.getExternalFolder(context), ".SoundWand/Toons/Toon" + recorder.toonO.id + "/Audios/AudioLayers/AudioLayer1.wav").getPath();
        ShadowMediaMetadataRetriever.addMetadata(layer, MediaMetadataRetriever.METADATA_KEY_DURATION, "7000");
        TwoWayGridView clips = recorder.findViewById(R.id.horizontal_gridview);
        // getView with a null convertView builds a widget for position 0, which performItemClick
        // hands to the grid's click listener with position 0 and id 0.
        View clipWidget = clips.getAdapter().getView(0, null, clips);
        clips.performItemClick(clipWidget, 0, 0);
        HListView filters = recorder.findViewById(R.id.filtersHlist);
        filters.getAdapter().getView(0, null, filters).findViewById(R.id.the_filter_widget).performClick();
        // Runs every main-looper task due within the next 7 s of looper time, which covers the
        // whole take.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);

        String toonId = recorder.toonO.id;
        // The toon counts as saved once its id is in allToons; waitFor allows the worker threads
        // about 30 s.
        waitFor(() -> tinydb.getListString("allToons").contains(toonId));
        Toon saved = tinydb.getObject("Toon" + toonId, Toon.class);
        assertTrue(saved.soundCLips.containsKey("clip1") && saved.voiceFilters.containsKey("filter1"));
        assertTrue(saved.readyToonPath.endsWith("Toon" + toonId + "/ReadyToon.mp4"));
        // ffprobe prints one key=value line per stream and one for the duration, e.g.
        // codec_type=video, codec_type=audio, duration=7.012000.
        String probe = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=duration",
                "-of", "default=nw=1", saved.readyToonPath);
        // The raw output is the failure message, so a failed check shows what ffprobe reported.
        assertTrue(probe, probe.contains("codec_type=video") && probe.contains("codec_type=audio"));
        // (?s) lets .* span line breaks, so the whole output becomes the number after duration=,
        // e.g. 7.012000; output without a duration stays whole and parseDouble throws.
        double seconds = Double.parseDouble(probe.replaceAll("(?s).*duration=([0-9.]+).*", "$1"));
        assertEquals(7.0, seconds, 0.5);

        // the logo version ends the build; the share dialog then offers it
        View share = recorder.shareDialog.findViewById(R.id.share_nowBtn);
        waitFor(share::isEnabled);
        share.performClick();
        // The share click starts a chooser, and its EXTRA_INTENT carries the actual send intent.
        Intent chooser = shadowOf(recorder).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());

        // back in ToonManager, its grid shows the new toon
        recorder.shareDialog.dismiss();
        ShadowLooper.idleMainLooper();
        recorder.onBackPressed();
        // Activities built separately are not linked, so the result is delivered by hand: the
        // original intent lets the manager's shadow match it to request 600 and pass on the
        // recorder's result code and data.
        shadowOf(manager).receiveResult(record.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        ShadowLooper.idleMainLooper();
        // A fresh ToonManager fills its grid from what was stored, not from the first instance's
        // state.
        GridView grid = Robolectric.buildActivity(ToonManager.class).setup().get().findViewById(R.id.toons_grid);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
    }

    @Test
    public void cameraButtonsLockedDurationsFilterStampsAndToolScreens() throws Exception {
        VideoRecorder recorder = Robolectric.buildActivity(VideoRecorder.class, new Intent(context, VideoRecorder.class)).setup().get();
        ShadowActivity shadow = shadowOf(recorder);

        recorder.findViewById(R.id.flash_btn).performClick();
        recorder.findViewById(R.id.swap_cam_btn).performClick();
        // One click each turns the flash on and switches to the front camera.
        assertTrue(recorder.flashIsOn && recorder.cameraView.isFacingFront());

        // 10 s is paid: billing answers unpaid, nothing records
        recorder.findViewById(R.id.record_10sec).performClick();
        assertFalse(recorder.recording);
        assertFalse(tinydb.getBoolean("ten_sec_duration_activated"));

        // long-click a clip -> Options -> SoundClipManager; the shop button -> the tool store
        TwoWayGridView clips = recorder.findViewById(R.id.horizontal_gridview);
        ShadowLooper.idleMainLooper();
        // A lone ACTION_DOWN at (1, 1) with no ACTION_UP; advancing the looper a second, beyond
        // the long-press timeout, turns it into a long press on the first clip.
        clips.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Selects the popup item with id 1, the Options entry, as though it were tapped.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        Intent manager = shadow.getNextStartedActivity();
        assertEquals(SoundClipManager.class.getName(), manager.getComponent().getClassName());
        // Index 0 is the only seeded clip; -1 would mean the extra was never set.
        assertEquals(0, manager.getIntExtra("LongClickedIndex", -1));
        recorder.findViewById(R.id.toolbox_shopVoiceFilter).performClick();
        Intent store = shadow.getNextStartedActivity();
        assertEquals("showStore", store.getStringExtra("Action"));
        assertEquals("voiceFilters", store.getStringExtra("ToolType"));

        // while recording, turning the filter on and off stamps it with its time
        HListView filters = recorder.findViewById(R.id.filtersHlist);
        View filterWidget = filters.getAdapter().getView(0, null, filters).findViewById(R.id.the_filter_widget);
        recorder.findViewById(R.id.record_7sec).performClick();
        filterWidget.performClick();
        filterWidget.performClick();
        // The first click stamps filter1 as switched on, and the second stamps a null effect for
        // off, so the list keeps both moments in order.
        assertEquals(2, recorder.effectsAndTimes.size());
        assertEquals("filter1", recorder.effectsAndTimes.get(0).effect.ID);
        assertNull(recorder.effectsAndTimes.get(1).effect);
    }

    // FileProvider keeps the roots of the first app folder it saw; each Robolectric test has its own folder
    @After
    public void forgetFileProviderRoots() throws Exception {
        // Reflection on a private static field: get(null) reads it as static, and if FileProvider
        // has no such field, every teardown throws NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Lets lambdas throw checked exceptions, which BooleanSupplier does not allow.
     */
    interface Check { boolean ok() throws Exception; }

    // the recording is processed on worker threads (ffmpeg, SoX) that post back to the main looper
    void waitFor(Check check) throws Exception {
        // At most 300 rounds of 100 ms real sleep plus 100 ms of looper time, about 30 s; it stops
        // as soon as the check passes.
        for (int i = 0; i < 300 && !check.ok(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // A final check, so a condition that never held fails the test instead of passing
        // silently.
        assertTrue(check.ok());
    }

    static String run(String... cmd) throws Exception {
        // Standard error is merged into the output, so error text lands in the returned string and
        // only one stream needs draining.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read fully before waitFor, so a process that fills its pipe cannot stall;
        // bytes are decoded with the platform default charset.
        String out = new String(p.getInputStream().readAllBytes());
        // The exit code is ignored, so callers judge success only from the output.
        p.waitFor();
        return out;
    }
}
