/*
 * Exercises the tool box screen and the manager activities it starts for stamps, backgrounds,
 * sound clips and voice filters, along with the store, publishing, the "Tools used" view and the
 * headless sync. Results between activities are passed along by hand: a test peeks at the intent
 * the box started for a result, builds that activity with next, then returns results with
 * receiveResult, first to the inner activity and then to the box. Users, tools and questions live
 * in Firebase nodes reached through BasePaths, while local tool lists live in TinyDB keys such as
 * "imageObjectsIds". Acting as another user means changing "SignedInUser" in the same TinyDB, and
 * background loads are awaited with waitFor.
 */
package com.alroza.flipplanet;

import android.app.Activity;
import android.content.Intent;

import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.soundwand.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.User;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import android.net.Uri;

import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.FileDriverC;
import com.alroza.soundwand.util.Tools;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tool box: local rails and the managers, the store (buy, wallet, billing), publishing. */
@RunWith(RobolectricTestRunner.class)
public class ToolBoxTest {

    /** Idles the main looper until the background jobs of the screen have delivered. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 2000 rounds of idling plus a 10 ms sleep, which is about 20 seconds. The sleep
        // lets background threads post their results, and the idle runs what they posted.
        for (int i = 0; i < 2000 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One last idle runs anything posted during the final sleep before the condition is
        // checked for the last time.
        ShadowLooper.idleMainLooper();
        // A condition still false after every round fails the test here instead of looping
        // forever.
        assertTrue(done.call());
    }

    /** Starts what an activity started for a result, and hands the result back. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, unlike the peek used before it
        // in the tests, so each started activity can be taken only once.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The new activity is built with the very intent that was started, so its extras such as
        // "Action" reach it.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    @Test
    public void localTools_newStampThroughManagerShowsInRail() throws Exception {
        final ToolBox box = Robolectric.buildActivity(ToolBox.class).setup().get();
        // Both the rail adapter and the list's adapter are set by the background load, so the
        // click must wait for them.
        waitFor(() -> box.objectsGridAdapter != null && box.imageObjHList.getAdapter() != null);
        box.findViewById(R.id.toolbox_addImageObject).performClick();
        // Peeking leaves the intent queued for next below, and keeps it to hand back as the
        // request when the result returns.
        Intent toManager = shadowOf(box).peekNextStartedActivityForResult().intent;
        assertEquals("addNew", toManager.getStringExtra("Action"));
        Image_Object_Manager manager = next(box, Image_Object_Manager.class);

        Intent toCanvas = shadowOf(manager).getNextStartedActivity();
        assertEquals(Image_Object_Canvas.class.getName(), toCanvas.getComponent().getClassName());
        TinyDB tinydb = new TinyDB(manager);
        // The manager marks the stamp as new and reserves its id in "newObjID" before the canvas
        // opens.
        assertTrue(tinydb.getBoolean("isNewObject"));
        String id = tinydb.getString("newObjID");
        // The edited path carries the reserved id, and RESULT_OK from the canvas is what makes the
        // manager finish with RESULT_OK itself.
        shadowOf(manager).receiveResult(toCanvas, Activity.RESULT_OK, new Intent().putExtra("editedObjPath", "/x/ImageObject-" + id + ".png"));
        assertTrue(manager.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());

        // The box reloads its rail when the manager's result comes back; the result carries no
        // data.
        shadowOf(box).receiveResult(toManager, Activity.RESULT_OK, null);
        waitFor(() -> box.objectsGridAdapter.getCount() == 1);
        // The first stored id resolves to an ImageObject whose ID is the one the manager reserved.
        assertEquals(id, tinydb.getObject(tinydb.getListString("imageObjectsIds").get(0), ImageObject.class).ID);
    }

    /** A stamp the user made (as Image_Object_Manager stores it after the canvas). */
    static ImageObject madeStamp(TinyDB tinydb) {
        ImageObject io = new ImageObject();
        io.ID = "st4mp001";
        io.name = "Stamp1";
        // MY_CREATED marks the stamp as the user's own drawing rather than a store download.
        io.origin = ImageObject.MY_CREATED;
        // The 20x20 bitmap is written under the stamp's own folder, and putImage returns the file
        // path that the stamp keeps.
        io.imagePath = tinydb.putImage(".ToonHive/ImageObjects/imageObj-" + io.ID, "ImageObject-" + io.ID + ".png",
                Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        tinydb.putObject(io.ID, io);
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(io.ID);
        // This replaces the whole id list, so the stamp ends up as the only local one.
        tinydb.putListString("imageObjectsIds", ids);
        return io;
    }

    static User readUser(String name) throws Exception {
        // The value arrives on a listener callback, so an AtomicReference carries it out of the
        // anonymous class.
        final AtomicReference<User> user = new AtomicReference<User>();
        new BasePaths().getNodePath("Users").child(name).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) { user.set(snapshot.getValue(User.class)); }
            @Override
            public void onCancelled(FirebaseError error) { }
        });
        // onCancelled sets nothing, so a cancelled or empty read ends in waitFor's failing
        // assertion rather than a null return.
        waitFor(() -> user.get() != null);
        return user.get();
    }

    /** bob, signed in with no stamps of his own, opens the stamp store and sees the one published stamp. */
    static ToolBox openStoreAsBob(TinyDB tinydb) throws Exception {
        tinydb.putString("SignedInUser", "bob");
        // An empty local list means the store entry is not already owned on this device.
        tinydb.putListString("imageObjectsIds", new ArrayList<String>());
        new BasePaths().getNodePath("Users").child("bob").setValue(new User("bob"));

        Intent store = new Intent().putExtra("ToolType", "imageObjects").putExtra("Action", "showStore");
        final ToolBox box = Robolectric.buildActivity(ToolBox.class, store).setup().get();
        // The box must have switched to cloud stamps and listed exactly the single published one.
        waitFor(() -> box.showingCloudImageObjects && box.objectsGridAdapter.getCount() == 1);
        return box;
    }

    /** Alice publishes a stamp at $2; Bob finds it in the store and pays it from his tip jar. */
    static ImageObject publishStamp(String user) throws Exception {
        TinyDB tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        tinydb.putString("SignedInUser", user);
        new BasePaths().getNodePath("Users").child(user).setValue(new User(user));
        ImageObject io = madeStamp(tinydb);
        final ToolBox box = Robolectric.buildActivity(ToolBox.class).setup().get();
        waitFor(() -> box.objectsGridAdapter != null && box.imageObjHList.getAdapter() != null);
        // performItemLongClick is not public on the list's AdapterView, so it is reached through
        // reflection and made accessible.
        java.lang.reflect.Method longClick = com.sephiroth.hlistview.widget.AdapterView.class
                .getDeclaredMethod("performItemLongClick", android.view.View.class, int.class, long.class);
        longClick.setAccessible(true);
        // The row view is made fresh from the adapter for position 0, with id 0.
        longClick.invoke(box.imageObjHList, box.objectsGridAdapter.getView(0, null, box.imageObjHList), 0, 0L);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item id 2 has to be the Publish entry; it only exists for a signed-in user.
        assertEquals("Publish", popup.getMenu().findItem(2).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(2));
        android.app.Dialog publish = ShadowDialog.getLatestDialog();
        ((Button) publish.findViewById(R.id.price_two_dollar)).performClick();
        publish.findViewById(R.id.publish_now_btn).performClick();
        // The publish dialog closes once the upload has completed.
        waitFor(() -> !publish.isShowing());
        // The stamp is read back from TinyDB so the returned copy carries the published flag and
        // price the publish wrote.
        return tinydb.getObject(io.ID, ImageObject.class);
    }

    @Test
    public void store_publishedStampBoughtFromWalletByAnotherUser() throws Exception {
        ImageObject published = publishStamp("alice");
        assertTrue(published.published);
        assertEquals(2, published.price);

        // Bob, on his own phone, with $5 in his tip jar
        TinyDB tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        tinydb.putString("SignedInUser", "bob");
        tinydb.putListString("imageObjectsIds", new ArrayList<String>());
        // Deleting the local image makes the later existence check prove the purchase downloads
        // the file again.
        new File(published.imagePath).delete();
        User bob = new User("bob");
        new BasePaths().getNodePath("Users").child("bob").setValue(bob);
        // push() adds a tip worth 5 under a generated key in bob's tip jar, which makes up his
        // whole wallet.
        new BasePaths().getNodePath("Users").child("bob").child("tipJar").child("tips").push()
                .setValue(new User.Tip("alice", "bob", 5f, null));

        Intent store = new Intent().putExtra("ToolType", "imageObjects").putExtra("Action", "showStore");
        final ToolBox box = Robolectric.buildActivity(ToolBox.class, store).setup().get();
        waitFor(() -> box.showingCloudImageObjects && box.objectsGridAdapter.getCount() == 1);
        box.imageObjHList.performItemClick(null, 0, 0);
        android.app.Dialog buy = ShadowDialog.getLatestDialog();
        // The buy button is enabled only after the dialog has loaded what it needs.
        waitFor(() -> buy.findViewById(R.id.publish_now_btn).isEnabled());
        buy.findViewById(R.id.publish_now_btn).performClick();
        // A completed purchase shows up as the stamp's id in bob's local stamp list.
        waitFor(() -> tinydb.getListString("imageObjectsIds").contains(published.ID));

        float wallet = 0;
        for (User.Tip tip : readUser("bob").tipJar.tips.values())
            wallet += tip.amount;
        // The wallet is the sum of every tip left: 5 minus the price of 2 gives 3.
        assertEquals(3f, wallet, 0.001);
        waitFor(() -> new File(published.imagePath).exists());
        // Alice's tip jar holds exactly one entry, the payment for her stamp.
        assertTrue(readUser("alice").tipJar.tips.size() == 1);
    }

    @Test
    public void store_pricedStampWithoutFundsStaysUnbought() throws Exception {
        ImageObject published = publishStamp("alice");
        TinyDB tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        // Here bob has no tips, so his wallet is empty when he tries to pay 2.
        final ToolBox box = openStoreAsBob(tinydb);
        box.imageObjHList.performItemClick(null, 0, 0);
        android.app.Dialog buy = ShadowDialog.getLatestDialog();
        waitFor(() -> buy.findViewById(R.id.publish_now_btn).isEnabled());
        assertEquals("$2", ((android.widget.TextView) buy.findViewById(R.id.object_price_tv)).getText().toString());
        buy.findViewById(R.id.publish_now_btn).performClick();
        // Nothing positive appears on a refused purchase, so the test gives it a fixed 20 rounds
        // of about 10 ms each before checking that nothing changed.
        for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(10); }

        // The refusal leaves all three stores untouched: the local list, the seller's tip jar and
        // the buyer's own stamp ids.
        assertTrue(tinydb.getListString("imageObjectsIds").isEmpty());
        assertTrue(readUser("alice").tipJar.tips.isEmpty());
        assertTrue(readUser("bob").myImageObjectsIDs.isEmpty());
    }

    @Test
    public void store_bgMadeAndPublishedIsBoughtFromWalletByAnotherUser() throws Exception {
        TinyDB tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        tinydb.putString("SignedInUser", "alice");
        new BasePaths().getNodePath("Users").child("alice").setValue(new User("alice"));
        final ToolBox box = Robolectric.buildActivity(ToolBox.class).setup().get();
        // The backgrounds rail follows the same path as stamps, through BackgroundManager and
        // BackgroundCanvas.
        waitFor(() -> box.backgroundsAdapter != null && box.bgHlist.getAdapter() != null);
        box.findViewById(R.id.toolbox_addBackground).performClick();
        Intent toManager = shadowOf(box).peekNextStartedActivityForResult().intent;
        BackgroundManager manager = next(box, BackgroundManager.class);
        Intent toCanvas = shadowOf(manager).getNextStartedActivity();
        String id = tinydb.getString("newObjID");
        // The canvas is really drawn in, and it sets its own result intent with the saved
        // background path.
        BackgroundCanvas canvas = CanvasesTest.draw(Robolectric.buildActivity(BackgroundCanvas.class, toCanvas).setup().get(), R.id.horizontal_dimns);
        String path = shadowOf(canvas).getResultIntent().getStringExtra("editedBgPath");
        // The canvas's real result code and intent go back to the manager, in place of a hand-made
        // result.
        shadowOf(manager).receiveResult(toCanvas, shadowOf(canvas).getResultCode(), shadowOf(canvas).getResultIntent());
        // The manager's answer to the box carries no data; the box reloads its backgrounds list.
        shadowOf(box).receiveResult(toManager, Activity.RESULT_OK, null);
        waitFor(() -> box.backgroundsAdapter.getCount() == 1);

        java.lang.reflect.Method longClick = com.sephiroth.hlistview.widget.AdapterView.class
                .getDeclaredMethod("performItemLongClick", View.class, int.class, long.class);
        longClick.setAccessible(true);
        // The same reflective long click as for stamps, this time on the backgrounds list.
        longClick.invoke(box.bgHlist, box.backgroundsAdapter.getView(0, null, box.bgHlist), 0, 0L);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(2));
        android.app.Dialog publish = ShadowDialog.getLatestDialog();
        ((Button) publish.findViewById(R.id.price_two_dollar)).performClick();
        publish.findViewById(R.id.publish_now_btn).performClick();
        waitFor(() -> !publish.isShowing());

        // Bob, with $5 in his tip jar, opens the background store and buys it
        tinydb.putString("SignedInUser", "bob");
        // Switching the signed-in user and clearing "BgObjectsIds" turns the same device data into
        // bob's.
        tinydb.putListString("BgObjectsIds", new ArrayList<String>());
        // Removing the drawn file lets the check below prove the purchase downloads it.
        new File(path).delete();
        new BasePaths().getNodePath("Users").child("bob").setValue(new User("bob"));
        new BasePaths().getNodePath("Users").child("bob").child("tipJar").child("tips").push()
                .setValue(new User.Tip("alice", "bob", 5f, null));
        Intent store = new Intent().putExtra("ToolType", "backgroundObjects").putExtra("Action", "showStore");
        final ToolBox shop = Robolectric.buildActivity(ToolBox.class, store).setup().get();
        waitFor(() -> shop.showingCloudBgObjects && shop.backgroundsAdapter.getCount() == 1);
        shop.bgHlist.performItemClick(null, 0, 0);
        android.app.Dialog buy = ShadowDialog.getLatestDialog();
        waitFor(() -> buy.findViewById(R.id.publish_now_btn).isEnabled());
        assertEquals("$2", ((android.widget.TextView) buy.findViewById(R.id.object_price_tv)).getText().toString());
        // the preview job has placed the picture's frame (it sizes the holder with FrameLayout params)
        waitFor(() -> buy.findViewById(R.id.insert_preview_holder).getLayoutParams() instanceof android.widget.FrameLayout.LayoutParams);
        buy.findViewById(R.id.publish_now_btn).performClick();
        // The bought background is listed locally under the id the manager reserved when alice
        // made it.
        waitFor(() -> tinydb.getListString("BgObjectsIds").contains(id));
        waitFor(() -> new File(path).exists());
        // Alice's single tip is her payment for the background.
        assertEquals(1, readUser("alice").tipJar.tips.size());
    }

    @Test
    public void managers_soundClipPickedAndVoiceFilterMadeShowInRails() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "quack.wav");
        // A three-byte file is enough to check that the clip manager copies the picked file whole.
        new FileOutputStream(picked).write(new byte[]{1, 2, 3});
        final ToolBox box = Robolectric.buildActivity(ToolBox.class).setup().get();
        waitFor(() -> box.soundClipsAdapter != null && box.voiceFiltersAdapter != null);

        box.findViewById(R.id.toolbox_addSoundClip).performClick();
        Intent toClips = shadowOf(box).peekNextStartedActivityForResult().intent;
        SoundClipManager clips = next(box, SoundClipManager.class);
        Intent pick = shadowOf(clips).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked file goes back to the manager as the data URI of the ACTION_GET_CONTENT
        // result.
        shadowOf(clips).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Activity.RESULT_OK, shadowOf(clips).getResultCode());
        shadowOf(box).receiveResult(toClips, Activity.RESULT_OK, null);
        waitFor(() -> box.soundClipsAdapter.getCount() == 1);
        // The clip takes its name from the picked file, without the ".wav" extension.
        assertEquals("quack", box.getSoundClip(0).name);
        // The clip's stored sound is three bytes long, like the picked file, so the file was
        // copied whole.
        assertTrue(new File(box.getSoundPath(0)).length() == 3);

        box.findViewById(R.id.toolbox_addVoiceFilter).performClick();
        Intent toFilters = shadowOf(box).peekNextStartedActivityForResult().intent;
        VoiceFilterManager filters = next(box, VoiceFilterManager.class);
        Intent toEditor = shadowOf(filters).getNextStartedActivity();
        assertEquals("new", toEditor.getStringExtra("mode"));
        TinyDB tinydb = new TinyDB(filters);
        DuckyDspObj made = new DuckyDspObj();   // what the editor leaves on Done
        made.name = "Robot";
        made.iconPath = tinydb.putImage("icons", "robot.png", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The filter manager reads the finished filter from "editingFilterObj" when the editor
        // returns, so it has to be stored before the result.
        tinydb.putObject("editingFilterObj", made);
        shadowOf(filters).receiveResult(toEditor, Activity.RESULT_OK, null);
        // Results go back inner first: the editor's result to the filter manager, and then the
        // manager's result to the box.
        shadowOf(box).receiveResult(toFilters, Activity.RESULT_OK, null);
        waitFor(() -> box.voiceFiltersAdapter.getCount() == 1);
        assertEquals("Robot", box.getDspObj(0).name);
    }

    @Test
    public void syncHelper_downloadsTheCreatorsClipsWithoutAScreen() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The clip file sits in the folder layout the sync later writes to, so the download can be
        // checked at the same path.
        File sound = new File(Tools.getExternalFolder(app), ".SoundWand/SoundClips/soundClip-cl1p0001/Honk.wav");
        sound.getParentFile().mkdirs();
        new FileOutputStream(sound).write(new byte[]{4, 5});
        SoundClip clip = new SoundClip();
        clip.ID = "cl1p0001";
        clip.name = "Honk";
        clip.origin = SoundClip.STOCK;
        clip.creatorName = "creator";
        clip.soundPath = sound.getPath();
        clip.iconPath = new TinyDB(app).putImage(".SoundWand/SoundClips/soundClip-cl1p0001", "Icon.png",
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        clip.externalStorageDirectory = Tools.getExternalFolder(app).getPath();
        // Both files go up to Storage under the creator, and the names Storage gives them become
        // the clip's file ids.
        final UploadTask soundUp = new FileDriverC("creator").uploadFile(clip.soundPath, null);
        final UploadTask iconUp = new FileDriverC("creator").uploadFile(clip.iconPath, null);
        waitFor(() -> soundUp.isComplete() && iconUp.isComplete());
        clip.soundFileID = soundUp.getResult().getStorage().getName();
        clip.imageFileID = iconUp.getResult().getStorage().getName();
        // The clip is written under Tools/SoundClips/Objects and listed among the creator's own
        // clips, which is what the sync reads.
        new BasePaths().getNodePath("Tools", "SoundClips", "Objects").child(clip.ID).setValue(clip);
        User creator = new User("creator");
        creator.mySoundClipsIDs.put(clip.ID, clip.ID);
        new BasePaths().getNodePath("Users").child("creator").setValue(creator);
        // With the local file gone, only a download can bring it back.
        sound.delete();

        // The ToolBox is built with a plain constructor rather than as an activity, so the sync
        // runs with no screen at all.
        new ToolBox(true, app, true);
        final TinyDB tinydb = new TinyDB(app);
        waitFor(() -> tinydb.getListString("clipIDs").contains("cl1p0001"));
        // The download must bring back the full two bytes that were uploaded.
        waitFor(() -> sound.length() == 2);
    }

    // the user scrolls the voice filters to their end, where each batch loads the next, until nothing more comes;
    // the list tells its scroll listener that all it holds is in view
    static void scrollToTheEnd(ToolBox box) throws InterruptedException {
        int shown = -1;
        // Stops after 100 rounds in a row with no change in the count, or after 1000 rounds in
        // all, about 10 seconds.
        for (int still = 0, tries = 0; still < 100 && tries < 1000; still++, tries++) {
            // shown starts at -1, so the first round always records the count and resets still.
            if (box.voiceFiltersAdapter.getCount() != shown) {
                shown = box.voiceFiltersAdapter.getCount();
                still = 0;
            }
            // First visible 0 with visible and total both equal to the count reports that the end
            // of the list is in view, which asks for the next batch.
            shadowOf(box.filtersHlist).getOnScrollListener().onScroll(box.filtersHlist, 0, shown, shown);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** The voice filters of the store, one of them listed but gone, shown as all, then as trending. */
    @Test
    public void store_voiceFiltersReloadedShowEachFilterOnce() throws Exception {
        TinyDB tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        tinydb.putString("SignedInUser", "bob");
        new BasePaths().getNodePath("Users").child("bob").setValue(new User("bob"));
        // Six ids are indexed under "All", but no object is written for vf2, so the store can show
        // at most five filters.
        for (int i = 1; i <= 6; i++) {
            new BasePaths().getNodePath(new BasePaths().VoiceFilters, "All").child("k" + i).setValue("vf" + i);
            DuckyDspObj filter = new DuckyDspObj();
            filter.ID = "vf" + i;
            filter.name = "Filter " + i;
            filter.postTime = java.util.Calendar.getInstance();
            if (i != 2) new BasePaths().getNodePath(new BasePaths().VoiceFilters, "Objects").child(filter.ID).setValue(filter);
        }
        Intent store = new Intent().putExtra("ToolType", "voiceFilters").putExtra("Action", "showStore");
        final ToolBox box = Robolectric.buildActivity(ToolBox.class, store).setup().get();
        waitFor(() -> box.voiceFiltersAdapter != null && box.voiceFiltersAdapter.getCount() > 0);
        scrollToTheEnd(box);
        // The listed-but-missing filter is skipped, and paging more never repeats an entry.
        assertEquals(5, box.voiceFiltersAdapter.getCount());
        // This button switches the store list; after the reload the same five filters must appear
        // once each.
        box.findViewById(R.id.toolbox_expandVoiceFilter).performClick();
        scrollToTheEnd(box);
        assertEquals(5, box.voiceFiltersAdapter.getCount());
    }

    @Test
    public void actions_publishToonToolsThenShowToonTools() throws Exception {
        TinyDB tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        tinydb.putString("SignedInUser", "alice");
        new BasePaths().getNodePath("Users").child("alice").setValue(new User("alice"));
        ImageObject io = madeStamp(tinydb);
        Toon toon = new Toon("7", "Duck");
        // Linking the stamp to toon 7 by id is what makes it one of the toon's tools to publish.
        toon.imageObjects.put(io.ID, java.util.Calendar.getInstance());
        tinydb.putObject("Toon7", toon);

        // ToonManager's publish: one dialog per unpublished tool of the toon, then the screen closes
        Intent publish = new Intent().putExtra("Action", "publishToonTools").putExtra("toonID", "7");
        final ToolBox box = Robolectric.buildActivity(ToolBox.class, publish).setup().get();
        // The publish dialog for the toon's only unpublished tool opens without any click.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.price_one_dollar).performClick();
        dialog.findViewById(R.id.publish_now_btn).performClick();
        // The screen finishes itself once the last dialog is done.
        waitFor(box::isFinishing);
        assertTrue(tinydb.getObject(io.ID, ImageObject.class).published);

        // ToonViewer's "Tools used" of the published toon
        Question q = new Question();
        q.ID = "q1";
        // The question lists the stamp's id, and that list is what showToonTools loads.
        q.imageObjects.put(io.ID, java.util.Calendar.getInstance());
        new BasePaths().getNodePath("Questions", "QuestionObjects").child("q1").setValue(q);
        Intent used = new Intent().putExtra("Action", "showToonTools").putExtra("toonDocID", "q1");
        final ToolBox viewer = Robolectric.buildActivity(ToolBox.class, used).setup().get();
        waitFor(() -> viewer.showingCloudImageObjects && viewer.objectsGridAdapter.getCount() == 1);
        // Viewing another toon's tools hides the add button.
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.toolbox_addImageObject).getVisibility());
    }

    @Test
    public void store_searchFindsTheCreatorsStampWhichDownloadsFree() throws Exception {
        ImageObject stock = publishStamp("creator");
        // Publishing as "creator" stores the stamp with STOCK origin.
        assertEquals(ImageObject.STOCK, stock.origin);
        TinyDB tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        final ToolBox box = openStoreAsBob(tinydb);
        // In the store, the add button brings up the search box.
        box.findViewById(R.id.toolbox_addImageObject).performClick();
        android.widget.EditText search = box.findViewById(R.id.search_tb_imageobjects);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setText("stamp");
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // The loader must be in STORE_SEARCH mode and have found exactly the one stamp.
        waitFor(() -> box.cloudImageObjectsLoader.category == com.alroza.flipplanet.util.LoaderImageObjects.STORE_SEARCH && box.objectsGridAdapter.getCount() == 1);
        box.imageObjHList.performItemClick(null, 0, 0);
        android.app.Dialog buy = ShadowDialog.getLatestDialog();
        waitFor(() -> buy.findViewById(R.id.publish_now_btn).isEnabled());
        // A check mark in place of a price marks the stamp as free.
        assertEquals("\u2713", ((android.widget.TextView) buy.findViewById(R.id.object_price_tv)).getText().toString());
        buy.findViewById(R.id.publish_now_btn).performClick();
        waitFor(() -> tinydb.getListString("imageObjectsIds").contains(stock.ID));
        // A free download pays nothing into the creator's tip jar.
        assertTrue(readUser("creator").tipJar.tips.isEmpty());
    }

    @Test
    public void localTools_clickPreviewsLongClickEditReopensTheStamp() throws Exception {
        ImageObject io = madeStamp(new TinyDB(RuntimeEnvironment.getApplication()));
        final ToolBox box = Robolectric.buildActivity(ToolBox.class).setup().get();
        waitFor(() -> box.objectsGridAdapter != null && box.objectsGridAdapter.getCount() == 1);
        // A plain click on a local stamp opens a preview dialog.
        box.imageObjHList.performItemClick(null, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.image_preview) != null);

        java.lang.reflect.Method longClick = com.sephiroth.hlistview.widget.AdapterView.class
                .getDeclaredMethod("performItemLongClick", View.class, int.class, long.class);
        longClick.setAccessible(true);
        longClick.invoke(box.imageObjHList, box.objectsGridAdapter.getView(0, null, box.imageObjHList), 0, 0L);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(null, popup.getMenu().findItem(2));   // Publish needs a signed-in user
        // Item 1 is the Edit entry, which starts the manager for a result.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1));
        Intent toManager = shadowOf(box).peekNextStartedActivityForResult().intent;
        assertEquals("Edit", toManager.getStringExtra("Action"));
        Image_Object_Manager manager = next(box, Image_Object_Manager.class);
        Intent toCanvas = shadowOf(manager).getNextStartedActivity();
        assertEquals(Image_Object_Canvas.class.getName(), toCanvas.getComponent().getClassName());
        TinyDB tinydb = new TinyDB(manager);
        // Editing reuses the existing stamp, so it is not marked as new, and the manager points at
        // the stamp's current image file.
        assertTrue(!tinydb.getBoolean("isNewObject"));
        assertEquals(io.imagePath, tinydb.getString("editingObjectsPath"));
        // the redrawn stamp comes back under its own id, still once in the rail's list
        shadowOf(manager).receiveResult(toCanvas, Activity.RESULT_OK, new Intent().putExtra("editedObjPath", io.imagePath));
        // The list length stays 1, so saving an edit adds no second entry for the same id.
        assertEquals(1, tinydb.getListString("imageObjectsIds").size());
    }
}
