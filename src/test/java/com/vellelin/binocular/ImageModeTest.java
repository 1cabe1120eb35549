package com.vellelin.binocular;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** The image mode from the menu, and zoom by a horizontal swipe on the live view. */
public class ImageModeTest extends DeviceTestBase {

    private String modeToast(int n, int nameRes) {
        // Mode n's toast is the menu title, n, ": " and the mode's name.
        return main.getString(R.string.setting_img_modle) + n + ": " + main.getString(nameRes);
    }

    private void waitForLatestToast(String text) throws InterruptedException {
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void menuModeIsSentAndTheDeviceReportToasts() throws Exception {
        connect();
        tapMenu(R.string.setting_img_modle);
        tapMenu(R.string.setting_modle5);
        waitForLatestToast(modeToast(5, R.string.setting_modle5));
        // Menu mode 5 reaches the device as 4. Device modes run one below the menu numbers: 2 is
        // 1, 1 is 0.
        assertEquals(4, device.imageMode);
    }

    /** Swipes on texture_view from x to x + dx, as a finger does. */
    private void swipe(float dx) {
        View live = main.findViewById(R.id.texture_view);
        long t = SystemClock.uptimeMillis();
        // The touch goes down at x 250 and lifts 100 ms later at 250 + dx on the same row.
        live.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0));
        live.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 250 + dx, 100, 0));
    }

    @Test
    public void swipeRightZoomsUpLeftDownAndAShortMoveSendsNothing() throws Exception {
        connect();
        // A swipe counts only beyond a third of the view width. Adding or removing 20 px puts each
        // swipe clearly on one side of that.
        int third = main.findViewById(R.id.texture_view).getLayoutParams().width / 3;
        swipe(third + 20);
        waitForLatestToast(modeToast(2, R.string.setting_modle2));
        assertEquals(1, device.imageMode);
        swipe(third - 20); // had it sent up, the left swipe would end on mode 2
        swipe(-third - 20);
        waitForLatestToast(modeToast(1, R.string.setting_modle1));
        assertEquals(0, device.imageMode);
    }
}
