/*
 * Shows one user's profile and a private chat, both backed by Firebase. onCreate reads the profile
 * user's node once. On one's own profile, or when the intent asks for it, it also listens to every
 * subscribed conversation to fill a preview list. A chat opens from a message in the intent, from
 * a tap on a preview, or, on someone else's profile, from the pair's conversation ID. Only one
 * chat listener is live at a time: openChat stops the previous one, onPause stops it and onResume
 * reopens the same chat. The preview listeners stay attached until onDestroy. Sending a message
 * posts it to the chat node and relies on the chat listener to display it.
 */
package com.alroza.learnstation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.learnstation.util.MessageObj;
import com.alroza.learnstation.util.MessagesPreviewAdapter;
import com.alroza.learnstation.util.MessagingPrivateAdapter;
import com.alroza.learnstation.util.PeopleLoader;
import com.alroza.learnstation.util.QuestionsLoaderB;
import com.alroza.learnstation.util.User;
import com.alroza.soundwand.R;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;
import com.sephiroth.hlistview.widget.HListView;

import java.util.ArrayList;

/** A user's profile: toons, people, messages, tips. */
public class Profile extends Activity {

    /**
     * Static and public, so any code can read whether a profile screen is in the foreground. It is
     * set in onResume and cleared in onPause.
     */
    public static boolean active = false;

