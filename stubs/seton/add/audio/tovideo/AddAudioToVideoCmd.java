// Replacement for the mixing library, which no reachable registry serves: it runs the ffmpeg
// command line it is given as a process of Debian's ffmpeg program.
package seton.add.audio.tovideo;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AddAudioToVideoCmd {
    private static final String TAG = "AddAudioToVideoCmd";

    /** Runs args (args[0] is the program, "ffmpeg") and returns when the process has ended. */
    public static void addAudio(String[] args) {
        try {
            Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
            BufferedReader output = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = output.readLine()) != null) {
                Log.i(TAG, line);
            }
            Log.i(TAG, "exit code " + process.waitFor());
        } catch (IOException e) {
            Log.e(TAG, "ffmpeg failed to run", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
