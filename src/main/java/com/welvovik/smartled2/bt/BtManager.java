/*
 * Singleton over the Android Bluetooth adapter that runs timed LE scans, keeps only devices whose
 * advertisement lists the UART service UUID, and forwards connect, disconnect and send calls to a
 * BtUartService. A scan moves through scan(), the shared callback, onDeviceFound and
 * parseScanRecord, and ends through either the posted timeout or stopScan; mScanning is the state
 * all of them share. setService must be called before connect, disconnect, isConnecting or sending
 * can work, since those calls go through the service. Message ids for outgoing frames come from a
 * static counter shared by every caller.
 */
package com.welvovik.smartled2.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.welvovik.smartled2.comm.Config;
import com.welvovik.smartled2.comm.MyApplication;
import com.welvovik.smartled2.service.BtUartService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BtManager {
    private final String tag = "BtManager";
    public static final int        BT_EVENT_CONNECTED        = 1;
    public static final int        BT_EVENT_DISCONNECTED     = 2;
    public static final int        BT_EVENT_CONNECTED_FAIL   = 3;

    private BluetoothManager       mBluetoothManager;
    private BluetoothAdapter       mBluetoothAdapter;
    private boolean                mScanning;
    private Handler                mHandler;
    /**
     * Cleared when each scan starts and holds at most one entry per device address;
     * getScanResultList returns this same list, not a copy.
     */
    private List<BtScanResult>     mDeviceList;
    private static BtManager       instance = null;
    private BtUartService          mBtUartService = null;
    private BtEventListener        mEventListener;
    /**
     * Upper bound of the 16-bit id field in the BtMsg header; the counter wraps from here back to
     * 1.
     */
    private final static int       MAX_MSG_ID = 0xFFFF;
    /**
     * Static and starting at 0, so the first id issued is 1 and 0 is never returned by
     * getNewMsgId.
     */
    private static int             mSendMsgId;
    private Context                mContext;

    /**
     * One callback instance is kept because stopLeScan must receive the same object that
     * startLeScan was given, or the scan keeps running.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d(tag, "found a new device");
            onDeviceFound(device, rssi, scanRecord);
        }
    };

    private BtManager() {
        mContext = MyApplication.getInstance();
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // A Handler made with no arguments binds to the looper of the constructing thread, so the
        // first getInstance call must run on a thread that has a Looper; the scan timeout runs
        // there.
        mHandler          = new Handler();
        mDeviceList       = new ArrayList<BtScanResult>();
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls cannot build two
     * managers.
     */
    public synchronized static BtManager getInstance() {
        if (instance == null) {
            instance = new BtManager();
        }
        return instance;
    }

    public void setService(BtUartService service) {
        mBtUartService = service;
    }

    public void setEventListener(BtEventListener listener) {
        mEventListener = listener;
    }

    public void removeEventListener() {
        mEventListener = null;
    }

    /**
     * Reports false, rather than failing, when no service has been set yet.
     */
    public boolean isConnected(String mac) {
        boolean ret = false;

        if (mBtUartService != null) {
            ret = mBtUartService.isConnected(mac);
        }

        return ret;
    }

    public boolean isConnecting(String mac) {
        return mBtUartService.isConnecting(mac);
    }

    public boolean isBtEnabled() {
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * 是否支持蓝牙4.0
     * @return
     */
    public boolean hasFeatureBle() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 获得当前周边的搜索到的设备列表
     * @return
     */
    public List<BtScanResult> getScanResultList() {
        return mDeviceList;
    }

    /**
     * Checks run in this order, so a device with no adapter reports BT_RET_BT_NOT_SUPPORT even if
     * other conditions also fail, and isEnabled is only reached with a non-null adapter.
     */
    public int checkBtFunction() {
        // Checks that Bluetooth LE is available on the device and that Bluetooth is enabled.
        if (mBluetoothAdapter == null) {
            return BtComm.BT_RET_BT_NOT_SUPPORT;
        } else if (!hasFeatureBle()) {
            return BtComm.BT_RET_BLE_NOT_SUPPORT;
        } else if (!mBluetoothAdapter.isEnabled()) {
            return BtComm.BT_RET_BT_DISABLE;
        }

        return BtComm.BT_RET_OK;
    }

    public void disconnect(String mac) {
        mBtUartService.disconnect(mac);
    }

    /**
     * 连接BLE设备
     * @param deviceAddress
     */
    public int connect(String deviceAddress) {
        Log.i(tag, "connect: " + deviceAddress);

        boolean ret = mBtUartService.connect(deviceAddress);

        // Collapses the service's boolean into BT_RET_OK or BT_RET_ERROR; the connection result
        // itself arrives later from the service.
        return ret ? BtComm.BT_RET_OK : BtComm.BT_RET_ERROR;
    }

    public boolean isScaning() {
        return mScanning;
    }

    /**
     * Returns BT_RET_OK even when no scan was running, and unlike the timeout it does not call
     * onScanFinish.
     */
    public int stopScan() {
        if (mScanning) {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            // Drops this scan's timeout, so it cannot end a later scan early.
            mHandler.removeCallbacksAndMessages(null);
        }
        return BtComm.BT_RET_OK;
    }

    /**
     * 搜索设备
     */
    public int scan() {
        // Returns the checkBtFunction code unchanged when Bluetooth is unusable, BT_RET_SCANNING
        // if a scan is already active, else BT_RET_OK after starting.
        int ret = checkBtFunction();

        if (ret == BtComm.BT_RET_OK) {
            if (mScanning) {
                ret = BtComm.BT_RET_SCANNING;
            } else {
                // Stops scanning after a pre-defined scan period.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The check keeps a timeout from stopping the adapter or reporting
                        // onScanFinish when stopScan already ended this scan.
                        if(mScanning) {
                            mScanning = false;
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                            if (mEventListener != null)
                                mEventListener.onScanFinish();
                        }
                    }
                }, Config.BT_SCAN_TIME);

                // The list is cleared before scanning starts so it only reflects devices seen in
                // this scan.
                mDeviceList.clear();
                mScanning = true;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }

        return ret;
    }

    /**
     * Accumulates all UUIDs found, but for manufacturer, flag and localName only the last matching
     * AD structure in the record is kept.
     */
    private class ScanRecordInfo {
        public int                      manufacturer;
        public byte                     flag;
        public List<java.util.UUID>     uuids;
        public String                   localName;

        public ScanRecordInfo() {
            uuids    = new ArrayList<UUID>();
        }
    }

    /**
     * Walks the advertising data as AD structures of the form [length][type][length-1 payload
     * bytes], reading multi-byte fields little-endian. For example the bytes 02 01 06 give length
     * 2, type 0x01 and flag 6, after which the next structure begins.
     */
    private ScanRecordInfo parseScanRecord(byte[] scanRecord) {
        Log.d(tag, "parseScanRecord");

        byte   length;

        ScanRecordInfo  info = new  ScanRecordInfo();


        // Pull apart the AD records by walking the raw data.
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord)
                .order(ByteOrder.LITTLE_ENDIAN);

        // Stops when two or fewer bytes remain, since a structure needs at least a length byte, a
        // type byte and one payload byte.
        while (buffer.remaining() > 2) {
            length = buffer.get();

            // A zero length marks the zero padding after the last structure.
            if (length == 0) break;

            // An AD structure cannot run past the end of the record.
            if (length < 0 || length > buffer.remaining()) break;

            byte type = buffer.get();
            // From here length counts only the payload bytes still unread in this structure, which
            // the skip at the bottom relies on.
            length -= 1;

            switch (type) {
                //Manufacturer Specific Data (0xFF)     2
                case (byte) 0xFF:
                    if (length >= 2) {
                        // Reads just the first two payload bytes as a signed little-endian short;
                        // any further manufacturer data is skipped below.
                        info.manufacturer = buffer.getShort();
                        Log.d(tag, "manufacturer = " + info.manufacturer);
                        length -= 2;
                    }
                    break;
                //Flags (0x01)     1
                case 0x01:
                    if (length >= 1) {
                        info.flag = buffer.get();
                        Log.d(tag, "flags=" + info.flag);
                        length -= 1;
                    }
                    break;
                //Incomplete List of 16-bit Service Class UUIDs	2
                case 0x02:
                //Complete List of 16-bit Service Class UUIDs	2
                case 0x03:
                //List of 16-bit Service Solicitation UUIDs  2
                case 0x14: {
                    while (length >= 2) {
                        // Formatter prints a Short with %x as its unsigned 16-bit value, so bytes
                        // 34 12 give 0x1234 and the UUID 00001234-0000-1000-8000-00805f9b34fb in
                        // the Bluetooth base form.
                        UUID uuid = UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort()));
                        info.uuids.add(uuid);

                        length -= 2;
                        Log.d(tag, "uuid=" + uuid.toString());
                    }

                    break;
                }

                //Incomplete List of 32-bit Service Class UUIDs (0x04)    4
                case 0x04:
                //Complete List of 32-bit Service Class UUIDs (0x05)    4
                case 0x05: {
                    while (length >= 4) {
                        // Same base-UUID expansion as above, using the full 32-bit value in the
                        // first field.
                        UUID uuid = UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", buffer.getInt()));
                        info.uuids.add(uuid);
                        length -= 4;
                        Log.d(tag, "uuid=" + uuid.toString());
                    }

                    break;
                }

                //Incomplete List of 128-bit Service Class UUIDs (0x06)    16
                case 0x06:
                //Complete List of 128-bit Service Class UUIDs (0x07)    16
                case 0x07:
                case 0x15: {
                    while (length >= 16) {
                        // 128-bit UUIDs are sent least significant byte first, so the first eight
                        // bytes read little-endian form the low half and the next eight the high
                        // half.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        UUID uuid = new UUID(msb, lsb);

                        info.uuids.add(uuid);
                        length -= 16;
                        Log.d(tag, "uuid=" + uuid.toString());
                    }

                    break;
                }
                //Shortened Local Name (0x08)
                //Complete Local Name (0x09)
                case 0x08:
                case 0x09: {
                    // Takes the whole remaining payload as the name, decoded with the platform
                    // default charset; trim removes surrounding whitespace and control bytes such
                    // as trailing zeros.
                    byte sb[] = new byte[length];
                    buffer.get(sb, 0, length);
                    length = 0;
                    info.localName = new String(sb).trim();
                    Log.d(tag, "localName=" + info.localName);
                    break;
                }
                default:
                    break;
            }

            // Skips payload bytes the switch did not consume, e.g. a 0xFF structure of length 5
            // has 4 payload bytes, reads 2 and skips 2, and unknown types skip everything.
            if (length > 0) {
                buffer.position(buffer.position() + length);
            }
        } // end while (buffer.remaining() > 2)

        return info;
    }

    /**
     * 当扫描到新的BLE设备后执行
     * @param device
     * @param rssi
     * @param scanRecord
     */
    private void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The result is built before filtering, so it is discarded when the advertisement lacks
        // the UART UUID.
        BtScanResult    result = new BtScanResult(device, rssi, scanRecord);
        ScanRecordInfo  sri = parseScanRecord(scanRecord);
        boolean         uuidMatch = false;

        for (UUID uuid : sri.uuids) {
            // Compares the upper-cased hyphenated string, so Config.UUID_NRF_UART must be written
            // in upper case in that same form to match.
            if (uuid.toString().toUpperCase().equals(Config.UUID_NRF_UART)) {
                uuidMatch = true;
                break;
            }
        }

        // Non-matching devices are dropped without notifying the listener.
        if (!uuidMatch) return;

        boolean deviceFound = false;
        for (BtScanResult scanResult : mDeviceList) {
            if (scanResult.getDevice().getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }

        // Only the first result per address is stored, so its RSSI is not updated by repeats, yet
        // the listener below is told about every matching advertisement, repeats included.
        if (!deviceFound) {
            Log.d(tag, "add device");
            mDeviceList.add(result);
        }

        if (mEventListener != null)
            mEventListener.onDeviceFound(result);
    }

    /**
     * Static and synchronized so ids stay unique across all callers; the sequence runs 1, 2, ...
     * 0xFFFF, then back to 1.
     */
    public static synchronized int getNewMsgId() {
        if (mSendMsgId == MAX_MSG_ID) {
            mSendMsgId = 1;
        } else {
            mSendMsgId++;
        }

        return mSendMsgId;
    }

    /**
     * BT_RET_OK means only that the frame bytes were handed to writeRXCharacteristic; the callback
     * argument is not used on this path.
     */
    public int sendMsg(String mac, BtMsg msg, BtMsgSendCallback cb) {
        int     ret = BtComm.BT_RET_OK;

        if (mBtUartService == null) {
            Log.e(tag, "sendMsg()  [msgType=" + msg.getType() + "]  return BT_RET_UART_SERVICE_NOT_RUNNING");
            ret = BtComm.BT_RET_UART_SERVICE_NOT_RUNNING;
        } else if (!mBtUartService.isConnected(mac)) {
            Log.e(tag, "sendMsg()  [msgType=" + msg.getType() + "]  return BT_RET_NOT_CONNECTED");
            ret = BtComm.BT_RET_NOT_CONNECTED;
        } else {
            mBtUartService.writeRXCharacteristic(mac, msg.getBytes());
        }

        return ret;
    }
}
