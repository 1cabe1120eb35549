package com.vellelin.binocular;

import android.view.View;

import com.vellelin.binocular.base.Common;

import org.jalrinix.video.EasyPlayerClient;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J3: find and connect the device. */
public class ConnectTest extends DeviceTestBase {

    @Test
    public void savedAddressConnectsAtOnceAndStartsLiveView() throws Exception {
        connect();
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgv_wifi).getVisibility());
        waitFor("version and time", () -> "1.0.0".equals(MainActivity.deviceVersion) && !device.systemTime.isEmpty());
        EasyPlayerClient player = ReflectionHelpers.getField(main, "client");
        assertEquals("rtsp://127.0.0.1:12580/12580", player.getUrl());
        assertTrue(player.isPlaying());
        assertEquals("127.0.0.1", Common.IP);
    }
}
