/*
 * Drives SplashActivity on Robolectric's main-looper clock. The hand-over to MainActivity must
 * come only after three seconds, exactly once even when the activity is recreated during the wait,
 * and not at all after back is pressed. Started activities are read from the application shadow,
 * which returns them in the order they were started and then null.
 */
package com.code.lockscreen;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest
{
    @Test
    public void splashHandsOverToMainAfterThreeSeconds()
    {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // 2900 ms is just short of three seconds, so nothing has started yet; the next 200 ms take
        // the clock to 3100 ms, past the delay.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertFalse(splash.isFinishing());
        assertNull(app.getNextStartedActivity());

        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
        Intent next = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashRecreatedDuringTheWaitHandsOverOnce()
    {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Recreated at 1 s, then run 3 s more, to 4 s in all, so any hand-over still pending from
        // either instance would have fired by then.
        controller.recreate();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        // A second null read proves only one start happened, not one from the old instance and one
        // from the new.
        assertNull(app.getNextStartedActivity());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void backOnSplashCancelsTheHandOver()
    {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        // Five seconds is well past the three-second delay, so an empty start queue means back
        // removed the pending hand-over rather than delaying it.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
