/*
 * Runs live seats against a local HTTPS ReplyServer loaded from a test keystore. The server's
 * answers describe what each request carried, so the asserted texts check the matter, role,
 * recent-log count and earlier replies that were sent. The tests cover a turn and a lineup, a
 * server that is down, and a screen-off broadcast while a request is held open.
 */
package com.nexus.station;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.sun.net.httpserver.HttpsServer;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import reply.ReplyServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Workspace.Feature.class, Workspace.Compat.class, Workspace.Page.class,
    Workspace.Chooser.class},
    instrumentedPackages = {"androidx.webkit"})
public class LiveTest {
  // Seats 1 and 3 are live at the same endpoint, with Ada given the role critic; the empty objects
  // for seats 2 and 4 load as demo seats named Panel 2 and Panel 4.
  private static Workspace liveSeat(int port) throws Exception {
    Workspace w = new Workspace().open();
    String url = "\"https://127.0.0.1:" + port + "/reply\"";
    w.post("seatConfig", "[{\"name\":\"Ada\",\"mode\":\"live\",\"role\":\"critic\",\"url\":" + url
        + "},{},{\"name\":\"Cy\",\"mode\":\"live\",\"url\":" + url + "},{}]");
    return w.post("floatStart", "");
  }

  @Test public void liveSeatTurnAndLineupShowTheServersAnswer() throws Exception {
    HttpsServer server = ReplyServer.start(0, "target/reply-server.p12", "nexus-stub");
    try {
      Workspace w = liveSeat(server.getAddress().getPort());
      w.talk(0, "Ship on Friday?").await(600);
      String panel = w.panelTexts().get(1);
      // For a single turn Ada is sent one recent log entry and no earlier replies, hence
      // "answering first".
      assertTrue(panel, panel.contains("Ada as critic on \"Ship on Friday?\": 3 words weighed against "
          + "1 recent log entries, answering first."));
      // In the lineup, Cy's request carries two more log entries than Ada's, plus two earlier
      // replies, the last from demo seat Panel 2. So each reply is added to the log before the
      // next seat is asked.
      w.post("lineupStart", "{\"matter\":\"Hire two more?\",\"chorus\":false}").await(600);
      List<String> log = LogText.entries(ContextLog.read(w.app));
      assertTrue(log.toString(), log.contains("Ada: Ada as critic on \"Hire two more?\": 3 words "
          + "weighed against 3 recent log entries, answering first."));
      assertTrue(log.toString(), log.contains("Cy: Cy on \"Hire two more?\": 3 words weighed against "
          + "5 recent log entries, after 2 earlier replies, last from Panel 2."));
      assertTrue(w.panelTexts().get(1), w.panelTexts().get(1).contains("4 of 4 seats replied"));
    } finally {
      server.stop(0);
    }
  }

  @Test public void liveSeatWithItsServerDownShowsTheFailure() throws Exception {
    HttpsServer server = ReplyServer.start(0, "target/reply-server.p12", "nexus-stub");
    // Stopping the server at once leaves a port with no listener. Both live seats fail while the
    // two demo seats still reply, giving "2 of 4" and a no-reply entry for Ada.
    server.stop(0);
    Workspace w = liveSeat(server.getAddress().getPort());
    w.talk(0, "Ship on Friday?").await(600);
    assertTrue(w.panelTexts().get(1), w.panelTexts().get(1).contains("Could not reply: "));
    w.post("lineupStart", "{\"matter\":\"Hire two more?\",\"chorus\":false}").await(600);
    assertTrue(w.panelTexts().get(1), w.panelTexts().get(1).contains("2 of 4 seats replied"));
    assertTrue(ContextLog.read(w.app), ContextLog.read(w.app).contains("Ada: [lineup: no reply — "));
  }

  @Test public void screenOffPausesALineupWithoutDroppingTheWorkingSeatsReply() throws Exception {
    HttpsServer server = ReplyServer.start(0, "target/reply-server.p12", "nexus-stub");
    CountDownLatch hold = new CountDownLatch(1);
    // The /held handler blocks on the latch, so Ada's request is still open when the screen-off
    // broadcast arrives.
    server.createContext("/held", exchange -> {
      try { hold.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      exchange.getRequestBody().readAllBytes();
      byte[] out = "{\"reply\":\"Held answer.\"}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, out.length);
      try (OutputStream o = exchange.getResponseBody()) { o.write(out); }
    });
    try {
      Workspace w = new Workspace().open();
      w.post("seatConfig", "[{\"name\":\"Ada\",\"mode\":\"live\",\"url\":\"https://127.0.0.1:"
          + server.getAddress().getPort() + "/held\"},{},{},{}]");
      w.post("floatStart", "");
      w.post("lineupStart", "{\"matter\":\"Hire two more?\",\"chorus\":false}");
      w.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
      w.settle();
      // Releasing only after the screen-off broadcast has been handled checks that the paused
      // lineup still records Ada's late answer and completes all four seats.
      hold.countDown();
      w.await(600);
      assertTrue(ContextLog.read(w.app), ContextLog.read(w.app).contains("Ada: Held answer."));
      assertTrue(w.panelTexts().get(1), w.panelTexts().get(1).contains("4 of 4 seats replied"));
    } finally {
      server.stop(0);
    }
  }
}
