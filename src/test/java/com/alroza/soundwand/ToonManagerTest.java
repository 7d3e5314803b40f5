/*
 * Robolectric tests drive the projects screen through its flows: a canvas toon drawn, voiced,
 * given haptics and published, deleting a project, starting the recorder, sharing with the logo,
 * and turning a shared or picked video into a trimmed toon. Screens are chained the same way each
 * time: the intent one activity started is taken from its shadow, the next activity is built with
 * it, and that activity's result is handed back with receiveResult. All tests share state through
 * the app's TinyDB and the Firebase database. ffmpeg makes the input media and ffprobe checks the
 * output, because the JVM cannot decode media itself.
 */
package com.alroza.soundwand;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.GridView;
import android.widget.ListView;

import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;

import net.alhazmy13.mediapicker.Video.VideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The projects screen (ToonManager) and the toon editor hub it opens (AudioEditor). */
@RunWith(RobolectricTestRunner.class)
public class ToonManagerTest {

    /**
     * Set before each test in setUp and used by the helpers that need a context.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before any test writes user or feed records through the database paths.
        com.firebase.client.Firebase.setAndroidContext(app); // as App does: this run's database, not an earlier test's
        // Granted up front so the screens' permission checks pass and no runtime request has to be
        // answered.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Polls at most 1200 times, each step running 25 ms of main-looper time and sleeping 25 ms of
     * real time, so it gives up after about 30 s. It does not fail on a timeout: the caller's next
     * assertion does. The final idle runs anything posted after the condition became true.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(25, java.util.concurrent.TimeUnit.MILLISECONDS); // animations run too
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    // a new toon from the add button: in the editor, frames drawn one by one in the canvas, a recorded voice and
    // haptics; the toon is then complete and publishes to the feed with the video ToonBuilder made of them
    @Test
    public void newCanvasToonIsDrawnVoicedAndPublished() throws Exception {
        signInBob();
        // the microphone: a tone, delivered as fast as a real one
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Sleeps for the real length of the buffer at 44100 samples a second, so a one-second
            // recording really takes about a second. For example, 4410 samples sleep 100 + 1 ms.
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / 44100 + 1);
                } catch (InterruptedException e) {
                    // When interrupted it reports zero samples read.
                    return 0;
                }
                // A sine of amplitude 8000 with a period of about 63 samples (2π × 10), which is
                // roughly 700 Hz at 44100 Hz.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(i / 10.0));
                return size;
            }
        });
        ToonManager tm = Robolectric.buildActivity(ToonManager.class).setup().get();
        tm.findViewById(R.id.add_toon_button).performClick();
        // The editor is started for a result, and the same intent is used below to build it and to
        // hand its result back.
        Intent editor = shadowOf(tm).getNextStartedActivityForResult().intent;
        assertEquals(AudioEditor.class.getName(), editor.getComponent().getClassName());
        TinyDB tinydb = new TinyDB(app);
        String id = tinydb.getString("toonid");
        // The new toon's id is stored under toonid and placed first in allToons.
        assertEquals(id, tinydb.getListString("allToons").get(0));
        // A fresh toon shows 49. Each saved frame lowers the count by one, which is checked below:
        // 49 − 46 = 3.
        assertEquals("\u25FBRemaining frames: 49 ", remainingFrames(tm));

        AudioEditor audioEditor = Robolectric.buildActivity(AudioEditor.class, editor).setup().get();
        // The exit question is confirmed, so no frame is saved and the frame list stays empty.
        drawFrame(audioEditor, false); // given up in the canvas: no frame
        assertEquals(0, tinydb.getObject("Toon" + id, Toon.class).frames.framePathList.size());
        // 45 saved frames here. One more after the haptics makes 46.
        for (int i = 0; i < 45; i++) drawFrame(audioEditor, true);
        // The first click starts recording, and the click after one real second stops it. The wait
        // ends once the toon has a sound layer path.
        audioEditor.findViewById(R.id.record_voice_btn).performClick();
        Thread.sleep(1000);
        audioEditor.findViewById(R.id.record_voice_btn).performClick();
        waitFor(() -> !tinydb.getObject("Toon" + id, Toon.class).sound.auxLayerPathList.isEmpty());

        audioEditor.findViewById(R.id.open_haptics_btn).performClick();
        Intent toHaptics = shadowOf(audioEditor).getNextStartedActivityForResult().intent;
        // Set before the haptic editor is built, so it opens with the tips marked as already
        // shown.
        tinydb.putBoolean("tipsHasShownOnHapticEditor", true);
        com.alroza.flipplanet.HapticEditor haptics =
                Robolectric.buildActivity(com.alroza.flipplanet.HapticEditor.class, toHaptics).setup().get();
        // The haptic screen is used only after the toon's video is flagged as built.
        waitFor(() -> tinydb.getObject("Toon" + id, Toon.class).toonVideoBuilt);
        ((android.view.ViewGroup) haptics.findViewById(R.id.haptic_frames_browser_lv)).getChildAt(1).performClick(); // a stop on frame 2
        waitFor(() -> tinydb.getObject("Toon" + id, Toon.class).haptics.hapticInts.get(1) == -2);
        haptics.findViewById(R.id.done_editing_haptics).performClick();
        // Returns the haptic editor's result to the audio editor, as the system would on its
        // finish.
        shadowOf(audioEditor).receiveResult(toHaptics, shadowOf(haptics).getResultCode(), shadowOf(haptics).getResultIntent());
        // The built video's timestamp after the haptics, used later to show that publishing built
        // the video again.
        long hapticsBuilt = new File(tinydb.getObject("Toon" + id, Toon.class).readyToonPath).lastModified();
        drawFrame(audioEditor, true); // 46 frames, 6.5 s at 7 a second: complete, and built again when published
        audioEditor.onBackPressed();
        waitFor(audioEditor::isFinishing);
        // Returns the editor's result to the projects screen, which then counts 46 frames.
        shadowOf(tm).receiveResult(editor, shadowOf(audioEditor).getResultCode(), shadowOf(audioEditor).getResultIntent());
        assertEquals("\u25FBRemaining frames: 3 ", remainingFrames(tm));

        GridView grid = tm.findViewById(R.id.toons_grid);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(2, ((ListView) tm.findViewById(R.id.left_drawer)).getAdapter().getCount());
        View upload = grid.getAdapter().getView(0, null, grid).findViewById(R.id.upload_toon);
        // The completed toon's grid cell shows its upload button, which is the one publish uses.
        assertEquals(View.VISIBLE, upload.getVisibility());
        publish(tm, upload);
        Toon published = tinydb.getObject("Toon" + id, Toon.class);
        assertTrue(published.published);
        assertEquals("canvas1", published.canvasName);
        assertEquals(-2, (int) published.haptics.hapticInts.get(1));
        // With nw=1, ffprobe prints plain key=value lines, one per requested entry, for each
        // stream and then for the format.
        String probe = VideoRecorderTest.run("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type,width,height,r_frame_rate,duration:format=duration", "-of", "default=nw=1", published.readyToonPath);
        java.awt.image.BufferedImage frame = javax.imageio.ImageIO.read(new File(published.frames.framePathList.get(0)));
        // ToonBuilder's slideshow of the frames (downsized to half) over the voice
        assertTrue(new File(published.readyToonPath).lastModified() > hapticsBuilt);
        // Each side is halved and rounded down to an even number. For example, a width of 1081
        // gives 1081 / 4 × 2 = 540.
        assertTrue(probe, probe.contains("codec_type=video\nwidth=" + frame.getWidth() / 4 * 2 + "\nheight="
                + frame.getHeight() / 4 * 2 + "\nr_frame_rate=7/1") && probe.contains("codec_type=audio"));
        // the voice (about a second) does not cut the animation: the toon is the frames' length, 46 frames at
        // 7 fps, to the millisecond as ToonBuilder's getFormatedLength gives it (00:00:06.571)
        assertTrue(probe, Double.parseDouble(probe.replaceAll("(?s).*codec_type=audio.*?duration=([0-9.]+).*", "$1")) < 3);
        // The greedy .* reaches the last duration= in the output, which is the format duration
        // printed after the streams.
        double length = Double.parseDouble(probe.replaceAll("(?s).*duration=([0-9.]+).*", "$1"));
        // 46 / 7 = 6.571 s at least, and less than 47 / 7 + 0.1 ≈ 6.814 s.
        assertTrue(probe, length >= 46 / 7.0 && length < 47 / 7.0 + 0.1);
    }

    static String remainingFrames(ToonManager tm) {
        // Opens the progress dialog for the first project, so at least one project must be listed.
        // The text is read from the latest dialog.
        tm.showProgressDetailDialog(tm.toonObjects.get(0));
        return ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.remaining_frames_tv)).getText().toString();
    }

    // the editor's draw button opens the full-size canvas; it is saved, or left through its exit question
    static void drawFrame(AudioEditor editor, boolean save) {
        editor.findViewById(R.id.draw_frame_btn).performClick();
        Intent toCanvas = shadowOf(editor).getNextStartedActivityForResult().intent;
        org.robolectric.android.controller.ActivityController<com.alroza.flipplanet.QuickCanvas> canvas =
                Robolectric.buildActivity(com.alroza.flipplanet.QuickCanvas.class, toCanvas).setup();
        // The finish button saves the drawn frame.
        if (save) canvas.get().findViewById(R.id.finishedBtn).performClick();
        else {
            // Back raises the exit question, and its positive button leaves without a frame.
            canvas.get().onBackPressed();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The canvas's result goes back to the editor with the intent it was started with, so the
        // editor stores the frame or nothing.
        shadowOf(editor).receiveResult(toCanvas, shadowOf(canvas.get()).getResultCode(), shadowOf(canvas.get()).getResultIntent());
        // Destroyed so that each call works with a canvas of its own.
        canvas.destroy();
    }

    // bob, signed in (as the feed's sign-in leaves him)
    void signInBob() {
        // The user record under Users/bob, which the publish flow reads.
        new com.alroza.learnstation.util.BasePaths().getNodePath("Users").child("bob")
                .setValue(new com.alroza.learnstation.util.User("bob"));
        // The local marker of who is signed in.
        new TinyDB(app).putString("SignedInUser", "bob");
    }

    // the publish dialog, filled and sent
    static Dialog startPublish(ToonManager tm, View upload) throws Exception {
        upload.performClick();
        Dialog publish = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) publish.findViewById(R.id.toon_title_entry)).setText("Bob's toon");
        ((android.widget.EditText) publish.findViewById(R.id.toon_description_entry)).setText("A test");
        // The ready button is pressed only once the screen has flagged the upload as ready.
        waitFor(() -> tm.readyToUplaoadZip);
        publish.findViewById(R.id.readyToUploadBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.continent_america).performClick(); // presses upload again itself
        // Returned so a caller can dismiss the dialog when the publish stops.
        return publish;
    }

    // the publish dialog, filled and sent; the toon is listed in the feed
    static void publish(ToonManager tm, View upload) throws Exception {
        startPublish(tm, upload);
        // Waits until the publish has succeeded and no upload is still running.
        waitFor(() -> tm.publishSuccessfull && !tm.aToonUploading);

        // A one-element array, so the anonymous listener can hand its value out.
        final String[] listed = new String[1];
        // The feed entry is expected under Questions/All, keyed bob-question-0 and holding that
        // same string.
        new com.alroza.learnstation.util.BasePaths().getNodePath("Questions", "All").child("bob-question-0")
                .addListenerForSingleValueEvent(new com.firebase.client.ValueEventListener() {
                    public void onDataChange(com.firebase.client.DataSnapshot snapshot) {
                        listed[0] = snapshot.getValue(String.class);
                    }

                    public void onCancelled(com.firebase.client.FirebaseError error) {
                    }
                });
        // Runs the looper so the single-value callback is delivered before the check.
        ShadowLooper.idleMainLooper();
        assertEquals("bob-question-0", listed[0]);
    }

    // a second project goes through the canvas picker
    static String newProjectOnCanvas(ToonManager tm) {
        // With a project already listed, the add button opens a canvas list instead of the editor.
        // Picking its first entry creates the project and stores its id under toonid.
        tm.findViewById(R.id.add_toon_button).performClick();
        ShadowLooper.idleMainLooper();
        ListView canvases = ShadowDialog.getLatestDialog().findViewById(R.id.mods_preview_list);
        canvases.performItemClick(null, 0, 0);
        return new TinyDB(tm).getString("toonid");
    }

    @Test
    public void deleteProject() throws Exception {
        ToonManager tm = Robolectric.buildActivity(ToonManager.class).setup().get();
        // The first project goes straight to the editor, with no picker.
        tm.findViewById(R.id.add_toon_button).performClick();
        String first = new TinyDB(app).getString("toonid");
        String second = newProjectOnCanvas(tm);
        assertEquals(2, new TinyDB(app).getListString("allToons").size());

        GridView grid = tm.findViewById(R.id.toons_grid);
        View item = grid.getAdapter().getView(0, null, grid);
        // A long click on grid position 0 opens the project's popup menu. Item id 6 is chosen and
        // its confirmation accepted.
        grid.getOnItemLongClickListener().onItemLongClick(grid, item, 0, 0);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(6));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Only the first project remains, so grid position 0 held the newer one, as allToons puts
        // new ids first.
        assertEquals(java.util.Arrays.asList(first), new TinyDB(app).getListString("allToons"));
    }

    @Test
    public void newProjectFromRecorder() {
        ToonManager tm = Robolectric.buildActivity(ToonManager.class).setup().get();
        // The live-record button starts the video recorder with request code 600.
        tm.findViewById(R.id.record_live).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(tm).getNextStartedActivityForResult();
        assertEquals(VideoRecorder.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(600, started.requestCode);
    }

    @Test
    public void sharedVideoOpensTrimmingWithPaidLengthsLocked() throws Exception {
        File video = new File(app.getExternalFilesDir(null), "shared.mp4");
        // An empty file stands behind the Uri. Its 12000 ms length reaches the screen only through
        // the shadowed metadata reader.
        video.createNewFile();
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(
                org.robolectric.shadows.util.DataSource.toDataSource(app, Uri.fromFile(video)),
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video));
        // Launching with ACTION_SEND and a stream opens the trimming dialog straight away.
        ToonManager tm = Robolectric.buildActivity(ToonManager.class, send).setup().get();
        Dialog trim = ShadowDialog.getLatestDialog();
        assertTrue(trim.findViewById(R.id.timeLine) instanceof com.alroza.soundwand.util.K4LVideoTrimmer2);

        trim.findViewById(R.id.dur_10_sec).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing the 10-second length does not activate it, because billing answers unpaid here.
        assertFalse(new TinyDB(app).getBoolean("ten_sec_duration_activated"));
        assertTrue(trim.findViewById(R.id.dur_10_sec).isEnabled()); // 7 s stays the chosen length
        assertFalse(trim.findViewById(R.id.dur_7_sec).isEnabled());
    }

    // a toon as the trim or the recorder leaves it: its video and one sound layer (made with ffmpeg)
    static Toon videoToon(Application app) throws Exception {
        Toon toon = new Toon("vid00001", "my toon");
        // createFile returns preview.mp4 inside the toon's folder, and its parent is that folder.
        File folder = com.alroza.soundwand.util.Tools.createFile(".SoundWand/Toons/Toonvid00001", "preview.mp4", app).getParentFile();
        toon.previewVideoPath = new File(folder, "preview.mp4").getPath();
        String layer = new File(folder, "AudioLayer1.wav").getPath();
        // One second of 64×64 test pattern at 7 frames a second.
        new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=64x64:rate=7:duration=1",
                "-pix_fmt", "yuv420p", toon.previewVideoPath).inheritIO().start().waitFor();
        // One second of sine tone, written as the toon's only sound layer.
        new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=duration=1", layer)
                .inheritIO().start().waitFor();
        toon.sound.auxLayerPathList.add(layer);
        // the JVM has no media decoder: the built video's size is told to the metadata reader
        org.robolectric.shadows.util.DataSource built = org.robolectric.shadows.util.DataSource.toDataSource(
                new File(folder, "ReadyToon.mp4").getPath());
        // 64 matches the test pattern's size.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(built, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(built, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        TinyDB tinydb = new TinyDB(app);
        tinydb.putObject("Toon" + toon.id, toon);
        // Replaces the project list, so this toon is the only project.
        tinydb.putListString("allToons", new java.util.ArrayList<>(java.util.Arrays.asList(toon.id)));
        return toon;
    }

    @Test
    public void shareBuildsTheVideoWithLogoAndSendsIt() throws Exception {
        videoToon(app);
        ToonManager tm = Robolectric.buildActivity(ToonManager.class).setup().get();
        // The grid is used only after the covers have loaded.
        waitFor(() -> tm.toonCoversLoaded);
        GridView grid = tm.findViewById(R.id.toons_grid);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.share_toon).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        View shareNow = share.findViewById(R.id.share_nowBtn);
        // Share is enabled once the video to send is ready.
        waitFor(() -> shareNow.isEnabled());

        share.findViewById(R.id.removeLogoBtn).performClick(); // paid: billing answers unpaid, the logo stays
        shareNow.performClick();
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(tm).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The streamed Uri points at the file the screen built for sharing.
        assertTrue(stream.getPath().endsWith(new File(tm.sharingVideoPath).getName()));
        assertTrue(tm.sharingVideoPath.contains("SoundWandSharedVideos")); // the version with the logo
        assertTrue(new File(tm.sharingVideoPath).length() > 0);
    }

    @Test
    public void editInAudioEditorThenPublishToTheFeed() throws Exception {
        Toon toon = videoToon(app);
        org.robolectric.shadows.util.DataSource video = org.robolectric.shadows.util.DataSource.toDataSource(toon.previewVideoPath);
        // A 7-second length for the preview video, with frames whose millisecond times come from
        // integer division.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(video, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "7000");
        // ms = i × 1000 / 7 gives 0, 142, 285, … 6857 for i up to 48. i = 49 gives 7000 and stops
        // the loop, so there are 49 frames, each keyed in microseconds.
        for (long i = 0, ms = 0; ms < 7000; ms = ++i * 1000 / 7)
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(video, ms * 1000,
                    android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888));
        signInBob();

        ToonManager tm = Robolectric.buildActivity(ToonManager.class).setup().get();
        waitFor(() -> tm.toonCoversLoaded);
        GridView grid = tm.findViewById(R.id.toons_grid);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.edit_toon).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(tm).getNextStartedActivityForResult();
        assertEquals(AudioEditor.class.getName(), shadowOf(tm).getNextStartedActivity().getComponent().getClassName());
        AudioEditor editor = Robolectric.buildActivity(AudioEditor.class, edit.intent).setup().get();
        editor.onBackPressed(); // leaves once the video's frames are extracted
        waitFor(editor::isFinishing);
        // RESULT_OK is passed explicitly, together with the editor's result data.
        shadowOf(tm).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        // the first publish stops without the user record; once it can be read, the toon publishes as new
        Dialog first = startPublish(tm, grid.getAdapter().getView(0, null, grid).findViewById(R.id.upload_toon));
        // Removing the user record makes the first publish fail, which shows up as the connection
        // toast.
        new com.alroza.learnstation.util.BasePaths().getNodePath("Users").child("bob").setValue(null);
        waitFor(() -> "Check your internet connection and try again".equals(ShadowToast.getTextOfLatestToast()));
        // Dismissed so the next publish opens a new dialog, which then becomes the latest one.
        first.dismiss();
        ShadowLooper.idleMainLooper();
        signInBob(); // the record is there again, without the continent
        new TinyDB(app).putString("continent", "");
        publish(tm, grid.getAdapter().getView(0, null, grid).findViewById(R.id.upload_toon));
        assertTrue(new TinyDB(app).getObject("Toon" + toon.id, Toon.class).published);
    }

    // the JVM has no media decoder: here every video is two seconds of 64x64 frames
    @Implements(android.media.MediaMetadataRetriever.class)
    public static class TwoSecondVideos extends org.robolectric.shadows.ShadowMediaMetadataRetriever {
        @Implementation
        protected String extractMetadata(int key) {
            // Duration is 2000 ms, and every other key, width and height included, answers 64.
            return key == android.media.MediaMetadataRetriever.METADATA_KEY_DURATION ? "2000" : "64";
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option, android.media.MediaMetadataRetriever.BitmapParams params) {
            // The same blank 64×64 frame is returned for any time or option.
            return Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        }
    }

    // a content Uri with only a stream behind it: a video made by ffmpeg
    Uri galleryVideo(String uri) throws Exception {
        File video = new File(app.getCacheDir(), "gallery.mp4");
        // Two seconds of 64×64 video with a tone. -shortest ends the file with the shorter input.
        new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=64x64:rate=7:duration=2",
                "-f", "lavfi", "-i", "sine=duration=2", "-pix_fmt", "yuv420p", "-shortest", video.getPath()).inheritIO().start().waitFor();
        // The content resolver serves this file's stream for the Uri, and no file path is recorded
        // for it.
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse(uri), new java.io.FileInputStream(video));
        return Uri.parse(uri);
    }

    @Test
    @Config(shadows = TwoSecondVideos.class)
    public void sharedVideoWithoutAFilePathIsTrimmedIntoANewToon() throws Exception {
        Uri shared = galleryVideo("content://com.example.photos/video/3"); // its provider has no data column
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, shared);
        ToonManager tm = Robolectric.buildActivity(ToonManager.class, send).setup().get();
        // Confirms the trim with its default range.
        ShadowDialog.getLatestDialog().findViewById(R.id.next_btn).performClick();
        GridView grid = tm.findViewById(R.id.toons_grid);
        // Waits for the trimmed video to appear as the only project.
        waitFor(() -> grid.getAdapter().getCount() == 1);
        Toon toon = new TinyDB(app).getObject("Toon" + new TinyDB(app).getListString("allToons").get(0), Toon.class);
        // The new toon's preview video was written and is not empty.
        assertTrue(new File(toon.previewVideoPath).length() > 0);
    }

    @Test
    @Config(shadows = TwoSecondVideos.class)
    public void pickedVideoIsTrimmedIntoANewToon() throws Exception {
        // the gallery answers the pick with a content Uri only
        Uri picked = galleryVideo("content://media/external/video/media/7");

        ToonManager tm = Robolectric.buildActivity(ToonManager.class).setup().get();
        tm.findViewById(R.id.from_file).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult toPicker = shadowOf(tm).getNextStartedActivityForResult();
        assertEquals(VideoActivity.class.getName(), toPicker.intent.getComponent().getClassName());
        VideoActivity picker = Robolectric.buildActivity(VideoActivity.class, toPicker.intent).setup().get();
        // The picker asks the system gallery with ACTION_PICK, and the content Uri is given as
        // that pick's result.
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The picker finishes itself once the pick comes back.
        assertTrue(picker.isFinishing());
        shadowOf(tm).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Dialog trim = ShadowDialog.getLatestDialog();
        assertTrue(trim.findViewById(R.id.timeLine) instanceof com.alroza.soundwand.util.K4LVideoTrimmer2);
        trim.findViewById(R.id.next_btn).performClick();
        GridView grid = tm.findViewById(R.id.toons_grid);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        Toon toon = new TinyDB(app).getObject("Toon" + new TinyDB(app).getListString("allToons").get(0), Toon.class);
        // Both the trimmed video and the audio taken from it were written.
        assertTrue(new File(toon.previewVideoPath).length() > 0 && new File(toon.sound.originalAudioPath).length() > 0);
        // After trimming, the new toon is opened in the editor for a result.
        assertEquals(AudioEditor.class.getName(), shadowOf(tm).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
