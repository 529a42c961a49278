/*
 * Integer result codes shared by the Bluetooth layer: non-negative values report the outcome of
 * BtManager and BtMsgHandler calls, while negative values report failures when BtMsg locates or
 * parses a frame.
 */
package com.welvovik.smartled2.bt;

public class BtComm {
    public static final int    BT_RET_OK                         = 0;
    public static final int    BT_RET_ERROR                      = 1;
    public static final int    BT_RET_BT_NOT_SUPPORT             = 2;
    public static final int    BT_RET_BLE_NOT_SUPPORT            = 3;
    public static final int    BT_RET_BT_DISABLE                 = 4;
    public static final int    BT_RET_UART_SERVICE_NOT_RUNNING   = 5;
    public static final int    BT_RET_SCANNING                   = 10;
    public static final int    BT_RET_NOT_CONNECTED              = 11;
    public static final int    BT_RET_SEND_BUSY                  = 20;
    public static final int    BT_RET_DEVICE_NULL                = 30;
    public static final int    BT_RET_DEVICE_INVALID             = 31;

    /**
     * Error codes are negative so that findHead and parseMsgLen can return either an error or a
     * valid buffer index or frame length in the same int.
     */
    public static final int    BT_ERR_NULL_POINTER               = -1;
    public static final int    BT_ERR_OVERFLOW                   = -10;
    public static final int    BT_ERR_MSG_HEAD_NOT_FOUND         = -101;
    public static final int    BT_ERR_MSG_LEN_TOO_SHORT          = -102;
    public static final int    BT_ERR_MSG_LEN_TOO_LONG           = -103;
    public static final int    BT_ERR_MSG_DATA_NOT_ENOUGH        = -104;
}
