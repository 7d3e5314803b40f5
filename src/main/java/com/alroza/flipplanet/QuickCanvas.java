/*
 * Runs a sketch screen that draws either on a Samsung SCanvasView or on a PenServiceRcanvas raw
 * canvas, chosen by the usingSpen flag. onCreate reads the launch state from TinyDB (mini-canvas
 * code, new-or-edit flag, target image path), sizes the root layout from the screen, builds one
 * canvas and then wires the buttons. An emoji panel builds its fragment on first use, and a tapped
 * emoji is decoded to a bitmap and added to the canvas after the panel's close animation ends.
 * Saving writes the foreground bitmap to the editing path, returns that path in the result intent
 * and resets the launch code. The getters and setters near the end all branch on usingSpen, and
 * the static mSCanvas and tinydb are shared with the static helpers.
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
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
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

import androidx.fragment.app.FragmentActivity;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.PenServiceRcanvas;
import com.alroza.soundwand.R;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconHandler;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.samsung.samm.common.SObjectImage;
import com.samsung.samm.common.SOptionSCanvas;
import com.samsung.spensdk.SCanvasView;
import com.samsung.spensdk.applistener.HistoryUpdateListener;
import com.samsung.spensdk.applistener.SCanvasInitializeListener;
import com.samsung.spensdk.applistener.SCanvasModeChangedListener;
import com.samsung.spensdk.example.tools.PreferencesOfSAMMOption;
import com.samsung.spensdk.example.tools.SPenSDKUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/*In this class we setup a quick draw canvas, either with the SPen SDK or with a raw canvas.*/

