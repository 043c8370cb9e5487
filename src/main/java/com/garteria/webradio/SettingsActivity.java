/*
 * The settings screen, opened from MainActivity's menu. Every change is written at once through
 * Prefs' putters; a GPS change calls RadioService.gpsChanged and shows the new GpsShare.status,
 * a change of the notification's talk button refreshes the notification, and leaving the screen
 * tells the page again whether to show its PTT button.
 */
package com.garteria.webradio;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** One screen for every setting in Prefs. */
public class SettingsActivity extends Activity {

    // The map icons in the order of Prefs.GPS_COLORS
    private static final int[] ICONS = {R.drawable.map_lime, R.drawable.map_red, R.drawable.map_orange,
            R.drawable.map_blue, R.drawable.map_purple, R.drawable.map_cyan};

    /**
     * pttKey shows the stored key's name or the prompt while waiting for a key; status shows
     * GpsShare.status, which is read again after every GPS change.
     */
    private TextView pttKey, status;
    // The next key pressed becomes the PTT key
    private boolean waitingKey;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.settings);
        pttKey = findViewById(R.id.ptt_key);
        status = findViewById(R.id.gps_status);
        showKey();
        // Arms the capture: dispatchKeyEvent turns the next key-down on this screen into the PTT
        // key.
        findViewById(R.id.ptt_set).setOnClickListener(v -> {
            waitingKey = true;
            pttKey.setText("Press the key to use for PTT");
        });
        findViewById(R.id.ptt_clear).setOnClickListener(v -> {
            waitingKey = false;
            // Disarms any capture and stores -1, which no KeyEvent key code takes.
            Prefs.putInt(this, Prefs.PTT_KEY, -1);
            showKey();
        });

        // Each box writes its setting on every toggle; only the notification talk box and the GPS
        // box have a follow-up.
        check(R.id.volume_ptt, Prefs.VOLUME_PTT, Prefs.volumePtt(this), null);
        check(R.id.headset_talk, Prefs.HEADSET_TALK, Prefs.headsetTalk(this), null);
        // Refreshes the notification at once so its talk button appears or goes with the box.
        check(R.id.notif_talk, Prefs.NOTIF_TALK, Prefs.notifTalk(this), () -> RadioService.refresh(this));
        check(R.id.show_ptt, Prefs.SHOW_PTT, Prefs.showPtt(this), null);
        check(R.id.keep_screen, Prefs.KEEP_SCREEN, Prefs.keepScreen(this), null);
        check(R.id.bt_audio, Prefs.BT_AUDIO, Prefs.btAudio(this), null);
        check(R.id.gps_on, Prefs.GPS_ON, Prefs.gpsOn(this), () -> {
            // Asks for location only when GPS is turned on without it; gpsChanged runs now and
            // runs again from onRequestPermissionsResult once the user answers.
            if (Prefs.gpsOn(this) && !GpsShare.allowed(this)) {
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 2);
            }
            gpsChanged();
        });
        // Each keystroke in these fields is saved at once and also calls gpsChanged through edit.
        edit(R.id.gps_call, Prefs.gpsCall(this), s -> Prefs.putStr(this, Prefs.GPS_CALL, s));
        edit(R.id.gps_pass, Prefs.gpsPass(this), s -> Prefs.putStr(this, Prefs.GPS_PASS, s));
        edit(R.id.gps_unit, String.valueOf(Prefs.gpsUnit(this)), s -> {
            // A partial entry such as "" or "-" fails to parse, so the last whole number stays
            // stored.
            try { Prefs.putInt(this, Prefs.GPS_UNIT, Integer.parseInt(s)); }
            catch (NumberFormatException e) { /* keeps the last number until a whole one is typed */ }
        });

        RadioGroup icons = findViewById(R.id.gps_icon);
        // Index i pairs a color name from Prefs.GPS_COLORS with the icon at the same place in
        // ICONS.
        for (int i = 0; i < ICONS.length; i++) {
            String color = Prefs.GPS_COLORS[i];
            RadioButton b = new RadioButton(this);
            b.setText(color);
            b.setCompoundDrawablesWithIntrinsicBounds(ICONS[i], 0, 0, 0);
            icons.addView(b);
            // Checked before its listener is set, so showing the saved color neither writes it nor
            // calls gpsChanged.
            b.setChecked(color.equals(Prefs.gpsColor(this)));
            // Fires for the button being unchecked as well; returning on false means only the
            // newly chosen color is written.
            b.setOnCheckedChangeListener((v, on) -> {
                if (!on) return;
                Prefs.putStr(this, Prefs.GPS_ICON, color);
                gpsChanged();
            });
        }

        TextView answer = findViewById(R.id.gps_answer);
        findViewById(R.id.gps_test).setOnClickListener(v -> {
            answer.setText("Trying…");
            // Shows "Trying…" until testLogin hands its answer to setText.
            GpsShare.testLogin(this, answer::setText);
        });
        status.setText(GpsShare.status);

        // On API 31 and up the paired devices can't be listed without BLUETOOTH_CONNECT; the
        // answer refills the list through request code 3.
        if (!btAllowed()) {
            requestPermissions(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, 3);
        }
        // Fills the list now with whatever access there is, so the stored mic shows even before
        // the permission is answered.
        fillMics();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        // The request codes are the 2 and 3 used above; the results aren't read, as gpsChanged and
        // fillMics check for themselves.
        if (req == 2) gpsChanged();
        else if (req == 3) fillMics();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The PTT, headset and notification talk settings may have changed here, so the page is
        // told again whether to show its button.
        Bridge.pushPtt(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Only a key-down while armed is captured; key-ups, including the captured key's own up,
        // go on as usual.
        if (!waitingKey || e.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e);
        waitingKey = false;
        // Any key is accepted, volume and back keys included.
        Prefs.putInt(this, Prefs.PTT_KEY, e.getKeyCode());
        showKey();
        return true;
    }

    private void showKey() { pttKey.setText("PTT key: " + Prefs.keyName(Prefs.pttKey(this))); }

    private void gpsChanged() {
        // RadioService is told first, so the status read next follows the new settings.
        RadioService.gpsChanged(this);
        status.setText(GpsShare.status);
    }

    private void check(int id, String key, boolean value, Runnable then) {
        CheckBox b = findViewById(id);
        b.setChecked(value);
        // Set after setChecked so loading the saved value doesn't write it back or run then.
        b.setOnCheckedChangeListener((v, on) -> {
            Prefs.put(this, key, on);
            if (then != null) then.run();
        });
    }

    private void edit(int id, String value, Consumer<String> put) {
        EditText t = findViewById(id);
        // Text is set before the watcher is added, so filling in the saved value doesn't save or
        // call gpsChanged.
        t.setText(value);
        t.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                put.accept(s.toString());
                gpsChanged();
            }
        });
    }

    private boolean btAllowed() {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so earlier versions count as
        // allowed.
        return Build.VERSION.SDK_INT < 31 || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    // "none" first, then the paired devices; the stored mic stays listed even when it can't be seen
    private void fillMics() {
        // Parallel lists: the name at each index belongs to the address at the same index.
        List<String> names = new ArrayList<>(), addrs = new ArrayList<>();
        names.add("Bluetooth mic: none");
        // The empty address means no mic, which BtMic.start skips.
        addrs.add("");
        BluetoothManager bm = getSystemService(BluetoothManager.class);
        // Either can be null on a device without Bluetooth, leaving only the none entry.
        BluetoothAdapter a = bm == null ? null : bm.getAdapter();
        if (a != null && btAllowed()) {
            for (BluetoothDevice d : a.getBondedDevices()) {
                names.add(d.getName());
                addrs.add(d.getAddress());
            }
        }
        // A stored mic that isn't paired or can't be listed is added under its saved name, so
        // indexOf below finds it; the empty address is already at 0.
        if (!addrs.contains(Prefs.btMic(this))) {
            names.add(Prefs.btMicName(this));
            addrs.add(Prefs.btMic(this));
        }
        Spinner mics = findViewById(R.id.bt_mic);
        mics.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        mics.setSelection(addrs.indexOf(Prefs.btMic(this)));
        // The spinner's first selection may also arrive here, rewriting the values already stored.
        mics.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                Prefs.putStr(SettingsActivity.this, Prefs.BT_MIC, addrs.get(pos));
                // The name is kept so a mic that later can't be listed still shows by name.
                Prefs.putStr(SettingsActivity.this, Prefs.BT_MIC_NAME, pos == 0 ? "" : names.get(pos));
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
    }
}
