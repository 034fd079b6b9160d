package com.ralroren.qft;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1, the cold start, from the launcher intent as Android starts the app. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  final Application app = RuntimeEnvironment.getApplication();
  ActivityController<QftLaunchActivity> launcher;

  @After public void device() { VulkanDevice.vulkanVersion = 0; System.clearProperty("qft.gpuFloor"); }

  /** Starts the launcher intent with data and says what comes up: the game, or the dialog. */
  String launch(Uri data) {
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).setData(data);
    Object before = ShadowAlertDialog.getLatestAlertDialog();
    launcher = Robolectric.buildActivity(QftLaunchActivity.class, intent).setup();
    AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    if (d != before) return "dialog: " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage();
    Intent game = shadowOf(app).getNextStartedActivity();
    if (game == null) return "nothing";
    assertTrue(launcher.get().isFinishing());
    PelsariaActivity a = Robolectric.buildActivity(PelsariaActivity.class, game).setup().get();
    return "on screen: " + a.getClass().getSimpleName() + ", data " + a.getIntent().getData();
  }
  String dialog(int message) {
    return "dialog: " + app.getString(R.string.qft_unsupported_title) + " / " + app.getString(message);
  }
  void cfg(String text) throws Exception {
    Files.writeString(new File(app.getExternalFilesDir(null), "qft-android.cfg").toPath(), text);
  }

  /** The README's start: a device with Vulkan 1.3 whose engine answers "can run". */
  @Test public void startsTheGameOnAVulkan13Device() {
    VulkanDevice.vulkanVersion = QftLaunchActivity.VULKAN_1_3;
    String shown = launch(null);
    System.out.println("[start] " + shown);
    assertEquals("on screen: PelsariaActivity, data null", shown);
  }

  @Test public void robolectricsOwnDeviceNeedsVulkanAndCloseFinishesWithoutTheGame() {
    assertEquals(dialog(R.string.qft_unsupported_vulkan), launch(null));
    AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.qft_unsupported_close), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    assertFalse(launcher.get().isFinishing());
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(launcher.get().isFinishing());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test public void theEngineAnswerPicksTheFeaturesDialogOrStartsTheGameWithTheData() {
    VulkanDevice.vulkanVersion = QftLaunchActivity.VULKAN_1_3;
    System.setProperty("qft.gpuFloor", "2");
    assertEquals(dialog(R.string.qft_unsupported_features), launch(null));
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(launcher.get().isFinishing());
    assertNull(shadowOf(app).getNextStartedActivity());
    System.setProperty("qft.gpuFloor", "0");
    assertEquals("on screen: PelsariaActivity, data qft://join/7", launch(Uri.parse("qft://join/7")));
  }

  @Test public void cfgTestLinesForceTheDialogsOrSkipTheCheck() throws Exception {
    VulkanDevice.vulkanVersion = QftLaunchActivity.VULKAN_1_3;
    cfg("QFT_GPU_FLOOR_TEST=features\r\n");
    assertEquals(dialog(R.string.qft_unsupported_features), launch(null));
    cfg("QFT_SKIP_DEVICE_CHECK=1\nQFT_GPU_FLOOR_TEST=features\nQFT_GPU_FLOOR_TEST=vulkan\n");
    assertEquals(dialog(R.string.qft_unsupported_vulkan), launch(null));
    VulkanDevice.vulkanVersion = 0;
    cfg("QFT_SKIP_DEVICE_CHECK=1\n");
    assertEquals("on screen: PelsariaActivity, data null", launch(null));
  }
}
