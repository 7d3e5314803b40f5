/*
 * MainActivity is the launcher screen of the app. It lists question IDs per subject tab from the
 * Firebase Questions node, runs a fuzzy search over all question objects, joins live sessions by
 * session ID or by username plus question number, and keeps the signed-in user's Firebase record
 * and MyService in step. onCreate reads the signed-in name from TinyDB "SignedInUser", loads the
 * user through loadUserThenStartServiceIfUserIsOnline into userData, and maps tab positions to
 * subjects through indexMap. Every tab, Following and search result ends in questionsLoader.
 * currentSubject drops stale tab results, joiningSession blocks overlapping joins, and
 * searchDialogShown stops stacked search dialogs. Sign-in flows go through promptLogin, whose
 * request code tells onActivityResult what to resume.
 */
package com.alroza.learnstation;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasUser;
import com.baasbox.android.ExceptionHandler;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.ToolBox;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.learnstation.util.FileDriver;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.QuestionsLoader;
import com.alroza.learnstation.util.Subjects;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.User;
import com.alroza.soundwand.MyService;
import com.alroza.soundwand.R;
import com.alroza.soundwand.ToonManager;
import com.alroza.soundwand.util.Tools;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.GenericTypeIndicator;
import com.firebase.client.ValueEventListener;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.ViewPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.ViewPagerItems;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import me.xdrop.fuzzywuzzy.FuzzySearch;

public class MainActivity extends Activity {

    /**
     * The setup order matters. basePaths is created before any Firebase call, views are bound
     * before setListeners uses them, and indexMap is filled before the tab listener can read it in
     * onPageSelected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An instance that is not the root of its task finishes at once and returns before any
        // field is set. onDestroy checks isTaskRoot again, so this short-lived instance skips the
        // cache and service cleanup.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // checkVersionCode, loadUserThenStartServiceIfUserIsOnline and
        // resetUserStatusIfWronglyOffline all build Firebase references from basePaths, so it must
        // exist before they run further down.
        basePaths = new BasePaths();
        setContentView(R.layout.activity_main);

        context = getApplicationContext();
        activity = MainActivity.this;
        // The pixel sizes stored here are read once and later size each dialog: the search dialog
        // uses a fifth of screenHeight, the session dialog screenHeight/2.41 and the update dialog
        // a third.
        getScreenDimensions();
        tinydb = new TinyDB(context);
        titleTV = (TextView) findViewById(R.id.toon_hive_title_tv);
        addQuestionBtn = (ImageButton) findViewById(R.id.add_question_btn);
        openProfileBtn = (ImageButton) findViewById(R.id.show_sessions_btn);
        openBlackBoardBtn = (ImageButton) findViewById(R.id.launch_editor_btn);
        searchToonsBtn = (ImageButton) findViewById(R.id.search_toons);
        cancelSearch = (ImageButton) findViewById(R.id.close_search_button);
        menuBtn = (ImageView) findViewById(R.id.menu_button);
        toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
        questionsListView = (ListView) findViewById(R.id.questions_listView);
        // The Dicasso instance is handed to questionsLoader below and has evictAll called on it
        // when the root instance is destroyed.
        dicasso = Dicasso.getInstance(tinydb, context);
        viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        queryLayout = (LinearLayout) findViewById(R.id.search_query_layout);
        queryTextBox = (EditText) findViewById(R.id.search_query_tb);
        // questionsLoader owns the list view. Tab loads, the Following stream and search results
        // are all passed to it as lists of question IDs.
        questionsLoader = new QuestionsLoader(questionsListView, this, dicasso);
        searchDialogShown = false;
        wasTryingToCreateAquestionThenLaunchBoard = false;
        joiningSession = false;

        // This tooltip appears on first run only. The flag is written right after the tooltip is
        // shown, so once it is stored, later launches skip this block.
        if (!tinydb.getBoolean("tipsHasShownOnMainActivity")) {
            toolTipRelativeLayout.setVisibility(View.VISIBLE);
            showToolTip(openBlackBoardBtn, "Create", Color.parseColor("#62b4f5"));
            tinydb.putBoolean("tipsHasShownOnMainActivity", true);
        }

        // _______ Get current user's name __________
        if (getCurrentUserName() != null) {
            // A signed-in user gets their Firebase record loaded and possibly the service started.
            // A signed-out user gets an empty myUserName, which the Following tab tests with
            // isEmpty, and the background download runs instead.
            myUserName = getCurrentUserName();
            loadUserThenStartServiceIfUserIsOnline();
        } else {
            myUserName = "";
            downloadMyObjectsInBG();
        }

        // _______ run a first launch initialization __________
        if (!tinydb.getBoolean("initialLaunchHasRan")) {
            // On the very first launch the legacy ".SoundWand" folder is deleted in the
            // background, and ToonManager is opened with "toon_to_edit" set to "new", whereas the
            // create button opens it with no extra.
            cleanOldFiles();
            tinydb.putBoolean("initialLaunchHasRan", true);
            Intent startEditor = new Intent(activity, ToonManager.class);
            startEditor.putExtra("toon_to_edit", "new");
            startActivity(startEditor);
        }
        // This compares the installed version against a remote minimum and may show a dialog that
        // finishes the activity.
        checkVersionCode();

        // The keys of indexMap must match the order of the add() calls above: position 0 is All, 1
        // Following, 2 America, 3 Europe, 4 Asia and 5 Africa. Reordering the tabs without
        // updating both breaks the subject lookup in onPageSelected.
        indexMap = new HashMap<Integer, String>();
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        ViewPagerItemAdapter adapter1 = new ViewPagerItemAdapter(ViewPagerItems.with(this)
                .add(Subjects.All, R.layout.custom_tab)
                .add(Subjects.Following, R.layout.custom_tab)
                .add(Subjects.America, R.layout.custom_tab)
                .add(Subjects.Europe, R.layout.custom_tab)
                .add(Subjects.Asia, R.layout.custom_tab)
                .add(Subjects.Africa, R.layout.custom_tab)
                .create());

        indexMap.put(0, Subjects.All);
        indexMap.put(1, Subjects.Following);
        indexMap.put(2, Subjects.America);
        indexMap.put(3, Subjects.Europe);
        indexMap.put(4, Subjects.Asia);
        indexMap.put(5, Subjects.Africa);

        viewPager.setAdapter(adapter1);
        // This local variable shadows the viewPagerTab field, but both are found by the same view
        // id and so refer to the same view.
        SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(viewPager);
        // The default matches page 0, so loadTabQuestions and onOptionsItemSelected have a subject
        // before any tab is selected.
        currentSubject = Subjects.All;

        // The first load of the All tab is posted 50 ms later rather than run inline in onCreate.
        waitAndLoadAllQuestions();
        setTypeFace();
        setListeners();
        // Any exception raised while starting the status repair is caught and printed, so it
        // cannot abort onCreate.
        try {
            resetUserStatusIfWronglyOffline();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the item id for search. onOptionsItemSelected treats every other item id as a
     * subscription action.
     */
    public static final int MENU_SEARCH_QUESTION = 700;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On the All tab a non-search item opens the subscription dialog. On any other tab it
        // toggles the subscription to the tab shown, using userData.
        if (item.getItemId() == MENU_SEARCH_QUESTION) {
            showSearchToonsDialog();
        } else {
            if (currentSubject.equals(Subjects.All)) showManageSubscriptionDialog(false);
            else handleSubscription(currentSubject);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // A non-root instance was finished in onCreate before its fields were set, so it only
        // calls super. The root instance evicts the Dicasso cache and, when a user is signed in,
        // stops MyService.
        if (!isTaskRoot()) {
            super.onDestroy();
        } else {
            if (dicasso != null) dicasso.evictAll();
            if (getCurrentUserName() != null)
                stopService(new Intent(this, MyService.class));
            super.onDestroy();
        }
    }

