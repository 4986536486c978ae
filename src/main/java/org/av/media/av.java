/*
 * Public static entry points to the native avmedia codecs: DSP video decoding, YUV420P to RGB565
 * conversion, AMR-NB encode and decode, and ADPCM encode and decode. Each method passes its
 * arguments unchanged to avJNI and returns the result. Decoders and encoders are native objects
 * held as long handles. An open call returns the handle, decode or encode calls take it, and the
 * matching close call ends it.
 */
package org.av.media;

public class av {
  public static void av_dsp_init() {
    avJNI.av_dsp_init();
  }

  public static void av_dsp_deinit() {
    avJNI.av_dsp_deinit();
  }

  public static int av_dsp_support_codec(String codec_name) {
    return avJNI.av_dsp_support_codec(codec_name);
  }

  public static String av_dsp_resolution(byte[] buffer, int buffer_size) {
    return avJNI.av_dsp_resolution(buffer, buffer_size);
  }

  /**
   * The returned handle is a raw native value. Pass it to av_dsp_decode, av_dsp_put_decoder_buffer
   * or av_dsp_decode2, and finally to av_dsp_close_decoder.
   */
  public static long av_dsp_open_decoder(String codec_name, int width, int height, int framerate, int Pixel_format) {
    long cPtr = avJNI.av_dsp_open_decoder(codec_name, width, height, framerate, Pixel_format);
    return cPtr;
  }

  public static int av_dsp_close_decoder(long handle) {
    return avJNI.av_dsp_close_decoder(handle);
  }

  public static int av_dsp_decode(long handle, byte[] buffer, int buffer_size, byte[] picbuffer, int picbuffer_size) {
    return avJNI.av_dsp_decode(handle, buffer, buffer_size, picbuffer, picbuffer_size);
  }

  public static int av_dsp_put_decoder_buffer(long handle, byte[] buffer, int buffer_size) {
    return avJNI.av_dsp_put_decoder_buffer(handle, buffer, buffer_size);
  }

  public static int av_dsp_decode2(long handle, byte[] buffer, int buffer_size) {
    return avJNI.av_dsp_decode2(handle, buffer, buffer_size);
  }

  /**
   * Names the AMR-NB modes. aud_amrnb_encode takes its mode as a plain int, not as this type.
   */
  enum Mode {
    MR475,
    MR515,
    MR59,
    MR67,
    MR74,
    MR795,
    MR102,
    MR122,
    MRDTX,
    N_MODES
  }

  public static int av_yuv420p_rgb565(int width, int height, byte[] yuv, byte[] rgb565) {
    return avJNI.av_yuv420p_rgb565(width, height, yuv, rgb565);
  }

  public static long aud_amrnb_open_decoder() {
    long cPtr = avJNI.aud_amrnb_open_decoder();
    return cPtr;
  }

  public static int aud_amrnb_close_decoder(long handle) {
    return avJNI.aud_amrnb_close_decoder(handle);
  }

  public static int aud_amrnb_decode(long handle, byte[] pAmrBuf, byte[] pPCMBuf) {
    return avJNI.aud_amrnb_decode(handle, pAmrBuf, pPCMBuf);
  }

  /**
   * Unlike the other codec calls, the ADPCM pair needs no handle. Each returns its output array
   * instead of filling one the caller supplies.
   */
  public static byte[] aud_adpcm_encode(short[] pSrc, int nSrcLen) {
    return avJNI.aud_adpcm_encode(pSrc, nSrcLen);
  }

  public static short[] aud_adpcm_decode(byte[] pSrc, int nSrcLen) {
    return avJNI.aud_adpcm_decode(pSrc, nSrcLen);
  }

  public static long aud_amrnb_open_encoder(int dtx) {
    long cPtr = avJNI.aud_amrnb_open_encoder(dtx);
    return cPtr;
  }

  public static int aud_amrnb_close_encoder(long handle) {
    return avJNI.aud_amrnb_close_encoder(handle);
  }

  public static int aud_amrnb_encode(long handle, int mode, byte[] pcm, byte[] amr, int force_speech) {
    return avJNI.aud_amrnb_encode(handle, mode, pcm, amr, force_speech);
  }

}
