/*
 * Drives an expandable ListView of question responses or recorded sessions, where each row has a
 * collapsed title and an expandable body with pictures, votes and replies. The adapter's items are
 * plain Integer indices into responseList, so a list loaded through loadResponses or loadSessions,
 * or appended through the addNew methods, must already be in responseList before its index reaches
 * the adapter. Each row shows its index plus one in a text view, and the body's click handlers
 * read that number back to find the response they act on. Votes are written to Firebase under the
 * node chosen from the activity's current tab, mirrored into the in-memory response, and the row's
 * count labels are then redrawn by hand.
 */
package com.alroza.learnstation.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.TinyDB;
import com.baasbox.android.BaasUser;
import com.alroza.flipplanet.ToonViewer;
import com.alroza.soundwand.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nhaarman.listviewanimations.itemmanipulation.ExpandCollapseListener;
import com.nhaarman.listviewanimations.itemmanipulation.ExpandableListItemAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.ocpsoft.prettytime.PrettyTime;

public class ResponseLoader
{
    int imageDriveIdTag = -1776342454;

    boolean loadedMoreItems = true;

    boolean streamLoading = false;

    /**
     * Set true by loadSessions and addNewSessionItem and false by loadResponses and
     * addNewResponseItem, so it records which kind of content the list last received.
     */
    boolean showingSessions = false;

    int startIndex = 0;
    int endIndex = 0;

    ListView lv;

    ToonViewer myActivity;

    /**
     * Loads response pictures by driveID in the body view, and its Picasso instance draws the
     * placeholder when a response has no pictures.
     */
    public Dicasso dicasso;
    Picasso picasso;

    Context context;

    BasePaths basePaths;
    /**
     * Backing data for the adapter; adapter items are positions in this list, so its order decides
     * what each row shows.
     */
    public ArrayList<Question.Response> responseList;

    /**
     * Wrapped in a SwingBottomInAnimationAdapter in the constructor; items are added and cleared
     * here, not through the ListView's adapter.
     */
    public MyExpandableListItemAdapter expandableListItemAdapter;

    public ResponseLoader(ListView lv, ToonViewer myActivity, Dicasso dicasso)
    {
        this.lv = lv;
        this.myActivity = myActivity;
        this.context = myActivity.context;

        basePaths = new BasePaths();
        this.responseList = new ArrayList<>();

        this.dicasso = dicasso;

        this.picasso = Picasso.with(context);

        expandableListItemAdapter = new MyExpandableListItemAdapter(myActivity);
        // Cached here; vote highlighting and vote writes use this value rather than reading TinyDB
        // again.
        myUserName = getCurrentUserName();


        // The animation adapter wraps the expandable one and needs the ListView to animate its
        // rows.
        SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(expandableListItemAdapter);
        swingBottomInAnimationAdapter.setAbsListView(lv);
        lv.setAdapter(swingBottomInAnimationAdapter);

        setListeners();
    }




    public void setListeners()
    {
        // Each callback gets an adapter position, maps it to the item's array index and then to
        // its slot among the visible children, because getChildAt only counts views currently on
        // screen.
        expandableListItemAdapter.setExpandCollapseListener(new ExpandCollapseListener()
        {
            @Override
            public void onItemExpanded(int i)
            {
                int arrIndex = expandableListItemAdapter.getItem(i);
                int actualPositionLv = getActualPositionListV(arrIndex);

                View responseViewHolder = lv.getChildAt(actualPositionLv);
                ImageView expandIndicator = (ImageView) responseViewHolder.findViewById(R.id.expand_button);
                // Only the indicator icon is swapped here; getTitleView makes the same choice
                // again from isExpanded when the row is rebound.
                picasso.load(R.drawable.ic_action_collapse).into(expandIndicator);
            }

            @Override
            public void onItemCollapsed(int i)
            {
                int arrIndex = expandableListItemAdapter.getItem(i);
                int actualPositionLv = getActualPositionListV(arrIndex);

                View responseViewHolder = lv.getChildAt(actualPositionLv);
                ImageView expandIndicator = (ImageView) responseViewHolder.findViewById(R.id.expand_button);
                picasso.load(R.drawable.ic_action_expand).into(expandIndicator);
            }
        });
    }




