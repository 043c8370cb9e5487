/*
 * Reads and writes the app's local settings in one private SharedPreferences file, giving each
 * setting a key constant, a typed getter with its default, and a few generic putters. Some getters
 * combine settings: otherTalk merges every non-screen talk toggle, and gpsColor, gpsIcon and
 * gpsNode turn the stored GPS settings into the values that sharing uses. keyName turns a stored
 * key code into a label for display.
 */
package com.garteria.webradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.util.Locale;

/**
 * Local settings: the PTT key, the behavior toggles, the GPS share config,
 * and the Bluetooth mic, kept in plain SharedPreferences.
 */
public final class Prefs {

    public static final String SITE_HOST = "radio-site.example";
    public static final String RADIO_URL = "https://" + SITE_HOST + "/webradio/";

    public static final String PTT_KEY = "ptt_key";
    public static final String VOLUME_PTT = "volume_ptt";
    public static final String HEADSET_TALK = "headset_talk";
    public static final String NOTIF_TALK = "notif_talk";

    public static final String SHOW_PTT = "show_ptt";
    public static final String KEEP_SCREEN = "keep_screen";

    public static final String GPS_ON = "gps_on";
    public static final String GPS_CALL = "gps_call";
    public static final String GPS_PASS = "gps_pass";
    public static final String GPS_UNIT = "gps_unit";

    public static final String GPS_ICON = "gps_icon";
    static final String[] GPS_COLORS = {"lime", "red", "orange", "blue", "purple", "cyan"};

    // Bluetooth mic and audio settings
    public static final String BT_MIC = "bt_mic";
    public static final String BT_MIC_NAME = "bt_mic_name";
    public static final String BT_AUDIO = "bt_audio";

    private Prefs() {}

    /**
     * Always goes through the application context, so every caller, whatever its context, reads
     * and writes the same "webradio" file.
     */
    static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("webradio", Context.MODE_PRIVATE);
    }

    // The configured push-to-talk key, or -1 when none is set
    static int pttKey(Context c) { return sp(c).getInt(PTT_KEY, -1); }
    static boolean volumePtt(Context c) { return sp(c).getBoolean(VOLUME_PTT, false); }
    static boolean showPtt(Context c) { return sp(c).getBoolean(SHOW_PTT, true); }

    // Whether any other, non-screen way to talk is on
    static boolean otherTalk(Context c) {
        // headsetTalk and notifTalk default to true, so on a fresh install this returns true even
        // with no key and no mic set.
        return pttKey(c) >= 0 || volumePtt(c) || headsetTalk(c) || notifTalk(c) || !btMicName(c).isEmpty();
    }
    static boolean headsetTalk(Context c) { return sp(c).getBoolean(HEADSET_TALK, true); }
    static boolean notifTalk(Context c) { return sp(c).getBoolean(NOTIF_TALK, true); }

    static boolean keepScreen(Context c) { return sp(c).getBoolean(KEEP_SCREEN, true); }

    // The chosen Bluetooth mic and its name (empty when none is chosen)
    static String btMic(Context c) { return sp(c).getString(BT_MIC, ""); }
    static String btMicName(Context c) { return sp(c).getString(BT_MIC_NAME, ""); }
    static boolean btAudio(Context c) { return sp(c).getBoolean(BT_AUDIO, true); }

    // GPS sharing: the toggle, the callsign, the passcode, the unit number and the map icon color
    static boolean gpsOn(Context c) { return sp(c).getBoolean(GPS_ON, false); }
    /**
     * Trimmed on every read, so a callsign saved with stray spaces still builds a clean node name.
     */
    static String gpsCall(Context c) { return sp(c).getString(GPS_CALL, "").trim(); }
    static String gpsPass(Context c) { return sp(c).getString(GPS_PASS, ""); }
    static int gpsUnit(Context c) { return sp(c).getInt(GPS_UNIT, 1); }
    /**
     * Any stored value outside GPS_COLORS, including one that is no longer listed, falls back to
     * "lime" instead of passing through.
     */
    static String gpsColor(Context c) {
        String s = sp(c).getString(GPS_ICON, "lime");
        for (String co : GPS_COLORS) if (co.equals(s)) return s;
        return "lime";
    }
    static String gpsIcon(Context c) { return "webradio-" + gpsColor(c); }
    /**
     * For example, callsign "ab1c" with unit 1 gives "AB1C" and unit 3 gives "AB1C-3"; units below
     * 2 get no suffix. Locale.US keeps the upper-casing the same in every device language.
     */
    static String gpsNode(Context c) {
        int u = gpsUnit(c);
        return gpsCall(c).toUpperCase(Locale.US) + (u >= 2 ? "-" + u : "");
    }
    /**
     * apply() writes to disk in the background, but getters called right after already see the new
     * value.
     */
    static void putStr(Context c, String k, String v) { sp(c).edit().putString(k, v).apply(); }

    static void put(Context c, String k, boolean v) { sp(c).edit().putBoolean(k, v).apply(); }
    static void putInt(Context c, String k, int v) { sp(c).edit().putInt(k, v).apply(); }

    // A readable name for a key code, e.g. "Volume Up"
    static String keyName(int code) {
        // Matches the -1 default of pttKey.
        if (code < 0) return "none";
        String n = KeyEvent.keyCodeToString(code);
        // Names without the KEYCODE_ prefix, such as those for codes the platform has no name for,
        // fall to the "Key N" form.
        if (n != null && n.startsWith("KEYCODE_")) n = n.substring(8);
        else return "Key " + code;
        StringBuilder sb = new StringBuilder();
        for (String p : n.replace('_', ' ').toLowerCase(Locale.US).split(" ")) {
            // Consecutive underscores give empty parts, which are skipped so no double spaces
            // appear.
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            // Parts of two letters or fewer are fully upper-cased, so KEYCODE_BUTTON_A becomes
            // "Button A" and KEYCODE_F1 becomes "F1".
            sb.append(p.length() <= 2 ? p.toUpperCase(Locale.US) : Character.toUpperCase(p.charAt(0)) + p.substring(1));
        }
        return sb.toString();
    }
}
