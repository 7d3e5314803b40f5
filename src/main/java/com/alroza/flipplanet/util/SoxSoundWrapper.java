/*
 * Converts and mixes WAV sound layers through a SoxController created once in the constructor.
 * increaseAudioChannels runs on the calling thread. pasteClips copies its clip list, does its work
 * in a background job, writes intermediate files into the app cache folder and then calls the
 * listener if one is set. Both methods end in replace, which moves the finished file over the
 * target path. The cache file names are fixed, so calls that overlap would write the same
 * temporary files.
 */
package com.alroza.flipplanet.util;

import android.content.Context;

import com.alroza.soundwand.AudioEditor;

import net.sourceforge.sox.SoxController;

import org.ffmpeg.android.MediaDesc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

// Works on the recorded sound layer with SoX: more channels, and the sound clips tapped while recording
// pasted in at the times they were tapped.
public class SoxSoundWrapper {

    Context context;
    SoxController sox;
    SoundApplicationListener soundApplicationListener;

    public SoxSoundWrapper(Context context) {
        this.context = context;
        try {
            sox = new SoxController(context, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setSoundApplicationListener(SoundApplicationListener soundApplicationListener) {
        this.soundApplicationListener = soundApplicationListener;
    }

    public void increaseAudioChannels(String path, int channels) {
        // The converted audio goes to a fixed cache file and is then moved over path, so the
        // source file is changed in place.
        File temp = new File(context.getCacheDir(), "channels.wav");
        sox.setChannels(path, temp.getPath(), channels);
        replace(temp, path);
    }

    // mixes each clip, delayed by its time (ms from the start of the recording), into the layer, cut to durationS
    public void pasteClips(ArrayList<AudioEditor.ClipsAndTime> clipsAndTimes, final String layerPath, final double durationS) {
        // The list is copied so that later changes to the caller's list do not reach the
        // background job.
        final ArrayList<AudioEditor.ClipsAndTime> clips = new ArrayList<>(clipsAndTimes);
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                File dir = context.getCacheDir();
                ArrayList<MediaDesc> sounds = new ArrayList<>();
                sounds.add(new MediaDesc(new File(dir, "layer.wav").getPath()));
                // The layer also goes through pad, with zero delay, so the mix reads a cache copy;
                // sounds index 0 is the layer and clip i sits at index i + 1.
                sox.pad(layerPath, sounds.get(0).path, 0);
                for (int i = 0; i < clips.size(); i++) {
                    sounds.add(new MediaDesc(new File(dir, "clip" + i + ".wav").getPath()));
                    // Clip time is in milliseconds, so a clip tapped at 2500 ms is delayed by 2.5
                    // seconds before mixing.
                    sox.pad(clips.get(i).clipPath, sounds.get(i + 1).path, clips.get(i).time / 1000.0);
                }
                File mix = new File(dir, "mix.wav");
                sox.combineMix(sounds, new MediaDesc(mix.getPath()));
                File trimmed = new File(dir, "trimmed.wav");
                // Delayed clips can run past the end of the layer, so the mix is cut back to
                // durationS seconds.
                sox.trim(mix.getPath(), trimmed.getPath(), durationS);
                replace(trimmed, layerPath);
                // Called from inside the background job, only after the layer file has been
                // replaced.
                if (soundApplicationListener != null) soundApplicationListener.onComplete();
            }
        });
    }

    /**
     * Moves from over toPath, replacing any existing file; an IOException is only printed and not
     * passed to the caller.
     */
    private void replace(File from, String toPath) {
        try {
            Files.move(from.toPath(), new File(toPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for pasteClips; it has to be set with setSoundApplicationListener before the job
     * reaches its end to be called.
     */
    public interface SoundApplicationListener {
        void onComplete();
    }
}
