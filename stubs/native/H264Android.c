/*
 * STAND-IN for libH264Android (ycig.mvr.viewctrl.YcigView's natives).
 * The decoder is a plain stand-in: it follows the SPS for the size and returns, as RGB565, the
 * raw picture the stand-in CJ media server carries (see h264sa.h); it decodes no coded slices.
 */
#include <jni.h>
#include "h264sa.h"

#define MAX_DECODERS 16

static struct { int used, width, height; } decoders[MAX_DECODERS];

JNIEXPORT jint JNICALL Java_ycig_mvr_viewctrl_YcigView_InitDecoder(JNIEnv *env, jobject self,
		jint width, jint height)
{
	for (int i = 0; i < MAX_DECODERS; i++)
		if (!__sync_lock_test_and_set(&decoders[i].used, 1)) {
			decoders[i].width = width;
			decoders[i].height = height;
			return i;
		}
	return -1;
}

JNIEXPORT jint JNICALL Java_ycig_mvr_viewctrl_YcigView_UninitDecoder(JNIEnv *env, jobject self,
		jint idx)
{
	if (idx < 0 || idx >= MAX_DECODERS)
		return -1;
	__sync_lock_release(&decoders[idx].used);
	return 0;
}

/* Decodes one access unit of nalLen bytes into pixelOut as RGB565 and puts the picture's size
 * in picWidthHeight. Returns the RGB565 byte count, 0 when there is no picture, -1 on error. */
JNIEXPORT jint JNICALL Java_ycig_mvr_viewctrl_YcigView_DecoderNal(JNIEnv *env, jobject self,
		jbyteArray nalData, jint nalLen, jbyteArray pixelOut, jint idx, jintArray picWidthHeight)
{
	if (idx < 0 || idx >= MAX_DECODERS || !decoders[idx].used || nalData == NULL || pixelOut == NULL
			|| picWidthHeight == NULL || nalLen < 0 || nalLen > (*env)->GetArrayLength(env, nalData)
			|| (*env)->GetArrayLength(env, picWidthHeight) < 2)
		return -1;
	jbyte *in = (*env)->GetByteArrayElements(env, nalData, NULL);
	int w = decoders[idx].width, h = decoders[idx].height, cap = w * h * 2;
	uint8_t *yuv = malloc(nalLen > cap ? nalLen : cap);
	int rc = h264_decode((uint8_t *) in, nalLen, &w, &h, 0, yuv, nalLen > cap ? nalLen : cap);
	(*env)->ReleaseByteArrayElements(env, nalData, in, JNI_ABORT);
	if (rc > 0) {
		decoders[idx].width = w;
		decoders[idx].height = h;
		rc = (*env)->GetArrayLength(env, pixelOut) >= w * h * 2 ? w * h * 2 : -1;
		if (rc > 0) {
			jbyte *out = (*env)->GetByteArrayElements(env, pixelOut, NULL);
			yuv420p_rgb565(w, h, yuv, (uint8_t *) out);
			(*env)->ReleaseByteArrayElements(env, pixelOut, out, 0);
			jint size[2] = { w, h };
			(*env)->SetIntArrayRegion(env, picWidthHeight, 0, 2, size);
		}
	}
	free(yuv);
	return rc;
}
