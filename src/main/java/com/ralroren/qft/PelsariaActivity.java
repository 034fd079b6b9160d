package com.ralroren.qft;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;

import com.pelsaria.Native;

/** The game activity. The engine draws the game; this activity arms the crash capture, binds the
 *  engine and hands it Android's events. SessionService keeps the session alive while it is paused. */
public class PelsariaActivity extends Activity {
  /** The running game activity, null when there is none. */
  static volatile PelsariaActivity activity;
  /** The application context, null until the game activity is first created. */
  static volatile Context context;

  final ConnectivityManager.NetworkCallback network = new ConnectivityManager.NetworkCallback() {
    @Override public void onAvailable(Network n) { QftNative.networkAvailable(true); }
    @Override public void onLost(Network n) { QftNative.networkAvailable(false); }
  };
  final AudioManager.OnAudioFocusChangeListener focus = change -> QftNative.audioFocus(Integer.signum(change));
  boolean imeShown;  // the keyboard state last handed to the engine

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    context = getApplicationContext();
    activity = this;
    JavaCrash.install(this);
    JavaCrash.reportExitReasons(context);
    QftNative.bind();
    getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(network);
    getSystemService(AudioManager.class).requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    getWindow().getDecorView().setOnApplyWindowInsetsListener((v, in) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && in.isVisible(WindowInsets.Type.ime()) != imeShown) {
        imeShown = !imeShown;
        QftNative.imeShown(imeShown, in.getInsets(WindowInsets.Type.ime()).bottom);
      }
      return v.onApplyWindowInsets(in);
    });
  }
  @Override protected void onPause() { super.onPause(); SessionService.onActivityPause(this); }
  @Override protected void onResume() { super.onResume(); SessionService.onActivityResume(this); }
  @Override protected void onDestroy() {
    getSystemService(ConnectivityManager.class).unregisterNetworkCallback(network);
    getSystemService(AudioManager.class).abandonAudioFocus(focus);
    if (activity == this) activity = null;
    super.onDestroy();
  }

  @Override public void onBackPressed() { QftNative.systemBack(); }
  @Override public void onTrimMemory(int level) { super.onTrimMemory(level); QftNative.trimMemory(level); }
  @Override public void onConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); Native.resized(); }
  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    for (int i = 0; i < permissions.length && i < results.length; i++)
      Native.gotPermission(permissions[i], results[i] == PackageManager.PERMISSION_GRANTED);
  }

  /** Opens url in the browser; false when there is no game activity or nothing can open it. */
  static boolean openSignInTab(String url) {
    PelsariaActivity a = activity;
    if (a == null) return false;
    try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); return true; }
    catch (ActivityNotFoundException e) { return false; }
  }

  /** The engine's first frame is on screen: the startup window background is no longer drawn. */
  static void startupDrawn() {
    PelsariaActivity a = activity;
    if (a != null) a.runOnUiThread(() -> a.getWindow().setBackgroundDrawable(null));
  }
}
