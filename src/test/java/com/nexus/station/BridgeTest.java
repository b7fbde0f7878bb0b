/*
 * Robolectric tests that drive MainActivity the way the workspace page does: they post named page
 * messages through the Workspace helper, then check what comes back. The checks cover events sent
 * to the page, started activities and broadcasts, and the WebView clients' handling of files,
 * media permissions, a silent page and a dead renderer. Each test opens a fresh Workspace, so any
 * state carried between steps inside one test is deliberate, such as the events drained before the
 * PiP controls.
 */
package com.nexus.station;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Workspace jobs as the page calls them through NexusNative. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Workspace.Feature.class, Workspace.Compat.class, Workspace.Page.class,
    Workspace.Chooser.class},
    instrumentedPackages = {"androidx.webkit"})
public class BridgeTest {
  // An empty meeting state keeps meetingFloat out of picture-in-picture, with no pipFailed event;
  // the state "10" lets it enter. Two PiP controls then reach the page as pipMic and meetingClose,
  // and the second also finishes the activity.
  @Test public void meetingFloatsIntoPipAndItsControlsReachThePage() throws Exception {
    Workspace w = new Workspace().open();
    w.post("meetingState", "").post("meetingFloat", "");
    assertFalse(w.main.get().isInPictureInPictureMode());
    assertNull(Workspace.last("pipFailed"));

    w.post("meetingState", "10").post("meetingFloat", "");
    assertTrue(w.main.get().isInPictureInPictureMode());
    // Drains the events so far, so events.get(0) and get(1) below are the two control events, in
    // the order they were sent.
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
    // Each registered receiver whose first filter action starts with the PIP prefix gets the
    // broadcast, scoped to the app's package, with the number as the "control" extra.
    for (ShadowApplication.Wrapper r : shadowOf(w.app).getRegisteredReceivers()) {
      String action = r.getIntentFilter().getAction(0);
      if (action.startsWith("com.nexus.station.PIP."))
        w.app.sendBroadcast(new Intent(action).setPackage(w.app.getPackageName()).putExtra("control", control));
    }
    // Runs queued main-looper work so the receiver's effects are visible to the caller's
    // assertions.
    w.settle();
  }

