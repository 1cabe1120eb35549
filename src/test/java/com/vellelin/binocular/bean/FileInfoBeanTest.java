/*
 * Checks that a device list reply is parsed: it is GBK text, its entries are split by ';', and
 * each entry is name, folder flag, length and time. The last two cases check that a name
 * containing a comma stays whole and that zero padding adds no entry.
 */
package com.vellelin.binocular.bean;

import org.junit.Test;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class FileInfoBeanTest {

    /** A list reply as the device sends it: GBK, entries by ';', zero padding after the last. */
    @Test
    public void parseReadsFoldersAndFilesOfTheDevicesReply() {
        // The third name holds a comma and non-ASCII characters, so the fields cannot be split
        // naively on every comma.
        byte[] text = "trip,1,2,2024-05-01 10:00:00;IMG_0001.jpg,0,12345,2024-05-01 10:01:02;夜景,1.jpg,0,99,2024-05-02 20:30:40"
                .getBytes(Charset.forName("GBK"));
        // Six zero bytes are appended as trailing padding. They must neither add a fourth entry
        // nor alter the last time.
        List<FileInfoBean> list = FileInfoBean.parse(Arrays.copyOf(text, text.length + 6));
        assertEquals(3, list.size());
        assertEntry(list.get(0), "trip", true, 2, "2024-05-01 10:00:00");
        assertEntry(list.get(1), "IMG_0001.jpg", false, 12345, "2024-05-01 10:01:02");
        assertEntry(list.get(2), "夜景,1.jpg", false, 99, "2024-05-02 20:30:40");
    }

    private static void assertEntry(FileInfoBean bean, String name, boolean folder, int len, String time) {
        assertEquals(name, bean.fileName);
        assertEquals(folder, bean.isDirectory);
        assertEquals(len, bean.len);
        assertEquals(time, bean.time);
    }
}
