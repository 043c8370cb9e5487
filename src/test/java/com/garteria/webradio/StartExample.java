package com.garteria.webradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;

/**
 * The README's start example: the app as the launcher starts it, with this class playing the
 * radio page through the interface that MainActivity adds to its WebView.
 */
public class StartExample extends AppTest {

    @Test
    public void run() {
        open();
        System.out.println("page loaded:  " + shadowOf(web()).getLastLoadedUrl());
        page.pageReady();
        page.power(true);
        system();
        page.state(true, true, false, true, false, "Ch 5", "5", "AB1C");
        page.volume(0.5);
        page.message("AB1C", "Meet at the repeater");
        System.out.println("to the page:  " + scripts());
        Notification n = note();
        System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " | "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action a : n.actions) System.out.println("  action:     " + a.title);
    }
}
