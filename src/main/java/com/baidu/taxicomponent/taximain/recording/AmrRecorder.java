/*
 * A singleton that records microphone audio as AMR narrowband into the one file path given by
 * RecordStorage, and reports results with the AudioRecorder status codes. start first checks that
 * external storage is mounted. It then builds and configures a MediaRecorder on first use, and
 * prepares and starts it. stop hands off to releaseRecorder, which stops an active recording, then
 * resets, releases and nulls the recorder. The mediaRecorder and recording fields are shared by
 * both paths. Because the recorder is nulled after each stop, the next start rebuilds it and
 * replaces the previous recording file.
 */
package com.baidu.taxicomponent.taximain.recording;

import android.media.MediaRecorder;
import android.util.Log;

import com.baidu.taxicomponent.state.util.FileUtils;
import com.baidu.taxicomponent.state.util.ToastUtils;

import java.io.File;

/**
 * 实现录音功能
 * 
 */
public class AmrRecorder implements AudioRecorder {
    private MediaRecorder mediaRecorder;
    private static AmrRecorder instance;
    private boolean recording = false;

    private AmrRecorder() {
    }

    public static synchronized AmrRecorder getInstance() {
        if (instance == null) {
            instance = new AmrRecorder();
        }
        return instance;
    }

    @Override
    public int start() {
        // This stays as the result whenever prepare or start throws.
        int ret = START_FAIL_UNKNOWN;
        // Without mounted storage the recorder is never touched; the user sees a toast and the
        // caller gets START_FAIL_DEVICE_UNAVAILABLE.
        if (RecordStorage.isSdCardMounted()) {
            if (!recording) {
                if (mediaRecorder == null) {
                    initRecorder();
                }
                else {
                    mediaRecorder.reset();
                }

                try {
                    // MediaRecorder must be prepared before start. On any exception the recorder
                    // is released and nulled, so the next start begins from a fresh one.
                    mediaRecorder.prepare();
                    mediaRecorder.start();
                    // The flag is set only after start returns, so releaseRecorder calls
                    // MediaRecorder.stop only on a recorder that really started.
                    recording = true;
                    ret = START_SUCCESS;
                }
                catch (Exception e) {
                    releaseRecorder();
                    e.printStackTrace();
                }
            }
            else {
                ret = START_FAIL_ALREADY_RECORDING;
            }
        } else {
            ToastUtils.showShortToast("未检测到SD卡，无法录音");
            ret = START_FAIL_DEVICE_UNAVAILABLE;
        }
        return ret;
    }

    @Override
    public int stop() {
        // When no recorder exists, this returns STOP_SUCCESS without doing anything, so calling it
        // twice is harmless.
        return releaseRecorder();
    }

    private void initRecorder() {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // The source, then the output format, then the encoder must be set in this order, all
        // before setOutputFile.
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        FileUtils.ensureParentDirs(RecordStorage.getAmrFilePath());
        File file = new File(RecordStorage.getAmrFilePath());
        // The old file is removed so that each recording replaces the last one at the same path.
        if (file.exists()) {
            file.delete();
        }
        mediaRecorder.setOutputFile(RecordStorage.getAmrFilePath());
        // The limit is 20 × 1000 ms, which is 20 seconds. The info listener below ignores the
        // limit event, so recording stays true until stop is called.
        mediaRecorder.setMaxDuration(20 * 1000);
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
            }
        });
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
            }
        });
    }

    private int releaseRecorder() {
        int ret = STOP_SUCCESS;
        if (mediaRecorder != null) {
            try {
                if (recording) {
                    // The flag is cleared before stop, so it is already false even if stop throws.
                    recording = false;
                    mediaRecorder.stop();
                }
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            } catch (Exception e) {
                // On failure the recorder is still released and nulled, and the caller gets STOP_FAIL_UNKNOWN.
                Log.i("AmrRecord", android.util.Log.getStackTraceString(e));
                mediaRecorder.release();
                mediaRecorder = null;
                ret = STOP_FAIL_UNKNOWN;
            }
        }
        return ret;
    }

}
