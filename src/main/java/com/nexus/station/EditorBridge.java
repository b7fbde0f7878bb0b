/*
 * Stores the user's chosen editor app, two toggles and a capped JSON list of replies in the
 * nexus-editor-bridge prefs, and formats them into text through TranscriptFormat. send shares text
 * as text/plain, trying the saved editor package first, then the system chooser, and finally
 * copying to the clipboard; each step returns a line of text for the user. Reads go through Heal,
 * so a value of the wrong type quarantines the whole prefs file. The recording methods and entries
 * lock on the class so a read-modify-write of the list is not interleaved.
 */
package com.nexus.station;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a transcript — or the last reply — to a writing app the user picks,
 * through a plain text share. If nothing can receive the share, the text
 * goes to the clipboard instead.
 */
final class EditorBridge {
  /**
   * Once a new reply pushes the list past 200, the oldest entries are dropped from the front until
   * 200 remain.
   */
  private static final int MAX_ENTRIES = 200;
  private EditorBridge() {}

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("nexus-editor-bridge", Context.MODE_PRIVATE);
  }

  /**
   * Empty string means no editor has been picked; send then goes straight to the chooser route.
   */
  static String editorPackage(Context context) {
    return Heal.str(context, "nexus-editor-bridge", "editorPackage", "");
  }

  static String editorLabel(Context context) {
    return Heal.str(context, "nexus-editor-bridge", "editorLabel", "");
  }

  static boolean openAtLineupEnd(Context context) {
    return Heal.bool(context, "nexus-editor-bridge", "openAtEnd", false);
  }

  static boolean sendEachReply(Context context) {
    return Heal.bool(context, "nexus-editor-bridge", "sendEach", false);
  }

  /**
   * Null arguments are stored as empty strings, so the readers above never see null.
   */
  static void saveEditor(Context context, String packageName, String label) {
    prefs(context).edit()
        .putString("editorPackage", packageName == null ? "" : packageName)
        .putString("editorLabel", label == null ? "" : label)
        .apply();
  }

  static void saveToggles(Context context, boolean openAtEnd, boolean sendEach) {
    prefs(context).edit()
        .putBoolean("openAtEnd", openAtEnd)
        .putBoolean("sendEach", sendEach)
        .apply();
  }

  /**
   * Builds a JSON snapshot of the editor choice and both toggles. A put failure is swallowed, so
   * the string may lack those keys.
   */
  static String stateJson(Context context) {
    JSONObject json = new JSONObject();
    try {
      json.put("editorPackage", editorPackage(context));
      json.put("editorLabel", editorLabel(context));
      json.put("openAtEnd", openAtLineupEnd(context));
      json.put("sendEach", sendEachReply(context));
    } catch (Exception ignored) {}
    return json.toString();
  }

  // ---- transcript capture: each completed reply is recorded here.

  static synchronized void recordMatter(Context context, String matter) {
    // The matter is stored trimmed and a blank one is ignored, so an earlier matter stays in
    // place.
    if (matter == null || matter.trim().isEmpty()) return;
    prefs(context).edit().putString("lastMatter", matter.trim()).apply();
  }

  static synchronized void recordReply(Context context, String name, String mode, String text) {
    if (text == null || text.trim().isEmpty()) return;
    // entries() falls back to parsing the context log while nothing was ever stored here, so the
    // first reply recorded is appended to those parsed entries and all of them are saved here
    // together.
    List<TranscriptFormat.Entry> entries = entries(context);
    entries.add(new TranscriptFormat.Entry(name, mode, System.currentTimeMillis(), text));
    while (entries.size() > MAX_ENTRIES) entries.remove(0);
    // The whole list is re-serialized and rewritten on every reply; each entry keeps name, mode,
    // timestamp in ms and text.
    JSONArray array = new JSONArray();
    for (TranscriptFormat.Entry entry : entries) {
      JSONObject object = new JSONObject();
      try {
        object.put("name", entry.name);
        object.put("mode", entry.mode);
        object.put("ts", entry.ts);
        object.put("text", entry.text);
      } catch (Exception ignored) {}
      array.put(object);
    }
    prefs(context).edit().putString("entries", array.toString()).apply();
  }

  /**
   * Entries that are not JSON objects are skipped, and missing fields read as empty strings or a
   * timestamp of 0.
   */
  static synchronized List<TranscriptFormat.Entry> entries(Context context) {
    List<TranscriptFormat.Entry> result = new ArrayList<>();
    try {
      // A missing key reads as "[]", an empty list, which falls through to the context-log
      // fallback below.
      JSONArray array = new JSONArray(
          Heal.str(context, "nexus-editor-bridge", "entries", "[]"));
      for (int i = 0; i < array.length(); i++) {
        JSONObject object = array.optJSONObject(i);
        if (object == null) continue;
        result.add(new TranscriptFormat.Entry(
            object.optString("name"), object.optString("mode"),
            object.optLong("ts", 0), object.optString("text")));
      }
    } catch (Exception error) {
      // Only a non-blank stored value that failed to parse triggers quarantine; that clears every
      // key in this prefs file, including the editor choice and toggles.
      if (HealLogic.shouldQuarantine(false,
          Heal.str(context, "nexus-editor-bridge", "entries", ""), false))
        Heal.quarantine(context, "nexus-editor-bridge", "entries JSON corrupt");
    }
    // With no entries key stored here, fall back to entries parsed from the shared context log. A
    // cleared transcript keeps an empty list, so it stays empty.
    return result.isEmpty() && !prefs(context).contains("entries")
        ? TranscriptFormat.parseLog(ContextLog.read(context)) : result;
  }

  static synchronized void clearTranscript(Context context) {
    prefs(context).edit().putString("entries", "[]").remove("lastMatter").apply();
  }

  /**
   * The transcript is built from the last matter, all entries and the current time, which
   * TranscriptFormat receives as a millisecond timestamp.
   */
  static String transcriptText(Context context) {
    return TranscriptFormat.formatTranscript(
        Heal.str(context, "nexus-editor-bridge", "lastMatter", ""), entries(context),
        System.currentTimeMillis());
  }

  static String lastReplyText(Context context) {
    return TranscriptFormat.formatReply(TranscriptFormat.lastReply(entries(context)));
  }

  static boolean hasTranscript(Context context) {
    return !entries(context).isEmpty();
  }

  static boolean hasLastReply(Context context) {
    // True when the formatted last reply is non-empty, so this depends on how TranscriptFormat
    // formats the last entry.
    return !lastReplyText(context).isEmpty();
  }

  /**
   * getPackageInfo throws NameNotFoundException for a package this app cannot see, so that case
   * counts as not installed.
   */
  private static boolean installed(Context context, String packageName) {
    if (packageName == null || packageName.isEmpty()) return false;
    try {
      context.getPackageManager().getPackageInfo(packageName, 0);
      return true;
    } catch (PackageManager.NameNotFoundException error) {
      return false;
    }
  }

  /**
   * If no clipboard service is returned, the copy is silently skipped.
   */
  static void copy(Context context, String label, String text) {
    ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
    if (clipboard != null)
      clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
  }

  /** ACTION_SEND with text/plain. Returns a human result line. */
  static String send(Context context, String title, String content) {
    // Blank content returns early, before any intent is built or any app is opened.
    if (content == null || content.trim().isEmpty())
      return "Nothing to send yet — no reply recorded.";
    String packageName = editorPackage(context);
    String label = editorLabel(context);
    // The first route comes from the saved package and whether it is installed;
    // TranscriptFormat.decideRoute makes the choice.
    TranscriptFormat.Route route = TranscriptFormat.decideRoute(
        packageName, installed(context, packageName), false, false);
    Intent share = new Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, title)
        .putExtra(Intent.EXTRA_TEXT, content)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (route == TranscriptFormat.Route.TARGETED) {
      try {
        // The copied intent gets the package, so the shared intent itself stays untargeted for the
        // chooser below.
        context.startActivity(new Intent(share).setPackage(packageName));
        return "Sent to " + (label.isEmpty() ? packageName : label)
            + ". Save or paste it there — Nexus cannot paste inside the editor.";
      } catch (ActivityNotFoundException | SecurityException error) {
        // Picked editor could not take it — fall back to the chooser.
        route = TranscriptFormat.decideRoute(packageName, true, true, false);
      }
    }
    // This is reached straight from the first decision or after a failed targeted start made
    // decideRoute choose again. Any other route, or a chooser that throws, ends in the clipboard
    // copy.
    if (route == TranscriptFormat.Route.CHOOSER) {
      try {
        context.startActivity(Intent.createChooser(share, "Send to editor")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return packageName.isEmpty()
            ? "Share sheet opened — pick your editor."
            : "Picked editor could not receive it; share sheet opened instead.";
      } catch (ActivityNotFoundException error) {
        // No chooser either — clipboard is the last floor.
        route = TranscriptFormat.decideRoute(packageName, false, true, true);
      }
    }
    // The clipboard is the last step: it runs when neither activity start returned.
    copy(context, "Nexus transcript", content);
    return "No app can receive the share, so the text is on your clipboard — paste it in your editor.";
  }
}
