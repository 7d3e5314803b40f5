/*
 * Broadcast receiver that, on any intent, logs a notice and starts MyService unless a service with
 * MyService's class name is already running; it checks no user state first.
 */
package com.alroza.soundwand;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.alroza.flipplanet.util.AsyncJob;

public class SensorRestarterBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set at the start of each onReceive; the running-service check and the toast both depend on
     * it.
     */
    Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        Log.i("SensorRestarterBroadcastReceiver", "Service Stops! Oooooooooooooppppssssss!!!!");
        if (!myServiceIsRunning(MyService.class)){
            context.startService(new Intent(context, MyService.class));

        }


    }



    private boolean myServiceIsRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            // Compares fully qualified class names, so only MyService itself counts, not
            // subclasses or other services.
            if (serviceClass.getName().equals(service.service.getClassName())) {

                return true;
            }
        }
        return false;
    }

    public void toast(final String theText){

        // Shows a long centred toast on the main thread using the context saved by the last
        // onReceive.
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {

                Toast toast =  Toast.makeText(context, theText, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

            }
        });
    }
}
