package com.nexus.station;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * The host side of the workspace under Robolectric: what the system WebView and Android do for
 * MainActivity. It loads the asset page through the activity's own WebViewClient, hands page
 * messages to the registered NexusNative listener, records every nativeEvent the activity sends,
 * and starts or stops FloatingPanelsService when the app asks Android to.
 */
final class Workspace {
  static final String ORIGIN = "https://appassets.androidplatform.net";
  static final String PAGE = ORIGIN + "/assets/index.html";

  /** The system WebView provider here offers the message listener feature. */
  @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
  public static class Feature {
    @Implementation public static boolean isFeatureSupported(String feature) { return true; }
  }

  /** Keeps each listener the app registers, by object name, as the WebView would. */
  @Implements(value = WebViewCompat.class, isInAndroidSdk = false)
  public static class Compat {
    static final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();

    @Implementation public static void addWebMessageListener(WebView view, String name,
        Set<String> origins, WebViewCompat.WebMessageListener listener) {
      listeners.put(name, listener);
    }
  }

  /** Records every script the app runs in the page. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
    }
  }

  /** Reads the document picker's answer for the page's file input, as the WebView provider does. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class Chooser {
    @Implementation public static Uri[] parseResult(int resultCode, Intent data) {
      if (resultCode != Activity.RESULT_OK || data == null) return null;
      ClipData clip = data.getClipData();
      if (clip != null && clip.getItemCount() > 0) {
        Uri[] uris = new Uri[clip.getItemCount()];
        for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
        return uris;
      }
      return data.getData() == null ? null : new Uri[] {data.getData()};
    }
  }

  final Application app = RuntimeEnvironment.getApplication();
  ActivityController<MainActivity> main;
  ServiceController<FloatingPanelsService> panels;
  private int seen;

  /** A device where the user granted what the app asks for, with speech, TTS and picture-in-picture. */
  Workspace() {
    Compat.listeners.clear();
    Page.scripts.clear();
    ShadowSettings.setCanDrawOverlays(true);
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    ResolveInfo speech = new ResolveInfo();
    speech.serviceInfo = new ServiceInfo();
    speech.serviceInfo.packageName = "com.example.speech";
    speech.serviceInfo.name = "Recognizer";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(
        new Intent(RecognitionService.SERVICE_INTERFACE), speech);
  }

  /** Starts MainActivity and finishes loading its page. */
  Workspace open() {
    main = Robolectric.buildActivity(MainActivity.class).setup();
    ttsReady();
    WebView web = web();
    if (web != null) shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
    settle();
    return this;
  }

  WebView web() {
    ViewGroup content = main.get().findViewById(android.R.id.content);
    if (content.getChildCount() == 0) return null;
    View root = content.getChildAt(0);
    return root instanceof FrameLayout && ((FrameLayout) root).getChildCount() > 0
        && ((FrameLayout) root).getChildAt(0) instanceof WebView
        ? (WebView) ((FrameLayout) root).getChildAt(0) : null;
  }

  /** Posts one page message, as NexusNative.postMessage(json) from the asset page's main frame. */
  Workspace post(String json) {
    Compat.listeners.get("NexusNative").onPostMessage(
        web(), new WebMessageCompat(json), Uri.parse(ORIGIN), true, null);
    settle();
    return this;
  }

  Workspace post(String action, String value) throws Exception {
    return post(new org.json.JSONObject().put("action", action).put("value", value).toString());
  }

  /** Every event sent to the page so far, as {name, data}. */
  static List<String[]> events() {
    List<String[]> out = new ArrayList<>();
    String head = "window.nativeEvent && window.nativeEvent(";
    for (String s : Page.scripts) {
      if (!s.startsWith(head)) continue;
      try {
        JSONArray a = new JSONArray("[" + s.substring(head.length(), s.length() - 1) + "]");
        out.add(new String[] {a.getString(0), a.getString(1)});
      } catch (Exception e) { out.add(new String[] {"?", s}); }
    }
    return out;
  }

  /** The data of the last event of that name, or null. */
  static String last(String name) {
    String found = null;
    for (String[] e : events()) if (e[0].equals(name)) found = e[1];
    return found;
  }

  /** The events sent since the last call. */
  List<String[]> newEvents() {
    List<String[]> all = events();
    List<String[]> out = new ArrayList<>(all.subList(Math.min(seen, all.size()), all.size()));
    seen = all.size();
    return out;
  }

  /** Runs the main looper and the app's requests to start or stop the panels service. */
  void settle() {
    for (int round = 0; round < 50; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent started = shadowOf(app).peekNextStartedService();
      Intent stopped = shadowOf(app).getNextStoppedService();
      if (stopped != null && panels != null) { panels.destroy(); panels = null; continue; }
      if (started == null || !FloatingPanelsService.class.getName().equals(
          started.getComponent() == null ? "" : started.getComponent().getClassName())) return;
      shadowOf(app).getNextStartedService();
      if (panels == null) panels = Robolectric.buildService(FloatingPanelsService.class, started).create();
      panels.withIntent(started).startCommand(0, 1);
      ttsReady();
    }
  }

  /** Waits for the panels' worker thread until the main looper has nothing new for a while. */
  void await(long quietMs) throws InterruptedException {
    long end = System.currentTimeMillis() + 15000;
    long quietSince = System.currentTimeMillis();
    while (System.currentTimeMillis() < end) {
      boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
      settle();
      if (busy) quietSince = System.currentTimeMillis();
      else if (System.currentTimeMillis() - quietSince > quietMs) return;
      Thread.sleep(20);
    }
  }

  /** The device's text-to-speech engine finishes starting. */
  private void ttsReady() {
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    if (tts != null) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Taps Talk on that panel, then the speech service hears the words. */
  Workspace talk(int panel, String words) {
    ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(android.view.WindowManager.class));
    windows.getViews().stream().map(v -> button(v, "Talk")).filter(b -> b != null)
        .skip(panel).findFirst().get().performClick();
    settle();
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    settle();
    return this;
  }

  static Button button(View v, String text) {
    if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        Button found = button(((ViewGroup) v).getChildAt(i), text);
        if (found != null) return found;
      }
    return null;
  }

  /** The notifications now shown. */
  List<Notification> notifications() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  /** All text in the floating panel windows, panel by panel. */
  List<String> panelTexts() {
    List<String> out = new ArrayList<>();
    ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(android.view.WindowManager.class));
    for (View v : windows.getViews()) {
      StringBuilder text = new StringBuilder();
      collect(v, text);
      out.add(text.toString());
    }
    return out;
  }

  static void collect(View v, StringBuilder out) {
    if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
  }
}
