/*
 * Creates a folder on Robolectric's external storage holding a subfolder and a file, opens the
 * dialog, and clicks that folder. It then checks that the new listing reaches the ListView only
 * once the main looper runs. The listing is expected in this order: the parent entry, then files,
 * then folders.
 */
package com.vellelin.binocular.dialog;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.vellelin.binocular.bean.FileInfoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local package browser: a folder's listing reaches the list only on the UI thread, files first. */
@RunWith(RobolectricTestRunner.class)
public class FileListDialogTest {

    @Test
    public void aFolderIsListedWhenTheUiThreadTakesIt() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "packages");
        assertTrue(new File(folder, "sub").mkdirs());
        assertTrue(new File(folder, "a.apk").createNewFile());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileListDialog dialog = new FileListDialog(activity, null);
        dialog.show();
        ListView list = ReflectionHelpers.getField(dialog, "lv_file");
        // Polls for up to 100 × 20 ms, about two seconds, idling the main looper each round so
        // posted updates can apply.
        for (int i = 0; i < 100 && list.getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int root = list.getCount();
        for (int i = 0; i < root; i++) {
            // Clicks the entry whose name equals the folder's full path.
            if (((FileInfoBean) list.getItemAtPosition(i)).fileName.equals(folder.getPath())) list.performItemClick(null, i, i);
        }
        // After 500 ms without idling the looper, the adapter still holds the old count, so the
        // new listing is still waiting in the main thread's queue.
        Thread.sleep(500);
        assertEquals(root, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Three entries are expected: the parent, a.apk and sub, with the file before the folder.
        assertEquals(3, list.getCount());
        assertEquals(folder.getParent(), ((FileInfoBean) list.getItemAtPosition(0)).fileName);
        assertEquals(new File(folder, "a.apk").getPath(), ((FileInfoBean) list.getItemAtPosition(1)).fileName);
        assertEquals(new File(folder, "sub").getPath(), ((FileInfoBean) list.getItemAtPosition(2)).fileName);
    }
}
