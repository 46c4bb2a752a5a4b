package com.jalvidor.lib.aisdk.record;

import android.content.Context;

import com.jalvidor.lib.aisdk.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes name.wav beside name.pcm, on the caller's thread: a 44-byte RIFF/WAVE header for PCM at
 * AudioRecorder's format (16000 Hz, mono, 16-bit), then the PCM bytes unchanged. The .pcm stays.
 */
public class PcmToWav {
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;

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
            listener.onFail(String.valueOf(e.getMessage()));
            return;
        }
        listener.onSuccess(dataLength, wavPath);
    }

    private static byte[] header(long dataLength) {
        int blockAlign = CHANNELS * BITS_PER_SAMPLE / 8;
        byte[] header = new byte[44];
        putAscii(header, 0, "RIFF");
        putInt(header, 4, 36 + dataLength);
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putInt(header, 16, 16);
        header[20] = 1; // PCM
        header[22] = CHANNELS;
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, (long) SAMPLE_RATE * blockAlign);
        header[32] = (byte) blockAlign;
        header[34] = BITS_PER_SAMPLE;
        putAscii(header, 36, "data");
        putInt(header, 40, dataLength);
        return header;
    }

    private static void putAscii(byte[] target, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            target[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] target, int offset, long value) {
        for (int i = 0; i < 4; i++) {
            target[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
