package com.alroza.soundwand;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.collection.LruCache;
import androidx.core.content.FileProvider;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.baasbox.android.BaasException;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.QuickCanvas;
import com.alroza.flipplanet.ToonViewer;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.soundwand.util.Tools;
import com.google.android.gms.common.AccountPicker;
import com.google.gson.Gson;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ToonManager extends Activity implements BillingProcessor.IBillingHandler {

    public TinyDB tinydb;

    String zipLocation, mEmail;
    Context context;
    Activity activity;
    boolean instructedToPlay;
    boolean previewPlaying;

    Button signUpBtn;
    TextView usernameDisplay;
    ImageView profilePic;

    boolean signInCalledFromPublishDialog;
    boolean wentToPublishTools;

    int maxNumDrawer;
    private GoogleCardsAdapterdrawer mGoogleCardsAdapter2;
    private GoogleCardsAdapter mGoogleCardsAdapter;
    ArrayList<String> toonList, allToonsList, categoryList, trashList;
    ArrayList<String> toonCovers;
    GridView gridView;
    int retryAction;
    LruCache<String, Bitmap> mMemoryCache;
    String myUserName;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 53213 && resultCode == Activity.RESULT_OK) {
            List<?> viduri = (List<?>) data.getSerializableExtra("EXTRA_VIDEO_PATH");

            toast("loading...");
            showTrimVidDialog((String) viduri.get(0));
        }


        if(isUserLoggedIn()) {
            String mUserName = getCurrentUserName();
            usernameDisplay.setText(mUserName);
        }else{usernameDisplay.setText("");}

        if (requestCode == 600) {
            try {
                String jsonMyObject = data.getStringExtra("EditedObject");
            } catch (Exception e) {
                toast("Error occured\n Your device may not support voice changing. \n Try using only sound effects");
                return;
            }

            recreate();
        }


        if (requestCode == 400) {//coming back from the toon viewer

            try{
                if (data != null) {
                String jsonMyObject = data.getStringExtra("EditedObject");
                Toon toonFromJson = new Gson().fromJson(jsonMyObject, Toon.class);
                loadEditedtoonsObject(toonFromJson);
                }
                else{
                    loadEditedtoonsObject();
                }
            }catch (IndexOutOfBoundsException e){e.printStackTrace();}


            mGoogleCardsAdapter.notifyDataSetChanged();
        }

        if (requestCode == 700) {
            wentToPublishTools = false;
        }

        if (requestCode == 100) {
            try {

                if (data != null) {
                    String jsonMyObject = data.getStringExtra("EditedObject");
                    Toon toonFromJson = new Gson().fromJson(jsonMyObject, Toon.class);
                    loadEditedtoonsObject(toonFromJson);
                }
                else{
                    loadEditedtoonsObject();
                }
            }catch (IndexOutOfBoundsException e){e.printStackTrace();}

            mGoogleCardsAdapter.notifyDataSetChanged();
        }
        else if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                //if a profile pic was drawn, upload it in the background
                String picPath = tinydb.getString("userPicPath");
                    if (isUserLoggedIn()) {
                        uploadProfilePicInBG();
                    }

            }
                waitAndShowSignUpDialog();
        }
        else if(requestCode == 300) {
            if (resultCode == Activity.RESULT_OK){
                boolean mIsLoggedIn;
                String userName;

                    mIsLoggedIn = isUserLoggedIn();
                    userName = myUserName = getCurrentUserName();

                    if (signInCalledFromPublishDialog) {
                        if (mIsLoggedIn) {
                            signUpBtn.setVisibility(View.GONE);
                            uploadToon();
                        } else {
                            retryAction = 500;
                            signUpBtn.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mIsLoggedIn) {

                            usernameDisplay.setText(userName);
                            YoYo.with(Techniques.BounceInDown).duration(350).playOn(usernameDisplay);
                        }
                    }
            }

        }

        if (requestCode == 1000) {
            // Receiving a result from the AccountPicker
            if (resultCode == RESULT_OK) {
                mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                tinydb.putString("googleAccountName",mEmail);
                uploadToonZip(zipLocation);
            } else if (resultCode == RESULT_CANCELED) {
                // The account picker dialog closed without selecting an account.
                // Notify users that they must pick an account to proceed.
                toast("You must pick a Google account, this is neeeded to save your project.");
            }
        }else if(requestCode == 1001  && resultCode == RESULT_OK){

            // Retry the upload
            uploadToonZip(zipLocation);

        }




    }


    final void pickUserAccount() {

        startActivityForResult(
                AccountPicker.newChooseAccountIntent(null, null,
                        new String[]{"com.google"}, false, null, null, null,
                        null),
                1000);

    }




