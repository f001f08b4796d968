/*
 * Manages a three-tab bar: init collects each tab's container and its first child image, marks tab
 * 0 as selected, and listens for clicks on the containers. A click maps the tab id to its index,
 * swaps the off and on backgrounds of the old and new tab, and reports the change to the listener
 * set through setInterface. performTabSelected reaches the same path by simulating a click.
 */
package com.code.lockscreen.extract;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.code.lockscreen.R;
import com.code.lockscreen.app.Consts;

public class TabBarCode implements View.OnClickListener
{
	public interface Interface
	{
		void onTabOnChanged(TabBarCode tabBarCode, int oldTabIDX, int tabIDX);
	}
	
	protected ViewGroup m_tabBarLayout;
	
	protected ViewGroup[] m_tabVgs = new ViewGroup[3];
	
	protected ImageView[] m_tabViews = new ImageView[3];
	
	/**
	 * Starts at 0, matching the on background init gives the style tab; clicking the current tab
	 * again does nothing and fires no callback.
	 */
	int m_curTabIDX;
	
	protected Interface m_interfaceRef;
	
	
	public void init(ViewGroup tabLayout)
	{
		m_tabBarLayout = tabLayout;
		
		int idx = 0;
		View rrView;
		ViewGroup vgTmp;
		
		rrView = tabLayout.findViewById(R.id.tab_style);
		rrView.setOnClickListener(this);
		vgTmp = (ViewGroup)rrView;
		
		m_tabVgs[idx] = vgTmp;
		m_tabViews[idx] = (ImageView)vgTmp.getChildAt(0);
		m_tabViews[idx].setBackgroundResource(R.drawable.tab_style_on);
		++idx;
		
		rrView = tabLayout.findViewById(R.id.tab_theme);
		rrView.setOnClickListener(this);
		vgTmp = (ViewGroup)rrView;
		
		m_tabVgs[idx] = vgTmp;
		m_tabViews[idx] = (ImageView)vgTmp.getChildAt(0);
		++idx;
		
		rrView = tabLayout.findViewById(R.id.tab_setting);
		rrView.setOnClickListener(this);
		vgTmp = (ViewGroup)rrView;
		
		m_tabVgs[idx] = vgTmp;
		m_tabViews[idx] = (ImageView)vgTmp.getChildAt(0);
	}
	
	@Override
	public void onClick(View v)
	{
		int viewID = v.getId();
		
		switch (viewID)
		{
		case R.id.tab_style:
			_tabClick(Consts.TAB_IDX_STYLE);
			break;
		case R.id.tab_theme:
			_tabClick(Consts.TAB_IDX_THEME);
			break;
		case R.id.tab_setting:
			_tabClick(Consts.TAB_IDX_SETTING);
			break;
		}
	}
	
	void _tabClick(int clickTabIDX)
	{
		if (clickTabIDX != m_curTabIDX)
		{
			int oldTabIDX = m_curTabIDX;
			
			m_curTabIDX = clickTabIDX;

			// The index picks both the image view and its drawable, so the Consts tab indices must
			// be 0 to 2 in style, theme, setting order.
			m_tabViews[oldTabIDX].setBackgroundResource(new int[] { R.drawable.tab_style_off, R.drawable.tab_theme_off, R.drawable.tab_setting_off }[oldTabIDX]);
			
			m_tabViews[clickTabIDX].setBackgroundResource(new int[] {R.drawable.tab_style_on, R.drawable.tab_theme_on, R.drawable.tab_setting_on}[clickTabIDX]);
			
			_tellTabOnChanged(oldTabIDX, clickTabIDX);
		}
	}
	
	public void setInterface(Interface ownerRef)
	{
		m_interfaceRef = ownerRef;
	}
	
	void _tellTabOnChanged(int oldTabIDX, int tabIDX)
	{
		if (m_interfaceRef != null)
		{
			m_interfaceRef.onTabOnChanged(this, oldTabIDX, tabIDX);
		}
	}
	
	public void performTabSelected(int tabIDX)
	{
		// Out-of-range indices are ignored; this must run after init, since the container slots
		// are filled there.
		if (tabIDX >= 0 && tabIDX < m_tabVgs.length)
		{
			m_tabVgs[tabIDX].performClick();
		}
	}
}
