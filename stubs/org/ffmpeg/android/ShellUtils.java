// Stand-in for the Guardian Project android-ffmpeg-java ShellUtils: runs a command line (Debian's ffmpeg or sox)
// with ProcessBuilder, passing each output line and then the exit value to the caller's ShellCallback.
package org.ffmpeg.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class ShellUtils {

    public interface ShellCallback {
        void shellOut(String shellLine);

        void processComplete(int exitValue);
    }

    public static int exec(List<String> cmd, ShellCallback callback) {
        int exitValue;
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (callback != null) callback.shellOut(line);
            }
            exitValue = process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            exitValue = -1;
        }
        if (callback != null) callback.processComplete(exitValue);
        return exitValue;
    }
}
