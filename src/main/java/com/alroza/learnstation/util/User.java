/*
 * Holds one user's record as plain public fields, each given a non-null default so a new
 * User(name) can be written whole. Nested classes group related children: tip jars of Tip entries,
 * trashed item ids, mastery lists, call-ringing flags and per-toon download records. Only
 * userIsAvailable and Ring.resetAndUpdate carry logic; everything else is read and set directly by
 * callers.
 */
package com.alroza.learnstation.util;

import com.anjlab.android.iab.v3.PurchaseInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

// A user at Users/<name>. Screens write the whole User back, so it holds every child of that node.
public class User {

    public static final String AVAILABLE = "Available";
    public static final String OFFLINE = "Offline";

    public String name = "";
    public String password = "";
    public String continent = "";
    /**
     * New users start as available; userIsAvailable() reads this field.
     */
    public String onlineStatus = AVAILABLE;
    public String profilePicOnDriveID = "";
    public int toonTotalCount = 0;

    /**
     * Collections start empty rather than null, so callers can add to them without a null check.
     */
    public HashSet<String> subscribedSubjects = new HashSet<String>();
    public ArrayList<String> askedQuestionsIDs = new ArrayList<String>();
    public HashMap<String, String> personalStream = new HashMap<String, String>();
    public HashMap<String, String> driveFolderIDs = new HashMap<String, String>();
    public HashMap<String, Boolean> mutedQuestions = new HashMap<String, Boolean>();
    public HashMap<String, Calendar> myBookMarks = new HashMap<String, Calendar>();
    public HashMap<String, Calendar> peopleIFollow = new HashMap<String, Calendar>();
    public HashMap<String, Calendar> peopleFollowingMe = new HashMap<String, Calendar>();
    public HashMap<String, Integer> toonsIveRated = new HashMap<String, Integer>();
    public HashMap<String, String> subScribedChatsIDs = new HashMap<String, String>();
    public HashMap<String, NotifyObject> notifications = new HashMap<String, NotifyObject>();

    public HashMap<String, String> myImageObjectsIDs = new HashMap<String, String>();
    public HashMap<String, String> myBackgroundsIDs = new HashMap<String, String>();
    public HashMap<String, String> mySoundClipsIDs = new HashMap<String, String>();
    public HashMap<String, String> myVoiceFiltersIDs = new HashMap<String, String>();
    public Trash trash = new Trash();

    public TipJar tipJar = new TipJar();
    public TipJar givingsLogJar = new TipJar();
    public Mastery mastery = new Mastery();
    public Ring ringer = new Ring();
    /**
     * Keyed by string, with one ModInvoke per entry; each holds its toon id and a map of versions.
     */
    public HashMap<String, ModInvoke> toonSourcesDownloaded = new HashMap<String, ModInvoke>();

    public User() {
    }

    public User(String name) {
        this.name = name;
    }

    public boolean userIsAvailable() {
        // The constant is the receiver, so a null onlineStatus gives false instead of throwing.
        return AVAILABLE.equals(onlineStatus);
    }

    /**
     * Plain string tags for Tip.type rather than an enum; a Tip defaults to MONEY_GIFT.
     */
    public static class TipType {
        public static final String MONEY_GIFT = "MONEY_GIFT";
        public static final String IMAGE_OBJECT_SALE = "IMAGE_OBJECT_SALE";
        public static final String BACKGROUND_OBJECT_SALE = "BACKGROUND_OBJECT_SALE";
        public static final String SOUND_CLIP_SALE = "SOUND_CLIP_SALE";
        public static final String VOICE_FILTER_SALE = "VOICE_FILTER_SALE";
    }

    // An amount moved between two users; a negative amount is a payment out of the jar it sits in.
    public static class Tip {
        public String fromUser = "";
        public String toUser = "";
        public float amount = 0;
        public String type = TipType.MONEY_GIFT;
        public String objectID = "";
        public String orderId = "";
        public boolean seen = false;
        /**
         * Stamped with the current time when the Tip object is built, including by the no-argument
         * constructor.
         */
        public Calendar time = Calendar.getInstance();

        public Tip() {
        }

        public Tip(String fromUser, String toUser, float amount, PurchaseInfo purchaseInfo) {
            this.fromUser = fromUser;
            this.toUser = toUser;
            this.amount = amount;
            // Without purchase data the order id stays empty; with it, the id is copied from the
            // purchase's order id.
            if (purchaseInfo != null) orderId = purchaseInfo.purchaseData.orderId;
        }
    }

    /**
     * Used for both tipJar and givingsLogJar, so the same Tip shape fills two separate jars on the
     * user.
     */
    public static class TipJar {
        public String paymentEmail = "";
        public HashMap<String, Tip> tips = new HashMap<String, Tip>();
    }

    public static class Trash {
        public HashMap<String, String> soundClipsIDs = new HashMap<String, String>();
        public HashMap<String, String> voiceFiltersIDs = new HashMap<String, String>();
    }

    public static class Mastery {
        public ArrayList<String> masterySubjects = new ArrayList<String>();
        public ArrayList<String> questionsTaught = new ArrayList<String>();
        public HashMap<String, Integer> teachings = new HashMap<String, Integer>();
    }

    public static class Ring {
        public boolean ringing = false;
        public boolean callInitiated = false;
        public String answered = "";

        /**
         * Puts all three fields back to the values they start with.
         */
        public void resetAndUpdate() {
            ringing = false;
            callInitiated = false;
            answered = "";
        }
    }

    // The versions of one toon whose project this user has downloaded to mod.
    public static class ModInvoke {
        public String toonDocID = "";
        public HashMap<String, Boolean> versionsModed = new HashMap<String, Boolean>();

        /**
         * Leaves toonDocID empty; the other constructor sets it.
         */
        public ModInvoke() {
        }

        public ModInvoke(String toonDocID) {
            this.toonDocID = toonDocID;
        }
    }
}
