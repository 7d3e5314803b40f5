/*
 * Downloads a project archive from cloud storage, unpacks it and registers it as a new local toon,
 * reporting progress through a foreground notification and broadcasts. startUpload packs a request
 * into an intent for this IntentService. onHandleIntent takes a partial wake lock, shows the
 * notification and starts the download for the first listed file. It then polls downloadOngoing so
 * the worker thread stays on that request while the storage task's listeners and a background job
 * do the work. finalizeDownload and cancelFailedDownload each clear that flag and call
 * broadcastCompleted, which posts the final notification and releases the wake lock. The running
 * download's state sits in instance fields that these callbacks share.
 */
package com.alroza.downloadservice;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.alroza.flipplanet.ToonViewer;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.flipplanet.util.ToonProjectDownloader;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.FileDriverC;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.User;
import com.alroza.soundwand.ToonManager;
import com.alroza.soundwand.util.Tools;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.OnProgressListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * A background service that downloads and imports toon projects, showing a notification to the user.
 *
 */
public class UploadService extends IntentService {

    /**
     * Namespace prefix for the service's intent actions.
     */
    public static String NAMESPACE = "com.alroza.toonhive";
    /**
     * getActionBroadcast joins NAMESPACE with this suffix; NAMESPACE is a public non-final static,
     * so reassigning it changes the action for both senders and receivers.
     */
    private static final String BROADCAST_ACTION_SUFFIX = ".uploadservice.broadcast.status";

    /**
     * Extra keys on the status broadcasts; receivers read the id, status, progress and response
     * values under these names.
     */
    public final static String STATUS = "status";
    public final static String UPLOAD_ID = "id";

    public final static String PROGRESS = "progress";

    public final static String SERVER_RESPONSE_CODE = "serverResponseCode";
    public final static String SERVER_RESPONSE_MESSAGE = "serverResponseMessage";
    public final static String ERROR_EXCEPTION = "errorException";

    /**
     * Values sent under STATUS: broadcastProgress sends in-progress and broadcastCompleted sends
     * completed. A failed download also arrives as completed, with response code 400. Only
     * broadcastError sends the error status.
     */
    public final static int STATUS_IN_PROGRESS = 1;
    public final static int STATUS_COMPLETED = 2;
    public final static int STATUS_ERROR = 3;

    /**
     * Extra keys of the request intent that startUpload fills and onHandleIntent reads back.
     */
    protected static final String PARAM_URL = "url";
    protected static final String PARAM_METHOD = "method";
    protected static final String PARAM_ID = "id";
    protected static final String PARAM_FILES = "files";
    protected static final String PARAM_REQUEST_HEADERS = "requestHeaders";
    protected static final String PARAM_REQUEST_PARAMETERS = "requestParameters";
    protected static final String PARAM_MAX_RETRIES = "maxRetries";
    protected static final String PARAM_NOTIFICATION_CONFIG = "notificationConfig";
    protected static final String PARAM_CUSTOM_USER_AGENT = "customUserAgent";

    private static final String TAG = "AndroidUploadService";
    private static final String NEW_LINE = "\r\n";
    private static final String TWO_HYPHENS = "--";
    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String SERVICE_NAME = "com.alroza.downloadservice.UploadService";
    private static final String ACTION_UPLOAD_SUFFIX = ".uploadservice.action.upload";

    /**
     * The ongoing foreground notification uses the first id. The final success or error
     * notification is posted under the second id, so it stays separate from the foreground one
     * that stopForeground may remove.
     */
    private final static int UPLOAD_NOTIFICATION_ID = 2234;
    private final static int UPLOAD_NOTIFICATION_ID_DONE = 2235;

    private static final int BUFFER_SIZE = 4096;

    /**
     * Static and volatile so a call to stopCurrentUpload from any thread is seen; onHandleIntent
     * sets it back to true at the start of each request.
     */
    private static volatile boolean shouldContinue = true;
    private int lastPublishedProgress;
    private NotificationCompat.Builder notification;
    private UploadNotificationConfig notificationConfig;
    private NotificationManager notificationManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * Created once in onCreate and shared by every request this service instance handles.
     */
    BasePaths basePaths;
    Context context;
    TinyDB tinydb;

    public static String getActionUpload() {
        return NAMESPACE + ACTION_UPLOAD_SUFFIX;
    }

    public static String getActionBroadcast() {
        return NAMESPACE + BROADCAST_ACTION_SUFFIX;
    }

