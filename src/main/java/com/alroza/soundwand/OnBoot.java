/*
 * Receives a broadcast, starts crash reporting, gives Firebase the context and configures BaasBox,
 * then reads the signed-in user name from local storage. If a name is stored, it reads that user's
 * record under the users node once. It starts MyService only when the record says the user is
 * available and the service is not already running. The context from onReceive is kept in a field
 * that the listener callback, the service check and the toast helper all use. goAsync holds the
 * broadcast open, and both listener callbacks call finish on it.
 */
package com.alroza.soundwand;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasUser;
import com.baasbox.android.ExceptionHandler;
import com.bugsense.trace.BugSenseHandler;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.User;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.net.SocketTimeoutException;

public class OnBoot extends BroadcastReceiver {

    Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
        // The field must be set first, because initBaasbox and getCurrentUserName read the field
        // and not the parameter.
        this.context =context;
        BugSenseHandler.initAndStartSession(context, "YOUR_BUGSENSE_API_KEY");
        Firebase.setAndroidContext(context);
        initBaasbox();

        // A null name means no user name is stored, so no Firebase lookup is made and the
        // broadcast ends here.
        if (getCurrentUserName() != null)
            startServiceIfUserIn0Online();
    }

    public void startServiceIfUserIn0Online(){
        BasePaths paths = new BasePaths();
        final String userName = getCurrentUserName();

        final Firebase fireBase = paths.getNodePath(paths.Users);
        // keeps the receiver alive until the user record arrives
        final PendingResult pendingResult = goAsync();
        fireBase.child(userName).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Removing the listener on its first callback makes this a one-time read, so later
                // changes to the record do not run this block again.
                fireBase.child(userName).removeEventListener(this);
                User user = dataSnapshot.getValue(User.class);
                if (user == null) {
                    Log.d("Simple notice:", "user obj is null");
                    pendingResult.finish();
                    return;
                }

                boolean status = user.userIsAvailable();
                // Both conditions must hold, so a service that is already running is not started a
                // second time.
                if (status)
                    if (!myServiceIsRunning(MyService.class)){
                        context.startService(new Intent(context, MyService.class));
                    }

                pendingResult.finish();

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                pendingResult.finish();
            }
        });
    }

    /**
     * Matches the given class name against the class name of each running service the system
     * reports. Integer.MAX_VALUE puts no practical limit on how long that list can be.
     */
    private boolean myServiceIsRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {

                return true;
            }
        }
        return false;
    }


    public void initBaasbox(){
        BaasBox.builder(context)
                .setAuthentication(BaasBox.Config.AuthType.SESSION_TOKEN)
                .setApiDomain(context.getString(R.string.baasbox_host))
                .setPort(9000)
                .setAppCode("YOUR_BAASBOX_APP_CODE")
                .setPushSenderId("YOUR_PUSH_SENDER_ID")

                .setExceptionHandler(new ExceptionHandler() {
                    @Override
                    public boolean onError(Throwable e) {

                        if(e instanceof SocketTimeoutException){
                            Log.d("Simple notice:", "connecting took too long, failed. SocketTimeoutException");
                        }
                        // SocketTimeoutException is a checked exception and not a
                        // RuntimeException, so at most one of the two messages is logged per
                        // error.
                        if(e instanceof RuntimeException ){
                            Log.d("Simple notice:", "connecting took too long, failed. RuntimeException");

                        }
                        // Every throwable reaches this return, including ones that match neither
                        // check above.
                        return true;
                    }
                })
                .init();

    }

    public BaasUser getCurrentUser(){
        BaasUser user = BaasUser.current();
        return user;
    }

     public void toast(final String theText){

        // The toast is posted to the main thread, so this helper can be called from a background
        // thread such as a listener callback.
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {

                Toast toast =  Toast.makeText(context, theText, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

            }
        });
    }

    public  String getCurrentUserName(){

        TinyDB tinyDB = new TinyDB(context);
        String rt = tinyDB.getString("SignedInUser");
        // An empty stored name is treated as no signed-in user and is returned as null, which is
        // the value onReceive tests.
        if (rt.isEmpty()){
            rt=null;
        }
        return rt;
    }
}
