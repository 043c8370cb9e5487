package com.garteria.webradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class GpsTest extends AppTest {

    /**
     * Raised by 0.001 on each fix, so every fix has a latitude of its own to look for in the map.
     */
    private double lat = 42.3;

    private void radioOn(String pass) {
        Prefs.put(app, Prefs.GPS_ON, true);
        // Lower case with a trailing space; the tests expect the map to hold it as "AB1C".
        Prefs.putStr(app, Prefs.GPS_CALL, "ab1c ");
        Prefs.putStr(app, Prefs.GPS_PASS, pass);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open();
        page.power(true);
        system();
    }

    /** A fix some seconds after the last one; true when the map got it. */
    private boolean fix(int after, double mph, float bearing) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(after));
        lat += 0.001;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(-71.05);
        // Location speeds are in m/s: 30 mph becomes about 13.41 m/s, and the map is expected to
        // get 30.0 back.
        l.setSpeed((float) (mph / 2.23694));
        // A negative bearing leaves the fix without one, as when standing still.
        if (bearing >= 0) l.setBearing(bearing);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        String before = GpsShare.status;
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        // Waits up to 50 rounds of 10 ms; a fix that isn't sent may leave the status as it was, so
        // it waits the whole half second.
        for (int i = 0; i < 50 && GpsShare.status.equals(before); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String kept = map == null ? null : map.last("AB1C");
        // Compared at six decimals, as sent: 42.301 gives Math.round(42301000.0) / 1e6 = 42.301.
        return kept != null && new JSONObject(kept).getDouble("lat") == Math.round(lat * 1e6) / 1e6;
    }

    @Test
    public void fixesReachTheMapWhileTheRadioIsOn() throws Exception {
        startMap(RULES);
        radioOn("secret");
        assertEquals("Waiting for GPS…", GpsShare.status);
        page.state(true, true, false, false, false, "Ch 5 'x'", "5", "");
        // Clears the earlier scripts so get(0) below is the one that fix sent.
        scripts();
        assertTrue(fix(0, 30, 90));
        JSONObject sent = new JSONObject(map.last("AB1C"));
        assertEquals("AB1C", sent.getString("node"));
        assertEquals(-71.05, sent.getDouble("lon"), 0);
        assertEquals("webradio-lime", sent.getString("icon"));
        assertEquals(30.0, sent.getDouble("speed"), 0);
        assertEquals(90, sent.getInt("course"));
        assertEquals("WR mobile", sent.getString("type"));
        // The single quotes around x are expected to be dropped on the way to the map.
        assertEquals("Ch 5 x", sent.getString("channel"));
        assertTrue(GpsShare.status.startsWith("Sharing - last sent "));
        assertEquals("gps && window.wrApp.gps('on')", scripts().get(0));
        assertTrue(note().extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("Sharing location"));
    }

    @Test
    public void wrongPasswordStopsSharing() throws Exception {
        startMap(RULES);
        radioOn("wrong");
        assertFalse(fix(0, 0, -1));
        assertEquals("Login failed - check your callsign and password", GpsShare.status);
        assertEquals("", GpsShare.icon);
    }

    @Test
    public void unreachableMapIsTriedAgainInAboutHalfAMinute() throws Exception {
        radioOn("secret");
        assertFalse(fix(0, 0, -1));
        assertTrue(GpsShare.status, GpsShare.status.matches("Can't reach the map \\(.*\\) - trying again"));
        assertEquals("wait", GpsShare.icon);
        startMap(RULES);
        // The first try failed at 0 s; 25 s later is still too soon, while 31 s is past the wait.
        assertFalse(fix(25, 0, -1));
        assertTrue(fix(6, 0, -1));
    }

    @Test
    public void turnsAndHeartbeatsSendWhileDriving() throws Exception {
        startMap(RULES);
        radioOn("secret");
        assertTrue(fix(0, 30, 90));
        // A 10° change in 6 s isn't sent, while the 40° change after it is, with TURN=30.
        assertFalse(fix(6, 30, 100));   // a bend, not a corner
        assertTrue(fix(6, 30, 140));    // a corner
        // 2 s after the last send is below MIN_INTERVAL=5, so even a 60° turn waits.
        assertFalse(fix(2, 30, 200));   // a corner, but too soon after the last
        assertTrue(fix(19, 30, 200));   // town speed: every 20 s
    }

    @Test
    public void parkingCountsOnlyOnceItHolds() throws Exception {
        startMap(RULES);
        radioOn("secret");
        assertTrue(fix(0, 30, 90));
        assertFalse(fix(6, 0, -1));     // stopped: wait and see
        assertFalse(fix(2, 30, 90));    // only a light
        assertFalse(fix(2, 0, -1));
        // Standing still from 10 s to 16 s is sent, while the 6 s stop broken by a moving fix
        // wasn't.
        assertTrue(fix(6, 0, -1));      // still stopped: parked
    }

    @Test
    public void mapRulesSetTheTiming() throws Exception {
        // With 10 in place of 300, a parked fix 11 s after the last is expected to go out.
        startMap(RULES.replace("PARKED=3/300", "PARKED=3/10"));
        radioOn("secret");
        assertTrue(fix(0, 0, -1));
        assertTrue(fix(11, 0, -1));
    }
}
