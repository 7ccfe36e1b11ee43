/*
 * Records 8000 Hz mono 16-bit audio on its own thread and hands it to a RecorderListener in blocks
 * of about 128 ms. start launches RecordThread, which builds an AudioRingRecord and asks the
 * listener whether to proceed. The thread then reads 32 ms pieces, gathers them in a ShortBuffer
 * and calls onVoiceData each time enough has collected. stopRecording either halts and releases
 * the recorder at once, or records a stop time so the loop reads only up to that time. Afterwards
 * the thread delivers the leftover data unless it was stopped at once, releases the recorder and
 * calls onRecordingFinished.
 */
package com.baidu.EncodeDecode;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import com.baidu.newtaxicomponent.cache.DebugLog;

import java.nio.ShortBuffer;

/**
 * 录制音频类，完成语音的录制，再将录制数据交给RecorderListener处理
 */
class VoiceRecorder {

	interface RecorderListener {
		void onRecordingFinished(VoiceRecorder recorder);

		// 得到录音强度
		void onPower(VoiceRecorder recorder, long power);

		void onVoiceData(VoiceRecorder recorder, short[] data, int size);

		// 录音机初始化结果
		boolean onRecorderInited(VoiceRecorder recorder, boolean started);

	}

	private static final String TAG = VoiceRecorder.class.getSimpleName();

	private static final int SAMPLE_RATE = 8000;


	private RecorderListener listener;


	private AudioRecord audioRecord;
	private Context context;
	private boolean recording = false;
	private boolean stopped = false;// true: audioRecord已停止并释放
	/**
	 * stopTime stays 0 unless a timed stop happens; computeReadSize compares it with startTime.
	 */
	private long startTime;
	private long stopTime = 0;

	/**
	 * Shorts delivered so far; subtracted from the amount owed after a timed stop.
	 */
	private int samplesRecorded = 0;

	public VoiceRecorder(Context context, RecorderListener listener) {
		this.context = context;
		this.listener = listener;
	}

