/*
 * Singleton front end: start and stop pass recording and encoding to one BvEncoderCallback, and
 * decode runs the native decoder on encoded bytes and hands the resulting PCM to AudioPlayer.
 */
package com.baidu.EncodeDecode;

import android.content.Context;

import com.baidu.newtaxicomponent.audio.AudioPlayer;
import com.baidu.newtaxicomponent.audio.AudioPlayer.PlayListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 编码 + 解码模块 Encoder和Decoder使用单例模式
 */

public class SpeechDecoder {

	private static SpeechDecoder instance;
	private static Context appContext;
	private BvEncoderCallback engine;

	private Decode decoder;

	/**
	 * Only the context from the first call is kept; every later start uses it.
	 */
	public static synchronized SpeechDecoder getInstance(Context context) {
		if (instance == null) {
			instance = new SpeechDecoder();
			appContext = context;
		}
		return instance;

	}

	private SpeechDecoder() {
		init();
	}

	private void init() {
		decoder = new Decode();
		engine = new BvEncoderCallback();
	}

	/**
	 * 播放当前语音
	 */
	public void decode(byte[] bytes, PlayListener listener) {
		int ssize[] = new int[1];
		// Output room is 50 shorts per input byte, so 100 bytes get a 5000-short buffer.
		short[] shortBuf = new short[bytes.length * 50];

		this.decoder.SpeechDec(bytes, bytes.length, shortBuf, ssize,
				bytes.length * 50, 0);
		// The size the decoder writes to ssize[0] is halved to give the number of shorts copied
		// out; 1000 yields 500 shorts.
		final int len = ssize[0] / 2;
		short[] outBuffer = new short[len];
		System.arraycopy(shortBuf, 0, outBuffer, 0, len);

		byte mByte[] = toBytes(outBuffer, null);
		AudioPlayer.getInstance().start(mByte, listener);

	}

	/**
	 * 开启录音
	 */
	public void start() {

		this.engine.startEngine(appContext);

	}

	/**
	 * 停止录音
	 */
	public void stop() {
		this.engine.cancelRecording();

	}

	private static byte[] toBytes(short[] shortArray, ByteBuffer result) {
		int size = shortArray.length;
		if (result == null || result.capacity() < size * 2) {
			result = ByteBuffer.allocate(shortArray.length * 2);
		}
		result.clear();
		result.order(ByteOrder.nativeOrder());
		for (int i = 0; i < size; ++i) {
			result.putShort(i * 2, shortArray[i]);
		}
		return result.array();
	}

}
