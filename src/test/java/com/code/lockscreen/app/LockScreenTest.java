/*
 * Robolectric tests drive the lock screen end to end: the foreground service and boot receiver
 * that start LockScreenActivity, the overlay view that activity adds to the window manager, and
 * the ways that view goes away: a slide, a held volume key, an incoming call or a stray touch.
 * Each test first writes any preferences it needs into the "setting" store and then calls show(),
 * which builds the activity and fetches the shared LockScreen instance and its saved root view.
 * The helpers inject touch and key events at that root. assertUnlocked checks the result through
 * the activity, the window list and the shared instance. tearDown clears the shared instance so
 * that the next test starts without it.
 */
package com.code.lockscreen.app;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.code.lockscreen.AppActivity;
import com.code.lockscreen.LockScreenActivity;
import com.code.lockscreen.R;
import com.code.lockscreen.TestUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest
{
    Application m_app;
    ShadowApplication m_shadowApp;
    ActivityController<LockScreenActivity> m_controller;
    LockScreen m_lock;
    /**
     * Holds every MediaPlayer created during a test, in creation order, through the listener set
     * in setUp. Sound tests read index 0 as the lock sound and index 1 as the unlock sound.
     */
    List<MediaPlayer> m_players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp()
    {
        m_app = (Application)TestUtils.app();
        m_shadowApp = shadowOf(m_app);
        // Runs before any activity is built, because show() already starts the lock sound through
        // a shadowed MediaPlayer.
        TestUtils.addSoundMediaInfo();
        // Set again for each test, and m_players is an instance field, so each test counts only
        // its own players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> m_players.add(player));
    }

    @After
    public void tearDown()
    {
        // The shared LockScreen instance is static and can outlive a test; without this reset,
        // sharedInstanceOrNull in a later test could return a stale instance and assertUnlocked's
        // null check would fail.
        LockScreen.setupInstance(null);
    }

    /**
     * Writes one typed value: Boolean and Integer get their own putters, and any other value is
     * cast to String. commit() writes synchronously, so an activity built right after this call
     * reads the new value.
     */
    void setting(String key, Object value)
    {
        android.content.SharedPreferences.Editor ed = m_app.getSharedPreferences("setting", 0).edit();
        if (value instanceof Boolean) {
            ed.putBoolean(key, (Boolean)value);
        } else if (value instanceof Integer) {
            ed.putInt(key, (Integer)value);
        } else {
            ed.putString(key, (String)value);
        }
        ed.commit();
    }

    View show()
    {
        // setup() takes the activity through create, start and resume; the 100 ms idle then runs
        // work posted during startup before the view is read.
        m_controller = Robolectric.buildActivity(LockScreenActivity.class).setup();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        m_lock = LockScreen.sharedInstanceOrNull();
        return m_lock.m_savedLockScreenView;
    }

    List<View> windows()
    {
        // Lists the views currently added through the window manager, which is how the tests see
        // whether the overlay root is on screen.
        return ((ShadowWindowManagerImpl)Shadow.extract(m_app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Returns screen coordinates of the view's middle, using integer division. For example, a view
     * at (100, 200) that is 80x40 gives (140, 220).
     */
    static int[] center(View v)
    {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return new int[] { loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2 };
    }

    /**
     * Drags the unlock circle from its place to a point and lets go, the events entering at the
     * window's root as a finger's do.
     */
    static void drag(View root, int[] to)
    {
        View circle = root.findViewById(R.id.unlock);
        int[] from = center(circle);
        long t = SystemClock.uptimeMillis();
        // Sends four events: a down at the circle's center, a small 20 px move to the right, a
        // move to the target, and the release at that same target.
        int[][] path = { from, { from[0] + 20, from[1] }, to, to };
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < path.length; i++) {
            // Every event shares down time t, and event times step 20 ms apart (t, t+20, t+40,
            // t+60). Each event is recycled after dispatch so it returns to the pool.
            MotionEvent ev = MotionEvent.obtain(t, t + i * 20, actions[i], path[i][0], path[i][1], 0);
            root.dispatchTouchEvent(ev);
            ev.recycle();
        }
    }

    /**
     * An unlock must finish the activity. Destroying it must then take the root out of the window
     * manager and clear the shared LockScreen instance.
     */
    void assertUnlocked(View root)
    {
        assertTrue(m_controller.get().isFinishing());
        m_controller.destroy();
        assertFalse(windows().contains(root));
        assertNull(LockScreen.sharedInstanceOrNull());
    }

    @Test
    public void serviceRunsInForegroundAndShowsLockScreenOnScreenOff()
    {
        LockScreenService service = Robolectric.buildService(LockScreenService.class).create().get();
        // The service is expected to go foreground with notification id 9999 as soon as it is
        // created.
        assertEquals(9999, shadowOf((Service)service).getLastForegroundNotificationId());
        assertNotNull(shadowOf((Service)service).getLastForegroundNotification());

        // The screen-off receiver runs only when the main looper is idled, so the flag and the
        // started activity are checked after that.
        m_app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertTrue(service.m_systemLockScreenDisabled);
        Intent it = m_shadowApp.getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), it.getComponent().getClassName());
    }

    @Test
    @Config(shadows = { TestUtils.OneHolderCamera.class, TestUtils.PerLockKeyguard.class })
    public void serviceStoppedWhenDisabledGivesTheSystemLockBack()
    {
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class).create();
        m_app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        // The test expects one entry while the lock screen is shown after screen-off, and none
        // once the service is destroyed with "enabled" set to false.
        assertEquals(1, TestUtils.PerLockKeyguard.s_disabling.size());

        setting("enabled", false);
        service.destroy();
        assertTrue(TestUtils.PerLockKeyguard.s_disabling.isEmpty());
    }

    @Test
    public void bootStartsServiceAndLockScreenOnlyWhenEnabled()
    {
        // With "enabled" never written, boot is expected to start both the service and the lock
        // activity.
        m_app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(LockScreenService.class.getName(), m_shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(LockScreenActivity.class.getName(), m_shadowApp.getNextStartedActivity().getComponent().getClassName());

        // getNextStartedService and getNextStartedActivity consume the queue, so these checks see
        // only what the second boot broadcast started, which is nothing.
        setting("enabled", false);
        m_app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(m_shadowApp.getNextStartedService());
        assertNull(m_shadowApp.getNextStartedActivity());
    }

    @Test
    public void lockViewFollowsStyleAndTheme()
    {
        View root = show();
        assertTrue(windows().contains(root));
        // The default style shows a TYPE_SYSTEM_ALERT window that has the decoration image.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, ((WindowManager.LayoutParams)root.getLayoutParams()).type);
        assertNotNull(root.findViewById(R.id.deco_img));
        // The activity is destroyed before the next show() so that only one overlay is on screen
        // at a time.
        m_controller.destroy();

        // Style 1 with res_type 1 and dir_name "02" must load the background as a bitmap: a
        // resource id of -1 means it was not built from a resource. No toast must appear.
        setting("lock_style", 1);
        setting("res_type", 1);
        setting("dir_name", "02");
        root = show();
        assertNull(root.findViewById(R.id.deco_img));
        ImageView bg = (ImageView)root.findViewById(R.id.lockscreen_bg);
        assertTrue(bg.getDrawable() instanceof BitmapDrawable);
        assertEquals(-1, shadowOf(bg.getDrawable()).getCreatedFromResId());
        assertNull(ShadowToast.getTextOfLatestToast());
        m_controller.destroy();

        // A dir_name with no resources must fall back to the lockscreen_bg2 resource and show the
        // load-failure toast.
        setting("lock_style", 0);
        setting("dir_name", "99");
        root = show();
        bg = (ImageView)root.findViewById(R.id.lockscreen_bg);
        assertEquals(R.drawable.lockscreen_bg2, shadowOf(bg.getDrawable()).getCreatedFromResId());
        assertEquals("锁屏资源加载失败, 将使用默认锁屏", ShadowToast.getTextOfLatestToast());
    }

    static String timeText()
    {
        // Uses US locale 24-hour time, for example 09:05.
        return new SimpleDateFormat("HH:mm", Locale.US).format(Calendar.getInstance().getTime());
    }

    static String dateText()
    {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so minus 1 indexes this array from Sunday.
        // Wednesday is 4, which gives index 3. The date pattern ends with a space before the
        // weekday name.
        String[] weeks = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
        Calendar c = Calendar.getInstance();
        return new SimpleDateFormat("MM月dd日 ", Locale.US).format(c.getTime()) + weeks[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /** The view shows now, read before or after it (a minute may turn in between). */
    static void assertShowsNow(String before, TextView view, String after)
    {
        String shown = view.getText().toString();
        // The shown text is the failure message, so a mismatch reports what the view actually
        // displayed.
        assertTrue(shown, shown.equals(before) || shown.equals(after));
    }

    @Test
    public void timeAndDateShowNowAndTimeTicksRefreshThem()
    {
        // Read before show() so that the before-or-after check covers a minute turning over during
        // startup.
        String time0 = timeText(), date0 = dateText();
        View root = show();
        TextView time = (TextView)root.findViewById(R.id.time);
        TextView date = (TextView)root.findViewById(R.id.date);
        assertShowsNow(time0, time, timeText());
        assertShowsNow(date0, date, dateText());
        assertNotNull(time.getTypeface());

        // Clearing both views first makes the refresh from the tick observable; otherwise the text
        // left from startup would pass.
        time.setText("");
        date.setText("");
        time0 = timeText();
        date0 = dateText();
        m_app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        ShadowLooper.idleMainLooper();
        assertShowsNow(time0, time, timeText());
        assertShowsNow(date0, date, dateText());
    }

    void assertSoundStarted(MediaPlayer player, int raw)
    {
        assertEquals(TestUtils.soundDataSource(raw), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void dragOntoLockUnlocksWithSound()
    {
        View root = show();
        // show() alone must create exactly one player, for the lock sound.
        assertEquals(1, m_players.size());
        assertSoundStarted(m_players.get(0), R.raw.lock3);
        drag(root, center(root.findViewById(R.id.lock)));
        assertUnlocked(root);
        assertEquals(2, m_players.size());
        assertSoundStarted(m_players.get(1), R.raw.unlock3);
        // After an unlock, the date-time receiver and the Wi-Fi state receiver (matched by class
        // name) must no longer be registered.
        assertTrue(m_shadowApp.getRegisteredReceivers().stream()
                .noneMatch(w -> w.getBroadcastReceiver() instanceof LockScreen.DateTimeChangeReceiver
                        || w.getBroadcastReceiver().getClass().getName().endsWith("WifiStateChangeReceiver")));
    }

    @Test
    public void unlockSoundOffPlaysNothingAndADragElsewhereSnapsBack()
    {
        setting("lock_screen_sound", false);
        View root = show();
        View circle = root.findViewById(R.id.unlock);
        // The circle's x is recorded so the test can check that it returns to the same place after
        // a drag that ends off target.
        float x = circle.getX();
        int[] mid = center(root.findViewById(R.id.layout_unlock));
        // Aims halfway between the centers of the unlock area and the lock icon, at the area's
        // vertical middle. For example, x 300 and 500 give a target x of 400.
        drag(root, new int[] { (mid[0] + center(root.findViewById(R.id.lock))[0]) / 2, mid[1] });
        assertFalse(m_controller.get().isFinishing());
        assertEquals(x, circle.getX(), 0.01f);

        drag(root, center(root.findViewById(R.id.lock)));
        assertUnlocked(root);
        // With sound off, no player is created at all, neither for locking nor for unlocking.
        assertTrue(m_players.isEmpty());
    }

    @Test
    public void adImageArrivingBeforeTheAdListLeavesTheEmptyPagerAlone()
    {
        View root = show();
        // the list request starts the image downloads before it hands the list on
        m_lock.m_adPanelCode.onAdImgLoaded("http://127.0.0.1:1/a.jpg");
        // An image callback with no list yet must leave the pager with zero pages.
        assertEquals(0, ((android.support.v4.view.ViewPager)root.findViewById(R.id.ads)).getAdapter().getCount());
    }

    @Test
    public void dragOntoAppsOpensTheAppsPage()
    {
        View root = show();
        drag(root, center(root.findViewById(R.id.apps)));
        // Dragging onto apps finishes the lock activity and starts AppActivity instead.
        assertTrue(m_controller.get().isFinishing());
        assertEquals(AppActivity.class.getName(), m_shadowApp.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void volumeUpHeldTwoSecondsUnlocks()
    {
        View root = show();
        // The root must hold focus for dispatched key events to reach it.
        assertTrue(root.isFocused());
        // A hold released after 1900 ms, followed by 3 more seconds of idling, must not unlock, so
        // the 2-second hold counts only while the key stays down.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(m_controller.get().isFinishing());

        // A key down with no release, then 2 seconds of idling, is enough to unlock.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertUnlocked(root);
    }

    @Test
    public void volumeUpHeldThroughASlideUnlockUnlocksOnce()
    {
        View root = show();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        drag(root, center(root.findViewById(R.id.lock)));
        assertUnlocked(root);
        // the hold's unlock comes due after the view has gone
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void incomingCallUnlocks()
    {
        View root = show();
        TelephonyManager tm = (TelephonyManager)m_app.getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the ringing state through the shadow notifies the registered call listeners;
        // idling lets that unlock run.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        ShadowLooper.idleMainLooper();
        assertUnlocked(root);
    }

    @Test
    public void touchReachingTheActivityWarnsAndFinishes()
    {
        show();
        MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // A touch that reaches the activity instead of the overlay gives the overlay-permission
        // warning toast and finishes the activity.
        m_controller.get().onTouchEvent(ev);
        assertEquals("锁屏未能正常显示, 请检查是否开启悬浮窗权限!", ShadowToast.getTextOfLatestToast());
        assertTrue(m_controller.get().isFinishing());
    }
}
