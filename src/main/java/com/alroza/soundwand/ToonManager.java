/*
 * Activity that lists the user's locally stored video projects (Toon objects) in a grid, groups
 * them into named categories in a side drawer, and starts the editing, trimming, sharing and
 * publishing flows for them. Project ids, category lists, flags and serialized Toon objects live
 * in TinyDB; toonList holds the ids on screen, allToonsList the full id list, and toonObjects and
 * toonCovers are kept in the same order as allToonsList. A shared or picked video goes through
 * showTrimVidDialog, then FFmpeg audio extraction and a SoX sample-rate pass, and then a new Toon
 * is registered and the audio editor opens. Publishing builds the video, zips the project folder,
 * uploads the cover, zip and video in that order as Firebase Storage tasks, and then writes the
 * question record to the Firebase database and notifies followers. Flags on the activity
 * (aToonUploading, uploading, processingShareFile, processingVideo) gate these asynchronous flows
 * as they pass between the UI thread and background jobs.
 */
package com.alroza.soundwand;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.collection.LruCache;
import androidx.drawerlayout.widget.DrawerLayout;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.HiveUser;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.soundwand.util.BillingHolder;
import com.alroza.soundwand.util.ClickCounter;
import com.alroza.soundwand.util.Tools;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.alroza.downloadservice.UploadService;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import net.lingala.zip4j.progress.ProgressMonitor;

import pl.droidsonroids.gif.GifDrawable;
import android.accounts.AccountManager;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Toast;
import android.widget.VideoView;
import androidx.core.content.FileProvider;
import androidx.loader.content.CursorLoader;
import com.alroza.flipplanet.QuickCanvas;
import com.alroza.flipplanet.ToolBox;
import com.alroza.flipplanet.ToonViewer;
import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.CanvasesLoader;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.FileDriver;
import com.alroza.flipplanet.util.GifBuilder;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.ToonBuilder;
import com.alroza.flipplanet.util.TutorialLoader;
import com.alroza.learnstation.Profile;
import com.alroza.learnstation.SignInActivity;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.learnstation.util.FileDriverC;
import com.alroza.learnstation.util.ObjectGetter;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.Subjects;
import com.alroza.learnstation.util.User;
import com.alroza.soundwand.util.K4LVideoTrimmer2;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasException;
import com.baasbox.android.BaasFile;
import com.baasbox.android.Grant;
import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipView;
import com.nineoldandroids.animation.Animator;
import com.squareup.picasso.Picasso;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;
import net.alhazmy13.mediapicker.Video.VideoPicker;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.sourceforge.sox.SoxController;
import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.MediaDesc;
import org.ffmpeg.android.ShellUtils;
import pl.droidsonroids.gif.GifImageView;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;

/**
 * Implements the billing handler so purchase callbacks from the shared BillingProcessor arrive
 * here; onProductPurchased turns purchases into TinyDB flags or replays the click that started
 * them.
 */
public class ToonManager extends Activity implements BillingProcessor.IBillingHandler{


	/**
	 * Paused by pauseYoutubePlayerIfPlaying from onPause whenever it is non-null.
	 */
	public YouTubePlayer activeYoutubePlayer;
	/**
	 * Cached results of the permission checks. The buttons that need a permission ask for it while
	 * the flag is false, and the grant handlers click the same button again so the action
	 * continues.
	 */
	boolean recordAudioPermisionGranted;
	boolean readWritePermisionGranted;
	/**
	 * Drawer entries. Position 0 is the new-category entry and position 1 is the all-videos entry;
	 * user categories start at position 2. The ids of each user category are stored in TinyDB
	 * under its name plus "folderToons".
	 */
	ArrayList<String> categoryList;
	private PopupMenu popupMenu;
	private PopupMenu popupMenu2;
	public BillingProcessor bp;
	String newCategory;
	/**
	 * Drawer position whose row is highlighted; -1 until the first drawer click, so any first
	 * click changes the highlight.
	 */
	int clickedCategory ;
	/**
	 * Drawer position of the latest click. Values above 1 mean a user category is on screen, so
	 * grid positions index that category's stored list instead of the full list.
	 */
	int clickedCategory2;
	/**
	 * Product id of the purchase most recently started from this screen.
	 */
	String purchasedItem;
	ImageButton   fromCameraBtn;
	View cheatOneTV,cheatTwoTV;
	ToolTipRelativeLayout toolTipRelativeLayout;
	GifDrawable gifDrawable;
	LinearLayout removeLogoView;
	/**
	 * Duration button whose click started a purchase; activateClickedPremiumButton clicks it again
	 * once the purchase has set its flag.
	 */
	Button clickedPremiumButton;

	boolean wentToPublishTools;
	EditText titleTB,descriptionTB;
	boolean titleEntered;
	/**
	 * Ids shown in the grid right now. Grid items are integer positions into this list, and the
	 * list is replaced when another drawer category is picked.
	 */
	ArrayList<String> toonList; 
	ArrayList<String> toonTitles;
	/**
	 * Ids whose publish dialog was dismissed during an upload. uploadToon checks this map after
	 * zipping and abandons the upload for any id found here.
	 */
	HashMap<String,String> canceledUploads;
	boolean initializedRun;
	ListView drawerListview;
	/**
	 * Cover bitmap cache sized in KiB; created in the GoogleCardsAdapter constructor.
	 */
	LruCache<String, Bitmap> mMemoryCache;
	String userName;
	String mEmail;
	private FirebaseAuth mAuth;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	/**
	 * Number of grid items added so far; updategridview appends item maxNum and then increments
	 * it. maxNumDrawer does the same for drawer items.
	 */
	int maxNum,maxNumDrawer;
	GridView gridView  ;
	private GoogleCardsAdapterdrawer mGoogleCardsAdapter2;
	private GoogleCardsAdapter mGoogleCardsAdapter;
	private SwingBottomInAnimationAdapter swingBottomInAnimationAdapter;
	ImageButton addToonBtn,toolBoxBtn,helpButton,readyToUploadBtn;
	String mtitle;
	Context context;
	boolean aToonUploading;
	boolean drawerActionAddToon;
	BasePaths basePaths;
	boolean toonEverDeleted;
	ClickCounter counter;
	/**
	 * True while a progress bar animation started by animate is running.
	 */
	boolean pBar1isAnimating;  
	boolean existingUser;
	/**
	 * Grid click mode: 0 is a normal click, and 2 means the next grid click adds the clicked toon
	 * to the category at longClickedDrawerposition and then resets the mode to 0.
	 */
	int toonAction;
	TextView usernameDisplay;
	ImageView profilePic;
	Activity activity;
	String myUserName; 
	/**
	 * Positions saved on long click so the popup menu handlers can read them after the popup
	 * closes.
	 */
	int longClickedGridposition,longClickedDrawerposition;
	public Dialog canvasesDialog;
	boolean purchasedRemoveLogo;
	boolean removeLogoClickedWhileBuilding;
	boolean authenticating;
	/**
	 * Request codes. REQUEST_CODE_EDIT_AUDIO has the same value as VIEW_TOON_PAGE, so the 400
	 * branch of onActivityResult handles results from both screens.
	 */
	private final int 	REQUEST_CODE_EDIT_AUDIO = 400,REQUEST_CODE_RECORD_VIDEO = 600;
	static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
	static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1001; 
	/**
	 * Progress of the background zip job; polled by uploadToon.
	 */
	ProgressMonitor zipProgressMonitor;
	
	/**
	 * Set once uploadToon has written the project zip and cleared when the zip upload starts, so a
	 * ready-to-upload click starts the upload only once.
	 */
	boolean readyToUplaoadZip;
	/**
	 * instructedToPlay lets a prepared preview start only if playback is still wanted; isAllToons
	 * tells the cover lookup whether toonList is the full list.
	 */
	boolean  instructedToPlay ;boolean isAllToons;
	ArrayList<String> allToonsList ;
	/**
	 * pDialog is the publish dialog; sDialog is dismissed by signInOnComplete after a successful
	 * BaasBox sign-in.
	 */
	Dialog pDialog,sDialog;
	public TinyDB tinydb;
	boolean processingVideo;
	int  alphaOutToken ;
	/**
	 * Toon being published. showPublishToonDialog sets it, each builder progress report replaces
	 * it with the built toon, and the upload chain reads it at every step.
	 */
	Toon skyToon;
	Button signUpBtn;
	boolean processingShareFile;
	boolean signInCalledFromPublishDialog;
	boolean shareGifBuilt;
	String sharingVideoPath;
	boolean publishSuccessfull;
	String idOfNewUploadingToon;
	View oldSelectedItem;
	ShimmerFrameLayout shimmerView;
	/**
	 * retryAction chooses what signUpBtn does in the publish dialog: RETRY_SIGN_IN reopens sign-in
	 * and RETRY_UPLOAD_ZIP restarts the upload chain.
	 */
	int retryAction;boolean cameraPermisionGranted;
	/**
	 * Ids marked for deletion. Displayed lists filter them out, and their files and ids are
	 * removed only by deleteTrashedToonsActual.
	 */
	ArrayList<String> trashList;
	boolean toonCoversLoaded;
	/**
	 * Clip length in seconds chosen in the trim dialog; it becomes the new toon's maxAnimTime.
	 */
	int selectedDuration;
	/**
	 * Duration in ms for the next progress bar animation; animate resets it to 700 when an
	 * animation ends, so a longer value applies to one animation only.
	 */
	int progressDuration  ;
	ImageButton fromFileBtn;
	boolean previewPlaying;
	int oldClickedCategory;
	boolean isNewUser;
	/**
	 * builderPbar shows build and zip progress, and uploadProBar shows the current file upload.
	 */
	HoloCircularProgressBar builderPbar; 
	HoloCircularProgressBar uploadProBar;
	int screenWidth;
	int screenHeight;
	/**
	 * The toon's published flag when the publish dialog opened; uploadAndGetModDescriptionInfo
	 * uses it to mark the mod record as the creator's own update and to pre-approve it.
	 */
	boolean uploadingToonWasPublished;
	CheckBox updateParentCheckBox;
	/**
	 * Callback for BaasBox signup and login. On success a new user gets default profile data and a
	 * background profile picture upload before sDialog is dismissed; on failure the only response
	 * is a connectivity toast when the network is down.
	 */
	private final BaasHandler<BaasUser> signInOnComplete = new BaasHandler<BaasUser>() {
		public void handle(BaasResult<BaasUser> res) {
			if (res.isSuccess()){
				if (isNewUser){
					BaasUser usRes = res.value()  ;
					addDefaultsToProfile(usRes);
					uploadProfilePicInBG();//create and upload in the background
					toast("Your account has been created and you're now signed in");}
				else {
					toast("You're now signed in!!!");
				}
				sDialog.dismiss(); 

			}else{if (!isInternetAvailable())toast("pls check your internet connection");

			}
		}
	};
	/**
	 * Path of the last project zip written by uploadToon; read by the upload steps, by retries and
	 * by the record's size field.
	 */
	String zipLocation;
	int uploadVidToDriveRetryCount;
	int uploadZipRetryCount;
	/**
	 * Public profile parsed by getUserPublicProfile.
	 */
	HiveUser userPublic;


	/**
	 * Clears the displayed name after a successful BaasBox logout.
	 */
	private final BaasHandler<Void> logoutHandler = new BaasHandler<Void>() {
		public void handle(BaasResult<Void> res) {
			if (res.isSuccess()) { 
				usernameDisplay.setText("");
				toast("You have been logged out.");
			} else {  
				toast("There was a problem logging you out"); 
			} 
		}
	}; 

	/**
	 * Region picked in showPickContinentDialog, or copied from the user record in
	 * createToonObjectInCloud while still null.
	 */
	String continent;
	Bitmap userPicBm;
	String uploadedPicID =null;
	boolean uploading;
	/**
	 * Request codes for startActivityForResult. RETRY_SIGN_IN and RETRY_UPLOAD_ZIP are only used
	 * as retryAction values.
	 */
	private static final int EDIT_TOON = 100 ;
	private static final int PUBLISH_TOOLS = 700 ;
	private static final int EDIT_USER_PICTURE = 200 ;
	private static final int SIGN_IN = 300 ;
	private static final int RETRY_SIGN_IN = 500 ;
	private static final int RETRY_UPLOAD_ZIP = 600 ;
	private static final int VIEW_TOON_PAGE =400;

	private static final int ONE = 1, TWO = 2, THREE = 3, FOUR = 4, FIVE = 5,SIX = 6;
	int videoDuration; boolean trimProcessed;
	/**
	 * Counters reset by processVideoThenOpenAudioEditor at the start of each video import.
	 */
	int currentOutputCount,maxOutPutCount = 50;

	/**
	 * Storage names of the three files of one publish. They are filled as each upload completes,
	 * in the order cover, zip, video, and then written into the cloud record.
	 */
	public class ProjectIds {
		String projectZipID;
		String vidID;
		String coverImageID;
	}

	/**
	 * Replaced with a fresh instance by uploadToon before each upload chain starts.
	 */
	ProjectIds uploadingProjectIDs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getApplicationContext();
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		// Becomes 1 when the activity was started by ACTION_SEND with a video MIME type.
		int receivingFile = 0;
		if (Intent.ACTION_SEND.equals(action)&& type != null) { 
			if (type.startsWith("video/")) {receivingFile = 1;}
		}
		 
		// a second instance is only allowed when a video is shared to the app
		if (receivingFile == 0) { 
			// Without a shared video, an instance that is not the root of its task closes itself
			// at once and skips the rest of setup.
			if (!isTaskRoot()) { 
				this.finish();  
				return;
			}} 

		basePaths = new BasePaths();  
		
		// Sets the upload service's static namespace before any upload can start.
		UploadService.NAMESPACE = "com.alroza.toonhive";
		setContentView(R.layout.toon_manager);

		tinydb = new TinyDB(context);
		activity = this;
		// Billing processor from the shared holder; onResume fetches it again and onDestroy
		// releases it.
		bp = BillingHolder.getInstance().getBp(this);

		addToonBtn = (ImageButton)findViewById(R.id.add_toon_button);
		toolBoxBtn = (ImageButton)findViewById(R.id.tool_box_btn);
		helpButton = (ImageButton)findViewById(R.id.help_button);
		fromFileBtn = (ImageButton)findViewById(R.id.from_file);
		fromCameraBtn = (ImageButton)findViewById(R.id.record_live);
		profilePic  = (ImageView)findViewById(R.id.profile_picImageView);
		usernameDisplay  = (TextView)findViewById(R.id.username_display);
		cheatOneTV = findViewById(R.id.cheat_1_tv);
		cheatTwoTV = findViewById(R.id.cheat_2_tv);
		toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
		// toonList receives the stored "allToons" list and allToonsList is a shallow clone of it,
		// so adding to or removing from one list does not change the other.
		allToonsList =  (ArrayList<String>) (toonList = tinydb.getListString("allToons")).clone() ;
		toonObjects = new ArrayList<Toon> ();
		toonCoversLoaded = false;
		toonCovers = new ArrayList<String>();
		trashList=new ArrayList<String>();  
		canceledUploads = new HashMap<String,String>();
		// Fills screenWidth and screenHeight, which every dialog below uses for its size.
		getScreenDimensions() ;
		// Initialize Firebase Auth object.
		mAuth = FirebaseAuth.getInstance();

		//check for previous signin.
		if(isUserLoggedIn()){
			myUserName = getCurrentUserName();
			usernameDisplay.setText(myUserName);		}
		else{
			usernameDisplay.setText("");
		}
		
		// The first canvas is unlocked on every launch, so it never needs a purchase.
		tinydb.putBoolean("canvas1unlocked",true);
		
		boolean tipsHasShownOnToonManager = tinydb.getBoolean("tipsHasShownOnToonManager");
		 
		
		// Tooltips for the gallery and camera buttons show only on the first launch; the flag is
		// stored at once so they do not show again.
		if (!(tipsHasShownOnToonManager)) { 
			toolTipRelativeLayout.setVisibility(View.VISIBLE);
			 
			showToolTip(fromFileBtn,"From gallery", Color.parseColor("#62b4f5") ); 
			showToolTip(fromCameraBtn,"Record with effects", Color.parseColor("#62b4f5") );
			
			tinydb.putBoolean("tipsHasShownOnToonManager",true);}
		
		
		// Grid items 0 to maxNum-1 are created next by getItems, one for each id in toonList.
		maxNum = toonList.size(); 
		categoryList=  tinydb.getListString("categoryList") ; 
		// Makes sure the two fixed drawer entries exist before the drawer adapter reads
		// categoryList.
		add2ItemIfEmppty();

