/*
 * Runs the radio as a foreground service that holds a CPU wake lock and a Wi-Fi lock, owns a media
 * session for headset buttons, and keeps an ongoing notification in step with the page state in
 * Bridge's static fields. Taps on notification actions come back through onStartCommand and are
 * passed to the page as script calls through Bridge.js. The static running reference lets refresh
 * and gpsChanged reach the live instance. onCreate starts BtMic, GpsShare and VolumeSync, and
 * onDestroy stops them along with the locks and the session.
 */
package com.garteria.webradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.KeyEvent;

/** Keeps the radio on and carries its push-to-talk media buttons while the screen is off. */
public class RadioService extends Service {

    private static final String CHANNEL = "radio";
    private static final int NOTE_ID = 1;
    private static final String ACTION_TALK = "com.garteria.webradio.TALK";
    private static final String ACTION_POWER_OFF = "com.garteria.webradio.POWER_OFF";

    /**
     * Set in onCreate and cleared in onDestroy; while it is null, refresh does nothing and
     * gpsChanged only updates the sharing.
     */
    private static RadioService running;

    private MediaSession session;
    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifi;
    /**
     * Signature of the last posted notification; the empty start value never equals a real
     * signature, since those always contain "|".
     */
    private String lastNote = "";

    // Start (or keep running) the service
    static void start(Context c) {
        Intent i = new Intent(c, RadioService.class);
        // On API 26+ a service started this way must call startForeground soon after, which
        // onStartCommand does on every start through showNote(true).
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
        else c.startService(i);
    }

    // Re-post the notification if its content changed
    static void refresh(Context c) { if (running != null) running.showNote(false); }

    // The GPS setting changed: re-assert the foreground service so its location type
    // follows the toggle, then update the sharing
    static void gpsChanged(Context c) {
        // showNote(true) calls startForeground again, and startFg works out the service type from
        // the current GPS toggle.
        if (running != null) { running.showNote(true); GpsShare.update(c); }
        else GpsShare.update(c);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "Radio on", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Shows while the web radio is on");
            ch.setShowBadge(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }

        // Hold the CPU so the radio stays on with the screen off
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "webradio:radio");
        // Not reference counted, so the single release in onDestroy frees the lock however often
        // it was acquired; with no timeout it is held until then.
        wake.setReferenceCounted(false);
        wake.acquire();

