/*
 * Tests the main screen with the TracerX device. With Bluetooth off, the screen asks to enable it
 * and lists the paired device once that is accepted. Tapping the device sends TR+SERIAL, shows the
 * reply and records the connected address. Switching the device off then brings up the lost-link
 * toast.
 */
package com.example.tracerx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh device.
     */
    private final TracerDevice device = new TracerDevice("TracerX", "00:11:22:33:44:55", "TRX-0001");

    @Test
    public void bluetoothOffAsksToEnableThenListsPairedDevice() {
        Phone.pair(device);
        Phone.bluetooth(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the adapter off, onCreate starts the ACTION_REQUEST_ENABLE request for a result.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        Phone.bluetooth(true);
        // Delivering RESULT_OK for that request runs onActivityResult, which fills the list.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        ListView list = main.findViewById(R.id.listView_Devices);
        assertEquals("TracerX\n00:11:22:33:44:55", list.getAdapter().getItem(0));
    }

    @Test
    public void tappedDeviceShowsSerialAndLostLinkShowsToast() throws Exception {
        MainActivity main = Phone.link(device);
        // Connecting sends exactly one command, the serial query.
        assertEquals(Collections.singletonList("TR+SERIAL"), device.received);
        assertEquals("+SERIAL: TRX-0001", ((TextView) main.findViewById(R.id.textView_Serial)).getText().toString());
        assertEquals(device.address, GApp.getApplication().getCurrentBluetoothConnection());

        // Ending the device thread makes the app's read fail, and the resulting null line shows
        // the toast.
        device.switchOff();
        Phone.waitFor(() -> "Связь с устройством потеряна!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
