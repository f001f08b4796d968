/*
 * Drives a horizontal slide-to-unlock control: a circle is dragged by touch toward one of two
 * targets, the apps view at one end and the lock view at the other. onTouch records the start
 * position on down and starts dragging once horizontal travel reaches the touch slop. While the
 * finger is over a target, the circle snaps onto it. On release the control unlocks, launches the
 * camera, requests the apps panel, or snaps back. Results go to the listener set by setInterface,
 * and an online config value read in the constructor decides whether the apps target opens the
 * camera instead.
 */
package com.code.lockscreen.extract;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.code.common.MyLog;
import com.code.lockscreen.R;
import com.code.lockscreen.app.Consts;
import com.code.lockscreen.app.SavedData;
import com.code.lockscreen.app.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

public class UnlockCode implements View.OnTouchListener, View.OnClickListener
{
	private static final String TAG = UnlockCode.class.getSimpleName();
	
	public interface Interface
	{
		void onUnlock(UnlockCode unlockCode);
		void onEvent(UnlockCode unlockCode, int evtID);
	}

	protected Interface m_interface;
	
	protected ViewGroup m_unlockLayout;
	
	/**
	 * Replaced in the constructor by the shared slop from Utils.
	 */
	protected float m_touchSlop = 10.f;
	protected float m_lastTouchX;			// use for drag
	protected float m_lastTouchY;
	
	protected boolean m_unlockCircleDraging;			// use for drag
	/**
	 * Set once the circle has snapped onto a target, so the snap, background change and vibration
	 * happen once per visit; cleared on down and when the finger leaves both targets.
	 */
	protected boolean m_unlockCircleHasAligned;		// use for align
	
	/**
	 * Captured on each down; restored on cancel and on every release that neither unlocks nor
	 * launches the camera.
	 */
	protected float m_savedUnlockCircleX;
	protected float m_savedUnlockCircleY;
	
	protected ImageView m_unlockCircleView;
	protected ImageView m_appsView;
	protected ImageView m_lockView;
	
	protected Context m_injectedContext;
	
	protected boolean m_adPanelDisable;		// 在线配置 lockad_disable_360 为 "1" 时关闭广告页，改为启动相机
	
	public UnlockCode()
	{
		m_touchSlop = Utils.s_touchSlop;
		
		m_injectedContext = SavedData.s_appContext;
		
		{
			String value = OnlineConfigAgent.getInstance().getConfigParams(m_injectedContext, "lockad_disable_360");
			if ("1".equals(value))
			{
				m_adPanelDisable = true;
			}
		}
	}
	
	public void init(ViewGroup unlockLayout)
	{
		m_unlockLayout = unlockLayout;
		
		m_appsView = (ImageView)unlockLayout.findViewById(R.id.apps);
		m_appsView.setOnClickListener(this);
		
		if (m_adPanelDisable)
		{
			m_appsView.setImageResource(R.drawable.icon_camera);
		}
		
		m_unlockCircleView = (ImageView)unlockLayout.findViewById(R.id.unlock);
		m_unlockCircleView.setOnTouchListener(this);
		
		m_lockView = (ImageView)unlockLayout.findViewById(R.id.lock);
	}
	
