package com.ralroren.qft;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Restarts the game: kills the old process given in EXTRA_PID, relaunches the launcher
 *  intent in a fresh task and exits its own process. */
public class QftRestartActivity extends Activity {
  static final String EXTRA_PID = "com.ralroren.qft.restart.pid";

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // A missing extra gives -1, so nothing is killed.
    int pid = getIntent().getIntExtra(EXTRA_PID, -1);
    if (pid > 0 && pid != android.os.Process.myPid())  // never kill ourselves
      android.os.Process.killProcess(pid);

    Intent home = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (home != null) {
      home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                  | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(home);
    }
    finish();
    // Ends this process too, after the relaunch is requested; finish alone would leave it running.
    Runtime.getRuntime().exit(0);
  }
}
