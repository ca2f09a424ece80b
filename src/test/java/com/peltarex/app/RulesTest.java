/*
 * Pins down the rules the recording and upload jobs rest on: how gaps and alerts are logged, how
 * pieces and summaries are counted, and how uploads handle bad tokens, missing or mismatched
 * pieces, overlapping runs and crash leftovers. arrange() writes a visit and its pieces straight
 * to the phone's storage, so start-up behaviour can be checked without recording; until() polls in
 * real time for work on background threads.
 */
package com.peltarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The rules the jobs rest on: gaps and alerts, the visit queue, and the upload's error paths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends OnThePhone {
  /**
   * Records against an address where uploads do not go through.
   */
  void record(double seconds) throws Exception { record(visit(ID, "http://127.0.0.1:1"), seconds); }

  /** A visit as a crash or an earlier run left it on the phone, with its pieces. */
  void arrange(JSONObject v, String... pieces) throws Exception {
    // The fields given are overwritten with this test's id, title and start time.
    VisitStore.write(host.app, v.put("id", ID).put("title", "Dr. Ames").put("startedAt", "2026-12-16T09:00:00Z"));
    for (int n = 0; n < pieces.length; n++)
      Files.writeString(VisitStore.piece(host.app, ID, n).toPath(), pieces[n]);
    // Auth points at the live server with the right token, so start-up uploads can reach it.
    VisitStore.saveAuth(host.app, base(), "tok");
  }

  JSONObject stored() { return stored(ID); }

  List<String> gaps() throws Exception {
    JSONArray g = stored().getJSONArray("gaps");
    String[] why = new String[g.length()];
    for (int i = 0; i < why.length; i++) why[i] = g.getJSONObject(i).getString("why");
    return List.of(why);
  }

  long alerts(String title) {
    // Matches by title prefix with its colon, as notes are stored as "title: text".
    return AppHost.notes.stream().filter(n -> n.startsWith(title + ":")).count();
  }

  Path onServer(int n) { return held.getRoot().toPath().resolve(ID + "/" + n + ".aac"); }

  @Test public void microphoneFailuresAreGapsRetriedWithAnAlertOnTheFirstAndEverySixth() throws Exception {
    record(2);
    // Six reads fail in a row; the first and the sixth each raise an alert, giving two alerts and
    // six gaps.
    host.mic.failures = 6;
    host.waitSeconds(25);
    assertEquals(6, gaps().stream().filter("the microphone stopped"::equals).count());
    assertEquals(2, alerts("Recording interrupted"));
    assertTrue(RecorderService.running);
    assertTrue(VisitStore.piecesOnDisk(host.app, ID) >= 2);
  }

  @Test public void aPieceFileThatWontOpenIsRetriedWithNoEncoderLeftHeld() throws Exception {
    // Piece 0's path is a link into a folder that does not exist, so opening it for writing fails.
    Files.createSymbolicLink(VisitStore.piece(host.app, ID, 0).toPath(), Path.of("/nowhere/000000.aac"));
    record(2);
    assertTrue(gaps().stream().filter("the microphone stopped"::equals).count() >= 2);
    // A codec left unreleased by each failed attempt would raise this count past one.
    assertTrue(AppHost.Codecs.held.get() <= 1);          // at most the attempt under way
  }

  @Test public void aPhoneCallSilencingThisRecorderIsAGap() throws Exception {
    String state = host.start().listen("state");
    record(2);
    // The recorder's audio session id is private, so reflection reads it.
    int mine = ReflectionHelpers.getField(host.service(), "mySession");
    AudioManager am = host.app.getSystemService(AudioManager.class);
    // A silenced recording on another session must not count as an interruption.
    shadowOf(am).setActiveRecordingConfigurations(List.of(config(mine + 1, true)), true);
    assertFalse(RecorderService.interrupted);
    shadowOf(am).setActiveRecordingConfigurations(List.of(config(mine, true)), true);
    host.settle();
    assertTrue(RecorderService.interrupted);
    assertEquals("a phone call", AppHost.reply(state).getJSONObject("data").getString("reason"));
    host.waitSeconds(3);
    shadowOf(am).setActiveRecordingConfigurations(List.of(config(mine, false)), true);
    assertFalse(RecorderService.interrupted);
    JSONObject gap = stored().getJSONArray("gaps").getJSONObject(0);
    assertEquals("a phone call or another app used the microphone", gap.getString("why"));
    // The gap runs from silencing to unsilencing, about the 3 seconds waited.
    assertEquals(3.0, gap.getDouble("seconds"), 0.2);
  }

  static AudioRecordingConfiguration config(int session, boolean silenced) {
    AudioFormat mono = new AudioFormat.Builder().setSampleRate(16000)
        .setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
    // The session id and the silenced flag are the arguments the recorder reacts to.
    return new AudioRecordingConfiguration(0, session, MediaRecorder.AudioSource.MIC, mono, mono, 0,
        "com.peltarex.app", 0, silenced, MediaRecorder.AudioSource.MIC,
        new AudioEffect.Descriptor[0], new AudioEffect.Descriptor[0]);
  }

  @Test public void anOsRestartPicksTheActiveVisitBackUpWithAGap() throws Exception {
    // A null intent is the OS restarting the service; with no active visit it stops itself and
    // settle() destroys it.
    host.deliver(null);                         // nothing active: it goes home
    host.settle();
    assertFalse(RecorderService.running);
    assertTrue(host.service() == null);
    arrange(new JSONObject().put("finished", false));
    VisitStore.setActive(host.app, ID);
    shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    host.deliver(null);
    assertTrue(RecorderService.running);
    assertEquals(List.of("Android restarted the recorder"), gaps());
  }

  @Test public void aServiceKilledWhileRecordingAlerts() throws Exception {
    record(2);
    RecorderService killed = host.service();
    // Calling onDestroy directly acts as the system killing the service mid-recording.
    killed.onDestroy();
    assertTrue(AppHost.notes.get(AppHost.notes.size() - 1)
        .endsWith("your visit so far is saved on this phone."));
    assertFalse(RecorderService.running);
    // A stop start lets the killed service's worker thread end before the test finishes.
    host.deliver(new Intent(host.app, RecorderService.class).putExtra("stop", true));
    host.waitSeconds(1);
    ((Thread) ReflectionHelpers.getField(killed, "worker")).join(10_000);
  }

  @Test public void piecesCountToTheFirstMissingFileAndTheSummaryRanksStates() throws Exception {
    arrange(new JSONObject().put("finished", false).put("confirmed", new JSONArray("[0]")), "a", "b");
    // Piece 3 exists but piece 2 does not, so counting stops at two.
    VisitStore.piece(host.app, ID, 3).createNewFile();
    assertEquals(2, VisitStore.piecesOnDisk(host.app, ID));
    JSONObject v = stored(), s = VisitStore.summary(host.app, v);
    // Unfinished with 1 of 2 pieces confirmed: state recording and 50 percent.
    assertEquals("recording 2 50", s.get("state") + " " + s.get("segments") + " " + s.get("percent"));
    v.put("finished", true).put("count", 4).put("confirmed", new JSONArray("[0,1,2]"));
    s = VisitStore.summary(host.app, v);
    // Finished with 3 of 4 confirmed gives 75 percent.
    assertEquals("saved 4 3 75", s.get("state") + " " + s.get("segments") + " " + s.get("confirmed") + " " + s.get("percent"));
    assertEquals("uploading", VisitStore.summary(host.app, v.put("uploading", true)).get("state"));
    s = VisitStore.summary(host.app, v.put("uploaded", true));
    assertEquals("uploaded 4", s.get("state") + " " + s.get("confirmed"));
    s = VisitStore.summary(host.app, v.put("finished", true).put("count", 0).put("confirmed", new JSONArray()));
    // With a count of zero the percent is 0.
    assertEquals(0, s.getInt("percent"));
  }

  @Test public void aWrongTokenKeepsEverythingOnThePhone() throws Exception {
    arrange(new JSONObject().put("finished", true).put("count", 2), "a", "b");
    // A token the server refuses.
    VisitStore.saveAuth(host.app, base(), "stale");
    host.start();
    assertEquals("saved", VisitStore.summary(host.app, stored()).getString("state"));
    assertEquals(2, VisitStore.piecesOnDisk(host.app, ID));
    assertFalse(held.getRoot().toPath().resolve(ID).toFile().exists());
  }

  @Test public void piecesTheServerSaysAreMissingAreSentAgain() throws Exception {
    arrange(new JSONObject().put("finished", true).put("count", 3).put("confirmed", new JSONArray("[0,1,2]")),
        "a", "b", "c");
    host.start();
    // Confirmations are dropped at start because the server holds none of the pieces.
    assertEquals("[]", stored().getJSONArray("confirmed").toString());
    host.waitSeconds(60);
    assertEquals("[0, 1, 2]", server.pieces(ID).keySet().toString());
    assertTrue(stored().getBoolean("uploaded"));
  }

  @Test public void statusConfirmsOnlyMatchingPiecesAndUploadedAudioGoesThenTheFolder() throws Exception {
    arrange(new JSONObject().put("finished", true).put("count", 2), "a", "b");
    Files.createDirectories(onServer(0).getParent());
    Files.writeString(onServer(0), "a");
    // A modification time of zero shows whether piece 0 was rewritten.
    Files.setLastModifiedTime(onServer(0), FileTime.fromMillis(0));
    // A copy that differs from the phone's piece must be sent again.
    Files.writeString(onServer(1), "stale");
    host.start();
    assertEquals(0, Files.getLastModifiedTime(onServer(0)).toMillis());   // not sent again
    assertEquals("b", Files.readString(onServer(1)));
    assertTrue(stored().getBoolean("uploaded"));
    assertEquals(List.of("visit.json"), List.of(VisitStore.dir(host.app, ID).list()));
    // The emptied visit folder stays for 47 hours and is gone by 49.
    host.waitSeconds(47 * 3600);
    assertTrue(new File(VisitStore.root(host.app), ID).exists());
    host.waitSeconds(2 * 3600);
    assertFalse(new File(VisitStore.root(host.app), ID).exists());
  }

  /** Waits, in real time, until asked holds; false after ten seconds. */
  boolean until(Callable<Boolean> asked) throws Exception {
    // Idles the main looper each round, since work results are delivered there.
    for (long giveUp = System.nanoTime() + 10_000_000_000L; System.nanoTime() < giveUp; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (asked.call()) return true;
    }
    return false;
  }

  boolean uploadRun(Predicate<WorkInfo> asked) throws Exception {
    return until(() -> WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("bb-upload").get()
        .stream().anyMatch(asked));
  }

  @Test public void aKickWhileAPassIsUnderWayWaitsForIt() throws Exception {
    arrange(new JSONObject().put("finished", true).put("count", 2), "a", "b");
    VisitStore.saveAuth(host.app, base(), "");
    // An empty token means start-up sends nothing.
    host.start();                                      // no token: nothing is sent
    VisitStore.saveAuth(host.app, base(), "tok");
    // Holding the VisitStore lock halts the running pass, so the second kick arrives while it is
    // under way.
    synchronized (VisitStore.class) {                  // a pass under way halts where it reads visits
      UploadWorker.kick(host.app);
      assertTrue(uploadRun(w -> w.getState() == WorkInfo.State.RUNNING));
      UploadWorker.kick(host.app);                     // as each new piece does
      // The second kick must leave the work enqueued again after its first attempt, not dropped.
      assertTrue(uploadRun(w -> w.getState() == WorkInfo.State.ENQUEUED && w.getRunAttemptCount() > 0));
    }
    assertTrue(until(() -> stored().optBoolean("uploaded")));
  }

  @Test public void aVisitACrashLeftOpenIsClosedWithAGap() throws Exception {
    // An unfinished visit that is not active, as a crash leaves it, with 42 seconds recorded.
    arrange(new JSONObject().put("finished", false).put("recordedMs", 42000), "a", "b");
    VisitStore.saveAuth(host.app, "http://127.0.0.1:1", "");
    host.start();
    JSONObject v = stored();
    assertTrue(v.getBoolean("finished"));
    assertEquals(2, v.getInt("count"));
    JSONObject gap = v.getJSONArray("gaps").getJSONObject(0);
    // The gap is placed at the 42000 ms already recorded, in seconds.
    assertEquals(42.0, gap.getDouble("at"), 0);
    assertTrue(gap.getString("why").startsWith("the recording ended unexpectedly"));
  }
}
