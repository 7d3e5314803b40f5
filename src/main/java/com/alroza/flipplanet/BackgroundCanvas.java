/*
 * Runs a sketch screen where the user draws a new background, or edits a stored one, on an S Pen
 * SCanvasView and saves the result as an image through TinyDB. onCreate reads the editing state
 * from TinyDB, wires the save button and, after a short delay, shows a dialog for picking the
 * canvas dimensions. Each dimension choice calls initializeSpen, which creates the canvas, tool
 * buttons, setting view and SDK listeners; once the SDK reports the canvas is initialized, an
 * existing background is loaded when editing. The static fields (tinydb, the path list, the edited
 * path, the canvas and mContext) are shared with the static helpers, so those helpers only work
 * after onCreate and initializeSpen have run.
 */
package com.alroza.flipplanet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alroza.flipplanet.util.TinyDB;
import com.alroza.soundwand.R;
import com.samsung.spensdk.SCanvasView;
import com.samsung.spensdk.applistener.HistoryUpdateListener;
import com.samsung.spensdk.applistener.SCanvasInitializeListener;
import com.samsung.spensdk.applistener.SCanvasModeChangedListener;
import com.samsung.spensdk.example.tools.SPenSDKUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
* <p>
* Sketch editor for drawing a new background or editing an existing one
* on an {@link SCanvasView}, with Pen, Eraser and Undo/Redo buttons.
* </p>
*/

public class BackgroundCanvas extends Activity {

/**
 * Assigned in onCreate; the static helpers saveForegroundFrame and setForegroundImage read it, so
 * they need onCreate to have run first.
 */
static TinyDB tinydb;

/**
 * Log tag variable
 */
private final String TAG = "SPenSDK Sample";
/**
 * Loaded from TinyDB in onCreate; saveForegroundFrame appends to it or replaces one entry, then
 * writes the whole list back.
 */
static ArrayList<String> backgroundPathList;
/**
 * Path of the stored background being edited when isNewBackground is false; it is loaded into the
 * canvas on initialization and overwritten on save.
 */
static String editingBackgroundsPath;
 /**
  * Incremented and persisted each time a new background is saved.
  */
 int HighestBgNum;
 /**
  * Zero means the drawing area has not been measured yet; getSupposedCanvasHeight caches its
  * result here.
  */
 int SupposedCanvasHeight; 
 Context context;
/**
 * Selects which save branch runs and whether onInitialized loads an existing image.
 */
Boolean isNewBackground;
 Boolean iSkechedIt;
 /**
  * Both flags are computed once in onCreate and later pick the canvas margins in initializeSpen.
  */
 Boolean is10Inch; 
Boolean isTablet;
/**
 * Application info.
 */
private final String APPLICATION_ID_NAME = "SDK Sample Application";;
private final int APPLICATION_ID_VERSION_MAJOR = 1;
private final int APPLICATION_ID_VERSION_MINOR = 0;
private final String APPLICATION_ID_VERSION_PATCHNAME = "Debug";

/**
 * {@link SCanvasView} object variable
 */
private static SCanvasView mSCanvas;
private ImageView mPenBtn;
    ImageView saveSketchBtn;

private ImageView mEraserBtn;
private ImageView mUndoBtn;
private ImageView mRedoBtn;
/**
 * {@link SCanvasView} Layout data members
 */
private final int ORIENTATION_LANDSCAPE = 1;
private int mScreenWidth;
private int mScreenHeight;
/**
 * Set to the full screen size in initializeSpen; setSCanvasViewLayout takes its aspect ratio from
 * it, so initializeSpen must run before any layout call.
 */
private Rect mSrcImageRect = null;
private FrameLayout mLayoutContainer;
private RelativeLayout mCanvasContainer;
/**
 * Defaults are replaced in initializeSpen: 0/0 on phones, 40/440 on tablets, 60/660 on 10-inch
 * tablets.
 */
private int CANVASVIEW_WIDTH_MARGIN = 20;
private int CANVASVIEW_HEIGHT_MARGIN = 220;
/**
 * Flipped on every configuration change; it swaps which screen dimension the canvas is fitted to.
 */
private boolean mRotation = false;
private Bitmap mBGBitmap;
private boolean mScreenOrientationHorizontal = false;
/**
 * Holds the activity itself, used for the dimension dialog, toasts and the SCanvasView
 * constructor.
 */
private static Context mContext;

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.editor_background);
	BackgroundCanvas.mContext = this;
	context = this.getApplicationContext();
	// TinyDB must exist before the state reads below.
	tinydb = new TinyDB(context);
	
	saveSketchBtn = (ImageView) findViewById(R.id.finishedBtn);

	isNewBackground = tinydb.getBoolean("isNewBackground");
	iSkechedIt = tinydb.getBoolean("iSkechedIt");
	editingBackgroundsPath = tinydb.getString("editingBackgroundsPath");
	backgroundPathList = tinydb.getListString("backgroundPathList");
	HighestBgNum = tinydb.getInt("HighestBgNum");
	// Reset so the first height request measures the layout instead of using a stale cached value.
	SupposedCanvasHeight =0;
	
	is10Inch = is10inch();
	isTablet = IsTablet();
	
	setListeners();
	
	// The canvas is not created here; it is built only after the user picks dimensions in the
	// delayed dialog.
	waitForActivitytoStartCThenShowdimnsDialog();
	
}

