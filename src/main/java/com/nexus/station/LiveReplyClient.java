/*
 * The live seat's request: buildBody puts the matter, the seat's setup, the recent context log and
 * the replies of earlier seats into one JSON object, and fetch POSTs it to the seat's HTTPS
 * endpoint and returns the "reply" text of the JSON answer.
 */
package com.nexus.station;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;

final class LiveReplyClient {
  private LiveReplyClient() {}

  static String buildBody(String matter, String role, String name, String provider, String model,
      List<String> recentLog, List<String> peers) throws JSONException {
    return new JSONObject().put("matter", matter).put("role", role).put("name", name)
        .put("provider", provider).put("model", model)
        .put("recentLog", new JSONArray(recentLog)).put("peers", new JSONArray(peers)).toString();
  }

  /**
   * Hands the open connection to onOpen before waiting for the answer, so the caller can
   * disconnect it to cancel. Only HTTPS is sent; a status other than 2xx or an answer without a
   * reply throws.
   */
  static String fetch(String url, String body, Consumer<HttpURLConnection> onOpen)
      throws IOException {
    URL target = new URL(url);
    if (!"https".equals(target.getProtocol())) throw new IOException("Endpoint must be HTTPS");
    HttpURLConnection c = (HttpURLConnection) target.openConnection();
    try {
      c.setConnectTimeout(15000);
      c.setReadTimeout(60000);
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      onOpen.accept(c);
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
      int status = c.getResponseCode();
      if (status < 200 || status > 299) throw new IOException("Endpoint answered HTTP " + status);
      String text;
      try (InputStream in = c.getInputStream()) { text = read(in); }
      try {
        String reply = new JSONObject(text).optString("reply", "").trim();
        if (reply.isEmpty()) throw new IOException("Endpoint sent no reply");
        return reply;
      } catch (JSONException e) {
        throw new IOException("Endpoint reply could not be read");
      }
    } finally {
      c.disconnect();
    }
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    for (int n; (n = in.read(chunk)) > 0; ) all.write(chunk, 0, n);
    return all.toString("UTF-8");
  }
}
