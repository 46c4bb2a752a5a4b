/*
 * Exercises the shared AudioRecorder under Robolectric with a fake microphone and a fake media
 * player. It watches the recorder only through listener callbacks, turned into strings and queued
 * in arrival order. next waits up to five seconds for each event, so a missing callback fails as a
 * mismatch against "nothing" instead of hanging. Recording tests compare each resulting WAV byte
 * for byte with what the fake microphone handed out during that take, and playback tests advance
 * the main looper so completion can fire. setUp registers the listener and tearDown stops playback
 * and removes it.
 */
package com.jalvidor.lib.aisdk.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.jalvidor.lib.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioRecorder recorder = AudioRecorder.getInstance();
    /** What the microphone gave, in order. */
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    /**
     * A blocking queue, because callbacks may arrive from the recorder's own threads while the
     * test thread waits in next.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final OnRecordListener listener = new OnRecordListener() {
        public void onRecordStart() { events.add("recordStart"); }
        public void onRecordPause() { events.add("recordPause"); }
        public void onRecordStop() { events.add("recordStop"); }
        public void onRecordResult(String path) { events.add("result " + path); }
        public void onRecordError(int code) { events.add("recordError " + code); }
        public void onPlayStart() { events.add("playStart"); }
        public void onPlayStop() { events.add("playStop"); }
        public void onPlayComplete(int code) { events.add("playComplete " + code); }
    };

    @Before
    public void setUp() {
        FileUtil.init(context);
        recorder.init(new WeakReference<>(context));
        recorder.addListener(listener);
        // Mounted storage lets the path helpers build file paths; reportsRecordingErrors switches
        // it off to provoke error 2.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A microphone that gives a rising byte pattern at about 16 kB per 5 ms read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The counter wraps from 127 to -128 and carries on across reads and takes, so the
            // file content shows whether every read was written, in order.
            private byte next;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = next++;
                }
                // Every byte handed to the recorder is kept here; take resets it so each take is
                // compared only with its own reads.
                heard.write(data, offset, size);
                return size;
            }
        });
        // Every data source gets a 100 ms duration with no preparation delay, so idling the main
        // looper for 200 ms lets playback complete.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void tearDown() {
        // Stopping before removing the listener leaves no playback running into the next test.
        recorder.stopPlay();
        recorder.removeListener(listener);
    }

    private String next() throws InterruptedException {
        String event = events.poll(5, TimeUnit.SECONDS);
        // A timeout yields "nothing" rather than null, so assertEquals shows a readable mismatch.
        return event == null ? "nothing" : event;
    }

    /** Records for a moment, then checks the callbacks and returns the path of the result. */
    private String take(boolean pause) throws Exception {
        heard.reset();
        recorder.startRecord();
        // isRecording changes as soon as start, pause or stop returns, while the callbacks are
        // checked afterwards through the queue.
        assertTrue(recorder.isRecording());
        Thread.sleep(40);
        if (pause) {
            recorder.pauseRecord();
        } else {
            recorder.stopRecord();
        }
        assertFalse(recorder.isRecording());
        assertEquals("recordStart", next());
        // Pause, like stop, is followed by a result callback.
        assertEquals(pause ? "recordPause" : "recordStop", next());
        String result = next();
        assertTrue(result, result.startsWith("result "));
        String path = result.substring("result ".length());
        // The header sizes and the body must match exactly the bytes read since this take began.
        PcmToWavTest.assertWav(path, heard.toByteArray());
        return path;
    }

    private String audioFile() throws IOException {
        File file = new File(context.getCacheDir(), "tone.wav");
        // An empty file is enough because the media info provider, not the file content, decides
        // the duration.
        file.createNewFile();
        return file.getPath();
    }

    @Test
    public void recordsEachTakeToItsOwnWav() throws Exception {
        String first = take(false);
        String dir = context.getExternalFilesDir(null).getAbsolutePath() + "/aiAudioDemo/wav/";
        assertTrue(first, first.startsWith(dir) && first.endsWith(".wav"));
        // The raw recording stays beside the WAV under the same base name.
        assertTrue(new File(first.replace(".wav", ".pcm")).exists());
        // A second take gets a new file rather than overwriting the first.
        assertNotEquals(first, take(false));
    }

    @Test
    public void startsTheNextTakeRightAfterStop() throws Exception {
        recorder.startRecord();
        Thread.sleep(40);
        recorder.stopRecord();
        recorder.startRecord();
        Thread.sleep(40);
        recorder.stopRecord();
        // The first take's writer may report after the second take has started.
        List<String> results = new ArrayList<>();
        while (results.size() < 2) {
            String event = next();
            // Without this check a missing result would loop forever on "nothing".
            assertNotEquals("nothing", event);
            if (event.startsWith("result ")) {
                results.add(event);
            }
        }
        assertNotEquals(results.get(0), results.get(1));
    }

    @Test
    public void reportsRecordingErrors() throws Exception {
        recorder.startRecord();
        // A start while already recording reports error 4 after the first recordStart, and the
        // first take keeps running until stopped.
        recorder.startRecord();
        assertEquals("recordStart", next());
        assertEquals("recordError 4", next());
        recorder.stopRecord();
        assertEquals("recordStop", next());
        assertTrue(next().startsWith("result "));

        // With storage removed, start still reports recordStart and then error 2, and stop still
        // reports recordStop.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        recorder.startRecord();
        assertEquals("recordStart", next());
        assertEquals("recordError 2", next());
        recorder.stopRecord();
        assertEquals("recordStop", next());
    }

    @Test
    public void resumesAfterPauseIntoTheSameFile() throws Exception {
        String paused = take(true);
        // Pause and restart reuse the paused take's path, and because heard was reset, the file
        // must then hold only the bytes read after the restart.
        assertEquals(paused, take(false));
    }

    @Test
    public void playsAndReportsPlaybackErrors() throws Exception {
        String path = audioFile();
        recorder.startPlay(path);
        // The second start comes while the first is playing and is answered with code 6 before the
        // first finishes with 0.
        recorder.startPlay(path);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("playStart", next());
        assertEquals("playComplete 6", next());
        assertEquals("playComplete 0", next());

        // An empty path fails with code 3 and no playStart, while a missing file gets playStart
        // first and then code 2.
        recorder.startPlay("");
        assertEquals("playComplete 3", next());
        recorder.startPlay(path + ".missing");
        assertEquals("playStart", next());
        assertEquals("playComplete 2", next());
    }

    @Test
    public void stopsPlaybackAndPlaysAgain() throws Exception {
        String path = audioFile();
        // stopPlay reports playStop even when nothing is playing, so the expected order has a
        // playStop before each playStart.
        recorder.stopPlay();
        recorder.startPlay(path);
        recorder.stopPlay();
        recorder.startPlay(path);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("playStop", next());
        assertEquals("playStart", next());
        assertEquals("playStop", next());
        assertEquals("playStart", next());
        assertEquals("playComplete 0", next());
    }

    @Test
    public void notifiesEachListenerOnceUntilRemoved() throws Exception {
        // setUp already added this listener, so adding it again must not double the callbacks.
        recorder.addListener(listener);
        recorder.stopPlay();
        recorder.removeListener(listener);
        recorder.stopPlay();
        assertEquals("playStop", next());
        // poll without a timeout checks that nothing else was queued, in particular by the
        // stopPlay after removal.
        assertNull(events.poll());
    }
}