	@Override
	public void onClick(View view)
	{
		// Taps on the apps view only log; its actions come from releasing a drag in onTouch.
		MyLog.d(TAG, "onClick");
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent evt)
	{
		int act = evt.getAction();
		switch (act)
		{
		case MotionEvent.ACTION_DOWN:
		{
			m_unlockCircleHasAligned = false;
			m_unlockCircleDraging = false;
			
			m_lastTouchX = evt.getRawX();
			m_lastTouchY = evt.getRawY();
			
			_saveUnlockCircleViewPos();
		}
			break;
		case MotionEvent.ACTION_UP:
		{
			float x = evt.getRawX();
			float y = evt.getRawY();
			if (Utils.isScreenPointInView(x, y, m_appsView))
			{
				MobclickAgent.onEventValue(m_injectedContext, "slide_left", null, 0);
				
				// With the camera option on, unlock is reported before the camera is launched, and
				// the circle is not moved back.
				if (m_adPanelDisable)
				{
					_tellOnUnlock();
					
					Utils.launchCamera(m_injectedContext);
				}
				else
				{
					_tellOnEvent(Consts.EVENT_SHOW_APPS);
					
					_resetFunctionControlsBg();
					_resetUnlockCircleViewPos();
				}
			}
			else if (Utils.isScreenPointInView(x, y, m_lockView))
			{
				MobclickAgent.onEventValue(m_injectedContext, "unlock", null, 0);
				_tellOnUnlock();			
			}
			else
			{
				_resetFunctionControlsBg();
				_resetUnlockCircleViewPos();
			}
		}
			break;
		case MotionEvent.ACTION_MOVE:
		{
			float x = evt.getRawX();
			float y = evt.getRawY();
			float diffX = x - m_lastTouchX;
			float diffY = y - m_lastTouchY;
			
			if (m_unlockCircleDraging)
			{
				// The last touch point advances on every move, even while snapped, so when the
				// finger leaves a target the circle continues from its snapped place instead of
				// jumping by the whole travel.
				m_lastTouchX = x;
				m_lastTouchY = y;
				
				if (Utils.isScreenPointInView(x, y, m_appsView))
				{
					if (!m_unlockCircleHasAligned)
					{
						m_unlockCircleHasAligned = true;
						
						// align
						Utils.alignViewCenterPos(m_unlockCircleView, m_appsView);
						
						// change drawable
						m_appsView.setBackgroundResource(R.drawable.pending_unlock);
					}
				}
				else if (Utils.isScreenPointInView(x, y, m_lockView))
				{
					if (!m_unlockCircleHasAligned)
					{
						m_unlockCircleHasAligned = true;
						
						// align
						Utils.alignViewCenterPos(m_unlockCircleView, m_lockView);
						
						// change drawable
						m_lockView.setBackgroundResource(R.drawable.pending_unlock);
						
						Utils.unlockVibrate(m_injectedContext);
					}
				}
				else
				{
					m_unlockCircleHasAligned = false;
					_resetFunctionControlsBg();
					
					_dragUnlockCircleView(diffX);
				}
			}
			else
			{
				// to check drag or not
				if (Math.abs(diffX) >= m_touchSlop)
				{
					m_unlockCircleDraging = true;
					
					m_lastTouchX = x;
					m_lastTouchY = y;
				}
			}
		}
			break;
		case MotionEvent.ACTION_CANCEL:
		{
			_resetUnlockCircleViewPos();
		}
			break;
		}
		
		return false;
	}
	
	void _saveUnlockCircleViewPos()
	{
		m_savedUnlockCircleX = m_unlockCircleView.getX();
		m_savedUnlockCircleY = m_unlockCircleView.getY();
	}
	
	void _resetUnlockCircleViewPos()
	{
		m_unlockCircleView.setX(m_savedUnlockCircleX);
		m_unlockCircleView.setY(m_savedUnlockCircleY);
	}
	
	
	void _resetFunctionControlsBg()
	{
		m_appsView.setBackgroundDrawable(null);
		m_lockView.setBackgroundDrawable(null);
	}
	
	/**
	 * Clamps the circle so its center stays between the apps and lock centers: with half width 40,
	 * apps center 100 and a new x of 30, the center is 70, left of 100, so x becomes 60.
	 */
	void _dragUnlockCircleView(float diffX)
	{
		float viewX = m_unlockCircleView.getX();
		viewX += diffX;
		
		float halfW = m_unlockCircleView.getWidth() * 0.5f;
		float cx = viewX + halfW;
		if (cx <= Utils.getCx(m_appsView))
		{
			viewX = Utils.getCx(m_appsView) - halfW;
		}
		else if (cx >= Utils.getCx(m_lockView))
		{
			viewX = Utils.getCx(m_lockView) - halfW;
		}
		m_unlockCircleView.setX(viewX);
	}
	
	void _tellOnUnlock()
	{
		if (m_interface != null)
		{
			m_interface.onUnlock(this);
		}
	}
	
	void _tellOnEvent(int evtID)
	{
		if (m_interface != null)
		{
			m_interface.onEvent(this, evtID);
		}
	}
	
	public void setInterface(Interface interfaceRef)
	{
		m_interface = interfaceRef;
	}
}
