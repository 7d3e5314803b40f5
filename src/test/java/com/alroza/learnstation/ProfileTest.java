package com.alroza.learnstation;

import android.content.Intent;
import android.widget.ListView;

import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.MessageObj;
import com.alroza.learnstation.util.User;
import com.alroza.soundwand.R;
import com.alroza.soundwand.StartTest;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static com.alroza.soundwand.StartTest.publish;
import static com.alroza.soundwand.StartTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile opened from the feed: the user's toons, people, tips, conversations and a chat. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void profileShowsToonsPeopleAndMessages() throws Exception {
        BasePaths paths = new BasePaths();
        User ann = new User("ann");
        ann.askedQuestionsIDs.add("ann-question-0");
        ann.peopleIFollow.put("bob", Calendar.getInstance());
        ann.subScribedChatsIDs.put("c1", "c1");
        ann.tipJar.tips.put("t1", new User.Tip("bob", "ann", 2, null));
        paths.getNodePath(paths.Users, "ann").setValue(ann);
        paths.getNodePath(paths.Users, "bob").setValue(new User("bob"));
        publish("ann", 0, "Dancing cat", "America");
        paths.getNodePath(paths.Chats, "c1", "messages").child("m1").setValue(new MessageObj("hi ann", "c1", "bob", "", "ann"));
        TinyDB tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        tinydb.putBoolean("initialLaunchHasRan", true);
        tinydb.putString("SignedInUser", "ann");

        MainActivity feed = Robolectric.buildActivity(MainActivity.class).setup().get();
        feed.findViewById(R.id.show_sessions_btn).performClick();
        Intent intent = shadowOf(feed).getNextStartedActivity();
        Profile profile = Robolectric.buildActivity(Profile.class, intent).setup().get();
        settle();
        settle();
        String screen = screen(profile);
        for (String s : new String[]{"ann", "Tips: $2.0", "Dancing cat", "bob", "hi ann"})
            assertTrue(s + " in\n" + screen, screen.contains("  " + s + "\n"));

        ListView conversations = profile.findViewById(R.id.profile_messages_listview);
        conversations.performItemClick(conversations.getChildAt(0), 0, 0);
        settle();
        assertEquals("c1", tinydb.getString("activeChatID"));
        final MessageObj[] read = new MessageObj[1];
        paths.getNodePath(paths.Chats, "c1", "messages", "m1").addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { read[0] = snapshot.getValue(MessageObj.class); }
            public void onCancelled(FirebaseError error) {}
        });
        settle();
        assertEquals("seen", read[0].seenLog.get("ann"));
    }

    static String screen(Profile profile) {
        StringBuilder s = new StringBuilder();
        StartTest.print(profile.getWindow().getDecorView(), s);
        return s.toString();
    }
}
