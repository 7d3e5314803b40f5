// Stand-in for CameraKit's CameraView (com.wonderkiln:camerakit, not served): there is no camera, so
// captureVideo .. stopVideo records a test pattern with a 440 Hz tone (Debian's ffmpeg) into the requested
// file, as long as the time between the two, and hands it to the listeners' onVideo on the main thread.
package com.wonderkiln.camerakit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.ffmpeg.android.ShellUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class CameraView extends FrameLayout {

    private final ArrayList<CameraKitEventListener> listeners = new ArrayList<>();
    private int facing;
    private File videoFile;
    private long videoStart;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCameraKitListener(CameraKitEventListener listener) {
        listeners.add(listener);
    }

    public void start() {
    }

    public void stop() {
    }

    // 0 = off, 1 = on: there is no flash
    public void setFlash(int flash) {
    }

    // 0 = back, 1 = front
    public void setFacing(int facing) {
        this.facing = facing;
    }

    public boolean isFacingFront() {
        return facing == 1;
    }

    public void captureVideo(File videoFile) {
        this.videoFile = videoFile;
        videoStart = SystemClock.uptimeMillis();
    }

    public void stopVideo() {
        if (videoFile == null) return;
        final File file = videoFile;
        videoFile = null;
        String seconds = String.valueOf((SystemClock.uptimeMillis() - videoStart) / 1000.0);
        ShellUtils.exec(Arrays.asList("ffmpeg", "-y", "-nostdin", "-f", "lavfi", "-i", "testsrc=size=640x480:rate=30",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", seconds, "-pix_fmt", "yuv420p", "-c:a", "aac",
                file.getPath()), null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (CameraKitEventListener listener : listeners) listener.onVideo(new CameraKitVideo(file));
            }
        });
    }
}
