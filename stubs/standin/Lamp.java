/*
 * Stand-in for a lamp, a Bluetooth LE device: not a lamp and not a Bluetooth stack. It works
 * through Robolectric's Bluetooth shadows: it advertises the UART service to the app's LE scan,
 * answers the app's GATT connection a moment later with the UART service (a lamp without it
 * offers only device information), keeps the frames that the app wrote to RX, sends bytes to the
 * app on TX and answers the app's reads of TX.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Lamp {
    /** How long a lamp takes to answer a connection. */
    public static final long ANSWER_MS = 100;
    public static final UUID UART = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final String name;
    private BluetoothGatt gatt;
    private byte[] cccd;
    private final List<byte[]> frames = new ArrayList<>();

    /** A lamp at mac; with uart false it offers only the device information service. */
    public Lamp(String mac, String name, boolean uart) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            Recorder recorder = new Recorder(shadowOf(g).getGattCallback());
            shadowOf(g).setGattCallback(recorder);
            shadowOf(g).addDiscoverableService(uart ? uartService() : new BluetoothGattService(
                    DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY));
            shadowOf(g).notifyConnection(mac);
            // the lamp answers ANSWER_MS later, unless the app disconnected before
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (shadowOf(g).isConnected()) {
                    recorder.answered = true;
                    recorder.app.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                }
            }, ANSWER_MS);
        });
    }

    /** Flags, the complete 128-bit service list naming UART, and the complete name. */
    public byte[] advertisement() {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(UART.getLeastSignificantBits()).putLong(UART.getMostSignificantBits());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {2, 0x01, 0x06, 17, 0x07});
        out.writeBytes(uuid.array());
        out.write(name.length() + 1);
        out.write(0x09);
        out.writeBytes(name.getBytes());
        return out.toByteArray();
    }

    public void advertise(int rssi) {
        advertise(rssi, advertisement());
    }

    /** Hands a record to every LE scan callback that the app registered. */
    public void advertise(int rssi, byte[] record) {
        for (BluetoothAdapter.LeScanCallback cb :
                new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            cb.onLeScan(device, rssi, record);
        }
    }

    public BluetoothDevice device() {
        return device;
    }

    /** The app's GATT connection to this lamp, null before connectGatt. */
    public BluetoothGatt gatt() {
        return gatt;
    }

    /** Every frame written to RX, in order. */
    public List<byte[]> frames() {
        return frames;
    }

    /** Sends bytes on TX: sets its value and reports the change, as a notifying lamp does. */
    public void send(byte[] bytes) {
        BluetoothGattCharacteristic tx = gatt.getService(UART).getCharacteristic(TX);
        tx.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, bytes);
    }

    /** The value last written to TX's CCCD, null when none was. */
    public byte[] cccd() {
        return cccd;
    }

    private static BluetoothGattService uartService() {
        BluetoothGattService service = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        return service;
    }

    /** Passes the app's callbacks on and keeps what the app wrote. */
    private class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private boolean answered;

        Recorder(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (answered || newState != BluetoothProfile.STATE_CONNECTED) {
                app.onConnectionStateChange(g, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (RX.equals(c.getUuid())) {
                frames.add(c.getValue().clone());
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCCD.equals(d.getUuid()) && TX.equals(d.getCharacteristic().getUuid())) {
                cccd = d.getValue();
            }
        }
    }
}
