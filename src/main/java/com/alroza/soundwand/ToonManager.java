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
import com.lexbbb.uploadservice.UploadService;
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

public class ToonManager extends Activity implements BillingProcessor.IBillingHandler{


	public YouTubePlayer activeYoutubePlayer;
	boolean recordAudioPermisionGranted;
	boolean readWritePermisionGranted;
	ArrayList<String> categoryList;
	private PopupMenu popupMenu;
	private PopupMenu popupMenu2;
	public BillingProcessor bp;
	String newCategory;
	int clickedCategory ;
	int clickedCategory2;
	String purchasedItem;
	ImageButton   fromCameraBtn;
	View cheatOneTV,cheatTwoTV;
	ToolTipRelativeLayout toolTipRelativeLayout;
	GifDrawable gifDrawable;
	LinearLayout removeLogoView;
	Button clickedPremiumButton;

	boolean wentToPublishTools;
	EditText titleTB,descriptionTB;
	boolean titleEntered;
	ArrayList<String> toonList; 
	ArrayList<String> toonTitles;
	HashMap<String,String> canceledUploads;
	boolean initializedRun;
	ListView drawerListview;
	LruCache<String, Bitmap> mMemoryCache;
	String userName;
	String mEmail;
	private FirebaseAuth mAuth;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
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
	boolean pBar1isAnimating;  
	boolean existingUser;
	int toonAction;
	TextView usernameDisplay;
	ImageView profilePic;
	Activity activity;
	String myUserName; 
	int longClickedGridposition,longClickedDrawerposition;
	public Dialog canvasesDialog;
	boolean purchasedRemoveLogo;
	boolean removeLogoClickedWhileBuilding;
	boolean authenticating;
	private final int 	REQUEST_CODE_EDIT_AUDIO = 400,REQUEST_CODE_RECORD_VIDEO = 600;
	static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
	static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1001; 
	ProgressMonitor zipProgressMonitor;
	
	boolean readyToUplaoadZip;
	boolean  instructedToPlay ;boolean isAllToons;
	ArrayList<String> allToonsList ;
	Dialog pDialog,sDialog;
	public TinyDB tinydb;
	boolean processingVideo;
	int  alphaOutToken ;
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
	int retryAction;boolean cameraPermisionGranted;
	ArrayList<String> trashList;
	boolean toonCoversLoaded;
	int selectedDuration;
	int progressDuration  ;
	ImageButton fromFileBtn;
	boolean previewPlaying;
	int oldClickedCategory;
	boolean isNewUser;
	HoloCircularProgressBar builderPbar; 
	HoloCircularProgressBar uploadProBar;
	int screenWidth;
	int screenHeight;
	boolean uploadingToonWasPublished;
	CheckBox updateParentCheckBox;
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
	String zipLocation;
	int uploadVidToDriveRetryCount;
	int uploadZipRetryCount;
	HiveUser userPublic;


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

	String continent;
	Bitmap userPicBm;
	String uploadedPicID =null;
	boolean uploading;
	private static final int EDIT_TOON = 100 ;
	private static final int PUBLISH_TOOLS = 700 ;
	private static final int EDIT_USER_PICTURE = 200 ;
	private static final int SIGN_IN = 300 ;
	private static final int RETRY_SIGN_IN = 500 ;
	private static final int RETRY_UPLOAD_ZIP = 600 ;
	private static final int VIEW_TOON_PAGE =400;

	private static final int ONE = 1, TWO = 2, THREE = 3, FOUR = 4, FIVE = 5,SIX = 6;
	int videoDuration; boolean trimProcessed;
	int currentOutputCount,maxOutPutCount = 50;

	public class ProjectIds {
		String projectZipID;
		String vidID;
		String coverImageID;
	}

	ProjectIds uploadingProjectIDs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getApplicationContext();
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		int receivingFile = 0;
		if (Intent.ACTION_SEND.equals(action)&& type != null) { 
			if (type.startsWith("video/")) {receivingFile = 1;}
		}
		 
		// a second instance is only allowed when a video is shared to the app
		if (receivingFile == 0) { 
			if (!isTaskRoot()) { 
				this.finish();  
				return;
			}} 

		basePaths = new BasePaths();  
		
		UploadService.NAMESPACE = "com.alroza.toonhive";
		setContentView(R.layout.toon_manager);

		tinydb = new TinyDB(context);
		activity = this;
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
		allToonsList =  (ArrayList<String>) (toonList = tinydb.getListString("allToons")).clone() ;
		toonObjects = new ArrayList<Toon> ();
		toonCoversLoaded = false;
		toonCovers = new ArrayList<String>();
		trashList=new ArrayList<String>();  
		canceledUploads = new HashMap<String,String>();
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
		
		tinydb.putBoolean("canvas1unlocked",true);
		
		boolean tipsHasShownOnToonManager = tinydb.getBoolean("tipsHasShownOnToonManager");
		 
		
		if (!(tipsHasShownOnToonManager)) { 
			toolTipRelativeLayout.setVisibility(View.VISIBLE);
			 
			showToolTip(fromFileBtn,"From gallery", Color.parseColor("#62b4f5") ); 
			showToolTip(fromCameraBtn,"Record with effects", Color.parseColor("#62b4f5") );
			
			tinydb.putBoolean("tipsHasShownOnToonManager",true);}
		
		
		maxNum = toonList.size(); 
		categoryList=  tinydb.getListString("categoryList") ; 
		add2ItemIfEmppty();

		maxNumDrawer = categoryList.size() ;
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout) ;
		drawerListview = (ListView) findViewById(R.id.left_drawer);   
		gridView = (GridView) findViewById(R.id.toons_grid) ;
		if (Tools.isTablet(context))gridView.setNumColumns(2);  
		

		mGoogleCardsAdapter2 = new GoogleCardsAdapterdrawer(this);
		drawerListview.setAdapter(mGoogleCardsAdapter2);
		mGoogleCardsAdapter2.addAll(getItemsdrawer());



		mGoogleCardsAdapter = new GoogleCardsAdapter();
		mGoogleCardsAdapter.addAll(getItems());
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
		processingVideo = false; clickedCategory = -1;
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
		setListners();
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

		int launchCount = tinydb.getInt("launchCount");
		loadToonObJAndCovers();
		tinydb.putInt("launchCount",++launchCount);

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
		
		bp = BillingHolder.getInstance().getBp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseYoutubePlayerIfPlaying();
	}


	@Override
	public void onBackPressed() {

		if (! (trashList.isEmpty() ) && !aToonUploading) {
			mGoogleCardsAdapter2.clear();
			mGoogleCardsAdapter.clear();
			AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() { 
				public void doOnBackground() {    
					DeleteRecursive(new File(tinydb.getString("previewVidFFmpegTempFolder"))); 
					DeleteRecursive(setupCustomFile(".ToonHive/Temp"));
					DeleteRecursive(setupCustomFile(".SoundWand/Temp"));
				}});

			deleteTrashedToonsActual();
		}//end if a toon is trashed
		super.onBackPressed();


	}

	


	ArrayList<Toon> toonObjects ;

	ArrayList<String>	toonCovers ;  

	@Override
	protected void onDestroy() {
		if (bp != null) {
			bp.release();
		}

		super.onDestroy();


	}



}
