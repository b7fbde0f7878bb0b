/*
 * Runs one pass over four seats in order: start loads each seat's name, mode, app and ready flag,
 * and each completion, failure or skip moves current forward. Every move ends in
 * advancePastUnready, which skips unready seats with a note and reports whether the next seat
 * answers on its own (AUTO), waits for pasted app text (AWAIT_APP), or the run is DONE. Replies
 * and notes build up in order and feed promptForCurrent, the recaps and the progress labels, so
 * each seat's prompt includes the voices before it.
 */
package com.nexus.station;

import java.util.ArrayList;
import java.util.List;

/**
 * The conductor: serial roundtable state for four seats, kept as a state
 * machine with no android.* dependencies. It does not persist itself; it
 * only remembers the active run for the lifetime of the process.
 */
final class LineupQueue {

  /**
   * One recorded answer, with its seat index, from 0 to 3, and the seat's display name.
   */
  static final class Reply {
    final int seat; final String name; final String text;
    Reply(int seat, String name, String text) {
      this.seat = seat; this.name = name; this.text = text;
    }
  }

  enum NextResult { ADVANCED, DONE, WARN_EMPTY, WARN_UNCHANGED, NOT_WAITING }
  enum Action { AUTO, AWAIT_APP, DONE, CANCELLED }

  /**
   * Stored trimmed; it opens every prompt built by promptForCurrent.
   */
  private String matter = "";
  private boolean chorus = false;
  /**
   * active is false both after a normal finish and after cancel; cancelled is what tells the two
   * apart.
   */
  private boolean active = false, cancelled = false, awaitingApp = false;
  /**
   * Index of the seat whose turn it is; it reaches 4 when every seat has been handled.
   */
  private int current = 0;
  /**
   * The four per-seat arrays are filled by start and indexed by seat; done is also set for skipped
   * seats.
   */
  private final String[] names = new String[4];
  private final String[] modes = new String[4];
  private final String[] apps = new String[4];
  private final boolean[] ready = new boolean[4];
  private final boolean[] done = new boolean[4];
  private final boolean[] skipped = new boolean[4];
  private final List<Reply> replies = new ArrayList<>();
  private final List<String> notes = new ArrayList<>();

  /** Begin a run. Skips unready seats up front; reports where it landed. */
  Action start(String matter, boolean chorus, String[] names, String[] modes,
               String[] apps, boolean[] ready) {
    // Every start resets all run state, so a new run discards the replies and notes of the last
    // one.
    this.matter = matter == null ? "" : matter.trim();
    this.chorus = chorus;
    active = true; cancelled = false; awaitingApp = false; current = 0;
    replies.clear(); notes.clear();
    for (int i = 0; i < 4; i++) {
      // Missing or short arrays get defaults per seat: name "Seat 2" for index 1, mode "demo", app
      // "", and ready false.
      this.names[i] = names != null && i < names.length && names[i] != null
          ? names[i] : "Seat " + (i + 1);
      this.modes[i] = modes != null && i < modes.length && modes[i] != null
          ? modes[i] : "demo";
      this.apps[i] = apps != null && i < apps.length && apps[i] != null ? apps[i] : "";
      this.ready[i] = ready != null && i < ready.length && ready[i];
      done[i] = false; skipped[i] = false;
    }
    // With ready {false, true, true, false}, seat 0 is skipped with a note and the run lands on
    // seat 1.
    return advancePastUnready();
  }

  boolean isActive() { return active; }
  boolean isCancelled() { return cancelled; }
  boolean isChorus() { return chorus; }
  boolean isAwaitingApp() { return active && awaitingApp; }
  int currentSeat() { return active && current < 4 ? current : -1; }
  String matter() { return matter; }
  List<Reply> replies() { return new ArrayList<>(replies); }
  List<String> notes() { return new ArrayList<>(notes); }

  /**
   * Every transition ends here, so current always rests on a ready seat or on 4.
   */
  private Action advancePastUnready() {
    while (current < 4 && !ready[current]) {
      skipped[current] = true; done[current] = true;
      notes.add(names[current] + " skipped: " + skipReason(current));
      current++;
    }
    // Once past the last seat the run ends on its own; no call is needed to finish it.
    if (current >= 4) { active = false; awaitingApp = false; return Action.DONE; }
    // Only mode "app" waits for the user to paste a reply; every other ready mode returns AUTO for
    // the caller to fill.
    awaitingApp = "app".equals(modes[current]);
    return awaitingApp ? Action.AWAIT_APP : Action.AUTO;
  }

  private String skipReason(int seat) {
    switch (modes[seat]) {
      case "live": return "LIVE endpoint not configured";
      case "app": return "conductor app not picked";
      case "web": case "file": return "workspace-only pane";
      default: return "seat not ready";
    }
  }

  /** The prompt for the current seat: the matter plus every earlier voice. */
  String promptForCurrent() {
    // With no replies and no notes yet, the prompt is the bare matter.
    StringBuilder out = new StringBuilder(matter);
    if (replies.isEmpty() && notes.isEmpty()) return out.toString();
    out.append("\n\n— Lineup so far (seats before you, in order) —");
    // All replies are listed first and all notes after them, so a note for seat 1 comes after a
    // reply from seat 3.
    for (Reply reply : replies)
      out.append("\n").append(reply.name).append(": ").append(reply.text);
    for (String note : notes)
      out.append("\n[").append(note).append("]");
    out.append("\n— Your turn: answer the matter above, building on or pushing back ")
        .append("against the seats before you. —");
    return out.toString();
  }

