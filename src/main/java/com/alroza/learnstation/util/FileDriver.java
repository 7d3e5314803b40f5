package com.alroza.learnstation.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.TinyDB;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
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

/**
 * Wraps Google Drive v2 calls for one signed-in account. Each Drive call runs synchronously on the
 * calling thread. Most failures are logged and turned into a null return rather than thrown.
 */
public class FileDriver {




    /**
     * Request code for startActivityForResult when Drive needs the user to approve access. The
     * activity's result handler must check for this value.
     */
    public static int COMPLETE_AUTHORIZATION_REQUEST_CODE = 4444;
    /**
     * DRIVE_FILE covers files this app creates, and DRIVE_READONLY allows reading other Drive
     * items. Both are requested through the same credential.
     */
    private static final String[] SCOPES = {DriveScopes.DRIVE_FILE, DriveScopes.DRIVE_READONLY};
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
    TinyDB tinydb;
    GoogleAccountCredential credential;
    Drive service;
    /**
     * Set to true when a recoverable auth error first launches the consent screen, so later
     * failures don't open more screens. Nothing in this class resets it, so it must be cleared
     * from outside or every later prompt is suppressed.
     */
    public boolean gettingPermissionInProgress = false;
    Context context;
    String userEmail;
    Activity activity;

    public FileDriver(String userEmail, Context applicationContext, String appName, Activity activity) {
        this.userEmail = userEmail;
        context = applicationContext;
        this.activity = activity;
        tinydb = new TinyDB(context);


        // The credential is bound to userEmail. The backoff retries token fetches with growing
        // delays on transient failures.
        credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff()).setSelectedAccountName(userEmail);