	private void createAudioRecord() {
		final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
				
		int minbufSize = 0;
		// The API level picks the mono constant used for the minimum size; the recorder itself is
		// built with CHANNEL_CONFIGURATION_MONO.
		if (Build.VERSION.SDK_INT < 7) {
			minbufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, audioFormat);
		} else {
			minbufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, audioFormat);
		}
		// 8000 ms at 8000 Hz 16-bit gives 64000 shorts, doubled to 128000 bytes. The platform
		// minimum replaces it only when that minimum is not smaller.
		int bufferSizeInBytes = AudioBufferCalc.bufferSizeShorts(8000,
				SAMPLE_RATE, audioFormat);
		bufferSizeInBytes = bufferSizeInBytes * 2;
		if (bufferSizeInBytes <= minbufSize) {
			bufferSizeInBytes = minbufSize;
		}
		// The recorder reads 32 ms chunks in the background and calls the listener's onPower from
		// its own thread.
		AudioRecord audioRecord = new AudioRingRecord(listener,
				MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, audioFormat,
				bufferSizeInBytes,32,this);
		this.audioRecord = audioRecord;

	}

	AudioRecord getAudioRecord() {
		return this.audioRecord;
	}

	/**
	 * Does nothing while already recording. The flag is set before the thread starts, so a later
	 * start sees it.
	 */
	public void start() {
		DebugLog.logWarn("baijingliang", "record start");
		if (!isRecording()) {
			this.setRecording(true);
			Thread t = new RecordThread();
			t.start();
		}
		DebugLog.logWarn("baijingliang", "record end");
	}

	/**
	 * If stopNow is true, the recorder stops and is released at once; AudioRingRecord.release
	 * blocks until its reader finishes, and the loop then gets -1. If stopNow is false, only the
	 * time is noted, and the loop keeps reading until that time's worth has been delivered. Does
	 * nothing when not recording.
	 */
	public synchronized void stopRecording(boolean stopNow) {
		if (this.recording) {
			this.recording = false;
			
			if (stopNow) {
				if (!this.stopped) {
					if (this.audioRecord != null) {
						try {
							this.audioRecord.stop();
						} catch (IllegalStateException e) {
							// unknown state: just ignore
						}
						this.audioRecord.release();
						this.audioRecord = null;
						this.stopped = true;
					}
				}
			} else {
				this.stopTime = System.currentTimeMillis();
			}
		}
	}

	public synchronized boolean isRecording() {
		return this.recording;
	}

	/**
	 * While recording, returns readBufferSize. After a timed stop it returns the shorts still
	 * owed: stopping 1000 ms after the start with 6000 sent gives 8000 - 6000 = 2000. Returns -1
	 * if stopped, or if no later stop time was set; a result of 0 or less ends the loop.
	 */
	private synchronized int computeReadSize(int readBufferSize) {
		int sizeInShort = readBufferSize;
		if (!this.recording) {
			if (this.stopped) {
				return -1;
			} else if (this.stopTime > this.startTime) {
				int timeLengthInMilli = (int) (this.stopTime - this.startTime);
				sizeInShort = AudioBufferCalc
						.bufferSizeShorts(timeLengthInMilli,
								this.audioRecord.getSampleRate(),
								this.audioRecord.getAudioFormat())
						- this.samplesRecorded;
			} else {
				return -1;
			}
		}
		return sizeInShort;
	}

	private void markStartTime() {
		this.startTime = System.currentTimeMillis();
	}

	private synchronized void setRecording(boolean recording) {
		this.recording = recording;
	}

	private class RecordThread extends Thread {
		public RecordThread() {
		}

		@Override
		public void run() {
			DebugLog.logWarn("baijingliang", "thread run start");

			// Urgent-audio priority for this reader thread.
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			createAudioRecord();

			AudioRecord beRecord = audioRecord;

			if (beRecord != null && beRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				final int audioBufferCalcInMillis = 32;
				// If the listener returns false, the recorder is released, and no finish callback
				// follows.
				boolean recordingInited = listener.onRecorderInited(VoiceRecorder.this, true);

				if (!recordingInited) {
					beRecord.release();
					audioRecord = null;
					return;
				}

				final int sampleRate = beRecord.getSampleRate();
				final int audioFormat = beRecord.getAudioFormat();

				// 256 shorts per read and 1024 per delivery at 8000 Hz 16-bit. The position stays
				// below 1024 between deliveries and each read adds at most 256, so a capacity of
				// 1280 always fits.
				final int readBufferSize = AudioBufferCalc.bufferSizeShorts(
						audioBufferCalcInMillis, sampleRate, audioFormat);

				final int audioBufferSendSizeInMillis = 128;
				final int sendBufferSize = AudioBufferCalc.bufferSizeShorts(
						audioBufferSendSizeInMillis, sampleRate, audioFormat);

				short[] readBuffer = new short[readBufferSize];
				ShortBuffer dataBuffer = ShortBuffer.allocate(sendBufferSize
						+ readBuffer.length);
				short[] sendBuffer = new short[dataBuffer.capacity()];

				// Taken just before starting the device; this is the base for timed stops.
				markStartTime();
				try {
					beRecord.startRecording();
				} catch (IllegalStateException e) {
					beRecord.release();
					return;
				}

				while (true) {
					int sizeToRead = 0;
					if ((sizeToRead = computeReadSize(readBufferSize)) <= 0) {
						break;
					}

					// After a timed stop, fewer shorts than a full read may be owed.
					sizeToRead = Math.min(sizeToRead, readBufferSize);

					// Goes through AudioRingRecord.read, which returns 0 when the ring lacks the
					// amount after a wait and -1 after end of stream. Either result ends the
					// thread here without onRecordingFinished.
					int readCount = beRecord
							.read(readBuffer, 0, sizeToRead);
					if (readCount <= 0) {
						try {
							beRecord.stop();
						} catch (IllegalStateException e) {
							// unknown state: just ignore
						}
						beRecord.release();
						return;
					}
					// Rechecked because stopRecording may have run during the read. A timed stop
					// trims readCount; an immediate stop gives -1, which discards this block.
					sizeToRead = computeReadSize(readBufferSize);
					readCount = Math.min(readCount, sizeToRead);

					if (readCount > 0) {
						if (listener != null) {
							int readableSize = fillSendBuffer(readBuffer,
									readCount, dataBuffer, sendBufferSize,
									sendBuffer);
							if (readableSize > 0) {
								listener.onVoiceData(VoiceRecorder.this, sendBuffer, readableSize);
							}

						}
						samplesRecorded += readCount;
					}
				}

				// 已强制停止时不再发送剩余数据
				if (!stopped) {
					// Leftover data below the 1024-short threshold goes out as a final, shorter
					// block.
					if (dataBuffer.position() > 0) {
						if (listener != null) {
							// get the last short to send
							int lastSize = dataBuffer.position();
							dataBuffer.flip();
							dataBuffer.get(sendBuffer, 0, lastSize);
							dataBuffer.clear();
							if (lastSize > 0) {
								DebugLog.logVerbose(TAG, lastSize * 2
										+ " bytes notified to listener");
								listener.onVoiceData(VoiceRecorder.this, sendBuffer, lastSize);
							}
						}
					}
				}

					// Stops and releases only if stopRecording(true) hasn't already, judged by the
					// stopped flag under this object's lock.
					this.finishAudioRecord(audioRecord);
				

				if (listener != null) {
					listener.onRecordingFinished(VoiceRecorder.this);
					// Cleared so the finish callback fires once.
					listener = null;
				}

				DebugLog.logWarn("baijingliang", "thread run end");

			} else {
				DebugLog.logError(TAG, "AudioRecord init fail");
				// recording is reset so that start can launch a new thread, and the listener is
				// told the recorder failed.
				VoiceRecorder.this.setRecording(false);
				listener.onRecorderInited(VoiceRecorder.this, false);
			}

		}

		private void finishAudioRecord(AudioRecord ar) {
			synchronized (VoiceRecorder.this) {
				if (!stopped) {
					try {
						ar.stop();
					} catch (IllegalStateException e) {
						// unknown state: just ignore
					}
					ar.release();
					stopped = true;
				}
			}
		}

	}

	/**
	 * Appends size shorts. Once at least sendBufferMinSize are held, it copies them all to output,
	 * resets the buffer and returns that count; otherwise it returns -1. With 256-short reads, the
	 * fourth read brings the position to 1024 and returns 1024.
	 */
	private int fillSendBuffer(short[] buffer, int size, ShortBuffer sendBuffer,
			int sendBufferMinSize, short[] output) {
		int sizeToSend = -1;

		if (sendBuffer.remaining() < size) {
			throw new IllegalStateException(
					"need to set right sizes for buffers to ensure puttingg data");
		}

		sendBuffer.put(buffer, 0, size);
		if (sendBuffer.position() >= sendBufferMinSize) {
			sizeToSend = sendBuffer.position();
			sendBuffer.flip();

			sendBuffer.get(output, 0, sendBuffer.limit());

			sendBuffer.clear();

		}

		return sizeToSend;

	}
}
