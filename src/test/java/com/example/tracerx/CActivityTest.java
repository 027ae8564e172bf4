/*
 * Tests the CAN filter screen. With no link, entering a value loads nothing. With a link, all ten
 * filters and masks are read into their fields, and pressing Enter in a field writes only that
 * value to the device. The helpers find fields by the resource name edit_can plus kind plus index
 * and imitate typing followed by Enter.
 */
package com.example.tracerx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** GApp keeps its link in statics: the test with no link runs first, by name. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CActivityTest {
    /**
     * Resolves a name such as "edit_canmsk9" at run time; an unknown name gives id 0, and
     * findViewById then returns null.
     */
    private static EditText field(Activity screen, String kind, int i) {
        return screen.findViewById(screen.getResources().getIdentifier("edit_can" + kind + i, "id", screen.getPackageName()));
    }

    private static void enter(EditText field, String value) {
        field.setText(value);
        // Only the key-down Enter event is sent; that alone must trigger the write.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void a_withNoLinkOpensAndSendsNothing() {
        CActivity screen = Robolectric.buildActivity(CActivity.class).setup().get();
        enter(field(screen, "flt", 3), "7FF");
        // Mask 3 stays empty because nothing was read from a device.
        assertEquals("", field(screen, "msk", 3).getText().toString());
    }

    @Test
    public void b_readsAllFiltersAndMasksAndWritesOneOnEnter() throws Exception {
        TracerDevice device = new TracerDevice("TracerX", "00:11:22:33:44:55", "TRX-0001");
        for (int i = 0; i < 10; i++) {
            // Distinct values, "100"…"109" and "7F0"…"7F9", make any field shown in the wrong
            // place fail.
            device.filters[i] = "10" + i;
            device.masks[i] = "7F" + i;
        }
        MainActivity main = Phone.link(device);
        main.findViewById(R.id.button_CanFlt).performClick();
        CActivity screen = Robolectric.buildActivity(CActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits until mask 9 is filled, then checks every field.
        Phone.waitFor(() -> field(screen, "msk", 9).getText().toString().equals("7F9"));
        for (int i = 0; i < 10; i++) {
            assertEquals("10" + i, field(screen, "flt", i).getText().toString());
            assertEquals("7F" + i, field(screen, "msk", i).getText().toString());
        }

        enter(field(screen, "flt", 3), "7FF");
        Phone.waitFor(() -> device.filters[3].equals("7FF"));
        enter(field(screen, "msk", 5), "700");
        Phone.waitFor(() -> device.masks[5].equals("700"));
        // 23 = TR+SERIAL + 10 filter reads + 10 mask reads + 2 writes; overlapped stays false only
        // if each command waited for its answer.
        assertEquals(23, device.received.size());
        assertFalse(device.overlapped);
    }
}
