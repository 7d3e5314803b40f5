/*
 * Hosts a sketch editor for one image object. It picks one of two canvases at creation, an
 * SCanvasView or a PenServiceRcanvas, and most canvas calls branch on the usingSpen flag. onCreate
 * reads the editing state from TinyDB: whether the object is new, its stored path, the stamp path
 * list and the highest object number. It then builds one canvas and wires the save button. Both
 * setup paths size the canvas container from a fixed 480x640 source rectangle, and for an existing
 * object they load its stored image as the foreground once the canvas has a size. Saving writes
 * the foreground bitmap through TinyDB, updates the stored path lists and returns the result to
 * the caller in an Intent.
 */
package com.alroza.flipplanet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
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
import java.util.ArrayList;
import java.util.HashMap;

public class Image_Object_Canvas extends Activity {

    private final String TAG = "SPenSDK Sample";
    private Context mContext = null;
    private final String APPLICATION_ID_NAME = "SDK Sample Application";
    private final int APPLICATION_ID_VERSION_MAJOR = 1;
    private final int APPLICATION_ID_VERSION_MINOR = 0;
    private final String APPLICATION_ID_VERSION_PATCHNAME = "Debug";

    @SuppressWarnings("unused")
    private final int ORIENTATION_LANDSCAPE = 1;
    private SCanvasView mSCanvas;
    private ImageView mPenBtn;
    private ImageView mEraserBtn;
    private ImageView mRedoBtn;
    private ImageView mUndoBtn;
    private FrameLayout mLayoutContainer;
    private RelativeLayout mCanvasContainer;
    private Bitmap mBGBitmap;
    private int mScreenWidth;
    private int mScreenHeight;

    private Rect mSrcImageRect = null;

    /**
     * Pixels taken off the screen width or height before the other side is derived from the source
     * aspect ratio. The setup code raises them to 40/440 on large screens and to 60/660 when the
     * smaller side also exceeds 720dp.
     */
    private int CANVASVIEW_WIDTH_MARGIN = 20;
    private int CANVASVIEW_HEIGHT_MARGIN = 220;
    /**
     * Flipped on every configuration change. setSCanvasViewLayout combines it with
     * mScreenOrientationHorizontal to choose which screen dimension drives the canvas size.
     */
    private boolean mRotation = false;
    boolean isTablet;
    boolean is10Inch;
    /**
     * Set only when the display rotation at setup equals 1 (Surface.ROTATION_90), and never
     * cleared afterwards.
     */
    private boolean mScreenOrientationHorizontal = false;
    FrameLayout customCanvasHolder;
    public PenServiceRcanvas penServiceRcanvas;


