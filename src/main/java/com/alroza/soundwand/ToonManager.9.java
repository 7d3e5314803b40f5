package com.alroza.soundwand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.collection.LruCache;
import androidx.loader.content.CursorLoader;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.User;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.squareup.picasso.Picasso;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;


public class ToonManager extends Activity implements BillingProcessor.IBillingHandler {

    Context context;
    int screenWidth, screenHeight;
    public TinyDB tinydb;
    BasePaths basePaths;
    private GoogleCardsAdapter mGoogleCardsAdapter;
    ArrayList<String> toonList, toonCovers;
    ArrayList<Toon> toonObjects;
    ArrayList<String> categoryList;
    LruCache<String, Bitmap> mMemoryCache;
    boolean recordAudioPermisionGranted;
    boolean isAllToons;
    int clickedCategory;
    boolean toonCoversLoaded;
    ArrayList<String> allToonsList;
    String newCategory;
    boolean toonEverDeleted;
    boolean purchasedRemoveLogo;
    Button clickedPremiumButton;
    LinearLayout removeLogoView;
    Toon skyToon;
    HoloCircularProgressBar uploadProBar;
    //In App Purchase
   public BillingProcessor bp;
    String mtitle;
    public class ProjectIds{
        String projectZipID,
                vidID,
                coverImageID;
    }
    public void updateUserObj(User user){
        BasePaths basePaths = this.basePaths;
        basePaths.getNodePath(basePaths.Users).child(user.name).setValue(user);
    }
    public String getEightRandomSring(){
        UUID uuid = UUID.randomUUID();
        String myRandom = uuid.toString();
        return myRandom.substring(0, 8);
    }
    public String getRandomSring(int len){
        UUID uuid = UUID.randomUUID();
        String myRandom = uuid.toString();
        return myRandom.substring(0, len);
    }
    public String getNewIdForToon(){
        int highestNumberID= tinydb.getInt("highestNumberEever") +1;
        String toonTitleKey= "toon"+highestNumberID+"Title";
        tinydb.putString(toonTitleKey, mtitle);
        tinydb.putInt("highestNumberEever", highestNumberID);
        return "-"+getEightRandomSring()+"-"+highestNumberID;
    }
    public class Ratings{
        int ratingsCount;
        int average;
    }
    public int getappVersionCode(){
        PackageInfo pInfo = null;
        int code = 0;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            code= pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }

    public class CustomProgressListener implements MediaHttpUploaderProgressListener {
        public void progressChanged(MediaHttpUploader uploader) throws IOException {
            Float progress =(float)(uploader.getProgress());

            switch (uploader.getUploadState()) {
                case INITIATION_STARTED:
                    break;
                case INITIATION_COMPLETE:
                    updateProgressBar(uploadProBar,progress);
                    break;
                case MEDIA_IN_PROGRESS:
                    updateProgressBar(uploadProBar,progress);
                    break;
                case MEDIA_COMPLETE:
                    updateProgressBar(uploadProBar,progress);
                    uploadVideoToDrive(skyToon.readyToonPath);
                    break;
                default:
                    //NOT_STARTED
            }
        }
    }
    public class CustomProgressListenerVid implements MediaHttpUploaderProgressListener {
        public void progressChanged(MediaHttpUploader uploader) throws IOException {
            Float progress =(float)(uploader.getProgress());

            switch (uploader.getUploadState()) {
                case INITIATION_STARTED:
                    break;
                case INITIATION_COMPLETE:
                    updateProgressBar(uploadProBar,progress);
                    break;
                case MEDIA_IN_PROGRESS:
                    updateProgressBar(uploadProBar,progress);
                    break;
                case MEDIA_COMPLETE:
                    updateProgressBar(uploadProBar,progress);
                    break;
                default:
                    //NOT_STARTED
            }
        }
    }
    public String getCurrentUserName(){
       TinyDB  tinydb=  new TinyDB(getApplicationContext());
        String userName = tinydb.getString("SignedInUser");
        if(userName.isEmpty()) return null;
        return userName;
    }

    public void refreshLToonListView(){
     }

    public void openEditor(final int widgetIndex) {
        tinydb.putInt("EditedToonWidgetIndex", widgetIndex);
        Intent audioEditor = new Intent(ToonManager.this, AudioEditor.class);
        startActivityForResult(audioEditor, 100);
        clearListBitmapCache();
    }
    public void openAudioEditor(final int widgetIndex) {
        tinydb.putInt("EditedToonWidgetIndex", widgetIndex);
        Intent audioEditor = new Intent(ToonManager.this, AudioEditor.class);
        startActivityForResult(audioEditor, 400);
        clearListBitmapCache();
    }

