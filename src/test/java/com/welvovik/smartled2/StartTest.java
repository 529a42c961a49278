/*
 * Tests MainActivity's start under Robolectric in three host setups: Bluetooth with LE, Bluetooth
 * without the LE feature, and no Bluetooth adapter at all. Launcher.prepareHost sets the adapter
 * state, the LE feature and the binder that bindService receives, so it must run before
 * buildActivity creates the activity.
 */
package com.welvovik.smartled2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvovik.smartled2.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import standin.Launcher;

public class StartTest extends AppTest {

    @Test
    public void startShowsTheMainScreenWithTheServiceBound() {
        // Launcher.start prepares a host with Bluetooth on and LE present, then resumes
        // MainActivity and runs the main looper.
        MainActivity a = Launcher.start().get();
        Application app = RuntimeEnvironment.getApplication();

        // Exactly one connection shows that the activity bound the service once.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals("100%", ((TextView) a.findViewById(R.id.tv_sb_brightness)).getText().toString());
        assertEquals("off", ((TextView) a.findViewById(R.id.tv_sb_alarm)).getText().toString());
        assertImage(R.drawable.main_btn_disconnected, a.findViewById(R.id.btn_connect));
        assertImage(R.drawable.main_btn_simple_off, a.findViewById(R.id.btn_simple));
        assertImage(R.drawable.main_btn_music_off, a.findViewById(R.id.btn_music));
        assertTrue(a.findViewById(R.id.btn_dj).isShown());
    }

    @Test
    public void withoutBluetoothLeItToastsAndBindsNothing() {
        // Bluetooth is on but the LE feature is absent; the service binder is still registered.
        Launcher.prepareHost(true, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ble_not_supported),
                ShadowToast.getTextOfLatestToast());
        // An empty list shows that the activity never called bindService.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void withoutBluetoothTheButtonsOnlyToastAndLeavingIsQuiet() {
        // prepareHost is not called here, so no service binder is registered either.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // as Android does for a connection that was never bound
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertEquals(text(R.string.bt_invalid), ShadowToast.getTextOfLatestToast());

        // Every listed button shows the not-connected toast when it is clicked.
        for (int id : new int[] {R.id.btn_simple, R.id.btn_colorful, R.id.btn_flash, R.id.btn_dj, R.id.btn_connect}) {
            a.findViewById(id).performClick();
            assertEquals(text(R.string.err_dev_not_connected), ShadowToast.getTextOfLatestToast());
        }
        SeekBar alarm = a.findViewById(R.id.sb_alarm);
        // The listener is called directly, as if a drag on the alarm bar had ended.
        shadowOf(alarm).getOnSeekBarChangeListener().onStopTrackingTouch(alarm);
        a.findViewById(R.id.btn_music).performClick();
        clickText(a, "Bluetooth");
        // Null means that choosing Bluetooth started no activity for a result.
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
        // Teardown passes only if the activity lets no IllegalArgumentException from unbindService
        // escape.
        c.pause().stop().destroy();
    }
}
