/*
 * Converts chat entries into a plain-text transcript with a "## name (MODE) — time" heading per
 * entry, and renders a single reply the same way. Chat entries can come straight from callers or
 * be rebuilt from the flat chat log by parseLog, which splits it through LogText.entries.
 * lastReply picks the newest non-user entry from such a list for formatReply. formatTranscript and
 * formatReply share the heading helper. decideRoute is a separate pure choice of delivery route.
 * No state is kept between calls; date formatters are created fresh each time.
 */
package com.nexus.station;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Plain-Java transcript builder. Turns chat entries (or the flat
 * "<name>: <text>" chat log) into a text transcript where every entry
 * gets its own "## <name> (<mode>)" heading, formats a single reply as
 * a headed clip, and picks a delivery route.
 */
final class TranscriptFormat {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private TranscriptFormat() {}

    /** Which delivery route fits the moment. */
    enum Route { TARGETED, CHOOSER, CLIPBOARD }

    /**
     * One reply-shaped chat entry: who, which mode, when, and the words.
     */
    static final class Entry {
        final String name;   // who spoke; blank falls back to "Nexus"
        final String mode;   // "" | demo | file | app | web | live
        final long ts;       // epoch millis; 0 = unknown (log-sourced)
        final String text;

        Entry(String name, String mode, long ts, String text) {
            // A whitespace-only name also falls back, and real names are trimmed, so "  Ann "
            // becomes "Ann".
            this.name = (name == null || name.trim().isEmpty()) ? "Nexus" : name.trim();
            // A fixed locale keeps lowercasing predictable, so "LIVE" always becomes "live" and
            // matches modeLabel's cases even under locales with special casing rules.
            this.mode = mode == null ? "" : mode.trim().toLowerCase(Locale.US);
            this.ts = ts;
            // Trimmed text that ends up empty is what formatTranscript, formatReply and lastReply
            // treat as "no content" and skip.
            this.text = text == null ? "" : text.trim();
        }

        /** Uppercase mode tag for the section header ("" = none shown). */
        String modeLabel() {
            // Unrecognised modes map to "", which makes heading omit the parenthesised tag
            // entirely.
            switch (mode) {
                case "demo":  return "DEMO";
                case "file":  return "FILE";
                case "app":   return "APP";
                case "web":   return "WEB";
                case "live":  return "LIVE";
                default:      return "";
            }
        }
    }

    /**
     * Pure routing decision.
     * @param editorPackage  the picked editor's package
     * @param installed      that editor is installed
     * @param targetFailed   the start in the picked editor failed
     * @param chooserFailed  the share sheet could not start
     * @return CLIPBOARD when chooserFailed, CHOOSER when targetFailed,
     *         TARGETED when the package is non-blank and installed, else
     *         CHOOSER.
     */
    static Route decideRoute(String editorPackage, boolean installed,
                              boolean targetFailed, boolean chooserFailed) {
        // The checks run in priority order: with package "Ann", installed true, targetFailed true
        // and chooserFailed false, the result is CHOOSER because targetFailed is tested before the
        // package.
        if (chooserFailed) return Route.CLIPBOARD;
        if (targetFailed) return Route.CHOOSER;
        if (editorPackage == null || editorPackage.trim().isEmpty() || !installed)
            return Route.CHOOSER;                  // nothing usable → ask
        return Route.TARGETED;
    }

    /** "yyyy-MM-dd HH:mm" in the device zone; "" for unknown (<= 0). */
    static String stamp(long millis) {
        // Log-sourced entries carry 0 here, so their headings get no time suffix.
        if (millis <= 0) return "";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                .format(new Date(millis));
    }

    /** Share-sheet / save-dialog file name. */
    static String fileName(long millis) {
        // A non-positive time falls back to now, so the name always has an eight-digit date and a
        // four-digit time, joined by "-".
        return "nexus-transcript-"
                + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US)
                        .format(new Date(millis > 0 ? millis
                                : System.currentTimeMillis()))
                + ".txt";
    }

    // ------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------

    /** "## <name> (<MODE>) — <stamp>" lead-in. */
    private static void heading(StringBuilder out, Entry entry) {
        // The name is already trimmed and defaulted by the Entry constructor.
        out.append("## ").append(entry.name);
        String label = entry.modeLabel();
        if (!label.isEmpty()) out.append(" (").append(label).append(")");
        String time = stamp(entry.ts);
        if (!time.isEmpty()) out.append(" — ").append(time);
        out.append("\n");
    }

    /**
     * The conversation-level render: header block (title, stamp, matter)
     * then one headed section per non-empty entry, in order.
     */
    static String formatTranscript(String matter, List<Entry> entries, long now) {
        StringBuilder out = new StringBuilder();
        out.append("# Nexus transcript\n");
        // Because of the fallback to the current time, this stamp line is never blank.
        out.append(stamp(now > 0 ? now : System.currentTimeMillis())).append("\n");
        if (matter != null && !matter.trim().isEmpty())
            out.append("\nMatter: ").append(matter.trim()).append("\n");
        // The placeholder appears only for a null or empty list; a list whose entries all have
        // empty text yields just the header block.
        if (entries == null || entries.isEmpty()) {
            out.append("\n(no replies recorded yet)\n");
            return out.toString();
        }
        for (Entry entry : entries) {
            // A blank line is added before each kept section so headings stay separated.
            if (entry.text.isEmpty()) continue;
            out.append("\n");
            heading(out, entry);
            out.append(entry.text).append("\n");
        }
        return out.toString();
    }

    /** One finished reply as a headed clip; "" for null or empty. */
    static String formatReply(Entry reply) {
        if (reply == null || reply.text.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        heading(out, reply);
        out.append(reply.text).append("\n");
        return out.toString();
    }

    // ------------------------------------------------------------------
    // Log recovery — the flat chat-log strings back to Entry lists
    // ------------------------------------------------------------------

    /**
     * Parse a chat log (LogText-managed entries, each "name: text", with
     * an optional "(app)" suffix on the name) back into entries.
     * Timestamps are unknown in the log.
     */
    static List<Entry> parseLog(String log) {
        List<Entry> out = new ArrayList<>();
        for (String raw : LogText.entries(log)) {
            // Only the first ": " splits, so text like "a: b" after the name stays intact; -1 (no
            // separator) and 0 (nothing before it) both mean there is no usable name.
            int colon = raw.indexOf(": ");
            if (colon <= 0) {
                out.add(new Entry("Nexus", "", 0, raw));   // system line
                continue;
            }
            String name = raw.substring(0, colon).trim();
            String text = raw.substring(colon + 2).trim();
            String mode = "";
            // identity suffix lives on the name: "Nexus(app)"
            if (name.endsWith("(app)")) {
                mode = "app";
                name = name.substring(0, name.length() - 5).trim();
            }
            out.add(new Entry(name, mode, 0, text));
        }
        return out;
    }

    /** The most recent non-empty entry whose name doesn't start with "You". */
    static Entry lastReply(List<Entry> entries) {
        if (entries == null) return null;
        // Scans from the end so the newest qualifying entry wins; returns null for an empty list
        // or when every entry is empty or from "You".
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            if (!entry.text.isEmpty() && !entry.name.startsWith("You")) return entry;
        }
        return null;
    }
}
