/*
 * Robolectric tests for the static helpers in Utils: URL file names and suffixes, the total length
 * read from a byte-range header, screen-point hit tests on translated views, and toggling the
 * camera torch.
 */
package com.code.lockscreen.app;

import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.code.lockscreen.AboutActivity;
import com.code.lockscreen.TestUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
    @Test
    public void urlFileNameStopsAtTheQuery()
    {
        // The file name is the text after the last slash, up to any query. A URL ending in a
        // slash, or text with no slash at all, gives an empty string.
        assertEquals("a.apk", Utils.getUrlFileNameOrEmpty("http://h/d/a.apk"));
        assertEquals("a.apk", Utils.getUrlFileNameOrEmpty("http://h/d/a.apk?x=1&y=2"));
        assertEquals("", Utils.getUrlFileNameOrEmpty("http://h/"));
        assertEquals("", Utils.getUrlFileNameOrEmpty("no-slash"));
        assertEquals("apk", Utils.getUrlSuffixOrEmpty("http://h/d/a.apk?x"));
    }

    @Test
    public void totalBytesIsTheLengthAfterTheSlash()
    {
        // The total is the number after the slash. An unknown total "*", a missing slash or
        // unparsable text returns the given default, -1.
        assertEquals(10000, Utils.getTotalBytes("bytes 4000-9999/10000", -1));
        assertEquals(2672723, Utils.getTotalBytes("bytes 281821-2672722/2672723", -1));
        assertEquals(-1, Utils.getTotalBytes("bytes 0-99/*", -1));
        assertEquals(-1, Utils.getTotalBytes("bytes 0-99", -1));
        assertEquals(-1, Utils.getTotalBytes("garbage", -1));
    }

    @Test
    public void pointTestFollowsAViewMovedByTranslation()
    {
        AboutActivity act = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View view = new View(act);
        act.addContentView(view, new ViewGroup.LayoutParams(100, 100));
        ShadowLooper.idleMainLooper();
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);

        // After a 50 px translation the view spans from loc[0]+50 to loc[0]+150. So +60 is inside
        // the view, and +170 is past its right edge.
        view.setTranslationX(50);
        assertTrue(Utils.isScreenPointInView(loc[0] + 60, loc[1] + 50, view));
        assertFalse(Utils.isScreenPointInView(loc[0] + 170, loc[1] + 50, view));
    }

    @Test
    @Config(shadows = { TestUtils.OneHolderCamera.class, TestUtils.PerLockKeyguard.class })
    public void flashToggleTurnsTheTorchOffOnTheCameraThatHoldsIt() throws Exception
    {
        // The camera is set up with torch support and released, so that toggleFlashState can open
        // it itself.
        Camera cam = Camera.open();
        Camera.Parameters params = cam.getParameters();
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        cam.setParameters(params);
        cam.release();

        // The first toggle turns the torch on and returns true; the second turns it off and
        // returns false.
        assertTrue(Utils.toggleFlashState());
        assertFalse(Utils.toggleFlashState());
        // the camera is free again for this app and others
        Camera.open().release();
    }
}