    /**
     * These request codes are passed to startActivityForResult. Their distinct values decide which
     * branch of onActivityResult runs.
     */
    private static final int SIGN_IN_THEN_LAUNCH_BLACK_BOARD = 300;
    public static final int SIGN_IN_THEN_LOAD_TAB = 400;
    private static final int LAUNCH_BLACK_BOARD = 500, LAUNCH_EDITOR = 600;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from sign-in with code 300 refreshes the user and, if the create-session path
        // set the flag, clears it and opens the session editor. If the user is still not logged
        // in, the code falls through to the final else and only reloads the tab.
        if (requestCode == SIGN_IN_THEN_LAUNCH_BLACK_BOARD && isUserLoggedInCustom()) {
            if (getCurrentUserName() != null) {
                myUserName = getCurrentUserName();
                loadUserThenStartServiceIfUserIsOnline();
            }
            if (wasTryingToCreateAquestionThenLaunchBoard) {
                wasTryingToCreateAquestionThenLaunchBoard = false;
                launchQuestionEditor(true);
            }
        } else if (requestCode == SIGN_IN_THEN_LOAD_TAB) {
            if (getCurrentUserName() != null) {
                myUserName = getCurrentUserName();
                loadUserThenStartServiceIfUserIsOnline();
            }
            loadTabQuestions(currentSubject, true);
        } else if (requestCode == LAUNCH_BLACK_BOARD || requestCode == LAUNCH_EDITOR) {
            if (getCurrentUserName() != null) {
                myUserName = getCurrentUserName();
                loadUserThenStartServiceIfUserIsOnline();
            }
            loadTabQuestions(currentSubject, true);
        } else {
            loadTabQuestions(currentSubject, true);
        }
    }

    /**
     * These fields are shared by the listeners and Firebase callbacks, which all run back on this
     * activity.
     */
    Activity activity;
    public Context context;
    TinyDB tinydb;
    public int screenWidth, screenHeight;
    Dialog searchDialog;
    /**
     * myUserName is "" when nobody is signed in, and several Firebase paths are built from it.
     * currentSubject always holds the subject last asked for, so late tab results can be checked
     * against it.
     */
    String myUserName, currentSubject;
    ImageButton addQuestionBtn, openProfileBtn, openBlackBoardBtn, searchToonsBtn, cancelSearch;
    TextView titleTV;
    ToolTipRelativeLayout toolTipRelativeLayout;
    ListView questionsListView;
    Dicasso dicasso;
    FileDriver driver;
    BasePaths basePaths;
    /**
     * userData stays null until loadUserThenStartServiceIfUserIsOnline finds a record.
     * handleSubscription and saveUserEmail dereference it without a null check.
     */
    User userData;
    ImageView menuBtn;
    QuestionsLoader questionsLoader;
    SmartTabLayout viewPagerTab;
    LinearLayout queryLayout;
    EditText queryTextBox;
    /**
     * ONE and TWO are the item ids of the create and join entries in the session popup menu.
     */
    private static final int ONE = 1, TWO = 2;
    private PopupMenu popupMenu;
    HashMap<Integer, String> indexMap;
    /**
     * joiningSession is true while a session lookup is in flight, and both join buttons ignore
     * clicks until it is cleared.
     */
    boolean wasTryingToCreateAquestionThenLaunchBoard, joiningSession;
    /**
     * searchDialogShown is true from the moment the search dialog is built until it is dismissed.
     */
    boolean searchDialogShown;

    public void setListeners() {

        viewPagerTab.setOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The subject comes from indexMap by page position. Following is served from the
                // keys of the local userData.personalStream under subject "All" rather than from
                // Firebase, and it is cleared if nobody is signed in or the user has not loaded
                // yet.
                currentSubject = indexMap.get(position);
                if (currentSubject.equals(Subjects.Following)) {
                    if (!MainActivity.this.myUserName.isEmpty() && MainActivity.this.userData != null) {
                        ArrayList<String> list = new ArrayList<String>(MainActivity.this.userData.personalStream.keySet());
                        MainActivity.this.questionsLoader.loadQuestions(list, "All");
                    } else MainActivity.this.questionsLoader.clearList();
                } else {
                    loadTabQuestions(currentSubject, true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        // Touches on the query box open the search dialog instead of editing the box. Returning
        // true consumes every touch. The flag keeps the DOWN, MOVE and UP events of one tap from
        // opening several dialogs.
        queryTextBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!searchDialogShown) showSearchToonsDialog();
                return true;
            }
        });

        // Cancelling a search brings back the tab strip, hides the query bar and the keyboard, and
        // reloads the subject that was selected before the search.
        cancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPagerTab.setVisibility(View.VISIBLE);
                queryLayout.setVisibility(View.GONE);
                hideKeyboard();
                loadTabQuestions(currentSubject, true);
            }
        });

        searchToonsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchToonsDialog();
            }
        });

        openBlackBoardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startEditor = new Intent(MainActivity.this, ToonManager.class);
                startActivity(startEditor);
            }
        });

        // The profile needs a name stored in TinyDB. Without one the user is sent to sign-in, and
        // the tab is reloaded on return.
        openProfileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String clickedPlayerUserName = getCurrentUserName();
                if (getCurrentUserName() == null) {
                    promptLogin(SIGN_IN_THEN_LOAD_TAB);
                    return;
                }
                Intent intent = new Intent(MainActivity.this, Profile.class);
                intent.putExtra("userName", clickedPlayerUserName);
                startActivity(intent);
            }
        });

        // This check uses the BaasBox session through isUserLoggedInCustom, whereas the profile
        // button checks the TinyDB name. The two sign-in tests are separate.
        addQuestionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isUserLoggedInCustom()) {
                    promptLogin(SIGN_IN_THEN_LOAD_TAB);
                    return;
                }
                launchQuestionEditor(false);
            }
        });

        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.openOptionsMenu();
            }
        });
    }

    /**
     * The tooltip fades in from the top, pointing at the given view and drawn in the given colour
     * with a shadow. Its click listener does nothing of its own.
     */
    public void showToolTip(View view, String toolTipText, int color) {

        ToolTip toolTip = new ToolTip()
                .withText(toolTipText)
                .withColor(color)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);

        toolTipRelativeLayout.showToolTipForView(toolTip, view)
                .setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                    @Override
                    public void onToolTipViewClicked(ToolTipView toolTipView) {
                    }
                });
    }

    /**
     * The title font is loaded from the app assets and scaled up by 1.27 on both axes. On tablets,
     * leading spaces push the title text further along.
     */
    public void setTypeFace() {
        Typeface fontSalsa = Typeface.createFromAsset(getAssets(), "fonts/salsa_regular.ttf");
        titleTV.setTypeface(fontSalsa);
        titleTV.setScaleX(1.27f);
        titleTV.setScaleY(1.27f);
        if (isTablet()) titleTV.setText("        ToonHive");

    }

    /**
     * The size bits are masked out of screenLayout and compared with SCREENLAYOUT_SIZE_LARGE, so
     * both large and xlarge screens count as tablets.
     */
    public boolean isTablet() {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * setupCustomFile creates the folder if it is missing and DeleteRecursive then removes it.
     * Whether the folder existed or not, it is gone once the background job has run.
     */
    public void cleanOldFiles() {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                final String appFolderName = ".SoundWand";
                File folderToDelete = setupCustomFile(appFolderName);
                DeleteRecursive(folderToDelete);
            }
        });
    }

    /**
     * Membership of the subject is toggled in the local set and the set is pushed to Firebase.
     * Nothing happens when offline. For example, {Asia} with Asia toggled becomes {}, which is
     * written to Users/<me>/subscribedSubjects.
     */
    public void handleSubscription(String subscriptionName) {
        if (!isInternetAvailable()) return;
        if (userData.subscribedSubjects.contains(subscriptionName)) {
            userData.subscribedSubjects.remove(subscriptionName);
        } else userData.subscribedSubjects.add(subscriptionName);
        updateSubscriptions();
    }

    /**
     * The node is set to null first and then written with the current set, so the stored value is
     * replaced as a whole.
     */
    public void updateSubscriptions() {
        Firebase firebase = basePaths.getNodePath(basePaths.Users, myUserName, "subscribedSubjects");
        firebase.setValue(null);
        firebase.setValue(userData.subscribedSubjects);
    }

    /**
     * This does one read of Users/<signed-in name>. A status other than OFFLINE or AVAILABLE is
     * set back to AVAILABLE, the ringer is reset, and the whole user object is written back. A
     * missing record or a signed-out state leaves everything unchanged.
     */
    public void resetUserStatusIfWronglyOffline() {
        String userName = getCurrentUserName();
        if (userName == null) return;
        Firebase firebase2 = basePaths.getNodePath(basePaths.Users, userName);
        firebase2.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                if (user == null) {
                    return;
                }
                // onlineStatus must be non-null here, since equals is called on it.
                if (user.onlineStatus.equals(User.OFFLINE) || user.onlineStatus.equals(User.AVAILABLE))
                    return;
                user.onlineStatus = User.AVAILABLE;
                user.ringer.resetAndUpdate();
                updateUserObj(user);
                Log.d("Simple notice:", "online status has been reset to Available.");
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    /**
     * The list is cleared at once and then one read of Questions/<subject> is made; the listener
     * removes itself on its first callback. The IDs are collected off the main thread and handed
     * to questionsLoader on the UI thread, but only if that subject is still current. For example,
     * switching from All to Asia before All returns drops the All result.
     */
    public void loadTabQuestions(final String selectedSubject, boolean clear) {
        currentSubject = selectedSubject;
        questionsLoader.clearList();
        final Firebase firebase = basePaths.getNodePath(basePaths.Questions, selectedSubject);
        firebase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot snapshot) {
                firebase.removeEventListener(this);
                AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                    @Override
                    public void doOnBackground() {
                        if (snapshot == null) return;
                        // The capacity is sized from the child count. Each child value is cast to
                        // String, so the node must hold plain string IDs.
                        int howMany = (int) snapshot.getChildrenCount();
                        final ArrayList<String> allQ = new ArrayList<String>(howMany);
                        for (DataSnapshot post : snapshot.getChildren())
                            allQ.add((String) post.getValue());
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                // ignore results for a tab that is no longer selected
                                if (!currentSubject.equals(selectedSubject)) return;
                                MainActivity.this.questionsLoader.loadQuestions(allQ, selectedSubject);
                            }
                        });
                    }
                });

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    /**
     * This reads the node for indexMap position 0, loads that list, and then writes the same list
     * back to that node.
     */
    @SuppressWarnings("unchecked")
    public void loadAllQuestions() {
        final String questionsId = indexMap.get(0);
        final Firebase firebase = basePaths.getNodePath(basePaths.Questions);
        firebase.child(questionsId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot snapshot) {
                firebase.child(questionsId).removeEventListener(this);
                ArrayList<String> allQuestions = new ArrayList<String>();
                // This unchecked cast needs the node to be stored as an array, which the Firebase
                // client returns as a list. A null value logs and stops before anything is loaded
                // or written.
                allQuestions = (ArrayList<String>) snapshot.getValue();
                if (allQuestions == null) {
                    Log.d("Simple notice:", "the list is null");
                    return;
                }
                MainActivity.this.questionsLoader.loadQuestions(allQuestions, questionsId);
                firebase.child(questionsId).setValue(allQuestions);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });

    }


    /**
     * Create session needs a BaasBox login. Without one, the flag is set and sign-in starts with
     * code 300, and onActivityResult then opens the editor. Join session opens the session dialog.
     */
    private void showPopupMenuforEnterSession(View view) {
        popupMenu = new PopupMenu(context, view);
        popupMenu.getMenu().add(0, ONE, 0, "Create session");
        popupMenu.getMenu().add(0, TWO, 0, "Join session");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case ONE: {
                        if (isUserLoggedInCustom()) {
                            launchQuestionEditor(true);
                            return true;
                        }
                        wasTryingToCreateAquestionThenLaunchBoard = true;
                        promptLogin(SIGN_IN_THEN_LAUNCH_BLACK_BOARD);
                        break;
                    }
                    case TWO: {
                        showEnterSessionDialog();
                        break;
                    }
                }
                return true;
            }
        });
        popupMenu.show();
    }

    public void markUpSubscribedSubjects(CheckBox... checkBoxes) {
    }

    /**
     * searchDialogShown is set before the dialog is built, so touches on the query box during
     * setup open no second dialog. The dismiss listener clears it and hides the keyboard. The
     * layout params are applied after show(). At screenHeight 1920 the dialog is 384 px tall.
     */
    public void showSearchToonsDialog() {
        searchDialogShown = true;
        searchDialog = new Dialog(this);
        searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        searchDialog.setContentView(R.layout.dialog_search_user);
        final EditText userNameTb = (EditText) searchDialog.findViewById(R.id.wanted_person_textbox);
        final ImageButton searchBtn = (ImageButton) searchDialog.findViewById(R.id.search_person_btn);
        userNameTb.setHint("Search");
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchAndLoadQuestion(userNameTb, searchBtn);
            }
        });

        userNameTb.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs the query. Returning false for other
                // actions lets the EditText handle them itself.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                searchAndLoadQuestion(userNameTb, searchBtn);
                return true;
            }
        });

        searchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                searchDialogShown = false;
                hideKeyboard();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(searchDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = (int) (screenHeight / 5f);
        searchDialog.show();
        searchDialog.getWindow().setAttributes(lp);
        showKeybordForEdittext(userNameTb);
    }


    /**
     * After 200 ms, a synthetic DOWN and UP touch at (0,0) is sent to the EditText. This gives the
     * dialog time to lay out so the tap focuses the box and brings up the keyboard.
     */
    public void showKeybordForEdittext(final EditText editText) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }

        }, 200);

    }

    /**
     * The text is trimmed and an empty query only bounces the box. Otherwise the button starts
     * spinning, the text is checked for unlock codes in the background, and the cloud search
     * starts.
     */
    public void searchAndLoadQuestion(final EditText editText, final ImageButton btn) {
        String query = editText.getText().toString().trim();
        if (query.equals("")) {
            YoYo.with(Techniques.Bounce).duration(450).playOn(editText);
            return;
        }
        rotateView(btn, true);
        checkForCheats(query);
        loadSearchedObjectsOnCloud(query);
    }

    /**
     * The whole Questions/QuestionObjects map is read once and each question is scored on the
     * client. On a null map nothing happens and the dialog stays open.
     */
    public void loadSearchedObjectsOnCloud(final String mQuery) {
        Firebase firebase = basePaths.getNodePath(basePaths.Questions, "QuestionObjects");

        firebase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onDataChange(DataSnapshot dataSnapshot) {
                HashMap<String, Question> snapshot = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, Question>>() {
                });
                if (snapshot == null) return;
                String query = mQuery.trim().toLowerCase();
                ArrayList<String> queryResults = new ArrayList<String>();
                for (Question q : snapshot.values()) {
                    // title and description must be non-null for every stored question, since trim
                    // is called on both.
                    String title = q.title.trim().toLowerCase();
                    String description = q.description.trim().toLowerCase();
                    // FuzzySearch.ratio gives 0 to 100, and the description counts a quarter under
                    // integer division, so scores run from 0 to 125. For example, a title ratio of
                    // 40 and a description ratio of 22 give 40 + 5 = 45, which is kept. Ratios of
                    // 3 and 10 give 3 + 2 = 5, which is dropped since only scores above 5 pass.
                    int queryScore = FuzzySearch.ratio(query, title) + (FuzzySearch.ratio(query, description) / 4);
                    q.queryScore = queryScore;
                   if (queryScore > 5) queryResults.add(q.ID);
                    // Every fetched question is cached in questionsLoader.questionObjects,
                    // including those below the threshold.
                    questionsLoader.questionObjects.put(q.ID, q);
                }

                // Matches are shown under subject All. The tab strip is swapped for the query bar,
                // which shows the lowercased query that cancelSearch later clears away.
                questionsLoader.loadQuestionsSearch(queryResults, Subjects.All);
                searchDialog.dismiss();
                viewPagerTab.setVisibility(View.GONE);
                queryLayout.setVisibility(View.VISIBLE);
                queryTextBox.setText(query);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    /**
     * The query is lowercased and only text starting with "cheat:" is compared against the fixed
     * codes. An exact match sets or clears a TinyDB flag and shows a toast. toast posts itself to
     * the main thread, so calling it from this background job works.
     */
    public void checkForCheats(final String query) {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                String cheatString = query.toLowerCase();
                if (!cheatString.startsWith("cheat:")) return;
                final String cheatHaptics = "cheat:haptics:kpc19";
                final String cheatVoiceFilters = "cheat:voicefilter:cmd29";
                final String cheatSoundClips = "cheat:soundclips:omg32";
                final String cheatRawCanvas = "cheat:rawcanvas:true";
                final String cheatRevoke = "cheat:rawcanvas:false";
                if (cheatString.equals(cheatHaptics)) {
                    tinydb.putBoolean("HapticsUnlocked", true);
                    toast("You now have access to the Haptics Editor!");
                } else if (cheatString.equals(cheatVoiceFilters)) {
                    tinydb.putBoolean("VoiceFiltersUnlocked", true);
                    toast("You now have access to the Voice filters engine!");
                } else if (cheatString.equals(cheatSoundClips)) {
                    tinydb.putBoolean("SoundClipsUnlocked", true);
                    toast("You now have access to Sound clips!");
                } else if (cheatString.equals(cheatRawCanvas)) {
                    tinydb.putBoolean("ForceUseRawCanvas", true);
                    toast("You now have access to RawCanvas!");
                } else if (cheatString.equals(cheatRevoke)) {
                    tinydb.putBoolean("ForceUseRawCanvas", false);
                    toast("RawCanvas is now disabled!");
                }
            }
        });
    }

    /**
     * Both branches post to the main thread. true starts an endless 350 ms turn about the view's
     * centre, taken from its current size, and false clears any running animation.
     */
    public void rotateView(final View rotatingView, final boolean keepRotating) {
        if (keepRotating) {
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    float cx = rotatingView.getWidth() / 2f;
                    float cy = rotatingView.getHeight() / 2f;
                    RotateAnimation rotate = new RotateAnimation(0, 360, cx, cy);
                    rotate.setRepeatCount(Animation.INFINITE);
                    int duration = 350;
                    rotate.setDuration(duration);
                    rotatingView.startAnimation(rotate);
                }
            });

        } else {
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    rotatingView.clearAnimation();
                }
            });
        }
    }

    /**
     * A ToolBox is built with these arguments and the instance is not kept.
     */
    public void downloadMyObjectsInBG() {
        ToolBox toolBox = new ToolBox(true, context, true);
    }

    /**
     * Join by ID looks up LiveSessionID_Map/All/<ID in upper case> to get a question ID and then
     * checks that it is live. Join by combination builds the question ID directly and fetches the
     * question. The dialog is MATCH_PARENT wide and screenHeight/2.41 tall, for example 796 px at
     * 1920.
     */
    public void showEnterSessionDialog() {
        final Dialog inviteDialog = new Dialog(this);
        inviteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inviteDialog.setContentView(R.layout.sesssion_key_dialog);
        final ImageButton joinNowViaId = (ImageButton) inviteDialog.findViewById(R.id.enter_session_via_id_btn);
        final ImageButton joinNowViaCombo = (ImageButton) inviteDialog.findViewById(R.id.enter_session_via_combination_btn);
        final EditText idTextBox = (EditText) inviteDialog.findViewById(R.id.session_id_textbox);
        final EditText userNameTextBox = (EditText) inviteDialog.findViewById(R.id.username_textbox);
        final EditText questionNumberTextBox = (EditText) inviteDialog.findViewById(R.id.question_number_textbox);

        joinNowViaId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // joiningSession makes taps during a lookup do nothing. Both callbacks of the ID
                // route clear it and stop the spinner.
                if (joiningSession) return;
                if (!isInternetAvailable()) {
                    toast("check your internet connectioon, and try again");
                    return;
                }
                final String enteredId = idTextBox.getText().toString().toUpperCase();
                String enteredUserName = userNameTextBox.getText().toString();
                String enteredQuestionNumber = questionNumberTextBox.getText().toString();
                if (!enteredId.isEmpty()) {
                    rotateBtn(joinNowViaId);
                    joiningSession = true;
                    final Firebase fireBase = basePaths.getNodePath(basePaths.LiveSessionID_Map, Subjects.All);
                    ValueEventListener valueEventListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // The listener removes itself so that this add/remove pair acts as a
                            // single read. A null value means no session is mapped to the ID.
                            fireBase.child(enteredId).removeEventListener(this);
                            final String questionID = (String) snapshot.getValue();
                            if (questionID == null) {
                                toast("incorrect session ID ");
                                YoYo.with(Techniques.Shake).duration(250).playOn(idTextBox);
                            } else checkIfLiveAndLaunchBlackoard(questionID, inviteDialog);
                            // The flag is cleared here whatever checkIfLiveAndLaunchBlackoard
                            // later finds, so the user can retry while the liveness check is still
                            // running.
                            joiningSession = false;
                            stopRotatingBtn(joinNowViaId);
                        }

                        @Override
                        public void onCancelled(FirebaseError firebaseError) {
                            joiningSession = false;
                            stopRotatingBtn(joinNowViaId);
                        }
                    };
                    fireBase.child(enteredId).addValueEventListener(valueEventListener);
                } else YoYo.with(Techniques.Shake).duration(250).playOn(idTextBox);
            }
        });

        joinNowViaCombo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (joiningSession) return;
                if (!isInternetAvailable()) {
                    toast("check your internet connectioon, and try again");
                    return;
                }
                // The username is lowercased before it is trimmed into the ID. For example, "Ana "
                // with "3" gives "ana-question-3".
                final String enteredUserName = userNameTextBox.getText().toString().toLowerCase().toString();
                String enteredQuestionNumber = questionNumberTextBox.getText().toString();
                if (!enteredUserName.isEmpty() && !enteredQuestionNumber.isEmpty()) {
                    rotateBtn(joinNowViaCombo);
                    joiningSession = true;
                    final String questionID = enteredUserName.trim() + "-question-" + enteredQuestionNumber.trim();
                    final Firebase fireBase = basePaths.getNodePath(basePaths.Questions, "QuestionObjects");
                    ValueEventListener valueEventListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            fireBase.child(questionID).removeEventListener(this);
                            Question question = snapshot.getValue(Question.class);
                            // If no question has that ID, the user record is read only to pick
                            // which field to shake: a missing user means the username is wrong,
                            // otherwise the number is.
                            if (question == null) {
                                final Firebase nodePath = basePaths.getNodePath(basePaths.Users);
                                ValueEventListener valueEventListener2 = new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot snapshot) {
                                        nodePath.child(enteredUserName).removeEventListener(this);
                                        User user = snapshot.getValue(User.class);
                                        if (user == null) {
                                            toast("Entered username is incorrect");
                                            YoYo.with(Techniques.Shake).duration(250).playOn(userNameTextBox);
                                        } else {
                                            toast("Entered question number is not live at the moment");
                                            YoYo.with(Techniques.Shake).duration(250).playOn(questionNumberTextBox);
                                        }
                                        joiningSession = false;
                                        stopRotatingBtn(joinNowViaCombo);
                                    }

                                    @Override
                                    public void onCancelled(FirebaseError firebaseError) {
                                        joiningSession = false;
                                        stopRotatingBtn(joinNowViaCombo);
                                    }
                                };
                                nodePath.child(enteredUserName).addValueEventListener(valueEventListener2);

                            } else if (question.currentSession == null) {
                                joiningSession = false;
                                stopRotatingBtn(joinNowViaCombo);
                            } else {
                                // On success the dialog is dismissed, which removes the spinning
                                // button, so only the flag is cleared.
                                launchBlackBoard(questionID);
                                inviteDialog.dismiss();
                                joiningSession = false;
                            }

                        }

                        @Override
                        public void onCancelled(FirebaseError firebaseError) {
                        }
                    };
                    fireBase.child(questionID).addValueEventListener(valueEventListener);
                } else {
                    if (enteredUserName.isEmpty()) {
                        YoYo.with(Techniques.Shake).duration(400).playOn(userNameTextBox);
                        toast("enter a username");
                    }
                    if (enteredQuestionNumber.isEmpty()) {
                        YoYo.with(Techniques.Shake).duration(400).playOn(questionNumberTextBox);
                        toast("enter the question number");
                    }
                }
            }
        });
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(inviteDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = (int) (screenHeight / 2.41f);
        inviteDialog.show();
        inviteDialog.getWindow().setAttributes(lp);

    }

    /**
     * This reads Users/<me> once, sets the status and writes the whole object back. true marks the
     * user AVAILABLE and starts MyService, while false marks them OFFLINE, resets the ringer and
     * stops the service. The record must exist, since user is used without a null check.
     */
    public void goOnline(final boolean makeOnline) {
        Firebase fireBase = basePaths.getNodePath(basePaths.Users);
        final Firebase fireBase1 = fireBase;
        fireBase.child(myUserName).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                fireBase1.child(myUserName).removeEventListener(this);
                User user = snapshot.getValue(User.class);
                if (makeOnline) {
                    user.onlineStatus = User.AVAILABLE;
                    updateUserObj(user);
                    startService(new Intent(context, MyService.class));
                } else {
                    user.onlineStatus = User.OFFLINE;
                    user.ringer.resetAndUpdate();
                    updateUserObj(user);
                    stopService(new Intent(context, MyService.class));
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    /**
     * This reads the question once. A missing question returns with no message, a question with no
     * currentSession shows a toast, and a live one opens the board, dismisses the invite dialog
     * and clears joiningSession.
     */
    public void checkIfLiveAndLaunchBlackoard(final String questionID, final Dialog inviteDialog) {
        final Firebase fireBase = basePaths.getNodePath(basePaths.Questions, "QuestionObjects");
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                fireBase.child(questionID).removeEventListener(this);
                Question question = snapshot.getValue(Question.class);
                if (question == null) return;
                if (question.currentSession == null) {
                    toast("the session you're trying to join is not live");
                    return;
                }
                launchBlackBoard(questionID);
                inviteDialog.dismiss();
                joiningSession = false;
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        };
        fireBase.child(questionID).addValueEventListener(valueEventListener);

    }

    /**
     * The email is written to Users/<me>/tipJar/paymentEmail. The local userData copy is updated
     * only when the write completes without error, and userData and its tipJar must be non-null by
     * then.
     */
    public void saveUserEmail(final String emailText) {
        Firebase firebase = basePaths.getNodePath(basePaths.Users, myUserName, "tipJar", "paymentEmail");
        firebase.setValue(emailText, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null)
                    toast("Email could not be saved. \n check your internet connection");
                else userData.tipJar.paymentEmail = emailText;
            }
        });
    }

    /**
     * This reads Users/<myUserName> once. userData is assigned before the null check, so a missing
     * record leaves it null. A null subscribedSubjects is replaced with an empty set and the whole
     * user is written back, so later toggles have a set to work on.
     */
    public void loadUserThenStartServiceIfUserIsOnline() {
        final Firebase fireBase = basePaths.getNodePath(basePaths.Users);
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                fireBase.child(myUserName).removeEventListener(this);
                userData = snapshot.getValue(User.class);
                if (userData == null) return;
                if (userData.subscribedSubjects == null) {
                    userData.subscribedSubjects = new HashSet<String>();
                    updateUserObj(userData);
                }
                // The service is started only when the user is available and no MyService instance
                // shows up among the running services, which avoids a second start.
                if (userData.userIsAvailable() && !myServiceIsRunning(MyService.class))
                    startService(new Intent(MainActivity.this, MyService.class));
                // The published count is cached in TinyDB under "publishedToonsCount" for use
                // without another read.
                tinydb.putInt("publishedToonsCount", userData.toonTotalCount);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };

        fireBase.child(myUserName).addValueEventListener(valueEventListener);

    }

    /**
     * This does one read of Extras/MandatoryVersionCode. For example, a remote value of 42 against
     * an installed versionCode of 40 shows the update dialog, while a missing value does nothing.
     */
    public void checkVersionCode() {
        Firebase fireBase = basePaths.getNodePath(basePaths.Extras).child("MandatoryVersionCode");
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Integer versionCode = snapshot.getValue(Integer.class);
                if (versionCode == null) return;
                try {
                    int myVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    if (myVersionCode < versionCode) showUpdateAppDialog();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }

        };
        fireBase.addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * This reuses the dialog_prevent_paste layout with a new icon and text. Touches outside do not
     * cancel it, and the close button and any dismissal, including back, finish the activity. The
     * update button opens the store listing but leaves the dialog up.
     */
    public void showUpdateAppDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_prevent_paste);
        TextView featuresTv = (TextView) dialog.findViewById(R.id.features_tv);
        ImageButton closeDialog = (ImageButton) dialog.findViewById(R.id.cancel);
        ImageButton updateBtn = (ImageButton) dialog.findViewById(R.id.add_more_time);
        updateBtn.setImageResource(R.drawable.update_48);
        featuresTv.setText("You need to update this app to the latest version");
        dialog.setCanceledOnTouchOutside(false);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyAppOnPlayStore();
            }
        });

        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = (int) (screenHeight / 3f);
        dialog.show();
        dialog.getWindow().setAttributes(lp);

    }

    public void openMyAppOnPlayStore() {
        // The store app's market scheme is tried first. If no activity can handle it, the web
        // store page is opened instead.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags open the store in a separate task that is kept out of this app's back
        // history.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    /**
     * This scans the running services and compares each class name with the one given. It returns
     * true on the first match and false if none is found.
     */
    private boolean myServiceIsRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The folder is created under Tools.getExternalFolder if it is missing. A failed mkdirs is
     * only logged, and the File is returned either way.
     */
    public File setupCustomFile(String folderName) {
        File preloadsPath = Tools.getExternalFolder(context);
        File saveDir = new File(preloadsPath, folderName);
        if (!saveDir.exists())
            if (!saveDir.mkdirs()) Log.e("While creatingsave path", "Default Save Path Creation Error");
        return saveDir;
    }

    /**
     * This works depth first: children are deleted before their directory, because File.delete
     * cannot remove a directory that is not empty. Return values are ignored.
     */
    public static void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);
        fileOrDirectory.delete();
    }

    /**
     * The Handler is created on the main thread in onCreate, so the All tab loads on that thread
     * after a 50 ms delay.
     */
    public void waitAndLoadAllQuestions() {
        final Runnable loadAllQuestions = new Runnable() {
            @Override
            public void run() {
                loadTabQuestions(Subjects.All, false);
            }
        };
        new Handler().postDelayed(loadAllQuestions, 50);
    }

    /**
     * SignInActivity is started for a result, and requestCode picks what onActivityResult resumes
     * afterwards.
     */
    public void promptLogin(int requestCode) {
        Intent loginPromptActivity = new Intent(MainActivity.this, SignInActivity.class);
        startActivityForResult(loginPromptActivity, requestCode);
    }

    /**
     * The user counts as logged in only if a current BaasUser exists and it has a non-null name.
     */
    public boolean isUserLoggedInCustom() {
        if (BaasUser.current() != null && BaasUser.current().getName() != null) return true;
        return false;
    }

    /**
     * This configures BaasBox with session-token authentication, the host from a string resource
     * and port 9000. The handler logs timeouts and runtime exceptions and returns true for every
     * error. SocketTimeoutException is not a RuntimeException, so at most one of the two logs
     * fires.
     */
    public void initBaasbox() {
        BaasBox baasbox = BaasBox
                .builder(this)
                .setAuthentication(BaasBox.Config.AuthType.SESSION_TOKEN)
                .setApiDomain(getString(R.string.baasbox_host))
                .setPort(9000)
                .setAppCode("YOUR_BAASBOX_APP_CODE")
                .setExceptionHandler(new ExceptionHandler() {
                    @Override
                    public boolean onError(Throwable t) {
                        if (t instanceof SocketTimeoutException) {
                            Log.d("Simple notice:", "connecting took too long, failed. SocketTimeoutException");
                        }
                        if (t instanceof RuntimeException) {
                            Log.d("Simple notice:", "connecting took too long, failed. RuntimeException");
                        }
                        return true;
                    }
                })
                .init();
    }

    /**
     * The whole Users/<userObj.name> node is overwritten with this object, so name must be set and
     * every field in it is written.
     */
    public void updateUserObj(final User userObj) {
        Firebase firebase = basePaths.getNodePath(basePaths.Users);
        firebase.child(userObj.name).setValue(userObj);
    }

    /**
     * This runs the same endless 350 ms turn as rotateView(view, true), posted to the main thread.
     * stopRotatingBtn ends it.
     */
    public void rotateBtn(final View btn) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                float cx = btn.getWidth() / 2f;
                float cy = btn.getHeight() / 2f;
                RotateAnimation rotate = new RotateAnimation(0, 360, cx, cy);
                rotate.setRepeatCount(Animation.INFINITE);
                int duration = 350;
                rotate.setDuration(duration);
                btn.startAnimation(rotate);
            }
        });
    }

    public void stopRotatingBtn(final View btn) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                btn.clearAnimation();
            }
        });
    }

    public void launchBlackBoard(String questionId) {
    }

    public void launchQuestionEditor(boolean isSession) {
    }

    /**
     * The keyboard is hidden through the focused view's window token, and nothing happens when no
     * view has focus.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void showManageSubscriptionDialog(boolean showLoginText) {

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return false;
    }

    /**
     * This reports whether an active network is connected. It does not check that the server can
     * be reached.
     */
    public boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public BaasUser getCurrentUser() {
        return BaasUser.current();
    }

    /**
     * The size is taken in pixels from the default display once, in onCreate, so a later rotation
     * does not update screenWidth or screenHeight.
     */
    private void getScreenDimensions() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }

    /**
     * The toast is posted to the main thread, so Firebase callbacks and background jobs can call
     * this. It is long and centred.
     */
    public void toast(final String theText) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast eToast = Toast.makeText(context, theText, Toast.LENGTH_LONG);
                eToast.setGravity(Gravity.CENTER, 0, 0);
                eToast.show();
            }
        });

    }


    /**
     * A fresh TinyDB is read on each call. An empty stored name is turned into null, which every
     * signed-in check in this class tests for.
     */
    public String getCurrentUserName() {
        TinyDB tinydb = new TinyDB(getApplicationContext());
        String userName = tinydb.getString("SignedInUser");
        return userName.isEmpty() ? null : userName;
    }


}
