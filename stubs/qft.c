/* Stand-in for the game's native engine, libqft: not the engine. It defines every native method of
 * com.ralroren.qft.QftNative and com.pelsaria.Native so that the Java side runs. gpuFloor and
 * crashUploadAllowed answer from the Java system properties qft.gpuFloor (default 0) and
 * qft.crashConsent (default false), read at each call; every other method prints one line to
 * stderr with its name and the values it got. Built by the pom with gcc into target/native. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Prints through System.err, so the line lands where the Java side's output does. */
static void say(JNIEnv *env, const char *fmt, ...) {
  char line[1024];
  va_list ap;
  va_start(ap, fmt);
  vsnprintf(line, sizeof line, fmt, ap);
  va_end(ap);
  jclass sys = (*env)->FindClass(env, "java/lang/System");
  jobject err = (*env)->GetStaticObjectField(env, sys,
      (*env)->GetStaticFieldID(env, sys, "err", "Ljava/io/PrintStream;"));
  jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err), "println", "(Ljava/lang/String;)V");
  (*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}

/* The system property `name` copied into buf, or "" when it is not set. */
static const char *prop(JNIEnv *env, const char *name, char *buf, size_t size) {
  jclass sys = (*env)->FindClass(env, "java/lang/System");
  jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
  jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
  buf[0] = 0;
  if (v) {
    const char *s = (*env)->GetStringUTFChars(env, v, NULL);
    snprintf(buf, size, "%s", s);
    (*env)->ReleaseStringUTFChars(env, v, s);
  }
  return buf;
}

/* Runs `line` with the UTF-8 of a Java string (or "null") in place of its %s. */
#define WITH_UTF(js, ...) do { \
    const char *s = (js) ? (*env)->GetStringUTFChars(env, (js), NULL) : NULL; \
    say(env, __VA_ARGS__); \
    if (s) (*env)->ReleaseStringUTFChars(env, (js), s); } while (0)
#define STR (s ? s : "null")
#define BOOL(b) ((b) ? "true" : "false")
#define Q(name) JNIEXPORT void JNICALL Java_com_ralroren_qft_QftNative_##name
#define P(name) JNIEXPORT void JNICALL Java_com_pelsaria_Native_##name

JNIEXPORT jint JNICALL Java_com_ralroren_qft_QftNative_gpuFloor(JNIEnv *env, jclass c) {
  char v[32];
  return atoi(prop(env, "qft.gpuFloor", v, sizeof v));
}
JNIEXPORT jboolean JNICALL Java_com_ralroren_qft_QftNative_crashUploadAllowed(JNIEnv *env, jclass c) {
  char v[32];
  return strcmp(prop(env, "qft.crashConsent", v, sizeof v), "true") == 0;
}
Q(bind)(JNIEnv *env, jclass c) { say(env, "[engine] bind"); }
Q(systemBack)(JNIEnv *env, jclass c) { say(env, "[engine] systemBack"); }
Q(imeAction)(JNIEnv *env, jclass c, jlong gen) { say(env, "[engine] imeAction gen=%lld", (long long)gen); }
Q(imeText)(JNIEnv *env, jclass c, jlong gen, jstring text, jint start, jint end, jboolean composing) {
  WITH_UTF(text, "[engine] imeText gen=%lld text=%s start=%d end=%d composing=%s",
           (long long)gen, STR, start, end, BOOL(composing));
}
Q(imeShown)(JNIEnv *env, jclass c, jboolean shown, jint bottomPx) {
  say(env, "[engine] imeShown shown=%s bottomPx=%d", BOOL(shown), bottomPx);
}
Q(taskRemoved)(JNIEnv *env, jclass c) { say(env, "[engine] taskRemoved"); }
Q(networkAvailable)(JNIEnv *env, jclass c, jboolean available) {
  say(env, "[engine] networkAvailable available=%s", BOOL(available));
}
Q(trimMemory)(JNIEnv *env, jclass c, jint level) { say(env, "[engine] trimMemory level=%d", level); }
Q(audioFocus)(JNIEnv *env, jclass c, jint sign) { say(env, "[engine] audioFocus sign=%d", sign); }

P(text)(JNIEnv *env, jclass c, jstring text, jint shift, jint caret) {
  WITH_UTF(text, "[engine] text text=%s shift=%d caret=%d", STR, shift, caret);
}
P(audioRecord)(JNIEnv *env, jclass c, jlong tick, jobject data, jint size) {
  say(env, "[engine] audioRecord tick=%lld size=%d", (long long)tick, size);
}
P(resized)(JNIEnv *env, jclass c) { say(env, "[engine] resized"); }
P(closedError)(JNIEnv *env, jclass c) { say(env, "[engine] closedError"); }
P(setRects)(JNIEnv *env, jclass c, jint action, jint action2, jint profiles, jint damage, jint chat) {
  say(env, "[engine] setRects action=%d action2=%d profiles=%d damage=%d chat=%d",
      action, action2, profiles, damage, chat);
}
P(gotPermission)(JNIEnv *env, jclass c, jstring permission, jboolean granted) {
  WITH_UTF(permission, "[engine] gotPermission permission=%s granted=%s", STR, BOOL(granted));
}
