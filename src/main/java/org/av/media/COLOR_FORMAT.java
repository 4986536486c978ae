/*
 * Type-safe enum of pixel formats whose integer values match the native avmedia library. The first
 * constant takes its value from native code. Each later constant takes the next integer, so the
 * whole set shifts with that one native value. swigToEnum maps an integer back to its constant.
 */
package org.av.media;

public final class COLOR_FORMAT {
  /**
   * Because this calls avJNI, loading this class needs the native library loaded first. The
   * constructor sets swigNext to this value plus one.
   */
  public final static COLOR_FORMAT COLOR_YUV420PSEMI = new COLOR_FORMAT("COLOR_YUV420PSEMI", avJNI.COLOR_YUV420PSEMI_get());
  public final static COLOR_FORMAT COLOR_YUV422PSEMI = new COLOR_FORMAT("COLOR_YUV422PSEMI");
  public final static COLOR_FORMAT COLOR_UYVY = new COLOR_FORMAT("COLOR_UYVY");
  public final static COLOR_FORMAT COLOR_RGB888 = new COLOR_FORMAT("COLOR_RGB888");
  public final static COLOR_FORMAT COLOR_RGB565 = new COLOR_FORMAT("COLOR_RGB565");
  public final static COLOR_FORMAT COLOR_2BIT = new COLOR_FORMAT("COLOR_2BIT");
  public final static COLOR_FORMAT COLOR_YUV420P = new COLOR_FORMAT("COLOR_YUV420P");
  public final static COLOR_FORMAT COLOR_YUV422P = new COLOR_FORMAT("COLOR_YUV422P");
  public final static COLOR_FORMAT COLOR_YUV444P = new COLOR_FORMAT("COLOR_YUV444P");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * The fast path works when values equal array indexes: a native value of 0 makes swigToEnum(4)
   * return COLOR_RGB565 directly. Otherwise a linear scan runs, and an unmatched value throws
   * IllegalArgumentException.
   */
  public static COLOR_FORMAT swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + COLOR_FORMAT.class + " with value " + swigValue);
  }

  private COLOR_FORMAT(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private COLOR_FORMAT(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private COLOR_FORMAT(String swigName, COLOR_FORMAT swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private final int swigValue;
  private final String swigName;
  private static COLOR_FORMAT[] swigValues = { COLOR_YUV420PSEMI, COLOR_YUV422PSEMI, COLOR_UYVY, COLOR_RGB888, COLOR_RGB565, COLOR_2BIT, COLOR_YUV420P, COLOR_YUV422P, COLOR_YUV444P };
  /**
   * This runs after the constants are built, so it resets the counter to 0 only once no
   * constructor still needs it.
   */
  private static int swigNext = 0;
}