    /**
     * Starts the upload service.
     * @param uploadRequest upload request info
     * @throws java.lang.IllegalArgumentException if params are invalid
     * @throws java.net.MalformedURLException if the url is malformed
     */
    public static void startUpload(UploadRequest uploadRequest) throws IllegalArgumentException, MalformedURLException {

        // A null request is rejected before getContext is dereferenced.
        if (uploadRequest == null) throw new IllegalArgumentException("Can't pass an empty task!");

        Intent intent = new Intent(uploadRequest.getContext(), UploadService.class);
        intent.setAction(getActionUpload());
        intent.putExtra(PARAM_NOTIFICATION_CONFIG, uploadRequest.getNotificationConfig());
        intent.putExtra(PARAM_ID, uploadRequest.getUploadId());
        intent.putExtra(PARAM_METHOD, uploadRequest.getMethod());
        intent.putExtra(PARAM_CUSTOM_USER_AGENT, uploadRequest.getCustomUserAgent());
        intent.putExtra(PARAM_MAX_RETRIES, uploadRequest.getMaxRetries());
        // The file list travels as a Parcelable list; IntentService queues the intent and handles
        // requests one at a time on its worker thread.
        intent.putParcelableArrayListExtra(PARAM_FILES, uploadRequest.getFilesToUpload());

        uploadRequest.getContext().startService(intent);
    }

    public static void stopCurrentUpload() {
        shouldContinue = false;
    }

