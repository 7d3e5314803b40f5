/*
 * Application subclass that, when the process starts, saves the screen's pixel size to TinyDB.
 * Unless MyService is already running, it then sets up BugSense, Firebase and a BaasBox client
 * with push messaging, and tries to start MyService for the signed-in user. The signed-in name
 * comes from the TinyDB key SignedInUser. Whether to start the service is decided by a one-shot
 * read of that user's Firebase record. A video caching proxy is built on first request and reused.
 */
package com.alroza.soundwand;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.ExceptionHandler;
import com.bugsense.trace.BugSenseHandler;
import com.danikula.videocache.HttpProxyCacheServer;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.User;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.firebase.FirebaseApp;

import java.net.SocketTimeoutException;

public class App extends Application {

    private HttpProxyCacheServer proxy;

    private static Context appContext;
    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so getAppContext returns this instance from here on; before onCreate runs,
        // the static field is still null.
        appContext = this;
        // the toon editor's frame canvas is the full screen: BackgroundCanvas's "normal" size keeps its ratio
        TinyDB tinydb = new TinyDB(this);
        // These are raw pixel sizes of the current display, so a 1080 by 1920 screen stores 1080
        // and 1920.
        tinydb.putInt("editorCanvasRatioW", getResources().getDisplayMetrics().widthPixels);
        tinydb.putInt("editorCanvasRatioH", getResources().getDisplayMetrics().heightPixels);

        // When MyService already runs, all library setup below is skipped and only the screen
        // sizes above are stored.
        if (!myServiceIsRunning(MyService.class)){
            BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

            Firebase.setAndroidContext(this);
            FirebaseApp.initializeApp(this);

            // Any exception from BaasBox setup is printed and swallowed, so the signed-in check
            // below still runs.
            try {
                initBaasbox();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The null check matters because startServiceIfUserIsOnline passes the name straight
            // to child(), and getCurrentUserName turns an empty stored name into null.
            if (getCurrentUserName() != null)
                startServiceIfUserIsOnline();
        }
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

    }

    public static Context getAppContext() {
        return appContext;
    }

    public void startServiceIfUserIsOnline(){
        BasePaths paths = new BasePaths();
        final String userName = getCurrentUserName();

        final Firebase fireBase = paths.getNodePath(paths.Users);
        fireBase.child(userName).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Removing the listener in its first callback makes this a single read, so later
                // edits to the user record do not start the service again.
                fireBase.child(userName).removeEventListener(this);
                User user = dataSnapshot.getValue(User.class);
                if (user != null) {
                    boolean status = user.userIsAvailable();
                    // The service starts only when the record exists, the user reports available
                    // and no MyService runs; a cancelled read does nothing.
                    if (status)
                        if (!myServiceIsRunning(MyService.class)){
                            startService(new Intent(App.this, MyService.class));
                        }
                }

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    /**
     * Matches by fully qualified class name against each running service the ActivityManager
     * reports, returning true at the first match.
     */
    private boolean myServiceIsRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {

                return true;
            }
        }
        return false;
    }

    public void initBaasbox(){


        // Uses session-token authentication against the host in the baasbox_host string resource
        // on port 9000; messaging below is enabled only after init() has applied this.
        BaasBox.builder(this)
                .setAuthentication(BaasBox.Config.AuthType.SESSION_TOKEN)
                .setApiDomain(getString(R.string.baasbox_host))
                .setPort(9000)
                .setAppCode("YOUR_BAASBOX_APP_CODE")
                .setPushSenderId("YOUR_PUSH_SENDER_ID")
                .setExceptionHandler(new ExceptionHandler() {
                    @Override
                    public boolean onError(Throwable e) {

                        // SocketTimeoutException is not a RuntimeException, so at most one of
                        // these messages is logged; every throwable gets true back.
                        if(e instanceof SocketTimeoutException){
                            Log.d("Simple notice:", "connecting took too long, failed. SocketTimeoutException");
                        }
                        if(e instanceof RuntimeException ){
                            Log.d("Simple notice:", "connecting took too long, failed. RuntimeException");

                        }
                        return true;
                    }
                })
                .init();
        BaasBox.messagingService().enable(new BaasHandler<Void>() {
            @Override
            public void handle(BaasResult<Void> baasResult) {
                // The outcome is only logged; a failed enable is neither retried nor reported to
                // any caller.
                if (baasResult.isSuccess()) {
                    Log.d("Simple notice:", "push notification succesfully enabled");
                } else {
                    Log.d("Simple notice:", "push notification failed to enabled");
                }
            }
        });
    }

    public BaasUser getCurrentUser(){
        BaasUser user = BaasUser.current();
        return user;
    }

    public void toast(final String theText){

        // Posting through AsyncJob lets callers on any thread show the centred long toast on the
        // main thread.
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {

                Toast toast =  Toast.makeText(getApplicationContext(), theText, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

            }
        });
    }

    public  String getCurrentUserName(){

        TinyDB tinyDB = new TinyDB(getApplicationContext());
        String rt = tinyDB.getString("SignedInUser");
        // An empty stored value is mapped to null, so callers test a single case for nobody signed
        // in.
        if (rt.isEmpty()){
            rt=null;
        }
        return rt;
    }

    // Lazily creates one shared caching proxy per application
    public static HttpProxyCacheServer getProxy(Context context) {
        // The cast requires the application object to be an App; the proxy lives on that one
        // instance, so every context in the process shares it.
        App app = (App) context.getApplicationContext();
        return app.proxy == null ? (app.proxy = app.newProxy()) : app.proxy;
    }

    private HttpProxyCacheServer newProxy() {
        // Caps the cache at 200 * 1024 * 1024 = 209,715,200 bytes, which fits in an int.
        return new HttpProxyCacheServer.Builder(this)
                .maxCacheSize(200 * 1024 * 1024)
                .build();
    }
}
