package com.alroza.learnstation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.alroza.flipplanet.ToolBox;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.ObjectGetter;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.User;
import com.alroza.soundwand.MyService;
import com.alroza.soundwand.R;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.text.DateFormat;
import java.util.Calendar;

public class SignInActivity extends Activity {
    BasePaths basePaths;
    Context context;
    TinyDB tinydb;

    private LinearLayout mRootLayout;

    private int screenHeight;
    private int screenWidth;

    Dialog sDialog;

    boolean isNewUser;

    int alphaOutToken;
    boolean authenticating;
    ImageButton signInBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context= getApplicationContext();

        tinydb = new TinyDB(context);

        setContentView(R.layout.activity_sign_in);

        basePaths = new BasePaths();

        mRootLayout = (LinearLayout) findViewById(R.id.sign_in_layout_root);

        isNewUser = true;

        authenticating = false;
        alphaOutToken =0;

        setListeners();

    }

    public void setListeners(){

        mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                removeOnGlobalLayoutListener(mRootLayout, this);
                getScreenDimensions();
                showSignInDialog(false);
            }
        });
    }

    public void showSignInDialog(boolean showIntroLine){

        sDialog = new Dialog(SignInActivity.this );

        sDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sDialog.setCanceledOnTouchOutside(false);

        sDialog.setContentView(R.layout.sign_in_dalog);

        final Button newUserBtnTab = (Button) sDialog.findViewById(R.id.new_user_tab_Btn);
        final Button existingUserBtnTab = (Button) sDialog.findViewById(R.id.existing_user_tab_Btn);

        final EditText userNameTb = (EditText) sDialog.findViewById(R.id.userName_textBox);
        final EditText passwordTb = (EditText) sDialog.findViewById(R.id.password_textBox);

        final TextView statusTv = (TextView) sDialog.findViewById(R.id.credintials_advisor);
        signInBtn = (ImageButton) sDialog.findViewById(R.id.login_signUp_btn);

        userNameTb.setHint("New UserName");
        passwordTb.setHint("New password");
        statusTv.setText("");

        newUserBtnTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(authenticating){
                    toast("authenticating...");
                }
                else {
                    newUserBtnTab.setEnabled(false);
                    existingUserBtnTab.setEnabled(true);
                    userNameTb.setHint("New UserName");
                    passwordTb.setHint("New password");
                    userNameTb.setText("");
                    passwordTb.setText("");
                    isNewUser = true;
                }
            }

        });

        existingUserBtnTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(authenticating){
                    toast("authenticating...");
                }
                else {
                    newUserBtnTab.setEnabled(true);
                    existingUserBtnTab.setEnabled(false);
                    userNameTb.setHint("Your UserName");
                    passwordTb.setHint("Your password");
                    userNameTb.setText("");
                    passwordTb.setText("");
                    isNewUser = false;
                }
            }
        });


        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(authenticating){
                    toast("authenticating...");
                }
                else {
                    AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                        @Override
                        public void doOnBackground() {

                            rotateBtn(signInBtn);
                            authenticating = true;

                            String userName = userNameTb.getText().toString().toLowerCase();
                            String password = passwordTb.getText().toString();

                            if(isNewUser){
                                if(credintialsOkay(userNameTb, passwordTb, statusTv, signInBtn)){
                                    if(isInternetAvailable()){
                                        signupWithBaasBox(isNewUser, userName, password);
                                    }
                                    else{
                                        stopRotatingBtn(signInBtn);
                                    }
                                }
                                else{
                                    stopRotatingBtn(signInBtn);
                                }
                            }
                            else{
                                boolean correctFormat = true;
                                if(!userName.matches("[a-zA-Z0-9]*")){
                                    correctFormat = false;
                                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                        @Override
                                        public void doInUIThread() {
                                            statusTv.setGravity(Gravity.TOP|Gravity.CENTER);
                                            statusTv.setAlpha(1);
                                            statusTv.setText("UserNames can only contain letters and numbers");
                                            alphaOutToken += 1;
                                            waitAndAlphaOutTV(statusTv, alphaOutToken);
                                            YoYo.with(Techniques.Bounce).duration(300).playOn(userNameTb);
                                        }
                                    });
                                }
                                if(fieldsAreEmpty(userNameTb, passwordTb, statusTv) || !correctFormat){
                                    stopRotatingBtn(signInBtn);
                                }else{
                                    signupWithBaasBox(isNewUser, userName, password);
                                }
                            }

                            authenticating = false;
                        }
                    });
                }
            }
        });

        sDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                setResult(RESULT_OK);
                finish();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(sDialog.getWindow().getAttributes());
        lp.width =  WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = ((int) (screenHeight/3)) + (int) ((screenHeight/3)/3)  ;

        sDialog.show();
        Log.d("Simple notice:", "dialog should be shown now");
        sDialog.getWindow().setAttributes(lp);

    }

    public boolean fieldsAreEmpty(final EditText uNameBox, final EditText pWordBox, final TextView statusTv){
        String userName = uNameBox.getText().toString();

        String password = pWordBox.getText().toString();

        if(userName.trim().equals("")){
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {

                    statusTv.setGravity(Gravity.TOP|Gravity.CENTER);
                    statusTv.setAlpha(1);
                    statusTv.setText("Username cannot be empty");
                    alphaOutToken += 1;
                    waitAndAlphaOutTV(statusTv, alphaOutToken);
                    YoYo.with(Techniques.Bounce).duration(300).playOn(uNameBox);

                }
            });

            return true;
        }else if(password.trim().equals("")){
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {

                    statusTv.setGravity(Gravity.BOTTOM|Gravity.CENTER);
                    statusTv.setAlpha(1);
                    statusTv.setText("Password cannot be empty");
                    alphaOutToken += 1;
                    waitAndAlphaOutTV(statusTv, alphaOutToken);
                    YoYo.with(Techniques.Bounce).duration(300).playOn(pWordBox);

                }
            });


            return true;
        }else{
            return false;
        }

    }

    public boolean credintialsOkay(final EditText uNameBox, final EditText pWordBox, final TextView statusTv, final ImageButton signInBtn) {
        boolean okay;
        String userName = uNameBox.getText().toString().toLowerCase();

        String password = pWordBox.getText().toString();

        if(userName.trim().equals("")){
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {

                    statusTv.setGravity(Gravity.TOP|Gravity.CENTER);
                    statusTv.setAlpha(1);
                    statusTv.setText("Username cannot be empty");
                    alphaOutToken += 1;
                    waitAndAlphaOutTV(statusTv, alphaOutToken);
                    YoYo.with(Techniques.Bounce).duration(300).playOn(uNameBox);
                }
            });

            return false;
        }
        else if(!userName.matches("[a-zA-Z0-9]*")){
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {

                    statusTv.setGravity(Gravity.TOP|Gravity.CENTER);
                    statusTv.setAlpha(1);
                    statusTv.setText("UserName can only contain letters and numbers");
                    alphaOutToken += 1;
                    waitAndAlphaOutTV(statusTv, alphaOutToken);
                    YoYo.with(Techniques.Bounce).duration(300).playOn(uNameBox);

                }
            });

            return false;
        }
        else if(userName.length() > 18){
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {

                    statusTv.setGravity(Gravity.TOP|Gravity.CENTER);
                    statusTv.setAlpha(1);
                    statusTv.setText("Your username is too long");
                    alphaOutToken += 1;
                    waitAndAlphaOutTV(statusTv, alphaOutToken);
                    YoYo.with(Techniques.Bounce).duration(300).playOn(uNameBox);

                }
            });

            return false;
        }
        else if(userName.length() < 3){
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    statusTv.setGravity(Gravity.TOP|Gravity.CENTER);
                    statusTv.setAlpha(1);
                    statusTv.setText("Your username is too short");
                    alphaOutToken += 1;
                    waitAndAlphaOutTV(statusTv, alphaOutToken);
                    YoYo.with(Techniques.Bounce).duration(300).playOn(uNameBox);

                }
            });

            return false;
        }
        else if(userAlive(userName)){

            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {

                    statusTv.setGravity(Gravity.TOP|Gravity.CENTER);
                    statusTv.setAlpha(1);
                    statusTv.setText("The userName is already taken :(");
                    alphaOutToken += 1;
                    waitAndAlphaOutTV(statusTv, alphaOutToken);
                    YoYo.with(Techniques.Bounce).duration(300).playOn(uNameBox);

                }
            });

            return false;
        }
        else if(password.trim().equals("")){
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {

                    statusTv.setAlpha(1);
                    statusTv.setGravity(Gravity.BOTTOM|Gravity.CENTER);
                    statusTv.setText("Password cannot be empty");
                    alphaOutToken += 1;
                    waitAndAlphaOutTV(statusTv, alphaOutToken);
                    YoYo.with(Techniques.Bounce).duration(300).playOn(pWordBox);

                }
            });

            return false;
        }
        else if(password.length() < 5){
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {

                    statusTv.setAlpha(1);
                    statusTv.setGravity(Gravity.BOTTOM|Gravity.CENTER);
                    statusTv.setText("Your password is too short");
                    alphaOutToken += 1;
                    waitAndAlphaOutTV(statusTv, alphaOutToken);
                    YoYo.with(Techniques.Bounce).duration(300).playOn(pWordBox);

                }
            });

            return false;
        }
        else{
            okay = true;
        }

        return okay;
    }

    public boolean userAlive(String userName){

        ObjectGetter objectGetter = new ObjectGetter(basePaths.getNodePath(basePaths.Users));
        User user = (User) objectGetter.getFireBaseObj(userName, User.class);

        if(user != null){
            return true;
        }else {
            return false;
        }

    }

    public void rotateBtn(final ImageButton btn){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                float x = btn.getWidth()/2.0f;
                float y = btn.getHeight()/2.0f;
                RotateAnimation rotation = new RotateAnimation(0, 360, x, y);
                rotation.setRepeatCount(Animation.INFINITE);
                rotation.setDuration(350);
                btn.startAnimation(rotation);
            }
        });

    }

    public void stopRotatingBtn(final ImageButton btn){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                btn.clearAnimation();
            }
        });

    }

    public void waitAndAlphaOutTV(final TextView tv, final int token){

        final Runnable alphaOutTask = new Runnable() {
            @Override
            public void run() {
                if(token == alphaOutToken){
                    tv.animate().alpha(0).setDuration(500).start();
                }
            }
        };

        new Handler().postDelayed(alphaOutTask, 4000);

    }


    private void signupWithBaasBox(boolean isNewUser, String userName, String password){

        if(isNewUser){

            tinydb.putString("SignedInUser", userName);
            uploadUserObjToFireBaseAndStartLocalService(userName, password);
            saveToonCount(0);

            sDialog.dismiss();

        }
        else{

            ObjectGetter objectGetter = new ObjectGetter(basePaths.getNodePath(basePaths.Users));
            User user = (User) objectGetter.getFireBaseObj(userName, User.class);

            if(user == null){
                toast(userName + " does not exist.");
                toast("maybe create a new account?");

                stopRotatingBtn(signInBtn);

            }else{
                if(user.password.equals(password)){

                    tinydb.putString("SignedInUser", userName);

                    Intent myService = new Intent(SignInActivity.this, MyService.class);
                    startService(myService);

                    stopRotatingBtn(signInBtn);
                    toast("Youre now signed in");
                    saveToonCount(user.toonTotalCount);
                    tinydb.putString("continent", user.continent);
                    sDialog.dismiss();
                }else{

                    toast("wrong password");
                    stopRotatingBtn(signInBtn);

                }
            }

        }
    }

    public void downloadMyObjectsInBG(){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                ToolBox toolBox = new ToolBox(true, context, true);
            }
        });

    }

    public void saveToonCount(int toonTotalCount){
        tinydb.putInt("publishedToonsCount", toonTotalCount);
    }

    public void uploadUserObjToFireBaseAndStartLocalService(String userName, String password){

        User user = new User(userName);
        user.password = password;
        basePaths.getNodePath(basePaths.Users).child(user.name).setValue(user, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                startService(new Intent(SignInActivity.this, MyService.class));
                stopRotatingBtn(signInBtn);
            }
        });

    }

    public String getformatedTime(){
        DateFormat dateFormat = DateFormat.getDateInstance();
        Calendar cal = Calendar.getInstance();
        String time = dateFormat.format(cal.getTime());

        return time;
    }

    private boolean isInternetAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if(!isConnected){
            toast("pls check your internet connection");
        }
        return isConnected;
    }

    public void setRootLayoutDimensions() {

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (screenHeight/2));
        mRootLayout.setLayoutParams(lp);

    }

    private void getScreenDimensions(){
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();  // deprecated
        int height = display.getHeight();  // deprecated

        screenWidth = width;
        screenHeight = height;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int newHeight, int newWidth){

        Bitmap nBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

        return nBitmap;

    }

    @SuppressWarnings("deprecation")
    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < 16) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    public void recycleBitmap(Bitmap bitmap){
        if(bitmap!=null){
            bitmap.recycle();
        }
    }

    public void toast(final String theText){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(context, theText, Toast.LENGTH_LONG).show();
            }
        });

    }

    public String getCurrentUserName(){
        com.alroza.flipplanet.util.TinyDB tiny = new com.alroza.flipplanet.util.TinyDB(getApplicationContext());
        String userName="";

        userName = tiny.getString("SignedInUser");

        if(userName.isEmpty()){
            userName=null;
        }

        return userName;
    }


}
