/*
 * buildGifFromFrames runs buildGif on a worker thread through AsyncJob. buildGif writes an ffmpeg
 * concat list of the frames, or uses videoPath when there are none. Unless buildWithLogo is off,
 * it also copies the logo drawable to the cache and overlays it, then runs the command. Set
 * videoPath, the preferred sizes, buildWithLogo and the listener before starting the build. The
 * listener is called only with 100, and only when ffmpeg exits with 0.
 */
package com.alroza.flipplanet.util;

import android.content.Context;

import com.alroza.soundwand.R;

import org.ffmpeg.android.ShellUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

// Builds the toon as a GIF for sharing, with ffmpeg: from its frames at fps (a toon without frames: from its
// video), scaled to preferedVidW x preferedVidH, with the ToonHive logo in the corner unless buildWithLogo is off.
public class GifBuilder {

    public boolean buildWithLogo = true, gifWitoutLogoBuilt;
    public String videoPath;
    public int preferedVidW, preferedVidH, preferedLogoWidth, preferedLogoHeight;
    Context context;
    ArrayList<String> framePaths;
    int fps;
    String gifPath;
    GifBuildListener gifBuildListener;

    public GifBuilder(Context context, ArrayList<String> framePaths, int fps, String gifPath) {
        this.context = context;
        this.framePaths = framePaths;
        this.fps = fps;
        this.gifPath = gifPath;
    }

    public void setOnGIFBuildListener(GifBuildListener gifBuildListener) {
        this.gifBuildListener = gifBuildListener;
    }

    public void buildGifFromFrames() {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                try {
                    buildGif();
                } catch (IOException e) {
                    // An IOException is only printed, and the listener is not called.
                    e.printStackTrace();
                }
            }
        });
    }

    private void buildGif() throws IOException {
        File dir = context.getCacheDir();
        // Read once, so the overlay choice and the gifWitoutLogoBuilt flag agree even if
        // buildWithLogo changes while ffmpeg runs.
        boolean withLogo = buildWithLogo;
        new File(gifPath).getParentFile().mkdirs();
        // -y overwrites an existing output file, and -nostdin keeps ffmpeg from reading standard
        // input.
        ArrayList<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin"));
        if (framePaths.isEmpty()) {
            cmd.addAll(Arrays.asList("-i", videoPath));
        } else {
            File list = new File(dir, "gifFrames.txt");
            FileWriter writer = new FileWriter(list);
            // Each frame lasts 1/fps seconds; e.g. fps 12 writes duration 0.08333333333333333.
            // With fps 0 the double division yields Infinity.
            for (String frame : framePaths) writer.write("file '" + frame + "'\nduration " + (1.0 / fps) + "\n");
            writer.close();
            // -safe 0 lets the concat demuxer accept absolute frame paths.
            cmd.addAll(Arrays.asList("-f", "concat", "-safe", "0", "-i", list.getPath()));
        }
        // With no positive preferred width, the null filter passes the video through unscaled.
        // Otherwise a width of 480 and height of 270 give scale=480:270.
        String filter = preferedVidW > 0 ? "scale=" + preferedVidW + ":" + preferedVidH : "null";
        if (withLogo) {
            File logo = new File(dir, "gifLogo.png");
            InputStream in = context.getResources().openRawResource(R.drawable.toon_hive_logo);
            Files.copy(in, logo.toPath(), StandardCopyOption.REPLACE_EXISTING);
            in.close();
            cmd.addAll(Arrays.asList("-i", logo.getPath()));
            // The graph labels the scaled video v and the scaled logo l, then places the logo 5
            // pixels from the right and bottom edges. Input 0 is the frames or video and input 1
            // the logo, in the order their -i options were added.
            filter = "[0:v]" + filter + "[v];[1:v]"
                    + (preferedLogoWidth > 0 ? "scale=" + preferedLogoWidth + ":" + preferedLogoHeight : "null")
                    + "[l];[v][l]overlay=main_w-overlay_w-5:main_h-overlay_h-5";
        }
        cmd.addAll(Arrays.asList("-filter_complex", filter, gifPath));
        // Any nonzero exit ends the build without setting the flag or calling the listener.
        if (ShellUtils.exec(cmd, null) != 0) return;
        if (!withLogo) gifWitoutLogoBuilt = true;
        if (gifBuildListener != null) gifBuildListener.onProgressUpdated(100);
    }

    public interface GifBuildListener {
        void onProgressUpdated(float progress);
    }
}
