package com.example.tracerx;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the phone's part under Robolectric, which is the app's host here: it turns
 * Bluetooth on or off, pairs the stand-in device, and taps it on the main screen as a user
 * would. Run as the app's start, it does all that and prints what the main screen then shows:
 * mvn -q test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    static void bluetooth(boolean on) {
        shadowOf(GApp.bluetoothAdapter).setEnabled(on);
    }

    static void pair(TracerDevice device) {
        BluetoothDevice paired = ShadowBluetoothDevice.newInstance(device.address);
        shadowOf(paired).setName(device.name);
        shadowOf(GApp.bluetoothAdapter).setBondedDevices(Collections.singleton(paired));
    }

    /** Switches the device on, pairs it, opens the main screen, taps the device and waits for its serial. */
    static MainActivity link(TracerDevice device) throws Exception {
        device.switchOn();
        pair(device);
        bluetooth(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listView_Devices);
        list.performItemClick(null, 0, 0);
        TextView serial = main.findViewById(R.id.textView_Serial);
        waitFor(() -> serial.getText().length() > 0);
        return main;
    }

    /** Runs the main looper until ok holds, for up to 20 seconds. */
    static void waitFor(BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(10)) {
            shadowOf(getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    @Test
    public void start() throws Exception {
        TracerDevice device = new TracerDevice("TracerX", "00:11:22:33:44:55", "TRX-0001");
        MainActivity main = link(device);
        ListView list = main.findViewById(R.id.listView_Devices);
        System.out.println("Paired: " + list.getAdapter().getItem(0).toString().replace('\n', ' '));
        System.out.println("Serial: " + ((TextView) main.findViewById(R.id.textView_Serial)).getText());
        device.switchOff();
    }
}
