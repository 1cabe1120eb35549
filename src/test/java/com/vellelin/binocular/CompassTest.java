package com.vellelin.binocular;

import android.widget.TextView;

import com.vellelin.binocular.widget.CamView;

import org.junit.Test;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The compass data that the device pushes every 2 s (pitch, then heading 15° further each time). */
public class CompassTest extends DeviceTestBase {

    private float lineAngleAtHeading(int heading) throws InterruptedException {
        TextView text = main.findViewById(R.id.tv_d);
        // The heading is shown negated with a degree sign, so heading 15 is awaited as "-15°".
        // waitFor fails the test if that text never appears.
        waitFor("heading " + heading, () -> ("-" + heading + "°").equals(text.getText().toString()));
        float angle = ((CamView) main.findViewById(R.id.camview)).angle;
        assertTrue("the pitch, -5..5: " + angle, Math.abs(angle) <= 5);
        return angle;
    }

    @Test
    public void pushedDataTurnsTheHeadingAndMovesTheLines() throws Exception {
        connect();
        float first = lineAngleAtHeading(15);
        assertTrue(main.findViewById(R.id.view_sctrl1).isShown());
        // The zero delta makes this an exact float comparison, so any change in the line angle
        // between the two pushes passes.
        assertNotEquals(first, lineAngleAtHeading(30), 0f);
    }
}
