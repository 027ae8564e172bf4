/*
 * Keeps one application-wide Bluetooth serial link to the device and fans received lines out to
 * listeners. ConnectedDevice starts a thread that opens an RFCOMM socket. On success, that thread
 * starts a reader thread and writes TR+SERIAL. The reader splits incoming bytes into lines and
 * hands each to every registered callback. On an OK or ERROR reply it clears the pending command
 * in outcmd and writes the next queued one. BTSend writes immediately only when the queue is
 * empty, so commands sent through it go out one per reply. Static state is shared by activities,
 * BTSend and the reader thread.
 */
package com.example.tracerx;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class GApp extends Application{
    interface CallbackInBluetooth
    {
        public void InBluetooth(String msg);
    }
    /**
     * Set by StartBluetooth; connect and read failures are reported to it as a null line.
     */
    static MainActivity MainA;
    BluetoothSocket btSocket = null;
    private static GApp sInstance;
    static ThreadConnectBTdevice myThreadConnectBTdevice;
    static ThreadConnected myThreadConnected;
    static UUID myUUID;
    static BluetoothAdapter bluetoothAdapter;
    static private final int max_callbackInBlutooth = 10;
    /**
     * Fixed ten slots; a null slot is free.
     */
    static CallbackInBluetooth[] callback = new CallbackInBluetooth[max_callbackInBlutooth];

    private static int cur_send_cmd;
    private String sbprint;

    public static GApp getApplication() {
        return sInstance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The well-known Serial Port Profile UUID, used when creating the RFCOMM socket.
        myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        sInstance = this;
    }

    /**
     * Stops at the first free slot or at an existing entry for cb, so a listener already present
     * before the first free slot is not added twice. With ten slots taken and cb absent, nothing
     * is stored.
     */
    static public void RegistredCallBackInBlutooth(CallbackInBluetooth cb)
    {
        for(int i=0;i<max_callbackInBlutooth;i++)
        {
            if(callback[i] == null) {
                callback[i] = cb;
                break;
            }
            if(callback[i] == cb) break;
        }
    }
    /**
     * Clears every slot holding cb, leaving holes that later registrations can reuse.
     */
    static public void UnRegistredCallBackInBlutooth(CallbackInBluetooth cb)
    {
        for(int i=0;i<max_callbackInBlutooth;i++)
        {
            if(callback[i] == cb) callback[i] = null;
        }
    }

    Intent enableIntent;
    /**
     * Returns 1 when the adapter is already on. Otherwise it starts the system enable request,
     * whose result goes to innow's onActivityResult with the given request code, and returns 0.
     */
    public int StartBluetooth(MainActivity innow, int REQUEST_BLUETOOTH_PERMISSION){
        MainA = innow;
        if (!bluetoothAdapter.isEnabled()) {
            if (enableIntent == null) {
                enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            }
            innow.startActivityForResult(enableIntent, REQUEST_BLUETOOTH_PERMISSION);
        }
        else return 1;
        return 0;
    }

    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    public static void ConnectedDevice(String address) {
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        myThreadConnectBTdevice = new ThreadConnectBTdevice(bluetoothDevice);
        if (myThreadConnectBTdevice != null)
            myThreadConnectBTdevice.start();
    }

    /**
     * Static synchronized, so it locks GApp.class, the same lock the reader thread takes before
     * touching the queue. Nothing is sent or queued while no link exists.
     */
    public static synchronized void BTSend(String str) {
        if(myThreadConnected != null) {
            // send at once only if the queue is empty, otherwise enqueue
            boolean send_directly = true;
            // The first occupied slot means a command is awaiting a reply. The new one goes into
            // the first free slot at or after it. If every slot from there on is taken, slot 0 is
            // overwritten.
            for (int i = 0; i < outcmd.length; i++) {
                if (outcmd[i] != null) {
                    boolean not_full = false;
                    for (int j = i; j < outcmd.length; j++) {
                        if (outcmd[j] == null) {
                            outcmd[j] = new Cmds();
                            outcmd[j].cmd = str;
                            not_full = true;
                            break;
                        }
                    }
                    if (!not_full) {
                        outcmd[0] = new Cmds();
                        outcmd[0].cmd = str;
                    }
                    send_directly = false;
                    break;
                }
            }
            // An empty queue puts the command in slot 0 as the pending one and writes it now; its
            // OK or ERROR frees the slot.
            if (send_directly) {
                cur_send_cmd = 0;
                outcmd[0] = new Cmds();
                outcmd[0].cmd = str;
                myThreadConnected.write(str.getBytes());
            } else Log.e("OutBlupup", "busy");
        }
    }

    /**
     * The socket is static, so cancel closes the socket made by the most recent instance.
     */
    static private class ThreadConnectBTdevice extends Thread {

        private static BluetoothSocket bluetoothSocket = null;
        private final String address;

        private ThreadConnectBTdevice(BluetoothDevice device) {
            address = device.getAddress();
            try {
                bluetoothSocket = device.createRfcommSocketToServiceRecord(myUUID);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            boolean success = false;
            try {
                if(bluetoothSocket != null)
                {
                    // connect blocks until the link is up or fails, which is why it runs on this
                    // thread.
                    bluetoothSocket.connect();
                    success = true;
                }
                else
                {
                   if(!bluetoothAdapter.isEnabled())
                   {

                   }
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("DBG", "ERROR Connected!");
                // The failed socket is closed and the main screen shows the link as lost.
                cancel();
                MainA.InBluetooth(null);
            }

            if (success) {
                // TR+SERIAL is written directly rather than through BTSend, so it takes no queue
                // slot.
                myThreadConnected = new ThreadConnected(bluetoothSocket);
                myThreadConnected.start();
                byte[] buffer = "TR+SERIAL\r\n".getBytes();
                Log.e("DBG", "Connected!");
                myThreadConnected.write(buffer);
            }
        }

        public static void cancel() {
            try {
                bluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static class ThreadConnected extends Thread {
        private final InputStream connectedInputStream;
        private final OutputStream connectedOutputStream;

        String trSerial;

        /**
         * If getting a stream fails, the exception is printed and that stream field stays null.
         */
        public ThreadConnected(BluetoothSocket socket) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            connectedInputStream = in;
            connectedOutputStream = out;
        }

        @Override
        synchronized public void start() {
            super.start();
        }

        @Override
        public void run() {
            int bytes;

            // The loop ends only when a read throws IOException, after MainA is given null.
            while (true) {
                try {
                    byte[] buffer = new byte[128];
                    bytes = connectedInputStream.read(buffer);
                    Log.e("In", "len = " + bytes);
                    String ppstr = "";
                    for (int i = 0; i < bytes; i++) {
                        ppstr += buffer[i] + " ";
                    }
                    Log.e("In", "val = " + ppstr);
                    byte nuls = 0;
                    int ind_m = 0;
                    // Zero bytes are dropped only when they lead the chunk.
                    for (int i = 0; i < bytes; i++) {
                        if (buffer[i] == nuls) ind_m++;
                        else break;
                    }
                    // skip the leading null bytes
                    String strIncom = new String(buffer, ind_m, bytes - ind_m);
                    // sb carries partial lines across reads until a terminator arrives.
                    sb.append(strIncom);
                    int ind;
                    // At most ten lines are taken per chunk; any further complete lines wait in sb
                    // until the next read.
                    for (int it = 0; it < 10; it++) {
                        ind = sb.indexOf("\r\n");
                        int indincr = 2;
                        // A terminator at position 0 counts as not found. For "OK\r\n", ind is 2
                        // and 4 characters are removed. For "OK\n", the "\r\n" search gives -1,
                        // "\n" is found at 2, and 3 characters are removed. A buffer starting
                        // "\r\n" yields the line "\r".
                        if (ind <= 0) {
                            ind = sb.indexOf("\n");
                            indincr = 1;
                        }
                        if (ind > 0) {
                            Log.e("InBlupup", sb.toString());

                            String cur_ans = sb.substring(0, ind);
                            sb.delete(0, ind + indincr);
                            for(int k=0;k<max_callbackInBlutooth;k++)
                            {
                                // Callbacks run on this reader thread, so listeners must post any
                                // view change to the UI thread.
                                if(callback[k]!=null) callback[k].InBluetooth(cur_ans);
                            }
                            // OK or ERROR completes the pending command. Its slot is freed, then
                            // the lowest-index occupied slot becomes pending and is written.
                            if(cur_ans.startsWith("OK") || cur_ans.startsWith("ERROR")) synchronized (GApp.class)
                            {
                                Log.e("cur_send_cmd ", String.valueOf(cur_send_cmd));
                                if(outcmd[cur_send_cmd] != null)
                                {
                                    outcmd[cur_send_cmd] = null;
                                    cur_send_cmd = 0;
                                }
                                for(int i=0;i<outcmd.length;i++)
                                {
                                    if(outcmd[i] != null)
                                    {
                                        cur_send_cmd = i;
                                        myThreadConnected.write(outcmd[cur_send_cmd].cmd.getBytes());
                                        break;
                                    }
                                }

                            }
                        } else break;
                    }
                } catch (IOException e) {

                    Log.e("Blupup ", "ERROR in");
                    MainA.InBluetooth(null);
                    break;
                }
            }
        }

        /**
         * A write failure is only logged; the caller is not told.
         */
        public void write(byte[] buffer) {
            String str = new String(buffer);
            Log.e("Send ", str);
            try {
                connectedOutputStream.write(buffer);
            } catch (IOException e) {
                Log.e("Send ", "err");
                e.printStackTrace();
            }
        }
    }

    /**
     * Command queue: null marks a free slot, and cur_send_cmd indexes the one awaiting a reply.
     * BTSend and the reader thread change it only while holding GApp.class.
     */
    private static Cmds[] outcmd = new Cmds[1024];
    /**
     * Touched only by the reader thread.
     */
    private static StringBuilder sb = new StringBuilder();

    /**
     * The address of the device that the open link goes to, or null with no link.
     */
    public String getCurrentBluetoothConnection()
    {
        // A running reader implies the connect thread that created it was set, so its address is
        // read.
        return myThreadConnected == null ? null : myThreadConnectBTdevice.address;
    }

    public String getString()
    {
        return Info ;
    }

    public void setString(String in)
    {
        Info = in;
    }

    String Info = "lala-lala";
}
