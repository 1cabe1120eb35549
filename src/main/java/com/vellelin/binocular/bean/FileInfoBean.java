package com.vellelin.binocular.bean;

import com.vellelin.binocular.utils.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a file list: a file or a folder on the device, or a local file.
 */
public class FileInfoBean {
    public String fileName;
    public String time;
    // bytes for a file, entry count for a folder
    public int len;
    public boolean isDirectory;
    public boolean isBack;

    public FileInfoBean() {
    }

    public FileInfoBean(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Reads the device's list reply: GBK text of entries split by ';', each
     * "name,isDirectory,len,time" with 1 for a folder and time as yyyy-MM-dd HH:mm:ss.
     */
    public static List<FileInfoBean> parse(byte[] data) {
        List<FileInfoBean> list = new ArrayList<>();
        // The trailing zero padding goes first. The text then passes through hex back to bytes and
        // is decoded as GBK.
        String str = ByteUtils.bytesToChineseHexGbk(ByteUtils.byteToString1(ByteUtils.trimBytes(data)));
        for (String entry : str.split(";")) {
            entry = entry.trim();
            // the last three commas end the name, so a name may hold commas itself
            int c3 = entry.lastIndexOf(',');
            int c2 = c3 > 0 ? entry.lastIndexOf(',', c3 - 1) : -1;
            int c1 = c2 > 0 ? entry.lastIndexOf(',', c2 - 1) : -1;
            // Skips an entry with fewer than three commas or an empty name, including the empty
            // piece after a final ';'. "x,y,0,512,T" gives name "x,y", a file of 512 bytes.
            if (c1 <= 0) continue;
            FileInfoBean bean = new FileInfoBean(entry.substring(0, c1));
            // Any value other than "1" means a file.
            bean.isDirectory = "1".equals(entry.substring(c1 + 1, c2).trim());
            try {
                bean.len = Integer.parseInt(entry.substring(c2 + 1, c3).trim());
            } catch (NumberFormatException e) {
                // An entry whose length is not a number is left out entirely.
                continue;
            }
            bean.time = entry.substring(c3 + 1).trim();
            list.add(bean);
        }
        return list;
    }
}