    /**
     * Sorts the caller's list in place by ascending timeStamp, empties the previous list object,
     * adopts the new list and refills the adapter with indices 0 to size-1. Example: timestamps
     * 30, 10, 20 become 10, 20, 30, so row 1 shows the response stamped 10.
     */
    public void loadResponses(final ArrayList<Question.Response> responseList)
    {
        Collections.sort(responseList, new Comparator<Question.Response>()
        {
            @Override
            public int compare(Question.Response lhs, Question.Response rhs)
            {
                return lhs.timeStamp - rhs.timeStamp;
            }
        });

        showingSessions = false;

        expandableListItemAdapter.clear();
        // Notifying right after clear drops rows that still point into the old list before
        // responseList is swapped.
        expandableListItemAdapter.notifyDataSetChanged();
        this.responseList.clear();
        this.responseList = responseList;
        // getItems counts the list that was just assigned, so the assignment must come before this
        // addAll.
        expandableListItemAdapter.addAll(getItems());
    }

    /**
     * Same refill as loadResponses but without sorting, so sessions keep the caller's order, and
     * showingSessions becomes true.
     */
    public void loadSessions(final ArrayList<Question.Response> sessionList)
    {
        showingSessions = true;

        expandableListItemAdapter.clear();
        expandableListItemAdapter.notifyDataSetChanged();
        this.responseList.clear();
        this.responseList = sessionList;
        expandableListItemAdapter.addAll(getItems());
    }

    /**
     * Empties both the adapter and the backing list; responseList keeps its object, unlike the
     * load methods, which replace it.
     */
    public void clear()
    {
        expandableListItemAdapter.clear();
        expandableListItemAdapter.notifyDataSetChanged();
        responseList.clear();
    }

    public void addNewResponseItem(final Question.Response mResponse)
    {
        // Posted to the main thread because it changes the adapter. The new item's index is its
        // position at the end of responseList: a list of 4 gives index 4, shown as row 5.
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob()
        {
            @Override
            public void doInUIThread()
            {
                showingSessions = false;

                responseList.add(mResponse);

                int itemIndex = responseList.size() - 1;
                expandableListItemAdapter.add(itemIndex);
                expandableListItemAdapter.notifyDataSetChanged();

            }
        });
    }

    /**
     * Appends to the same responseList as addNewResponseItem, so responses and sessions added this
     * way share one index space.
     */
    public void addNewSessionItem(final Question.Response mResponse)
    {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob()
        {
            @Override
            public void doInUIThread()
            {
                showingSessions = true;

                responseList.add(mResponse);

                int itemIndex = responseList.size() - 1;
                expandableListItemAdapter.add(itemIndex);
                expandableListItemAdapter.notifyDataSetChanged();
            }
        });
    }




