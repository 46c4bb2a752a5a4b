/*
 * Records 16 kHz mono 16-bit PCM from the microphone into a .pcm file and plays recorded files
 * back, reporting each step to registered listeners. startRecord builds the AudioRecord on demand,
 * starts it, and then starts a thread that copies reads into the file until the recorder leaves
 * the recording state. When that happens the take is converted to .wav and listeners get the .wav
 * path through onRecordResult. pauseRecord and stopRecord both end that loop by stopping the
 * recorder, but only stopRecord releases it so that the next start gets a new recorder and file
 * name. init must supply the context first, since the writer thread reads it. Errors reach
 * listeners as numeric codes: 1 for an uninitialized recorder, 4 for a second start, 2 for file
 * failures, and for playback 3 for an empty path, 6 when already playing, 2 for a load failure and
 * 0 on completion.
 */
package com.jalvidor.lib.aisdk.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;

import com.jalvidor.lib.aisdk.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioRecorder {
    private static final String TAG = "AudioRecorder";

    // 音频输入-麦克风
    private static final int AUDIO_INPUT = MediaRecorder.AudioSource.MIC;
    // 采用频率
    // 44100是目前的标准，但是某些设备仍然支持22050，16000，11025
    static final int AUDIO_SAMPLE_RATE = 16000;
    // 音频通道 单声道
    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    //音频编码  位数
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Null until createDefaultAudio runs and again after release; a non-null recorder in
     * STATE_UNINITIALIZED cannot record and makes startRecord report error 1.
     */
    private AudioRecord mAudioRecord;
    private MediaPlayer mPlayer;
    // 缓存的音频大小
    private int recordBufferSizeInBytes = 0;
    //转码pcm 播放 缓存音频大小
    private int playBufferSizeInBytes = 0;
    // 录音文件
    private String fileName;
    /**
     * Lazily created by getInstance; shared by every caller.
     */
    private static AudioRecorder audioRecorder;
    /**
     * Copy-on-write so notifyListener can iterate from the writer thread or the player callback
     * while add or remove run on another thread, without ConcurrentModificationException.
     */
    private List<OnRecordListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * A weak reference, so the singleton does not keep the context reachable; the writer and
     * converter return without output once it has been cleared.
     */
    private WeakReference<Context> mWrContext;

    private AudioRecorder() {

    }

    public void init(WeakReference<Context> wrContext) {
        this.mWrContext = wrContext;
    }

    public static AudioRecorder getInstance() {
        if (null == audioRecorder) {
            audioRecorder = new AudioRecorder();
        }
        return audioRecorder;
    }

    public void addListener(OnRecordListener listener) {
        // The contains check keeps each listener in the list at most once, so no listener is
        // notified twice.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(OnRecordListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * A new timestamped file name is taken on every call, so each new AudioRecord writes its own
     * file. The minimum buffer size is also the size of each read in writeDataToFile.
     */
    public void createDefaultAudio() {
        recordBufferSizeInBytes = AudioRecord.getMinBufferSize(
                AUDIO_SAMPLE_RATE,
                AUDIO_CHANNEL,
                AUDIO_ENCODING);
        mAudioRecord = new AudioRecord(AUDIO_INPUT,
                AUDIO_SAMPLE_RATE,
                AUDIO_CHANNEL,
                AUDIO_ENCODING,
                recordBufferSizeInBytes);

        // 创建文件
        fileName = FileUtils.generateFileName();
    }

    public void startRecord() {
        if (null == mAudioRecord) {
            createDefaultAudio();
        }
        // The log ties this state to a denied record permission; nothing is started and the writer
        // thread is not created.
        if (mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            notifyListener(new RecordCallback() {
                @Override
                public void notifyCallback(OnRecordListener listener) {
                    Log.e(TAG, "录音尚未初始化,请检查是否禁止了录音权限");
                    listener.onRecordError(1);
                }
            });
            return;
        }
        // Prevents a second writer thread from reading the same recorder into the same file.
        if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            Log.d(TAG, "正在录音");
            notifyListener(new RecordCallback() {
                @Override
                public void notifyCallback(OnRecordListener listener) {
                    listener.onRecordError(4);
                }
            });
            return;
        }
        Log.d(TAG, "===startRecord===");
        notifyListener(new RecordCallback() {
            @Override
            public void notifyCallback(OnRecordListener listener) {
                listener.onRecordStart();
            }
        });
        // Recording has to be active before the thread starts, because the writer loop exits as
        // soon as it sees a non-recording state.
        mAudioRecord.startRecording();
        // 开启音频文件写入线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeDataToFile();
            }
        }).start();
    }

    /**
     * Stops without releasing, so the writer loop still ends and converts and reports the take;
     * the same AudioRecord and file name are kept for the next startRecord.
     */
    public void pauseRecord() {
        Log.d(TAG, "===pauseRecord===");
        if (null != mAudioRecord &&
                mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED &&
                mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            notifyListener(new RecordCallback() {
                @Override
                public void notifyCallback(OnRecordListener listener) {
                    listener.onRecordPause();
                }
            });
            mAudioRecord.stop();
        }
    }

    /**
     * Does nothing, with no callback, unless recording is active; release nulls the field so the
     * next startRecord creates a fresh recorder and timestamped name.
     */
    public void stopRecord() {
        Log.d(TAG, "===stopRecord===");
        if (null != mAudioRecord &&
                mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED &&
                mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            notifyListener(new RecordCallback() {
                @Override
                public void notifyCallback(OnRecordListener listener) {
                    listener.onRecordStop();
                }
            });
            mAudioRecord.stop();
            release();
        }
    }

    public void startPlay(final String fileUrl) {
        Log.d(TAG, "播放：" + fileUrl);
        if (TextUtils.isEmpty(fileUrl)) {
            Log.d(TAG, "播放路径为空：" + fileUrl);
            notifyListener(new RecordCallback() {
                @Override
                public void notifyCallback(OnRecordListener listener) {
                    listener.onPlayComplete(3);
                }
            });
            return;
        }
        if (null != mPlayer && mPlayer.isPlaying()) {
            Log.d(TAG, "正在播放中");
            notifyListener(new RecordCallback() {
                @Override
                public void notifyCallback(OnRecordListener listener) {
                    listener.onPlayComplete(6);
                }
            });
            return;
        }

        Log.d(TAG, "开始播放：");
        notifyListener(new RecordCallback() {
            @Override
            public void notifyCallback(OnRecordListener listener) {
                listener.onPlayStart();
            }
        });
        // A new player for each call; the completion listener releases it and clears the field, so
        // the isPlaying check and stopPlay no longer see it.
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "播放完成，释放media资源");
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
                notifyListener(new RecordCallback() {
                    @Override
                    public void notifyCallback(OnRecordListener listener) {
                        listener.onPlayComplete(0);
                    }
                });
            }
        });
        try {
            // try-with-resources closes the stream as soon as the data source is set; prepare is
            // synchronous, so the file is loaded before start.
            try (FileInputStream fis = new FileInputStream(new File(fileUrl))) {
                mPlayer.setDataSource(fis.getFD());
            }
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "播放出错：");
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            notifyListener(new RecordCallback() {
                @Override
                public void notifyCallback(OnRecordListener listener) {
                    listener.onPlayComplete(2);
                }
            });
        }
    }

    public void stopPlay() {
        Log.d(TAG, "停止播放");
        // Listeners get onPlayStop and the field is cleared whether or not a player was playing.
        if (null != mPlayer && mPlayer.isPlaying()) {
            mPlayer.stop();
            mPlayer.release();
        }
        mPlayer = null;
        notifyListener(new RecordCallback() {
            @Override
            public void notifyCallback(OnRecordListener listener) {
                listener.onPlayStop();
            }
        });
    }

    private void release() {
        //释放资源
        Log.d(TAG, "===release===");
        if (null != mAudioRecord) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    /**
     * Holds the .pcm file most recently opened by a writer thread.
     */
    File file = null;

    /**
     * 将音频信息写入文件
     */
    private void writeDataToFile() {
        // With no context the thread ends silently, with no error or result callback.
        if (null == mWrContext.get()) {
            return;
        }
        // stopRecord and startRecord change these fields on the caller's thread, so this take
        // keeps its own recorder and file name.
        final AudioRecord record = mAudioRecord;
        final String fileName = this.fileName;
        // new一个byte数组用来存一些字节数据，大小为缓冲区大小
        byte[] audiodata = new byte[recordBufferSizeInBytes];
        FileOutputStream fos;
        try {
            file = new File(FileUtils.getPcmFileAbsolutePath(mWrContext.get(), fileName));
            // Deleting first and then opening in append mode means each take is written into an
            // empty file.
            if (file.exists()) {
                file.delete();
            }
            fos = new FileOutputStream(file, true);
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage());
            notifyListener(new RecordCallback() {
                @Override
                public void notifyCallback(OnRecordListener listener) {
                    listener.onRecordError(2);
                }
            });
            return;
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
            notifyListener(new RecordCallback() {
                @Override
                public void notifyCallback(OnRecordListener listener) {
                    listener.onRecordError(2);
                }
            });
            return;
        }
        // read blocks until data arrives; the loop ends once pauseRecord or stopRecord stops the
        // recorder.
        while (null != record && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            int readsize = record.read(audiodata, 0, recordBufferSizeInBytes);
            // Only the bytes that a read returned are written; errors write nothing.
            if (readsize > 0) {
                try {
                    fos.write(audiodata, 0, readsize);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    notifyListener(new RecordCallback() {
                        @Override
                        public void notifyCallback(OnRecordListener listener) {
                            listener.onRecordError(2);
                        }
                    });
                    try {
                        fos.close();
                    } catch (IOException closeError) {
                        Log.e(TAG, closeError.getMessage());
                    }
                    return;
                }
            }
        }
        // Conversion runs on this writer thread; onFail below only logs, so onRecordResult does
        // not depend on whether the .wav was written.
        convertPCMFileToWAVFile(fileName);
        notifyListener(new RecordCallback() {
            @Override
            public void notifyCallback(OnRecordListener listener) {
                listener.onRecordResult(FileUtils.getWavFileAbsolutePath(mWrContext.get(), fileName));
            }
        });
        try {
            fos.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }


    /**
     * 将pcm录音文件转换为wav文件
     */
    private void convertPCMFileToWAVFile(final String fileName) {
        if (null == mWrContext.get()) {
            return;
        }
        PcmToWav.makePCMFileToWAVFile(mWrContext.get(), fileName, new PcmToWav.OnWavListener() {
            @Override
            public void onSuccess(long dataLength, String path) {
                Log.d(TAG, "文件格式转换成功: " + FileUtils.getWavFileAbsolutePath(mWrContext.get(), fileName));
            }

            @Override
            public void onFail(String error) {
                Log.e(TAG, "转wav失败:" + error);
            }
        });
    }


    /**
     * 是否在录音
     */
    public boolean isRecording() {
        // The same three-part test that pauseRecord and stopRecord use before acting.
        return null != mAudioRecord &&
                mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED &&
                mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    /***
     * 回调接口
     */
    public interface RecordCallback {
        void notifyCallback(OnRecordListener listener);
    }

    /**
     * 遍历通知所有监听者
     */
    private void notifyListener(RecordCallback handle) {
        // Callbacks run on whichever thread calls this, so onRecordResult and write errors arrive
        // on the writer thread, not the caller's.
        for (OnRecordListener listener : mListeners) {
            handle.notifyCallback(listener);
        }
    }
}
