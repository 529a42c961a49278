/*
 * Singleton that turns LED commands into BtMsg frames and sends them through BtManager. Each
 * per-device method builds a fresh-id message and returns BtManager's result code, and each
 * broadcast overload loops over the connected devices from DeviceManager, sending with a null
 * callback and ignoring the per-device results. Mode messages share one shape: type
 * MSG_TYPE_DEV_SETTING with a 4-byte payload of mode, red, green and blue, where patterned modes
 * leave the colour bytes zero. Every per-device method first requires DeviceManager's current
 * device to be non-null, even though the frame is addressed to the given mac.
 */
package com.welvovik.smartled2.bt;

import com.welvovik.smartled2.device.Device;
import com.welvovik.smartled2.device.DeviceManager;
import com.welvovik.smartled2.device.DeviceSetting;

import java.util.List;

public class BtMsgHandler {
    private static BtMsgHandler mInstance;

    private BtMsgHandler() {}

    /**
     * Lazily created on first call; unlike BtManager.getInstance this is not synchronized.
     */
    public static  BtMsgHandler  getInstance() {
        if (mInstance == null) {
            mInstance = new BtMsgHandler();
        }
        return mInstance;
    }

    /**
     * Draws from BtManager's shared static counter, so ids stay unique across every message kind
     * until the 0xFFFF wrap.
     */
    private int getNewMsgId() {
        return BtManager.getNewMsgId();
    }

    /**
     * Passes through BtManager's code: BT_RET_UART_SERVICE_NOT_RUNNING, BT_RET_NOT_CONNECTED or
     * BT_RET_OK.
     */
    private int sendMsg(String mac, BtMsg msg, BtMsgSendCallback cb) {
        return BtManager.getInstance().sendMsg(mac, msg, cb);
    }


    //发送设置模式消息(无效格)
    public void sendMsgSetModeColorful() {
        List<Device> devs = DeviceManager.getInstance().getConnectedDevices();
        for (Device d : devs) {
            // The returned code is discarded, so a failure on one device neither stops the loop
            // nor is reported.
            sendMsgSetModeColorful(d.getMac(), null);
        }
    }

    public int sendMsgSetModeColorful(String mac, BtMsgSendCallback cb) {
        Device dev = DeviceManager.getInstance().getCurDevice();

        // Only the current device is checked, not the target mac; with no current device nothing
        // is sent.
        if (dev == null) {
            return BtComm.BT_RET_DEVICE_NULL;
        }

        // Bytes 1-3 stay zero because this mode carries no colour.
        byte[] b = new byte[4];
        b[0] = DeviceSetting.LED_MODE_COLORFUL;
        BtMsg msg = new BtMsg(BtMsg.MSG_TYPE_DEV_SETTING, getNewMsgId());
        msg.setData(b);

        return sendMsg(mac, msg, cb);
    }

    //发送设置模式消息(呼吸格)
    public int sendMsgSetModeBreath(String mac, BtMsgSendCallback cb) {
        Device dev = DeviceManager.getInstance().getCurDevice();

        if (dev == null) {
            return BtComm.BT_RET_DEVICE_NULL;
        }

        byte[] b = new byte[4];
        // Same 4-byte layout with an empty colour part; only the mode byte differs.
        b[0] = DeviceSetting.LED_MODE_BREATH;
        BtMsg msg = new BtMsg(BtMsg.MSG_TYPE_DEV_SETTING, getNewMsgId());
        msg.setData(b);

        return sendMsg(mac, msg, cb);
    }

    //发送设置模式消息(跑马灯格)
    public int sendMsgSetModeHorse(String mac, BtMsgSendCallback cb) {
        Device dev = DeviceManager.getInstance().getCurDevice();

        if (dev == null) {
            return BtComm.BT_RET_DEVICE_NULL;
        }

        byte[] b = new byte[4];
        b[0] = DeviceSetting.LED_MODE_HORSE;
        BtMsg msg = new BtMsg(BtMsg.MSG_TYPE_DEV_SETTING, getNewMsgId());
        msg.setData(b);

        return sendMsg(mac, msg, cb);
    }

    //发送设置模式消息(快闪格)
    public void sendMsgSetModeFlash() {
        List<Device> devs = DeviceManager.getInstance().getConnectedDevices();
        for (Device d : devs) {
            sendMsgSetModeFlash(d.getMac(), null);
        }
    }

    public int sendMsgSetModeFlash(String mac, BtMsgSendCallback cb) {
        Device dev = DeviceManager.getInstance().getCurDevice();

        if (dev == null) {
            return BtComm.BT_RET_DEVICE_NULL;
        }

        byte[] b = new byte[4];
        // The flash command sends the colourful-flash mode value from DeviceSetting.
        b[0] = DeviceSetting.LED_MODE_FLASH_COLORFUL;
        BtMsg msg = new BtMsg(BtMsg.MSG_TYPE_DEV_SETTING, getNewMsgId());
        msg.setData(b);

        return sendMsg(mac, msg, cb);
    }

