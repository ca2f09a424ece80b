/*
 * Each test runs one job the way a user would: a fresh host from OnThePhone, plugin calls and
 * device-time waits, then checks on the plugin's replies, the visit VisitStore saved, the recorder
 * service, notifications, WorkManager's jobs and what reached the server. adtsFrames walks a
 * recorded piece frame by frame and checks each header.
 */
package com.peltarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.pm.PackageManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a job, each run as a user runs it: the app on its host, the web app's calls. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends OnThePhone {
  /**
   * A visit whose base points at the live test server.
   */
  JSONObject visit(String id) throws Exception { return visit(id, base()); }

  /** Checks that a piece is ADTS frames end to end (AAC-LC, 16 kHz, mono); returns their count. */
  static int adtsFrames(byte[] b) {
    int frames = 0;
    // Each pass checks one frame's header and jumps by its length, so the loop ends exactly at the
    // array's end or an assertion fails.
    for (int at = 0; at < b.length; frames++) {
      // Every frame must begin with the same fixed header bytes.
      assertEquals(0xFF, b[at] & 0xFF);
      assertEquals(0xF1, b[at + 1] & 0xFF);
      assertEquals(0x60, b[at + 2] & 0xFF);                      // LC, 16 kHz
      // The channel setting straddles bytes 2 and 3.
      assertEquals(1, ((b[at + 2] & 1) << 2) | ((b[at + 3] & 0xC0) >> 6));   // mono
      // A 13-bit frame length, header included, spread over bytes 3 to 5; for example 0x40, 0x01,
      // 0x20 give 0 + 8 + 1 = 9.
      int len = ((b[at + 3] & 3) << 11) | ((b[at + 4] & 0xFF) << 3) | ((b[at + 5] & 0xFF) >> 5);
      // A 7-byte header alone would mean an empty frame, and a zero length would stop the walk
      // from advancing.
      assertTrue(len > 7);
      at += len;
      // The last frame must end inside the piece.
      assertTrue(at <= b.length);
    }
    return frames;
  }

  @Test public void appStartLoadsThePluginAndResumesTheActiveVisit() throws Exception {
    // Granted permission and an unfinished active visit before start, so the app should resume
    // recording and log a gap for the time it was closed.
    shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    VisitStore.write(host.app, new JSONObject().put("id", ID).put("finished", false));
    VisitStore.setActive(host.app, ID);
    host.start();
    assertNotNull(host.bridge.getPlugin("VisitRecorder"));
    assertTrue(RecorderService.running);
    assertEquals(ID, RecorderService.visitId);
    assertTrue(stored(ID).getJSONArray("gaps").getJSONObject(0).getString("why")
        .startsWith("the app was closed"));
  }

  @Test public void preflightReportsBatteryStorageAndMicrophone() throws Exception {
    JSONObject p = host.start().data("preflight", null);
    // 45 of scale 100 from the host's battery broadcast; mic is still "prompt" since nothing was
    // granted.
    assertEquals(0.45, p.getDouble("battery"), 1e-9);
    assertFalse(p.getBoolean("charging"));
    assertTrue(p.getLong("freeMB") > 0);
    assertEquals("prompt", p.getString("mic"));
    assertEquals("android", p.getString("platform"));
  }

  @Test public void requestMicAsksAndReportsTheAnswer() throws Exception {
    // pump() taps Allow on the prompt the plugin raises.
    assertEquals("granted", host.start().data("requestMic", null).getString("mic"));
    assertEquals(PackageManager.PERMISSION_GRANTED,
        host.app.checkSelfPermission(Manifest.permission.RECORD_AUDIO));
  }

  @Test public void startRefusesUntilAllIsInPlaceThenRecords() throws Exception {
    host.start();
    // Order matters: the microphone is checked first, then bad ids or a missing token are refused
    // before anything is stored, then a valid start, then a second start while recording.
    assertTrue(host.error("start", visit(ID)).startsWith("Allow the microphone"));
    host.call("requestMic", null);
    assertEquals("Missing visit details.", host.error("start", visit("short")));
    assertEquals("Missing visit details.", host.error("start", visit("visit/../0001")));
    JSONObject noToken = visit(ID);
    noToken.remove("token");
    assertEquals("Missing visit details.", host.error("start", noToken));
    assertNull(stored(ID));
    assertTrue(host.data("start", visit(ID)).getBoolean("ok"));
    assertEquals("Already recording.", host.error("start", visit("visit-0002")));
    assertEquals("Dr. Ames", stored(ID).getString("title"));
    assertEquals(ID, VisitStore.active(host.app));
    assertEquals("tok", VisitStore.token(host.app));
    assertTrue(RecorderService.running);
    assertEquals(RecorderService.NOTE_ID, shadowOf(host.service()).getLastForegroundNotificationId());
  }

  @Test public void recordingWritesTenSecondAdtsPieces() throws Exception {
    record(visit(ID), 25);
    // 25 seconds at ten seconds a piece leaves two full pieces and a third still open.
    assertEquals(3, VisitStore.piecesOnDisk(host.app, ID));
    for (int n = 0; n < 2; n++)   // 100 ms of sound makes one frame
      assertEquals(100, adtsFrames(Files.readAllBytes(VisitStore.piece(host.app, ID, n).toPath())));
    // Allows for recording starting a little after the wait begins.
    assertTrue(stored(ID).getLong("recordedMs") >= 24000);
  }

  @Test public void stopFinishesTheVisit() throws Exception {
    String state = host.start().listen("state");
    // A base where the upload does not go through, so the reminder job stays enqueued.
    record(visit(ID, "http://127.0.0.1:1"), 12);
    host.call("stop", null);
    host.waitSeconds(1);
    JSONObject v = stored(ID);
    assertTrue(v.getBoolean("finished"));
    assertEquals(2, v.getInt("count"));
    assertFalse(v.getString("endedAt").isEmpty());
    // 12 seconds of sound fills one piece and part of a second, hence count 2.
    assertEquals(12, v.getLong("recordedMs") / 1000);
    assertNull(VisitStore.active(host.app));
    assertFalse(RecorderService.running);
    assertNull(host.service());
    // The last state event pushed must say recording is over.
    assertFalse(AppHost.reply(state).getJSONObject("data").getBoolean("recording"));
    assertEquals(0, shadowOf(host.app.getSystemService(NotificationManager.class)).size());
    assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(host.app)
        .getWorkInfosForUniqueWork("bb-remind-" + ID).get().get(0).getState());
  }

  @Test public void stateAnswersAndIsPushed() throws Exception {
    String event = host.start().listen("state");
    record(visit(ID), 3);
    JSONObject s = host.data("state", null);
    assertTrue(s.getBoolean("recording"));
    assertEquals(ID, s.getString("id"));
    assertEquals(3, s.getInt("seconds"));
    assertFalse(s.getBoolean("interrupted"));
    assertEquals(0, s.getInt("gaps"));
    assertEquals(ID, AppHost.reply(event).getJSONObject("data").getString("id"));
  }

  /**
   * The first visit is stopped and uploaded during the 5-second wait, and the second is still
   * recording when the queue is read.
   */
  @Test public void queueListsVisitsNewestFirstAndIsPushed() throws Exception {
    String event = host.start().listen("queue");
    record(visit("visit-0001"), 11);
    host.call("stop", null);
    host.waitSeconds(5);
    record(visit("visit-0002"), 3);
    JSONArray q = host.data("queue", null).getJSONArray("visits");
    assertEquals(2, q.length());
    JSONObject newest = q.getJSONObject(0), older = q.getJSONObject(1);
    assertEquals("visit-0002", newest.getString("id"));
    assertEquals("recording", newest.getString("state"));
    assertEquals("visit-0001", older.getString("id"));
    assertEquals("Dr. Ames", older.getString("title"));
    assertEquals(2, older.getInt("segments"));
    assertEquals(2, older.getInt("confirmed"));
    assertEquals("uploaded", older.getString("state"));
    assertEquals(100, older.getInt("percent"));
    assertTrue(older.getLong("doneAt") > 0);
    assertFalse(older.getString("startedAt").isEmpty());
    JSONArray pushed = AppHost.reply(event).getJSONObject("data").getJSONArray("visits");
    // The pushed queue lists the older visit last, matching the answered queue entry exactly.
    assertEquals(older.toString(), pushed.getJSONObject(pushed.length() - 1).toString());
  }

  @Test public void uploadSendsEveryPieceToTheServer() throws Exception {
    record(visit(ID), 25);
    host.call("stop", null);
    host.waitSeconds(10);
    // The server keeps uploads under the temporary folder, one file per piece.
    assertEquals("[0, 1, 2]", server.pieces(ID).keySet().toString());
    for (int n = 0; n < 3; n++)
      adtsFrames(Files.readAllBytes(held.getRoot().toPath().resolve(ID + "/" + n + ".aac")));
    JSONObject v = host.data("queue", null).getJSONArray("visits").getJSONObject(0);
    assertEquals("uploaded", v.getString("state"));
    assertEquals(100, v.getInt("percent"));
    // After a full upload only the visit record stays in its folder.
    assertEquals("[visit.json]", java.util.Arrays.toString(VisitStore.dir(host.app, ID).list()));
  }

  @Test public void reminderComesADayAfterStopWhenNotUploaded() throws Exception {
    record(visit(ID, "http://127.0.0.1:1"), 11);
    host.call("stop", null);
    // At 23 hours after stop no reminder exists; one more hour and a minute must bring it.
    host.waitSeconds(23 * 3600);
    assertFalse(AppHost.notes.stream().anyMatch(n -> n.startsWith("Your visit recording")));
    host.waitSeconds(3600 + 60);
    assertTrue(AppHost.notes.stream().anyMatch(n -> n.startsWith("Your visit recording is still on this phone")));
  }
}