		maxNumDrawer = categoryList.size() ;
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout) ;
		drawerListview = (ListView) findViewById(R.id.left_drawer);   
		gridView = (GridView) findViewById(R.id.toons_grid) ;
		// Tablets get a two-column grid.
		if (Tools.isTablet(context))gridView.setNumColumns(2);  
		

		// Drawer items are category positions 0 to size-1, and the adapter reads their labels from
		// categoryList.
		mGoogleCardsAdapter2 = new GoogleCardsAdapterdrawer(this);
		drawerListview.setAdapter(mGoogleCardsAdapter2);
		mGoogleCardsAdapter2.addAll(getItemsdrawer());



		mGoogleCardsAdapter = new GoogleCardsAdapter();
		mGoogleCardsAdapter.addAll(getItems());
		// The grid adapter is wrapped in a swing-in animation adapter, which needs its list view
		// set before it becomes the grid's adapter.
		SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(mGoogleCardsAdapter);
		animationAdapter.setAbsListView(gridView);
		gridView.setAdapter(animationAdapter);

		tinydb.putBoolean("ToonManagerNeedsRefreshForAfterImport", false);
		mtitle = "SoundWand";
		purchasedItem = ""; idOfNewUploadingToon = "";
		titleEntered  = false; drawerActionAddToon = false;  
		toonEverDeleted = false;
		pBar1isAnimating = false; authenticating = false;
		isNewUser = true;previewPlaying  = false;
		isAllToons = true; instructedToPlay  = false;processingShareFile = false;
		signInCalledFromPublishDialog = false;
		publishSuccessfull = false; readyToUplaoadZip = false;
		aToonUploading = false; uploading = false;  
		purchasedRemoveLogo =false;
		wentToPublishTools = false;
		// clickedCategory starts at -1 so that the first drawer click always highlights its row.
		processingVideo = false; clickedCategory = -1;
		// clickedCategory2 starts at 1, the all-videos entry, matching the full toonList loaded
		// above.
		clickedCategory2 = 1; oldClickedCategory = 1;
		alphaOutToken  = 0;
		progressDuration  = 700;
		uploadZipRetryCount = 0;
		uploadVidToDriveRetryCount = 0;
		selectedDuration = 7; 
		uploadingToonWasPublished = false;
		readWritePermisionGranted=false;
		cameraPermisionGranted = false;recordAudioPermisionGranted = false;
		counter = new ClickCounter();
		// Listeners are set only after every view and adapter above exists, because the handlers
		// use them.
		setListners();
		// For a shared video, asks for storage permission first and processes the video only after
		// it is granted; a denial leaves the video unprocessed.
		if (receivingFile!= 0) {
			Permissions.check(this
					,new String[]{READ_EXTERNAL_STORAGE
							,WRITE_EXTERNAL_STORAGE}
			,"Please provide File permission so this app can save your edited videos ..."
			, new Permissions.Options()
			.setRationaleDialogTitle("Info")
			.setSettingsDialogTitle("Warning")   
			, new PermissionHandler() {
				@Override
				public void onGranted() {
					readWritePermisionGranted = true;
					processAnyVideoIntent();
				}

				@Override
				public void onDenied(Context context,
						ArrayList<String> deniedPermissions) {  
					readWritePermisionGranted = false;
				}            

			});
		}  

		// Launch counter kept in TinyDB and incremented once per created instance.
		int launchCount = tinydb.getInt("launchCount");
		// Loads the Toon objects and covers in the background; until that job sets
		// toonCoversLoaded, the grid adapter reads each toon straight from TinyDB.
		loadToonObJAndCovers();
		tinydb.putInt("launchCount",++launchCount);

		// On the first launch only, FFmpeg is probed in the background by listing its codecs. The
		// flag is stored before the probe runs, so a failing probe is not repeated on later
		// launches.
		if (!tinydb.getBoolean("trimmedVideoBefore")) { 
			AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() { 
				public void doOnBackground() { 
					tinydb.putBoolean("trimmedVideoBefore", true);
					probeFFmpeg();
				}});
		}
	}



	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// After creation, asks for storage permission; only on grant does it load the signed-in
		// name and build the ToolBox.
		Permissions.check(this,
				new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
				"Please provide File permission so this app can save your edited videos ...", 
				new Permissions.Options()    
				.setRationaleDialogTitle("Info")
				.setSettingsDialogTitle("Warning"), 
				new PermissionHandler() {
					@Override
					public void onGranted() {
						readWritePermisionGranted = true;
						loadUserAndDownloadObjects();
					}

					@Override
					public void onDenied(Context context, ArrayList<String> deniedPermissions) {
						readWritePermisionGranted = false; 
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Fetched again because the holder's processor is tied to the activity passed in.
		bp = BillingHolder.getInstance().getBp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops any YouTube tutorial playback when the screen leaves the foreground.
		pauseYoutubePlayerIfPlaying();
	}


	@Override
	public void onBackPressed() {

		// Trashed toons are deleted only when leaving the screen and only while no publish is
		// running. Both adapters are cleared first so they stop reading the lists that are about
		// to change.
		if (! (trashList.isEmpty() ) && !aToonUploading) {
			mGoogleCardsAdapter2.clear();
			mGoogleCardsAdapter.clear();
			// Temp folders are deleted in the background: the FFmpeg temp path that
			// getTempDirectory saved, plus the two temp folders.
			AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() { 
				public void doOnBackground() {    
					DeleteRecursive(new File(tinydb.getString("previewVidFFmpegTempFolder"))); 
					DeleteRecursive(setupCustomFile(".ToonHive/Temp"));
					DeleteRecursive(setupCustomFile(".SoundWand/Temp"));
				}});

			// Removes trashed ids from allToonsList and the categories and deletes their project
			// folders on the UI thread, before the activity finishes.
			deleteTrashedToonsActual();
		}//end if a toon is trashed
		super.onBackPressed();


	}

	


	/**
	 * Toon objects in allToonsList order; look them up with allToonsList.indexOf(id), not with a
	 * grid position.
	 */
	ArrayList<Toon> toonObjects ;

	/**
	 * Cover paths in the same order as toonObjects and allToonsList.
	 */
	ArrayList<String>	toonCovers ;  

	@Override
	protected void onDestroy() {
		// Releases the billing service connection.
		if (bp != null) {
			bp.release();
		}

		super.onDestroy();


	}




    /**
     * Wires the hidden tap shortcuts, the toolbar buttons, and the grid and drawer click handlers;
     * called once from onCreate after all views exist.
     */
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
                // count is the number of quick taps ClickCounter reports: 4 shows the stored user
                // name, 5 opens this package's sign-in screen, and 6 clears the stored user and
                // opens the other sign-in screen, but only with a Firebase-authenticated user.
                if(count== 4){
                    toast(""+getCurrentUserName());
                }
                if(count==5){
                    Intent intent = new Intent(ToonManager.this, com.alroza.soundwand.SignInActivity.class);
                    startActivity(intent);
                }
                if(count==6){
                    if(mAuth.getCurrentUser()==null){
                        toast("authenticated account is needed to perform this action");
                        return;
                    }
                    // Clearing "SignedInUser" signs the app out locally, because
                    // getCurrentUserName treats an empty string as no user.
                    tinydb.putString("SignedInUser", "");
                    Intent intent = new Intent(ToonManager.this, com.alroza.learnstation.SignInActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Long press shows the stored user name, or "null" when nobody is signed in.
        cheatOneTV.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                toast(""+getCurrentUserName());
                return true;
            }
        });

        // Long press clears the stored user and opens the sign-in screen with no tap count or
        // Firebase check.
        cheatTwoTV.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                tinydb.putString("SignedInUser", "");
                Intent intent = new Intent(ToonManager.this, com.alroza.learnstation.SignInActivity.class);
                startActivity(intent);
                return true;
            }
        });

        // Without storage permission this asks for it; requestReadWritePermision clicks this
        // button again on grant, so the gallery picker opens in the same flow. The picked path
        // comes back in onActivityResult.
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

        // Needs camera, audio and storage permission; once granted the recorder opens for widget
        // index 0, and its result recreates this activity.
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

        // mtitle is reset before a new project. The very first project goes straight to the first
        // canvas, and later ones pick a canvas first.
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

        // Signed-in users open their profile; otherwise sign-in opens with the flag saying it was
        // not called from the publish dialog.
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

                // Saved so the popup's Delete and "Add to.." handlers know which toon was pressed.
                longClickedGridposition = position;
                showPopupMenuGrid(view, position);
                return true;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {

                // default falls through to case 0 and resets the mode; case 1 does nothing; case 2
                // is armed by the drawer popup's "Add Toon" and adds the clicked toon to the
                // long-pressed category.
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

                        // With a user category on screen (clickedCategory2 above 1), grid index i
                        // refers to that category's stored list; otherwise it refers to toonList.
                        // Example: clickedCategory2 = 3 and i = 0 picks the first id stored under
                        // categoryList[3] + "folderToons".
                        if (clickedCategory2 > 1) {

                            String clickedToon = currentCatToons.get(i);
                            if (!categoryToons.contains(clickedToon)) {
                                // New ids go to the front of a category, so the latest additions
                                // are listed first.
                                categoryToons.add(0, clickedToon);
                                tinydb.putListString(categoryName, categoryToons);
                                toast(getTitle2(clickedToon) + " has been added to " + categoryList.get(longClickedDrawerposition) + " collection.");
                            } else {
                                toast(getTitle2(clickedToon) + " is already in your " + categoryList.get(longClickedDrawerposition) + " collection.");
                            }
                        } else {

                            if (!categoryToons.contains(toonList.get(i))) {
                                categoryToons.add(0, toonList.get(i));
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

                // Recorded before the highlight check so the add-to-category code below sees this
                // click.
                clickedCategory2 = position;

                // Only a click on a different row moves the highlight: the new row gets the
                // clicked background and the previous row gets the default one.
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

                // drawerActionAddToon is armed by the grid popup's "Add to..", so this click picks
                // the target category for the toon at longClickedGridposition. Position 0 creates
                // a category and then reopens the drawer, and position 1 only reports that the
                // toon is already listed there.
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
                    // Without a pending add, position 0 creates a category, position 1 shows all
                    // stored ids minus trashed ones, and any higher position shows that category's
                    // ids minus trashed ones.
                    if (position < 2) {
                        if(position==0){
                            getTitleForNewClassDialog(false);
                        }

                       else{
                            ArrayList<String> allToons = tinydb.getListString("allToons");
                            if (!allToons.isEmpty()) {
                                mGoogleCardsAdapter.clear();
                                mGoogleCardsAdapter.notifyDataSetChanged();
                                // removeTrashedToons edits the list it is given and returns that
                                // same list.
                                toonList = removeTrashedToons(allToons);

                                // Once a toon has been trashed, getCoverPath computes covers from
                                // each Toon instead of reading toonCovers.
                                if (!trashList.isEmpty()) {
                                    toonEverDeleted = true;
                                }

                                int numofToons = toonList.size();

                                // Grid items are positions 0 to n-1 into the new toonList.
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
                            // An empty category clears the grid and leaves toonList unchanged.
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

                 // Only user categories (position 2 and above) get the popup; long presses on the
                 // two fixed entries are consumed and do nothing.
                 if(position>1){

                     longClickedDrawerposition = position;

                     showPopupMenuDrawer(v, position);
                 }

                return true;
            }
        });

    }

    /**
     * Opens the canvas picker, which CanvasesLoader fills. Width is the screen minus one 9.4th and
     * height is four fifths of the screen: on a 1080 x 1920 screen that is 1080 - 114.9 = 965 by
     * 1920 - 384 = 1536.
     */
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

        // The size is applied after show() so the shown window uses the attributes set here.
        canvasesDialog.show();
        canvasesDialog.getWindow().setAttributes(layoutParams);

    }

    /**
     * Tutorial list dialog, filled by TutorialLoader, sized the same way as the canvas picker.
     */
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

        // Signed-in users open the messaging view of the "creator" profile; others are sent to
        // sign-in.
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

    /**
     * Pauses the tutorial player when one has been set.
     */
    public void pauseYoutubePlayerIfPlaying(){
        if(activeYoutubePlayer != null){
            activeYoutubePlayer.pause();
        }
    }

    /**
     * Shows a tooltip anchored on v, sliding in from the top, and removes it after 20 seconds.
     */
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

    /**
     * time is in ms. The Handler is bound to the calling thread's looper, so this must be called
     * from a thread that has one, such as the UI thread.
     */
    public void waitAndRemoveToolTip(final ToolTipView ttv, final int time){
        final Runnable runnable = new Runnable() {
            public void run() {
                ttv.remove();
            }
        };

        Handler handler = new Handler();
        handler.postDelayed(runnable, time);
    }

    /**
     * Grid popup with item 5, "Add to..", and item 6, "Delete".
     */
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

                                // Arms the drawer so its next click picks the category; the choice
                                // is handled in the drawer click listener.
                                drawerActionAddToon = true;
                                oldClickedCategory = clickedCategory2;
                                mDrawerLayout.openDrawer(drawerListview);
                                toast("Choose the category you would like to add it to..");

                                break;
                            case 6:
                                // The toon id comes from the saved long-click position, and the
                                // grid position of the pressed view is passed along for the
                                // confirmation step.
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

    /**
     * Popup for a user category with item 1, "Add Toon", and item 2, "Delete Category".
     */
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
                        // toonAction is now 2, so the next grid click is handled as an add to this
                        // category.
                        String currentCategToAddTo =  categoryList.get(longClickedDrawerposition);
                        toast("select a video to add to " + currentCategToAddTo);

                        mDrawerLayout.closeDrawer(drawerListview);
                    } else {
                        toast("There are no video to add yet, try creating a video  first");
                        mDrawerLayout.closeDrawer(drawerListview);
                    }


                        break;
                    // Deleting a category empties its stored id list, removes its name from the
                    // stored category list and rebuilds the drawer from that list.
                    case 2:
                        String categoryName = categoryList.get(longClickedDrawerposition) + "folderToons";
                        ArrayList<Integer> categorysImages = tinydb.getListInt(categoryName);
                        categorysImages.clear();
                        tinydb.putListInt(categoryName, categorysImages);


                        // This local list hides the field; resetDrawerList then assigns it to the
                        // field.
                        ArrayList<String> categoryList = tinydb.getListString("categoryList");
                        categoryList.remove(longClickedDrawerposition);
                        tinydb.putListString("categoryList", categoryList);

                        resetDrawerList(categoryList);

                        // When the deleted category was the highlighted one, the grid is emptied
                        // too.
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

    /**
     * Items are positions 0 to maxNum-1 into toonList, not ids.
     */
    private ArrayList<Integer> getItems() {
        ArrayList<Integer> items = new ArrayList<Integer>();
        for (int i = 0; i < maxNum; i++) {
            items.add(i);
        }
        return items;
    }

    /**
     * Items are positions into categoryList, one per entry.
     */
    private ArrayList<Integer> getItemsdrawer() {
        ArrayList<Integer> items = new ArrayList<Integer>();
        for (int i = 0; i < categoryList.size(); i++) {
            items.add(i);
        }
        return items;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the gallery picker: the first path in the list under "EXTRA_VIDEO_PATH" goes
        // to the trim dialog.
        if (requestCode == 53213 && resultCode == Activity.RESULT_OK) {
            List<?> viduri = (List<?>) data.getSerializableExtra("EXTRA_VIDEO_PATH");

            toast("loading...");
            showTrimVidDialog((String) viduri.get(0));
        }


        // The displayed name is refreshed after any result, because the finished screen may have
        // signed the user in or out.
        if(isUserLoggedIn()) {
            String mUserName = getCurrentUserName();
            usernameDisplay.setText(mUserName);
        }else{usernameDisplay.setText("");}

        // After recording, the activity is recreated to reload the lists. If reading the result
        // throws, for example with null data, a device-support toast is shown and nothing is
        // reloaded.
        if (requestCode == REQUEST_CODE_RECORD_VIDEO) {
            try {
                String jsonMyObject = data.getStringExtra("EditedObject");
            } catch (Exception e) {
                toast("Error occured\n Your device may not support voice changing. \n Try using only sound effects");
                return;
            }

            recreate();
        }


        // Handles both the toon viewer and the audio editor, which share code 400. Returned JSON
        // replaces the toon's entry; without data, the id stored under "toonid" is reloaded from
        // TinyDB. An id missing from allToonsList gives index -1, and the resulting
        // IndexOutOfBoundsException is caught.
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

        // Clears the flag so that finishing a publish opens the viewer again.
        if (requestCode == PUBLISH_TOOLS) {
            wentToPublishTools = false;
        }

        // Same reload as the 400 branch, for toons opened with openEditor.
        if (requestCode == EDIT_TOON) {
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
        else if (requestCode == EDIT_USER_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                //if a profile pic was drawn, upload it in the background
                String picPath = tinydb.getString("userPicPath");
                    if (isUserLoggedIn()) {
                        uploadProfilePicInBG();
                    }

            }
                waitAndShowSignUpDialog();
        }
        else if(requestCode == SIGN_IN) {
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
                            retryAction = RETRY_SIGN_IN;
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

        // Stores the chosen Google account name, which uploadVideoToDrive reads, and restarts the
        // upload chain.
        if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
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
        }else if(requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR  && resultCode == RESULT_OK){

            // Retry the upload
            uploadToonZip(zipLocation);

        }




    }


    /**
     * Account picker limited to Google accounts; its result arrives under
     * REQUEST_CODE_PICK_ACCOUNT.
     */
    final void pickUserAccount() {

        startActivityForResult(
                AccountPicker.newChooseAccountIntent(null, null,
                        new String[]{"com.google"}, false, null, null, null,
                        null),
                REQUEST_CODE_PICK_ACCOUNT);

    }




/**
 * Runs in the background. remove(Object) removes the first equal id, and an id that was absent is
 * just inserted at the front.
 */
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


/**
 * Loads the signed-in user's profile picture into the header image.
 */
public void loadUserPic(){

    Dicasso.getInstance(new com.alroza.flipplanet.util.TinyDB(context),context).setProfilePicOnto(myUserName, profilePic);
}