  /** The replies and notes so far, one line each. */
  List<String> peerLines() {
    List<String> lines = new ArrayList<>();
    for (Reply reply : replies) lines.add(reply.name + ": " + reply.text);
    for (String note : notes) lines.add("[" + note + "]");
    return lines;
  }

  Action completeAuto(String text) {
    // Refused while an app seat is waiting, and the current action is returned unchanged. A
    // cancelled run has active false, so DONE is returned here, not CANCELLED.
    if (!active || awaitingApp || current >= 4) return active ? currentAction() : Action.DONE;
    // A null text is stored as an empty reply, so the seat still counts as replied.
    replies.add(new Reply(current, names[current], text == null ? "" : text.trim()));
    done[current] = true; current++;
    return advancePastUnready();
  }

  /** A failed seat posts a note and the lineup advances. */
  Action failCurrent(String message) {
    // Works for both auto and app seats, since awaitingApp is cleared before moving on.
    if (!active || current >= 4) return Action.DONE;
    notes.add(names[current] + " no reply: " + (message == null ? "failed" : message));
    skipped[current] = true; done[current] = true; current++;
    awaitingApp = false;
    return advancePastUnready();
  }

  NextResult completeApp(String text, String previousValue) {
    // Only valid while an app seat waits; NOT_WAITING leaves state untouched.
    if (!active || !awaitingApp || current >= 4) return NextResult.NOT_WAITING;
    String value = text == null ? "" : text.trim();
    if (value.isEmpty()) return NextResult.WARN_EMPTY;
    // The repeat check compares trimmed text before any cut, so pasting the previous value again
    // is refused as WARN_UNCHANGED.
    if (previousValue != null && value.equals(previousValue.trim()))
      return NextResult.WARN_UNCHANGED;
    // Pasted text is cut to its first 12000 characters.
    if (value.length() > 12000) value = value.substring(0, 12000);
    replies.add(new Reply(current, names[current], value));
    done[current] = true; current++; awaitingApp = false;
    Action next = advancePastUnready();
    // ADVANCED covers both a next AUTO seat and a next AWAIT_APP seat; call action() to tell them
    // apart.
    return next == Action.DONE ? NextResult.DONE : NextResult.ADVANCED;
  }

  /** User-initiated skip — noted like an unready seat, then the lineup advances. */
  Action skipCurrent() {
    // A user skip gets a "skipped by user" note, unlike the reason text given for unready seats.
    if (!active || current >= 4) return Action.DONE;
    notes.add(names[current] + " skipped by user");
    skipped[current] = true; done[current] = true; current++;
    awaitingApp = false;
    return advancePastUnready();
  }

  /**
   * Replies and notes are kept after cancel, so the recap and progress text still show what was
   * said.
   */
  void cancel() { cancelled = true; active = false; awaitingApp = false; }

  private Action currentAction() {
    // Checked first, so a cancelled run reports CANCELLED and not DONE.
    if (cancelled) return Action.CANCELLED;
    if (!active || current >= 4) return Action.DONE;
    return awaitingApp ? Action.AWAIT_APP : Action.AUTO;
  }

  Action action() { return currentAction(); }

  // ---- HUD helpers (pure) ----

  static String modeIcon(String mode) {
    switch (mode == null ? "" : mode) {
      case "live": return "◉";
      case "app": return "▣";
      case "web": case "file": return "▤";
      default: return "✦";
    }
  }

  static String modeWord(String mode) {
    switch (mode == null ? "" : mode) {
      case "live": return "LIVE";
      case "app": return "APP";
      case "web": return "WEB";
      case "file": return "FILE";
      default: return "DEMO";
    }
  }

  String progressLabel() {
    if (cancelled) return "Lineup cancelled";
    if (active && current < 4) {
      // An app seat with an app name shows as, for example, "Seat 2 of 4 — Foo app (APP)"; other
      // seats show their name.
      String who = "app".equals(modes[current]) && !apps[current].isEmpty()
          ? apps[current] + " app" : names[current];
      return "Seat " + (current + 1) + " of 4 — " + who + " (" + modeWord(modes[current]) + ")";
    }
    // Counts replies only, so skipped or failed seats lower the "of 4" figure.
    return "Lineup done — " + replies.size() + " of 4 seats replied";
  }

  /** e.g. "1✦✓ · 2◉● · 3▣○ · 4▤–" */
  String progressIcons() {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < 4; i++) {
      if (i > 0) out.append(" · ");
      out.append(i + 1).append(modeIcon(modes[i]));
      // Skipped is checked before done, since skipped seats are also marked done and must show "–"
      // rather than "✓".
      if (skipped[i]) out.append("–");
      else if (done[i]) out.append("✓");
      else if (active && i == current) out.append("●");
      else out.append("○");
    }
    return out.toString();
  }

  /** The recap for the chorus: every reply so far, one line each. */
  List<String> chorusRecap() {
    List<String> lines = new ArrayList<>();
    // Uses ". " as the separator and leaves out notes, unlike peerLines.
    for (Reply reply : replies) lines.add(reply.name + ". " + reply.text);
    return lines;
  }
}
