package com.welvovik.smartled2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.welvovik.smartled2.bt.BtManager;
import com.welvovik.smartled2.bt.BtMsgHandler;
import com.welvovik.smartled2.device.DeviceManager;
import com.welvovik.smartled2.music.MusicManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The app's singletons outlive a test: each test starts with none. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetSingletons() {
        ReflectionHelpers.setStaticField(BtManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DeviceManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BtMsgHandler.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MusicManager.class, "mInstance", null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void assertImage(int drawableId, ImageView view) {
        assertEquals(drawableId, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
