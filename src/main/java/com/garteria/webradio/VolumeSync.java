/*
 * Keeps the music and call volume streams in step and mirrors the music level into the page slider
 * through Bridge.js. Volume keys reach adjust(), slider moves reach setFromPage(), and outside
 * changes arrive through the receiver that start() registers; all three paths end in copy(), which
 * scales the moved stream onto the other. The static busy flag, pageSetAt and receiver are shared
 * by every path. start() must run before outside changes are seen, and stop() undoes it.
 */
package com.garteria.webradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;

import java.util.Locale;

/**
 * One volume handle for both audio paths.
 *
 * Keeps STREAM_MUSIC and STREAM_VOICE_CALL in agreement: whichever stream moved is copied
 * into the other, relative to each stream's range, and the resulting music level is pushed
 * to the page slider.
 *
 * Which stream to move follows the call state: while a call is active the call level
 * (STREAM_VOICE_CALL) is moved, otherwise the music stream.
 */
final class VolumeSync {

    // Our own setStreamVolume calls also fire VOLUME_CHANGED. Without this flag that would
    // turn into a feedback loop: we set the other stream, the receiver reports it as
    // changed and copies it back onto the first one. Only outside changes should count.
    // The system's broadcast may come after the flag is cleared; copy() then finds the two
    // streams in agreement and leaves them.
    private static boolean busy;

    // elapsedRealtime of the last set FROM the page. For a short grace period afterwards
    // push() does nothing, so a stale read does not snap the just-moved slider back.
    private static long pageSetAt;

    /**
     * Non-null exactly while registered; start() and stop() use it as their guard, so a second
     * start() does not register twice.
     */
    private static BroadcastReceiver receiver;

    private VolumeSync() {}

    private static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Both communication and in-call modes count as a call, so either one routes key presses to
     * STREAM_VOICE_CALL.
     */
    private static boolean callMode(AudioManager am) {
        int mode = am.getMode();
        return mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_IN_CALL;
    }

    /** Steps the volume up or down on the stream that matches the call state and pushes the result out. */
    static void adjust(Context context, boolean up) {
        AudioManager am = getAudioManager(context);
        if (am == null) return;
        int direction = up ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
        int moved = callMode(am) ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        am.adjustStreamVolume(moved, direction, AudioManager.FLAG_SHOW_UI);
        copy(am, moved);
        push(context);
    }

    /** Copies the level of the stream that just moved onto the other one, relative to its own
     *  range so the shared value keeps the same loudness on both sides. */
    private static void copy(AudioManager am, int moved) {
        // Only two streams are handled, so anything that is not music is treated as the call
        // stream here.
        int other = (moved == AudioManager.STREAM_MUSIC) ? AudioManager.STREAM_VOICE_CALL
                                                         : AudioManager.STREAM_MUSIC;
        try {
            int movedMax = am.getStreamMaxVolume(moved);
            int otherMax = am.getStreamMaxVolume(other);
            // Guards the division below; a stream reporting no range is left untouched.
            if (movedMax <= 0 || otherMax <= 0) return;
            // The call stream is kept at 1 or above; at 0 the call would effectively be muted.
            int level = Math.round(am.getStreamVolume(moved) * (float) otherMax / movedMax);
            // Example: music 8 of 15 with call max 7 gives round(3.73) = 4; music 1 gives
            // round(0.47) = 0, which is lifted to 1.
            if (other == AudioManager.STREAM_VOICE_CALL && level < 1) level = 1;
            // Skipping an unchanged level avoids a needless set and the volume broadcast it would
            // raise.
            if (am.getStreamVolume(other) == level) return;
            // Also skipped when the other level already maps onto the moved one: the broadcast of
            // our own set arrives after busy is cleared, and copying it back would move the first
            // stream by rounding (music 10 of 15 gives call 5, and call 5 would give music 11).
            int back = Math.round(am.getStreamVolume(other) * (float) movedMax / otherMax);
            if (moved == AudioManager.STREAM_VOICE_CALL && back < 1) back = 1;
            if (am.getStreamVolume(moved) == back) return;
            busy = true;
            try { am.setStreamVolume(other, level, 0); }
            finally { busy = false; }
        } catch (Exception ignored) {}
    }

    /** The slider moved. The page level (0..1) is applied to the music stream and then
     *  copied onto the call stream. */
    static void setFromPage(Context context, double fraction) {
        AudioManager am = getAudioManager(context);
        if (am == null) return;
        // Out-of-range page values are clamped, so -0.2 sets 0 and 1.5 sets the maximum.
        double clamped = Math.max(0, Math.min(1, fraction));
        // Stamped before the set, so the push() that follows the resulting broadcast falls inside
        // the 800 ms window.
        pageSetAt = SystemClock.elapsedRealtime();
        try {
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Example: 0.5 with a music max of 15 gives round(7.5) = 8.
            int level = (int) Math.round(clamped * max);
            busy = true;
            try { am.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0); }
            finally { busy = false; }
        } catch (Exception ignored) {}
        // Runs even if the music set threw; copy() then reads whatever level the music stream
        // actually has.
        copy(am, AudioManager.STREAM_MUSIC);
    }

    /** Pushes the current music level into the page slider. */
    static void push(Context context) {
        // Inside the grace period after a page set the level may be stale - the read would
        // snap the just-moved slider back.
        if (SystemClock.elapsedRealtime() - pageSetAt < 800) return;
        AudioManager am = getAudioManager(context);
        if (am == null) return;
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (max <= 0) return;
        // Example: level 8 of 15 gives 0.533.
        double fraction = (double) am.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
        // Locale.US keeps a dot as the decimal mark; a comma would split the JavaScript call into
        // two arguments.
        Bridge.js("vol && window.wrApp.vol("
                + String.format(Locale.US, "%.3f", fraction) + ")");
    }

    /** Starts observing stream changes. Safe to call multiple times. */
    static void start(Context context) {
        if (receiver != null) return;
        // The application context outlives any activity; stop() unregisters through the same
        // context.
        Context app = context.getApplicationContext();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (busy) return;
                // A missing extra yields -1, which the check below rejects like any other stream.
                int stream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                if (stream != AudioManager.STREAM_MUSIC
                        && stream != AudioManager.STREAM_VOICE_CALL) return;
                AudioManager am = getAudioManager(app);
                if (am != null) copy(am, stream);
                // The slider is refreshed whichever of the two streams moved, since the music
                // level may have changed through copy().
                push(app);
            }
        };
        IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        // From API 33 the overload with an export flag is used; RECEIVER_EXPORTED lets the
        // system-sent broadcast arrive.
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
    }

    static void stop(Context context) {
        if (receiver == null) return;
        // A failed unregister is ignored and the field is still cleared, so start() can register
        // afresh.
        try { context.getApplicationContext().unregisterReceiver(receiver); }
        catch (Exception ignored) {}
        receiver = null;
    }
}