  // With no log entries the share action only posts a notice. After two "name, line break, text"
  // log messages it starts a chooser whose wrapped intent carries the latest reply. Clearing the
  // transcript then makes copyTranscript report it empty.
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
    EditorBridge.clearTranscript(w.app);
    w.post("copyTranscript", "");
    assertEquals("Transcript is empty — run a lineup or a turn first.", Workspace.last("notice"));
  }

  // Only the first hypothesis in the results list, "ship it friday", becomes speechFinal. A
  // NO_MATCH error becomes "No speech detected.", and say hands its value unchanged to
  // text-to-speech.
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

  // An https value starts ACTION_VIEW for exactly that URI; an http value starts nothing.
  @Test public void browserOpensHttpsLinksOnly() throws Exception {
    Workspace w = new Workspace().open();
    w.post("browser", "https://example.com/plan");
    Intent view = shadowOf(w.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("https://example.com/plan"), view.getData());
    w.post("browser", "http://example.com/plan");
    assertNull(shadowOf(w.app).getNextStartedActivity());
  }

  // The file chooser opens ACTION_OPEN_DOCUMENT under request code 41 and returns a one-element
  // array, or null when cancelled. Media is granted only to the workspace origin and only for
  // audio or video capture.
  @Test public void fileInputGetsThePickedDocumentAndMediaFollowsOriginAndPermissions() throws Exception {
    Workspace w = new Workspace().open();
    WebView web = w.web();
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    ShadowActivity activity = shadowOf(w.main.get());
    List<Uri[]> files = new ArrayList<>();
    Uri doc = Uri.parse("content://com.example.docs/notes.txt");
    // files::add is the value callback, so the pick lands in files.get(0) and the cancel in
    // files.get(1).
    assertTrue(chrome.onShowFileChooser(web, files::add, null));
    ShadowActivity.IntentForResult pick = activity.getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
    assertEquals(41, pick.requestCode);
    activity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(doc));
    assertArrayEquals(new Uri[] {doc}, files.get(0));
    chrome.onShowFileChooser(web, files::add, null);
    activity.receiveResult(activity.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    assertNull(files.get(1));

    String page = Workspace.ORIGIN + "/";
    assertEquals("grant", media(chrome, page, PermissionRequest.RESOURCE_AUDIO_CAPTURE,
        PermissionRequest.RESOURCE_VIDEO_CAPTURE).answer);
    assertEquals("deny", media(chrome, "https://meet.example.com/", PermissionRequest.RESOURCE_AUDIO_CAPTURE).answer);
    assertEquals("deny", media(chrome, page, PermissionRequest.RESOURCE_MIDI_SYSEX).answer);
    // Without CAMERA, a video request stays unanswered until the permission dialog under code 40
    // returns; the loop checks both outcomes.
    shadowOf(w.app).denyPermissions(Manifest.permission.CAMERA);
    for (int result : new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
      Media camera = media(chrome, page, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
      assertNull(camera.answer);
      ShadowActivity.IntentForResult dialog = activity.getNextStartedActivityForResult();
      assertEquals(40, dialog.requestCode);
      activity.receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.CAMERA})
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
      assertEquals(result == PackageManager.PERMISSION_GRANTED ? "grant" : "deny", camera.answer);
    }
  }

  /** A media request from a page, as the WebView hands it to the chrome client. */
  private static Media media(WebChromeClient chrome, String origin, String... resources) {
    Media request = new Media(origin, resources);
    chrome.onPermissionRequest(request);
    return request;
  }

  // Records the chrome client's decision: answer stays null until grant or deny is called, which
  // is how an unanswered request shows.
  private static class Media extends PermissionRequest {
    final Uri origin;
    final String[] resources;
    String answer;

    Media(String origin, String[] resources) { this.origin = Uri.parse(origin); this.resources = resources; }
    @Override public Uri getOrigin() { return origin; }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] granted) { answer = "grant"; }
    @Override public void deny() { answer = "deny"; }
  }

  // The first watchdog tick without ready reloads with a notice but no bar. The second shows the
  // recovery bar with Retry and Safe Mode. Retry followed by ready removes the bar.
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
    Workspace.button(bar, "Retry").performClick();
    w.post("ready", "");
    assertNull(root.findViewWithTag("recoveryBar"));
  }

  // The first renderer loss destroys the dead WebView and loads Workspace.PAGE in a new one. The
  // second leaves no WebView and shows the recovery bar, whose Retry builds a new one and loads
  // the page again.
  @Test public void aDeadRendererGetsANewWebViewOnceThenTheRecoveryBarWhoseRetryRebuildsIt() {
    Workspace w = new Workspace().open();
    WebView dead = w.web();
    assertTrue(shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, null));
    w.settle();
    WebView fresh = w.web();
    assertTrue(shadowOf(dead).wasDestroyCalled());
    assertNotNull(fresh);
    assertNotSame(dead, fresh);
    assertEquals(Workspace.PAGE, shadowOf(fresh).getLastLoadedUrl());
    shadowOf(fresh).getWebViewClient().onRenderProcessGone(fresh, null);
    w.settle();
    assertNull(w.web());
    View bar = w.main.get().findViewById(android.R.id.content).findViewWithTag("recoveryBar");
    Workspace.button(bar, "Retry").performClick();
    w.settle();
    assertEquals(Workspace.PAGE, shadowOf(w.web()).getLastLoadedUrl());
  }

  /** The watchdog measures real time, so real time passes before its 6500 ms tick runs. */
  private static void tick(Workspace w) throws InterruptedException {
    // Sleeping 100 ms past the interval makes real elapsed time exceed it; idleFor then moves the
    // looper clock 6500 ms so the scheduled tick fires.
    Thread.sleep(6600);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
    w.settle();
  }
}
