/*
 * Pins down the protocol and parsing rules: frame layout and checksum, head search and length
 * parsing with their error codes, message-id wrap-around, per-lamp send checks and mode bytes,
 * which advertisements count as UART lamps, signal-strength grading, and the binary form of the
 * device setting.
 */
package com.welvovik.smartled2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.welvovik.smartled2.activity.MainActivity;
import com.welvovik.smartled2.bt.BtComm;
import com.welvovik.smartled2.bt.BtManager;
import com.welvovik.smartled2.bt.BtMsg;
import com.welvovik.smartled2.bt.BtMsgHandler;
import com.welvovik.smartled2.comm.Config;
import com.welvovik.smartled2.device.DeviceManager;
import com.welvovik.smartled2.device.DeviceSetting;
import com.welvovik.smartled2.service.BtUartService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import standin.Lamp;

public class RulesTest extends AppTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";

    private static int sum(byte[] b) {
        int s = 0;
        for (byte x : b) {
            s += x;
        }
        // Adds the signed bytes and keeps the low eight bits; a frame with a correct checksum byte
        // sums to 0 here.
        return s & 0xFF;
    }

    @Test
    public void framesLayOutHeaderDataAndChecksum() {
        BtMsg msg = new BtMsg(BtMsg.MSG_TYPE_SET_ALARM, 0x1234);
        msg.setRelatedId((short) 0x0102);
        msg.setData(new byte[] {0x00, 0x3C});
        byte[] f = msg.getBytes();
        // Frame layout: head 0xFE, type, total frame length in two bytes high first (11 is 8
        // header bytes, 2 data bytes and 1 checksum), message id, related id, data, then the
        // checksum.
        assertArrayEquals(new byte[] {(byte) 0xFE, 35, 0, 11, 0x12, 0x34, 1, 2, 0x00, 0x3C}, Arrays.copyOf(f, 10));
        assertEquals(0, sum(f));

        byte[] empty = new BtMsg(BtMsg.MSG_TYPE_SHUTDOWN, 0xFFFF).getBytes();
        assertEquals(9, empty.length);
        assertArrayEquals(new byte[] {(byte) 0xFE, 36, 0, 9, (byte) 0xFF, (byte) 0xFF, 0, 0}, Arrays.copyOf(empty, 8));
        assertEquals(0, sum(empty));
    }

    @Test
    public void findHeadAndParseMsgLenReportEachError() {
        byte[] frame = new BtMsg(BtMsg.MSG_TYPE_SHUTDOWN, 1).getBytes();
        byte[] shifted = new byte[12];
        System.arraycopy(frame, 0, shifted, 2, 9);
        // findHead returns the index of the head byte, here 2 after two leading zeros.
        assertEquals(2, BtMsg.findHead(shifted, 0, 12));
        assertEquals(BtComm.BT_ERR_NULL_POINTER, BtMsg.findHead(null, 0, 1));
        // Offset 1 with length 9 runs past the 9-byte frame, so both functions report overflow.
        assertEquals(BtComm.BT_ERR_OVERFLOW, BtMsg.findHead(frame, 1, 9));
        assertEquals(BtComm.BT_ERR_MSG_HEAD_NOT_FOUND, BtMsg.findHead(shifted, 3, 9));

        assertEquals(9, BtMsg.parseMsgLen(frame, 0, frame.length));
        assertEquals(9, BtMsg.parseMsgLen(shifted, 2, 9));
        assertEquals(BtComm.BT_ERR_OVERFLOW, BtMsg.parseMsgLen(frame, 1, 9));
        assertEquals(BtComm.BT_ERR_MSG_HEAD_NOT_FOUND, BtMsg.parseMsgLen(shifted, 0, 9));
        // Three bytes stop short of the length field's second byte.
        assertEquals(BtComm.BT_ERR_MSG_DATA_NOT_ENOUGH, BtMsg.parseMsgLen(frame, 0, 3));
        // Lengths below 9 are too short, and 0x8000 counts as too short as well; 1024 is accepted
        // and 1025 is too long.
        assertEquals(BtComm.BT_ERR_MSG_LEN_TOO_SHORT, BtMsg.parseMsgLen(withLength(8), 0, 9));
        assertEquals(BtComm.BT_ERR_MSG_LEN_TOO_SHORT, BtMsg.parseMsgLen(withLength(0x8000), 0, 9));
        assertEquals(1024, BtMsg.parseMsgLen(withLength(1024), 0, 9));
        assertEquals(BtComm.BT_ERR_MSG_LEN_TOO_LONG, BtMsg.parseMsgLen(withLength(1025), 0, 9));
    }

    private static byte[] withLength(int len) {
        // Builds a frame that stays 9 bytes long while its length field says len, so only the
        // length check decides the result.
        return new byte[] {(byte) 0xFE, 34, (byte) (len >> 8), (byte) len, 0, 1, 0, 0, 0};
    }

    @Test
    public void messageIdsRunToFfffAndWrapToOne() {
        // Ids count up to 0xFFFF and then wrap to 1, skipping 0.
        ReflectionHelpers.setStaticField(BtManager.class, "mSendMsgId", 0xFFFE);
        assertEquals(0xFFFF, BtManager.getNewMsgId());
        assertEquals(1, BtManager.getNewMsgId());
        assertEquals(2, BtManager.getNewMsgId());
    }

    @Test
    public void perLampSendsCheckTheLampThenSendTheirMode() {
        BtMsgHandler handler = BtMsgHandler.getInstance();
        // The checks run in order: an unknown lamp gives device-null, a known lamp with no service
        // gives service-not-running, and a service without that connection gives not-connected.
        assertEquals(BtComm.BT_RET_DEVICE_NULL, handler.sendMsgSetModeBreath(MAC, null));
        DeviceManager.getInstance().onNewDeviceConnected(MAC, "Lamp 1");
        assertEquals(BtComm.BT_RET_UART_SERVICE_NOT_RUNNING, handler.sendMsgSetModeHorse(MAC, null));
        BtManager.getInstance().setService(Robolectric.setupService(BtUartService.class));
        assertEquals(BtComm.BT_RET_NOT_CONNECTED, handler.sendMsgSetModeDj(MAC, null));

        resetSingletons();
        startWithALamp();
        int[] modes = {
            handler.sendMsgSetModeBreath(MAC, null), handler.sendMsgSetModeHorse(MAC, null),
            handler.sendMsgSetModeDj(MAC, null), handler.sendMsgSetModeColorful(MAC, null),
            handler.sendMsgSetModeFlash(MAC, null), handler.sendMsgSetModeSimple(MAC, 1, 2, 3, null),
            handler.sendMsgSetModeMusic(MAC, 4, 5, 6, null),
        };
        // All seven sends return 0, and byte 8, the first data byte, holds the mode: breath 2,
        // horse 3, DJ 6, colorful 1, flash 5, simple 0, music 7.
        assertArrayEquals(new int[7], modes);
        byte[] sent = new byte[7];
        for (int i = 0; i < 7; i++) {
            sent[i] = lamp.frames().get(i)[8];
        }
        assertArrayEquals(new byte[] {2, 3, 6, 1, 5, 0, 7}, sent);
        assertEquals(BtComm.BT_RET_OK, handler.sendMsgSetAlarm(MAC, 30, null));
        assertEquals(BtComm.BT_RET_OK, handler.sendMsgShutdown(MAC, null));
        assertEquals(9, lamp.frames().size());
    }

    @Test
    public void scanListsOnlyRecordsNamingTheUartService() {
        MainActivity a = startWithBluetooth(true);
        clickText(a, "Bluetooth");
        // The 16 bytes at offsets 5 to 20 of a lamp's own advertisement are reused as uart in the
        // records built below.
        byte[] uart = Arrays.copyOfRange(new Lamp("AA:00:00:00:00:00", "L", true).advertisement(), 5, 21);
        byte[][] refused = {
            {3, 0x03, 0x0D, 0x18, 5, 0x05, 0x0D, 0x18, 0, 0},  // 16- and 32-bit services only
            concat(new byte[] {2, 0x01, 0x06, 0, 17, 0x07}, uart), // a zero length ends the record
            concat(new byte[] {18, 0x07}, uart),                   // runs past the end
        };
        for (int i = 0; i < refused.length; i++) {
            new Lamp("AA:00:00:00:00:0" + i, "Other", true).advertise(-60, refused[i]);
        }
        // An incomplete 128-bit list (type 0x06) is accepted like a complete one (0x07), and this
        // lamp comes first because it advertised before the other accepted one.
        new Lamp("AA:00:00:00:00:09", "Incomplete", true).advertise(-60, concat(new byte[] {17, 0x06}, uart));
        new Lamp("AA:00:00:00:00:0A", "Complete", true).advertise(-60);

        ListView list = a.findViewById(R.id.list_dev);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("AA:00:00:00:00:09", BtManager.getInstance().getScanResultList().get(0).getDevice().getAddress());
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void signalStrengthIsBroadcastAndGraded() {
        startWithALamp();
        List<Intent> got = broadcasts(BtUartService.ACTION_GATT_READ_RSSI);
        shadowOf(lamp.gatt()).setRssi(-75);
        // Reading the RSSI is answered by a broadcast carrying the value and the lamp's address
        // under the extra mac, delivered after idle.
        service.getConectedDeviceRssi(MAC);
        idle();
        assertEquals(-75, got.get(0).getIntExtra(BtUartService.EXTRA_DATA, 0));
        assertEquals(MAC, got.get(0).getStringExtra("mac"));

        // At these points the grade drops by one every 8 dBm, from 4 at -69 to 0 at -94.
        assertArrayEquals(new int[] {4, 3, 2, 1, 0},
                new int[] {Config.getRssiLevel(-69), Config.getRssiLevel(-70), Config.getRssiLevel(-78),
                    Config.getRssiLevel(-86), Config.getRssiLevel(-94)});
    }

    @Test
    public void settingBinaryDataIsModeColourThenMinutesHighByteFirst() {
        DeviceSetting s = new DeviceSetting();
        s.setLedMode((byte) DeviceSetting.LED_MODE_MUSIC);
        s.setRed((byte) 255);
        s.setGreen((byte) 1);
        s.setBlue((byte) 2);
        s.setAlarmMinute(300);
        // The binary form is mode, red, green, blue, then the minutes in two bytes high first; 300
        // becomes 0x01, 0x2C.
        assertArrayEquals(new byte[] {7, (byte) 255, 1, 2, 0x01, 0x2C}, s.getBinData());
    }
}
