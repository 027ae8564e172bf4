/*
 * Main screen of the app. It registers itself with GApp for lines from the Bluetooth link and asks
 * GApp.StartBluetooth to get Bluetooth ready. It then lists the paired devices, either at once or
 * after the enable request comes back. Tapping a device hands its address to GApp.ConnectedDevice.
 * The link's lines come back through InBluetooth, which shows the +SERIAL reply and turns a null
 * line into a toast. The registration made in onCreate is removed again in onDestroy.
 */
package com.example.tracerx;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Turns Bluetooth on, lists the paired devices and connects to the one tapped; shows its serial
 * and opens the filters and messages screens.
 */
public class MainActivity extends AppCompatActivity implements GApp.CallbackInBluetooth {
    /**
     * Request code given to StartBluetooth and matched again in onActivityResult, so both places
     * must use this same value.
     */
    static final int REQUEST_BLUETOOTH_PERMISSION = 1;
    TextView textSerial;
    ListView listDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered before any connection exists, so the +SERIAL reply to a later tap already has
        // a receiver.
        GApp.RegistredCallBackInBlutooth(this);
        textSerial = findViewById(R.id.textView_Serial);
        listDevices = findViewById(R.id.listView_Devices);
        findViewById(R.id.button_CanFlt).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CActivity.class));
            }
        });
        findViewById(R.id.button_CanMsg).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ActivityCanMsg.class));
            }
        });
        // A return of 1 means Bluetooth can be used now; any other value leaves the list empty
        // until onActivityResult.
        if(GApp.getApplication().StartBluetooth(this, REQUEST_BLUETOOTH_PERMISSION) == 1) ListDevices();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted enable request fills the list; a refusal leaves it empty.
        if(requestCode == REQUEST_BLUETOOTH_PERMISSION && resultCode == RESULT_OK) ListDevices();
    }

    /**
     * Shows each paired device as its name over its address; tapping one connects to it.
     */
    private void ListDevices()
    {
        // The bonded set is copied into a list so that a click position indexes the same device as
        // the label at that position.
        final ArrayList<BluetoothDevice> devices = new ArrayList<>(GApp.bluetoothAdapter.getBondedDevices());
        ArrayList<String> names = new ArrayList<>();
        // Each label is the name, a newline and the address, for example
        // "TracerX\n00:11:22:33:44:55".
        for(BluetoothDevice device : devices) names.add(device.getName() + "\n" + device.getAddress());
        listDevices.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GApp.ConnectedDevice(devices.get(position).getAddress());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, GApp would keep delivering lines to a destroyed screen.
        GApp.UnRegistredCallBackInBlutooth(this);
    }

    /**
     * Lines other than +SERIAL, such as OK or CAN reports, are dropped here so they never replace
     * the serial text.
     */
    public void InBluetooth(final String msg)
    {
        // Called on the Bluetooth reader thread; null is the lost link, as in CActivity.
        if(msg != null && !msg.startsWith("+SERIAL")) return;
        // Views may only be touched on the main thread, so both the toast and the text update are
        // posted there.
        runOnUiThread(new Runnable() {
            public void run() {
                if(msg == null)
                    Toast.makeText(getApplicationContext(),
                            "Связь с устройством потеряна!", Toast.LENGTH_LONG).show();
                else textSerial.setText(msg);
            }
        });
    }
}
