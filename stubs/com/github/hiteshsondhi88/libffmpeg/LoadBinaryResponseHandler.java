/* Stand-in for the FFmpegAndroid library: see FFmpeg. Callbacks of FFmpeg.loadBinary. */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    public void onSuccess() {
    }

    public void onFailure() {
    }
}
