/*
 * Checks the light controls on a connected lamp: the colour wheel, the brightness and sleep-timer
 * sliders and the mode buttons, each judged by the data of the last frame sent. Colour frames are
 * type 34 with four data bytes, a mode followed by red, green and blue; timer frames are type 35
 * and carry the minutes as two bytes, high first.
 */
package com.welvovik.smartled2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvovik.smartled2.ui.ColorPanel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class LightJobsTest extends AppTest {
    @Before
    public void connectALamp() {
        startWithALamp();
    }

    private void touchPanel(int x, int y) {
        ColorPanel panel = a.findViewById(R.id.color_panel);
        // Only a down event is sent, and the panel must report it as handled.
        assertTrue(panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)));
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low eight bits, so 255 becomes the byte -1.
            b[i] = (byte) values[i];
        }
        return b;
    }

    private void release(int barId, int progress) {
        SeekBar bar = a.findViewById(barId);
        bar.setProgress(progress);
        // After the bar's value is set, the listener's stop-tracking call is invoked directly, as
        // when a finger lifts.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private String label(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void colourWheelAndSimpleButtonSendTheColour() {
        touchPanel(100, 12);
        assertArrayEquals(bytes(0, 255, 5, 0), lastData(34));
        lamp.frames().clear();
        a.findViewById(R.id.btn_simple).performClick();
        assertArrayEquals(bytes(0, 255, 5, 0), lastData(34));
        assertImage(R.drawable.main_btn_simple_on, a.findViewById(R.id.btn_simple));
    }

    @Test
    public void colourRuleFollowsTheAngleAndTheDistance() {
        ColorPanel panel = a.findViewById(R.id.color_panel);
        // The cases assume a 200-pixel panel centred at (100, 100) and, going by the last case, a
        // rim 88 pixels from the centre.
        assertEquals(200, panel.getWidth());
        int[][] cases = {
            {100, 12, 255, 5, 0},     // top: red
            {176, 144, 0, 255, 5},    // 120 degrees: green
            {24, 144, 0, 5, 255},     // 240 degrees: blue
            {100, 56, 255, 130, 127}, // half way in: towards white
            {100, 100, 255, 255, 255}, // centre: white
            {199, 100, 128, 255, 0},  // beyond the rim: as on the rim at (188, 100)
        };
        for (int[] c : cases) {
            touchPanel(c[0], c[1]);
            assertArrayEquals(Arrays.toString(c),
                    new int[] {c[2], c[3], c[4]}, new int[] {panel.getRed(), panel.getGreen(), panel.getBlue()});
        }
    }

    @Test
    public void brightnessScalesTheColour() {
        // At 50% the wheel's red 255, green 5 and blue 0 become 127, 2 and 0, with fractions
        // dropped; at 0% all three are 0.
        touchPanel(100, 12);
        release(R.id.sb_bright, 50);
        assertEquals("50%", label(R.id.tv_sb_brightness));
        assertArrayEquals(bytes(0, 127, 2, 0), lastData(34));
        release(R.id.sb_bright, 0);
        assertArrayEquals(bytes(0, 0, 0, 0), lastData(34));
    }

    @Test
    public void colorfulAndFlashSendTheirModes() {
        a.findViewById(R.id.btn_colorful).performClick();
        // Colorful sends mode byte 1 and flash sends 5, with zero colours; picking one mode turns
        // the other's button off.
        assertArrayEquals(bytes(1, 0, 0, 0), lastData(34));
        assertImage(R.drawable.main_btn_colorful_on, a.findViewById(R.id.btn_colorful));
        a.findViewById(R.id.btn_flash).performClick();
        assertArrayEquals(bytes(5, 0, 0, 0), lastData(34));
        assertImage(R.drawable.main_btn_flash_on, a.findViewById(R.id.btn_flash));
        assertImage(R.drawable.main_btn_colorful_off, a.findViewById(R.id.btn_colorful));
    }

    @Test
    public void sleepTimerSnapsAndSendsMinutes() {
        release(R.id.sb_alarm, 40);
        // The timer snaps to steps: 40 moves the bar to 50 and sends 60 minutes (0x3C), 11 snaps
        // to off and sends 0, and 87 sends 180 minutes (0xB4).
        assertEquals(50, ((SeekBar) a.findViewById(R.id.sb_alarm)).getProgress());
        assertArrayEquals(bytes(0x00, 0x3C), lastData(35));
        assertEquals("1 hour", label(R.id.tv_sb_alarm));
        release(R.id.sb_alarm, 11);
        assertArrayEquals(bytes(0, 0), lastData(35));
        assertEquals("off", label(R.id.tv_sb_alarm));
        release(R.id.sb_alarm, 87);
        assertArrayEquals(bytes(0x00, 0xB4), lastData(35));
        assertEquals("3 hour", label(R.id.tv_sb_alarm));
    }

    @Test
    public void withNoLampAModeSendsNothing() {
        // Power-off plus 200 ms disconnects the lamp, after which a mode tap only shows the
        // not-connected toast.
        a.findViewById(R.id.btn_connect).performClick();
        idleFor(200);
        lamp.frames().clear();
        a.findViewById(R.id.btn_colorful).performClick();
        assertEquals(text(R.string.err_dev_not_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(lamp.frames().isEmpty());
    }
}
