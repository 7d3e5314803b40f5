/*
 * End-to-end checks of the Profile activity on shared back-end data. Data is written through
 * BasePaths nodes, screens are opened the way the feed opens them, and settle runs pending
 * asynchronous work before each assertion. One test checks what a user's own profile shows and
 * that opening a conversation marks its message seen. Another checks that each followed person
 * appears once, and the last follows messages between two users on one device, through
 * notifications and back into the sender's open chat.
 */
package com.alroza.learnstation;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.MessageObj;
import com.alroza.learnstation.util.User;
import com.alroza.soundwand.R;
import com.alroza.soundwand.MyService;
import com.alroza.soundwand.StartTest;
import com.alroza.soundwand.ToonManager;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.sephiroth.hlistview.widget.HListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static com.alroza.soundwand.StartTest.publish;
import static com.alroza.soundwand.StartTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile opened from the feed: the user's toons, people, tips, conversations and a chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp") // a phone's height: the content starts below the action bar
public class ProfileTest {

    @Test
    public void profileShowsToonsPeopleAndMessages() throws Exception {
        BasePaths paths = new BasePaths();
        User ann = new User("ann");
        ann.askedQuestionsIDs.add("ann-question-0");
        ann.peopleIFollow.put("bob", Calendar.getInstance());
        ann.subScribedChatsIDs.put("c1", "c1");
        ann.tipJar.tips.put("t1", new User.Tip("bob", "ann", 2, null));
        // The whole User is written at once; its single tip of 2 is expected on screen as Tips:
        // $2.0.
        paths.getNodePath(paths.Users, "ann").setValue(ann);
        paths.getNodePath(paths.Users, "bob").setValue(new User("bob"));
        publish("ann", 0, "Dancing cat", "America");
        // The message goes under chat c1, the id the user subscribes to above, so it belongs to a
        // listed conversation.
        paths.getNodePath(paths.Chats, "c1", "messages").child("m1").setValue(new MessageObj("hi ann", "c1", "bob", "", "ann"));
        TinyDB tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        Profile profile = openOwnProfile("ann");
        String screen = screen(profile);
        // Each expected text must appear as a whole line of the dump, in the two-space-indented
        // form these assertions use, not just as a substring.
        for (String s : new String[]{"ann", "Tips: $2.0", "Dancing cat", "bob", "hi ann"})
            assertTrue(s + " in\n" + screen, screen.contains("  " + s + "\n"));

        ListView conversations = profile.findViewById(R.id.profile_messages_listview);
        // Clicking the first conversation must store its chat id as activeChatID and record the
        // reader in the message's seenLog.
        conversations.performItemClick(conversations.getChildAt(0), 0, 0);
        settle();
        assertEquals("c1", tinydb.getString("activeChatID"));
        final MessageObj[] read = new MessageObj[1];
        // A one-shot listener reads the message back; the one-element array lets the anonymous
        // class hand out the value, and settle lets the read finish before the check.
        paths.getNodePath(paths.Chats, "c1", "messages", "m1").addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { read[0] = snapshot.getValue(MessageObj.class); }
            public void onCancelled(FirebaseError error) {}
        });
        settle();
        assertEquals("seen", read[0].seenLog.get("ann"));
    }

    // the feed's profile button, signed in as user
    static Profile openOwnProfile(String user) throws InterruptedException {
        // The first-launch flag and the signed-in name are stored before the feed is built, and
        // the Profile is built from the intent the profile button starts, so it gets the same
        // extras as in the app.
        TinyDB tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        tinydb.putBoolean("initialLaunchHasRan", true);
        tinydb.putString("SignedInUser", user);
        MainActivity feed = Robolectric.buildActivity(MainActivity.class).setup().get();
        feed.findViewById(R.id.show_sessions_btn).performClick();
        Profile profile = Robolectric.buildActivity(Profile.class, shadowOf(feed).getNextStartedActivity()).setup().get();
        settle();
        settle();
        return profile;
    }

    @Test
    public void eachFollowedPersonShowsOnce() throws Exception {
        BasePaths paths = new BasePaths();
        User ann = new User("ann");
        // The names are already sorted, so comparing them with the sorted list of shown names
        // checks that each appears exactly once, with none missing or repeated.
        List<String> names = Arrays.asList("bob", "cid", "dan", "eve", "fay", "gus");
        for (String name : names) {
            ann.peopleIFollow.put(name, Calendar.getInstance());
            paths.getNodePath(paths.Users, name).setValue(new User(name));
        }
        paths.getNodePath(paths.Users, "ann").setValue(ann);

        HListView following = openOwnProfile("ann").findViewById(R.id.profile_following_listview);
        following.scrollTo(10000, 0);
        settle();
        List<String> shown = new ArrayList<>();
        // Every adapter position is read by building a fresh row, so items that are off screen
        // count too.
        for (int i = 0; i < following.getAdapter().getCount(); i++)
            shown.add(((TextView) following.getAdapter().getView(i, null, following).findViewById(R.id.user_name_textview)).getText().toString());
        Collections.sort(shown);
        assertEquals(names, shown);
    }

    @Test
    public void messagesReachTheCreatorAndHisReplyComesBack() throws Exception {
        BasePaths paths = new BasePaths();
        User amy = new User("amy");
        amy.peopleIFollow.put("creator", Calendar.getInstance());
        paths.getNodePath(paths.Users, "amy").setValue(amy);
        paths.getNodePath(paths.Users, "creator").setValue(new User("creator"));
        TinyDB tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        tinydb.putString("SignedInUser", "creator");
        // The signed-in name changes right after this start, so the service runs for the first
        // user while every screen built afterwards acts as amy.
        Robolectric.buildService(MyService.class).create().startCommand(0, 1); // the creator's notifier
        tinydb.putString("SignedInUser", "amy");

        // amy writes from ToonManager's help dialog, then from the creator's profile reached from hers
        ToonManager tm = Robolectric.buildActivity(ToonManager.class).setup().get();
        tm.findViewById(R.id.help_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ask_question_button).performClick();
        // The help dialog's ask button starts a Profile, which is built from that intent and used
        // as the chat.
        ActivityController<Profile> chat = Robolectric.buildActivity(Profile.class, shadowOf(tm).getNextStartedActivity()).setup();
        settle();
        // A blank message is sent first; the count of 1 checked after resume requires it to add
        // nothing.
        send(chat.get(), "  ");
        send(chat.get(), "hello creator");
        chat.pause(); // the creator's notifier (on this same device) skips the conversation open on screen
        settle();
        // notified() returns only the last notification, so this shows the real message reached
        // the notifier as author and text.
        assertEquals("amy: hello creator", notified());
        chat.resume();
        settle();
        // Exactly one message after resume, so neither the blank send nor the resume added an
        // entry.
        assertEquals(1, chat.get().messagingPrivateAdapter.getCount());
        String screen = screen(chat.get());
        assertTrue(screen, screen.contains("  amy\n  hello creator\n"));
        Profile mine = openOwnProfile("amy");
        HListView following = mine.findViewById(R.id.profile_following_listview);
        // The only person amy follows is the creator, so child 0 is the creator's row and the
        // click opens a chat with him.
        following.performItemClick(following.getChildAt(0), 0, 0);
        chat = Robolectric.buildActivity(Profile.class, shadowOf(mine).getNextStartedActivity()).setup();
        settle();
        send(chat.get(), "me again");
        chat.pause();
        settle();
        assertEquals("amy: me again", notified());

        // back in her chat, amy keeps it open while the creator opens the one conversation on his profile and
        // replies: the reply shows in her chat once, and is marked seen
        chat.resume();
        // The creator's profile is opened while amy's chat stays resumed; both run in this process
        // on the same shared data.
        Profile creator = openOwnProfile("creator");
        openConversation(creator);
        // Both of amy's messages, sent by two routes, must land in the one conversation.
        assertEquals(2, creator.messagingPrivateAdapter.getCount());
        send(creator, "hi amy");
        settle();
        // Three on each side: the reply shows once for its sender and once in amy's open chat,
        // with no second copy from the live update.
        assertEquals(3, creator.messagingPrivateAdapter.getCount()); // his own reply shown once
        assertEquals(3, chat.get().messagingPrivateAdapter.getCount());
        // mMessages holds pairs whose first element is the message; index 2 is the third one, the
        // reply.
        MessageObj reply = chat.get().messagingPrivateAdapter.mMessages.get(2).first;
        assertEquals("creator: hi amy", reply.getAuthor() + ": " + reply.getMessage());
        final MessageObj[] stored = new MessageObj[1];
        // The stored copy is read by the reply's conversation id and ID, to check that amy's open
        // chat marked it seen.
        paths.getNodePath(paths.Chats, reply.getConversationID(), "messages", reply.ID).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { stored[0] = snapshot.getValue(MessageObj.class); }
            public void onCancelled(FirebaseError error) {}
        });
        settle();
        assertEquals("seen", stored[0].seenLog.get("amy"));
    }

    /**
     * Sets the text box and presses send; whether blank text is dropped is decided by the Profile.
     */
    static void send(Profile profile, String text) {
        ((EditText) profile.findViewById(R.id.profile_message_et)).setText(text);
        profile.findViewById(R.id.profile_send_btn).performClick();
    }

    /**
     * Asserts exactly one conversation before clicking it, so a second conversation for the same
     * pair fails here.
     */
    static void openConversation(Profile profile) throws InterruptedException {
        ListView conversations = profile.findViewById(R.id.profile_messages_listview);
        assertEquals(1, conversations.getAdapter().getCount());
        conversations.performItemClick(conversations.getChildAt(0), 0, 0);
        settle();
    }

    // the text of the notification the notifier posted last
    static String notified() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Reads EXTRA_TEXT of the last posted notification: null when none was posted, and the
        // string null if it has no text.
        return all.isEmpty() ? null : String.valueOf(all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static String screen(Profile profile) {
        StringBuilder s = new StringBuilder();
        // Dumps the window's whole view tree, from the decor view down.
        StartTest.print(profile.getWindow().getDecorView(), s);
        return s.toString();
    }
}
