/*
 * Callbacks that AudioRecorder sends to each added listener for recording start, pause, stop, the
 * finished file's path and errors, and for playback start, stop and completion.
 */
package com.jalvidor.lib.aisdk.record;

/**
 * Implemented by the app and added with AudioRecorder.addListener. Error and completion codes are
 * the ones that AudioRecorder documents where it sends them.
 */
public interface OnRecordListener {
    void onRecordStart();

    void onRecordPause();

    void onRecordStop();

    void onRecordResult(String path);

    void onRecordError(int code);

    void onPlayStart();

    void onPlayStop();

    void onPlayComplete(int code);
}
