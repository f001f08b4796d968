/*
 * Lets the user choose between two lock-screen styles, each a view whose second child shows the
 * selection highlight. init wires both views to onClick and highlights the style stored under
 * lock_style in the "setting" preferences. A tap on the other style logs an analytics event, moves
 * the highlight, saves the new style and offers a preview. The dialog's positive button starts
 * that preview through Utils.previewLockScreen.
 */
package com.code.lockscreen.extract;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.code.lockscreen.R;
import com.code.lockscreen.app.ConstsSpSetting;
import com.code.lockscreen.app.Utils;
import com.umeng.analytics.MobclickAgent;

public class LockStylePageCode
		implements
		DialogInterface.OnClickListener,
		View.OnClickListener
	{
	protected Activity m_ownerActivity;
	protected ViewGroup m_layout;
	
	/**
	 * View id of the highlighted style; it stays 0 if the stored lock_style is neither of the two
	 * known values.
	 */
	protected int m_curStyleViewID;
	
	public LockStylePageCode() {
		
	}
	
	public void init(Activity ownerActivity, ViewGroup layout) {
		m_ownerActivity = ownerActivity;
		m_layout = layout;
		
		int viewID ;
		ViewGroup vg0,vg1;
			
		viewID = R.id.style_default;
		View v = m_layout.findViewById(viewID);
		v.setOnClickListener(this);
		vg0 = (ViewGroup)v;
		viewID = R.id.style_1;
		v = m_layout.findViewById(viewID);
		v.setOnClickListener(this);
		vg1 = (ViewGroup)v;
		
		SharedPreferences sp = m_ownerActivity.getSharedPreferences("setting", Context.MODE_PRIVATE);
		int style = sp.getInt("lock_style", ConstsSpSetting.LOCK_STYLE_DEFAULT);
		switch (style) {
		case ConstsSpSetting.LOCK_STYLE_DEFAULT:
			m_curStyleViewID = R.id.style_default;
			vg0.getChildAt(1).setBackgroundResource(R.drawable.style_select_on);
			break;
		case ConstsSpSetting.LOCK_STYLE_1:
			m_curStyleViewID = R.id.style_1;
			vg1.getChildAt(1).setBackgroundResource(R.drawable.style_select_on);
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		int viewID;
		viewID = v.getId();
		switch (viewID) {
		case R.id.style_default:
		case R.id.style_1:
			// Tapping the style that is already current does nothing.
			if (m_curStyleViewID != viewID) {
				// 风格选择-切换点击
				Context c = m_ownerActivity.getApplicationContext();
				switch (viewID)
				{
				case R.id.style_default:
					MobclickAgent.onEventValue(c, "mode_square",null, 0);
					break;
				case R.id.style_1:
					MobclickAgent.onEventValue(c, "mode_full", null, 0);
					break;
				}
				// The old highlight is cleared before the field is updated, so that only the newly
				// chosen style stays marked.
				int oldStyleVID = m_curStyleViewID;
				_clearStyleSelectViewBg(m_layout, oldStyleVID);
				m_curStyleViewID = viewID;
				_addStyleSelectViewBg(m_layout, m_curStyleViewID);
				
				// Any view other than style_1 maps to the default style.
				int lockStyle = ConstsSpSetting.LOCK_STYLE_DEFAULT;
				switch (viewID) {
				case R.id.style_1:
					lockStyle = ConstsSpSetting.LOCK_STYLE_1;
					break;
				}
				SharedPreferences sp = m_ownerActivity.getSharedPreferences("setting", Context.MODE_PRIVATE);
				sp.edit().putInt("lock_style", lockStyle).commit();
				
				AlertDialog.Builder b = new AlertDialog.Builder(m_ownerActivity);
				b.setMessage("锁屏样式已切换, 是否预览锁屏?");
				b.setPositiveButton("好的", this);
				b.setNegativeButton("不了", null);
				b.show();
			}
			break;
		}
	}
	
	/**
	 * Both helpers expect viewID to name a ViewGroup inside vg whose child at index 1 carries the
	 * highlight.
	 */
	static void _clearStyleSelectViewBg(ViewGroup vg, int viewID) {
		View v = vg.findViewById(viewID);
		ViewGroup vg2 = (ViewGroup)v;
		vg2.getChildAt(1).setBackgroundDrawable(null);
	}
	
	static void _addStyleSelectViewBg(ViewGroup vg, int viewID) {
		View v = vg.findViewById(viewID);
		ViewGroup vg2 = (ViewGroup)v;
		vg2.getChildAt(1).setBackgroundResource(R.drawable.style_select_on);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
		{
			Context c = m_ownerActivity.getApplicationContext();
			Utils.previewLockScreen(c);
			break;
		}
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		}
	}
}
