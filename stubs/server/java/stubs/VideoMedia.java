/*
 * STAND-IN (README, "Stand-ins"): the media the stand-in video servers (VideoServers) stream.
 * Video: one access unit a frame, in H.264 Annex B form:
 *   00 00 00 01 67 <SPS: baseline, 160x120 (10x8 macroblocks, 8 rows cropped)>
 *   00 00 00 01 68 <PPS>
 *   00 00 00 01 78 <the picture, raw YUV420P (Y, then U, then V), in a NAL of type 24, which
 *                   H.264 leaves unspecified for applications>
 *   00 00 00 00    (trailing zero bytes: the CJ client hands its decoder all but the last 4)
 * Emulation prevention is applied to every NAL. The stand-in native decoders (stubs/native) read
 * the size from the SPS and the picture from the type-24 NAL; no coded slices are made.
 * The picture: a background colour by channel, the terminal's digits, the channel number in big
 * digits, an optional label's digits (the history start time) and a bar that moves every frame.
 * Audio: IMA ADPCM blocks of 160 samples (20 ms at 8 kHz): the predictor (int16 little-endian),
 * the step index, 0, then one 4-bit code a sample, low nibble first: 84 bytes. A tone whose
 * pitch rises with the channel.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

final class VideoMedia {

	static final int WIDTH = 160, HEIGHT = 120;
	static final int AUDIO_SAMPLES = 160;

	/** 3x5 digits, row by row. */
	private static final String[] FONT = { "111101101101111", "010110010010111", "111001111100111",
			"111001111001111", "101101111001001", "111100111001111", "111100111101111",
			"111001001001001", "111101111101111", "111101111001111" };
	/** Background colours (RGB) by channel number. */
	private static final int[][] COLOURS = { { 150, 40, 40 }, { 40, 120, 40 }, { 40, 60, 150 },
			{ 160, 100, 20 }, { 110, 40, 130 }, { 20, 120, 120 }, { 120, 120, 30 }, { 90, 90, 90 } };
	private static final int[] STEP = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28,
			31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190,
			209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963,
			1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660,
			4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
			15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
	private static final int[] INDEX = { -1, -1, -1, -1, 2, 4, 6, 8 };

	private VideoMedia() {
	}

	/** One frame (see the top) showing terminal, channel and label; number moves the bar. */
	static byte[] frame(String terminal, int channel, String label, int number) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		nal(out, 0x67, sps(WIDTH, HEIGHT));
		nal(out, 0x68, new byte[] { (byte) 0xce, 0x3c, (byte) 0x80 });
		nal(out, 0x78, picture(terminal, channel, label, number));
		out.write(new byte[4], 0, 4);
		return out.toByteArray();
	}

	private static void nal(ByteArrayOutputStream out, int header, byte[] payload) {
		out.write(new byte[] { 0, 0, 0, 1, (byte) header }, 0, 5);
		int zeros = 0;
		for (byte b : payload) {
			if (zeros >= 2 && (b & 0xff) <= 3) {
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}
	}

	private static byte[] sps(int width, int height) {
		StringBuilder b = new StringBuilder();
		int mbWidth = (width + 15) / 16, mbHeight = (height + 15) / 16;
		bits(b, 8, 66); // profile_idc: baseline
		bits(b, 8, 0xc0); // constraint_set0 and 1
		bits(b, 8, 12); // level_idc 1.2
		ue(b, 0); // seq_parameter_set_id
		ue(b, 0); // log2_max_frame_num_minus4
		ue(b, 0); // pic_order_cnt_type
		ue(b, 0); // log2_max_pic_order_cnt_lsb_minus4
		ue(b, 1); // max_num_ref_frames
		bits(b, 1, 0); // gaps_in_frame_num_value_allowed_flag
		ue(b, mbWidth - 1);
		ue(b, mbHeight - 1);
		bits(b, 2, 3); // frame_mbs_only_flag, direct_8x8_inference_flag
		boolean crop = mbWidth * 16 != width || mbHeight * 16 != height;
		bits(b, 1, crop ? 1 : 0);
		if (crop) { // in 4:2:0 chroma units of 2 pixels
			ue(b, 0);
			ue(b, (mbWidth * 16 - width) / 2);
			ue(b, 0);
			ue(b, (mbHeight * 16 - height) / 2);
		}
		bits(b, 1, 0); // vui_parameters_present_flag
		bits(b, 1, 1); // rbsp_stop_one_bit
		while (b.length() % 8 != 0) {
			b.append('0');
		}
		byte[] out = new byte[b.length() / 8];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) Integer.parseInt(b.substring(i * 8, i * 8 + 8), 2);
		}
		return out;
	}

	private static void bits(StringBuilder b, int count, int value) {
		for (int i = count - 1; i >= 0; i--) {
			b.append((value >> i) & 1);
		}
	}

	private static void ue(StringBuilder b, int value) {
		String s = Integer.toBinaryString(value + 1);
		b.append("0".repeat(s.length() - 1)).append(s);
	}

	/** YUV420P, BT.601 limited range (so no byte is ever 0). */
	static byte[] picture(String terminal, int channel, String label, int number) {
		int[] c = COLOURS[Math.floorMod(channel, COLOURS.length)];
		int luma = WIDTH * HEIGHT, chroma = luma / 4;
		byte[] yuv = new byte[luma + 2 * chroma];
		Arrays.fill(yuv, 0, luma, (byte) (((66 * c[0] + 129 * c[1] + 25 * c[2] + 128) >> 8) + 16));
		Arrays.fill(yuv, luma, luma + chroma, (byte) (((-38 * c[0] - 74 * c[1] + 112 * c[2] + 128) >> 8) + 128));
		Arrays.fill(yuv, luma + chroma, yuv.length, (byte) (((112 * c[0] - 94 * c[1] - 18 * c[2] + 128) >> 8) + 128));
		text(yuv, terminal, 4, 4, 3);
		text(yuv, String.valueOf(channel), 4, 26, 8);
		text(yuv, label, 4, 72, 2);
		for (int y = HEIGHT - 10; y < HEIGHT - 2; y++) {
			for (int x = 0; x < 6; x++) {
				white(yuv, (number * 6 + x) % WIDTH, y);
			}
		}
		return yuv;
	}

	/** Draws the digits of s (other characters are skipped), dot pixels a font dot. */
	private static void text(byte[] yuv, String s, int left, int top, int dot) {
		for (int i = 0, cell = 0; s != null && i < s.length(); i++) {
			int digit = s.charAt(i) - '0';
			if (digit < 0 || digit > 9) {
				continue;
			}
			for (int dy = 0; dy < 5 * dot; dy++) {
				for (int dx = 0; dx < 3 * dot; dx++) {
					int x = left + cell * 4 * dot + dx, y = top + dy;
					if (FONT[digit].charAt(dy / dot * 3 + dx / dot) == '1' && x < WIDTH && y < HEIGHT) {
						white(yuv, x, y);
					}
				}
			}
			cell++;
		}
	}

	private static void white(byte[] yuv, int x, int y) {
		int luma = WIDTH * HEIGHT, c = y / 2 * (WIDTH / 2) + x / 2;
		yuv[y * WIDTH + x] = (byte) 235;
		yuv[luma + c] = (byte) 128;
		yuv[luma + luma / 4 + c] = (byte) 128;
	}

	/** Encodes the next block of the channel's tone; state holds {sample count, predictor, index}. */
	static byte[] audio(int channel, int[] state) {
		byte[] out = new byte[4 + AUDIO_SAMPLES / 2];
		out[0] = (byte) state[1];
		out[1] = (byte) (state[1] >> 8);
		out[2] = (byte) state[2];
		for (int i = 0; i < AUDIO_SAMPLES; i++) {
			int sample = (int) (6000 * Math.sin(2 * Math.PI * (300 + 100 * channel) * state[0]++ / 8000.0));
			int diff = sample - state[1], step = STEP[state[2]], code = diff < 0 ? 8 : 0;
			diff = Math.abs(diff);
			int delta = step >> 3;
			for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
				if (diff >= step) {
					code |= bit;
					diff -= step;
					delta += step;
				}
			}
			state[1] = Math.max(-32768, Math.min(32767, state[1] + ((code & 8) != 0 ? -delta : delta)));
			state[2] = Math.max(0, Math.min(88, state[2] + INDEX[code & 7]));
			out[4 + i / 2] |= (byte) ((i & 1) != 0 ? code << 4 : code);
		}
		return out;
	}
}
