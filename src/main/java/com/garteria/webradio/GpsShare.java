package com.garteria.webradio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Phone GPS sharing - reports your position to the map server over its
 * plain-text protocol: sends when you move / turn / stop, plus a heartbeat
 * whose interval depends on speed. The server can adjust the timing.
 *
 * The icon tells what's happening: "on" on the map, "wait" waiting
 * (no fix yet, GPS off or no answer), "" off.
 *
 * We only send when something changes, so a car backing into a driveway costs
 * one report, not a report every second.
 */
final class GpsShare {

    static final String HOST = "map.example";
    static final int PORT = 5008;

    /** Latest status text and icon, for the UI. */
    static volatile String status = "", icon = "";

    private static GpsShare running;

    private final Context ctx;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService net = Executors.newSingleThreadExecutor();

    // Defaults only - the server can send real values in its reply.
    private static int turnAngle   = 30;   // send if heading changed this much
    private static int parkedSpeed = 3,  parkedEvery = 300;
    private static int slowSpeed   = 20, slowEvery   = 15;
    private static int townSpeed   = 45, townEvery   = 20;
    private static int highwayEvery = 15;
    private static int minInterval  = 5;   // never closer than this
    private static int confirm      = 5;   // seconds a pattern needs to hold

    private LocationManager lm;
    private boolean lastMoving, haveSent;
    private volatile boolean stopped;
    private boolean pendingMoving;     // the pattern we're settling on
    private long stateSince;           // when the pattern last flipped (elapsed ms)
    private float lastCourse = -1;
    private long lastSent, lastFix;
    private volatile boolean sending, loginBad;

    private GpsShare(Context c) { ctx = c.getApplicationContext(); }