    public void openVideoRecorder(final int widgetIndex) {
        tinydb.putInt("EditedToonWidgetIndex", widgetIndex);
        Intent audioEditor = new Intent(ToonManager.this, VideoRecorder.class);
        startActivityForResult(audioEditor, 600);
        clearListBitmapCache();
    }
    public void sleepThread(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    public void processAndSaveCategory() {
        if (categoryList.contains(newCategory)) {
            toast("category already exists");
        }
        else {
            categoryList.add(2, newCategory);
            tinydb.putListString("categoryList", categoryList);
            updatecategorylist();
        }
    }

    private void getScreenDimensions() {
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = display.getWidth(); 
        screenHeight= display.getHeight();
	}

    public void notifyDatasetChangedOnUI() {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                mGoogleCardsAdapter.notifyDataSetChanged();
            }
        });
    }

    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }


    public static String getRealPathFromURI(Activity ctxt, Uri contentUri) {
        String result="";
        String sdkVersion = Build.VERSION.RELEASE;
        if(sdkVersion!=null&&sdkVersion.length()>0&&sdkVersion.charAt(0)=='4')
        {
            String[] proj = { MediaStore.Images.Media.DATA };
            CursorLoader loader = new CursorLoader(ctxt, contentUri, proj, null, null, null);
            Cursor cursor = loader.loadInBackground();
            if(cursor!=null){
                int column_index = cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA);
                if(column_index==-1) {
                    return null;
                }else{
                    cursor.moveToFirst();
                    if(cursor.getCount()>0){
                        result = cursor.getString(column_index);
                    }
                    cursor.close();
                }
            }
            // fall back to the plain path for file uris
            if((result==null||result.isEmpty())&&contentUri.getScheme().compareTo("file")==0){
                result = contentUri.getPath();
            }
        }
        else if (sdkVersion != null && sdkVersion.startsWith("2.3")) {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = ctxt.managedQuery(contentUri, proj, null, null, null);
            if(cursor!=null){
                int column_index = cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA);
                if(column_index==-1) {
                    return null;
                }else{
                    cursor.moveToFirst();
                    if(cursor.getCount()>0){
                        result = cursor.getString(column_index);
                    }

                    cursor.close();
                }
            }
            if((result==null||result.isEmpty())&&contentUri.getScheme().compareTo("file")==0){
                result = contentUri.getPath();
            }
        }else{
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = ctxt.managedQuery(contentUri, proj, null, null, null);
            if(cursor!=null){
                int column_index = cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA);
                if(column_index==-1) {
                    return null;
                }else{
                    ctxt.startManagingCursor(cursor);
                    cursor.moveToFirst();
                    if(cursor.getCount()>0){
                        result = cursor.getString(column_index);
                    }

                    ctxt.stopManagingCursor(cursor);
                }
            }
        }
        return result;
    }


    public void allotProfilePicIdsToUserProfile(final String coverAndProfImgIds, String userName){
    }
    @Override
    public void onBillingError(int i, Throwable throwable) {
    }

    @Override
    public void onBillingInitialized() {
    }
    void activateClickedPremiumButton(){
        if (clickedPremiumButton!=null) {
            clickedPremiumButton.performClick();
        }
    }
    @Override
    public void onProductPurchased(String productId, PurchaseInfo purchaseInfo) {
        if (productId.contains("canvas")) {
            String canvasName = tinydb.getString("canvasInCart");
            tinydb.putBoolean(canvasName+"unlocked", true);
            consumePurchase(productId);
            toast("Canvas activated");
            processandopeneditor(canvasName);
        }
        else if (productId.equals("ten_sec_duration_activated")) {
            tinydb.putBoolean("ten_sec_duration_activated", true);
            activateClickedPremiumButton();
            toast("10 second duration activated" +" " + "\u2713");
        }

       else if (productId.equals("fifteen_sec_duration_activated")) {
            tinydb.putBoolean("fifteen_sec_duration_activated", true);
            tinydb.putBoolean("ten_sec_duration_activated", true);
            activateClickedPremiumButton();
            toast("15 second duration activated" +" " + "\u2713");
        }
        else if (productId.equals("thirty_sec_duration_activated")) {
            tinydb.putBoolean("thirty_sec_duration_activated", true);
            tinydb.putBoolean("fifteen_sec_duration_activated", true);
            tinydb.putBoolean("ten_sec_duration_activated", true);
            activateClickedPremiumButton();
            toast("30 second duration activated" +" " + "\u2713");
        }
        else if (productId.equals("whole_vid_duration_activated")) {
            tinydb.putBoolean("whole_vid_duration_activated", true);
            tinydb.putBoolean("thirty_sec_duration_activated", true);
            tinydb.putBoolean("fifteen_sec_duration_activated", true);
            tinydb.putBoolean("ten_sec_duration_activated", true);
            activateClickedPremiumButton();
            toast("Whole video duration activated" +" " + "\u2713");
        }
        else if (productId.equals("remove_logo")) {
            purchasedRemoveLogo = true;
            removeLogoView.callOnClick();
            toast("removing logo.." );
        }
        consumePurchase(productId);
    }
    public void consumePurchase(String productId) {
        BillingProcessor.IPurchasesResponseListener purchasesResponseListener = new BillingProcessor.IPurchasesResponseListener() {
            @Override
            public void onPurchasesSuccess() {
            }

            @Override
            public void onPurchasesError() {}
        };
        bp.consumePurchaseAsync(productId, purchasesResponseListener);
    }

    @Override
    public void onPurchaseHistoryRestored() {}


    private class GoogleCardsAdapterdrawer extends ArrayAdapter<Integer> {
        public GoogleCardsAdapterdrawer(Context context) {
           }

        View view;
        private class ViewHolder {
            TextView textView;
            ImageView imageView;
        }
        ViewHolder viewHolder;
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            view = convertView;
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.activity_drawerlist_items, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textView = (TextView) view.findViewById(R.id.activity_googlecards_card_textview);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            int categoryIndex = getItem(position);
            if (categoryIndex < 2) {
                if (categoryIndex == 0) {
                    viewHolder.textView.setText("+New Series");
                } else {
                    viewHolder.textView.setText(" All Videos");
                }
            } else {
                viewHolder.textView.setText(categoryList.get(categoryIndex));
            }
            if (clickedCategory == categoryIndex) {
                FrameLayout drawerListItem = (FrameLayout) view.findViewById(R.id.drawerlistitem);
                drawerListItem.setBackgroundResource(R.drawable.draweritemclicked);
            }
            return view;
        }
    }
    public void handleException(Exception firebaseException) {
    }

    private class GoogleCardsAdapter extends ArrayAdapter<Integer> {
        View view;

        private class ViewHolder {
            TextView widgetIndex;
            ImageView toonCover, editToon, uploadToon, shareToon, modIndicator;
            HoloCircularProgressBar toonProgress;
        }

        ViewHolder viewHolder;

        public GoogleCardsAdapter() {
            int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 20;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            view = convertView;
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.toon_widget, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.widgetIndex = (TextView) view.findViewById(R.id.widget_index_textview);
                viewHolder.toonCover = (ImageView) view.findViewById(R.id.toon_cover);
                viewHolder.editToon = (ImageView) view.findViewById(R.id.edit_toon);
                viewHolder.uploadToon = (ImageView) view.findViewById(R.id.upload_toon);
                viewHolder.shareToon= (ImageView) view.findViewById(R.id.share_toon);
                viewHolder.modIndicator= (ImageView) view.findViewById(R.id.mod_indicator);
                viewHolder.toonProgress = (HoloCircularProgressBar) view.findViewById(R.id.toon_Progress);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final int toonIndex = getItem(position);
            Toon toon;
            viewHolder.widgetIndex.setText(toonIndex+"");

            if (toonCoversLoaded) {
                toon = toonObjects.get(toonIndex);
            } else {
                toon = manualyGetToon(toonIndex);
            }

            if (toon.isMod) {
                viewHolder.modIndicator.setVisibility(View.VISIBLE);
            }else{
                viewHolder.modIndicator.setVisibility(View.GONE);

            }
            calculateAndUpdateProgressBar(viewHolder.toonProgress,toon);
            //setup indicator
            int animCompleted =0;

            if(toon.frames.toonReachedSixPointFiveSec&&!toon.sound.auxLayerPathList.isEmpty()){
                animCompleted = 1;
            }
            if(toon.published&&toon.editMade&&animCompleted>0){
                Picasso.with(context).load(R.drawable.update_arrow_32).into(viewHolder.uploadToon);
                viewHolder.uploadToon.setVisibility(View.VISIBLE);
            }
            else if(toon.published){
                Picasso.with(context).load(R.drawable.published_globe_icon_32).into(viewHolder.uploadToon);
                viewHolder.uploadToon.setVisibility(View.VISIBLE);
            }
            else if(animCompleted>0){
                Picasso.with(context).load(R.drawable.ic_action_upload_32).into(viewHolder.uploadToon);
                viewHolder.uploadToon.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.Bounce)
                        .duration(300)
                        .playOn(viewHolder.uploadToon);
            }else{
                viewHolder.uploadToon.setVisibility(View.GONE);
            }

            getCoverPath(toonIndex, toon);
            if(toon.coverPath.equals("")){
                Picasso.with(context).load(R.drawable.scanvas_bg).
                       centerCrop().fit().into(viewHolder.toonCover);
            }else{
                Picasso.with(context).load(new File(toon.coverPath)).
                        centerCrop().fit().into(viewHolder.toonCover);
            }
            viewHolder.editToon.setOnClickListener(new View.OnClickListener() {
                  @Override
                public void onClick(View view) {
                      if(!recordAudioPermisionGranted) {
                          requestRecordAudioPermision(view);
                          return;
                      }

                      View widgetParent = (View) view.getParent().getParent();
                      int widgetIndex = getWidgetIndex(widgetParent);
                      String toonID = toonList.get(widgetIndex);
                      tinydb.putString("toonid", toonID);
                      if (tinydb.getBoolean("istablet")) {
                          openEditor(widgetIndex);

                      } else {
                          openEditor(widgetIndex);
                      }
                    }
            });
        	viewHolder.uploadToon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int widgetIndex = getWidgetIndex((View) view.getParent().getParent().getParent());
                    Toon toon = manualyGetToon(widgetIndex);
                    int animCompleted =0;
                    if(toon.animationReachedSixAndHalfSecs()&&
                            !toon.sound.auxLayerPathList.isEmpty()){
                        animCompleted = 1;
                    }
                    if(toon.published&&toon.editMade&&animCompleted>0){ //----call for update
                        showPublishToonDialog(toon);
                    }
                    else if(toon.published){
                        launchToonViewerPage(toon);
                     }
                     else if(animCompleted>0){
                        showPublishToonDialog(toon);
                    }else if(!toon.animationReachedSixAndHalfSecs()){
                        toast("complete the animation first");
                        showRemainingFramesInfo(toon);
                    }else if(toon.sound.auxLayerPathList.isEmpty()){
                        toast("record the sound for the video first");
                    }
                }
            });
            viewHolder.shareToon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int widgetIndex = getWidgetIndex((View) view.getParent().getParent());
                     Toon toon;
                     if (toonCoversLoaded) {
                         toon = toonObjects.get(widgetIndex);
                     } else {
                         toon = manualyGetToon(widgetIndex);
                     }
                    if(!toon.sound.auxLayerPathList.isEmpty()){
                        toon.incrementAudCompileCount();
                        showShareToonDialog(toon,true);

                    } else {
                            toast("record the sound for the video first");
                    }

                }
            });

            return view;
        }
        public String getCoverPath(int toonIndex, Toon toon){
            String result = "";
            if (isAllToons) {
                if (!toonCoversLoaded||toonEverDeleted) {
                    result = getToonCover(toon);
                } else {
                    result = toonCovers.get(toonIndex);
                }
            } else {
                String toonID = toonList.get(toonIndex);
                int index = allToonsList.indexOf(toonID);
                if (!toonCoversLoaded||toonEverDeleted) {
                    result = getToonCover(toon);
                } else {
                    result = toonCovers.get(index);
                }
            }
            return result;
        }
        private void setImageView(ViewHolder viewHolder, int toonIndex, Toon toon) {
            String cover="";
            if (isAllToons) {
                if (!toonCoversLoaded||toonEverDeleted) {
                    cover = getToonCover(toon);
                } else {
                    cover = toonCovers.get(toonIndex);
                }
            } else {
                String toonID = toonList.get(toonIndex);
                int index = allToonsList.indexOf(toonID);
                if (!toonCoversLoaded||toonEverDeleted) {
                    cover = getToonCover(toon);
                } else {
                    cover = toonCovers.get(index);
                }
            }

            if (cover.equals("")) {
                viewHolder.toonCover.setImageResource(R.drawable.scanvas_bg);
            } else {
                Bitmap bitmap = getBitmapFromMemCache(cover);
                if (bitmap == null) {
                    bitmap = resizeBitmap(tinydb.getImage(cover), 178, 310);
                    addBitmapToMemoryCache(cover, bitmap);
                }
                viewHolder.toonCover.setImageBitmap(bitmap);
            }
        }
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }
        private Bitmap getBitmapFromMemCache(String key) {
        	try {
	            return mMemoryCache.get(key);
	         }catch (Exception e) {
	        	 return null;
			}
        }
    }

    public void toast(final String theText){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast toast = Toast.makeText(context, theText, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }
    private static <T extends Throwable> RuntimeException rethrow$(Throwable ex) throws T {
        throw (T) ex;
    }

    public void uploadVideoAndNewDocToBaasBox(Toon toon,String title){



    }


}
