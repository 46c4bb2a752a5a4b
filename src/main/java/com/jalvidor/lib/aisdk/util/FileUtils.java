/*
 * Builds the paths of recorded .pcm and .wav files in one folder under
 * FileUtil.getExternalFilesDir, names recordings by timestamp, and deletes recordings. Both path
 * getters throw when storage is not mounted, create the folder if it is missing, and add their
 * extension when it is absent. clear removes the whole folder through delete, which picks file or
 * directory removal and recurses depth-first into subfolders.
 */
package com.jalvidor.lib.aisdk.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.jalvidor.lib.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {
    /**
     * 音频-wav文件路径相对路径
     */
    private static String rootPath = "/aiAudioDemo/";
    /**
     * Concatenated once when the class loads, giving "/aiAudioDemo/wav/"; both extensions share
     * it, so take.pcm and take.wav sit side by side.
     */
    public static final String AUDIO_WAV_BASEPATH = rootPath + "wav/";

    private static void setRootPath(String path) {
        rootPath = path;
    }

    public static String getDirPath() {
        // The mkdirs result is not checked; the path is returned either way.
        String dir = FileUtil.getExternalFilesDir() + AUDIO_WAV_BASEPATH;
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dir;
    }

    public static String getPcmFileAbsolutePath(Context context, String fileName) {
        // Both null and empty names throw, and the storage check comes before any path is built.
        if (TextUtils.isEmpty(fileName)) {
            throw new NullPointerException("fileName isEmpty");
        }
        if (!isSdcardExit()) {
            throw new IllegalStateException("sd card no found");
        }
        String mAudioRawPath = "";
        if (isSdcardExit()) {
            if (!fileName.endsWith(".pcm")) {
                // For example "take" becomes "take.pcm" under the recordings folder, while
                // "take.pcm" is kept as given.
                fileName = fileName + ".pcm";
            }
            String fileBasePath = getDirPath();
            File file = new File(fileBasePath);
            //创建目录
            if (!file.exists()) {
                Log.d("FileUtils", "创建目录：" + file.mkdirs());
            }
            mAudioRawPath = fileBasePath + fileName;
        }
        return mAudioRawPath;
    }

    public static String getWavFileAbsolutePath(Context context, String fileName) {
        // Only null is rejected here; the name otherwise follows the .pcm rule but with ".wav".
        if (fileName == null) {
            throw new NullPointerException("fileName can't be null");
        }
        if (!isSdcardExit()) {
            throw new IllegalStateException("sd card no found");
        }
        String mAudioWavPath = "";
        if (isSdcardExit()) {
            if (!fileName.endsWith(".wav")) {
                fileName = fileName + ".wav";
            }
            String fileBasePath = FileUtil.getExternalFilesDir() + AUDIO_WAV_BASEPATH;
            File file = new File(fileBasePath);
            //创建目录
            if (!file.exists()) {
                file.mkdirs();
            }
            mAudioWavPath = fileBasePath + fileName;
        }
        return mAudioWavPath;
    }

    /**
     * 按当前时间生成录音文件名
     */
    public static String generateFileName() {
        // Fields down to milliseconds joined by hyphens, with no extension, so the getters add
        // ".pcm" or ".wav"; two calls in the same millisecond give the same name.
        return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(new Date());
    }


    /**
     * 清空录制的音频
     */
    public static void clear() {
        String path = FileUtil.getExternalFilesDir() + AUDIO_WAV_BASEPATH;
        // The folder itself is removed as well; getDirPath and the path getters create it again on
        // next use.
        delete(path);
    }

    /**
     * 删除文件或者文件夹
     * 路径为文件即删除文件，路径为文件夹则删除文件夹及其下所有文件
     */
    public static boolean delete(String filePath) {
        // Any path that is not a regular file, including one that does not exist, goes to
        // deleteDirectory, which returns false for a missing path.
        if (new File(filePath).isFile()) {
            return deleteSingleFile(filePath);
        } else {
            return deleteDirectory(filePath);
        }
    }

    /**
     * 删除单个文件
     *
     * @param filePath 被删除文件的文件名
     */
    private static boolean deleteSingleFile(String filePath) {
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                Log.e("--Method--", "Copy_Delete.deleteSingleFile: 删除单个文件" + filePath + "成功！");
                return true;
            } else {
                Log.d("FileUtils", "删除单个文件" + filePath + "失败！");
                return false;
            }
        } else {
            Log.d("FileUtils", "删除单个文件" + filePath + "不存在！");
            return false;
        }
    }

    /**
     * 删除目录及目录下的文件
     *
     * @param filePath 要删除的目录的文件路径
     */
    private static boolean deleteDirectory(String filePath) {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            Log.d("FileUtils", "删除目录失败：" + filePath + "不存在！");
            return false;
        }
        // The first child that fails stops the loop and the directory is kept, so a partial delete
        // returns false after earlier children are already gone.
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        for (File file : files) {
            // 删除子文件
            if (file.isFile()) {
                flag = deleteSingleFile(file.getAbsolutePath());
                if (!flag)
                    break;
            } // 删除子目录
            else if (file.isDirectory()) {
                // Recursion empties each subfolder before this directory is deleted, because
                // File.delete removes only empty directories.
                flag = deleteDirectory(file.getAbsolutePath());
                if (!flag)
                    break;
            }
        }
        if (!flag) {
            Log.d("FileUtils", "删除目录失败！");
            return false;
        }
        // 删除当前目录
        if (dirFile.delete()) {
            Log.e("--Method--", "Copy_Delete.deleteDirectory: 删除目录" + filePath + "成功！");
            return true;
        } else {
            Log.d("FileUtils", "删除目录：" + filePath + "失败！");
            return false;
        }
    }

    /**
     * sdcard状态判断
     */
    public static boolean isSdcardExit() {
        // True only for a read-write mount; MEDIA_MOUNTED_READ_ONLY and other states give false,
        // so the path getters throw.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }
}
