/*
 * Robolectric tests for SettingsActivity and the Prefs rules behind it. settings() reaches the
 * activity the way a user does, through the first options menu item of MainActivity, so main and
 * the page stay live and a test can check that a setting changes what the radio does. The GPS
 * tests go from the settings fields to GpsShare and to a map server started by startMap.
 */
package com.garteria.webradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class SettingsTest extends AppTest {

    /**
     * Takes the intent that the menu item starts and builds SettingsActivity from it, so the
     * activity opens with the same extras the app passes.
     */
    private SettingsActivity settings() {
        MainActivity a = open();
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onOptionsItemSelected(menu.getItem(0));
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    private static String text(SettingsActivity s, int id) { return ((TextView) s.findViewById(id)).getText().toString(); }
    private static void type(SettingsActivity s, int id, String t) { ((EditText) s.findViewById(id)).setText(t); }

    @Test
    public void chosenPttKeyIsNamedAndTalks() {
        SettingsActivity s = settings();
        assertEquals("PTT key: none", text(s, R.id.ptt_key));
        // After ptt_set is clicked, the next key press is taken as the PTT key and shown by name.
        s.findViewById(R.id.ptt_set).performClick();
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        assertEquals("PTT key: Camera", text(s, R.id.ptt_key));
        // The chosen key pressed in MainActivity sends toggle() to the page.
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        assertTrue(scripts().contains("toggle()"));
    }

    @Test
    public void gpsSettingsStartSharingOnceTheRadioIsOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SettingsActivity s = settings();
        // Turning GPS on without a callsign or password gives a prompt instead of a start.
        s.findViewById(R.id.gps_on).performClick();
        assertEquals("Enter your callsign and password", text(s, R.id.gps_status));
        type(s, R.id.gps_call, "ab1c");
        type(s, R.id.gps_pass, "secret");
        type(s, R.id.gps_unit, "3");
        assertEquals("Starts when the radio is on", text(s, R.id.gps_status));
        // The node is the callsign in upper case joined to the unit with a hyphen, so "ab1c" and
        // "3" give "AB1C-3".
        assertEquals("AB1C-3", Prefs.gpsNode(app));
        page.power(true);
        system();
        assertEquals("Waiting for GPS…", GpsShare.status);
        assertEquals("wait", GpsShare.icon);
    }

    @Test
    public void testLoginShowsTheMapAnswer() throws Exception {
        startMap(RULES);
        SettingsActivity s = settings();
        type(s, R.id.gps_call, "AB1C");
        type(s, R.id.gps_pass, "secret");
        s.findViewById(R.id.gps_test).performClick();
        // The test login runs off the main thread, so the answer is polled until it appears.
        waitFor(() -> text(s, R.id.gps_answer).equals("OK"));
        type(s, R.id.gps_pass, "guess");
        s.findViewById(R.id.gps_test).performClick();
        waitFor(() -> text(s, R.id.gps_answer).startsWith("ERROR: Authentication"));
    }

    @Test
    public void prefsRules() {
        // keyName gives "none" for -1, a spaced name for known key codes, and "Key" plus the
        // number for an unknown code.
        assertEquals("none", Prefs.keyName(-1));
        assertEquals("Media Play Pause", Prefs.keyName(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("Button A", Prefs.keyName(KeyEvent.KEYCODE_BUTTON_A));
        assertEquals("F1", Prefs.keyName(KeyEvent.KEYCODE_F1));
        assertEquals("Key 100000", Prefs.keyName(100000));
        Prefs.putStr(app, Prefs.GPS_CALL, " ab1c ");
        // Spaces are trimmed and the callsign is upper-cased; with no unit set, no suffix is
        // added.
        assertEquals("AB1C", Prefs.gpsNode(app));
        Prefs.putStr(app, Prefs.GPS_ICON, "pink");
        // An icon value that isn't recognised falls back to "webradio-lime".
        assertEquals("webradio-lime", Prefs.gpsIcon(app));
        // otherTalk holds while headset talk or notification talk is on, or once a Bluetooth mic
        // name is saved.
        assertTrue(Prefs.otherTalk(app));
        for (String k : List.of(Prefs.HEADSET_TALK, Prefs.NOTIF_TALK)) Prefs.put(app, k, false);
        assertFalse(Prefs.otherTalk(app));
        Prefs.putStr(app, Prefs.BT_MIC_NAME, "Headset");
        assertTrue(Prefs.otherTalk(app));
    }
}
