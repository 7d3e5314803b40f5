/*
 * Builds its own layout in code: a video view above a seek bar and an OK button. Once the video is
 * prepared, the bar spans its duration in milliseconds and dragging it seeks the video. OK runs
 * trim(), which cuts the clip on a background thread and reports back on the main thread. trim()
 * reads the values given to setVideoURI, setDestinationPath, setMaxDuration and
 * setOnTrimVideoListener, so those should be set before OK is pressed.
 */
package com.alroza.soundwand.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;

import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

// The trim view of ToonManager's trim dialog: plays the video, lets the user pick where the clip starts, and on
// viewButtonSave cuts at most maxDuration seconds from there with ffmpeg into the destination folder, then hands the
// new file to the OnTrimVideoListener.
public class K4LVideoTrimmer2 extends FrameLayout {

    public View viewButtonSave;
    private final VideoView videoView;
    private final SeekBar startBar;
    private Uri videoUri;
    private String destinationPath;
    private int maxDuration;
    private OnTrimVideoListener onTrimVideoListener;

    public K4LVideoTrimmer2(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        videoView = new VideoView(context);
        column.addView(videoView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        startBar = new SeekBar(context);
        column.addView(startBar);
        LinearLayout laySave = new LinearLayout(context);
        Button save = new Button(context);
        save.setText(android.R.string.ok);
        laySave.addView(save);
        column.addView(laySave);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewButtonSave = save;

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The bar's range is the video length in milliseconds, so its progress is a start
                // time in ms.
                startBar.setMax(mp.getDuration());
                videoView.start();
            }
        });
        startBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; setProgress calls from code, such as the reset in
                // setVideoURI, do not.
                if (fromUser) videoView.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trim();
            }
        });
    }

    public void setVideoURI(Uri uri) {
        videoUri = uri;
        // A new video starts its trim point back at the beginning.
        startBar.setProgress(0);
        videoView.setVideoURI(uri);
    }

    public void setDestinationPath(String path) {
        destinationPath = path;
    }

    public void setMaxDuration(int seconds) {
        maxDuration = seconds;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        onTrimVideoListener = listener;
    }

    private void trim() {
        videoView.pause();
        // Milliseconds become seconds for ffmpeg; for example, progress 2500 gives "2.5".
        final String start = String.valueOf(startBar.getProgress() / 1000f);
        // A millisecond timestamp in the name keeps successive trims from reusing a file; -y lets
        // ffmpeg overwrite in any case.
        final File out = new File(destinationPath, "trimmed_" + System.currentTimeMillis() + ".mp4");
        out.getParentFile().mkdirs();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the process cannot start or the wait is interrupted, so those
                // cases also take the failure path.
                int exitCode = -1;
                try {
                    // -ss before -i seeks the input to the start time, and -t caps the output at
                    // maxDuration seconds; the output is discarded so the process cannot block on
                    // a full pipe.
                    exitCode = new ProcessBuilder("ffmpeg", "-y", "-ss", start, "-i", videoUri.getPath(), "-t", String.valueOf(maxDuration),
                            out.getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
                if (exitCode != 0) {
                    out.delete(); // the listener's own fallback takes the whole video
                }
                // The listener is called on the main thread whether or not ffmpeg succeeded, with
                // the same output URI.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onTrimVideoListener.getResult(Uri.fromFile(out));
                    }
                });
            }
        }).start();
    }
}
