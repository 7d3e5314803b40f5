package com.alroza.flipplanet.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.widget.Toast;

import com.alroza.soundwand.AudioEditor;
import com.alroza.soundwand.R;
import com.alroza.soundwand.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import net.sourceforge.sox.SoxController;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.MediaDesc;
import org.ffmpeg.android.ShellUtils;
import org.ffmpeg.android.filters.OverlayVideoFilter;

/**
 * Builds a toon's ready video from either its frame images or its preview video, plus the compiled
 * audio. The ffmpeg and sox work runs in background jobs, and progress is reported through the
 * listener.
 */
public class ToonBuilder {

    public String readyToonWithLogoPath = "";
    public boolean addingLogo = false;
    public boolean downsizeImages = true;

    int maxOutPutCount = 0;
    int currentOutputCount = 0;
    public Toon toonO;
    TinyDB tinydb;
    Context context;
    String toonName;
    Toon.Frames frames;
    Toon.Sound sound;
    Toon.Haptics haptics;
    int videoWidth, videoHeight;

    public ToonBuilder(Context context) {
        this.context = context;
        tinydb = new TinyDB(context);

    }

    // Sets up the builder for the given toon; the video itself is built by buildToonVideo().
    public ToonBuilder(Context context, Toon toonO) {
        this.context = context;
        tinydb = new TinyDB(context);
        this.toonO = toonO;
        toonName = "Toon" + toonO.id;
        frames = this.toonO.frames;
        sound = this.toonO.sound;
        haptics = this.toonO.haptics;

        OverlayVideoFilter overlayVideoFilter = new OverlayVideoFilter();
    }

