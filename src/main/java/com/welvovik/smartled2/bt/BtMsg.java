/*
 * Represents one frame of the device protocol and builds its wire bytes: an 8-byte header (0xFE
 * tag, type, total length, id, related id, each multi-byte field big-endian), the data bytes, then
 * one checksum byte that brings the sum of all bytes to zero modulo 256. The static findHead and
 * parseMsgLen let a receiver locate a frame start in a buffer and read and range-check its
 * declared length, returning negative BtComm codes on failure.
 */
package com.welvovik.smartled2.bt;

import android.util.Log;

public class BtMsg {
    public static final int                     MAX_LEN = 1024;
    public static final int                     HEAD_LEN = 8;
    public static final int                     CHECKSUM_LEN = 1;
    public static final byte                    HEAD_TAG = (byte) 0xFE;     // 消息头标识
    public static final byte                    MSG_TYPE_DEV_SETTING = 34;          //设置设备状态
    public static final byte                    MSG_TYPE_SET_ALARM = 35;            //设置闹钟
    public static final byte                    MSG_TYPE_SHUTDOWN = 36;             //设置关机
    private static final String                 tag        = "BtMsg";

    /**
     * Sent in header bytes 6-7 to tie this frame to another message's id; stays 0 unless set.
     */
    private short                               relatedId;
    private short                               id;         // 消息id
    private byte                                type;
    private byte[]                              data;
    private byte[]                              checksum;

    public BtMsg() {
        data = new byte[0];
        checksum = new byte[0];
    }

    public BtMsg(byte msgType) {
        this();
        type = msgType;
    }

    /**
     * Unlike the other constructors this one does not call this(), so data and checksum stay null;
     * getLength and getBytes treat null data as empty. The int id keeps only its low 16 bits.
     */
    public  BtMsg(byte msgType, int id) {
        type = msgType;
        this.id = (short)(id & 0xFFFF);
    }

    /**
     * Returns the index of the first 0xFE byte in [offset, offset+len), which is never negative,
     * so callers can tell it apart from the error codes.
     */
    public static int findHead(byte[] bytes, int offset, int len) {
        if (bytes == null) {
            Log.e(tag, "findHead(),    null pointer");
            return BtComm.BT_ERR_NULL_POINTER;
        }

        if (bytes.length < offset + len) {
            Log.e(tag, "findHead(),    overflow");
            return BtComm.BT_ERR_OVERFLOW;
        }

        for (int i = offset; i < offset + len; i++) {
            if (bytes[i] == HEAD_TAG) {
                return i;
            }
        }

        Log.e(tag, "findHead(),    can't found");

        return BtComm.BT_ERR_MSG_HEAD_NOT_FOUND;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }

    public short getRelatedId(){
        return relatedId;
    }
    public void setRelatedId(short relatedId){
        this.relatedId = relatedId;
    }

    /**
     * Total frame size, e.g. 8 header bytes + 4 data bytes + 1 checksum = 13; with no data it is
     * 9, the minimum parseMsgLen accepts.
     */
    public int getLength() {
        int dataLen;

        dataLen = data  == null ? 0 : data.length;

        return HEAD_LEN + dataLen + CHECKSUM_LEN;
    }

    /**
     * For type 36, id 5 and no data this yields FE 24 00 09 00 05 00 00 followed by the checksum
     * byte.
     */
    public byte[] getBytes() {
        byte[]      ret;
        int         dataLen;
        int         allLen;
        byte[]      checkBytes;

        dataLen = data == null ? 0 : data.length;

        allLen = getLength();

        ret = new byte[allLen];

        ret[0] = HEAD_TAG;
        ret[1] = type;
        ret[2] = (byte)((allLen >> 8) & 0xFF);
        ret[3] = (byte)(allLen & 0xFF);
        ret[4] = (byte)((id >> 8) & 0xFF);
        ret[5] = (byte)(id & 0xFF);
        //相关Id，不相关设为0
        ret[6] = (byte)((relatedId >> 8) & 0xFF);
        ret[7] = (byte)(relatedId & 0xFF);

        if (data != null && dataLen > 0) {
            System.arraycopy(data, 0, ret, HEAD_LEN, dataLen);
        }

        // The checksum slot is still 0 when the sum is taken, so summing the whole array equals
        // summing everything before it.
        checkBytes = calcCheckByte(ret, allLen - CHECKSUM_LEN);
        System.arraycopy(checkBytes, 0, ret, allLen - CHECKSUM_LEN, CHECKSUM_LEN);

        return ret;
    }

    /**
     * Parsed as (0x100 - sum) & 0xFF: if the bytes sum to 0x1234, the low byte 0x34 gives 0xCC,
     * and 0x34 + 0xCC = 0x100. Signed byte addition does not change the result modulo 256.
     */
    private byte[] calcCheckByte(byte[] bytes, int len) {
        byte[]  ret = new byte[1];
        int sum = 0;

        for (byte b : bytes) {
            sum += b;
        }

        ret[0] = (byte)(0x100 - sum & 0xFF);

        return ret;
    }

    /**
     * Requires the 0xFE tag at offset and at least 4 bytes so the big-endian length in bytes 2-3
     * can be read. The short cast makes declared lengths above 0x7FFF negative, so they fail as
     * too short; accepted values are 9 to MAX_LEN.
     */
    public static int parseMsgLen(byte[] bytes, int offset, int len) {
        if (offset + len > bytes.length) {
            return BtComm.BT_ERR_OVERFLOW;
        }

        if (bytes[offset] != HEAD_TAG) {
            return BtComm.BT_ERR_MSG_HEAD_NOT_FOUND;
        }

        if (len < 4) {
            return BtComm.BT_ERR_MSG_DATA_NOT_ENOUGH;
        }

        int ret = (short) (((bytes[offset + 2] << 8) & 0xFF00) + (bytes[offset + 3] & 0xFF));

        if (ret < 9) {
            return BtComm.BT_ERR_MSG_LEN_TOO_SHORT;
        } else if (ret > MAX_LEN) {
            return BtComm.BT_ERR_MSG_LEN_TOO_LONG;
        }

        return ret;
    }
}
