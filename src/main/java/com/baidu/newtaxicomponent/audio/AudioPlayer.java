/*
 * Provides a lazily created, process-wide player that wraps one AudioRecorder, configured once for
 * 8000 Hz mono 16-bit PCM. Callers pass a byte buffer and a listener to start; the buffer goes to
 * the recorder and play begins. A Handler is given to the recorder, and it turns messages whose
 * what is 17 into onPlayComplete calls on whichever listener was set last.
 */
package com.baidu.newtaxicomponent.audio;

import android.media.AudioFormat;
import android.os.Handler;
import android.os.Message;

public class AudioPlayer {
    
    public interface PlayListener{
        void onPlayComplete();
    }

    private static AudioPlayer instance;

    /**
     * Synchronized so that two threads racing on the first call still create only one player and
     * one recorder.
     */
    public static synchronized AudioPlayer getInstance(){
        if (instance == null){
            instance = new AudioPlayer();
        }
        return instance;
    }

    private Handler handler;
    private AudioRecorder recorder;
    private PlayListener listener;

    private AudioPlayer(){
        init();
    }
    
    private void init(){
        // The no-argument Handler binds to the Looper of the thread that first calls getInstance,
        // so that thread needs a Looper, and completion callbacks run on it.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // message 17 is forwarded to the listener
                case 17:
                    // The listener is null until start is called, and stays null if start was
                    // given null.
                    if (listener != null){
                        listener.onPlayComplete();
                    }
                    break;
                }
            }
        };
        recorder = new AudioRecorder(handler);
        // The audio parameters are applied before prepare, so the recorder is prepared with this
        // format.
        AudioParam audioParam = createAudioParam();
        recorder.setAudioParam(audioParam);
        recorder.prepare();
    }
    
    private void sendData(byte[] audioData){
        recorder.setData(audioData);
    }
    
    /**
     * Each call replaces the previous listener, so only the latest caller gets onPlayComplete. The data
     * is set before play starts.
     */
    public void start(byte[] audioData, PlayListener listener){
        this.listener = listener;
        sendData(audioData);
        recorder.play();
    }
    
    public void stop(){
        recorder.stop();
    }
    
    /**
     * Returns a new object on each call. 8000 samples per second × 1 channel × 2 bytes gives 16000
     * bytes for each second of audio.
     */
    public AudioParam createAudioParam(){
        AudioParam audioParam = new AudioParam();
        audioParam.sampleRate = 8000;
        audioParam.channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        audioParam.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        return audioParam;
    }

}
