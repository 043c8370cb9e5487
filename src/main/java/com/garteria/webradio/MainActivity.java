/*
 * The launcher activity: shows the radio page in a WebView joined to Bridge, asks for the
 * microphone (and notifications) at start, turns the PTT key and the volume keys into transmit
 * toggles or volume steps, keeps the screen on while Prefs.keepScreen is set, and opens the
 * settings screen from its action bar menu.
 */
package com.garteria.webradio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The radio page, and the keys that talk or set the volume. */
public class MainActivity extends Activity {

    private WebView web;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // The radio plays as soon as it is powered, without a tap on the page
        s.setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Links on the radio site stay inside; others open in the browser
                if (Prefs.SITE_HOST.equals(r.getUrl().getHost())) return false;
                startActivity(new Intent(Intent.ACTION_VIEW, r.getUrl()));
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest r) {
                // The page gets the microphone once the app has it, and nothing else
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    r.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                } else {
                    r.deny();
                }
            }
        });
        web.addJavascriptInterface(new Bridge.Page(this), "WebRadio");
        Bridge.attach(web);
        setContentView(web);
        web.loadUrl(Prefs.RADIO_URL);

        requestPermissions(Build.VERSION.SDK_INT >= 33
                ? new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}
                : new String[] {Manifest.permission.RECORD_AUDIO}, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the settings screen, which may have changed it
        if (Prefs.keepScreen(this)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        Bridge.detach(web);
        web.destroy();
        super.onDestroy();
    }

    // Seen before the WebView, so the page can't swallow the PTT key
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int k = e.getKeyCode();
        boolean volume = k == KeyEvent.KEYCODE_VOLUME_UP || k == KeyEvent.KEYCODE_VOLUME_DOWN;
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        if (k == Prefs.pttKey(this) || volume && Prefs.volumePtt(this)) {
            // As with the headset button: the first down press toggles, the rest is consumed
            if (down && e.getRepeatCount() == 0) Bridge.js("toggle()");
            return true;
        }
        if (volume) {
            if (down) VolumeSync.adjust(this, k == KeyEvent.KEYCODE_VOLUME_UP);
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Settings");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }
}