    boolean isNewObject;
    boolean iSkechedIt;
    ImageView saveSketchBtn;
    /**
     * Local copy of the stored counter. It is incremented and written back before a new object is
     * saved.
     */
    int HighestObjNum;
    String editingObjectsPath;
    ArrayList<String> stampPathList;
    TinyDB tinydb;
    Context context;
    /**
     * Chooses which canvas backs the editor. It is true only when the manufacturer string matches
     * the literal below and the stored ForceUseRawCanvas flag is not set.
     */
    boolean usingSpen;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_image_object);
        mContext = this;
        context = getApplicationContext();

        //Initialise database
        tinydb = new TinyDB(context);
        usingSpen = (Build.MANUFACTURER.toLowerCase().equals("samsung"));
        // The stored flag overrides the manufacturer check, so the raw canvas can be forced on any
        // device.
        if(usingSpen && tinydb.getBoolean("ForceUseRawCanvas")) {
            usingSpen = false;
        }

        saveSketchBtn = findViewById(R.id.finishedBtn);

        // editingObjectsPath is read on both paths but is only needed when isNewObject is false,
        // for loading and overwriting the existing image.
        isNewObject = tinydb.getBoolean("isNewObject");
        iSkechedIt = tinydb.getBoolean("iSkechedIt");
        editingObjectsPath = tinydb.getString("editingObjectsPath");
        stampPathList = tinydb.getListString("stampPathList");
        HighestObjNum = tinydb.getInt("HighestObjNum");
        // Both screen flags must be set before either initializer runs, because both use them to
        // pick the canvas margins.
        is10Inch = this.is10inch();
        isTablet = this.IsTablet();

        // Only one canvas is built. In the raw path mSCanvas is explicitly nulled, so later canvas
        // calls must go through the usingSpen branches.
        if (usingSpen){
            this.initializeSpen();} else {
            this.initialiseRawCanvas();
        }

        setListeners();
    }

    /**
     * For a new object, the finish button bumps and persists the counter, saves the foreground as
     * a new file, and returns its path as the editedObjPath extra. For an existing object, it
     * overwrites the image at editingObjectsPath and returns an Intent with no extras.
     */
    public void setListeners() {

        saveSketchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNewObject) {
                    HighestObjNum++;
                    // The counter is stored before saving, so the number is consumed even if
                    // saveForegroundFrame throws.
                    tinydb.putInt("HighestObjNum", HighestObjNum);
                    // saveForegroundFrame recycles the bitmap it receives, so that foreground
                    // bitmap must not be used after this call.
                    String editedObjPath = saveForegroundFrame(HighestObjNum, getForegroundImage(),iSkechedIt, isNewObject);
                    Intent data = new Intent();
                    data.putExtra("editedObjPath", editedObjPath);
                    setResult(Activity.RESULT_OK, data);

                    // idrewObjPathList is a separate list from stampPathList, which
                    // saveForegroundFrame has already updated and stored.
                    ArrayList<String> idrewObjPathList = tinydb.getListString("idrewObjPathList");
                    idrewObjPathList.add(editedObjPath);
                    tinydb.putListString("idrewObjPathList",idrewObjPathList);
                } else {
                    // Edits write straight to the existing path. saveForegroundFrame is not
                    // called, so stampPathList and HighestObjNum stay unchanged.
                    tinydb.putImageWithFullPath(editingObjectsPath,getForegroundImage());
                    Intent data = new Intent();
                    setResult(Activity.RESULT_OK, data);
                }

                // setResult runs before finish so the caller receives RESULT_OK together with the
                // Intent.
                finish();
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
        // Releases whichever canvas onCreate built. The raw path only clears its contents.
        if(usingSpen) {
            if (!mSCanvas.closeSCanvasView()) {
                Log.e(TAG, "Fail to close SCanvasView");
            }
        } else {
            clearCanvas();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly. It asks for confirmation, and OK finishes with
        // RESULT_CANCELED.
        alertActivityFinish(this, "Exit sketch?");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Each configuration change is counted as a rotation, and the container is resized before
        // the superclass handles the change.
        mRotation = !mRotation;
        setSCanvasViewLayout();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sizes the active canvas container to the aspect ratio of mSrcImageRect, so mSrcImageRect
     * must already be set. Example: 1080x1920 portrait with margins 20/220 and both flags false
     * gives width 1080-20=1060 and height (int)(1060*640/480)=1413. When height drives on a
     * 1920x1080 screen, height is 1080-220=860 and width is (int)(860*480/640)=645.
     */
    void setSCanvasViewLayout() {

        FrameLayout.LayoutParams params;
        int srcWidth = mSrcImageRect.right - mSrcImageRect.left;
        int srcHeight = mSrcImageRect.bottom - mSrcImageRect.top;
        int width;
        int height;

        // The cast holds only if the container's parent is a FrameLayout.
        if (usingSpen) {
            params = (FrameLayout.LayoutParams) mCanvasContainer.getLayoutParams();
        } else {
            params = (FrameLayout.LayoutParams) customCanvasHolder.getLayoutParams();
        }

        // The screen size is re-read on every call, so sizing after a rotation uses the current
        // dimensions.
        this.getScreenSize();

        // Width drives the size when both flags are equal, and height drives it when they differ.
        if( mScreenOrientationHorizontal ){
            if(mRotation){
                width = mScreenWidth - CANVASVIEW_WIDTH_MARGIN;
                height = (int)(width * ((float)srcHeight / srcWidth));
            }else{
                height = mScreenHeight - CANVASVIEW_HEIGHT_MARGIN;
                width = (int)(height * ((float)srcWidth / srcHeight));
            }
        }else{
            if(!mRotation){
                width = mScreenWidth - CANVASVIEW_WIDTH_MARGIN;
                height = (int)(width * ((float)srcHeight / srcWidth));
            }else{
                height = mScreenHeight - CANVASVIEW_HEIGHT_MARGIN;
                width = (int)(height * ((float)srcWidth / srcHeight));
            }
        }

        params.width = width;
        params.height = height;
        params.gravity = Gravity.CENTER;

        if (usingSpen) {
            mCanvasContainer.setLayoutParams(params);
        } else {
            customCanvasHolder.setLayoutParams(params);
        }
    }

    /**
     * Syncs the pen and eraser button states with the SCanvasView mode. It passes null for
     * controls this screen does not have, and it only works when mSCanvas exists.
     */
    private void updateModeState() {
        SPenSDKUtils.updateModeState(mSCanvas, null, null,
                mPenBtn, mEraserBtn, null,
                null, null, null, null);
    }

    /**
     * Applies only on the SCanvasView path, because it reads mSCanvas directly.
     */
    public void setInitialPenWidth(float width) {
        mSCanvas.getSettingViewStrokeInfo().setStrokeWidth(width);
    }

    /**
     * Shared by the undo and redo buttons. After either action, both buttons are re-enabled from
     * the canvas history, which also keeps them right between HistoryUpdateListener callbacks.
     */
    private View.OnClickListener undoNredoBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if( v.equals(mUndoBtn) ) {
                mSCanvas.undo();
            } else if( v.equals(mRedoBtn) ) {
                mSCanvas.redo();
            }
            mUndoBtn.setEnabled(mSCanvas.isUndoable());
            mRedoBtn.setEnabled(mSCanvas.isRedoable());
        }
    };

    /**
     * Saves objectBitmap as ImageObject-<id>.png in a folder named after the newObjID stored in
     * TinyDB, records the returned path in stampPathList, stores the list and returns the path. It
     * throws NullPointerException when newObjID is empty, and it recycles objectBitmap before
     * returning.
     */
    public String saveForegroundFrame(int HighestObjNum, Bitmap objectBitmap, Boolean isSketched, Boolean isNew) {
        String newObjID = tinydb.getString("newObjID");
        // an object id is required to build the file name
        if (newObjID.isEmpty()) {
            throw new NullPointerException();
        }
        // Example: newObjID "7" gives the file ImageObject-7.png in a directory ending with
        // imageObj-7, so each id has its own folder.
        String imgName = "ImageObject-" + newObjID + ".png";
        String imgDirectory = ".ToonHive/ImageObjects/imageObj-" + newObjID;
        String imgPath;

        if(isNew) {
            imgPath = tinydb.putImage(imgDirectory, imgName, objectBitmap);
            stampPathList.add(imgPath);
        } else {
            tinydb.deleteImage(editingObjectsPath);
            imgPath = tinydb.putImage(imgDirectory,imgName,objectBitmap);
            // editingObjectsPath must already be in the list. Otherwise indexOf returns -1 and set
            // throws IndexOutOfBoundsException after the old file has already been deleted.
            int index = stampPathList.indexOf(editingObjectsPath);
            stampPathList.set(index, imgPath);
        }
        tinydb.putListString("stampPathList",stampPathList);
        recycleBitmap(objectBitmap);
        return imgPath;
    }

    public void setForegroundImage(Bitmap bitmap) {
        // uses different class functions so has a different one depending if using spen or not
        if(usingSpen) {
            mSCanvas.setClearImageBitmap(bitmap);
        } else {
            penServiceRcanvas.setForegroundImage(bitmap);
        }
    }

    public Bitmap getBackgroundImage() {
        if(usingSpen) {
            return mSCanvas.getBackgroundImage();
        } else {
            return penServiceRcanvas.getBackgroundImage();
        }
    }

    public Bitmap getForegroundImage(){
        if(usingSpen) {
            return mSCanvas.getCanvasBitmap(true);
        } else {
            return penServiceRcanvas.getForegroundImage();
        }
    }

    /**
     * Both dimension getters read the laid-out view, so they return 0 before the first layout
     * pass. Image loading therefore waits for layout or initialization.
     */
    public int getCanvasWidth(){
        if(usingSpen) {
            return mSCanvas.getWidth();
        } else {
            return (penServiceRcanvas.rawCanvasView.getWidth());
        }
    }

    public int getCanvasHeight(){
        if(usingSpen) {
            return mSCanvas.getHeight();
        } else {
            return (penServiceRcanvas.rawCanvasView.getHeight());
        }
    }

    public void setBackgroundImage(Bitmap bitmap){
        // uses different class functions so has a different one depending if using spen or not
        if(usingSpen) {
            mSCanvas.setBackgroundImageExpress(bitmap);
        } else {
            penServiceRcanvas.setBackgroundImageStretch(bitmap);
        }
    }

    public void clearCanvas() {
        // uses different class functions so has a different one depending if using spen or not
        if(usingSpen) {
            mSCanvas.clearSCanvasView();
            mSCanvas.clearScreen();
            mSCanvas.clearClipboardSObjectList();
        } else {
            penServiceRcanvas.clearCanvas();
        }
    }

    /**
     * Scales with filtering to the current SCanvasView size. It reads mSCanvas directly, so it
     * applies only to that path.
     */
    public Bitmap getScaledBitmap(Bitmap objectBitmap) {
        return Bitmap.createScaledBitmap(objectBitmap, mSCanvas.getWidth(), mSCanvas.getHeight(), true);
    }

    /**
     * Accepts null. A recycled bitmap must not be drawn or read again.
     */
    public void recycleBitmap(Bitmap objectBitmap){
        if(objectBitmap != null){
            objectBitmap.recycle();
        }
    }

    /**
     * Rotates by angle degrees into a new bitmap whose size is the rotated bounds. For example,
     * 480x640 rotated by 90 gives 640x480. The source is not recycled.
     */
    public Bitmap RotateBitmap(Bitmap source, float angle){
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Shows a confirmation dialog titled with the app name. OK dismisses it, sets RESULT_CANCELED
     * and finishes the given activity, while Cancel only closes the dialog.
     */
    public void alertActivityFinish(final Activity activity, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert));
        builder.setTitle(activity.getResources().getString(R.string.app_name))
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.setResult(RESULT_CANCELED);
                        activity.finish();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Converts the display size to dp and returns true when the smaller side exceeds 720dp.
     * Example: 1600x2560 at density 2.0 gives 800dp, so true; 1080x1920 at density 3.0 gives
     * 360dp, so false.
     */
    public Boolean is10inch() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width  = metrics.widthPixels;
        int height = metrics.heightPixels;
        float scaleFactor = metrics.density;

        float widthDp = width / scaleFactor;
        float heightDp = height / scaleFactor;
        float smallestWidth = Math.min(widthDp, heightDp);

        Boolean is10inch = false;
        if (smallestWidth > 720) {
            return true;
        }
        return is10inch;
    }

    /**
     * Masks the screen size class out of screenLayout. The size constants grow with the screen, so
     * the comparison accepts both large and xlarge.
     */
    public boolean IsTablet()
    {
        return (getApplicationContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Reads the current pixel size of the default display, which swaps width and height when the
     * device rotates.
     */
    private void getScreenSize()
    {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
    }



    /**
     * Registered only on the SCanvasView path. It matches clicks by comparing the clicked view's
     * id with the stored pen and eraser buttons.
     */
    View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View v) {

            int id = v.getId();

            if( id == mPenBtn.getId() ) {
                if( mSCanvas.getCanvasMode() == 10 ) {
                    // if current mode is pen mode, pen setting view will be toggled
                    mSCanvas.setSettingViewSizeOption(1, 2);
                    mSCanvas.toggleShowSettingView(1);
                }else{
                    // change current mode to pen mode & show pen setting view
                    mSCanvas.setCanvasMode(10);
                    mSCanvas.showSettingView(1, false);
                    updateModeState();
                }

            } else if( id == mEraserBtn.getId() ) {
                if( mSCanvas.getCanvasMode() == 11 ) {
                    // if current mode is eraser mode, eraser setting view will be toggled
                    mSCanvas.setSettingViewSizeOption(2, 0);
                    mSCanvas.toggleShowSettingView(2);
                }else{
                    // change current mode to erasor mode & show eraser setting view
                    mSCanvas.setCanvasMode(11);
                    mSCanvas.showSettingView(2, false);
                    updateModeState();
                }
            }
        }
    };

    /**
     * The raw-canvas counterpart of the sizing steps inside initializeSpen: it picks the margins
     * for the screen class, fixes the source rectangle and records whether setup began at rotation
     * 1, then sizes customCanvasHolder. Rotation 3 is not treated as horizontal.
     */
    public void setCanvasRect(){
        if(isTablet) {
            if (is10Inch) {
                CANVASVIEW_WIDTH_MARGIN = 60;
                CANVASVIEW_HEIGHT_MARGIN = 660;
            } else {
                CANVASVIEW_WIDTH_MARGIN = 40;
                CANVASVIEW_HEIGHT_MARGIN = 440;
            }
        }

        // Only this rectangle's proportions matter. Height over width is 640/480, so the canvas
        // keeps a 3:4 portrait shape.
        mSrcImageRect = new Rect(0, 0, 480, 640);

        WindowManager w = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
        if( 1 == w.getDefaultDisplay().getRotation() ) {
            mScreenOrientationHorizontal = true;
        }

        setSCanvasViewLayout();

    }

    /**
     * Hides the SCanvasView container, shows customCanvasHolder, starts in pen mode and sizes the
     * holder. usingSpen is forced false here too, so the branches agree even if this is called
     * directly.
     */
    public void initialiseRawCanvas() {
        usingSpen = false;
        penServiceRcanvas = new PenServiceRcanvas(this, context);

        customCanvasHolder = (FrameLayout) findViewById(R.id.customCanvasHolder);
        RelativeLayout canvasContainerTemp = findViewById(R.id.canvas_container);
        canvasContainerTemp.setVisibility(View.GONE);
        mSCanvas = null;
        customCanvasHolder.setVisibility(View.VISIBLE);

        penServiceRcanvas.setModeBackToPen();
        setCanvasRect();

        if(!isNewObject) {
            // The stored image is loaded only after the first layout pass, when the canvas
            // dimensions are no longer 0. The listener removes itself first so the load runs once.
            customCanvasHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    customCanvasHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    setForegroundImage(Editor.resizeImageToFitCanvasRect(tinydb.getImage(editingObjectsPath),getCanvasWidth(),getCanvasHeight()));

                }
            });
        }
    }

    /**
     * Finds the tool buttons and adds a new SCanvasView to canvas_container. It then sizes the
     * container the same way setCanvasRect does, creates the setting panels inside
     * layout_container and registers the canvas listeners. An existing image is loaded later,
     * inside onInitialized.
     */
    public void initializeSpen() {

        mPenBtn = (ImageView) findViewById(R.id.penBtn);
        mPenBtn.setOnClickListener(mBtnClickListener);
        mEraserBtn = (ImageView) findViewById(R.id.eraseBtn);
        mEraserBtn.setOnClickListener(mBtnClickListener);
        mUndoBtn = (ImageView)findViewById(R.id.undoBtn);
        mUndoBtn.setOnClickListener(undoNredoBtnClickListener);
        mRedoBtn = (ImageView)findViewById(R.id.redoBtn);
        mRedoBtn.setOnClickListener(undoNredoBtnClickListener);

        mLayoutContainer = (FrameLayout) findViewById(R.id.layout_container);
        mCanvasContainer = (RelativeLayout) findViewById(R.id.canvas_container);


        // Create SCanvasView
        mSCanvas = new SCanvasView(mContext);
        mCanvasContainer.addView(mSCanvas);


        if(isTablet) {
            if (is10Inch) {
                CANVASVIEW_WIDTH_MARGIN = 60;
                CANVASVIEW_HEIGHT_MARGIN = 660;
            } else {
                CANVASVIEW_WIDTH_MARGIN = 40;
                CANVASVIEW_HEIGHT_MARGIN = 440;
            }
        }

        mSrcImageRect = new Rect(0, 0, 480, 640);

        WindowManager w = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
        if( 1 == w.getDefaultDisplay().getRotation() ) {
            mScreenOrientationHorizontal = true;
        }

        setSCanvasViewLayout();

        HashMap<String, Integer> settingLanguageMap = SPenSDKUtils.getSettingLayoutLocaleResourceMap(true, true, false,	false);
        SPenSDKUtils.addTalkbackAndDescriptionStringResourceMap(settingLanguageMap);
        HashMap<String, String> settingFunctionMap = SPenSDKUtils.getSettingLayoutStringResourceMap(true, true, false, false);
        mSCanvas.createSettingView(mLayoutContainer, settingLanguageMap, settingFunctionMap);

        /* Register Listener */
        SCanvasInitializeListener initListener = new SCanvasInitializeListener() {
            @Override
            public void onInitialized() {
                // A failure to set the app ID or title only shows a toast, and initialization
                // continues.
                if( !mSCanvas.setAppID(APPLICATION_ID_NAME,
                        APPLICATION_ID_VERSION_MAJOR,
                        APPLICATION_ID_VERSION_MINOR,
                        APPLICATION_ID_VERSION_PATCHNAME)) {
                    Toast.makeText(mContext, "Fail to set App ID.", Toast.LENGTH_LONG).show();
                }

                if( !mSCanvas.setTitle("SPen-SDK Test") ) {
                    Toast.makeText(mContext, "Fail to set Title.", Toast.LENGTH_LONG).show();
                }

                // Set pen setting view size option
                mSCanvas.setSettingViewSizeOption(1, 3);

                mSCanvas.setFingerControlPenDrawing(false);
                mSCanvas.setEnableBoundaryTouchScroll(false);

                updateModeState();

                // Runs inside onInitialized so that the canvas dimensions used for resizing are
                // available.
                if(!isNewObject) {
                    setForegroundImage(Editor.resizeImageToFitCanvasRect(tinydb.getImage(editingObjectsPath),getCanvasWidth(),getCanvasHeight()));
                }
            }
        };

        // Keeps the undo and redo buttons in step with the canvas history after each change.
        HistoryUpdateListener historyListener = new HistoryUpdateListener() {
            @Override
            public void onHistoryChanged(boolean undoable, boolean redoable) {
                mUndoBtn.setEnabled(undoable);
                mRedoBtn.setEnabled(redoable);
            }
        };

        SCanvasModeChangedListener modeChangedListener = new SCanvasModeChangedListener() {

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

        mSCanvas.setSCanvasInitializeListener(initListener);
        mSCanvas.setHistoryUpdateListener(historyListener);
        mSCanvas.setSCanvasModeChangedListener(modeChangedListener);

        // The buttons start disabled because a new canvas has no history, and the pen button is
        // marked as the starting tool.
        mUndoBtn.setEnabled(false);
        mRedoBtn.setEnabled(false);
        mPenBtn.setSelected(true);
    }

    /**
     * A BitmapDrawable's own bitmap is returned, so recycling the result also affects that
     * drawable. Any other drawable is drawn at its intrinsic size onto a new ARGB_8888 bitmap. A
     * drawable with no intrinsic size reports -1, and createBitmap then throws.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
    /**
     * Reads drawable/<filename>.jpg from the app assets, so filename is passed without an
     * extension; for example, "sky" reads drawable/sky.jpg. A missing asset makes open throw
     * IOException. A file that fails to decode leaves a null bitmap inside the returned drawable.
     */
    public Drawable getAssetImage(Context context, String filename) throws IOException {
        AssetManager assets = context.getResources().getAssets();

        String BgImgPath = "drawable/"+filename+".jpg";
        InputStream buffer = new BufferedInputStream((assets.open(BgImgPath)));
        Bitmap bitmap = BitmapFactory.decodeStream(buffer);
        Resources res = context.getResources();
        Drawable image = new BitmapDrawable(res,bitmap);
        return image;
    }


}
