/*
 * Runs a sketch screen where the user draws over a fixed asset background and then saves the
 * drawing as a scene image. On Samsung devices it uses the SCanvasView pen SDK unless the TinyDB
 * flag "ForceUseRawCanvas" is set; otherwise it uses PenServiceRcanvas. onCreate reads TinyDB
 * settings and intent extras, sizes the root layout, sets up one backend and wires the save
 * button. The image, size and clear methods each branch on usingSpen, so callers never touch
 * either backend directly. Saving writes the foreground bitmap through TinyDB and returns it as a
 * RESULT_OK intent, while confirming the back dialog returns RESULT_CANCELED; both reset
 * "miniCanvasLaunchCode" to 0.
 */
package com.alroza.flipplanet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.PenServiceRcanvas;
import com.alroza.soundwand.R;
import com.samsung.spensdk.SCanvasView;
import com.samsung.spensdk.applistener.HistoryUpdateListener;
import com.samsung.spensdk.applistener.SCanvasInitializeListener;
import com.samsung.spensdk.applistener.SCanvasModeChangedListener;
import com.samsung.spensdk.example.tools.SPenSDKUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class SceneCanvas extends Activity{
    private final String TAG = "SPenSDK Sample";
    private Context mContext = null;
    /**
     * Static, so getScaledBitmap can reach it. initialiseRawCanvas sets it to null, so the methods
     * that call it directly are valid only while usingSpen is true.
     */
    private static SCanvasView mSCanvas;
    private ImageView mPenBtn, mEraserBtn, mUndoBtn, mRedoBtn;
    private FrameLayout mLayoutContainer;
    private RelativeLayout mCanvasContainer;

    /**
     * Passed to setAppID once the SDK reports it is initialized.
     */
    private final String APPLICATION_ID_NAME = "SDK Sample Application";
    private final int APPLICATION_ID_VERSION_MAJOR = 1;
    private final int APPLICATION_ID_VERSION_MINOR = 0;
    private final String APPLICATION_ID_VERSION_PATCHNAME = "Debug";

    /**
     * Compared with Display.getRotation(), where 1 is Surface.ROTATION_90.
     */
    private final int ORIENTATION_LANDSCAPE = 1;

    /**
     * Filled by getScreenSize and read only by setSCanvasViewLayout.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Filled by getScreenDimensions in onCreate and used to size the root layout, the background
     * thumbnail and the source rectangle.
     */
    private int screenWidth;
    private int screenHeight;
    private Bitmap mBGBitmap;
    /**
     * Its width and height set the aspect ratio that setSCanvasViewLayout keeps. It is created in
     * initializeSpen and must be non-null before that method runs.
     */
    private Rect mSrcImageRect = null;
    private int CANVASVIEW_WIDTH_MARGIN = 0, CANVASVIEW_HEIGHT_MARGIN = 0;

    /**
     * Flips on every configuration change, so it records whether an odd number of rotations has
     * happened.
     */
    private boolean mRotation = false;
    private boolean mScreenOrientationHorizontal = false;
    Boolean is10Inch, isTablet;

    Context context;
    /**
     * Static so the static alertActivityFinish can reset the launch code. It is replaced each time
     * onCreate runs.
     */
    static TinyDB tinydb;

    ImageView saveSketchBtn;
    Boolean isNewScene;
    String editingScenePath;
    int highestSceneNum;

    String toonID, toonName;
    boolean usingSpen;

    public PenServiceRcanvas penServiceRcanvas;
    FrameLayout rootLayout;
    /**
     * True whenever TinyDB holds a nonzero "miniCanvasLaunchCode".
     */
    Boolean launchedForMiniCanvas;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        context = getApplicationContext();
        tinydb = new TinyDB(context);

        // Samsung devices default to the pen SDK, and the stored flag can still force the raw
        // canvas.
        if(android.os.Build.MANUFACTURER.toLowerCase().equals("samsung")){
            usingSpen = true;
            if (tinydb.getBoolean("ForceUseRawCanvas")) {
                usingSpen = false;
            }
        } else{
            usingSpen = false;
        }

        // Every exit path shown here writes 0 back, so a nonzero code marks a launch that has not
        // yet finished.
        if(tinydb.getInt("miniCanvasLaunchCode") != 0){
            launchedForMiniCanvas = true;
        } else{
            launchedForMiniCanvas = false;
        }

        setContentView(R.layout.scene_canvas);
        // Must run before makeCustomLayoutDimension, which divides screenWidth and screenHeight.
        // rootLayout must also be found first.
        getScreenDimensions();
        saveSketchBtn = (ImageView) findViewById(R.id.finishedBtn);
        rootLayout = (FrameLayout) findViewById(R.id.scene_canvas_parent_view);
        toonID = tinydb.getString("toonid");
        toonName = "Toon" + toonID;

        makeCustomLayoutDimension();
        // The launching intent must carry extras, or getExtras() returns null here. Missing keys
        // read as false, null or 0.
        isNewScene = this.getIntent().getExtras().getBoolean("isNewScene");
        editingScenePath = this.getIntent().getExtras().getString("editingScenePath");
        highestSceneNum = this.getIntent().getExtras().getInt("highestSceneNum");

        is10Inch = is10inch();
        isTablet = IsTablet();


        // The extras are read above because both initializers use isNewScene and editingScenePath
        // to load an existing sketch.
        if(usingSpen){
            initializeSpen();
        } else{
            initialiseRawCanvas();
        }

        setListeners();
    }

    public void setListeners(){
        saveSketchBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A new scene is written as SceneSketch<highestSceneNum>.png, and its path goes
                // back as "editedScenePath". An existing scene is overwritten in place at
                // editingScenePath, and no path extra is returned.
                if(isNewScene){
                    String scenePath = saveForegroundFrame(highestSceneNum, getForegroundImage(), isNewScene);

                    Intent intent = new Intent();
                    intent.putExtra("editedScenePath",scenePath);
                    setResult(Activity.RESULT_OK, intent);
                } else{
                    tinydb.putImageWithFullPath(editingScenePath,getForegroundImage());

                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                }
                // Clears the mini-canvas marker so the next launch starts as a full-size editor.
                tinydb.putInt("miniCanvasLaunchCode", 0);
                SceneCanvas.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The SDK view is closed, and a false result is only logged. The raw path just clears its
        // canvas.
        if (usingSpen) {
            if (mSCanvas != null) {
                if (!mSCanvas.closeSCanvasView()) {
                    Log.e(TAG, "Fail to close SCanvasView");
                }
            }
        } else{
            clearCanvas();
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly: the user must confirm in the dialog, which returns
        // RESULT_CANCELED.
        alertActivityFinish(this, "Exit sketch?");
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Only flips the flag. Sizes are recomputed the next time setSCanvasViewLayout calls
        // getScreenSize.
        mRotation = !mRotation;
        super.onConfigurationChanged(config);
    }

    /**
     * Resizes the canvas container to fill one screen dimension and derives the other from
     * mSrcImageRect's aspect ratio. For example, a 1280x720 source fitted to a width of 1920 with
     * zero margin gives a height of 1920*720/1280 = 1080.
     */
    void setSCanvasViewLayout() {

        int width = mSrcImageRect.right - mSrcImageRect.left;
        int height = mSrcImageRect.bottom - mSrcImageRect.top;

        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) mCanvasContainer.getLayoutParams();

        // Refreshes the screen size because a rotation may have swapped width and height.
        getScreenSize();

        // Width is fitted when mScreenOrientationHorizontal equals mRotation, and height is fitted
        // otherwise. The float casts keep the ratio from truncating to 0 or 1.
        if (mScreenOrientationHorizontal) {
            if (mRotation) {
                lp.width = mScreenWidth - CANVASVIEW_WIDTH_MARGIN;
                lp.height = (int) (lp.width * ((float) height / (float) width));
            } else {
                lp.height = mScreenHeight - CANVASVIEW_HEIGHT_MARGIN;
                lp.width = (int) (lp.height * ((float) width / (float) height));
            }
        } else {
            if (!mRotation) {
                lp.width = mScreenWidth - CANVASVIEW_WIDTH_MARGIN;
                lp.height = (int) (lp.width * ((float) height / (float) width));
            } else {
                lp.height = mScreenHeight - CANVASVIEW_HEIGHT_MARGIN;
                lp.width = (int) (lp.height * ((float) width / (float) height));
            }
        }

        lp.gravity = Gravity.CENTER;
        mCanvasContainer.setLayoutParams(lp);
    }

    /**
     * Passes only the pen and eraser buttons, with every other slot null, so the helper syncs just
     * those two with the canvas mode.
     */
    private void updateModeState() {
        SPenSDKUtils.updateModeState(
                mSCanvas,
                null,
                null,
                mPenBtn,
                mEraserBtn,
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * Loads assets/drawable/<imageName>.jpg, rotates it 90 degrees and center-crops it to
     * screenWidth/1.5 by screenHeight/1.1. On a 1920x1080 display that gives 1280x981. If the
     * asset cannot be opened, the exception is printed and bg stays null.
     */
    public void setCanvasBg(String imageName) {
        Bitmap bg = null;
        try {
            bg = RotateBitmap(drawableToBitmap(getAssetImage(context, imageName)), 90);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // OPTIONS_RECYCLE_INPUT lets extractThumbnail recycle the rotated bitmap, so bg must not
        // be used after this line.
        Bitmap ThumbNail = ThumbnailUtils.extractThumbnail(bg, (int) (screenWidth / 1.5f), (int) (screenHeight / 1.1f), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        setBackgroundImage(ThumbNail);
        // On the pen path the thumbnail is recycled right after being handed to SCanvasView. On
        // the raw path it is left alive.
        if(usingSpen){
            recycleBitmap(ThumbNail);
        }
    }


    public Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        // Returns the drawable's own bitmap rather than a copy, so recycling the result also
        // recycles the drawable's bitmap.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Other drawables are rendered at their intrinsic size. A non-positive intrinsic width or
        // height makes createBitmap throw.
        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }


    public Drawable getAssetImage(Context context, String filename) throws IOException {

        AssetManager assets = context.getResources().getAssets();

        InputStream buffer = null;
        Bitmap bitmap;
        // The name is prefixed with "drawable/" and suffixed with ".jpg" inside the APK assets. A
        // missing file throws IOException, and data that cannot be decoded leaves bitmap null.
        buffer = new BufferedInputStream((assets.open("drawable/" + filename + ".jpg")));
        bitmap = BitmapFactory.decodeStream(buffer);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public void setInitialPenWidth(float penWidth) {
        // Pen SDK only: this dereferences mSCanvas without checking usingSpen.
        mSCanvas.getSettingViewStrokeInfo().setStrokeWidth(penWidth);
    }

    private void getScreenDimensions() { //Helper to get the current display size

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // The values reflect the orientation at the moment of the call, with width and height
        // swapping between portrait and landscape.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }

    public String saveForegroundFrame(int imageno, Bitmap image, Boolean isNewScene){ //Saves the sketch as a scene image, replacing the edited one if the scene is not new
        String retPath;
        // For example, imageno 3 with toonID 7 writes SceneSketch3.png under
        // .SoundWand/Toons/Toon7/Scenes.
        String imageName = "SceneSketch" + imageno + ".png";
        String imageDir = ".SoundWand/Toons/" + toonName + "/" + "Scenes";

        if(isNewScene){
            retPath = tinydb.putImage(imageDir,imageName, image);
        } else{
            // When editing, the old file is deleted first. The new file is named from imageno, not
            // from the old path.
            tinydb.deleteImage(editingScenePath);
            retPath = tinydb.putImage(imageDir,imageName, image);
        }

        // The bitmap is recycled after saving, so callers must not reuse the image they passed in.
        recycleBitmap(image);
        return retPath;
    }

    public void makeCustomLayoutDimension(){
        // Example on 1920x1080: the maximum is 1280x981, which becomes the root size for a normal
        // launch.
        int maxLayoutWidth = (int) (screenWidth / 1.5f);
        int maxLayoutHeight = (int) (screenHeight / 1.1f);

        if(launchedForMiniCanvas == false){
            FrameLayout.LayoutParams editLayoutP = new FrameLayout.LayoutParams(maxLayoutWidth, maxLayoutHeight);
            rootLayout.setLayoutParams(editLayoutP);
        } else{
            int finalLayoutWidth, finalLayoutHeight;
            // For a mini canvas, the box is as tall as the smaller maximum and 1/9 narrower.
            // Landscape 1280x981 gives 872x981, and portrait 720x1745 gives 640x720.
            if(maxLayoutWidth > maxLayoutHeight){ //If layout is long in landscape, shorter layout to fit in height
                finalLayoutWidth = maxLayoutHeight - maxLayoutHeight / 9;
                finalLayoutHeight = maxLayoutHeight;
            } else{
                finalLayoutWidth = maxLayoutWidth - maxLayoutWidth / 9;
                finalLayoutHeight = maxLayoutWidth;
            }

            FrameLayout.LayoutParams editLayoutP = new FrameLayout.LayoutParams(finalLayoutWidth, finalLayoutHeight);
            rootLayout.setLayoutParams(editLayoutP);
        }

    }

    public static Bitmap getScaledBitmap(Bitmap bitmap){ //Scale Bitmap to canvas size
        // Scales to the SDK canvas's current size, so mSCanvas must exist and be laid out, or the
        // width and height are 0.
        return Bitmap.createScaledBitmap(bitmap, mSCanvas.getWidth(), mSCanvas.getHeight(), true);
    }

    public  static void recycleBitmap(Bitmap bmp){
        if(bmp !=null)
            bmp.recycle();
    }


    public static Bitmap RotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Rotates about the origin, and createBitmap shifts the result back into view. A 90-degree
        // turn swaps width and height, and filtering smooths the resampling.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Works for any Activity but relies on the static tinydb set in SceneCanvas.onCreate. OK
     * dismisses, cancels and finishes, while Cancel just closes the dialog.
     */
    public static void alertActivityFinish(final Activity activity,String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setIcon(activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert));
        alertDialog.setTitle(activity.getResources().getString(R.string.app_name))
                .setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.setResult(Activity.RESULT_CANCELED);  //indicate activity that was finish by alert
                        activity.finish();
                        // Runs after finish() has been requested, and the reset still happens
                        // before the activity is actually destroyed.
                        tinydb.putInt("miniCanvasLaunchCode", 0);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * The pen path sets the bitmap as the SDK's clear image, and the raw path sets it as the
     * foreground layer.
     */
    public void setForegroundImage(Bitmap image){
        if(usingSpen){
            mSCanvas.setClearImageBitmap(image);
        } else{
            penServiceRcanvas.setForegroundImage(image);
        }
    }

    public Bitmap getBackgroundImage(){
        if(usingSpen){
            return mSCanvas.getBackgroundImage();
        } else{
            return penServiceRcanvas.getBackgroundImage();
        }
    }

    public Bitmap getForegroundImage(){
        if(usingSpen){
            // true is the SDK call paired with the raw path's foreground-only image, while
            // getBackgroundAndForegroundMerge uses false for the merged one.
            return mSCanvas.getCanvasBitmap(true);
        } else{
            return penServiceRcanvas.getForegroundImage();
        }
    }

    public Bitmap getBackgroundAndForegroundMerge(){
        if(usingSpen){
            return mSCanvas.getCanvasBitmap(false);
        } else{
            return penServiceRcanvas.getBgAndFgMerge();
        }
    }

    public int getCanvasWidth(){
        if(usingSpen){
            return mSCanvas.getWidth();
        } else{
            // The raw path reports the size of the inner drawing view, not of the service object.
            return penServiceRcanvas.rawCanvasView.getWidth();
        }
    }

    public int getCanvasHeight(){
        if(usingSpen){
            return mSCanvas.getHeight();
        } else{
            return penServiceRcanvas.rawCanvasView.getHeight();
        }
    }

    /**
     * The pen path uses the SDK's express setter, and the raw path stretches the image to the
     * canvas.
     */
    public void setBackgroundImage(Bitmap image){
        if(usingSpen){
            mSCanvas.setBackgroundImageExpress(image);
        } else{
            penServiceRcanvas.setBackgroundImageStretch(image);
        }
    }

    public void clearCanvas(){
        // The SDK needs three calls: clearing the view, the screen and the clipboard object list.
        if(usingSpen){
            mSCanvas.clearSCanvasView();
            mSCanvas.clearScreen();
            mSCanvas.clearClipboardSObjectList();
        } else{
            penServiceRcanvas.clearCanvas();
        }
    }

    public Boolean is10inch(){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Takes the smaller side in dp. For example, 2560x1600 at density 2.0 gives min(1280, 800)
        // = 800, which is above 720, so the result is true.
        float min = Math.min(width / dm.density, height / dm.density);
        Boolean is10Inch = false;
        if(min > 720.0){ //A smallest width above 720dp is treated as a 10 inch screen
            is10Inch = true;
        }
        return is10Inch;
    }

    public boolean IsTablet(){
        // Masks the size bits of screenLayout, so LARGE and XLARGE screens both count as tablets.
        return (getApplicationContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private void getScreenSize() {

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
    }

    public void initializeSpen(){
        mPenBtn = (ImageView) findViewById(R.id.penBtn);
        mEraserBtn = (ImageView) findViewById(R.id.eraseBtn);
        mUndoBtn = (ImageView) findViewById(R.id.undoBtn);
        mRedoBtn = (ImageView) findViewById(R.id.redoBtn);

        mPenBtn.setOnClickListener(mBtnClickListener);
        mEraserBtn.setOnClickListener(mBtnClickListener);
        mUndoBtn.setOnClickListener(undoNredoBtnClickListener);
        mRedoBtn.setOnClickListener(undoNredoBtnClickListener);

        mLayoutContainer = (FrameLayout) findViewById(R.id.layout_container);
        mCanvasContainer = (RelativeLayout) findViewById(R.id.canvas_container);

        mSCanvas = new SCanvasView(mContext);
        // The SDK view is created in code and added to the container before the setting view and
        // listeners are attached.
        mCanvasContainer.addView(mSCanvas);

        if (isTablet) {
            CANVASVIEW_WIDTH_MARGIN = 0;
            CANVASVIEW_HEIGHT_MARGIN = 0;

        }

        // Dividing both screen sides by 1.5 gives the same aspect ratio as the screen, which
        // setSCanvasViewLayout then preserves.
        mSrcImageRect = new Rect(0, 0, (int) (screenWidth / 1.5f), (int) (screenHeight / 1.5f));

        int rotate = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // Only rotation value 1 marks the screen horizontal, and any other rotation leaves the
        // flag false.
        if (ORIENTATION_LANDSCAPE == rotate) {
            mScreenOrientationHorizontal = true;
        }

        HashMap<String, Integer> resourceMap = SPenSDKUtils.getSettingLayoutLocaleResourceMap(true, true, false, false);
        SPenSDKUtils.addTalkbackAndDescriptionStringResourceMap(resourceMap);

        HashMap<String, String> resourceStringMap = SPenSDKUtils.getSettingLayoutStringResourceMap(true, true, false, false);
        mSCanvas.createSettingView(mLayoutContainer, resourceMap, resourceStringMap);

        // The background and any existing sketch are loaded here, after the SDK reports
        // initialization, whereas the raw path loads them straight away. Failures to set the ID or
        // title only show a toast.
        SCanvasInitializeListener sCanvasInitializeListener = new SCanvasInitializeListener() {
            @Override
            public void onInitialized() {
                if (!mSCanvas.setAppID(APPLICATION_ID_NAME, APPLICATION_ID_VERSION_MAJOR, APPLICATION_ID_VERSION_MINOR, APPLICATION_ID_VERSION_PATCHNAME)) {
                    Toast.makeText(mContext, "Fail to set App ID.", Toast.LENGTH_LONG).show();
                }

                if (!mSCanvas.setTitle("SPen-SDK Test")) {
                    Toast.makeText(mContext, "Fail to set Title.", Toast.LENGTH_LONG).show();
                }

                // Uses the same size option the pen button applies, and finger drawing and edge
                // scrolling are turned off.
                mSCanvas.setSettingViewSizeOption(1, 3); //pen setting view
                mSCanvas.setFingerControlPenDrawing(false);
                mSCanvas.setEnableBoundaryTouchScroll(false);

                updateModeState();

                setCanvasBg("canvasa1");

                if(!isNewScene){
                    mSCanvas.setClearImageBitmap(tinydb.getImage(editingScenePath));
                }


            }
        };

        // Keeps the undo and redo buttons matched to the SDK's history after every change.
        HistoryUpdateListener historyUpdateListener = new HistoryUpdateListener() {
            @Override
            public void onHistoryChanged(boolean undoable, boolean redoable) {
                mUndoBtn.setEnabled(undoable);
                mRedoBtn.setEnabled(redoable);
            }
        };

        SCanvasModeChangedListener sCanvasModeChangedListener = new SCanvasModeChangedListener() {
            @Override
            public void onModeChanged(int mode) {
                updateModeState();
            }

            @Override
            public void onMovingModeEnabled(boolean isEnabled) {
                updateModeState();
            }

            @Override
            public void onColorPickerModeEnabled(boolean isEnabled) {
                updateModeState();
            }
        };

        mSCanvas.setSCanvasInitializeListener(sCanvasInitializeListener);
        mSCanvas.setHistoryUpdateListener(historyUpdateListener);
        mSCanvas.setSCanvasModeChangedListener(sCanvasModeChangedListener);

        // Both buttons start disabled until the history listener reports, and pen starts selected
        // to match the default mode.
        mUndoBtn.setEnabled(false);
        mRedoBtn.setEnabled(false);
        mPenBtn.setSelected(true);
    }

    public void initialiseRawCanvas(){
        // Forced false so every dispatching method, including setCanvasBg below, takes the raw
        // path even when reached from another route.
        usingSpen = false;
        penServiceRcanvas = new PenServiceRcanvas(this, context);
        FrameLayout rawCanvasLayout = (FrameLayout) findViewById(R.id.customCanvasHolder);
        RelativeLayout spenHolderLayout = (RelativeLayout) findViewById(R.id.spenViewLayout);

        // Hides the SDK holder and shows the raw canvas holder. Nulling mSCanvas means any later
        // SDK-only call will fail.
        spenHolderLayout.setVisibility(View.GONE);
        mSCanvas = null;

        rawCanvasLayout.setVisibility(View.VISIBLE);
        penServiceRcanvas.setModeBackToPen();

        setCanvasBg("canvasa1");

        // An edited scene is loaded as the foreground layer over the asset background.
        if(!isNewScene){
            setForegroundImage(tinydb.getImage(editingScenePath));
        }
    }

    /**
     * Pen SDK only. After undoing or redoing, it reads the undo and redo state straight from the
     * canvas instead of waiting for the history listener.
     */
    private View.OnClickListener undoNredoBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.equals(mUndoBtn)) {
                mSCanvas.undo();
            } else if (v.equals(mRedoBtn)) {
                mSCanvas.redo();
            }

            mUndoBtn.setEnabled(mSCanvas.isUndoable());
            mRedoBtn.setEnabled(mSCanvas.isRedoable());
        }
    };

    // Canvas mode 10 is pen, 11 is eraser; setting view 1 is pen, 2 is eraser
    View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();

            // Tapping pen while already in pen mode toggles its settings panel. Otherwise it
            // switches to pen mode, hides the panel and refreshes the button states.
            if (id == mPenBtn.getId()) {

                int currentMode = mSCanvas.getCanvasMode();

                if (currentMode == 10) { //If current Mode is ALRREADY set to Pen
                    mSCanvas.setSettingViewSizeOption(1, 3);
                    mSCanvas.toggleShowSettingView(1);

                } else {  //Else If Current Mode is NOT set to Pen
                    mSCanvas.setCanvasMode(10);
                    mSCanvas.showSettingView(1, false);

                    updateModeState();
                }
            } else if (id == mEraserBtn.getId()) {

                int currentMode = mSCanvas.getCanvasMode();

                // Eraser works the same way, using setting view 2 with size option 0.
                if (currentMode == 11) { //If current Mode is ALRREADY set to Eraser

                    mSCanvas.setSettingViewSizeOption(2, 0);
                    mSCanvas.toggleShowSettingView(2);

                } else {

                    mSCanvas.setCanvasMode(11);
                    mSCanvas.showSettingView(2, false);

                    updateModeState();

                }


            }
        }
    };
}
