// Stand-in for the sox wrapper of the Guardian Project android-ffmpeg-java library (the app's modified copy):
// builds sox command lines and runs Debian's sox executable; each run ends with the callback's
// processComplete(exitValue), after the output file is written.
package net.sourceforge.sox;

import android.content.Context;

import org.ffmpeg.android.MediaDesc;
import org.ffmpeg.android.ShellUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SoxController {

    ShellUtils.ShellCallback callback;

    public SoxController(Context context, ShellUtils.ShellCallback callback) throws FileNotFoundException, IOException {
        this.callback = callback;
    }

    private int sox(String... args) {
        List<String> cmd = new ArrayList<>(Arrays.asList("sox"));
        cmd.addAll(Arrays.asList(args));
        return ShellUtils.exec(cmd, callback);
    }

    // mixes the sounds into one (same sample rate and channels)
    public int combineMix(List<MediaDesc> audios, MediaDesc out) {
        List<String> args = new ArrayList<>(Arrays.asList("-m"));
        for (MediaDesc audio : audios) args.add(audio.path);
        args.add(out.path);
        return sox(args.toArray(new String[0]));
    }

    public int setStrictSampleRate(String in, String out) {
        return sox(in, "-r", "44100", out);
    }

    public int setChannels(String in, String out, int channels) {
        return sox(in, "-c", String.valueOf(channels), out);
    }

    // 44.1 kHz stereo, preceded by seconds of silence
    public int pad(String in, String out, double seconds) {
        return sox(in, "-r", "44100", "-c", "2", out, "pad", String.valueOf(seconds));
    }

    public int trim(String in, String out, double seconds) {
        return sox(in, out, "trim", "0", String.valueOf(seconds));
    }
}
