/*
 * The text form of the shared context log. Each entry is "who: text" on its own line; the later
 * lines of a text with line breaks are indented by two spaces, so a multi-line text stays one
 * entry and comes back whole.
 */
package com.nexus.station;

import java.util.ArrayList;
import java.util.List;

final class LogText {
  private static final String MORE = "  ";

  private LogText() {}

  /** The log with one entry "who: text" added at the end. */
  static String append(String log, String who, String text) {
    String entry = who + ": " + (text == null ? "" : text).replace("\n", "\n" + MORE);
    return log == null || log.isEmpty() ? entry : log + "\n" + entry;
  }

  /** Every entry in order, each as its "who: text" string. */
  static List<String> entries(String log) {
    List<String> out = new ArrayList<>();
    if (log == null || log.isEmpty()) return out;
    for (String line : log.split("\n", -1)) {
      int last = out.size() - 1;
      if (last >= 0 && line.startsWith(MORE))
        out.set(last, out.get(last) + "\n" + line.substring(MORE.length()));
      else out.add(line);
    }
    return out;
  }

  /** The last n entries, oldest first. */
  static List<String> tail(String log, int n) {
    List<String> all = entries(log);
    return new ArrayList<>(all.subList(Math.max(0, all.size() - n), all.size()));
  }
}
