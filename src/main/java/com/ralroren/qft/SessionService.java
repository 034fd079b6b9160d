package com.ralroren.qft;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

/** Foreground service that keeps the process alive while the app is in the background and
 *  either a session is live or a sign-in is waiting on the browser. It shows an ongoing
 *  notification: a keepalive countdown for a live session, static text for a sign-in.
 *
 *  Control surface (called through QftNative):
 *  - sessionLive(live,keepaliveSec,channel,title,text)
 *  - signInWaiting(waiting,channel,title,text)
 *  The service is started when the activity pauses and stopped when it resumes or when
 *  nothing needs it any more. */
public class SessionService extends Service {
  static final String TAG = "qft";
  /**
   * 960 s is 16 minutes.
   */
  static final int SIGN_IN_HOLD_SEC = 960;  // wake lock hold while only a sign-in is waiting
  static final String CHANNEL_ID = "session";
  /**
   * Also used as the request code for the notification permission request.
   */
  static final int NOTIFICATION_ID = 20983;

  static volatile boolean live;
  static volatile int keepaliveSec = 300;
  /**
   * elapsedRealtime keeps counting through sleep and does not jump when the wall clock is changed.
   */
  static volatile long startedAtMs;      // elapsedRealtime when the service was started, the countdown anchor
  static volatile String channelName = "Connection", title = "Quest for Territory", text = "";

  static volatile boolean signInWaiting;
  static volatile String signInTitle = "Quest for Territory", signInText = "";

  /**
   * These three are only changed on the main thread; setLive and setSignIn post their stop through
   * ui.
   */
  static boolean running;
  static boolean foregrounded; // set once startForeground succeeded
  static boolean stopPending;  // a stop deferred until the service is in the foreground
  static final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
  PowerManager.WakeLock wakeLock;

  static boolean wanted() { return live || signInWaiting; }  // the service is needed while a session is live or a sign-in waits

  /** Updates the live session state and notification texts. Stops the service when nothing
   *  needs it, else asks once for the notification permission. */
  static void setLive(boolean isLive, int keepaliveSec, String channelName, String title, String text) {
    // A null or empty value keeps the previous name or title; text may be set to empty and is only
    // kept on null.
    if (channelName!=null && !channelName.isEmpty()) SessionService.channelName=channelName;
    if (title!=null && !title.isEmpty()) SessionService.title=title;
    if (text!=null) SessionService.text=text;
    SessionService.keepaliveSec=keepaliveSec;
    // A keepaliveSec of 0 or less turns the session off even when isLive is true.
    SessionService.live=isLive && keepaliveSec>0;
    Log.i(TAG, "[session] live="+SessionService.live+" keepalive="+keepaliveSec+"s");
    PelsariaActivity a=PelsariaActivity.activity;
    // Without a context nothing is stopped and the service state stays as it is.
    if (!wanted()) { Context c=PelsariaActivity.context; if (c!=null) ui.post(() -> stop(c)); }
    else if (a!=null) a.runOnUiThread(() -> askNotificationPermissionOnce(a));
  }
  /** Updates the sign-in waiting state and notification texts; stops the service when nothing
   *  needs it. */
  static void setSignIn(boolean wait, String channel, String title, String text) {
    if (channel!=null && !channel.isEmpty()) channelName=channel;
    if (title!=null && !title.isEmpty()) signInTitle=title;
    if (text!=null) signInText=text;
    signInWaiting=wait;
    Log.i(TAG, "[session] sign-in waiting="+wait);
    if (!wanted()) { Context c=PelsariaActivity.context; if (c!=null) ui.post(() -> stop(c)); }
  }

