/*
 * Installs a process-wide uncaught-exception handler that records each crash, then either
 * relaunches the app into SafeModeActivity or hands the crash to the handler that was there
 * before. log appends a dated stack trace, tagged with currentStage, to crash-log.txt and keeps
 * the latest one under "lastCrash" in the nexus-heal prefs, which readLog returns. currentStage
 * and inSafeMode are volatile so the handler sees their latest values on whatever thread crashed.
 */
package com.nexus.station;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Global crash safety net. Deliberately primitive: plain SharedPreferences
 * writes, a plain file and system calls only.
 */
final class CrashGuard {
  private CrashGuard() {}

  /** Stage name written into crash reports. */
  static volatile String currentStage = "boot";
  /**
   * While true, HealLogic.shouldAutoRestart refuses every relaunch, so a crash inside Safe Mode
   * falls through to the prior handler.
   */
  static volatile boolean inSafeMode = false;

  /** Install the global safety net. Call once at Application start. */
  static void install(Application app) {
    final Thread.UncaughtExceptionHandler prior = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
      try { log(app, throwable); } catch (Throwable ignored) {}
      // Relaunch into Safe Mode only as often as HealLogic allows.
      boolean restart = false;
      try {
        SharedPreferences p = app.getSharedPreferences("nexus-heal", Context.MODE_PRIVATE);
        // Defaults to 0, so on a first crash now minus 0 is far over the one-minute gap and a
        // relaunch is allowed.
        long last = p.getLong("lastAutoRestart", 0);
        long now = System.currentTimeMillis();
        restart = HealLogic.shouldAutoRestart(inSafeMode, last, now);
        // The time is stamped before relaunching, so a second crash 30000 ms later gets 30000 <
        // 60000 and is not restarted again, which stops a crash loop. commit writes it to disk
        // before the process is killed below.
        if (restart) p.edit().putLong("lastAutoRestart", now).commit();
      } catch (Throwable ignored) {}
      if (restart) {
        try {
          // NEW_TASK is required to start an activity from the Application context, and CLEAR_TASK
          // drops the crashed task's activity stack.
          app.startActivity(new Intent(app, SafeModeActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
              .putExtra("fromCrash", true));
        } catch (Throwable ignored) { restart = false; }
      }
      // Killing only follows a start that did not throw; a failed start sets restart to false, so
      // the crash still reaches the prior handler.
      if (restart) {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(2);
      } else if (prior != null) {
        // Otherwise hand the crash to the previous handler.
        prior.uncaughtException(thread, throwable);
      } else {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(2);
      }
    });
  }

  /** Crash-safe, dependency-free log write (raw prefs + plain file). */
  static void log(Context ctx, Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    // Each record holds the version, a local timestamp, the stage at crash time and the full stack
    // trace.
    String record = "Nexus Floating v" + Heal.VERSION + " crash\n"
        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
        + "\nstage: " + currentStage + "\n" + sw;
    // The true argument opens the file in append mode, so older crashes stay in the file, each
    // ending with a --- line, while the prefs key keeps only the newest. The key is committed, as
    // the process may be killed right after.
    try (FileWriter fw = new FileWriter(new File(ctx.getFilesDir(), "crash-log.txt"), true)) {
      fw.write(record + "\n---\n");
    } catch (Throwable ignored) {}
    try {
      ctx.getSharedPreferences("nexus-heal", Context.MODE_PRIVATE)
          .edit().putString("lastCrash", record).commit();
    } catch (Throwable ignored) {}
  }

  /**
   * Returns an empty string when no crash was recorded or the prefs cannot be read, never null.
   */
  static String readLog(Context ctx) {
    try {
      String s = ctx.getSharedPreferences("nexus-heal", Context.MODE_PRIVATE)
          .getString("lastCrash", "");
      return s != null ? s : "";
    } catch (Throwable ignored) { return ""; }
  }
}
