// Stand-in for the Guardian Project android-ffmpeg-java FfmpegController (the app's modified copy): builds the
// ffmpeg command lines the app asks for and runs Debian's ffmpeg executable; each run ends with
// ShellCallback.processComplete(exitValue), after the output file is written.
package org.ffmpeg.android;

import android.content.Context;

import org.ffmpeg.android.ShellUtils.ShellCallback;
import org.ffmpeg.android.filters.OverlayVideoFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FfmpegController {

    File mTempDir;

    public FfmpegController(Context context, File tempDir) throws FileNotFoundException, IOException {
        mTempDir = tempDir;
        mTempDir.mkdirs();
    }

    private int ffmpeg(ShellCallback sc, String... args) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin", "-hide_banner"));
        cmd.addAll(Arrays.asList(args));
        return ShellUtils.exec(cmd, sc);
    }

    public void listCodecs(ShellCallback sc) {
        ffmpeg(sc, "-codecs");
    }

    public void extractAudio(MediaDesc video, String format, File out, ShellCallback sc) {
        ffmpeg(sc, "-i", video.path, "-vn", "-f", format, out.getPath());
    }

    public void removeSoundFromVideo(MediaDesc video, File out, ShellCallback sc) {
        ffmpeg(sc, "-i", video.path, "-an", "-c:v", "copy", out.getPath());
    }

    public void overlayALogo(MediaDesc video, MediaDesc logo, MediaDesc out, ShellCallback sc) {
        ffmpeg(sc, "-i", video.path, "-i", logo.path, "-filter_complex", new OverlayVideoFilter().getFilterString(),
                "-pix_fmt", "yuv420p", "-c:a", "copy", out.path);
    }

    // the preview video with the compiled audio in place of its own sound
    public void combineAudioAndVideo3(MediaDesc video, MediaDesc audio, MediaDesc out, ShellCallback sc) {
        ffmpeg(sc, "-i", video.path, "-i", audio.path, "-map", "0:v", "-map", "1:a", "-c:v", "copy", "-c:a", "aac",
                "-shortest", out.path);
    }

    // one run per frame (even-sized, or half-sized when downsizing, PNG in the temp folder), one that joins
    // them at secondsPerFrame each, one that adds the audio cut to duration ("HH:mm:ss")
    public void createSlideshowFromImagesAndAudio(ArrayList<MediaDesc> images, MediaDesc audio, MediaDesc out,
            double secondsPerFrame, String duration, boolean downsize, ShellCallback sc) throws IOException {
        String scale = downsize ? "scale=trunc(iw/4)*2:trunc(ih/4)*2" : "scale=trunc(iw/2)*2:trunc(ih/2)*2";
        File list = new File(mTempDir, "frames.txt");
        FileWriter writer = new FileWriter(list);
        String frame = null;
        for (int i = 0; i < images.size(); i++) {
            frame = new File(mTempDir, "frame" + i + ".png").getPath();
            ffmpeg(sc, "-i", images.get(i).path, "-vf", scale, frame);
            writer.write("file '" + frame + "'\nduration " + secondsPerFrame + "\n");
        }
        writer.write("file '" + frame + "'\n"); // the concat demuxer shows the last entry without its duration
        writer.close();
        String slides = new File(mTempDir, "slides.mp4").getPath();
        ffmpeg(sc, "-f", "concat", "-safe", "0", "-i", list.getPath(), "-r", String.valueOf(Math.round(1 / secondsPerFrame)),
                "-pix_fmt", "yuv420p", slides);
        ffmpeg(sc, "-i", slides, "-i", audio.path, "-map", "0:v", "-map", "1:a", "-c:v", "copy", "-c:a", "aac",
                "-t", duration, out.path);
    }
}
