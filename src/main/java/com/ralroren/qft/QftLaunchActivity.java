package com.ralroren.qft;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/** Cold-start entry point.
 *  Checks that the device can run the engine before starting it; a device that falls short
 *  gets an Android dialog that closes the game. QFT_GPU_FLOOR_TEST in qft-android.cfg forces
 *  the dialog for testing. */
public class QftLaunchActivity extends Activity {
    /**
     * Vulkan packs versions as major<<22 | minor<<12 | patch: 1<<22 = 0x400000 plus 3<<12 = 0x3000
     * gives 1.3.0.
     */
    static final int VULKAN_1_3 = 0x403000;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The test lines are checked before skipCheck, so a forced dialog wins over
        // QFT_SKIP_DEVICE_CHECK, and "vulkan" wins when both test lines are present.
        int u = cfgHasLine(this, "QFT_GPU_FLOOR_TEST=vulkan") ? 1
              : cfgHasLine(this, "QFT_GPU_FLOOR_TEST=features") ? 2
              : skipCheck() ? 0 : unsupported();
        if (u == 0) { startGame(); return; }
        // The button and a cancel (back or outside touch) both finish, so the game is never
        // started once the dialog shows.
        new AlertDialog.Builder(this)
            .setTitle(R.string.qft_unsupported_title)
            .setMessage(u == 2 ? R.string.qft_unsupported_features : R.string.qft_unsupported_vulkan)
            .setPositiveButton(R.string.qft_unsupported_close,
                               (d, w) -> finish())
            .setOnCancelListener((d) -> finish())
            .show();
    }
    /** 0=can run, 1=needs Vulkan, 2=supported but needs a feature */
    int unsupported() {
        if (!getPackageManager().hasSystemFeature(
                android.content.pm.PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, VULKAN_1_3))
            return 1;
        try { // if the native check fails, let the engine decide
            // Any result other than 1 or 2 counts as can run.
            switch (QftNative.gpuFloor()) {
                case 1: return 1;
                case 2: return 2;
            }
        } catch (Throwable t) {}
        return 0;
    }
    // Testing only: skips the device check.
    boolean skipCheck() {
        return cfgHasLine(this, "QFT_SKIP_DEVICE_CHECK=1");
    }
    /** Reads qft-android.cfg from the app's external files dir and looks for a line equal to
     *  the given one (lines are trimmed, so a trailing \r doesn't matter). */
    static boolean cfgHasLine(Context c, String line) {
        try { File f = new File(c.getExternalFilesDir(null), "qft-android.cfg");
            // Files over 1 MiB are ignored, which also keeps the int cast below in range.
            if (!f.isFile() || f.length() > 1048576) return false;
            byte[] b = new byte[(int)f.length()]; int n = 0;
            try (FileInputStream in = new FileInputStream(f)) {
                // read may return fewer bytes than asked, so loop until the buffer is full or the
                // stream ends.
                for (int r; n < b.length && (r = in.read(b, n, b.length - n)) > 0; ) n += r; }
            for (String s : new String(b, StandardCharsets.UTF_8).split("\n"))
                if (s.trim().equals(line)) return true;
        } catch (Exception e) {}
        return false;
    }
    /** Starts PelsariaActivity, forwarding the data of our own intent if there is one. */
    void startGame() {
        Intent g = new Intent(this, PelsariaActivity.class);
        Intent in = getIntent();
        if (in != null && in.getData() != null) g.setData(in.getData());
        g.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(g);
        finish();
        // Called after finish so the launcher closes without a transition, matching NO_ANIMATION
        // on the game start.
        overridePendingTransition(0, 0);
    }
}
