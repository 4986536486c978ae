/*
 * STAND-IN (README, "Stand-ins") for libavmedia (org.av.media.avJNI): only the functions the
 * app calls.
 * Real work: av_dsp_resolution (SPS parse), av_yuv420p_rgb565, IMA ADPCM encode and decode.
 * The H.264 decoder is a plain stand-in: it only returns the raw picture the stand-in video
 * servers carry (see h264sa.h); it decodes no coded slices.
 */
#include <jni.h>
#include <stdio.h>
#include "h264sa.h"

#define COLOR_YUV420PSEMI 0
#define COLOR_YUV420P (COLOR_YUV420PSEMI + 6) /* COLOR_FORMAT counts up from COLOR_YUV420PSEMI */

typedef struct { int width, height; } Decoder;

/* Picture size from the first SPS in buf: 0, or -1 when there is none. */
static int h264_resolution(const uint8_t *buf, int n, int *width, int *height)
{
	const uint8_t *nal;
	int pos = 0, len, type;
	while ((type = h264_next_nal(buf, n, &pos, &nal, &len)) >= 0)
		if (type == NAL_SPS && h264_sps_size(nal, len, width, height) == 0)
			return 0;
	return -1;
}

JNIEXPORT jint JNICALL Java_org_av_media_avJNI_COLOR_1YUV420PSEMI_1get(JNIEnv *env, jclass cls)
{
	return COLOR_YUV420PSEMI;
}

JNIEXPORT void JNICALL Java_org_av_media_avJNI_av_1dsp_1init(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_org_av_media_avJNI_av_1dsp_1deinit(JNIEnv *env, jclass cls)
{
}

/* want, when array arr holds at least want elements, else -1. */
static int usable(JNIEnv *env, jarray arr, int want)
{
	return arr == NULL || want < 0 || want > (*env)->GetArrayLength(env, arr) ? -1 : want;
}

JNIEXPORT jstring JNICALL Java_org_av_media_avJNI_av_1dsp_1resolution(JNIEnv *env, jclass cls,
		jbyteArray buffer, jint size)
{
	int n = buffer ? (*env)->GetArrayLength(env, buffer) : -1, w, h;
	char text[32] = "";
	if (n >= 0) {
		jbyte *buf = (*env)->GetByteArrayElements(env, buffer, NULL);
		if (h264_resolution((uint8_t *) buf, size < n ? size : n, &w, &h) == 0)
			snprintf(text, sizeof text, "%d|%d", w, h);
		(*env)->ReleaseByteArrayElements(env, buffer, buf, JNI_ABORT);
	}
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jlong JNICALL Java_org_av_media_avJNI_av_1dsp_1open_1decoder(JNIEnv *env, jclass cls,
		jstring codec, jint width, jint height, jint fps, jint format)
{
	const char *name = codec ? (*env)->GetStringUTFChars(env, codec, NULL) : NULL;
	int ok = name && strcmp(name, "h264dec") == 0 && format == COLOR_YUV420P && width > 0 && height > 0;
	if (name)
		(*env)->ReleaseStringUTFChars(env, codec, name);
	if (!ok)
		return 0;
	Decoder *d = malloc(sizeof *d);
	d->width = width;
	d->height = height;
	return (jlong) (intptr_t) d;
}

JNIEXPORT jint JNICALL Java_org_av_media_avJNI_av_1dsp_1close_1decoder(JNIEnv *env, jclass cls,
		jlong handle)
{
	free((Decoder *) (intptr_t) handle);
	return 0;
}

/* Returns the YUV420P byte count written to picbuffer, 0 when the buffer holds no picture, -1
 * when it does not fit this decoder. */
JNIEXPORT jint JNICALL Java_org_av_media_avJNI_av_1dsp_1decode(JNIEnv *env, jclass cls,
		jlong handle, jbyteArray buffer, jint size, jbyteArray picbuffer, jint picsize)
{
	Decoder *d = (Decoder *) (intptr_t) handle;
	int n = usable(env, buffer, size), cap = usable(env, picbuffer, picsize);
	if (d == NULL || n < 0 || cap < 0)
		return -1;
	jbyte *buf = (*env)->GetByteArrayElements(env, buffer, NULL);
	jbyte *pic = (*env)->GetByteArrayElements(env, picbuffer, NULL);
	int w = d->width, h = d->height;
	int rc = h264_decode((uint8_t *) buf, n, &w, &h, 1, (uint8_t *) pic, cap);
	(*env)->ReleaseByteArrayElements(env, buffer, buf, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, picbuffer, pic, rc > 0 ? 0 : JNI_ABORT);
	return rc;
}

JNIEXPORT jint JNICALL Java_org_av_media_avJNI_av_1yuv420p_1rgb565(JNIEnv *env, jclass cls,
		jint width, jint height, jbyteArray yuv, jbyteArray rgb565)
{
	if (width <= 0 || height <= 0
			|| usable(env, yuv, width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)) < 0
			|| usable(env, rgb565, width * height * 2) < 0)
		return -1;
	jbyte *in = (*env)->GetByteArrayElements(env, yuv, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, rgb565, NULL);
	yuv420p_rgb565(width, height, (uint8_t *) in, (uint8_t *) out);
	(*env)->ReleaseByteArrayElements(env, yuv, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, rgb565, out, 0);
	return 0;
}

/*
 * IMA ADPCM, 8 kHz mono. A block is 4 header bytes (the predictor, int16 little-endian, the
 * step index, 0) and then one 4-bit code a sample, low nibble first; so 160 samples (20 ms)
 * make 84 bytes. The encoder keeps its state from call to call.
 */
static const int adpcmIndex[16] = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
static const int adpcmStep[89] = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31,
	34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230,
	253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282,
	1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
	5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350,
	22385, 24623, 27086, 29794, 32767 };
