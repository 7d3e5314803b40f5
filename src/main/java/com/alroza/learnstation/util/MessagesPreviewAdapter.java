package com.alroza.learnstation.util;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alroza.learnstation.Profile;
import com.alroza.soundwand.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * One preview row per conversation. The row shows the message held for that conversation in
 * conversations, and rows are ordered newest first after each refresh.
 */
public class MessagesPreviewAdapter extends BaseAdapter {

    public static final int DIRECTION_INCOMING = 0;
    public static final int DIRECTION_OUTGOING = 1;

    ViewHolder viewHolder;

    private class ViewHolder {
        TextView txtMessage;
        TextView txtSender;
        TextView txtDate;
        ImageView userPic;
        TextView txtUnreadCount;
        TextView widgetIndexTv;
    }

    private ArrayList<MessageObj> mMessages;
    private LayoutInflater mInflater;

    private SimpleDateFormat mFormatter;
    Profile profile;

    /**
     * The first addMessage schedules one delayed refresh. Messages that arrive before it fires
     * only update the map, so a burst of initial messages causes a single redraw.
     */
    boolean initialLoadOfMessages = true;
    boolean waitingForInitialLoadToComplete = true;

    /**
     * Keyed by conversation ID. A later addMessage for the same ID replaces the stored message,
     * whatever its timestamp.
     */
    public HashMap<String,MessageObj> conversations = new HashMap<>();
    public HashMap<String, User> userObjs = new HashMap<>();
    PrettyTime prettyTime = new PrettyTime();


    /**
     * Each delayed refresh captures the token value current when it was scheduled. It runs only if
     * the value is still the same when it fires.
     */
    int refreshToken;

    public MessagesPreviewAdapter(Profile profile) {
        super();
        this.profile = profile;

        mInflater = profile.getLayoutInflater();
        mMessages = new ArrayList<>();
        mFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        refreshToken = 0;
    }

    public void addMessage(final MessageObj msg, int position){

        String key = msg.getConversationID();
        conversations.put(key,msg);

        // Only the very first call schedules the delayed refresh. After that refresh has run,
        // every call redraws at once.
        if(initialLoadOfMessages){
            waitAndRefreshList(++refreshToken,500);
        } else if(!waitingForInitialLoadToComplete){
            refreshListView();
        }


        // Cleared after the first call, so addMessage never schedules a second delayed refresh.
        initialLoadOfMessages = false;

    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Every row uses the same layout, so only type 0 is ever reported.
     */
    @Override
    public int getItemViewType(int position) {
        return DIRECTION_INCOMING;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Object getItem(int i) {
        return mMessages.get(i);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        int direction = getItemViewType(position);
        int layoutResId = 0;

        if (convertView == null) {

            layoutResId = R.layout.message_preview_widget;

            convertView = mInflater.inflate(layoutResId, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.widgetIndexTv = (TextView) convertView.findViewById(R.id.widget_index_textview);
            viewHolder.userPic = (ImageView) convertView.findViewById(R.id.profile_pic_imageview);

            viewHolder.txtSender = (TextView) convertView.findViewById(R.id.username_tv);
            viewHolder.txtMessage = (TextView) convertView.findViewById(R.id.last_message_preview);
            viewHolder.txtDate = (TextView) convertView.findViewById(R.id.send_time_tv);
            viewHolder.txtUnreadCount = (TextView) convertView.findViewById(R.id.message_count_tv);

            adjustWidgetSize(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        MessageObj message = mMessages.get(position);

        String username = "";

        // Shown 1-based: position 0 displays "1".
        viewHolder.widgetIndexTv.setText(String.valueOf(position+1));


        boolean iAmMessageAuthor = message.getAuthor().equals(profile.myUserName);

        if(iAmMessageAuthor){
            username = message.reciepientNames.get(0);
            if(message.getAttachedPhotoDriveID() == null) {
                viewHolder.txtMessage.setText("me: " + message.getMessage());
            } else {
                viewHolder.txtMessage.setText("me: 📷 Photo");
            }
        } else {
            username = message.getAuthor();
            if(message.getAttachedPhotoDriveID() == null) {
                viewHolder.txtMessage.setText(message.getMessage());
            } else {
                viewHolder.txtMessage.setText("📷 Photo");
            }
        }

        // The unread badge shows only for messages from others that are not yet marked seen.
        if(iAmMessageAuthor || message.readSatus.equals(MessageObj.seen)){
            viewHolder.txtUnreadCount.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.txtUnreadCount.setVisibility(View.VISIBLE);
        }


        // On a cache miss the profile is fetched asynchronously. Its arrival calls
        // notifyDataSetChanged, which binds the row again with the picture.
        User userObj = userObjs.get(username);
        if(userObj != null) {

            profile.dicasso.setImageOntoDc(userObj.profilePicOnDriveID, viewHolder.userPic, R.drawable.profile_pic_placeholder);

        } else {

            this.getUser(username);
        }

        viewHolder.txtSender.setText(username);

        String postedTime = prettyTime.format(message.getTimeStamp());
        viewHolder.txtDate.setText(postedTime);


        return convertView;
    }


    /**
     * Throws on an empty string, since substring(1) needs at least one character.
     */
    public String removeFirstCharacter(String str){
        String newString = str.substring(1);
        return newString;
    }

    /**
     * Row height is one ninth of the screen height. For example, 1920 px gives a 213 px row.
     */
    public void adjustWidgetSize(View widget){

        float minWidth = profile.DpToPixel(100);
        float maxWidth = profile.DpToPixel(1280);

        float maxHeight = profile.screenHeight / 9.0F;

        widget.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) maxHeight));

    }

    public void getDividerView(){

        View divider = new View(profile);


    }
    /**
     * Handler is bound to the calling thread's looper, so this must be called from a looper thread
     * such as the main thread.
     */
    public void waitAndRefreshList(final int token, int delay){
        Runnable refreshTask = new Runnable() {
            @Override
            public void run() {

                if(token == refreshToken && Profile.active) {
                    refreshListView();
                    // If the token is stale or Profile.active is false, this flag stays set. Later
                    // addMessage calls then keep skipping the redraw.
                    waitingForInitialLoadToComplete = false;
                }

            }
        };

        new Handler().postDelayed(refreshTask,delay);
    }

    /**
     * Rebuilds the displayed list from the map and replaces mMessages with the new list.
     */
    public void refreshListView(){

        Collection<MessageObj> hashMapToList = conversations.values();
        ArrayList<MessageObj> list = new ArrayList<>(hashMapToList);

        mMessages.clear();

        //sort the messages in here via their date attr
        Collections.sort(list, new Comparator<MessageObj>() {
            @Override
            public int compare(MessageObj lhs, MessageObj rhs) {
                // Operands are reversed to sort in descending time order, so the newest message
                // comes first.
                return rhs.timeStamp.compareTo(lhs.timeStamp);
            }
        });

        mMessages = list;

        this.notifyDataSetChanged();
    }

    /**
     * ID is a conversation key. The stored message is changed in place, and an unknown ID does
     * nothing.
     */
    public void markAmessageAsReadInConvList(String ID){

        MessageObj message = this.conversations.get(ID);

        if(message != null){
            message.readSatus = MessageObj.seen;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Single read of the user's node. A missing user or a cancelled read leaves the cache empty,
     * so the next bind of that row fetches again.
     */
    public void getUser(final String userName){

        Firebase userNode = profile.basePaths.getNodePath(profile.basePaths.Users).child(userName);
        userNode.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User userObj = dataSnapshot.getValue(User.class);
                if (userObj != null) {
                    userObjs.put(userName,userObj);
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }
}