//    ------------------------------------------------------------- ADAPTER SECTION ------------------------------------------------------------------




    public class MyExpandableListItemAdapter extends ExpandableListItemAdapter<Integer>
    {

        /**
         * Bitmap cache whose size limit and entry sizes are both measured in kilobytes.
         */
        public LruCache<String, Bitmap> mMemoryCache;

        public MyExpandableListItemAdapter(Context context)
        {
            // Passes the holder layout and the ids of the two containers that receive the title
            // view and the content view.
            super(context, R.layout.response_widget_holder, R.id.response_preview_widget, R.id.response_widget_main);

            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // The limit is a twentieth of the heap ceiling in KB: a 256 MB max heap gives 262144
            // KB / 20 = 13107 KB.
            final int cacheSize = maxMemory / 20;

            mMemoryCache = new LruCache<String, Bitmap>(cacheSize)
            {
                @Override
                protected int sizeOf(String key, Bitmap bitmap)
                {
                    // Must match the KB unit of cacheSize, so each bitmap is weighed by its byte
                    // count rather than counted as one entry.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }


        /**
         * Builds or recycles the collapsed row. A new view gets a ViewHolder stored as its tag and
         * a height scaled to the screen, and a recycled view keeps both, so every field below is
         * reset for the current item.
         */
        @Override
        public View getTitleView(int position, View convertView, ViewGroup parent)
        {
            View returnView;
            final ViewHolder holder;

            if (convertView == null)
            {
                returnView = LayoutInflater.from(context).inflate(R.layout.response_widget, parent, false);
                holder = new ViewHolder();

                holder.widgetIndexTV = (TextView) returnView.findViewById(R.id.widget_index_textview);
                holder.responseTextTV = (TextView) returnView.findViewById(R.id.response_text_tv);
                holder.expandStateImage = (ImageView) returnView.findViewById(R.id.expand_button);
                holder.imagePresenceIndicator = (ImageView) returnView.findViewById(R.id.response_pic_availability_indicator);

                adjustWidgetSizeTitle(returnView);

                returnView.setTag(holder);

            } else
            {
                returnView = convertView;
                holder = (ViewHolder) returnView.getTag();
            }

            final int arrIndex = (Integer) getItem(position);
            // This one-based label is both the visible number and the way the body's click
            // handlers find the response; they subtract the one again.
            holder.widgetIndexTV.setText("" + (arrIndex + 1));
            Question.Response r = responseList.get(arrIndex);

            // Responses curated from a session show how long ago they were posted, formatted by
            // PrettyTime, in place of their text.
            if(!r.curatedFromAsession)
            {
                holder.responseTextTV.setText(r.text);
            }
            else
            {
                PrettyTime p = new PrettyTime();
                String timeAgo = p.format(r.postTime);

                holder.responseTextTV.setText(timeAgo);
            }





            // Both branches set visibility so a recycled row doesn't keep the previous item's
            // indicator.
            if(!r.pics.isEmpty())
            {
                holder.imagePresenceIndicator.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.imagePresenceIndicator.setVisibility(View.INVISIBLE);
            }

            // isExpanded takes the adapter position, not the array index.
            if (isExpanded(position))
            {
                picasso.load(R.drawable.ic_action_collapse).into(holder.expandStateImage);
            } else
            {
                picasso.load(R.drawable.ic_action_expand).into(holder.expandStateImage);
            }


            return returnView;
        }

        private class ViewHolder
        {
            TextView widgetIndexTV;
            TextView responseTextTV;
            ImageView imagePresenceIndicator;
            ImageView expandStateImage;
        }


        /**
         * Builds or recycles the expanded body of a row. Views are looked up once and cached in a
         * ViewHolder2 tag. Pictures, vote counts, selection states and the reply count are rebound
         * on each call, and every click listener is attached again so it replaces the one left by
         * the view's previous item.
         */
        @Override
        public View getContentView(final int position, View convertView, ViewGroup parent)
        {
            View returnView;
            ViewHolder2 holder2;

            if (convertView == null)
            {
                returnView = LayoutInflater.from(context).inflate(R.layout.response_main_widget, parent, false);
                holder2 = new ViewHolder2();

                holder2.widgetIndexTV = (TextView) returnView.findViewById(R.id.widget_index_textview);
                holder2.questionPic = (ImageView) returnView.findViewById(R.id.response_picture_imageview);
                holder2.commentBtn = (ImageView) returnView.findViewById(R.id.reply_to_response_btn);

                holder2.upVoteTV = (TextView) returnView.findViewById(R.id.response_vote_up_count_tv);
                holder2.downVoteTV = (TextView) returnView.findViewById(R.id.response_vote_down_count_tv);
                holder2.remainingPicsTV = (TextView) returnView.findViewById(R.id.remaining_pic_tv);
                holder2.replyCountTV = (TextView) returnView.findViewById(R.id.reply_count_tv);
                holder2.userPicHolder = (LinearLayout) returnView.findViewById(R.id.response_user_holder);
                holder2.upVoteSection = (LinearLayout) returnView.findViewById(R.id.response_vote_up_holder);
                holder2.downVoteSection = (LinearLayout) returnView.findViewById(R.id.response_vote_down_holder);
                holder2.replyAndVoteHolder = (LinearLayout) returnView.findViewById(R.id.reply_and_vote_holder);


                adjustWidgetSizeBody(returnView);

                returnView.setTag(holder2);
            } else
            {
                returnView = convertView;
                holder2 = (ViewHolder2) returnView.getTag();
            }

            final int arrIndex = (Integer) getItem(position);
            holder2.widgetIndexTV.setText("" + (arrIndex + 1));
            Question.Response r = responseList.get(arrIndex);


            //PICTURES
            if(!r.pics.isEmpty())
            {
                // Only the first picture is shown and the rest are summarised as a count: 3
                // pictures show the first one and "+2".
                dicasso.setImageOntoDc(r.pics.get(0).driveID, holder2.questionPic);

                int picCount = r.pics.size();
                if(picCount > 1)
                {
                    holder2.remainingPicsTV.setVisibility(View.VISIBLE);
                    holder2.remainingPicsTV.setText("+" + (picCount - 1));
                }
                else
                {
                    holder2.remainingPicsTV.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                holder2.remainingPicsTV.setVisibility(View.INVISIBLE);
                // The placeholder is loaded so a recycled view doesn't keep the previous item's
                // picture.
                dicasso.picasso.load(R.drawable.ic_action_about_light_96).into(holder2.questionPic);
            }


            //VOTE COUNTS
            int upVoteCount = r.upVotes.size();
            // A zero count is written as a single space rather than "0", which hides the number
            // but leaves the label's text non-empty.
            String p = "";
            if(upVoteCount == 0)
            {
                p = " ";
            }
            else
            {
                p = upVoteCount + "";
            }
            holder2.upVoteTV.setText(p);

            int downVoteCount = r.downVotes.size();
            if(downVoteCount == 0)
            {
                p = " ";
            }
            else
            {
                p = downVoteCount + "";
            }
            holder2.downVoteTV.setText(p);

            //Config vote section
            if(r.upVotes.containsKey(myUserName))
            {
                // The section is highlighted when the current user's name is a key in that vote
                // map; both branches set it because views are recycled.
                holder2.upVoteSection.setSelected(true);
            }
            else
            {
                holder2.upVoteSection.setSelected(false);
            }

            if(r.downVotes.containsKey(myUserName))
            {
                holder2.downVoteSection.setSelected(true);
            }
            else
            {
                holder2.downVoteSection.setSelected(false);
            }


            // Counts under ten get a trailing space, so 7 becomes "7 " while 12 stays "12"; zero
            // shows nothing.
            int replyCount = r.replies.size();
            if (replyCount != 0)
            {
                if(replyCount < 10)
                {
                    holder2.replyCountTV.setText(replyCount + " ");
                }
                else
                {
                    holder2.replyCountTV.setText(replyCount + "");
                }
            }
            else
            {
                holder2.replyCountTV.setText("");
            }


            //set listeners
            holder2.questionPic.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    boolean loggedIn = myActivity.isUserLoggedInCustom();
                    if (loggedIn)
                    {
                        // The picture sits two levels below the container that holds the row's
                        // index label; changing the nesting in the body layout changes how many
                        // getParent calls are needed here and in the handlers below.
                        final View mExpandCollapseViewContainer = (View)v.getParent().getParent();
                        int arrIndex = getWidgetIndex(mExpandCollapseViewContainer);
                        Question.Response mResponse = responseList.get(arrIndex);

                        // With pictures, a pager opens over every picture's driveID; without
                        // pictures, the full text dialog opens.
                        if(!mResponse.pics.isEmpty())
                        {
                            ArrayList<String> picList = new ArrayList<String>();
                            int length = mResponse.pics.size();
                            for(int i = 0; i < length; i++)
                            {
                                picList.add(mResponse.pics.get(i).driveID);
                            }
                            myActivity.showFramePagesDialog(mResponse, picList);
                        }
                        else
                        {
                            myActivity.showFullTextDialogResponse(mResponse);
                        }
                    } else
                    {
                        myActivity.promptLogin(0);
                    }
                }
            });

            holder2.userPicHolder.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Three levels up reaches the view that holds widget_index_textview; the
                    // label's number minus one is the array index.
                    View mExpandCollapseViewContainer = (View) v.getParent().getParent().getParent();

                    TextView widgetIndexTV = ((TextView) mExpandCollapseViewContainer.findViewById(R.id.widget_index_textview));
                    int arrIndex = Integer.valueOf(widgetIndexTV.getText().toString()) - 1;

                    Question.Response mResponse = responseList.get(arrIndex);

                    myActivity.showMiniProfileDialog(mResponse.userName);


                }
            });


            holder2.upVoteSection.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // Voting needs a signed-in user; otherwise the login prompt is shown and
                    // nothing changes.
                    if(!myActivity.isUserLoggedInCustom())
                    {
                        myActivity.promptLogin(0);
                        return;
                    }

                    View mExpandCollapseViewContainer = (View) v.getParent().getParent().getParent();
                    TextView upVoteTV = ((TextView) mExpandCollapseViewContainer.findViewById(R.id.response_vote_up_count_tv));
                    TextView downVoteTV = ((TextView) mExpandCollapseViewContainer.findViewById(R.id.response_vote_down_count_tv));
                    View downVotesection = mExpandCollapseViewContainer.findViewById(R.id.response_vote_down_holder);

                    TextView widgetIndexTV = ((TextView) mExpandCollapseViewContainer.findViewById(R.id.widget_index_textview));
                    int arrIndex = Integer.valueOf(widgetIndexTV.getText().toString()) - 1;

                    Question.Response mResponse = responseList.get(arrIndex);

                    // A vote is added only when the user hasn't already up-voted, so repeated taps
                    // just redraw the counts.
                    if (!mResponse.upVotes.containsKey(myUserName))
                    {
                        //ADD to UPVotes
                        v.setSelected(true);
                        // The down section is deselected because voteOnResponse removes the user
                        // from the other vote map.
                        downVotesection.setSelected(false);

                        // voteOnResponse changes and returns the same object, so mResponse still
                        // refers to the entry in responseList.
                        Question.Response votedResponse = voteOnResponse(mResponse, true);
                        mResponse = votedResponse;
                    }

                    upVoteTV.setText("" + mResponse.upVotes.size());

                    // The down count is rewritten because this up vote may have removed the user's
                    // down vote; it is updated when down votes remain or the label already holds
                    // text.
                    if(mResponse.downVotes.size() > 0 || !downVoteTV.getText().toString().isEmpty())
                     {
                        downVoteTV.setText("" + mResponse.downVotes.size());
                    }

                }
            });



            // A long press offers a down vote through a popup menu, unless the user has already
            // down-voted. Returning true consumes the press, so the click handler doesn't also
            // run.
            holder2.upVoteSection.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(final View v)
                {
                    if(!myActivity.isUserLoggedInCustom())
                    {
                        myActivity.promptLogin(0);
                        return false;
                    }

                    View mExpandCollapseViewContainer = (View) v.getParent().getParent().getParent();
                    View downVotesection = mExpandCollapseViewContainer.findViewById(R.id.response_vote_down_holder);
                    TextView upVoteTV = ((TextView) mExpandCollapseViewContainer.findViewById(R.id.response_vote_up_count_tv));
                    TextView downVoteTV = ((TextView) mExpandCollapseViewContainer.findViewById(R.id.response_vote_down_count_tv));

                    TextView widgetIndexTV = ((TextView) mExpandCollapseViewContainer.findViewById(R.id.widget_index_textview));
                    int arrIndex = Integer.valueOf(widgetIndexTV.getText().toString()) - 1;

                    Question.Response mResponse = responseList.get(arrIndex);

                    if (!mResponse.downVotes.containsKey(myUserName))
                    {
                        // DownVoting section
                        showPopupMenuforDownVote(v, mResponse, upVoteTV);
                    }

                    return true;
                }
            });


            holder2.downVoteSection.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    if(!myActivity.isUserLoggedInCustom())
                    {
                        myActivity.promptLogin(0);
                        return;
                    }

                    View mExpandCollapseViewContainer = (View) v.getParent().getParent().getParent();
                    View upVotesection = mExpandCollapseViewContainer.findViewById(R.id.response_vote_up_holder);
                    TextView upVoteTV = ((TextView) mExpandCollapseViewContainer.findViewById(R.id.response_vote_up_count_tv));
                    TextView downVoteTV = ((TextView) mExpandCollapseViewContainer.findViewById(R.id.response_vote_down_count_tv));

                    TextView widgetIndexTV = ((TextView) mExpandCollapseViewContainer.findViewById(R.id.widget_index_textview));
                    int arrIndex = Integer.valueOf(widgetIndexTV.getText().toString()) - 1;

                    Question.Response mResponse = responseList.get(arrIndex);

                    // Mirrors the up-vote tap: the vote is added only if the user hasn't
                    // down-voted yet, and the up count is refreshed because any up vote by the
                    // user is removed.
                    if (!mResponse.downVotes.containsKey(myUserName))
                    {
                        v.setSelected(true);
                        upVotesection.setSelected(false);

                        Question.Response votedResponse = voteOnResponse(mResponse, false);
                        mResponse = votedResponse;
                    }

                    downVoteTV.setText("" + mResponse.downVotes.size());

                    if(mResponse.upVotes.size() > 0 || !upVoteTV.getText().toString().isEmpty())
                    {
                        upVoteTV.setText("" + mResponse.upVotes.size());
                    }
                }
            });


            holder2.commentBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View replyCurateView)
                {
                    // The reply button sits four levels below the container with the index label.
                    View mExpandCollapseViewContainer = (View) replyCurateView.getParent().getParent().getParent().getParent();

                    TextView widgetIndexTV = ((TextView) mExpandCollapseViewContainer.findViewById(R.id.widget_index_textview));
                    int arrIndex = Integer.valueOf(widgetIndexTV.getText().toString()) - 1;

                    Question.Response mResponse = responseList.get(arrIndex);
                    final int widgetIndex = arrIndex;

                    // The response is read again once from Firebase rather than taken from
                    // responseList, so the replies dialog gets the stored data.
                    Firebase myFirebaseRef = basePaths.getNodePath(basePaths.Questions, "QuestionObjects", myActivity.questionID);

                    String responseNode = "sessionResponses";
                    // The node is chosen from the current tab: the answers tab uses
                    // answerResponses, the comments tab uses commentResponses, and any other tab
                    // uses sessionResponses. voteOnResponse uses the same mapping.
                    if(myActivity.currentTab.equals(myActivity.ANSWERS))
                    {
                        responseNode = "answerResponses";
                    }
                    else  if(myActivity.currentTab.equals(myActivity.COMMENTS))
                    {
                        responseNode = "commentResponses";
                    }
                    myFirebaseRef.child(responseNode).child(mResponse.nodeKey).addListenerForSingleValueEvent(new ValueEventListener()
                    {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot)
                        {
                            Question.Response displayResponse = dataSnapshot.getValue(Question.Response.class);
                            myActivity.showRepliesDialog(widgetIndex, displayResponse);
                        }

                        @Override
                        public void onCancelled(FirebaseError firebaseError)
                        {

                        }
                    });
                }
            });


            return returnView;
        }

        private class ViewHolder2
        {
            TextView widgetIndexTV;
            ImageView questionPic;
            ImageView userPic;
            ImageView commentBtn;

            TextView upVoteTV;
            TextView downVoteTV;
            TextView remainingPicsTV;
            TextView replyCountTV;

            LinearLayout userPicHolder;
            LinearLayout upVoteSection;
            LinearLayout downVoteSection;
            LinearLayout replyAndVoteHolder;
        }


    }



