/*
 * Uploads, replaces and downloads files in Firebase Storage under a fixed files folder and hands
 * back each started task, so callers attach progress, success and failure handling themselves.
 * uploadFile builds each object name from the user name, six UUID characters and the start of the
 * local file name, and downloadFile and updateFile address an object by such a name.
 */
package com.alroza.learnstation.util;

import android.net.Uri;

import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Higher level FireBase API functions
 */

public class FileDriverC {

    /*base storage node*/
    StorageReference storageRef;
    String myUserName;

    public FileDriverC(String myUserName) {
        this.myUserName = myUserName;
        basePaths = new BasePaths();
        // Every name used below is resolved relative to this files child of the bucket root.
        storageRef = FirebaseStorage.getInstance().getReference();
        storageRef = storageRef.child("files");
    }


    /*custom listener which runs when all files have been uploaded*/
    public interface UploadCompleteListener {
        void onComplete(boolean success, String... fileIds);

        void onUploadStarted(String fileAboutToUploadPath);

        void onProgressChanged(int percentage);
    }

    private FileDriverB.UploadCompleteListener uploadCompleteListener;

    BasePaths basePaths;


    public UploadTask uploadFile(
            final String filePath,
            final OnProgressListener progressListener) {


        Uri file = Uri.fromFile(new File(filePath));
        String lastSegment = file.getLastPathSegment();
        // For user ann and /sdcard/photo_2020.jpg this gives ann-3f2a9c-photo_2, with the segment
        // cut to at most seven characters; the name is not returned apart from the task.
        String rNdmName = myUserName + "-" + getRandomSring(6) + "-" + lastSegment.substring(0, Math.min(7, lastSegment.length()));


        UploadTask uploadTask = storageRef.child(rNdmName).putFile(file);

        if (progressListener != null) {
            // One listener instance may be shared by all tasks when uploadFiles passes it on.
            uploadTask.addOnProgressListener(progressListener);
        }

        return uploadTask;

    }

    public FileDownloadTask downloadFile(
            final String fileId,
            final String localPath

    ) {

        /*storage ref immediately points to respective file/folder*/
        StorageReference localStorageRef = storageRef.child(fileId);

        File localFile = new File(localPath);

        // fileId is a name under files, such as one built by uploadFile, and the content is
        // written to localPath.
        FileDownloadTask downLoadTask = localStorageRef.getFile(localFile);

        return downLoadTask;

    }

    public UploadTask updateFile(
            final String filePath,
            final String fileId,
            final OnProgressListener progressListener) {

        Uri file = Uri.fromFile(new File(filePath));

        StorageReference updateStorageRef = storageRef.child(fileId);

        // Putting to an existing name replaces that object's content while keeping its name.
        UploadTask uploadTask = updateStorageRef.putFile(file);

        if (progressListener != null) {
            uploadTask.addOnProgressListener(progressListener);
        }

        return uploadTask;

    }


    public ArrayList<UploadTask> uploadFiles(
            final ArrayList<String> filePaths,
            final OnProgressListener progressListener) {

        ArrayList<UploadTask> taskArr = new ArrayList();

        String[] fileIds = new String[filePaths.size()];
        for (int i = 0; i < filePaths.size(); i++) {

            // Tasks come back in filePaths order, each already started and not waited on.
            UploadTask task = uploadFile(filePaths.get(i), progressListener);
            taskArr.add(task);
        }

        return taskArr;
    }


    /**
     * The first eight characters of a random UUID are hex digits, so n up to 8 gives only hex; n
     * above 36 throws.
     */
    public String getRandomSring(int n) {
        String uniqueID = UUID.randomUUID().toString();
        return uniqueID.substring(0, n);
    }


    public void setOnUuploadCompleteListener(FileDriverB.UploadCompleteListener uploadCompleteListener) {
        this.uploadCompleteListener = uploadCompleteListener;
    }

    private void onComplete(boolean success, String... fileIds) {
        if (this.uploadCompleteListener != null) {
            this.uploadCompleteListener.onComplete(success, fileIds);
        }
    }

    private void onUploadStarted(String filePathAboutToUpload) {
        if (this.uploadCompleteListener != null) {
            this.uploadCompleteListener.onUploadStarted(filePathAboutToUpload);
        }
    }

    private void onProgressChanged(int newProgress) {
        if (this.uploadCompleteListener != null) {
            this.uploadCompleteListener.onProgressChanged(newProgress);
        }
    }


}