    //发送设置模式消息(DJ格)
    public void sendMsgSetModeDj() {
        List<Device> devs = DeviceManager.getInstance().getConnectedDevices();
        for (Device d : devs) {
            sendMsgSetModeDj(d.getMac(), null);
        }
    }

    public int sendMsgSetModeDj(String mac, BtMsgSendCallback cb) {
        Device dev = DeviceManager.getInstance().getCurDevice();

        if (dev == null) {
            return BtComm.BT_RET_DEVICE_NULL;
        }

        byte[] b = new byte[4];
        b[0] = DeviceSetting.LED_MODE_DJ;
        BtMsg msg = new BtMsg(BtMsg.MSG_TYPE_DEV_SETTING, getNewMsgId());
        msg.setData(b);

        return sendMsg(mac, msg, cb);
    }

    //发送设置模式消息(爆闪格)
    public void sendMsgSetModeMusic(int r, int g, int b) {
        List<Device> devs = DeviceManager.getInstance().getConnectedDevices();
        for (Device d : devs) {
            sendMsgSetModeMusic(d.getMac(), r, g, b, null);
        }
    }

    public int sendMsgSetModeMusic(String mac, int r, int g, int b, BtMsgSendCallback cb) {
        Device dev = DeviceManager.getInstance().getCurDevice();

        if (dev == null) {
            return BtComm.BT_RET_DEVICE_NULL;
        }

        byte[] d = new byte[4];
        d[0] = DeviceSetting.LED_MODE_MUSIC;
        // The (byte) cast keeps only the low 8 bits, so 255 becomes 0xFF and 256 becomes 0.
        d[1] = (byte) r;
        d[2] = (byte) g;
        d[3] = (byte) b ;
        BtMsg msg = new BtMsg(BtMsg.MSG_TYPE_DEV_SETTING, getNewMsgId());
        msg.setData(d);

        return sendMsg(mac, msg, cb);
    }

    //发送设置模式消息(静色格)
    public void sendMsgSetModeSimple(int r, int g, int b) {
        List<Device> devs = DeviceManager.getInstance().getConnectedDevices();
        for (Device d : devs) {
            sendMsgSetModeSimple(d.getMac(), r, g, b, null);
        }
    }

    public int sendMsgSetModeSimple(String mac, int r, int g, int b, BtMsgSendCallback cb) {
        Device dev = DeviceManager.getInstance().getCurDevice();

        if (dev == null) {
            return BtComm.BT_RET_DEVICE_NULL;
        }

        byte[] d = new byte[4];
        // The static-colour command uses LED_MODE_ON followed by the three colour bytes.
        d[0] = DeviceSetting.LED_MODE_ON;
        d[1] = (byte) r;
        d[2] = (byte) g;
        d[3] = (byte) b ;
        BtMsg msg = new BtMsg(BtMsg.MSG_TYPE_DEV_SETTING, getNewMsgId());
        msg.setData(d);

        return sendMsg(mac, msg, cb);
    }

    //发送设置闹钟消息
    public void sendMsgSetAlarm(int minute) {
        List<Device> devs = DeviceManager.getInstance().getConnectedDevices();
        for (Device d : devs) {
            sendMsgSetAlarm(d.getMac(), minute, null);
        }
    }

    public int sendMsgSetAlarm(String mac, int minute, BtMsgSendCallback cb) {
        Device dev = DeviceManager.getInstance().getCurDevice();

        if (dev == null) {
            return BtComm.BT_RET_DEVICE_NULL;
        }

        // The minute count goes out as two big-endian bytes, e.g. 300 becomes 01 2C; bits above
        // 0xFFFF are dropped.
        byte b1 = (byte) ((minute & 0xFF00) >> 8);
        byte b2 = (byte) ((minute & 0x00FF) >> 0);
        byte[] b = { b1, b2 };
        BtMsg msg = new BtMsg(BtMsg.MSG_TYPE_SET_ALARM, getNewMsgId());
        msg.setData(b);

        return sendMsg(mac, msg, cb);
    }

    //发送设置关机消息
    public void sendMsgShutdown() {
        List<Device> devs = DeviceManager.getInstance().getConnectedDevices();
        for (Device d : devs) {
            sendMsgShutdown(d.getMac(), null);
        }
    }

    public int sendMsgShutdown(String mac, BtMsgSendCallback cb) {
        Device dev = DeviceManager.getInstance().getCurDevice();

        if (dev == null) {
            return BtComm.BT_RET_DEVICE_NULL;
        }

        // The two-argument constructor leaves data null, so the shutdown frame is just the 9-byte
        // header plus checksum.
        BtMsg msg = new BtMsg(BtMsg.MSG_TYPE_SHUTDOWN, getNewMsgId());

        return sendMsg(mac, msg, cb);
    }
}
