package com.alroza.flipplanet;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

// Test device: reads the duration of the 16-bit mono 44.1 kHz WAV files the editors record and render
// (Robolectric's retriever knows only the media a test registers by name).
@Implements(MediaMetadataRetriever.class)
public class WavMetadataRetriever extends ShadowMediaMetadataRetriever {

    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        this.path = path;
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        // Duration in ms: 44100 samples/s × 2 bytes is about 88 bytes per ms after the 44-byte
        // header, e.g. 88,044 bytes gives 1000 ms. Other keys give null.
        return keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION ? "" + (new File(path).length() - 44) / 88 : null;
    }
}
