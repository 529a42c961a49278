package com.welvovik.smartled2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import com.welvovik.smartled2.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Launcher;

public class StartTest extends AppTest {

    @Test
    public void startShowsTheMainScreenWithTheServiceBound() {
        MainActivity a = Launcher.start().get();
        Application app = RuntimeEnvironment.getApplication();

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
        Launcher.prepareHost(true, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ble_not_supported),
                ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
