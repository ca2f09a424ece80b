/*
 * Uploads recorded visits from the on-disk store to a server as WorkManager background jobs, and
 * reminds the user when a visit stays unsent. kick queues a one-off run plus a periodic one, both
 * needing a network. Each run takes a process-wide lock, closes abandoned unfinished visits, then
 * walks every stored visit. For each visit, upload registers it, marks pieces the server already
 * holds by matching SHA-256, PUTs the rest and posts finish once recording is over. Progress is
 * merged into the visit file through save, and the UI queue is refreshed as it goes.
 */
package com.peltarex.app;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadWorker extends Worker {
  public UploadWorker(Context c, WorkerParameters p) { super(c, p); }

  /**
   * Both upload requests in kick use this, so a run waits until a network of any kind is
   * connected.
   */
  static Constraints online() {
    return new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED).build();
  }

  /** Kick an upload now plus a periodic check whenever the network is up. */
  public static void kick(Context ctx) {
    WorkManager wm = WorkManager.getInstance(ctx);
    // REPLACE cancels a pending or running one-off upload and queues this one, so repeated kicks
    // collapse into one run; failed runs back off exponentially starting from 15 seconds.
    wm.enqueueUniqueWork("bb-upload", ExistingWorkPolicy.REPLACE,
        new OneTimeWorkRequest.Builder(UploadWorker.class)
            .setConstraints(online())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .build());
    // KEEP leaves an existing periodic job and its schedule untouched, so calling kick on every
    // plugin load never stacks periodic jobs.
    wm.enqueueUniquePeriodicWork("bb-upload-net", ExistingPeriodicWorkPolicy.KEEP,
        new PeriodicWorkRequest.Builder(UploadWorker.class, 15, TimeUnit.MINUTES)
            .setConstraints(online()).build());
  }

  public static void remindIfNotUploaded(Context ctx, String id) {
    // KEEP means a second call for the same id keeps the first reminder and does not push the
    // 24-hour delay back.
    WorkManager.getInstance(ctx).enqueueUniqueWork("bb-remind-" + id,
        ExistingWorkPolicy.KEEP,
        new OneTimeWorkRequest.Builder(Reminder.class)
            .setInitialDelay(24, TimeUnit.HOURS)
            .setInputData(new Data.Builder().putString("id", id).build())
            .build());
  }

  /**
   * One upload pass at a time. The periodic check and a kick can run together, and a run that a
   * kick replaced goes on to the end of its pass; two passes would rewrite the same visits.
   */
  private static final ReentrantLock PASS = new ReentrantLock();

  /**
   * Returns success only when every visit not already uploaded got through upload in this pass; a
   * false result, an exception or a missing token makes WorkManager retry under the backoff.
   */
  @Override public Result doWork() {
    // The pass under way sends what is there; this run tries again after it.
    if (!PASS.tryLock()) return Result.retry();
    try {
      Context ctx = getApplicationContext();
      // Runs before the visits are listed, so visits it has just closed are read as finished in
      // this same pass.
      recoverAfterCrash(ctx);
      boolean allDone = true;
      for (JSONObject v : VisitStore.all(ctx)) {
        // Already-uploaded visits only get housekeeping: audio deleted now, the whole folder once
        // two days have passed.
        if (v.optBoolean("uploaded")) { cleanup(ctx, v); continue; }
        try {
          if (!upload(ctx, v)) allDone = false;
        } catch (Exception e) {
          Log.w("BBUpload", "upload " + v.optString("id"), e);
          allDone = false;
        } finally {
          // Clears the uploading flag even after an exception so the queue screen never keeps
          // showing an upload; errors here are swallowed so the loop reaches the other visits.
          try { v.put("uploading", false); save(ctx, v); } catch (Exception ignore) {}
        }
      }
      // One last queue push reflects cleanups and cleared flags from the whole pass.
      VisitRecorderPlugin.emitQueue();
      return allDone ? Result.success() : Result.retry();
    } finally {
      PASS.unlock();
    }
  }

  /** Unfinished visits that are neither being recorded nor the active one are
   *  closed from what's on disk, with a gap noting the unexpected end. */
  static void recoverAfterCrash(Context ctx) {
    for (JSONObject v : VisitStore.all(ctx)) {
      if (v.optBoolean("finished")) continue;
      String id = v.optString("id");
      // Skips the visit the recorder service is on now and the one stored as active, which plugin
      // load may resume; any other unfinished visit is treated as ended.
      boolean alive = RecorderService.running && id.equals(RecorderService.visitId);
      if (alive) continue;
      if (id.equals(VisitStore.active(ctx))) continue;
      try {
        v.put("finished", true);
        // The count is the number of contiguous pieces from 0, e.g. files 0 to 4 give 5.
        v.put("count", VisitStore.piecesOnDisk(ctx, id));
        v.put("endedAt", Instant.now().toString());
        JSONArray gaps = v.optJSONArray("gaps");
        if (gaps == null) { gaps = new JSONArray(); v.put("gaps", gaps); }
        // The gap sits at recordedMs in seconds (e.g. 90500 ms gives 90.5) with zero length;
        // recordedMs defaults to 0.
        gaps.put(new JSONObject().put("at", v.optLong("recordedMs", 0) / 1000.0)
            .put("seconds", 0).put("why", "the recording ended unexpectedly (everything up to then was kept)"));
        // Written straight through VisitStore, replacing the whole file, not merged like save
        // does.
        VisitStore.write(ctx, v);
      } catch (Exception ignore) {}
    }
  }

  /**
   * Returns true only when the server accepted finish and the visit is marked uploaded; any false
   * leaves confirmed pieces recorded for the next pass.
   */
  private static boolean upload(Context ctx, JSONObject v) throws Exception {
    String id = v.getString("id");
    String base = VisitStore.base(ctx);
    String tok = VisitStore.token(ctx);
    // With no token stored nothing is sent and the visit stays queued.
    if (tok.isEmpty()) return false;

    // Set before any network call so the queue screen shows the visit as uploading during the
    // pass.
    v.put("uploading", true);
    save(ctx, v); VisitRecorderPlugin.emitQueue();

    JSONObject start = new JSONObject()
        .put("id", id).put("title", v.optString("title"))
        .put("consent", true).put("consent_at", v.optString("consentAt"))
        .put("started_at", v.optString("startedAt"));
    // The start request is sent again on every pass; only 401 stops the visit here.
    int code = http(base + "/api/visit/start", "POST", tok, start.toString()
        .getBytes(StandardCharsets.UTF_8), "application/json", null, null);
    if (code == 401) return false;        // logged out — keep everything safe
    // any other code → carry on with the local state

    // Mark pieces the server already holds with a matching hash as confirmed.
    StringBuilder st = new StringBuilder();
    // Used only on 200; a piece counts as confirmed only if its local file exists and its hash
    // equals the server's.
    if (http(base + "/api/visit/" + id + "/status", "GET", tok, null, null, null, st) == 200) {
      JSONArray received = new JSONObject(st.toString()).optJSONArray("received");
      for (int i = 0; received != null && i < received.length(); i++) {
        JSONObject p = received.getJSONObject(i);
        int n = p.getInt("n");
        File f = VisitStore.piece(ctx, id, n);
        if (f.exists() && VisitStore.sha256(f).equals(p.getString("sha256")))
          VisitStore.confirm(v, n);
      }
      save(ctx, v);
    }

    boolean finished = v.optBoolean("finished");
    // While recording, the newest piece on disk is held back, e.g. 5 files send pieces 0 to 3;
    // once finished, the stored count is used.
    int total = finished ? v.optInt("count") : Math.max(0, VisitStore.piecesOnDisk(ctx, id) - 1);
    for (int n = 0; n < total; n++) {
      if (VisitStore.isConfirmed(v, n)) continue;
      File f = VisitStore.piece(ctx, id, n);
      if (!f.exists()) continue;
      String hash = VisitStore.sha256(f);
      StringBuilder resp = new StringBuilder();
      // The hash travels in X-SHA256, and the first piece that fails ends the pass so later pieces
      // wait for the next one.
      int sc = http(base + "/api/visit/" + id + "/segment/" + n, "PUT", tok, null,
          "application/octet-stream", f, resp, hash);
      if (sc == 200 && hash.equals(new JSONObject(resp.toString()).optString("sha256"))) {
        VisitStore.confirm(v, n);    // server reported the same hash
        // Saved per piece so confirmations survive a crash part way through.
        save(ctx, v);
        VisitRecorderPlugin.emitQueue();
      } else {
        return false;                                 // retried later by WorkManager
      }
    }
    // Unfinished visits return false so WorkManager retries until recording ends.
    if (!finished) return false;                        // still recording

    JSONObject fin = new JSONObject().put("count", total)
        .put("ended_at", v.optString("endedAt"))
        .put("gaps", v.optJSONArray("gaps") == null ? new JSONArray() : v.optJSONArray("gaps"));
    StringBuilder body = new StringBuilder();
    code = http(base + "/api/visit/" + id + "/finish", "POST", tok,
        fin.toString().getBytes(StandardCharsets.UTF_8),
        "application/json", null, body);
    // Example: confirmed [0,1,2,3] and missing [2] leave [0,1,3], so the next pass PUTs piece 2
    // again.
    if (code == 409) {       // server wants pieces first
      JSONArray missing = new JSONObject(body.toString()).optJSONArray("missing");
      // treat server-missing as not-confirmed so the next loop re-PUTs
      JSONArray keep = new JSONArray();
      JSONArray conf = v.optJSONArray("confirmed");
      for (int i = 0; conf != null && i < conf.length(); i++) {
        boolean m = false;
        for (int j = 0; missing != null && j < missing.length(); j++)
          if (missing.getInt(j) == conf.getInt(i)) m = true;
        if (!m) keep.put(conf.getInt(i));
      }
      v.put("confirmed", keep);
      save(ctx, v);
      return false;
    }
    if (code != 200) return false;

    // doneAt starts the two-day clock that cleanup uses to remove the folder.
    v.put("uploaded", true);
    v.put("doneAt", System.currentTimeMillis());
    save(ctx, v);
    cleanup(ctx, v);
    return true;
  }

  /**
   * Writes what a pass keeps (uploading, confirmed, uploaded, doneAt) onto the visit as it is on
   * disk now, so what the recorder wrote during the pass (progress, gaps, the finish) stays.
   */
  private static void save(Context ctx, JSONObject v) throws Exception {
    // Locks the same monitor as VisitStore's synchronized read and write, so this read-merge-write
    // is not interleaved with their other callers; if the file is gone, v is written as is.
    synchronized (VisitStore.class) {
      JSONObject now = VisitStore.read(ctx, v.getString("id"));
      if (now == null) now = v;
      for (String k : new String[] {"uploading", "confirmed", "uploaded", "doneAt"})
        if (v.has(k)) now.put(k, v.get(k));
      VisitStore.write(ctx, now);
    }
  }

  private static void cleanup(Context ctx, JSONObject v) {
    String id = v.optString("id");
    File dir = VisitStore.dir(ctx, id);
    // listFiles can return null, so an empty array stands in for it; only .aac pieces go here,
    // visit.json stays.
    for (File f : dir.listFiles() == null ? new File[0] : dir.listFiles())
      if (f.getName().endsWith(".aac")) f.delete();     // AUDIO only — record kept
    // two days after upload the whole folder goes
    if (System.currentTimeMillis() - v.optLong("doneAt", 0) > 2L * 24 * 3600 * 1000) {
      // A missing doneAt reads as 0, which always counts as older than two days, so the folder
      // goes at once.
      for (File f : dir.listFiles() == null ? new File[0] : dir.listFiles()) f.delete();
      dir.delete();
    }
  }

  private static int http(String url, String method, String token, byte[] body,
                          String ctype, File bodyFile, StringBuilder respOut) throws Exception {
    return http(url, method, token, body, ctype, bodyFile, respOut, null);
  }
  /**
   * Returns the status code; for codes below 400 the body is read from the input stream, otherwise
   * from the error stream, and appended to respOut if given. A file body streams in 64 KiB chunks
   * with a fixed length, so the piece is never held in memory whole.
   */
  private static int http(String url, String method, String token, byte[] body,
                          String ctype, File bodyFile, StringBuilder respOut,
                          String sha) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(20000); c.setReadTimeout(60000);
    c.setRequestMethod(method);
    c.setRequestProperty("Authorization", "Bearer " + token);
    if (sha != null) c.setRequestProperty("X-SHA256", sha);
    if (body != null || bodyFile != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", ctype);
      if (bodyFile != null) c.setFixedLengthStreamingMode(bodyFile.length());
      else c.setFixedLengthStreamingMode(body.length);
      try (OutputStream out = c.getOutputStream()) {
        if (bodyFile != null) {
          try (InputStream in = new FileInputStream(bodyFile)) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
          }
        } else out.write(body);
      }
    }
    int code = c.getResponseCode();
    if (respOut != null) {
      InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
      if (in != null) {
        respOut.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        in.close();
      }
    }
    c.disconnect();
    return code;
  }

  /**
   * Runs 24 hours after remindIfNotUploaded; if the visit still exists and is not uploaded it
   * posts a notification and kicks an upload. It always reports success, so it never repeats.
   */
  public static class Reminder extends Worker {
    public Reminder(Context c, WorkerParameters p) { super(c, p); }
    @Override public Result doWork() {
      Context ctx = getApplicationContext();
      JSONObject v = VisitStore.read(ctx, getInputData().getString("id"));
      if (v != null && !v.optBoolean("uploaded")) {
        RecorderService.channels(ctx);
        // A SecurityException from notify is ignored so the upload is still kicked.
        try {
          ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(7003,
              new NotificationCompat.Builder(ctx, RecorderService.CH_ALERT)
                  .setSmallIcon(android.R.drawable.stat_sys_upload)
                  .setContentTitle("Your visit recording is still on this phone")
                  .setContentText("Open Visit Keeper on Wi-Fi so it can finish uploading.")
                  .setAutoCancel(true).build());
        } catch (SecurityException ignore) {}
        UploadWorker.kick(ctx);
      }
      return Result.success();
    }
  }
}
