/*
 * Joins the radio page and the app. The page calls the app through the Page object, which
 * MainActivity adds to its WebView as "WebRadio"; the app calls the page's window.wrApp hooks
 * through js(). The page state lives in the static fields, which RadioService, GpsShare and
 * VolumeSync read.
 */
package com.garteria.webradio;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** The radio page's state and the two ways between the page and the app. */
final class Bridge {

    // Set by the page through Page; read by the service, the notification and the GPS sharing
    static volatile boolean poweredOn, ready, canTx, tx, rx, scan;
    static volatile String channel = "", num = "", call = "";

    private static final Handler main = new Handler(Looper.getMainLooper());
    // The WebView showing the page, or null while no page is open
    private static WebView web;

    private Bridge() {}

    static void attach(WebView w) { web = w; }

    /** Forgets the WebView, unless a newer one has taken its place. */
    static void detach(WebView w) { if (web == w) web = null; }

    /** Runs "window.wrApp && window.wrApp." + s in the page; dropped when no page is open. */
    static void js(String s) {
        onMain(() -> {
            if (web != null) web.evaluateJavascript("window.wrApp && window.wrApp." + s, null);
        });
    }

    /** Tells the page whether to show its PTT button: when asked to, or with no other way to talk. */
    static void pushPtt(Context c) {
        boolean show = Prefs.showPtt(c) || !Prefs.otherTalk(c);
        js("showPtt && window.wrApp.showPtt(" + show + ")");
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }

    /** What the page calls, as window.WebRadio; the calls come in off the main thread. */
    static final class Page {
        private final Context c;

        Page(Context c) { this.c = c.getApplicationContext(); }

        @JavascriptInterface
        public void power(boolean on) {
            onMain(() -> {
                poweredOn = on;
                if (on) RadioService.start(c);
                else c.stopService(new Intent(c, RadioService.class));
            });
        }

        @JavascriptInterface
        public void state(boolean ready, boolean canTx, boolean tx, boolean rx, boolean scan,
                          String channel, String num, String call) {
            onMain(() -> {
                Bridge.ready = ready; Bridge.canTx = canTx; Bridge.tx = tx; Bridge.rx = rx;
                Bridge.scan = scan;
                Bridge.channel = channel == null ? "" : channel;
                Bridge.num = num == null ? "" : num;
                Bridge.call = call == null ? "" : call;
                RadioService.refresh(c);
            });
        }

        /** The volume slider moved, 0..1. */
        @JavascriptInterface
        public void volume(double level) { onMain(() -> VolumeSync.setFromPage(c, level)); }

        @JavascriptInterface
        public void message(String from, String text) { onMain(() -> MsgNote.show(c, from, text)); }

        /** The page has loaded its hooks: push what it shows from the app. */
        @JavascriptInterface
        public void pageReady() {
            onMain(() -> {
                GpsShare.pushIcon();
                VolumeSync.push(c);
                pushPtt(c);
            });
        }
    }
}
