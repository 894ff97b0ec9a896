/*
 * Runs a native scene change detector through a handle held in _scd, which the constructor
 * creates. detect passes one luma plane with its line stride, a timestamp and the frame size, and
 * the native code fills a fresh ScdResult. A positive native return turns that into a Result;
 * otherwise detect returns null.
 */
package com.obmevan.scene_change_detection;

import com.obmevan.share.utils.resources.NativeLoader;

public class NativeScd {
  static {
    // Loads the native library when the class initializes, before any native method here can run.
    NativeLoader.load("native_scd", NativeScd.class);
  }

  // Filled in by the native detector.
  private class ScdResult {
    protected int FrameNumber;
    protected float Probability;
    protected int Duration;
  }

  /**
   * Native handle from scdCreate, passed to every later native call.
   */
  private long _scd;

  private native static long scdCreate();

  private native static int scdDetect(
          long scd,
          byte[] planeY, int lineSizeY,
          long timestamp,
          int frameWidth, int frameHeight,
          ScdResult result);

  private native static void scdReset(long scd);

  private native static void scdDestroy(long scd);

  public NativeScd() {
    _scd = scdCreate();
  }

  // Returns null when the native detector reports no result.
  public Result detect(byte[] planeY, int lineSizeY,
                       long timestamp,
                       int frameWidth, int frameHeight) {
    ScdResult result = new ScdResult();
    int detectResult = scdDetect(_scd, planeY, lineSizeY, timestamp, frameWidth, frameHeight, result);

    // Zero or negative means no detection, so the fields of result are left unread.
    if (detectResult <= 0) {
      return null;
    }

    return new Result(result.FrameNumber, result.Probability, result.Duration);
  }

  public void reset() {
    scdReset(_scd);
  }

  public void destroy() {
    // The detector is reset before its handle is freed.
    scdReset(_scd);
    scdDestroy(_scd);
  }
}
