/*
 * Receives recorder events and drives a native encoder through JNI. When the recorder reports it
 * is ready, this opens a raw-PCM file and an encoded file and starts the engine. Each data block
 * is appended to the PCM file and sent to the engine; the engine's detect flag and output bytes
 * are then written to the encoded file and passed to the Callback, if one is set. A flag above 1
 * cancels recording. On finish the files are closed, a last flush or a synthetic result is
 * reported depending on the previous flag, and the engine is shut down. startEngine begins a
 * session by creating and starting a new VoiceRecorder.
 */
package com.baidu.EncodeDecode;

import android.content.Context;

import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.cache.TaxiFileStore;
import com.baidu.newtaxicomponent.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * BV 语音engine：接收录音数据交给engine编码，并处理engine返回的中间结果
 */
final class BvEncoderCallback implements VoiceRecorder.RecorderListener {

	interface Callback {
		void onEngineStarted(boolean success);

		void onDetectResult(int detectFlag, int detectFlag2,
				byte[] originResult, int length);

		void onPower(long power);
	}

	private static final String tag;

	/**
	 * Receives up to 8 KB of encoded output per mfeGetCallbackData call.
	 */
	private byte[] callbackBuffer = new byte[8 * 1024];

	/**
	 * Set by startEngine and cleared by cancelRecording. Sending data, power reports and the final
	 * flush all require it to be true.
	 */
	private boolean sending = false; // should call engine.sendData
	private boolean engineStarted = false; // engine is start

	private boolean recordingActive = false; // is recording
	private Object stateLock = new Object();

	private VoiceRecorder recorder;

	/**
	 * On finish, a value of 1 triggers a final empty send, and 0 triggers a synthetic result with
	 * flag 3.
	 */
	private int lastDetectFlag = 0; // 记录上一次detect返回的状态
	private int speechMode = -1; // 记录初始化的mode

	private Callback callback;

	private JNI jni = new JNI();

	private String pathTag = "aaa";

	FileOutputStream pcmStream;

	FileOutputStream bvStream;

	public BvEncoderCallback() {
		recordingActive = false;
	}

	/**
	 * Returns true only if init, open and start each return 0; all three are called even if an
	 * earlier one fails. The rate is fixed at 8000, the same as VoiceRecorder's.
	 */
	private boolean initEngine(VoiceRecorder recorder, int speechMode) {
		recorder.getAudioRecord().getSampleRate();

		jni.mfeSetParam(10, 0);

		boolean inited = jni.mfeInit(8000, 0) == 0;

		boolean opened = jni.mfeOpen() == 0;

		boolean started = jni.mfeStart() == 0;

		return inited && opened && started;
	}