        // Keep the Wi-Fi radio fully awake with the screen off
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wm != null) {
            // Low-latency mode exists only from API 29; older versions get high-performance mode.
            wifi = wm.createWifiLock(Build.VERSION.SDK_INT >= 29
                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF, "webradio:radio");
            wifi.setReferenceCounted(false);
            wifi.acquire();
        }

        startSession();

        BtMic.start(this);
        GpsShare.update(this);
        VolumeSync.start(this);
    }

    @Override
    public int onStartCommand(Intent i, int flags, int id) {
        // Runs before the action is handled so that each start, including one from
        // startForegroundService, promotes the service to the foreground.
        showNote(true);
        // A null intent has no action and only refreshes the notification.
        String a = i == null ? null : i.getAction();
        if (ACTION_TALK.equals(a)) {
            Bridge.js("toggle()");        // from a notification button
        } else if (ACTION_POWER_OFF.equals(a)) {
            Bridge.js("power(false)");
        } else if ("com.garteria.webradio.MSG_READ".equals(a)) {
            // Clear the message note, then tell the page the messages were read
            String ch = MsgNote.clean(i.getStringExtra("msg_from"));
            MsgNote.clear(this, ch);
            // The cleaned name is placed inside single quotes in the script; an empty result
            // clears the note but skips the page call.
            if (!ch.isEmpty()) Bridge.js("msgRead && window.wrApp.msgRead('" + ch + "')");
        }
        // If the process is killed, the system does not recreate the service until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first so refresh and gpsChanged calls made during teardown stop reaching this
        // instance.
        running = null;
        GpsShare.stopAll();
        VolumeSync.stop(this);
        BtMic.stop(this);
        if (session != null) session.release();
        if (wake != null && wake.isHeld()) wake.release();
        if (wifi != null && wifi.isHeld()) wifi.release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Only started, never bound.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    // Headset buttons: a single click toggles transmit
    private void startSession() {
        session = new MediaSession(this, "WebRadio");
        session.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent i) {
                KeyEvent ev = i.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (ev == null) return false;
                int k = ev.getKeyCode();
                boolean talk = k == KeyEvent.KEYCODE_HEADSETHOOK
                        || k == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        || k == KeyEvent.KEYCODE_MEDIA_PLAY
                        || k == KeyEvent.KEYCODE_MEDIA_PAUSE;
                // Returning false leaves the event to other handlers when the key is not a talk
                // key or headset talk is off.
                if (!talk || !Prefs.headsetTalk(RadioService.this)) return false;
                // Only the first down press toggles; key-ups and auto-repeats are still consumed,
                // so holding the button toggles once.
                if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0) {
                    Bridge.js("toggle()");
                }
                return true;
            }
        });
        // A playing state with play and pause actions marks this session as one that takes media
        // buttons.
        PlaybackState ps = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY
                        | PlaybackState.ACTION_PAUSE)
                .setState(PlaybackState.STATE_PLAYING, 0, 1f)
                .build();
        session.setPlaybackState(ps);
        session.setActive(true);
    }

    private void showNote(boolean fg) {
        boolean canTalk = Prefs.notifTalk(this) && Bridge.canTx && Bridge.ready;
        // Transmit wins over receive, and receive over scan; with both tx and rx set the title is
        // "Transmitting".
        String title = Bridge.tx ? "Transmitting" : Bridge.rx ? "Receiving"
                : Bridge.scan ? "Scanning" : "Web Radio is on";
        // For example, channel "Ch 5", number "5" and call "AB1C" give "Ch 5 (5)  •  AB1C"; with
        // no channel the number is dropped too.
        String body = Bridge.channel.isEmpty() ? "" : Bridge.channel
                + (Bridge.num.isEmpty() ? "" : " (" + Bridge.num + ")");
        if (!Bridge.call.isEmpty()) body += (body.isEmpty() ? "" : "  •  ") + Bridge.call;
        if ("on".equals(GpsShare.icon)) body += (body.isEmpty() ? "" : "  •  ") + "Sharing location";

        // Skip reposting when nothing changed, unless the foreground state must be re-asserted
        String sig = title + "|" + body + "|" + canTalk;
        // Only the title, the body and the talk flag go into the signature, so a refresh that
        // changes none of them posts nothing.
        if (!fg && sig.equals(lastNote)) return;
        lastNote = sig;

        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : legacyBuilder();
        // SINGLE_TOP brings back the open activity instead of stacking a new one.
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        b.setSmallIcon(R.drawable.ic_stat_radio)
         .setContentTitle(title)
         .setContentText(body.isEmpty() ? "Tap to open the radio" : body)
         .setContentIntent(PendingIntent.getActivity(this, 0, open,
                 PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
         .setOngoing(true)
         .setOnlyAlertOnce(true)
         .setShowWhen(false)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setCategory(Notification.CATEGORY_SERVICE);
        if (canTalk) {
            // The label follows the transmit state, but either way the tap sends the same
            // toggle().
            b.addAction(action(ACTION_TALK, Bridge.tx ? "Unkey" : "Talk", 1));
        }
        // Power off is always offered, even when the talk button is hidden.
        b.addAction(action(ACTION_POWER_OFF, "Power off", 2));
        Notification n = b.build();
        if (fg) startFg(n);
        else ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTE_ID, n);
    }

    @SuppressWarnings("deprecation")
    private Notification.Builder legacyBuilder() {
        return new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);
    }

    private Notification.Action action(String what, String label, int req) {
        Intent i = new Intent(this, RadioService.class).setAction(what);
        // Each action has its own request code (1 talk, 2 power off); FLAG_UPDATE_CURRENT reuses a
        // matching PendingIntent, and the immutable flag is required from API 31.
        PendingIntent pi = PendingIntent.getService(this, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(null, label, pi).build();
    }

    private void startFg(Notification n) {
        if (Build.VERSION.SDK_INT >= 30) {
            // With RECORD_AUDIO granted the type is microphone plus media playback; otherwise it
            // is media playback only.
            int type = checkSelfPermission("android.permission.RECORD_AUDIO")
                    == PackageManager.PERMISSION_GRANTED
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                            | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            // While GPS sharing is on (and allowed) the service is also a location service;
            // if that request is refused, fall back to media playback alone.
            if (Prefs.gpsOn(this) && GpsShare.allowed(this)) {
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
            }
            try {
                startForeground(NOTE_ID, n, type);
            } catch (RuntimeException e) {
                // The fallback drops the microphone type as well as location.
                startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            }
        } else if (Build.VERSION.SDK_INT >= 29) {
            // On API 29 the service passes a type but never the microphone or location types.
            startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTE_ID, n);
        }
    }
}