public void setListeners(){
	saveSketchBtn.setOnClickListener(new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			
			// New background: bump the counter, save to a fresh file, return its path in
			// "editedBgPath" and record it in idrewBgPathList.
			if(isNewBackground){
				HighestBgNum++;
				tinydb.putInt("HighestBgNum", HighestBgNum);
				String newbgPath = saveForegroundFrame(HighestBgNum, getForegroundImage(), iSkechedIt, isNewBackground);
				
				Intent output = new Intent();
				output.putExtra("editedBgPath", newbgPath);				
				setResult(RESULT_OK, output);
				
				ArrayList<String> idrewBgPathList= tinydb.getListString("idrewBgPathList");
				idrewBgPathList.add(newbgPath);
				tinydb.putListString("idrewBgPathList", idrewBgPathList);
				
			}else{
				// Editing: overwrite the existing file in place with the canvas bitmap; the result
				// carries no extras.
				tinydb.putImageWithFullPath(editingBackgroundsPath, getForegroundImage());
				Intent output = new Intent();				
				setResult(RESULT_OK, output);	
			}
			
			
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

	/**
	 * Before exiting the application, Application must call closeSCanvasView() to release memory.
	 */
	if(mSCanvas != null && !mSCanvas.closeSCanvasView()){
		Log.e(TAG, "Fail to close SCanvasView");
	}
}

@Override
public void onBackPressed() {
	// Asks for confirmation; OK finishes with RESULT_CANCELED, Cancel keeps the sketch open.
	alertActivityFinish(this, "Exit sketch?");
}

@Override
public void onConfigurationChanged(Configuration newConfig) {
	// Toggling before relayout makes the fit switch between width and height on each rotation.
	mRotation = !mRotation;
	setSCanvasViewLayout();
	super.onConfigurationChanged(newConfig);
}

/**
 * Set Layout data of SCanvasView<p>
 * When change the mode to Rotation, SCanvasView resize to original background image ratio.
 */
void setSCanvasViewLayout() {

	// The ratio comes from mSrcImageRect, which is the screen size. Example: in the else branch
	// with mRotation false on an 800x1280 screen with a 40 margin, width is 760 and height is 760
	// * 1280 / 800 = 1216.
	int bitmapWidth = mSrcImageRect.right - mSrcImageRect.left;
	int bitmapHeight = mSrcImageRect.bottom - mSrcImageRect.top;

	FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mCanvasContainer.getLayoutParams();

	// Refreshes the screen dimensions so the fit uses the size after rotation.
	getScreenSize();
	if (mScreenOrientationHorizontal) {
		if (mRotation) {
			layoutParams.width = mScreenWidth - CANVASVIEW_WIDTH_MARGIN;
			layoutParams.height = (int) ((float) layoutParams.width * ((float) bitmapHeight / bitmapWidth));
		} else {
			layoutParams.height = mScreenHeight - CANVASVIEW_HEIGHT_MARGIN;
			layoutParams.width = (int) ((float) layoutParams.height * ((float) bitmapWidth / bitmapHeight));
		}
	} else {
		if (!mRotation) {
			layoutParams.width = mScreenWidth - CANVASVIEW_WIDTH_MARGIN;
			layoutParams.height = (int) ((float) layoutParams.width * ((float) bitmapHeight / bitmapWidth));
		} else {
			layoutParams.height = mScreenHeight - CANVASVIEW_HEIGHT_MARGIN;
			layoutParams.width = (int) ((float) layoutParams.height * ((float) bitmapWidth / bitmapHeight));
		}
	}

	// The cast above assumes the canvas container sits in a FrameLayout; CENTER keeps it centered
	// in that parent.
	layoutParams.gravity = Gravity.CENTER;

	mCanvasContainer.setLayoutParams(layoutParams);
}
/**
 * {@link View.OnClickListener} for Undo and Redo button. <p>
 * Allow to undo and redo the S Pen action that are done to the SCanvasView.
 */
private View.OnClickListener undoNredoBtnClickListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
		if (v.equals(mUndoBtn)) {
			mSCanvas.undo();
		} else if (v.equals(mRedoBtn)) {
			mSCanvas.redo();
		}
		// Button states are re-queried after each action; the history listener also updates them.
		mUndoBtn.setEnabled(mSCanvas.isUndoable());
		mRedoBtn.setEnabled(mSCanvas.isRedoable());
	}
};

