package com.ralroren.qft;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowInsets;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

/** Job 2, the game activity, and job 12, the unsupported-GPU text. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
  final Application app = RuntimeEnvironment.getApplication();

  /** Runs r and returns what the engine stand-in printed meanwhile; the lines still show. */
  static String engine(Runnable r) {
    PrintStream err = System.err;
    ByteArrayOutputStream seen = new ByteArrayOutputStream();
    System.setErr(new PrintStream(new OutputStream() {
      @Override public void write(int b) { seen.write(b); err.write(b); }
    }, true));
    try { r.run(); } finally { System.setErr(err); }
    return seen.toString();
  }

  @Test public void theGameSetsItsContextArmsCrashCaptureOpensSignInAndDropsTheStartupBackground() {
    PelsariaActivity.context = null;
    assertNull(QftNative.unsupportedGpuText());
    ActivityController<PelsariaActivity> game = Robolectric.buildActivity(PelsariaActivity.class).setup();
    PelsariaActivity a = game.get();
    assertSame(a, PelsariaActivity.activity);
    assertSame(app, PelsariaActivity.context);
    assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof JavaCrash);
    assertEquals(app.getString(R.string.qft_unsupported_title) + "\n\n" + app.getString(R.string.qft_unsupported_features),
                 QftNative.unsupportedGpuText());

    assertTrue(QftNative.openSignInTab("https://sign.in/start?x=1"));
    Intent view = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("https://sign.in/start?x=1"), view.getData());
    shadowOf(app).checkActivities(true);
    assertFalse("nothing can open it", QftNative.openSignInTab("https://sign.in/start"));

    assertNotNull(a.getWindow().getDecorView().getBackground());
    QftNative.startupDrawn();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(a.getWindow().getDecorView().getBackground());

    game.pause().stop().destroy();
    assertNull(PelsariaActivity.activity);
    assertFalse(QftNative.openSignInTab("https://sign.in/start"));
  }

  @Test public void androidsEventsReachTheEngine() {
    ActivityController<PelsariaActivity> game = Robolectric.buildActivity(PelsariaActivity.class);
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    String got = engine(() -> {
      game.setup();
      PelsariaActivity a = game.get();
      a.onBackPressed();
      a.onTrimMemory(15);
      a.onRequestPermissionsResult(SessionService.NOTIFICATION_ID,
          new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO},
          new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
      for (ConnectivityManager.NetworkCallback n : shadowOf(cm).getNetworkCallbacks()) {
        n.onAvailable(ShadowNetwork.newInstance(1));
        n.onLost(ShadowNetwork.newInstance(1));
      }
      AudioManager.OnAudioFocusChangeListener focus =
          shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
      focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
      focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
      WindowInsets.Builder ime = new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), true)
          .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 700));
      a.getWindow().getDecorView().dispatchApplyWindowInsets(ime.build());
      a.getWindow().getDecorView().dispatchApplyWindowInsets(ime.build());
      a.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder().build());
      Configuration turned = new Configuration(a.getResources().getConfiguration());
      turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
      game.configurationChange(turned);
      assertSame("not recreated", a, game.get());
      game.pause().stop().destroy();
    });
    assertEquals(String.join("\n",
        "[engine] bind", "[engine] systemBack", "[engine] trimMemory level=15",
        "[engine] gotPermission permission=android.permission.POST_NOTIFICATIONS granted=true",
        "[engine] gotPermission permission=android.permission.RECORD_AUDIO granted=false",
        "[engine] networkAvailable available=true", "[engine] networkAvailable available=false",
        "[engine] audioFocus sign=-1", "[engine] audioFocus sign=1",
        "[engine] imeShown shown=true bottomPx=700", "[engine] imeShown shown=false bottomPx=0",
        "[engine] resized", ""), got);
    assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
  }
}