	@Override
	public boolean onRecorderInited(VoiceRecorder recorder, boolean success) {
		DebugLog.logError("yang10", "call onRecorderInited");
		// Both files are created and opened before success is checked. If opening throws, that
		// stream stays null, and later writes and closes throw into their own catch blocks.
		String pcmPathString = TaxiFileStore.getInstance().getInputPcmPath();
		String bvPathString = TaxiFileStore.getInstance().getCallTaxiSoundPath();
		File pcmFile = FileUtils.createFile(pcmPathString);
		File bvFile = FileUtils.createFile(bvPathString);
		try {
			pcmStream = new FileOutputStream(pcmFile);
			bvStream = new FileOutputStream(bvFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		pathTag = "aaa";

		boolean engineStared = false;

		// onVoiceData and onPower act only for the recorder stored in this.recorder.
		if (success) {
			engineStared = tryStartEngine(recorder, speechMode);
			if (engineStared) {
				this.recorder = recorder;

			}
		}

		if (success && !engineStared) {
			DebugLog.logError(tag, "init engine failure");
		}

		if (this.callback != null) {
			this.callback.onEngineStarted(engineStared);
		}

		synchronized (stateLock) {
			recordingActive = true;
		}

		// When this returns false, VoiceRecorder releases its AudioRecord and ends without calling
		// onRecordingFinished.
		return engineStared;
	}

	@Override
	public void onVoiceData(VoiceRecorder recorder, short[] voiceBuffer,
			int sizeInShort) {
		DebugLog.logInfo("yang10", "call onVoiceDataBuffered");

		// Copies exactly sizeInShort shorts first, because toBytes converts the whole array and
		// the recorder's array can be longer, for example on the final short block.
		short[] outBuffer = new short[sizeInShort];
		System.arraycopy(voiceBuffer, 0, outBuffer, 0, sizeInShort);
		byte mByte[] = toBytes(outBuffer, null);
		try {
			// 将数据写入到文件
			pcmStream.write(mByte);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (recorder == this.recorder && sending) {
			// A non-zero send result cancels the session, and no detect runs.
			int ret = jni.mfeSendData(voiceBuffer, sizeInShort);
			if (ret != 0) {
				this.cancelRecording();
			} else {

				int detectFlag = jni.mfeDetect();

				// len bytes of encoded output for this block are written to the encoded file and
				// reported together with the current and previous flags.
				int len = jni.mfeGetCallbackData(this.callbackBuffer,
						this.callbackBuffer.length);

				try {
					bvStream.write(callbackBuffer, 0, len);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (this.callback != null) {
					this.callback.onDetectResult(detectFlag, lastDetectFlag,
							this.callbackBuffer, len);
				}

				// detect返回的状态大于1时停止录音
				if (detectFlag > 1) {
					this.cancelRecording();
				}

				this.lastDetectFlag = detectFlag;
			}
		}
	}

	@Override
	public void onRecordingFinished(VoiceRecorder recorder) {
		DebugLog.logInfo("yang10", "call onRecordingFinished");

		try {
			pcmStream.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			bvStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (this.recorder == recorder) {

			if (this.sending) {
				// With a previous flag of 1, an empty send (null, 0) is made and one more detect
				// and output round is reported. The encoded file was already closed above, so this
				// output goes only to the Callback.
				if (this.lastDetectFlag == 1) {

					jni.mfeSendData(null, 0);

					int detectFlag = jni.mfeDetect();

					int len = jni.mfeGetCallbackData(this.callbackBuffer,
							this.callbackBuffer.length);

					try {
						bvStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (this.callback != null) {
						this.callback.onDetectResult(detectFlag,
								lastDetectFlag, this.callbackBuffer, len);
					}

				} else if (this.lastDetectFlag == 0) {
					// fire a result
					if (this.callback != null) {
						this.callback.onDetectResult(3,
								this.lastDetectFlag, this.callbackBuffer, 0);
					}

				}
			}

			// Clearing the recorder makes its later events ignored; the engine is then shut down.
			this.recorder = null;

			this.stopEngine();
		}

		synchronized (stateLock) {
			recordingActive = false;
		}
	}

	@Override
	public void onPower(VoiceRecorder recorder, long power) {
		if (this.recorder == recorder) {
			if (this.sending) {
				if (this.callback != null) {
					this.callback.onPower(power);
				}
			}
		}
	}

	/**
	 * Returns false without initializing if the engine is already running. It resets
	 * lastDetectFlag only when it attempts a start.
	 */
	private boolean tryStartEngine(VoiceRecorder recorder, int speechMode) {
		boolean started = false;
		if (!this.engineStarted) {
			started = initEngine(recorder, speechMode);
			this.engineStarted = started;
			this.lastDetectFlag = 0;

		}
		return started;
	}

	/**
	 * Calls stop, close and exit in that order, and only while started, so a second call does
	 * nothing.
	 */
	private synchronized void stopEngine() {
		if (this.engineStarted) {
			jni.mfeStop();
			jni.mfeClose();
			jni.mfeExit();

			this.engineStarted = false;
		}
	}

	/**
	 * Restarts the engine if it is running, then creates a fresh VoiceRecorder. The engine itself
	 * starts later, in onRecorderInited on the recorder's thread.
	 */
	void startEngine(Context context) {
		DebugLog.logWarn("baijingliang", "engine start");
		if (this.engineStarted) {
			this.stopEngine();
		}

		int speechMode = 1;

		this.sending = true;

		this.speechMode = speechMode;
		this.recorder = new VoiceRecorder(context, this);
		this.recorder.start();
		DebugLog.logWarn("baijingliang", "engine end");
	}

	/**
	 * Stops feeding the engine and stops the recorder immediately. VoiceRecorder then skips its
	 * leftover data, and with sending false onRecordingFinished skips the final flush.
	 */
	void cancelRecording() {

		this.sending = false;

		if (this.recorder != null) {
			this.recorder.stopRecording(true);
		}
	}

	/**
	 * Writes each short at byte offset 2*i in native order, so 256 shorts give 512 bytes. A buffer
	 * passed in is reused if large enough; absolute putShort leaves its position unchanged.
	 */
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

	static {
		// The native libraries load when the class initializes, before any JNI call from this
		// class.
		System.loadLibrary("BDVoiceDecoder_V1");

		System.loadLibrary("BDVoiceEncoder_V1");

		tag = BvEncoderCallback.class.getSimpleName();
	}

}
