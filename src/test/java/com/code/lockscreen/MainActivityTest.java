/*
 * Tests MainActivity's tabs, the init_tab extra, the first-launch dialog, the back-twice exit and
 * the three tab pages. Every test points the server url at a local TestHttpServer whose theme list
 * is empty, so only built-in themes show. start sets the first-launch flag in the ver preferences
 * before building the activity. Saved choices are checked in the setting preferences, and screens
 * that were started are checked through the shadow application.
 */
package com.code.lockscreen;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.code.lockscreen.app.LockScreen;
import com.code.lockscreen.app.LockScreenService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    TestHttpServer m_server;
    Application m_app;
    ShadowApplication m_shadowApp;

    @Before
    public void setUp() throws Exception
    {
        // the theme tab asks the server for its themes: this one has none
        m_server = new TestHttpServer(ex -> TestHttpServer.send(ex, 200, "{\"hits\":[]}".getBytes("utf-8")));
        // An empty path gives the server's base url.
        TestUtils.setServerUrl(m_server.url(""));
        m_app = (Application)TestUtils.app();
        m_shadowApp = shadowOf(m_app);
    }

    @After
    public void tearDown()
    {
        m_server.stop();
        // Clears the LockScreen instance left over from the test, so the next test starts without
        // it.
        LockScreen.setupInstance(null);
    }

    MainActivity start(Intent it, boolean firstLaunch)
    {
        // commit writes at once, so the flag is stored before onCreate reads it.
        m_app.getSharedPreferences("ver", 0).edit().putBoolean("first_launcher", firstLaunch).commit();
        return Robolectric.buildActivity(MainActivity.class, it).setup().get();
    }

    static String title(MainActivity main)
    {
        return ((TextView)main.findViewById(R.id.toolbar_title)).getText().toString();
    }

    static int tabIcon(MainActivity main, int tabId)
    {
        View icon = ((ViewGroup)main.findViewById(tabId)).getChildAt(0);
        // The icon's background resource id shows whether the tab is drawn as on or off.
        return shadowOf(icon.getBackground()).getCreatedFromResId();
    }

    static AlertDialog latestDialog()
    {
        return (AlertDialog)ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog)
    {
        return ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void tabBarSwitchesPageAndTitle()
    {
        MainActivity main = start(null, false);
        // The style tab opens by default.
        assertEquals("风格", title(main));
        assertNotNull(main.findViewById(R.id.style_default));

        main.findViewById(R.id.tab_theme).performClick();
        assertEquals("主题", title(main));
        assertNotNull(main.findViewById(R.id.list));
        // Switching tabs removes the old page from the content area.
        assertNull(main.findViewById(R.id.style_default));
        assertEquals(R.drawable.tab_style_off, tabIcon(main, R.id.tab_style));
        assertEquals(R.drawable.tab_theme_on, tabIcon(main, R.id.tab_theme));

        main.findViewById(R.id.tab_setting).performClick();
        assertEquals("设置", title(main));
        View page = ((ViewGroup)main.findViewById(R.id.layout_content)).getChildAt(0);
        // Clicking the current tab again keeps the same page object instead of building a new one.
        main.findViewById(R.id.tab_setting).performClick();
        assertEquals("设置", title(main));
        assertEquals(page, ((ViewGroup)main.findViewById(R.id.layout_content)).getChildAt(0));
        assertEquals(R.drawable.tab_setting_on, tabIcon(main, R.id.tab_setting));
    }

    @Test
    public void initTabExtraOpensThatTab()
    {
        assertEquals("主题", title(start(new Intent().putExtra("init_tab", 1), false)));
        assertEquals("设置", title(start(new Intent().putExtra("init_tab", 2), false)));
        // 3 is neither 1 nor 2, and it opens the style tab.
        assertEquals("风格", title(start(new Intent().putExtra("init_tab", 3), false)));

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // A new intent sent to a running activity also switches the tab.
        c.newIntent(new Intent().putExtra("init_tab", 2));
        assertEquals("设置", title(c.get()));
    }

    @Test
    public void closeSystemLockDialogOnFirstLaunchOnly()
    {
        start(null, true);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("为方便您更好的体验锁屏功能, 请到\"系统设置-锁屏设置\"中选择\"无\"?", message(latestDialog()));
        // Showing the dialog clears the first-launch flag, so the next launch skips it.
        assertFalse(m_app.getSharedPreferences("ver", 0).getBoolean("first_launcher", true));

        // Built without start, so the flag stays false from the first launch, and no second dialog
        // appears.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits()
    {
        MainActivity main = start(null, false);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // The first press only shows a toast and starts the window for a second press.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次返回键退出!", ShadowToast.getTextOfLatestToast());
        // After 2.1 seconds the window has closed, so the next press counts as a first press
        // again.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        ShadowToast.reset();
        main.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.isFinishing());
        assertEquals("再按一次返回键退出!", ShadowToast.getTextOfLatestToast());

        // 1.5 seconds is inside the two-second window, so this press finishes the activity.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        main.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void styleTabSavesStyleMovesMarkerAndPreviews()
    {
        MainActivity main = start(null, false);
        // Child 1 of each style row is its selection marker.
        View markerDefault = ((ViewGroup)main.findViewById(R.id.style_default)).getChildAt(1);
        View marker1 = ((ViewGroup)main.findViewById(R.id.style_1)).getChildAt(1);
        assertEquals(R.drawable.style_select_on, shadowOf(markerDefault.getBackground()).getCreatedFromResId());

        // Clicking the style already chosen does nothing and shows no dialog.
        main.findViewById(R.id.style_default).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        main.findViewById(R.id.style_1).performClick();
        // Choosing style_1 saves 1 as the lock style.
        assertEquals(1, m_app.getSharedPreferences("setting", 0).getInt("lock_style", 0));
        // The old marker loses its background as the marker moves to the new row.
        assertNull(markerDefault.getBackground());
        assertEquals(R.drawable.style_select_on, shadowOf(marker1.getBackground()).getCreatedFromResId());
        AlertDialog dialog = latestDialog();
        assertEquals("锁屏样式已切换, 是否预览锁屏?", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The preview start may be posted, so the looper is run before checking.
        ShadowLooper.idleMainLooper();
        assertEquals(LockScreenActivity.class.getName(), m_shadowApp.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void themeTabSavesBuiltInThemeAndPreviews()
    {
        MainActivity main = start(new Intent().putExtra("init_tab", 1), false);
        ListView list = (ListView)main.findViewById(R.id.list);
        // The server lists no themes, so only the 3 built-in rows remain.
        assertEquals(3, list.getAdapter().getCount());
        // Lets the list lay out its rows, so getChildAt returns a view.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View row0 = list.getChildAt(0);

        int shown = ShadowDialog.getShownDialogs().size();
        // grid1 is the theme already in use, so no dialog is shown.
        row0.findViewById(R.id.grid1).performClick();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        row0.findViewById(R.id.grid2).performClick();
        assertEquals(1, m_app.getSharedPreferences("setting", 0).getInt("res_type", 0));
        // Choosing grid2 saves resource type 1 and folder 01.
        assertEquals("01", m_app.getSharedPreferences("setting", 0).getString("dir_name", ""));
        AlertDialog dialog = latestDialog();
        assertEquals("锁屏设置成功, 是否预览?", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LockScreenActivity.class.getName(), m_shadowApp.getNextStartedActivity().getComponent().getClassName());

        // Clicking the theme now in use shows no new dialog, so the latest one is still the old
        // one.
        row0.findViewById(R.id.grid2).performClick();
        assertEquals(dialog, latestDialog());
    }

    @Test
    public void settingRowsToggleAndOpen()
    {
        MainActivity main = start(new Intent().putExtra("init_tab", 2), false);
        // Services started while the activity launched are cleared, so only the toggles below are
        // seen.
        m_shadowApp.clearStartedServices();
        View enabled = main.findViewById(R.id.enabled);
        assertTrue(((CheckBox)enabled.findViewById(R.id.switcher)).isChecked());
        enabled.performClick();
        assertFalse(m_app.getSharedPreferences("setting", 0).getBoolean("enabled", true));
        assertFalse(((CheckBox)enabled.findViewById(R.id.switcher)).isChecked());
        // Turning the lock off stops the service.
        assertEquals(LockScreenService.class.getName(), m_shadowApp.getNextStoppedService().getComponent().getClassName());
        enabled.performClick();
        // Turning it on again starts the service.
        assertEquals(LockScreenService.class.getName(), m_shadowApp.getNextStartedService().getComponent().getClassName());

        main.findViewById(R.id.unlock_sound).performClick();
        assertFalse(m_app.getSharedPreferences("setting", 0).getBoolean("lock_screen_sound", true));

        View update = main.findViewById(R.id.update);
        update.performClick();
        // The loading view shows while the update check runs and hides once the looper has run it.
        assertEquals(View.VISIBLE, update.findViewById(R.id.loading).getVisibility());
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, update.findViewById(R.id.loading).getVisibility());
        // The local server offers no update.
        assertEquals("没有更新", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.close_system_lock).performClick();
        // Confirming starts two activities: the system lock settings, then the helper dialog.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // the latest start first
        Intent dialogIt = m_shadowApp.getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialogIt.getComponent().getClassName());
        // Type 2 picks which dialog DialogActivity shows.
        assertEquals(2, dialogIt.getIntExtra("dialog_type", 0));
        assertEquals("com.android.settings.ChooseLockGeneric", m_shadowApp.getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.about).performClick();
        Intent aboutIt = m_shadowApp.getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), aboutIt.getComponent().getClassName());
        // Builds the about screen from the recorded intent to read its version label.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIt).setup().get();
        assertEquals("版本: 1.0", ((TextView)about.findViewById(R.id.version)).getText().toString());
    }
}
