package com.example.tracerx;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the CAN tracer device, which is not rebuilt here. It sits on the other end of
 * Robolectric's shared Bluetooth socket, answers the app's TR+ command lines, keeps its ten CAN
 * filters and masks, and reports the CAN frames that reach it as +CANMSGV lines. Its own thread
 * does all the writing, so when it is switched off the app's blocked read fails, as it does
 * when a real device goes away.
 */
public class TracerDevice extends Thread {
    private static final Pattern CAN_SETTING = Pattern.compile("TR\\+CAN(FLT|MSK)([0-9])(?:=(.*))?");

    final String name, address, serial;
    final String[] filters = new String[10], masks = new String[10];
    /** Every command line received, in order. */
    final List<String> received = new CopyOnWriteArrayList<>();
    /** Set when a command came before the one ahead of it was answered. */
    volatile boolean overlapped;
    private final Queue<String> unasked = new ConcurrentLinkedQueue<>();
    private volatile boolean on;
    private InputStream fromApp;
    private OutputStream toApp;

    TracerDevice(String name, String address, String serial) {
        this.name = name;
        this.address = address;
        this.serial = serial;
        Arrays.fill(filters, "0");
        Arrays.fill(masks, "0");
    }

    /** Plugs into the socket that the app's connect to this address gets, and starts answering. */
    void switchOn() throws IOException {
        BluetoothSocket socket = GApp.bluetoothAdapter.getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(GApp.myUUID);
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        on = true;
        start();
    }

    void switchOff() throws InterruptedException {
        on = false;
        join();
    }

    /** A CAN frame reached the device: it reports it as id, seconds, byte count and bytes. */
    void report(int id, int seconds, byte... data) {
        StringBuilder line = new StringBuilder(String.format("+CANMSGV: %08X%08X%02X", id, seconds, data.length));
        for (byte b : data) line.append(String.format("%02X", b));
        send(line.toString());
    }

    /** Puts a line on the link unasked. */
    void send(String line) {
        unasked.add(line);
    }

    @Override
    public void run() {
        StringBuilder line = new StringBuilder();
        try {
            while (on) {
                // available() never fails; read() would once the app's last writer thread ended.
                while (fromApp.available() > 0) {
                    char c = (char) fromApp.read();
                    if (c != '\n') line.append(c);
                    else {
                        answer(line.toString().trim());
                        line.setLength(0);
                    }
                }
                for (String next; (next = unasked.poll()) != null; ) write(next);
                Thread.sleep(5);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void answer(String command) throws IOException {
        received.add(command);
        Matcher setting = CAN_SETTING.matcher(command);
        boolean ok = true;
        if (command.equals("TR+SERIAL")) write("+SERIAL: " + serial);
        else if (setting.matches()) {
            String[] values = setting.group(1).equals("FLT") ? filters : masks;
            int n = setting.group(2).charAt(0) - '0';
            if (setting.group(3) != null) values[n] = setting.group(3);
            else write("+CAN" + setting.group(1) + n + ": " + values[n]);
        } else ok = false;
        overlapped |= fromApp.available() > 0;
        write(ok ? "OK" : "ERROR");
    }

    private void write(String line) throws IOException {
        toApp.write((line + "\r\n").getBytes());
        toApp.flush();
    }
}