    //build video if audio layers haven't been compiled, audio has been replaced or the frames have been altered
    public void buildToonVideo() {
        // Both flags are read before the background job starts, so the branch taken reflects the
        // toon's state at call time.
        final Boolean framesAltered = !haptics.readyToonBuilt;
        final Boolean compiledAudIsReplaced = lastUsedCompiledAudioIsReplaced();


        //mark the video as not built if it has to be rebuilt
        if (!sound.layersCompiled || compiledAudIsReplaced) {
            toonO.toonVideoBuilt = false;
        }

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // Uncompiled layers take priority, because that path builds the video only after
                // the mix. Only the replaced-audio branch below marks the compiled audio up to
                // date.
                if (!sound.layersCompiled) {
                    combineAudioLayersAndCreateToon();
                } else {
                    if (compiledAudIsReplaced) {
                        createToonCombineAudioAndVideo();
                        unifyCompiledAudioCount(); //the compiled audio is up to date again
                    } else if (framesAltered) {
                        createToonCombineAudioAndVideo();
                    } else onBuildProgressUpdated(100f, toonO);
                }
            }
        });
    }


    /**
     * This only ever clears toonVideoBuilt; it never sets it to true.
     */
    public boolean isToonVideoBuilt() {
        Boolean framesAltered = !haptics.readyToonBuilt;
        Boolean compiledAudIsReplaced = lastUsedCompiledAudioIsReplaced();

        //the video has to be rebuilt if anything changed
        if (!sound.layersCompiled || framesAltered || compiledAudIsReplaced) {
            toonO.toonVideoBuilt = false;
            return false;
        } else return true;
    }


    /**********************************/
    /*****Adding Logo Into Video*******/
    /**********************************/
    public void addLogoToVideo(final String baseVideoPath) {

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                addLogoToVideoInBg(baseVideoPath);
            }
        });

    }


    private void addLogoToVideoInBg(String baseVideoPath) {
        addingLogo = true;

        //decode the logo from the resources, then save it as an image file
        Bitmap logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.soundwand_logo);
        //shrink the logo to a third of its size if it is larger than a fifth of the video
        getVideoDimensions(baseVideoPath);
        // Portrait video compares the logo width with a fifth of the video width. Landscape and
        // square video compare the logo height with a fifth of the video height. For example, a
        // 1080x1920 video gives a limit of 216 px; a wider logo is cut to a third in both
        // dimensions, using integer division.
        if (videoHeight > videoWidth) {
            //vertical
            //reduce the bitmap if the logo width will be greater than a fifth of the video
            if (videoWidth / 5 < logoBitmap.getWidth()) logoBitmap = resizeBitmap(logoBitmap, logoBitmap.getHeight() / 3, logoBitmap.getWidth() / 3);
        } else {
            //horizontal video
            //reduce the bitmap if the logo height will be greater than a fifth of the video
            if (videoHeight / 5 < logoBitmap.getHeight()) logoBitmap = resizeBitmap(logoBitmap, logoBitmap.getHeight() / 3, logoBitmap.getWidth() / 3);
        }
        // The logo is recycled only after putImage has used it, and ffmpeg reads the returned file
        // path rather than the bitmap.
        String logoPath = tinydb.putImage(".SoundWand", "SoundWandLogo.png", logoBitmap);
        recycleBitmap(logoBitmap);

        // One completion reports 100 whatever the exit value is.
        currentOutputCount = 0;
        ShellUtils.ShellCallback ffmpegCallBack = new ShellUtils.ShellCallback() {
            @Override
            public void shellOut(String msg) {
            }

            @Override
            public void processComplete(int exitValue) {
                currentOutputCount++;
                onBuildProgressUpdated(100f, toonO);
            }
        };


        // The random 8-character suffix gives each logo video its own name. The path is published
        // in readyToonWithLogoPath before ffmpeg starts.
        String vidWithLogoSaveName = "VideoWithLogo" + getEightRandomSring() + ".mp4";
        String vidWithLogoSavePath = setupAudioFolder("SoundWand/SoundWandSharedVideos", vidWithLogoSaveName);
        readyToonWithLogoPath = vidWithLogoSavePath;
        deleteFileIfExists(vidWithLogoSavePath);

        try {
            FfmpegController ffmpegController = new FfmpegController(context, getTempDirectory());
            ffmpegController.overlayALogo(new MediaDesc(baseVideoPath), new MediaDesc(logoPath), new MediaDesc(vidWithLogoSavePath),
                    ffmpegCallBack);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Exactly one layer is copied instead of mixed. Any other count, including zero, goes to the
     * sox mix.
     */
    public void combineAudioLayersAndCreateToon() {

        //check if there's just one audio layer
        Boolean onlyOneSoundLayerToCombine = sound.auxLayerPathList.size() == 1;

        if (onlyOneSoundLayerToCombine) {
            // no joining required, just use the only existing audio layer as the compiled sound
            copyTheOnlyLayerToCompiledAudioDestination(sound.auxLayerPathList.get(0));

            sound.layersCompiled = true;
            //now create the toon
            createToonCombineAudioAndVideo();
        } else {
            //once the layers are mixed, create the toon
            ShellUtils.ShellCallback audioCreationCallBack = new ShellUtils.ShellCallback() {
                @Override

                public void shellOut(String msg) {
                }

                @Override
                public void processComplete(int exitValue) {

                    // layersCompiled is set on completion whatever the exit value is.
                    sound.layersCompiled = true;
                    //now create the toon
                    createToonCombineAudioAndVideo();
                }
            };

            //mix all audio layers into one audio file
            SoxController mSoxController = null;
            try {
                mSoxController = new SoxController(context, audioCreationCallBack);
            } catch (IOException e) {
                e.printStackTrace();
                // If sox cannot start, no video is built and layersCompiled stays false, so the
                // next buildToonVideo tries the mix again.
                return;
            }

            //set the compiledAudioPath to the output path of the mix
            sound.compiledAudioPath = getToonAudioOutPath();
            ArrayList<MediaDesc> layersToCompile = new ArrayList<MediaDesc>();
            for (String layerPath : sound.auxLayerPathList) {
                layersToCompile.add(new MediaDesc(layerPath));
            }
            mSoxController.combineMix(layersToCompile, new MediaDesc(sound.compiledAudioPath));
        }
    }

    /**********************************/
    /*****Creating ToonVideo *******/
    /**********************************/
    // Creates the toon video as a slideshow of the frame images over the compiled audio.
    public void createToon() {
        //get data to combine
        String audOutputPath = sound.compiledAudioPath;
        String previewVideoPath = toonO.previewVideoPath;


        //define the callback for after toon creation is done
        ShellUtils.ShellCallback ffmpegCallBack = new ShellUtils.ShellCallback() {
            @Override
            public void shellOut(String msg) {
            }

            @Override
            public void processComplete(int exitValue) {
                currentOutputCount++;
                //increment the progress
                float progress = ((float) currentOutputCount / (float) maxOutPutCount) * 100;

                // Exact comparison: count/max is exactly 1.0 only when the count equals max, so
                // the toon is flagged built only on the last callback.
                if (progress == 100) {
                    deleteFFmpedTempFolder();
                    toonO.toonVideoBuilt = true; //it means image and sound has been merged into ToonVideo
                    haptics.readyToonBuilt = true; // ready toon building is done
                }
                onBuildProgressUpdated(progress, toonO);

            }

        };


        // This must run before the count, so that trailing shadow frames are left out of both
        // maxOutPutCount and the slideshow. It removes them from the toon's own frame list.
        removeAnyShadowFramePath();
        // Progress reaches 100 only after one completion per frame plus two more.
        maxOutPutCount = frames.framePathList.size() + 2;

        ArrayList<MediaDesc> imagesList = new ArrayList<MediaDesc>();
        for (String framePath : frames.framePathList) {
            imagesList.add(new MediaDesc(framePath));
        }

        // The path is fixed per toon, so the old ReadyToon.mp4 is deleted and the new one takes
        // its place.
        String toonSaveFile = setupAudioFolder(".SoundWand/Toons/" + toonName + "/", "ReadyToon.mp4");
        //delete the older video
        deleteFileIfExists(toonSaveFile);

        toonO.readyToonPath = toonSaveFile;
        try {

            FfmpegController ffmpegController = new FfmpegController(context, getTempDirectory());
            Boolean altered = toonO.toonVideoBuilt;
            // At 12 fps each image lasts about 0.0833 s. The total length comes from the frame
            // count.
            ffmpegController.createSlideshowFromImagesAndAudio(imagesList, new MediaDesc(audOutputPath), new MediaDesc(toonSaveFile),
                    getDurationPerFrame(toonO.fps), getFormatedLength(), downsizeImages, ffmpegCallBack);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Creates the toon video by adding the compiled audio to the preview video.
    public void createToonCombineAudioAndVideo() {
        if (toonO.previewVideoPath.isEmpty()) { // a toon of drawn frames has no preview video: a slideshow of its frames
            createToon();
            return;
        }

        //get data to combine
        String audOutputPath = sound.compiledAudioPath;
        String previewVideoPath = toonO.previewVideoPath;


        //define the callback for after toon creation is done
        ShellUtils.ShellCallback ffmpegCallBack = new ShellUtils.ShellCallback() {
            @Override
            public void shellOut(String msg) {
            }

            @Override
            public void processComplete(int exitValue) {
                currentOutputCount++;
                deleteFFmpedTempFolder();
                toonO.toonVideoBuilt = true; //it means image and sound has been merged into ToonVideo
                haptics.readyToonBuilt = true; // ready toon building is done
                onBuildProgressUpdated(100f, toonO);

            }

        };


        // A single completion finishes this build.
        maxOutPutCount = 1;

        String toonSaveFile = setupAudioFolder(".SoundWand/Toons/" + toonName + "/", "ReadyToon.mp4");

        toonO.readyToonPath = toonSaveFile;
        try {

            FfmpegController ffmpegController = new FfmpegController(context, getTempDirectory());
            ffmpegController.combineAudioAndVideo3(new MediaDesc(previewVideoPath), new MediaDesc(audOutputPath), new MediaDesc(toonSaveFile), ffmpegCallBack);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only consecutive shadow paths at the end are removed. A shadow path earlier in the list
     * stays, and an empty list is left as it is.
     */
    public void removeAnyShadowFramePath() {
        //remove shadow frame paths from the end of the list
        for (int i = frames.framePathList.size() - 1; i > -1; i--) {
            if (frames.framePathList.get(i).equals(frames.shadowFramePath)) {
                frames.framePathList.remove(i);
            } else break; // stop at the first path that is not a shadow frame
        }
    }


    public Boolean lastUsedCompiledAudioIsReplaced() {
        //the compiled audio is no longer up to date once any audio layer has been replaced
        return !haptics.activeAudIsUpToDate;
    }

    public void unifyCompiledAudioCount() {
        haptics.activeAudIsUpToDate = true;
    }

    public void deleteFileIfExists(String filePath) {
        File videoFile = new File(filePath);
        if (videoFile.exists())
            videoFile.delete();
    }


    /**
     * For example, 30 frames at 12 fps give 2500 ms, which formats as "00:00:02.500". UTC stops
     * the local offset from shifting the epoch-based Date, and HH wraps after 24 hours.
     */
    public String getFormatedLength() {
        //length is the number of frames divided by the frame rate, formatted as HH:mm:ss.SSS
        int durationInMillisec = (int) (((float) frames.framePathList.size() / (float) toonO.fps) * 1000);
        String durationStr;
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS"); // HH for 00-23
        df.setTimeZone(tz);

        durationStr = df.format(new Date(durationInMillisec));
        return durationStr;
    }

    /*************************************************************************/
    /************************* UTILITY METHODS *******************************/
    /*************************************************************************/

    public void recycleBitmap(Bitmap bmp) {
        if (bmp != null)
            bmp.recycle();
    }

    public void copyTheOnlyLayerToCompiledAudioDestination(String audPath) {
        //set the compiled aud path and copy the layer there
        String compiledAudPath = getToonAudioOutPath();
        sound.compiledAudioPath = compiledAudPath;
        AudioEditor.copyAndPasteFile(audPath, sound.compiledAudioPath);
    }

    /**
     * The path is stored so that deleteFFmpedTempFolder can find the folder later. Each call
     * overwrites the same key.
     */
    public File getTempDirectory() {
        File savePath = setupCustomFile(".SoundWand/FFmpegTemp");
        tinydb.putString("previewVidFFmpegTempFolder", savePath.getPath());
        return savePath;
    }


    public String getEightRandomSring() {
        // These are the first 8 characters of a random UUID, so all of them are hex digits.
        return UUID.randomUUID().toString().substring(0, + 8);
    }

    /**
     * Height comes before width here, while createScaledBitmap takes width first. Filtering is
     * off.
     */
    public Bitmap resizeBitmap(Bitmap bmp, int height, int width) {
        Bitmap resizedBmp = null;
        resizedBmp = Bitmap.createScaledBitmap(bmp, width, height, false);
        return resizedBmp;
    }


    /**
     * A mkdirs failure is only logged, and the directory is returned anyway.
     */
    public File setupCustomFile(String folder) {
        File baseDir = Tools.getExternalFolder(context);
        File newDir = new File(baseDir, folder);
        if (!newDir.exists()) {
            if (!newDir.mkdirs()) {
                Log.e("While creatingsave path", "Default Save Path Creation Error");
            }
        }
        return newDir;
    }


    private String getToonAudioOutPath() {
        return setupAudioFolder(".SoundWand/Toons/" + toonName + "/Audios", "compiledAudio.wav");
    }

    private void getVideoDimensions(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        retriever.setDataSource(videoPath);
        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        // Integer.valueOf throws NumberFormatException if the metadata is absent.
        videoWidth = Integer.valueOf(width);
        videoHeight = Integer.valueOf(height);

    }

    /**
     * A mkdirs failure is only logged, and the path string is still returned.
     */
    public String setupAudioFolder(String folder, String filename) {
        File baseDir = Tools.getExternalFolder(context);
        File mP = new File(baseDir, folder);
        if (!mP.exists()) {
            if (!mP.mkdirs()) {

                Log.e("While creatingsave path", "Default Save Path Creation Error");
            }
        }
        return mP.getPath() + "/" + filename;
    }

    //Delete the ffmpeg temp data files.
    public void deleteFFmpedTempFolder() {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // This deletes whichever folder the last getTempDirectory call stored.
                DeleteRecursive(new File(tinydb.getString("previewVidFFmpegTempFolder")));
            }
        });

    }

    /**
     * Children are deleted first, because File.delete cannot remove a directory that is not empty.
     */
    public static void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**********************************/
    /******Publishing Progress ********/
    /**********************************/

    private ToonVideoBuildListener toonVideoBuildListener;

    public interface ToonVideoBuildListener {
        public void onProgressUpdated(float progress, Toon toonO);

    }

    public void setToonVideoBuildListener(ToonVideoBuildListener eventListener) {
        this.toonVideoBuildListener = eventListener;
    }

    /**
     * With no listener set, progress is dropped.
     */
    private void onBuildProgressUpdated(float progress, Toon toon) {
        if (toonVideoBuildListener != null) {
            toonVideoBuildListener.onProgressUpdated(progress,toon);
        }
    }


    public void toast(final String theText) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(context, theText, Toast.LENGTH_LONG).show();

            }
        });
    }

    public double getDurationPerFrame(int frameRate) {

        // This is computed in float and widened to double, so 24 fps gives about 0.041667.
        double durationPerFrame = 1f/frameRate;
        return durationPerFrame;
    }

}
