/*
 * Two-byte command codes that BaseDataBean.getSendData writes into the frame's command field. Most
 * are 0x20 device operations whose second byte counts in hex, while heartbeat and update messages
 * use a 0x00 high byte.
 */
package com.vellelin.binocular.tcp.base;

public class CMD {
    public static final byte[] CMD_HEART={0x00,0x00};
    public static final byte[] CMD_TAKE_PHOTO={0x20,0x01};
    public static final byte[] CMD_TAKE_VIDEO={0x20,0x02};
    public static final byte[] CMD_STOP_TAKE_VIDEO={0x20,0x03};
    public static final byte[] CMD_QUERY_IMAGE={0x20,0x04};
    public static final byte[] CMD_QUERY_VIDEO={0x20,0x05};
    public static final byte[] CMD_DELETE_IMAGE={0x20,0x06};
    public static final byte[] CMD_DELETE_VIDEO={0x20,0x07};
    public static final byte[] CMD_SET_IMG_MODLE={0x20,0x08};
    public static final byte[] CMD_GET_STORE_INFO={0x20,0x09};
    /**
     * The second byte reads as hex, so this code follows 0x2009, and no constant here uses 0x200A
     * to 0x200F.
     */
    public static final byte[] CMD_SET_SYSTEM_TIME={0x20,0x10};

    public static final byte[] CMD_GET_DL_INFO={0x20,0x11};
    public static final byte[] CMD_GET_TIMER_STORE_INFO={0x20,0x12};
    public static final byte[] CMD_GET_FUNCTION_STATE={0x20,0x13};
    public static final byte[] CMD_ADD_REDUCE_IMG_MODLE={0x20,0x14};
    public static final byte[] CMD_SET_FUNCTION_STATE={0x20,0x21};
    public static final byte[] CMD_MEASURE_DISTANCE={0x20,0x22};
    public static final byte[] CMD_CLEAR_MEDIA={0x20,0x23};
    /**
     * The two update codes share the 0x00 high byte with the heartbeat, unlike the 0x20 device
     * commands.
     */
    public static final byte[] CMD_UPDATE_PROGRESS_INFO={0x00,0x01};
    public static final byte[] CMD_SEND_UPDATE_FILE_INFO={0x00,0x02};

    //命令和传感器数据
    public static final byte[] CMD_SEND_COMPASS_DATAS={0x20,0x15};
    public static final byte[] CMD_SEND_RULE_DATAS={0x20,0x16};
    //电量，充电状态，卡容量
    public static final byte[] CMD_SEND_DEVICE_INFO={0x20,0x17};
    //通知可以升级
    public static final byte[] CMD_SEND_SURE_UPDATE={0x20,0x18};
    //关闭
    public static final byte[] CMD_CLOSE={0x20,0x19};

    /**
     * Its code 0x2020 sits just below CMD_SET_FUNCTION_STATE (0x2021), though it is declared after
     * the 0x2019 code.
     */
    public static final byte[] CMD_GET_IMG_MODLE={0x20,0x20};

}
