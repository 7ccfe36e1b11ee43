/*
 * Converts a duration in milliseconds into a buffer length in 16-bit shorts, which sizes the
 * recorder's reads, ring buffer and delivery blocks.
 */
package com.baidu.EncodeDecode;

import android.media.AudioFormat;

public final class AudioBufferCalc {
	private static int counter = 0;

	/**
	 * Example: 32 ms at 8000 Hz with 16-bit PCM gives 32*8000*2/1000 = 512 bytes, which is 256
	 * shorts. Any other format throws.
	 */
	public static int bufferSizeShorts(int timeLength, int sampleRate, int audioFormat) {
		int bps = 0;
		
		if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
			bps = 2; // byte to short
		} else if(audioFormat == AudioFormat.ENCODING_PCM_8BIT){
			bps = 1;
		}else {
			throw new IllegalArgumentException("audio format invalid");
		}
		int sizeInByte = (timeLength * sampleRate * bps) / 1000;
		int sizeInShort = sizeInByte / 2; // byte to short
		
		return sizeInShort;
	}

}