    public UploadService() {
        super(SERVICE_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        tinydb = new TinyDB(context);
        basePaths = new BasePaths();
        // serverResponseCode starts at 200, which broadcastCompleted treats as success; only
        // cancelFailedDownload sets it to 400.
        downloadOngoing = false;
        lastDownloadedToon = null;

        serverResponseCode = 200;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later a notification must belong to a channel; the channel id is TAG,
        // the same id the builder below uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_DEFAULT));
        notification = new NotificationCompat.Builder(this, TAG);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off. It is acquired once
        // per request in onHandleIntent and released in the broadcast methods.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AndroidUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and intents with any other action are ignored before any state is touched.
        if ( intent == null ) return;
        String action = intent.getAction();
        if (getActionUpload().equals(action) == false) return;

        // createNotification and every later notification update dereference this config, so the
        // request must carry one.
        notificationConfig = intent.getParcelableExtra(PARAM_NOTIFICATION_CONFIG);

        String uploadId = intent.getStringExtra(PARAM_ID);
        String url = intent.getStringExtra(PARAM_URL);
        String method = intent.getStringExtra(PARAM_METHOD);
        String customUserAgent = intent.getStringExtra(PARAM_CUSTOM_USER_AGENT);
        int maxRetries = intent.getIntExtra(PARAM_MAX_RETRIES, 0);
        ArrayList<FileToUpload> files = intent.getParcelableArrayListExtra(PARAM_FILES);


        // Per-request state is reset, and the wake lock is taken before the foreground
        // notification starts.
        lastPublishedProgress = 0;
        shouldContinue = true;
        wakeLock.acquire();

        createNotification();

        try {
            // Only starts the asynchronous download and returns at once; the polling loop checks
            // every 100 ms.
            handleFileUpload(uploadId, files);
            // the download runs on its own: the next request waits until it ends
            while (downloadOngoing) Thread.sleep(100);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Starts downloading the first of the given files
     * @param uploadId unique id of the upload
     *
     * @param files list of files to download
     * @throws IOException
     */
    private void handleFileUpload(String uploadId, ArrayList<FileToUpload> files) throws IOException {
        // Delegates directly; any IOException propagates to the catch in onHandleIntent.
        uploadFiles(uploadId, files);
    }

    /**
     * Volatile because the storage listeners and the background job write it while
     * onHandleIntent's loop and getActivityToBeOpened read it on other threads.
     */
    volatile boolean downloadOngoing;
    /**
     * Set in finalizeDownload; getActivityToBeOpenedOnComplete reads its id to build the completed
     * notification's intent.
     */
    Toon lastDownloadedToon;
    FileToUpload downFile;
    String downUploadId;
    int serverResponseCode;
    private
    void uploadFiles(final String uploadId, ArrayList<FileToUpload> files) throws UnsupportedEncodingException, IOException, FileNotFoundException {
        FileToUpload file;
        Iterator<FileToUpload> i = files.iterator();
        if (i.hasNext())
        {
            file = i.next();
            // Stored in fields so the failure listener, doPostDownload and cancelFailedDownload
            // can reach the current file and id without parameters.
            downFile=file;
            downUploadId=uploadId;
            downloadOngoing = true;
            lastDownloadedToon = null;
            downloadToonZip(file.downloadDestination, file.zipDriveID, uploadId, file);
        }
    }


    public
    void replaceOldExtStorageDirectories(Toon toon, String newUID)
    {
        // The old prefix comes from the toon's recorded storage root and its old id, so this must
        // run before either is overwritten. Example: root "/a", id "7", new id "-1a2b3c4d-42"
        // moves "/a/.SoundWand/Toons/Toon7/x.png" to "<external
        // folder>/.SoundWand/Toons/Toon-1a2b3c4d-42/x.png".
        String oldURI= toon.externalStorageDirectory+"/.SoundWand/Toons/Toon" +toon.id;
        String newURI=Tools.getExternalFolder(context).getPath() +"/.SoundWand/Toons/Toon" +newUID;

        toon.coverPath=toon.coverPath.replace(oldURI,newURI);

        // A built preview whose path is not under the old folder is marked unbuilt instead of
        // rewritten; readyToonPath gets the same treatment below.
        if(toon.sound.previewVideoBuilt && !toon.previewVideoPath.contains(oldURI))
            toon.sound.previewVideoBuilt=false;
        else
            toon.previewVideoPath = toon.previewVideoPath.replace(oldURI,newURI);

        if(toon.haptics.readyToonBuilt && !toon.readyToonPath.contains(oldURI))
            toon.haptics.readyToonBuilt=false;
        else
            toon.readyToonPath = toon.readyToonPath.replace(oldURI,newURI);

        toon.previewVideoPath = toon.previewVideoPath.replace(oldURI,newURI);
        toon.readyToonPath = toon.readyToonPath.replace(oldURI,newURI);

        // List entries go through replaceFirst, which reads the old prefix as a regular expression
        // and the new one as a replacement pattern. So each "." in the prefix matches any
        // character, and only the first match per entry changes.
        replaceStringsInList(toon.frames.framePathList,oldURI,newURI);
        replaceStringsInList(toon.frames.backgroundPathList,oldURI,newURI);
        replaceStringsInList(toon.frames.foregroundpathList,oldURI,newURI);
        replaceStringsInList(toon.frames.foremostPathList,oldURI,newURI);

        toon.frames.shadowFramePath = toon.frames.shadowFramePath.replace(oldURI,newURI);
        toon.frames.LastShadowPathFg = toon.frames.LastShadowPathFg.replace(oldURI,newURI);
        toon.frames.histFramePath = toon.frames.histFramePath.replace(oldURI,newURI);
        toon.frames.baseBg = toon.frames.baseBg.replace(oldURI,newURI);
        toon.frames.prevCroppingBgPath = toon.frames.prevCroppingBgPath.replace(oldURI,newURI);
        toon.frames.croppedVirginBgPath = toon.frames.croppedVirginBgPath.replace(oldURI,newURI);
        toon.frames.croppedVirginFmgPath = toon.frames.croppedVirginFmgPath.replace(oldURI,newURI);

        replaceStringsInList(toon.sound.auxLayerPathList,oldURI,newURI);
        toon.sound.compiledAudioPath = toon.sound.compiledAudioPath.replace(oldURI,newURI);

        replaceStringsInList(toon.storyBoard.scenePathList,oldURI,newURI);
    }

    public
    void replaceStringsInList(ArrayList<String> list,String replaced, String replacement)
    {
        // Each element is replaced in place; an empty list is left unchanged.
        for (int i=0;i<list.size();i++)
        {
            String a = list.get(i);
            list.set(i,a.replaceFirst(replaced,replacement));
        }
    }



    public
    String readFileAsString(String fileName)
    {
        BufferedReader reader = null;
        StringBuilder  stringBuilder = new StringBuilder();
        try {
            // readLine drops line terminators, so the lines are joined without newlines. On a
            // missing or unreadable file the text read so far is returned, which may be empty; the
            // result is never null.
            reader = new BufferedReader( new FileReader (new File(fileName)));
            String         line = null;
            while( ( line = reader.readLine() ) != null ) {
                stringBuilder.append( line );
            }

            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return stringBuilder.toString();
        }

        return stringBuilder.toString();

    }

    public static
    void DeleteRecursive(File fileOrDirectory) {
        // Children are deleted before their directory because File.delete does not remove a
        // non-empty directory; the results of delete are ignored.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }

    public
    boolean copyDirectory(File sourceLocation, File targetLocation){

        try {

            if (sourceLocation.isDirectory()) {
                if (!targetLocation.exists()) {
                    // mkdir creates only the last path element, so the target's parent must
                    // already exist.
                    targetLocation.mkdir();
                }

                String[] children = sourceLocation.list();
                for (int i = 0; i < children.length; i++) {

                    copyDirectory(new File(sourceLocation, children[i]),
                            new File(targetLocation, children[i]));
                }
            } else {

                InputStream in =new FileInputStream(sourceLocation);
                OutputStream out = new FileOutputStream(targetLocation);

                // Copy the bits from input stream to output stream
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public
    File getFile(String extendedPath) {
        // Resolves the path under the app's external folder and creates it as a directory if
        // missing; a failed mkdirs is only logged and the path is still returned.
        File savePath = Tools.getExternalFolder(context);

        savePath=new File(savePath,extendedPath);
        if(!savePath.exists()) {
            if (!savePath.mkdirs()) {
                Log.e("While creatingsave path", "Default Save Path Creation Error");

            }
        }
        return savePath;
    }

    public String getEightRandomSring()
    {
        // A random UUID string has its first hyphen at index 8, so this gives exactly eight hex
        // digits.
        String randStr = UUID.randomUUID().toString().substring(0,8);
        return randStr;
    }


    public
    String getNewIdForToon()
    {
        // The counter is persisted in TinyDB and raised on every call. Example: a stored value of
        // 41 gives 42, and the id looks like "-1a2b3c4d-42"; the random part and the counter
        // together make a new id.
        int id =tinydb.getInt("highestNumberEever")+1;
        tinydb.putInt("highestNumberEever",id);
        String finalID = "-"+ getEightRandomSring()+"-"+id;
        return finalID;

    }

    public
    String getFullPath(String extendedPath) {
        // Unlike getFile, this only builds the path and creates nothing.
        File savePath = Tools.getExternalFolder(context);

        savePath=new File(savePath,extendedPath);

        return savePath.getPath();
    }

    public
    void downloadToonZip(final String deliveryPath, final String fileOnCLoudID, final String uploadId, final FileToUpload file) {
        // The storage task's listeners are registered without an executor, so they run on the main
        // thread.
        FileDriverC toonStorageReference = new FileDriverC(getCurrentUserName());
        FileDownloadTask downloadTask = toonStorageReference.downloadFile (fileOnCLoudID, deliveryPath);
        downloadTask .addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // The byte fraction becomes a percentage. Example: 512 of 2048 bytes gives
                    // 0.25, which broadcasts as 25. A total of zero makes the float division NaN
                    // or infinite before the int cast.
                    float stepOfProgress = (float) taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount();

                    // finalizeDownload sets this flag back to false after an import.
                    tinydb.putBoolean("aToonZipDownloading",true);

                float Totalprogress  = stepOfProgress*100.0f;
                broadcastProgress(uploadId,(int)Totalprogress);
            }
        });

        downloadTask .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot takSnapshot) {
                // Extraction, copying and parsing run on a background thread rather than in the
                // main-thread listener.
                AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                    @Override
                    public void doOnBackground() {
                        doPostDownload(deliveryPath,fileOnCLoudID, uploadId,file);
                    }
                });
            }
        });

