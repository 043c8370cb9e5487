package com.garteria.webradio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyEvent;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubs.MapServer;

/** Starts the app as the launcher does and plays the system's part for the services it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.Scripts.class, AppTest.KeyNames.class})
public abstract class AppTest {

    /** Keeps every script the app runs in a WebView, not only the last. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        final List<String> sent = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> done) {
            sent.add(script.replace("window.wrApp && window.wrApp.", ""));
            super.evaluateJavascript(script, done);
        }
    }

    /** Names key codes as a phone does; Robolectric has no native table for them. */
    @Implements(KeyEvent.class)
    public static class KeyNames extends ShadowKeyEvent {
        @Implementation
        protected static String nativeKeyCodeToString(int code) throws IllegalAccessException {
            for (Field f : KeyEvent.class.getFields()) {
                if (f.getName().startsWith("KEYCODE_") && f.getInt(null) == code) return f.getName().substring(8);
            }
            return null;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> main;
    static final String RULES = "TURN=30 PARKED=3/300 SLOW=20/15 TOWN=45/20 HIGHWAY=15 MIN_INTERVAL=5 CONFIRM=5";
    ServiceController<RadioService> service;
    MapServer map;
    Bridge.Page page;
    private int startId;

    MainActivity open() {
        // A phone has been up for a while: past VolumeSync's grace period after a page set
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        page = (Bridge.Page) shadowOf(web()).getJavascriptInterface("WebRadio");
        return main.get();
    }

    /** The map server stand-in, with one account and the rules it hands out. */
    void startMap(String rules) throws IOException {
        map = new MapServer(GpsShare.PORT, Map.of("AB1C", "secret"), rules, SystemClock::elapsedRealtime);
    }

    WebView web() { return (WebView) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0); }

    /** The scripts sent to the page since the last call, each without its "window.wrApp && window.wrApp." head. */
    List<String> scripts() {
        Scripts s = org.robolectric.shadow.api.Shadow.extract(web());
        List<String> sent = new ArrayList<>(s.sent);
        s.sent.clear();
        return sent;
    }

    /** Does what the system does with the app's startService and stopService calls. */
    RadioService system() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(RadioService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
        }
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        return service == null ? null : service.get();
    }

    Notification note() { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1); }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @After
    public void closeApp() throws IOException {
        if (map != null) map.close();
        if (service != null) service.destroy();
        if (main != null) main.pause().stop().destroy();
        Bridge.poweredOn = Bridge.ready = Bridge.canTx = Bridge.tx = Bridge.rx = Bridge.scan = false;
        Bridge.channel = Bridge.num = Bridge.call = "";
        // Robolectric's clock starts again at each test; a phone's doesn't go back
        ReflectionHelpers.setStaticField(VolumeSync.class, "pageSetAt", 0L);
    }
}
