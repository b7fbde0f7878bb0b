package com.nexus.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Workspace jobs as the page calls them through NexusNative. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Workspace.Feature.class, Workspace.Compat.class, Workspace.Page.class},
    instrumentedPackages = {"androidx.webkit"})
public class BridgeTest {
  @Test public void meetingFloatsIntoPipAndItsControlsReachThePage() throws Exception {
    Workspace w = new Workspace().open();
    w.post("meetingState", "").post("meetingFloat", "");
    assertFalse(w.main.get().isInPictureInPictureMode());
    assertNull(Workspace.last("pipFailed"));

    w.post("meetingState", "10").post("meetingFloat", "");
    assertTrue(w.main.get().isInPictureInPictureMode());
    w.newEvents();
    control(w, 1);
    control(w, 3);
    List<String[]> events = w.newEvents();
    assertEquals("pipMic", events.get(0)[0]);
    assertEquals("meetingClose", events.get(1)[0]);
    assertTrue(w.main.get().isFinishing());
  }

  /** Taps a PiP button: the activity's own control broadcast with that control number. */
  private static void control(Workspace w, int control) {
    for (ShadowApplication.Wrapper r : shadowOf(w.app).getRegisteredReceivers()) {
      String action = r.getIntentFilter().getAction(0);
      if (action.startsWith("com.nexus.station.PIP."))
        w.app.sendBroadcast(new Intent(action).setPackage(w.app.getPackageName()).putExtra("control", control));
    }
    w.settle();
  }

  @Test public void sendLastReplyOpensTheShareSheetWithTheReply() throws Exception {
    Workspace w = new Workspace().open();
    w.post("sendLastReply", "");
    assertEquals("No reply recorded yet.", Workspace.last("notice"));
    w.post("log", "You\nShip on Friday?").post("log", "Ada\nYes, with the fix in.");
    w.post("sendLastReply", "");
    Intent chooser = shadowOf(w.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Yes, with the fix in."));
  }

  @Test public void listenGivesTheFirstHypothesisOrNoSpeechAndSayReachesTts() throws Exception {
    Workspace w = new Workspace().open();
    w.post("listen", "");
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
        new ArrayList<>(List.of("ship it friday", "ship it fried")));
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    w.settle();
    assertEquals("ship it friday", Workspace.last("speechFinal"));

    w.post("listen", "en-US");
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    w.settle();
    assertEquals("No speech detected.", Workspace.last("speechError"));

    w.post("say", "Ready when you are.");
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    assertEquals("Ready when you are.", shadowOf(tts).getLastSpokenText());
  }

  @Test public void browserOpensHttpsLinksOnly() throws Exception {
    Workspace w = new Workspace().open();
    w.post("browser", "https://example.com/plan");
    Intent view = shadowOf(w.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("https://example.com/plan"), view.getData());
    w.post("browser", "http://example.com/plan");
    assertNull(shadowOf(w.app).getNextStartedActivity());
  }

  @Test public void aSilentPageIsReloadedOnceThenGetsTheRecoveryBar() throws Exception {
    Workspace w = new Workspace().open();
    tick(w);
    assertEquals("Workspace did not answer — reloading once.", Workspace.last("notice"));
    View root = w.main.get().findViewById(android.R.id.content);
    assertNull(root.findViewWithTag("recoveryBar"));
    tick(w);
    View bar = root.findViewWithTag("recoveryBar");
    assertNotNull(bar);
    assertNotNull(Workspace.button(bar, "Retry"));
    assertNotNull(Workspace.button(bar, "Safe Mode"));
  }

  /** The watchdog measures real time, so real time passes before its 6500 ms tick runs. */
  private static void tick(Workspace w) throws InterruptedException {
    Thread.sleep(6600);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
    w.settle();
  }
}
