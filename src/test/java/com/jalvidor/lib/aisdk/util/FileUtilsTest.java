/*
 * Checks FileUtils against Robolectric's external files folder. It covers path building under
 * aiAudioDemo/wav, the mounted-storage check, generated names, and deleting files, folders and the
 * whole wav folder. Storage is mounted in setUp and changed inside the test that checks the
 * unmounted behaviour.
 */
package com.jalvidor.lib.aisdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import com.jalvidor.lib.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private String wavDir;

    @Before
    public void setUp() {
        FileUtil.init(context);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The expected folder ends in a separator, and the built paths append file names straight
        // to it.
        wavDir = context.getExternalFilesDir(null).getAbsolutePath() + "/aiAudioDemo/wav/";
    }

    @Test
    public void buildsPathsAndNames() {
        assertTrue(FileUtils.isSdcardExit());
        assertEquals(wavDir, FileUtils.getDirPath());
        // getDirPath creates the folder as well as returning its path.
        assertTrue(new File(wavDir).isDirectory());
        assertEquals(wavDir + "a.pcm", FileUtils.getPcmFileAbsolutePath(context, "a"));
        // A name that already ends in the extension is not given it twice.
        assertEquals(wavDir + "a.pcm", FileUtils.getPcmFileAbsolutePath(context, "a.pcm"));
        assertEquals(wavDir + "a.wav", FileUtils.getWavFileAbsolutePath(context, "a"));
        assertEquals(wavDir + "a.wav", FileUtils.getWavFileAbsolutePath(context, "a.wav"));
        // Seven dash-separated number fields: four digits, then five fields of two digits, then
        // three.
        assertTrue(FileUtils.generateFileName().matches("\\d{4}(-\\d{2}){5}-\\d{3}"));
    }

    @Test
    public void rejectsEmptyNameAndUnmountedStorage() {
        try {
            // An empty name throws NullPointerException rather than producing a path.
            FileUtils.getPcmFileAbsolutePath(context, "");
            fail("empty pcm name");
        } catch (NullPointerException expected) {
        }
        // Read-only counts as not mounted, so both path helpers then throw IllegalStateException.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(FileUtils.isSdcardExit());
        try {
            FileUtils.getPcmFileAbsolutePath(context, "a");
            fail("pcm path without storage");
        } catch (IllegalStateException expected) {
        }
        try {
            FileUtils.getWavFileAbsolutePath(context, "a");
            fail("wav path without storage");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void deletesFilesFoldersAndClears() throws IOException {
        File dir = new File(FileUtils.getDirPath());
        File take = new File(dir, "take.pcm");
        File folder = new File(dir, "old");
        assertTrue(take.createNewFile());
        assertTrue(folder.mkdir());
        assertTrue(new File(folder, "old.wav").createNewFile());

        assertTrue(FileUtils.delete(take.getPath()));
        assertFalse(take.exists());
        // Deleting a path that no longer exists returns false.
        assertFalse(FileUtils.delete(take.getPath()));
        // A folder is deleted together with its contents.
        assertTrue(FileUtils.delete(folder.getPath()));
        assertFalse(folder.exists());

        assertTrue(take.createNewFile());
        // clear removes the wav folder itself, and the next getDirPath creates it again.
        FileUtils.clear();
        assertFalse(dir.exists());
        FileUtils.getDirPath();
        assertTrue(dir.isDirectory());
    }
}
