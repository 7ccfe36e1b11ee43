/* Stand-in for the speech codec libraries BDVoiceEncoder_V1/BDVoiceDecoder_V1: a pass-through,
 * the "encoded" bytes are the PCM samples as sent, and decoding copies them back. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static char *buf;
static int len, cap;

#define MFE(name) JNIEXPORT jint JNICALL Java_com_baidu_EncodeDecode_JNI_##name

MFE(mfeInit)(JNIEnv *env, jobject o, jint rate, jint codec) { len = 0; return 0; }
MFE(mfeOpen)(JNIEnv *env, jobject o) { return 0; }
MFE(mfeSetParam)(JNIEnv *env, jobject o, jint id, jint value) { return 0; }
MFE(mfeStart)(JNIEnv *env, jobject o) { len = 0; return 0; }
MFE(mfeStop)(JNIEnv *env, jobject o) { return 0; }
MFE(mfeClose)(JNIEnv *env, jobject o) { return 0; }
MFE(mfeExit)(JNIEnv *env, jobject o) { free(buf); buf = NULL; len = cap = 0; return 0; }
/* 1: speech goes on; above 1 would end the recording */
MFE(mfeDetect)(JNIEnv *env, jobject o) { return 1; }

/* Buffers size samples; (null, 0) is the final flush */
MFE(mfeSendData)(JNIEnv *env, jobject o, jshortArray data, jint size) {
	int n = size * 2;
	if (data == NULL || size <= 0) return 0;
	if (len + n > cap) {
		char *p = realloc(buf, cap = (len + n) * 2);
		if (p == NULL) return -1;
		buf = p;
	}
	(*env)->GetShortArrayRegion(env, data, 0, size, (jshort *)(buf + len));
	len += n;
	return 0;
}

/* Hands over up to size buffered bytes */
MFE(mfeGetCallbackData)(JNIEnv *env, jobject o, jbyteArray data, jint size) {
	int n = len < size ? len : size;
	(*env)->SetByteArrayRegion(env, data, 0, n, (jbyte *)buf);
	memmove(buf, buf + n, len -= n);
	return n;
}

/* Copies the bytes back as PCM16 samples; ssize[0] = output length in bytes */
JNIEXPORT jint JNICALL Java_com_baidu_EncodeDecode_Decode_SpeechDec(JNIEnv *env, jobject o, jbyteArray in, jint inLen,
		jshortArray out, jintArray ssize, jint outCap, jint force) {
	jint n = inLen / 2 < outCap ? inLen / 2 : outCap;
	jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
	(*env)->SetShortArrayRegion(env, out, 0, n, (jshort *)src);
	(*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
	n *= 2;
	(*env)->SetIntArrayRegion(env, ssize, 0, 1, &n);
	return 0;
}
