/*
 * Drives the storage panel of the main screen against a simulated device. Sparse files of known
 * size are placed in the device's media folders, the panel is opened from the menu, and its texts
 * and the four values of its bar are checked against those sizes. A second case confirms a clear
 * through a dialog and checks that the picture and video folders end up empty. A third checks that
 * without a connection the menu item only toasts and leaves the panel hidden.
 */
package com.vellelin.binocular;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The storage panel. */
public class StorageTest extends DeviceTestBase {
    /**
     * Bytes in one GB as a double, so divisions give fractional GB; for example, 1.5 * GB is
     * 1610612736 bytes.
     */
    private static final double GB = 1024.0 * 1024 * 1024;

    private View panel() {
        return main.findViewById(R.id.view_store_ctrl);
    }

    /**
     * Looks the view up inside the panel and casts it, so an id of a view that is not a TextView
     * throws ClassCastException.
     */
    private String shown(int id) {
        return ((TextView) panel().findViewById(id)).getText().toString();
    }

    /** A sparse file of that many GB: counted by the device, taking no disk. */
    private static void gigabytes(File file, double gb) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // The cast truncates toward zero, and 0.25 GB is exactly 268435456 bytes. setLength
            // only extends the file, so its length counts while no data is written.
            f.setLength((long) (gb * GB));
        }
    }

    @Test
    public void showsTheDeviceFiguresAndBarAndTappingAgainHides() throws Exception {
        startDevice("1.0.0");
        // Both files exist before connecting, so the device's first report includes them: 1.5 GB
        // under pictures and 0.25 GB loose in the media folder.
        gigabytes(new File(device.pictures, "big.jpg"), 1.5);
        gigabytes(new File(device.mediaDir, "other.bin"), 0.25);
        connect();
        tapMenu(R.string.setting_store_info);
        assertEquals(View.VISIBLE, panel().getVisibility());
        // The figures arrive after the panel is shown, so this waits until the media text carries
        // its unit.
        waitFor("figures", () -> shown(R.id.tv_media).endsWith("GB"));
        // The expected total is rounded to six places and narrowed to float before the two-decimal
        // format, so it rounds like a float figure does.
        float total = Float.parseFloat(String.format(Locale.ROOT, "%.6f", device.mediaDir.getTotalSpace() / GB));
        assertEquals(main.getString(R.string.setting_store_total) + new DecimalFormat("0.00").format(total) + "GB", shown(R.id.tv_total));
        assertEquals("1.50GB", shown(R.id.tv_media));
        assertEquals("0.25GB", shown(R.id.tv_other));
        assertTrue(shown(R.id.tv_left).startsWith(main.getString(R.string.setting_store_left)));
        // The bar's private float array is read by reflection. Its order, checked below, is
        // system, other, media, then space left.
        float[] bar = ReflectionHelpers.getField(panel().findViewById(R.id.pro_store), "floats");
        // Keeps only digits and dots, which drops the label's prefix and the GB unit and leaves
        // the number.
        String left = shown(R.id.tv_left).replaceAll("[^0-9.]", "");
        String[] segments = {shown(R.id.tv_system), "0.25GB", "1.50GB", left + "GB"};
        // Each bar value, formatted to two places, must equal the panel's text; for example, 0.25f
        // gives "0.25GB".
        for (int i = 0; i < 4; i++) assertEquals(segments[i], new DecimalFormat("0.00").format(bar[i]) + "GB");
        // Tapping the same menu item a second time toggles the panel off.
        tapMenu(R.string.setting_store_info);
        assertEquals(View.GONE, panel().getVisibility());
    }

    @Test
    public void clearMediaConfirmedClearsTheDevice() throws Exception {
        connect();
        tapMenu(R.string.setting_store_info);
        panel().findViewById(R.id.btn_clear).performClick();
        Dialog sure = shownDialog();
        assertEquals(main.getString(R.string.dialog_msg_delete_media_sure), text(sure, R.id.tv_msg));
        sure.findViewById(R.id.two_btn_dialog_upload).performClick();
        // File.list returns null for a missing folder, so a removed folder fails here with a
        // NullPointerException rather than passing.
        waitFor("media cleared", () -> device.pictures.list().length == 0 && device.videos.list().length == 0);
    }

    @Test
    public void notConnectedAsksToConnect() throws Exception {
        startMain();
        tapMenu(R.string.setting_store_info);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.please_connect_device)));
        assertEquals(View.GONE, panel().getVisibility());
    }
}
