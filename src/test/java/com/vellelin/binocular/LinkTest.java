package com.vellelin.binocular;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Wi-Fi signal icon, exit and the heartbeat. */
public class LinkTest extends DeviceTestBase {

    /** Scan results arrive: a stronger foreign network first, then the connected one at that dBm; returns the icon shown. */
    private int iconAfterScan(int dBm) throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.43.100"));
        shadowOf(info).setSSID("GEMINI_1");
        shadowOf(wifi).setConnectionInfo(info);
        // The stronger OTHER network is listed first, so the icon must come from the entry
        // matching the connected SSID, not from the first or strongest.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("OTHER", -20), scan("GEMINI_1", dBm)));
        // The broadcast reaches the activity's receiver, and run(20) lets the main looper deliver
        // it before the icon is read.
        main.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        run(20);
        return shadowOf(((ImageView) main.findViewById(R.id.imgv_wifi)).getDrawable()).getCreatedFromResId();
    }

    private static ScanResult scan(String ssid, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.level = level;
        return r;
    }

    @Test
    public void scanResultsSetTheWifiIconByTheConnectedNetwork() throws Exception {
        connect();
        assertEquals(R.drawable.wifi_level2, iconAfterScan(-75));
    }

    @Test
    public void wifiLevelRule() throws Exception {
        connect();
        // Boundaries: 0 down to -50 is level 4, -51 to -70 level 3, -71 to -80 level 2, and -81 or
        // below level 1. A positive 5 dBm also maps to level 1, while 0 maps to level 4.
        int[][] dBmToIcon = {{0, R.drawable.wifi_level4}, {-50, R.drawable.wifi_level4}, {-51, R.drawable.wifi_level3},
                {-70, R.drawable.wifi_level3}, {-71, R.drawable.wifi_level2}, {-80, R.drawable.wifi_level2},
                {-81, R.drawable.wifi_level1}, {5, R.drawable.wifi_level1}};
        for (int[] c : dBmToIcon) assertEquals("dBm " + c[0], c[1], iconAfterScan(c[0]));
    }

    @Test
    public void backKeyConfirmedSendsCloseAndFinishes() throws Exception {
        connect();
        main.onBackPressed();
        assertEquals(main.getString(R.string.dialog_msg_sure_exit), text(shownDialog(), R.id.tv_msg));
        shownDialog().findViewById(R.id.two_btn_dialog_upload).performClick();
        waitFor("CLOSE at the device", () -> device.closes == 1);
        assertTrue(main.isFinishing());
    }

    @Test
    public void leavingTheScreenSendsCloseAndFinishes() throws Exception {
        connect();
        controller.pause().stop();
        waitFor("CLOSE at the device", () -> device.closes == 1);
        assertTrue(main.isFinishing());
    }

    @Test
    public void leavingForWifiSettingsKeepsTheApp() throws Exception {
        phoneAt("10.0.0.5");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        WellcomActivityTest.settingsAppOnlyByAction(main);
        shownDialog().findViewById(R.id.btn_sure).performClick();
        // The tip's confirm button starts Wi-Fi settings for a result. The stop that follows must
        // not finish the activity, unlike in the test above.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        controller.pause().stop();
        assertFalse(main.isFinishing());
    }

    @Test
    public void heartbeatEveryTwoSecondsWhileConnected() throws Exception {
        connect();
        waitFor("a heartbeat", () -> device.heartbeats >= 1);
        int first = device.heartbeats;
        long since = device.lastHeartbeatMillis;
        waitFor("two more heartbeats", () -> device.heartbeats >= first + 2);
        // Averages the gap over the heartbeats counted since the first; for example, 4000 ms over
        // 2 beats gives 2000, which lies inside the 1700 to 2500 ms window.
        long gap = (device.lastHeartbeatMillis - since) / (device.heartbeats - first);
        assertTrue("heartbeat every " + gap + " ms", gap > 1700 && gap < 2500);
    }
}