/**
 * Update mode buttons to show the user which one is currently selected.
 */
private void updateModeState() {
	// Only the pen and eraser buttons are tracked; the other tool slots are passed as null.
	SPenSDKUtils.updateModeState(mSCanvas, null, null, mPenBtn, mEraserBtn, null, null, null, null, null);
}

/**
 * {@link View.OnClickListener} for Pen and Eraser button<p>
 * Allow to modify the setting of the pen and eraser.
 */
View.OnClickListener mBtnClickListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// The first tap switches to the tool's mode and hides its settings; a tap on the tool that
		// is already active toggles its setting panel instead.
		if (id == mPenBtn.getId()) {
			// 10: pen mode, setting view 1: pen
			if (mSCanvas.getCanvasMode() == 10) {
				mSCanvas.setSettingViewSizeOption(1, 2);
				mSCanvas.toggleShowSettingView(1);
			} else {
				mSCanvas.setCanvasMode(10);
				mSCanvas.showSettingView(1, false);
				updateModeState();
			}
		} else if (id == mEraserBtn.getId()) {
			// 11: eraser mode, setting view 2: eraser
			if (mSCanvas.getCanvasMode() == 11) {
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

/**
 * Shows the dimension dialog shortly after the activity has started.
 */
public void waitForActivitytoStartCThenShowdimnsDialog() {
     // Posted with a 100 ms delay so the dialog is built after onCreate returns. Any exception
     // from setting the pen width, such as the canvas not existing yet, is swallowed so the dialog
     // still shows.
     Runnable r = new Runnable() {
         @Override
         public void run() {
        	 
        	 showBgDimensionDialog();
        	 try{
        		 setInitialPenWidth(55);
        		 }catch (Exception e){}
     }
     };
     

     // Created on the main thread, so the runnable also runs on the main thread.
     Handler h = new Handler();
     h.postDelayed(r, 100);
 } 

/**
 * Offers three canvas shapes; each one creates the canvas before dismissing, and cancelling the
 * dialog ends the activity with RESULT_CANCELED.
 */
public void showBgDimensionDialog(){
	final Dialog dialog = new Dialog(mContext);
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.background_dimns_selector);

    
    
    ImageButton nrml = (ImageButton) dialog.findViewById(R.id.normal_dimns);
    ImageButton hori = (ImageButton) dialog.findViewById(R.id.horizontal_dimns);
    ImageButton vert = (ImageButton) dialog.findViewById(R.id.vertical_dimns);
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface d) {
			setResult(RESULT_CANCELED);
			finish();
		}
	});
	
    // Normal: forces landscape and sizes the container to the stored editor ratio; no explicit
    // canvas size is given.
    nrml.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			adjustCanvasHolderToEditorCaanvasRatio();
			initializeSpen();
			dialog.dismiss();
		}
	});
    // Horizontal: the canvas is twice the screen width and as tall as the measured drawing area.
    hori.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			getScreenSize();
			int canvas_Width = mScreenWidth *2;
			int canvas_Height = getSupposedCanvasHeight();
			
			// initializeSpen must run before createSCanvasView, because it is what constructs
			// mSCanvas.
			initializeSpen();
			mSCanvas.createSCanvasView(canvas_Width, canvas_Height);
			setSCanvasViewLayout();
			dialog.dismiss();
		}
	});
    // Vertical: keeps the current orientation and makes the canvas screen-width wide and twice the
    // screen height.
    vert.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			getScreenSize();
			int canvas_Width = mScreenWidth;
			int canvas_Height = 2 * mScreenHeight;
			
			initializeSpen();
			mSCanvas.createSCanvasView(canvas_Width, canvas_Height);
			setSCanvasViewLayout();
			dialog.dismiss();
		}
	});
    // The window attributes are copied and then widened to match the parent; they are applied
    // after show().
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    lp.copyFrom(dialog.getWindow().getAttributes());
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    dialog.show();
    dialog.getWindow().setAttributes(lp);
}

