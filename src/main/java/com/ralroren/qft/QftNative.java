package com.ralroren.qft;

import android.content.Context;

/**
 * Bridge to the native engine. The static block loads libqft on first use of this class, so a
 * missing library throws UnsatisfiedLinkError then.
 */
public class QftNative {
  static { System.loadLibrary("qft"); }

  public static        void    crashUploadWithConsent(String dir, String dsn) {
    // crashUploadAllowed is handed over as a method reference, not called, so consent is read when
    // CrashUpload invokes it.
    CrashUpload.uploadAsync(dir, dsn, QftNative::crashUploadAllowed); }
  public static native boolean crashUploadAllowed();
  public static        boolean crashUploadBusy() { return CrashUpload.running; }
  public static        void    sessionLive(boolean live, int keepaliveSec, String channel, String title, String text) {
    SessionService.setLive(live, keepaliveSec, channel, title, text); }
  public static        void    signInWaiting(boolean waiting, String channel, String title, String text) {
    SessionService.setSignIn(waiting, channel, title, text); }
  public static        boolean openSignInTab(String url) { return PelsariaActivity.openSignInTab(url); }
  public static native void    bind();
  public static native void    systemBack();
  public static native void    imeAction(long gen);
  public static native void    imeText(long gen, String text, int start, int end, boolean composing);
  public static native void    imeShown(boolean shown, int bottomPx);
  public static native void    taskRemoved();
  public static native void    networkAvailable(boolean available);
  public static native void    trimMemory(int level);
  public static native void    audioFocus(int sign);

  public static void startupDrawn() { PelsariaActivity.startupDrawn(); }

  /** 0 = can run, 1 = needs Vulkan, 2 = supported but missing feature */
  public static native int gpuFloor();

  /** Localized unsupported-GPU message, or null while there is no context yet. */
  public static String unsupportedGpuText() {
    // Null until PelsariaActivity has set its context, so callers must handle null. Title and
    // features message are joined by a blank line.
    Context c = PelsariaActivity.context;
    return c == null ? null : c.getString(R.string.qft_unsupported_title) + "\n\n"
                            + c.getString(R.string.qft_unsupported_features);
  }
}
