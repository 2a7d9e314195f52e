package com.thepark.video;

import android.content.Context;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;

/**
 * Holds the one FFmpeg of the app, made and loaded by the first getInstance, as the library asks
 * before execute.
 */
public class FFMPEG {

    public static FFmpeg ffmpeg;

    public static void getInstance(Context context) {
        if (ffmpeg != null) {
            return;
        }
        ffmpeg = FFmpeg.getInstance(context);
        ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
            @Override
            public void onFailure() {
                Log.e("FFMPEG", "ffmpeg cannot be run on this device");
            }
        });
    }
}
