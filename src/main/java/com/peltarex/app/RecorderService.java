package com.peltarex.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The foreground service that records the conversation. It is the part that has to hold up when the
 * screen locks, when a phone call takes the microphone, or when the system decides the app should
 * not be running.
 */
public class RecorderService extends Service {

    public static final String CH_REC   = "bb_recording";
    public static final String CH_ALERT = "bb_alerts";
    static final int NOTE_ID = 7001;
    static final int RATE = 16000;
    static final int PIECE_SECONDS = 10;

    /** What the plugin reads to answer "is a visit being recorded right now". */
    public static volatile boolean running = false;
    /**
     * These statics are shared between the service thread, the worker and the plugin, hence
     * volatile.
     */
    public static volatile String visitId = null;
    /** True while the microphone has been taken away (phone call, etc.). */
    public static volatile boolean interrupted = false;
    public static volatile String reason = "";
    public static volatile long startedElapsed = 0;
    public static volatile long pausedTotalMs = 0;
    public static volatile int gaps = 0;

    private volatile boolean stopAsked = false;
    private Thread worker;
    private PowerManager.WakeLock wake;
    private AudioManager.AudioRecordingCallback recCb;
    /**
     * volatile because the recording callback reads it on the main thread while the worker sets
     * it.
     */
    private volatile int mySession = -1;
    private long gapStartedMs = 0;

    public static void begin(Context c, String id) {
        ContextCompat.startForegroundService(c, new Intent(c, RecorderService.class).putExtra("id", id));
    }

    public static void resume(Context c, String id) {
        ContextCompat.startForegroundService(c,
            new Intent(c, RecorderService.class).putExtra("id", id).putExtra("resume", true));
    }

