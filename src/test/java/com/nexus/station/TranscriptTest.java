package com.nexus.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Workspace.Feature.class, Workspace.Compat.class, Workspace.Page.class,
    Workspace.Chooser.class},
    instrumentedPackages = {"androidx.webkit"})
public class TranscriptTest {
  @Test public void saveAppendAndCancelThroughTheDocumentPicker() throws Exception {
    Workspace w = new Workspace().open();
    w.post("log", "You\nShip on Friday?").post("log", "Ada\nYes, with the fix in.");
    File file = File.createTempFile("transcript", ".txt");

    w.post("saveTranscript", "");
    pick(w, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    assertEquals("Transcript saved to the file you picked.", Workspace.last("notice"));
    String saved = Files.readString(file.toPath());
    assertTrue(saved, saved.contains("Ship on Friday?") && saved.contains("Yes, with the fix in."));

    w.post("appendTranscript", "");
    pick(w, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    assertEquals("Transcript appended to the file you picked.", Workspace.last("notice"));
    String appended = Files.readString(file.toPath());
    assertTrue(appended, appended.startsWith(saved) && appended.contains("--- appended ")
        && appended.lastIndexOf("Yes, with the fix in.") > saved.length());

    w.post("saveTranscript", "");
    pick(w, Activity.RESULT_CANCELED, null);
    assertEquals("File save cancelled. Transcript is still in Nexus.", Workspace.last("notice"));
  }

  private static void pick(Workspace w, int result, Intent data) {
    shadowOf(w.main.get()).receiveResult(shadowOf(w.main.get()).getNextStartedActivity(), result, data);
    w.settle();
  }
}