  /** Starts the foreground service when the activity pauses and a live session or a sign-in
   *  needs it. */
  static void onActivityPause(final Activity a) {
    if (running && wanted()) { stopPending=false; return; }  // already running: cancel a deferred stop

    if (wanted() && !running) try {
      Intent i=new Intent(a, SessionService.class);
      // From API 26 a background start must go through startForegroundService, and onStartCommand
      // then calls startForeground.
      if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) a.startForegroundService(i); else a.startService(i);
      // running is set before onStartCommand runs while foregrounded stays false, so a stop in
      // between is deferred, not lost.
      running=true; foregrounded=false; stopPending=false;
      startedAtMs=SystemClock.elapsedRealtime();
      Log.i(TAG, live ? "[session] background service started (keepalive "+keepaliveSec+" s)"
                     : "[session] background service started (the sign-in is waiting on the browser)");
    } catch (Exception e) { Log.w(TAG, "[session] background service refused: "+e); }
  }
  /** Back in the foreground: the service isn't needed. */
  static void onActivityResume(Activity a) { stop(a); }
  /** startService is async: a stop can arrive before the service is in the foreground. Then the
   *  stop is deferred and onStartCommand carries it out. */
  static void stop(Context c) {
    if (!running) return;
    if (!foregrounded) { stopPending=true;
      Log.i(TAG, "[session] background service stop deferred until it is in the foreground"); return; }
    running=false;
    try { c.stopService(new Intent(c, SessionService.class)); }
    catch (Exception e) { Log.w(TAG, "[session] stopService: "+e); }
    Log.i(TAG, "[session] background service stopped");
  }

  /** Asks for POST_NOTIFICATIONS (Android 13+) at most once, remembered in shared preferences. */
  static void askNotificationPermissionOnce(Activity a) {
    if (Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU || a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED) return;
    SharedPreferences p=a.getSharedPreferences("qft_session", Context.MODE_PRIVATE);
    if (p.getBoolean("asked_notifications", false)) return;
    // The flag is saved before the request, so a dismissed request is never shown again.
    p.edit().putBoolean("asked_notifications", true).apply();
    a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_ID);
  }

  @Override public IBinder onBind(Intent i) { return null; }
  @Override public int onStartCommand(Intent i, int flags, int id) {
    Notification n=buildNotification();
    try { if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
          else startForeground(NOTIFICATION_ID, n); }
    catch (Exception e) {  // the system may refuse the foreground start
      Log.w(TAG, "[session] startForeground refused: "+e);
      // Flags are reset so the next pause can try again.
      running=false; stopPending=false; stopSelf(); return START_NOT_STICKY; }
    foregrounded=true;
    // Bounded partial wake lock: keepalive plus a minute for a live session,
    // SIGN_IN_HOLD_SEC while a sign-in is waiting.
    if (wakeLock==null) { PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
      if (pm!=null) { wakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "qft:session");
        // Not reference counted: a repeated onStartCommand re-arms the same lock, and one release
        // in onDestroy frees it.
        wakeLock.setReferenceCounted(false); } }
    // Example: keepaliveSec 300 gives (300+60)*1000 = 360000 ms. With only a sign-in waiting it is
    // 960000 ms.
    if (wakeLock!=null) wakeLock.acquire((live ? keepaliveSec+60 : SIGN_IN_HOLD_SEC)*1000L);
    // Stays running only while still needed and no stop was deferred during the start.
    if (wanted() && !stopPending) return START_NOT_STICKY;
    stopPending=false; running=false; stopSelf();  // the state changed while starting: stop
    Log.i(TAG, "[session] background service stopped (a stop arrived while it was starting)");
    return START_NOT_STICKY;
  }
  @Override public void onDestroy() {
    // The timed lock may already have run out, hence the isHeld check.
    if (wakeLock!=null && wakeLock.isHeld()) wakeLock.release();
    // Clears every flag so the next pause starts from scratch.
    stopForeground(STOP_FOREGROUND_REMOVE); running=false; foregrounded=false; stopPending=false; super.onDestroy(); }

  /** The task was swiped away: log out, then stop the service. */
  @Override public void onTaskRemoved(Intent r) {
    Log.i(TAG, "[session] task removed: logging out");
    // Native is told before the service stops.
    QftNative.taskRemoved();
    if (foregrounded) stopSelf();
    else stopPending=true;                  // not in the foreground yet: onStartCommand stops it
    super.onTaskRemoved(r); }

  Notification buildNotification() {
    NotificationManager nm=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && nm!=null) {
      // IMPORTANCE_LOW: a silent notification
      NotificationChannel ch=new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
      // Created on every build; for an existing ID this updates the name, so a changed channelName
      // takes effect.
      ch.setShowBadge(false); nm.createNotificationChannel(ch); }
    Intent it=new Intent(this, PelsariaActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    // Request code 0 makes every build reuse one PendingIntent; FLAG_UPDATE_CURRENT refreshes it.
    // Android 12+ requires the mutability flag.
    PendingIntent pi=PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
    // Picked by live alone: while a session is live the countdown shows even if a sign-in also
    // waits.
    if (!live) { // sign-in hold: static text, no countdown
      b.setContentTitle(signInTitle).setContentText(signInText)
       .setStyle(new Notification.BigTextStyle().bigText(signInText))
       .setSmallIcon(android.R.drawable.stat_notify_sync_noanim).setOngoing(true).setContentIntent(pi)
       .setCategory(Notification.CATEGORY_SERVICE);
      // Shows the notification at once rather than after the system's deferral for foreground
      // service notifications.
      if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
      return b.build();
    }
    b.setContentTitle(title).setContentText(text)
     .setStyle(new Notification.BigTextStyle().bigText(text))
     .setSmallIcon(android.R.drawable.stat_notify_sync_noanim).setOngoing(true).setContentIntent(pi)
     .setCategory(Notification.CATEGORY_SERVICE);
    // Countdown to the end of the keepalive.
    // setWhen is wall time (System.currentTimeMillis), so project the elapsedRealtime anchor across.
    b.setWhen(System.currentTimeMillis()+keepaliveSec*1000L-(SystemClock.elapsedRealtime()-startedAtMs))
     .setShowWhen(true).setUsesChronometer(true);
    b.setChronometerCountDown(true);
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    return b.build();
  }
}
