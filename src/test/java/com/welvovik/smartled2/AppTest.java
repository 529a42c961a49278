/*
 * Base for the app's Robolectric tests. Before each test it clears the app singletons and the
 * local broadcast manager, then offers helpers that drive the UI, run queued main-looper work and
 * read what a lamp received. A typical test calls startWithBluetooth or startWithALamp, acts
 * through clickText, tapLamp or view clicks, advances time with idle or idleFor, and checks frames
 * with lastData. The static service and controller fields are set by startWithBluetooth and shared
 * with subclasses.
 */
package com.welvovik.smartled2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.welvovik.smartled2.activity.MainActivity;

import com.welvovik.smartled2.bt.BtManager;
import com.welvovik.smartled2.bt.BtMsgHandler;
import com.welvovik.smartled2.device.DeviceManager;
import com.welvovik.smartled2.music.MusicManager;
import com.welvovik.smartled2.service.BtUartService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Lamp;
import standin.Launcher;

/** The app's singletons outlive a test: each test starts with none. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetSingletons() {
        // Static fields are cleared by name, so renaming a singleton's instance field breaks this
        // reset.
        ReflectionHelpers.setStaticField(BtManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DeviceManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BtMsgHandler.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MusicManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    protected static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        // Moves the main looper's clock forward by ms and runs tasks as they fall due, which is
        // how delayed posts such as scan stops and disconnects are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Clicks the view that shows text, as a user does. */
    protected static void clickText(Activity a, String text) {
        ArrayList<View> views = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Only the first match is clicked, so the text must pick out the wanted view; no match at
        // all throws IndexOutOfBoundsException.
        assertTrue(views.get(0).performClick());
    }

    protected static BtUartService service;
    protected static ActivityController<MainActivity> controller;

    protected static MainActivity startWithBluetooth(boolean on) {
        // The returned service is kept so that tests can call it and read its fields directly.
        service = Launcher.prepareHost(on, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        idle();
        return a;
    }

    /** Opens the device popup, lets the lamp advertise and taps it in the list. */
    protected static ListView tapLamp(MainActivity a, Lamp lamp) {
        clickText(a, "Bluetooth");
        lamp.advertise(-60);
        ListView list = a.findViewById(R.id.list_dev);
        // The last row is taken, so the lamp that has just advertised is expected at the end of
        // the list.
        int row = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return list;
    }

    /** Taps the lamp and lets it answer. */
    protected static Lamp connect(MainActivity a, Lamp lamp) {
        tapLamp(a, lamp);
        // Lamp.ANSWER_MS of looper time lets the lamp reply to the connection; the frames are then
        // cleared so later checks see only the test's own frames.
        idleFor(Lamp.ANSWER_MS);
        lamp.frames().clear();
        return lamp;
    }

    protected MainActivity a;
    protected Lamp lamp;

    /** Starts the app with one stand-in lamp connected. */
    protected void startWithALamp() {
        a = startWithBluetooth(true);
        lamp = connect(a, new Lamp("AA:BB:CC:DD:EE:01", "Lamp 1", true));
    }

    /** The data of the lamp's last frame, after checking its type. */
    protected byte[] lastData(int type) {
        // Byte 1 is the type, and the data runs from byte 8 up to, but not including, the final
        // checksum byte; an 11-byte alarm frame, for example, yields its bytes 8 and 9.
        byte[] f = lamp.frames().get(lamp.frames().size() - 1);
        assertEquals(type, f[1]);
        return Arrays.copyOfRange(f, 8, f.length - 1);
    }

    /** Every local broadcast of action from now on, as the app's receivers get them. */
    protected static List<Intent> broadcasts(String action) {
        List<Intent> got = new ArrayList<>();
        // The receiver is registered on the same LocalBroadcastManager the app uses, and intents
        // reach it only when the looper runs, so callers idle before reading the list.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        return got;
    }

    protected static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    protected static void assertImage(int drawableId, ImageView view) {
        // Compares the resource id the view's drawable was created from, not its pixels.
        assertEquals(drawableId, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
