/*
 * Checks the CAN messages screen, opened from the main screen once the device is linked. Each id
 * shows only its latest frame, and a frame whose bytes fall short of its count is dropped.
 */
package com.example.tracerx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ActivityCanMsgTest {
    /**
     * Builds the screen from the exact intent MainActivity started, so the test follows the
     * button's real path.
     */
    static ActivityController<ActivityCanMsg> open(MainActivity main) {
        main.findViewById(R.id.button_CanMsg).performClick();
        return Robolectric.buildActivity(ActivityCanMsg.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    @Test
    public void showsLatestFrameOfEachId() throws Exception {
        // UTC makes 95 seconds print as 00:01:35 on any host.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        TracerDevice device = new TracerDevice("TracerX", "00:11:22:33:44:55", "TRX-0001");
        ActivityCanMsg screen = open(Phone.link(device)).get();
        device.report(0x123, 90, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 7, (byte) 8);
        // Same id as the frame above: its 95 s time and bytes 11…FF must replace the first
        // frame's.
        device.report(0x123, 95, (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x55, (byte) 0x66, (byte) 0x77, (byte) 0xFF);
        // Its count says 8 bytes, but only 7 follow.
        device.send("+CANMSGV: 000000AA0000006408" + "01020304050607");
        device.report(0x0AB, 99, (byte) 0x01, (byte) 0x02);
        device.report(0x7FF, 100, (byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5, (byte) 0xA6, (byte) 0xA7);
        // 2047 is 0x7FF, the last frame sent, so every earlier line has been handled by then.
        Phone.waitFor(() -> screen.textInfo.getText().toString().contains("2047"));
        // Ids print in decimal (0x123 → 291, 0xAB → 171) and bytes in hex, each followed by a
        // space; no 0xAA line appears.
        assertEquals("291 00:01:35  11 22 33 44 55 66 77 FF \r\n171 00:01:39  01 02 \r\n2047 00:01:40  A0 A1 A2 A3 A4 A5 A6 A7 \r\n",
                screen.textInfo.getText().toString());
    }
}
