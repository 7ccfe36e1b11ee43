/*
 * Native encoder calls, used by BvEncoderCallback in this order: setParam, init, open and start;
 * then sendData, detect and getCallbackData for each block; then stop, close and exit.
 */
package com.baidu.EncodeDecode;

class JNI {

	public native int mfeInit(int samplerate, int codecid);

	public native int mfeOpen();

	public native int mfeSetParam(int id, int value);

	public native int mfeStart();

	public native int mfeSendData(short[] data, int size);

	public native int mfeStop();

	public native int mfeExit();

	public native int mfeClose();

	public native int mfeGetCallbackData(byte[] data, int size);

	public native int mfeDetect();

}
