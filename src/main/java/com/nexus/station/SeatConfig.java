/*
 * The four seats of the workspace and the floating panels. All seats are kept as one JSON array
 * under "seats" in the nexus-seats prefs file; a seat that was never set, or a stored array that
 * cannot be read, gives a demo seat with its default name.
 */
package com.nexus.station;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

final class SeatConfig {
  private static final String PREFS = "nexus-seats";
  private static final int SEATS = 4;

  String name = "", mode = "demo", url = "", role = "", provider = "", model = "";
  String appPackage = "", appLabel = "";

  /** A live seat needs an HTTPS endpoint with a host. */
  boolean isLiveReady() {
    Uri uri = Uri.parse(url);
    return "live".equals(mode) && "https".equals(uri.getScheme()) && uri.getHost() != null
        && !uri.getHost().isEmpty();
  }

  boolean isAppReady() { return !appPackage.isEmpty(); }

  /** The mode as the panels show it; an unknown mode shows as DEMO, as dispatch treats it. */
  String modeLabel() {
    switch (mode) {
      case "live": case "app": case "web": case "file": return mode.toUpperCase(Locale.ROOT);
      default: return "DEMO";
    }
  }

  static SeatConfig[] load(Context ctx) {
    JSONArray saved;
    try { saved = new JSONArray(Heal.str(ctx, PREFS, "seats", "[]")); }
    catch (JSONException e) { saved = new JSONArray(); }
    SeatConfig[] seats = new SeatConfig[SEATS];
    for (int i = 0; i < SEATS; i++) {
      SeatConfig s = new SeatConfig();
      JSONObject o = saved.optJSONObject(i);
      if (o == null) o = new JSONObject();
      s.name = o.optString("name", "");
      if (s.name.trim().isEmpty()) s.name = "Panel " + (i + 1);
      s.mode = o.optString("mode", "demo");
      s.url = o.optString("url", "").trim();
      s.role = o.optString("role", "");
      s.provider = o.optString("provider", "");
      s.model = o.optString("model", "");
      s.appPackage = o.optString("appPackage", "");
      s.appLabel = o.optString("appLabel", "");
      seats[i] = s;
    }
    return seats;
  }

  static String toJson(Context ctx) {
    JSONArray out = new JSONArray();
    try {
      for (SeatConfig s : load(ctx)) out.put(s.json());
    } catch (JSONException ignored) {}
    return out.toString();
  }

  /**
   * Saves the seat editor's JSON array. A field the editor leaves out keeps its saved value, so
   * the picked app of each seat stays. Bad JSON throws and nothing is saved.
   */
  static void saveAll(Context ctx, String json) throws JSONException {
    JSONArray given = new JSONArray(json);
    SeatConfig[] seats = load(ctx);
    JSONArray out = new JSONArray();
    for (int i = 0; i < SEATS; i++) {
      JSONObject o = seats[i].json();
      JSONObject g = given.optJSONObject(i);
      if (g != null)
        for (String key : new String[] {"name", "mode", "url", "role", "provider", "model"})
          if (g.has(key)) o.put(key, g.optString(key, ""));
      out.put(o);
    }
    store(ctx, out);
  }

  /** Records the conductor app picked for one seat. */
  static void saveApp(Context ctx, int seat, String appPackage, String appLabel) {
    JSONArray out = new JSONArray();
    try {
      SeatConfig[] seats = load(ctx);
      seats[seat].appPackage = appPackage;
      seats[seat].appLabel = appLabel;
      for (SeatConfig s : seats) out.put(s.json());
    } catch (JSONException ignored) {}
    store(ctx, out);
  }

  private static void store(Context ctx, JSONArray seats) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString("seats", seats.toString()).apply();
  }

  private JSONObject json() throws JSONException {
    return new JSONObject().put("name", name).put("mode", mode).put("url", url).put("role", role)
        .put("provider", provider).put("model", model).put("appPackage", appPackage)
        .put("appLabel", appLabel);
  }
}
