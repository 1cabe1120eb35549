package com.vellelin.binocular;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.vellelin.binocular.bean.FileInfoBean;
import com.vellelin.binocular.ftp.ftp.FtpClientManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.vellelin.binocular.base.Common.DCIM_PATH;
import static com.vellelin.binocular.base.Common.PHOTO_DIR;
import static com.vellelin.binocular.base.Common.VIDEO_DIR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photos and videos: the device's list, folders, download, cache, DCIM copy, preview, player, delete. */
public class MediaTest extends DeviceTestBase {

    /** Paths the app adds to the phone's gallery. */
    private final List<String> gallery = new ArrayList<>();

    /**
     * Nothing cached on the phone from an earlier test (Common's paths are fixed at class load), and
     * a gallery that takes the _data column as Android 11+ does (Robolectric's media store refuses it).
     */
    @Before
    public void clearPhone() {
        // clear removes only the contents, so the folders themselves stay in place.
        for (String dir : new String[]{PHOTO_DIR, VIDEO_DIR, DCIM_PATH}) clear(new File(dir));
        // Registering under MediaStore.AUTHORITY routes the app's inserts here. Each insert
        // returns a URI whose id is the gallery's new size; the first insert gets id 1.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) {
                gallery.add(v.getAsString(MediaStore.MediaColumns.DATA));
                return ContentUris.withAppendedId(u, gallery.size());
            }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    /**
     * Works depth first: an entry's contents go before the entry, because a directory deletes only
     * when empty. A missing or unlistable dir yields null and is skipped.
     */
    private static void clear(File dir) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            clear(f);
            f.delete();
        }
    }

    private ListView list() {
        return main.findViewById(R.id.lv_file);
    }

    /** The rows as the list shows them. */
    private String rows() {
        ListView list = list();
        // Returns empty when the list has no adapter yet or its panel is hidden, so a closed list
        // never matches a row name.
        if (list.getAdapter() == null || !main.findViewById(R.id.view_file_ctrl).isShown()) return "";
        StringBuilder out = new StringBuilder();
        // Each row is rendered fresh through getView and flattened with texts. Rows are joined
        // with no separator between them.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(texts(list.getAdapter().getView(i, null, list)));
        return out.toString();
    }

    /** Opens the list by its menu item and waits for the row named. */
    private void open(int menu, String row) throws Exception {
        connect();
        tapMenu(menu);
        waitFor(row, () -> rows().contains(row));
    }

    private void tap(String name, boolean longPress) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((FileInfoBean) list.getAdapter().getItem(i)).fileName)) {
                View row = list.getAdapter().getView(i, null, list);
                // The long-click listener is called directly with the rendered row and its
                // position.
                if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, row, i, i);
                else list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void assertSameFile(File expected, File actual) throws Exception {
        assertTrue(actual + " exists", actual.exists());
        // Compares the whole contents byte for byte, so a partial or cut-short copy fails.
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    @Test
    public void photoListGoesIntoAFolderAndBackThenCloses() throws Exception {
        open(R.string.setting_photo, "IMG_0001.jpg");
        // A folder row reads its name, two spaces, its entry count and the items label, here trip
        // with 2 entries.
        assertTrue(rows(), rows().contains("trip  2" + main.getString(R.string.dialog_items)));
        tap("trip", false);
        waitFor("trip's photos", () -> rows().contains("TRIP_0002.jpg"));
        assertFalse(rows().contains("IMG_0001.jpg"));
        // Position 0 with no view acts as the back row. From inside trip it returns to the root,
        // and from the root it closes the list.
        list().performItemClick(null, 0, 0);
        waitFor("root again", () -> rows().contains("IMG_0003.jpg"));
        list().performItemClick(null, 0, 0);
        assertFalse(main.findViewById(R.id.view_file_ctrl).isShown());
    }

    @Test
    public void photoIsDownloadedCachedCopiedAndShownThenServedFromCache() throws Exception {
        open(R.string.setting_photo, "IMG_0002.jpg");
        tap("IMG_0002.jpg", false);
        Dialog download = shownDialog();
        // The title is the getting-file message followed directly by the file name.
        assertEquals(main.getString(R.string.dialog_msg_getting_file) + "IMG_0002.jpg", text(download, R.id.tv_title));
        waitFor("preview", () -> main.findViewById(R.id.lay_img).isShown());
        assertFalse(download.isShowing());
        File onDevice = new File(device.pictures, "IMG_0002.jpg");
        assertSameFile(onDevice, new File(PHOTO_DIR, "IMG_0002.jpg"));
        assertSameFile(onDevice, new File(DCIM_PATH, "IMG_0002.jpg"));
        // Exactly one path reaches the gallery, the one under PHOTO_DIR.
        assertEquals(List.of(PHOTO_DIR + "/IMG_0002.jpg"), gallery);
        ImageView photo = main.findViewById(R.id.imgv_photo);
        // The preview must hold a decoded bitmap 320 pixels wide.
        assertEquals(320, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // Tapping the photo closes the preview.
        photo.performClick();
        assertFalse(main.findViewById(R.id.lay_img).isShown());
        tap("IMG_0002.jpg", false);
        assertTrue(main.findViewById(R.id.lay_img).isShown());
        // The second tap opens the preview with no new dialog, so the latest dialog is still the
        // download one, and the shown bitmap has not been recycled.
        assertSame(download, ShadowDialog.getLatestDialog());
        assertFalse(((BitmapDrawable) photo.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void aVideoOpensAfterTheMenuLeavesAPhotoShown() throws Exception {
        open(R.string.setting_photo, "IMG_0002.jpg");
        tap("IMG_0002.jpg", false);
        waitFor("preview", () -> main.findViewById(R.id.lay_img).isShown());
        // Switching to videos from the menu while a photo preview is still open.
        tapMenu(R.string.setting_video);
        waitFor("videos", () -> rows().contains("VID_0001.mp4"));
        tap("VID_0001.mp4", false);
        waitFor("player", () -> main.findViewById(R.id.lay_video).isShown());
        assertSameFile(new File(device.videos, "VID_0001.mp4"), new File(VIDEO_DIR, "VID_0001.mp4"));
        assertTrue(((VideoView) main.findViewById(R.id.videoView)).isPlaying());
    }

    @Test
    public void cancelInTheDownloadDialogStopsTheDownload() throws Exception {
        // 64 << 20 is 67,108,864 bytes, enough that the download is still running when cancel is
        // tapped.
        int size = 64 << 20;
        try (RandomAccessFile big = new RandomAccessFile(new File(startDevice("1.0.0").pictures, "BIG.jpg"), "rw")) {
            big.setLength(size);
        }
        open(R.string.setting_photo, "BIG.jpg");
        tap("BIG.jpg", false);
        Dialog download = shownDialog();
        // Waits for progress text so the transfer has begun before cancel.
        waitFor("progress", () -> !text(download, R.id.tv_progress).isEmpty());
        download.findViewById(R.id.btn_cancel).performClick();
        assertFalse(download.isShowing());
        run(500);
        File cached = new File(PHOTO_DIR, "BIG.jpg");
        // The cached size is read twice, 500 ms apart. It must not change, showing the transfer
        // stopped, and must be short of the full size.
        long at = cached.length();
        run(500);
        assertEquals(at, cached.length());
        assertTrue(at < size);
        assertFalse(main.findViewById(R.id.lay_img).isShown());
    }

    @Test
    public void aRefusedTransferFailsAndEveryStepArrivesOnTheMainThread() throws Exception {
        startDevice("1.0.0");
        Thread mainThread = Thread.currentThread();
        List<String> steps = new ArrayList<>();
        // Calls the FTP client directly on a folder path. The callback tags any step arriving on a
        // thread other than the one the test runs on.
        FtpClientManager.getInstance().setUrl("127.0.0.1").downloadFile("camera/Pictures/trip", tmp.newFolder("phone").getPath() + "/", "trip",
                (step, value, file) -> steps.add(Thread.currentThread() == mainThread ? step : "off the main thread: " + step));
        waitFor("the refusal", () -> steps.contains(FtpClientManager.FTP_DOWN_FAIL));
        // The steps must be exactly connect success, file length, then fail, in that order; an
        // extra or off-thread step breaks the equality.
        assertEquals(List.of(FtpClientManager.FTP_CONNECT_SUCCESSS, FtpClientManager.FTP_DOWN_FILE_LEN, FtpClientManager.FTP_DOWN_FAIL), steps);
    }

    @Test
    public void longPressDeletesThePhotoOnThePhoneAndOnTheDevice() throws Exception {
        open(R.string.setting_photo, "IMG_0001.jpg");
        File cached = new File(PHOTO_DIR, "IMG_0001.jpg");
        File copy = new File(DCIM_PATH, "IMG_0001.jpg");
        // Plants both a cached copy and a DCIM copy, so the delete can be checked to remove both
        // from the phone.
        for (File f : new File[]{cached, copy}) {
            f.getParentFile().mkdirs();
            Files.copy(new File(device.pictures, "IMG_0001.jpg").toPath(), f.toPath());
        }
        tap("IMG_0001.jpg", true);
        Dialog sure = shownDialog();
        assertEquals(main.getString(R.string.dialog_msg_sure_delete_file), text(sure, R.id.tv_msg));
        sure.findViewById(R.id.two_btn_dialog_upload).performClick();
        // The row disappears at once on confirm, while the delete on the device is awaited below.
        assertFalse(rows().contains("IMG_0001.jpg"));
        assertTrue(rows().contains("IMG_0002.jpg"));
        assertFalse(cached.exists() || copy.exists());
        waitFor("deleted on the device", () -> !new File(device.pictures, "IMG_0001.jpg").exists());
    }

    @Test
    public void emptyFoldersToastNoPhotosAndNoVideos() throws Exception {
        startDevice("1.0.0");
        clear(device.pictures);
        clear(device.videos);
        connect();
        tapMenu(R.string.setting_photo);
        waitFor("no photos", () -> ShadowToast.showedToast(main.getString(R.string.not_photos)));
        tapMenu(R.string.setting_video);
        waitFor("no videos", () -> ShadowToast.showedToast(main.getString(R.string.not_videos)));
    }

    @Test
    public void videoIsDownloadedCopiedAndPlaysWithItsController() throws Exception {
        open(R.string.setting_video, "VID_0002.mp4");
        File cached = new File(VIDEO_DIR, "VID_0002.mp4");
        // The metadata is keyed on the cached path and registered before the download. The
        // controller then reads a 5000 ms duration, shown as 00:05.
        ShadowMediaMetadataRetriever.addMetadata(cached.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        tap("VID_0002.mp4", false);
        Dialog download = shownDialog();
        waitFor("player", () -> main.findViewById(R.id.lay_video).isShown());
        assertFalse(download.isShowing());
        assertSameFile(new File(device.videos, "VID_0002.mp4"), cached);
        assertSameFile(new File(device.videos, "VID_0002.mp4"), new File(DCIM_PATH, "VID_0002.mp4"));
        VideoView video = main.findViewById(R.id.videoView);
        assertEquals(cached.getPath(), shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());
        View play = main.findViewById(R.id.ibtn_play);
        TextView now = main.findViewById(R.id.tv_crru_time);
        assertEquals(R.drawable.video_pause, shadowOf(play.getBackground()).getCreatedFromResId());
        assertEquals("00:05", ((TextView) main.findViewById(R.id.tv_all_time)).getText().toString());
        waitFor("a second played", () -> "00:01".equals(now.getText().toString()));

        video.pause(); // a player not playing yet, as while it prepares; the controller's timer runs
        // With the player paused, the play button starts it. Later taps toggle between pause and
        // play and swap the button's drawable.
        play.performClick();
        assertTrue(video.isPlaying());
        play.performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.video_play, shadowOf(play.getBackground()).getCreatedFromResId());
        play.performClick();
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.video_pause, shadowOf(play.getBackground()).getCreatedFromResId());

        SeekBar seek = main.findViewById(R.id.sb_play);
        // The seek bar counts in seconds, so 5000 ms gives a max of 5.
        assertEquals(5, seek.getMax());
        // x lies 60% along the track between the paddings. The drag goes down at x 1, then moves
        // and lifts at x, ending at 0.6 × 5 = 3. That seeks to 3000 ms and shows 00:03.
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * 0.6f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            float at = action == MotionEvent.ACTION_DOWN ? 1 : x;
            // All three events share one timestamp and the bar's vertical middle.
            seek.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at, seek.getHeight() / 2f, 0));
        }
        assertEquals(3, seek.getProgress());
        assertEquals(3000, video.getCurrentPosition());
        assertEquals("00:03", now.getText().toString());
        assertTrue(video.isPlaying());

        // Tapping the video closes the player. Tapping the row again reopens it from the cache
        // with no new dialog.
        video.performClick();
        tap("VID_0002.mp4", false);
        assertTrue(main.findViewById(R.id.lay_video).isShown());
        assertSame(download, ShadowDialog.getLatestDialog());
    }

    @Test
    public void longPressDeletesTheVideoOnTheDevice() throws Exception {
        open(R.string.setting_video, "VID_0001.mp4");
        tap("VID_0001.mp4", true);
        shownDialog().findViewById(R.id.two_btn_dialog_upload).performClick();
        assertFalse(rows().contains("VID_0001.mp4"));
        waitFor("deleted on the device", () -> !new File(device.videos, "VID_0001.mp4").exists());
    }
}
