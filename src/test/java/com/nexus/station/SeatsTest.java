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
public class SeatsTest {
  @Test public void savedSeatsComeBackAndSelfCheckFlagsUnreadySeats() throws Exception {
    Workspace w = new Workspace().open();
    SeatConfig.saveApp(w.app, 2, "com.example.chat", "Chat");
    w.post("seatConfig", "[{\"name\":\"Ada\",\"mode\":\"live\",\"url\":\"https://example.org/x\"},"
        + "{\"name\":\"Bo\",\"mode\":\"live\",\"url\":\"http://example.org\"},"
        + "{\"name\":\"Cy\",\"mode\":\"app\"},{\"name\":\"Di\",\"mode\":\"app\"}]");
    w.post("selfCheck", "");
    String check = Workspace.last("selfCheck");
    assertTrue(check, check.contains("PASS Seat 1 Ada LIVE\n"));
    assertTrue(check, check.contains("FLAG Seat 2 Bo LIVE — endpoint not set\n"));
    assertTrue(check, check.contains("PASS Seat 3 Cy APP — Chat\n"));
    assertTrue(check, check.contains("FLAG Seat 4 Di APP — app not picked\n"));
    String saved = SeatConfig.toJson(w.app);
    w.post("seatConfig", "[{\"name\":");
    assertEquals("Android action could not be completed.", Workspace.last("notice"));
    assertEquals(saved, SeatConfig.toJson(w.app));
  }
}