public void moveToonToTOpOfList(final String toonId){
    AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
        @Override
        public void doOnBackground() {

            ArrayList<String> allToons = tinydb.getListString("allToons");

            // Remove item using id
            allToons.remove(toonId);

            //Add Item at index 0
            allToons.add(0,toonId);

            tinydb.putListString("allToons", allToons);
        }
    });
}


public void loadUserPic(){

    Dicasso.getInstance(new com.alroza.learnstation.util.TinyDB(context),context).setProfilePicOnto(myUserName, profilePic);
}

public void uploadProfilePicInBG(){

    AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
        @Override
        public void doOnBackground() {


            String mimgIdHigh = null, mimgIdLow = null;

            if(isInternetAvailable()) {

                try {
                    mimgIdHigh = uploadFullProfilePic();
                    mimgIdLow = uploadMiniProfilePic();
                } catch (BaasException e) {
                    e.printStackTrace();
                }


                allotProfilePicIdsToUserProfile(mimgIdHigh, mimgIdLow);

            }

            else{
                tinydb.putBoolean("profilePicUploaded", false);
            }

        }
    });}


    public void launchToonViewerPage(Toon toon) {


        Intent openLesson = new Intent(activity,ToonViewer.class);
        openLesson.putExtra("questionID",toon.toonDocID);
        activity.startActivityForResult(openLesson,400);
    }


    public void openQuickCanvas(Boolean makeNew) {

        int profilePicCode;
        Intent i = new Intent(this, QuickCanvas.class);
        String userPicPath;
        if (makeNew == true) {

            userPicPath = setupAudioFolder(".ToonHive/User","profilePic.png");
            tinydb.putString("userPicPath", userPicPath);
            tinydb.putBoolean("isNewDrawing", true);
            tinydb.putString("editingImagePath", userPicPath);

        }
        else{
            userPicPath = tinydb.getString("userPicPath");
            tinydb.putBoolean("isNewDrawing", false);
            tinydb.putString("editingImagePath", userPicPath);

        }

        profilePicCode = 5;
        tinydb.putInt("miniCanvasLaunchCode", profilePicCode);


        startActivityForResult(i, 200);
    }


    public ArrayList<String> removeTrashedToons(ArrayList<String> anyLst){

        for (String trashDocId : trashList) {

            anyLst.remove(trashDocId);

        }

        return anyLst;
    }





    public File setupCustomFile(String dirName){

        File customFolder;
        File Dir = Tools.getExternalFolder(context);
        customFolder = new File(Dir, dirName);

        // If the custom folder does not exist
        if (!customFolder.exists()) {

            // Create it with the path
            if (!customFolder.mkdirs()) {
                // Log an error if the folder cannot be made
                Log.e("While creatingsave path","Default Save Path Creation Error");
            }
        }
        return customFolder;
    }

    public File getFile(String path){
        File Dir = Tools.getExternalFolder(context);
        File customFolder = new File(Dir, path);
        // If the custom folder does not exist
        if (!customFolder.exists()) {

            // Create it with the path
            if (!customFolder.mkdirs()) {
                // Log an error if the folder cannot be made
                Log.e("While creatingsave path","Default Save Path Creation Error");
            }
        }

        return customFolder;
    }

    public String getFullPath(String name){
        File dir = Tools.getExternalFolder(context);
        File f = new File(dir, name);
        return f.getPath();
    }

    public static void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }


    /**
     * Removes All Items From Drawer List and Adds the Latest Categories in instead
     * @param mCatArry the new category list
     */
    public void resetDrawerList(ArrayList<String> mCatArry){

        mGoogleCardsAdapter2.clear();
        categoryList = mCatArry;
        add2ItemIfEmppty();
        maxNumDrawer = categoryList.size();
        mGoogleCardsAdapter2.addAll(getItemsdrawer());

    }






    /**
     * Replaces the cover path of the toon at the given list position in the full cover list
     * @param pos position in toonList
     * @param valueToUpDateWith the new cover path
     */
    public void updateCoverPathInParentArray(int pos,String valueToUpDateWith){

        String docId = toonList.get(pos);
        int posInAllToonList = allToonsList.indexOf(docId);

        toonCovers.set(posInAllToonList, valueToUpDateWith);
    }

    public View getActualPositionGrid(int position) {
        int visibleposition = gridView.getFirstVisiblePosition();
        int lastVisibleposition = gridView.getLastVisiblePosition();

        if (position >= visibleposition && position <= lastVisibleposition) {
            View view = gridView.getChildAt(position
                    - visibleposition);
            return view;
        }


        return null;
    }

    public void calculateAndUpdateProgressBar(HoloCircularProgressBar bar,Toon mToon) {

        String toonDocID = mToon.id;

        Boolean hasReachedSixPointFiveSec = mToon.frames.toonReachedSixPointFiveSec;

        if(hasReachedSixPointFiveSec){
            bar.setProgressColor(Color.parseColor("#87b343"));
        }else{
            bar.setProgressColor(Color.parseColor("#bf7f00"));
        }

        float progress = mToon.frames.progress;
        bar.setProgress(progress);

    }

    public void clearListBitmapCache() {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                try {
                    mMemoryCache.evictAll();
                } catch (Exception e) {

                }
            }
        });
    }


    public static int getWidgetIndex(View widget){
        TextView widgetIndexTV = (TextView) widget.findViewById(R.id.widget_index_textview);
        Integer widgetIndex = Integer.valueOf(widgetIndexTV.getText().toString());

        return widgetIndex;
    }



    public static Bitmap resizeBitmap(Bitmap source, int height, int width) {
        return Bitmap.createScaledBitmap(source, width, height, false);
    }


    public void playVideo(final VideoView videoView, String videoUrl, final ImageView videoCurtain, final FrameLayout playBtnHolder){


        if(previewPlaying){return;}
        instructedToPlay = true;
        playBtnHolder.setVisibility(View.INVISIBLE);

        videoView.setVideoPath(videoUrl);


        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {

                if(instructedToPlay){
                mediaPlayer.start();
                videoCurtain.setVisibility(View.GONE);
                playBtnHolder.setVisibility(View.GONE);
                previewPlaying = true;
                }
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                videoCurtain.setVisibility(View.VISIBLE);
                playBtnHolder.setVisibility(View.VISIBLE);
                previewPlaying = false;
                instructedToPlay = false;

            }
        });
    }

    public void shareVideo(String videoURL, Toon toon) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        File vid = new File(videoURL);
        Uri videoURLUri = FileProvider.getUriForFile(context ,context.getApplicationContext().getPackageName() + ".provider", vid);
        shareIntent.setType("video/*"); //Sets the type of data intent will send
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, toon.title); // Describes the contents of the intent

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, videoURLUri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Create yours in the SoundWand app: play.google.com/store/apps/details?id=com.alroza.soundwand");

        startActivity(Intent.createChooser(shareIntent, "Share via.."));

    }

    public void shareGif(String gifURI,Toon toon) {

        Intent Share = new Intent(android.content.Intent.ACTION_SEND);
        Share.setType("image/gif");
        Share.putExtra(Intent.EXTRA_SUBJECT, toon.title);

        Share.putExtra(Intent.EXTRA_STREAM, Uri.parse(gifURI));
        Share.putExtra(Intent.EXTRA_TEXT, "Create yours in the ToonHive app: play.google.com/store/apps/details?id=com.alroza.toonhive");
        startActivity(Intent.createChooser(Share, "Share via.."));
    }

}
