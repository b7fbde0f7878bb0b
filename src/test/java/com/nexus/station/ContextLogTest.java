/*
 * Robolectric test of the shared context log: entries appended through ContextLog are read back
 * through TranscriptFormat.parseLog and LogText.tail.
 */
package com.nexus.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextLogTest {
  private final Context app = RuntimeEnvironment.getApplication();

  /**
   * "Ada (app)" parses into the name Ada and the mode app. A text whose own second line starts
   * with two spaces still comes back unchanged, because LogText adds its two-space marker on top
   * of them and strips only that marker.
   */
  @Test public void appendedEntriesComeBackInOrderWithMultiLineTextWhole() {
    assertTrue(TranscriptFormat.parseLog(ContextLog.read(app)).isEmpty());
    ContextLog.append(app, "You", "Ship on Friday?");
    ContextLog.append(app, "Ada (app)", "Yes:\n  one risk\nsecond line");
    ContextLog.append(app, "Bo", "No.");
    List<TranscriptFormat.Entry> entries = TranscriptFormat.parseLog(ContextLog.read(app));
    assertEquals(3, entries.size());
    assertEquals("Ada", entries.get(1).name);
    assertEquals("app", entries.get(1).mode);
    assertEquals("Yes:\n  one risk\nsecond line", entries.get(1).text);
    assertEquals(Arrays.asList("Ada (app): Yes:\n  one risk\nsecond line", "Bo: No."),
        LogText.tail(ContextLog.read(app), 2));
  }
}
