/*
 * Starts the download of a shared toon project's source zip for the signed-in user. It first reads
 * the user's record in Firebase to see whether this question version was imported before, and asks
 * before importing it again. A JSON map of imports in progress is kept in TinyDB under
 * "importingProjectsMap", keyed by source file ID; the sizes in it are summed to check free
 * external storage, and the new project joins the map only if everything fits. Listed views are
 * disabled and the transfer is then handed to UploadService with its notification text.
 */
package com.alroza.flipplanet.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.StatFs;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.alroza.downloadservice.UploadRequest;
import com.alroza.downloadservice.UploadService;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.User;
import com.alroza.soundwand.R;
import com.alroza.soundwand.util.Tools;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ToonProjectDownloader {
    Activity activity;
    Context context;
    TinyDB tinydb;
    Question question;
    String myUserName;
    BasePaths basePaths = new BasePaths();
    public String replacedToonID;
    public String zipDownloadRequestID;
    String purposeForDownload;
    ArrayList<View> viewsToDisable;

    /**
     * Values for purposeForDownload, which is stored as downloadPurpose in each
     * ImportingToonStatus entry.
     */
    public final static String TO_REPLACE = "TO_REPLACE";
    public final static String TO_RESTORE = "TO_RESTORE";
    public final static String TO_MOD = "TO_MOD";


    public ToonProjectDownloader(Question question, Activity activity, String _purposeForDownload) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        tinydb = new TinyDB(context);
        // Null when no user is signed in.
        myUserName = getCurrentUserName();
        purposeForDownload = _purposeForDownload;
        this.question = question;
        viewsToDisable = new ArrayList<View>();
        // "ZipDownload1" plus the first 8 characters of a random UUID; it is fixed per instance,
        // so every download started by the same downloader reuses this ID.
        zipDownloadRequestID = "ZipDownload1" + getRandomSring(8);

    }


    /**
     * Views must be added before prepareAndDownloadZip runs; views added later are not disabled.
     */
    public void addViewTODisableWhileDOwnloading(View view) {
        viewsToDisable.add(view);
    }

    public void modToon() {
        final Firebase userFirebase = basePaths.getNodePath(basePaths.Users);
        userFirebase.child(myUserName).addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The listener removes itself on its first callback, so the user record is read
                // once and later changes to it start no further download.
                userFirebase.child(myUserName).removeEventListener(this);
                User currentUser = dataSnapshot.getValue(User.class);
                if (currentUser == null) return;

                // check whether this version was imported before
                boolean thisQuestionVersionHasBeedDownloaded = currentUser.toonSourcesDownloaded.containsKey(question.ID) && currentUser.toonSourcesDownloaded.get(question.ID).versionsModed.get("" + question.versionNumber) != null;

                //if version has not been imported previously then just download that version
                if (!thisQuestionVersionHasBeedDownloaded) {
                    // A version counts as imported when toonSourcesDownloaded has an entry for the
                    // question ID whose versionsModed map holds the version number as a string
                    // key, e.g. "3".
                    prepareAndDownloadZip();
                } else {
                    //ask the user whether to import the project again
                    notifyUserOfDuplicateDownload();

                }
            }

            // A cancelled read is ignored, so no download starts and the user sees no message.
            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Available blocks times block size, both cast to long before multiplying so large volumes
     * don't overflow int, then integer-divided by 1024*1024; e.g. 1,500,000 bytes gives 1 MB,
     * always rounding down.
     */
    public long getAvailableSpaceInMB() {
        final long SIZE_KB = 1024L;
        final long SIZE_MB = SIZE_KB * SIZE_KB;
        long availableSpace = -1L;
        StatFs stat = new StatFs(Tools.getExternalFolder(context).getPath());
        availableSpace  = (long)stat.getAvailableBlocks()* (long)stat.getBlockSize();
        return availableSpace/SIZE_MB;
    }

    private void notifyUserOfDuplicateDownload() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        // set title
        alertDialogBuilder.setTitle("Import again?");

        // set dialog message
        alertDialogBuilder
                .setMessage("You have previously imported this version of " + capitalizeFirstLetter(question.title) + ".\nImport it again?")
                .setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        prepareAndDownloadZip();
                        // start the import and close the dialog
                        dialog.cancel();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.cancel();
                    }
                });


        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Null and empty strings come back unchanged; otherwise only the first character is
     * upper-cased.
     */
    private String capitalizeFirstLetter(String s) {
        return (s == null) ? s : (s.length() == 0) ? s : s.substring(0, 1).toUpperCase() + s.substring(1);
    }


    /**
     * No entry is skipped, whatever its downloading or imported flags say; every stored
     * zipFileSizeMB is added.
     */
    private long getPendingDownloadsSizeSum(HashMap<String, ImportingToonStatus> projectsBeingDownloaded) {
        long sizeSum = 0;
        for (Map.Entry<String, ImportingToonStatus> entry : projectsBeingDownloaded.entrySet()) {
            sizeSum += entry.getValue().zipFileSizeMB;
        }
        return sizeSum;
    }

    private boolean prepareAndDownloadZip() {

        // get the list of projects being downloaded
        String importProjectsMapJson = tinydb.getString("importingProjectsMap");
        Gson gson = new Gson();
        java.lang.reflect.Type importProjectsMapType = new TypeToken<HashMap<String, ImportingToonStatus>>() {
        }.getType();
        // A missing or empty stored string makes Gson return null, which the next line replaces
        // with an empty map.
        HashMap<String, ImportingToonStatus> projectsBeingDownloaded = gson.fromJson(importProjectsMapJson, importProjectsMapType);

        //in case theres no import list
        if (projectsBeingDownloaded == null) projectsBeingDownloaded = new HashMap<>();
        long sizeSum = 0;
        sizeSum = getPendingDownloadsSizeSum(projectsBeingDownloaded);


        // Example: 200 MB pending plus a 300 MB project needs 500 MB; with 450 MB free the import
        // is refused with four toasts and false is returned.
        long pendingSpaceReq = sizeSum + question.sourceFileSize;
        long availableSpace = getAvailableSpaceInMB();
        //is not enough space
        if (pendingSpaceReq > availableSpace) {
            toast("There is not enough space on this device.");
            toast("The project size is " + ((int) pendingSpaceReq) + " mb");
            toast("You need " + ((int) pendingSpaceReq * 2) + "of free space to import this project,");
            toast("but your available space is only  " + (int) availableSpace + " mb");
            return false;
        } else {

            //disable all the views listed in the array
            for (View v : viewsToDisable) {
                v.setEnabled(false);
            }

            // add to the importing projects
            ImportingToonStatus projectBeingDownloaded = new ImportingToonStatus(purposeForDownload);
            projectBeingDownloaded.replacedToonID = replacedToonID;
            // Keyed by sourceFileID, so importing the same source again overwrites its earlier
            // entry rather than adding a second one, and its size is counted once.
            projectsBeingDownloaded.put(question.sourceFileID, projectBeingDownloaded);
            // Saved before the download starts, so the next prepareAndDownloadZip already counts
            // this project in its pending sum.
            tinydb.putObject("importingProjectsMap", projectsBeingDownloaded);

            //download the zip
            downloadToonZip();
            toast("Downloading project..");
            return true;
        }

    }

    private void downloadToonZip() {
        final String zipFileId = question.sourceFileID;
        final String toonMasterBaseAcsCode = question.localToonID;
        final String toonZipFileRemoteName = "Toon" + toonMasterBaseAcsCode + ".zip";

        // The local name comes from localToonID, e.g. "42" gives
        // ".ToonHive/ImportingProjects/Toon42.zip" under the external folder; getFile2 creates the
        // parent folder.
        String localSrcFile = getFile2(".ToonHive/ImportingProjects/" + toonZipFileRemoteName).getAbsolutePath();
        // The request is identified by zipDownloadRequestID and carries the remote file ID, local
        // ID, target path and question ID.
        final UploadRequest uploadRequest = new UploadRequest(context, zipDownloadRequestID);
        uploadRequest.addFileToUpload(zipFileId, toonMasterBaseAcsCode, localSrcFile, question.ID);
        uploadRequest.setNotificationConfig(R.drawable.ic_action_download_light_32, "ToonHive ", "Importing: " + question.title, question.title + " Toon imported", "error while importing " + question.title + " Toon", false);

        try {
            // A failure to start is only logged; the entry already saved in importingProjectsMap
            // and the disabled views are left as they are.
            UploadService.startUpload(uploadRequest);
        } catch (Exception e) {

            Log.e("AndroidUploadService", e.getLocalizedMessage(), e);
        }
    }


    /**
     * Only the parent directory is created, never the file. mkdirs returns false when the parent
     * already exists, so the error is logged in that case too.
     */
    private File getFile2(String fileName) {
        File baseDir = Tools.getExternalFolder(context);
        File mP2 = new File(baseDir, fileName);
        if (!mP2.exists()) {
            if (!mP2.getParentFile().mkdirs()) {

                Log.e("While creatingsave path", "Default Save Path Creation Error");
            }
        }

        return mP2;
    }


    /* class to keep track if an import is still downloading*/


    public class ImportingToonStatus {

        /**
         * One pending import; the flags and percent start at false and 0 and are not changed
         * anywhere in this class.
         */
        public boolean downloading = false, imported = false;
        public String toonDocID, zipFileId, downloadPurpose;
        public long downloadedPercent = 0, zipFileSizeMB = 0;
        public String replacedToonID;
        public Question question;

        /**
         * Size, document ID, source file ID and the question itself are copied from the enclosing
         * downloader's question, so that question must be set before an entry is built.
         */
        public ImportingToonStatus(String _downloadPurpose) {
            downloadPurpose = _downloadPurpose;
            zipFileSizeMB = ToonProjectDownloader.this.question.sourceFileSize;
            toonDocID = ToonProjectDownloader.this.question.ID;
            zipFileId = ToonProjectDownloader.this.question.sourceFileID;
            question = ToonProjectDownloader.this.question;
        }
    }

    /**
     * length must be at most 36, the length of a UUID string, or substring throws.
     */
    public String getRandomSring(int length) {
        return UUID.randomUUID().toString().substring(0, length);
    }

    /**
     * Opens its own TinyDB and turns an empty stored name into null.
     */
    private String getCurrentUserName() {
        TinyDB tinydb = new TinyDB(context);
        String userName = tinydb.getString("SignedInUser");
        if (userName.isEmpty()) return null;
        else return userName;
    }


    public void toast(final String aMessage) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                // Built inside a job posted to the main thread, so toast can be called from any
                // thread; the message is centred and shown for the long duration.
                Toast toast = Toast.makeText(context, aMessage, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }


}
