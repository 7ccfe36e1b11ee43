/*
 * Holds the sample rate, channel layout and sample encoding for audio playback.
 */
package com.baidu.newtaxicomponent.audio;

public class AudioParam {
    
    int sampleRate;
    int channelConfig;
    int audioFormat;
}
