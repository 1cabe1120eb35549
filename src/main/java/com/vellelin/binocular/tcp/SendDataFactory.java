/*
 * Builds the byte frames the app sends to the device, one static method per command. Each method
 * picks a CMD code and an optional payload and passes both to a new BaseDataBean, whose
 * getSendData returns the bytes to transmit. Payloads are null, one or two raw bytes, strings
 * converted with ByteUtils.StringToLenBytes1 and a length argument, or ints packed with
 * ByteUtils.intToLenBytes. No state is kept between calls, so the methods can be called in any
 * order and from any caller.
 */
package com.vellelin.binocular.tcp;

import com.vellelin.binocular.tcp.base.BaseDataBean;
import com.vellelin.binocular.tcp.base.CMD;
import com.vellelin.binocular.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.util.TimeZone;

public class SendDataFactory {
    //心跳包
    public static byte[] sendHeart(){
        // A fresh BaseDataBean is made for every frame, so no builder state is shared between
        // commands; the heartbeat passes null, meaning it carries no payload of its own.
        BaseDataBean baseDataBean=new BaseDataBean();
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_HEART, null);
        return sendData;
    }
    //拍照
    public static byte[] takePhoto(){
        BaseDataBean baseDataBean=new BaseDataBean();
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_TAKE_PHOTO, null);
        return sendData;
    }
    //开始录制
    public static byte[] takeVideo(){
        BaseDataBean baseDataBean=new BaseDataBean();
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_TAKE_VIDEO, null);
        return sendData;
    }
    //停止录制
    public static byte[] stopTakeVideo(){
        BaseDataBean baseDataBean=new BaseDataBean();
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_STOP_TAKE_VIDEO, null);
        return sendData;
    }
    //查询图片
    public static byte[] queryImage(String dir){
        BaseDataBean baseDataBean=new BaseDataBean();
        // The directory string is converted with a length argument of 20, so the payload size is
        // set by that argument rather than by the string's own length.
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_QUERY_IMAGE, ByteUtils.StringToLenBytes1(dir,20));
        return sendData;
    }
    //查询视频
    public static byte[] queryVideo(String dir){
        BaseDataBean baseDataBean=new BaseDataBean();
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_QUERY_VIDEO, ByteUtils.StringToLenBytes1(dir,20));
        return sendData;
    }
    //删除单张图片
    public static byte[] deletePhoto(String filepath){
        BaseDataBean baseDataBean=new BaseDataBean();
        // File paths use a length argument of 40, twice the 20 used for directory queries, so the
        // two kinds of payload differ in size.
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_DELETE_IMAGE, ByteUtils.StringToLenBytes1(filepath,40));
        return sendData;
    }
    //删除单个视频
    public static byte[] deleteVideo(String filepath){
        BaseDataBean baseDataBean=new BaseDataBean();
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_DELETE_VIDEO, ByteUtils.StringToLenBytes1(filepath,40));
        return sendData;
    }

    //获得全部功能开关的状态
    public static byte[] getFunctionState(){
        BaseDataBean baseDataBean=new BaseDataBean();
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_GET_FUNCTION_STATE, null);
        return sendData;
    }
    //设备功能开关
    public static byte[] setFunctionState(byte function,byte state){
        // The payload is two bytes, function first and state second; for example function 3 with
        // state 1 gives {3, 1}, and array() returns the whole two-byte backing array because both
        // positions are written.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put(function);
        buffer.put(state);
        BaseDataBean baseDataBean=new BaseDataBean();
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_SET_FUNCTION_STATE, buffer.array());
        return sendData;
    }
    //测距
    public static byte[] measureDistance(){
        BaseDataBean baseDataBean=new BaseDataBean();
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_MEASURE_DISTANCE, null);
        return sendData;
    }
    //清空存储的媒体文件
    public static byte[] clearMedia(){
        BaseDataBean baseDataBean=new BaseDataBean();
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_CLEAR_MEDIA, null);
        return sendData;
    }
    //画质
    public static byte[]  setImgModel(byte modle){
        // Image quality is sent as a single-byte payload holding the mode value as given.
        byte []datas ={modle};
        BaseDataBean baseDataBean=new BaseDataBean();
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_SET_IMG_MODLE, datas);

        return sendData;
    }
    //查询存储策略参数
    public static byte[] getStoreInfo(){
        BaseDataBean baseDataBean=new BaseDataBean();
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_GET_STORE_INFO, null);
        return sendData;
    }
    //app下发系统时间 (时区，时间戳)
    public static byte[] sendSystemTime(){
        // The payload is the default time zone ID, a comma, then the current epoch milliseconds;
        // for example zone "UTC" and 1000 ms gives "UTC,1000".
        TimeZone curTimeZone = TimeZone.getDefault();
        String timeZoneID = curTimeZone.getID();
        String senderStr=timeZoneID+","+String.valueOf(System.currentTimeMillis());
        BaseDataBean baseDataBean=new BaseDataBean();
        // The length argument is the string's own character count, so the field grows with the
        // zone ID and timestamp instead of being fixed.
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_SET_SYSTEM_TIME,ByteUtils.StringToLenBytes1(senderStr,senderStr.length()));
        return sendData;
    }
    //更新进度条信息
    public static byte[] updateProgressInfo(int max,int progress){
        // Eight bytes in total: max fills the first four and progress the next four, each packed
        // by intToLenBytes with a length of 4, and the byte order is whatever ByteUtils uses.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(ByteUtils.intToLenBytes(max,4));
        buffer.put(ByteUtils.intToLenBytes(progress,4));
        BaseDataBean baseDataBean=new BaseDataBean();
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_UPDATE_PROGRESS_INFO, buffer.array());
        return sendData;
    }
    //发送更新文件的信息
    public static byte[] sendUpdateFileInfo(String fileName){
        BaseDataBean baseDataBean=new BaseDataBean();
        // The update file name is converted with a length argument of 50.
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_SEND_UPDATE_FILE_INFO, ByteUtils.StringToLenBytes1(fileName,50));
        return sendData;
    }
    //设置指南针
    public static byte[] setCompass(byte state){
        byte[] datas={state};
        BaseDataBean baseDataBean=new BaseDataBean();
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_SET_FUNCTION_STATE, datas);
        return sendData;
    }
    //添加或者是减少 图片数据
    public static byte[] addReduceImgModle(byte state){
        // The add or reduce request is a single byte passed through unchanged.
        byte[] datas={state};
        BaseDataBean baseDataBean=new BaseDataBean();
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_ADD_REDUCE_IMG_MODLE, datas);
        return sendData;
    }
    //获取设备信息
    public static byte[] getDeviceversionInfo(){
        BaseDataBean baseDataBean=new BaseDataBean();
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_SEND_DEVICE_INFO, null);
        return sendData;
    }
    //是否确认升级
    public static byte[] sendUpdateSure(){
        BaseDataBean baseDataBean=new BaseDataBean();
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_SEND_SURE_UPDATE, null);
        return sendData;
    }
    //关机
    public static byte[] close(){
        BaseDataBean baseDataBean=new BaseDataBean();
        byte[] sendData = baseDataBean.getSendData(CMD.CMD_CLOSE, null);
        return sendData;
    }

}