public class QuickCanvas extends FragmentActivity implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

	/**
	 * Tag for the log written when the SCanvasView fails to close in onDestroy.
	 */
	private final String TAG = "SPenSDK Sample";
	private Context mContext = null;
	/**
	 * Static so the static getScaledBitmap can read the canvas size; initializeSpen assigns a new
	 * view and initialiseRawCanvas sets it to null.
	 */
	private static SCanvasView mSCanvas;
	private FrameLayout mLayoutContainer;
	private RelativeLayout mCanvasContainer;
	private ImageView mPenBtn;
	private ImageView mEraserBtn;
	private ImageView mUndoBtn;
	private ImageView mRedoBtn;

	ImageView picEmojiBtn;

	/**
	 * The name and the three version fields below are passed to setAppID when the SCanvasView
	 * finishes initializing.
	 */
	private final String APPLICATION_ID_NAME     = "SDK Sample Application";
	private final int APPLICATION_ID_VERSION_MAJOR = 1;
	private final int APPLICATION_ID_VERSION_MINOR = 0;
	private final String APPLICATION_ID_VERSION_PATCHNAME = "Debug";
	/**
	 * Compared with Display.getRotation() in initializeSpen to set mScreenOrientationHorizontal.
	 */
	private final int ORIENTATION_LANDSCAPE = 1;

	/**
	 * Created only in initialiseRawCanvas; every raw-canvas branch below dereferences it.
	 */
	public PenServiceRcanvas penServiceRcanvas;
	/**
	 * Application context, used for TinyDB and EmojiconHandler, while mContext holds the activity
	 * for toasts and preferences.
	 */
	Context context;

	ImageView saveSketchBtn;
	/**
	 * Filled by getScreenDimensions; read by makeCustomLayoutDimension, setCanvasBg and the SPen
	 * source rect.
	 */
	int screenWidth, screenHeight;

	FrameLayout rootLayout, emojisHolder;

	Boolean isNewDrawing, is10Inch, isTablet, emojisInstantiated;
	String editingImagePath; //when we edit (not new drawing), this is the path of file to be edited.

	//true when the canvas is launched as a mini canvas
	Boolean launchedForMiniCanvas;
	/**
	 * Static so the static alertActivityFinish can reset the launch code; each onCreate replaces
	 * it.
	 */
	static TinyDB tinydb;
	/**
	 * Every canvas wrapper method below branches on this flag, so it must be set before any of
	 * them runs.
	 */
	boolean usingSpen; // Are we using spen for this draw..?
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		context = getApplicationContext();	

		// TinyDB has to exist before the launch code, new-drawing flag and path are read below.
		tinydb = new TinyDB(context);
		usingSpen = false;
		launchedForMiniCanvas = tinydb.getInt("miniCanvasLaunchCode")!=0; //a non zero value means we are launching for a mini sketch.
		setContentView(R.layout.quick_canvas);

		// Must run before makeCustomLayoutDimension and initializeSpen, which both read
		// screenWidth and screenHeight.
		getScreenDimensions();

		saveSketchBtn = (ImageView) findViewById(R.id.finishedBtn);
		picEmojiBtn = (ImageView) findViewById(R.id.picEmoji);
		rootLayout = (FrameLayout) findViewById(R.id.scene_canvas_parent_view);
		emojisHolder = (FrameLayout) findViewById(R.id.emojicons);

		// Needs rootLayout from the findViewById above, since it replaces that view's layout
		// params.
		makeCustomLayoutDimension(); //here we determine size of layout.

		isNewDrawing = tinydb.getBoolean("isNewDrawing"); // True if we're creating a new drawing 
		// Serves two roles: the image loaded when editing and the file that the save button
		// overwrites.
		editingImagePath = tinydb.getString("editingImagePath");
		emojisInstantiated = false; //flag to load emoji fragments only on request.
		is10Inch = is10inch();
		// isTablet is read by initializeSpen to choose margins, so it is computed before the
		// canvas is built.
		isTablet = IsTablet();

		// usingSpen was set false a few lines up, so as written this takes the raw-canvas branch.
		if (usingSpen) { initializeSpen(); } 
		else { initialiseRawCanvas(); }

		// Attached last, once the buttons and canvas that the handlers touch exist.
		setListeners();
	}

	public void setListeners() {

		saveSketchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//before retrieving image, make sure the spen pen button is selected
				if(usingSpen && !mPenBtn.isSelected()) {
					// callOnClick runs mBtnClickListener, which switches the SPen canvas to mode
					// 10 and resyncs the tool buttons.
					mPenBtn.callOnClick();
				}
				// Writes the active canvas's foreground layer over the file at editingImagePath,
				// whether the drawing is new or edited.
				tinydb.putImageWithFullPath(editingImagePath, getForegroundImage());
				//Now send the edited file path back to the caller
				Intent i = new Intent();
				i.putExtra("editedScenePath", editingImagePath);
				// The caller reads the saved path from the "editedScenePath" extra of this
				// RESULT_OK intent.
				setResult(RESULT_OK, i);
				tinydb.putInt("miniCanvasLaunchCode", 0); //reset the mini canvas launch code
				finish();
			}
		});

		picEmojiBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's selected state doubles as the panel's shown state, and the other
				// handlers clear it whenever the panel closes.
				if(!picEmojiBtn.isSelected()) { //then show.
					emojisHolder.setVisibility(View.VISIBLE);
					YoYo.with(Techniques.ZoomInUp).duration(350).playOn(emojisHolder);
					// The EmojiconsFragment is committed only on the first show; later shows just
					// replay the animation on the existing holder.
					if(!emojisInstantiated) { 
						setEmojiconFragment(false); 
						emojisInstantiated = true;
					}
					picEmojiBtn.setSelected(true);
				}
				else {
					// Hiding only animates the holder out; its visibility stays VISIBLE, so the
					// next show animates it straight back in.
					YoYo.with(Techniques.ZoomOutDown).duration(300).playOn(emojisHolder);
					picEmojiBtn.setSelected(false);
				}
			}
		});
	} //end setListeners

	/**
	 * Replaces whatever is in the R.id.emojicons container with a new EmojiconsFragment; the only
	 * caller passes false.
	 */
	private void setEmojiconFragment(boolean useSystemDefault) {
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.emojicons, EmojiconsFragment.newInstance(useSystemDefault))
		.commit();
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) { 
		// getIcon maps the emoji to a drawable resource id, which is decoded into a bitmap on the
		// next line.
		int emojicon_index = EmojiconHandler.getIcon(context, emojicon);
		final Bitmap mIcon = BitmapFactory.decodeResource(getResources(), emojicon_index );
		// Cleared here so the next tap on the emoji button opens the panel again.
		picEmojiBtn.setSelected(false);

		YoYo.with(Techniques.ZoomOutDown).duration(270) //add the image once the animation ends, using withListener
		.withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {}
			@Override
			public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {}
			@Override
			public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) { addImageObject(mIcon); } //only after animation ends, show the image
			@Override
			public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {}
		}).playOn(emojisHolder); 
	}

	/**
	 * Backspace only closes the panel and resets the toggle; no drawn content is removed.
	 */
	@Override
	public void onEmojiconBackspaceClicked(View v) {
		YoYo.with(Techniques.ZoomOutDown).duration(270).playOn(emojisHolder); 
		picEmojiBtn.setSelected(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// SPen mode closes the SDK view; raw mode clears the raw canvas through clearCanvas.
		if (usingSpen) {
			if(mSCanvas!=null) { 
				if(!mSCanvas.closeSCanvasView()){
					Log.e(TAG, "Fail to close SCanvasView");
				}
			}			
		} else {
			clearCanvas();
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press closes an open emoji panel; only with the panel closed does back
		// ask to leave.
		if(picEmojiBtn.isSelected()) { 
			YoYo.with(Techniques.ZoomOutDown).duration(300).playOn(emojisHolder);
			picEmojiBtn.setSelected(false); 
		}
		else { alertActivityFinish(QuickCanvas.this, "Exit sketch?"); }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Flips on every configuration change delivered here, so it is true after an odd number of
		// changes; setSCanvasViewLayout combines it with the starting orientation.
		mRotation = !mRotation;
		super.onConfigurationChanged(newConfig);
	}

	private boolean mRotation = false;
	private boolean mScreenOrientationHorizontal = false;

	/**
	 * Subtracted from the screen size when fitting the canvas; both are 0 here, and initializeSpen
	 * sets them to 0 again on tablets.
	 */
	private int CANVASVIEW_WIDTH_MARGIN = 0;
	private int CANVASVIEW_HEIGHT_MARGIN = 0;

	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * Set in initializeSpen to two thirds of the screen; setSCanvasViewLayout uses only its
	 * width-to-height ratio.
	 */
	private Rect mSrcImageRect = null;

	/**
	 * Fits mCanvasContainer to the full screen width or height and derives the other side from
	 * mSrcImageRect's ratio, so mSrcImageRect must be set and the container's params must be
	 * FrameLayout.LayoutParams. Example, portrait 1200x1920 with no rotation: the rect is
	 * 800x1280, width is 1200 and height is (int)(1200*1280/800f)=1920.
	 */
	void setSCanvasViewLayout()
	{
		int imageWidth  = mSrcImageRect.right - mSrcImageRect.left;
		int imageHeight = mSrcImageRect.bottom - mSrcImageRect.top;
		int canvasWidth  = 0;
		int canvasHeight = 0;

		FrameLayout.LayoutParams params;
		params = (android.widget.FrameLayout.LayoutParams) mCanvasContainer.getLayoutParams();

		// Re-reads the display so the fit uses the current size, not the screenWidth captured in
		// onCreate.
		getScreenSize();
		// Width is filled when the starting orientation flag equals mRotation (portrait unchanged,
		// or landscape after an odd number of changes); otherwise height is filled.
		if(mScreenOrientationHorizontal){
			if(mRotation){  // portrait to landscape is already changed.
				canvasWidth  = mScreenWidth - CANVASVIEW_WIDTH_MARGIN;
				canvasHeight = (int) (canvasWidth * ((float)imageHeight / (float)imageWidth));
			}
			else{
				canvasHeight = mScreenHeight - CANVASVIEW_HEIGHT_MARGIN;
				canvasWidth  = (int) (canvasHeight * ((float)imageWidth / (float)imageHeight));
			}
		}
		else {
			if(!mRotation){ // landscape to portrait is already changed.
				canvasWidth  = mScreenWidth - CANVASVIEW_WIDTH_MARGIN;
				canvasHeight = (int) (canvasWidth * ((float)imageHeight / (float)imageWidth));
			}
			else{
				canvasHeight = mScreenHeight - CANVASVIEW_HEIGHT_MARGIN;
				canvasWidth  = (int) (canvasHeight * ((float)imageWidth / (float)imageHeight));
			}
		}

		params.width  = canvasWidth;
		params.height = canvasHeight;
		params.gravity = Gravity.CENTER;
		mCanvasContainer.setLayoutParams(params);
	}

	/**
	 * Passes only the pen and eraser buttons so their selected state follows the canvas mode;
	 * every other button slot is null.
	 */
	private void updateModeState(){
		SPenSDKUtils.updateModeState(mSCanvas,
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

	public void addImageObject(Bitmap hImage){
		// A null bitmap, for example one that BitmapFactory could not decode, is ignored.
		if(hImage == null) return;
		if(usingSpen) {
			SOptionSCanvas optionSCanvas = mSCanvas.getOption();
			if(optionSCanvas == null)
				return;
			if(optionSCanvas.mSAMMOption == null)
				return;

			// Applies the saved quality preference to the canvas first, so the quality read back a
			// few lines down matches what the object is built with.
			optionSCanvas.mSAMMOption.setContentsQuality(PreferencesOfSAMMOption.getPreferenceSaveImageQuality(mContext));
			mSCanvas.setOption(optionSCanvas);

			RectF rectf = getDefaultImageRect(hImage);            
			int contentQuality = optionSCanvas.mSAMMOption.getContentsQuality();        

			SObjectImage so = new SObjectImage(contentQuality);
			so.setRect(rectf);
			so.setImageBitmap(hImage);

			// On failure the user sees a toast and nothing else changes.
			boolean flag = mSCanvas.insertSAMMImage(so, true);
			if(!flag) Toast.makeText( QuickCanvas.this,"Insert image Fail!", Toast.LENGTH_LONG).show();
		}
		else {
			//switch the raw canvas to image object mode so the added image can be modified
			penServiceRcanvas.selectButton(picEmojiBtn);
			penServiceRcanvas.rawCanvasView.setModeToImageObject();
			// The returned ImageView is then enlarged 19 times on each axis.
			final ImageView emoji = penServiceRcanvas.addImageObject(hImage, 22);
			emoji.setScaleX((float) 19);
			emoji.setScaleY((float) 19);

		}
	}

	/**
	 * Centers a rect on the SCanvasView whose longer side spans 2*halfSide, halfSide being the
	 * shorter canvas side divided by 2.4; the shorter side keeps the image's ratio with integer
	 * truncation. Example: canvas 1000x600 and image 200x100 give halfSide 250, halfHeight 125 and
	 * the rect (250,175)-(750,425).
	 */
	RectF getDefaultImageRect(Bitmap hImage)
	{
		int intSObjectImageWidth = hImage.getWidth();
		int intSObjectImageHeight = hImage.getHeight();
		int intCanvasWidth = mSCanvas.getWidth();
		int intCanvasHeight = mSCanvas.getHeight();
		float fAspectWitdhHeight = 1;

		if(intCanvasWidth > intCanvasHeight) {
			fAspectWitdhHeight = (float)intCanvasHeight;
		}
		else {
			fAspectWitdhHeight = (float)intCanvasWidth;
		}
		int halfSide = (int) (fAspectWitdhHeight / 2.4f);
		int left, right, top, bottom;
		if(intSObjectImageWidth > intSObjectImageHeight) {
			int halfHeight = intSObjectImageHeight * halfSide / intSObjectImageWidth;
			right = halfSide + intCanvasWidth/2;
			left = intCanvasWidth/2 - halfSide;
			bottom = halfHeight + intCanvasHeight/2;
			top = intCanvasHeight/2 - halfHeight;
		}
		else {
			int halfWidth = intSObjectImageWidth * halfSide / intSObjectImageHeight;
			right = halfWidth + intCanvasWidth/2;
			left = intCanvasWidth/2 - halfWidth;
			bottom = halfSide + intCanvasHeight/2;
			top = intCanvasHeight/2 - halfSide;		    
		}

		return new RectF(left, top, right, bottom);
    }

	public void setCanvasBg(int backgroundId) {
		Bitmap bmp;
			bmp = BitmapFactory.decodeResource(getResources(), backgroundId);
	
			// The bitmap is cropped and scaled to a square of side 2*(int)(screenHeight/1.1); a
			// 1100 px high screen gives 2000x2000.
			int clipFactor = (int) (this.screenHeight/ 1.1f);
			int nextSquareNumber = clipFactor * 2;
			// OPTIONS_RECYCLE_INPUT recycles the decoded source, so only the thumbnail stays in
			// use.
			bmp = ThumbnailUtils.extractThumbnail(bmp, nextSquareNumber, nextSquareNumber, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			mSCanvas.setBGImage(bmp);
			recycleBitmap(bmp);
	}
	
	/**
	 * Only assets/drawable/<filename>.jpg is tried; if the file is absent, assets.open throws
	 * IOException to the caller.
	 */
	public Drawable getAssetImage(Context context, String filename) throws IOException {
		AssetManager assets = context.getResources().getAssets();
		InputStream buffer = new BufferedInputStream((assets.open("drawable/" + filename+ ".jpg")));
		Bitmap bitmap = BitmapFactory.decodeStream(buffer);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	public void setInitialPenWidth(float penInitialSize) {
		// Works only in SPen mode, since it goes through mSCanvas.
		mSCanvas.getSettingViewStrokeInfo().setStrokeWidth(penInitialSize); //set initial penSize to amountSpecified
	}

	private void getScreenDimensions() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		this.screenWidth = display.getWidth();
		this.screenHeight = display.getHeight();
	}

	/**
	 * New drawings are written to the given path. When editing, the file at the editingImagePath
	 * field, not the parameter, is deleted first and bmp is recycled after writing, so callers
	 * must not reuse it. The path is returned unchanged.
	 */
	public String saveForegroundFrame(Bitmap bmp, Boolean isNewDrawing, String fullyQualifiedPath) { 
		// here we return the path where we saved the image. 
		if(isNewDrawing) {
			tinydb.putImageWithFullPath(fullyQualifiedPath, bmp);
		}
		else { //we are editing: delete the old image before saving the new one			
			tinydb.deleteImage(editingImagePath);
			tinydb.putImageWithFullPath(fullyQualifiedPath, bmp);
			recycleBitmap(bmp);
		}
		return fullyQualifiedPath;
	}

	/**
	 * A normal launch sizes the root layout to the full screen. A mini launch makes the shorter
	 * screen side the height and 8/9 of it the width: 1920x1080 and 1080x1920 both give 960x1080.
	 */
	public void makeCustomLayoutDimension() {
		int height;
		int width = screenWidth;
		height = screenHeight;
		if(!launchedForMiniCanvas) { //opening canvas normally: use the full screen size. 
			FrameLayout.LayoutParams rootLayout_layoutParams = new FrameLayout.LayoutParams(width, height);
			rootLayout.setLayoutParams(rootLayout_layoutParams);

		}
		else {
			if (width>height) { width = height-(height/9); /* width is the height reduced by a 9th */  }
			else { height = width; width = width-(width/9); }

			FrameLayout.LayoutParams rootLayout_layoutParams = new FrameLayout.LayoutParams(width, height);
			rootLayout.setLayoutParams(rootLayout_layoutParams);
		}
	}

	/**
	 * Reads the size of the static mSCanvas, so an SPen canvas must have been created first.
	 */
	public static Bitmap getScaledBitmap(Bitmap b) { //here we return a bitmap scaled to the canvas size. 
		return Bitmap.createScaledBitmap(b, mSCanvas.getWidth(), mSCanvas.getHeight(), true);
	}

	/**
	 * Null-safe; the bitmap must not be drawn or read after this call.
	 */
	public static void recycleBitmap(Bitmap b) {
		if(b != null)
			b.recycle();
	} 

	/**
	 * Returns a new bitmap sized to the rotated bounds with filtering on; 90 degrees turns a
	 * 200x100 source into 100x200.
	 */
	public static Bitmap RotateBitmap(Bitmap source, float angle)
	{
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * OK finishes the given activity and resets the launch code through the static tinydb, which
	 * onCreate must have set; Cancel only closes the dialog.
	 */
	public static void alertActivityFinish(final Activity activity, String msg) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setIcon(activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert));
		alertDialogBuilder.setTitle(activity.getResources().getString(R.string.app_name)).setMessage(msg)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.finish();
				tinydb.putInt("miniCanvasLaunchCode", 0); //reset the mini canvas launch code 
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		}).show();
	}

	/**
	 * Converts pixels to dp and tests the smaller side. Example: 1600x2560 px at density 2.0 is
	 * 800x1280 dp, and 800 > 720 gives true; exactly 720 gives false.
	 */
	public Boolean is10inch() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels; //in pixels
		int height = displayMetrics.heightPixels; 
		float density = displayMetrics.density; //number of logical pixels that fit in 160dpi screen
		float dpHeight = height/density;
		float dpWidth  = width/density;
		float smallestDp = Math.min(dpWidth, dpHeight);
		return (smallestDp>720 ? true : false) ; 
	}

	/**
	 * These wrappers forward to mSCanvas or penServiceRcanvas depending on usingSpen, so only the
	 * matching object needs to exist.
	 */
	public void setForegroundImage(Bitmap fgImage) {
		if(usingSpen) { mSCanvas.setClearImageBitmap(fgImage); }
		else { penServiceRcanvas.setForegroundImage(fgImage); }
	}

	public Bitmap getBackgroundImage() {
		if(usingSpen) { return mSCanvas.getBackgroundImage(); }
		else { return penServiceRcanvas.getBackgroundImage(); }
	}
	public Bitmap getForegroundImage() {
		if(usingSpen) { return mSCanvas.getCanvasBitmap(true); }
		else { return penServiceRcanvas.getForegroundImage(); }
	}

	public Bitmap getBackgroundAndForegroundMerge() {
		if(usingSpen) { return mSCanvas.getCanvasBitmap(false); }
		else { return penServiceRcanvas.getBgAndFgMerge(); }
	}

	public int getCanvasWidth() {
		if(usingSpen) { return mSCanvas.getWidth(); }
		else { return penServiceRcanvas.rawCanvasView.getWidth(); }
	}

	public int getCanvasHeight() {
		if(usingSpen) { return mSCanvas.getHeight(); }
		else { return penServiceRcanvas.rawCanvasView.getHeight(); }
	}

	public void setBackgroundImage(Bitmap bgImage) {
		if(usingSpen) { mSCanvas.setBackgroundImageExpress(bgImage); }
		else { penServiceRcanvas.setBackgroundImageStretch(bgImage); }
	}

	/**
	 * onDestroy reaches this in raw mode; the SPen branch clears the view, the screen and the
	 * clipboard object list.
	 */
	public void clearCanvas() {
		if(usingSpen) {
			mSCanvas.clearSCanvasView();
			mSCanvas.clearScreen();
			mSCanvas.clearClipboardSObjectList();
		} else {
			penServiceRcanvas.clearCanvas();
		}	
	}

	/**
	 * Posting through AsyncJob onto the main thread lets any thread call this; the toast is
	 * centered on screen.
	 */
	public void toast(final String theText) {
		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
			public void doInUIThread() {
				Toast toast = Toast.makeText(mContext, theText, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	public boolean IsTablet() {
		// Masks the screen-size bucket and accepts large or bigger, so xlarge screens also count
		// as tablets.
		return (getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Separate from getScreenDimensions; it fills mScreenWidth and mScreenHeight each time
	 * setSCanvasViewLayout runs, so rotations are seen.
	 */
	private void getScreenSize() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
	}

	/**
	 * Order matters: buttons and containers are found, the SCanvasView is created and added, its
	 * setting view is built, and then the listeners are registered. Work that needs a ready canvas
	 * waits for onInitialized.
	 */
	public void initializeSpen() { //here initialise spen and view our view
		mPenBtn = (ImageView) findViewById(R.id.penBtn);
		mPenBtn.setOnClickListener(mBtnClickListener);

		mEraserBtn = (ImageView) findViewById(R.id.eraseBtn);
		mEraserBtn.setOnClickListener(mBtnClickListener);

		mUndoBtn = (ImageView) findViewById(R.id.undoBtn);
		mUndoBtn.setOnClickListener(undoNredoBtnClickListener);

		mRedoBtn = (ImageView) findViewById(R.id.redoBtn);
		mRedoBtn.setOnClickListener(undoNredoBtnClickListener);
		//mLayoutContainer holds the spen sdk setting view..Controls like PenColor,PenStrokeWidth, rubberWidth...all 
		mLayoutContainer = (FrameLayout)findViewById(R.id.layout_container);
		mCanvasContainer = (RelativeLayout)findViewById(R.id.canvas_container);

		mSCanvas = new SCanvasView(mContext);

		mCanvasContainer.addView(mSCanvas);

		if(isTablet) { //on tablets, use no margin around the canvas view.
			CANVASVIEW_WIDTH_MARGIN = 0;
			CANVASVIEW_HEIGHT_MARGIN = 0;
		}
		
		// Two thirds of each screen side, so the rect keeps the screen's own aspect ratio.
		mSrcImageRect = new Rect(0, 0, (int) (screenWidth / 1.5f), (int) (screenHeight / 1.5f));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);	
		Display currentDisplay = wm.getDefaultDisplay();

		int rotation = currentDisplay.getRotation();
		if(rotation == ORIENTATION_LANDSCAPE) // Surface.ROTATION_90
			mScreenOrientationHorizontal = true;

		HashMap<String, Integer> localeResourceMap = SPenSDKUtils.getSettingLayoutLocaleResourceMap(true,
				true,   // penLevelBar
				false,  // buttonEraser
				false); // settingInfo

		SPenSDKUtils.addTalkbackAndDescriptionStringResourceMap(localeResourceMap); // for Accessibility function

		HashMap<String, String> layoutStringResourceMap = SPenSDKUtils.getSettingLayoutStringResourceMap(true,
				true,   // penLevelBar
				false,  // buttonEraser
				false); // settingInfo		

		mSCanvas.createSettingView(mLayoutContainer, localeResourceMap, layoutStringResourceMap);//don't call when you don't use SettingView.

		// Runs once the SDK canvas is ready; app ID and title failures only show toasts and setup
		// continues.
		SCanvasInitializeListener mInitListener = new SCanvasInitializeListener() {
			public void onInitialized() {
				if(!mSCanvas.setAppID(APPLICATION_ID_NAME, APPLICATION_ID_VERSION_MAJOR, APPLICATION_ID_VERSION_MINOR, APPLICATION_ID_VERSION_PATCHNAME))
				{Toast.makeText(QuickCanvas.this, "Fail to set App ID.", Toast.LENGTH_LONG).show();}

				if(!mSCanvas.setTitle("SPen-SDK Test"))
				{Toast.makeText(QuickCanvas.this, "Fail to set Title.", Toast.LENGTH_LONG).show();}

				mSCanvas.setSettingViewSizeOption(1, 3); // pen setting view size option

				mSCanvas.setFingerControlPenDrawing(false); //true means, we can use fingerPoint as pen
				mSCanvas.setEnableBoundaryTouchScroll(false); //false means cant move screen at canvas bounds..

				updateModeState();

				// When editing, the stored image is loaded only after initialization, once the
				// canvas can accept a bitmap.
				if(!isNewDrawing) { mSCanvas.setClearImageBitmap(tinydb.getImage(editingImagePath)); }
			}
		};

		HistoryUpdateListener mHistListener = new HistoryUpdateListener() { //when update to the canvas happens
			@Override
			public void onHistoryChanged(boolean undoable, boolean redoable) {
				// Keeps undo and redo enabled only while the SDK history allows them.
				mUndoBtn.setEnabled(undoable);
				mRedoBtn.setEnabled(redoable);
			}
		};

		// Every mode callback resyncs the pen and eraser buttons with the canvas's current mode.
		SCanvasModeChangedListener mModeChangedListener = new SCanvasModeChangedListener() {
			@Override
			public void onModeChanged(int mode) {
				updateModeState();
			}

			@Override
			public void onMovingModeEnabled(boolean enabled) {
				updateModeState();
			}

			@Override
			public void onColorPickerModeEnabled(boolean enabled) {
				updateModeState();
			}
		};

		mSCanvas.setSCanvasInitializeListener(mInitListener);
		mSCanvas.setHistoryUpdateListener(mHistListener);
		mSCanvas.setSCanvasModeChangedListener(mModeChangedListener);

		// Set default state of buttons
		mUndoBtn.setEnabled(false);
		mRedoBtn.setEnabled(false);
		mPenBtn.setSelected(true);
	}

	/**
	 * Hides the SPen layout, shows the custom holder, puts the raw canvas in pen mode, sets a
	 * blank background and, when editing, loads the stored image on top.
	 */
	public void initialiseRawCanvas() { //initialise rawCanvas object and view it.
		usingSpen=false;
		penServiceRcanvas = new PenServiceRcanvas(this, context);
		FrameLayout customCanvasHolder = (FrameLayout) findViewById(R.id.customCanvasHolder);
		RelativeLayout spenViewLayout = (RelativeLayout) findViewById(R.id.spenViewLayout);
		spenViewLayout.setVisibility(View.GONE);
		mSCanvas = null;
		customCanvasHolder.setVisibility(View.VISIBLE);
		penServiceRcanvas.setModeBackToPen();

		penServiceRcanvas.setBackgroundImage(BitmapFactory.decodeResource(getResources(), R.drawable.blank_image));
		// usingSpen was just set false, so setForegroundImage forwards to the raw canvas.
		if(!isNewDrawing) { setForegroundImage(tinydb.getImage(editingImagePath)); }
	}

	/**
	 * Tapping the tool already in use toggles its setting view; tapping the other tool switches
	 * the canvas mode, calls showSettingView and resyncs the buttons.
	 */
	View.OnClickListener mBtnClickListener = new View.OnClickListener() { //clicked draw button tool in sPen or eraser button for spenSdk
		@Override
		public void onClick(View v) {

			int id = v.getId();
			if(id == mPenBtn.getId())
			{
				if(mSCanvas.getCanvasMode() == 10) // pen input mode
				{
					mSCanvas.setSettingViewSizeOption(1, 3);
					mSCanvas.toggleShowSettingView(1);
				}
				else
				{
					mSCanvas.setCanvasMode(10);
					mSCanvas.showSettingView(1, false);
					updateModeState();
				}
			}
			else if(id == mEraserBtn.getId())
			{
				if(mSCanvas.getCanvasMode() == 11) // eraser input mode
				{
					mSCanvas.setSettingViewSizeOption(2, 0);
					mSCanvas.toggleShowSettingView(2);
				}
				else
				{
					mSCanvas.setCanvasMode(11);

					mSCanvas.showSettingView(2, false);
					updateModeState();
				}
			}
		}
	}; 

	/**
	 * After undo or redo, the button states are read straight from the canvas instead of waiting
	 * for the history callback.
	 */
	View.OnClickListener undoNredoBtnClickListener = new View.OnClickListener() { //clicked undo or redo button
		public void onClick(View v) {
			if(v.equals(mUndoBtn)) {
				mSCanvas.undo();
			}
			else if(v.equals(mRedoBtn)) {
				mSCanvas.redo();
			}
			mUndoBtn.setEnabled(mSCanvas.isUndoable());
			mRedoBtn.setEnabled(mSCanvas.isRedoable());
		}
	};
}
