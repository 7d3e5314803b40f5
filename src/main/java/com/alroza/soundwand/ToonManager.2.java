package com.alroza.soundwand;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.alroza.flipplanet.ToolBox;
import com.alroza.flipplanet.util.CanvasesLoader;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.TutorialLoader;
import com.alroza.learnstation.Profile;
import com.alroza.soundwand.util.ClickCounter;
import com.google.firebase.auth.FirebaseAuth;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer;
import java.util.ArrayList;

import net.alhazmy13.mediapicker.Video.VideoPicker;

public class ToonManager extends Activity implements BillingProcessor.IBillingHandler {

    public TinyDB tinydb;
    GridView gridView;
    Context context;
    int screenWidth, screenHeight,maxNum, longClickedDrawerposition, longClickedGridposition, clickedCategory,oldClickedCategory,clickedCategory2;
    public Dialog canvasesDialog;
    ArrayList<String> toonList, categoryList, trashList;
    private GoogleCardsAdapter mGoogleCardsAdapter;
    ImageButton helpButton,toolBoxBtn;
    boolean toonEverDeleted, drawerActionAddToon;
    public YouTubePlayer activeYoutubePlayer;
    String mtitle;
    private FirebaseAuth mAuth;
    View oldSelectedItem;
    boolean cameraPermisionGranted,readWritePermisionGranted,isAllToons;
    int toonAction;
    ToolTipRelativeLayout toolTipRelativeLayout;
    ListView drawerListview;
    private DrawerLayout mDrawerLayout;
    private PopupMenu popupMenu,popupMenu2;
    ImageButton addToonBtn, fromFileBtn,fromCameraBtn;
    ImageView profilePic;
    ClickCounter counter;
    View cheatOneTV,cheatTwoTV;