/**
 * Sizes the layout container to the stored width:height ratio at the measured height. Example: a
 * 16:9 ratio with a height of 630 gives 16 * 630 / 9 = 1120 wide.
 */
public void adjustCanvasHolderToEditorCaanvasRatio(){

	int wR = tinydb.getInt("editorCanvasRatioW");
	int hR = tinydb.getInt("editorCanvasRatioH");
	int cHeight;
	if(SupposedCanvasHeight ==0){
		cHeight = getSupposedCanvasHeight();
	}else{
		cHeight = SupposedCanvasHeight;
	}
	
	float calcWidth = wR * cHeight;
	int cWidth = (int) (calcWidth / hR);
	
	FrameLayout fl = (FrameLayout) findViewById(R.id.layout_container); 
	// LinearLayout params assume the container's parent is a LinearLayout.
	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cWidth,cHeight);
	
	fl.setLayoutParams(params);
	
}

/**
 * Height left for the canvas is the tools bar's parent height minus the bar itself, e.g. 800 - 120
 * = 680. It is cached in SupposedCanvasHeight, and it relies on layout having run, since
 * unmeasured views report 0.
 */
public int getSupposedCanvasHeight(){
	
	LinearLayout toolsHolder = (LinearLayout) findViewById(R.id.tools_holder);
	View toolsHolderParent = (View) toolsHolder.getParent();
	int parentHeight =toolsHolderParent.getHeight();
	int toolsHolderHeight = toolsHolder.getHeight();
	int supposedCanvasHeight = parentHeight - toolsHolderHeight;
	this.SupposedCanvasHeight = supposedCanvasHeight;
	
	return supposedCanvasHeight;
}
public void setInitialPenWidth(float penWidth){
	mSCanvas.getSettingViewStrokeInfo().setStrokeWidth(penWidth);
}

/**
 * Saves under the directory ".SoundWand/Backgrounds/Background-" plus the "newObjID" value. A new
 * image's path is appended to the list; when editing, the old file is deleted and the same list
 * index gets the new path. The list is then persisted and fg is recycled, so callers must not
 * reuse that bitmap.
 */
public static String saveForegroundFrame(int bgNum, Bitmap fg, Boolean iSkechedIt, Boolean isNewBackground){
	String objId = tinydb.getString("newObjID");
	if(objId.isEmpty()){
		// throw null raises a NullPointerException, aborting the save when no object id is stored.
		throw null;
	}
	
	String nameToSaveBg = ("Background" + objId + ".png"); 
	String dirOfBgs = (".SoundWand/Backgrounds/Background-" + objId);
	String newBgPath;
	if(isNewBackground){
		newBgPath = tinydb.putImage(dirOfBgs, nameToSaveBg, fg);
		backgroundPathList.add(newBgPath);
	}else{
		tinydb.deleteImage(editingBackgroundsPath);
		newBgPath = tinydb.putImage(dirOfBgs, nameToSaveBg, fg);
		int idx = backgroundPathList.indexOf(editingBackgroundsPath);
		backgroundPathList.set(idx, newBgPath);
	}
	
	tinydb.putListString("backgroundPathList", backgroundPathList);
	recycleBitmap(fg);
	return newBgPath;
}

/**
 * Loads the image from TinyDB when a path is given, otherwise uses bmp; with isScalable set, the
 * image is stretched to the canvas view's current size first.
 */
