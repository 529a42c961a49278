/*
 * Starts the app under Robolectric, its host, as a user finds it: Bluetooth on, the LE feature
 * present, BtUartService bound, MainActivity resumed. It does the host's part and no more, and
 * prints what the screen shows. Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvovik.smartled2.activity.MainActivity;
import com.welvovik.smartled2.service.BtUartService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** The host's part: Bluetooth on, LE present, the service's binder handed to bindService. */
    public static BtUartService prepareHost(boolean bluetoothOn, boolean le) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, le);
        BtUartService service = Robolectric.setupService(BtUartService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BtUartService.class), service.onBind(null));
        return service;
    }

    public static ActivityController<MainActivity> start() {
        prepareHost(true, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void run() {
        MainActivity activity = start().get();
        System.out.println("SmartLED started: " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = v.getId() <= 0 ? "" : v.getResources().getResourceEntryName(v.getId());
        if (v instanceof TextView || !id.isEmpty()) {
            String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
            System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " " + id) + text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
