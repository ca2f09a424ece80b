/*
 * Builds a new simulated phone for each test and drives the app through it. The constructor clears
 * static state an earlier run left in the JVM, fakes battery, network, AAC encoder and microphone,
 * and runs the startup provider; start() then launches MainActivity and takes the bridge's message
 * handler and plugin looper. Plugin calls are posted as JSON into that handler, and replies are
 * found by scanning the scripts list that the Screen shadow fills. Loopers run, services start,
 * permission prompts get answered and WorkManager is polled only inside settle() and
 * waitSeconds(), so every call returns with the phone quiet. The shadows at the end record
 * scripts, notifications and codec counts into static state that the constructor resets.
 */
package com.peltarex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app on Robolectric as Android and its web app would: starts WorkManager and
 * MainActivity, plays the phone (microphone, AAC encoder, battery, network, a user who allows
 * permissions, the services the app starts) and the web app (plugin calls posted into Capacitor's
 * bridge, the scripts it sends back). Device time passes only in {@link #waitSeconds}.
 */
final class AppHost {
  /** Every script the bridge handed the web view, in order. */
  static final List<String> scripts = new CopyOnWriteArrayList<>();
  /** Every notification the app posted, as "title: text". */
  static final List<String> notes = new CopyOnWriteArrayList<>();
  /** Whether scripts and notifications are printed as they come (the start does). */
  static boolean print;

  final Application app = RuntimeEnvironment.getApplication();
  final Mic mic = new Mic();
  ActivityController<MainActivity> activity;
  Bridge bridge;
  /**
   * The object the bridge registers as its JavaScript interface; call() posts messages straight
   * into it, as the page's script would.
   */
  private MessageHandler handler;
  /**
   * Looper of the bridge's own handler thread, where plugin methods run; pump() idles it before
   * the main looper, so the plugin work and the main-thread results it posts both finish in one
   * round.
   */
  private Looper plugins;
  /**
   * At most one controller, as Android keeps one instance of a service; it is created by the first
   * start and dropped once the service stops itself.
   */
  private ServiceController<RecorderService> service;
  /**
   * The request pump() has already granted; the shadow keeps returning the last request, so
   * comparing by identity answers each prompt once.
   */
  private ShadowActivity.PermissionsRequest answered;
  /**
   * Gives each call a distinct callback id, "1", "2" and so on, which reply() matches on.
   */
  private int calls;
  /**
   * Start ids increase across the whole host, not per service instance.
   */
  private int startId;

  /** The phone, and the app's process before anything in it starts. */
  AppHost() {
    // The lists are static and outlive a test, so each host starts them empty.
    scripts.clear();
    notes.clear();
    // Timestamps the app writes and WorkManager's schedule times count from this wall-clock value;
    // working() reads the same simulated clock.
    SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());   // today's date
    // A new phone: the app's start-up and WorkManager that an earlier run left in this JVM went
    // with its process.
    ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
    // Both WorkManager singletons must go; otherwise getInstance would return the one bound to an
    // earlier test's application and database.
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    // Gives the shadowed WebView an installed package, so code that asks which WebView is present
    // gets an answer.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // A sticky broadcast is what a null receiver registration returns; preflight turns level 45 of
    // scale 100 into battery 0.45 and reports discharging as not charging.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    // The active network reports Wi-Fi with validated internet, so any check of its capabilities
    // sees the phone online.
    NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
    shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
    // The phone's AAC encoder: one frame out for each chunk of sound in.
    Codecs.held.set(0);
    // Input and output buffers of 16384 bytes; the callback copies each input buffer unchanged
    // into the output, so every chunk queued comes back as one output chunk of the same bytes.
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
        new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
    // Every AudioRecord the app builds reads from the same Mic; fresh() restarts its timing so the
    // first read of each recorder anchors at the current uptime.
    ShadowAudioRecord.setSourceProvider(record -> mic.fresh());
    // The app's process starts with its content providers: WorkManager's start-up.
    Robolectric.setupContentProvider(InitializationProvider.class,
        app.getPackageName() + ".androidx-startup");
  }

  /** Starts the app as Android does and waits for the bridge to load its plugins. */
  AppHost start() throws Exception {
    // setup() takes the activity through create, start, resume and visible; MainActivity builds
    // its bridge during that sequence.
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    bridge = activity.get().getBridge();
    handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    // The bridge keeps its handler thread private, so reflection reaches it; idling its looper
    // lets pump() wait until queued plugin work has run.
    Field thread = Bridge.class.getDeclaredField("handlerThread");
    thread.setAccessible(true);
    plugins = ((HandlerThread) thread.get(bridge)).getLooper();
    // Lets the plugins load, and any recording the activity resumes start, before start() returns.
    settle();
    return this;
  }

  /** Calls a plugin method as the web app's JavaScript does; returns the call's callback id. */
  String call(String method, JSONObject options) throws Exception {
    String id = String.valueOf(++calls);
    // The same message shape the web app's JavaScript posts; every call goes to the
    // "VisitRecorder" plugin, and null options become an empty object.
    handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
        .put("pluginId", "VisitRecorder").put("methodName", method)
        .put("options", options == null ? new JSONObject() : options).toString());
    // Settling before return puts the plugin's reply script into scripts, so reply() can find it
    // right away.
    settle();
    return id;
  }

  /** Calls a plugin method and returns what it resolved with. */
  JSONObject data(String method, JSONObject options) throws Exception {
    // A rejected call has no "data" object, so getJSONObject throws JSONException here instead of
    // returning.
    return reply(call(method, options)).getJSONObject("data");
  }

  /** Calls a plugin method and returns the message it was rejected with. */
  String error(String method, JSONObject options) throws Exception {
    // Likewise throws JSONException when the call resolved, since only rejections carry "error".
    return reply(call(method, options)).getJSONObject("error").getString("message");
  }

  /** Adds a listener for a plugin event; its events come back under the returned callback id. */
  String listen(String event) throws Exception {
    // The bridge answers later events with scripts under this same callback id, so reply(id)
    // returns the latest event pushed.
    return call("addListener", new JSONObject().put("eventName", event));
  }

  /** What the bridge last sent back for a callback id: {success, data | error, ...}, or null. */
  static JSONObject reply(String callbackId) throws Exception {
    // Walks newest first: a listener id collects many scripts, and the last one is the current
    // state.
    for (int i = scripts.size() - 1; i >= 0; i--) {
      String s = scripts.get(i);
      // Treats each script as one function call and parses the text between the first '(' and the
      // last ')' as its JSON argument.
      JSONObject o = new JSONObject(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')));
      if (callbackId.equals(o.optString("callbackId"))) return o;
    }
    return null;
  }

  /** Lets seconds of device time pass: the microphone hears them and due work runs. */
  void waitSeconds(double seconds) {
    // For example waitSeconds(2.5) at uptime 1000 gives end 3500; fractions are rounded to whole
    // milliseconds.
    long end = SystemClock.uptimeMillis() + Math.round(seconds * 1000);
    for (long now; (now = SystemClock.uptimeMillis()) < end; ) {
      long step = end - now;
      // While recording, steps are at most 100 ms, so the microphone's sound stays in step with
      // device time and reads unblock one chunk at a time.
      if (RecorderService.running) {
        step = Math.min(step, 100);
      } else {
        // Otherwise it jumps straight to the next main-looper task, so a 23-hour wait takes few
        // steps; for example now 1000, end 5000, next task at 1800 gives a step of 800, and with
        // no later task the step stays the whole remainder.
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        if (next.toMillis() > now) step = Math.min(step, next.toMillis() - now);
      }
      // Advances device time by the step and runs every main-looper task that became due.
      shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS);
      if (RecorderService.running) {
        // Before pumping, the recorder thread is allowed to read the sound this step made due.
        mic.catchUp();
        // The loop below uses non-short-circuit | so WorkManager is polled even in rounds where
        // pump() moved; it sleeps 5 ms of real time between rounds so background threads can
        // progress, and gives up after 60 seconds.
        long giveUp = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (pump() | working() && System.nanoTime() < giveUp) sleep(5);
      } else {
        settle();
      }
    }
    // Runs whatever the last step queued, so the caller sees the state after the full wait.
    settle();
  }

  /** Runs what is due until nothing moves: loopers, services, permission prompts, WorkManager. */
  void settle() {
    // A real-time limit keeps a phone that never goes quiet from hanging the test.
    long giveUp = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
    // Needs three quiet rounds in a row, 15 ms apart, because plugin, recorder and worker threads
    // can post work just after a round looked quiet; any activity resets the count to zero.
    for (int quiet = 0; quiet < 3 && System.nanoTime() < giveUp; ) {
      quiet = pump() || working() ? 0 : quiet + 1;
      sleep(15);
    }
  }

  private static void sleep(long ms) {
    // Restores the interrupt flag so callers can still see the interruption.
    try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }

  /** One round of the phone's main thread; true when something happened. */
  private boolean pump() {
    // Any new script or notification counts as movement even when nothing else in this round did.
    int before = scripts.size() + notes.size();
    boolean moved = false;
    // Null until start() has found the plugin looper.
    if (plugins != null) shadowOf(plugins).idle();
    shadowOf(Looper.getMainLooper()).idle();
    // Delivers every queued service start in order, each one counting as movement.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; moved = true) deliver(i);
    // A service that called stopSelf is destroyed and forgotten, as Android would, so the next
    // start builds a fresh instance.
    if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
      service.destroy();
      service = null;
      moved = true;
    }
    ShadowActivity.PermissionsRequest asked =
        activity == null ? null : shadowOf(activity.get()).getLastRequestedPermission();
    if (asked != null && asked != answered) {   // the user taps Allow
      answered = asked;
      // Grants first, so a checkSelfPermission inside the result callback already sees the
      // permission as granted.
      shadowOf(app).grantPermissions(asked.requestedPermissions);
      // Every permission asked for is answered granted.
      int[] granted = new int[asked.requestedPermissions.length];
      Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
      activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
      moved = true;
    }
    // Runs what the delivered starts and the permission answer posted to the main thread.
    shadowOf(Looper.getMainLooper()).idle();
    return moved || scripts.size() + notes.size() != before;
  }

  /** True while WorkManager runs work or holds work that is due now. */
  private boolean working() {
    try {
      // Simulated wall time, which idleFor advances, so delayed work becomes due only as device
      // time passes.
      long now = ShadowSystem.currentTimeMillis();
      for (WorkInfo w : WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(
          WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED)).get(10, TimeUnit.SECONDS)) {
        // Enqueued work scheduled for later, such as a reminder a day away, does not count;
        // otherwise settle() would never go quiet before it was due.
        if (w.getState() == WorkInfo.State.RUNNING || w.getNextScheduleTimeMillis() <= now) return true;
      }
      return false;
    } catch (Exception e) {
      // Any failure, including the 10-second timeout on the query, becomes unchecked so callers
      // need not declare it.
      throw new IllegalStateException(e);
    }
  }

  /** Hands a start to the one live RecorderService, as Android does; null is the OS restarting it. */
  void deliver(Intent intent) {
    // The first start builds and creates the service with its intent; later starts reach the live
    // instance without creating it again.
    if (service == null) service = Robolectric.buildService(RecorderService.class, intent).create();
    service.get().onStartCommand(intent, 0, ++startId);
  }

  /** The running recorder service, or null. */
  RecorderService service() { return service == null ? null : service.get(); }

  /** The files under the app's visits folder, with their sizes. */
  String files() {
    StringBuilder out = new StringBuilder();
    // Paths are printed relative to the visits root with a "visits/" prefix, one "path size" line
    // per file.
    list(VisitStore.root(app), "visits/", out);
    return out.toString();
  }

  private static void list(File dir, String path, StringBuilder out) {
    File[] files = dir.listFiles();
    // listFiles gives null for a missing folder, which then prints nothing.
    if (files == null) return;
    // Sorting by name keeps the printout stable from run to run.
    Arrays.sort(files);
    for (File f : files) {
      if (f.isDirectory()) list(f, path + f.getName() + "/", out);
      else out.append(path).append(f.getName()).append(' ').append(f.length()).append('\n');
    }
  }

  /** Ends the visit being recorded, if any, so that nothing is left running for the next test. */
  void close() {
    // Ends only a running recording, then waits a device second so the service stops before the
    // next test's resets.
    if (RecorderService.running) {
      RecorderService.end(app);
      waitSeconds(1);
    }
  }

  /**
   * The microphone: a 440 Hz tone, 100 ms of 16 kHz 16-bit sound for each 100 ms of device time.
   * A read waits until device time has moved past the sound it asks for.
   */
  static final class Mic implements ShadowAudioRecord.AudioRecordSource {
    /** Reads still to fail, as a microphone taken away by the system fails. */
    volatile int failures;
    /**
     * Uptime up to which sound has been handed out; -1 means no read yet, and the first read
     * anchors it at the current uptime.
     */
    private long heardUntil = -1;
    /**
     * Running sample index that keeps the sine continuous across reads; fresh() does not reset it.
     */
    private long samples;
    /**
     * True while a read is blocked on sound not yet due; catchUp() uses it to know the reader has
     * caught up.
     */
    private boolean waiting;

    Mic fresh() {
      synchronized (this) { heardUntil = -1; }
      return this;
    }

    @Override
    public synchronized int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
      // A pending failure consumes one count and returns the error without moving the timing.
      if (failures > 0) { failures--; return -3; }   // AudioRecord.ERROR_INVALID_OPERATION
      if (heardUntil < 0) heardUntil = SystemClock.uptimeMillis();
      // 16 kHz of 16-bit samples is 32 bytes per millisecond; for example a 3200-byte read covers
      // 100 ms.
      long ms = size / 32;
      // Blocks until uptime covers the whole chunk, waking catchUp() on each pass; the 50 ms wait
      // is real time, which leaves the test thread free to advance the clock.
      while (SystemClock.uptimeMillis() < heardUntil + ms) {
        waiting = true;
        notifyAll();
        // An interrupted read returns zero bytes.
        try { wait(50); } catch (InterruptedException e) { return 0; }
      }
      waiting = false;
      // Advances by the chunk length, not to the current uptime, so a late read returns at once
      // and no sound is skipped; the next reads catch up chunk by chunk.
      heardUntil += ms;
      // Writes little-endian 16-bit samples, low byte first; an odd trailing byte is left
      // untouched.
      for (int i = 0; i + 1 < size; i += 2, samples++) {
        // Amplitude 8000, at 16000 samples a second for the 440 Hz tone.
        short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * samples / 16000.0));
        b[offset + i] = (byte) v;
        b[offset + i + 1] = (byte) (v >> 8);
      }
      return size;
    }

    /** Waits until the recorder has read all the sound that device time has made due. */
    synchronized void catchUp() {
      // Wakes a blocked reader so it rechecks uptime after the clock moved.
      notifyAll();
      long giveUp = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
      // Stops once the reader is blocked with less than 100 ms of due sound left unread, once
      // recording ends, or after 10 seconds of real time; for example uptime 5000 with heardUntil
      // 4950 stops, while heardUntil 4800 keeps waiting.
      while (RecorderService.running && System.nanoTime() < giveUp
          && !(waiting && SystemClock.uptimeMillis() < heardUntil + 100)) {
        try { wait(5); } catch (InterruptedException e) { return; }
      }
    }
  }

  /** The web view: keeps (and the start prints) each script the bridge hands it. */
  @Implements(WebView.class)
  public static class Screen extends ShadowWebView {
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      // The script is kept before the shadow evaluates it, so reply() sees it in arrival order.
      scripts.add(script);
      if (print) System.out.println("<- " + script);
      super.evaluateJavascript(script, callback);
    }
  }

  /** The status bar: keeps (and the start prints) each notification the app posts. */
  @Implements(NotificationManager.class)
  public static class Notifications extends ShadowNotificationManager {
    @Implementation
    @Override
    protected void notify(String tag, int id, Notification n) {
      // Missing title or text extras concatenate as "null".
      String note = n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
          + n.extras.getCharSequence(Notification.EXTRA_TEXT);
      notes.add(note);
      if (print) System.out.println("notification " + id + " " + note);
      // Passing the notification on keeps the shadow's own record, which tests count as active
      // notifications.
      super.notify(tag, id, n);
    }
  }

  /** The phone's codecs: counts those the app has made and not released. */
  @Implements(MediaCodec.class)
  public static class Codecs extends ShadowMediaCodec {
    /**
     * Incremented for each codec built and decremented on each release, so a nonzero value counts
     * codecs still held.
     */
    static final AtomicInteger held = new AtomicInteger();

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
      held.incrementAndGet();
      super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected void native_release() { held.decrementAndGet(); }
  }

  /** Robolectric has no WebView provider to give service workers: an inert controller. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Each call returns a new controller whose settings getter returns null and whose client
      // setter does nothing.
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
