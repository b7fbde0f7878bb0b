/*
 * Runs a foreground service that floats four draggable overlay panels, one per seat, and routes
 * spoken or pasted matters to those seats. A tap on Talk, All or Lineup starts a one-shot
 * SpeechRecognizer. Its top result goes either to dispatch, which walks the chosen seats on a
 * single worker thread, or to startLineup, which hands the matter to a LineupQueue and steps it
 * through lineupAdvance, pausing at app seats until Next or Skip. Replies are shown on the panels,
 * appended to ContextLog, recorded through EditorBridge and spoken through TextToSpeech. A shared
 * generation counter invalidates stale recognizer and worker callbacks, and the busy flag plus the
 * lineup state decide which buttons act.
 */
package com.nexus.station;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FloatingPanelsService extends Service {
  /**
   * Intent actions and extras read by onStartCommand. EXTRA_MATTER carries the lineup text, and
   * EXTRA_CHORUS is a boolean that defaults to false when absent.
   */
  static final String ACTION_LINEUP = "com.nexus.station.LINEUP_START";
  static final String ACTION_CANCEL_LINEUP = "com.nexus.station.LINEUP_CANCEL";
  static final String EXTRA_MATTER = "matter";
  static final String EXTRA_CHORUS = "chorus";
  /**
   * Action used by the notification's Stop panels button, which re-enters onStartCommand and calls
   * stopSelf.
   */
  private static final String STOP = "com.nexus.station.STOP_PANELS";
  private static final String CHANNEL = "nexus_panels";
  private static final int NOTIFICATION_ID = 204;
  /**
   * One colour per seat index 0–3, used for that panel's border stroke and handle text, so its
   * length must match the panels array.
   */
  private static final int[] COLORS = {0xFFBDF769, 0xFFA8C8FF, 0xFFFFCE91, 0xFFD5AFFF};
  /**
   * A slot becomes null when closePanel removes that panel, so every loop over panels skips nulls.
   */
  private final Panel[] panels = new Panel[4];
  /**
   * Panel views may only be touched on the main thread, and status, speak and resetButtons are
   * also called from the worker, so they post here.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final PanelReplyProvider demo = new PanelReplyProvider.Demo();
  /**
   * A single thread, so the seats of one dispatch run in order and can pass earlier replies to
   * later ones. Lineup seats queued from inside a worker task run after that task returns.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Posted 16 seconds after startListening. It ends the recognizer if no result or error arrives
   * first.
   */
  private final Runnable timeout = () -> endSpeech("Listening timed out.");
  /**
   * Lines queued before TextToSpeech finishes initialising, capped at 8 by speak and finishLineup.
   */
  private final List<String> pendingSpeak = new ArrayList<>();

  private WindowManager manager;
  private TextToSpeech tts;
  private SpeechRecognizer recognizer;
  /**
   * spoken is toggled by the audio button, ttsReady is set by the TTS init callback, registered
   * guards unregisterReceiver, and foreground gates notification updates and is set only after
   * startForeground succeeds.
   */
  private boolean spoken = true, ttsReady, registered = false, foreground = false;
  /**
   * True while a dispatch turn or a lineup runs. It makes Talk and All read Stop for plain turns
   * and stops refreshPanels from overwriting panel text.
   */
  private boolean busy = false;
  /**
   * The last prompt placed on the clipboard for an app seat. pasteReply rejects a clipboard that
   * still equals it.
   */
  private String lastCopiedPrompt = "";
  /**
   * Turn token. Each new turn, endSpeech, cancelTurn and cancelLineup increment it, and callbacks
   * that captured an older value drop their results.
   */
  private int generation;

  // Lineup state.
  private final LineupQueue lineup = new LineupQueue();
  private boolean chorusMode = false;
  private boolean screenPaused = false; // screen-off interrupted a running lineup
  /**
   * Speech lines held while screenPaused is set, capped at 8 and flushed when the screen comes
   * back on.
   */
  private final List<String> deferredSpeak = new ArrayList<>();
  private String lineupCopiedPrompt = ""; // what Nexus wrote to the clipboard for the current app seat

  /**
   * Started-only service. It cannot be bound.
   */
  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or the STOP action shuts the service down before anything else is set up.
    if (intent == null || STOP.equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }

    // The cancel button on the lineup notification must work even while idle-looking paused states.
    if (ACTION_CANCEL_LINEUP.equals(intent.getAction())) { cancelLineup(); return START_NOT_STICKY; }

    // Once foreground, the panels already exist, so a later start either begins a lineup or just
    // re-reads the seat configs into the existing panels.
    if (foreground) {
      if (ACTION_LINEUP.equals(intent.getAction()))
        startLineup(intent.getStringExtra(EXTRA_MATTER), intent.getBooleanExtra(EXTRA_CHORUS, false));
      else refreshPanels();
      return START_NOT_STICKY;
    }
    NotificationManager nm = getSystemService(NotificationManager.class);
    // Created before startForeground because the notification must name an existing channel.
    nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Floating panels", NotificationManager.IMPORTANCE_LOW));
    try {
      // On API 30 and above the microphone foreground type is declared so recognition can run
      // while other apps are in front. If startForeground throws, the service stops without adding
      // any panels.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(NOTIFICATION_ID, notice(false), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
      else startForeground(NOTIFICATION_ID, notice(false));
      foreground = true;
    }
    catch (RuntimeException e) { stopSelf(); return START_NOT_STICKY; }
    // Checked after going foreground. A missing overlay permission or a channel the user set to
    // none makes the service toast the matching hint and stop.
    if (!Settings.canDrawOverlays(this) || nm.getNotificationChannel(CHANNEL).getImportance() == NotificationManager.IMPORTANCE_NONE) {
      Toast.makeText(this, !Settings.canDrawOverlays(this)
          ? "Enable Appear on top for Nexus Floating." : "Enable the Floating panels notification channel.", Toast.LENGTH_LONG).show();
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      manager = getSystemService(WindowManager.class);
      IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_OFF);
      screen.addAction(Intent.ACTION_SCREEN_ON);
      // Android 13 and above require an export flag for runtime receivers. Screen on and off are
      // system broadcasts, so they still arrive when the receiver is not exported.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(screenReceiver, screen, RECEIVER_NOT_EXPORTED);
      else registerReceiver(screenReceiver, screen);
      registered = true;
      // The init callback is posted to the main handler so ttsReady and pendingSpeak are touched on
      // the same thread as speak's posted block. The queue is cleared whether or not init
      // succeeded.
      tts = new TextToSpeech(this, status -> handler.post(() -> {
        ttsReady = status == TextToSpeech.SUCCESS;
        if (ttsReady) for (String row : pendingSpeak) speakNow(row); pendingSpeak.clear();
      }));
      // All four panels are added before refreshPanels fills their text. An addView failure lands
      // in the catch below, and the service stops.
      for (int i = 0; i < 4; i++) {
        panels[i] = new Panel(i);
        manager.addView(panels[i].view, panels[i].layout);
      }
      refreshPanels();
      // A lineup requested by the very first start is begun only after the panels exist, because
      // startLineup posts status to them.
      if (ACTION_LINEUP.equals(intent.getAction()))
        startLineup(intent.getStringExtra(EXTRA_MATTER), intent.getBooleanExtra(EXTRA_CHORUS, false));
    } catch (RuntimeException e) {
      Toast.makeText(this, "Could not open Nexus panels. Check Android permissions.", Toast.LENGTH_LONG).show();
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  /**
   * The listening flag only changes the default text. An active lineup replaces the text with its
   * progress and adds a Cancel lineup action.
   */
  private Notification notice(boolean listening) {
    // Request codes 1, 2 and 3 keep the stop, open and cancel PendingIntents distinct, and
    // FLAG_UPDATE_CURRENT reuses each one across rebuilds.
    PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, FloatingPanelsService.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent open = PendingIntent.getActivity(this, 2, new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    String text = listening ? "Microphone listening for one turn" : "Mic idle · Tap Talk, All, or Lineup on a panel";
    Notification.Builder builder = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_station).setContentTitle("Nexus floating panels")
        .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE);
    // While a lineup runs, the notification shows progress and a cancel action.
    if (lineup.isActive()) {
      text = "Lineup " + lineup.progressLabel()
          + (lineup.isAwaitingApp() ? " · paste, send, copy reply, tap Next" : "");
      PendingIntent cancel = PendingIntent.getService(this, 3,
          new Intent(this, FloatingPanelsService.class).setAction(ACTION_CANCEL_LINEUP),
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      builder.addAction(new Notification.Action.Builder(null, "Cancel lineup", cancel).build());
    }
    // Stop panels is always the last action. Cancel lineup, when present, comes before it.
    return builder.setContentText(text).addAction(new Notification.Action.Builder(null, "Stop panels", stop).build()).build();
  }

  private void refreshNotice() {
    // Derives the mic state from whether a recognizer exists, while micStatus takes it explicitly
    // from listen and endSpeech.
    if (foreground) getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notice(recognizer != null));
  }

  private void micStatus(boolean active) {
    if (foreground) getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notice(active));
  }

  /**
   * Converts dp to pixels with rounding. For example, at density 2.75, dp(184) gives 506.
   */
  private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  /**
   * Returns the usable rectangle in window pixels: display bounds minus system bars and cutout,
   * ignoring visibility so hidden bars still count. Right and bottom stay at least one pixel past
   * left and top, so the rect is never empty.
   */
  private Rect area() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowMetrics metrics = manager.getCurrentWindowMetrics();
      Rect bounds = metrics.getBounds();
      Insets safe = metrics.getWindowInsets().getInsetsIgnoringVisibility(
          WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      return new Rect(safe.left, safe.top, Math.max(safe.left + 1, bounds.width() - safe.right), Math.max(safe.top + 1, bounds.height() - safe.bottom));
    }
    DisplayMetrics metrics = new DisplayMetrics();
    manager.getDefaultDisplay().getMetrics(metrics);
    // Before API 30 no insets are read, so the top is reserved with a fixed 24dp and the other
    // edges are the full display.
    return new Rect(0, dp(24), metrics.widthPixels, metrics.heightPixels);
  }

  /**
   * Half the usable width minus an 18dp gutter, kept between 132dp and 184dp. For example, at
   * density 2 with a 1080-pixel area, (1080−36)/2 = 522 is clamped to 368.
   */
  private int width() { return Math.min(dp(184), Math.max(dp(132), (area().width() - dp(18)) / 2)); }

  private int height() {
    // Tall enough for the progress area plus three control rows.
    return dp(292);
  }

  /**
   * Keeps the panel inside the usable area when it fits. When the panel is larger than the area,
   * the inner max pins it to the left or top edge.
   */
  private void clamp(WindowManager.LayoutParams l) {
    Rect safe = area();
    // For example, with left 0, right 1080 and width 368, an x of 900 becomes min(900, 712) = 712.
    l.x = Math.max(safe.left, Math.min(l.x, Math.max(safe.left, safe.right - l.width)));
    l.y = Math.max(safe.top, Math.min(l.y, Math.max(safe.top, safe.bottom - l.height)));
  }

  @Override public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    // On rotation or resize, each attached panel's width is recomputed and its position clamped.
    // The saved positions are not rewritten here.
    for (Panel p : panels) if (p != null && p.view.isAttachedToWindow()) {
      p.layout.width = width();
      clamp(p.layout);
      manager.updateViewLayout(p.view, p.layout);
    }
  }

  /**
   * Rounded panel background with a 1dp border in the seat colour.
   */
  private GradientDrawable background(int fill, int line) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(fill); g.setCornerRadius(dp(13)); g.setStroke(dp(1), line); return g;
  }

  /**
   * Re-read on every call, so seat edits made elsewhere show up at the next refresh, turn or
   * lineup step.
   */
  private SeatConfig[] seats() { return SeatConfig.load(this); }

  private Button button(LinearLayout row, String label, Runnable action) {
    return button(row, label, action, 1);
  }

  private Button button(LinearLayout row, String label, Runnable action, float weight) {
    Button b = new Button(this, null, android.R.attr.borderlessButtonStyle);
    b.setText(label); b.setTextColor(0xFFEEF5FF); b.setTextSize(10);
    b.setAllCaps(false); b.setSingleLine(true);
    b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setPadding(0, 0, 0, 0);
    b.setOnClickListener(v -> action.run());
    // A width of 0 with a weight splits the row by weight, and MATCH_PARENT fills the 48dp
    // row height.
    row.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight));
    return b;
  }

  /**
   * Handles both screen-off and screen-on, as registered in onStartCommand.
   */
  private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
        // Never keep a microphone open when the screen turns off. endSpeech runs only for an open
        // one, since its generation bump would drop the reply of a lineup seat still working.
        if (recognizer != null) endSpeech(null);
        if (tts != null) tts.stop();
        if (lineup.isActive()) {
          // Pause a running lineup instead of cancelling it.
          screenPaused = true;
        } else cancelTurn();
      } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
        screenPaused = false;
        // Replies that landed while the screen was off are spoken now.
        for (String row : new ArrayList<>(deferredSpeak)) speakNow(row);
        deferredSpeak.clear();
      }
    }
  };

  /**
   * Builds one overlay window: a header with the drag handle and close button, scrolling reply
   * text, a one-line privacy note, and three 48dp button rows. Its LayoutParams are owned by the
   * panel and mutated by dragging, clamp and onConfigurationChanged.
   */
  private final class Panel {
    final int seat;
    final WindowManager.LayoutParams layout;
    final LinearLayout view;
    final TextView handle, text, privacy;
    final Button talk, all, paste, audio, lineupBtn, nextBtn, skipBtn, cancelBtn, chorusBtn,
        editorBtn, transcriptBtn, copyBtn;

    Panel(int id) {
      seat = id;
      // The overlay type needs the Appear on top permission checked in onStartCommand.
      // NOT_FOCUSABLE leaves keyboard focus with the app beneath, and NOT_TOUCH_MODAL passes
      // outside touches through.
      layout = new WindowManager.LayoutParams(width(), height(),
          WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
          PixelFormat.TRANSLUCENT);
      layout.setTitle("Nexus seat " + (id + 1)); layout.gravity = Gravity.TOP | Gravity.LEFT;
      // Positions persist per seat under the keys "x0" to "x3" and "y0" to "y3".
      SharedPreferences saved = getSharedPreferences("panel-layout-v2", MODE_PRIVATE);
      Rect safe = area();
      // By default, even seats sit at the left and odd seats at the right. Seats 2 and 3 sit one
      // panel height plus 8dp lower, and odd seats drop an extra 18dp. For example, at density 2
      // with a top inset of 48, seat 3 gets y = 48+16+600+36 = 700.
      layout.x = saved.getInt("x" + id, id % 2 == 0 ? safe.left + dp(6) : safe.right - layout.width - dp(6));
      layout.y = saved.getInt("y" + id, safe.top + dp(8)
          + (id / 2) * (height() + dp(8)) + (id % 2) * dp(18));
      // Saved values are clamped because the screen may have changed since they were stored.
      clamp(layout);
      view = new LinearLayout(FloatingPanelsService.this);
      view.setOrientation(LinearLayout.VERTICAL); view.setPadding(dp(7), dp(2), dp(7), dp(5));
      view.setBackground(background(0xFF13202C, COLORS[id]));
      handle = new TextView(FloatingPanelsService.this); handle.setTextColor(COLORS[id]);
      handle.setTextSize(13); handle.setSingleLine(true); handle.setTypeface(null, android.graphics.Typeface.BOLD);
      handle.setGravity(Gravity.CENTER_VERTICAL);

      // 48dp touch target for the close button.
      LinearLayout handleRow = new LinearLayout(FloatingPanelsService.this);
      handleRow.setOrientation(LinearLayout.HORIZONTAL);
      handleRow.addView(handle, new LinearLayout.LayoutParams(0, dp(48), 1));
      Button closeButton = new Button(FloatingPanelsService.this, null, android.R.attr.borderlessButtonStyle);
      closeButton.setText("✕"); closeButton.setTextColor(0xFFEEF5FF); closeButton.setTextSize(16);
      closeButton.setAllCaps(false); closeButton.setMinWidth(0); closeButton.setMinimumWidth(0);
      closeButton.setMinHeight(0); closeButton.setPadding(0, 0, 0, 0);
      closeButton.setContentDescription("Close this panel");
      closeButton.setOnClickListener(v -> closePanel(id));
      handleRow.addView(closeButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
      view.addView(handleRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));

      // A long-press on the handle tears down the whole service, not just this panel.
      handle.setOnLongClickListener(v -> { stopAllPanels(); return true; });
      handle.setContentDescription("Drag to move. Long-press to stop all panels.");
      handle.setOnTouchListener(new View.OnTouchListener() {
        // The raw touch point and the window origin recorded at ACTION_DOWN, so moves are applied
        // as offsets and the panel does not jump under the finger.
        float sx, sy; int px, py;
        @Override public boolean onTouch(View v, MotionEvent e) {
          switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: sx = e.getRawX(); sy = e.getRawY(); px = layout.x; py = layout.y; return true;
            case MotionEvent.ACTION_MOVE:
              layout.x = px + Math.round(e.getRawX() - sx); layout.y = py + Math.round(e.getRawY() - sy);
              clamp(layout); manager.updateViewLayout(view, layout); return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
              // The position is written only when the gesture ends, not on every move.
              saved.edit().putInt("x" + id, layout.x).putInt("y" + id, layout.y).apply(); return true;
            default: return false;
          }
        }
      });
      ScrollView scroll = new ScrollView(FloatingPanelsService.this);
      text = new TextView(FloatingPanelsService.this); text.setTextColor(Color.WHITE); text.setTextSize(12);
      text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
      // A zero height with weight 1 lets the scroll area take whatever height is left between the
      // header and the button rows.
      scroll.addView(text); view.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
      privacy = new TextView(FloatingPanelsService.this); privacy.setTextSize(9); privacy.setTextColor(0xFFAFBFCE);
      privacy.setSingleLine(); privacy.setEllipsize(TextUtils.TruncateAt.END); view.addView(privacy);

      // Row 1: the direct paths. 48dp touch targets.
      LinearLayout row = new LinearLayout(FloatingPanelsService.this); row.setOrientation(LinearLayout.HORIZONTAL);
      view.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
      // Seat id sentinels shared with listen: the panel's own index for Talk, -1 for every seat,
      // and -2 for a lineup.
      talk = button(row, "Talk", () -> listen(id));
      all = button(row, "All", () -> listen(-1));
      paste = button(row, "Paste", () -> pasteReply(id));
      // Mute is global. All panels relabel, and turning it off stops any speech already playing.
      audio = button(row, "◖", () -> {
        spoken = !spoken; if (!spoken && tts != null) tts.stop();
        for (Panel p : panels) if (p != null) p.audioLabel();
      });

      // Row 2: app-seat lineup. 48dp touch targets.
      LinearLayout row2 = new LinearLayout(FloatingPanelsService.this); row2.setOrientation(LinearLayout.HORIZONTAL);
      view.addView(row2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
      lineupBtn = button(row2, "Lineup", () -> listen(-2), 1.6f);
      nextBtn = button(row2, "Next", () -> lineupNext());
      skipBtn = button(row2, "Skip", () -> lineupSkip());
      cancelBtn = button(row2, "End", () -> cancelLineup());
      // The flag is copied into the queue by startLineup. A lineup that is already running keeps
      // following lineup.isChorus(), so a toggle mid-lineup affects only the next one.
      chorusBtn = button(row2, "Each♪", () -> {
        chorusMode = !chorusMode;
        for (Panel p : panels) if (p != null) p.chorusLabel();
        status(-1, chorusMode ? "Lineup will speak all replies at the end (chorus recap)."
            : "Lineup will speak each reply as it lands.");
      }, 1.25f);

      // Row 3: send or copy the last reply and the transcript to an editor.
      LinearLayout row3 = new LinearLayout(FloatingPanelsService.this); row3.setOrientation(LinearLayout.HORIZONTAL);
      view.addView(row3, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
      editorBtn = button(row3, "Editor", () -> sendLastReplyToEditor(), 1.15f);
      transcriptBtn = button(row3, "Transcript", () -> sendTranscriptToEditor(), 1.9f);
      copyBtn = button(row3, "Copy", () -> copyTranscript(), 0.85f);
      editorBtn.setContentDescription("Send last reply to my text editor");
      transcriptBtn.setContentDescription("Send full transcript to my text editor");
      copyBtn.setContentDescription("Copy full transcript to clipboard for pasting in my editor");
      // Labels are set once at construction, and refreshPanels sets them again on every refresh.
      chorusLabel();
      lineupButtons();
    }

    private void audioLabel() {
      audio.setText(spoken ? "◖" : "×");
      audio.setContentDescription(spoken ? "Mute spoken replies" : "Enable spoken replies");
    }

    private void chorusLabel() {
      chorusBtn.setText(chorusMode ? "All♪" : "Each♪");
      chorusBtn.setContentDescription(chorusMode ? "Lineup speaks all replies at the end. Tap to speak each reply instead." : "Lineup speaks each reply as it lands. Tap to speak all at the end.");
    }

    // Enables the lineup controls that fit the lineup's current state.
    private void lineupButtons() {
      // Next and Skip act only while an app seat is awaited, End only during a lineup, and Lineup
      // only when none is active.
      boolean active = lineup.isActive(), awaiting = lineup.isAwaitingApp();
      nextBtn.setEnabled(awaiting);
      skipBtn.setEnabled(awaiting);
      cancelBtn.setEnabled(active);
      lineupBtn.setEnabled(!active);
      nextBtn.setContentDescription("Next lineup seat: read copied reply, log it, speak it, open the next seat");
      skipBtn.setContentDescription("Skip this lineup seat");
      cancelBtn.setContentDescription("Cancel the lineup");
      lineupBtn.setContentDescription("Start lineup: speak one matter, seats answer in order one to four");
    }
  }

  /**
   * The slot is nulled before removal so other loops stop using this panel. When the last panel
   * closes, the service stops.
   */
  private void closePanel(int id) {
    Panel p = panels[id]; if (p == null) return; panels[id] = null;
    try { if (p.view.isAttachedToWindow()) manager.removeViewImmediate(p.view); } catch (RuntimeException ignored) {}
    boolean any = false; for (Panel other : panels) if (other != null) any = true;
    if (!any) stopSelf();
  }

  /**
   * stopSelf leads to onDestroy, which removes every remaining panel.
   */
  private void stopAllPanels() {
    stopSelf();
  }

  /**
   * Indexes the loaded seats 0–3, so SeatConfig.load must return at least four entries. The body
   * text is replaced only when no turn or lineup is running, so progress text is not erased.
   */
  private void refreshPanels() {
    SeatConfig[] seats = seats();
    for (int i = 0; i < 4; i++) {
      if (panels[i] == null) continue;
      SeatConfig s = seats[i];
      panels[i].handle.setText("≡  " + s.name + " · " + s.modeLabel());
      panels[i].handle.setContentDescription(s.name + " panel drag handle, " + s.modeLabel() + " seat");
      panels[i].talk.setContentDescription("Talk to " + s.name);
      panels[i].all.setContentDescription("Talk to all four panels");
      panels[i].paste.setContentDescription("Paste copied reply into " + s.name);
      // An unknown mode string falls to default and is shown as a demo seat, matching dispatch's
      // default branch.
      switch (s.mode) {
        case "live" -> {
          panels[i].privacy.setText(s.isLiveReady()
              ? "Mic → speech provider · prompt → " + hostOf(s.url)
              : "Live seat not configured");
          panels[i].talk.setEnabled(s.isLiveReady());
          if (!busy && !lineup.isActive())
            panels[i].text.setText(s.isLiveReady()
                ? "Live seat ready. Tap Talk."
                : "Set this seat's HTTPS endpoint in Nexus (Manage panes), then restart panels.");
        }
        case "app" -> {
          panels[i].privacy.setText(s.isAppReady()
              ? "Conductor → " + s.appLabel + " · you paste + copy"
              : "Conductor app not picked");
          panels[i].talk.setEnabled(s.isAppReady());
          if (!busy && !lineup.isActive())
            panels[i].text.setText(s.isAppReady()
                ? "Tap Talk, speak, paste in " + s.appLabel + ", copy its reply, tap Paste here."
                : "Pick this seat's app in Nexus (Manage panes), then restart panels.");
        }
        case "web", "file" -> {
          panels[i].privacy.setText("Workspace-only pane");
          panels[i].talk.setEnabled(false);
          if (!busy && !lineup.isActive())
            panels[i].text.setText("This seat is a workspace " + s.mode
                + " pane. Set DEMO, LIVE, or APP in Nexus for panel talk.");
        }
        default -> {
          panels[i].privacy.setText("Demo seat · scripted · mic → speech provider");
          panels[i].talk.setEnabled(true);
          if (!busy && !lineup.isActive())
            panels[i].text.setText("Demo seat ready (scripted replies).");
        }
      }
      panels[i].audioLabel();
      panels[i].chorusLabel();
      panels[i].lineupButtons();
    }
  }

  /**
   * Shows only the host in panel text. An unparsable URL is shown as given.
   */
  private String hostOf(String url) {
    try {
      String host = new URL(url).getHost();
      return host != null ? host : url;
    } catch (Exception e) { return url; }
  }

  /**
   * A negative seat (-1 or -2) writes the same text to every open panel. Any other value writes to
   * that one panel.
   */
  private void status(int seat, String value) {
    handler.post(() -> { for (int i = 0; i < panels.length; i++) if (panels[i] != null && (seat < 0 || i == seat)) panels[i].text.setText(value); });
  }

  /**
   * Prefixes the speaker's name and cuts the line to 3500 characters, below the TextToSpeech input
   * limit. The line is then deferred while a lineup is screen-paused, spoken if TTS is ready, or
   * queued until init. Both queues drop lines past 8.
   */
  private void speak(String who, String value) {
    if (!spoken) return; String row = who + ". " + value; if (row.length() > 3500) row = row.substring(0, 3500);
    String output = row;
    handler.post(() -> {
      if (screenPaused && lineup.isActive()) {
        // While a lineup is paused by screen-off, replies wait until the screen comes back on.
        if (deferredSpeak.size() < 8) deferredSpeak.add(output);
      } else if (ttsReady) speakNow(output);
      else if (pendingSpeak.size() < 8) pendingSpeak.add(output);
    });
  }

  private void speakNow(String output) {
    // QUEUE_ADD plays replies one after another, and the nanoTime suffix keeps each utterance id
    // distinct.
    if (tts != null) tts.speak(output, TextToSpeech.QUEUE_ADD, null, "panel-" + System.nanoTime());
  }

  /**
   * Checks run in this order: permission, then a second tap stopping the mic, then a running
   * lineup blocking new turns, then a tap during a busy turn cancelling it, then speech service
   * availability.
   */
  private void listen(int seat) {
    if (!Settings.canDrawOverlays(this)) { stopSelf(); return; }
    if (recognizer != null) { endSpeech("Microphone stopped."); return; }
    if (lineup.isActive()) {
      status(-1, "Lineup running: " + lineup.progressLabel() + ". Use Next, Skip, or End.");
      return;
    }
    if (busy) { cancelTurn(); status(-1, "Turn cancelled."); return; }
    if (!SpeechRecognizer.isRecognitionAvailable(this)) { status(seat, "No Android speech service."); return; }
    if (tts != null) tts.stop();
    // The listener captures this token. endSpeech increments generation, so callbacks from a
    // cancelled or finished recognizer are ignored.
    int turn = ++generation;
    try {
      recognizer = SpeechRecognizer.createSpeechRecognizer(this);
      recognizer.setRecognitionListener(new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) { if (turn == generation) status(seat, seat == -2 ? "Lineup: speak one matter for all four seats…" : "Listening… tap again to cancel."); }
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() { if (turn == generation) status(seat, "Transcribing…"); }
        @Override public void onError(int code) {
          // endSpeech runs first, so the mic is released and the buttons reset before the error
          // text shows. No-match and speech timeout both read as no speech.
          if (turn != generation) return; endSpeech(null);
          status(seat, code == SpeechRecognizer.ERROR_NO_MATCH || code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
              ? "No speech detected." : "Speech unavailable (" + code + ").");
        }
        @Override public void onResults(Bundle results) {
          // Only the top result is requested and used, trimmed. Seat -2 starts a lineup with the
          // current chorus setting, and other seats go to dispatch.
          if (turn != generation) return; ArrayList<String> found = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
          endSpeech(null); if (found == null || found.isEmpty() || found.get(0).trim().isEmpty()) status(seat, "No speech detected.");
          else if (seat == -2) startLineup(found.get(0).trim(), chorusMode);
          else dispatch(seat, found.get(0).trim());
        }
        @Override public void onPartialResults(Bundle partialResults) {}
        @Override public void onEvent(int eventType, Bundle params) {}
      });
      micStatus(true);
      status(seat, "Starting microphone…");
      // Talk, All and Lineup double as Stop while listening.
      for (Panel p : panels) if (p != null) { p.all.setText("Stop"); p.talk.setText("Stop"); p.lineupBtn.setText("Stop"); }
      // Posted before startListening, so even a recognizer that never calls back is ended after 16
      // seconds.
      handler.postDelayed(timeout, 16_000);
      recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
          .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
          .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1));
    } catch (RuntimeException e) { endSpeech(null); status(seat, "Could not start microphone."); }
  }

  /**
   * Always increments generation and resets the buttons. The recognizer is cancelled before it is
   * destroyed, and the notification and optional status change only if a recognizer was open.
   */
  private void endSpeech(String finalStatus) {
    generation++; handler.removeCallbacks(timeout);
    if (recognizer != null) {
      SpeechRecognizer old = recognizer; recognizer = null; old.cancel(); old.destroy();
      micStatus(false);
      if (finalStatus != null) status(-1, finalStatus);
    }
    resetButtons();
  }

  /**
   * During a plain busy turn, Talk and All read Stop because a tap then hits listen's busy branch
   * and cancels. During a lineup they keep their normal labels.
   */
  private void resetButtons() {
    handler.post(() -> { for (int i = 0; i < panels.length; i++) if (panels[i] != null) {
      panels[i].talk.setText(busy && !lineup.isActive() ? "Stop" : "Talk");
      panels[i].all.setText(busy && !lineup.isActive() ? "Stop" : "All");
      panels[i].lineupBtn.setText("Lineup");
      panels[i].lineupButtons();
    }});
  }

  // Connection of the in-flight live reply, so a turn can be cancelled.
  private volatile HttpURLConnection liveConnection;
  /**
   * The increment stops dispatch's seat loop at its next check. Disconnecting aborts a blocking
   * fetch, whose exception is then dropped by the turn check.
   */
  private void cancelTurn() {
    generation++;
    busy = false;
    HttpURLConnection c = liveConnection;
    if (c != null) c.disconnect();
    resetButtons();
  }

  /**
   * The matter is logged before the log is read, so recentLog (the last 16 lines) already ends
   * with it.
   */
  private void dispatch(int seat, String matter) {
    int turn = ++generation; busy = true; resetButtons();
    ContextLog.append(this, "You", matter);
    EditorBridge.recordMatter(this, matter);
    List<String> recentLog = LogText.tail(ContextLog.read(this), 16);
    worker.execute(() -> {
      // For All (-1) the loop starts at seat 0. For a single seat it starts at that seat and the
      // skip below ignores the rest.
      int starting = seat < 0 ? 0 : seat;
      SeatConfig[] seats = seats();
      // Earlier seats' replies are collected here and passed to later seats. For example, with
      // All, a live seat 1 sees seat 0's demo reply in its request body.
      List<String> peers = new ArrayList<>();
      // The loop condition also stops the remaining seats once the turn is cancelled or
      // superseded.
      for (int i = starting; i < 4 && turn == generation; i++) {
        if (seat >= 0 && i != seat) continue;
        SeatConfig s = seats[i];
        try {
          switch (s.mode) {
            case "live" -> {
              if (!s.isLiveReady()) {
                status(i, "Live seat not configured. Set its HTTPS endpoint in Nexus.");
                // Inside an arrow case, break leaves the switch, not the for loop, so the next
                // seat still runs.
                break;
              }
              status(i, "Asking " + hostOf(s.url) + "… tap Stop to cancel.");
              String body = LiveReplyClient.buildBody(
                  matter, s.role, s.name, s.provider, s.model, recentLog, peers);
              // The callback stores the open connection so cancelTurn or cancelLineup can
              // disconnect it from the main thread.
              String out = LiveReplyClient.fetch(s.url, body, c -> liveConnection = c);
              if (turn != generation) break;
              deliver(i, s, out, peers);
            }
            case "app" -> {
              if (!s.isAppReady()) {
                status(i, "Pick this seat's app in Nexus first.");
                break;
              }
              // App seats get the matter plus any earlier replies. The clipboard copy and the app
              // launch are posted to the main thread, and the loop does not wait for the user.
              String prompt = peers.isEmpty()
                  ? matter : matter + "\n\nReplies from other seats this turn:\n" + String.join("\n", peers);
              int target = i;
              handler.post(() -> {
                copyToClipboard(prompt);
                lastCopiedPrompt = prompt;
                status(target, "Prompt copied. Opening " + s.appLabel
                    + " — paste it there, copy the reply, tap Paste here.");
                launchApp(s);
              });
              // A placeholder line stands in for the app's reply so later seats know one is
              // pending.
              peers.add(s.name + " (app): [prompt sent to " + s.appLabel + "; reply pending Paste]");
            }
            case "web", "file" -> status(i, "Workspace-only pane — set DEMO, LIVE, or APP in Nexus.");
            default -> {
              String out = demo.reply(i, matter);
              if (turn != generation) break;
              deliver(i, s, out, peers);
            }
          }
        } catch (Exception e) {
          // Exceptions raised after a cancel, such as a disconnected fetch, are not reported.
          if (turn != generation) continue;
          String message = e.getMessage() == null ? e.toString() : e.getMessage();
          status(i, "Could not reply: " + message);
        }
      }
      // busy is cleared only if this turn is still current. A canceller has already cleared it
      // otherwise.
      if (turn == generation) { busy = false; resetButtons(); }
    });
  }

  /**
   * Shows, logs and records the answer, adds it to peers for the following seats, then speaks it.
   */
  private void deliver(int seat, SeatConfig seatConfig, String answer, List<String> peers) {
    status(seat, answer); ContextLog.append(this, seatConfig.name, answer);
    recordReply(seatConfig, answer);
    peers.add(seatConfig.name + ": " + answer);
    speak(seatConfig.name, answer);
  }

  private void copyToClipboard(String text) {
    ClipboardManager cm = getSystemService(ClipboardManager.class);
    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Nexus prompt", text));
  }

  /**
   * First asks for an adjacent (split-screen) launch. If that is refused, it retries as a plain
   * new task, and if that also fails it shows an error.
   */
  private void launchApp(SeatConfig s) {
    Intent intent = getPackageManager().getLaunchIntentForPackage(s.appPackage);
    if (intent == null) {
      status(-1, s.appLabel + " could not be opened (uninstalled?).");
      return;
    }
    try {
      startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT));
    } catch (RuntimeException e) {
      try {
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (RuntimeException e2) { status(-1, "Android could not launch " + s.appLabel + "."); }
    }
  }

  /**
   * Shows either EditorBridge.send's returned message or a hint when no reply has been recorded.
   */
  private void sendLastReplyToEditor() {
    status(-1, EditorBridge.hasLastReply(this)
        ? EditorBridge.send(this, "Nexus reply", EditorBridge.lastReplyText(this))
        : "No reply recorded yet — run a turn or lineup first.");
  }

  /**
   * Same pattern as sendLastReplyToEditor, using the whole transcript.
   */
  private void sendTranscriptToEditor() {
    status(-1, EditorBridge.hasTranscript(this)
        ? EditorBridge.send(this, "Nexus transcript", EditorBridge.transcriptText(this))
        : "Transcript is empty — run a turn or lineup first.");
  }

  /**
   * Copies through EditorBridge rather than copyToClipboard, so lastCopiedPrompt is not changed.
   */
  private void copyTranscript() {
    if (!EditorBridge.hasTranscript(this)) {
      status(-1, "Transcript is empty — run a turn or lineup first.");
      return;
    }
    EditorBridge.copy(this, "Nexus transcript", EditorBridge.transcriptText(this));
    status(-1, "Transcript copied. Paste it in your editor.");
  }

  /**
   * Always records the reply. When the send-each-reply setting is on, it also sends a formatted
   * entry stamped with the current time and shows the bridge's message.
   */
  private void recordReply(SeatConfig seat, String text) {
    EditorBridge.recordReply(this, seat.name, seat.mode, text);
    if (EditorBridge.sendEachReply(this))
      status(-1, EditorBridge.send(this, "Nexus reply — " + seat.name,
          TranscriptFormat.formatReply(new TranscriptFormat.Entry(
              seat.name, seat.mode, System.currentTimeMillis(), text))));
  }

  // Read the clipboard as an app seat's reply, then record and speak it.
  private void pasteReply(int seat) {
    // Outside a lineup, reads the first clipboard item as text, trimmed. It rejects an empty
    // clipboard and the prompt Nexus itself copied.
    SeatConfig s = seats()[seat];
    ClipboardManager cm = getSystemService(ClipboardManager.class);
    CharSequence copied = cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0
        ? cm.getPrimaryClip().getItemAt(0).coerceToText(this) : null;
    String text = copied == null ? "" : copied.toString().trim();
    if (text.isEmpty()) {
      status(seat, "Clipboard is empty. Copy the reply in the app first, then tap Paste.");
      return;
    }
    if (text.equals(lastCopiedPrompt)) {
      status(seat, "That is still the prompt Nexus copied. Copy the app's reply, then tap Paste.");
      return;
    }
    // Keeps at most 12,000 characters for display and logging. speak cuts its copy further to
    // 3500.
    if (text.length() > 12_000) text = text.substring(0, 12_000);
    status(seat, text);
    ContextLog.append(this, s.name + " (app)", text);
    recordReply(s, text);
    speak(s.name, text);
  }

  // ===== Lineup =====================================================================================
  // One spoken matter goes one-by-one to seats 1..4 in order. Demo and live seats answer on their own;
  // for app seats Nexus places the prompt on the clipboard and brings that app forward, and the user
  // copies the reply back and taps Next.

  private void startLineup(String matter, boolean chorus) {
    // Rejects a blank matter and a second lineup while one is active.
    if (matter == null || matter.trim().isEmpty()) {
      status(-1, "Lineup needs a matter: speak or type one first.");
      return;
    }
    if (lineup.isActive()) {
      status(-1, "Lineup already running: " + lineup.progressLabel());
      return;
    }
    // cancelTurn clears busy and increments generation, then busy is set again for the lineup.
    cancelTurn(); // a lineup replaces any turn in flight
    chorusMode = chorus;
    SeatConfig[] seats = seats();
    String[] names = new String[4], modes = new String[4], apps = new String[4];
    boolean[] ready = new boolean[4];
    for (int i = 0; i < 4; i++) {
      names[i] = seats[i].name;
      modes[i] = seats[i].mode;
      apps[i] = seats[i].appLabel;
      // A seat counts as ready if it is in demo mode or its live or app setup is complete. Web and
      // file seats never count.
      ready[i] = "demo".equals(seats[i].mode) || seats[i].isLiveReady() || seats[i].isAppReady();
    }
    busy = true;
    ContextLog.append(this, "You (lineup)", matter.trim());
    EditorBridge.recordMatter(this, matter.trim());
    LineupQueue.Action first = lineup.start(matter, chorus, names, modes, apps, ready);
    status(-1, "Lineup started. " + lineup.progressIcons());
    lineupAdvance(first);
  }

  // Drive the queue: run seats automatically behind the scenes, stop and await the user at app seats,
  // and finish with a recap.
  private void lineupAdvance(LineupQueue.Action action) {
    // Can run on the worker thread, so panel updates are posted. The notification is refreshed
    // directly.
    handler.post(() -> { for (Panel p : panels) if (p != null) { p.lineupButtons(); p.chorusLabel(); } });
    refreshNotice();
    if (action == LineupQueue.Action.DONE || action == LineupQueue.Action.CANCELLED) {
      finishLineup();
      return;
    }
    // A negative current seat is treated as the lineup having finished.
    int seat = lineup.currentSeat();
    if (seat < 0) { finishLineup(); return; }
    SeatConfig seatConfig = seats()[seat];

    if (action == LineupQueue.Action.AWAIT_APP) {
      // PAUSE: Nexus cannot click Send. Nexus only stages the prompt and opens the app.
      String prompt = lineup.promptForCurrent();
      handler.post(() -> {
        copyToClipboard(prompt);
        lastCopiedPrompt = prompt;
        lineupCopiedPrompt = prompt;
        status(-1, lineup.progressLabel() + " " + lineup.progressIcons()
            + "\nPrompt copied. Paste in " + seatConfig.appLabel + ", send, copy the reply, tap Next.");
        status(seat, "Your turn in " + seatConfig.appLabel + ": paste, send, copy reply, tap Next.");
        launchApp(seatConfig);
        refreshNotice();
      });
      return;
    }

    // Automatic seat: demo or live. Nothing is copied.
    int turn = generation;
    status(seat, lineup.progressLabel() + " " + lineup.progressIcons() + "\nWorking…");
    worker.execute(() -> {
      String answer = null;
      String error = null;
      try {
        if ("live".equals(seatConfig.mode)) {
          status(seat, "Asking " + hostOf(seatConfig.url) + "… (End cancels the lineup)");
          String body = LiveReplyClient.buildBody(
              lineup.matter(), seatConfig.role, seatConfig.name, seatConfig.provider,
              seatConfig.model, LogText.tail(ContextLog.read(this), 16), lineup.peerLines());
          answer = LiveReplyClient.fetch(seatConfig.url, body, c -> liveConnection = c);
        } else {
          answer = demo.reply(seat, lineup.matter());
        }
      } catch (Exception e) {
        error = e.getMessage() == null ? e.toString() : e.getMessage();
      }
      // Also drops the result if the lineup was cancelled while the seat was working.
      if (turn != generation || !lineup.isActive()) return;
      if (error != null) {
        status(seat, "No reply: " + error);
        ContextLog.append(this, seatConfig.name, "[lineup: no reply — " + error + "]");
        // A failed seat is logged and marked through failCurrent, and lineupAdvance then continues
        // with the next action. Any new worker task queues behind this one.
        lineupAdvance(lineup.failCurrent(error));
        return;
      }
      status(seat, answer);
      ContextLog.append(this, seatConfig.name, answer);
      recordReply(seatConfig, answer);
      // In chorus mode individual replies stay silent, and finishLineup speaks the recap instead.
      if (!lineup.isChorus()) speak(seatConfig.name, answer);
      lineupAdvance(lineup.completeAuto(answer));
    });
  }

  /**
   * The clipboard is passed untrimmed, and completeApp decides between empty, unchanged and
   * accepted by comparing it with the prompt staged for this seat.
   */
  private void lineupNext() {
    if (!lineup.isAwaitingApp()) {
      status(-1, "Next works when the lineup is waiting on an APP seat.");
      return;
    }
    int seat = lineup.currentSeat();
    SeatConfig seatConfig = seats()[seat];
    ClipboardManager cm = getSystemService(ClipboardManager.class);
    CharSequence copied = cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0
        ? cm.getPrimaryClip().getItemAt(0).coerceToText(this) : null;
    String text = copied == null ? "" : copied.toString();
    LineupQueue.NextResult result = lineup.completeApp(text, lineupCopiedPrompt);
    switch (result) {
      case WARN_EMPTY ->
          status(-1, lineup.progressLabel() + ": clipboard is empty. Copy the reply in "
              + seatConfig.appLabel + ", then tap Next.");
      case WARN_UNCHANGED ->
          status(-1, lineup.progressLabel() + ": clipboard still holds the prompt Nexus copied. "
              + "Copy " + seatConfig.appLabel + "'s reply, then tap Next.");
      case NOT_WAITING -> { /* nothing to do */ }
      default -> {
        // On acceptance, the queue's last reply holds the text it stored for this seat.
        String accepted = lineup.replies().get(lineup.replies().size() - 1).text;
        status(seat, accepted);
        ContextLog.append(this, seatConfig.name + " (app)", accepted);
        recordReply(seatConfig, accepted);
        if (!lineup.isChorus()) speak(seatConfig.name, accepted);
        // A DONE result finishes the lineup. Otherwise the queue is asked for its next action.
        lineupAdvance(result == LineupQueue.NextResult.DONE
            ? LineupQueue.Action.DONE : lineup.action());
      }
    }
  }

  /**
   * Only an awaited app seat can be skipped. The skip is logged, then the queue advances.
   */
  private void lineupSkip() {
    if (!lineup.isAwaitingApp()) {
      status(-1, "Skip works when the lineup is waiting on an APP seat. End cancels the whole lineup.");
      return;
    }
    int seat = lineup.currentSeat();
    SeatConfig seatConfig = seats()[seat];
    ContextLog.append(this, seatConfig.name, "[lineup: seat skipped]");
    status(seat, "Skipped.");
    lineupAdvance(lineup.skipCurrent());
  }

  /**
   * Does nothing when no lineup is active. Otherwise it clears the screen pause and deferred
   * speech, aborts any live fetch, and stops speech.
   */
  private void cancelLineup() {
    if (!lineup.isActive()) return;
    lineup.cancel();
    generation++;
    busy = false;
    screenPaused = false;
    deferredSpeak.clear();
    HttpURLConnection c = liveConnection;
    if (c != null) c.disconnect();
    if (tts != null) tts.stop();
    status(-1, "Lineup cancelled. " + lineup.progressIcons());
    resetButtons();
    refreshNotice();
  }

  /**
   * Reports how many of the 4 seats replied. In chorus mode each recap line is cut to 3500
   * characters and routed like speak, without the lineup-active check, since the lineup has ended.
   */
  private void finishLineup() {
    busy = false;
    List<LineupQueue.Reply> replies = lineup.replies();
    String summary = "Lineup done — " + replies.size() + " of 4 seats replied. "
        + lineup.progressIcons()
        + (lineup.isChorus() && !replies.isEmpty() ? " Speaking all replies now." : "");
    status(-1, summary);
    if (lineup.isChorus()) for (String row : lineup.chorusRecap()) {
      String output = row.length() > 3500 ? row.substring(0, 3500) : row;
      if (spoken) handler.post(() -> {
        if (screenPaused) {
          if (deferredSpeak.size() < 8) deferredSpeak.add(output);
        } else if (ttsReady) speakNow(output);
        else if (pendingSpeak.size() < 8) pendingSpeak.add(output);
      });
    }
    resetButtons();
    refreshNotice();
    // When the open-at-lineup-end setting is on and a transcript exists, the transcript is sent to
    // the editor.
    if (EditorBridge.openAtLineupEnd(this) && EditorBridge.hasTranscript(this))
      status(-1, EditorBridge.send(this, "Nexus transcript", EditorBridge.transcriptText(this)));
  }

  @Override public void onDestroy() {
    // foreground is cleared first so endSpeech and cancelTurn no longer post the notification.
    foreground = false; endSpeech(null);
    if (lineup.isActive()) lineup.cancel();
    // Removing all handler callbacks drops posted status updates before the panel views are
    // removed below.
    cancelTurn(); worker.shutdownNow(); handler.removeCallbacksAndMessages(null);
    // Unregisters only if registration succeeded in onStartCommand.
    if (registered) unregisterReceiver(screenReceiver);
    if (tts != null) { tts.stop(); tts.shutdown(); tts = null; }
    for (Panel p : panels) if (p != null && p.view.isAttachedToWindow()) manager.removeViewImmediate(p.view);
    stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy();
  }
}