/**
 * Runs in the background. With a connection it uploads the full picture and then the one-third
 * picture; an exception stops at that point and leaves the later id null. Offline,
 * "profilePicUploaded" is stored as false.
 */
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


    /**
     * Opens the viewer for the toon's cloud record; the result comes back under 400.
     */
    public void launchToonViewerPage(Toon toon) {


        Intent openLesson = new Intent(activity,ToonViewer.class);
        openLesson.putExtra("questionID",toon.toonDocID);
        activity.startActivityForResult(openLesson,VIEW_TOON_PAGE);
    }


    /**
     * makeNew creates a fresh picture path under the user folder and marks a new drawing;
     * otherwise the saved path is edited. Launch code 5 is stored for the canvas, and the result
     * comes back as EDIT_USER_PICTURE.
     */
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


        startActivityForResult(i, EDIT_USER_PICTURE);
    }


    /**
     * Edits and returns the same list it was given; callers pass a fresh list read from TinyDB.
     */
    public ArrayList<String> removeTrashedToons(ArrayList<String> anyLst){

        for (String trashDocId : trashList) {

            anyLst.remove(trashDocId);

        }

        return anyLst;
    }





    /**
     * Returns the folder under the external folder, creating it when missing; if creation fails it
     * logs and still returns the File.
     */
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

    /**
     * Same as setupCustomFile: the path is created as a directory.
     */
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

    /**
     * Builds the absolute path without creating anything.
     */
    public String getFullPath(String name){
        File dir = Tools.getExternalFolder(context);
        File f = new File(dir, name);
        return f.getPath();
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that still has children.
     */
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
        // Puts the two fixed entries back if the new list is empty, so positions 0 and 1 stay
        // reserved.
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
        // toonCovers follows allToonsList order, so the grid position is mapped through the toon
        // id first.
        int posInAllToonList = allToonsList.indexOf(docId);

        toonCovers.set(posInAllToonList, valueToUpDateWith);
    }

    /**
     * Only visible cells have child views. Example: with first visible 6 and last 11, position 8
     * is child 2, and position 14 returns null.
     */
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

    /**
     * Sets one progress color once toonReachedSixPointFiveSec is set and another before, then sets
     * the fraction stored in frames.progress.
     */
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

    /**
     * Evicts in the background; any exception from the cache is ignored.
     */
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


    /**
     * Each card's index text view holds its grid position, written in getView, so click handlers
     * recover the position from the card view.
     */
    public static int getWidgetIndex(View widget){
        TextView widgetIndexTV = (TextView) widget.findViewById(R.id.widget_index_textview);
        Integer widgetIndex = Integer.valueOf(widgetIndexTV.getText().toString());

        return widgetIndex;
    }



    /**
     * Takes height before width, unlike createScaledBitmap, and scales without filtering.
     */
    public static Bitmap resizeBitmap(Bitmap source, int height, int width) {
        return Bitmap.createScaledBitmap(source, width, height, false);
    }


    /**
     * Ignored while a preview is already playing. instructedToPlay lets onPrepared start only if
     * playback is still wanted, and completion shows the curtain and play button again.
     */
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

    /**
     * Shares the file through the FileProvider authority package name + ".provider", with a read
     * grant so the receiving app can open it.
     */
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

    /**
     * Same as shareVideo, for the GIF file.
     */
    public void shareGif(String gifURI,Toon toon) {

        Intent Share = new Intent(android.content.Intent.ACTION_SEND);
        Share.setType("image/gif");
        Share.putExtra(Intent.EXTRA_SUBJECT, toon.title);

        Share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(gifURI)));
        Share.putExtra(Intent.EXTRA_TEXT, "Create yours in the ToonHive app: play.google.com/store/apps/details?id=com.alroza.toonhive");
        startActivity(Intent.createChooser(Share, "Share via.."));
    }



    // -------------- Dialog to share the builded Toon/video --------------------\\
    public void showShareToonDialog(final Toon toon,boolean downledImages) {//maybe check (video...) before dialog shows

        // Builds the share dialog and starts two builds: ToonBuilder first renders the video
        // without a logo and then adds the logo, and GifBuilder renders a GIF when the GIF option
        // needs it. processingShareFile blocks the toggles and the share button until the active
        // build reports 100.
        final Dialog share_toon_dialog = new Dialog(this);
        share_toon_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        share_toon_dialog.setContentView(R.layout.share_toon_dialog);
        final VideoView videoView = (VideoView) share_toon_dialog.findViewById(R.id.previewVideo);
        final ImageView curtain = (ImageView) share_toon_dialog.findViewById(R.id.video_curtain);
        final FrameLayout play_Btn_holder = (FrameLayout) share_toon_dialog.findViewById(R.id.play_Btn_holder);
        final HoloCircularProgressBar progressBar = (HoloCircularProgressBar) share_toon_dialog.findViewById(R.id.build_Progress);
        final ImageView playBtn = (ImageView) share_toon_dialog.findViewById(R.id.playBtn);
        final RadioButton shareAsVideoToggle = (RadioButton) share_toon_dialog.findViewById(R.id.share_as_video_toggle);
        final RadioButton shareAsGifToggle = (RadioButton) share_toon_dialog.findViewById(R.id.share_as_gif_toggle);
        final TextView vidOptionTv = (TextView) share_toon_dialog.findViewById(R.id.video_option_tv);
        removeLogoView = (LinearLayout) share_toon_dialog.findViewById(R.id.removeLogoBtn);
        final GifImageView gifImageView = (GifImageView) share_toon_dialog.findViewById(R.id.gif_image_view);
        final ImageButton shareNowBtn = (ImageButton) share_toon_dialog.findViewById(R.id.share_nowBtn);
        ImageButton retakeBtn = (ImageButton) share_toon_dialog.findViewById(R.id.retakeBtn);
        ((View) retakeBtn.getParent()).setVisibility(View.INVISIBLE);
        // The cover is looked up through the toon's position in allToonsList.
        final String toonCoverImage = toonCovers.get(allToonsList.indexOf(toon.id));

        //set curtain image (toon cover)
        curtain.setImageBitmap(tinydb.getImage(toonCoverImage));
        //disable play button (until video is created)
        playBtn.setEnabled(false);
        //shareGif built (will change while toggeling)
        shareGifBuilt = false;//re-initialize
        // Reset for each dialog; set when remove-logo is pressed during a build and replayed when
        // the build reports.
        removeLogoClickedWhileBuilding = false;


        /*------------------ TOGGLING ------------------------------*/
        final String toonGifSavePath = getFullPath(".SoundWand/ExportMedia/ToonGif.gif");

        //create GifBuilder with current toon, and disable shareButton (later set listener after builder is instantiated )
        final GifBuilder gifBuilder = new GifBuilder(context, toon.frames.framePathList, toon.fps, toonGifSavePath);
        // Stays disabled until a build finishes.
        shareNowBtn.setEnabled(false);

        //create toonBuilder to build the first video
        final ToonBuilder toonBuilder = new ToonBuilder(context, toon);
        // downledImages false tells the builder not to downsize frame images.
        if(!downledImages) {
            toonBuilder.downsizeImages = false;
        }


        //play button listener (when enabled)
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo(videoView, sharingVideoPath, curtain, play_Btn_holder);
            }
        });


        //remove logo button listener
        removeLogoView.setOnClickListener(new View.OnClickListener() {
            // While a build runs, the click is remembered and replayed later. Without the purchase
            // it starts the "remove_logo" purchase, and onProductPurchased clicks this view again.
            // With the purchase, it rebuilds the GIF without a logo or plays the logo-free video.
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onClick(View v) {

                if (processingShareFile) {
                    //sharing file being processed

                    removeLogoClickedWhileBuilding = true;
                    toast("please wait..");

                } else {//so sharing file is ready....

                    if (!purchasedRemoveLogo) {//prompt user for in-app purchase

                        purchasedItem = "remove_logo";
                        bp.purchase(activity, "remove_logo");

                    } else {//the code when purchased "Remove logo" is successful..:

                        //set vidBuilder to create with no logo
                        gifBuilder.buildWithLogo = false;

                        //now the sharing video will be without logo -and must be updated too-
                        sharingVideoPath = toonBuilder.toonO.readyToonPath;


                        // The logo-free video is the first build's output, so only the GIF needs
                        // building again.
                        if (shareAsGifToggle.isChecked()) {

                            if (gifDrawable != null) {
                                gifDrawable.stop();
                            }
                            //remove the button
                            YoYo.with(Techniques.SlideOutRight).duration(350).playOn(removeLogoView);
                            //show the progress bar
                            play_Btn_holder.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            playBtn.setEnabled(false);
                            shareNowBtn.setEnabled(false);
                            processingShareFile = true;
                            // Sizes the GIF from the logo-free video before starting the build at
                            // zero progress.
                            setOutPutGifDimensions(gifBuilder, sharingVideoPath);
                            progressBar.setProgress(0);

                            gifBuilder.buildGifFromFrames();

                        } else {//play video.. and when it's done (and nothing change while the vid is being played) set $gifBuildWithLogo new value


                            //remove the button
                            YoYo.with(Techniques.SlideOutRight).duration(350).playOn(removeLogoView);
                            //now play the video without uploading it
                            playVideo(videoView, sharingVideoPath, curtain, play_Btn_holder);
                            //now this value will change because shared media(gif in this case) will be without logo, and need to be processed again
                            shareGifBuilt = false;//used when toonToggled.. to true

                        }


                    }

                }

            }
        });

        //--------toonToggle listeners
        shareAsVideoToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // During a build the toggle reverts the user's change. Otherwise checking video hides
            // the GIF and stops it, and unchecking video checks GIF, so one option stays selected.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (processingShareFile) {
                    buttonView.setChecked(!isChecked);
                    toast("please wait..");
                } else {
                    if (isChecked) {
                        shareAsGifToggle.setChecked(false);
                        play_Btn_holder.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.VISIBLE);
                        curtain.setVisibility(View.VISIBLE);
                        gifImageView.setVisibility(View.GONE);
                        if (gifDrawable != null) {
                            gifDrawable.stop();
                        }
                    } else {
                        shareAsGifToggle.setChecked(true);
                    }
                }
            }
        });

        // GIF toggle, mirroring the video toggle. A GIF is built only when none exists yet or the
        // built one should now be logo-free.
        shareAsGifToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (processingShareFile) {//the user wants to toggle but now is processing the file
                    buttonView.setChecked(!isChecked);
                    toast("please wait..");
                } else {


                    if (isChecked) {
                        shareAsVideoToggle.setChecked(false);

                        /*
                        *thw way this machine works is, if gif is opened, it search for these variables:
                        * 1- share gifBuilt is true
                        * 2- if removeLogo clicked, and if it's clicked would the built gif have logo
                        */
                        boolean removeLogoClicked = (gifBuilder.buildWithLogo && !gifBuilder.gifWitoutLogoBuilt);
                        // Reuses the built GIF when it is current; otherwise shows progress and
                        // builds it, locking the controls until progress 100.
                        if (shareGifBuilt && !removeLogoClicked) {
                            play_Btn_holder.setVisibility(View.GONE);
                            videoView.setVisibility(View.GONE);
                            curtain.setVisibility(View.GONE);
                            gifImageView.setVisibility(View.VISIBLE);
                            gifDrawable.start();
                        } else {//gif still being processed or should be processed again (because logo removed)

                            //show the thing for the process
                            play_Btn_holder.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            playBtn.setEnabled(false);
                            shareNowBtn.setEnabled(false);
                            processingShareFile = true;
                            setOutPutGifDimensions(gifBuilder, sharingVideoPath);
                            progressBar.setProgress(0);
                            gifBuilder.buildGifFromFrames();//built with logo
                        }

                    } else {
                        shareAsVideoToggle.setChecked(true);
                    }
                }
            }
        });


        //----share now listener
        View.OnClickListener shareBtnListener = new View.OnClickListener() {
            // Shares the selected format, or asks the user to wait while a file is processing.
            @Override
            public void onClick(View v) {

                if (processingShareFile) {
                    toast("please wait..");
                } else {

                    if (shareAsVideoToggle.isChecked()) {

                        shareVideo(sharingVideoPath,toon);

                    } else {
                        shareGif(toonGifSavePath,toon);
                    }
                }
            }
        };
        shareNowBtn.setOnClickListener(shareBtnListener);

        // Frees the GIF and resets the preview state and the remove-logo purchase; the purchase is
        // consumed in onProductPurchased, so each dialog asks for it again.
        share_toon_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (gifDrawable != null) {
                    gifDrawable.recycle();
                }
                previewPlaying = false;
                purchasedRemoveLogo = false;

            }
        });


        //------show dialog
        share_toon_dialog.setCanceledOnTouchOutside(false);
        // Full width and four ninths of the screen height: on a 1920 px screen that is 640 + 213 =
        // 853.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(share_toon_dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        int thirdOfScreenHeight = (int) (screenHeight / 3f);
        lp.height = thirdOfScreenHeight + (int) (thirdOfScreenHeight / 3f);
        share_toon_dialog.show();
        share_toon_dialog.getWindow().setAttributes(lp);


        //----- build first video (without logo) code goes below...
        processingShareFile = true;
        // Starts the logo-free video build; the listener registered below drives the rest.
        toonBuilder.buildToonVideo();
        // The spinning play button marks a build in progress.
        rotateView(playBtn, true);//rotate works as (processing video build) sign
        playBtn.setEnabled(false);
        shareNowBtn.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // GIF progress arrives on a builder thread and is applied on the UI thread. At 100 the
        // flags clear, the GIF replaces the video views and plays, and any remove-logo click made
        // during the build is replayed.
        GifBuilder.GifBuildListener gifBuildListener = new GifBuilder.GifBuildListener() {
            @Override
            public void onProgressUpdated(final float progress) {
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {

                        // Progress arrives as 0 to 100, while the bar takes 0 to 1.
                        updateProgressBar(progressBar, progress / 100f);

                        if (progress == 100) {
                            if (processingShareFile) {
                                processingShareFile = false;
                            }
                            //gif built
                            shareGifBuilt = true;

                            //now hide the progress views
                            play_Btn_holder.setVisibility(View.GONE);
                            videoView.setVisibility(View.GONE);
                            curtain.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            playBtn.setEnabled(true);
                            shareNowBtn.setEnabled(true);
                            //and show gif view
                            gifImageView.setVisibility(View.VISIBLE);
                            //set gif to gifImageView
                            try {
                                gifDrawable = new GifDrawable(toonGifSavePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            gifImageView.setImageDrawable(gifDrawable);
                            gifDrawable.start();

                            if (removeLogoClickedWhileBuilding) {
                                removeLogoClickedWhileBuilding = false;
                                removeLogoView.callOnClick();
                            }
                        }
                    }
                });
            }
        };
        gifBuilder.setOnGIFBuildListener(gifBuildListener);

        //--------toon video builder listener (1st built video should be without logo.. then added logo)
        // toonBuilder listner sets logo png etc (sequential build video 1, add logo...)
        toonBuilder.setToonVideoBuildListener(new ToonBuilder.ToonVideoBuildListener() {
            // Reports from the video builder are handled on the UI thread.
            @Override
            public void onProgressUpdated(final float progress, final Toon builtToon) {
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        // The first, logo-free pass fills the bar to half at most: progress 60
                        // maps to 0.3.
                        if (!toonBuilder.addingLogo) {//building video without logo...

                            updateProgressBar(progressBar, progress / 100f / 2f);

                            // At 100 the built toon is saved, the GIF builder is pointed at the
                            // logo-free video, and the logo pass starts.
                            if (progress == 100) { //video 1 is built but he hasn't set logo etc..


                                //make toon have video1 path
                                updateAndSaveToon(builtToon);


                                //set videoPath1 readyToon1Path checker to gifBuildLogic
                                gifBuilder.videoPath = toonBuilder.toonO.readyToonPath;

                                //create toon video with logo
                                toonBuilder.addLogoToVideo(toonBuilder.toonO.readyToonPath);



                                // The logo pass gets a slow animation to full: maxAnimTime 7 gives
                                // 7 x 2 x 1000 + 3000 = 17000 ms.
                                progressDuration = (toon.maxAnimTime * 2) * 1000;
                                progressDuration = progressDuration + 3000;//duration for the 2nd progress (logo builder)
                                progressBar.setDefaultAnimationTime(progressDuration);
                                progressBar.updateProgressBarAnimate(progressBar, 1f);

                            }

                        } else {//video logo built.. remove processing sign and remove rotating sign
                            // During the logo pass a callback ends the flow: progress is reset,
                            // controls are enabled, the shared path switches to the logo version,
                            // and the video plays.
                            progressDuration = 700;
                            processingShareFile = false;
                            updateProgressBar(progressBar, 1f);
                            playBtn.setEnabled(true);
                            shareNowBtn.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            playBtn.setEnabled(true);
                            //set sharing path to readyWithLogo path
                            sharingVideoPath = toonBuilder.readyToonWithLogoPath;
                            shareNowBtn.setEnabled(true);
                            rotateView(playBtn, false);
                            //rotate playBtn to normal position.... and playVideo
                            playBtn.callOnClick();
                        }

                        // Replays a remove-logo click that came in while this pass was running.
                        if (removeLogoClickedWhileBuilding) {
                            removeLogoClickedWhileBuilding = false;
                            removeLogoView.callOnClick();//handle the remove logo click that came in while building
                        }
                    }
                });
            }
        });

    }


    /**
     * Scales the GIF so its height lands in (130, 140] by stepping down 10 at a time, keeping the
     * aspect ratio. Example: 720 x 1280 gives height 140 and width 140 x 720 / 1280 = 78. The logo
     * is scaled by the same factors, 78/720 across and 140/1280 down.
     */
    public void setOutPutGifDimensions(GifBuilder builder, String videoPath) {

        MediaMetadataRetriever metaRetriver;
            metaRetriver = new MediaMetadataRetriever();
            metaRetriver.setDataSource(videoPath);
            int vidW = Integer.valueOf(metaRetriver.extractMetadata(metaRetriver.METADATA_KEY_VIDEO_WIDTH));
            int vidH = Integer.valueOf(metaRetriver.extractMetadata(metaRetriver.METADATA_KEY_VIDEO_HEIGHT));
            // release() is wrapped because newer platform versions declare IOException on it.
            try { metaRetriver.release(); } catch (IOException e) { }

            int n = vidH;
            // Heights of 140 or less are left unchanged.
            while (n > 140) {
                n -= 10;
            }
            int newVidW = (int) (n * vidW / (float) vidH);
            int newVidH = n;

            builder.preferedVidW = newVidW;
            builder.preferedVidH = newVidH;

            Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.toon_hive_logo);
            float curW = b.getWidth();
            float curH = b.getHeight();

            float preferedLogoWidth = (curW * newVidW) / vidW;
            float preferedLogoHeight = (curH * newVidH) / vidH;

            builder.preferedLogoWidth = (int) preferedLogoWidth;
            builder.preferedLogoHeight = (int) preferedLogoHeight;

            recycleBitmap(b);


    }

    /**
     * Uses blocking BaasBox calls, so it must run off the UI thread. It looks up the parent toon's
     * activity document and appends the mod entry to its "ModMemoryLaneArray"; a failed lookup
     * skips the update.
     */
    public void uploadModInfoToParent(String parentId,JsonObject modInfoObject){
        //add modder to toonDoc data (modified toons array contains modified toonDocId, and modInfo including modder etc)
        BaasDocument parentToonDoc = BaasDocument.fetchSync("ToonDocs", parentId).value();
        String webActivityId = parentToonDoc.getString("webActivityDataId");
        BaasResult<BaasDocument> webActivityQueryResult = BaasDocument.fetchSync("ToonsWebActivityData",webActivityId);
        if(webActivityQueryResult.isSuccess()){
            BaasDocument webActivityDoc = webActivityQueryResult.value();
            //upload data to parent doc
            modInfoObject.put("ToonDocIdOfmodifiedToon", parentId);

            //update jsonArray directly (it might be null)
            JsonArray modArrayCph = webActivityDoc.getArray("ModMemoryLaneArray");
            JsonArray parentModArray = modArrayCph.add(modInfoObject);
            webActivityDoc.put("ModMemoryLaneArray", parentModArray);

            //upload or discard when not connected?? discard may be for the best...
            webActivityDoc.saveSync();
        }

    }

    /**
     * One-entry array describing the first publish by the current user, with today's date.
     */
    public JsonArray getInitialModersArray(){
        String userName = getCurrentUserName();
        JsonObject obj = new JsonObject().put("ModderName", userName);
        obj.put("modDate", getformatedTime());
        obj.put("modShortDescription","Initial publish");
        //custom mod info
        obj.put("modLongDescription","This is the first publish of this Toon");

        return new JsonArray().add(obj);
    }

    /**
     * Opens the publish dialog for one toon at a time. Progress goes: build the video if needed,
     * then uploadToon zips the project, then the three uploads and the cloud record follow.
     * Dismissing the dialog before the end cancels the publish.
     */
    public void showPublishToonDialog(final Toon skyToon) {
        // aToonUploading is cleared by allocateNewToonData, cancelUploadingZip or the dismiss
        // listener.
        if (aToonUploading) {
            toast("please wait for the current upload to complete..");
            return;
        }
        aToonUploading = true;
        pDialog = new Dialog(this);
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setContentView(R.layout.publish_toon_dialog);
        final TextView percentTV = (TextView) pDialog
                .findViewById(R.id.progress_1_Tv);
        descriptionTB = (EditText) pDialog
                .findViewById(R.id.toon_description_entry);
        titleTB = (EditText) pDialog.findViewById(R.id.toon_title_entry);
        signUpBtn = (Button) pDialog.findViewById(R.id.show_sign_up_dialog);
        readyToUploadBtn = (ImageButton) pDialog
                .findViewById(R.id.readyToUploadBtn);
        LinearLayout mainPillarPanel = (LinearLayout) pDialog
                .findViewById(R.id.should_update_parent_section);
        updateParentCheckBox = (CheckBox) pDialog
                .findViewById(R.id.should_update_parent_checkbox);

        final Button continueUploadBtn = (Button) pDialog
                .findViewById(R.id.continueUploadBtn);
        builderPbar = (HoloCircularProgressBar) pDialog
                .findViewById(R.id.circle_progress1);
        uploadProBar = (HoloCircularProgressBar) pDialog
                .findViewById(R.id.circle_progress2);

        shimmerView = (ShimmerFrameLayout) pDialog
                .findViewById(R.id.shimmer_view_container);

        this.skyToon = skyToon;
        // Recorded before any builder callback can replace skyToon.
        uploadingToonWasPublished = this.skyToon.published;

        // The update-parent option is shown only for a mod's first publish and starts checked.
        if ((this.skyToon.isMod && this.skyToon.versionNumber == 0)) {
            mainPillarPanel.setVisibility(View.VISIBLE);
            updateParentCheckBox.setChecked(true);
        } else {
            updateParentCheckBox.setChecked(false);
            mainPillarPanel.setVisibility(View.INVISIBLE);
        }

        // A first non-mod publish prefills title and description; versions and mods ask for a
        // change summary instead.
        if (!(skyToon.versionNumber > 0 || skyToon.isMod)) {
            descriptionTB.setText(this.skyToon.description);
            titleTB.setText(this.skyToon.title);
        } else {
            titleTB.setHint("Main change");
            descriptionTB.setHint("Detailed summary of changes");
        }

        TextWatcher textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // only a first, non-mod version keeps the typed title and description
                if (ToonManager.this.skyToon.versionNumber == 0 && !ToonManager.this.skyToon.isMod) {
                    ToonManager.this.skyToon.title = titleTB.getText().toString().trim();
                    ToonManager.this.skyToon.description = descriptionTB.getText().toString()
                            .trim();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        };

        // Enter on the title moves focus to the description and hides the keyboard.
        titleTB.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    descriptionTB.requestFocus();
                    hideKeyboard();

                    return true;
                }

                return false;
            }
        });

        // Enter on the description clears focus and hides the keyboard.
        descriptionTB.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    descriptionTB.clearFocus();

                    hideKeyboard();

                    return true;
                }

                return false;
            }
        });

        titleTB.addTextChangedListener(textWatcher);
        descriptionTB.addTextChangedListener(textWatcher);

        final ToonBuilder builder = new ToonBuilder(context, skyToon);

        // What this button does depends on retryAction, set by the sign-in result or by a failed
        // Drive upload.
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (retryAction) {
                    case RETRY_SIGN_IN:
                        // show sign in dialog
                        showSignInDialog(true);
                        break;

                    case RETRY_UPLOAD_ZIP:
                        // retry zip upload
                        uploadToonZip(zipLocation);
                        break;
                }

            }
        });

        // Shown when the build finished offline; retries once connected, signing in first if
        // needed.
        continueUploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInternetAvailable()) {
                    continueUploadBtn.setVisibility(View.GONE);
                    if (isUserLoggedIn()) {
                        uploadToon();
                    } else {
                        showSignInDialog(true);
                    }
                } else {
                    toast("no internet connection detected");
                    toast("pls check your internet connection");
                    continueUploadBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        // Validates the fields, then requires sign-in and a stored continent; the continent
        // buttons click this button again. It then locks the inputs, starts the upload if the zip
        // is ready, and checks that all objects the toon uses are published.
        readyToUploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkAndnotifyUserOfEmptyFields(false)) {
                    if (!isUserLoggedIn()) {
                        showSignInDialog(true);

                        return;
                    }
                    if (tinydb.getString("continent").isEmpty()) {
                        showPickContinentDialog();

                        return;
                    }
                    readyToUploadBtn.setEnabled(false);
                    descriptionTB.setEnabled(false);
                    updateParentCheckBox.setEnabled(false);
                    ((View) updateParentCheckBox.getParent().getParent()
                            .getParent()).setVisibility(View.INVISIBLE);
                    titleTB.setEnabled(false);

                    // If the zip is not ready yet, uploadToon's UI job sees this disabled button
                    // and starts the upload itself.
                    if (readyToUplaoadZip) {

                        uploadToonZip(zipLocation);

                    }

                    // May open ToolBox to publish used objects; wentToPublishTools then keeps the
                    // viewer from opening after the publish.
                    startPublishingObjectsUsed();

                }
            }
        });

        // aToonUploading still set means the publish did not finish, so the toon is marked
        // canceled and its publish fields are reset and saved; uploadToon checks the cancel mark
        // after zipping.
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (aToonUploading) {
                    canceledUploads.put(ToonManager.this.skyToon.id, ToonManager.this.skyToon.id);
                    ToonManager.this.skyToon.creatorUserName = "";
                    ToonManager.this.skyToon.published = false;
                    ToonManager.this.skyToon.editMade = false;
                    saveToonObject(true, ToonManager.this.skyToon);
                }
                if (!uploading) {
                    aToonUploading = false;
                    uploading = false;
                }
            }
        });

        pDialog.setCanceledOnTouchOutside(false);
        // Full width and height h/3 + (h/3)/2.25: on a 1920 px screen that is 640 + 284 = 924.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.copyFrom(pDialog.getWindow().getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        lp.height = (int) (screenHeight / 3f);
        lp.height = lp.height
                + (int) (((float) (lp.height) / 2.25f));

        pDialog.show();
        pDialog.getWindow().setAttributes(lp);

        // An already built video skips straight to the upload stage.
        if (builder.isToonVideoBuilt()) {
            updateProgressBar(builderPbar, 1f);
            percentTV.setText("100%");

            if (isUserLoggedIn()) {
                uploadToon();
            } else {
                showSignInDialog(true);
            }
        } else {
            builder.buildToonVideo();
            // Each report makes the built toon the publishing toon. At 100 the toon is saved and
            // uploading starts, or continueUploadBtn appears when offline.
            builder.setToonVideoBuildListener(new ToonBuilder.ToonVideoBuildListener() {
                public void onProgressUpdated(final float currentProgress,
                                              final Toon builtToon) {
                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                            ToonManager.this.skyToon = builtToon;
                            updateProgressBar(builderPbar,
                                    currentProgress / 100f);
                            percentTV.setText("" + (int) currentProgress);
                            if (currentProgress == 100f) {
                                percentTV.setText("100%");
                                updateAndSaveToon(builtToon);
                                if (isInternetAvailable()) {
                                    if (isUserLoggedIn()) {
                                        uploadToon();
                                    } else {
                                        showSignInDialog(true);
                                    }
                                } else {
                                    toast("no internet connection detected");
                                    toast("pls check your internet connection");
                                    continueUploadBtn
                                            .setVisibility(View.VISIBLE);
                                }

                            }
                        }
                    });

                }
            });
        }

    }

    /**
     * Writes the toon as JSON into its project folder, which uploadToon zips next, so the archive
     * carries the project data.
     */
    public void writeToonProjectDataToFile(Toon skyToon) {
        Gson gson = new Gson();
        String skyToonJsonString = gson.toJson(skyToon);

        writeStringAsFile(
                skyToonJsonString,
                getFullPath(".SoundWand/Toons/Toon" + skyToon.id
                        + "/ToonObjectJsonString.txt"));
    }

    /**
     * Step 1 of 3: uploads the cover frame and records its storage name, then starts the zip
     * upload. A failure stops the chain and clears the flags.
     */
    public void uploadCoverThenZip() {
        myUserName = getCurrentUserName();
        uploading = true;
        skyToon.coverPath = getToonCover(skyToon);
        final String coverPath = skyToon.coverPath;

        final UploadTask ut = new FileDriverC(myUserName).uploadFile(coverPath,
                null);

        // The bar starts at 5% and moves only once real progress passes 0.05, so it does not jump
        // back at the start.
        updateProgressBar(uploadProBar, .05f);

        ut
                .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot snapshot) {

                        float progress = snapshot.getBytesTransferred()
                                / (float) snapshot.getTotalByteCount();

                        uploading = true;
                        if (progress > 0.05) {
                            updateProgressBar(uploadProBar, progress);
                        }
                    }
                });
        ut.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(Task<UploadTask.TaskSnapshot> task) {
                if (!task.isSuccessful()) return; // the failure listener reports it

                uploadingProjectIDs.coverImageID = ut.getResult()
                        .getStorage().getName();
                uploadZipThenVideoFile();

            }
        });
        ut.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                toast("Toon cover Upload failed. Check your internet connection and retry");
                uploading = false;
                publishSuccessfull = false;
            }
        });

    }

    /**
     * Step 2 of 3: uploads the zip at zipLocation, then the video. readyToUplaoadZip is cleared
     * first so a ready-to-upload click does not start the chain again.
     */
    public void uploadZipThenVideoFile() {
        uploading = true;
        final String zipLocation;
        readyToUplaoadZip = false;
        zipLocation = this.zipLocation;

        final UploadTask ut = new FileDriverC(myUserName).uploadFile(
                zipLocation, null);

        updateProgressBar(uploadProBar, .05f);

        ut
                .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot snapshot) {

                        float progress = snapshot.getBytesTransferred()
                                / (float) snapshot.getTotalByteCount();

                        uploading = true;
                        if (progress > 0.05) {
                            updateProgressBar(uploadProBar, progress);
                        }
                    }
                });
        ut.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(Task<UploadTask.TaskSnapshot> task) {
                if (!task.isSuccessful()) return; // the failure listener reports it

                uploadingProjectIDs.projectZipID = ut.getResult()
                        .getStorage().getName();

                uploadVideoThenDetails();

            }
        });
        ut.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                toast("Toon video Upload failed. Check your internet connection and retry");
                uploading = false;
                publishSuccessfull = false;
            }
        });
    }

    /**
     * Step 3 of 3: uploads the rendered video, then writes the cloud record on a background
     * thread.
     */
    public void uploadVideoThenDetails() {
        uploading = true;
        String readyToonPath = skyToon.readyToonPath;

        final UploadTask ut = new FileDriverC(myUserName).uploadFile(
                readyToonPath, null);

        updateProgressBar(uploadProBar, .05f);

        ut
                .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot snapshot) {

                        float progress = snapshot.getBytesTransferred()
                                / (float) snapshot.getTotalByteCount();
                        uploading = true;
                        if (progress > 0.05) {
                            updateProgressBar(uploadProBar, progress);
                        }
                    }
                });
        ut.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(Task<UploadTask.TaskSnapshot> task) {
                if (!task.isSuccessful()) return; // the failure listener reports it

                AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                    @Override
                    public void doOnBackground() {

                        uploadingProjectIDs.vidID = ut.getResult()
                                .getStorage().getName();
                        createToonObjectInCloud();

                    }
                });

            }
        });
        ut.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception ex) {
                toast("Toon video Upload failed. Check your internet connection and retry");
                uploading = false;
                publishSuccessfull = false;
            }
        });
    }

    /**
     * Writes the Firebase question record for skyToon. The version number is increased first, so 1
     * means a first publish, which creates a new record and indexes; later versions update fields
     * of the existing record.
     */
    public void createToonObjectInCloud() {

        // The user record is read before branching; a missing record stops a first publish.
        User currentUserObj = (User) new ObjectGetter(
                basePaths.getNodePath(basePaths.Users)).getFireBaseObj(
                myUserName, User.class);

        if (continent == null && currentUserObj != null) {
            continent = currentUserObj.continent;
        }

        skyToon.versionNumber++;

        User currentUser = null;
        Question skyQuestion = new Question();

        // A first publish builds a Question. Its id is the creator name, "-question-" and the
        // user's toonTotalCount before increment: count 4 gives index 4, id suffix "-question-4"
        // and a stored count of 5.
        if (skyToon.versionNumber == 1) {
            boolean isAuthorMod = false;
            if (skyToon.isMod) {
                isAuthorMod = updateParentCheckBox.isChecked();
            }

            skyQuestion.qPics.add(new Question.QuestionPic());

            currentUser = currentUserObj;
            // Without a user record, the version increase is undone and the bar reset, so the
            // publish can be retried.
            if (currentUser == null) {
                toast("Check your internet connection and try again");
                uploading = false;
                skyToon.versionNumber--;

                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        updateProgressBar(uploadProBar, 0f);
                    }
                });

                return;
            }
            skyQuestion.creatorName = getCurrentUserName();

            skyQuestion.index = currentUser.toonTotalCount++;

            skyQuestion.ID = skyQuestion.creatorName + "-question-"
                    + skyQuestion.index;

            // The newest record id goes first in the user's list.
            currentUser.askedQuestionsIDs.add(0, skyQuestion.ID);

            Firebase currentUserNode = basePaths.getNodePath(
                    basePaths.Users, myUserName);

            currentUserNode.child("askedQuestionsIDs").setValue(
                    currentUser.askedQuestionsIDs);

            currentUserNode.child("toonTotalCount").setValue(
                    currentUser.toonTotalCount);
            tinydb.putInt("publishedToonsCount", currentUser.toonTotalCount);

            idOfNewUploadingToon = skyQuestion.ID;

            skyQuestion.qPics.get(0).picOnDriveID = uploadingProjectIDs.coverImageID;
            skyQuestion.questionText = titleTB.getText().toString().trim();

            // A non-mod takes title and description from the dialog; a mod keeps the toon's own
            // texts.
            if (!skyToon.isMod) {
                skyQuestion.title = titleTB.getText().toString().trim();
                skyQuestion.description = descriptionTB.getText().toString()
                        .trim();
                skyToon.title = skyQuestion.title;
                skyToon.description = skyQuestion.description;
            } else {
                skyQuestion.title = skyToon.title;
                skyQuestion.description = skyToon.description;
            }

            // The subject is the continent stored in TinyDB, which the ready-to-upload click
            // requires.
            skyQuestion.subject = tinydb.getString("continent");

            String uploadingQuestionID = skyQuestion.ID;
            skyQuestion.videoFileID = uploadingProjectIDs.vidID;
            skyQuestion.sourceFileID = uploadingProjectIDs.projectZipID;
            skyQuestion.coverImageID = uploadingProjectIDs.coverImageID;
            skyQuestion.sourceFileSize = getFileSize(zipLocation);
            skyQuestion.isMod = skyToon.isMod;
            skyQuestion.localToonID = skyToon.id;
            skyQuestion.hapticInts = skyToon.haptics.hapticInts;
            skyQuestion.fps = skyToon.fps;
            skyQuestion.frameCount = skyToon.frames.foregroundpathList.size();
            skyQuestion.imageObjects = skyToon.imageObjects;
            skyQuestion.backgroundObjects = skyToon.backgroundObjects;
            skyQuestion.soundCLips = skyToon.soundCLips;
            skyQuestion.voiceFilters = skyToon.voiceFilters;

            // The full record goes under QuestionObjects, and the index entries below store only
            // its id.
            basePaths
                    .getNodePath(basePaths.Questions, "QuestionObjects")
                    .child(skyQuestion.ID).setValue(skyQuestion);

            // index the new toon under all subjects and under its own subject
            basePaths.getNodePath(basePaths.Questions, Subjects.All)
                    .child(skyQuestion.ID).setValue(skyQuestion.ID);

            basePaths.getNodePath(basePaths.Questions, skyQuestion.subject)
                    .child(skyQuestion.ID).setValue(skyQuestion.ID);

            // Later versions find their record through this id.
            skyToon.toonDocID = skyQuestion.ID;

        } else {
            // Later versions overwrite the file ids and content fields of the existing record.
            String QuestionObjectid = skyToon.toonDocID;

            Firebase questionObj = basePaths.getNodePath(basePaths.Questions,
                    "QuestionObjects").child(QuestionObjectid);

            questionObj.child("videoFileID").setValue(
                    uploadingProjectIDs.vidID);

            questionObj.child("sourceFileID").setValue(
                    uploadingProjectIDs.projectZipID);

            questionObj.child("sourceFileSize").setValue(
                    getFileSize(zipLocation));

            questionObj.child("coverImageID").setValue(
                    uploadingProjectIDs.coverImageID);
            questionObj.child("versionNumber").setValue(skyToon.versionNumber);
            questionObj.child("hapticInts").setValue(skyToon.haptics.hapticInts);
            questionObj.child("fps").setValue(skyToon.fps);
            questionObj.child("frameCount").setValue(
                    skyToon.frames.foregroundpathList.size());
            questionObj.child("localToonID").setValue(skyToon.id);
            questionObj.child("imageObjects").setValue(skyToon.imageObjects);
            questionObj.child("backgroundObjects").setValue(
                    skyToon.backgroundObjects);
            questionObj.child("soundCLips").setValue(skyToon.soundCLips);
            questionObj.child("voiceFilters").setValue(skyToon.voiceFilters);

        }

        // Records success and the mod data, then pushes the new record to followers.
        allocateNewToonData();

        allotToonToFollowers(skyToon.toonDocID);

    }

    /**
     * Finishes a publish. Versions above 1 and mods also write mod records, keyed by the last
     * parent id or by the toon's own record id when it has no parents. Saves the toon, clears the
     * upload flags and removes the local zip.
     */
    public void allocateNewToonData() {
        publishSuccessfull = true;

        if (skyToon.versionNumber > 1 || skyToon.isMod) {
            // modID is the last entry of parentsToonDocID, or the toon's own record id when that
            // list is empty.
            uploadAndGetModDescriptionInfo((skyToon.parentsToonDocID.isEmpty() ? skyToon.toonDocID
                    : skyToon.parentsToonDocID.get(skyToon.parentsToonDocID
                    .size() - 1)));
        }

        if (publishSuccessfull) {
            skyToon.published = true;
            skyToon.editMade = false;
            saveToonObject(false, skyToon);

            aToonUploading = false;

            // Animates the dialog away, then refreshes the card and opens the viewer.
            dismissDialogWithAnimation(pDialog, true, skyToon.toonDocID);
            notifyDatasetChangedOnUI();

        } else {
            skyToon.published = false;
            skyToon.editMade = true;
            saveToonObject(false, skyToon);
        }
        aToonUploading = false;

        tinydb.deleteImage(zipLocation);

    }

    /**
     * Reads the user record once and writes toonID mapped to myUserName under each follower's
     * personalStream; a missing record writes nothing.
     */
    public void allotToonToFollowers(final String toonID) {

        Firebase currentUserNode = basePaths
                .getNodePath(basePaths.Users, myUserName);

        currentUserNode.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // push the new toon into every follower's personal stream
                User currentUser = dataSnapshot
                        .getValue(User.class);
                if (currentUser == null) {
                    return;
                }

                ArrayList<String> usernamesList = new ArrayList<>(
                        currentUser.peopleFollowingMe.keySet());

                for (String username : usernamesList
                        ) {
                    basePaths.getNodePath(basePaths.Users, username, "personalStream").child(toonID).setValue(myUserName);

                }

            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });

    }

    /**
     * Builds the Mod record for this publish. It is pushed to the modded record's mods when it is
     * a creator update or the checkbox is set; for mods this happens only on version 1. The
     * record's modObj and parentsHistory are written in every case.
     */
    public void uploadAndGetModDescriptionInfo(String modID) {

        Question.Mod parentMod = new Question.Mod();
        parentMod.modderName = getCurrentUserName();
        parentMod.moddedToonID = modID;
        parentMod.thisModificationToonID = skyToon.toonDocID;
        parentMod.modShortDescription = titleTB.getText().toString();
        parentMod.modLongDescription = descriptionTB.getText().toString();
        parentMod.versionOfToonModed = skyToon.versionNumber;

        boolean updateParentCheckBoxIsChecked = updateParentCheckBox.isChecked();

        // An update of an already published toon counts as the creator's own update and is
        // approved at once.
        parentMod.isAnUpdateByCreator = uploadingToonWasPublished;
        parentMod.approved = parentMod.isAnUpdateByCreator;

        if(parentMod.isAnUpdateByCreator || updateParentCheckBoxIsChecked){
            if(skyToon.isMod) {
                //add the Mod to the parentMod's Parent
                if(skyToon.versionNumber == 1){
                    // push() makes a unique child key, saved as objKeyOnParent so the entry can be
                    // found again.
                    Firebase parentModsQuestionsMods = basePaths.getNodePath(basePaths.Questions,"QuestionObjects").child(modID).child("mods").push();
                    parentMod.objKeyOnParent = parentModsQuestionsMods.getKey();
                    parentModsQuestionsMods.setValue(parentMod);
                }
            }else{
                //add the parentMod to the list of this question's mods.
                Firebase modsToonsModsQuestion = basePaths.getNodePath(basePaths.Questions,"QuestionObjects").child(modID).child("mods").push();
                parentMod.objKeyOnParent = modsToonsModsQuestion.getKey();
                modsToonsModsQuestion.setValue(parentMod);
            }
        }


        //if this is a new version -  add the parentMod to the list of this question's mods
        if(skyToon.versionNumber > 1){

            // A later version also lists the mod on its own record, unless that record is the
            // modded one.
            if(!skyToon.toonDocID.equals(modID)) {
                Firebase skyToonsQuestionsMods = basePaths.getNodePath(basePaths.Questions,"QuestionObjects").child(skyToon.toonDocID).child("mods").push();
                parentMod.objKeyOnParent = skyToonsQuestionsMods.getKey();
                skyToonsQuestionsMods.setValue(parentMod);
            }
        }

        //add the parentMod to this toon doc modObj & parentsHistory
        basePaths.getNodePath(basePaths.Questions,"QuestionObjects").child(skyToon.toonDocID).child("modObj").setValue(parentMod);
        basePaths.getNodePath(basePaths.Questions,"QuestionObjects").child(skyToon.toonDocID).child("parentsHistory").push().setValue(modID);

    }



    /**
     * Opens the published record in the viewer and clears the uploading flag.
     */
    public void launchViewer(String toonID){
        Intent goToViewer = new Intent(ToonManager.this, ToonViewer.class);
        goToViewer.putExtra("questionID", toonID);
        goToViewer.putExtra("vidFileID",uploadingProjectIDs.vidID);

        uploading = false;

        startActivity(goToViewer);
    }

    /**
     * Runs on the UI thread. When the slide-out ends, the dialog is dismissed, the toon's entry is
     * replaced by id, the grid is refreshed, and the viewer opens unless the user went to publish
     * tools.
     */
    public void dismissDialogWithAnimation(final Dialog dialog, final boolean tellServer, final String toonObjID){
        //the animation
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {


                YoYo.with(Techniques.SlideOutUp)
                        .duration(300)
                        .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                                //dismiss the dialog
                                dialog.dismiss();

                                //update the list

                                for (int i=0; i<toonObjects.size(); i++){
                                    // Matches by id because toonObjects is not in grid order.
                                    if(toonObjects.get(i).id.equals(skyToon.id)){

                                        toonObjects.set(i,skyToon);
                                        break;
                                    }
                                }
                                mGoogleCardsAdapter.notifyDataSetChanged();

                                if (tellServer && !wentToPublishTools) {
                                    launchViewer(toonObjID);
                                }

                            }

                            @Override
                            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                            }
                        })
                        .playOn(dialog.findViewById(android.R.id.content)); // SlideOutUp needs a view whose parent is a ViewGroup
            }


        });

    }


    /**
     * Runs in the background: stamps the toon with the creator, storage root, publish state and
     * app version, writes its JSON, and zips its project folder. Unless the zip was canceled or
     * failed, it prepares new ProjectIds and starts the upload if ready-to-upload was already
     * pressed.
     */
    public void uploadToon() {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {



                skyToon.creatorUserName = getCurrentUserName();
                skyToon.externalStorageDirectory = Tools.getExternalFolder(context).getPath();
                skyToon.published = true;
                skyToon.editMade = false;
                try {
                    // versionCode of the installed package; a lookup failure leaves the previous
                    // value.
                    skyToon.appBuildVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }


                writeToonProjectDataToFile(skyToon);

                //start zipping if file is not canceled
                String src = getFullPath(".SoundWand/Toons/Toon" + skyToon.id);
                // Zips go into a ZippedToon folder, one zip per toon id.
                String zippedFileDest = setupCustomFile(".SoundWand/ZippedProjects/ZippedToon").getAbsolutePath();
                zipLocation = zippedFileDest + "/" + skyToon.id + ".zip";


                try {
                    ZipFile compressedSkyToon = new ZipFile(zipLocation);
                    // In thread mode createZipFileFromFolder returns at once and the
                    // ProgressMonitor tracks the work, hence the polling loop below.
                    compressedSkyToon.setRunInThread(true);
                    ZipParameters zipMasterParams = new ZipParameters();
                    compressedSkyToon.createZipFileFromFolder(src, zipMasterParams, false, 0);


                    zipProgressMonitor = compressedSkyToon.getProgressMonitor();

                    // Sleeps 300 ms before each check, so the state is first read after the zip
                    // thread has started; percent 0 to 100 maps to 0 to 1 on the bar.
                    do{
                        sleepThread(300);
                        float percentDone = (float) zipProgressMonitor.getPercentDone()/100;
                        runOnUiThread(() -> builderPbar.updateProgressBarAnimate(builderPbar, percentDone)); // views animate on the UI thread only
                    }while (zipProgressMonitor.getState() == ProgressMonitor.STATE_BUSY);


                    // A dismiss during zipping is honored only here, after the zip finished.
                    if(canceledUploads.containsKey(skyToon.id)) {
                        cancelUploadingZip();
                        return;
                    }

                    runOnUiThread(() -> builderPbar.updateProgressBarAnimate(builderPbar, 1f)); // views animate on the UI thread only

                    // A zip error cancels the upload the same way as a dismiss.
                    if (zipProgressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {
                        if (zipProgressMonitor.getException() != null) {
                            zipProgressMonitor.getException().printStackTrace();
                        }
                        cancelUploadingZip();
                        return;
                    }



                } catch (ZipException e) {
                    e.printStackTrace();
                }

                new File(zipLocation).exists();


                //start uploading thread
                uploadingProjectIDs = new ProjectIds();

                // Reset so only the next allocateNewToonData can mark success.
                publishSuccessfull = false;

                // Tells the ready-to-upload click that it may start the upload itself.
                readyToUplaoadZip = true;

                //if the upload button was already pressed, start the upload
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        // A disabled button means the user already confirmed, so the upload starts
                        // now; otherwise the button bounces after 15 seconds and empty fields
                        // wobble.
                        if(!readyToUploadBtn.isEnabled()){
                            //disable button texts
                            descriptionTB.setEnabled(false);
                            titleTB.setEnabled(false);
                            updateParentCheckBox.setEnabled(false);
                            // Removes the checkbox listener so its state cannot change once the
                            // upload starts.
                            updateParentCheckBox.setOnCheckedChangeListener(null);

                            uploadToonZip(zipLocation);
                        }
                        else{
                            //make it appear that it has been uploaded
                            waitAndSwingUploadBtn();
                            checkAndnotifyUserOfEmptyFields(true);

                        }

                    }


                });



            }
        });

    }

    /**
     * Resets the toon to unpublished, deletes the zip, removes the cancel mark so a later publish
     * of the same toon works, and frees the one-upload slot.
     */
    public void cancelUploadingZip(){
        skyToon.creatorUserName = "";
        skyToon.published = false;
        skyToon.editMade = false;

        saveToonObject(true, skyToon);
        tinydb.deleteImage(zipLocation);
        canceledUploads.remove(skyToon.id);
        aToonUploading = false;
    }

    /**
     * Checks images, backgrounds, sound clips and voice filters in that order. The first object
     * whose stored copy is unpublished opens ToolBox in publish mode and ends the check; if none
     * is unpublished, nothing happens.
     */
    public void startPublishingObjectsUsed(){
        boolean theToonDocIsEmpty = skyToon.imageObjects.isEmpty() && skyToon.backgroundObjects.isEmpty() && skyToon.soundCLips.isEmpty() && skyToon.voiceFilters.isEmpty();

        if(!theToonDocIsEmpty) {
            Iterator imageObjects = skyToon.imageObjects.entrySet().iterator();
            while (imageObjects.hasNext()) {
                Map.Entry pair = (Map.Entry) imageObjects.next();

                //if any of the objects are not published, got to publish tools,
                ImageObject obj = tinydb.getObject((String) pair.getKey(), ImageObject.class);
                if (obj.published == false) {
                    yesStartToolBoxToPublishObjectsUsed();
                    return;
                }

            }


            //all the images are either published or dont exist, check backgrounds
            Iterator objectsKeys = skyToon.backgroundObjects.entrySet().iterator();
            while (objectsKeys.hasNext()) {
                Map.Entry object = (Map.Entry) objectsKeys.next();

                //if any of the objects are not published, got to publish tools,
                BackgroundObject obj = tinydb.getObject((String) object.getKey(), BackgroundObject.class);
                if (obj.published == false) {
                    yesStartToolBoxToPublishObjectsUsed();
                    return;
                }

            }

            //all the backgrounds are either published or dont exist, check soundClips
            Iterator soundClipKeys = skyToon.soundCLips.entrySet().iterator();
            while (soundClipKeys.hasNext()) {
                Map.Entry soundClip = (Map.Entry) soundClipKeys.next();

                //if any of the objects are not published, got to publish tools,
                SoundClip obj = tinydb.getObject((String) soundClip.getKey(), SoundClip.class);
                if (obj.published == false) {
                    yesStartToolBoxToPublishObjectsUsed();
                    return;
                }


            }

            //all the sound clips are either published or dont exist, check voice filters
            Iterator voiceFilterKeys = skyToon.voiceFilters.entrySet().iterator();
            while (voiceFilterKeys.hasNext()) {
                Map.Entry voiceFilters = (Map.Entry) voiceFilterKeys.next();

                //if any of the objects are not published, got to publish tools,
                DuckyDspObj obj = tinydb.getObject((String) voiceFilters.getKey(), DuckyDspObj.class);
                if (obj.published == false) {
                    yesStartToolBoxToPublishObjectsUsed();
                    return;
                }

            }


        }

    }

    /**
     * wentToPublishTools keeps the publish's end from opening the viewer; it is cleared when
     * ToolBox returns under PUBLISH_TOOLS.
     */
    public void yesStartToolBoxToPublishObjectsUsed(){
        wentToPublishTools = true;
        Intent goToToolBoxTopublishStuff= new Intent(this, ToolBox.class);
        goToToolBoxTopublishStuff.putExtra("Action","publishToonTools");
        goToToolBoxTopublishStuff.putExtra("toonID",skyToon.id);
        startActivityForResult(goToToolBoxTopublishStuff, PUBLISH_TOOLS);
    }

    /**
     * Returns true when the trimmed title or description is empty and wobbles the first empty one;
     * returns false when both are filled, bouncing the upload button if asked.
     */
    public boolean checkAndnotifyUserOfEmptyFields(boolean animateBtn){
        if(titleTB.getText().toString().trim().equals("")){
            YoYo.with(Techniques.Wobble)
                    .duration(300).playOn(titleTB);
            return true;
        }
        else if(descriptionTB.getText().toString().trim().equals("")) {
            YoYo.with(Techniques.Wobble)
                    .duration(300).playOn(descriptionTB);
            return true;
        }
        else{
            if(animateBtn) {
                YoYo.with(Techniques.Bounce)
                        .duration(400).playOn(readyToUploadBtn);
            }
            return false;
        }
    }

    /**
     * Entry point of the three-step upload chain; the steps read the zip path from the zipLocation
     * field.
     */
    public void uploadToonZip(String zipLocation) {
        uploadCoverThenZip();


    }


    /**
     * Uploads the video to Google Drive in the background. It needs a stored account name; without
     * one the account picker opens, and its result restarts the upload chain. A new upload makes
     * up to four attempts; an existing Drive file is updated in place.
     */
    public void uploadVideoToDrive(final String vidPath) {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {

                String accountName = tinydb.getString("googleAccountName");
                //check if user was signed into drive, if not, login


                if (!accountName.equals("")) {
                    FileDriver mDriver = new FileDriver(accountName,context);

                    // A stored Drive id means the video was uploaded before and is updated
                    // instead.
                    boolean vidAlreadyOnDrive = !skyToon.cloudVidOnDriveId.equals("");

                    //get SkyFolder
                    String skyFolderID = getCurrentUser().getScope(BaasUser.Scope.PRIVATE).getString("SkyFolderID");



                    try {
                        com.google.api.services.drive.model.File vidOnDrive;
                        String fileName = "ToonVideo" + skyToon.id + ".mp4";

                        if (!vidAlreadyOnDrive) {
                            int retryTimes = 0;
                            // retryTimes runs 1 to 4 with a 2-second wait before attempts 2 to 4,
                            // 6 seconds in all; on the fifth pass it sets the retry action,
                            // reports failure and returns.
                            do {
                                if (retryTimes < 4) {
                                    //start loading thread
                                    retryTimes++;

                                    //show progress bar
                                    aToonUploading = true;

                                    //retry
                                    if (retryTimes > 1) {
                                        sleepThread(2000);
                                    }

                                    //put on drive & create local copy
                                    vidOnDrive = mDriver.insertFileBig(fileName, skyToon.description, skyFolderID, "video/mp4", vidPath, new CustomProgressListenerVid());

                                    // A successful insert is made readable by anyone, its id is
                                    // stored, and the version is increased.
                                    if (vidOnDrive != null) {
                                        //grant anyone permission to read the video
                                        mDriver.grantAnyonePermissionToRead(vidOnDrive.getId());
                                        skyToon.cloudVidOnDriveId = vidOnDrive.getId();
                                        skyToon.versionNumber = skyToon.versionNumber + 1;
                                        break;
                                    }

                                } else {
                                    //show retry button
                                    retryAction = RETRY_UPLOAD_ZIP;
                                    toast("Toon Upload failed. Check your internet connection and retry");
                                    return;
                                }
                            } while (true);
                        } else {
                            //update on drive
                            mDriver.updateFile(skyToon.cloudVidOnDriveId, fileName, skyToon.description, "video/mp4", vidPath, true, new CustomProgressListenerVid());
                            skyToon.versionNumber = skyToon.versionNumber + 1;
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }


                    //upload doc and Vid - mp4 from cloud should be in MP4 Thread
                    uploadVideoAndNewDocToBaasBox(skyToon, skyToon.readyToonPath);
                } else {
                    pickUserAccount();
                    //wait until Sigh in thread
                }


            }


        });

    }

    /**
     * Region picker that cannot be canceled. Each button stores its region, closes the dialog and
     * clicks ready-to-upload again so the publish continues.
     */
    public void showPickContinentDialog() {
        //creates a window that lets the user pick their continent
        final Dialog policyDialog = new Dialog(this);
        policyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        policyDialog.setContentView(R.layout.dialog_continent_selector);

        Button AmericasBTN = (Button) policyDialog.findViewById(R.id.continent_america);
        Button EuroBTN = (Button) policyDialog.findViewById(R.id.continent_europe);
        Button asiaBTN  = (Button) policyDialog.findViewById(R.id.continent_asia);
        Button AfricaBTN = (Button) policyDialog.findViewById(R.id.continent_africa);

        policyDialog.setCancelable(false);
        policyDialog.setCanceledOnTouchOutside(false);

        AmericasBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continent = Subjects.America;
                saveContinent();
                policyDialog.dismiss();
                readyToUploadBtn.callOnClick();//call it again


            }
        });

        EuroBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continent = Subjects.Europe;
                saveContinent();
                policyDialog.dismiss();
                readyToUploadBtn.callOnClick();//call it again
            }
        });

        asiaBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continent = Subjects.Asia;
                saveContinent();
                policyDialog.dismiss();
                readyToUploadBtn.callOnClick();//call it again
            }
        });

        AfricaBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continent = Subjects.Africa;
                saveContinent();
                policyDialog.dismiss();
                readyToUploadBtn.callOnClick();//call it again
            }
        });

        policyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });

        // full width, a third of the screen high
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(policyDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = (int) (screenHeight / 3f);
        policyDialog.show();
        policyDialog.getWindow().setAttributes(params);

    }

    /**
     * Writes the region to the user's Firebase record and to TinyDB, which the ready-to-upload
     * check reads.
     */
    public void saveContinent(){
        //set on user record
        basePaths.getNodePath(basePaths.Users, myUserName).child("continent").setValue(continent);

        //set on local record
        tinydb.putString("continent", continent);
    }

    /**
     * Opens the share chooser for plain text.
     */
    public void shareText(String title, String text){
        //create intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    /**
     * Creates or truncates the file and writes the text with the default charset; the parent
     * folder must exist. Errors are printed only.
     */
    public void writeStringAsFile(String fileContents, String full_path_to_file_name) {
        File file = new File(full_path_to_file_name);
        FileOutputStream stream;

        try {
            file.createNewFile();
            stream = new FileOutputStream(file);
            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(stream);
            myOutWriter.append(fileContents);

            myOutWriter.close();

            stream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads from the app's internal files folder. readLine strips line endings and lines are
     * joined directly, so "a\nb" comes back as "ab"; a missing file gives "".
     */
    public String readFileAsString(String fileName){

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(new File(context.getFilesDir(),fileName)));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return text.toString();
    }


    /**
     * Blocking BaasBox upload of the full profile picture, tagged with the user, made readable
     * anonymously; returns its id and throws BaasException from get() on failure.
     */
    public String uploadFullProfilePic() throws BaasException{
        String userPicPath = tinydb.getString("userPicPath");

        JsonObject tags = new JsonObject();
        tags.put("UserOfProfilePic", getCurrentUserName()).put("isMiniPic", false);

        BaasFile toSave = new BaasFile(tags);
        BaasResult<BaasFile> result = toSave.uploadSync(new File(userPicPath));


        result.get().grantAllSync(Grant.READ, "anonymous");

        return result.get().getId();
    }


    /**
     * Scales the picture to a third of each side, so 900 x 900 becomes 300 x 300; recycles the
     * original and saves the small copy before uploading it like the full one.
     */
    public String uploadMiniProfilePic() throws BaasException{
        String userPicPath = tinydb.getString("userPicPath");

        Bitmap userPic = tinydb.getImage(userPicPath);

        //resize bitmap
        Bitmap resizedPic = resizeBitmap(userPic, userPic.getHeight() / 3, userPic.getWidth() / 3);
        recycleBitmap(userPic);

        //save user's mini profile pic to disk
        String miniProfilePicPath = tinydb.putImage(".SoundWand/User", "miniProfilePic.png", resizedPic);



        JsonObject tags = new JsonObject();
        tags.put("UserOfProfilePic", getCurrentUserName()).put("isMiniPic", true);

        BaasFile toSave = new BaasFile(tags);
        BaasResult<BaasFile> result = toSave.uploadSync(new File(miniProfilePicPath));


        result.get().grantAllSync(Grant.READ, "anonymous");

        return result.get().getId();

    }

    /**
     * Uploads a one-third-size copy of the cover tagged with creator and title; returns the file
     * id, or null if granting read access or reading the result fails.
     */
    public String uploadAndGetCoverIdCover(Toon toonObj) {
        String coverImagePath = getToonCover(toonObj);

        Bitmap userPic = tinydb.getImage(coverImagePath);
        //resize bitmap
        Bitmap resizedPic = resizeBitmap(userPic, userPic.getHeight() / 3, userPic.getWidth() / 3);
        recycleBitmap(userPic);

        //save the resized cover to disk
        String resizedCoverImagePath = tinydb.putImage(".SoundWand/Temp", "ResizedToonCover.png", resizedPic);


        JsonObject tags = new JsonObject();
        tags.put("creator", getCurrentUserName()).put("toonTitle", toonObj.title);

        BaasFile toSave = new BaasFile(tags);
        BaasResult<BaasFile> result = toSave.uploadSync(new File(resizedCoverImagePath));
        String answer = null;
        try {
            result.get().grantAllSync(Grant.READ, "anonymous");
            answer = result.get().getId();
        } catch (BaasException e) {
            e.printStackTrace();
        }


        return answer;
    }



    /**
     * Shows the toon's progress, remaining frames and an explanation. Remaining frames are
     * maxAnimTime x fps minus drawn frames: 7 s at 12 fps with 50 drawn gives 84 - 50 = 34.
     */
    public void showProgressDetailDialog(Toon toon)
    {
        final Dialog progressDialog = new Dialog(ToonManager.this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //place this line before  layout inflation

        progressDialog.setContentView(R.layout.dialog_progress_info);


        TextView remaining_frames_tv;
        TextView reached_seven_seconds_tv;
        TextView completed_status_tv;

        TextView progresss_explanation_tv;

        remaining_frames_tv =  (TextView) progressDialog.findViewById(R.id.remaining_frames_tv);
        reached_seven_seconds_tv = (TextView) progressDialog.findViewById(R.id.reached_seven_seconds_status_tv);
        completed_status_tv = (TextView) progressDialog.findViewById(R.id.completed_status_tv);

        progresss_explanation_tv = (TextView) progressDialog.findViewById(R.id.progresss_explanation_tv);




        //update progress bar
        HoloCircularProgressBar holoCircularProgressBar = (HoloCircularProgressBar) progressDialog.findViewById(R.id.holoCircularProgressBar);
        // Same color and fraction as the grid card.
        calculateAndUpdateProgressBar(holoCircularProgressBar,toon);


        //update progress text
        int fps = toon.fps;
        int maxAnimationFrameLenth = toon.maxAnimTime * fps;
        int totalFrames = toon.frames.foregroundpathList.size();
        int remainingFrames =maxAnimationFrameLenth -totalFrames;
        remaining_frames_tv.setText("\u25FBRemaining frames: " + remainingFrames + " ");


        //update ( Reached 7 seconds ) info

        if(toon.animationReachedSixAndHalfSecs())
        {reached_seven_seconds_tv.setText("Reached 7 seconds: Yes");
            completed_status_tv.setText("Complete: Yes");
        }
        else
        {reached_seven_seconds_tv.setText("Reached 7 seconds: No");
            completed_status_tv.setText("Complete: No");
        }


        //update progress explanation text


        String completeExplanation;
        String explanationPart1 = getAnimationLog(toon);
        String explanationPart2 ="";

        // Singular wording only when exactly one frame remains.
        boolean isPlural = remainingFrames != 1;


        // Newlines become <br> so the HTML keeps the log's line breaks, with the call to action in
        // bold.
        if (remainingFrames>0)
        {
            if(isPlural) explanationPart2 = "<br> Draw " + remainingFrames + " more frames to complete the animation.";
            else  explanationPart2 = "<br> Draw " + remainingFrames + " more frame to complete the animation.";


            completeExplanation = explanationPart1.replace("\n","<br>")+ "<b>"+explanationPart2+"</b> ";

            progresss_explanation_tv.setText(Html.fromHtml(completeExplanation));
        }
        else
        {
            progresss_explanation_tv.setText("\n You can now add Audio \uD83C\uDF99\uD83C\uDFA4 and haptics \uD83D\uDCF3");
        }



        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(progressDialog.getWindow().getAttributes());
        // Full width, screen height divided by 2.2.
        lp.height = (int) (screenHeight / 2.2f);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;


        progressDialog.show();
        progressDialog.getWindow().setAttributes(lp);


    }

    /**
     * Builds the summary text. Example: 12 fps, 50 frames, maxAnimTime 7 gives 4 seconds animated
     * (int of 4.17), 3 seconds and 34 frames remaining; a remainder of 0 or 1 second uses the
     * singular word.
     */
    public String getAnimationLog(Toon toon)
    {
        int fps = toon.fps;
        int maxAnimationFrameLenth = toon.maxAnimTime * fps;
        int totalFrames = toon.frames.foregroundpathList.size();
        int remainingFrames =maxAnimationFrameLenth -totalFrames;


        int framesInSeconds =(int) (totalFrames/(float)fps);
        int secondsRemaining =toon.maxAnimTime - framesInSeconds;
        boolean isPluralSecond = secondsRemaining > 1;
        String secondsPlural = (isPluralSecond) ? " seconds " : " second " ;


        String userLogMessage = "@" + fps + " Frames per second" +",\n\n" + framesInSeconds+ " seconds animated"+  "  :  " + secondsRemaining +secondsPlural +"("+(remainingFrames) +" Frames)"+ " remaining"  ;

        return userLogMessage;
    }

    /**
     * Singular only when exactly one frame remains.
     */
    public void showRemainingFramesInfo(Toon toon)
    {

        int remaining = getRemainingFramesCount(toon);


        if(remaining==1) toast("Draw " +remaining +" more frame");
        else toast("Draw " +remaining +" more frames");
    }

    /**
     * Negative when more frames were drawn than the maximum length holds.
     */
    public int getRemainingFramesCount(Toon toon)
    {
        int fps = toon.fps;
        int maxAnimationFrameLenth = toon.maxAnimTime * fps;
        int totalFrames = toon.frames.foregroundpathList.size();
        int remainingFrames =maxAnimationFrameLenth -totalFrames;

        return remainingFrames;
    }

    /**
     * Whole MiB, truncated: 5,500,000 bytes is 5,371 KiB, which is 5 MiB; a missing file gives 0.
     */
    public int getFileSize(String videoPath)
    {
        File file = new File(videoPath);
        long length = file.length();
        int fileSize = (int) (length/1024/1024);
        return fileSize;
    }

    /**
     * Blocking fetch and delete of the BaasBox file named by the document's "videoId"; failures
     * are printed only.
     */
    public void deleteOldSkyToonResources(BaasDocument baasDocument)
    {


        String fileDocId = baasDocument.getString("videoId");
        BaasFile file = null;
        try {
            file = BaasFile.fetchSync(fileDocId).get();
            file.deleteSync();
        } catch (BaasException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the BaasBox activity document with zeroed ratings, an empty comments array, zero
     * views, the mod flag, parent ids, title and description. Saves it with a blocking call and
     * grants anonymous access; returns its id, or null on failure.
     */
    public String createNewWebActivityDoc()
    {

        BaasDocument webActivityDoc = BaasDocument.create("ToonsWebActivityData");


        JsonObject liveRatings = new JsonObject()
                .put("average",  0.0)
                .put("ratingsCount",  (double) 0)
                .put("ratingsSum",  0.0);  //start  with 0


        webActivityDoc.put("Ratings", liveRatings);



        //set empty comments array
        JsonArray start = new JsonArray();

        webActivityDoc.put("Comments", start);

        webActivityDoc.put("ViewCount", 0L); //no views yet

        webActivityDoc.put("isMod", skyToon.isMod);




        webActivityDoc.put("ToonsParentsIds", getParentsDocIdsArray());

        webActivityDoc.put("Title", ToonManager.this.skyToon.title);

        webActivityDoc.put("Description", ToonManager.this.skyToon.description);



        BaasResult<BaasDocument> result = webActivityDoc.saveSync();
        String webActivityDataId = null;
        try {
            webActivityDataId =   result.get().getId();

            result.get().grantAllSync(Grant.ALL, "anonymous");
        } catch (BaasException e) {
            e.printStackTrace();
        }
        return webActivityDataId;
    }


    /**
     * Parent ids in their stored order.
     */
    public JsonArray getParentsDocIdsArray()
    {


        JsonArray parentDocIds = new JsonArray();


        for(String parentDocId: skyToon.parentsToonDocID)
            parentDocIds.add(parentDocId);

        return parentDocIds;

    }


    /**
     * Handles a video shared to the app: resolves its file path, or copies the stream to a temp
     * file when no path exists, and opens the trim dialog.
     */
    public void processAnyVideoIntent() {

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null)
        {
            if (type.startsWith("video/"))
            {

                Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                String videoPath = getRealPathFromURI(this, videoUri);
                if (videoPath == null || videoPath.isEmpty()) {
                    //no file path behind the uri: copy the shared video to the temp folder
                    File copy = new File(Tools.getExternalFolder(context), ".SoundWand/Temp/SharedVideo.mp4");
                    copy.getParentFile().mkdirs();
                    // try-with-resources closes both streams even when the copy fails.
                    try (java.io.InputStream in = getContentResolver().openInputStream(videoUri);
                         FileOutputStream out = new FileOutputStream(copy)) {
                        byte[] buf = new byte[8192];
                        // Copies in 8 KiB blocks until read returns end of stream.
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    } catch (IOException e) {
                        toast("couldn't open the shared video");
                        return;
                    }
                    videoPath = copy.getPath();
                }

                showTrimVidDialog(videoPath);

            }

        }
    }



    /**
     * Trim dialog. The trimmer's own save bar is hidden, and the next button triggers the
     * trimmer's save instead. Duration buttons set the maximum clip length, with longer ones
     * behind purchases, and a finished trim starts the audio pipeline.
     */
    public void showTrimVidDialog(String videoPath)
    {



        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //place this line before  layout inflation
        dialog.setContentView(R.layout.dialog_trim_vid);

        final K4LVideoTrimmer2 videoTrimmer2 =  (K4LVideoTrimmer2) dialog.findViewById(R.id.timeLine);



        // The trimmer's save view is kept so nextBtn and waitAndCallTrimAgain can click it.
        View buttonSave =videoTrimmer2.viewButtonSave;

        View laySave = (View) buttonSave.getParent();

        laySave.setVisibility(View.GONE); //hide save layout. we will use a button outside the K4LVideoTrimmer2



        if (videoTrimmer2 != null) {


            videoTrimmer2.setVideoURI(Uri.parse(videoPath));

            videoTrimmer2.setDestinationPath(Tools.getExternalFolder(context)+"/.SoundWand/Temp/");

            // Starts at 7 seconds, matching selectedDuration and the disabled 7 s button.
            videoTrimmer2.setMaxDuration(7);


        }


        selectedDuration = 7;




        final ImageButton nextBtn = (ImageButton) dialog.findViewById(R.id.next_btn);

        final Button btn7 = (Button) dialog.findViewById(R.id.dur_7_sec);
        final Button btn10 = (Button) dialog.findViewById(R.id.dur_10_sec);
        final Button btn15 = (Button) dialog.findViewById(R.id.dur_15_sec);
        final Button btn30 = (Button) dialog.findViewById(R.id.dur_30_sec);

        final Button btnAll = (Button) dialog.findViewById(R.id.dur_whole_video);




        processingVideo =false;
        final String vidPath = videoPath;

        // Length of the whole source, used by the whole-video option.
        final int originalVidDuration = getVideoDurationInSeconds(videoPath);


        // The trimmer reports its output URI. If no trimmed file exists there, the source is
        // copied to that path. Either way the duration is read from the output before the audio
        // pipeline starts and picker copies are deleted.
        videoTrimmer2.setOnTrimVideoListener(new OnTrimVideoListener() {
            @Override
            public void getResult(final Uri uri)
            {
                trimProcessed = true;



               String outputVidPath = uri.getPath();
               File ouputVidFile = new File(outputVidPath);



               if(ouputVidFile.exists())
               {
                   selectedDuration = getVideoDurationInSeconds(outputVidPath);
                   processVideoThenOpenAudioEditor(outputVidPath,selectedDuration,dialog);
                   deleteIfDuplicate(vidPath);
               }
               else {
                   //no trimmed output: copy the source video to the output path
                   AudioEditor.copyAndPasteFile(vidPath,outputVidPath);
                   selectedDuration = getVideoDurationInSeconds(outputVidPath);
                   processVideoThenOpenAudioEditor(outputVidPath,selectedDuration,dialog);
                   deleteIfDuplicate(vidPath);
               }

            }


            @Override
            public void cancelAction() {
                toast("canceled");
            }
        });



        // The disabled button marks the current choice.
        btn7.setEnabled(false);
        btn10.setEnabled(true);
        btn15.setEnabled(true);
        btn30.setEnabled(true);
        btnAll.setEnabled(true);



        // Ignored while processing. It needs audio permission first, and the grant clicks this
        // button again. It then marks processing, starts the spin and triggers the trimmer's save.
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(processingVideo)
                {
                    toast("processing video..");
                    return;
                }


                if(!recordAudioPermisionGranted)
                {requestRecordAudioPermision(nextBtn) ;
                    return;}


                rotateBtn(nextBtn);


                videoDuration = getVideoDurationInSeconds(vidPath);


                processingVideo =true;

                rotateBtn(nextBtn);


                //trigger the hidden save button of the trimmer
                videoTrimmer2.viewButtonSave.callOnClick();

            }
        });




        // Changing the maximum length resets the trimmer's video and output folder, as each
        // duration button does; all of them are ignored during processing.
        btn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                 if(processingVideo)
                 {
                     return;

                 }  //cannot change duration while processing video is ongoing



                btn7.setEnabled(false);
                btn10.setEnabled(true);
                btn15.setEnabled(true);
                btn30.setEnabled(true);

                btnAll.setEnabled(true);

                videoTrimmer2.setMaxDuration(7);


                videoTrimmer2.setVideoURI( Uri.parse(vidPath));

                videoTrimmer2.setDestinationPath(Tools.getExternalFolder(context) +"/.SoundWand/Temp/");

                selectedDuration =7;

            }
        });


        btn10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(processingVideo)
                {
                    return;

                }  //cannot change duration while processing video is ongoing



                // Without the stored unlock flag this starts the purchase and remembers the
                // button; onProductPurchased sets the flag and clicks it again.
                if(!(Boolean)tinydb.getBoolean("ten_sec_duration_activated"))//if(user is not premium)
                {
                    clickedPremiumButton = btn10;

                    purchasedItem = "ten_sec_duration_activated";

                    bp.purchase(activity, "ten_sec_duration_activated");
                    return;
                }


                btn7.setEnabled(true);
                btn10.setEnabled(false);
                btn15.setEnabled(true);
                btn30.setEnabled(true);

                btnAll.setEnabled(true);
                videoTrimmer2.setMaxDuration(10);

                videoTrimmer2.setVideoURI( Uri.parse(vidPath));

                videoTrimmer2.setDestinationPath(Tools.getExternalFolder(context) +"/.SoundWand/Temp/");

                selectedDuration =10;


            }
        });



        btn15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(processingVideo)
                { return;

                }  //cannot change duration while processing video is ongoing



                // Same purchase gate as the 10-second option.
                if(!(Boolean)tinydb.getBoolean("fifteen_sec_duration_activated"))//if(user is not premium)
                {
                    clickedPremiumButton = btn15;


                    purchasedItem = "fifteen_sec_duration_activated";

                    bp.purchase(activity, "fifteen_sec_duration_activated");
                    return;
                }


                btn7.setEnabled(true);
                btn10.setEnabled(true);
                btn15.setEnabled(false);
                btn30.setEnabled(true);

                btnAll.setEnabled(true);

                videoTrimmer2.setMaxDuration(15);

                videoTrimmer2.setVideoURI( Uri.parse(vidPath));

                videoTrimmer2.setDestinationPath(Tools.getExternalFolder(context) +"/.SoundWand/Temp/");

                selectedDuration =15;

            }
        });




        btn30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(processingVideo)
                {
                    return;

                }  //cannot change duration while processing video is ongoing


                // Same purchase gate, for 30 seconds.
                if(!(Boolean)tinydb.getBoolean("thirty_sec_duration_activated"))//if(user is not premium)
                {
                    clickedPremiumButton = btn30;

                    purchasedItem = "thirty_sec_duration_activated";

                    bp.purchase(activity, "thirty_sec_duration_activated");
                    return;
                }

                btn7.setEnabled(true);
                btn10.setEnabled(true);
                btn15.setEnabled(true);
                btn30.setEnabled(false);

                btnAll.setEnabled(true);

                videoTrimmer2.setMaxDuration(30);

                videoTrimmer2.setVideoURI( Uri.parse(vidPath));

                videoTrimmer2.setDestinationPath(Tools.getExternalFolder(context) +"/.SoundWand/Temp/");

                selectedDuration =30;

            }
        });



        btnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(processingVideo)

                {
                    return;

                }  //cannot change duration while processing video is ongoing



                // Same purchase gate; on success the limit is the whole source length.
                if(!(Boolean)tinydb.getBoolean("whole_vid_duration_activated"))//if(user is not premium)
                {
                    clickedPremiumButton = btnAll;

                    purchasedItem = ("whole_vid_duration_activated");

                    bp.purchase(activity, "whole_vid_duration_activated");
                    return;
                }


                btn7.setEnabled(true);
                btn10.setEnabled(true);
                btn15.setEnabled(true);
                btn30.setEnabled(true);

                btnAll.setEnabled(false);


                videoTrimmer2.setMaxDuration(originalVidDuration);

                videoTrimmer2.setVideoURI( Uri.parse(vidPath));

                videoTrimmer2.setDestinationPath(Tools.getExternalFolder(context) +"/.SoundWand/Temp/");


                selectedDuration =originalVidDuration;

            }
        });


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        lp.height =(int)(lp.height / 1.8f);


        dialog.show();
        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Toasts whether the file exists.
     */
    public void checkIfFileExists(String videoFilePath)
    {
        File file = new File(videoFilePath);
        if(file.exists()) toast("exists");
        else toast("file missing");
    }




    /**
     * Matches "mediapicker" anywhere in the lowercased path, so "/x/MediaPicker/a.mp4" is deleted
     * while a file shared from elsewhere is kept.
     */
    public void deleteIfDuplicate(String vidPath) {
        //delete files whose path comes from the media picker

        if( vidPath.toLowerCase().contains("mediapicker")) tinydb.deleteImage(vidPath);

    }



    /**
     * After 16 seconds, clicks the trimmer's save again if no trim result has arrived.
     */
    public void  waitAndCallTrimAgain(final K4LVideoTrimmer2 videoTrimmer2)
    {

        final Runnable callTrimm2 = new Runnable()
        {
            @Override
            public void run() {

                //check if trimmer has trimmed

                if(!trimProcessed)

                {
                    videoTrimmer2.viewButtonSave.callOnClick();
                    toast("processing..");
                }

            }
        };


        Handler handler = new Handler();
        handler.postDelayed(callTrimm2, 16000);

    }






    /**
     * Creates a Toon with an 8-character random id and the chosen length, then extracts the
     * video's audio to a temp WAV. When extraction completes, the video is copied into the project
     * folder, a cover is made, and the SoX pass writes the toon's audio before the editor opens.
     */
    public void processVideoThenOpenAudioEditor(final String videoPath, final int maxAnimLength, final Dialog dialog)

    {

        // The first 8 characters of a random UUID, which are hex digits.
        final Toon toon = new Toon(getRandomSring(8),"");
        toon.maxAnimTime =maxAnimLength;

         //setup dirs and paths for the new toon
         final String id = "Toon" + toon.id;



        currentOutputCount =0;
        maxOutPutCount =50;


        // Creates the folder if needed and returns the file path; the file itself is written
        // later.
        String extractedAudioPath = setupAudioFolder(".SoundWand/Temp/","ExtractedAudio.wav");

        String originalAudioPath = setupAudioFolder(".SoundWand/Toons/"+id+"/","OriginalAudio.wav");


        //set the toon audio path
        toon.sound.originalAudioPath  = originalAudioPath;



        final String vidProjectPath = extractedAudioPath;


        // path of the source video for later deletion
        final String origVidPath = videoPath;


        ShellUtils.ShellCallback shellCallback = new ShellUtils.ShellCallback() {
            @Override
            public void shellOut(String msg) {

            }

            @Override
            public void processComplete(int exitValue) {


                // Runs when FFmpeg finishes, on its callback thread.
                final String id = "Toon" + toon.id;


                //copy the video into the toon folder, then delete the source

                String videoPath = setupAudioFolder(".SoundWand/Toons/"+id+"/","preview.mp4");


                // The video is copied into the project as the preview before its source is
                // removed.
                AudioEditor.copyAndPasteFile(origVidPath,videoPath);
                tinydb.deleteImage(origVidPath);

                //set the video path for the new toon
                toon.previewVideoPath=videoPath;



                //set thumb path from the copied video

                Bitmap videoBitmap = ThumbnailUtils.createVideoThumbnail(videoPath,
                        1);

                String coverPath = tinydb.putImage(".SoundWand/Toons/"+id+"/",
                        "cover.png",videoBitmap);

                // The bitmap is recycled after TinyDB has written it to cover.png.
                recycleBitmap(videoBitmap);

                toon.coverPath =coverPath;


                // Resamples the extracted audio into the toon's original audio path; its
                // completion opens the editor.
                setStrictSampleRate(vidProjectPath, toon, dialog);

            }
        };



        try {

            //extract the audio of the video
            FfmpegController ffmpegController2 = new FfmpegController(context, getTempDirectory());

            ffmpegController2.extractAudio(new MediaDesc(videoPath), "wav", new File(vidProjectPath), shellCallback );

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Lists FFmpeg's codecs with an empty callback; the call only exercises the binary.
     */
    public void probeFFmpeg()
    {
        ShellUtils.ShellCallback shellCallback = new ShellUtils.ShellCallback() {
            @Override
            public void shellOut(String msg) {

            }

            @Override
            public void processComplete(int exitValue) {

            }
        };



        try {
            FfmpegController ffmpegController = new FfmpegController(context, getTempDirectory());

            ffmpegController.listCodecs(shellCallback);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Duration metadata is in ms and is truncated to seconds, so 7,850 ms gives 7; a file without
     * duration metadata makes parseLong throw.
     */
    public int getVideoDurationInSeconds(String videoPath)
    {
        MediaMetadataRetriever retriever =
                new MediaMetadataRetriever();

        retriever.setDataSource(context, Uri.fromFile(new File(videoPath)));
        long time = Long.parseLong( retriever.
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

        int seconds = (int) (time / 1000.0f);


        try { retriever.release(); } catch (IOException e) { }


        return seconds;
    }




    /**
     * Writes a muted copy of the video into the project as its preview, deletes the source, makes
     * a cover, and runs the SoX pass on the given audio.
     */
    public void removeSoundFromVideo(final String videoPath, final Toon toon, final Dialog dialog, final String audioPath)
    {

        final String id = "Toon" + toon.id;


        final String vidProjectPath = setupAudioFolder(".SoundWand/Toons/"+id+"/","preview.mp4");



        ShellUtils.ShellCallback shellCallback = new ShellUtils.ShellCallback() {
            @Override
            public void shellOut(String msg) {

            }

            @Override
            public void processComplete(int exitValue) {


                final String id = "Toon" + toon.id;


                tinydb.deleteImage(videoPath); //delete the source video



                toon.previewVideoPath=vidProjectPath;



                //set  thumb path before returning
                Bitmap videoBitmap = ThumbnailUtils.createVideoThumbnail(vidProjectPath,
                        1);


                String coverPath = tinydb.putImage(".SoundWand/Toons/"+id+"/",
                        "cover.png",videoBitmap);


                recycleBitmap(videoBitmap);
                toon.coverPath  = coverPath;


                setStrictSampleRate(audioPath, toon, dialog);

            }
        };



        try {
            FfmpegController ffmpegController = new FfmpegController(context, getTempDirectory());

            ffmpegController.removeSoundFromVideo(new MediaDesc(videoPath) , new File(vidProjectPath), shellCallback );

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }




    /**
     * SoX writes the audio from audioPath into the toon's originalAudioPath. On completion the
     * dialog closes and the editor opens on the UI thread; if the controller cannot be created,
     * nothing further happens and the dialog stays open.
     */
    public void setStrictSampleRate(String audioPath, final Toon toon, final Dialog dialog) {



        ShellUtils.ShellCallback shellCallback = new ShellUtils.ShellCallback() {
            @Override
            public void shellOut(String msg) {

            }

            @Override
            public void processComplete(int exitValue) {

                dialog.dismiss();


                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {

                    @Override
                    public void doInUIThread() {

                        processAndOpenAudioEditor(toon,true);
                    }
                });

            }
        };



        SoxController soxController = null;
        try {

            soxController = new SoxController(context, shellCallback);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (soxController == null) return;
        soxController.setStrictSampleRate(audioPath, toon.sound.originalAudioPath);


    }



    /**
     * Saves the FFmpeg temp path so onBackPressed can delete it.
     */
    public File getTempDirectory()
    {

        File FFmpegTempFile =  setupCustomFile(".SoundWand/FFmpegTemp");

        tinydb.putString("previewVidFFmpegTempFolder", FFmpegTempFile.getPath());

        return FFmpegTempFile;

    }






     /**
      * Copies skyToon's haptic values into a JSON array in order.
      */
     public JsonArray getHapticIntsArray()
     {


         JsonArray hapticIntsArray  = new JsonArray();



         for(Integer hapticInt : skyToon.haptics.hapticInts)
             hapticIntsArray.add(hapticInt.intValue());



         return hapticIntsArray;

     }

  /**
   * Parses the current BaasBox user's public scope into a HiveUser and caches it in userPublic.
   */
  public   HiveUser getUserPublicProfile()
  {



      JsonObject publicObject = BaasUser.current().getScope(BaasUser.Scope.PUBLIC);



      Gson gson = new Gson();

      userPublic = gson.fromJson(publicObject.toString(), HiveUser.class);


      return userPublic;
  }



    /**
     * Logs out only the shared "exploringUser" account.
     */
    public void logoutIfExploringUser()
    {

        if(getCurrentUser() !=null)
        {
            if(getCurrentUser().getName().equals("exploringUser"))
            {

                BaasUser.current().logout(logoutHandler);


            }

        }

    }




    /**
     * Based only on the "SignedInUser" value in TinyDB.
     */
    public boolean isUserLoggedIn()
    {


        return (getCurrentUserName()!=null);

    }


    /**
     * Reads the user name in the background, then has the UI thread build the ToolBox.
     */
    public void loadUserAndDownloadObjects()
    {


        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob()
        {
            @Override
            public void doOnBackground()
            {


                userName = getCurrentUserName();


                downloadMyObjectsInBG();


            }



        });


    }

    /**
     * Constructs ToolBox with these flags on the UI thread.
     */
    public void downloadMyObjectsInBG()
    {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob()
        {
            @Override
            public void doInUIThread()
            {


                new ToolBox(true, context, true);

            }




        });
    }


    /**
     * Today's date in the default locale's date style.
     */
    public String getformatedTime() {

        DateFormat df = DateFormat.getDateInstance();
        String dateFormatted = df.format(Calendar.getInstance().getTime());

        return dateFormatted;
    }

    /**
     * True only when an active network exists and is connected.
     */
    private boolean isInternetAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Animates on the UI thread, so background callbacks can call it.
     */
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
    /**
     * Animates the bar's "progress" property over progressDuration ms; at the end the value is set
     * exactly and progressDuration goes back to 700.
     */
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






    /**
     * The flag decides whether the SIGN_IN result continues a publish or only refreshes the
     * header.
     */
    public void showSignInDialog(boolean calledright) {
        signInCalledFromPublishDialog = calledright;
        startActivityForResult(new Intent(ToonManager.this, SignInActivity.class), SIGN_IN);
    }

    /**
     * Spins the button around its center, one turn every 350 ms, until its animation is cleared.
     */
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
    /**
     * Signs up a new BaasBox account or logs in an existing one; both report to signInOnComplete.
     */
    private void signupWithBaasBox(boolean newAccount, String username, String password) {
        BaasUser user = BaasUser.withUserName(username);
        user.setPassword(password);

        if (newAccount) {
            user.signup(signInOnComplete);
        } else {
            user.login(signInOnComplete);
        }
    }

    /**
     * After one second, opens sign-in if there is no BaasBox user and the network is up.
     */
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
    /**
     * After 15 seconds, bounces the upload button if it is still enabled, as a reminder to press
     * it.
     */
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

    /**
     * Stores a default "ToonsIveRatedMap" in the public scope as a JSON string and saves it
     * asynchronously; the result is only logged.
     */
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


    /**
     * Static version of rotateBtn: true starts the spin and false clears it, both on the UI
     * thread.
     */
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
    /**
     * For each trashed id: removes it from allToonsList, deletes its project folder and removes it
     * from every user category (positions 2 and up), then stores allToonsList. Callers finish or
     * recreate the activity afterwards, which rebuilds toonObjects and toonCovers.
     */
    public void deleteTrashedToonsActual() {

        for(String toonid: trashList){

            allToonsList.remove(toonid);
            String path = ".SoundWand/Toons/Toon" + toonid;
            // setupCustomFile creates the folder when missing, so there is always a folder for the
            // delete.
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


    /**
     * Replaces the toon's entry by its position in allToonsList and saves it in the background.
     */
    public void updateAndSaveToon(Toon toon) {

        int index = allToonsList.indexOf(toon.id);
        toonObjects.set(index, toon);
        saveToonObject(true, toon);

    }
    /**
     * Saves under "Toon" + id, in the background or on the calling thread.
     */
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
    /**
     * Appends one cover per id in toonList to a copy of toonCovers and swaps it in. A cover is the
     * stored coverIndex frame, else the first frame, else "".
     */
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
    /**
     * In the background, adds each stored Toon and its coverPath in the order of a snapshot of
     * toonList, so grid changes during loading do not affect the loop; toonCoversLoaded goes true
     * at the end.
     */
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


    /**
     * coverIndex past the end falls back to frame 0: index 3 with 2 frames gives frame 0, and no
     * frames gives "".
     */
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


    /**
     * Appends the stored Toon for each id in toonList.
     */
    public void loadToonObjects(){

        for (String toonid : toonList) {


                String id = "Toon" + toonid;
                Toon toon = tinydb.getObject(id, Toon.class);
               toonObjects.add(toon);

        }

    }



    /**
     * Reloads the toon whose id the editor launch stored under "toonid" and refreshes its cover.
     */
    public  void loadEditedtoonsObject(){


         String Id = tinydb.getString("toonid");

        int index = allToonsList.indexOf(Id);
        String id = "Toon" + Id;
        Toon toon = tinydb.getObject(id, Toon.class);
        toonObjects.set(index,toon);
        String cover = getToonCover(toon);
        toonCovers.set(index,cover);

    }

    /**
     * Stores the returned toon at its position in allToonsList and refreshes its cover.
     */
    public  void loadEditedtoonsObject(Toon Toon){
        int index = allToonsList.indexOf(Toon.id);
        toonObjects.set(index,Toon);
        String cover = getToonCover(Toon);
        toonCovers.set(index,cover);
    }

    /**
     * Reads the toon at grid position from TinyDB, bypassing toonObjects.
     */
    public Toon manualyGetToon(int position){
        Toon toon;

        String currentToonid = toonList.get(position);
        String id = "Toon" + currentToonid;
        toon = tinydb.getObject(id, Toon.class);
        return toon;
    }

    /**
     * Like getToonCover, but also falls back to the first frame when the chosen frame's path is
     * "".
     */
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


    /**
     * Shows every stored id, including trashed ones, unlike the drawer's all-videos entry.
     */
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
    /**
     * Title stored under "toon" + id + "Title".
     */
    public String getTitle(int position){


        String currentToonid = toonList.get(position);
        String title = "toon" + currentToonid + "Title";
        return tinydb.getString(title);
    }
    public String getTitle2(String  currentToonid){

        String title = "toon" + currentToonid + "Title";
        return tinydb.getString(title);
    }



    /**
     * Appends the next position and advances maxNum.
     */
    public void updategridview() {

        mGoogleCardsAdapter.add(maxNum);
        mGoogleCardsAdapter.notifyDataSetChanged();
        maxNum++;
    }
    /**
     * Appends the next drawer position; processAndSaveCategory has already inserted the name.
     */
    public void updatecategorylist() {

        mGoogleCardsAdapter2.add(maxNumDrawer);
        mGoogleCardsAdapter2.notifyDataSetChanged();
        maxNumDrawer++;
    }
    /**
     * Reserves positions 0 and 1; the drawer adapter shows its own labels for them.
     */
    public void add2ItemIfEmppty() {

        if (categoryList.isEmpty()) {


            categoryList.add("New Category");

            categoryList.add("All Videos");
            tinydb.putListString("categoryList", categoryList);
        }
    }
    /**
     * On confirm, the toon is trashed and deleted at once, and the activity is recreated to
     * rebuild every list.
     */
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







    /**
     * Creates the folder if needed and returns folder + "/" + filename. File drops a trailing
     * slash from path, so arguments with or without one give the same result.
     */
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

    /**
     * Only marks the id; deleteTrashedToonsActual removes it.
     */
    public void deleteToon(String toon) {
        trashList.add(toon);

    }







    /**
     * Asks for a category name. A blank name only shakes the input, and since AlertDialog buttons
     * close the dialog, nothing is saved; a valid name is saved and may reopen the drawer.
     */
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

    /**
     * A blank title toasts and reopens this dialog; a valid title is kept in mtitle and the canvas
     * picker opens.
     */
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
    /**
     * On grant, clicks the gallery button again so the picker opens.
     */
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
    /**
     * Asks for camera, audio and storage together; on grant it clicks the camera button again.
     */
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
    /**
     * On grant, clicks the given view again when one is passed.
     */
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
    /**
     * Hides the keyboard for the focused view, if any.
     */
    private void hideKeyboard() {

        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Registers a toon made from a video and opens the audio editor or recorder for widget index
     * 0. With stored toons or a non-zero counter, the number is counter + 1 and the toon goes to
     * the front; otherwise it is number 1 in empty lists.
     */
    public void processAndOpenAudioEditor(Toon toonFromVideoRecorder, boolean recordingAudio) {

    if(!allToonsList.isEmpty() || tinydb.getInt("highestNumberEever") != 0) {

        int highestNumberEever =  tinydb.getInt("highestNumberEever");
        int toonNumber =  highestNumberEever +  1;
        String title =  "toon" +  toonNumber + "Title";
        // The title is keyed by the toon number, not by the id.
        tinydb.putString(title, mtitle);

        // The editor reads this id to know which toon to open.
        tinydb.putString("toonid", toonFromVideoRecorder.id);
        toonList.add(0, toonFromVideoRecorder.id);
        allToonsList.add(0, toonFromVideoRecorder.id);

        tinydb.putInt("highestNumberEever", toonNumber);
        tinydb.putListString("allToons", allToonsList);



        String id = "Toon" + toonFromVideoRecorder.id;

        toonFromVideoRecorder.appBuildVersion = getappVersionCode();
        toonObjects.add(0, toonFromVideoRecorder);

        tinydb.putObject(id, toonFromVideoRecorder);

        // An empty cover placeholder keeps toonCovers in step with allToonsList.
        toonCovers.add(0, "");

        // Adds the new grid item before the editor opens.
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

    /**
     * Creates an empty project on the chosen canvas and opens the editor. Ids are "-", 8 random
     * characters, "-" and the toon number: number 5 gives "-1a2b3c4d-5". The counter rule matches
     * processAndOpenAudioEditor.
     */
    public void processandopeneditor(String canvasname) {




        // Closes the canvas picker if it is still open.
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
    /**
     * Overwrites the user's Firebase record with this object.
     */
    public void updateUserObj(User user){
        BasePaths basePaths = this.basePaths;
        basePaths.getNodePath(basePaths.Users).child(user.name).setValue(user);
    }
    /**
     * UUID strings start with 8 hex digits.
     */
    public String getEightRandomSring(){
        UUID uuid = UUID.randomUUID();
        String myRandom = uuid.toString();
        return myRandom.substring(0, 8);
    }
    /**
     * len may be at most 36, the length of a UUID string; larger values throw.
     */
    public String getRandomSring(int len){
        UUID uuid = UUID.randomUUID();
        String myRandom = uuid.toString();
        return myRandom.substring(0, len);
    }
    /**
     * Advances the stored counter, stores the title under the new number and returns an id in the
     * same format as processandopeneditor.
     */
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
    /**
     * Installed versionCode, or 0 if the lookup fails.
     */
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

    /**
     * Mirrors Drive upload progress on the upload bar and, on MEDIA_COMPLETE, starts the video
     * upload to Drive.
     */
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
    /**
     * Mirrors Drive upload progress on the upload bar only.
     */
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
    /**
     * Reads a fresh TinyDB each time; an empty stored name means no user and returns null.
     */
    public String getCurrentUserName(){
       TinyDB  tinydb=  new TinyDB(getApplicationContext());
        String userName = tinydb.getString("SignedInUser");
        if(userName.isEmpty()) return null;
        return userName;
    }

    public void refreshLToonListView(){
     }

    /**
     * Stores the widget index for the editor, opens it under EDIT_TOON and clears cached covers.
     */
    public void openEditor(final int widgetIndex) {
        tinydb.putInt("EditedToonWidgetIndex", widgetIndex);
        Intent audioEditor = new Intent(ToonManager.this, AudioEditor.class);
        startActivityForResult(audioEditor, EDIT_TOON);
        clearListBitmapCache();
    }
    /**
     * Same as openEditor, but the result comes under code 400.
     */
    public void openAudioEditor(final int widgetIndex) {
        tinydb.putInt("EditedToonWidgetIndex", widgetIndex);
        Intent audioEditor = new Intent(ToonManager.this, AudioEditor.class);
        startActivityForResult(audioEditor, REQUEST_CODE_EDIT_AUDIO);
        clearListBitmapCache();
    }

    /**
     * Opens the recorder; its result recreates this activity.
     */
    public void openVideoRecorder(final int widgetIndex) {
        tinydb.putInt("EditedToonWidgetIndex", widgetIndex);
        Intent audioEditor = new Intent(ToonManager.this, VideoRecorder.class);
        startActivityForResult(audioEditor, REQUEST_CODE_RECORD_VIDEO);
        clearListBitmapCache();
    }
    /**
     * Blocks the calling thread; use only off the UI thread.
     */
    public void sleepThread(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Rejects an existing name; otherwise inserts it at position 2, the first user slot, and adds
     * one drawer item.
     */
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

    /**
     * Raw display size in pixels.
     */
    private void getScreenDimensions() {
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = display.getWidth(); 
        screenHeight= display.getHeight();
	}

    /**
     * Posts the grid refresh to the UI thread for background callers.
     */
    public void notifyDatasetChangedOnUI() {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                mGoogleCardsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Null-tolerant recycle.
     */
    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }


    /**
     * Resolves a content URI to a file path by querying the DATA column; the branch depends on the
     * first characters of the release string, so "4.4" uses CursorLoader and "12" uses the last
     * branch. A missing column returns null; an empty result for a file URI uses the URI's path.
     */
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
            if((result==null||result.isEmpty())&&contentUri.getScheme().compareTo("file")==0){
                result = contentUri.getPath();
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
    /**
     * The flag is now stored, so the replayed click selects the duration.
     */
    void activateClickedPremiumButton(){
        if (clickedPremiumButton!=null) {
            clickedPremiumButton.performClick();
        }
    }
    /**
     * Higher duration tiers also set every lower flag, so buying 30 seconds unlocks 10 and 15 too.
     * Canvas purchases unlock the canvas named in "canvasInCart" and open it, and "remove_logo"
     * reruns the share dialog's remove-logo click.
     */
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
    /**
     * Consumes the purchase asynchronously so it can be bought again; the result callbacks do
     * nothing.
     */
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


    /**
     * Drawer items are positions in categoryList; positions 0 and 1 show fixed labels.
     */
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
            // Rows are recycled, so the highlighted row's background is set again when it is
            // bound.
            if (clickedCategory == categoryIndex) {
                FrameLayout drawerListItem = (FrameLayout) view.findViewById(R.id.drawerlistitem);
                drawerListItem.setBackgroundResource(R.drawable.draweritemclicked);
            }
            return view;
        }
    }
    public void handleException(Exception firebaseException) {
    }

    /**
     * Grid items are positions in toonList. Each card shows cover, progress, mod badge and a
     * publish-state icon, with edit, upload and share actions.
     */
    private class GoogleCardsAdapter extends ArrayAdapter<Integer> {
        View view;

        private class ViewHolder {
            TextView widgetIndex;
            ImageView toonCover, editToon, uploadToon, shareToon, modIndicator;
            HoloCircularProgressBar toonProgress;
        }

        ViewHolder viewHolder;

        /**
         * Cache limit is 1/20 of the heap in KiB, matching sizeOf: a 256 MiB heap gives 262,144 /
         * 20 = 13,107 KiB.
         */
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
            // The position written here is what getWidgetIndex reads in the click handlers.
            viewHolder.widgetIndex.setText(toonIndex+"");

            // Once loading finished, the toon comes from toonObjects through its position in
            // allToonsList; before that it is read from TinyDB.
            if (toonCoversLoaded) {
                toon = toonObjects.get(allToonsList.indexOf(toonList.get(toonIndex)));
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

            // A toon counts as complete once it reached 6.5 seconds and has at least one aux audio
            // layer.
            if(toon.frames.toonReachedSixPointFiveSec&&!toon.sound.auxLayerPathList.isEmpty()){
                animCompleted = 1;
            }
            // Icon order: an edited published toon shows update, a published one the globe, a
            // complete unpublished one the bouncing upload icon, and anything else shows none.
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
            // Needs audio permission first. The position is read from the card, the id is stored
            // for the editor's return, and the editor opens.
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
        	// Re-reads the toon from TinyDB. An edited, complete, published toon is republished, a
        	// published one opens the viewer, and a complete one is published; otherwise the user
        	// is told what is missing.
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
            // Sharing needs recorded sound; the toon's compile count is increased before the
            // dialog opens.
            viewHolder.shareToon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int widgetIndex = getWidgetIndex((View) view.getParent().getParent());
                     Toon toon;
                     if (toonCoversLoaded) {
                         toon = toonObjects.get(allToonsList.indexOf(toonList.get(widgetIndex)));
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
        /**
         * With every toon listed, toonCovers is read by grid position; otherwise through the id's
         * position in allToonsList. Before loading ends or after a deletion, the cover is computed
         * from the Toon.
         */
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
        /**
         * Same cover choice as getCoverPath, shown through the memory cache at 310 x 178 px.
         */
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
        /**
         * Keeps the first bitmap cached for a key.
         */
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }
        /**
         * Cache errors count as a miss.
         */
        private Bitmap getBitmapFromMemCache(String key) {
        	try {
	            return mMemoryCache.get(key);
	         }catch (Exception e) {
	        	 return null;
			}
        }
    }

    /**
     * Posts to the UI thread so background jobs can call it; shown long and centered.
     */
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
    /**
     * The unchecked cast lets any Throwable leave a method without declaring it, and the return
     * type lets callers write throw rethrow$(e).
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable ex) throws T {
        throw (T) ex;
    }

    public void uploadVideoAndNewDocToBaasBox(Toon toon,String title){



    }
}
