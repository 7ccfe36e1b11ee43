/*
 * Wraps AudioRecord so that a background thread, started by startRecording, keeps reading
 * fixed-size chunks from the hardware. The thread reports each chunk's power to the listener and
 * copies the chunk into a circular short buffer. Callers of read take data out of that ring under
 * writeLock, and wait for a notify when too little is buffered. stop only clears the running flag;
 * the worker then stops the hardware, sets finished and notifies releaseLock. release waits on
 * releaseLock until then, so the native recorder is released only after the worker's last raw
 * read.
 */
package com.baidu.EncodeDecode;

import android.media.AudioRecord;

/**
 * 在AudioRecord基础上改造
 * 原理：增加一个后台不断读录音机的线程，后台线程持续将录音机数据读到waveringbuffer中,内部来个指针控制
 * 使用者从建议从waveringbuffer中个读出去
 */

 public class AudioRingRecord extends AudioRecord {

     private short[] chunk;

     private short[] ringBuffer;

     private int chunkSize;

     /**
      * Cleared by stop; the worker checks it once per chunk, so it exits after its current raw
      * read returns.
      */
     private boolean running = true;
     private boolean finished = false;
     // 后台读线程是否已启动，未启动时release无需等待
     private boolean threadStarted = false;

     private AudioRingRecord self;

     private VoiceRecorder recorder;

     /**
      * Both indexes move only under writeLock. Equal positions mean the ring is empty, so the
      * writer never lets writePos land on readPos.
      */
     private int readPos = 0;
     private int writePos = 0;

     private Object writeLock;
     private Object releaseLock;

     /**
      * Set when a raw read returns 0 or less; from then on read returns -1.
      */
     private boolean endOfStream = false;

     private int bufferLength;

     private VoiceRecorder.RecorderListener listener;

     public AudioRingRecord(VoiceRecorder.RecorderListener listener, int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int msToCalculate, VoiceRecorder recorder) throws IllegalArgumentException {
         // The hardware gets an eighth of the requested size, while the ring gets the full size in
         // shorts. With the 128000 bytes passed by VoiceRecorder, the hardware buffer is 16000
         // bytes and the ring holds 64000 shorts, which is 8 seconds at 8000 Hz mono.
         super(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes / 8);
         this.listener = listener;
         ringBuffer = new short[bufferSizeInBytes / 2];
         // Each background read covers msToCalculate ms; 32 ms at 8000 Hz 16-bit is 256 shorts.
         chunkSize = AudioBufferCalc.bufferSizeShorts(msToCalculate, sampleRateInHz, audioFormat);
         // Lets the Runnable reach readRaw, which calls AudioRecord.read directly rather than the
         // overridden ring read.
         self = this;
         chunk = new short[chunkSize];
         this.recorder = recorder;
         writeLock = new Object();
         releaseLock = new Object();
         bufferLength = ringBuffer.length;
     }

     @Override
     public void release() {
         // The check and the wait both hold releaseLock, and the worker sets finished and notifies
         // under the same lock, so its notify cannot slip in between.
         synchronized (releaseLock) {
             if (!finished && threadStarted) {
                 try {
                     releaseLock.wait();
                 } catch (InterruptedException e) {
                     e.printStackTrace();
                 }
             }
             super.release();
         }
     }

     @Override
     public void startRecording() throws IllegalStateException {
         super.startRecording();
         // Set under releaseLock so that a concurrent release sees it and waits for the worker.
         synchronized (releaseLock) {
             threadStarted = true;
         }
         Runnable r = new Runnable() {
             @Override
             public void run() {
                 while (running) {
                     int readSize = self.readRaw(chunk, 0, chunkSize);

                     if (readSize > 0) {
                         // Power is reported on the worker thread for every successful read,
                         // before the chunk is buffered.
                         long power = computePower(chunk, chunkSize);
                         listener.onPower(recorder, power);
                         synchronized (writeLock) {
                             // Case 1: no wrap, and the chunk fits before the end. Landing exactly
                             // on the end is allowed only if readPos isn't 0, because the wrap
                             // would make writePos equal readPos. Example: length 64000, chunk
                             // 256, writePos 63744, readPos 0 matches no case, and the chunk is
                             // dropped.
                             if (writePos >= readPos && writePos + chunkSize <= bufferLength && (writePos + chunkSize < bufferLength || readPos != 0)) {
                                 System.arraycopy(chunk, 0, ringBuffer, writePos, chunkSize);
                                 writePos += chunkSize;
                                 writePos %= bufferLength;
                                 writeLock.notify();
                             } else if (writePos >= readPos && writePos + chunkSize > bufferLength && writePos + chunkSize - bufferLength < readPos) {
                                 System.arraycopy(chunk, 0, ringBuffer, writePos, bufferLength - writePos);
                                 System.arraycopy(chunk, bufferLength - writePos, ringBuffer, 0, writePos + chunkSize - bufferLength);
                                 writePos = writePos + chunkSize - bufferLength;
                                 writeLock.notify();
                             } else if (readPos - writePos > chunkSize) {
                                 System.arraycopy(chunk, 0, ringBuffer, writePos, chunkSize);
                                 writePos += chunkSize;
                                 writeLock.notify();
                             }
                         }
                     } else {
                         endOfStream = true;
                         break;
                     }
                 }
                 // Wakes any reader still blocked in read, so it can return 0 instead of waiting
                 // forever after the loop ends.
                 synchronized (writeLock) {
                     writeLock.notifyAll();
                 }
                 synchronized (releaseLock) {
                     try {
                         // The hardware is stopped here on the worker thread, because the public
                         // stop only clears running.
                         stopRecorder();
                     } catch (IllegalStateException e) {
                         // just ignore
                     }
                     finished = true;
                     releaseLock.notify();
                 }
             }
         };
         (new Thread(r)).start();
     }

     /**
      * Root of the mean square over every second sample, capped at 512 samples. For 256 shorts it
      * uses 128 samples at indexes 0, 2, …, 254. Returns 0 for a null buffer or fewer than 2
      * shorts.
      */
     private static long computePower(short[] voiceBuf, int sizeInShort) {
         if (voiceBuf != null) {
             System.currentTimeMillis();
             int stride = 2;
             int sampleSize = Math.min(sizeInShort / stride, 512);
             if (sampleSize > 0) {
                 long sumData = 0;

                 for (int i = 0; i < sampleSize; i++) {
                     sumData += voiceBuf[i * stride] * voiceBuf[i * stride];

                 }
                 return (long) Math.sqrt(sumData / sampleSize);
             }
         }

         return 0;
     }

     @Override
     public void stop() throws IllegalStateException {
         running = false;
     }

     private void stopRecorder() throws IllegalStateException {
         super.stop();
     }

     @Override
     public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
         if (endOfStream) {
             return -1;
         }
         synchronized (writeLock) {
             if (writePos - readPos >= sizeInShorts) {
                 System.arraycopy(ringBuffer, readPos, audioData, offsetInShorts, sizeInShorts);
                 readPos += sizeInShorts;
             } else if (writePos < readPos && writePos + bufferLength - readPos >= sizeInShorts) {
                 if (readPos + sizeInShorts <= bufferLength) {
                     System.arraycopy(ringBuffer, readPos, audioData, offsetInShorts, sizeInShorts);
                     readPos += sizeInShorts;
                 } else {
                     System.arraycopy(ringBuffer, readPos, audioData, offsetInShorts, bufferLength - readPos);
                     System.arraycopy(ringBuffer, 0, audioData, offsetInShorts + bufferLength - readPos, readPos + sizeInShorts - bufferLength);
                     readPos = readPos + sizeInShorts - bufferLength;
                 }
             } else {
                 try {
                     // Waits for one writer notify (one more chunk, or the final notifyAll), then
                     // retries the same two cases once.
                     writeLock.wait();
                 } catch (InterruptedException e) {
                     e.printStackTrace();
                 }
                 if (writePos - readPos >= sizeInShorts) {
                     System.arraycopy(ringBuffer, readPos, audioData, offsetInShorts, sizeInShorts);
                     readPos += sizeInShorts;
                 } else if (writePos < readPos && writePos + bufferLength - readPos >= sizeInShorts) {
                     if (readPos + sizeInShorts <= bufferLength) {
                         System.arraycopy(ringBuffer, readPos, audioData, offsetInShorts, sizeInShorts);
                         readPos += sizeInShorts;
                     } else {
                         System.arraycopy(ringBuffer, readPos, audioData, offsetInShorts, bufferLength - readPos);
                         System.arraycopy(ringBuffer, 0, audioData, offsetInShorts + bufferLength - readPos, readPos + sizeInShorts - bufferLength);
                         readPos = readPos + sizeInShorts - bufferLength;
                     }
                 } else {
                     // Nothing is consumed and readPos is unchanged.
                     sizeInShorts = 0;
                 }

             }
         }
         return sizeInShorts;
     }

     private int readRaw(short[] audioData, int offsetInShorts, int sizeInShorts) {
         return super.read(audioData, offsetInShorts, sizeInShorts);
     }
 }
