package com.nexus.station;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app on its host here: the Application, then MainActivity with the workspace page
 * loaded. Each line of the file named by -Dmessages (or of standard input) is a page message,
 * JSON such as {"action":"selfCheck","value":""}, handed to the NexusNative listener. It prints
 * every event sent to the page, each started activity or service and each notification.
 * Run: mvn -q test -Dtest=NexusHost -Dmessages=FILE -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Workspace.Feature.class, Workspace.Compat.class, Workspace.Page.class,
    Workspace.Chooser.class},
    instrumentedPackages = {"androidx.webkit"})
public class NexusHost {
  private final Set<String> shown = new HashSet<>();

  @Test public void run() throws Exception {
    Workspace w = new Workspace();
    System.out.println("started application " + w.app.getClass().getName());
    w.open();
    report(w);
    String file = System.getProperty("messages", "");
    BufferedReader in = file.isEmpty()
        ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
        : Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8);
    for (String line; (line = in.readLine()) != null; ) {
      if (line.trim().isEmpty()) continue;
      System.out.println("message " + line);
      w.post(line);
      w.await(600);
      report(w);
    }
  }

  private void report(Workspace w) {
    for (String[] e : w.newEvents()) System.out.println("event " + e[0] + " " + e[1]);
    for (Intent i; (i = shadowOf(w.app).getNextStartedActivity()) != null; )
      System.out.println("started activity " + i);
    if (w.panels != null && shown.add("service"))
      System.out.println("started service " + FloatingPanelsService.class.getName());
    if (w.panels == null) shown.remove("service");
    for (Notification n : w.notifications()) {
      String text = n.extras.getString(Notification.EXTRA_TITLE) + " | "
          + n.extras.getCharSequence(Notification.EXTRA_TEXT);
      if (shown.add(text)) System.out.println("notification " + text);
    }
    for (String panel : w.panelTexts())
      if (!panel.trim().isEmpty() && shown.add(panel)) System.out.println("panel " + panel.trim().replace("\n", " / "));
  }
}
