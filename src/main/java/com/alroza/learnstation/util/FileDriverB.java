/*
 * Builds chains of Google Drive folders and uploads files into the last one, handing every Drive
 * call to the wrapped FileDriver and retrying failed folder and file inserts up to three times
 * with a two-second pause. uploadFile and uploadFiles run on an AsyncJob background thread: they
 * make sure the folder chain exists, upload, make each uploaded file readable by anyone, then
 * report through the one registered UploadCompleteListener. insertFolder writes new folder ids
 * back into the GdriveFileInfo objects and records them through BasePaths, so later calls with
 * those objects reuse the folders while Drive still finds them.
 */
package com.alroza.learnstation.util;

import com.alroza.flipplanet.util.AsyncJob;
import com.baasbox.android.BaasUser;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.services.drive.model.File;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Higher level Google Drive API functions
 */

public class FileDriverB {

    /*custom listener which runs when all files have been uploaded to drive*/
    public interface UploadCompleteListener {
        /**
         * Called on the background thread; on failure fileIds is null or partly filled, and on
         * success it holds one id per uploaded file.
         */
        void onComplete(boolean success, String... fileIds);

        /**
         * Fired before every upload attempt, so a file that is retried reports its path more than
         * once.
         */
        void onUploadStarted(String fileAboutToUploadPath);

        /**
         * Only DefaultProgressListener feeds this, on the main thread, with a whole percent from 0
         * to 100; a progress listener passed in by the caller bypasses it.
         */
        void onProgressChanged(int percentage);
    }

    private UploadCompleteListener uploadCompleteListener;

    BasePaths basePaths;
    FileDriver dzipUploader;
    /**
     * Used only to save the id of the folder named SkyFolderID.
     */
    BaasUser bUser;
    String myUserName;

    public FileDriverB(FileDriver fileDriver, BaasUser me) {
        this.dzipUploader = fileDriver;
        this.bUser = me;
        basePaths = new BasePaths();
    }

