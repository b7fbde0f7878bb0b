/*
 * Holds the pure decision rules behind the self-healing code: the watchdog step, the auto-restart
 * rate limit, whether to quarantine, and the quarantine file name. Each method depends only on its
 * arguments, so the rules can be tested without a device.
 */
package com.nexus.station;

/**
 * Pure decisions for the self-healing machinery, kept free of android.* types.
 */
final class HealLogic {
  private HealLogic() {}

  enum WatchdogAction { WAIT, RELOAD, RECOVERY_BAR, DONE }

  /**
   * What the watchdog does: wait until the deadline, then reload once,
   * then show the recovery bar.
   */
  static WatchdogAction watchdog(boolean done, int reloadsSoFar, long now, long deadline) {
    if (done) return WatchdogAction.DONE;
    if (now < deadline) return WatchdogAction.WAIT;
    // With deadline 5000: now 4000 gives WAIT; now 6000 with no reloads gives RELOAD; after one
    // reload it gives RECOVERY_BAR.
    return reloadsSoFar < 1 ? WatchdogAction.RELOAD : WatchdogAction.RECOVERY_BAR;
  }

  /** Relaunch at most once a minute, and never from Safe Mode. */
  static boolean shouldAutoRestart(boolean inSafeMode, long lastAutoRestartAt, long now) {
    if (inSafeMode) return false;
    // With last 100000 and now 130000 the gap is 30000 < 60000, so there is no restart; at 160000
    // the gap reaches 60000 and a restart is allowed.
    return now - lastAutoRestartAt >= 60_000L;
  }

  /**
   * Quarantine on a forced heal, or when a non-blank stored value is present
   * and not exempt.
   */
  static boolean shouldQuarantine(boolean force, String stored, boolean exempt) {
    if (force) return true;
    // A null, empty or whitespace-only value returns false unless forced, so an empty store is
    // never quarantined just for failing to parse.
    return stored != null && !stored.trim().isEmpty() && !exempt;
  }

  static String quarantineKey(String prefsName, long nowMs) {
    return "quarantine-" + prefsName + "-" + nowMs;
  }
}
