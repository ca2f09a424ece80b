/*
 * Plays a web app from a calls file against a printing host: it turns on printing, starts the app,
 * listens for state and queue events, then replays each line as a plugin call or a device-time
 * wait. At the end it prints the visit files and ends any recording left running.
 */
package com.peltarex.app;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app on its host and plays the web app from a calls file, one JSON object a
 * line, {"methodName": "...", "options": {...}} or {"wait": seconds}. Prints every script the
 * bridge sends back, every notification, and at the end the files under the visits folder.
 * mvn -q test -Dtest=Launcher -Dcalls=calls.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void run() throws Exception {
    // Set before start so the start-up scripts are printed too.
    AppHost.print = true;
    AppHost host = new AppHost().start();
    host.listen("state");
    host.listen("queue");
    for (String line : Files.readAllLines(Path.of(System.getProperty("calls", "calls.jsonl")))) {
      // Blank lines are skipped; any other line must be a JSON object.
      if (line.isBlank()) continue;
      JSONObject c = new JSONObject(line);
      System.out.println("-> " + line);
      if (c.has("wait")) host.waitSeconds(c.getDouble("wait"));
      else host.call(c.getString("methodName"), c.optJSONObject("options"));
    }
    System.out.print(host.files());
    host.close();
  }
}