static int encPredictor, encIndex;

/* Applies one code to the state; returns the new sample. */
static int adpcm_step(int code, int *predictor, int *index)
{
	int step = adpcmStep[*index], diff = step >> 3;
	if (code & 4) diff += step;
	if (code & 2) diff += step >> 1;
	if (code & 1) diff += step >> 2;
	*predictor += code & 8 ? -diff : diff;
	*predictor = *predictor > 32767 ? 32767 : *predictor < -32768 ? -32768 : *predictor;
	*index += adpcmIndex[code];
	*index = *index < 0 ? 0 : *index > 88 ? 88 : *index;
	return *predictor;
}

/* nSrcLen counts the PCM bytes, two a sample. */
JNIEXPORT jbyteArray JNICALL Java_org_av_media_avJNI_aud_1adpcm_1encode(JNIEnv *env, jclass cls,
		jshortArray src, jint nSrcLen)
{
	int samples = src ? (*env)->GetArrayLength(env, src) : 0;
	samples = nSrcLen / 2 < samples ? (nSrcLen > 0 ? nSrcLen / 2 : 0) : samples;
	int size = 4 + (samples + 1) / 2;
	uint8_t *out = calloc(size, 1);
	jshort *pcm = samples ? (*env)->GetShortArrayElements(env, src, NULL) : NULL;
	out[0] = encPredictor & 0xff;
	out[1] = (encPredictor >> 8) & 0xff;
	out[2] = encIndex;
	for (int i = 0; i < samples; i++) {
		int diff = pcm[i] - encPredictor, step = adpcmStep[encIndex], code = 0;
		if (diff < 0) { code = 8; diff = -diff; }
		if (diff >= step) { code |= 4; diff -= step; }
		if (diff >= step >> 1) { code |= 2; diff -= step >> 1; }
		if (diff >= step >> 2) code |= 1;
		adpcm_step(code, &encPredictor, &encIndex);
		out[4 + i / 2] |= i & 1 ? code << 4 : code;
	}
	if (pcm)
		(*env)->ReleaseShortArrayElements(env, src, pcm, JNI_ABORT);
	jbyteArray result = (*env)->NewByteArray(env, size);
	(*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *) out);
	free(out);
	return result;
}

/* nSrcLen counts the block's bytes, header included. */
JNIEXPORT jshortArray JNICALL Java_org_av_media_avJNI_aud_1adpcm_1decode(JNIEnv *env, jclass cls,
		jbyteArray src, jint nSrcLen)
{
	int n = src ? (*env)->GetArrayLength(env, src) : 0;
	n = nSrcLen < n ? nSrcLen : n;
	int samples = n > 4 ? (n - 4) * 2 : 0;
	jshort *pcm = malloc(sizeof(jshort) * (samples ? samples : 1));
	if (samples) {
		jbyte *in = (*env)->GetByteArrayElements(env, src, NULL);
		int predictor = (int16_t) ((uint8_t) in[0] | ((uint8_t) in[1] << 8));
		int index = (uint8_t) in[2] > 88 ? 88 : (uint8_t) in[2];
		for (int i = 0; i < samples; i++)
			pcm[i] = adpcm_step(((uint8_t) in[4 + i / 2] >> (i & 1 ? 4 : 0)) & 15, &predictor, &index);
		(*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
	}
	jshortArray result = (*env)->NewShortArray(env, samples);
	(*env)->SetShortArrayRegion(env, result, 0, samples, pcm);
	free(pcm);
	return result;
}