    public Context context;
    public TinyDB tinydb;
    public BasePaths basePaths;
    public Dicasso dicasso;
    public boolean meViewingMe;
    public int screenWidth, screenHeight;
    /**
     * chatID and chatWith stay set through onPause, so onResume can reopen the same conversation.
     */
    public String myUserName, userName, chatID, chatWith;
    QuestionsLoaderB questionsLoaderB;
    PeopleLoader followingLoader, followersLoader;
    MessagesPreviewAdapter messagesPreviewAdapter;
    MessagingPrivateAdapter messagingPrivateAdapter;
    ListView chatListView;
    Firebase chatMessages;
    ChildEventListener chatListener;
    Firebase subscribedChats;
    ChildEventListener subscribedListener;
    /**
     * Kept in step: the listener at index i belongs to the reference at index i, so onDestroy can
     * detach each pair.
     */
    ArrayList<Firebase> conversationRefs = new ArrayList<>();
    ArrayList<ChildEventListener> conversationListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        context = this;
        tinydb = new TinyDB(context);
        basePaths = new BasePaths();
        dicasso = Dicasso.getInstance(tinydb, context);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Empty when no one is signed in (the TinyDB default), which skips the automatic pair chat
        // below.
        myUserName = tinydb.getString("SignedInUser");
        userName = getIntent().getStringExtra("userName");
        // True only when the profile shown belongs to the signed-in user.
        meViewingMe = myUserName.equals(userName);
        ((TextView) findViewById(R.id.profile_user_name_tv)).setText(userName);
        questionsLoaderB = new QuestionsLoaderB((HListView) findViewById(R.id.profile_toons_listview), this, dicasso);
        followingLoader = new PeopleLoader((HListView) findViewById(R.id.profile_following_listview), this, dicasso);
        followersLoader = new PeopleLoader((HListView) findViewById(R.id.profile_followers_listview), this, dicasso);
        loadUser();
        findViewById(R.id.profile_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        // Conversation previews load for one's own profile, or for another user's profile when the
        // intent sets showMessaging.
        if (meViewingMe || getIntent().getBooleanExtra("showMessaging", false)) loadConversations();
        String messageJson = getIntent().getStringExtra("messageGsonString");
        // A message passed as JSON opens its own conversation. Otherwise, on someone else's
        // profile while signed in, the two names are ordered with compareTo and joined with a
        // dash, so bob and alice both reach alice-bob.
        if (messageJson != null) openChat(new Gson().fromJson(messageJson, MessageObj.class));
        // one conversation per pair of users
        else if (!meViewingMe && !myUserName.isEmpty())
            openChat(myUserName.compareTo(userName) < 0 ? myUserName + "-" + userName : userName + "-" + myUserName, userName);
        String tipJson = getIntent().getStringExtra("tipGsonString");
        if (tipJson != null) {
            User.Tip tip = new Gson().fromJson(tipJson, User.Tip.class);
            // The tip is only shown as a toast; nothing is stored.
            Toast.makeText(context, tip.fromUser + " tipped you $" + tip.amount, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // chatListener is null after onPause, so this reopens only a chat that was open. openChat
        // builds a new adapter, and Firebase replays the existing messages to the new listener, so
        // the list is rebuilt rather than duplicated.
        if (chatID != null && chatListener == null) openChat(chatID, chatWith); // back on the screen: the chat listens again
    }

    @Override
    protected void onPause() {
        active = false;
        // Cleared while the screen is paused; openChat writes it again.
        tinydb.remove("activeChatID");
        stopChat();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // subscribedChats is set together with subscribedListener in loadConversations, so this
        // one null check covers both.
        if (subscribedListener != null) subscribedChats.removeEventListener(subscribedListener);
        // Each conversation listener is removed from its own reference, which depends on the two
        // lists having been filled together.
        for (int i = 0; i < conversationRefs.size(); i++) conversationRefs.get(i).removeEventListener(conversationListeners.get(i));
        super.onDestroy();
    }

    public void loadUser() {
        // A single read, so later changes to the user's node do not refresh the profile.
        basePaths.getNodePath(basePaths.Users, userName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                // A missing user node leaves the lists and the tip total as they were laid out.
                if (user == null) return;
                questionsLoaderB.loadQuestions(new ArrayList<>(user.askedQuestionsIDs), "All");
                followingLoader.loadQuestions(new ArrayList<>(user.peopleIFollow.keySet()), "All");
                followersLoader.loadQuestions(new ArrayList<>(user.peopleFollowingMe.keySet()), "All");
                float tips = 0;
                // Sums every tip in the jar; for example, tips of 1.5 and 2 show "Tips: $3.5".
                for (User.Tip tip : user.tipJar.tips.values()) tips += tip.amount;
                ((TextView) findViewById(R.id.profile_tips_tv)).setText("Tips: $" + tips);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    public void loadConversations() {
        messagesPreviewAdapter = new MessagesPreviewAdapter(this);
        ListView messagesListView = (ListView) findViewById(R.id.profile_messages_listview);
        messagesListView.setAdapter(messagesPreviewAdapter);
        messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openChat((MessageObj) messagesPreviewAdapter.getItem(position));
            }
        });
        subscribedChats = basePaths.getNodePath(basePaths.Users, myUserName, "subScribedChatsIDs");
        // Fires once for each chat ID already stored and again for each one added later. Each ID
        // gets its own listener on that conversation's messages node.
        subscribedListener = subscribedChats.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String s) {
                Firebase conversation = basePaths.getNodePath(basePaths.Chats, (String) snapshot.getValue(), "messages");
                conversationRefs.add(conversation);
                conversationListeners.add(conversation.addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot snapshot, String s) {
                        MessageObj message = snapshot.getValue(MessageObj.class);
                        // A message counts as seen when the signed-in user's name is a key in its
                        // seenLog.
                        if (message.seenLog.containsKey(myUserName)) message.readSatus = MessageObj.seen;
                        // Every message of every subscribed conversation goes to the preview
                        // adapter as it arrives, with its seen status already set.
                        messagesPreviewAdapter.addMessage(message, 0);
                    }
                    public void onChildChanged(DataSnapshot snapshot, String s) {}
                    public void onChildRemoved(DataSnapshot snapshot) {}
                    public void onChildMoved(DataSnapshot snapshot, String s) {}
                    public void onCancelled(FirebaseError firebaseError) {}
                }));
            }
            public void onChildChanged(DataSnapshot snapshot, String s) {}
            public void onChildRemoved(DataSnapshot snapshot) {}
            public void onChildMoved(DataSnapshot snapshot, String s) {}
            public void onCancelled(FirebaseError firebaseError) {}
        });
    }

    public void openChat(MessageObj message) {
        // The other party is the first recipient when the signed-in user wrote the message, and
        // the author otherwise.
        openChat(message.getConversationID(), message.getAuthor().equals(myUserName) ? message.reciepientNames.get(0) : message.getAuthor());
    }

    public void openChat(final String conversationID, String with) {
        stopChat(); // the conversation open before stops coming into the chat
        chatID = conversationID;
        chatWith = with;
        // Records which conversation is on screen; onPause removes it.
        tinydb.putString("activeChatID", conversationID);
        findViewById(R.id.profile_message_et).setVisibility(View.VISIBLE);
        findViewById(R.id.profile_send_btn).setVisibility(View.VISIBLE);
        // A fresh adapter each time, so the previous conversation's messages leave the list.
        messagingPrivateAdapter = new MessagingPrivateAdapter(this);
        chatListView = (ListView) findViewById(R.id.profile_chat_listview);
        chatListView.setAdapter(messagingPrivateAdapter);
        chatListView.setVisibility(View.VISIBLE);
        // each message, the ones there and the ones that arrive while the chat is open (mine too), is shown once
        chatMessages = basePaths.getNodePath(basePaths.Chats, conversationID, "messages");
        chatListener = chatMessages.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot child, String s) {
                MessageObj message = child.getValue(MessageObj.class);
                // The push key of the message node becomes the message ID.
                message.ID = child.getKey();
                if (message.seenLog.containsKey(myUserName)) message.readSatus = MessageObj.seen;
                boolean mine = message.getAuthor().equals(myUserName);
                messagingPrivateAdapter.addMessage(message, mine
                        ? MessagingPrivateAdapter.DIRECTION_OUTGOING : MessagingPrivateAdapter.DIRECTION_INCOMING);
                // Own messages and messages already seen stop here. Only an unseen incoming
                // message marks the chat as read, and also its preview when previews are loaded.
                if (mine || message.readSatus.equals(MessageObj.seen)) return;
                messagingPrivateAdapter.markMessagesAsRead();
                if (messagesPreviewAdapter != null) messagesPreviewAdapter.markAmessageAsReadInConvList(conversationID);
            }
            public void onChildChanged(DataSnapshot snapshot, String s) {}
            public void onChildRemoved(DataSnapshot snapshot) {}
            public void onChildMoved(DataSnapshot snapshot, String s) {}
            public void onCancelled(FirebaseError firebaseError) {}
        });
    }

    void stopChat() {
        // chatMessages is assigned before chatListener, so a non-null listener always has the node
        // it was attached to.
        if (chatListener != null) chatMessages.removeEventListener(chatListener);
        // Null marks the chat as stopped; onResume checks this before reopening.
        chatListener = null;
    }

    public void sendMessage() {
        EditText messageET = (EditText) findViewById(R.id.profile_message_et);
        String text = messageET.getText().toString().trim();
        // Blank or whitespace-only text sends nothing and leaves the field as typed.
        if (text.isEmpty()) return;
        // Uses the adapter count to tell whether the open chat shows any messages yet. It needs
        // openChat to have run first, because messagingPrivateAdapter and chatID are set there.
        if (messagingPrivateAdapter.getCount() == 0) {
            // a new conversation: both users subscribe to it
            basePaths.getNodePath(basePaths.Users, myUserName, "subScribedChatsIDs").push().setValue(chatID);
            basePaths.getNodePath(basePaths.Users, chatWith, "subScribedChatsIDs").push().setValue(chatID);
        }
        MessageObj message = new MessageObj(text, chatID, myUserName, "", chatWith);
        // push creates a new child key under messages, and keys made this way sort in creation
        // order.
        basePaths.getNodePath(basePaths.Chats, chatID, "messages").push().setValue(message); // the chat's listener shows it
        messageET.setText("");
    }

    public float DpToPixel(float dp) {
        // Converts dp to pixels against the 160 dpi baseline; at 480 dpi, 10 dp gives 30 px.
        return dp * (getResources().getDisplayMetrics().densityDpi / 160f);
    }
}
