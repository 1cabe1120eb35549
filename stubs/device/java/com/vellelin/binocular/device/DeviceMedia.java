/*
 * Media files of the stand-in for the Wi-Fi binocular camera (not the real device): seeds its
 * folder with small real JPEGs and MP4s, lists and measures folders as the device reports them,
 * reads an update package's version, and holds the H.264 units it streams.
 */
package com.vellelin.binocular.device;

import com.vellelin.binocular.utils.DateUtil;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.StringJoiner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

final class DeviceMedia {
    /** Baseline SPS, level 3.0, 640x480 (40x30 macroblocks), without its start code. */
    static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x05, 0x01, (byte) 0xEC, (byte) 0x80};
    /** PPS 0 for SPS 0, CAVLC, without its start code. */
    static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};

    private DeviceMedia() {
    }

    /** On a first start: photos in camera/Pictures and camera/Pictures/trip, two videos in camera/Videos. */
    static void seed(File root, File pictures, File videos) throws IOException {
        if (new File(root, "camera").exists()) return;
        File trip = new File(pictures, "trip");
        if (!trip.mkdirs() || !videos.mkdirs()) throw new IOException("cannot make " + root);
        writeJpeg(new File(pictures, "IMG_0001.jpg"), 0xC03030);
        writeJpeg(new File(pictures, "IMG_0002.jpg"), 0x30A040);
        writeJpeg(new File(pictures, "IMG_0003.jpg"), 0x3050C0);
        writeJpeg(new File(trip, "TRIP_0001.jpg"), 0xE0A020);
        writeJpeg(new File(trip, "TRIP_0002.jpg"), 0x9040B0);
        writeMp4(new File(videos, "VID_0001.mp4"), 3);
        writeMp4(new File(videos, "VID_0002.mp4"), 5);
        DeviceStandIn.log("seeded " + root);
    }

    /** A 320x240 JPEG of one colour. */
    static void writeJpeg(File file, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[320 * 240];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, 320, 240, pixels, 0, 320);
        if (!ImageIO.write(image, "jpg", file)) throw new IOException("no JPEG writer");
    }

    /** A minimal MP4: an ftyp box and a moov box whose mvhd gives the duration. */
    static void writeMp4(File file, int seconds) throws IOException {
        // The file holds no track or sample data, only a duration in mvhd: 5 s is written as 5000
        // at time scale 1000.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(24);
            out.writeBytes("ftypisom");
            out.writeInt(0x200);
            out.writeBytes("isommp41");
            out.writeInt(8 + 108);
            out.writeBytes("moov");
            out.writeInt(108);
            out.writeBytes("mvhd");
            out.writeInt(0); // version, flags
            out.writeInt(0); // creation time
            out.writeInt(0); // modification time
            out.writeInt(1000); // time scale
            out.writeInt(seconds * 1000); // duration
            out.writeInt(0x00010000); // rate 1.0
            out.writeShort(0x0100); // volume 1.0
            out.write(new byte[10]);
            for (int m : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) out.writeInt(m);
            out.write(new byte[24]);
            out.writeInt(1); // next track id
        }
    }

    /** Slice n of the stream: an IDR slice every 15th, else a non-IDR one; its bytes change with n. */
    static byte[] frame(int n) {
        // The slice body is filler computed from n, not encoded picture data as a camera would
        // send.
        byte[] nal = new byte[24 + n % 16];
        nal[0] = (byte) (n % 15 == 0 ? 0x65 : 0x41);
        for (int i = 1; i < nal.length; i++) nal[i] = (byte) (0x80 | (n + i) & 0x7f);
        return nal;
    }

    /** Entries of dir as `name,isDirectory,len,time` joined by ';': folders first, then files, by name. */
    static String list(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return "";
        Arrays.sort(files, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName));
        StringJoiner out = new StringJoiner(";");
        for (File f : files) {
            String[] inner = f.list();
            long len = f.isDirectory() ? (inner == null ? 0 : inner.length) : f.length();
            out.add(f.getName() + "," + (f.isDirectory() ? 1 : 0) + "," + len + "," + DateUtil.getDateTime(f.lastModified()));
        }
        return out.toString();
    }

    /** Bytes of the files under f. */
    static long size(File f) {
        File[] inner = f.listFiles();
        if (inner == null) return f.isFile() ? f.length() : 0;
        long sum = 0;
        for (File i : inner) sum += size(i);
        return sum;
    }

    /** Deletes f and, for a folder, all it holds. */
    static boolean delete(File f) {
        File[] inner = f.listFiles();
        if (inner != null) for (File i : inner) delete(i);
        return f.delete();
    }

    /** The versionName in an update package's binary AndroidManifest.xml; "" when it has none. */
    static String packageVersion(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry("AndroidManifest.xml");
            if (entry == null) return "";
            try (InputStream in = zip.getInputStream(entry)) {
                return manifestVersion(ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN));
            }
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    /** Walks the chunks of binary XML: the string pool, then each start element's attributes. */
    private static String manifestVersion(ByteBuffer b) {
        List<String> strings = new ArrayList<>();
        for (int at = 8; at + 8 <= b.limit(); at += b.getInt(at + 4)) {
            int type = b.getShort(at) & 0xffff;
            int header = b.getShort(at + 2) & 0xffff;
            if (type == 0x0001) {
                strings = stringPool(b, at, header);
            } else if (type == 0x0102) {
                int ext = at + header;
                int first = ext + (b.getShort(ext + 8) & 0xffff);
                int size = b.getShort(ext + 10) & 0xffff;
                for (int i = 0; i < (b.getShort(ext + 12) & 0xffff); i++) {
                    int a = first + i * size;
                    int name = b.getInt(a + 4);
                    if (name >= 0 && name < strings.size() && strings.get(name).equals("versionName")) {
                        int raw = b.getInt(a + 8);
                        int value = raw >= 0 ? raw : b.get(a + 15) == 0x03 ? b.getInt(a + 16) : -1;
                        return value >= 0 && value < strings.size() ? strings.get(value) : "";
                    }
                }
            }
            if (b.getInt(at + 4) <= 0) break;
        }
        return "";
    }

    private static List<String> stringPool(ByteBuffer b, int at, int header) {
        int count = b.getInt(at + 8);
        boolean utf8 = (b.getInt(at + 16) & 0x100) != 0;
        int data = at + b.getInt(at + 20);
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int p = data + b.getInt(at + header + 4 * i);
            if (utf8) {
                p += (b.get(p) & 0x80) != 0 ? 2 : 1; // length in chars
                int n = b.get(p) & 0xff;
                if ((n & 0x80) != 0) n = (n & 0x7f) << 8 | (b.get(++p) & 0xff);
                strings.add(new String(b.array(), p + 1, n, StandardCharsets.UTF_8));
            } else {
                int n = b.getShort(p) & 0xffff;
                if ((n & 0x8000) != 0) n = (n & 0x7fff) << 16 | (b.getShort(p += 2) & 0xffff);
                strings.add(new String(b.array(), p + 2, 2 * n, StandardCharsets.UTF_16LE));
            }
        }
        return strings;
    }
}
