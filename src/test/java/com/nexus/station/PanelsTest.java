package com.nexus.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Workspace.Feature.class, Workspace.Compat.class, Workspace.Page.class,
    Workspace.Chooser.class},
    instrumentedPackages = {"androidx.webkit"})
public class PanelsTest {
  @Test public void demoLineupRunsEverySeatToTheRecap() throws Exception {
    Workspace w = new Workspace().open();
    w.post("floatStart", "");
    assertEquals(4, w.panelTexts().stream().filter(t -> t.contains("DEMO")).count());
    w.post("lineupStart", "{\"matter\":\"Ship on Friday?\",\"chorus\":false}");
    w.await(600);
    assertTrue(w.panelTexts().toString(), w.panelTexts().get(1).contains("4 of 4 seats replied"));
    assertEquals(4, LogText.entries(ContextLog.read(w.app)).stream()
        .filter(e -> e.startsWith("Panel ") && e.contains("Ship on Friday?")).count());
  }
}
