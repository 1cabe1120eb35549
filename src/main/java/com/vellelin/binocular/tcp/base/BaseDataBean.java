/*
 * Builds one outgoing frame on each getSendData call. The frame holds a fixed three-byte header, a
 * rolling order byte, the command, a zeroed return code, the length, the payload and a CRC16 over
 * the bytes before it. ORDER is static, so all instances share one counter.
 */
package com.vellelin.binocular.tcp.base;

import com.vellelin.binocular.utils.ByteUtils;
import com.vellelin.binocular.utils.Crc16Util;

import java.nio.ByteBuffer;

public class BaseDataBean {
    private byte[] tag;//前三个字节 帧头
    private byte[] order;//第四个字节 序号 0-254循环

    private byte[] command;//第五第六个字节 命令

    private byte[] retCode;//第七第八个字节 返回码

    private byte[] length;//第九第十个字节 数据包的长度 到数据位

    private byte[] data;//第十个数据位 以后才是数据

    private byte[] crc;//最后两位crc

    private static int ORDER=0;

    public BaseDataBean() {
    }

    public byte[] getSendData(byte[] command,byte[] data) {

        tag= new byte[]{0x1A,0x72,0x73};
        // The static counter wraps this byte through 0..254; the 256th call (ORDER 255) sends 0
        // again.
        order=ByteUtils.intToLenBytes(ORDER++%255,1);
        this.command = ByteUtils.switchToBigOrlowBytes(command);

        retCode =new byte[2];

        // 数据位高低互转  先转8比特的byte 数组长度 先byte
        // 再转8比特byte 数组 最后转16比特byte数组 在高低位互转
        if(data == null){
            // Length counts the payload plus two, so a null payload sends 2 and four data bytes
            // send 6.
            length = ByteUtils.switchToBigOrlowBytes(ByteUtils.intToLenBytes(2,2));
        }else
            length = ByteUtils.switchToBigOrlowBytes(ByteUtils.intToLenBytes(2+data.length,2));


        this.data = data==null?new byte[0]:data;
        // Sizes the buffer as 3+1+2+2+2 header bytes, the payload and 2 CRC bytes, giving 12 plus
        // the payload length.
        ByteBuffer buf = ByteBuffer.allocate(12+this.data.length);
        buf.put(tag);
        buf.put(order);
        buf.put(this.command);

        buf.put(retCode);
        buf.put(length);
        buf.put(this.data);

       // The CRC runs over the whole backing array, including the two trailing CRC slots, which
       // are still zero at this point.
       crc = Crc16Util.Get_CRC16(buf.array());

        crc=ByteUtils.switchToBigOrlowBytes(crc);

        buf.put(crc);
        return buf.array();
    }

    public void setCommand(byte[] command) {
        this.command = command;
    }

    public byte[] getLength() {
        return length;
    }

    public void setLength(byte[] length) {
        this.length = length;
    }
}
