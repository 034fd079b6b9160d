package com.ralroren.qft;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

/** Jobs 6 and 7: the Java crash capture and the process-exit report. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {
  final Application app = RuntimeEnvironment.getApplication();
  final File pending = new File(app.getExternalFilesDir(null), ".config/qft/crashes/client/pending");
  final File seen = new File(app.getExternalFilesDir(null), ".config/qft/crashes/client/exit-info-seen");

  @After public void noHandler() { Thread.setDefaultUncaughtExceptionHandler(null); }

  String[] tombs() { String[] n = pending.list(); if (n == null) return new String[0]; Arrays.sort(n); return n; }

  @Test public void anUncaughtExceptionLeavesATombThenReachesThePreviousHandler() throws Exception {
    Throwable[] handed = new Throwable[1];
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
    Robolectric.buildActivity(PelsariaActivity.class).setup();
    Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
    Robolectric.buildActivity(PelsariaActivity.class).setup();
    assertSame("a second install keeps one handler", h, Thread.getDefaultUncaughtExceptionHandler());

    RuntimeException boom = new RuntimeException("at C:\\qft\nnext line");
    h.uncaughtException(new Thread("render"), boom);
    assertSame(boom, handed[0]);
    String[] names = tombs();
    assertEquals(1, names.length);
    assertTrue(names[0], names[0].matches("crash-\\d+-" + android.os.Process.myPid() + "\\.tomb"));
    String tomb = Files.readString(new File(pending, names[0]).toPath());
    assertTrue(tomb, tomb.startsWith("QFTTOMB 1\nkind java\nmessage java.lang.RuntimeException: at C:\\\\qft\\nnext line\\n\tat "));
    assertTrue(tomb, tomb.contains("\ntid " + android.os.Process.myTid() + "\n"));
    assertTrue(tomb, tomb.contains("\nthread render\nctx app client\n"));
    assertTrue(tomb, tomb.endsWith("ctx os_name Android\nctx os_version 15\nctx api_level 35\n"
        + "ctx device_model robolectric\nctx device_manufacturer robolectric\nctx arch arm64\nend\n"));
  }

  static ApplicationExitInfo exit(int reason, long ms, int importance) {
    return ApplicationExitInfoBuilder.newBuilder().setReason(reason).setTimestamp(ms).setImportance(importance)
        .setPid(4242).setPss(524288).setDescription("no focus").setTraceInputStream(new ByteArrayInputStream("main thread stuck".getBytes())).build();
  }
  /** Starts the game, which reports the exits, and waits for the watermark it leaves. */
  void startGame(String watermark) throws Exception {
    Robolectric.buildActivity(PelsariaActivity.class).setup();
    for (int i = 0; i < 500 && !(seen.isFile() && Files.readString(seen.toPath()).equals(watermark)); i++) Thread.sleep(10);
    assertEquals(watermark, Files.readString(seen.toPath()));
  }

  @Test public void recentDeathsBecomeTombsAfterAFirstRunThatOnlySetsTheWatermark() throws Exception {
    ShadowActivityManager am = shadowOf(app.getSystemService(ActivityManager.class));
    am.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_ANR, 1_000, 100));
    startGame("1000");
    assertEquals(0, tombs().length);

    am.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_ANR, 900, 100));
    am.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_ANR, 2_000, 100));
    am.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_LOW_MEMORY, 3_000, 125));
    am.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_LOW_MEMORY, 4_000, 200));
    am.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE, 5_000, 100));
    am.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH, 6_000, 100));
    am.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_INITIALIZATION_FAILURE, 7_000, 100));
    startGame("7000");
    assertArrayEquals(new String[]{"crash-2-4242-anr.tomb", "crash-3-4242-lowmemory.tomb",
        "crash-5-4242-resources.tomb", "crash-7-4242-initfailure.tomb"}, tombs());
    String anr = Files.readString(new File(pending, "crash-2-4242-anr.tomb").toPath());
    assertTrue(anr, anr.contains("\nmessage Application Not Responding (importance 100, pss 512 MB, rss 0 MB): no focus\\nmain thread stuck\npid 4242\ntime 2\nthread \n"));
  }
}
