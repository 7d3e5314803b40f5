/*
 * Drives the haptic editor activity under Robolectric against toons kept in TinyDB, and checks
 * that effects placed on frames are saved back onto the stored toon. Each test stores a toon with
 * frames under "Toon" plus its id and points "toonid" at it before building the activity, so that
 * seeding has to come first. The lambdas handed to idleUntil read the toon from TinyDB again on
 * every check, because saves land after the UI actions rather than straight away.
 */
package com.alroza.flipplanet;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.TextView;
import android.widget.VideoView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.soundwand.R;
import com.alroza.soundwand.util.Tools;
import com.sephiroth.hlistview.widget.HListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.alroza.flipplanet.EditorsTestFiles.idleUntil;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HapticEditorTest {

    // AudioEditor opens the haptic editor on the toon of TinyDB "toonid"; the editor builds ReadyToon.mp4,
    // an effect dragged onto frame 2 and a Stop marker on frame 3 are saved on the toon
    @Test
    public void hapticsOfAToonAreSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TinyDB tinydb = new TinyDB(app);
        Toon toon = EditorsTestFiles.toonWithFrames(app, "h1", 3);
        tinydb.putObject("Toonh1", toon);
        tinydb.putString("toonid", "h1");
        // Setting this flag up front skips the first-launch tips; the second test instead waits
        // for the editor to set the flag itself.
        tinydb.putBoolean("tipsHasShownOnHapticEditor", true);

        HapticEditor editor = Robolectric.buildActivity(HapticEditor.class).setup().get();
        idleUntil(() -> tinydb.getObject("Toonh1", Toon.class).toonVideoBuilt);
        // The built video has to exist and hold at least one byte in the toon's folder before any
        // effect is dragged.
        assertTrue(new File(Tools.getExternalFolder(app), ".SoundWand/Toons/Toonh1/ReadyToon.mp4").length() > 0);
        // Two more seconds of main-looper time pass before the frame list's children are read
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        HListView frames = editor.findViewById(R.id.haptic_frames_browser_lv);
        View frame2 = frames.getChildAt(1);
        // getLocationOnScreen fills at with x then y, and the drop lands 5 px inside the top-left
        // corner of the second frame.
        int[] at = new int[2];
        frame2.getLocationOnScreen(at);
        View effect = editor.findViewById(R.id.haptic_draggable_effect);
        long t = SystemClock.uptimeMillis();
        // Both events share one timestamp: DOWN at (10,10) on the draggable effect, then UP over
        // the second frame, which the editor takes as a drag and drop onto that frame.
        effect.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        effect.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        frames.getChildAt(0).performClick();
        frames.getChildAt(2).performClick();
        frames.getChildAt(0).findViewById(R.id.haptic_remove_effect).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // play: the video with the vibrations of the frames
        editor.findViewById(R.id.playBtn).performClick();
        String video = tinydb.getObject("Toonh1", Toon.class).readyToonPath;
        // MediaInfo(500, 0) gives the video a 500 ms duration and no preparation delay, so
        // prepare() on the shadow player succeeds for that path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(500, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video);
        player.prepare();
        // Nothing really plays, so the VideoView's prepared listener is invoked by hand with the
        // prepared player to start the playback that drives the vibrations.
        shadowOf((VideoView) editor.findViewById(R.id.haptic_viideo_player)).getOnPreparedListener().onPrepared(player);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        idleUntil(() -> shadowOf(vibrator).getMilliseconds() != 0);
        // The vibration length follows from the selected effect: for example, an effect value of
        // 13 gives 13 % 10 = 3, then 3 * 20 = 60, then 20 + 60 = 80 ms.
        assertEquals(20 + editor.selectedEffectInt % 10 * 20, shadowOf(vibrator).getMilliseconds());

        // One entry per frame: -1 on the first frame, whose effect was removed, the dragged effect
        // on the second, and -2 on the third.
        idleUntil(() -> tinydb.getObject("Toonh1", Toon.class).haptics.hapticInts.equals(Arrays.asList(-1, editor.selectedEffectInt, -2)));
    }

    // on the first launch the guide video is offered three seconds in, unless the editor was left before then
    @Test
    public void guideNotOfferedOnAnEditorLeftEarly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TinyDB tinydb = new TinyDB(app);
        tinydb.putObject("Toonh3", EditorsTestFiles.toonWithFrames(app, "h3", 1));
        tinydb.putString("toonid", "h3");

        HapticEditor editor = Robolectric.buildActivity(HapticEditor.class).setup().get();
        // With no tips flag seeded, this waits until the editor records that the guide is due; the
        // guide itself is offered later.
        idleUntil(() -> tinydb.getBoolean("tipsHasShownOnHapticEditor"));
        editor.onBackPressed();
        // Four seconds passes the three-second mark at which the guide would be offered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Dialog shown = ShadowDialog.getLatestDialog();
        // Either no dialog at all or one without the guide's session view is accepted.
        assertTrue(shown == null || shown.findViewById(R.id.no_longer_in_session) == null);
    }

    // haptics saved before frames were added: the lists grow with the frames, saved effects show on their frames
    @Test
    public void savedHapticsFollowAddedFrames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TinyDB tinydb = new TinyDB(app);
        Toon toon = EditorsTestFiles.toonWithFrames(app, "h2", 3);
        toon.sound.layersCompiled = toon.haptics.readyToonBuilt = toon.haptics.activeAudIsUpToDate = true;
        // Only two entries are saved for three frames; the four parallel lists (ints, names,
        // colours, resource ids) must line up index by index.
        toon.haptics.hapticInts.addAll(Arrays.asList(5, -1));
        toon.haptics.effectNames.addAll(Arrays.asList("Pulse", ""));
        toon.haptics.effectColors.addAll(Arrays.asList(0xff00ff00, 0));
        toon.haptics.resIDs.addAll(Arrays.asList(13, 0));
        tinydb.putObject("Toonh2", toon);
        tinydb.putString("toonid", "h2");
        tinydb.putBoolean("tipsHasShownOnHapticEditor", true);

        HapticEditor editor = Robolectric.buildActivity(HapticEditor.class).setup().get();
        HListView frames = editor.findViewById(R.id.haptic_frames_browser_lv);
        assertEquals("Pulse", ((TextView) frames.getChildAt(0).findViewById(R.id.widget_applied_effect_name_TV)).getText().toString());
        // The third frame has no saved entry, so its effect description stays hidden.
        assertEquals(View.GONE, frames.getChildAt(2).findViewById(R.id.widget_effect_description_center).getVisibility());
        frames.getChildAt(2).performClick();

        // Clicking the third frame extends the saved list to three entries and puts -2 on that
        // frame.
        idleUntil(() -> tinydb.getObject("Toonh2", Toon.class).haptics.hapticInts.equals(Arrays.asList(5, -1, -2)));
    }
}
