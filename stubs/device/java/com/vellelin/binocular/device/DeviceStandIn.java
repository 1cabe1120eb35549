/*
 * Stand-in for the Wi-Fi binocular camera (not the real device). It lets the app run against
 * this machine: FTP on 8888 over its media folder, command frames on 12581, H.264 on 12580 for the
 * TCP mode, and, given the phone's address, a join on the app's ConnectServer port 12583. Every
 * answer is computed from the media folder and the state kept in the fields below.
 */
package com.vellelin.binocular.device;

import com.vellelin.binocular.tcp.base.BaseDataBean;
import com.vellelin.binocular.tcp.base.CMD;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceStandIn {
    public static final int H264_PORT = 12580;
    public static final int CMD_PORT = 12581;
    public static final int PHONE_PORT = 12583;
    public static final int FTP_PORT = 8888;
    /** The FTP login that FtpClientManager uses. */
    public static final String FTP_USER = "ftpuser";
    public static final String FTP_PASSWORD = "YOUR_FTP_PASSWORD";
    static final Charset GBK = Charset.forName("GBK");
    private static final double GB = 1024.0 * 1024 * 1024;

    public final File mediaDir;
    public final File pictures;
    public final File videos;
    public final String version;
    /** spy, fxy, gps, cross, video; 1 is on. */
    public final byte[] functionStates = new byte[5];
    public volatile int imageMode;
    public volatile int heartbeats;
    public volatile long lastHeartbeatMillis;
    public volatile int measures;
    public volatile int photosTaken;
    public volatile int compassPushes;
    public volatile int closes;
    public volatile int sureUpdates;
    public volatile int updateMax;
    public volatile int updateProgress;
    public volatile String systemTime = "";
    public volatile String updateFileInfo = "";
    /** The version of the package it holds in update/, as SEND_UPDATE_FILE_INFO named it. */
    public volatile String updateVersion = "";
    /** Set once it has joined the phone's ConnectServer. */
    public volatile boolean phoneJoined;

    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private FtpServer ftp;
    private volatile boolean running = true;
    private int heading;

    private DeviceStandIn(File mediaDir, String version) {
        this.mediaDir = mediaDir.getAbsoluteFile();
        this.pictures = new File(this.mediaDir, "camera/Pictures");
        this.videos = new File(this.mediaDir, "camera/Videos");
        this.version = version == null ? "1.0.0" : version;
    }

    public static DeviceStandIn start(File mediaDir, String version, String phoneIp) throws Exception {
        DeviceStandIn d = new DeviceStandIn(mediaDir, version);
        DeviceMedia.seed(d.mediaDir, d.pictures, d.videos);
        d.startFtp();
        ServerSocket cmd = d.listen(CMD_PORT);
        ServerSocket video = d.listen(H264_PORT);
        d.thread("device-cmd", () -> d.accept(cmd, true));
        d.thread("device-h264", () -> d.accept(video, false));
        d.thread("device-compass", d::pushCompass);
        if (phoneIp != null) d.thread("device-join", () -> d.joinPhone(phoneIp));
        log("version " + d.version + ", media " + d.mediaDir + ", ports " + CMD_PORT + " " + H264_PORT + " " + FTP_PORT);
        return d;
    }

    public void stop() {
        running = false;
        for (Closeable c : open) close(c);
        open.clear();
        clients.clear();
        if (ftp != null) ftp.stop();
        log("stopped");
    }

    /** Command clients connected now. */
    public int connectedClients() {
        return clients.size();
    }

    private void startFtp() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(FTP_PORT);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassivePorts("12600-12650");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(FTP_USER);
        user.setPassword(FTP_PASSWORD);
        user.setHomeDirectory(mediaDir.getPath());
        user.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0)));
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();
    }

    private ServerSocket listen(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(port));
        open.add(s);
        return s;
    }

    private void accept(ServerSocket server, boolean commands) {
        while (running) {
            try {
                Socket s = server.accept();
                open.add(s);
                thread(commands ? "device-cmd-client" : "device-h264-client", () -> {
                    try {
                        if (commands) serveCommands(s);
                        else streamVideo(s);
                    } catch (IOException | InterruptedException e) {
                        // the client went
                    } finally {
                        clients.remove(s);
                        open.remove(s);
                        close(s);
                        log((commands ? "command" : "video") + " client gone");
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveCommands(Socket s) throws IOException {
        clients.add(s);
        log("command client connected from " + s.getInetAddress().getHostAddress());
        InputStream in = s.getInputStream();
        byte[] pending = new byte[0];
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) >= 0) {
            byte[] joined = Arrays.copyOf(pending, pending.length + n);
            System.arraycopy(chunk, 0, joined, pending.length, n);
            pending = takeFrames(joined, s);
        }
    }

    /** Handles each whole frame in pending; returns what still waits for more bytes. */
    private byte[] takeFrames(byte[] pending, Socket s) throws IOException {
        while (true) {
            int head = -1;
            for (int i = 0; i + 2 < pending.length && head < 0; i++) {
                if (pending[i] == 0x1A && pending[i + 1] == 0x72 && pending[i + 2] == 0x73) head = i;
            }
            if (head < 0) return Arrays.copyOfRange(pending, Math.max(0, pending.length - 2), pending.length);
            if (pending.length - head < 10) return Arrays.copyOfRange(pending, head, pending.length);
            int length = (pending[head + 8] & 0xff) | (pending[head + 9] & 0xff) << 8;
            if (length < 2) {
                pending = Arrays.copyOfRange(pending, head + 1, pending.length);
                continue;
            }
            int end = head + 10 + length;
            if (pending.length < end) return Arrays.copyOfRange(pending, head, pending.length);
            handle(new byte[]{pending[head + 5], pending[head + 4]}, Arrays.copyOfRange(pending, head + 10, end - 2), s);
            pending = Arrays.copyOfRange(pending, end, pending.length);
        }
    }

    private synchronized void handle(byte[] cmd, byte[] data, Socket s) throws IOException {
        if (is(cmd, CMD.CMD_HEART)) {
            heartbeats++;
            lastHeartbeatMillis = System.currentTimeMillis();
            log("heartbeat " + heartbeats);
        } else if (is(cmd, CMD.CMD_QUERY_IMAGE) || is(cmd, CMD.CMD_QUERY_VIDEO)) {
            File base = is(cmd, CMD.CMD_QUERY_IMAGE) ? pictures : videos;
            File dir = inside(base, text(data), true);
            String listing = dir == null ? "" : DeviceMedia.list(dir);
            log("list " + base.getName() + text(data) + ": " + listing);
            send(s, is(cmd, CMD.CMD_QUERY_IMAGE) ? CMD.CMD_QUERY_IMAGE : CMD.CMD_QUERY_VIDEO, listing.getBytes(GBK));
        } else if (is(cmd, CMD.CMD_DELETE_IMAGE) || is(cmd, CMD.CMD_DELETE_VIDEO)) {
            File target = inside(is(cmd, CMD.CMD_DELETE_IMAGE) ? pictures : videos, text(data), false);
            boolean done = target != null && target.exists() && DeviceMedia.delete(target);
            log("delete " + text(data) + (done ? "" : ": refused or missing"));
        } else if (is(cmd, CMD.CMD_CLEAR_MEDIA)) {
            for (File base : new File[]{pictures, videos}) {
                File[] all = base.listFiles();
                for (File f : all == null ? new File[0] : all) DeviceMedia.delete(f);
            }
            log("media cleared");
        } else if (is(cmd, CMD.CMD_GET_STORE_INFO)) {
            long media = DeviceMedia.size(pictures) + DeviceMedia.size(videos);
            long other = DeviceMedia.size(mediaDir) - media;
            long left = mediaDir.getUsableSpace();
            long total = mediaDir.getTotalSpace();
            // All figures describe the disk holding the media folder on this machine; system is
            // whatever else fills that disk, floored at 0.
            long system = Math.max(0, total - left - media - other);
            String info = String.format(Locale.ROOT, "%.6f,%.6f,%.6f,%.6f,%.6f", left / GB, total / GB, media / GB, other / GB, system / GB);
            log("store " + info);
            send(s, CMD.CMD_GET_STORE_INFO, info.getBytes(GBK));
        } else if (is(cmd, CMD.CMD_GET_FUNCTION_STATE)) {
            send(s, CMD.CMD_GET_FUNCTION_STATE, functionStates.clone());
        } else if (is(cmd, CMD.CMD_SET_FUNCTION_STATE)) {
            if (data.length >= 2 && data[0] >= 0 && data[0] < functionStates.length) functionStates[data[0]] = data[1];
            log("functions " + Arrays.toString(functionStates));
            send(s, CMD.CMD_GET_FUNCTION_STATE, functionStates.clone());
        } else if (is(cmd, CMD.CMD_TAKE_PHOTO)) {
            // Writes a one-colour JPEG instead of capturing a picture, and names it by this
            // machine's clock, not by the time SET_SYSTEM_TIME gave.
            File photo = new File(pictures, new SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss", Locale.ROOT).format(new Date()) + "_" + (++photosTaken) + ".jpg");
            DeviceMedia.writeJpeg(photo, 0x3060A0 + 0x101010 * (photosTaken % 8));
            log("photo " + photo.getName());
        } else if (is(cmd, CMD.CMD_MEASURE_DISTANCE)) {
            log("measure distance " + (++measures));
        } else if (is(cmd, CMD.CMD_SET_IMG_MODLE) || is(cmd, CMD.CMD_ADD_REDUCE_IMG_MODLE)) {
            if (data.length > 0) {
                int mode = is(cmd, CMD.CMD_SET_IMG_MODLE) ? data[0] : imageMode + (data[0] == 1 ? 1 : -1);
                imageMode = Math.max(0, Math.min(8, mode));
            }
            log("image mode " + imageMode);
            send(s, CMD.CMD_GET_IMG_MODLE, new byte[]{(byte) imageMode});
        } else if (is(cmd, CMD.CMD_SEND_DEVICE_INFO)) {
            byte[] info = new byte[20];
            byte[] v = version.getBytes(GBK);
            byte[] u = updateVersion.getBytes(GBK);
            System.arraycopy(v, 0, info, 0, Math.min(10, v.length));
            System.arraycopy(u, 0, info, 10, Math.min(10, u.length));
            log("device info " + version + " / update " + updateVersion);
            send(s, CMD.CMD_SEND_DEVICE_INFO, info);
        } else if (is(cmd, CMD.CMD_SET_SYSTEM_TIME)) {
            // Only kept and logged; no clock is set by it.
            systemTime = text(data);
            log("system time " + systemTime);
        } else if (is(cmd, CMD.CMD_UPDATE_PROGRESS_INFO)) {
            if (data.length >= 8) {
                updateMax = ByteBuffer.wrap(data).getInt(0);
                updateProgress = ByteBuffer.wrap(data).getInt(4);
            }
            log("update progress " + updateProgress + "/" + updateMax);
        } else if (is(cmd, CMD.CMD_SEND_UPDATE_FILE_INFO)) {
            updateFileInfo = text(data);
            updateVersion = DeviceMedia.packageVersion(new File(mediaDir, "update/" + new File(updateFileInfo).getName()));
            log("update file " + updateFileInfo + ", version " + updateVersion);
        } else if (is(cmd, CMD.CMD_SEND_SURE_UPDATE)) {
            // Only counts and logs the request; no package is installed and version stays as it
            // was.
            log("upgrade requested " + (++sureUpdates) + ": " + updateFileInfo + " " + updateVersion);
        } else if (is(cmd, CMD.CMD_CLOSE)) {
            closes++;
            log("close");
            s.close();
        } else {
            log("command " + String.format("%02X%02X", cmd[0], cmd[1]) + " not handled");
        }
    }

    private synchronized void send(Socket s, byte[] cmd, byte[] payload) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write(new BaseDataBean().getSendData(cmd, payload));
        out.flush();
    }

    /** Every 2 s each command client gets the compass: pitch, then heading, 4 bytes each, high byte first. */
    private void pushCompass() {
        for (int tick = 0; running; tick++) {
            sleep(2000);
            if (clients.isEmpty()) continue;
            heading = (heading + 15) % 360;
            // Made-up readings, not from a sensor. Heading steps 15 degrees a push (15, 30 ...
            // 345, 0) and moves only while a client is connected. Pitch sweeps from 5 down to -5
            // and back: tick 0 gives 5, tick 10 gives -5.
            int pitch = Math.abs(tick % 20 - 10) - 5;
            byte[] payload = ByteBuffer.allocate(8).putInt(pitch).putInt(heading).array();
            for (Socket s : clients) {
                try {
                    send(s, CMD.CMD_SEND_COMPASS_DATAS, payload);
                    compassPushes++;
                } catch (IOException e) {
                    // its reader thread notices the loss
                }
            }
        }
    }

    /** TCP live view as VideoDecoder reads it: LE length + SPS, LE length + PPS, then frames at 15 a second. */
    private void streamVideo(Socket s) throws IOException, InterruptedException {
        log("video client connected from " + s.getInetAddress().getHostAddress());
        OutputStream out = s.getOutputStream();
        writeNal(out, DeviceMedia.SPS);
        writeNal(out, DeviceMedia.PPS);
        long t0 = System.currentTimeMillis();
        for (int n = 0; running; n++) {
            writeNal(out, DeviceMedia.frame(n));
            Thread.sleep(Math.max(0, t0 + (n + 1) * 1000L / 15 - System.currentTimeMillis()));
        }
    }

    private static void writeNal(OutputStream out, byte[] nal) throws IOException {
        out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(4 + nal.length).put(new byte[]{0, 0, 0, 1}).array());
        out.write(nal);
        out.flush();
    }

    /** Joins the phone's ConnectServer once, as a device joining its hotspot does, and stays until stop. */
    private void joinPhone(String ip) {
        for (boolean told = false; running; told = true) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(ip, PHONE_PORT), 2000);
                open.add(s);
                if (!running) close(s);
                phoneJoined = true;
                log("joined the phone at " + ip + ":" + PHONE_PORT);
                return;
            } catch (IOException e) {
                close(s);
                if (!told) log("phone " + ip + ":" + PHONE_PORT + " not reachable yet, trying each second");
                sleep(1000);
            }
        }
    }

    /** The file under base that rel names, or null when it leaves base (or is base itself and may not be). */
    private static File inside(File base, String rel, boolean baseAllowed) throws IOException {
        String root = base.getCanonicalPath();
        File f = new File(base, rel).getCanonicalFile();
        if (f.getPath().equals(root)) return baseAllowed ? f : null;
        return f.getPath().startsWith(root + File.separator) ? f : null;
    }

    /** GBK text up to the first zero byte. */
    private static String text(byte[] data) {
        int end = 0;
        while (end < data.length && data[end] != 0) end++;
        return new String(data, 0, end, GBK);
    }

    private static boolean is(byte[] cmd, byte[] code) {
        return Arrays.equals(cmd, code);
    }

    private void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    static void log(String event) {
        System.out.println("device: " + event);
    }

    /** Options: --media DIR (default target/device-media), --version V (default 1.0.0), --phone IP. */
    public static void main(String[] args) throws Exception {
        File media = new File("target/device-media");
        String version = null;
        String phone = null;
        for (int i = 0; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            if (value == null) throw new IllegalArgumentException("option " + args[i] + " needs a value");
            switch (args[i]) {
                case "--media": media = new File(value); break;
                case "--version": version = value; break;
                case "--phone": phone = value; break;
                default: throw new IllegalArgumentException("unknown option " + args[i] + "; use --media DIR --version V --phone IP");
            }
        }
        DeviceStandIn device = start(media, version, phone);
        Runtime.getRuntime().addShutdownHook(new Thread(device::stop));
        Thread.currentThread().join();
    }
}