    public void setListners(){
        cheatOneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                counter.addClick();
            }
        });
        cheatOneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                counter.addClick();
            }
        });

        // hidden shortcuts triggered by a number of quick taps
        counter.setClickCountListener(new ClickCounter.ClickCountListener() {
            @Override
            public void onClickingCompleted(int count) {
                if(count== 4){
                    toast(""+getCurrentUserName());
                }
                if(count==5){
                    Intent intent = new Intent(ToonManager.this, SignInActivity.class);
                    startActivity(intent);
                }
                if(count==6){
                    if(mAuth.getCurrentUser()==null){
                        toast("authenticated account is needed to perform this action");
                        return;
                    }
                    tinydb.putString("SignedInUser", "");
                    Intent intent = new Intent(ToonManager.this, com.alroza.learnstation.SignInActivity.class);
                    startActivity(intent);
                }
            }
        });

        cheatOneTV.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                toast(""+getCurrentUserName());
                return true;
            }
        });

        cheatTwoTV.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                tinydb.putString("SignedInUser", "");
                Intent intent = new Intent(ToonManager.this, com.alroza.learnstation.SignInActivity.class);
                startActivity(intent);
                return true;
            }
        });

        fromFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!readWritePermisionGranted){
                    requestReadWritePermision();
                }

                else{

                    new VideoPicker.Builder(ToonManager.this)
                            .mode(VideoPicker.Mode.GALLERY)
                            .directory(VideoPicker.Directory.DEFAULT)
                            .extension(VideoPicker.Extension.MP4)
                            .enableDebuggingMode(true)
                            .build();
                }
            }
        });

        fromCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!cameraPermisionGranted){
                    requestCameraAndFilePermision();
                }

                else{
                    openVideoRecorder(0);
                }
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });

        addToonBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mtitle = " ";
                if (toonList.isEmpty()){
                    processandopeneditor("canvas1");
                }
                else{
                    showCanvasesDialog();
                }
            }
        });

        toolBoxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ToonManager.this, ToolBox.class);
                startActivity(intent);
            }
        });

        profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = getCurrentUserName();

                if(email!=null){
                    Intent intent = new Intent(ToonManager.this, Profile.class);
                    intent.putExtra("userName",email);
                    startActivity(intent);
                }
                else{
                    showSignInDialog(false);
                }



            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                longClickedGridposition = position;
                showPopupMenuGrid(view, position);
                return true;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {

                switch (toonAction) {
                    default:
                    case 0:
                        toonAction = 0;
                        break;
                    case 1:
                        break;
                    case 2:
                        String categoryName = categoryList.get(longClickedDrawerposition) + "folderToons";
                        ArrayList<String> categoryToons = tinydb.getListString(categoryName);
                        ArrayList<String> allToons = tinydb.getListString("allToons");

                        String currentCatName = categoryList.get(clickedCategory2) + "folderToons";
                        ArrayList<String> currentCatToons = tinydb.getListString(currentCatName);

                        if (clickedCategory2 > 1) {

                            String clickedToon = currentCatToons.get(i);
                            if (!categoryToons.contains(clickedToon)) {
                                categoryToons.add(0, clickedToon);
                                tinydb.putListString(categoryName, categoryToons);
                                toast(getTitle2(clickedToon) + " has been added to " + categoryList.get(longClickedDrawerposition) + " collection.");
                            } else {
                                toast(getTitle2(clickedToon) + " is already in your " + categoryList.get(longClickedDrawerposition) + " collection.");
                            }
                        } else {

                            if (!categoryToons.contains(allToons.get(i))) {
                                categoryToons.add(0, allToons.get(i));
                                tinydb.putListString(categoryName, categoryToons);
                                toast(getTitle(i) + " has been added to " + categoryList.get(longClickedDrawerposition) + " collection.");
                            } else {
                                toast(getTitle(i) + " is Already in your " + categoryList.get(longClickedDrawerposition) + " collection.");
                            }
                        }
                        toonAction = 0;
                        break;
                }

            }
        });


        drawerListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long l) {

                clickedCategory2 = position;

                if (clickedCategory != position) {

                    FrameLayout layout = v.findViewById(R.id.drawerlistitem);
                    layout.setBackgroundResource(R.drawable.draweritemclicked);

                    if (oldSelectedItem != null) {
                        View oldlayout = oldSelectedItem.findViewById(R.id.drawerlistitem);
                        oldlayout.setBackgroundResource(R.drawable.draweritemdefault);

                    }
                    oldSelectedItem = v;
                    clickedCategory = position;
                }

                if (drawerActionAddToon) {
                    if (clickedCategory2 > 1) {
                        String categoryName = categoryList.get(position) + "folderToons";
                        ArrayList<String> categoryToons = tinydb.getListString(categoryName);
                        String clickedToon = toonList.get(longClickedGridposition);

                        if (!categoryToons.contains(clickedToon)) {
                            categoryToons.add(0, clickedToon);
                            tinydb.putListString(categoryName, categoryToons);
                            toast(getTitle2(clickedToon) + " has been added to your " + categoryList.get(position) + " collection.");
                        } else {
                            toast(getTitle2(clickedToon ) + " is already in your " + categoryList.get(position) + " collection.");
                        }

                        drawerActionAddToon = false;
                    } else  if(position==0) {
                        getTitleForNewClassDialog(true);

                    }else{
                        String clickedToon = toonList.get(longClickedGridposition);
                        toast(getTitle2(clickedToon) + " is already in this collection.");
                        drawerActionAddToon = false;
                    }

                }

                else {
                    if (position < 2) {
                        if(position==0){
                            getTitleForNewClassDialog(false);
                        }

                       else{
                            ArrayList<String> allToons = tinydb.getListString("allToons");
                            if (!allToons.isEmpty()) {
                                mGoogleCardsAdapter.clear();
                                mGoogleCardsAdapter.notifyDataSetChanged();
                                toonList = removeTrashedToons(allToons);

                                if (!trashList.isEmpty()) {
                                    toonEverDeleted = true;
                                }

                                int numofToons = toonList.size();

                                for (int i = 0; i < numofToons; i++) {
                                    mGoogleCardsAdapter.add(i);
                                }
                                mGoogleCardsAdapter.notifyDataSetChanged();
                                isAllToons=true;

                            } else {
                                toast("This Category is empty");
                            }
                        }

                    } else {
                        String categoryName = categoryList.get(position) + "folderToons";
                        ArrayList<String> categoryToons = tinydb.getListString(categoryName);

                        if (!categoryToons.isEmpty()) {
                            mGoogleCardsAdapter.clear();
                            mGoogleCardsAdapter.notifyDataSetChanged();
                            toonList = removeTrashedToons(categoryToons);

                            if (!trashList.isEmpty()) {
                                toonEverDeleted = true;
                            }

                            int numofToons = toonList.size();
                            for (int i = 0; i < numofToons; i++) {
                                mGoogleCardsAdapter.add(i);
                            }
                            mGoogleCardsAdapter.notifyDataSetChanged();
                            isAllToons=false;

                        } else {
                            mGoogleCardsAdapter.clear();
                            toast("selected Category is empty");
                        }
                    }
                }
                mDrawerLayout.closeDrawer(drawerListview);
            }
        });

        drawerListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long l) {

                 if(position>1){

                     longClickedDrawerposition = position;

                     showPopupMenuDrawer(v, position);
                 }

                return true;
            }
        });

    }

    public void showCanvasesDialog() {
        canvasesDialog = new Dialog(this);
        canvasesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        canvasesDialog.setContentView(R.layout.dialog_canvas_selector);
        canvasesDialog.setCanceledOnTouchOutside(false);

        ListView canvasesListview = (ListView) canvasesDialog.findViewById(R.id.mods_preview_list);
        TextView Title = (TextView) canvasesDialog.findViewById(R.id.mods_title);
        TextView changelogTV = (TextView) canvasesDialog.findViewById(R.id.mod_count_tv);
        ImageButton closeBtn = (ImageButton) canvasesDialog.findViewById(R.id.close_dialog_btn);
        Button addNewModBtn = (Button) canvasesDialog.findViewById(R.id.ask_question_button);

        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/rosemary.ttf");
        Title.setTypeface(type);

        CanvasesLoader canvasesLoader = new CanvasesLoader(canvasesListview, this);


        int dialogWidth = (int) (screenWidth - (screenWidth / (float) 9.4));
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(canvasesDialog.getWindow().getAttributes());
        layoutParams.height = (int) (screenHeight - (screenHeight / (float) 5));
        layoutParams.width = dialogWidth;

        canvasesDialog.show();
        canvasesDialog.getWindow().setAttributes(layoutParams);

    }

    public void showHelpDialog() {
        Dialog pasteProgsDialog;
        pasteProgsDialog = new Dialog(this);
        pasteProgsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pasteProgsDialog.setContentView(R.layout.help_dialog);
        pasteProgsDialog.setCanceledOnTouchOutside(false);

        ListView tutorialPlayList = (ListView) pasteProgsDialog.findViewById(R.id.mods_preview_list);
        TextView Title = (TextView) pasteProgsDialog.findViewById(R.id.mods_title);
        TextView changelogTV = (TextView) pasteProgsDialog.findViewById(R.id.mod_count_tv);
        ImageButton closeBtn = (ImageButton) pasteProgsDialog.findViewById(R.id.close_dialog_btn);
        Button addNewVidBtn = (Button) pasteProgsDialog.findViewById(R.id.ask_question_button);

        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/rosemary.ttf");
        changelogTV.setTypeface(type);
        Title.setTypeface(type);
        TutorialLoader loadedItems = new TutorialLoader(tutorialPlayList, this);


        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pasteProgsDialog.dismiss();
            }
        });

        addNewVidBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = getCurrentUserName();
                if(email!=null){
                    Intent intent = new Intent(context, Profile.class);
                    intent.putExtra("showMessaging",true);
                    intent.putExtra("userName","creator");
                    startActivity(intent);
                }
                else{
                    showSignInDialog(false);
                }

            }
        });



        int dialogWidth = (int) (screenWidth - (screenWidth / (float) 9.4));
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(pasteProgsDialog.getWindow().getAttributes());
        layoutParams.height = (int) (screenHeight - (screenHeight / (float) 5));
        layoutParams.width = dialogWidth;

        pasteProgsDialog.show();
        pasteProgsDialog.getWindow().setAttributes(layoutParams);

    }

    public void pauseYoutubePlayerIfPlaying(){
        if(activeYoutubePlayer != null){
            activeYoutubePlayer.pause();
        }
    }

    public void showToolTip(View v, String a, int color){

       ToolTip toolTip =  new ToolTip()
                .withText(a)
                .withColor(color)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);

        final ToolTipView myToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip,v);
        myToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
            @Override
            public void onToolTipViewClicked(ToolTipView toolTipView) {
            }
        });

        waitAndRemoveToolTip(myToolTipView,20000 );

    }

    public void waitAndRemoveToolTip(final ToolTipView ttv, final int time){
        final Runnable runnable = new Runnable() {
            public void run() {
                ttv.remove();
            }
        };

        Handler handler = new Handler();
        handler.postDelayed(runnable, time);
    }

    private void showPopupMenuGrid(View v, final int position)
    {
        popupMenu2 = new PopupMenu(context, v);
        popupMenu2.getMenu().add(Menu.NONE, 5, Menu.NONE, "Add to..");
        popupMenu2.getMenu().add(Menu.NONE, 6, Menu.NONE, "Delete");

        popupMenu2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 5:

                                drawerActionAddToon = true;
                                oldClickedCategory = clickedCategory2;
                                mDrawerLayout.openDrawer(drawerListview);
                                toast("Choose the category you would like to add it to..");

                                break;
                            case 6:
                                String tobedeleted = toonList.get(longClickedGridposition);
                                int index = gridView.getPositionForView(v);
                                confirmDelete(tobedeleted, index);
                                break;
                        }

                        return false;
                    }
                });
        popupMenu2.show();
    }

    private void showPopupMenuDrawer(View v, final int position)
    {
        popupMenu = new PopupMenu(context, v);
        popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, "Add Toon");
        popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, "Delete Category");


        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {


                switch (item.getItemId())
                {
                    case 1: if (!toonList.isEmpty()) {
                        // the next grid click adds that toon to this category
                        toonAction = 2;
                        String currentCategToAddTo =  categoryList.get(longClickedDrawerposition);
                        toast("select a video to add to " + currentCategToAddTo);

                        mDrawerLayout.closeDrawer(drawerListview);
                    } else {
                        toast("There are no video to add yet, try creating a video  first");
                        mDrawerLayout.closeDrawer(drawerListview);
                    }


                        break;
                    case 2:
                        String categoryName = categoryList.get(longClickedDrawerposition) + "folderToons";
                        ArrayList<Integer> categorysImages = tinydb.getListInt(categoryName);
                        categorysImages.clear();
                        tinydb.putListInt(categoryName, categorysImages);


                        ArrayList<String> categoryList = tinydb.getListString("categoryList");
                        categoryList.remove(longClickedDrawerposition);
                        tinydb.putListString("categoryList", categoryList);

                        resetDrawerList(categoryList);

                        if (longClickedDrawerposition == clickedCategory) {
                            mGoogleCardsAdapter.clear();
                        }

                        mDrawerLayout.closeDrawer(drawerListview);
                        break;
                }

                return false;
            }
        });

        popupMenu.show();
    }

    private ArrayList<Integer> getItems() {
        ArrayList<Integer> items = new ArrayList<Integer>();
        for (int i = 0; i < maxNum; i++) {
            items.add(i);
        }
        return items;
    }

    private ArrayList<Integer> getItemsdrawer() {
        ArrayList<Integer> items = new ArrayList<Integer>();
        for (int i = 0; i < categoryList.size(); i++) {
            items.add(i);
        }
        return items;
    }
}
