/*
 * Shares the per-test setup: a new server on a free port serving token "tok" and saving into a
 * temporary folder, and a new host built before each test and closed after it. record() starts the
 * app when needed, answers the microphone prompt, starts a visit and lets device time run.
 */
package com.peltarex.app;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import stubs.RecorderServer;

/** What the tests share: the app on its host, and the recorder server stand-in with token "tok". */
abstract class OnThePhone {
  static final String ID = "visit-0001";
  @Rule public TemporaryFolder held = new TemporaryFolder();
  RecorderServer server;
  AppHost host;

  @Before public void phone() throws Exception {
    // Port 0 lets the server pick a free port, which base() reads back.
    server = new RecorderServer(0, "tok", held.getRoot().toPath());
    host = new AppHost();
  }

  @After public void end() {
    // Ends recording before stopping the server, so no upload is in flight when the server goes
    // away.
    host.close();
    server.stop();
  }

  String base() { return "http://127.0.0.1:" + server.port(); }

  JSONObject visit(String id, String base) throws Exception {
    return new JSONObject().put("id", id).put("token", "tok").put("base", base).put("title", "Dr. Ames");
  }

  /** Starts the app if it isn't yet, allows the microphone and records a visit for some seconds. */
  void record(JSONObject visit, double seconds) throws Exception {
    // Tests that listen for events call start() themselves first; the null check keeps it from
    // running twice.
    if (host.bridge == null) host.start();
    host.call("requestMic", null);
    assertTrue(host.data("start", visit).getBoolean("ok"));
    host.waitSeconds(seconds);
  }

  JSONObject stored(String id) { return VisitStore.read(host.app, id); }
}
