/*
 * Android background service that, for the user signed in on this device, keeps Firebase realtime
 * listeners on that user's node and on question, chat and tip nodes, and turns what arrives into
 * status-bar notifications built with PugNotification and events posted on BusProvider. onCreate
 * reads the signed-in name from TinyDB, sets up state and holds a partial wake lock;
 * onStartCommand registers the listeners once, and each listener meant to stay attached is stored
 * with its reference in fbaseValueEventList or fbaseChildEventList so onDestroy can detach it.
 * Pending notifications already stored for the user are grouped and shown first by showAllPending,
 * and individual ones are let through by soloNotificationsAllowed only after a 5-second delay.
 * Notification ids come from the hash of a question, conversation or order ID made non-negative,
 * and isNotfAlreadyShowing checks the active ids so a visible notification is not posted again.
 */
package com.alroza.soundwand;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import br.com.goncalves.pugnotification.notification.PugNotification;

import com.alroza.flipplanet.ToonViewer;
import com.alroza.flipplanet.ToolBox;
import com.alroza.flipplanet.util.Foreground;
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.MainActivity;
import com.alroza.learnstation.Profile;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.BusProvider;
import com.alroza.learnstation.util.MessageObj;
import com.alroza.learnstation.util.NotifyObject;
import com.alroza.learnstation.util.Question;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.User;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.GenericTypeIndicator;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class MyService extends Service {

    /**
     * Application context set in onCreate and used to build intents, pending intents and
     * notifications and to reach system services from inside the listener callbacks.
     */
    Context context;
    /**
     * Replaced as a whole by each snapshot in
     * listenAndUpdateLocalSubjectSubscriptionListThenListenForNewQuestions, so other code should
     * read it again rather than keep a reference to an old set.
     */
    public Set<String> mySubscribedSubjects;

    String myUserName;
    /**
     * IDs of questions already handled, loaded from TinyDB in onCreate and written back after
     * every addition, so a question handled in one run of the service is skipped in later runs
     * too.
     */
    ArrayList<String> questionsNotified;

    TinyDB tinydb;
    String onlineStatus;
    /**
     * initialised turns true after the first non-null ringer snapshot and from then on stops
     * checkForWrongOnlineStatus from rewriting the status; soloNotificationsAllowed gates
     * listenForNewNotification.
     */
    boolean userBusy, initialised, soloNotificationsAllowed;
    public Set<String> originalSubscribedSubjects;
    /**
     * Lets only the first subject-list snapshot start listenForSubscribedQuestions, so per-subject
     * listeners are not registered again on every later change.
     */
    boolean hasLoadedSubscriptionList;
    /**
     * Filled by the single read in listenForNewModsOnMyToonsAndForNewToons;
     * subscribeToNewQuestions reads its peopleIFollow map and is only registered after this field
     * has been set to a non-null user.
     */
    User myUserObj;

    /**
     * Each entry pairs a reference with the listener attached to it so onDestroy can remove
     * exactly that listener; a non-empty child list also tells onStartCommand that the listeners
     * are already in place.
     */
    ArrayList<LiveFireBaseValueEventObject> fbaseValueEventList;
    ArrayList<LiveFireBaseChildEventObject> fbaseChildEventList;
    /**
     * Moment this service instance was created; notifyUserOfNewQuestion only announces questions
     * whose postTime is at or after it, so older questions picked up on attach stay silent.
     */
    Calendar startTime = Calendar.getInstance();
    ArrayList<String> tipsNotified;
    BasePaths basePaths;
    /**
     * Acquired in onCreate and released in onDestroy, keeping the CPU running for the whole life
     * of the service.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * Offsets added to a question ID's hash so that the response, invite, reply and follow-up
     * notifications for the same question get different notification ids and can show side by
     * side; the int sum wraps on overflow before it is made non-negative.
     */
    int responsesHashcode = -1960086445;
    int invitesHashcode =1960030859;
    int repliesHashcode = 1094504713;
    int followUpRepliesHashcode = -1264628557;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients must start the service instead.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        this.context = getApplicationContext();
        tinydb = new TinyDB(context);
        myUserName = getCurrentUserName();
        // Without a signed-in user nothing but context and tinydb is set, so onStartCommand and
        // onDestroy check myUserName first to avoid touching the lists and wake lock that were
        // never created.
        if(myUserName == null) {
            stopSelf();
            return;
        }
        basePaths = new BasePaths();
        onlineStatus = User.OFFLINE;
        userBusy = false;
        initialised = false;
        soloNotificationsAllowed = false;
        hasLoadedSubscriptionList = false;
        // Restores the questions already handled so that restarting the service does not announce
        // them again.
        questionsNotified = tinydb.getListString("questionsAlreadyNotifiedToUser");
        // Clears the shutdown request left by an earlier run, so only a request made during this
        // run can stop onDestroy from asking for a restart.
        tinydb.putBoolean("shutDownServiceCommanded",false);

        mySubscribedSubjects = new HashSet<>();
        originalSubscribedSubjects = new HashSet<>();
        fbaseValueEventList = new ArrayList<>();
        fbaseChildEventList = new ArrayList<>();

        // A partial wake lock keeps the CPU awake while the screen is off, so Firebase callbacks
        // keep arriving; it is held until onDestroy.
        PowerManager pm =  (PowerManager) context.getSystemService(Context.POWER_SERVICE);;
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        wakeLock.acquire();

        // Builds a ToolBox and discards it, so any effect comes from its constructor.
        downloadMyObjectsInBG();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A second start of a service that is already running reaches here with listeners in the
        // child list; returning keeps every Firebase location from getting a duplicate listener
        // and duplicate notifications.
        if(myUserName == null || !fbaseChildEventList.isEmpty()) {
            return START_NOT_STICKY;
        }
        listenForNewModsOnMyToonsAndForNewToons();

        // The 5-second timer starts before the notifications listener is attached, because
        // Firebase calls onChildAdded for every existing child on attach; those early calls are
        // dropped while showAllPendingNotification shows the same entries grouped.
        waitAndAllowSoloNotifications();
        showAllPendingNotification();
        listenForNewNotification();

        // Chat and tip listeners also receive every existing child on attach, so unseen messages
        // and unseen tips already stored are notified at startup.
        listenForSubscribedChats();
        subscribeToTips();


        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it; the restart broadcast in onDestroy and the repeating alarm cover that instead.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreate stopped early without a user, so there are no listeners, lists or wake lock to
        // release.
        if(myUserName == null) {
            return;
        }
        // Each listener is removed from the same reference it was added to, which is why the
        // reference and listener are stored together.
        for(LiveFireBaseValueEventObject valueEvent: fbaseValueEventList) {
            valueEvent.fireBase.removeEventListener(valueEvent.valueEventLister);
        }
        for(LiveFireBaseChildEventObject childEvent: fbaseChildEventList) {
            childEvent.fireBase.removeEventListener(childEvent.valueEventLister);
        }
        wakeLock.release();
        String currentUser = getCurrentUserName();
        // The restart broadcast is skipped only when nobody is signed in and a shutdown was
        // commanded; for example, a signed-out user with the flag still false still triggers a
        // restart.
        if(currentUser != null || !tinydb.getBoolean("shutDownServiceCommanded")) {
            Intent intent = new Intent("uk.ac.shef.oak.ActivityRecognition.RestartSensor");
            // Setting the package limits delivery of the broadcast to receivers inside this app.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    public void notifyUserOfIncompleteAnimations() {
        // Counts calls in TinyDB across service runs; only every tenth call, such as the 10th or
        // 20th, goes on to check the toons.
        int counter = tinydb.getInt("serviceStartCounter");
        counter++;
        tinydb.putInt("serviceStartCounter",counter);
        if(counter%10 != 0) {
            return;
        }
        // While the app is in the foreground the user can already see their toons, so no reminder
        // is posted.
        if(Foreground.get(this).isForeground()) {
            // focus is on the app.
            return;
        }
        // Each stored ID is turned into the TinyDB key "Toon" plus the ID to load that toon's
        // object.
        ArrayList<String> toonIds = tinydb.getListString("allToons");
        for(String s:toonIds) {
            String toonID = "Toon" + s;
            Toon myToon = tinydb.getObject(toonID, Toon.class);
            // A toon counts as incomplete when its animation has not reached six and a half
            // seconds and it has no preview video path yet.
            if(!myToon.animationReachedSixAndHalfSecs() && myToon.previewVideoPath.isEmpty()) {
                // toon is not complete.
                // launch toon manager when notification is tapped
                Intent intent = new Intent(context,ToonManager.class);
                intent.putExtra("toon_to_edit",myToon.id);
                // A unique action per call makes each Intent differ, so PendingIntent.getActivity
                // builds a new pending intent instead of returning an earlier one with stale
                // extras.
                intent.setAction(Long.toString(System.currentTimeMillis()));
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                // The toon ID hash, made non-negative, is the notification id; for example a hash
                // of -42 becomes id 42.
                int hashcode = myToon.id.hashCode();
                if(hashcode < 0) {
                    hashcode*=-1;
                }
                // If the reminder for this toon is still on screen, the whole method stops instead
                // of moving on to another toon.
                if(isNotfAlreadyShowing(hashcode)) {
                    return;
                }

                PugNotification.with(context)
                        .load()
                        .identifier(hashcode)
                        .title("Complete your animation")
                        .message("the world is waiting to see it")
                        .smallIcon(R.drawable.ic_launcher)
                        .flags(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                        .click(pIntent)
                        .ticker("the world is waiting to see it")
                        .lights(Color.parseColor("#f0ae00"), 850, 1000)
                        .autoCancel(true)
                        .simple()
                        .build();
                // no need to alert user more than once about a particular animation incomplete toon.
                break;


            }
        }
    }

    public void listenForOnlineStatusChange() {
        // Keeps onlineStatus in step with the user's node; listenForRing compares it against
        // AVAILABLE before starting a ring.
        final String myFireBaseUserID = myUserName;
        Firebase fireBase = basePaths.getNodePath(basePaths.Users,myFireBaseUserID, "onlineStatus");
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String status = (String) dataSnapshot.getValue();
                // A missing status keeps the last known value instead of clearing it.
                if(status == null) {
                    return;
                }
                onlineStatus = status;
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        fireBase.addValueEventListener(listener);
        LiveFireBaseValueEventObject liveFireBaseValueEventObject = new LiveFireBaseValueEventObject(fireBase,listener);
        fbaseValueEventList.add(liveFireBaseValueEventObject);
    }

    /*
    Resets a stale online status back to Available if the ringer listener has not initialised yet.
   */

    public void checkForWrongOnlineStatus() {
        // Registers a listener that removes itself on the first snapshot, so it behaves as a
        // single read of the user.
        final String myFireBaseUserID = myUserName;
        final Firebase fireBase = basePaths.getNodePath(basePaths.Users);
        fireBase.child(myFireBaseUserID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                fireBase.child(myFireBaseUserID).removeEventListener(this);
                User user = dataSnapshot.getValue(User.class);
                if(user== null) {
                    return;
                }
                // The reset only runs before the first ringer snapshot has arrived; once
                // listenForRing has set initialised, a status other than AVAILABLE is left alone.
                if(!initialised) {
                    if(!user.onlineStatus.equals(User.OFFLINE)) {
                        if(!user.onlineStatus.equals(User.AVAILABLE)) {
                            user.onlineStatus = User.AVAILABLE;
                            // The ringer is reset along with the status and the whole user object
                            // is written back through updateUserObj, overwriting the user node.
                            user.ringer.resetAndUpdate();
                            updateUserObj(user);
                            Log.d("Simple notice:", "online status has been reset to Available.");
                        }
                    }
                }
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    public void listenForRing() {
        // Reacts to every change of the ringer node; a snapshot with no ringer is ignored without
        // marking the service initialised.
        String myFireBaseUserID = myUserName;
        Firebase fireBase = basePaths.getNodePath(basePaths.Users,myFireBaseUserID,"ringer");
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User.Ring ringer = dataSnapshot.getValue(User.Ring.class);
                if(ringer == null) {
                    return;
                }
                // A ring starts only when the user is not busy, the call is both ringing and
                // initiated, this user's status is AVAILABLE and the call has not been answered
                // with "yes".
                if(!userBusy && ringer.ringing && ringer.callInitiated
                        && onlineStatus.equals(User.AVAILABLE) && !ringer.answered.equals("yes")) {
                    startRingerIfSessionIsStillLive(ringer);
                }
                else
                    if(!ringer.callInitiated) {
                        userBusy = false;
                        Log.d("Simple notice:", "notringing");
                    }
                // Any non-null ringer snapshot marks the service initialised, which switches off
                // the reset in checkForWrongOnlineStatus.
                initialised = true;
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        fireBase.addValueEventListener(listener);
        LiveFireBaseValueEventObject liveFireBaseValueEventObject = new LiveFireBaseValueEventObject(fireBase,listener);
        fbaseValueEventList.add(liveFireBaseValueEventObject);
    }

    public void listenForSubscribedChats() {
        // Each child under the user's chat list is a chat ID; every chat already in the list, and
        // every one added later, gets its own message listener.
        Firebase fireBase = basePaths.getNodePath(basePaths.Users, myUserName, "subScribedChatsIDs");
        ChildEventListener listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                String chatID = (String) dataSnapshot.getValue();
                subscribeToChat(chatID);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        fireBase.addChildEventListener(listener);
        LiveFireBaseChildEventObject fireBaseObject = new LiveFireBaseChildEventObject(fireBase,listener);
        fbaseChildEventList.add(fireBaseObject);
    }

    public void listenForSubscribedQuestions() {
        // Single read of the user, done by a listener that removes itself, which attaches one
        // question listener per subscribed subject; it runs once, from the first subject-list
        // snapshot.
        Firebase fireBase = basePaths.getNodePath(basePaths.Users);
        fireBase.child(myUserName).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        fireBase.child(myUserName).removeEventListener(this);
                        User user = dataSnapshot.getValue(User.class);
                        if(user == null) {
                            return;
                        }
                        for(String subject: user.subscribedSubjects) {
                           subscribeToSubject(subject);
                        }

                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                }
        );
    }

    public void listenForNewModsOnMyToonsAndForNewToons() {
        // listen for mods on all toons
        Firebase ref = basePaths.getNodePath(basePaths.Users);
        ref.child(myUserName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                myUserObj = dataSnapshot.getValue(User.class);
                if(myUserObj == null) {
                    return;
                }
                for(String toonID: myUserObj.askedQuestionsIDs) {
                    listenForNewModsOnToon(toonID);
                }
                subscribeToNewQuestions("All");
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    public void subscribeToSubject(String subject) {
        // Children under the subject's questions node are question IDs; an ID not yet in
        // questionsNotified is announced, then recorded and saved so it is not announced again.
        Firebase fireBase = basePaths.getNodePath(basePaths.Questions,subject);
        ChildEventListener listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                String questionID = (String) dataSnapshot.getValue();
                if(!questionsNotified.contains(questionID)) {
                    notifyUserOfNewQuestion(questionID);
                    questionsNotified.add(questionID);
                    tinydb.putListString("questionsAlreadyNotifiedToUser", questionsNotified);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };

        fireBase.addChildEventListener(listener);
        LiveFireBaseChildEventObject fireBaseObject = new LiveFireBaseChildEventObject(fireBase,listener);
        fbaseChildEventList.add(fireBaseObject);
    }

    public void subscribeToNewQuestions(String subject) {
        // Listens to a subject's list of question IDs and decides by chance whether to announce
        // each new one; subscribeToNewQuestions is called with "All" after myUserObj is loaded.
        Firebase fireBase = basePaths.getNodePath(basePaths.Questions,subject);
        ChildEventListener listener = new ChildEventListener() {
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                String questionID = (String) dataSnapshot.getValue();
                if(!questionsNotified.contains(questionID)) {
                    // The creator's name is taken from the question ID, and whether the user
                    // follows that person decides the odds.
                    String questionCreatorUserName = getUserNameFromToonID(questionID);

                    // Three independent fair coin flips all landing true have a chance of 1/2 ×
                    // 1/2 × 1/2 = 1/8, against 1/2 for a single flip.
                    boolean show;
                    if(myUserObj.peopleIFollow.containsKey(questionCreatorUserName)) {
                        // send notification at 50% chance for people the user follows
                        show = new Random().nextBoolean();
                    } else {
                        // send notification at a 12.5% (1/8th) chance, because the user doesnt follow this person.
                        boolean one = new Random().nextBoolean();
                        boolean two = new Random().nextBoolean();
                        boolean three = new Random().nextBoolean();
                        show = one && two && three;
                    }
                    if(show) {
                        // The time of the last new-question prompt is stored as a getTimeString
                        // value, in the format that isSameDay parses.
                        tinydb.putString("lastNewToonNotificationPromptTime",getTimeString());
                        notifyUserOfNewQuestion(questionID);
                        questionsNotified.add(questionID);
                        tinydb.putListString("questionsAlreadyNotifiedToUser", questionsNotified);
                    }

                    // The ID is recorded whether or not the notification was shown, so each
                    // question gets only one chance to be announced.
                    questionsNotified.add(questionID);
                    tinydb.putListString("questionsAlreadyNotifiedToUser", questionsNotified);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };

        fireBase.addChildEventListener(listener);
        LiveFireBaseChildEventObject liveFireBaseChildEventObject = new LiveFireBaseChildEventObject(fireBase,listener);
        fbaseChildEventList.add(liveFireBaseChildEventObject);
    }

    /**
     * Returns the text before the first hyphen, so "abc-42" gives "abc"; an ID without a hyphen is
     * returned whole.
     */
    public String getUserNameFromToonID(String toonID) {
        String[] strings = toonID.split("-");
        String userName = strings[0];
        return userName;
    }

    public void subscribeToChat(String chatID) {
        // Watches one chat's messages; the listener also fires for every existing message on
        // attach, and the seenLog check keeps messages this user has already seen from being
        // notified again.
        Firebase fireBase = basePaths.getNodePath(basePaths.Chats,chatID,"messages");
        ChildEventListener listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                MessageObj messageObj = dataSnapshot.getValue(MessageObj.class);
                if(!messageObj.seenLog.containsKey(myUserName)) {
                    // notify user if i havent seen this text message. use this to prevent repeated notifications
                    String activeChatID = tinydb.getString("activeChatID");
                    if(!activeChatID.equals(messageObj.getConversationID())) {
                        // i only notify the message if the activeChatID is not the chatID of this message
                        if(messageObj.isOfMod) {
                           notifyUserOfNewModComment(messageObj);
                        } else
                            notifyUserOfNewMessage(messageObj);
                    }
                }

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        fireBase.addChildEventListener(listener);
        LiveFireBaseChildEventObject liveFireBaseChildEventObject = new LiveFireBaseChildEventObject(fireBase,listener);
        fbaseChildEventList.add(liveFireBaseChildEventObject);

    }

    public void listenForNewModsOnToon(final String toonID) {
        // Watches the mods of one of the user's own questions; only mods not yet seen and made by
        // someone else lead to a notification.
        Firebase fireBase = basePaths.getNodePath(basePaths.Questions,"QuestionObjects",toonID, "mods");
        ChildEventListener listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                final Question.Mod mod = dataSnapshot.getValue(Question.Mod.class);
                if(mod == null) {
                    return;
                }
                if(!mod.seen) {
                    // it's a mod i havent seen, seen field might have changed by the time app opens.
                    if(!mod.modderName.equals(myUserName)) {
                        // Mod was not made by myself, lets make sure the question isnt muted from notification
                        Firebase ref = basePaths.getNodePath(basePaths.Users,myUserName);
                        // The user is read fresh for each mod so that a question muted after the
                        // service started is still honoured.
                        ref.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                User user = dataSnapshot.getValue(User.class);
                                if(user == null) {
                                    return;
                                }
                                if(!user.mutedQuestions.containsKey(toonID)) {
                                    // wont show notification for this mod if the user had muted notifications for this question.
                                    notifyUserOfNewMod(mod);
                                }

                            }

                            @Override
                            public void onCancelled(FirebaseError firebaseError) {

                            }
                        });

                    }
                }

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        fireBase.addChildEventListener(listener);
        LiveFireBaseChildEventObject liveFireBaseChildEventObject = new LiveFireBaseChildEventObject(fireBase,listener);
        fbaseChildEventList.add(liveFireBaseChildEventObject);

    }

    public void subscribeToTips() {
        // Watches the user's tip list; only unseen tips with a positive amount are handled.
        Firebase fireBase = basePaths.getNodePath(basePaths.Users,myUserName,"tipJar","tips");
        ChildEventListener listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                final User.Tip tip = dataSnapshot.getValue(User.Tip.class);
                if(tip.amount>0) {
                    // a tip has been received with a dolla amount
                    if(!tip.seen) {
                        // Money gifts are always notified, while every other tip type is notified
                        // with a 1 in 8 chance from three fair coin flips.
                        if(tip.type.equals(User.TipType.MONEY_GIFT)) {
                            notifyUserOfNewTip(tip);
                        } else {
                           boolean one = new Random().nextBoolean();
                            boolean two = new Random().nextBoolean();
                            boolean three = new Random().nextBoolean();
                            if(one&&two&&three) {
                               notifyUserOfNewTip(tip);
                            }

                        }
                        // mark the tip as seen
                        Firebase ref = basePaths.getNodePath(basePaths.Users,myUserName,"tipJar","tips");
                        // The tip is marked seen and written back under its own key whether or not
                        // it was notified, so later runs skip it; this write changes an existing
                        // child, so it reaches onChildChanged rather than onChildAdded.
                        tip.seen = true;
                        ref.child(dataSnapshot.getKey()).setValue(tip);
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        fireBase.addChildEventListener(listener);
        LiveFireBaseChildEventObject liveFireBaseChildEventObject = new LiveFireBaseChildEventObject(fireBase,listener);
        fbaseChildEventList.add(liveFireBaseChildEventObject);

    }


    public void notifyUserOfNewMessage(MessageObj messageObj) {
        // The message is posted on the bus before the author check, so subscribers inside the app
        // get the user's own messages too, even though no notification is shown for them.
        BusProvider.getInstance().post(messageObj);
        if(messageObj.getAuthor().equals(myUserName)) {
            return;
        }
        String authorName = messageObj.getAuthor();
        String shortNotice = "";
        // Messages with an attached photo show the author's name with a fixed photo marker instead
        // of the message text.
        if(messageObj.getAttachedPhotoDriveID() == null) {
            shortNotice = authorName + ": " + messageObj.getMessage();
        } else
            shortNotice = authorName + ": \ud83d\udcf7 Photo";

        Intent intent = new Intent(context,Profile.class);
        // The whole message travels to Profile as Gson JSON so it can be rebuilt when the
        // notification is tapped.
        intent.putExtra("messageGsonString",new Gson().toJson(messageObj));
        intent.putExtra("userName",myUserName);
        intent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // The id comes from the conversation ID, so each new message in a chat posts under the
        // same id as the previous one from that chat.
        int hashcode = messageObj.getConversationID().hashCode();
        if(hashcode < 0) {
            hashcode*=-1;
        }

        PugNotification.with(context)
                .load()
                .identifier(hashcode)
                .title("ToonHive")
                .message(shortNotice)
                .smallIcon(R.drawable.ic_launcher)
                .flags(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .click(pIntent)
                .ticker(shortNotice)
                .lights(Color.parseColor("#f0ae00"), 850, 1000)
                .autoCancel(true)
                .simple()
                .build();

    }

    public void notifyUserOfNewModComment(MessageObj messageObj) {
        // Same flow as notifyUserOfNewMessage, except the text is marked as a mod comment and a
        // tap opens the toon in ToonViewer with its comments shown.
        BusProvider.getInstance().post(messageObj);
        if(messageObj.getAuthor().equals(myUserName)) {
            return;
        }
        String shortNotice = "";
        if(messageObj.getAttachedPhotoDriveID() == null) {
            shortNotice = "Mod comment: " + messageObj.getMessage();
        } else
            shortNotice = "Mod comment" + ": \ud83d\udcf7 Photo";

        Intent intent = new Intent(context,ToonViewer.class);
        intent.putExtra("questionID",messageObj.toonDocID);
        intent.putExtra("showComments",true);
        intent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // Mod comments use the same conversation-based id as ordinary messages from that chat.
        int hashcode = messageObj.getConversationID().hashCode();
        if(hashcode < 0) {
            hashcode*=-1;
        }

        PugNotification.with(context)
                .load()
                .identifier(hashcode)
                .title("ToonHive")
                .message(shortNotice)
                .smallIcon(R.drawable.ic_launcher)
                .flags(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .click(pIntent)
                .ticker(shortNotice)
                .lights(Color.parseColor("#f0ae00"), 850, 1000)
                .autoCancel(true)
                .simple()
                .build();

    }
    public void notifyUserOfNewMod(Question.Mod mod) {
        // Posts the mod on the bus, then notifies with a tap target of the toon named by
        // thisModificationToonID.
        BusProvider.getInstance().post(mod);
        String shortNotice = "New Mod on your toon!: " + mod.modShortDescription;
        Intent intent = new Intent(context,ToonViewer.class);
        intent.putExtra("questionID",mod.thisModificationToonID);
        intent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // The "Mod" prefix makes this id differ from a hash of the bare toon ID, as used
        // elsewhere.
        String hashcodeString = "Mod" + mod.thisModificationToonID;
        int hashcode = hashcodeString.hashCode();
        if(hashcode < 0) {
            hashcode*=-1;
        }

        PugNotification.with(context)
                .load()
                .identifier(hashcode)
                .title("ToonHive")
                .message(shortNotice)
                .smallIcon(R.drawable.ic_launcher)
                .flags(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .click(pIntent)
                .ticker(shortNotice)
                .lights(Color.parseColor("#f0ae00"), 850, 1000)
                .autoCancel(true)
                .simple()
                .build();

    }

    public void notifyUserOfNewTip(User.Tip tip) {
        // Posts the tip on the bus, then notifies; a tap opens Profile with the tip as Gson JSON
        // and the user name.
        BusProvider.getInstance().post(tip);
        String shortNotice = "Someone tipped you $$";
        Intent intent = new Intent(context,Profile.class);
        intent.putExtra("tipGsonString",new Gson().toJson(tip));
        intent.putExtra("userName",myUserName);
        intent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // The id comes from the tip's order ID, so different tips get separate notifications.
        int hashcode = tip.orderId.hashCode();
        if(hashcode < 0) {
            hashcode*=-1;
        }

        PugNotification.with(context)
                .load()
                .identifier(hashcode)
                .title("ToonHive")
                .message(shortNotice)
                .smallIcon(R.drawable.ic_launcher)
                .flags(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .click(pIntent)
                .ticker(shortNotice)
                .lights(Color.parseColor("#f0ae00"), 850, 1000)
                .autoCancel(true)
                .simple()
                .build();
    }

    public void notifyUserOfNewQuestion(String questionID) {
        // Reads the question once, through a listener that removes itself on the first snapshot,
        // before deciding whether to notify.
        final Firebase fireBase = basePaths.getNodePath(basePaths.Questions,"QuestionObjects");
        fireBase.child(questionID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                fireBase.child(questionID).removeEventListener(this);
                Question question = dataSnapshot.getValue(Question.class);
                if(question == null) {
                    Log.d("Simple notice:","question is null");
                    return;
                }
                // Only questions posted at or after this service started are announced, so
                // questions picked up when a listener first attaches stay silent.
                if((question.postTime.compareTo(startTime)>=0)) {
                    // Mods and the user's own questions never produce a new-question notification.
                    if(!question.isMod) {
                        // mods get no new toon notification
                        if (!question.creatorName.equals(myUserName)) {
                            Intent intent = new Intent(context,ToonViewer.class);
                            intent.putExtra("questionID", question.ID);
                            intent.setAction(Long.toString(System.currentTimeMillis()));
                            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                            // The id comes from the subject, so while one new-question
                            // notification for a subject is on screen, later questions in that
                            // subject are not posted.
                            int hashcode = question.subject.hashCode();
                            if(hashcode < 0) {
                                hashcode*=-1;
                            }
                            if(isNotfAlreadyShowing(hashcode)) {
                                return;
                            }

                            PugNotification.with(context)
                                    .load()
                                    .identifier(hashcode)
                                    .title("ToonHive")
                                    .message("New toon! Can you change the ending?")
                                    .smallIcon(R.drawable.ic_launcher)
                                    .flags(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                                    .click(pIntent)
                                    .ticker("New toon! Can you change the ending?")
                                    .lights(Color.parseColor("#f0ae00"), 850, 1000)
                                    .autoCancel(true)
                                    .simple()
                                    .build();

                        } else if(!mySubscribedSubjects.contains(question.subject)) {
                            Log.d("Simple notice:","wont show notification, because youre not subscribed to " + question.subject);
                        }

                    }
                }

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    public void listenAndUpdateLocalSubjectSubscriptionListThenListenForNewQuestions() {
        // Keeps mySubscribedSubjects equal to the user's subscribed subjects on every change; a
        // missing list becomes an empty set.
        Firebase fireBase = basePaths.getNodePath(basePaths.Users,myUserName,"subscribedSubjects");
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                GenericTypeIndicator<Set<String>> t = new GenericTypeIndicator<Set<String>>() {};
                Set<String> stringSet = dataSnapshot.getValue(t);
                if(stringSet != null) {
                    mySubscribedSubjects = stringSet;
                }
                else mySubscribedSubjects = new HashSet<>();

                // The first snapshot starts the per-subject question listeners through a single
                // user read.
                if(!hasLoadedSubscriptionList) {
                    hasLoadedSubscriptionList = true; // this makes sure we get user snapshot once
                    listenForSubscribedQuestions();
                }
                else {
                    //if subject list has been downloaded already, check for newly added subjects to listen new question events on subject.
                    for(String s: mySubscribedSubjects) {
                        Log.d("Simple notice:","in loop");
                        if(!mySubscribedSubjects.contains(s) && !originalSubscribedSubjects.contains(s)) {
                            // user added a new subject... subscribe for new quests.
                            subscribeToSubject(s);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        fireBase.addValueEventListener(listener);
        LiveFireBaseValueEventObject liveFireBaseValueEventObject = new LiveFireBaseValueEventObject(fireBase,listener);
        fbaseValueEventList.add(liveFireBaseValueEventObject);
    }

    public void listenForNewNotification() {
        // Handles each new entry under the user's notifications node; entries that arrive within
        // the first five seconds are left to showAllPendingNotification.
        Firebase fireBase = basePaths.getNodePath(basePaths.Users,myUserName,"notifications");
        ChildEventListener listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if(!soloNotificationsAllowed) {
                    // no solo notifications should show until old pending notifications have been shown.
                    return;
                }
                final NotifyObject notifyObject = dataSnapshot.getValue(NotifyObject.class);
                if(notifyObject == null) {
                    return;
                }
                // The user is read fresh for each entry so that muted questions are checked at the
                // time it arrives.
                Firebase ref = basePaths.getNodePath(basePaths.Users,myUserName);
                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        User user = dataSnapshot.getValue(User.class);
                        if(user == null) {
                            return;
                        }
                        if(!user.mutedQuestions.containsKey(notifyObject.questionID)) {
                            // Each type goes to its own builder; a type not matched here is not
                            // notified.
                            if (notifyObject.type.equals(NotifyObject.ACTIVITY_ON_QUESTION)) {
                                showResponseNotification(notifyObject);
                            } else if (notifyObject.type.equals(NotifyObject.MISSED_INVITE)) {
                                showMissedCallNotification(notifyObject);
                            }
                            else if(notifyObject.type.equals(NotifyObject.TRIGGER_NEW_REPLY)) {
                                showNewReplyOnYourResponseNotification(notifyObject);
                            } else if(notifyObject.type.equals(NotifyObject.TRIGGER_FOLLOW_UP_REPLY)) {
                                showFollowUpReplyResponseNotification(notifyObject);
                            }
                            else if (notifyObject.type.equals(NotifyObject.MISSED_INVITE)) {
                                showMissedCallNotification(notifyObject);
                            }
                            else if (notifyObject.type.equals(NotifyObject.MISSED_INVITE)) {
                                showMissedCallNotification(notifyObject);
                            }
                        }


                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        fireBase.addChildEventListener(listener);
        LiveFireBaseChildEventObject liveFireBaseChildEventObject = new LiveFireBaseChildEventObject(fireBase,listener);
        fbaseChildEventList.add(liveFireBaseChildEventObject);
    }

    public void showResponseNotification(final NotifyObject notifyObject) {
        // Reads the whole notifications node again to count how many response entries exist for
        // this question, so one notification can sum them up.
        Firebase fireBase = basePaths.getNodePath(basePaths.Users,myUserName,"notifications");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                GenericTypeIndicator<HashMap<String,NotifyObject>> t = new GenericTypeIndicator<HashMap<String, NotifyObject>>() {};
                HashMap<String,NotifyObject> stringNotifyObjectHashMap = dataSnapshot.getValue(t);
                // Counting covers every stored entry with the same question ID and the response
                // type, including the one that triggered this call.
                Collection<NotifyObject> values = stringNotifyObjectHashMap.values();
                int hits = 0;
                for(NotifyObject notifyObj: values) {
                    if((notifyObj.questionID.equals(notifyObject.questionID))&&(notifyObj.type.equals(NotifyObject.ACTIVITY_ON_QUESTION))) {
                        hits++;
                    }
                }
                String text = notifyObject.notifyText;
                // With more than one match the text becomes a count, for example 3 entries giving
                // "3 new responses on your toon"; otherwise the entry's own text is used.
                if(hits >1) {
                    text = hits + " new responses on your toon";
                }
                Intent intent = new Intent(context, ToonViewer.class);
                intent.putExtra("questionID", notifyObject.questionID);
                intent.setAction(Long.toString(System.currentTimeMillis()));
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                int hashcode = notifyObject.questionID.hashCode() + responsesHashcode;
                if(hashcode < 0) {
                    hashcode*=-1;
                }
                // While a notification with this id is on screen it is left as it is, not updated
                // with the new count.
                if(isNotfAlreadyShowing(hashcode)) {
                    return;
                }

                PugNotification.with(context)
                        .load()
                        .identifier(hashcode)
                        .title("ToonHive")
                        .message(text)
                        .smallIcon(R.drawable.ic_launcher)
                        .flags(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                        .priority(NotificationCompat.PRIORITY_MAX)
                        .click(pIntent)
                        .ticker(notifyObject.notifyText)
                        .lights(Color.parseColor("#f0ae00"), 850, 1000)
                        .autoCancel(true)
                        .simple()
                        .build();
            }


            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    public void showNewReplyOnYourResponseNotification(final NotifyObject notifyObject) {
        // Same counting and posting as showResponseNotification, applied to entries of the
        // new-reply type with the replies offset on the id.
        Firebase fireBase = basePaths.getNodePath(basePaths.Users,myUserName,"notifications");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                GenericTypeIndicator<HashMap<String,NotifyObject>> t = new GenericTypeIndicator<HashMap<String, NotifyObject>>() {};
                HashMap<String,NotifyObject> stringNotifyObjectHashMap = dataSnapshot.getValue(t);
                Collection<NotifyObject> values = stringNotifyObjectHashMap.values();
                int hits = 0;
                for(NotifyObject notifyObj: values) {
                    if((notifyObj.questionID.equals(notifyObject.questionID))&&(notifyObj.type.equals(NotifyObject.TRIGGER_NEW_REPLY))) {
                        hits++;
                    }
                }
                String text = notifyObject.notifyText;
                if(hits >1) {
                    text = hits + " new replies on your Toon response";
                }
                Intent intent = new Intent(context, ToonViewer.class);
                intent.putExtra("questionID", notifyObject.questionID);
                intent.setAction(Long.toString(System.currentTimeMillis()));
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                int hashcode = notifyObject.questionID.hashCode() + repliesHashcode;
                if(hashcode < 0) {
                    hashcode*=-1;
                }
                if(isNotfAlreadyShowing(hashcode)) {
                    return;
                }

                PugNotification.with(context)
                        .load()
                        .identifier(hashcode)
                        .title("ToonHive")
                        .message(text)
                        .smallIcon(R.drawable.ic_launcher)
                        .flags(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                        .priority(NotificationCompat.PRIORITY_MAX)
                        .click(pIntent)
                        .ticker(notifyObject.notifyText)
                        .lights(Color.parseColor("#f0ae00"), 850, 1000)
                        .autoCancel(true)
                        .simple()
                        .build();
            }


            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    public void showFollowUpReplyResponseNotification(final NotifyObject notifyObject) {
        // Same counting and posting as showResponseNotification, applied to follow-up reply
        // entries; the count text names the question's subject.
        Firebase fireBase = basePaths.getNodePath(basePaths.Users,myUserName,"notifications");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                GenericTypeIndicator<HashMap<String,NotifyObject>> t = new GenericTypeIndicator<HashMap<String, NotifyObject>>() {};
                HashMap<String,NotifyObject> stringNotifyObjectHashMap = dataSnapshot.getValue(t);
                Collection<NotifyObject> values = stringNotifyObjectHashMap.values();
                int hits = 0;
                for(NotifyObject notifyObj: values) {
                    if((notifyObj.questionID.equals(notifyObject.questionID))&&(notifyObj.type.equals(NotifyObject.TRIGGER_FOLLOW_UP_REPLY))) {
                        hits++;
                    }
                }
                String text = notifyObject.notifyText;
                if(hits >1) {
                    text = hits + " new follow up on your " + notifyObject.questionSubject + " reply";
                }
                Intent intent = new Intent(context, ToonViewer.class);
                intent.putExtra("questionID", notifyObject.questionID);
                intent.setAction(Long.toString(System.currentTimeMillis()));
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                int hashcode = notifyObject.questionID.hashCode() + followUpRepliesHashcode;
                if(hashcode < 0) {
                    hashcode*=-1;
                }
                if(isNotfAlreadyShowing(hashcode)) {
                    return;
                }

                PugNotification.with(context)
                        .load()
                        .identifier(hashcode)
                        .title("ToonHive")
                        .message(text)
                        .smallIcon(R.drawable.ic_launcher)
                        .flags(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                        .priority(NotificationCompat.PRIORITY_MAX)
                        .click(pIntent)
                        .ticker(notifyObject.notifyText)
                        .lights(Color.parseColor("#f0ae00"), 850, 1000)
                        .autoCancel(true)
                        .simple()
                        .build();
            }


            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    public void showMissedCallNotification(final NotifyObject notifyObject) {
        // Counts missed-invite entries for this question and builds a count text worded by whether
        // the user created the question.
        Firebase fireBase = basePaths.getNodePath(basePaths.Users,myUserName,"notifications");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                GenericTypeIndicator<HashMap<String,NotifyObject>> t = new GenericTypeIndicator<HashMap<String, NotifyObject>>() {};
                HashMap<String,NotifyObject> stringNotifyObjectHashMap = dataSnapshot.getValue(t);
                Collection<NotifyObject> values = stringNotifyObjectHashMap.values();
                int hits = 0;
                for(NotifyObject notifyObj: values) {
                    if((notifyObj.questionID.equals(notifyObject.questionID))&&(notifyObj.type.equals(NotifyObject.MISSED_INVITE))) {
                        hits++;
                    }
                }

                String text = notifyObject.notifyText;
                if(hits >1) {
                    // For more than one invite the entry's affiliatedQuestion supplies the creator
                    // and subject, so that question is read only in this branch.
                    Question question = notifyObject.affiliatedQuestion;
                    if(question.creatorName.equals(myUserName)) {
                        text = hits + " missed invites to your toon";
                    } else {
                        String thingy = "subject";
                        // The article follows the subject's first letter: a subject "art" gives
                        // "an art" and "math" gives "a math".
                        if(beginsWithVowel(question.subject)) {
                            thingy = "an " + question.subject;
                        } else {
                            thingy = "a " + question.subject;
                        }
                        text = hits + " missed invites to" + " " + thingy + " toon";
                    }
                }
                Intent intent = new Intent(context, ToonViewer.class);
                intent.putExtra("questionID", notifyObject.questionID);
                intent.setAction(Long.toString(System.currentTimeMillis()));
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                int hashcode = notifyObject.questionID.hashCode() + invitesHashcode;
                if(hashcode < 0) {
                    hashcode*=-1;
                }
                if(isNotfAlreadyShowing(hashcode)) {
                    return;
                }
                // A failure while building the notification is logged together with the id sum
                // before it was made non-negative, and the method goes on.
                try {
                    PugNotification.with(context)
                            .load()
                            .identifier(hashcode)
                            .title("ToonHive")
                            .message(text)
                            .smallIcon(R.drawable.ic_launcher)
                            .flags(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                            .priority(NotificationCompat.PRIORITY_MAX)
                            .click(pIntent)
                            .ticker(notifyObject.notifyText)
                            .lights(Color.parseColor("#f0ae00"), 850, 1000)
                            .autoCancel(true)
                            .simple()
                            .build();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("Simple notice:","hash " +(notifyObject.questionID.hashCode() + invitesHashcode));
                }
                Log.d("Simple notice:","should show missed call notification now ----B");
            }


            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }


    public boolean beginsWithVowel(String yeaString) {
        // Only the first character, lowercased, is checked against "aeiou", so "Y" counts as a
        // consonant; an empty string makes charAt throw.
        char c = yeaString.charAt(0);
        String vowels = "aeiou";
        if(vowels.indexOf(Character.toLowerCase(c)) != -1) {
            return true;
        }
      return  false;
    }

    public void showAllPendingNotification () {
        // Reads all stored notifications once at startup; when the node is missing the snapshot
        // gives null and nothing is shown.
        Firebase fireBase = basePaths.getNodePath(basePaths.Users,myUserName,"notifications");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        GenericTypeIndicator<HashMap<String,NotifyObject>> t = new GenericTypeIndicator<HashMap<String, NotifyObject>>() {};
                        HashMap<String,NotifyObject> stringNotifyObjectHashMap = dataSnapshot.getValue(t);
                        if(stringNotifyObjectHashMap == null) {
                            Log.d("Simple notice:","notifications are empty");
                            return;
                        }
                        showAllPending(stringNotifyObjectHashMap);
                    }


                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                }
        );
    }

    /**
     * Shared builder for the grouped notifications; the caller works out the id and text and
     * checks isNotfAlreadyShowing first.
     */
    public void notifyUser(int hashcode, String questionID, String text) {
        Intent intent = new Intent(context, ToonViewer.class);
        intent.putExtra("questionID", questionID);
        intent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        PugNotification.with(context)
                .load()
                .identifier(hashcode)
                .title("ToonHive")
                .message(text)
                .smallIcon(R.drawable.ic_launcher)
                .flags(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .priority(NotificationCompat.PRIORITY_MAX)
                .click(pIntent)
                .ticker(text)
                .lights(Color.parseColor("#f0ae00"), 850, 1000)
                .autoCancel(true)
                .simple()
                .build();

    }

    public void showAllPending(final HashMap<String,NotifyObject> hashMapWithCode) {
        // groups pending notifications per question and type, then shows one notification per group
        Firebase ref = basePaths.getNodePath(basePaths.Users,myUserName);
        // The user is read once so that muted questions can be left out of every group.
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);
                if(user == null) {
                    return;
                }
                // first the responses
                HashMap<String,Integer> responsesMap = new HashMap<>();
                // Counting per question: the first entry stores 1 and each later one stores the
                // previous value plus one; for example three response entries for question q1 and
                // one for q2 give {q1: 3, q2: 1}.
                for(NotifyObject notifyObj: hashMapWithCode.values()) {
                    if(notifyObj.type.equals(NotifyObject.ACTIVITY_ON_QUESTION)) {
                        int currentHits = 1;
                        if(responsesMap.get(notifyObj.questionID) != null) {
                            currentHits  = responsesMap.get(notifyObj.questionID);
                            currentHits++;
                        }
                        // Entries for muted questions never enter the map, so a muted question
                        // gets no grouped notification at all.
                        if (!user.mutedQuestions.containsKey(notifyObj.questionID)) {
                            responsesMap.put(notifyObj.questionID,currentHits);
                        }
                    }
                }

                // then the main loop.. the one pushing the notification
                for(Map.Entry<String, Integer> hit: responsesMap.entrySet()) {
                    String questionID = hit.getKey();
                    int hits = hit.getValue();
                    String text = "";
                    // A question with a single entry shows that entry's own text; with several,
                    // the count text is used instead.
                    if(hits <= 1) {
                        for(NotifyObject notifyObj: hashMapWithCode.values()) {
                            if((notifyObj.questionID.equals(questionID))&&(notifyObj.type.equals(NotifyObject.ACTIVITY_ON_QUESTION))) {
                                text = notifyObj.notifyText;
                                break;
                            }
                        }
                    } else
                        text = hits + " new responses on your toon";

                    int hashcode = questionID.hashCode() + responsesHashcode;
                    if(hashcode < 0) {
                        hashcode*=-1;
                    }
                    // An id already on screen is skipped with continue, so the other questions in
                    // the group are still handled.
                    if(isNotfAlreadyShowing(hashcode)) {
                        continue;
                    }
                    notifyUser(hashcode, questionID, text);

                }

                // now for the invites
                HashMap<String, Integer> invitesMap = new HashMap<>();

                for(NotifyObject notifyObj: hashMapWithCode.values()) {
                    if(notifyObj.type.equals(NotifyObject.MISSED_INVITE)) {
                        int currentHits = 1;
                        if(invitesMap.get(notifyObj.questionID) != null) {
                            currentHits  = invitesMap.get(notifyObj.questionID);
                            currentHits++;
                        }
                        if (!user.mutedQuestions.containsKey(notifyObj.questionID)) {
                            invitesMap.put(notifyObj.questionID,currentHits);
                        }
                    }
                }

                // Invites are grouped the same way, with the invites offset on the id so they can
                // show next to a response notification for the same question.
                for(Map.Entry<String, Integer> hit: invitesMap.entrySet()) {
                    String questionID = hit.getKey();
                    int hits = hit.getValue();
                    String text = "";
                    if(hits <= 1) {
                        for(NotifyObject notifyObj: hashMapWithCode.values()) {
                            if((notifyObj.questionID.equals(questionID))&&(notifyObj.type.equals(NotifyObject.MISSED_INVITE))) {
                                text = notifyObj.notifyText;
                                break;
                            }
                        }
                    }
                    else {
                        NotifyObject notifyObj = null;
                        // The affiliatedQuestion comes from the last entry, of any type, whose
                        // question ID matches in the map's iteration order.
                        for(NotifyObject n: hashMapWithCode.values()) if(n.questionID.equals(questionID)) notifyObj = n;
                        Question question = notifyObj.affiliatedQuestion;
                        String thingy = "subject";
                        if(beginsWithVowel(question.subject)) {
                            thingy = "an " + question.subject;
                        } else {
                            thingy = "a " + question.subject;
                        }
                        text = hits + " missed invites on" + " " + thingy + " toon";
                    }


                    int hashcode = questionID.hashCode() + invitesHashcode;
                    if(hashcode < 0) {
                        hashcode*=-1;
                    }
                    if(isNotfAlreadyShowing(hashcode)) {
                        continue;
                    }
                    notifyUser(hashcode, questionID, text);

                }

                // now for the new replies
                HashMap<String, Integer> repliesMap = new HashMap<>();

                for(NotifyObject notifyObj: hashMapWithCode.values()) {
                    if(notifyObj.type.equals(NotifyObject.TRIGGER_NEW_REPLY)) {
                        int currentHits = 1;
                        if(repliesMap.get(notifyObj.questionID) != null) {
                            currentHits  = repliesMap.get(notifyObj.questionID);
                            currentHits++;
                        }
                        if (!user.mutedQuestions.containsKey(notifyObj.questionID)) {
                            repliesMap.put(notifyObj.questionID,currentHits);
                        }
                    }
                }

                // New replies use the same grouping, and for several replies the count text names
                // the question's title.
                for(Map.Entry<String, Integer> hit: repliesMap.entrySet()) {
                    String questionID = hit.getKey();
                    int hits = hit.getValue();
                    String text = "";
                    if(hits <= 1) {
                        for(NotifyObject notifyObj: hashMapWithCode.values()) {
                            if((notifyObj.questionID.equals(questionID))&&(notifyObj.type.equals(NotifyObject.TRIGGER_NEW_REPLY))) {
                                text = notifyObj.notifyText;
                                break;
                            }
                        }
                    } else {
                        NotifyObject notifyObj = null;
                        for(NotifyObject n: hashMapWithCode.values()) if(n.questionID.equals(questionID)) notifyObj = n;
                        Question question = notifyObj.affiliatedQuestion;
                        text = hits + " new replies on your " + "'" + question.title + "' response";
                    }

                    int hashcode = questionID.hashCode() + repliesHashcode;
                    if(hashcode < 0) {
                        hashcode*=-1;
                    }
                    if(isNotfAlreadyShowing(hashcode)) {
                        continue;
                    }
                    notifyUser(hashcode, questionID, text);

                }

                // now for the follow up replies
                HashMap<String, Integer> followUpRepliesMap = new HashMap<>();

                for(NotifyObject notifyObj: hashMapWithCode.values()) {
                    if(notifyObj.type.equals(NotifyObject.TRIGGER_FOLLOW_UP_REPLY)) {
                        int currentHits = 1;
                        if(followUpRepliesMap.get(notifyObj.questionID) != null) {
                            currentHits  = followUpRepliesMap.get(notifyObj.questionID);
                            currentHits++;
                        }
                        if (!user.mutedQuestions.containsKey(notifyObj.questionID)) {
                            followUpRepliesMap.put(notifyObj.questionID,currentHits);
                        }
                    }
                }

                // Follow-up replies are grouped last, with their own offset on the id and the
                // question's title in the count text.
                for(Map.Entry<String, Integer> hit: followUpRepliesMap.entrySet()) {
                    String questionID = hit.getKey();
                    int hits = hit.getValue();
                    String text = "";
                    if(hits <= 1) {
                        for(NotifyObject notifyObj: hashMapWithCode.values()) {
                            if((notifyObj.questionID.equals(questionID))&&(notifyObj.type.equals(NotifyObject.TRIGGER_FOLLOW_UP_REPLY))) {
                                text = notifyObj.notifyText;
                                break;
                            }
                        }
                    } else {
                        NotifyObject notifyObj = null;
                        for(NotifyObject n: hashMapWithCode.values()) if(n.questionID.equals(questionID)) notifyObj = n;
                        Question question = notifyObj.affiliatedQuestion;
                        text = hits + " new follow up on your comment " + "'" + question.title + "' reply";
                    }

                    int hashcode = questionID.hashCode() + followUpRepliesHashcode;
                    if(hashcode < 0) {
                        hashcode*=-1;
                    }
                    if(isNotfAlreadyShowing(hashcode)) {
                        continue;
                    }
                    notifyUser(hashcode, questionID, text);

                }

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    public void waitAndAllowSoloNotifications() {
        // Flips the flag once after 5000 ms and never turns it back off, so the gate only covers
        // the start of the service.
        Runnable turnSolosOnRunnable = new Runnable() {
            @Override
            public void run() {
              soloNotificationsAllowed = true;
            }
        };
        // A Handler made without a Looper uses the calling thread's looper; here that is the
        // thread running onStartCommand.
        Handler handler = new Handler();
        handler.postDelayed(turnSolosOnRunnable,5000);
    }

    public void startRingerIfSessionIsStillLive(final User.Ring ringer) {

    }

    public void resetMyOnlineStatusIfNotOffline(final User user) {
            // Same status rule as in checkForWrongOnlineStatus without the initialised check or
            // the ringer reset: OFFLINE and AVAILABLE are left as they are, and any other status
            // becomes AVAILABLE and is saved.
            if(!user.onlineStatus.equals(User.OFFLINE)) {
                if(!user.onlineStatus.equals(User.AVAILABLE)) {
                    user.onlineStatus = User.AVAILABLE;
                    updateUserObj(user);
                    Log.d("Simple notice:", "online status has been reset to Available.");
                }
            }
    }

    public void updateUserObj(User user) {
        // Writes the whole user object under its name, replacing every field stored for that user.
        Firebase ref = basePaths.getNodePath(basePaths.Users);
        ref.child(user.name).setValue(user);
    }

    private void runAsForeground(){
        // Posts an ongoing notification that opens MainActivity and moves the service to the
        // foreground; FLAG_CANCEL_CURRENT replaces any matching pending intent made earlier.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification=new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("LearnStation")
                .setContentText("online")
                .setContentIntent(pendingIntent).build();

        startForeground(4289, notification);
    }

    public void startAlarmForAutomaticServiceRestart() {
        // The broadcast goes to SensorRestarterBroadcastReceiver, and RTC_WAKEUP wakes the device
        // when the alarm fires.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0,new Intent(this, SensorRestarterBroadcastReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Cancelling first drops any alarm scheduled earlier with the same pending intent, so
        // calling this again does not leave two schedules.
        alarmManager.cancel(alarmIntent);
        // Fire every five minutes, first after one interval.
        long interval = 5*60*1_000L;
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,interval, alarmIntent);
    }

    public void downloadMyObjectsInBG() {
        ToolBox toolBox = new ToolBox(true,context,true);
    }
    /**
     * Keeps a value listener together with the reference it was added to, so that exact listener
     * can later be removed from that reference.
     */
    public static class LiveFireBaseValueEventObject {
        public Firebase fireBase;
        public ValueEventListener valueEventLister;

        public LiveFireBaseValueEventObject(Firebase fireBase, ValueEventListener valueEventLister) {
            this.fireBase = fireBase;
            this.valueEventLister = valueEventLister;
        }
    }
    /**
     * Same pairing for child listeners; its field valueEventLister holds a ChildEventListener.
     */
    public static class LiveFireBaseChildEventObject {
        public Firebase fireBase;
        public ChildEventListener valueEventLister;

        public LiveFireBaseChildEventObject(Firebase fireBase, ChildEventListener valueEventLister) {
            this.fireBase = fireBase;
            this.valueEventLister = valueEventLister;
        }
    }
    public String getTimeString() {
        // Uses the device's default locale and time zone, and isSameDay parses with the same
        // pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm:ss zzz yyyy");
        return  sdf.format(new Date());
    }
    /**
     * Parses a getTimeString value and reports whether it falls on today's year and day of year in
     * the default time zone.
     */
    public boolean isSameDay(String timeString) {
        DateFormat df = new SimpleDateFormat("MMM dd HH:mm:ss zzz yyyy");
        Date date = null;
        try {
            date = df.parse(timeString);
            String newDateString = df.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
            // A string that cannot be parsed falls back to the current time, so it counts as the
            // same day.
            date = new Date();
        }
        Calendar calnow = Calendar.getInstance();
        Calendar calsch = Calendar.getInstance();
        calnow.setTime(date);
        calsch.setTime(new Date());

        if (calnow.get(Calendar.YEAR) == calsch.get(Calendar.YEAR)
                && calnow.get(Calendar.DAY_OF_YEAR) == calsch.get(Calendar.DAY_OF_YEAR)
                ) {
            return  true;
        }
        return false;
    }
    public boolean isNotfAlreadyShowing(int requestCode) {
        // getActiveNotifications exists only from Android M on; on older versions this always
        // returns false, so notifications are posted without a duplicate check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();

            for (StatusBarNotification notification : activeNotifications) {
                // Only the notification id is compared, so any active notification with the same
                // id matches, whatever its tag.
                if (notification.getId() == requestCode)
                    return true;
            }
        }

        return false;
    }

    public void toast(final String theText) {
        // Runs on the main thread through AsyncJob, so a toast can be requested from any thread;
        // it shows centred for the long duration.
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast toast =Toast.makeText(getApplicationContext(),theText,Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,0,0);
                toast.show();
            }
        });
    }

    public String getCurrentUserName() {
        com.alroza.flipplanet.util.TinyDB tinyDB = new com.alroza.flipplanet.util.TinyDB(getApplicationContext());
        // Reads the signed-in name from TinyDB; an empty value is turned into null, which onCreate
        // and onDestroy treat as no user signed in.
        String userName = tinyDB.getString("SignedInUser");
        if(userName.isEmpty()) {
            userName = null;
        }
        return userName;
    }
}
