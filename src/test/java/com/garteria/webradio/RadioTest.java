/*
 * Robolectric tests for the radio page's link to the app, driven through AppTest helpers: open()
 * starts MainActivity, page stands in for the page's calls into the app, scripts() returns the
 * JavaScript sent back to the WebView, and system() and note() give the running RadioService and
 * its notification. Each test powers the radio on through the page before it checks the
 * notification, media button, message or audio routing behaviour that RadioService adds.
 */
package com.garteria.webradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

public class RadioTest extends AppTest {

    /**
     * Reads the notification title from its extras; text() below does the same for the body and
     * fails if it is missing.
     */
    private static String title(Notification n) { return n.extras.getString(Notification.EXTRA_TITLE); }
    private static String text(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }

    /**
     * Joins the action titles with commas so a whole action row compares against one string such
     * as "Talk,Power off".
     */
    private String actions() {
        StringBuilder sb = new StringBuilder();
        for (Notification.Action a : note().actions) sb.append(sb.length() > 0 ? "," : "").append(a.title);
        return sb.toString();
    }

    /**
     * Sends the pending intent of the action at this index, then calls system() before the caller
     * checks what the action did.
     */
    private void fire(int action) throws Exception {
        note().actions[action].actionIntent.send();
        system();
    }

    @Test
    public void startShowsTheRadioPageJoinedToBridge() {
        open();
        assertEquals(Prefs.RADIO_URL, shadowOf(web()).getLastLoadedUrl());
        assertTrue(web().getSettings().getJavaScriptEnabled());
        // The volume is set before pageReady so the vol script carries it; 8 arrives as the
        // fraction 0.533.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        page.pageReady();
        // pageReady is expected to push exactly these three scripts, in this order, and each is
        // guarded by a check that the page defines the function.
        assertEquals(List.of("gps && window.wrApp.gps('')", "vol && window.wrApp.vol(0.533)",
                "showPtt && window.wrApp.showPtt(true)"), scripts());
    }

    @Test
    public void pagePowersTheRadioServiceOnAndOff() {
        open();
        page.power(true);
        RadioService s = system();
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        assertEquals("Web Radio is on", title(note()));
        page.power(false);
        // After power(false), system() yields no service, and the static poweredOn flag and the
        // notification are cleared with it.
        assertNull(system());
        assertFalse(Bridge.poweredOn);
        assertNull(note());
    }

    @Test
    public void notificationFollowsThePageState() {
        open();
        page.power(true);
        system();
        // The last three arguments build the body "Ch 5 (5)  •  AB1C"; with all three empty, as
        // below, the body falls back to "Tap to open the radio".
        page.state(true, true, false, true, false, "Ch 5", "5", "AB1C");
        assertEquals("Receiving", title(note()));
        assertEquals("Ch 5 (5)  •  AB1C", text(note()));
        assertEquals("Talk,Power off", actions());
        // Transmit wins over receive, receive over scan
        page.state(true, true, true, true, true, "", "5", "");
        assertEquals("Transmitting", title(note()));
        assertEquals("Tap to open the radio", text(note()));
        assertEquals("Unkey,Power off", actions());
        // With the first flag false the Talk/Unkey action drops out and only Power off stays.
        page.state(false, true, false, false, true, "", "", "AB1C");
        assertEquals("Scanning", title(note()));
        assertEquals("AB1C", text(note()));
        assertEquals("Power off", actions());
        // Nothing changed: nothing reposted
        Notification before = note();
        page.state(false, true, false, false, true, "", "", "AB1C");
        assertSame(before, note());
        // With NOTIF_TALK off, a state that would show Talk gets only Power off, and the new
        // notification replaces the old one.
        Prefs.put(app, Prefs.NOTIF_TALK, false);
        page.state(true, true, false, false, false, "", "", "");
        assertNotSame(before, note());
        assertEquals("Power off", actions());
    }

    @Test
    public void notificationActionsReachThePage() throws Exception {
        open();
        page.power(true);
        system();
        page.state(true, true, false, false, false, "", "", "");
        // Read once here so that the next read holds only what the notification actions send.
        scripts();
        fire(0);
        assertEquals(List.of("toggle()"), scripts());
        fire(1);
        assertEquals(List.of("power(false)"), scripts());
        Intent tap = shadowOf(note().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void headsetButtonTogglesWhileHeadsetTalkIsOn() {
        open();
        page.power(true);
        // The media session and its binder stub are taken by reflection so that button presses can
        // be fed in as if from a controller.
        MediaSession session = ReflectionHelpers.getField(system(), "session");
        MediaSession.CallbackStub system = ReflectionHelpers.getField(session, "mCbStub");
        scripts();
        // A press with repeat count 1 follows the first one, and only a single toggle() is
        // expected, so held-key repeats must not toggle again.
        for (int repeat = 0; repeat < 2; repeat++) {
            KeyEvent press = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, repeat);
            system.onMediaButtonFromController("android", 0, 0, new Intent().putExtra(Intent.EXTRA_KEY_EVENT, press));
        }
        // The session callbacks reach the main looper, so it is idled before scripts are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("toggle()"), scripts());
        // With HEADSET_TALK off, the same button sends nothing to the page.
        Prefs.put(app, Prefs.HEADSET_TALK, false);
        system.onMediaButtonFromController("android", 0, 0, new Intent().putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of(), scripts());
    }

    @Test
    public void messageNoteIsReadFromItsAction() throws Exception {
        open();
        page.power(true);
        system();
        scripts();
        // The sender "O'Brien <5>" becomes the tag "OBrien 5": the apostrophe and angle brackets
        // are dropped, and the notification id is 2.
        page.message("O'Brien <5>", "Meet at the repeater");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification("OBrien 5", 2);
        assertEquals("Meet at the repeater", text(n));
        // Tapping the read action removes that notification and sends msgRead to the page with the
        // cleaned sender.
        n.actions[0].actionIntent.send();
        system();
        assertNull(shadowOf(nm).getNotification("OBrien 5", 2));
        assertEquals(List.of("msgRead && window.wrApp.msgRead('OBrien 5')"), scripts());
        assertEquals("", MsgNote.clean(null));
    }

    @Test
    public void bluetoothMicRoutesTalkWhileTheRadioIsOn() {
        AudioManager am = app.getSystemService(AudioManager.class);
        AudioDeviceInfo mic = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        // Two SCO devices are offered; only this one gets the address saved as BT_MIC, so it must
        // be the one chosen for talk.
        ReflectionHelpers.setField(ReflectionHelpers.getField(mic, "mPort"), "mAddress", "00:11:22:33:44:55");
        shadowOf(am).setAvailableCommunicationDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build(), mic));
        Prefs.putStr(app, Prefs.BT_MIC, "00:11:22:33:44:55");
        Prefs.putStr(app, Prefs.BT_MIC_NAME, "Headset");
        Prefs.put(app, Prefs.BT_AUDIO, false);
        open();
        page.power(true);
        system();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertSame(mic, am.getCommunicationDevice());
        // Speakerphone is expected on while the Bluetooth mic is in use and BT_AUDIO is off.
        assertTrue(am.isSpeakerphoneOn());
        page.power(false);
        system();
        // Powering off returns the audio mode, communication device and speakerphone to their
        // defaults.
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertNull(am.getCommunicationDevice());
        assertFalse(am.isSpeakerphoneOn());
    }
}