    /**
     * If nothing is recording, this start only stops the service again.
     */
    public static void end(Context c) {
        // Telling the running service to stop beats stopService(): the service has to write the
        // final piece and mark the visit finished before it goes away.
        c.startService(new Intent(c, RecorderService.class).putExtra("stop", true));
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        channels(this);

        if (intent != null && intent.getBooleanExtra("stop", false)) {
            // Both loops check this flag. The worker then stops cleanly and finishes the visit.
            stopAsked = true;
            // If nothing is running, there is no worker to finish the visit for us.
            if (!running) stopSelf();
            return START_NOT_STICKY;
        }

        // A null intent means the OS restarted us. A visit is being recorded and nobody told us
        // to stop — pick it back up instead of quietly going home.
        String id = (intent != null) ? intent.getStringExtra("id") : VisitStore.active(this);
        if (id == null) { stopSelf(); return START_NOT_STICKY; }

        JSONObject v = VisitStore.read(this, id);
        // Clearing the active visit means a later restart with a null intent will not try to
        // reopen a missing or finished visit.
        if (v == null || v.optBoolean("finished")) {
            VisitStore.setActive(this, null);
            stopSelf();
            return START_NOT_STICKY;
        }

        // If the system refuses to let the service go foreground, tell the user and stop
        // instead of dying. The visit is already saved on the phone either way.
        try {
            // Every start has to go through startForeground, even when already recording, because
            // a start made with startForegroundService must promote the service or the system ends
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTE_ID, ongoing(v.optString("title", "Doctor visit")),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTE_ID, ongoing(v.optString("title", "Doctor visit")));
            }
        } catch (Exception cannotStart) {
            alarm(this, "Recording paused",
                "Open Battle Buddy to keep recording your visit.");
            stopSelf();
            return START_NOT_STICKY;
        }

        // A second begin() while we are recording must not spawn a second recorder.
        if (running) return START_STICKY;

        boolean justRestarted = (intent == null);
        boolean resumed = (intent != null) && intent.getBooleanExtra("resume", false);

        visitId = id;
        running = true;
        stopAsked = false;
        interrupted = false;
        reason = "";
        // The gap count starts from the stored list, so gaps from earlier sessions of this visit
        // are included.
        gaps = (v.optJSONArray("gaps") != null) ? v.optJSONArray("gaps").length() : 0;
        // Moves the start back by the time already recorded so the clock carries on across
        // restarts. For example, recordedMs 90000 puts startedElapsed 90 s before now.
        startedElapsed = SystemClock.elapsedRealtime() - v.optLong("recordedMs", 0);
        pausedTotalMs = 0;

        // WakeLock: keeps the CPU running while the screen is locked. Bounded so a genuinely
        // hung visit cannot hold the phone awake forever.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "battlebuddy:visit");
        // The cap is 6 × 60 × 60 × 1000 = 21,600,000 ms.
        wake.acquire(6 * 60 * 60 * 1000L); // 6 h cap

        if (justRestarted) {
            markGap(id, "Android restarted the recorder", 0);
        }
        if (resumed) {
            markGap(id, "the app was closed; recording picked back up when Battle Buddy was opened", 0);
        }

        watchMicTakenAway();

        worker = new Thread(() -> record(id), "bb-recorder");
        worker.start();
        VisitRecorderPlugin.emitState(this);
        return START_STICKY;
    }

    /** Outer loop: if the encoder/AudioRecord error out, rebuild them and keep the visit going. */
    private void record(String id) {
        int retry = 0;
        while (!stopAsked) {
            try {
                recordUntilError(id);
                if (stopAsked) break;
            } catch (Exception e) {
                Log.e("BBRecorder", "recorder error", e);
            }
            if (stopAsked) break;

            // The microphone stopped. Note the gap, alert the user now and then, and retry.
            markGap(id, "the microphone stopped", 0);
            retry++;
            // The alert fires on the first retry and then on every sixth one (6, 12, …), so a dead
            // microphone does not alert every few seconds.
            if (retry == 1 || retry % 6 == 0) {
                alarm(this, "Recording interrupted",
                    "Battle Buddy is trying to restart the microphone…");
            }
            // The first three retries wait 500 ms and later ones wait 5 s. The retry count never
            // resets during a visit.
            SystemClock.sleep(retry < 4 ? 500 : 5000);
        }
        // Reached only once a stop was asked for, because every other way out of the loop retries.
        finishVisit(id);
    }

    /** The hot loop. Returns normally when stopAsked is set, throws on a capture failure. */
    private void recordUntilError(String id) throws Exception {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("no mic permission");
        }

        int minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                                                  AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf * 4, RATE * 2));
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            rec.release();
            throw new IllegalStateException("mic not ready");
        }

        MediaFormat fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1);
        fmt.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        fmt.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
        fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
        // Piece numbering continues from VisitStore.piecesOnDisk. A FileOutputStream opened on an
        // existing piece file empties it.
        int pieceNo = VisitStore.piecesOnDisk(this, id);
        MediaCodec codec = null;
        FileOutputStream out;
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            rec.startRecording();
            mySession = rec.getAudioSessionId();
            out = new FileOutputStream(VisitStore.piece(this, id, pieceNo));
        } catch (Exception e) {
            // The retry builds both again, so what this attempt holds is let go of first.
            rec.release();
            if (codec != null) codec.release();
            throw e;
        }

        // 3200 bytes are 1600 two-byte samples, which is 100 ms at 16 kHz.
        byte[] pcm = new byte[3200]; // 100 ms of 16 kHz mono 16-bit
        long totalFrames = 0;
        long lastFlush = SystemClock.elapsedRealtime();
        long samplesInPiece = 0;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (!stopAsked) {
                // Blocks ~100 ms waiting for audio. A negative result is a capture failure.
                int n = rec.read(pcm, 0, pcm.length);
                if (n < 0) throw new IllegalStateException("mic read " + n);
                if (n == 0) {
                    // Nothing read this pass; try again.
                    continue;
                }

                // Encode this chunk.
                int in = codec.dequeueInputBuffer(20_000);
                if (in >= 0) {
                    ByteBuffer ib = codec.getInputBuffer(in);
                    ib.clear();
                    ib.put(pcm, 0, n);
                    // Timestamps come from the sample count. For example, 16000 samples gives
                    // 1,000,000 µs.
                    long pts = (totalFrames * 1_000_000L) / RATE;
                    codec.queueInputBuffer(in, 0, n, pts, 0);
                }
                // The count moves forward by n/2 samples even when no input buffer was free and
                // the chunk was dropped, so later timestamps still follow real time.
                totalFrames += n / 2;
                samplesInPiece += n / 2;

                drain(codec, info, out, false);

                // flush() + sync() about once a second. When the process dies mid-visit,
                // everything written before then is still on disk.
                long now = SystemClock.elapsedRealtime();
                if (now - lastFlush > 1000) {
                    out.flush();
                    out.getFD().sync();
                    saveProgress(id);
                    lastFlush = now;
                }

                // 10 s × 16000 = 160000 samples per piece.
                if (samplesInPiece >= PIECE_SECONDS * RATE) {
                    out.flush(); out.getFD().sync(); out.close();
                    pieceNo++;
                    out = new FileOutputStream(VisitStore.piece(this, id, pieceNo));
                    samplesInPiece = 0;
                    saveProgress(id);
                    // A finished piece can upload now, while the visit is still recording.
                    UploadWorker.kick(this);
                }
            }

            // Clean stop: flush the encoder and keep everything it still holds.
            int in = codec.dequeueInputBuffer(20_000);
            if (in >= 0) {
                codec.queueInputBuffer(in, 0, 0, (totalFrames * 1_000_000L) / RATE,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drain(codec, info, out, true);
        } finally {
            // The last piece is synced and closed even when capture threw, so what was written
            // survives the retry.
            try { out.flush(); out.getFD().sync(); out.close(); } catch (Exception ignored) {}
            try { rec.stop(); } catch (Exception ignored) {}
            rec.release();
            try { codec.stop(); } catch (Exception ignored) {}
            codec.release();
            // A zero-byte final piece (clean stop that landed exactly on a boundary) is not
            // a recording. Delete it.
            File last = VisitStore.piece(this, id, pieceNo);
            if (last.exists() && last.length() == 0) last.delete();
        }
    }

    private static void drain(MediaCodec codec, MediaCodec.BufferInfo info, FileOutputStream out,
                              boolean endOfStream) throws Exception {
        // At end of stream give the encoder up to two seconds to hand back what it is holding.
        long deadline = SystemClock.elapsedRealtime() + (endOfStream ? 2000 : 0);
        while (true) {
            int o = codec.dequeueOutputBuffer(info, endOfStream ? 10_000 : 0);
            if (o == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (endOfStream && SystemClock.elapsedRealtime() <= deadline) continue;
                break;
            }
            // Other negative codes, such as a changed output format, carry no data, so the loop
            // simply asks again.
            if (o < 0) continue;
            ByteBuffer ob = codec.getOutputBuffer(o);
            // Codec-config buffers are not written, because every ADTS header below already states
            // the profile, rate and channels.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                    && info.size > 0 && ob != null) {
                // The ADTS frame length counts the 7-byte header. For example, a 200-byte AAC
                // frame gives len 207.
                byte[] adts = new byte[info.size + 7];
                adts(adts, adts.length);
                ob.position(info.offset);
                ob.get(adts, 7, info.size);
                out.write(adts);
            }
            codec.releaseOutputBuffer(o, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
        }
    }

    /** 7-byte ADTS header so a raw AAC stream stays playable and concatenable file by file. */
    private static void adts(byte[] p, int len) {
        int profile = 2; // AAC-LC
        int freqIdx = 8; // 16 kHz
        int chanCfg = 1; // mono
        p[0] = (byte) 0xFF;
        p[1] = (byte) 0xF1;
        // The frame length is spread over 13 bits across bytes 3 to 5. A len of 8192 or more would
        // not fit.
        p[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        p[3] = (byte) (((chanCfg & 3) << 6) + (len >> 11));
        p[4] = (byte) ((len & 0x7FF) >> 3);
        p[5] = (byte) (((len & 7) << 5) + 0x1F);
        p[6] = (byte) 0xFC;
    }

    /** Android 10+ tells us when our mic SESSION goes silent — that is how a phone call looks. */
    private void watchMicTakenAway() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        recCb = new AudioManager.AudioRecordingCallback() {
            @Override public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                for (AudioRecordingConfiguration c : configs) {
                    // Only events for this recorder's own session count. mySession stays -1 until
                    // capture starts.
                    if (c.getClientAudioSessionId() != mySession) continue;
                    boolean silenced = c.isClientSilenced();
                    if (silenced && !interrupted) {
                        interrupted = true;
                        reason = "a phone call";
                        gapStartedMs = SystemClock.elapsedRealtime();
                        vibrate(RecorderService.this);
                        VisitRecorderPlugin.emitState(RecorderService.this);
                    } else if (!silenced && interrupted) {
                        interrupted = false;
                        markGap(visitId, "a phone call or another app used the microphone",
                            (SystemClock.elapsedRealtime() - gapStartedMs) / 1000.0);
                        reason = "";
                        VisitRecorderPlugin.emitState(RecorderService.this);
                    }
                }
            }
        };
        am.registerAudioRecordingCallback(recCb, null);
    }

    /**
     * Each change to visit.json is read, changed and written under the store's lock: a phone call
     * ends on the main thread, progress is saved on the recorder's, and an upload pass writes too.
     */
    private void markGap(String id, String why, double seconds) {
        synchronized (VisitStore.class) {
            JSONObject v = VisitStore.read(this, id);
            if (v == null) return;
            try {
                JSONArray gaps = v.optJSONArray("gaps");
                if (gaps == null) { gaps = new JSONArray(); v.put("gaps", gaps); }
                // "at" is the recorded time since the visit began, using the same backdated clock
                // as recordedMs.
                gaps.put(new JSONObject()
                    .put("at", (SystemClock.elapsedRealtime() - startedElapsed) / 1000.0)
                    .put("seconds", seconds)
                    .put("why", why));
                RecorderService.gaps = gaps.length();
                VisitStore.write(this, v);
            } catch (Exception ignored) {}
        }
    }

    private void saveProgress(String id) {
        synchronized (VisitStore.class) {
            JSONObject v = VisitStore.read(this, id);
            if (v == null) return;
            try {
                v.put("recordedMs", SystemClock.elapsedRealtime() - startedElapsed);
                v.put("startedElapsedWall", 1); // marker that recordedMs is current
                VisitStore.write(this, v);
            } catch (Exception ignored) {}
        }
        VisitRecorderPlugin.emitState(this);
    }

    private void finishVisit(String id) {
        synchronized (VisitStore.class) {
            JSONObject v = VisitStore.read(this, id);
            if (v != null) {
                try {
                    v.put("finished", true);
                    v.put("count", VisitStore.piecesOnDisk(this, id));
                    v.put("endedAt", Instant.now().toString());
                    v.put("recordedMs", SystemClock.elapsedRealtime() - startedElapsed);
                    VisitStore.write(this, v);
                } catch (Exception ignored) {}
            }
        }
        // Clearing the active visit keeps an OS restart with a null intent from reopening this
        // visit.
        VisitStore.setActive(this, null);
        running = false;
        visitId = null;
        interrupted = false;
        if (recCb != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                .unregisterAudioRecordingCallback(recCb);
        }
        if (wake != null && wake.isHeld()) wake.release();
        UploadWorker.kick(this);
        UploadWorker.remindIfNotUploaded(this, id);
        VisitRecorderPlugin.emitState(this);
        VisitRecorderPlugin.emitQueue();
        // Removes the ongoing notification before the service stops itself.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // If this is being torn down while a visit is still recording, it did NOT finish —
        // the system killed us. Say so. Silence here reads as "it recorded everything".
        if (running && !stopAsked) {
            alarm(this, "Recording interrupted", "Open Battle Buddy — your visit so far is saved on this phone.");
            running = false;
        }
        super.onDestroy();
    }

    /** A noticeable vibration pattern for recording problems. */
    static void vibrate(Context c) {
        try {
            Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The pattern is no delay, then three 400 ms pulses with 200 ms pauses. -1 means
                // it plays once.
                v.vibrate(VibrationEffect.createWaveform(new long[]{0, 400, 200, 400, 200, 400}, -1));
            } else { v.vibrate(1200); }
        } catch (Exception ignored) {}
    }

    /**
     * This runs on every start. Creating a channel that already exists leaves the user's settings
     * for it unchanged.
     */
    static void channels(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CH_REC, "Recording a visit",
            NotificationManager.IMPORTANCE_LOW));
        NotificationChannel alert = new NotificationChannel(CH_ALERT, "Recorder alerts",
            NotificationManager.IMPORTANCE_HIGH);
        alert.enableVibration(true);
        nm.createNotificationChannel(alert);
    }

    private Notification ongoing(String title) {
        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CH_REC)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("● Recording: " + title)
            .setContentText("Saved on this phone every few seconds. Tap to open.")
            .setOngoing(true)
            .setContentIntent(pi)
            .setUsesChronometer(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build();
    }

    static void alarm(Context c, String title, String body) {
        channels(c);
        vibrate(c);
        // Request code 1 keeps this PendingIntent separate from the notification's one, which uses
        // 0.
        PendingIntent pi = PendingIntent.getActivity(c, 1,
            new Intent(c, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE);
        try {
            Notification n = new NotificationCompat.Builder(c, CH_ALERT)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(title).setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true).setContentIntent(pi).build();
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTE_ID + 1, n);
        } catch (SecurityException ignored) {}
    }
}
