package com.alroza.flipplanet;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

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

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The toon viewer: a toon bob published opens for alice, who watches, rates, comments and mods it. */
@RunWith(RobolectricTestRunner.class)
public class ToonViewerTest {

    Context app;
    BasePaths paths = new BasePaths();
    String qid = "bob-question-0";

    @Before
    public void publishBobsToon() throws Exception {
        app = RuntimeEnvironment.getApplication();
        User bob = new User();
        bob.name = "bob";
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
        q.videoFileID = upload(video);
        q.sourceFileID = upload(zip);
        q.localToonID = toon.id;
        q.ratings.put("carol", 2.0);
        q.hapticInts.add(3);
        q.qPics.add(new Question.QuestionPic());
        paths.getNodePath(paths.Questions, "QuestionObjects").child(q.ID).setValue(q);
        paths.getNodePath(paths.Questions, "All").child(q.ID).setValue(q.ID);
        new TinyDB(app).putString("SignedInUser", "alice");
    }

    String upload(File f) {
        UploadTask ut = new FileDriverC("bob").uploadFile(f.getPath(), null);
        idle();
        return ut.getResult().getStorage().getName();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object read(Firebase ref, final Class<?> type) {
        final Object[] out = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { out[0] = s.getValue(type); }
            public void onCancelled(FirebaseError e) { }
        });
        idle();
        return out[0];
    }

    ToonViewer open() {
        Intent intent = new Intent(app, ToonViewer.class).putExtra("questionID", qid);
        ActivityController<ToonViewer> c = Robolectric.buildActivity(ToonViewer.class, intent).setup();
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
        assertEquals(1, (long) (Long) read(question().child("views").child("alice"), Long.class));
    }
}
