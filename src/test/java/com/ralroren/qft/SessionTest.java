package com.ralroren.qft;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

/** Jobs 3 to 5: the session keep-alive, the sign-in wait and the swiped-away task. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
  final Application app = RuntimeEnvironment.getApplication();
  ActivityController<PelsariaActivity> game;

  @Before public void freshGame() {
    SessionService.running = SessionService.foregrounded = SessionService.stopPending = false;
    SessionService.live = SessionService.signInWaiting = false;
    game = Robolectric.buildActivity(PelsariaActivity.class).setup();
  }

  /** Pauses the game and starts the service it asked for, as Android would. */
  ServiceController<SessionService> pauseAndStart(boolean command) {
    game.pause();
    Intent asked = shadowOf(app).getNextStartedService();
    assertEquals(SessionService.class.getName(), asked.getComponent().getClassName());
    ServiceController<SessionService> s = Robolectric.buildService(SessionService.class, asked).create();
    return command ? s.startCommand(0, 1) : s;
  }
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
  static boolean stopped(Application app) { return shadowOf(app).getNextStoppedService() != null; }

  @Test public void aLiveSessionKeepsAForegroundCountdownWhilePausedAndStopsOnResume() {
    QftNative.sessionLive(true, 300, "Connection", "In a match", "Holding your seat");
    idle();
    assertEquals(SessionService.NOTIFICATION_ID, shadowOf(game.get()).getLastRequestedPermission().requestCode);
    long before = System.currentTimeMillis();
    SessionService s = pauseAndStart(true).get();
    Notification n = shadowOf(s).getLastForegroundNotification();
    assertEquals("In a match", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Holding your seat", n.extras.getString(Notification.EXTRA_TEXT));
    assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
    assertTrue(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
    assertTrue(n.when >= before + 299_000 && n.when <= System.currentTimeMillis() + 300_000);
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    ShadowSystemClock.advanceBy(Duration.ofSeconds(359));
    assertTrue(lock.isHeld());
    ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    assertFalse("bounded to keepalive + 60 s", lock.isHeld());

    game.resume();
    assertTrue(stopped(app));
    assertFalse(SessionService.running);

    ActivityController<PelsariaActivity> second = Robolectric.buildActivity(PelsariaActivity.class).setup();
    QftNative.sessionLive(true, 300, null, null, null);
    idle();
    assertNull("asked once only", shadowOf(second.get()).getLastRequestedPermission());
  }

  @Test public void nothingLiveStartsNothingAndAnEndedSessionStopsTheService() {
    QftNative.sessionLive(true, 0, "Connection", "t", "x");
    idle();
    game.pause();
    assertNull("keepaliveSec 0 is not live", shadowOf(app).getNextStartedService());
    game.resume();
    QftNative.sessionLive(true, 120, null, null, null);
    pauseAndStart(true);
    QftNative.sessionLive(false, 120, null, null, null);
    idle();
    assertTrue(stopped(app));
  }

  @Test public void aStopBeforeTheServiceIsInTheForegroundIsCarriedOutWhenItStarts() {
    QftNative.sessionLive(true, 300, null, null, null);
    ServiceController<SessionService> s = pauseAndStart(false);
    game.resume();
    assertFalse(stopped(app));
    assertTrue(shadowOf(s.startCommand(0, 1).get()).isStoppedBySelf());
    assertFalse(SessionService.running);
  }

  @Test public void aWaitingSignInHoldsWithStaticText() {
    QftNative.signInWaiting(true, "Sign-in", "Signing in", "Finish signing in in the browser");
    SessionService s = pauseAndStart(true).get();
    Notification n = shadowOf(s).getLastForegroundNotification();
    assertEquals("Signing in", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Finish signing in in the browser", n.extras.getString(Notification.EXTRA_TEXT));
    assertFalse(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    ShadowSystemClock.advanceBy(Duration.ofSeconds(SessionService.SIGN_IN_HOLD_SEC - 1));
    assertTrue(lock.isHeld());
    ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    assertFalse(lock.isHeld());
  }

  @Test public void aSwipedAwayTaskLogsOutAndStopsTheService() {
    QftNative.sessionLive(true, 300, null, null, null);
    SessionService s = pauseAndStart(true).get();
    assertEquals("[engine] taskRemoved\n", GameActivityTest.engine(() -> s.onTaskRemoved(null)));
    assertTrue(shadowOf(s).isStoppedBySelf());

    game.resume();
    ServiceController<SessionService> early = pauseAndStart(false);
    early.get().onTaskRemoved(null);
    assertFalse("deferred before the foreground", shadowOf(early.get()).isStoppedBySelf());
    assertTrue(shadowOf(early.startCommand(0, 1).get()).isStoppedBySelf());
  }
}