        service = new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, credential).setApplicationName(appName).build();


    }


    /**
     * Insert a new folder.
     *
     * @param parentId ID of the parent folder. Pass null to create it in root
     * @return The inserted folder or null if error
     */
    public File insertFolder(String mTitle, String parentId) {

        File folderMeta = new File();
        folderMeta.setTitle(mTitle);
        folderMeta.setMimeType("application/vnd.google-apps.folder");
        // A null or empty parentId leaves parents unset, so Drive creates the folder in the
        // account's root.
        if (parentId != null && parentId.length() > 0)
            folderMeta.setParents(Arrays.asList(new ParentReference().setId(parentId)));

        try {
            File file = service.files().insert(folderMeta).execute();

            return file;
        } catch (UserRecoverableAuthIOException e) {

            Log.d("Simple notice:", "UserRecoverableAuthIOException");

            // Only the first auth failure launches the consent activity. Later ones just return
            // null until the flag is cleared.
            if (!gettingPermissionInProgress) {
                gettingPermissionInProgress = true;

                activity.startActivityForResult(
                        e.getIntent(), COMPLETE_AUTHORIZATION_REQUEST_CODE);

            }
            return null;
        } catch (IOException e) {
            System.out.println("An error occured: " + e);

            Log.d("Simple notice:", " crashed there at io \n" + e.getLocalizedMessage());

            return null;
        }


    }


    /**
     * Insert new file.
     *
     * @param title           Title of the file to insert, including the extension.
     * @param description     Description of the file to insert.
     * @param parentId        Optional parent folder's ID.
     * @param fileAbsoluteUrl Absolute path of the file on device to be uploaded
     * @return Inserted file metadata if successful, {@code null} otherwise.
     */
    public File insertFileTiny(String title, String description, String parentId,
                               String fileAbsoluteUrl) {

        // mimeType is null when the path has no extension that MimeTypeMap recognises.
        String mimeType = getMimeType(fileAbsoluteUrl);

        // File's metadata.
        File body = new File();
        body.setTitle(title);
        body.setDescription(description);
        body.setMimeType(mimeType);

        // Set the parent folder.
        if (parentId != null && parentId.length() > 0) {
            body.setParents(
                    Arrays.asList(new ParentReference().setId(parentId)));
        }

        // File's content.
        java.io.File fileContent = new java.io.File(fileAbsoluteUrl);
        FileContent mediaContent = new FileContent(mimeType, fileContent);
        // Single-request upload with no progress listener. An auth failure here is not routed to
        // the consent screen.
        try {
            File file = service.files().insert(body, mediaContent).execute();

            return file;
        } catch (IOException e) {
            System.out.println("An error occured: " + e);
            return null;
        }
    }


    /**
     * Uploads a local file in 256 KiB chunks and reports to progressListener. Throws
     * FileNotFoundException before any network call if the path can't be opened. Drive errors
     * return null.
     */
    public File insertFileBig(String title, String description, String parentId,
                              String fileAbsoluteUrl,
                              MediaHttpUploaderProgressListener progressListener) throws FileNotFoundException {

        String mimeType = getMimeType(fileAbsoluteUrl);

        // File's metadata.
        File body = new File();
        body.setTitle(title);
        body.setDescription(description);
        body.setMimeType(mimeType);

        // Set the parent folder.
        if (parentId != null && parentId.length() > 0) {
            body.setParents(
                    Arrays.asList(new ParentReference().setId(parentId)));
        }

        // File's content.
        java.io.File fileContent = new java.io.File(fileAbsoluteUrl);
        // The length is set explicitly because it can't be read from a stream. Without it, the
        // uploader can't report progress as a fraction of the total.
        InputStreamContent mediaContent = new InputStreamContent(mimeType, new BufferedInputStream(
                new FileInputStream(fileContent)));
        mediaContent.setLength(fileContent.length());


        try {
            Drive.Files.Insert request = service.files().insert(body, mediaContent);
            // Chunk size must be a multiple of 256 KiB. 256 * 1024 = 262144 bytes is the smallest
            // allowed.
            request.getMediaHttpUploader().setProgressListener(progressListener).setChunkSize(256 * 1024);
            return request.execute();
        } catch (UserRecoverableAuthIOException e) {

            Log.d("Simple notice:", "UserRecoverableAuthIOException");

            if (!gettingPermissionInProgress) {
                gettingPermissionInProgress = true;

                activity.startActivityForResult(
                        e.getIntent(), COMPLETE_AUTHORIZATION_REQUEST_CODE);

            }
            return null;
        } catch (IOException e) {

            Log.d("Simple notice:", e.getLocalizedMessage() + "crashed");

            System.out.println("An error occured: " + e);
            return null;
        }
    }


    /**
     * Update an existing file's metadata and content.
     *
     * @param fileId      ID of the file to update.
     * @param newTitle    New title for the file.
     * @param newDesc     New description for the file.
     * @param newFileName Filename of the new content to upload.
     * @param newRevision Whether or not to create a new revision for this file.
     * @return Updated file metadata if successful, {@code null} otherwise.
     */
    public File updateFile(String fileId, String newTitle, String newDesc, String newFileName, boolean newRevision,
            MediaHttpUploaderProgressListener progressListener) {
        // The file is fetched first so the update sends back its existing metadata with only the
        // title and description changed. Any IOException returns null, including a missing local
        // file or an auth failure, and no consent prompt is shown.
        try {
            // First retrieve the file from the API.
            File file = service.files().get(fileId).execute();

            String newMimeType = getMimeType(newFileName);
            // File's new metadata.
            file.setTitle(newTitle);
            file.setDescription(newDesc);

            // File's new content.
            java.io.File fileContent = new java.io.File(newFileName);
            InputStreamContent mediaContent = new InputStreamContent(newMimeType, new BufferedInputStream(
                    new FileInputStream(fileContent)));
            mediaContent.setLength(fileContent.length());

            // Send the request to the API.
            Drive.Files.Update updateRequest;
            updateRequest = service.files().update(fileId, file, mediaContent);
            // Controls whether Drive keeps the previous content as a separate revision.
            updateRequest.setNewRevision(newRevision);
            updateRequest.getMediaHttpUploader().setProgressListener(progressListener).setChunkSize(256 * 1024);
            File updatedFile = updateRequest.execute();

            return updatedFile;
        } catch (IOException e) {
            System.out.println("An error occurred: " + e);
            Log.d("Simple notice:", e.getLocalizedMessage());

            return null;
        }
    }


    /**
     * Changes the title and description without touching content, using the same fetch-then-update
     * pattern as updateFile.
     */
    public File updateFolder(String fileId, String newTitle, String newDesc) {
        try {
            // First retrieve the file from the API.
            File file = service.files().get(fileId).execute();

            // File's new metadata.
            file.setTitle(newTitle);
            file.setDescription(newDesc);

            // Send the request to the API.
            File updatedFile = service.files().update(fileId, file).execute();

            return updatedFile;
        } catch (UserRecoverableAuthIOException e) {

            Log.d("Simple notice:", "UserRecoverableAuthIOException");

            if (!gettingPermissionInProgress) {
                gettingPermissionInProgress = true;

                activity.startActivityForResult(
                        e.getIntent(), COMPLETE_AUTHORIZATION_REQUEST_CODE);

            }
            return null;
        } catch (IOException e) {
            System.out.println("An error occurred: " + e);
            return null;
        }
    }


    /**
     * Download a file's content.
     *
     * @param remoteFileId The id of the drive file to be downloaded
     * @param localPath    The path where the file will be stored on device.
     */


    public void downloadFile(String remoteFileId, String localPath,
                             MediaHttpDownloaderProgressListener progressListener

    ) {


        try {
            // The local file is opened first, so an unwritable localPath fails before any request.
            // An existing file is truncated even if the download later fails.
            FileOutputStream outputStream = new FileOutputStream(localPath);
            Drive.Files.Get getRequest = service.files().get(remoteFileId);
            // Downloads in 10 MiB (10485760-byte) ranges, and progress is reported after each
            // range.
            getRequest.getMediaHttpDownloader().setProgressListener(progressListener).setChunkSize(10 * 1024 * 1024);
            // Writes the file's content bytes into the stream, not its metadata.
            getRequest.executeMediaAndDownloadTo(outputStream);

        } catch (UserRecoverableAuthIOException e) {

            Log.d("Simple notice:", "UserRecoverableAuthIOException");

            if (!gettingPermissionInProgress) {
                gettingPermissionInProgress = true;

                activity.startActivityForResult(
                        e.getIntent(), COMPLETE_AUTHORIZATION_REQUEST_CODE);

            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("Simple notice:", "file driver fail 1");
            Log.d("Simple notice:", e.getLocalizedMessage());

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("Simple notice:", e.getLocalizedMessage());
            Log.d("Simple notice:", "file driver fail 2");

        }
    }


    /**
     * Throws instead of returning null. fileExists relies on this and treats any error as "not
     * found".
     */
    public File getFileOrFolder(String fileId) throws IOException, FileNotFoundException {

        File file = service.files().get(fileId).execute();

        return file;

    }


    public void deleteFile(String fileId) {
        try {
            service.files().delete(fileId).execute();
        } catch (IOException e) {
            System.out.println("An error occurred: " + e);
        }
    }


    /**
     * Grants the "reader" role to type "anyone" rather than to a single account.
     */
    public void grantAnyonePermissionToRead(String fileId) {

        insertPermission(fileId, userEmail, "anyone", "reader");

    }


    /**
     * Insert a new permission.
     *
     * @param emailAddress User's email address. The value parameter is required if the type is user or group.
     * @param type         can be, 'user', 'group', 'domain' or 'anyone'.
     * @param role         The value 'owner' cannot be used with type 'anyone'.
     *                     Writers can only grant read and write permissions to others. Writers can't grant full access and can't modify the
     *                     role of other writers. Only owners can change the role of another owner. (Default: reader
     *                     )
     * @return The inserted permission if successful, {@code null} otherwise.
     */
    public Permission insertPermission(String fileId, String emailAddress, String type, String role) {
        Permission newPermission = new Permission();
        newPermission.setValue(emailAddress);
        newPermission.setType(type);
        newPermission.setRole(role);
        try {
            // Returns null on any failure, including an auth failure, which does not trigger the
            // consent prompt here.
            return service.permissions().insert(fileId, newPermission).execute();
        } catch (IOException e) {
            System.out.println("An error occurred: " + e);


        }
        return null;
    }

    public void shareText(String subject, String body) {
        Intent txtIntent = new Intent(android.content.Intent.ACTION_SEND);
        txtIntent.setType("text/plain");
        txtIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        txtIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        // The chooser asks the user to pick the target app every time.
        activity.startActivity(Intent.createChooser(txtIntent, "Share"));
    }

    public static String getMimeType(String localPath) {
        String mimeType = null;
        // Example: "/sdcard/a/notes.pdf" gives "pdf" and then "application/pdf". A path without a
        // recognised extension ends with a null result.
        String extension = MimeTypeMap.getFileExtensionFromUrl(localPath);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    public void toast(final String theText) {
        // Toasts must be shown on the main thread. This lets callers running in the background use
        // it.
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {

            @Override
            public void doInUIThread() {
                Toast.makeText(context, theText, Toast.LENGTH_LONG).show();
            }
        });

    }

}
