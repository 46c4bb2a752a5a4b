/*
 * Tests PcmToWav on real files in the app's wav folder and records each OnWavListener callback as
 * a string, so a test can assert both the outcome and that it was reported once. assertWav is also
 * used by AudioRecorderTest and reads the whole file, comparing each little-endian header field at
 * its fixed offset.
 */
package com.jalvidor.lib.aisdk.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.jalvidor.lib.aisdk.util.FileUtils;
import com.jalvidor.lib.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PcmToWavTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A plain list is enough because PcmToWav calls the listener on the test's thread before
     * returning.
     */
    private final List<String> calls = new ArrayList<>();
    private final PcmToWav.OnWavListener listener = new PcmToWav.OnWavListener() {
        @Override
        public void onSuccess(long dataLength, String path) {
            calls.add("success " + dataLength + " " + path);
        }

        @Override
        public void onFail(String error) {
            calls.add("fail " + error);
        }
    };

    @Before
    public void setUp() {
        FileUtil.init(context);
        // Without mounted storage the FileUtils path helpers throw IllegalStateException, as
        // FileUtilsTest checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Checks the 44-byte PCM 16 kHz mono 16-bit header, then that the rest is exactly pcm. */
    static void assertWav(String path, byte[] pcm) throws IOException {
        byte[] wav = Files.readAllBytes(new File(path).toPath());
        // A file shorter than 44 bytes makes wrap throw IndexOutOfBoundsException before any field
        // is compared.
        ByteBuffer header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size is 36 plus the data length, e.g. 42 for six bytes.
        assertEquals(36 + pcm.length, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        // The byte rate is 16000 samples × 2 bytes per frame.
        assertEquals(32000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(pcm.length, header.getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void writesWavBesidePcm() throws IOException {
        // Six bytes including a negative one, to check that signed bytes are copied unchanged.
        byte[] pcm = {1, 2, 3, 4, -5, 6};
        String pcmPath = FileUtils.getPcmFileAbsolutePath(context, "take");
        try (FileOutputStream out = new FileOutputStream(pcmPath)) {
            out.write(pcm);
        }

        PcmToWav.makePCMFileToWAVFile(context, "take", listener);

        String wavPath = FileUtils.getWavFileAbsolutePath(context, "take");
        // The reported length is the PCM's 6 bytes, not the 50-byte WAV.
        assertEquals(Arrays.asList("success 6 " + wavPath), calls);
        assertWav(wavPath, pcm);
        assertTrue(new File(pcmPath).exists());
    }

    @Test
    public void failsWhenPcmCannotBeRead() {
        // No missing.pcm exists, so opening it raises FileNotFoundException, which PcmToWav
        // reports through onFail.
        PcmToWav.makePCMFileToWAVFile(context, "missing", listener);

        assertEquals(1, calls.size());
        // Only the prefix is checked because the message text comes from the platform.
        assertTrue(calls.get(0), calls.get(0).startsWith("fail "));
    }
}
