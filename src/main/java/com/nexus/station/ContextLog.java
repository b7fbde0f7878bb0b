/*
 * Keeps one growing text log under the key "log" in a private prefs file of its own. append builds
 * the new log with LogText.append from the current log plus the speaker and text, then writes the
 * whole string back. All three methods lock on the class.
 */
package com.nexus.station;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared-context log: an append-only text log kept in its own prefs file.
 * clear() drops it.
 */
final class ContextLog {
  private ContextLog() {}

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("nexus-context-log", Context.MODE_PRIVATE);
  }

  /** Read the current log. */
  static synchronized String read(Context ctx) {
    return Heal.str(ctx, "nexus-context-log", "log", "");
  }

  static synchronized void append(Context ctx, String who, String text) {
    // The read happens under the same class lock, so two appends in this process cannot both read
    // the old log and lose one entry.
    prefs(ctx).edit().putString("log", LogText.append(read(ctx), who, text)).apply();
  }

  static synchronized void clear(Context ctx) {
    prefs(ctx).edit().remove("log").apply();
  }
}
