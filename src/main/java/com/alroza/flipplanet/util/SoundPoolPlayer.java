package com.alroza.flipplanet.util;

import android.media.SoundPool;

import java.util.ArrayList;
import java.util.HashSet;

// Plays sound clips with little delay (while recording): each path is loaded into a SoundPool and played by
// its index in the list.
public class SoundPoolPlayer {

    SoundPool soundPool;
    int[] soundIds;
    /**
     * Filled by the load callback; a sample counts as ready only after it loaded with status 0.
     */
    final HashSet<Integer> loadedIds = new HashSet<>();

    public SoundPoolPlayer(ArrayList<String> paths) {
        // At most four clips can sound at the same time.
        soundPool = new SoundPool.Builder().setMaxStreams(4).build();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                if (status == 0) loadedIds.add(sampleId);
            }
        });
        soundIds = new int[paths.size()];
        for (int i = 0; i < soundIds.length; i++) {
            // load() returns at once; the sample is playable only after onLoadComplete reports it.
            soundIds[i] = soundPool.load(paths.get(i), 1);
        }
    }

    public boolean isSoundLoaded(int index) {
        // An index past the list reads as not loaded; the index must not be negative.
        return index < soundIds.length && loadedIds.contains(soundIds[index]);
    }

    public void playSound(int index) {
        soundPool.play(soundIds[index], 1f, 1f, 1, 0, 1f);
    }
}
