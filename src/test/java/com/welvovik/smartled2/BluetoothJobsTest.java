/*
 * Drives the Bluetooth flows through the main screen: scanning in the device popup, asking to
 * enable Bluetooth, connecting by tapping a lamp, cancelling, refusing a lamp without UART,
 * powering off, and reading what a lamp sends. Each test starts the activity, acts on views or key
 * events, advances the main looper's clock, and checks the scan callbacks, toasts, drawables,
 * frames and the lamp's GATT state.
 */
package com.welvovik.smartled2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvovik.smartled2.activity.MainActivity;
import com.welvovik.smartled2.device.DeviceManager;
import com.welvovik.smartled2.service.BtUartService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;

import standin.Lamp;

public class BluetoothJobsTest extends AppTest {

    private static Set<BluetoothAdapter.LeScanCallback> scans() {
        // The adapter shadow's set of registered LE scan callbacks: one while a scan runs, empty
        // when none does.
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks();
    }

    @Test
    public void scanListsEachUartLampOnceAndStops() {
        MainActivity a = startWithBluetooth(true);
        Lamp lamp = new Lamp("AA:BB:CC:DD:EE:01", "Lamp 1", true);
        Lamp other = new Lamp("AA:BB:CC:DD:EE:02", "Heart rate", true);

        clickText(a, "Bluetooth");
        View popup = a.findViewById(R.id.popup_win_layout);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(1, scans().size());
        lamp.advertise(-60);
        // A second advertisement from the same address must not add a row.
        lamp.advertise(-62);
        // This record lists only a 16-bit service UUID, so the second device stays out of the
        // list.
        other.advertise(-60, new byte[] {2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18});
        ListView list = a.findViewById(R.id.list_dev);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Lamp 1", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.empty_view).getVisibility());

        // After 200 ms the scan button has switched to its scanning drawable; 4800 ms later, 5000
        // ms in all, the scan has stopped by itself and the idle drawable is back.
        idleFor(200);
        assertImage(R.drawable.main_cnnt_state_1, a.findViewById(R.id.iv_scan_btn));
        idleFor(4800);
        assertTrue(scans().isEmpty());
        assertImage(R.drawable.main_cnnt_state_0, a.findViewById(R.id.iv_scan_btn));

        // Tapping the scan button starts another scan; tapping the popup background 1 s later
        // closes the popup and must stop that scan early.
        a.findViewById(R.id.iv_scan_btn).performClick();
        assertEquals(1, scans().size());
        idleFor(1000);
        popup.performClick();
        assertEquals(View.GONE, popup.getVisibility());
        assertTrue(scans().isEmpty());

        clickText(a, "Bluetooth");
        idleFor(4500); // past the stopped scan's 5 s, within the new one's
        assertEquals(1, scans().size());
        // The first Back press only closes the popup and stops its scan, starting no activity; the
        // second, with no popup open, goes to the home screen.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, popup.getVisibility());
        assertTrue(scans().isEmpty());
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        MainActivity a = startWithBluetooth(false);

        clickText(a, "Bluetooth");
        // With Bluetooth off, the button requests the enable activity for a result instead of
        // scanning.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertTrue(scans().isEmpty());
        // Both results are fed to the same request so that both toasts are checked: OK means
        // turned on, CANCELED means failed.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(text(R.string.bt_turned_on), ShadowToast.getTextOfLatestToast());
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(text(R.string.bt_turn_on_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingALampConnectsAndEnablesNotifications() {
        MainActivity a = startWithBluetooth(true);
        Lamp lamp = new Lamp("AA:BB:CC:DD:EE:01", "Lamp 1", true);
        ListView list = tapLamp(a, lamp);
        assertTrue(scans().isEmpty());

        // The progress dialog shows once posted work runs, and it closes when the lamp answers
        // after Lamp.ANSWER_MS.
        idle();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        idleFor(Lamp.ANSWER_MS);

        assertFalse(dialog.isShowing());
        assertEquals(text(R.string.connected), ShadowToast.getTextOfLatestToast());
        assertImage(R.drawable.main_btn_connected, a.findViewById(R.id.btn_connect));
        // Connecting ends with notifications enabled on the lamp's client configuration
        // descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, lamp.cccd());
        clickText(a, "Bluetooth");
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Lamp 1", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertImage(R.drawable.main_dialog_dev_list_pair_1, row.findViewById(R.id.iv_pair));
    }

    @Test
    public void cancellingTheConnectingDialogAbortsTheConnection() {
        Lamp lamp = new Lamp("AA:BB:CC:DD:EE:01", "Lamp 1", true);
        tapLamp(startWithBluetooth(true), lamp);
        idle();

        // Cancelling before the lamp answers must close the GATT and leave no device counted as
        // connected, even after the answer time passes.
        ShadowDialog.getLatestDialog().cancel();
        idleFor(Lamp.ANSWER_MS);
        assertTrue(shadowOf(lamp.gatt()).isClosed());
        assertFalse(ShadowToast.showedToast(text(R.string.connected)));
        assertEquals(0, DeviceManager.getInstance().getConnectedDevCount());
    }

    @Test
    public void aLampWithoutUartIsRefusedAndDisconnected() {
        MainActivity a = startWithBluetooth(true);
        // This lamp is built without UART, so after it answers the app shows the unsupported
        // toast, closes the GATT and never writes the descriptor.
        Lamp lamp = connect(a, new Lamp("AA:BB:CC:DD:EE:03", "Speaker", false));

        assertTrue(ShadowToast.showedToast(text(R.string.dev_not_support_uart)));
        assertTrue(shadowOf(lamp.gatt()).isClosed());
        assertEquals(0, DeviceManager.getInstance().getConnectedDevCount());
        assertEquals(null, lamp.cccd());
    }

    @Test
    public void powerOffSendsShutdownThenDisconnects() {
        MainActivity a = startWithBluetooth(true);
        Lamp lamp = connect(a, new Lamp("AA:BB:CC:DD:EE:01", "Lamp 1", true));

        a.findViewById(R.id.btn_connect).performClick();
        // Powering off first sends one frame with head 0xFE, type 0x24, a two-byte length of 9 and
        // a zero related id in bytes 6 and 7, so it is a frame with no data.
        assertEquals(1, lamp.frames().size());
        byte[] f = lamp.frames().get(0);
        assertArrayEquals(new byte[] {(byte) 0xFE, 0x24, 0x00, 0x09}, java.util.Arrays.copyOf(f, 4));
        assertEquals(0, f[6] | f[7]);
        // The GATT closes 200 ms after the shutdown frame: it is still open at 199 ms and closed
        // at 200 ms.
        idleFor(199);
        assertFalse(shadowOf(lamp.gatt()).isClosed());
        idleFor(1);
        assertTrue(shadowOf(lamp.gatt()).isClosed());
        assertEquals(text(R.string.disconnected), ShadowToast.getTextOfLatestToast());
        assertImage(R.drawable.main_btn_disconnected, a.findViewById(R.id.btn_connect));

        // A second press with nothing connected only shows the not-connected toast and sends no
        // frame.
        a.findViewById(R.id.btn_connect).performClick();
        assertEquals(text(R.string.err_dev_not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(1, lamp.frames().size());
    }

    @Test
    public void whatALampSendsIsLoggedAndReadBack() {
        startWithALamp();
        List<Intent> got = broadcasts(BtUartService.ACTION_DATA_AVAILABLE);
        byte[] frame = {(byte) 0xFE, 0x21, 0x00, 0x01};

        lamp.send(frame);
        // Incoming bytes are logged as signed values, so 0xFE appears as -2 and 0x21 as 33.
        assertTrue(ShadowLog.getLogsForTag("BtUartService").stream()
                .anyMatch(l -> l.msg.equals("Received TX: [-2, 33, 0, 1]")));
        // Reading the TX characteristic makes the service broadcast its value, which reaches the
        // receiver only after idle.
        service.readCharacteristic(lamp.device().getAddress(),
                lamp.gatt().getService(Lamp.UART).getCharacteristic(Lamp.TX));
        idle();
        assertArrayEquals(frame, got.get(0).getByteArrayExtra(BtUartService.EXTRA_DATA));
    }
}
