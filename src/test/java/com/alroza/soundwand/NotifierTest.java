/*
 * Drives MyService, the boot and restart receivers and NewMessageNotification under Robolectric,
 * against a Firebase database reached through BasePaths. Before each test the signed-in user "me"
 * is stored in TinyDB and written to the Users node with one asked question, two subscribed chats
 * and one followed user. Tests write notification, mod, chat, tip or question nodes, start the
 * service and idle the main looper so database callbacks run. A posted notification is then found
 * by its text, and the Intent saved in its PendingIntent is checked. While registered on
 * BusProvider, the test object collects every event posted there into bus.
 */
package com.alroza.soundwand;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alroza.flipplanet.ToonViewer;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.MainActivity;
import com.alroza.learnstation.NewMessageNotification;
import com.alroza.learnstation.Profile;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.BusProvider;
import com.alroza.learnstation.util.MessageObj;
import com.alroza.learnstation.util.NotifyObject;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.User;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.common.eventbus.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background notifier: MyService, its restart and boot receivers, NewMessageNotification. */
@RunWith(RobolectricTestRunner.class)
public class NotifierTest {

    Application app;
    BasePaths paths = new BasePaths();
    /**
     * The stored user; a test that changes it writes it to the Users node again before the service
     * or the boot receiver runs.
     */
    User me;
    /**
     * Filled by onEvent and counted at the end of the first test.
     */
    final List<Object> bus = new ArrayList<>();

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        Firebase.setAndroidContext(app); // as App.onCreate does
        new TinyDB(app).putString("SignedInUser", "me");
        me = new User("me");
        // The boot test later sets OFFLINE instead, to check that no service start follows.
        me.onlineStatus = User.AVAILABLE;
        // me-toon1 is the question that the pending responses and the mod below refer to.
        me.askedQuestionsIDs.add("me-toon1");
        me.subScribedChatsIDs.put("chat1", "chat1");
        // A plain chat and one used below for a mod comment; a message written to either must
        // raise a notification.
        me.subScribedChatsIDs.put("Mod-chat2", "Mod-chat2");
        // Toons by this followed creator are the candidates in
        // newToonsAreNotifiedByChanceAndRemembered.
        me.peopleIFollow.put("bob", Calendar.getInstance());
        paths.getNodePath(paths.Users).child("me").setValue(me);
    }

    /**
     * Guava EventBus calls this for any event posted to BusProvider while this instance is
     * registered, since the parameter type is Object.
     */
    @Subscribe
    public void onEvent(Object event) {
        bus.add(event);
    }

    /**
     * startCommand(0, 1) passes no flags and start id 1. The idle then lets the listeners attach
     * and deliver data already in the database.
     */
    ServiceController<MyService> startService() {
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        idle();
        return service;
    }

    /**
     * Runs every task queued on the main looper. The tests rely on database callbacks arriving
     * there, so each write or start is followed by a call to this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pushes a NotifyObject under Users/me/notifications with a generated key. The question title,
     * "T " plus the toon id, shows up in grouped texts such as "'T bob-toon2'".
     */
    void notification(String type, String toonID, String text) {
        NotifyObject n = new NotifyObject();
        n.type = type;
        n.questionID = toonID;
        n.affiliatedQuestion = new Question();
        n.affiliatedQuestion.title = "T " + toonID;
        n.notifyText = text;
        paths.getNodePath(paths.Users, "me", "notifications").push().setValue(n);
    }

    // the screen a posted notification with this text opens
    Intent opens(String text) {
        // Scans every notification posted so far and compares its EXTRA_TEXT. String.valueOf turns
        // a missing text into "null" instead of failing. Null is returned when nothing matches,
        // and the assertNull checks rely on that.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                return shadowOf(n.contentIntent).getSavedIntent();
        return null;
    }

    @Test
    public void notifiesOfModsPendingNotificationsChatsAndTips() {
        // These four are pending before the service starts, and each pair is expected to collapse
        // into one counted notification. The results are "2 new responses on your toon" and "2 new
        // replies on your 'T bob-toon2' response", so the single texts written here are never
        // looked up.
        notification(NotifyObject.ACTIVITY_ON_QUESTION, "me-toon1", "New comment on your 'T' Toon");
        notification(NotifyObject.ACTIVITY_ON_QUESTION, "me-toon1", "New answer on your 'T' Toon");
        notification(NotifyObject.TRIGGER_NEW_REPLY, "bob-toon2", "New follow up reply on your 'T' response");
        notification(NotifyObject.TRIGGER_NEW_REPLY, "bob-toon2", "New follow up reply on your 'T' response");
        // Registering before the start collects the events the service posts while it handles the
        // writes below.
        BusProvider.getInstance().register(this);
        startService();

        Question.Mod mod = new Question.Mod();
        mod.modderName = "bob";
        mod.moddedToonID = "me-toon1";
        mod.thisModificationToonID = "bob-toon3";
        mod.modShortDescription = "a better ending";
        // The mod is added under the question's mods after the service has started, so it arrives
        // as a new child.
        paths.getNodePath(paths.Questions, "QuestionObjects").child("me-toon1").child("mods").push().setValue(mod);
        MessageObj message = new MessageObj("hi there", "chat1", "bob", "", "me");
        paths.getNodePath(paths.Chats, "chat1", "messages").push().setValue(message);
        MessageObj comment = new MessageObj("nice mod", "Mod-chat2", "bob", "", "me");
        comment.isOfMod = true;
        comment.toonDocID = "bob-toon3";
        paths.getNodePath(paths.Chats, "Mod-chat2", "messages").push().setValue(comment);
        User.Tip tip = new User.Tip("bob", "me", 5, null);
        tip.orderId = "GPA.3301-1";
        // Written under the fixed key tip1 so it can be read back after the service has handled
        // it.
        paths.getNodePath(paths.Users, "me", "tipJar", "tips").child("tip1").setValue(tip);
        idle();
        // Unregistering keeps later events out of the count checked below.
        BusProvider.getInstance().unregister(this);

        // The mod notification opens the mod's own toon, thisModificationToonID, not the question
        // it modifies.
        Intent modIntent = opens("New Mod on your toon!: a better ending");
        assertEquals(ToonViewer.class.getName(), modIntent.getComponent().getClassName());
        assertEquals("bob-toon3", modIntent.getStringExtra("questionID"));
        assertEquals("me-toon1", opens("2 new responses on your toon").getStringExtra("questionID"));
        assertEquals("bob-toon2", opens("2 new replies on your 'T bob-toon2' response").getStringExtra("questionID"));
        Intent chatIntent = opens("bob: hi there");
        assertEquals(Profile.class.getName(), chatIntent.getComponent().getClassName());
        // The chat notification carries the whole message as a Gson string.
        assertTrue(chatIntent.getStringExtra("messageGsonString").contains("hi there"));
        Intent commentIntent = opens("Mod comment: nice mod");
        assertEquals(ToonViewer.class.getName(), commentIntent.getComponent().getClassName());
        assertTrue(commentIntent.getBooleanExtra("showComments", false));
        Intent tipIntent = opens("Someone tipped you $$");
        assertEquals(Profile.class.getName(), tipIntent.getComponent().getClassName());
        assertEquals("me", tipIntent.getStringExtra("userName"));
        // Handling the tip must also set its seen flag in the database.
        assertTrue(read(paths.getNodePath(paths.Users, "me", "tipJar", "tips", "tip1")).getValue(User.Tip.class).seen);
        // Four events reached the bus during the writes above.
        assertEquals(4, bus.size());

        // after 5 s a newly added notification shows on its own
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Once the looper clock has moved on five seconds, a single new notification is shown with
        // its own text instead of being grouped.
        notification(NotifyObject.ACTIVITY_ON_QUESTION, "me-toon5", "New answer on your 'T5' Toon");
        idle();
        assertEquals("me-toon5", opens("New answer on your 'T5' Toon").getStringExtra("questionID"));
    }

    /**
     * Reads one value of the node. The anonymous listener stores it in a one-element array, and
     * the idle delivers it; null comes back if no callback ran.
     */
    DataSnapshot read(Firebase ref) {
        final DataSnapshot[] got = new DataSnapshot[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { got[0] = s; }
            public void onCancelled(FirebaseError e) { }
        });
        idle();
        return got[0];
    }

    @Test
    public void pendingGroupsShowPastOneAlreadyShowingAndSkipMutedToons() {
        // The muted toon is saved in the user record before the service starts, so its pending
        // invite must produce nothing.
        me.mutedQuestions.put("me-muted", true);
        paths.getNodePath(paths.Users).child("me").setValue(me);
        notification(NotifyObject.MISSED_INVITE, "me-z", "missed invite z");
        notification(NotifyObject.MISSED_INVITE, "me-a", "missed invite a");
        notification(NotifyObject.MISSED_INVITE, "me-muted", "missed invite muted");
        // the group of me-z (the first one in the grouping map) is showing already
        int showing = Math.abs("me-z".hashCode() + 1960030859);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(showing,
                new Notification.Builder(app, "x").setContentText("missed invite z").build());
        // Grouping must go on past the group of me-z, which is already showing, and post the one
        // for me-a.
        startService();
        assertNotNull(opens("missed invite a"));
        assertNull(opens("missed invite muted"));
    }

    @Test
    public void newToonsAreNotifiedByChanceAndRemembered() {
        // The service starts first, so the thirty questions below arrive as new children.
        startService();
        // a toon of someone I follow shows at a 50 % chance: thirty of them
        for (int i = 0; i < 30; i++) {
            // Each question is stored under QuestionObjects, and its id is listed under All.
            Question q = new Question();
            q.ID = "bob-new" + i;
            q.creatorName = "bob";
            q.subject = "All";
            paths.getNodePath(paths.Questions, "QuestionObjects", q.ID).setValue(q);
            paths.getNodePath(paths.Questions, "All", q.ID).setValue(q.ID);
        }
        idle();
        // At a 50 % chance per toon, all thirty being skipped has a chance of 0.5^30, about one in
        // a billion, so at least one notification is expected.
        Intent toon = opens("New toon! Can you change the ending?");
        assertEquals(ToonViewer.class.getName(), toon.getComponent().getClassName());
        assertTrue(toon.getStringExtra("questionID").startsWith("bob-new"));
        // The last toon is remembered whether or not its notification was drawn, which shows that
        // every new toon is recorded.
        assertTrue(new TinyDB(app).getListString("questionsAlreadyNotifiedToUser").contains("bob-new29"));
    }

    @Test
    public void startingAgainAddsNoSecondSetOfListeners() {
        ServiceController<MyService> service = startService();
        int listeners = service.get().fbaseChildEventList.size();
        // A second start command on the same instance, with start id 2, must add no listeners.
        service.startCommand(0, 2);
        idle();
        assertEquals(listeners, service.get().fbaseChildEventList.size());
    }

    @Test
    public void withoutSignedInUserItStopsItself() {
        new TinyDB(app).putString("SignedInUser", "");
        // create alone is enough: with "SignedInUser" empty, the service stops itself before any
        // start command.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void destroyedServiceIsRestartedByTheRestartReceiver() {
        ServiceController<MyService> service = startService();
        // Destroying the service must make the restart receiver start it again. Robolectric only
        // records that start and creates no new instance.
        service.destroy();
        idle();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), restart.getComponent().getClassName());
        // its listeners are gone
        User.Tip tip = new User.Tip("bob", "me", 5, null);
        tip.orderId = "GPA.3301-2";
        // A tip pushed after the destroy must raise no notification, since the destroyed service's
        // listeners no longer fire.
        paths.getNodePath(paths.Users, "me", "tipJar", "tips").push().setValue(tip);
        idle();
        assertNull(opens("Someone tipped you $$"));
    }

    @Test
    public void bootStartsTheServiceWhenTheUserIsAvailable() {
        // Robolectric delivers the broadcast to the receivers in the manifest; with the user
        // AVAILABLE, the service is started.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        me.onlineStatus = User.OFFLINE;
        paths.getNodePath(paths.Users).child("me").setValue(me);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The first recorded start was taken off the queue above, so null means the OFFLINE user
        // caused none.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void newMessageNotificationShowsWhatItIsAskedFor() {
        NewMessageNotification.notify(app, "bob: hi", 3);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted with tag "NewMessage" and id 0, and its ticker text and
        // number echo the arguments.
        Notification n = shadowOf(nm).getNotification("NewMessage", 0);
        assertEquals("bob: hi", n.tickerText.toString());
        assertEquals(3, n.number);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        NewMessageNotification.cancel(app);
        assertFalse(shadowOf(nm).getAllNotifications().contains(n));
    }
}
