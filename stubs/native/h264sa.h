/*
 * STAND-IN: helpers shared by the two stand-in native libraries.
 * Real work: H.264 Annex B NAL scanning, emulation-prevention removal, the SPS parse (width and
 * height, cropping included), YUV420P to RGB565 (BT.601, limited range).
 * The "decode" is a stand-in: it does not decode coded slices. It takes the picture carried raw,
 * as YUV420P of the SPS's size, in a NAL of type 24 (H.264 leaves 24-31 unspecified for
 * applications), which is what the stand-in video servers (stubs/server/java/stubs) send:
 *   00 00 00 01 67 <SPS>  00 00 00 01 68 <PPS>  00 00 00 01 78 <Y plane><U plane><V plane>  [00..]
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define NAL_SPS 7
#define NAL_PICTURE 24

typedef struct { const uint8_t *p; int n, pos, err; } Bits;

/* Removes emulation-prevention bytes (00 00 03 -> 00 00); returns the new length. */
static int h264_rbsp(const uint8_t *in, int n, uint8_t *out)
{
	int o = 0, zeros = 0;
	for (int i = 0; i < n; i++) {
		if (zeros >= 2 && in[i] == 3) { zeros = 0; continue; }
		zeros = in[i] == 0 ? zeros + 1 : 0;
		out[o++] = in[i];
	}
	return o;
}

static int bits_u(Bits *b, int count)
{
	int v = 0;
	while (count-- > 0) {
		if (b->pos >= b->n * 8) { b->err = 1; return 0; }
		v = (v << 1) | ((b->p[b->pos >> 3] >> (7 - (b->pos & 7))) & 1);
		b->pos++;
	}
	return v;
}

static int bits_ue(Bits *b)
{
	int zeros = 0;
	while (!b->err && bits_u(b, 1) == 0)
		if (++zeros > 30) { b->err = 1; return 0; }
	return (1 << zeros) - 1 + bits_u(b, zeros);
}

static int bits_se(Bits *b)
{
	int k = bits_ue(b);
	return (k & 1) ? (k + 1) / 2 : -(k / 2);
}

/* H.264's profile_idc values; all but the first three carry the chroma format and bit depths. */
static const uint8_t h264_profiles[] = { 66, 77, 88, 100, 110, 122, 244, 44, 83, 86, 118, 128,
	138, 139, 134, 135 };

/* Parses an SPS NAL (header byte included). Returns 0 and the cropped picture size, or -1 (also
 * for a forbidden bit, a zero nal_ref_idc or an unknown profile, so that bytes which only look
 * like a start code are not taken for an SPS). */
static int h264_sps_size(const uint8_t *nal, int n, int *width, int *height)
{
	int known = -1;
	for (int i = 0; i < (int) sizeof h264_profiles && n >= 4; i++)
		known = nal[1] == h264_profiles[i] ? i : known;
	if (known < 0 || (nal[0] & 0x80) || !(nal[0] & 0x60))
		return -1;
	uint8_t *rb = malloc(n);
	Bits b = { rb, h264_rbsp(nal + 1, n - 1, rb), 0, 0 };
	int chroma = 1;
	bits_u(&b, 24); /* profile_idc, constraint flags, level_idc */
	bits_ue(&b);    /* seq_parameter_set_id */
	if (known >= 3) {
		chroma = bits_ue(&b);
		if (chroma == 3)
			bits_u(&b, 1); /* separate_colour_plane_flag */
		bits_ue(&b); bits_ue(&b); bits_u(&b, 1); /* bit depths, qpprime_y_zero_transform_bypass */
		if (bits_u(&b, 1)) /* seq_scaling_matrix_present_flag: skip the lists */
			for (int i = 0; i < (chroma != 3 ? 8 : 12) && !b.err; i++)
				if (bits_u(&b, 1))
					for (int j = 0, last = 8, next = 8; j < (i < 6 ? 16 : 64) && next; j++) {
						next = (last + bits_se(&b) + 256) % 256;
						last = next ? next : last;
					}
	}
	bits_ue(&b); /* log2_max_frame_num_minus4 */
	int pocType = bits_ue(&b);
	if (pocType == 0) {
		bits_ue(&b);
	} else if (pocType == 1) {
		bits_u(&b, 1); bits_se(&b); bits_se(&b);
		for (int i = bits_ue(&b); i > 0 && !b.err; i--)
			bits_se(&b);
	}
	bits_ue(&b); bits_u(&b, 1); /* max_num_ref_frames, gaps_in_frame_num_allowed */
	int wMbs = bits_ue(&b) + 1, hUnits = bits_ue(&b) + 1, frameMbsOnly = bits_u(&b, 1);
	if (!frameMbsOnly)
		bits_u(&b, 1);
	bits_u(&b, 1); /* direct_8x8_inference_flag */
	int cl = 0, cr = 0, ct = 0, cb = 0;
	if (bits_u(&b, 1)) {
		cl = bits_ue(&b); cr = bits_ue(&b); ct = bits_ue(&b); cb = bits_ue(&b);
	}
	free(rb);
	int unitX = chroma == 0 || chroma == 3 ? 1 : 2;
	int unitY = (chroma == 1 ? 2 : 1) * (2 - frameMbsOnly);
	*width = wMbs * 16 - unitX * (cl + cr);
	*height = (2 - frameMbsOnly) * hUnits * 16 - unitY * (ct + cb);
	return b.err || *width <= 0 || *height <= 0 ? -1 : 0;
}

