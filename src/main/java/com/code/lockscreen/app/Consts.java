/*
 * Groups app-wide constants: a channel string, resource-type codes, intent extra keys per
 * activity, tab indices and an event id.
 */
package com.code.lockscreen.app;

public interface Consts {

	String CHANNEL = "360";
	
	public static final int RES_TYPE_DEFAULT = 0;
	public static final int RES_TYPE_ASSETS = 1;
	public static final int RES_TYPE_SD_INTERNAL = 2;
	
	/**
	 * Nested interfaces scope each extra key to its activity, so callers write
	 * Consts.MainActivity.EXTRA_INIT_TAB.
	 */
	interface MainActivity {
		public static final String EXTRA_INIT_TAB = "init_tab";
	}
	
	interface DialogActivity {
		public static final String EXTRA_DIALOG_TYPE = "dialog_type";
	}
	
	// --------------------------------------------------------------------------------------------
	
	public static final int TAB_IDX_STYLE = 0;
	/**
	 * Tab indices run 0 to 2 in this order.
	 */
	public static final int TAB_IDX_THEME = 1;
	public static final int TAB_IDX_SETTING = 2;
	
	// --------------------------------------------------------------------------------------------
	
	public static final int EVENT_SHOW_APPS = 1;
	
}
