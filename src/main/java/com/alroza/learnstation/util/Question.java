/*
 * Plain data model for a question and everything attached to it: modifications, pictures,
 * responses with replies, and live sessions with their learners. Objects of these types are read
 * and written whole through Jackson-style field binding, as QuestionsLoader does with
 * snapshot.getValue(Question.class). In Question itself, every field except modObj and
 * currentSession starts non-null, so a fresh object, or one read from a record that lacks a key,
 * holds empty strings, zeros and empty collections instead of nulls. The nesting of the types
 * matches the stored record, and the only behaviour is the random-string helper and the Session
 * timing and learner methods.
 */
package com.alroza.learnstation.util;

import com.shaded.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * ignoreUnknown lets a stored record carry keys that have no matching field here; those keys are
 * dropped on read instead of failing the whole object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Question{

    public String ID ="";
    public String subject ="";
    public String questionFolderID ="";
    public long bait = 0;
    public String creatorName ="";
    /**
     * Both codes are static, so they are not part of an instance's stored record; answerType holds
     * one of them and starts as ANSWER_ONLY.
     */
    public static int ANSWER_ONLY = 100;
    public static int LEARN_IT  = 200;
    public int answerType = ANSWER_ONLY;
    public int index = 0;
    public String questionText ="";
    public boolean answered = false;
    public int queryScore =0;
    /**
     * Set when the object is built; a value read from a stored record replaces it. QuestionsLoader
     * orders its list by this field, newest first.
     */
    public Calendar postTime = Calendar.getInstance();
    public int timestamp = (int) System.currentTimeMillis();
    public String sourceFileID ="";
    public int sourceFileSize = 0;
    public String videoFileID ="";
    public int versionNumber = 0;
    public String localToonID ="";
    public String updatedLocalToonID ="";
    public boolean isMod = false; //is this a mod of a parent question
    /**
     * When the loader shows mods, each card's text comes from modObj.modShortDescription, so a
     * question listed in that mode needs this to be non-null.
     */
    public Mod modObj;
    public String coverImageID ="";
    public HashMap<String, Mod> mods = new HashMap<>();
    public HashMap<String,String> parentsHistory = new HashMap<>();
    public HashMap<String,Double>ratings = new HashMap<>();
    public HashMap<String,Integer>views = new HashMap<>();
    public String title ="";
    public String description ="";
    public ArrayList<Integer> hapticInts = new ArrayList<>();
    public int fps =5;
    public int frameCount =0;
    public ArrayList<QuestionPic> qPics = new ArrayList<>();
    public ArrayList<Session> sessions= new ArrayList<>();
    /**
     * LinkedHashMap keeps insertion order, so iterating these responses follows the order in which
     * they were added or read.
     */
    public LinkedHashMap<String, Response>  answerResponses = new LinkedHashMap<>();
    public LinkedHashMap<String, Response>  commentResponses = new LinkedHashMap<>();
    public LinkedHashMap<String, Response> sessionResponses= new LinkedHashMap<>();
    public LinkedHashMap<String, Integer> notificationCount = new LinkedHashMap<>();

    public ArrayList<String> intrestedTeachers= new ArrayList<>();
    /**
     * QuestionsLoader leaves out of its list any question that is answered or whose currentSession
     * is non-null.
     */
    public Session currentSession = null;
    public HashMap<String,Calendar> imageObjects = new HashMap<>();
    public HashMap<String,Calendar> backgroundObjects = new HashMap<>();
    public HashMap<String,Calendar> soundCLips = new HashMap<>();
    public HashMap<String,Calendar> voiceFilters= new HashMap<>();

    /**
     * Takes the first length characters of a random UUID's 36-character text form. For example,
     * length 8 gives exactly the first hex group, with no hyphen. A length above 36 or below 0
     * makes substring throw.
     */
    public static String getRandomSring(int length){
        String uuid = UUID.randomUUID().toString();
        uuid = uuid.substring(0, length);
        return uuid;
    }



    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Mod {
        public String modderName = "";
        public String moddedToonID = "";
        public String objKeyOnParent = null;
        /**
         * Built at construction as "Mod-" plus eight hex characters from getRandomSring(8); a
         * stored value replaces it when the object is read back.
         */
        public String conversationID = "Mod-"+getRandomSring(8);
        public String thisModificationToonID = "";
        public Calendar postTime = Calendar.getInstance();
        public String modShortDescription ="";
        public String modLongDescription ="";
        public int versionOfToonModed = 0;
        public boolean approved = false;
        public boolean seen = false;
        public boolean isAnUpdateByCreator = false;
        public boolean isBranchRoot = false;
        public LinkedHashMap<String, Integer> likes = new LinkedHashMap<>();
        public LinkedHashMap<String, Response> commentResponses = new LinkedHashMap<>();

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class QuestionPic {
        public String webPath = "";
        public String picOnDriveID = "";
        public String localPath = "";
        public String picNote = "";

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Response{
        public String text ="";
        public ArrayList<ResponsePic> pics = new ArrayList<>();
        public ArrayList<String> allParticipants = new ArrayList<>();

        public boolean curatedFromAsession = false;
        public int timeStamp = 0;
        public Calendar postTime = Calendar.getInstance();
        public String userName ="";
        public int upVoteCount =0;
        public int downVoteCount = 0;
        public LinkedHashMap<String,Reply> replies = new LinkedHashMap<>();
        public LinkedHashMap<String,Integer>upVotes = new LinkedHashMap<>();
        public LinkedHashMap<String,Integer>downVotes = new LinkedHashMap<>();
        public String nodeKey ="";

        /**
         * The empty constructor is what field binding uses to build the object before it sets the
         * stored fields.
         */
        public Response() {

        }

        /**
         * The caller's pics list is kept by reference, not copied, so later changes to that list
         * show up in this response.
         */
        public Response(String userName, String text, ArrayList<ResponsePic> pics) {
            this.text = text;
            this.pics = pics;
            this.userName = userName;
            timeStamp = (int) System.currentTimeMillis();
        }
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Reply{
            public String userName ="";
            public String replyText ="";
            public ArrayList<String>voters = new ArrayList<>();
            public int timeStamp = (int) System.currentTimeMillis();
            public Calendar postTime = Calendar.getInstance();
            public String nodeKey ="";

            public Reply(){

            }
            /**
             * timeStamp and postTime still come from the field initialisers, so they record when
             * this reply object was built.
             */
            public Reply(String userName, String replyText) {
                this.userName = userName;
                this.replyText = replyText;
            }
        }
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class ResponsePic{
            public String driveID;
            public String description;

            /**
             * Gives both fields empty strings so that a bound or fresh picture never holds null
             * unless the two-argument constructor is passed null.
             */
            public ResponsePic() {
                driveID = "";
                description = "";
            }

            public ResponsePic(String driveID, String description) {
                this.driveID = driveID;
                this.description = description;
            }
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Session {
        public HashMap<String, Learner> learners = new HashMap<>();
        /**
         * Each name maps to itself, so this map works as a set of participant names.
         */
        public HashMap<String, String> allParticipants = new HashMap<>();
        public ArrayList<String> pagesDriveIdList = new ArrayList<>();
        public  String id ="";
        public Command commandObj;
        public Learner host = null;

        public Calendar starTime = Calendar.getInstance();
        public Calendar endTime = Calendar.getInstance();
        public String duration = "";

        /**
         * Measures the milliseconds since starTime and truncates them to whole hours; for example,
         * 150 minutes gives 2. Because it is a public get-prefixed method, bean serialization can
         * write it out as a property, and ignoreUnknown lets that key be skipped on read.
         */
        public int getElaspedTimeHours(){
            long time = (System.currentTimeMillis() - starTime.getTimeInMillis());
           int elapsedHours =  (int) TimeUnit.MILLISECONDS.toHours(time);
            return  elapsedHours;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Command {
            public String commander = "";
            public String commandText = "";

        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Learner {

            public String name = "";
            public String role = "";
            public boolean enteredSession = false;
            public boolean connectedToParticipants = false;
            public boolean leftSession = false;

            public Learner() {

            }

            public Learner(String name, String role) {
                this.name = name;
                this.role = role;
            }

        }

        public Session() {

        }

        /**
         * The host Learner, marked as entered, and the entry stored under the same name in
         * learners are separate objects. Setting a flag on one does not change the other.
         */
        public Session(String userName, String role) {
            commandObj = new Command();
            host = new Learner(userName, role);
            host.enteredSession = true;
            allParticipants.put(userName, userName);
            learners.put(userName, new Learner(userName, role));
        }

        /**
         * Adding a name that is already present replaces its Learner with a fresh one whose flags
         * are all false.
         */
        public void addLearner(String userName, String role) {

            allParticipants.put(userName, userName);
            learners.put(userName, new Learner(userName, role));
        }

        /**
         * Only allParticipants loses the name. The Learner stays in learners, so role checks over
         * learners still see it.
         */
        public void removeLearner(String userName) {
            allParticipants.remove(userName);
        }
    }

}
