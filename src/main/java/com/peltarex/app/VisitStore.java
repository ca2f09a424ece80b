/*
 * Keeps the visit queue in app storage: one folder per visit holding visit.json and numbered .aac
 * pieces, plus base URL, token and active visit id in private preferences. read and write lock the
 * class, and write syncs a temp file before renaming it over visit.json. The upload worker and
 * plugin list visits through all, and they record per-piece confirmation in each visit's confirmed
 * array. They also hash pieces to compare with the server. summary turns a visit into the figures
 * for the queue screen.
 */
package com.peltarex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** On-disk visit queue for the Android recorder. One folder per visit under
 *  filesDir. Metadata lives in a small JSON file per visit, written through a
 *  temp file and rename; pieces in their own files. */
public final class VisitStore {
  private VisitStore() {}

  public static File root(Context ctx) {
    File d = new File(ctx.getFilesDir(), "visits");
    //noinspection ResultOfMethodCallIgnored
    d.mkdirs();
    return d;
  }

  public static File dir(Context ctx, String visitId) {
    // Strips all but letters, digits and hyphens, e.g. "ab/../c" becomes "abc"; the folder is
    // created on every call, even for lookups.
    File d = new File(root(ctx), visitId.replaceAll("[^a-zA-Z0-9-]", ""));
    //noinspection ResultOfMethodCallIgnored
    d.mkdirs();
    return d;
  }

  public static File piece(Context ctx, String visitId, int n) {
    // Six-digit zero padding, e.g. piece 7 is 000007.aac, so names sort in number order.
    return new File(dir(ctx, visitId), String.format("%06d.aac", n));
  }

  // --- auth handed over by the web app (stored locally, used unattended) ---

  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("bb_recorder", Context.MODE_PRIVATE);
  }

  public static void saveAuth(Context ctx, String base, String token) {
    prefs(ctx).edit().putString("base", base).putString("token", token).apply();
  }

  public static String base(Context ctx) {
    return prefs(ctx).getString("base", "https://recorder.example");
  }

  public static String token(Context ctx) {
    // An empty token means not logged in; upload then sends nothing.
    return prefs(ctx).getString("token", "");
  }

  public static void setActive(Context ctx, String visitId) {
    prefs(ctx).edit().putString("active", visitId).apply();
  }

  public static String active(Context ctx) {
    return prefs(ctx).getString("active", null);
  }

  // --- visit metadata ------------------------------------------------------

  public static synchronized JSONObject read(Context ctx, String visitId) {
    try {
      File f = new File(dir(ctx, visitId), "visit.json");
      if (!f.exists()) return null;
      // Any read or parse error returns null, so a damaged file looks the same as a missing visit.
      byte[] b = new byte[(int) f.length()];
      try (FileInputStream in = new FileInputStream(f)) {
        int off = 0;
        while (off < b.length) {
          int n = in.read(b, off, b.length - off);
          if (n < 0) break;
          off += n;
        }
      }
      return new JSONObject(new String(b, StandardCharsets.UTF_8));
    } catch (Exception e) { return null; }
  }

  public static synchronized void write(Context ctx, JSONObject v) {
    try {
      File d = dir(ctx, v.getString("id"));
      File f = new File(d, "visit.json");
      File tmp = new File(d, "visit.json.tmp");
      try (FileOutputStream out = new FileOutputStream(tmp)) {
        out.write(v.toString().getBytes(StandardCharsets.UTF_8));
        // Synced before the rename so the file replacing visit.json is already on disk.
        out.getFD().sync();
      }
      //noinspection ResultOfMethodCallIgnored
      tmp.renameTo(f);
    } catch (Exception ignore) {}
  }

  public static List<JSONObject> all(Context ctx) {
    List<JSONObject> out = new ArrayList<>();
    File[] ds = root(ctx).listFiles();
    if (ds == null) return out;
    // Most recently modified folder first.
    Arrays.sort(ds, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
    for (File d : ds) {
      JSONObject v = read(ctx, d.getName());
      if (v != null) out.add(v);
    }
    return out;
  }

  // --- pieces --------------------------------------------------------------

  public static int piecesOnDisk(Context ctx, String visitId) {
    int n = 0;
    while (piece(ctx, visitId, n).exists()) n++;
    return n;
  }

  public static boolean isConfirmed(JSONObject v, int n) {
    JSONArray c = v.optJSONArray("confirmed");
    if (c == null) return false;
    // Entries that are not numbers read as -1 and never match.
    for (int i = 0; i < c.length(); i++) if (c.optInt(i, -1) == n) return true;
    return false;
  }

  public static void confirm(JSONObject v, int n) {
    try {
      if (isConfirmed(v, n)) return;
      JSONArray c = v.optJSONArray("confirmed");
      if (c == null) { c = new JSONArray(); v.put("confirmed", c); }
      c.put(n);
    } catch (Exception ignore) {}
  }

  // --- integrity + housekeeping ---------------------------------------------

  public static String sha256(File f) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    byte[] buf = new byte[65536];
    try (FileInputStream in = new FileInputStream(f)) {
      int n;
      while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
    }
    StringBuilder sb = new StringBuilder();
    // Lowercase hex, two digits per byte, 64 characters in all.
    for (byte x : md.digest()) sb.append(String.format("%02x", x));
    return sb.toString();
  }

  public static long freeMB(Context ctx) {
    return ctx.getFilesDir().getUsableSpace() / (1024 * 1024);
  }

  /** Status object for the queue screen — no hashes, no tokens. */
  public static JSONObject summary(Context ctx, JSONObject v) {
    JSONObject s = new JSONObject();
    try {
      String id = v.getString("id");
      boolean fin = v.optBoolean("finished");
      // Finished visits use the stored count; otherwise every contiguous piece on disk counts.
      int seg = fin ? v.optInt("count", 0) : piecesOnDisk(ctx, id);
      JSONArray c = v.optJSONArray("confirmed");
      int conf = c == null ? 0 : c.length();
      s.put("id", id);
      s.put("title", v.optString("title", "Doctor visit"));
      s.put("segments", Math.max(seg, conf));
      s.put("confirmed", v.optBoolean("uploaded") ? Math.max(seg, conf) : conf);
      // Uploaded wins, then unfinished shows recording, then the uploading flag, otherwise saved.
      s.put("state", v.optBoolean("uploaded") ? "uploaded"
          : !fin ? "recording" : v.optBoolean("uploading") ? "uploading" : "saved");
      s.put("percent", seg == 0 ? 0
          : Math.min(100, Math.round(100f * s.getInt("confirmed") / seg)));
      s.put("doneAt", v.optLong("doneAt", 0));
      s.put("startedAt", v.optString("startedAt"));
    } catch (Exception ignore) {}
    return s;
  }
}
