package com.vellelin.binocular.utils;

import com.vellelin.binocular.tcp.SendDataFactory;
import com.vellelin.binocular.tcp.base.CMD;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ByteUtilsTest {

    /** The rules that MainActivity, CmdClient and SendDataFactory rest on. */
    @Test
    public void byteRulesTheCallersRestOn() {
        // compass values: 4 bytes, high byte first, negative ones too; a frame length after the swap
        assertEquals(-5, ByteUtils.bytesToInt2(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFB}, 0));
        // 0x0000010E = 1 * 256 + 14 = 270.
        assertEquals(270, ByteUtils.bytesToInt2(new byte[]{0, 0, 0x01, 0x0E}, 0));
        // Swapping gives 0x03 then 0xEA: 3 * 256 + 234 = 1002.
        assertEquals(1002, ByteUtils.bytesToInt2(ByteUtils.switchToBigOrlowBytes(new byte[]{(byte) 0xEA, 0x03}), 0));
        // framing puts the command low byte first and leaves the shared constant as it was
        byte[] frame = SendDataFactory.queryImage("trip");
        assertArrayEquals(new byte[]{0x04, 0x20}, new byte[]{frame[4], frame[5]});
        assertArrayEquals(new byte[]{0x20, 0x04}, CMD.CMD_QUERY_IMAGE);
        // fixed-width text fields: zero-filled, cut when too long, GBK
        assertArrayEquals(new byte[]{'a', 'b', 'c', 0, 0}, ByteUtils.StringToLenBytes1("abc", 5));
        // Ten characters into four bytes keeps the first four, with no trailing zero.
        assertArrayEquals(new byte[]{'0', '1', '2', '3'}, ByteUtils.StringToLenBytes1("0123456789", 4));
        assertArrayEquals(new byte[]{(byte) 0xD2, (byte) 0xB9, 0}, ByteUtils.StringToLenBytes1("夜", 3));
    }
}
