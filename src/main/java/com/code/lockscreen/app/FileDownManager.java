/*
 * Starts downloads as FileDownTask instances on AsyncTask's thread pool and acts as their shared
 * listener. It records per-URL progress in m_downInfos and forwards every callback to each
 * registered listener in registration order. down must run before a task reports progress or
 * completion for that URL, because those callbacks look the entry up and write to it. Progress is
 * keyed by URL, so starting the same URL again replaces its entry and resets it to 0.
 */
package com.code.lockscreen.app;

import android.os.AsyncTask;

import com.code.common.FileDownTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FileDownManager implements FileDownTask.Listener {

	protected int m_maxDownTask;
	/**
	 * Maps each URL to its DownInfo. Entries are added in down and never removed here.
	 */
	protected HashMap<String, DownInfo> m_downInfos = new HashMap<String, DownInfo>();
	protected ArrayList<FileDownTask.Listener> m_listenerList = new ArrayList<FileDownTask.Listener>();
	
	public void down(long dataTag, String url, File toSavePathFILE) {
		DownInfo downInfo = new DownInfo();
		// The entry is stored before the task starts, so progress and end callbacks find it.
		m_downInfos.put(url, downInfo);
		FileDownTask task = new FileDownTask(dataTag, url, toSavePathFILE, FileDownManager.this, null);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Returns null for any URL never passed to down.
	 */
	public DownInfo getDownInfoOrNull(String url) {
		return m_downInfos.get(url);
	}
	
	// ----------------------------------------------------------------------------------------------------
	
	@Override
	public void onDownStart(FileDownTask sender) {
		for (FileDownTask.Listener item : m_listenerList) {
			item.onDownStart(sender);
		}
	}
	
	@Override
	public void onDownProgressStart(FileDownTask sender) {
		for (FileDownTask.Listener item : m_listenerList) {
			item.onDownProgressStart(sender);
		}
	}
	
	@Override
	public void onDownProgress(FileDownTask sender, float progress) {
		String url = sender.getUrl();
		DownInfo downInfo = m_downInfos.get(url);
		// Stores the value as the task reports it; onDownEnd later overwrites it with 100.
		downInfo.m_downProgress = progress;
		for (FileDownTask.Listener item : m_listenerList) {
			item.onDownProgress(sender, progress);
		}
	}
	
	@Override
	public void onDownEnd(FileDownTask sender) {
		String url = sender.getUrl();
		DownInfo downInfo = m_downInfos.get(url);
		downInfo.m_downProgress = 100f;
		for (FileDownTask.Listener item : m_listenerList) {
			item.onDownEnd(sender);
		}
	}
	
	// ----------------------------------------------------------------------------------------------------
	
	public void addListener(FileDownTask.Listener l) {
		m_listenerList.add(l);
	}
	
	/**
	 * Returns false without adding when an equal listener is already registered, so that object is
	 * notified once per event.
	 */
	public boolean addListenerDistinct(FileDownTask.Listener l) {
		boolean addSuccess;
		if (m_listenerList.contains(l)) {
			addSuccess = false;
		} else {
			m_listenerList.add(l);
			addSuccess = true;
		}
		return addSuccess;
	}
	
	/**
	 * ArrayList.remove drops only the first equal entry, so a listener added twice via addListener
	 * stays registered once.
	 */
	public void removeListener(FileDownTask.Listener l) {
		m_listenerList.remove(l);
	}
	
	// --------------------------------------------------------------------------------------------
	
	static class DownInfo {
		/**
		 * Last stored progress for one URL; 0 until the task reports any.
		 */
		public float m_downProgress;
	}
	
}
