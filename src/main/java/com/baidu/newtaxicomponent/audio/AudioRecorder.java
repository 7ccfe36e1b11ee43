package com.baidu.newtaxicomponent.audio;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

/**
 * Plays PCM data through an AudioTrack on a worker thread and sends message 17 to the handler
 * when the data has been played out (not when stopped).
 */
public class AudioRecorder {

    private final Handler handler;
    private AudioParam audioParam;
    private AudioTrack track;
    private int bufferSize;
    private byte[] data;
    /** Each play and stop starts a new session; a worker plays only while its session is current. */
    private volatile int session;

    public AudioRecorder(Handler handler) {
        this.handler = handler;
    }

    public void setAudioParam(AudioParam audioParam) {
        this.audioParam = audioParam;
    }

    public void prepare() {
        bufferSize = AudioTrack.getMinBufferSize(audioParam.sampleRate, audioParam.channelConfig, audioParam.audioFormat);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, audioParam.sampleRate, audioParam.channelConfig,
                audioParam.audioFormat, bufferSize, AudioTrack.MODE_STREAM);
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void play() {
        stop();
        final byte[] pcm = data;
        final int id = session;
        new Thread() {
            @Override
            public void run() {
                synchronized (AudioRecorder.this) {
                    track.play();
                    for (int off = 0, n; id == session && off < pcm.length; off += n) {
                        if ((n = track.write(pcm, off, Math.min(bufferSize, pcm.length - off))) <= 0) {
                            break;
                        }
                    }
                    track.stop();
                    if (id == session) {
                        handler.sendEmptyMessage(17);
                    }
                }
            }
        }.start();
    }

    public void stop() {
        session++;
        track.pause();
        track.flush();
    }
}
