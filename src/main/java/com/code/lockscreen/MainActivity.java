/*
 * Main screen with three tabs (style, theme, setting) under a toolbar whose centred title follows
 * the selected tab. onCreate checks for updates, registers with the shared activity manager, tints
 * the status bar on pre-KitKat devices, checks whether the lock screen service must start, then
 * builds the toolbar and tab content. Each tab's layout is inflated once and cached in m_tabViews,
 * but a fresh page-code object is built and bound to that view on every selection. The starting
 * tab can come from the "init_tab" extra on launch or on a later intent, and a first-launch flag
 * in preferences shows a one-time dialog.
 */
package com.code.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.code.lockscreen.app.Consts;
import com.code.lockscreen.app.MyActivityManager;
import com.code.lockscreen.app.SavedData;
import com.code.lockscreen.app.Utils;
import com.code.lockscreen.extract.BackKeyExitCode;
import com.code.lockscreen.extract.LockStorePageCode;
import com.code.lockscreen.extract.LockStylePageCode;
import com.code.lockscreen.extract.SettingPageCode;
import com.code.lockscreen.extract.TabBarCode;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

public class MainActivity extends AppCompatActivity
        implements Toolbar.OnMenuItemClickListener, TabBarCode.Interface
{
    private final static String TAG = MainActivity.class.getSimpleName();
    
    /**
     * Taken from SavedData when the field initialises, before onCreate runs.
     */
    protected MyActivityManager m_injectedActivityMgr = SavedData.s_activityManager;
    
    protected ViewGroup[]   m_tabViews;
    protected ViewGroup     m_contentLayout;
    protected TextView      m_toolbarTitleView;
    
    protected TabBarCode        m_tabBarCode;
    protected BackKeyExitCode   m_backKeyExitCode;
    
    /**
     * Only the theme page is kept, because it must be told through onOwnerDestroy when it is
     * replaced or when this activity is destroyed.
     */
    protected LockStorePageCode   m_lockStorePageOrNull;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        UmengUpdateAgent.update(this);
        
        SavedData.s_activityManager.mainOnCreate(this);
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Utils.setStatusBarColor(this, Color.parseColor("#ff7200"));
        }
        
        this.setContentView(R.layout.activity_main);
        
        Utils.checkToStartLockScreenService(this.getApplicationContext());
        
        _init3SetupAndUiData();
    }
    
    private void _init3SetupAndUiData()
    {
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        
        TextView toolbarTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
        {
            toolbarTitle.setText("风格");
            m_toolbarTitleView = toolbarTitle;
        }
        
        m_contentLayout = (ViewGroup)this.findViewById(R.id.layout_content);
        // The cache is created before the first _tabSelected call, which indexes into it; its size
        // of three matches the titles and tabLayouts arrays.
        m_tabViews      = new ViewGroup[3];
        this._tabSelected(Consts.TAB_IDX_STYLE);
        
        ViewGroup tabLayout = (ViewGroup)this.findViewById(R.id.layout_tab_bar);
        // The tab bar is built after the style page is already shown and must exist before
        // _checkIntent, which calls performTabSelected on it.
        TabBarCode tabBarCode = new TabBarCode();
        m_tabBarCode = tabBarCode;
        {
            tabBarCode.init(tabLayout);
            tabBarCode.setInterface(this);
        }
        
        Intent it = this.getIntent();
        _checkIntent(it);
        
        _checkToShowDisableSysLock();
    }
    
    void _checkIntent(Intent it)
    {
        // Only theme and setting are acted on; an absent extra, the style index or any other value
        // leaves the current tab as it is.
        if (it.hasExtra("init_tab"))
        {
            int tabIDX = it.getIntExtra("init_tab", 0);
            switch (tabIDX)
            {
                case Consts.TAB_IDX_THEME:
                case Consts.TAB_IDX_SETTING:
                    m_tabBarCode.performTabSelected(tabIDX);
                    break;
                default:
                    break;
            }
        }
    }
    
    void _checkToShowDisableSysLock()
    {
        SharedPreferences sp = this.getSharedPreferences("ver", Context.MODE_PRIVATE);
        final boolean bFirstLauncher = sp.getBoolean("first_launcher", true);
        // The flag is written false with commit before the dialog opens, so the dialog is shown at
        // most once for the stored preferences, even if the app is closed while it is open.
        if (bFirstLauncher) { // true for default for first launch, will override to false
            sp.edit().putBoolean("first_launcher", false).commit();
            
            Utils.showDialogDisableSysLock(this, this.m_injectedActivityMgr);
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        
        _checkIntent(intent);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (m_lockStorePageOrNull != null) {
            m_lockStorePageOrNull.onOwnerDestroy();
            m_lockStorePageOrNull = null;
        }
        
        SavedData.s_activityManager.mainOnDestroy(this);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
    public void onTabOnChanged(TabBarCode sender, int oldTabIDX, int tabIDX)
    {
        // titles, tabLayouts and m_tabViews are all indexed by tabIDX, so the three must keep the
        // same tab order; an index outside 0..2 throws ArrayIndexOutOfBoundsException.
        String[] titles = { "风格", "主题", "设置", };
        m_toolbarTitleView.setText(titles[tabIDX]);
        
        _tabSelected(tabIDX);
    }
    
    void _tabSelected(int tabIDX)
    {
        int[] tabLayouts = {
                R.layout.view_tab_style,
                R.layout.view_tab_lock_store,
                R.layout.view_tab_setting,
        };
        
        ViewGroup tabVg = m_tabViews[tabIDX];
        if (tabVg == null) {
            // Inflated with attachToRoot false so the view can be added below only after the old
            // tab's view is removed.
            View view = LayoutInflater.from(this.getApplicationContext()).inflate(tabLayouts[tabIDX], m_contentLayout, false);
            {
                tabVg = (ViewGroup)view;
                m_tabViews[tabIDX] = tabVg;
            };
        }
        // Only the selected tab's view stays attached; cached views for the other tabs are kept,
        // detached, for reuse.
        m_contentLayout.removeAllViews();
        m_contentLayout.addView(tabVg);
        {
            switch (tabIDX)
            {
                case Consts.TAB_IDX_STYLE:
                {
                    // A new page-code object is bound each time, so returning to a tab re-runs
                    // init on the cached view rather than reusing earlier page state.
                    LockStylePageCode lockStylePageCode = new LockStylePageCode();
                    lockStylePageCode.init(this, tabVg);
                    break;
                }
                case Consts.TAB_IDX_THEME:
                {
                    LockStorePageCode lockStorePageCode = new LockStorePageCode();
                    // The new theme page is initialised before the previous one is released, so
                    // both exist briefly.
                    lockStorePageCode.init(this, tabVg);
                    // The page it replaces lets go of its replies first.
                    if (this.m_lockStorePageOrNull != null) {
                        this.m_lockStorePageOrNull.onOwnerDestroy();
                    }
                    this.m_lockStorePageOrNull = lockStorePageCode;
                    break;
                }
                case Consts.TAB_IDX_SETTING:
                {
                    SettingPageCode settingPageCode = new SettingPageCode();
                    settingPageCode.init(this, tabVg);
                    break;
                }
            }
        }
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Returning false leaves every toolbar menu click unhandled.
        return false;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // The exit helper is created lazily on the first back press and then reused, so
                // any state it keeps carries across later presses.
                if (m_backKeyExitCode == null) {
                    m_backKeyExitCode = new BackKeyExitCode();
                    m_backKeyExitCode.init0(this, SavedData.s_appHandler);
                }
                m_backKeyExitCode.checkToExit();
                // Back is always consumed here, so the default back handling never runs; closing
                // depends on checkToExit.
                handled = true;
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }
}