public static void setForegroundImage(String soundBGPath, Bitmap bmp, Boolean isScalable) {
	if (soundBGPath != null) {
		
		Bitmap b= tinydb.getImage(soundBGPath);
		if(isScalable){
			b = getScaledBitmap(b);
			mSCanvas.setClearImageBitmap(b);
		}else{
			mSCanvas.setClearImageBitmap(b);
		}
	} else {
		if(isScalable){
			Bitmap b = bmp;
			b = getScaledBitmap(b);
			mSCanvas.setClearImageBitmap(b);
		}else{
			mSCanvas.setClearImageBitmap(bmp);
		}		
	}
}
public static Bitmap getForegroundImage() {
	return mSCanvas.getCanvasBitmap(true);
}


/**
 * Scales to the view's current pixel size, so the view must already be laid out with a non-zero
 * size.
 */
public static Bitmap getScaledBitmap (Bitmap b){
	b= Bitmap.createScaledBitmap(b, mSCanvas.getWidth(), mSCanvas.getHeight(), true);
	return b;
}

/**
 * Null-tolerant; a recycled bitmap can no longer be drawn.
 */
public static  void recycleBitmap(Bitmap b){
	if (b != null) {
		b.recycle();
		}
}

/**
 * Rotates the whole bitmap by angle degrees; for example, 90 degrees turns a 100x50 image into
 * 50x100.
 */
public static Bitmap RotateBitmap(Bitmap source, float angle)
{
      Matrix matrix = new Matrix();
      matrix.postRotate(angle);
      return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
}

/**
 * OK dismisses, sets RESULT_CANCELED and finishes the given activity; Cancel only closes the
 * dialog.
 */
public static void alertActivityFinish(final Activity activity, String message){
	AlertDialog.Builder ab = new AlertDialog.Builder(activity);
	ab.setIcon(activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert));
	ab.setTitle(activity.getResources().getString(R.string.app_name))
	.setMessage(message)
	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
			activity.setResult(RESULT_CANCELED);
			activity.finish();
		}
	}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		}
	}).show();
	
}

/**
 * True when the smaller screen side exceeds 720 dp. Example: 1600x2560 px at density 2.0 is
 * 800x1280 dp, so the smallest side is 800 and the result is true.
 */
public  Boolean is10inch()
{
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);

    int widthPixels = metrics.widthPixels;
    int heightPixels = metrics.heightPixels;
    float scaleFactor = metrics.density;

    float widthDp = widthPixels / scaleFactor;
    float heightDp = heightPixels / scaleFactor;

    float smallestWidth = Math.min(widthDp, heightDp);

    if (smallestWidth > 720) {
        return true;
    } else {
        return false;
    }
}

