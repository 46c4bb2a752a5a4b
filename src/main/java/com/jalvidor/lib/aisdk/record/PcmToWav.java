/*
 * Turns a finished raw PCM take into a WAV file and reports the outcome through OnWavListener.
 * makePCMFileToWAVFile gets both paths from FileUtils and reads the PCM length first, because the
 * header must state the data size before any data is written. It then streams the PCM after the
 * header in 8 KB chunks. An IOException during the copy becomes onFail. Other exceptions reach the
 * caller with no callback, such as the IllegalStateException that FileUtils throws when storage is
 * not mounted.
 */
package com.jalvidor.lib.aisdk.record;

import android.content.Context;

import com.jalvidor.lib.aisdk.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes name.wav beside name.pcm, on the caller's thread: a 44-byte RIFF/WAVE header for PCM at
 * AudioRecorder's format (16000 Hz, mono, 16-bit), then the PCM bytes unchanged. The .pcm stays.
 */
public class PcmToWav {
    private static final short CHANNELS = 1;
    private static final short BITS_PER_SAMPLE = 16;

    /**
     * Both methods run on the thread that called makePCMFileToWAVFile, after the output file has
     * been closed.
     */
    public interface OnWavListener {
        void onSuccess(long dataLength, String path);

        void onFail(String error);
    }

    public static void makePCMFileToWAVFile(Context context, String fileName, OnWavListener listener) {
        String wavPath;
        long dataLength;
        try {
            File pcm = new File(FileUtils.getPcmFileAbsolutePath(context, fileName));
            wavPath = FileUtils.getWavFileAbsolutePath(context, fileName);
            // The header sizes are fixed from this length, so the PCM must not grow while the copy
            // runs; a missing file gives 0 here and then fails on opening.
            dataLength = pcm.length();
            try (InputStream in = new FileInputStream(pcm);
                 OutputStream out = new FileOutputStream(wavPath)) {
                out.write(header(dataLength));
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            // getMessage can be null, which String.valueOf turns into the text "null", so onFail
            // always gets a non-null string.
            listener.onFail(String.valueOf(e.getMessage()));
            return;
        }
        // Runs only after both streams are closed, so the WAV is complete on disk when the
        // listener gets the path.
        listener.onSuccess(dataLength, wavPath);
    }

    private static byte[] header(long dataLength) {
        // One channel of 16-bit samples gives 1 × 16 / 8 = 2 bytes per frame, so the byte rate
        // below is 16000 × 2 = 32000.
        short blockAlign = CHANNELS * BITS_PER_SAMPLE / 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after this field, which is 36 header bytes plus the
        // data, e.g. 42 for 6 PCM bytes; the int cast keeps only the low 32 bits, so lengths past
        // Integer.MAX_VALUE wrap.
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataLength));
        header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        header.putShort((short) 1).putShort(CHANNELS); // PCM
        header.putInt(AudioRecorder.AUDIO_SAMPLE_RATE).putInt(AudioRecorder.AUDIO_SAMPLE_RATE * blockAlign);
        header.putShort(blockAlign).putShort(BITS_PER_SAMPLE);
        // The data chunk size is the raw PCM length, and these 44 bytes are the whole header, so
        // the PCM starts right after it.
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataLength);
        return header.array();
    }
}
