/*
 * Guards SharedPreferences reads: when getString or getBoolean throws ClassCastException because
 * the key holds another type, the whole prefs file is quarantined and the caller gets its
 * fallback. Any other failure just returns the fallback. quarantine writes every key=value pair to
 * a timestamped file, clears the prefs and leaves a flag in nexus-heal. takeRecoveredNotice reads
 * that flag and removes it, so each recovery is announced once.
 */
package com.nexus.station;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

/**
 * Preference self-healing. A value that cannot be read as its expected type
 * is quarantined (the values are preserved in a local file, then the prefs
 * are reset) and a notice is kept for the next screen to show.
 */
final class Heal {
  /**
   * Version text written into crash reports by CrashGuard.
   */
  static final String VERSION = "1.5";
  private Heal() {}

  private static SharedPreferences meta(Context context) {
    return context.getSharedPreferences("nexus-heal", Context.MODE_PRIVATE);
  }

  /** Preserve what was there, then start the prefs file fresh. Last-resort only. */
  static void quarantine(Context context, String name, String reason) {
    try {
      SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
      StringBuilder dump = new StringBuilder();
      // Values are written with String.valueOf, so string sets and numbers are saved as their text
      // form.
      for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
        dump.append(entry.getKey()).append("=")
            .append(String.valueOf(entry.getValue())).append("\n");
      // For name "nexus-context-log" at 1000 ms the file is quarantine-nexus-context-log-1000.txt,
      // so repeated quarantines of one file do not overwrite each other.
      File file = new File(context.getFilesDir(),
          HealLogic.quarantineKey(name, System.currentTimeMillis()) + ".txt");
      // If writing the dump throws, the outer catch skips the clear below, so the prefs are never
      // reset without their copy being saved.
      try (FileWriter writer = new FileWriter(file)) {
        writer.write("why: " + reason + "\n" + dump);
      }
      // Reset in place.
      prefs.edit().clear().apply();
      // Only the latest quarantined file name is kept; a second quarantine before the notice is
      // shown replaces it.
      meta(context).edit()
          .putBoolean("recoveredNotice", true)
          .putString("recoveredWhat", name).apply();
    } catch (Throwable ignored) {}
  }

  /** Safe String read: a wrong-typed value is quarantined. */
  static String str(Context context, String name, String key, String fallback) {
    try {
      String value = context.getSharedPreferences(name, Context.MODE_PRIVATE)
          .getString(key, fallback);
      return value != null ? value : fallback;
    } catch (ClassCastException error) {
      quarantine(context, name, "wrong type for " + key);
      return fallback;
    } catch (Throwable error) {
      return fallback;
    }
  }

  /**
   * Same contract as str for boolean keys.
   */
  static boolean bool(Context context, String name, String key, boolean fallback) {
    try {
      return context.getSharedPreferences(name, Context.MODE_PRIVATE)
          .getBoolean(key, fallback);
    } catch (ClassCastException error) {
      quarantine(context, name, "wrong type for " + key);
      return fallback;
    } catch (Throwable error) {
      return fallback;
    }
  }

  /** The notice a recovery left behind, shown as a screen bar. Empty = none. */
  static String takeRecoveredNotice(Context context) {
    try {
      SharedPreferences p = meta(context);
      if (!p.getBoolean("recoveredNotice", false)) return "";
      // If the flag exists without a name, the notice says "settings".
      String what = p.getString("recoveredWhat", "settings");
      // The flag is removed as it is read, so the next call returns an empty string until another
      // quarantine happens.
      p.edit().remove("recoveredNotice").remove("recoveredWhat").apply();
      return "Recovered from damaged settings (" + what + "). "
          + "Bad values were quarantined and defaults restored.";
    } catch (Throwable ignored) { return ""; }
  }
}
