/*
 * Runs an email/password sign-in screen on Firebase Auth. Once the root layout is first laid out,
 * the activity reads the screen size and shows a dialog with two tabs: new user (create an
 * account) and existing user (sign in). The tabs set isNewUser, which decides which checks run and
 * whether signupFireBaseAuth creates an account or signs in. The sign-in tap validates the fields
 * on an AsyncJob background job and posts status text, bounce animations, the spinner and toasts
 * back to the main thread; the shared authenticating flag refuses further taps until a failure
 * clears it. A successful result dismisses the dialog, and its dismiss listener finishes the
 * activity with RESULT_OK.
 */
package com.alroza.soundwand;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.AsyncJob.OnBackgroundJob;
import com.alroza.flipplanet.util.AsyncJob.OnMainThreadJob;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.BasePaths;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignInActivity extends Activity {

	BasePaths basePaths;


	private LinearLayout mRootLayout;
	/**
	 * Filled from the default display on first layout; screenHeight sizes the dialog and the
	 * root-layout resize, so both read 0 if used before getScreenDimensions runs.
	 */
	private int screenWidth, screenHeight;

	private FirebaseAuth mAuth;

	/**
	 * True means account creation and false means sign-in; it starts true and only the two tab
	 * buttons change it.
	 */
	boolean isNewUser;

	TinyDB tinydb;
	/**
	 * Application context; toast() builds every Toast with it and TinyDB is created from it.
	 */
	Context context;
	/**
	 * Kept as a field so the Firebase completion callbacks can dismiss it after a successful
	 * sign-up or sign-in.
	 */
	Dialog sDialog;
	
	/**
	 * True from the start of a sign-in tap's background job until validation fails, the network is
	 * missing or Firebase reports failure; while true, tab and sign-in taps only toast
	 * "authenticating...".
	 */
	boolean authenticating;
	/**
	 * Generation counter for status messages: each message increments it and hands the new value
	 * to waitAndAlphaOutTV, which fades the text only if no later message has bumped it.
	 */
	int alphaOutToken;
	
	/**
	 * Fields rather than locals so signupFireBaseAuth can stop the spinner and reveal the reset
	 * button.
	 */
	Button forgotPwdBtn;	ImageButton signInBtn;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		context = getApplicationContext();
		tinydb = new TinyDB(context);

		setContentView(R.layout.activity_sign_in);

		basePaths = new BasePaths();
		mAuth = FirebaseAuth.getInstance();
		
		mRootLayout = (LinearLayout) findViewById(R.id.sign_in_layout_root);
		isNewUser = true;
		authenticating = false;
		alphaOutToken = 0;
		
		// Dialog creation waits for the first layout pass; see setListeners.
		setListeners();
		
		
	}

	 public void setListeners(){
		 // Global-layout callbacks fire on every layout pass, so the listener removes itself first
		 // and the dialog is shown once; the screen size is read before showSignInDialog because
		 // the dialog height comes from screenHeight.
		 mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					SignInActivity.removeOnGlobalLayoutListener(mRootLayout, this);
					getScreenDimensions();
					showSignInDialog(false);
				}
			});
			
	 }
	
	
	
	public void showSignInDialog(boolean stumpedUser){
		// Each call replaces the sDialog field with a new dialog; touches outside it do not close
		// it.
		sDialog = new Dialog(SignInActivity.this);

		sDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		sDialog.setCanceledOnTouchOutside(false);
		sDialog.setContentView(R.layout.sign_in_dialog_with_ps_recovery);
		final Button newUserBtnTab, existingUserBtnTab;
		final EditText userNameTb, passwordTb;
		final TextView statusTv;

		newUserBtnTab = (Button) sDialog.findViewById(R.id.new_user_tab_Btn);
		existingUserBtnTab = (Button) sDialog.findViewById(R.id.existing_user_tab_Btn);


		userNameTb = (EditText) sDialog.findViewById(R.id.userName_textBox);
		passwordTb = (EditText) sDialog.findViewById(R.id.password_textBox);
		statusTv = (TextView) sDialog.findViewById(R.id.credintials_advisor);
		forgotPwdBtn = (Button) sDialog.findViewById(R.id.forgot_password_btn);
		signInBtn = (ImageButton) sDialog.findViewById(R.id.login_signUp_btn);
		
		// Initial hints match new-user mode, the mode isNewUser starts in.
		userNameTb.setHint("Email");
		passwordTb.setHint("New password");
		statusTv.setText("");
		
		newUserBtnTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (authenticating){
					toast("authenticating...");
					return;
				}	
				// Disabling the active tab marks it as selected and stops it from being tapped
				// again; switching modes clears both fields.
				newUserBtnTab.setEnabled(false);
				existingUserBtnTab.setEnabled(true);
				userNameTb.setHint("Email");
				passwordTb.setHint("New password");
				userNameTb.setText("");
				passwordTb.setText("");
				isNewUser = true;
			}
		});

		existingUserBtnTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (authenticating){
					toast("authenticating...");
					return;
				}
				newUserBtnTab.setEnabled(true);
				existingUserBtnTab.setEnabled(false);
				userNameTb.setHint("Email");
				passwordTb.setHint("Your password");
				userNameTb.setText("");
				passwordTb.setText("");
				isNewUser = false;
			}
		});


		signInBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				if (authenticating){
					toast("authenticating...");
					return;
				}
				
				// Validation and the Firebase call start off the main thread; the status text,
				// spinner and toasts are changed only through AsyncJob.doOnMainThread, directly or
				// via the helpers.
				AsyncJob.doInBackground(new OnBackgroundJob() {
					
					@Override
					public void doOnBackground() {
						final String email,pass;
						rotateBtn(signInBtn);
						// Set before any check so a second tap during validation is refused; every
						// failing branch below clears it again and stops the spinner.
						authenticating = true;
						
						// The email is lower-cased before it is validated and sent to Firebase;
						// the password is used exactly as typed.
						email = userNameTb.getText().toString().toLowerCase();
						pass = passwordTb.getText().toString();
						if (isNewUser){
							// New accounts need a non-empty, valid email and a password of at
							// least 5 characters; credintialsOkay shows the reason for the first
							// rule that fails.
							if (credintialsOkay(userNameTb, passwordTb ,statusTv ,signInBtn)){
								if (isInternetAvailable()){
									signupFireBaseAuth(isNewUser, email, pass);
									
								}else{
									authenticating = false;
									stopRotatingBtn(signInBtn);
								}
							}else{
								authenticating = false;
								stopRotatingBtn(signInBtn);
							}
						}else{
							// Existing users skip the length rule: a valid email and non-blank
							// fields are all that is checked before signing in.
							boolean validEmail = isValidEmail(email);
							if (!validEmail){
								AsyncJob.doOnMainThread(new OnMainThreadJob() {
									
									@Override
									public void doInUIThread() {
										statusTv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
										statusTv.setAlpha(1);
										statusTv.setText("Enter a valid email");
										
										alphaOutToken++;
										waitAndAlphaOutTV(statusTv, alphaOutToken);
										YoYo.with(Techniques.Bounce).duration(300).playOn(userNameTb);
							        
									}
								});
							}
							if (fieldsAreEmpty(userNameTb, passwordTb ,statusTv) || !validEmail){
								authenticating = false;
								stopRotatingBtn(signInBtn);
								return;
							}
							signupFireBaseAuth(isNewUser, email, pass);
						}
						

					}
				});



			}

			
		});
		
		// This tap is not guarded by authenticating: a reset email is requested whenever the box
		// holds a valid address, nothing happens otherwise, and Firebase's outcome is toasted.
		forgotPwdBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {

				final String email = userNameTb.getText().toString().toLowerCase();
				if (isValidEmail(email)){
					mAuth.sendPasswordResetEmail(email)
		            .addOnCompleteListener(new OnCompleteListener<Void>() {
		                @Override
		                public void onComplete(Task<Void> task) {
		                    if (task.isSuccessful()) {
		                        toast("We have sent you a password reset email");
		                    }else{
		                    	toast(task.getException().getLocalizedMessage());
		                    }
		                }
		            });
				}
					
			}
		});
		
		

		
		// Any dismissal ends the activity with RESULT_OK; successful sign-up and sign-in both
		// dismiss the dialog.
		sDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});


		// Full-width dialog whose height is 4/9 of the screen: for screenHeight 1920, newHeight is
		// 640 and lp.height is 640 + 213 = 853 pixels; the attributes are applied after show().
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(sDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		int newHeight = (int)((screenHeight/3f));
		lp.height = newHeight + (int)(newHeight/3f);
		sDialog.show();
		Log.d("Simple notice:", "dialog should be shown now");
		sDialog.getWindow().setAttributes(lp);

	}

	/**
	 * Returns true when the username or password is blank after trimming, checking the username
	 * first so only one message appears; the message and bounce are posted to the main thread, so
	 * the result returns before they show.
	 */
	public boolean fieldsAreEmpty(final EditText uNameBox ,final EditText pWordBox,final TextView statusTv){
		final String userName , password;
		boolean retVal = false;
		userName = uNameBox.getText().toString();
		password = pWordBox.getText().toString();
		
		if (userName.trim().equals("")){
			AsyncJob.doOnMainThread(new OnMainThreadJob() {
				
				@Override
				public void doInUIThread() {
					statusTv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
					statusTv.setAlpha(1);
					statusTv.setText("Username cannot be empty");
					
					
					alphaOutToken++;
        		
					waitAndAlphaOutTV(statusTv, alphaOutToken);
					YoYo.with(Techniques.Bounce).duration(300).playOn(uNameBox);
		        
				}
			});	
			retVal = true;
		}else if (password.trim().equals("")){
			AsyncJob.doOnMainThread(new OnMainThreadJob() {
				
				@Override
				public void doInUIThread() {
					// Password messages use bottom gravity and username or email messages use top
					// gravity within the status view.
					statusTv.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					statusTv.setAlpha(1);
					statusTv.setText("Password cannot be empty");
					
					
					alphaOutToken++;
        		
					waitAndAlphaOutTV(statusTv, alphaOutToken);
					YoYo.with(Techniques.Bounce).duration(300).playOn(pWordBox);
		        
				}
			});	
			retVal =  true;
		}
			
		return retVal;
		
	}
		
	
	
	
	
	
	/**
	 * Checks the new-account rules in order (empty email, malformed email, empty password, short
	 * password) and stops at the first failure, posting its message and bouncing the offending
	 * field.
	 */
	public boolean credintialsOkay(final EditText uNameBox ,final EditText pWordBox,final TextView statusTv ,final ImageButton signUpBtn){
		final String uName,password;
		
		uName = uNameBox.getText().toString().toLowerCase();
		password =  pWordBox.getText().toString();
		
		if (uName.trim().equals("")){
			AsyncJob.doOnMainThread(new OnMainThreadJob() {
				
				@Override
				public void doInUIThread() {
					statusTv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
					statusTv.setAlpha(1);
					statusTv.setText("Email cannot be empty");

					YoYo.with(Techniques.Bounce).duration(300).playOn(uNameBox);
        		
					alphaOutToken++;
					waitAndAlphaOutTV(statusTv, alphaOutToken);
		        
				}
			});	
			
			return false;
		}else if(!isValidEmail(uName)){
			AsyncJob.doOnMainThread(new OnMainThreadJob() {
				
				@Override
				public void doInUIThread() {
					
					statusTv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
					statusTv.setAlpha(1);
					statusTv.setText("Enter a valid email adress");

					YoYo.with(Techniques.Bounce).duration(300).playOn(uNameBox);
        		
					alphaOutToken++;
					waitAndAlphaOutTV(statusTv, alphaOutToken);
		        
				}
			});	
			
			return false;
			
		}else if (password.trim().equals("")){
			AsyncJob.doOnMainThread(new OnMainThreadJob() {
				
				@Override
				public void doInUIThread() {
					
					statusTv.setAlpha(1);
					statusTv.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					statusTv.setText("Password cannot be empty");
					
					alphaOutToken++;
					waitAndAlphaOutTV(statusTv, alphaOutToken);
					YoYo.with(Techniques.Bounce).duration(300).playOn(pWordBox);
		        
		        
				}
			});	
			return false;
		}else if(password.length()<5){
			AsyncJob.doOnMainThread(new OnMainThreadJob() {
				
				@Override
				public void doInUIThread() {
					
					statusTv.setAlpha(1);
					statusTv.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					statusTv.setText("Your password is too short");
					alphaOutToken++;
					waitAndAlphaOutTV(statusTv, alphaOutToken);
					YoYo.with(Techniques.Bounce).duration(300).playOn(pWordBox);
		        
				}
			});	
			return false;
		}else{
			return true;
		}
	
		
	}
	
	
	public boolean isValidEmail(String email) 
	{
	    String EMAIL_PATTERN = "^[a-zA-Z0-9_+&*-]+(?:\\." + "[a-zA-Z0-9_+&*-]+)*@" + 
	                           "(?:[a-zA-Z0-9-]+\\.)+[a-z" + 
	                           "A-Z]{2,7}$";
	    Pattern pattern;
	    Matcher  matcher;
	    
	    pattern  = Pattern.compile(EMAIL_PATTERN);
	    
	    if( email == null)
	        return false;
	    
	    matcher  = pattern.matcher(email);
	    return matcher.matches();
	}
	 /**
	  * Spins the button about its centre, one turn per 350 ms, repeating until stopRotatingBtn
	  * clears the animation; the size is read on the main thread when the posted job runs.
	  */
	 public void  rotateBtn(final ImageButton btn){
		 AsyncJob.doOnMainThread(new OnMainThreadJob() {

			@Override
			public void doInUIThread() {
				final float pivotX,pivotY;
				 pivotX = (float)btn.getWidth() / 2;
				 pivotY = (float)btn.getHeight() / 2;
					RotateAnimation rAnim = new RotateAnimation(0f, 360f, pivotX, pivotY);
					rAnim.setRepeatCount(Animation.INFINITE);
					rAnim.setDuration(350);
					
					btn.startAnimation(rAnim);
			}
		});
			
	}
	
	 /**
	  * Posted to the main thread so the background job and the Firebase callbacks can both call
	  * it.
	  */
	 public void  stopRotatingBtn(final ImageButton btn){
		 AsyncJob.doOnMainThread(new OnMainThreadJob() {

			@Override
			public void doInUIThread() {
				btn.clearAnimation();
			}
		});
			
	}
	 
	 
	 // Fades the text out after a delay unless a newer message was shown meanwhile
	 public void waitAndAlphaOutTV(final TextView tv,final int token){
		 // Example: message A takes token 1 and message B appears 2 s later with token 2; at 4 s
		 // A's runnable sees 2 ≠ 1 and leaves the text, and at 6 s B's runnable fades it over 500
		 // ms.
		 Runnable runnable = new Runnable() { 
			
			@Override
			public void run() {
				if (token == alphaOutToken) 
					tv.animate().alpha(0f).setDuration(500).start();
				
			}
		};
    	// new Handler() binds to the calling thread's Looper; every caller here runs inside
    	// doInUIThread, so the delayed fade runs on the main thread.
    	new Handler().postDelayed(runnable, 4000);
    }
	
	
	
	
	/**
	 * The parameter, not the field, chooses between creating an account and signing in. The
	 * listeners are tied to the activity, so the Tasks API drops them if it stops first. On
	 * success the dialog is dismissed, which finishes the activity; on failure the spinner stops,
	 * authenticating is cleared for a retry and Firebase's message is toasted.
	 */
	private void signupFireBaseAuth(boolean isNewUser,String email,String password){
			if (isNewUser){
				mAuth.createUserWithEmailAndPassword(email, password)
	            .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
	                @Override
	                public void onComplete(Task<AuthResult> task) {
	                	if(task.isSuccessful()){
	                		toast("Youre now signed in");
	                		mAuth.getCurrentUser();
	                		sDialog.dismiss();
	                	}else{
	                		toast("Couldnt create account");
	                		toast(task.getException().getLocalizedMessage());
	                		stopRotatingBtn(signInBtn);
							authenticating = false;
	             	   
	                	}
	   
	                   
	                }
	            });
			}else{
				mAuth.signInWithEmailAndPassword(email, password)
	            .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
	                @Override
	                public void onComplete(Task<AuthResult> task) {
	                    if (task.isSuccessful()) {
	                        toast("Youre now signed in");
	                        sDialog.dismiss();
	                    } else {
	                    	stopRotatingBtn(signInBtn);
	    					authenticating = false;
	    					toast("Authentication failed");
	    					toast(task.getException().getLocalizedMessage());
	    					// A failed sign-in shows the reset button so the user can request a
	    					// reset email for the typed address.
	    					forgotPwdBtn.setVisibility(View.VISIBLE);
	                    }
	                }
	            });
			}
			
			
	}
	
	public void downloadMyObjectsInBG() {
		AsyncJob.doOnMainThread (new OnMainThreadJob() {
			@Override
			public void doInUIThread() {
			}
	    });
	}
	
	/**
	 * Writes the count to TinyDB under "publishedToonsCount", replacing any earlier value.
	 */
	public void saveToonCount(int count){
		tinydb.putInt("publishedToonsCount", count);
	}
	/**
	 * Returns today's date only, in the default locale's medium date style, with no time of day.
	 */
	public String getformatedTime(){
	    	
	    	String retVal = "";
	    	 DateFormat df = DateFormat.getDateInstance();

	    	 Calendar calobj = Calendar.getInstance();
	    	 retVal = df.format(calobj.getTime());
	    	return retVal;
	    	
	    }

	/**
	 * True only when an active network exists and reports connected; otherwise it toasts a prompt
	 * to check the connection, and toast posts to the main thread, so this works from the
	 * background job.
	 */
	private boolean isInternetAvailable() {
		boolean retVal = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		retVal = activeNetwork != null && activeNetwork.isConnected();
		if(!retVal)
			toast("pls check your internet connection");

		return retVal;
	}
	

	public void setRootLayoutDimensions(){
		// Full width and half the screen height; screenHeight must already be set by
		// getScreenDimensions, or the height is 0.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)screenHeight/2);
		mRootLayout.setLayoutParams(lp);
	}
	
	/**
	 * Display.getWidth and getHeight are deprecated, hence the suppression; they give the display
	 * size in pixels.
	 */
	@SuppressWarnings("deprecation")
	private void getScreenDimensions() {
		WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();
	}
	

	
	
	
	/**
	 * Takes height before width and swaps them back for createScaledBitmap; filtering is off.
	 */
	public static Bitmap resizeBitmap(Bitmap bm, int newHeight, int newWidth) {
		return Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
	}
	
	public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
		// API 16 renamed the removal method; older devices have only removeGlobalOnLayoutListener.
		if (Build.VERSION.SDK_INT < 16) {
			
			
			v.getViewTreeObserver().removeGlobalOnLayoutListener(listener); 
			
		} else {
			v.getViewTreeObserver().removeOnGlobalLayoutListener(listener); 
		}
	}
	/**
	 * Null is ignored; a recycled bitmap must not be drawn afterwards.
	 */
	public void recycleBitmap(Bitmap bitmapToRecycle){
		if (bitmapToRecycle!=null){
			bitmapToRecycle.recycle();
		}
	}
	
	
	/**
	 * Posted to the main thread so background jobs and callbacks can call it; every toast uses the
	 * long duration.
	 */
	public void toast(final String hey){
		AsyncJob.doOnMainThread(new OnMainThreadJob() {
			
			@Override
			public void doInUIThread() {
				Toast.makeText(context,  hey, Toast.LENGTH_LONG).show();
	        
			}
		});	
	}
	
	
	/**
	 * Returns the signed-in user's display name, or null when nobody is signed in.
	 */
	public String getCurrentUserName(){
		String name = null;
		
		FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

		if (currentUser != null) {
			
			return currentUser.getDisplayName();
		}
		
		return name;
		
	}
	
	/**
	 * Firebase uid of the signed-in user, or null when nobody is signed in.
	 */
	public String getUserID(){
		FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

		if (currentUser != null) {
			
			return currentUser.getUid();
		}
		
		return null;
	}

	
}
