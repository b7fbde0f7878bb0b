/*
 * Safe Mode: a plain screen built in code, with no WebView, that shows the last recorded crash,
 * can reset the app's settings and goes back to the workspace. While it runs CrashGuard does not
 * relaunch the app, so a crash here cannot loop.
 */
package com.nexus.station;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class SafeModeActivity extends Activity {
  /** Every prefs file of the app's settings; nexus-heal keeps the crash record and the notice. */
  private static final String[] SETTINGS = {
      "nexus-seats", "nexus-context-log", "nexus-editor-bridge", "panel-layout-v2"};

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    CrashGuard.inSafeMode = true;
    CrashGuard.currentStage = "safe-mode";
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(32, 32, 32, 32);
    page.setBackgroundColor(Color.rgb(255, 248, 230));
    TextView title = new TextView(this);
    title.setText(getIntent().getBooleanExtra("fromCrash", false)
        ? "Safe Mode — Nexus Floating stopped after a crash" : "Safe Mode");
    title.setTextColor(Color.rgb(22, 32, 43));
    title.setTextSize(20);
    page.addView(title);
    Button reset = new Button(this);
    reset.setText("Reset settings");
    reset.setAllCaps(false);
    reset.setOnClickListener(v -> {
      for (String name : SETTINGS) Heal.quarantine(this, name, "reset from Safe Mode");
      reset.setText("Settings reset");
      reset.setEnabled(false);
    });
    page.addView(reset);
    Button open = new Button(this);
    open.setText("Open workspace");
    open.setAllCaps(false);
    open.setOnClickListener(v -> {
      CrashGuard.inSafeMode = false;
      startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      finish();
    });
    page.addView(open);
    String crash = CrashGuard.readLog(this);
    TextView log = new TextView(this);
    log.setText(crash.isEmpty() ? "No crash recorded." : crash);
    log.setTextColor(Color.rgb(22, 32, 43));
    log.setTextIsSelectable(true);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(log);
    page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(page);
  }
}
