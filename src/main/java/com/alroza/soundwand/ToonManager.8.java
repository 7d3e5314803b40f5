package com.alroza.soundwand;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.SignInActivity;
import com.alroza.soundwand.util.Tools;
import com.google.gson.Gson;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.nineoldandroids.animation.Animator;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ToonManager extends Activity implements BillingProcessor.IBillingHandler
{
    Context context;
    public TinyDB tinydb;
    ArrayList<String> toonList;
    ArrayList<String> allToonsList;
    ArrayList<String> categoryList;
    ArrayList<String> trashList;
    ArrayList<Toon> toonObjects;
    ArrayList<String> toonCovers;
    int maxNum;
    int maxNumDrawer;
    ListView drawerListview;
    public Dialog canvasesDialog;
    ImageButton fromCameraBtn;
    ImageButton fromFileBtn;
    ImageButton readyToUploadBtn;
    private DrawerLayout mDrawerLayout;
    private GoogleCardsAdapter mGoogleCardsAdapter;
    private GoogleCardsAdapterdrawer mGoogleCardsAdapter2;
    String newCategory;
    private final BaasHandler<BaasUser> signInOnComplete;


    public String getformatedTime() {

        DateFormat df = DateFormat.getDateInstance();
        String dateFormatted = df.format(Calendar.getInstance().getTime());

        return dateFormatted;
    }

    private boolean isInternetAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void updateProgressBar(final HoloCircularProgressBar progressBar, final Float progressValue){

        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void  doInUIThread() {
                animate(progressBar, progressValue, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animate(progressBar, progressValue, this);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }

                });
            }
        });


    }
    boolean pBar1isAnimating;
    int progressDuration ;
    private void animate(final HoloCircularProgressBar progressBar, final Float progress, Animator.AnimatorListener listener) {

        ObjectAnimator pbanimation = ObjectAnimator.ofFloat(progressBar, "progress",
                progress);

        pbanimation.setDuration(progressDuration);

        pbanimation.addListener(new android.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator animator) {
                pBar1isAnimating = true;

            }

            @Override
            public void onAnimationEnd(android.animation.Animator animator) {
                progressBar.setProgress(progress);
                pBar1isAnimating = false;
                progressDuration = 700;

            }

            @Override
            public void onAnimationCancel(android.animation.Animator animator) {

            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animator) {

            }
        });
        pbanimation.start();

    }






    public void showSignInDialog(boolean calledright) {
        signInCalledFromPublishDialog = calledright;
        startActivityForResult(new Intent(ToonManager.this, SignInActivity.class), 300);
    }

    public void rotateBtn(final ImageButton btn){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void  doInUIThread() {
                float cenX = (float) btn.getWidth() / 2;
                float cenY = (float) btn.getHeight() / 2;
                RotateAnimation r = new RotateAnimation(0, 360, cenX, cenY);
                r.setRepeatCount(Animation.INFINITE);
                r.setDuration(350);
                btn.startAnimation(r);

            }
        });

    }
    public void stopRotateBtn(final ImageButton btn){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void  doInUIThread() {
                btn.clearAnimation();
            }
        });
    }
    public void stopRotatingBtn(final ImageButton btn){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void  doInUIThread() {
                btn.clearAnimation();
            }
        });

    }
    public BaasUser getCurrentUser(){
        return BaasUser.current();
    }
    private void signupWithBaasBox(boolean newAccount, String username, String password) {
        BaasUser user = BaasUser.withUserName(username);
        user.setPassword(password);

        if (newAccount) {
            user.signup(signInOnComplete);
        } else {
            user.login(signInOnComplete);
        }
    }

    public void waitAndShowSignUpDialog() {
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
               if(BaasUser.current() == null&&isInternetAvailable()){
                   showSignInDialog(false);
               }
            }
        };
        Handler myHandler = new Handler();
        myHandler.postDelayed(myRunnable, 1000);

    }
    public void waitAndSwingUploadBtn() {
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
              if(readyToUploadBtn.isEnabled()) {
                  YoYo.with(Techniques.Bounce)
                          .duration(350)
                          .playOn(readyToUploadBtn);

              }
            }
        };
        Handler myHandler = new Handler();
        myHandler.postDelayed(myRunnable, 15 * 1000);

    }

    public void addDefaultsToProfile(BaasUser user) {
        Map<String, Object>myDicObj = new HashMap<String, Object>();

        myDicObj.put("testToonWebDocID", 3.0);
        myDicObj.put("testToonWebDocID_2", 2.0);

        Gson gson = new Gson();
        String jsonStr = gson.toJson(myDicObj);

        user.getScope(BaasUser.Scope.PUBLIC).put("ToonsIveRatedMap",jsonStr);
        user.save(new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> baasResult) {

                if(baasResult.isSuccess()) {
                    Log.d("LOG", "default ratings data saved");


                } else {
                    Log.e("LOG", "failed to save default ratings data", baasResult.error());
                }
            }
        });
    }

    boolean signInCalledFromPublishDialog;


    public static void rotateView(final View view, final boolean rotate) { //true for rotate !

        if(rotate) {

            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void  doInUIThread() {
                    float cenX = (float) view.getWidth() / 2;
                    float cenY = (float) view.getHeight() / 2;
                    RotateAnimation r = new RotateAnimation(0, 360, cenX, cenY);
                    r.setRepeatCount(Animation.INFINITE);
                    r.setDuration(350);
                    view.startAnimation(r);

                }
            });
        }else {
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void  doInUIThread() {
                    view.clearAnimation();
                }
            });

        }
    }
    public void deleteTrashedToonsActual() {

        for(String toonid: trashList){

            allToonsList.remove(toonid);
            String path = ".SoundWand/Toons/Toon" + toonid;
            File toonfolder = setupCustomFile(path);
            DeleteRecursive(toonfolder);


            for (int i =2; i<categoryList.size(); i++){
                String cat = categoryList.get(i);
                String category = cat+"folderToons";
                ArrayList<String> categoryfolder =   tinydb.getListString(category);
                if(categoryfolder.contains(toonid)){
                    categoryfolder.remove(toonid);
                    tinydb.putListString(category,categoryfolder );
                }

            }

        }
        tinydb.putListString("allToons",allToonsList);
    }


    public void updateAndSaveToon(Toon toon) {

        int index = toonList.indexOf(toon.id);
        toonObjects.set(index, toon);
        saveToonObject(true, toon);

    }
    public void saveToonObject(boolean inBackground, final Toon toon) {

        if (inBackground) {

            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                @Override
                public void  doOnBackground() {

                    final String id = "Toon" + toon.id;
                    tinydb.putObject(id,toon);
                }
            });

        } else {
            final String id = "Toon" + toon.id;
            tinydb.putObject(id,toon);

        }

    }
    boolean toonCoversLoaded;
    public void loadPathsToToonCoversOnUIThread(){
                toonCoversLoaded = false;

                ArrayList<String> backupCoversList = (ArrayList<String>) toonCovers.clone();
                for (String toonid : toonList) {

                    String toonKey = "Toon" + toonid;
                    String framePathsKey = toonKey + "framePathList";

                    ArrayList<String> framesFilesList = tinydb.getListString(framePathsKey);
                    int coverIndex = tinydb.getInt(toonKey + "coverIndex");
                    String cover = "";
                    if (coverIndex < framesFilesList.size()) {
                        cover = framesFilesList.get(coverIndex);
                    }

                    if (!cover.equals("")) {
                        backupCoversList.add(cover);
                    } else {
                        if (!framesFilesList.isEmpty()) {
                            cover = framesFilesList.get(0);
                            backupCoversList.add(cover);
                        } else {
                            backupCoversList.add("");

                        }
                    }

                }
                toonCovers = (ArrayList<String>) backupCoversList.clone();



        toonCoversLoaded = true;

    }
    public void loadToonObJAndCovers(){

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void  doOnBackground() {

                toonCoversLoaded = false;
                ArrayList<String> backupTlist = (ArrayList<String>) toonList.clone();
                for (String toonid : backupTlist) {

                    String id = "Toon" + toonid;
                    Toon toon = tinydb.getObject(id, Toon.class);
                    toonObjects.add(toon);

                    toonCovers.add(toon.coverPath);
                }

                toonCoversLoaded = true;
            }
        });

    }


    public String getToonCover(Toon toon) {

        String coverPathIs;
        Toon.Frames frames = toon.frames;
        ArrayList<String> framesFilesList = frames.framePathList;
        int coverIndex = toon.coverIndex;

        if (coverIndex < framesFilesList.size()) {
            coverPathIs = framesFilesList.get(coverIndex);
        } else if (!framesFilesList.isEmpty()) {
            coverPathIs = framesFilesList.get(0);
        } else {
            coverPathIs = "";
        }
           return coverPathIs;

    }


    public void loadToonObjects(){

        for (String toonid : toonList) {


                String id = "Toon" + toonid;
                Toon toon = tinydb.getObject(id, Toon.class);
               toonObjects.add(toon);

        }

    }



    public  void loadEditedtoonsObject(){


         String Id = tinydb.getString("toonid");

        int index = toonList.indexOf(Id);
        String id = "Toon" + Id;
        Toon toon = tinydb.getObject(id, Toon.class);
        toonObjects.set(index,toon);
        String cover = getToonCover(toon);
        toonCovers.set(index,cover);

    }

    public  void loadEditedtoonsObject(Toon Toon){
        int index = toonList.indexOf(Toon.id);
        toonObjects.set(index,Toon);
        String cover = getToonCover(Toon);
        toonCovers.set(index,cover);
    }

    public Toon manualyGetToon(int position){
        Toon toon;

        String currentToonid = toonList.get(position);
        String id = "Toon" + currentToonid;
        toon = tinydb.getObject(id, Toon.class);
        return toon;
    }

    public  String manuallyGetToonCover(int position , Toon toon){


        String coverPath;
        Toon.Frames frames = toon.frames;
        int coverIndex = toon.coverIndex;
        String cover = "";
        if (coverIndex < frames.framePathList.size()) {
            cover = frames.framePathList.get(coverIndex);
        }

        if (!cover.equals("")) {
            coverPath = cover;
        } else {
            if (!frames.framePathList.isEmpty()) {
                cover = frames.framePathList.get(0);
                coverPath = cover;

            } else {
                coverPath = "";
            }
        }

        return coverPath;


    }


    public void showAllToons( ) {



        ArrayList<String>listOfAllfolders = tinydb.getListString("allToons");
        mGoogleCardsAdapter.clear();
        mGoogleCardsAdapter.notifyDataSetChanged();
        toonList = listOfAllfolders;
        int allFoldersqty = listOfAllfolders.size();

        for (int i=0;i<allFoldersqty; i++  ){

            mGoogleCardsAdapter.add(i);
        }
        mGoogleCardsAdapter.notifyDataSetChanged();

    }
    public String getTitle(int position){


        String currentToonid = toonList.get(position);
        String title = "toon" + currentToonid + "Title";
        return tinydb.getString(title);
    }
    public String getTitle2(String  currentToonid){

        String title = "toon" + currentToonid + "Title";
        return tinydb.getString(title);
    }



    public void updategridview() {

        mGoogleCardsAdapter.add(maxNum);
        mGoogleCardsAdapter.notifyDataSetChanged();
        maxNum++;
    }
    public void updatecategorylist() {

        mGoogleCardsAdapter2.add(maxNumDrawer);
        mGoogleCardsAdapter2.notifyDataSetChanged();
        maxNumDrawer++;
    }
    public void add2ItemIfEmppty() {

        if (categoryList.isEmpty()) {


            categoryList.add("New Category");

            categoryList.add("All Videos");
            tinydb.putListString("categoryList", categoryList);
        }
    }
    public void confirmDelete(final String tobedeleteditem, final int index) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setTitle("Delete this project?");
        builder.setMessage("It will be gone from this device.");
        builder.setPositiveButton("Delete",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        deleteToon(tobedeleteditem);

                        mGoogleCardsAdapter.clear();
                        mGoogleCardsAdapter2.clear();


                        deleteTrashedToonsActual();
                        recreate();


                    }

                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {


                    }

                });
        builder.show();

    }







    public String setupAudioFolder(String path, String filename) {

        File Root = Tools.getExternalFolder(context);
        File Dir = new File(Root, path);

        if (!Dir.exists()) {
            if (!Dir.mkdirs()) {
                Log.e("While creating" + "save path", "Default Save Path Creation Error");
            }

        }


        return (Dir.getPath() + "/" + filename);

    }

    public void deleteToon(String toon) {
        trashList.add(toon);

    }







    public void getTitleForNewClassDialog(final Boolean openDrawerAfterwards){
        AlertDialog.Builder builder =
        new AlertDialog.Builder(this);
          builder.setTitle("Series name");
           builder.setMessage("enter a name for your new series.");




        final EditText input = new EditText(this);
        builder.setView(input);



        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {

                String mtitle = input.getText().toString().trim();
                if(mtitle.equals("")){
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(input);
                }else{
                    newCategory = mtitle;
                    titleEntered = true;
                 processAndSaveCategory();
                    if (openDrawerAfterwards){mDrawerLayout.openDrawer(drawerListview);}
                }
            }
        });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        titleEntered =false;

                    }

                });

        builder.show();
    }

    public void getTitleFromDialog() {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setTitle("Toon Title");
        builder.setMessage("Enter a title for your new Toon.");

        final EditText input = new EditText(this);
        builder.setView(input);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {

                String mtitle = input.getText().toString().trim();
                if(mtitle.equals("")){ toast("enter a name");
                    getTitleFromDialog();

                }
                else{
                    ToonManager.this.mtitle = mtitle;
                    titleEntered = true;
                    hideKeyboard();
                    showCanvasesDialog();
                }
            }
        });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        titleEntered =false;

                    }

                });

        builder.show();
    }
    boolean readWritePermisionGranted;
    public void requestReadWritePermision(){
        String rationale = "Provide File permission so this app can save your edited videos";

        Permissions.Options options = new Permissions.Options()
                .setRationaleDialogTitle("Info")
                .setSettingsDialogTitle("Warning");



        String[] permissions = new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};

        Permissions.check(this, permissions, rationale, options, new PermissionHandler() {
            @Override
            public void onGranted() {
                readWritePermisionGranted = true;
                fromFileBtn.callOnClick();

            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                readWritePermisionGranted = false;
            }
        });
    }
    boolean cameraPermisionGranted;
    public void requestCameraAndFilePermision(){

        String rationale = "Provide camera permission so you can record directly from the app ...";

        Permissions.Options options = new Permissions.Options()
                .setRationaleDialogTitle("Info")
                .setSettingsDialogTitle("Warning");



        String[] permissions = new String[]{CAMERA,RECORD_AUDIO,READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};

        Permissions.check(this, permissions, rationale, options, new PermissionHandler() {


            @Override
            public void onGranted() {
                cameraPermisionGranted = true;
                fromCameraBtn.callOnClick();

            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                cameraPermisionGranted = false;
            }
        });
    }
    boolean recordAudioPermisionGranted;
    public void requestRecordAudioPermision(final View btnToClickAfterwards){


        String rationale = "Provide recording permission so you can record ino your videos...";

        Permissions.Options options = new Permissions.Options()
                .setRationaleDialogTitle("Info")
                .setSettingsDialogTitle("Warning");



        String[] permissions = new String[]{RECORD_AUDIO};

        Permissions.check(this, permissions, rationale, options, new PermissionHandler() {


            @Override
            public void onGranted() {
                recordAudioPermisionGranted = true;
                if(btnToClickAfterwards!=null) {
                    btnToClickAfterwards.callOnClick();
                }

            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                recordAudioPermisionGranted = false;
            }
        });
    }
    private void hideKeyboard() {

        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }





    String mtitle;
    boolean titleEntered;


    public void processAndOpenAudioEditor(Toon toonFromVideoRecorder, boolean recordingAudio) {

    if(!allToonsList.isEmpty() || tinydb.getInt("highestNumberEever") != 0) {

        int highestNumberEever =  tinydb.getInt("highestNumberEever");
        int toonNumber =  highestNumberEever +  1;
        String title =  "toon" +  toonNumber + "Title";
        tinydb.putString(title, mtitle);

        tinydb.putString("toonid", toonFromVideoRecorder.id);
        toonList.add(0, toonFromVideoRecorder.id);
        allToonsList.add(0, toonFromVideoRecorder.id);

        tinydb.putInt("highestNumberEever", toonNumber);
        tinydb.putListString("allToons", allToonsList);



        String id = "Toon" + toonFromVideoRecorder.id;

        toonFromVideoRecorder.appBuildVersion = getappVersionCode();
        toonObjects.add(0, toonFromVideoRecorder);

        tinydb.putObject(id, toonFromVideoRecorder);

        toonCovers.add(0, "");

        updategridview();
        if (recordingAudio) {
            openAudioEditor(0);
        } else {
            openVideoRecorder(0);

        }
    }else{

        int toonNumber =     (1);
        String title = "toon" + toonNumber + "Title";
        tinydb.putString(title, mtitle);
        tinydb.putString("toonid", toonFromVideoRecorder.id);
        toonList.add(toonFromVideoRecorder.id);

        allToonsList.add(toonFromVideoRecorder.id);

        tinydb.putInt("highestNumberEever", toonNumber);
        tinydb.putListString("allToons", allToonsList);

         String id = "Toon" + toonFromVideoRecorder.id;

        toonFromVideoRecorder.appBuildVersion = getappVersionCode();
         toonObjects.add(0, toonFromVideoRecorder);

         tinydb.putObject(id, toonFromVideoRecorder);

        toonCovers.add( "");

        updategridview();
        if (recordingAudio) {
            openAudioEditor(0);
        } else {
            openVideoRecorder(0);

        }


    }



    }

    public void processandopeneditor(String canvasname) {




        if (canvasesDialog != null && canvasesDialog.isShowing()) {
            canvasesDialog.dismiss();
        }





        if(!allToonsList.isEmpty() || tinydb.getInt("highestNumberEever") != 0) {

        int highestNumberEever =  tinydb.getInt("highestNumberEever");
        int toonNumber =  highestNumberEever +  1;
        String title =  "toon" +  toonNumber + "Title";
        tinydb.putString(title, mtitle);
        String toonid =  "-" + getEightRandomSring() + "-" + toonNumber;

        tinydb.putString("toonid", toonid);
        toonList.add(0, toonid);
        allToonsList.add(0, toonid);

        tinydb.putInt("highestNumberEever", toonNumber);
        tinydb.putListString("allToons", allToonsList);
        Toon toon = new Toon(toonid, mtitle);
         String id = "Toon" + toon.id;

            toon.canvasName = canvasname;
            toon.appBuildVersion = getappVersionCode();
         toonObjects.add(0, toon);

        tinydb.putObject(id, toon);

        toonCovers.add(0, "");

         updategridview();
        openEditor(0);

    }else{

        int toonNumber =     (1);
        String title = "toon" + toonNumber + "Title";
        tinydb.putString(title, mtitle);
        String toonid =  "-" + getEightRandomSring() + "-" + (1);
        tinydb.putString("toonid", toonid);
        toonList.add(toonid);

        allToonsList.add(toonid);

        tinydb.putInt("highestNumberEever", toonNumber);
        tinydb.putListString("allToons", allToonsList);

        Toon toon = new Toon(toonid, mtitle);
         String id = "Toon" + toon.id;

        toon.canvasName = canvasname;toon.appBuildVersion = getappVersionCode();
         toonObjects.add(0, toon);
         tinydb.putObject(id, toon);

        toonCovers.add( "");

         updategridview();
        openEditor(0);

    }



    }


}
