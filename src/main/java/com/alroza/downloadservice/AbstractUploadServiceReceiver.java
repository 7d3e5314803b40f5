/*
 * Turns UploadService's status broadcasts into three callbacks that a subclass implements.
 * onReceive reads the upload ID and a status code from each intent, then calls onProgress,
 * onCompleted or onError. A caller must call register before broadcasts can arrive, and afterwards
 * unregister with the same receiver instance. The filter built in register matches only the
 * service's broadcast action.
 */
package com.alroza.downloadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Receives UploadService's status broadcasts (progress, completion, error) while registered.
 */
public abstract class AbstractUploadServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or one with another action returns before any extra is read.
        if (intent == null || !UploadService.getActionBroadcast().equals(intent.getAction())) return;

        String uploadId = intent.getStringExtra(UploadService.UPLOAD_ID);
        // A missing STATUS extra reads as 0, and a value that matches none of the three cases
        // produces no callback at all.
        switch (intent.getIntExtra(UploadService.STATUS, 0)) {
            case UploadService.STATUS_IN_PROGRESS:
                onProgress(uploadId, intent.getIntExtra(UploadService.PROGRESS, 0));
                break;
            case UploadService.STATUS_COMPLETED:
                onCompleted(uploadId, intent.getIntExtra(UploadService.SERVER_RESPONSE_CODE, 0),
                        intent.getStringExtra(UploadService.SERVER_RESPONSE_MESSAGE));
                break;
            case UploadService.STATUS_ERROR:
                onError(uploadId, (Exception) intent.getSerializableExtra(UploadService.ERROR_EXCEPTION));
                break;
        }
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(UploadService.getActionBroadcast());
        // The flag overload of registerReceiver exists from API 33. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app or the system.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    public abstract void onProgress(String uploadId, int progress);

    public abstract void onError(String uploadId, Exception exception);

    public abstract void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage);
}
