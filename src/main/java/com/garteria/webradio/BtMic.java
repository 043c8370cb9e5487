/*
 * Routes talk audio through the chosen paired Bluetooth device (Prefs.btMic, its address) while
 * the radio is on: RadioService.onCreate calls start and onDestroy calls stop. The static fields
 * remember what start changed, so stop undoes that and nothing else.
 */
package com.garteria.webradio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/** The Bluetooth mic: communication audio through the chosen headset. */
final class BtMic {

    private static boolean started, device, sco, speaker;
    private static int oldMode;

    private BtMic() {}

    @SuppressWarnings("deprecation")
    static void start(Context c) {
        String addr = Prefs.btMic(c);
        if (started || addr.isEmpty()) return;
        AudioManager am = c.getSystemService(AudioManager.class);
        oldMode = am.getMode();
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= 31) {
            for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && addr.equalsIgnoreCase(d.getAddress())) {
                    device = am.setCommunicationDevice(d);
                    break;
                }
            }
        } else {
            am.startBluetoothSco();
            am.setBluetoothScoOn(true);
            sco = true;
        }
        // The radio's audio stays on the phone unless it is to go to the headset too
        if (!Prefs.btAudio(c) && !am.isSpeakerphoneOn()) {
            am.setSpeakerphoneOn(true);
            speaker = true;
        }
        started = true;
    }

    @SuppressWarnings("deprecation")
    static void stop(Context c) {
        if (!started) return;
        AudioManager am = c.getSystemService(AudioManager.class);
        if (speaker) am.setSpeakerphoneOn(false);
        if (device) am.clearCommunicationDevice();
        if (sco) {
            am.setBluetoothScoOn(false);
            am.stopBluetoothSco();
        }
        am.setMode(oldMode);
        started = device = sco = speaker = false;
    }
}
