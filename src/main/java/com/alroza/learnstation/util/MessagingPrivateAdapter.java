/*
 * Feeds a chat ListView from a list of messages, each stored with a direction: incoming is 0 and
 * outgoing is 1. That direction is also the view type, so incoming rows get the left layout and
 * outgoing rows the right one, and recycled rows keep those layouts apart. getView binds the
 * sender, the text and an optional attached photo, and sizes the photo to fit a square one third
 * of the screen height on a side. markMessagesAsRead works back from the newest message on a
 * background thread, marks incoming messages as seen and writes each one to Firebase. The screen
 * size and the signed-in user name are read once, in the constructor.
 */
package com.alroza.learnstation.util;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.soundwand.R;
import com.firebase.client.Firebase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessagingPrivateAdapter extends BaseAdapter {

    /**
     * These values are used directly as view-type indices, so they must stay inside
     * 0..getViewTypeCount()-1.
     */
    public static final int DIRECTION_INCOMING = 0;
    public static final int DIRECTION_OUTGOING = 1;

    /**
     * Plain width/height pair in pixels, used as the input and output of getScaledDimension.
     */
    public static class Dimension {
        public int width = 0;
        public int height = 0;

        public Dimension(){

            this.width = 0;
            this.height = 0;
        }
        public Dimension(int w, int h){

            this.width = w;
            this.height = h;
        }
    }

    /**
     * Set once by getScreenDimensions; only screenHeight is read when sizing photos.
     */
    int screenWidth;
    int screenHeight;

    /**
     * Caches a row's child views after a single findViewById pass; it is stored as the row's tag.
     */
    private class ViewHolder {
        TextView txtMessage;
        TextView txtSender;
        TextView txtDate;
        ImageView imageView;
    }

    /**
     * Each pair holds a message and its direction; the list index equals the row position.
     */
    public List<Pair<MessageObj, Integer>> mMessages;
    private LayoutInflater mInflater;
    private SimpleDateFormat mFormatter;
    Context context;
    Activity activity;
    /**
     * Shared field reassigned on each getView call, so it only describes the row currently being
     * bound.
     */
    ViewHolder viewHolder;
    Dicasso dicasso;
    /**
     * Null when the stored signed-in user is empty; it is compared with message authors and used
     * as the seenLog key.
     */
    String myUserName;

    public BasePaths basePaths;

    /**
     * context must be assigned before Dicasso, getScreenDimensions and getCurrentUserName run,
     * because all three read it.
     */
    public MessagingPrivateAdapter(Activity a) {
        super();

        mInflater = a.getLayoutInflater();
        mMessages = new ArrayList<>();
        mFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

        activity = a;
        context = activity;
        dicasso = Dicasso.getInstance(new TinyDB(context), context);
        getScreenDimensions();

        myUserName = this.getCurrentUserName();

        basePaths = new BasePaths();

    }

    /**
     * Appends at the end and notifies the list to redraw; direction is returned raw as the view
     * type.
     */
    public void addMessage(final MessageObj msg, int direction){
        mMessages.add(new Pair<MessageObj, Integer>(msg, direction));
        this.notifyDataSetChanged();
    }

    public void clear() {
        mMessages.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the stored direction. ListView only hands back a recycled convertView of the
        // same type, so an existing row never has to switch layouts.
        return  mMessages.get(position).second;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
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

        final MessageObj message = mMessages.get(position).first;

        // Inflates only when there is no recycled row, and picks the layout from the direction.
        if (convertView == null) {

            if(direction == DIRECTION_INCOMING)
                layoutResId = R.layout.message_left;
            else if(direction == DIRECTION_OUTGOING)
                layoutResId = R.layout.message_right;

            convertView = mInflater.inflate(layoutResId, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.pic_media);
            viewHolder.txtSender = (TextView) convertView.findViewById(R.id.txtSender);
            viewHolder.txtMessage = (TextView) convertView.findViewById(R.id.txtMessage);
            viewHolder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);

            // The row starts as wrap_content; adjustWidgetSizeToShowPic sets its final layout
            // params on every bind.
            adjustWidgetSize(convertView);

            // Keeping the holder as the tag lets recycled rows skip the view lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        String user = message.getAuthor();
        viewHolder.txtSender.setText(message.getAuthor());

        // An empty text hides the text view entirely, so a photo-only bubble leaves no gap;
        // getMessage must not return null here.
        if(!message.getMessage().isEmpty()) {
            viewHolder.txtMessage.setVisibility(View.VISIBLE);
            viewHolder.txtMessage.setText(message.getMessage());
        } else {
            viewHolder.txtMessage.setVisibility(View.GONE);
        }

        // A non-null drive ID marks an attached photo. Sizing runs in both branches because a
        // recycled row may still carry the previous message's photo params.
        String driveID = message.getAttachedPhotoDriveID();

        if(driveID != null){
            //if the message has an attachedPic
            this.adjustWidgetSizeToShowPic((LinearLayout)convertView,viewHolder.imageView,direction,true,message);

            // The author's own photos and other users' photos are loaded through the same Dicasso
            // call.
            if(user.equals(myUserName)) {
                dicasso.setImageOntoDc(message.getAttachedPhotoDriveID(), viewHolder.imageView,R.drawable.ic_action_picture_96);
            } else {
                dicasso.setImageOntoDc(message.getAttachedPhotoDriveID(), viewHolder.imageView, R.drawable.ic_action_picture_96);
            }

        } else {

            //if the message doesnt have an attachedPic
            this.adjustWidgetSizeToShowPic((LinearLayout)convertView,viewHolder.imageView,direction,false,message);

        }

        return convertView;
    }


    /**
     * Assumes the row root is a LinearLayout whose first child is the message box. For a photo,
     * the size is scaled to fit a square bounded by screenHeight/3: with a 1800 px screen height
     * the bound is 600x600, so a 1200x800 photo becomes 600x400. The bubble is then aligned right
     * for outgoing and left for incoming inside a full-width row.
     */
    public void adjustWidgetSizeToShowPic(LinearLayout convertView, ImageView vh, int direction, boolean thereIsPhoto, MessageObj message){

        LinearLayout msgBox = (LinearLayout) convertView.getChildAt(0);
        float w = 0;
        float h = 0;
        if(thereIsPhoto) {

            vh.setVisibility(View.VISIBLE);

            int maxWidth = this.screenHeight/3;
            int maxHeight = this.screenHeight/3;
            Dimension dim = this.getScaledDimension(new Dimension(message.photoWidth,message.photoHeight),new Dimension(maxWidth,maxHeight));

            w = dim.width;
            h = dim.height;

            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            msgBox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // The image view gets the exact scaled pixel size.
            vh.setLayoutParams(new LinearLayout.LayoutParams((int)w, (int)h));

            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            if(direction == DIRECTION_OUTGOING) {
                lparams.gravity = Gravity.RIGHT;
            } else {
                lparams.gravity = Gravity.LEFT;
            }

            // Wrap-content bubble params with gravity replace the match_parent params set just
            // above, and the row ends with full width and wrapped height.
            msgBox.setLayoutParams(lparams);

            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        } else {

            // Without a photo the image is hidden, so the bubble wraps the text only; the
            // alignment rules are the same.
            vh.setVisibility(View.GONE);

            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            if(direction == DIRECTION_OUTGOING) {
                lparams.gravity = Gravity.RIGHT;
            } else {
                lparams.gravity = Gravity.LEFT;
            }

            msgBox.setLayoutParams(lparams);

            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void adjustWidgetSize(View widget){

        widget.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Fits the image inside the boundary while keeping its aspect ratio, and never enlarges it;
     * integer division truncates. Example with a 600x600 bound: 1200x800 gives width 600 and
     * height 600*800/1200=400, which fits. 300x900 keeps its width, then height 900>600 is capped
     * to 600 and width becomes 600*300/900=200.
     */
    public static Dimension getScaledDimension(Dimension imgSize, Dimension boundary) {

        int original_width = imgSize.width;
        int original_height = imgSize.height;
        int bound_width = boundary.width;
        int bound_height = boundary.height;
        int new_width = original_width;
        int new_height = original_height;

        // first check if we need to scale width
        if (original_width > bound_width) {
            //scale width to fit
            new_width = bound_width;
            //scale height to maintain aspect ratio
            new_height = (new_width * original_height) / original_width;
        }

        // then check if we need to scale height
        if (new_height > bound_height) {
            //scale height to fit instead
            new_height = bound_height;
            //scale width to maintain aspect ratio
            new_width = (new_height * original_width) / original_height;
        }

        return new Dimension(new_width, new_height);
    }

    /**
     * Runs on a background job and walks from the last message toward the first, skipping outgoing
     * ones. It stops at the first incoming message already marked seen, on the assumption that
     * older ones were handled earlier. Each newly seen message gets its readSatus and a seenLog
     * entry under myUserName, and the whole object is written to
     * Chats/<conversationID>/messages/<ID>.
     */
    public void markMessagesAsRead(){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {

                if(mMessages.isEmpty()) return;
                for(int i = mMessages.size()-1; i > -1; i--) {

                    MessageObj message = mMessages.get(i).first;
                    if(mMessages.get(i).second == DIRECTION_INCOMING) {
                        if (message.readSatus.equals(MessageObj.seen)) break;
                        message.readSatus = MessageObj.seen;
                        message.seenLog.put(myUserName,"seen");

                        // Overwrites the stored message with the updated copy, including its seen
                        // status and seenLog.
                        Firebase chat = basePaths.getNodePath(basePaths.Chats, message.getConversationID(), "messages").child(message.ID);
                        chat.setValue(message);
                    }
                }
            }
        });
    }


    /**
     * Posts to the main thread, so it can be called from background jobs; the toast is centred and
     * long.
     */
    public void toast(final String theText){

        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {

                Toast toast = Toast.makeText(context, theText   , Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

            }
        });
    }

    /**
     * Reads the default display's size in pixels once.
     */
    private void getScreenDimensions()
    {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        this.screenWidth = display.getWidth();
        this.screenHeight = display.getHeight();
    }

    /**
     * Reads the "SignedInUser" preference from TinyDB and turns an empty value into null.
     */
    public String getCurrentUserName(){

        com.alroza.flipplanet.util.TinyDB prefs = new com.alroza.flipplanet.util.TinyDB(context);
        String signedInUser = prefs.getString("SignedInUser");

        if(signedInUser.isEmpty()){
            return null;
        } else {
            return signedInUser;
        }
    }
}
