/*
 * Bridges the web app to the native recorder as the Capacitor plugin VisitRecorder. preflight
 * reports battery, free space and microphone state. requestMic asks for microphone and
 * notification permissions. start saves auth, writes a new visit record, marks it active and
 * starts the recording service; stop ends it. The last loaded instance is held statically so the
 * service and upload worker can push state and queue events to JS listeners. On load it resumes an
 * unfinished active recording and kicks an upload.
 */
package com.peltarex.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(
  name = "VisitRecorder",
  permissions = {
    @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
    @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
  }
)
public class VisitRecorderPlugin extends Plugin {

  // Set by load; until then emitState and emitQueue do nothing.
  private static VisitRecorderPlugin me;

  @Override public void load() {
    me = this;
    // Resume an unfinished active recording if the service isn't running.
    String active = VisitStore.active(getContext());
    if (active != null && !RecorderService.running) {
      JSONObject v = VisitStore.read(getContext(), active);
      if (v != null && !v.optBoolean("finished"))
        RecorderService.resume(getContext(), active);
    }
    UploadWorker.kick(getContext());      // idempotent; flushes anything waiting
  }

  // --- state push to the UI ---------------------------------------------

  static JSObject stateObj() {
    JSObject o = new JSObject();
    o.put("recording", RecorderService.running);
    o.put("id", RecorderService.visitId);
    // Elapsed whole seconds since the service started, e.g. 125400 ms gives 125; 0 when not
    // recording.
    o.put("seconds", RecorderService.running
        ? (SystemClock.elapsedRealtime() - RecorderService.startedElapsed) / 1000 : 0);
    o.put("interrupted", RecorderService.interrupted);
    o.put("reason", RecorderService.reason);
    o.put("gaps", RecorderService.gaps);
    return o;
  }

  static void emitState(Context ctx) {
    if (me != null) me.notifyListeners("state", stateObj());
  }

  static void emitQueue() {
    if (me != null) me.notifyListeners("queue", queueObj(me.getContext()));
  }

  // --- queries + commands -------------------------------------------------

  private String micState() {
    PermissionState s = getPermissionState("microphone");
    return s == PermissionState.GRANTED ? "granted"
         : s == PermissionState.DENIED ? "denied" : "prompt";
  }

  @PluginMethod
  public void preflight(PluginCall call) {
    // Registering a null receiver just returns the sticky battery intent, or null if none.
    Intent bat = getContext().registerReceiver(null,
        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    JSObject r = new JSObject();
    if (bat != null) {
      int lvl = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = bat.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
      int status = bat.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      // Level over scale, e.g. 45 of 100 gives 0.45; left out when the level is missing.
      if (lvl >= 0) r.put("battery", lvl / (double) scale);
      r.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING
          || status == BatteryManager.BATTERY_STATUS_FULL);
    }
    r.put("freeMB", VisitStore.freeMB(getContext()));
    r.put("mic", micState());
    r.put("platform", "android");
    call.resolve(r);
  }

  @PluginMethod
  public void requestMic(PluginCall call) {
    // The notification permission only exists from Android 13, so below that the microphone alone
    // is enough.
    if (getPermissionState("microphone") == PermissionState.GRANTED
        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || getPermissionState("notifications") == PermissionState.GRANTED)) {
      JSObject r = new JSObject(); r.put("mic", "granted"); call.resolve(r); return;
    }
    requestPermissionForAliases(new String[]{ "microphone", "notifications" }, call, "afterMic");
  }

  @PermissionCallback
  private void afterMic(PluginCall call) {
    // Reports only the microphone outcome; a refused notification permission does not fail the
    // call.
    JSObject r = new JSObject(); r.put("mic", micState()); call.resolve(r);
  }

  @PluginMethod
  public void start(PluginCall call) {
    if (RecorderService.running) { call.reject("Already recording."); return; }
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      call.reject("Allow the microphone for Visit Keeper first."); return;
    }
    String id = call.getString("id"), tok = call.getString("token");
    String base = call.getString("base", "https://recorder.example");
    // The id must be 8 to 64 letters, digits or hyphens, as it also names the visit folder; the
    // token only has to be present.
    if (id == null || !id.matches("[a-zA-Z0-9-]{8,64}") || tok == null) {
      call.reject("Missing visit details."); return;
    }
    // Free space is checked in whole megabytes; under 50 refuses to start.
    if (VisitStore.freeMB(getContext()) < 50) {
      call.reject("The phone is almost out of space — free some up first."); return;
    }
    try {
      // Auth is stored first so the upload worker can send this visit later without the web app.
      VisitStore.saveAuth(getContext(), base, tok);
      JSONObject rec = new JSONObject()
          .put("id", id).put("title", call.getString("title", "Doctor visit"))
          .put("consentAt", call.getString("consentAt", ""))
          .put("startedAt", Instant.now().toString())
          .put("finished", false)
          .put("confirmed", new JSONArray()).put("gaps", new JSONArray());
      VisitStore.write(getContext(), rec);
      VisitStore.setActive(getContext(), id);
      RecorderService.begin(getContext(), id);
      call.resolve(new JSObject().put("ok", true));
    } catch (Exception e) {
      call.reject("Could not start recording: " + e.getMessage());
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // Resolves ok without waiting for the service to finish stopping.
    RecorderService.end(getContext());
    call.resolve(new JSObject().put("ok", true));
  }

  @PluginMethod
  public void state(PluginCall call) { call.resolve(stateObj()); }

  @PluginMethod
  public void queue(PluginCall call) { call.resolve(queueObj(getContext())); }

  static JSObject queueObj(Context ctx) {
    JSArray arr = new JSArray();
    for (JSONObject v : VisitStore.all(ctx))
      arr.put(VisitStore.summary(ctx, v));
    JSObject r = new JSObject(); r.put("visits", arr);
    return r;
  }

  @PluginMethod
  public void uploadNow(PluginCall call) {
    UploadWorker.kick(getContext());
    call.resolve(new JSObject().put("ok", true));
  }
}
