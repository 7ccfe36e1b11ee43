/*
 * Native decoder that SpeechDecoder uses to turn encoded bytes into PCM shorts.
 */
package com.baidu.EncodeDecode;

public class Decode {

    public native int SpeechDec(byte[] byteBuf, int byteLen, short[] shortBuf, int[] ssize, int size, int isForceClose);
}