public boolean IsTablet(){
	  // Matches the large and xlarge screen size classes.
	  return (getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
}

/**
 * Get Screen resolution.
 */
private void getScreenSize() {
	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	Display display = wm.getDefaultDisplay();
	// These reflect the current orientation, so the values swap after a rotation.
	mScreenWidth = display.getWidth();
	mScreenHeight = display.getHeight();
}
/**
 * Make toast
 */
public static void toast(String str){
	// Uses the static mContext, which onCreate sets.
	Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
}
  
/**
 * Initializing {@link SCanvasView}.<p>
 * Set view of buttons and SettingView.
 * Set initialize listener when {@link SCanvasView} is initialized.
 */
public void initializeSpen(){
	/**
	 * Set view of buttons and SettingView
	 */
	
	mPenBtn = (ImageView)findViewById(R.id.penBtn);
	// Every dimension choice rebinds the tool buttons to the shared click listeners.
	mPenBtn.setOnClickListener(mBtnClickListener);
	
	mEraserBtn = (ImageView)findViewById(R.id.eraseBtn);
	mEraserBtn.setOnClickListener(mBtnClickListener);
	
	mUndoBtn = (ImageView)findViewById(R.id.undoBtn);
	mUndoBtn.setOnClickListener(undoNredoBtnClickListener);
	
	mRedoBtn = (ImageView)findViewById(R.id.redoBtn);
	mRedoBtn.setOnClickListener(undoNredoBtnClickListener);
	
	/**
	 * Add the setting view to the layout container
	 */
	mLayoutContainer = (FrameLayout)(findViewById(R.id.layout_container));
	mCanvasContainer = (RelativeLayout)findViewById(R.id.canvas_container);
	
	// A new canvas replaces the static reference and is added to the container.
	mSCanvas = new SCanvasView(BackgroundCanvas.mContext);

	mCanvasContainer.addView(mSCanvas);
	
	// The margins chosen here are what setSCanvasViewLayout subtracts from the screen size.
	if(isTablet){
		if(is10Inch){
			CANVASVIEW_WIDTH_MARGIN = 60;
			CANVASVIEW_HEIGHT_MARGIN = 660;
		}else{
			CANVASVIEW_WIDTH_MARGIN = 40;
			CANVASVIEW_HEIGHT_MARGIN = 440;
		}
	}else{		
			CANVASVIEW_WIDTH_MARGIN = 0;
			CANVASVIEW_HEIGHT_MARGIN = 0;
	}
	getScreenSize();
	// A screen-sized source rect gives the canvas the screen's aspect ratio in
	// setSCanvasViewLayout.
	mSrcImageRect = new Rect(0, 0, mScreenWidth, mScreenHeight);
	
	mLayoutContainer.setBackgroundResource(R.drawable.bg_edit);
	
	HashMap<String, Integer> settingInfo = SPenSDKUtils.getSettingLayoutLocaleResourceMap(true, true, false, false);
	SPenSDKUtils.addTalkbackAndDescriptionStringResourceMap(settingInfo);
	HashMap<String, String> layoutInfo = SPenSDKUtils.getSettingLayoutStringResourceMap(true, true, false, false);
	// The setting panels are hosted in the layout container, over the canvas.
	mSCanvas.createSettingView(mLayoutContainer, settingInfo, layoutInfo);
	
	/**
	 * Set initialize listener when {@link SCanvasView} is initialized
	 */
	SCanvasInitializeListener initListener = new SCanvasInitializeListener() {
		
		// Called by the SDK once the canvas is ready; an edited background is loaded only at this
		// point, unscaled.
		@Override
		public void onInitialized() {			
			/**
			 * Set Application ID and Title of SDK Sample App.
			 */
			if(!mSCanvas.setAppID(APPLICATION_ID_NAME, APPLICATION_ID_VERSION_MAJOR, APPLICATION_ID_VERSION_MINOR, APPLICATION_ID_VERSION_PATCHNAME)) {
				Toast.makeText(mContext, "Fail to set App ID.", Toast.LENGTH_LONG).show();
			}
			if(!mSCanvas.setTitle("SPen-SDK Test")) {
				Toast.makeText(mContext, "Fail to set Title.", Toast.LENGTH_LONG).show();
			}
			mSCanvas.setSettingViewSizeOption(1, 3);
			
			mSCanvas.setFingerControlPenDrawing(false);
			mSCanvas.setEnableBoundaryTouchScroll(true);
			
			updateModeState();
			if(!isNewBackground){
				setForegroundImage(editingBackgroundsPath, null, false);
			}
			
			
		}
	};
	// Keeps the undo and redo buttons in step with the canvas history.
	HistoryUpdateListener historyListener = new HistoryUpdateListener() {
		
		@Override
		public void onHistoryChanged(boolean undoable, boolean redoable) {
			mUndoBtn.setEnabled(undoable);
			mRedoBtn.setEnabled(redoable);
		}
	};
	
	
	// Any mode, moving or color picker change refreshes the pen and eraser selection.
	SCanvasModeChangedListener modeChangedListener = new SCanvasModeChangedListener() {
		
		@Override
		public void onModeChanged(int mode) {
			updateModeState();
		}

 
		@Override
		public void onMovingModeEnabled(boolean isMoveable) {
			updateModeState();
		}

  
		@Override
		public void onColorPickerModeEnabled(boolean isColorPicker) {
			updateModeState();
		}
		
	};


	
	mSCanvas.setSCanvasInitializeListener(initListener);
	mSCanvas.setHistoryUpdateListener(historyListener);
	mSCanvas.setSCanvasModeChangedListener(modeChangedListener);
	
	// The buttons stay disabled until the history listener reports something to undo or redo.
	mUndoBtn.setEnabled(false);
	mRedoBtn.setEnabled(false);
	
	/**
	 * set Pen button to be selected for initial experience
	 */
	mPenBtn.setSelected(true);
	
}
}
