package com.ralroren.qft;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** Job 10, the restart. */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {
  final Application app = RuntimeEnvironment.getApplication();

  /** Starts QftRestartActivity with intent and traps its exit; returns the relaunch intent. */
  Intent restart(Intent intent) {
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(Permission p) {}
      @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    });
    try {
      Robolectric.buildActivity(QftRestartActivity.class, intent).create();
      fail("did not exit");
    } catch (SecurityException e) {
      assertEquals("exit 0", e.getMessage());
    } finally {
      System.setSecurityManager(null);
    }
    return shadowOf(app).getNextStartedActivity();
  }

  @Test public void killsTheOldProcessRelaunchesTheLauncherInAFreshTaskAndExits() {
    Intent home = restart(new Intent(app, QftRestartActivity.class).putExtra(QftRestartActivity.EXTRA_PID, 4242));
    assertTrue(ShadowProcess.wasKilled(4242));
    assertEquals(QftLaunchActivity.class.getName(), home.getComponent().getClassName());
    int fresh = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    assertEquals(fresh, home.getFlags() & fresh);
  }

  @Test public void neverKillsItsOwnProcessNorOneThatIsNotGiven() {
    ShadowProcess.setPid(777);
    assertNotNull(restart(new Intent(app, QftRestartActivity.class).putExtra(QftRestartActivity.EXTRA_PID, 777)));
    assertFalse(ShadowProcess.wasKilled(777));
    assertNotNull(restart(new Intent(app, QftRestartActivity.class)));
    assertFalse(ShadowProcess.wasKilled(-1));
  }
}
