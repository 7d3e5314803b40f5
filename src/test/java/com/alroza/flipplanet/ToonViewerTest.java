/*
 * Tests the toon viewer as one signed-in user watching a toon another user published: playback
 * with haptics, rating, comments and replies, bookmarks, sharing, importing as a mod, profiles and
 * the sign-in prompt. Before each test, publishBobsToon zips a Gson-serialised toon folder,
 * uploads it and a small video to Storage, and writes a Question whose file ids point at the
 * uploads under QuestionObjects and the "All" index. The helpers idle, read and open drive the
 * main looper so that Firebase callbacks and the viewer's loads are delivered before assertions.
 * Reads of saved state go back through Firebase with read, or through TinyDB for local data.
 */
package com.alroza.flipplanet;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import com.alroza.downloadservice.UploadService;
import com.alroza.learnstation.Profile;
import com.alroza.learnstation.SignInActivity;
import com.alroza.soundwand.ToonManager;

import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.FileDriverC;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.User;
import com.alroza.soundwand.R;
import com.alroza.soundwand.util.Tools;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The toon viewer: a toon bob published opens for alice, who watches, rates, comments and mods it. */
@RunWith(RobolectricTestRunner.class)
public class ToonViewerTest {

    Context app;
    BasePaths paths = new BasePaths();
    String qid = "bob-question-0";
    /**
     * Filled when the video is uploaded, so the watch test can match the playback path against it.
     */
    String videoFileID;

    @Before
    public void publishBobsToon() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps each authority's roots in a static cache: drop the previous test's temporary folders
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        User bob = new User();
        bob.name = "bob";
        // Both user nodes exist before any viewer opens, since views, ratings, follows and
        // notifications are written under them.
        paths.getNodePath("Users").child("bob").setValue(bob);
        User alice = new User();
        alice.name = "alice";
        paths.getNodePath("Users").child("alice").setValue(alice);

        // bob's project folder as ToonManager zips it: Toon<id>/ToonObjectJsonString.txt
        Toon toon = new Toon();
        toon.id = "7";
        toon.title = "Cat";
        File folder = new File(Tools.getExternalFolder(app), "bob/Toon7");
        folder.mkdirs();
        FileWriter w = new FileWriter(new File(folder, "ToonObjectJsonString.txt"));
        w.write(new Gson().toJson(toon));
        w.close();
        File zip = new File(Tools.getExternalFolder(app), "bob/ZippedToon7.zip");
        // The zip holds the folder Toon7 with ToonObjectJsonString.txt inside, and that folder is
        // what an import unpacks.
        new ZipFile(zip).addFolder(folder.getPath(), new ZipParameters());
        File video = new File(Tools.getExternalFolder(app), "bob/ReadyToon.mp4");
        FileWriter v = new FileWriter(video);
        v.write("video");
        v.close();

