/*
 * Native method declarations bound to the avmedia library: one per av wrapper, plus
 * COLOR_YUV420PSEMI_get for COLOR_FORMAT. The class is package-private, so outside code reaches it
 * only through av and COLOR_FORMAT. Any call made before System.loadLibrary("avmedia") fails with
 * UnsatisfiedLinkError.
 */
package org.av.media;

class avJNI {
  public final static native void av_dsp_init();
  public final static native void av_dsp_deinit();
  public final static native int av_dsp_support_codec(String jarg1);
  /**
   * A parameter ending in an underscore carries the length for the array parameter of the same
   * name and is passed separately from it.
   */
  public final static native String av_dsp_resolution(byte[] jarg1, int jarg1_);
  public final static native long av_dsp_open_decoder(String jarg1, int jarg2, int jarg3, int jarg4, int jarg5);
  public final static native int av_dsp_close_decoder(long jarg1);
  public final static native int av_dsp_decode(long jarg1, byte[] jarg2, int jarg2_, byte[] jarg3, int jarg3_);
  public final static native int av_dsp_put_decoder_buffer(long jarg1, byte[] jarg2, int jarg2_);
  public final static native int av_dsp_decode2(long jarg1, byte[] jarg2, int jarg2_);
  public final static native int av_yuv420p_rgb565(int jarg1, int jarg2, byte[] jarg3, byte[] jarg4);
  public final static native long aud_amrnb_open_decoder();
  public final static native int aud_amrnb_close_decoder(long jarg1);
  public final static native int aud_amrnb_decode(long jarg1, byte[] jarg2, byte[] jarg3);
  public final static native byte[] aud_adpcm_encode(short[] jarg1, int jarg2);
  public final static native short[] aud_adpcm_decode(byte[] jarg1, int jarg2);
  public final static native long aud_amrnb_open_encoder(int jarg1);
  public final static native int aud_amrnb_close_encoder(long jarg1);
  public final static native int aud_amrnb_encode(long jarg1, int jarg2, byte[] jarg3, byte[] jarg4, int jarg5);
  /**
   * Read while COLOR_FORMAT is initialised, so that class also needs the library loaded first.
   */
  public final static native int COLOR_YUV420PSEMI_get();
}
