/*
 * Round-trip checks for stored models. A Toon saved through TinyDB must come back the same whether
 * it is read as an object or as a JSON string parsed with Gson, and storing a signed-in name must
 * change the result of Tools.isUserSpecial. A second test parses a full Users node into User with
 * Jackson, writes it back, and walks the input tree to require that every field survives with the
 * same value.
 */
package com.alroza.flipplanet.util;

import android.content.Context;

import com.alroza.learnstation.util.User;
import com.alroza.soundwand.util.Tools;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    // ToonManager/VideoRecorder keep a toon with putObject("Toon"+id); the editors read it with getObject,
    // UploadService with getString + Gson. Sign-in's "SignedInUser" is what the unlock rule reads.
    @Test
    public void toonAndSignInLiveInOneStore() {
        Context c = RuntimeEnvironment.getApplication();
        Toon toon = new Toon("ab12", "Walk");
        // One entry goes into each nested collection, so the round trip covers lists, maps and a
        // Calendar value as well as default fields.
        toon.frames.foregroundpathList.add("f1.png");
        toon.sound.layerVolumes.add(0, 1.0);
        toon.haptics.hapticInts.add(-2);
        toon.soundCLips.put("clip1", Calendar.getInstance());
        new TinyDB(c).putObject("Toon" + toon.id, toon);

        // Gson's JSON of the original is the reference, so Toon needs no equals method for the
        // comparison.
        String json = new Gson().toJson(toon);
        assertEquals(json, new Gson().toJson(new TinyDB(c).getObject("Toonab12", Toon.class)));
        assertEquals(json, new Gson().toJson(new Gson().fromJson(new TinyDB(c).getString("Toonab12"), Toon.class)));

        // With no SignedInUser stored the check is false; storing a name flips it.
        assertFalse(Tools.isUserSpecial(c));
        new TinyDB(c).putString("SignedInUser", "ann");
        assertTrue(Tools.isUserSpecial(c));
    }

    // Screens read Users/<name> into a User and write the whole User back: no child may be lost.
    @Test
    public void userWrittenBackKeepsEveryNode() throws Exception {
        // Single quotes keep the literal readable and are swapped for double quotes before
        // parsing; the node covers lists, maps of scalars and maps of nested objects.
        String node = "{'name':'ann','password':'pw','continent':'Asia','onlineStatus':'Available',"
                + "'toonTotalCount':3,'profilePicOnDriveID':'p1','subscribedSubjects':['Asia'],"
                + "'askedQuestionsIDs':['q2','q1'],'personalStream':{'q9':'bob'},'driveFolderIDs':{'Sky':'d1'},"
                + "'mutedQuestions':{'q1':true},'myBookMarks':{'q9':1000},'peopleIFollow':{'bob':1000},"
                + "'peopleFollowingMe':{'cy':1000},'toonsIveRated':{'q9':4},'subScribedChatsIDs':{'k1':'c1'},"
                + "'notifications':{'n1':{'type':'NEW_TIP','questionID':'q1'}},"
                + "'myImageObjectsIDs':{'i':'i'},'myBackgroundsIDs':{'b':'b'},'mySoundClipsIDs':{'s':'s'},"
                + "'myVoiceFiltersIDs':{'v':'v'},'tipJar':{'paymentEmail':'a@b.c','tips':{'t1':{'fromUser':'bob',"
                + "'toUser':'ann','amount':2.0,'type':'MONEY_GIFT','objectID':'','orderId':'o1','seen':true}}},"
                + "'givingsLogJar':{'tips':{'t2':{'amount':0.5,'type':'SOUND_CLIP_SALE','objectID':'s'}}},"
                + "'ringer':{'ringing':true,'callInitiated':false,'answered':'yes'},"
                + "'toonSourcesDownloaded':{'q9':{'toonDocID':'q9','versionsModed':{'1':true}}},"
                + "'mastery':{'masterySubjects':['Asia'],'questionsTaught':['q9'],'teachings':{'Asia':2}}}";
        // NON_NULL drops null fields on write. Only fields present in the input are checked, so
        // fields the input lacks never cause a failure.
        ObjectMapper m = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
        JsonNode in = m.readTree(node.replace('\'', '"'));
        User user = m.treeToValue(in, User.class);
        // The check runs one way only: extra fields in the output pass, while missing or changed
        // fields fail.
        assertKept("Users/ann", in, m.readTree(m.writeValueAsString(user)));
    }

    /**
     * Recursion descends only through object nodes. Any other node, arrays included, is compared
     * whole with equals, so list order counts. The path becomes the failure message, for example
     * Users/ann/tipJar/tips/t1/amount. An empty object in the input checks nothing.
     */
    static void assertKept(String path, JsonNode in, JsonNode out) {
        if (!in.isObject()) {
            assertEquals(path, in, out);
            return;
        }
        for (Iterator<String> it = in.fieldNames(); it.hasNext(); ) {
            String key = it.next();
            // path() gives a missing node instead of null for an absent key, so the walk reaches
            // an equality check that fails with the path rather than a NullPointerException.
            assertKept(path + "/" + key, in.get(key), out.path(key));
        }
    }
}