    public void uploadFile(
            final String filePath,
            final String fileName,
            final MediaHttpUploaderProgressListener progressListener,
            final GdriveFileInfo... parentFolders) {

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {


                // An empty chain, or a folder still not created after retries, gives null, and the
                // listener then receives success false with a null id array.
                if (insertFolder(parentFolders) == null) {
                    onComplete(false, null);
                    return;
                }


                // This second pass finds the ids set by the first, so it normally only confirms
                // each folder with fileExists.
                String newlyCreatedLastFolderID = insertFolder(parentFolders).id;


                File uploadedFile = insertFile(
                        fileName,
                        newlyCreatedLastFolderID,
                        filePath, progressListener);

                if (uploadedFile == null) { //something went wrong uploading the file

                    onComplete(false, null);
                    return;

                } else {
                    // Sharing happens before the success report; a failed permission insert is
                    // only printed inside FileDriver and does not change the outcome.
                    dzipUploader.grantAnyonePermissionToRead((uploadedFile).getId());
                    onComplete(true, (uploadedFile).getId());

                }


            }
        });
    }

    /**
     * Runs on the caller's thread, including retries and their two-second waits, returns the file
     * or null and never calls onComplete; a null parentFolderId puts the file in the Drive root.
     */
    public File uploadFileOnUIHavingParentFolderId(
            final String filePath,
            final String fileName,
            final MediaHttpUploaderProgressListener progressListener,
            final String parentFolderId) {

        return insertFile(
                fileName,
                parentFolderId,
                filePath, progressListener);

    }


    public void uploadFiles(
            final ArrayList<String> filePaths,
            final String fileName,
            final MediaHttpUploaderProgressListener progressListener,
            final GdriveFileInfo... parentFolders) {

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {

                if (insertFolder(parentFolders) == null) {

                    onComplete(false, null);
                    return;
                }

                String newlyCreatedLastFolderID = insertFolder(parentFolders).id;


                // Indexes match filePaths; if upload i fails, entries from i on stay null, e.g.
                // three paths with the second failing report [id0, null, null].
                String[] fileIds = new String[filePaths.size()];

                for (int i = 0; i < filePaths.size(); i++) {
                    File uploadedFile = insertFile(
                            fileName,
                            newlyCreatedLastFolderID,
                            filePaths.get(i),
                            progressListener);

                    if (uploadedFile == null) {

                        onComplete(false, fileIds);
                        return;

                    } else {
                        dzipUploader.grantAnyonePermissionToRead((uploadedFile).getId());
                        fileIds[i] = (uploadedFile).getId();
                    }
                }

                /*all generated files uploaded without issues*/
                onComplete(true, fileIds);

            }
        });
    }


    /**
     * creates every folder of the chain that is missing on the server and returns the last one
     */

    public GdriveFileInfo insertFolder(GdriveFileInfo... parentFolders) {


        // Null until a folder has been passed, so a missing first folder is created in the Drive
        // root and each later missing one under the previous folder's id.
        String ParentFolderID = null;
        String myDriveIdTag = "driveFolderIDs";


        GdriveFileInfo lastFolder = null;

        for (GdriveFileInfo f : parentFolders) {


            // A null or empty id, or any IOException on lookup, counts as missing: for [A
            // existing, B without id] only B is created, under A's id.
            if (f.id == null || f.id.isEmpty() || !fileExists(f.id)) {

                if (lastFolder != null) {
                    ParentFolderID = lastFolder.id;
                }

                File newFolder = insertFolder(f.name, ParentFolderID);

                if (newFolder == null) {
                    // Folders already created earlier in this chain stay created and recorded.
                    return null;
                }

                f.id = newFolder.getId();

                // Records the new id under the user's driveFolderIDs node, keyed by folder name.
                basePaths.getNodePath(basePaths.Users, f.myUserName, myDriveIdTag)
                        .child(f.name)
                        .setValue(f.id);

                if (f.name.equals("SkyFolderID")) {
                    bUser.getScope(BaasUser.Scope.PRIVATE).put("SkyFolderID", f.id);
                    bUser.saveSync();
                }
            }
            lastFolder = f;
        }


        return lastFolder;
    }

    /**
     * At most three attempts, sleeping two seconds after each failure including the last, so a
     * total failure adds about six seconds; a null parent creates the folder in the root.
     */
    private File insertFolder(String newFolderName, String locationToCreateNewNodeUnder) {
        int tries = 0;
        File folder;
        do {
            if (locationToCreateNewNodeUnder != null) {
                folder = dzipUploader.insertFolder(newFolderName,
                        locationToCreateNewNodeUnder);
            } else {
                folder = dzipUploader.insertFolder(newFolderName, null);
            }

            if (folder == null) {
                tries += 1;
                sleepThread(2000);
            }
        } while (folder == null && tries < 3);

        if (folder == null) {
            return null;
        } else {
            return folder;
        }
    }

    private File insertFile(String fileName, String parentFolderID, String filePath,
                            MediaHttpUploaderProgressListener progressListener) {

        int tries = 0;
        File file = null;
        do {

            onUploadStarted(filePath);

            try {

                // Assigned to the parameter, so retries reuse one instance and progress still
                // reaches onProgressChanged.
                if (progressListener == null) {
                    progressListener = new DefaultProgressListener();
                }
                // The file name doubles as the description; a missing local file leaves file null
                // and is retried like any other failure.
                file = this.dzipUploader.insertFileBig(fileName, fileName, parentFolderID, filePath, progressListener);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if (file == null) {
                tries += 1;
                sleepThread(2000);
            }
        } while (file == null && tries < 3);

        if (file == null) {
            return null;
        } else {
            return file;
        }
    }

    public void sleepThread(int duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any IOException, such as not found or an authorization error, reads as absent, which makes
     * insertFolder create a replacement folder.
     */
    public boolean fileExists(String fileId) {

        boolean fileExists = false;
        File finalFile = null;

        try {
            finalFile = this.dzipUploader.getFileOrFolder(fileId);

            if (finalFile != null) {
                fileExists = true;
            }

        } catch (FileNotFoundException e) {
            fileExists = false;
            e.printStackTrace();
        } catch (IOException e) {
            fileExists = false;
            e.printStackTrace();
        }


        return fileExists;
    }


    public static class GdriveFileInfo {

        /*compulsory details*/
        String name;
        String id = "";
        String myUserName;
        User u;

        public GdriveFileInfo(String fileName, User u) {
            this.name = fileName;
            this.u = u;
            this.myUserName = u.name;
            // The id comes from the user's driveFolderIDs keyed by folder name; insertFolder
            // treats null or empty as a folder still to create.
            this.id = u.driveFolderIDs.get(fileName);
        }

    }


    public void setOnUuploadCompleteListener(UploadCompleteListener uploadCompleteListener) {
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

    /**
     * Default listener class for showing upload progress
     */
    public class DefaultProgressListener implements MediaHttpUploaderProgressListener {
        @Override
        public void progressChanged(final MediaHttpUploader uploader) throws IOException {

            double progress = uploader.getProgress();
            switch (uploader.getUploadState()) {
                case INITIATION_STARTED: {
                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                        }
                    });

                    break;
                }
                case MEDIA_IN_PROGRESS: {
                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                            try {
                                // Fraction of the length set in insertFileBig, truncated to a
                                // whole percent, e.g. 0.426 becomes 42.
                                int progress = (int) (uploader.getProgress() * 100);
                                onProgressChanged(progress);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    break;
                }
                // Falls through to the NOT_STARTED break; states with no case, such as
                // INITIATION_COMPLETE, do nothing.
                case MEDIA_COMPLETE: {
                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                        }
                    });
                }
                case NOT_STARTED:
                    break;
            }
        }
    }


}