        Question q = new Question();
        q.creatorName = "bob";
        q.ID = qid;
        q.title = "Cat";
        q.description = "A cat sings";
        // upload returns the Storage name of the file, which is stored as its file id.
        q.videoFileID = videoFileID = upload(video);
        q.frameCount = 1;
        q.sourceFileID = upload(zip);
        q.localToonID = toon.id;
        // A single earlier rating of 2.0 by carol sets the starting average and count shown on the
        // rating display.
        q.ratings.put("carol", 2.0);
        // One haptic effect of value 3 plays with the video.
        q.hapticInts.add(3);
        q.qPics.add(new Question.QuestionPic());
        paths.getNodePath(paths.Questions, "QuestionObjects").child(q.ID).setValue(q);
        // The question is also indexed under "All", keyed by its own id.
        paths.getNodePath(paths.Questions, "All").child(q.ID).setValue(q.ID);
        // Alice is the signed-in viewer in every test unless a test changes this.
        new TinyDB(app).putString("SignedInUser", "alice");
    }

    String upload(File f) {
        UploadTask ut = new FileDriverC("bob").uploadFile(f.getPath(), null);
        // One idle has to complete the upload task: getResult throws if the task is not yet
        // complete.
        idle();
        return ut.getResult().getStorage().getName();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object read(Firebase ref, final Class<?> type) {
        final Object[] out = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            // getValue returns null for a missing node, which signInAsked relies on.
            public void onDataChange(DataSnapshot s) { out[0] = s.getValue(type); }
            public void onCancelled(FirebaseError e) { }
        });
        // Only one idle is given for the callback; a value that arrives later leaves out[0] null.
        idle();
        return out[0];
    }

    ToonViewer open() {
        // The viewer loads everything from the question id in its intent.
        Intent intent = new Intent(app, ToonViewer.class).putExtra("questionID", qid);
        ActivityController<ToonViewer> c = Robolectric.buildActivity(ToonViewer.class, intent).setup();
        // An extra idle after setup delivers the first loads of the question and its responses.
        idle();
        return c.get();
    }

    Firebase question() {
        return paths.getNodePath(paths.Questions, "QuestionObjects").child(qid);
    }

    @Test
    public void watch() throws Exception {
        ToonViewer v = open();
        assertEquals("Cat", ((TextView) v.findViewById(R.id.toon_title_textview)).getText().toString().trim());
        assertEquals("A cat sings", ((TextView) v.findViewById(R.id.toon_description_textview)).getText().toString());
        // Opening the viewer records one view under alice.
        assertEquals(1, (long) (Long) read(question().child("views").child("alice"), Long.class));
        assertEquals("2.0", field(v.findViewById(R.id.ratings_circleView_display), "titleText"));
        // The display shows carol's 2.0 and a count of one rater, read from the view's private
        // fields.
        assertEquals("by 1 user", field(v.findViewById(R.id.ratings_circleView_display), "subtitleText"));

        // the video from Storage plays through the proxy; once prepared, the haptics play with it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        VideoView video = (VideoView) ((ViewGroup) v.findViewById(R.id.videoview)).getChildAt(0);
        // The path ends in "files/" plus the uploaded video's id, which shows the viewer plays the
        // Storage file through a local proxy.
        assertTrue(shadowOf(video).getVideoPath().endsWith("files/" + videoFileID));
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // Up to 400 rounds of idling plus a 50 ms sleep, about 20 seconds, for the haptics to
        // start.
        for (int i = 0; i < 400 && shadowOf(vibrator).getMilliseconds() == 0; i++) {
            idle();
            Thread.sleep(50);
        }
        // 80 ms is what 20 + 3 % 10 * 20 gives for the stored effect 3, the same rule the haptic
        // editor test checks.
        assertEquals(80, shadowOf(vibrator).getMilliseconds());
    }
    @Test
    public void rate() {
        ToonViewer v = open();
        v.findViewById(R.id.threeStarBtn).performClick();
        idle();
        // The rating is saved both on the question under alice and in her toonsIveRated under the
        // question id.
        assertEquals(3.0, (Double) read(question().child("ratings").child("alice"), Double.class), 0);
        assertEquals(3, (long) (Long) read(paths.getNodePath("Users").child("alice").child("toonsIveRated").child(qid), Long.class));
        // With carol's 2 and alice's 3 the average is (2 + 3) / 2 = 2.5.
        assertEquals("2.5", field(v.findViewById(R.id.ratings_circleView_display), "titleText"));
    }

    @Test
    public void commentAndReply() {
        ToonViewer v = open();
        ((EditText) v.findViewById(R.id.response_text_box)).setText("Nice cat");
        v.findViewById(R.id.send_response_btn).performClick();
        idle();
        Question q = (Question) read(question(), Question.class);
        Question.Response r = q.commentResponses.values().iterator().next();
        assertEquals("Nice cat", r.text);
        ListView list = v.findViewById(R.id.responses_listView);
        assertEquals(1, list.getAdapter().getCount());
        // Commenting on bob's toon leaves at least one notification under bob.
        assertTrue(((Map<?, ?>) read(paths.getNodePath("Users").child("bob").child("notifications"), Map.class)).size() > 0);

        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.reply_to_response_btn).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.reply_text_box)).setText("Thanks");
        d.findViewById(R.id.send_reply_btn).performClick();
        idle();
        q = (Question) read(question(), Question.class);
        // The reply is stored under the comment's nodeKey, inside that comment's replies.
        assertEquals("Thanks", q.commentResponses.get(r.nodeKey).replies.values().iterator().next().replyText);

        // a viewer that is closed no longer takes new comments
        ActivityController<ToonViewer> closed = Robolectric.buildActivity(ToonViewer.class,
                new Intent(app, ToonViewer.class).putExtra("questionID", qid)).setup();
        idle();
        ListView closedList = closed.get().findViewById(R.id.responses_listView);
        int shown = closedList.getAdapter().getCount();
        closed.pause().stop().destroy();
        ((EditText) v.findViewById(R.id.response_text_box)).setText("Another");
        v.findViewById(R.id.send_response_btn).performClick();
        idle();
        // The open viewer shows both comments.
        assertEquals(2, list.getAdapter().getCount());
        // The destroyed viewer's list keeps the count it had before, so no new comment reaches it.
        assertEquals(shown, closedList.getAdapter().getCount());
    }

    @Test
    public void bookmarkMuteAndToolsUsed() {
        // The question lists a tool id before the viewer opens, for the "Tools used" entry below.
        question().child("imageObjects").child("io1").setValue(Calendar.getInstance());
        ToonViewer v = open();
        clickMenu(v, "Bookmark");
        assertTrue(((User) read(paths.getNodePath("Users").child("alice"), User.class)).myBookMarks.containsKey(qid));
        clickMenu(v, "Mute Notifications");
        // Muting writes true under alice's mutedQuestions for this question.
        assertEquals(true, read(paths.getNodePath("Users").child("alice").child("mutedQuestions").child(qid), Boolean.class));
        clickMenu(v, "Tools used");
        Intent tools = shadowOf(v).getNextStartedActivity();
        assertEquals(ToolBox.class.getName(), tools.getComponent().getClassName());
        assertEquals("showToonTools", tools.getStringExtra("Action"));
        // "Tools used" opens the ToolBox in showToonTools mode for this question.
        assertEquals(qid, tools.getStringExtra("toonDocID"));
    }

    void clickMenu(ToonViewer v, String title) {
        v.findViewById(R.id.menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item is matched by its visible title; when no item matches, nothing is clicked and
        // the assertions after it fail.
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        idle();
    }

    @Test
    public void share() throws Exception {
        ToonViewer v = open();
        v.findViewById(R.id.share_button).performClick();
        // Robolectric's MediaMetadataRetriever decodes nothing: give the downloaded video the size a decoder would report
        File exported = new File(Environment.getExternalStorageDirectory(), ".SoundWand/ExportMedia");
        // Up to 200 sleeps of 50 ms, about 10 seconds, for the download to reach the export
        // folder.
        for (int i = 0; i < 200 && (exported.list() == null || exported.list().length == 0); i++) Thread.sleep(50);
        for (File f : exported.listFiles()) {
            // Every exported file gets 64x64 metadata, so the viewer's size checks pass.
            ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
            ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        }
        Intent chooser = waitForActivity(v, Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The video is shared as a content URI from the app's FileProvider authority, not as a
        // file path.
        assertEquals("com.alroza.soundwand.provider", stream.getAuthority());
    }

    @Test
    public void shareCanBeRetriedAfterAFailedDownload() throws Exception {
        ToonViewer v = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Deleting the downloaded video leaves nothing for share to use, as if the connection had
        // dropped.
        new File(v.videoDownloadUri.getPath()).delete(); // the connection drops
        v.findViewById(R.id.share_button).performClick();
        for (int i = 0; i < 200 && !"couldnt load toon. Check your internet connection".equals(ShadowToast.getTextOfLatestToast()); i++) {
            idle();
            Thread.sleep(50);
        }
        // The second press must fail the same way again rather than wait on the first attempt.
        v.findViewById(R.id.share_button).performClick();
        idle();
        assertEquals("couldnt load toon. Check your internet connection", ShadowToast.getTextOfLatestToast()); // not "preparing video.."
    }

    Intent waitForActivity(ToonViewer v, String action) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            idle();
            Intent next = shadowOf(v).getNextStartedActivity();
            // An intent with no action is matched on its component's class name instead.
            if (next != null && action.equals(next.getAction() == null ? next.getComponent().getClassName() : next.getAction())) return next;
            Thread.sleep(50);
        }
        // After 600 rounds, about 30 seconds, with no match, the test fails.
        throw new AssertionError("not started: " + action);
    }

    @Test
    public void mod() throws Exception {
        ToonViewer v = open();
        Button imported = runImport(v, "downloaded");
        assertEquals("downloaded", imported.getText().toString());
        TinyDB tinydb = new TinyDB(app);
        String id = tinydb.getString("lastDownloadedToonID");
        Toon toon = tinydb.getObject("Toon" + id, Toon.class);
        // The imported toon is marked as a mod and keeps the original title.
        assertTrue(toon.isMod);
        assertEquals("Cat", toon.title);
        // The new toon is first in "allToons".
        assertEquals(id, tinydb.getListString("allToons").get(0));

        imported.performClick();
        Intent manager = shadowOf(v).getNextStartedActivity();
        assertEquals(ToonManager.class.getName(), manager.getComponent().getClassName());
        // Pressing the finished import button opens ToonManager on the imported toon's id.
        assertEquals(id, manager.getStringExtra("toon_to_edit"));
    }

    Button runImport(ToonViewer v, String until) throws InterruptedException {
        v.findViewById(R.id.mod_toon_button).performClick();
        idle();
        Intent start = shadowOf((Application) app).getNextStartedService();
        // Services started before UploadService are skipped until its intent comes up.
        while (!UploadService.class.getName().equals(start.getComponent().getClassName()))
            start = shadowOf((Application) app).getNextStartedService();
        // Robolectric does not run started services, so the service is built and given the start
        // command by hand, with start id 1.
        UploadService service = Robolectric.buildService(UploadService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        Thread.sleep(300);
        // After 300 ms the service has not stopped itself, since the download is still running.
        assertFalse(shadowOf(service).isStoppedBySelf()); // it stays while the download runs
        Button imported = v.findViewById(R.id.import_complete_button);
        // Waits up to about 20 seconds for the import button to show the expected text.
        for (int i = 0; i < 400 && !imported.getText().toString().equals(until); i++) {
            idle();
            Thread.sleep(50);
        }
        return imported;
    }

    @Test
    public void failedImportIsReported() throws Exception {
        // The source file id points at no upload, so the import download fails.
        question().child("sourceFileID").setValue("gone");
        Button imported = runImport(open(), "download failed");
        assertEquals("download failed", imported.getText().toString());
        // A failed import leaves no wake lock held and adds no toon.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(new TinyDB(app).getListString("allToons").isEmpty());
    }

    @Test
    public void miniProfileAndFollow() {
        Firebase fb = question().child("commentResponses").push();
        Question.Response r = new Question.Response("bob", "Thanks all", new ArrayList<Question.Response.ResponsePic>());
        // The response keeps its push key as nodeKey, like the comments the viewer writes.
        r.nodeKey = fb.getKey();
        fb.setValue(r);
        ToonViewer v = open();
        ListView list = v.findViewById(R.id.responses_listView);
        // Tapping the commenter opens a mini profile dialog for bob.
        list.getAdapter().getView(0, null, list).findViewById(R.id.response_user_holder).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("bob", ((TextView) d.findViewById(R.id.userName_text_box)).getText().toString());
        d.findViewById(R.id.delve_button).performClick();
        idle();
        assertTrue(((User) read(paths.getNodePath("Users").child("alice"), User.class)).peopleIFollow.containsKey("bob"));
        // Following is written on both sides: under alice's peopleIFollow and under bob's
        // peopleFollowingMe.
        assertTrue(((User) read(paths.getNodePath("Users").child("bob"), User.class)).peopleFollowingMe.containsKey("alice"));
        d.findViewById(R.id.expand_profile_btn).performClick();
        Intent profile = shadowOf(v).getNextStartedActivity();
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob", profile.getStringExtra("userName"));
    }

    @Test
    public void signInAsked() {
        // An empty user name counts as signed out.
        new TinyDB(app).putString("SignedInUser", "");
        ToonViewer v = open();
        v.findViewById(R.id.oneStarBtn).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
        // No rating is written for a signed-out press.
        assertNull(read(question().child("ratings").child("alice"), Double.class));
    }

    static Object field(Object o, String name) {
        try {
            // getDeclaredField only finds fields declared on the object's own class, not inherited
            // ones.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            // Any reflection failure becomes an AssertionError so the test fails with the cause.
            throw new AssertionError(e);
        }
    }
}
