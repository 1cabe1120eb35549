package com.vellelin.binocular.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;

/**
 * Finds devices on the phone's hotspot.
 */
public class WifiApUtils {

    public interface OnMonitorIpListener {
        void success(HashMap<String, String> list);
    }

    /**
     * Blocks up to a second, so call it off the UI thread.
     */
    public static boolean isIpReachable(String ip) {
        try {
            // Waits 1000 ms at most. It returns false for an unknown host or an I/O error as well
            // as for no answer.
            return InetAddress.getByName(ip).isReachable(1000);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads /proc/net/arp on a new thread and hands MAC -> IP to the listener on the UI thread;
     * the map is empty when nothing can be read.
     */
    public static void readArp(final OnMonitorIpListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, String> map = new HashMap<>();
                try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
                    // the first line is the header: IP address, HW type, Flags, HW address, ...
                    String line = reader.readLine();
                    while ((line = reader.readLine()) != null) {
                        String[] fields = line.trim().split("\\s+");
                        // Skips lines with fewer than four fields and entries whose hardware
                        // address is all zeros.
                        if (fields.length < 4 || "00:00:00:00:00:00".equals(fields[3])) continue;
                        // A MAC seen twice keeps the last IP.
                        map.put(fields[3], fields[0]);
                    }
                } catch (IOException e) {
                    // A read error drops even the lines already read.
                    map.clear();
                }
                // Posted to the main looper so the listener runs on the UI thread. This thread no
                // longer touches the map.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.success(map);
                    }
                });
            }
        }).start();
    }
}
