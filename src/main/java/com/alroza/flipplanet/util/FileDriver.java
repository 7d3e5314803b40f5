/*
 * Wraps a Google Drive API client authorized for one Google account, and uses it to create
 * folders, upload, replace and download file contents, and add sharing permissions. The
 * constructor builds the OAuth2 credential and the Drive service. Every Drive method goes through
 * that service with a blocking execute call, so these methods belong off the main thread. Most
 * methods catch IOException, print it and return null, so null signals failure. The exceptions are
 * insertFileBig, which throws when the local file is missing, and downloadFile, which returns
 * nothing. Only toast hands work to the main thread.
 */
package com.alroza.flipplanet.util;

import android.content.Context;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class FileDriver{
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
    /**
     * DRIVE_FILE grants access only to files this app created or opened, not to the user's whole
     * Drive.
     */
    private static final String[] SCOPES = { DriveScopes.DRIVE_FILE };

    GoogleAccountCredential credential;
    Drive service;
    String userEmail;
    TinyDB tinydb;

    Context context;

    public FileDriver(String userEmail, Context context){
        this.userEmail = userEmail;
        this.context = context;
        tinydb = new TinyDB(context);

        credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccountName(userEmail);
                // The service is built once here, and every Drive call below goes through it and
                // this credential.
                service = new Drive.Builder(transport, jsonFactory, credential).setApplicationName("ToonHive").build();
    }

    /**
     * A folder is a Drive file with the folder mime type. A null or empty parentId leaves parents
     * unset, so Drive places the folder in the root.
     */
    public File insertFolder(String title, String parentId) {
        File body = new File();
        body.setTitle(title);
        body.setMimeType("application/vnd.google-apps.folder");

        if (parentId != null && parentId.length() > 0) {
            body.setParents(Arrays.asList(new ParentReference().setId(parentId)));
        }

        File file = null;
        try {
            file = service.files().insert(body).execute();
        } catch (IOException e) {
            System.out.println("An error occured: " + e);
            return null;
        }
        return file;
    }

    /**
     * Uploads a local file in a single request with no progress reporting. FileContent opens the
     * file only when the request runs, so a missing file surfaces as an IOException there and the
     * method returns null.
     */
    public File insertFileTiny(String title, String description, String parentId, String mimeType, String filename) {
        File body = new File();
        body.setTitle(title);
        body.setDescription(description);
        body.setMimeType(mimeType);

        if (parentId != null && parentId.length() > 0) {
            body.setParents(Arrays.asList(new ParentReference().setId(parentId)));
        }
        java.io.File fileContent = new java.io.File(filename);
        FileContent mediaContent = new FileContent(mimeType, fileContent);

        File file = null;
        try{
            file = service.files().insert(body, mediaContent).execute();
        }catch (IOException e){
            System.out.println("An error occured: "+e);
            return null;
        }
        return file;
    }
    public File insertFileBig(String title, String description, String parentId, String mimeType, String filename, MediaHttpUploaderProgressListener progressListener) throws FileNotFoundException {
        File body = new File();
        body.setTitle(title);
        body.setDescription(description);
        body.setMimeType(mimeType);

        if (parentId != null && parentId.length() > 0) {
            body.setParents(Arrays.asList(new ParentReference().setId(parentId)));
        }
        java.io.File fileContent = new java.io.File(filename);
        // The stream is opened outside the try, so a missing local file throws
        // FileNotFoundException to the caller instead of returning null as insertFileTiny does.
        // Setting the explicit length lets the uploader report progress against the full size.
        InputStreamContent mediaContent = new InputStreamContent(mimeType, new BufferedInputStream(new FileInputStream(fileContent)));
        mediaContent.setLength(fileContent.length());

        File file = null;
        try{
            Drive.Files.Insert insert = service.files().insert(body, mediaContent);
            MediaHttpUploader uploader = insert.getMediaHttpUploader();
            uploader.setProgressListener(progressListener);
            // Chunks are 1024*256 = 262144 bytes (256 KiB), the unit that resumable upload chunk
            // sizes must be a multiple of. The listener is notified as chunks complete.
            uploader.setChunkSize(1024*256);
            file = insert.execute();
        }catch (IOException e){
            System.out.println("An error occured: "+e);
            return null;
        }
        return file;
    }

    public File updateFile(String fileId, String title, String description, String mimeType, String filename, boolean newRevision, MediaHttpUploaderProgressListener progressListener) {
        try {
            // Fetching the current metadata first keeps every field except title, description and
            // mime type as it is on Drive. A bad fileId fails here and the method returns null.
            File file = service.files().get(fileId).execute();
            file.setTitle(title);
            file.setDescription(description);
            file.setMimeType(mimeType);

            java.io.File fileContent = new java.io.File(filename);

            InputStreamContent mediaContent = new InputStreamContent(mimeType, new BufferedInputStream(new FileInputStream(fileContent)));
            mediaContent.setLength(fileContent.length());
            Drive.Files.Update update = service.files().update(fileId, file, mediaContent);
            update.setNewRevision(newRevision);
            update.getMediaHttpUploader().setProgressListener(progressListener).setChunkSize(1024*256);
            File updatedFile = update.execute();
            return updatedFile;
        } catch (IOException e) {
            System.out.println("An error occurred: " + e);
            return null;
        }
    }

    public void downloadFile(String fileId, String filename, MediaHttpDownloaderProgressListener progressListener){
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(filename);
            Drive.Files.Get get = service.files().get(fileId);
            // Downloads in chunks of 1024*1024*10 = 10485760 bytes (10 MiB) and reports progress
            // to the listener.
            get.getMediaHttpDownloader().setProgressListener(progressListener).setChunkSize(1024*1024*10);
            get.executeMediaAndDownloadTo(outputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // After a failed download, the partial output is closed and then deleted so a
            // truncated copy does not stay at filename. The caller gets no return value and has to
            // check the file itself.
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
            new java.io.File(filename).delete();
        }
    }
    public void grantAnyonePermissionToRead(String fileId){
        // Type anyone with role reader makes the file readable by anyone who has its link.
        // userEmail is passed as the permission value.
        insertPermission(fileId,userEmail,"anyone","reader");
    }

    public Permission insertPermission(String fileId, String value, String type, String role) {
        Permission newPermission = new Permission();
        newPermission.setValue(value);
        newPermission.setType(type);
        newPermission.setRole(role);
        try {
            return service.permissions().insert(fileId, newPermission).execute();
        } catch (IOException e) {
            System.out.println("An error occurred: " + e);
        }
        return null;
    }


    public void toast(final String theText) {
        // A Toast has to be shown from the UI thread, so the job is passed to
        // AsyncJob.doOnMainThread and the Toast is built inside doInUIThread.
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(context, theText, Toast.LENGTH_LONG).show();
            }
        });
    }
}
