/*
 * Robolectric tests of MainActivity's key handling and the volume sync between the page, the keys
 * and the system. press sends a first down, a repeat and an up, so a held volume key steps twice,
 * while the PTT branch acts only on the first down; volumeChanged plays the system broadcast that
 * follows a stream change. The tests cover PTT and volume keys, music and call volumes moving
 * together, clamping of the page slider, outside changes reaching the slider, when the page shows
 * its PTT button, and keep-screen.
 */
package com.garteria.webradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.util.List;

import org.junit.Test;

public class KeysTest extends AppTest {

    private final AudioManager am = app.getSystemService(AudioManager.class);

    private void press(MainActivity a, int key) {
        // Repeat count 0 then 1: the first triggers a PTT toggle, and both step the volume.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0));
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 1));
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, key, 0));
    }

    private int music() { return am.getStreamVolume(AudioManager.STREAM_MUSIC); }
    private int call() { return am.getStreamVolume(AudioManager.STREAM_VOICE_CALL); }

    /** The system's word, sent after the set, that a stream's volume changed. */
    private void volumeChanged(int stream) {
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void pttKeyAndVolumeKeysToggleTransmit() {
        // F1 has no other use here, so only the PTT rule can catch it.
        Prefs.putInt(app, Prefs.PTT_KEY, KeyEvent.KEYCODE_F1);
        MainActivity a = open();
        press(a, KeyEvent.KEYCODE_F1);
        assertEquals(List.of("toggle()"), scripts());
        Prefs.put(app, Prefs.VOLUME_PTT, true);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        press(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(List.of("toggle()"), scripts());
        // With VOLUME_PTT on, the volume key is consumed as PTT and music stays at 8.
        assertEquals(8, music());
    }

    @Test
    public void volumeKeysMoveMusicAndCallTogether() {
        MainActivity a = open();
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        // Held down: the repeat steps again
        press(a, KeyEvent.KEYCODE_VOLUME_UP);
        // Two steps from 8 give 10 of 15; the call stream follows at round(10 × 7 / 15) =
        // round(4.67) = 5.
        assertEquals(10, music());
        assertEquals(Math.round(10 * 7 / 15f), call());
        // Index 1 is the push after the second step: 10 / 15 = 0.667.
        assertEquals("vol && window.wrApp.vol(0.667)", scripts().get(1));
        // In a call the call stream moves, and music follows it
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, call());
        // One step takes call from 5 to 4, and music follows at round(4 × 15 / 7) = round(8.57) =
        // 9.
        assertEquals(Math.round(4 * 15 / 7f), music());
    }

    @Test
    public void pageSliderIsClampedAndKeepsTheCallAudible() {
        open();
        // 1.5 clamps to full scale: music 15 and call 7.
        page.volume(1.5);
        assertEquals(15, music());
        assertEquals(7, call());
        page.volume(-0.2);
        assertEquals(0, music());
        // At zero music the call stream stays at 1 so a call can still be heard.
        assertEquals(1, call());
    }

    @Test
    public void outsideVolumeChangeReachesTheSlider() {
        MainActivity a = open();
        // Powers the radio and lets system() start RadioService before the outside changes.
        page.power(true);
        system();
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        press(a, KeyEvent.KEYCODE_VOLUME_UP);
        // The news of the call stream's copy comes after it and leaves music as it is
        volumeChanged(AudioManager.STREAM_VOICE_CALL);
        assertEquals(10, music());
        scripts();
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 7, 0);
        volumeChanged(AudioManager.STREAM_VOICE_CALL);
        // An outside change of call to its top, 7, moves music to 15 and the slider to 1.000.
        assertEquals(15, music());
        assertEquals(List.of("vol && window.wrApp.vol(1.000)"), scripts());
    }

    @Test
    public void pttButtonShowsWhenAskedOrWhenNoOtherWayToTalk() {
        open();
        Prefs.put(app, Prefs.SHOW_PTT, false);
        page.pageReady();
        assertTrue(scripts().contains("showPtt && window.wrApp.showPtt(false)"));
        Prefs.put(app, Prefs.HEADSET_TALK, false);
        Prefs.put(app, Prefs.NOTIF_TALK, false);
        page.pageReady();
        // With headset and notification talk off too, the page is told to show the button even
        // though SHOW_PTT is false.
        assertTrue(scripts().contains("showPtt && window.wrApp.showPtt(true)"));
    }

    @Test
    public void screenStaysOnWhileKeepScreenIsSet() {
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue((open().getWindow().getAttributes().flags & keepOn) != 0);
        Prefs.put(app, Prefs.KEEP_SCREEN, false);
        // Pausing and resuming runs onResume, which reads the setting again.
        main.pause().resume();
        assertFalse((main.get().getWindow().getAttributes().flags & keepOn) != 0);
    }
}