//    ------------------------------------------------------------- ADAPTER SECTION ENDS HERE ------------------------------------------------------------------


    public void shareText(String subject, String body)
    {
        // Opens the system chooser to share plain text, with subject and body as the standard
        // extras.
        Intent txtIntent = new Intent(android.content.Intent.ACTION_SEND);
        txtIntent.setType("text/plain");
        txtIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        txtIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        myActivity.startActivity(Intent.createChooser(txtIntent, "Share"));
    }

    /**
     * Holds the most recently shown popup; each long press creates a new one.
     */
    private PopupMenu popupMenu;

    /**
     * Builds a one-item menu whose item id 1 writes a down vote; the up-vote label is refreshed
     * afterwards because the down vote removes the user's up vote.
     */
    private void showPopupMenuforDownVote(final View downVoteBtn, final Question.Response r, final TextView upVoteTV)
    {
        popupMenu = new PopupMenu(context, downVoteBtn);

        popupMenu.getMenu().add(0, 1, 0, "down vote");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                if (item.getItemId() == 1)
                {
                    Question.Response votedResponse = voteOnResponse(r, false);

                    if(votedResponse.upVotes.size() > 0 || !upVoteTV.getText().toString().isEmpty())
                    {
                        upVoteTV.setText("" + votedResponse.upVotes.size());
                    }
                }
                return true;
            }
        });

        popupMenu.show();
    }


    /**
     * Writes the vote to Firebase and then into the local maps. Setting null under the opposite
     * vote node deletes the user's entry there, so the user ends up in at most one of the two
     * maps. Example: switching from up to down deletes upVotes/<user> and sets downVotes/<user> to
     * 1. The local update doesn't wait for Firebase.
     */
    public Question.Response voteOnResponse(final Question.Response r, boolean up)
    {
        String responseNode = "sessionResponses";
        if(myActivity.currentTab.equals(ToonViewer.ANSWERS))
        {
            responseNode = "answerResponses";
        }
        else  if(myActivity.currentTab.equals(ToonViewer.COMMENTS))
        {
            responseNode = "commentResponses";
        }

        String nodeToClear = "downVotes";
        String nodeToPutVoteIn = "upVotes";

        if(!up)
        {
            nodeToClear = "upVotes";
            nodeToPutVoteIn = "downVotes";
        }

        basePaths.getNodePath(basePaths.Questions, "QuestionObjects", myActivity.q.ID, responseNode, r.nodeKey, nodeToClear).child(myUserName).setValue(null);
        basePaths.getNodePath(basePaths.Questions, "QuestionObjects", myActivity.q.ID, responseNode, r.nodeKey, nodeToPutVoteIn).child(myUserName).setValue(1);

        if(up)
        {
            r.upVotes.put(myUserName, 1);
            r.downVotes.remove(myUserName);
        }
        else
        {
            r.downVotes.put(myUserName, 1);
            r.upVotes.remove(myUserName);
        }

        // Returns the same object it was given, now changed.
        return r;
    }


    /**
     * Converts an array index into a child slot among the visible rows. With first visible
     * position 5 and 1 header, the offset is 4, so index 6 maps to child 2; an off-screen item
     * gives a value outside the visible range.
     */
    public int getActualPositionListV(int index)
    {
        int correctIndex = -1;
        int firstVisWidgetIndex = lv.getFirstVisiblePosition() - lv.getHeaderViewsCount();
        correctIndex = index - firstVisWidgetIndex;

        return correctIndex;
    }
    /**
     * Reads the one-based label inside the given view and returns the zero-based index, so "3"
     * gives 2. Integer.valueOf throws NumberFormatException if the label isn't a plain integer.
     */
    public int getWidgetIndex(View froms)
    {
        TextView widgetIndexTV = (TextView) froms.findViewById(R.id.widget_index_textview);
        int arrIndex = Integer.valueOf(widgetIndexTV.getText().toString()) - 1;
        return arrIndex;
    }


    public BaasUser getCurrentUser()
    {
        BaasUser currentUser = BaasUser.current();
        return currentUser;
    }

    /**
     * Name of the signed-in user, or null; it is the key used in the vote maps and the vote nodes
     * in Firebase.
     */
    String myUserName;
    /**
     * One item per response, each item being its own position: 3 responses give [0, 1, 2].
     */
    private  ArrayList<Integer> getItems()
    {
        ArrayList<Integer> items = new ArrayList<>();

        for(int x = 0; x < responseList.size(); x++)
        {
            items.add(x);
        }

        return items;
    }

    public void notifydataSetChangedOnUI()
    {
        // Posts the notification to the main thread so it can be called from background callbacks.
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob()
        {
            @Override
            public void doInUIThread()
            {

                expandableListItemAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Sets the body height to screenHeight times DpToPixel(305) / DpToPixel(1280), at full parent
     * width; these LinearLayout params replace the ones set at inflation.
     */
    public void adjustWidgetSizeBody(View bodyWidget)
    {
        float origiDP = myActivity.DpToPixel(305);
        float origiPx = myActivity.DpToPixel(1280);

        float height = (origiDP * myActivity.screenHeight) / origiPx;

        LinearLayout.LayoutParams lpTest = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) height);
        bodyWidget.setLayoutParams(lpTest);
    }

    /**
     * Uses the same formula as adjustWidgetSizeBody with 50 in place of 305, so title and body
     * heights both scale with the screen height.
     */
    public void adjustWidgetSizeTitle(View titleView)
    {
        float origiDP = myActivity.DpToPixel(50);
        float origiPx = myActivity.DpToPixel(1280);

        float height = (origiDP * myActivity.screenHeight) / origiPx;

        LinearLayout.LayoutParams lpTest = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) height);
        titleView.setLayoutParams(lpTest);
    }


    public void toast(final String thetext)
    {
        // Posted to the main thread so the toast can be requested from any thread.
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob()
        {
            @Override
            public void doInUIThread()
            {
                Toast.makeText(context, thetext, Toast.LENGTH_LONG).show();
            }
        });
    }

    public String getCurrentUserName()
    {
        TinyDB tinyDB = new TinyDB(context);
        String currentUserName = tinyDB.getString("SignedInUser");

        // An empty stored name counts as signed out and becomes null.
        if(currentUserName.isEmpty())
        {
            currentUserName = null;
        }
        return currentUserName;
    }

    private final static int SECOND_MILLIS = 1000;
    private final static int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private final static int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private final static int DAY_MILLIS = 24 * HOUR_MILLIS;

    /**
     * Accepts seconds or milliseconds: a value below 1000000000000 is treated as seconds and
     * multiplied by 1000. A time in the future, or zero or less, returns null.
     */
    public static String getTimeAgo(long time)
    {
        if(time < 1000000000000L)
        {
            time *= 1000;
        }

        long now = System.currentTimeMillis();
        if (time > now || time <= 0)
        {
            return null;
        }

        // TODO: localize
        final long diff = now - time;
        // Buckets by elapsed time: under 1 minute gives "just now"; under 2 gives "a minute ago";
        // under 50 gives whole minutes, so 49.9 minutes gives "49 minutes ago"; under 90 minutes
        // gives "an hour ago"; under 24 hours gives whole hours, so 3h40m gives "3 hours ago";
        // under 48 hours gives "yesterday"; anything longer gives whole days, so 50 hours gives "2
        // days ago".
        if (diff < MINUTE_MILLIS)
        {
            return "just now";
        } else if (diff < 2 * MINUTE_MILLIS)
        {
            return "a minute ago";
        } else if (diff < 50 * MINUTE_MILLIS)
        {
            return diff / MINUTE_MILLIS + " minutes ago";
        } else if (diff < 90 * MINUTE_MILLIS)
        {
            return "an hour ago";
        } else if (diff < 24 * HOUR_MILLIS)
        {
            return diff / HOUR_MILLIS + " hours ago";
        } else if (diff < 48 * HOUR_MILLIS)
        {
            return "yesterday";
        } else
        {
            return diff / DAY_MILLIS + " days ago";
        }
    }
}
