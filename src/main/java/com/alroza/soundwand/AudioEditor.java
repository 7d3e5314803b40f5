/*
 * Runs the toon editing screen. On create it loads the toon from TinyDB, fills in frames from the
 * toon's preview video and a first audio layer from its original audio when these are missing,
 * pads the haptic lists and saves the toon back. Buttons start the canvas, haptic, storyboard and
 * voice-filter screens, which work on the saved toon, so onActivityResult reloads it first; a new
 * canvas frame is appended. Voice recording and frame extraction run on background threads and
 * change the toon only from the main thread. Back returns the toon as JSON, but waits for a
 * running extraction to finish.
 */
package com.alroza.soundwand;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alroza.flipplanet.HapticEditor;
import com.alroza.flipplanet.QuickCanvas;
import com.alroza.flipplanet.SceneManager;
import com.alroza.flipplanet.VoiceFilterManager;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.soundwand.util.Tools;
import com.example.hellojni.TypeCast;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import simplesound.pcm.PcmAudioHelper;
import simplesound.pcm.WavAudioFormat;

/** The toon editor hub: opens the toon ToonManager hands it and reaches the toon's editors. */
public class AudioEditor extends Activity {

    TinyDB tinydb;
    Toon toon;
    /**
     * Set on the main thread by the record button and onBackPressed, and read by the background
     * recording loop; volatile makes the change visible there so the loop ends.
     */
    volatile boolean recording;
    boolean extractingFrames, leaving; // back while the frames are extracted leaves once they are in the toon

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_editor);
        tinydb = new TinyDB(this);
        loadToon();
        ((TextView) findViewById(R.id.edited_toon_title)).setText(toon.title);

        // a toon made from a video: its frames and its own sound are what the editors and the publishing work on
        if (toon.frames.framePathList.isEmpty() && new File(toon.previewVideoPath).exists()) extractFrames();
        // The original audio becomes the first layer only when there are no layers yet, so
        // reopening does not add it twice.
        if (toon.sound.auxLayerPathList.isEmpty() && new File(toon.sound.originalAudioPath).exists())
            toon.sound.auxLayerPathList.add(toon.sound.originalAudioPath);
        // Padding and saving happen before any button can open an editor, since the editors read
        // the toon from TinyDB.
        keepHapticSlots();
        tinydb.putObject("Toon" + toon.id, toon);

        findViewById(R.id.draw_frame_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // a new frame in the full-size canvas (launch code 0), saved in the toon's Frames folder
                tinydb.putBoolean("isNewDrawing", true);
                tinydb.putString("editingImagePath", Tools.createFile(".SoundWand/Toons/Toon" + toon.id + "/Frames",
                        "frame" + Tools.getRandomSring(8) + ".png", AudioEditor.this).getPath());
                tinydb.putInt("miniCanvasLaunchCode", 0);
                // Request code 4 is the one onActivityResult treats as a new frame.
                startActivityForResult(new Intent(AudioEditor.this, QuickCanvas.class), 4);
            }
        });
        findViewById(R.id.record_voice_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                recording = !recording; // a second press stops the recording
                ((Button) v).setText(recording ? "Stop" : "Record voice");
                if (!recording) return;
                // Bumped before naming so each recording gets a new layer file; for example 3
                // becomes 4 and the file is AudioLayer4.wav.
                toon.sound.highestAudNum++;
                final String layerPath = Tools.createFile(".SoundWand/Toons/Toon" + toon.id + "/Audios/AudioLayers",
                        "AudioLayer" + toon.sound.highestAudNum + ".wav", AudioEditor.this).getPath();
                AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                    public void doOnBackground() {
                        // Blocks this background thread until recording turns false.
                        recordVoice(layerPath);
                    }
                });
            }
        });

        findViewById(R.id.open_haptics_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (toon.frames.framePathList.isEmpty()) return; // nothing to put haptics on yet
                startActivityForResult(new Intent(AudioEditor.this, HapticEditor.class), 1);
            }
        });
        findViewById(R.id.open_storyboard_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(AudioEditor.this, SceneManager.class), 2);
            }
        });
        findViewById(R.id.open_voice_filters_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(AudioEditor.this, VoiceFilterManager.class), 3);
            }
        });
    }

    // the toon ToonManager hands over (TinyDB "toonid"); the editors save it back under "Toon" + id
    void loadToon() {
        toon = tinydb.getObject("Toon" + tinydb.getString("toonid"), Toon.class);
    }

    // the haptic editor keeps one entry a frame
    void keepHapticSlots() {
        // Only hapticInts is measured, so the four lists stay in step only if they are lengthened
        // together as here; with 5 frames and 3 entries, two default entries go into each list.
        while (toon.haptics.hapticInts.size() < toon.frames.framePathList.size()) {
            toon.haptics.hapticInts.add(-1);
            toon.haptics.effectNames.add("");
            toon.haptics.effectColors.add(0);
            toon.haptics.resIDs.add(-1);
        }
    }

    // a frame drawn in the canvas goes at the end of the animation
    void addFrame(String path) {
        toon.frames.framePathList.add(path);
        toon.frames.foregroundpathList.add(path);
        keepHapticSlots();
        toon.frames.toonReachedSixPointFiveSec = toon.animationReachedSixAndHalfSecs();
        toon.haptics.readyToonBuilt = false; // the frames are altered: ToonBuilder builds the video again
        toon.previewVideoPath = ""; // ToonBuilder builds the toon from its frames
        tinydb.putObject("Toon" + toon.id, toon);
    }

    // the microphone (16-bit mono 44.1 kHz) until the button is pressed again, kept as a new WAV audio layer
    void recordVoice(final String layerPath) {
        // The minimum size is in bytes; at two bytes per 16-bit sample, the short buffer holds
        // half as many entries.
        int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        short[] buffer = new short[bufferSize / 2];
        File raw = new File(layerPath + ".raw");
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioRecord.startRecording();
        try (OutputStream out = new FileOutputStream(raw)) {
            while (recording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                // read counts samples, so read * 2 bytes are written; a zero or negative return
                // writes nothing.
                if (read > 0) out.write(TypeCast.shortToByte(buffer), 0, read * 2);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Stopped only after the loop ends and the raw file is closed.
        audioRecord.stop();
        audioRecord.release();
        try {
            // The raw PCM becomes a WAV file at layerPath; if conversion fails the method returns,
            // the .raw file stays and no layer is added.
            PcmAudioHelper.convertRawToWav(WavAudioFormat.mono16Bit(44100), raw, new File(layerPath));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        raw.delete();
        // The toon is changed on the main thread, where the buttons and onActivityResult also
        // change it.
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            public void doInUIThread() {
                toon.sound.auxLayerPathList.add(layerPath);
                toon.sound.layersCompiled = false; // ToonBuilder mixes the layers again
                tinydb.putObject("Toon" + toon.id, toon);
            }
        });
    }

    void extractFrames() {
        // The background job reads this captured toon, but the results are added to whatever toon
        // the field holds when the job ends, which onActivityResult may have reloaded.
        final Toon source = toon;
        extractingFrames = true;
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            public void doOnBackground() {
                final List<String> paths = new ArrayList<>();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(source.previewVideoPath);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A missing duration counts as zero, so the loop below takes no frames.
                long lengthMs = duration == null ? 0 : Long.parseLong(duration);
                // Each time is computed afresh from the frame count with integer division, so
                // rounding does not accumulate: at 12 fps the frames are at 0, 83, 166 and 250 ms.
                for (long i = 0, ms = 0; ms < lengthMs; ms = ++i * 1000 / source.fps) {
                    // getFrameAtTime takes microseconds, hence ms * 1000.
                    Bitmap frame = retriever.getFrameAtTime(ms * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                    if (frame == null) continue;
                    // Named by its millisecond time, so each frame of one extraction gets its own
                    // file.
                    String path = tinydb.putImage(".SoundWand/Toons/Toon" + source.id + "/Frames/", "frame" + ms + ".png", frame);
                    recycleBitmap(frame);
                    paths.add(path);
                }
                try { retriever.release(); } catch (IOException e) { }
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    public void doInUIThread() {
                        toon.frames.framePathList.addAll(paths);
                        toon.frames.foregroundpathList.addAll(paths);
                        toon.frames.toonReachedSixPointFiveSec = toon.animationReachedSixAndHalfSecs();
                        keepHapticSlots();
                        tinydb.putObject("Toon" + toon.id, toon);
                        extractingFrames = false;
                        // Back was pressed during extraction; now that the frames are saved, the
                        // deferred back runs.
                        if (leaving) onBackPressed();
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every return reloads the toon, since the opened editor may have saved changes under the
        // same key.
        loadToon();
        // Only a successful canvas return adds a frame; its path comes back in the editedScenePath
        // extra.
        if (requestCode == 4 && resultCode == RESULT_OK) addFrame(data.getStringExtra("editedScenePath"));
    }

    @Override
    public void onBackPressed() {
        // Stops any running recording; the background loop sees this and saves the layer.
        recording = false;
        leaving = extractingFrames;
        if (leaving) return;
        // The caller receives the whole toon as a JSON string under EditedObject.
        setResult(RESULT_OK, new Intent().putExtra("EditedObject", new Gson().toJson(toon)));
        finish();
    }

    /** A sound clip stamped at a time (ms from the start of the recording). */
    public static class ClipsAndTime {
        public long time;
        public String clipPath;

        public ClipsAndTime(long time, String clipPath) {
            this.time = time;
            this.clipPath = clipPath;
        }
    }

    public static void copyAndPasteFile(String srcPath, String destPath) {
        // Copies in 8 KB chunks until read returns -1 at the end; exceptions are printed, not
        // thrown.
        try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(destPath)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null || !fileOrDirectory.exists()) return;
        // Children are deleted first so the directory is empty when it is deleted itself.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);
        fileOrDirectory.delete();
    }

    public static void recycleBitmap(Bitmap bitmap) {
        // Skips null and already recycled bitmaps, so calling it twice is harmless.
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }
}
