package com.vellelin.binocular;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The function panel. */
public class FunctionTest extends DeviceTestBase {
    private static final int[] TEXTS = {R.id.tv_spy, R.id.tv_fxy, R.id.tv_gps, R.id.tv_cross, R.id.tv_video};
    private static final int[] ICONS = {R.id.img_spy, R.id.img_fxy, R.id.img_gps, R.id.img_cross, R.id.img_video};
    private static final int[] ON = {R.drawable.spy_on, R.drawable.fxy_on, R.drawable.gps_on, R.drawable.cross_on, R.drawable.video_on};
    private static final int[] OFF = {R.drawable.spy_off, R.drawable.fxy_off, R.drawable.gps_off, R.drawable.cross_off, R.drawable.video_off};
    private static final int[] LAYS = {R.id.lay_spy, R.id.lay_fxy, R.id.lay_gps, R.id.lay_cross, R.id.lay_video};

    /** Whether the panel shows spy..video as the states say ("10010": spy and cross on): on is red text and the on icon. */
    private boolean shows(String states) {
        for (int i = 0; i < 5; i++) {
            boolean on = states.charAt(i) == '1';
            // getCreatedFromResId gives the resource the icon's background was built from, so on
            // and off are compared by drawable id.
            int icon = shadowOf(((ImageView) panel().findViewById(ICONS[i])).getBackground()).getCreatedFromResId();
            int colour = ((TextView) panel().findViewById(TEXTS[i])).getCurrentTextColor();
            // A wrong icon or colour on any function makes the whole check false, which lets
            // waitFor keep polling until the device's states arrive.
            if (icon != (on ? ON[i] : OFF[i]) || colour != (on ? Color.RED : Color.BLACK)) return false;
        }
        return true;
    }

    private View panel() {
        return main.findViewById(R.id.view_fun_ctrl);
    }

    @Test
    public void showsTheDeviceStatesAndEachTapAsksTheOpposite() throws Exception {
        startDevice("1.0.0");
        System.arraycopy(new byte[]{1, 0, 0, 1, 0}, 0, device.functionStates, 0, 5);
        connect();
        tapMenu(R.string.setting_function);
        assertEquals(View.VISIBLE, panel().getVisibility());
        waitFor("the device's states", () -> shows("10010"));
        for (int lay : LAYS) {
            panel().findViewById(lay).performClick();
            // Gives each tap 100 ms of looper and thread time before the next one.
            run(100);
        }
        waitFor("the device's answers", () -> shows("01101"));
        assertArrayEquals(new byte[]{0, 1, 1, 0, 1}, device.functionStates);
    }

    @Test
    public void photoAndDistanceActOnTheDeviceThenThePanelHidesAfter8sIdle() throws Exception {
        connect();
        tapMenu(R.string.setting_function);
        int photos = device.pictures.listFiles(File::isFile).length;
        panel().findViewById(R.id.lay_photo).performClick();
        run(100);
        // Idle time is counted from just before the last tap.
        long idleFrom = System.currentTimeMillis();
        panel().findViewById(R.id.lay_distance).performClick();
        waitFor("photo and measure", () -> device.pictures.listFiles(File::isFile).length == photos + 1 && device.measures == 1);
        while (System.currentTimeMillis() - idleFrom < 6000) run(100);
        // At 6 s after the last tap the panel must still show. It must hide afterwards, and not
        // before 8 s from that tap.
        assertEquals(View.VISIBLE, panel().getVisibility());
        waitFor("hidden", () -> panel().getVisibility() != View.VISIBLE);
        assertTrue(System.currentTimeMillis() - idleFrom >= 8000);
    }

    @Test
    public void notConnectedAsksToConnect() throws Exception {
        startMain();
        tapMenu(R.string.setting_function);
        // Without a connection the panel stays hidden and a toast asks to connect.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.please_connect_device)));
        assertTrue(panel().getVisibility() != View.VISIBLE);
    }
}