        downloadTask .addOnCompleteListener(new OnCompleteListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onComplete(Task<FileDownloadTask.TaskSnapshot> task) {
                // Sends 100 only when the task succeeded; this does not wait for doPostDownload,
                // which may still be running.
                if (task.isSuccessful()) broadcastProgress(uploadId,100);
            }
        });

        downloadTask .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                toast("Toon source download failed. Check your internet connection and retry");
                // Removes the partial file at downFile's destination, the same object uploadFiles
                // stored, before reporting failure.
                DeleteRecursive( new File(downFile.downloadDestination));
                cancelFailedDownload();
            }
        });

    }


    public
    void doPostDownload( String deliveryPath,  String fileOnCLoudID, String uploadId, FileToUpload file)
    {
        ZipFile zipFile = null;
        // Every archive is unpacked into this shared importing folder.
        String extractTO =getFullPath(".SoundWand/ImportingProjects");
        try {

            zipFile = new ZipFile(downFile.downloadDestination);
            // Each entry is checked before anything is extracted, so an archive whose names lead
            // outside the target folder writes nothing.
            if (!entriesStayInside(zipFile, extractTO)) {
                cancelFailedDownload();
                return;
            }
            zipFile.extractAll(extractTO);
            net.lingala.zip4j.progress.ProgressMonitor progressMonitor = zipFile.getProgressMonitor();

        } catch (ZipException e) {
            e.printStackTrace();
            cancelFailedDownload();
            return;
        }


        try {

            // The archive is no longer needed once extracted.
            DeleteRecursive(new File(downFile.downloadDestination));

            // The archive is expected to contain a folder named "Toon" plus the file's
            // importedToonFolderId.
            String oldTooncopyPath = getFullPath(".SoundWand/ImportingProjects/Toon"+downFile.importedToonFolderId);

            // The counter advances here even if a later step cancels the import.
            String newUID=getNewIdForToon();
            // getFile creates the target directory, so copyDirectory finds it already present.
            String toCopyNewUIDPath=getFile(".SoundWand/Toons/Toon"+newUID).getPath();
            boolean isCopied = copyDirectory(new File(oldTooncopyPath), new File(toCopyNewUIDPath));
            if(isCopied ==false)
            {
                DeleteRecursive(new File(downFile.downloadDestination));

                cancelFailedDownload();
                return;
            }
            // The copy now holds the project, so the extracted folder is removed from the
            // importing area.
            DeleteRecursive(new File(oldTooncopyPath));

            String zippedJson = getFullPath(".SoundWand/Toons/Toon"+newUID+"/ToonObjectJsonString.txt");

            if(zippedJson==null)
            {
                cancelFailedDownload();
                return;
            }
            String jsonToParse = readFileAsString(zippedJson);

            if(jsonToParse==null)
            {
                cancelFailedDownload();
                return;
            }
            Gson newToon_gson = new Gson();

            // Gson returns null for an empty string, which is what readFileAsString yields for a
            // missing file; that case reaches the null check below.
            Toon newToon = newToon_gson.fromJson(jsonToParse, Toon.class);
            if(newToon==null)
            {
                cancelFailedDownload();
                return;
            }

            int versionNumber = newToon.versionNumber;
            String filesZipLocalPath = Tools.getExternalFolder(context).getPath();

            // Paths are rewritten while externalStorageDirectory and id still hold the archived
            // values; both are replaced only after this call.
            replaceOldExtStorageDirectories(newToon,newUID);
            newToon.externalStorageDirectory = filesZipLocalPath;


            String importingProjectsMapString = tinydb.getString("importingProjectsMap");
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String,ToonProjectDownloader.ImportingToonStatus>>() {}.getType();
            // The importing map is stored as JSON keyed by the cloud file id; this file's entry
            // supplies the purpose and question data used below.
            final HashMap<String, ToonProjectDownloader.ImportingToonStatus> inProjectsMap = gson.fromJson(importingProjectsMapString,type);
            final ToonProjectDownloader.ImportingToonStatus status = inProjectsMap.get(file.zipDriveID);

            final Toon toon = newToon;
            toon.id =newUID;
            // A mod copy starts over: version 0, unpublished, unedited, with the source document
            // appended as a parent and the title and description taken from the status question.
            if(status.downloadPurpose.contentEquals("TO_MOD"))
            {
                toon.versionNumber =0;
                toon.published = false;
                toon.isMod = true;
                toon.editMade = false;
                toon.parentsToonDocID.add(file.toonDocId);
                toon.title =status.question.title;
                toon.description = status.question.description;
            }
            else
            {

                toon.editMade = false;

            }
            // Every purpose takes the file's document id here; TO_REPLACE overwrites it below with
            // the parent question's ID.
            toon.toonDocID  =file.toonDocId;

            if(status.downloadPurpose.equals("TO_REPLACE"))
            {
                String modID = status.question.modObj.moddedToonID;
                Firebase questionRef = basePaths.getNodePath(basePaths.Questions,"QuestionObjects").child(modID);
                // The lookup answers asynchronously, so doPostDownload returns first.
                // downloadOngoing stays true until finalizeDownload or cancelFailedDownload runs
                // from this listener.
                questionRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        Question parentQuestion = snapshot.getValue(Question.class);
                        if(parentQuestion==null) {
                            cancelFailedDownload();
                            return;
                        }
                        toon.isMod = parentQuestion.isMod;
                        toon.toonDocID = parentQuestion.ID;
                        toon.creatorUserName  =parentQuestion.creatorName;
                        finalizeDownload(toon,inProjectsMap,file,status, uploadId);

                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                        cancelFailedDownload();
                    }
                });

            }
            else
                finalizeDownload(toon,inProjectsMap,file,status, uploadId);



        } catch (JsonSyntaxException e) {
            // A malformed project JSON or importing map cancels the import.
            e.printStackTrace();
            cancelFailedDownload();
        }
    }


    private boolean entriesStayInside(ZipFile zipFile, String baseDir) throws ZipException {
        try {
            // Canonical paths resolve ".." and symbolic links, so an entry name such as "../x"
            // resolves outside the base and is rejected.
            String basePath = new File(baseDir).getCanonicalPath();
            for (Object header : zipFile.getFileHeaders()) {
                String name = ((FileHeader) header).getFileName();
                String target = new File(baseDir, name).getCanonicalPath();
                // The separator is required so that a sibling such as "/d/ImportingProjectsX" does
                // not pass as inside "/d/ImportingProjects"; an I/O error also counts as outside.
                if (!target.equals(basePath) && !target.startsWith(basePath + File.separator)) {
                    return false;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public
    void finalizeDownload(Toon toon,HashMap<String, ToonProjectDownloader.ImportingToonStatus>  inProjectsMap,FileToUpload file,final ToonProjectDownloader.ImportingToonStatus status, String uploadId)
    {
        // Stored under "Toon" plus the id, e.g. "Toon-1a2b3c4d-42"; lastDownloadedToon is set
        // before broadcastCompleted because the completed notification reads it.
        String idPutString = "Toon"+toon.id;
        tinydb.putObject(idPutString,toon);
        lastDownloadedToon = toon;

        tinydb.putString("lastDownloadedToonID",toon.id);
        ArrayList<String> allToons = tinydb.getListString("allToons") ;
        // New ids go to the front, so allToons lists newest first.
        allToons.add(0, toon.id);
        tinydb.putListString("allToons",allToons);

        // The finished entry leaves the importing map, and the map is written back.
        inProjectsMap.remove(file.zipDriveID);
        tinydb.putObject("importingProjectsMap",inProjectsMap);
        tinydb.putBoolean("ToonManagerNeedsRefreshForAfterImport",true);


        tinydb.putBoolean("aToonZipDownloading",false);

        // Restore and replace both write the new local id into the remote question object.
        if(status.downloadPurpose.contentEquals("TO_RESTORE") || status.downloadPurpose.contentEquals("TO_REPLACE"))
        {
            updateNewLocalID(toon);
        }
        if(status.downloadPurpose.contentEquals("TO_REPLACE"))
        {
            replaceOldToonData(status.replacedToonID,toon.id);
        }
        // Clearing the flag releases onHandleIntent's polling loop; the broadcast then posts the
        // final notification and releases the wake lock.
        downloadOngoing = false;
        broadcastCompleted(uploadId,serverResponseCode,"serverResponseMessage");
    }

    public
    void replaceOldToonData(String oldToonID,String newToonID)
    {
        // Drops the old id from allToons and deletes its folder; setupCustomFile creates the
        // folder first if it is missing.
        ArrayList<String> allToons  = tinydb.getListString("allToons");
        ArrayList<String> categoriesList = tinydb.getListString("categoryList");
        allToons.remove(oldToonID);
        File oldToonFile = setupCustomFile(".SoundWand/Toons/Toon"+oldToonID);
        DeleteRecursive(oldToonFile);
        // The loop starts at index 2, so the first two categories are never updated. In every
        // other category the old id is swapped for the new one at the front of that category's
        // list.
        for(int i=2;i<categoriesList.size();i++)
        {
            String category = categoriesList.get(i);
            String categoryToonsKeyToClear=category+"folderToons";
            ArrayList<String> toonsInOdlfoler=tinydb.getListString(categoryToonsKeyToClear);
            if(toonsInOdlfoler.contains(oldToonID)) {
                toonsInOdlfoler.remove(oldToonID);
                toonsInOdlfoler.add(0, newToonID);
                tinydb.putListString(categoryToonsKeyToClear,toonsInOdlfoler);
            }
        }

        // Saved after the loop; the new id was already added to allToons by finalizeDownload.
        tinydb.putListString("allToons",allToons);
    }

    public
    void cancelFailedDownload()
    {
        stopCurrentUpload();
        // 400 lies outside the 200–299 range, so broadcastCompleted shows the error notification
        // while still sending STATUS_COMPLETED.
        serverResponseCode = 400;
        downloadOngoing = false;
        broadcastCompleted(downUploadId, serverResponseCode, "download failed");

    }

    public
    void postSuccessfullDownload(final Toon t, final int versionModded)
    {
        final Toon toon = t;
        final String myUserName = getCurrentUserName();
        Firebase usersReference = basePaths.getNodePath(basePaths.Users);
       final Firebase fireBase= usersReference;
        // The listener removes itself on its first data, so it acts once.
        fireBase.child(myUserName).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                fireBase.child(myUserName).removeEventListener(this);
                User newUser = snapshot.getValue(User.class);
                if(newUser==null)
                    return;
                // The version is recorded as a string key in the user's per-document map. Example:
                // version 3 becomes "3" → true, and the whole map is written back.
                String stringIntVersion = ""+versionModded;
                if(newUser.toonSourcesDownloaded.containsKey(toon.toonDocID))
                {
                    User.ModInvoke modInvoke  =  newUser.toonSourcesDownloaded.get(toon.toonDocID);
                    modInvoke.versionsModed.put(stringIntVersion,true);
                    newUser.toonSourcesDownloaded.put(toon.toonDocID,modInvoke);
                }
                else {
                    User.ModInvoke modInvoke = new User.ModInvoke(toon.toonDocID);
                    modInvoke.versionsModed.put(stringIntVersion,true);
                    newUser.toonSourcesDownloaded.put(toon.toonDocID,modInvoke);
                }



                basePaths.getNodePath(basePaths.Users,getCurrentUserName()).child("toonSourcesDownloaded").setValue(newUser.toonSourcesDownloaded);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }

    public
    void updateNewLocalID(Toon toon)
    {
        // Writes the new local id to the question node of the toon's document id.
        basePaths.getNodePath(basePaths.Questions,"QuestionObjects",toon.toonDocID).child("updatedLocalToonID").setValue(toon.id);
    }

    public
    File setupCustomFile(String filePath)
    {
        // Builds the path under the external folder and creates it as a directory if missing, like
        // getFile.
        File savePath = Tools.getExternalFolder(context);

        File path = new File(savePath,filePath);
        if(!path.exists()) {
            if (!path.mkdirs()) {
                Log.e("While creatingsave path", "Default Save Path Creation Error");

            }
        }
        return path;

    }
    /**
     * Broadcasts the progress for the in-progress notification
     * @param progress Upload progress
     */
    private void broadcastProgress(final String uploadId, final int progress) {
        // The notification is updated before the broadcast is sent.
        updateNotificationProgress(progress);
        final Intent intent = new Intent(getActionBroadcast());
        intent.putExtra(UPLOAD_ID, uploadId);
        intent.putExtra(STATUS, STATUS_IN_PROGRESS);
        intent.putExtra(PROGRESS, progress);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts the Upload result
     *
     * @param uploadId       ID of the upload
     * @param responseCode   HTTP response status code (eg: 200, 404)
     * @param responseString response body
     */
    private void broadcastCompleted(final String uploadId, final int responseCode, final String responseString ) 
    {

        String responseToSend;
        // A null response body is sent as an empty string.
        if (responseString == null) {
            responseToSend = "";
        } else {
            responseToSend = responseString;
        }

        // Any 2xx code counts as success; every other code shows the error notification.
        if (responseCode >= 200 && responseCode <= 299) {
            updateNotificationCompleted();
        } else {
            updateNotificationError();
        }

        Intent intent = new Intent(getActionBroadcast());
        intent.putExtra(UPLOAD_ID, uploadId);
        intent.putExtra(STATUS, STATUS_COMPLETED);
        intent.putExtra(SERVER_RESPONSE_CODE, responseCode);
        intent.putExtra(SERVER_RESPONSE_MESSAGE, responseToSend);
        sendBroadcast(intent);
        
        // This release matches the acquire in onHandleIntent on both the success and cancel paths.
        wakeLock.release();
    }

    /**
     * Broadcasts a successful completion of the upload
     * @param uploadId ID of the upload
     */
    private  void broadcastCompletedCustom(final String uploadId) {
        // Reports success with a fixed code of 200 and an empty message.
        updateNotificationCompleted();
        Intent intent = new Intent(getActionBroadcast());
        intent.putExtra(UPLOAD_ID, uploadId);
        intent.putExtra(STATUS, STATUS_COMPLETED);
        intent.putExtra(SERVER_RESPONSE_CODE, 200);
        intent.putExtra(SERVER_RESPONSE_MESSAGE, "");
        sendBroadcast(intent);

        wakeLock.release();
    }


    /**
     * Broadcasts the upload error
     * @param uploadId ID of the upload
     * @param exception exception occurred
     */
    private void broadcastError(final String uploadId, final Exception exception) {
        updateNotificationError();

        Intent intent = new Intent(getActionBroadcast());
        intent.setAction(getActionBroadcast());
        intent.putExtra(UPLOAD_ID, uploadId);
        intent.putExtra(STATUS, STATUS_ERROR);
        // The exception travels as a Serializable extra.
        intent.putExtra(ERROR_EXCEPTION, exception);
        sendBroadcast(intent);
        
        wakeLock.release();
    }

    private void createNotification() {
        // Starts with an indeterminate bar until the first progress update replaces it.
        notification
                .setContentTitle(notificationConfig.getTitle())
                .setContentText(notificationConfig.getMessage())
                .setContentIntent(notificationConfig.getPendingIntent(this))
                .setSmallIcon(notificationConfig.getIconResourceID())
                .setProgress(100, 0, true)
                .setOngoing(true);

        // Makes the service foreground so the notification stays pinned while the download runs.
        startForeground(UPLOAD_NOTIFICATION_ID, notification.build());
    }
    public PendingIntent getActivityToBeOpened()
    {
        PendingIntent retVal;
        // While downloading, the notification opens the viewer for the question being fetched;
        // afterwards it opens the editor for the last imported toon.
        if(downloadOngoing)
        {
            Intent openDetailtIntent = new Intent(context, ToonViewer.class);
            openDetailtIntent.putExtra("questionID", downFile.toonDocId);
            // A unique action per call keeps the pending intent from matching an earlier one with
            // request code 0; FLAG_IMMUTABLE is required on Android 12 and later.
            openDetailtIntent.setAction(Long.toString(System.currentTimeMillis()));
            retVal = PendingIntent.getActivity(context,0,openDetailtIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        }
        else
        {
            Intent intent = new Intent(context, ToonManager.class);
            intent.putExtra("toon_to_edit",lastDownloadedToon.id);
            intent.setAction(Long.toString(System.currentTimeMillis()));
            retVal = PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        return retVal;
    }


    public PendingIntent getActivityToBeOpenedOnComplete()
    {
        PendingIntent retVal;

            Intent intent = new Intent(context, ToonManager.class);
            // Relies on lastDownloadedToon being set, which finalizeDownload does before its
            // completion broadcast.
            intent.putExtra("toon_to_edit",lastDownloadedToon.id);
            intent.setAction(Long.toString(System.currentTimeMillis()));
            retVal = PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return retVal;
    }
    private void updateNotificationProgress(int progress) {
        notification
                .setContentTitle(notificationConfig.getTitle())
                .setContentText(notificationConfig.getMessage())
                .setContentIntent(notificationConfig.getPendingIntent(this))
                .setContentIntent(getActivityToBeOpened())
                .setSmallIcon(notificationConfig.getIconResourceID())
                .setProgress(100, progress, false)
                .setOngoing(true);

        startForeground(UPLOAD_NOTIFICATION_ID, notification.build());
    }

    private void updateNotificationCompleted() {

        // With auto-clear the foreground notification is removed and nothing else is shown;
        // otherwise a dismissible completed notification is posted under the second id.
        stopForeground(notificationConfig.isAutoClearOnSuccess());

        if (!notificationConfig.isAutoClearOnSuccess()) {
            notification
                    .setContentTitle(notificationConfig.getTitle())
                    .setContentText(notificationConfig.getCompleted())
                    .setContentIntent(notificationConfig.getPendingIntent(this))
                    .setContentIntent(getActivityToBeOpenedOnComplete())
                    .setSmallIcon(notificationConfig.getIconResourceID())
                    .setProgress(0, 0, false)
                    .setOngoing(false);
            notification.setAutoCancel(true);

            notificationManager.notify(UPLOAD_NOTIFICATION_ID_DONE, notification.build());
        }
    }

    private
    void  updateNotificationError()
    {
        // The foreground notification is always removed and a fixed error message is posted under
        // the second id.
        stopForeground(true);
        notification
                .setContentTitle(notificationConfig.getTitle())
                .setContentText("error during download")
                .setContentIntent(notificationConfig.getPendingIntent(this))
                .setSmallIcon(notificationConfig.getIconResourceID())
                .setProgress(0, 0, false)
                .setOngoing(false);

        notificationManager.notify(UPLOAD_NOTIFICATION_ID_DONE, notification.build());

    }

    public
    void shareText(String header,String body)
    {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, header);
        share.putExtra(Intent.EXTRA_TEXT, body);

        // Opens the system chooser so the user picks the app that shares the text.
        startActivity(Intent.createChooser(share, "Share"));
    }


    public
    String getCurrentUserName()
    {
        String myUserName = new TinyDB(getApplicationContext()).getString("SignedInUser");
        // An empty stored name is returned as null.
        if(myUserName.isEmpty())
            myUserName = null;
        return myUserName;
    }

    public
    void toast(final String theText)
    {

        AsyncJob.OnMainThreadJob toastJob = new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(context, theText, Toast.LENGTH_LONG).show();

            }
        };

        // Toast needs the main thread, and the callers run on listener or background threads.
        AsyncJob.doOnMainThread(toastJob);
    }

}