/* Finds the next NAL unit at or after *pos; returns its type and sets *nal and *len, or -1. */
static int h264_next_nal(const uint8_t *buf, int n, int *pos, const uint8_t **nal, int *len)
{
	int i = *pos, start = -1;
	for (; i + 3 <= n; i++)
		if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1) { start = i + 3; break; }
	if (start < 0 || start >= n)
		return -1;
	int end = start;
	while (end + 3 <= n && !(buf[end] == 0 && buf[end + 1] == 0 && buf[end + 2] == 1))
		end++;
	if (end + 3 > n)
		end = n;
	int next = end;
	while (end > start + 1 && buf[end - 1] == 0) /* a NAL ends in a nonzero byte */
		end--;
	*pos = next;
	*nal = buf + start;
	*len = end - start;
	return buf[start] & 0x1f;
}

/*
 * Stand-in decode of one access unit into out (YUV420P). An SPS in buf sets the size in
 * width and height (when fixed is nonzero a different size is an error). Returns the picture's byte count, 0 when
 * buf holds no picture, -1 on error.
 */
static int h264_decode(const uint8_t *buf, int n, int *width, int *height, int fixed,
		uint8_t *out, int outCap)
{
	const uint8_t *nal;
	int pos = 0, len, type, w, h;
	while ((type = h264_next_nal(buf, n, &pos, &nal, &len)) >= 0) {
		if (type == NAL_SPS) {
			if (h264_sps_size(nal, len, &w, &h) != 0 || (fixed && (w != *width || h != *height)))
				return -1;
			*width = w;
			*height = h;
		} else if (type == NAL_PICTURE) {
			int size = *width * *height + 2 * ((*width + 1) / 2) * ((*height + 1) / 2);
			uint8_t *rb = malloc(len);
			int got = h264_rbsp(nal + 1, len - 1, rb);
			if (*width > 0 && got >= size && outCap >= size)
				memcpy(out, rb, size);
			else
				size = -1;
			free(rb);
			return size;
		}
	}
	return 0;
}

static uint8_t clamp8(int v)
{
	return v < 0 ? 0 : v > 255 ? 255 : v;
}

/* YUV420P (BT.601, limited range) to RGB565, two bytes a pixel, little-endian as Android's
 * Bitmap.copyPixelsFromBuffer reads RGB_565. */
static void yuv420p_rgb565(int w, int h, const uint8_t *yuv, uint8_t *rgb)
{
	int cw = (w + 1) / 2;
	const uint8_t *U = yuv + w * h, *V = U + cw * ((h + 1) / 2);
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			int c = 298 * (yuv[y * w + x] - 16), d = U[y / 2 * cw + x / 2] - 128,
				e = V[y / 2 * cw + x / 2] - 128;
			int r = clamp8((c + 409 * e + 128) >> 8), g = clamp8((c - 100 * d - 208 * e + 128) >> 8),
				b = clamp8((c + 516 * d + 128) >> 8);
			int v = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
			rgb[2 * (y * w + x)] = v & 0xff;
			rgb[2 * (y * w + x) + 1] = v >> 8;
		}
}
