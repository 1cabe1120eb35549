package com.vellelin.binocular;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.vellelin.binocular.base.Common;
import com.vellelin.binocular.device.DeviceStandIn;
import com.vellelin.binocular.tcp.ConnectServer;
import com.vellelin.binocular.tcp.RequestBean;
import com.vellelin.binocular.tcp.SendDataFactory;

import org.jalrinix.video.EasyPlayerClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Finding and connecting the device, and a lost connection. */
public class ConnectTest extends DeviceTestBase {

    /** MainActivity with the phone at that address and no saved last device. */
    private void startWithoutSaved(String phoneIp) throws Exception {
        // Unlike startMain, no last address is saved here, and resetApp has dropped the prefs, so
        // the activity starts with no last device.
        phoneAt(phoneIp);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** The device list once a device joined the phone's port 12583 and is listed. */
    private Dialog joinedDeviceList() throws Exception {
        device = DeviceStandIn.start(tmp.newFolder("device"), "1.0.0", "127.0.0.1");
        startWithoutSaved("192.168.43.100");
        // The list dialog appears first and its adapter fills only once the device joins. Each
        // wait polls for up to about 8 s.
        waitFor("device list", () -> shown(R.id.lv_device) != null);
        ListView list = shown(R.id.lv_device).findViewById(R.id.lv_device);
        waitFor("joined device listed", () -> list.getCount() == 1);
        assertEquals("127.0.0.1|", texts(list.getAdapter().getView(0, null, list)));
        assertTrue(ShadowToast.showedToast("IP:127.0.0.1"));
        return shown(R.id.lv_device);
    }

    /**
     * Searches every dialog shown so far, not only the latest. It returns the first that is still
     * showing and contains viewId, or null. This lets it find the device list even after a
     * progress or search dialog opened on top.
     */
    static Dialog shown(int viewId) {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(viewId) != null) return d;
        return null;
    }

    private void assertIcons(int visibility) {
        for (int id : new int[]{R.id.imgv_wifi, R.id.imgv_dl, R.id.imgv_store}) assertEquals(visibility, main.findViewById(id).getVisibility());
    }

    @Test
    public void savedAddressConnectsAtOnceAndStartsLiveView() throws Exception {
        connect();
        assertIcons(View.VISIBLE);
        waitFor("version and time", () -> "1.0.0".equals(MainActivity.deviceVersion) && !device.systemTime.isEmpty());
        EasyPlayerClient player = ReflectionHelpers.getField(main, "client");
        assertEquals("rtsp://127.0.0.1:12580/12580", player.getUrl());
        assertTrue(player.isPlaying());
        assertEquals("127.0.0.1", Common.IP);
    }

    @Test
    public void phoneOffTheHotspotShowsTheHotspotTip() throws Exception {
        startWithoutSaved("10.0.0.5");
        Dialog tip = shownDialog();
        // Off the 192.168.43 subnet the latest dialog is the tip, its message formatted with two
        // arguments. No device list is open.
        assertEquals(main.getString(R.string.dialog_msg_tip_set_wifi_ap, "GEMINI_XXXXXXXXX", "87654321"), text(tip, R.id.tv_message));
        assertEquals(main.getString(R.string.dialog_btn_to_set), text(tip, R.id.btn_sure));
        assertEquals(main.getString(R.string.dialog_btn_already_set), text(tip, R.id.btn_cancel));
        assertNull(shown(R.id.lv_device));
    }

    @Test
    public void tappingAJoinedDeviceConnectsWithProgress() throws Exception {
        ListView list = joinedDeviceList().findViewById(R.id.lv_device);
        // performItemClick with the rendered row fires the list's item listener as a tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Dialog progress = shownDialog();
        assertEquals(main.getString(R.string.dialog_msg_connete_device_ing), text(progress, R.id.tv_title));
        waitFor("connected", () -> ShadowToast.showedToast(main.getString(R.string.notify_connected)));
        // Once the connected toast shows, the progress dialog must be closed and the device list
        // dismissed.
        assertFalse(progress.isShowing());
        assertNull(shown(R.id.lv_device));
        assertIcons(View.VISIBLE);
        assertEquals(1, device.connectedClients());
    }

    @Test
    public void refreshClearsAndSearchesAgainCloseStopsListening() throws Exception {
        Dialog dialog = joinedDeviceList();
        ListView list = dialog.findViewById(R.id.lv_device);
        dialog.findViewById(R.id.tv_freshen).performClick();
        assertEquals(0, list.getCount());
        // Refresh empties the adapter at once, and a searching dialog becomes the latest shown.
        assertEquals(main.getString(R.string.dialog_searching_device), text(shownDialog(), R.id.tv_title));
        dialog.findViewById(R.id.ibtn_close).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After close nothing listens on the phone port, so the connect is refused. close() only
        // runs if a connection was made.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", DeviceStandIn.PHONE_PORT).close());
    }

    @Test
    public void aJoinedDeviceIsServedItsRequestsReadAndAnswered() throws Exception {
        List<RequestBean> requests = new ArrayList<>();
        ConnectServer.getInstance().setServiceListener(new ConnectServer.OnServiceListener() {
            public void onConnected(String ip) { }
            public void onRequest(RequestBean bean) { requests.add(bean); }
            public void onDisconnectd() { }
        }).startServerSocket();
        Socket joined = null;
        // Retries every ~20 ms while the server socket comes up on its own thread. After 101 tries
        // the last ConnectException is rethrown.
        for (int i = 0; joined == null; i++) {
            try {
                joined = new Socket("127.0.0.1", DeviceStandIn.PHONE_PORT);
            } catch (ConnectException e) {
                if (i == 100) throw e;
                run(20);
            }
        }
        try (Socket device = joined) {
            // The bytes setFunctionState builds for function 2, state 1 must come back parsed as
            // cmd 0x20 0x21 with data {2, 1}.
            device.getOutputStream().write(SendDataFactory.setFunctionState((byte) 2, (byte) 1));
            waitFor("request read", () -> requests.size() == 1);
            assertArrayEquals(new byte[]{0x20, 0x21}, requests.get(0).cmd);
            assertArrayEquals(new byte[]{2, 1}, requests.get(0).data);
            byte[] answer = SendDataFactory.sendUpdateSure();
            ConnectServer.getInstance().sendData(answer);
            // The 3 s timeout turns a missing answer into a SocketTimeoutException instead of a
            // hung test. readNBytes then reads up to the answer's length.
            device.setSoTimeout(3000);
            assertArrayEquals(answer, device.getInputStream().readNBytes(answer.length));
        }
    }

    @Test
    public void closingTheListBeforeItsSearchStartsStartsNothing() throws Exception {
        startWithoutSaved("192.168.43.100");
        Dialog dialog = shown(R.id.lv_device);
        dialog.findViewById(R.id.ibtn_close).performClick();
        // Gives a second of looper and thread time for anything the activity scheduled, before
        // checking that no dialog shows and the port stays closed.
        run(1000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", DeviceStandIn.PHONE_PORT).close());
    }

    @Test
    public void deviceGoneShowsDisconnectedAndSearchesAgain() throws Exception {
        connect();
        EasyPlayerClient player = ReflectionHelpers.getField(main, "client");
        device.stop();
        waitFor("disconnected", () -> ShadowToast.showedToast(main.getString(R.string.notify_disconnected)));
        assertIcons(View.GONE);
        assertFalse(player.isPlaying());
        assertTrue(shown(R.id.lv_device) != null);
    }
}
