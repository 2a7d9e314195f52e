/*
 * Stand-in for the FFmpegAndroid library (com.writingminds:FFmpegAndroid), whose ffmpeg binary is
 * built for Android devices and cannot run here. It hands each command on to the ffmpeg program
 * of this machine (Debian's ffmpeg package), for real.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static FFmpeg instance;
    private volatile boolean running;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Succeeds where the ffmpeg program can be run. */
    public void loadBinary(LoadBinaryResponseHandler handler) {
        boolean loaded;
        try {
            Process process = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
            process.getOutputStream().close();
            while (process.getInputStream().read() != -1) {
                // drained so that the program can end
            }
            loaded = process.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            loaded = false;
        }
        if (loaded) {
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
    }

    /**
     * Runs ffmpeg with exactly these arguments on a thread of its own. Each line it prints goes to
     * onProgress, then onSuccess or onFailure by its exit status, then onFinish, all on the main
     * thread.
     */
    public void execute(String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        running = true;
        final Handler main = new Handler(Looper.getMainLooper());
        final List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        args.addAll(Arrays.asList(cmd));
        handler.onStart();
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            int status;
            try {
                Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
                // No input: a question from ffmpeg, such as whether to overwrite, is answered no.
                process.getOutputStream().close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                    final String progress = line;
                    main.post(() -> handler.onProgress(progress));
                }
                status = process.waitFor();
            } catch (IOException | InterruptedException e) {
                output.append(e);
                status = -1;
            }
            final boolean success = status == 0;
            final String result = output.toString();
            main.post(() -> {
                running = false;
                if (success) {
                    handler.onSuccess(result);
                } else {
                    handler.onFailure(result);
                }
                handler.onFinish();
            });
        }).start();
    }
}