    static boolean allowed(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Start or stop the reporter to match the logger switch + radio power. */
    static void update(Context c) {
        boolean want = Bridge.poweredOn && Prefs.gpsOn(c)
                && !Prefs.gpsCall(c).isEmpty() && allowed(c);
        if (running != null) { running.stop(); running = null; }
        if (want) { running = new GpsShare(c); running.start(); }
        else {
            if (!Prefs.gpsOn(c)) status = "";
            else if (!allowed(c)) status = "Location permission is off";
            else if (Prefs.gpsCall(c).isEmpty()) status = "Enter your callsign and password";
            else status = "Starts when the radio is on";
            setIcon("");
        }
    }

    static void stopAll() {
        if (running != null) { running.stop(); running = null; }
        if (!status.startsWith("Login failed")) status = "";
        setIcon("");
    }

    private static void setIcon(String i) {
        if (i.equals(icon)) return;
        icon = i;
        pushIcon();
        RadioService.refresh(null);
    }

    /** Sends the current icon to the page. */
    static void pushIcon() {
        Bridge.js("gps && window.wrApp.gps('" + icon + "')");
    }

    private void start() {
        status = "Waiting for GPS…"; setIcon("wait");
        lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) { status = "This phone has no GPS"; return; }
        // Plain GPS provider.
        try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f,
                    listener, Looper.getMainLooper());
        } catch (Exception e) {
            status = "GPS is turned off on this phone"; return;
        }
        // If nothing arrives, say so (GPS off = no fixes).
        main.postDelayed(noFixCheck, 15000);
    }

    private void stop() {
        stopped = true;
        main.removeCallbacks(noFixCheck);
        try { if (lm != null) lm.removeUpdates(listener); } catch (Exception ignored) {}
        net.shutdown();
    }

    private final Runnable noFixCheck = new Runnable() {
        @Override public void run() {
            if (stopped) return;
            if (SystemClock.elapsedRealtime() - lastFix > 20000 && !loginBad) {
                status = (lm != null && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                        ? "GPS is turned off on this phone" : "Waiting for GPS…";
                setIcon("wait");
            }
            main.postDelayed(this, 10000);
        }
    };

    private final LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location loc) { onFix(loc); }
        @Override public void onProviderDisabled(String p) {
            status = "GPS is turned off on this phone"; setIcon("wait");
        }
        @Override public void onProviderEnabled(String p) {}
        @Override public void onStatusChanged(String p, int s, Bundle e) {}
    };

    private void onFix(Location loc) {
        if (stopped || loginBad) return;
        long now = SystemClock.elapsedRealtime();
        lastFix = now;
        double speed = loc.hasSpeed() ? loc.getSpeed() * 2.23694 : 0; // m/s -> mph
        boolean moving = speed >= parkedSpeed;
        boolean send = false;

        long since = now - lastSent;
        long cap = (long) every(speed) * 1000;
        if (!haveSent || since >= cap) {
            send = true;                                   // heartbeat
        } else if (since >= minInterval * 1000L) {
            if (moving && lastMoving && loc.hasBearing() && lastCourse >= 0
                    && turn(loc.getBearing(), lastCourse) >= turnAngle) {
                send = true;                               // a real corner
            }
            // Park vs. drive only if it HOLDS - stop for a light and it's not a park
            boolean was = lastMoving;   // the state the map believes right now
            if (moving != was) {
                if (pendingMoving != moving) {
                    pendingMoving = moving; stateSince = now;   // just flipped - wait
                } else if (now - stateSince >= confirm * 1000L) {
                    send = true;                        // it held - it's for real
                }
            } else pendingMoving = was;                 // back to what the map believes
        }
        if (!send || sending) return;
        report(loc, speed, moving, now);
    }

    private int every(double speed) {
        if (speed < parkedSpeed) return parkedEvery;
        if (speed <= slowSpeed)  return slowEvery;
        if (speed <= townSpeed)  return townEvery;
        return highwayEvery;
    }

    private static float turn(float a, float b) {
        float d = Math.abs(a - b) % 360;
        return d > 180 ? 360 - d : d;
    }

    private void report(Location loc, double speed, boolean moving, long now) {
        String call = Prefs.gpsCall(ctx), pass = Prefs.gpsPass(ctx), node = Prefs.gpsNode(ctx);
        JSONObject j = new JSONObject();
        try {
            j.put("node", node);
            j.put("lat", Math.round(loc.getLatitude() * 1e6) / 1e6);
            j.put("lon", Math.round(loc.getLongitude() * 1e6) / 1e6);
            j.put("icon", Prefs.gpsIcon(ctx));
            j.put("speed", Math.round(speed * 10) / 10.0);
            // Course only means something as we drive - skip it when stopped.
            if (loc.hasBearing() && moving) {
                j.put("course", Math.round(loc.getBearing()) % 360);
                j.put("course_speed", Math.round(speed * 10) / 10.0);
            }
            if (loc.hasAltitude()) j.put("alt", Math.round(loc.getAltitude() * 3.28084 * 10) / 10.0);
            Bundle extras = loc.getExtras();
            if (extras != null && extras.containsKey("satellites")) j.put("sats", extras.getInt("satellites"));
            j.put("type", "WR mobile");
            j.put("ver", appVersion());
            // The radio's current channel name, cleaned and cut to 30 characters.
            String named = Bridge.channel.replaceAll("[^A-Za-z0-9 _\\-./:#()]", "").trim();
            if (!named.isEmpty()) j.put("channel", named.length() > 30 ? named.substring(0, 30) : named);
        } catch (Exception e) { return; }
        float course = loc.hasBearing() ? loc.getBearing() : -1;
        sending = true;
        try {
            net.execute(() -> {
                String resp = send(call, pass, j.toString());
                main.post(() -> {
                    sending = false;
                    if (stopped) return;
                    done(resp, now, moving, course, speed);
                });
            });
        } catch (Exception e) { sending = false; }   // shutting down - drop it
    }

    /** AUTH, then the packet. Returns the server's answer line. */
    private static String send(String call, String pass, String json) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(HOST, PORT), 10000);
            s.setSoTimeout(15000);
            OutputStream out = s.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    s.getInputStream(), StandardCharsets.UTF_8));
            out.write(("AUTH " + call + " " + pass + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String first = in.readLine();
            if (first == null) return "NET: no answer";
            if (!first.startsWith("OK")) return first.trim();   // rejected
            out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            s.shutdownOutput();                  // "that's all" - wait for the answer
            String resp = in.readLine();
            return resp == null ? "OK" : resp.trim();
        } catch (Exception e) {
            return "NET: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    private void done(String resp, long now, boolean moving, float course, double speed) {
        readRules(resp);
        String when = new SimpleDateFormat("h:mm:ss a", Locale.US).format(new Date());
        if (resp.startsWith("ERROR: Authentication") || resp.startsWith("ERROR: Too many failed")
                || resp.startsWith("ERROR: Invalid AUTH")) {
            loginBad = true;   // a login problem won't fix itself - don't pester
            status = "Login failed - check your callsign and password";
            setIcon("");
            return;
        }
        if (resp.startsWith("NET:")) {
            // No answer isn't a login problem - don't give up, we'll try again
            status = "Can't reach the map (" + when + ") - trying again";
            setIcon("wait");
            lastSent = now - Math.max(0, every(speed) - 30) * 1000L;   // next try in about 30s
            haveSent = true;               // but not in a hard retry loop either
            return;
        }
        haveSent = true;
        lastSent = now;     // the interval counts from the last one the server answered
        lastMoving = moving;
        pendingMoving = moving;
        if (course >= 0) lastCourse = course;
        if (resp.startsWith("ERROR:")) {
            status = clean(resp) + " (" + when + ")";
            setIcon("wait");
        } else {
            status = "Sharing - last sent " + when
                    + (resp.startsWith("WARNING:") ? "\n" + clean(resp) : "");
            setIcon("on");
        }
    }

    private static String clean(String resp) {
        int hint = resp.indexOf(" MIN_INTERVAL=");   // pairs are notes to machines
        return hint > 0 ? resp.substring(0, hint) : resp;
    }

    private static final Pattern RULE =
            Pattern.compile("([A-Z_]+)=(\\d+)(?:/(\\d+))?");

    private static void readRules(String resp) {
        Matcher m = RULE.matcher(resp);
        while (m.find()) {
            int a = Integer.parseInt(m.group(2));
            int b = m.group(3) == null ? -1 : Integer.parseInt(m.group(3));
            switch (m.group(1)) {
                case "TURN":  if (a > 0) turnAngle = a; break;
                case "PARKED":if (b > 0) { parkedSpeed = a; parkedEvery = b; } break;
                case "SLOW":  if (b > 0) { slowSpeed = a;   slowEvery = b; } break;
                case "TOWN":  if (b > 0) { townSpeed = a;   townEvery = b; } break;
                case "HIGHWAY": if (a > 0) highwayEvery = a; break;
                case "MIN_INTERVAL": if (a > 0) minInterval = a; break;
                case "CONFIRM": confirm = a; break;
            }
        }
        // Sanity - a park interval shorter than the floor is silly
        parkedEvery = Math.max(parkedEvery, minInterval);
        slowEvery   = Math.max(slowEvery,   minInterval);
        townEvery   = Math.max(townEvery,   minInterval);
        highwayEvery= Math.max(highwayEvery,minInterval);
    }

    private String appVersion() {
        try {
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return v != null && v.matches("[0-9]{1,3}(\\.[0-9]{1,3}){0,3}") ? v : "0";
        } catch (Exception e) { return "0"; }
    }

    /** Try the login once and hand the answer back on the main thread. */
    static void testLogin(Context c, Consumer<String> done) {
        String call = Prefs.gpsCall(c), pass = Prefs.gpsPass(c);
        Handler h = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String r;
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(HOST, PORT), 10000);
                s.setSoTimeout(10000);
                s.getOutputStream().write(("AUTH " + call + " " + pass + "\n").getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().flush();
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String ok = in.readLine();
                r = ok == null ? "No answer from the map" : ok.startsWith("OK") ? "OK" : ok.trim();
            } catch (Exception e) {
                r = "Can't reach the map: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            }
            String msg = r;
            h.post(() -> done.accept(msg));
        }).start();
    }
}
