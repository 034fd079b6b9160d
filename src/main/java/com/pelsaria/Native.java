/*
 * Declares static entry points implemented in the native library "qft", which the static
 * initializer loads when this class is first initialized, so before any of these calls runs.
 */
package com.pelsaria;

import java.nio.ByteBuffer;

public class Native
{
 static{System.loadLibrary("qft");}

 public static native void text       (String text, int shift, int caret);
 public static native void audioRecord(long tick, ByteBuffer data, int size);
 public static native void resized    ();
 public static native void closedError();
 public static native void setRects   (int action, int action2, int profiles, int damage, int chat);
 public static native void gotPermission(String permission, boolean granted);
}
