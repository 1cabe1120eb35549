/*
 * Checks the About dialog and sending an upgrade to the device. After connecting, the app copies a
 * bundled package out of its assets. About then shows the device and package versions and offers
 * transmit, upgrade, or only return. Transmitting sends the file over FTP into the device's update
 * folder, relays progress, and then sends the upgrade command. Other cases cover comparing
 * versions by numeric value, an FTP upload that creates a two-level folder, confirming a cancel,
 * and the prompt to connect.
 */
package com.vellelin.binocular;

import android.app.Dialog;
import android.view.View;

import com.vellelin.binocular.base.Common;
import com.vellelin.binocular.ftp.ftp.FtpClientManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** About, and sending the bundled package (gemini.apk, 1.0.1) to the device. */
public class UpdateTest extends DeviceTestBase {

    /** Connects and waits until MainActivity has copied the bundled package. */
    private void connectWithPackage() throws Exception {
        // Cleared first, so the wait below cannot pass on a path left by an earlier test.
        Common.UPDATE_PATH = null;
        connect();
        long size;
        // The asset is read in full only to learn its size. The copy counts as done only once the
        // file on disk has the same length, so a half-written copy does not pass.
        try (InputStream in = main.getAssets().open("gemini.apk")) {
            size = in.readAllBytes().length;
        }
        waitFor("package copied", () -> Common.UPDATE_PATH != null && new File(Common.UPDATE_PATH).length() == size);
    }

    /** Opens about and waits for the device's version. */
    private Dialog about(String deviceVersion, String packageVersion) throws Exception {
        tapMenu(R.string.setting_about);
        Dialog about = shownDialog();
        // The device's version arrives after the dialog opens, and the label shows it prefixed
        // with "V".
        waitFor("device version", () -> text(about, R.id.tv_native_v).equals("V" + deviceVersion));
        assertEquals("V" + packageVersion, text(about, R.id.tv_update_v));
        return about;
    }

    private Dialog about(String deviceVersion) throws Exception {
        connectWithPackage();
        return about(deviceVersion, "1.0.1");
    }

    @Test
    public void newerPackageIsTransmittedWithProgressThenUpgraded() throws Exception {
        Dialog about = about("1.0.0");
        // The device has 1.0.0 and the package is 1.0.1, which is newer, so the action reads
        // transmit.
        assertEquals(main.getString(R.string.dialog_btn_transmit), text(about, R.id.two_btn_dialog_upload));
        about.findViewById(R.id.two_btn_dialog_upload).performClick();
        // The simulated device counts the upgrade commands it receives; exactly one is expected
        // after the transfer.
        waitFor("upgrade sent", () -> device.sureUpdates == 1);
        assertFalse(about.isShowing());
        File sent = new File(Common.UPDATE_PATH);
        int size = (int) sent.length();
        // The progress label reads sent bytes over total bytes, so a finished transfer of N bytes
        // shows "N/N".
        assertEquals(size + "/" + size, text(about, R.id.tv_update_progress));
        // Compares byte for byte with the file the device stored under update/.
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(new File(device.mediaDir, "update/gemini.apk").toPath()));
        assertEquals("gemini.apk", device.updateFileInfo);
        assertEquals("1.0.1", device.updateVersion);
        waitFor("progress relayed", () -> device.updateProgress == size && device.updateMax == size);
    }

    @Test
    public void versionPartsAreComparedByValue() throws Exception {
        // Compared as strings, "1.0.10" sorts below "1.0.9" because '1' < '9'. Compared part by
        // part as numbers, 10 > 9, so transmit must be offered.
        startDevice("1.0.9");
        connectWithPackage();
        File manifest = tmp.newFile("AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.vellelin.gemini\" android:versionCode=\"110\" android:versionName=\"1.0.10\" />");
        // aapt builds a package holding only this manifest and writes it over the copied package,
        // so the app reads version 1.0.10 from it. This needs aapt on the PATH and the framework
        // resources at the given path, and it must exit with 0.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", Common.UPDATE_PATH).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        // The package is already in place, so the two-argument form is used without connecting
        // again.
        Dialog about = about("1.0.9", "1.0.10");
        assertEquals(View.VISIBLE, about.findViewById(R.id.two_btn_dialog_upload).getVisibility());
        assertEquals(main.getString(R.string.dialog_btn_transmit), text(about, R.id.two_btn_dialog_upload));
    }

    @Test
    public void aRelativeFolderOfTwoPartsIsMadeAndTheFileSentInto() throws Exception {
        startDevice("1.0.0");
        File sent = tmp.newFile("sent.bin");
        Files.write(sent.toPath(), new byte[]{1, 2, 3});
        boolean[] done = new boolean[1];
        // The remote path is relative and has two parts. The callback ORs success into the flag,
        // so any later step cannot clear it.
        FtpClientManager.getInstance().setUrl("127.0.0.1").uploadFile(sent.getPath(), "update/next",
                (step, size, file) -> done[0] |= FtpClientManager.FTP_UPLOAD_SUCCESS.equals(step));
        waitFor("sent", () -> done[0]);
        // The file keeps its own name inside the innermost folder.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(device.mediaDir, "update/next/sent.bin").toPath()));
    }

    @Test
    public void deviceHoldingThePackageGetsTheUpgradeOnly() throws Exception {
        // The device already holds the 1.0.1 package, so the action reads upgrade and no file
        // should be sent.
        startDevice("1.0.0").updateVersion = "1.0.1";
        Dialog about = about("1.0.0");
        assertEquals(main.getString(R.string.dialog_btn_upgrade), text(about, R.id.two_btn_dialog_upload));
        about.findViewById(R.id.two_btn_dialog_upload).performClick();
        waitFor("upgrade sent", () -> device.sureUpdates == 1);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.dialog_msg_upgrade)));
        assertFalse(about.isShowing());
        // Nothing was transferred: the file info stays empty and no update folder was created.
        assertEquals("", device.updateFileInfo);
        assertFalse(new File(device.mediaDir, "update").exists());
    }

    @Test
    public void sameVersionOffersReturnOnlyWhichClosesAtOnce() throws Exception {
        startDevice("1.0.1");
        Dialog about = about("1.0.1");
        // Equal versions hide the action button, which leaves return as the only choice.
        assertEquals(View.GONE, about.findViewById(R.id.two_btn_dialog_upload).getVisibility());
        assertEquals(main.getString(R.string.dialog_btn_return), text(about, R.id.one_btn_dialog_cancle));
        about.findViewById(R.id.one_btn_dialog_cancle).performClick();
        assertFalse(about.isShowing());
        // The latest dialog is still About, so closing it opened no other dialog.
        assertSame(about, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelWhileSendingAsksFirst() throws Exception {
        Dialog about = about("1.0.0");
        about.findViewById(R.id.two_btn_dialog_upload).performClick();
        // Cancel during a transfer asks for confirmation instead of closing, and About stays open
        // until that is confirmed.
        about.findViewById(R.id.one_btn_dialog_cancle).performClick();
        Dialog sure = shownDialog();
        assertEquals(main.getString(R.string.dialog_file_cancel), text(sure, R.id.tv_msg));
        assertTrue(about.isShowing());
        sure.findViewById(R.id.two_btn_dialog_upload).performClick();
        assertFalse(about.isShowing() || sure.isShowing());
        run(300);
    }

    @Test
    public void aboutAsksToConnectFirst() throws Exception {
        startMain();
        tapMenu(R.string.setting_about);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.please_connect_device)));
    }
}
