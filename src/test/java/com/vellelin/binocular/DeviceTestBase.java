package com.vellelin.binocular;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelin.binocular.base.Common;
import com.vellelin.binocular.device.DeviceStandIn;
import com.vellelin.binocular.tcp.CmdClient;
import com.vellelin.binocular.tcp.ConnectServer;
import com.vellelin.binocular.tcp.H264Client;
import com.vellelin.binocular.utils.SpUtil;
import com.vellelin.binocular.widget.MenuController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' common part: the device stand-in on this machine, MainActivity started as the app
 * starts it (phone on the hotspot subnet, saved last address 127.0.0.1), and the main looper run
 * beside the app's threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected DeviceStandIn device;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void resetApp() {
        // SpUtil's static prefs reference outlives a test, so it is dropped here. The static
        // fields below are reset for the same reason.
        ReflectionHelpers.setStaticField(SpUtil.class, "prefs", null);
        MainActivity.deviceVersion = null;
        MainActivity.deviceUpdateVersion = null;
        Common.IS_USE_TCP = false;
        Common.IP = null;
    }

    @After
    public void stopAll() {
        // Lifecycle calls run only when an activity was built and is not already destroyed.
        if (controller != null && !main.isDestroyed()) controller.pause().stop().destroy();
        // These singletons live across tests in the same JVM, so each is destroyed or stopped here
        // whatever the test did.
        CmdClient.getInstance().destroy();
        H264Client.getInstance().destroy();
        ConnectServer.getInstance().stopService();
        if (device != null) device.stop();
        Common.IS_USE_TCP = false;
    }

    protected DeviceStandIn startDevice(String version) throws Exception {
        device = DeviceStandIn.start(tmp.newFolder("device"), version, null);
        return device;
    }

    protected static void phoneAt(String ip) throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** MainActivity on the hotspot subnet with 127.0.0.1 saved as the last device. */
    protected MainActivity startMain() throws Exception {
        phoneAt("192.168.43.100");
        // init must come before saveLastIp, and both before the activity is built, so the address
        // is already stored when it starts.
        SpUtil.init(RuntimeEnvironment.getApplication());
        SpUtil.saveLastIp("127.0.0.1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        return main;
    }

    /** The device stand-in started, MainActivity started, and the connection made at once. */
    protected MainActivity connect() throws Exception {
        if (device == null) startDevice("1.0.0");
        startMain();
        // Fails with "waited for connected" if the toast does not show within waitFor's limit.
        waitFor("connected", () -> ShadowToast.showedToast(main.getString(R.string.notify_connected)));
        return main;
    }

    /** Runs the main looper and the app's threads together for about that long. */
    protected static void run(long millis) throws InterruptedException {
        // Each 20 ms step first sleeps, so the app's threads can work, then idles the main looper
        // by the same span to run messages due by then. millis rounds up to a multiple of 20; for
        // example, 30 gives two steps, 40 ms.
        for (long t = 0; t < millis; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Takes up to 400 steps of about 20 ms, roughly 8 s, and stops early once the condition
        // holds. The final assert evaluates the condition again, so one that has turned false
        // fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) run(20);
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** Taps a menu item of either level by its title, as a user does. */
    protected void tapMenu(int titleRes) {
        String title = main.getString(titleRes);
        // The first-level list is searched before the second, and the first title match is tapped.
        // A title found in neither throws.
        for (int listId : new int[]{R.id.lv_title1, R.id.lv_title2}) {
            ListView list = main.findViewById(listId);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each adapter item must be a MenuController.Title, matched by its titleName.
                if (title.equals(((MenuController.Title) list.getAdapter().getItem(i)).titleName)) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    protected static Dialog shownDialog() {
        // Only the most recent dialog counts, so an older dialog still open is not returned here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is showing", dialog != null && dialog.isShowing());
        return dialog;
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Every visible text under a view, for asserting what a screen shows. */
    protected static String texts(View view) {
        // A hidden or gone view adds nothing, and neither do its children. A TextView's text is
        // followed by '|', then children are added in order, depth first.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
