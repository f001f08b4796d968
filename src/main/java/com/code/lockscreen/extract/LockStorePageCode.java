/*
 * Drives a lock-screen theme store page, where a ListView shows themes two per row. The list
 * starts with four built-in entries and grows as server pages arrive. init builds the adapter and
 * asks for the first page, and the HTTP result comes back through a listener proxy to onNetEvent.
 * That callback parses the JSON, merges new items by id and advances the page counter. The adapter
 * draws each cell and asks reqLockStoreItemThumbImg for any missing SD-card thumbnail; a finished
 * download only redraws the list. Tapping a cell stores its res_type and dir_name in the "setting"
 * preferences and offers a lock-screen preview.
 */
package com.code.lockscreen.extract;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.code.common.DownInfo;
import com.code.common.DownloadControl;
import com.code.common.HttpUtil;
import com.code.common.InvalidDataFail;
import com.code.common.NetResult;
import com.code.lockscreen.R;
import com.code.lockscreen.app.Consts;
import com.code.lockscreen.app.SavedData;
import com.code.lockscreen.app.Utils;
import com.code.lockscreen.entity.LockStoreItem;
import com.code.lockscreen.net.NetUtils;
import com.code.lockscreen.net.ParserUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import me.maxwin.view.XListView;

public class LockStorePageCode implements
		XListView.IXListViewListener,
		NetResult.Listener,
		DownInfo.Listener
{
	// /// <共用实现区>
	
	protected Activity m_ownerActivity;
	protected ViewGroup m_layout;
	
	public LockStorePageCode() {
		
	}
	
	/**
	 * Must run before anything else uses the page: it sets the activity, list and adapter that
	 * every callback and request below rely on. It then asks for the first server page, which
	 * shows the loading dialog.
	 */
	public void init(Activity ownerActivity, ViewGroup layout) {
		m_ownerActivity = ownerActivity;
		m_layout = layout;
		
		View v = layout.findViewById(R.id.list);
		ListView listview = (ListView)v;
		m_listview = listview;
		
		MyAdapter adapter = new MyAdapter(this, m_ownerActivity);
		m_adapter = adapter;
		m_listview.setAdapter(m_adapter);
		
		reqLockScreenList(false);
	}
	
	/**
	 * Clears the receiver references held by both listener proxies, which are what the HTTP and
	 * download calls were given in place of this object.
	 */
	public void onOwnerDestroy() {
		m_httpListenerProxy.clearReceiverRef();
		m_downloadListenerProxy.clearReceiverRef();
	}
	
	/**
	 * Creates the dialog only when none is showing, so overlapping requests share one
	 * non-cancelable dialog.
	 */
	void _checkToShowLoading() {
		if (m_loadDialog == null) {
			m_loadDialog = ProgressDialog.show(m_ownerActivity, "", "正在加载....");
			m_loadDialog.setIndeterminate(true);
			m_loadDialog.setCancelable(false);
			m_loadDialog.show();
		}
	}
	void _closeLoading() {
		// This needs _checkToShowLoading to have run first. m_loadDialog is null until then, and
		// again after, so that the next request shows it anew.
		m_loadDialog.dismiss();
		m_loadDialog = null;
	}
	
	// /// </共用实现区>
	// /// <异步任务区>
	
	protected HttpUtil m_injectedHttpUtil = SavedData.s_httpUtilImpl;
	protected Handler m_injectedAppHandler = SavedData.s_appHandler;
	
	/**
	 * Handed to doGetAsync as the listener, wrapping this page.
	 */
	protected NetResult.ListenerProxy m_httpListenerProxy = new NetResult.ListenerProxy(this);
	
	protected ProgressDialog m_loadDialog;
	
	protected DownInfo.ListenerProxy m_downloadListenerProxy = new DownInfo.ListenerProxy(this);
	
	/**
	 * Both network callbacks dispatch on m_savedReqType, the ReqType value given to doGetAsync;
	 * other values are ignored.
	 */
	@Override
	public void onAsyncTaskOnSuccess(NetResult result) {
		switch (result.m_savedReqType) {
		case ReqType.LockScreenList:
			onAsyncTaskLockScreenList(result);
			break;
		}
	}
	
	@Override
	public void onNetEvent(NetResult result) {
		switch (result.m_savedReqType) {
		case ReqType.LockScreenList:
			onNetEventLockScreenList(result);
			break;
		}
	}
	
	/**
	 * Asks for the page after the last one parsed, ten items per page: with m_pageNo at 0 the URL
	 * carries pageNo=1. m_pageNo only advances once a response parses, so a failed page is asked
	 * for again on the next call.
	 */
	public void reqLockScreenList(boolean refresh) {
		_checkToShowLoading();
		String urlBase = NetUtils.getServerUrl(m_ownerActivity) + "/ad/shelf/5/_search";
		HashMap<String, String> paramPairs = new HashMap<String, String>();
		int pageNo = m_pageNo + 1;
		paramPairs.put("pageNo", "" + pageNo);
		paramPairs.put("pageSize", "10");
		String url = HttpUtil.createGetUrl(urlBase, paramPairs);
		m_injectedHttpUtil.doGetAsync(hashCode(), ReqType.LockScreenList, url, m_httpListenerProxy);
	}
	
	interface ReqType {
		int LockScreenList = 1;
	}
	
	private void onAsyncTaskLockScreenList(NetResult result) {
		
	}
	
	/**
	 * Dismisses the loading dialog before looking at the outcome, so it closes on failure too. The
	 * body bytes are decoded with the charset carried in the result; a parse failure shows a toast
	 * and leaves both the list and m_pageNo unchanged.
	 */
	private void onNetEventLockScreenList(NetResult result) {
		_closeLoading();
		if (result.m_success) {
			try {
				String jsonStr = new String(result.contentBaos.toByteArray(), result.contentCharset);
				ArrayList<LockStoreItem> list;
				list = ParserUtils.parseLockStoreListOrThrow(
					null,
					jsonStr
				);
				// Merging by id keeps a repeated server page, or a server item that shares an id
				// with a built-in one, from adding a second cell.
				m_adapter.addDistinct(list);
				m_adapter.notifyDataSetChanged();
				m_pageNo++;
			} catch(InvalidDataFail fail) {
				Context context = m_ownerActivity.getApplicationContext();
				Toast.makeText(context, "服务器数据出错!", Toast.LENGTH_SHORT).show();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDownloadStart(DownInfo senderResult) {
		
	}
	
	@Override
	public void onProgressStart(DownInfo senderResult) {
		
	}
	
	@Override
	public void onProgressUpdate(DownInfo senderResult, float percent) {
		
	}
	
	/**
	 * A finished thumbnail download only redraws the list; getView then finds the saved file and
	 * loads it.
	 */
	@Override
	public void onDownloadEnd(DownInfo result) {
		switch (result.m_savedReqType) {
		case DownType.LockStoreItemThumbImg:
			m_adapter.notifyDataSetChanged();
			break;
		}
	}
	
	/**
	 * Downloads url to toSaveFile, tagged with DownType.LockStoreItemThumbImg so that
	 * onDownloadEnd can tell it apart. _fillUiData calls this each time it draws a cell whose
	 * thumbnail is missing or can't be loaded.
	 */
	public void reqLockStoreItemThumbImg(File toSaveFile, String url) {
		m_injectedHttpUtil.doDownloadAsync(
			hashCode(),
			DownType.LockStoreItemThumbImg,
			url,
			toSaveFile,
			m_downloadListenerProxy,
			0l,
			new DownloadControl()
		);
	}
	
	interface DownType {
		int LockStoreItemThumbImg = 1;
	}
	
	// /// </异步任务区>
	// /// <页面相关区>
	
	static class MyAdapter extends BaseAdapter
			implements
			View.OnClickListener,
			DialogInterface.OnClickListener
	{
		protected LockStorePageCode m_ownerCode;
		protected Activity m_ownerActivity;
		
		/**
		 * Index in m_toShowDataList of the theme stored as selected. _fillUiData sets it when a
		 * drawn item matches the preferences, and _onGridClick sets it after a successful save. It
		 * starts at 0, the built-in default entry.
		 */
		public int m_curIdx;
		
		public ArrayList<LockStoreItem> m_toShowDataList = new ArrayList<LockStoreItem>();
		
		public MyAdapter(LockStorePageCode ownerCode, Activity ownerActivity) {
			m_ownerCode = ownerCode;
			m_ownerActivity = ownerActivity;
			_initInternalItems();
		}
		
		/**
		 * Seeds four built-in themes ahead of any server data. The default entry uses a bundled
		 * drawable; the asset entries use their id as a folder under themes/ in the assets.
		 */
		void _initInternalItems() {
			{
				LockStoreItem item = new LockStoreItem();
				item.m_resType = Consts.RES_TYPE_DEFAULT;
				item.m_id = "";
				item.m_name = "碧海蓝天";
				m_toShowDataList.add(item);
			}
			{
				LockStoreItem item = new LockStoreItem();
				item.m_resType = Consts.RES_TYPE_ASSETS;
				item.m_id = "01";
				item.m_name = "独自旅行";
				m_toShowDataList.add(item);
			}
			{
				LockStoreItem item = new LockStoreItem();
				item.m_resType = Consts.RES_TYPE_ASSETS;
				item.m_id = "02";
				item.m_name = "雪山魅影";
				m_toShowDataList.add(item);
			}
			{
				LockStoreItem item = new LockStoreItem();
				item.m_resType = Consts.RES_TYPE_ASSETS;
				item.m_id = "03";
				item.m_name = "星辰月落";
				m_toShowDataList.add(item);
			}
		}
		
		/**
		 * One row per pair of items, plus a trailing row for the "more" layout. With the four
		 * built-in items, ceil(4/2) = 2 pair rows give 3 rows; with five items, ceil(5/2) = 3 pair
		 * rows give 4.
		 */
		@Override
		public int getCount() {
			int itemSize = m_toShowDataList.size();
			int restRowNum = (int)Math.ceil(itemSize / 2.0);
			return restRowNum + 1;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		/**
		 * Rows before ceil(n/2) are pair rows (type 0); the single last row is type 1 and uses the
		 * "more" layout.
		 */
		@Override
		public int getItemViewType(int position) {
			int result = 0;
			int itemSize = m_toShowDataList.size();
			int restRowNum = (int)Math.ceil(itemSize / 2.0);
			if (position < restRowNum) {
				result = 0;
			} else {
				result = 1;
			}
			return result;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			View result = null;
			switch (type) {
			case 0:
				result = this.getView1(position, convertView, parent);
				break;
			case 1:
				result = this.getView2(position, convertView, parent);
				break;
			}
			return result;
		}
		
		/**
		 * Row p shows items 2p and 2p+1. Each cell and its download flag get the item index as a
		 * tag, because the click listeners are attached only once, at inflation, and a recycled
		 * row may later hold other items.
		 */
		public View getView1(int position, View convertView, ViewGroup parent) {
			View result = convertView;
			
			if (convertView == null) {
				Context context = parent.getContext();
				LayoutInflater inflater = LayoutInflater.from(context);
				View view = inflater.inflate(R.layout.view_lock_store, parent, false);
				{
					view.findViewById(R.id.grid1).setOnClickListener(this);
					view.findViewById(R.id.grid2).setOnClickListener(this);
					view.findViewById(R.id.downflag1).setOnClickListener(this);
					view.findViewById(R.id.downflag2).setOnClickListener(this);
				}
				result = view;
			}
			
			View v = result.findViewById(R.id.grid1);
			ViewGroup vg1 = (ViewGroup)v;
			View downFlagView1 = vg1.getChildAt(1);
			v = result.findViewById(R.id.grid2);
			ViewGroup vg2 = (ViewGroup)v;
			View downFlagView2 = vg2.getChildAt(1);
			int idx1 = position * 2;
			int idx2 = idx1 + 1;
			vg1.setTag(R.id.viewTag_idx, idx1);
			vg2.setTag(R.id.viewTag_idx, idx2);
			downFlagView1.setTag(R.id.viewTag_idx, idx1);
			downFlagView2.setTag(R.id.viewTag_idx, idx2);
			
			{
				LockStoreItem item = m_toShowDataList.get(idx1);
				_fillUiData(vg1, item, idx1);
			}
			
			// With an odd count, the last pair row has no second item. For example, 5 items give
			// row 2 the indices 4 and 5, so cell two is hidden but keeps its space.
			if (idx2 >= m_toShowDataList.size()) {
				vg2.setVisibility(View.INVISIBLE);
			} else {
				vg2.setVisibility(View.VISIBLE);
				LockStoreItem item2 = m_toShowDataList.get(idx2);
				_fillUiData(vg2, item2, idx2);
			}
			
			return result;
		}
		
		/**
		 * Picks the preview source from m_resType: the bundled drawable, an asset image, or
		 * thumb.jpg under /sdcard/_test/<id>; any other type shows no image. It also shows the
		 * download flag when that theme folder exists, and records idx as m_curIdx when the item
		 * matches the stored selection.
		 */
		void _fillUiData(ViewGroup vg, LockStoreItem item, int idx) {
			Context context = vg.getContext();
			View v;
			LinearLayout ll = (LinearLayout)vg.getChildAt(0);
			v = ll.getChildAt(0);
			ImageView imgView = (ImageView)v;
			File themeDirFILE = new File("/sdcard/_test/" + item.m_id);
			switch (item.m_resType) {
			case Consts.RES_TYPE_DEFAULT:
				imgView.setImageResource(R.drawable.preview);
				break;
			case Consts.RES_TYPE_ASSETS:
			{
				Utils.setAssetsPreviewImg(imgView, "themes/" + item.m_id + "/preview.jpg");
				break;
			}
			case Consts.RES_TYPE_SD_INTERNAL:
			{
				File thumbFILE = new File(themeDirFILE, "thumb.jpg");
				// An id such as ../x would resolve outside /sdcard/_test, so such items get no
				// image and no download.
				if (!_isInsideDir(new File("/sdcard/_test"), thumbFILE)) {
					imgView.setImageBitmap(null);
					break;
				}
				// A missing file, or one that fails to load, clears the image and asks for a
				// download; the redraw after the download finishes retries here.
				if (thumbFILE.exists()) {
					boolean loadSuccess = Utils.setSdInternalPreviewImg(imgView, thumbFILE);
					if (!loadSuccess) {
						imgView.setImageBitmap(null);
						m_ownerCode.reqLockStoreItemThumbImg(thumbFILE, item.m_thumbUrl);
					}
				} else {
					imgView.setImageBitmap(null);
					m_ownerCode.reqLockStoreItemThumbImg(thumbFILE, item.m_thumbUrl);
				}
				break;
			}
			default:
				imgView.setImageBitmap(null);
				break;
			}
			v = ll.getChildAt(1);
			TextView txtView = (TextView)v;
			txtView.setText(item.m_name);
			
			{
				View downFlagView = vg.getChildAt(1);
				if (themeDirFILE.exists()) {
					downFlagView.setVisibility(View.VISIBLE);
				} else {
					downFlagView.setVisibility(View.INVISIBLE);
				}
			}
			
			{
				// The stored dir_name defaults to the empty string, which equals the built-in
				// default item's id when nothing has been chosen.
				SharedPreferences sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
				int resType = sp.getInt("res_type", Consts.RES_TYPE_DEFAULT);
				String dirName = sp.getString("dir_name", "");
				if (resType == item.m_resType && dirName.equals(item.m_id)) {
					m_curIdx = idx;
				}
			}
		}
		
		/**
		 * Compares canonical paths, which resolve .. and symbolic links. The base path plus a
		 * separator must be a prefix, so a sibling such as /sdcard/_test2 doesn't count as inside.
		 * Any IOException counts as outside.
		 */
		private static boolean _isInsideDir(File baseDir, File file) {
			try {
				String basePath = baseDir.getCanonicalPath();
				String filePath = file.getCanonicalPath();
				return filePath.startsWith(basePath + File.separator);
			} catch (IOException e) {
				return false;
			}
		}
		
		/**
		 * The trailing row only inflates its layout and binds no data.
		 */
		public View getView2(int position, View convertView, ViewGroup parent) {
			View result = convertView;
			
			if (convertView == null) {
				Context context = parent.getContext();
				LayoutInflater inflater = LayoutInflater.from(context);
				View view = inflater.inflate(R.layout.view_lock_store_more, parent, false);
				result = view;
			}
			
			return result;
		}
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id)
			{
			case R.id.grid1:
			case R.id.grid2:
				_onGridClick(v);
				break;
			case R.id.downflag1:
			case R.id.downflag2:
				_onDownFlagClick(v);
				break;
			}
		}
		
		/**
		 * Tapping the cell that is already selected does nothing. Otherwise the item's res_type
		 * and dir_name are written synchronously with commit. m_curIdx moves and a preview is
		 * offered only if the write succeeds; if it fails, a toast reports the failure. The
		 * adapter itself handles the dialog's positive button.
		 */
		void _onGridClick(View v) {
			int idx = (Integer)v.getTag(R.id.viewTag_idx);
			int oldIdx = m_curIdx;
			if (oldIdx != idx) {
				LockStoreItem item = m_toShowDataList.get(idx);
				Context context = v.getContext();
				SharedPreferences sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("res_type", item.m_resType);
				editor.putString("dir_name", item.m_id);
				if (editor.commit()) {
					m_curIdx = idx;
					AlertDialog.Builder builder = new AlertDialog.Builder(m_ownerActivity);
					builder.setMessage("锁屏设置成功, 是否预览?");
					builder.setPositiveButton("好的", this);
					builder.setNegativeButton("不了", null);
					builder.show();
				} else {
					Toast.makeText(context, "锁屏设置失败!", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		void _onDownFlagClick(View v) {
			int idx = (Integer)v.getTag(R.id.viewTag_idx);
			LockStoreItem item = m_toShowDataList.get(idx);
		}
		
		/**
		 * The positive button launches the preview with the application context; the negative
		 * button does nothing.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
			{
				Utils.previewLockScreen(m_ownerActivity.getApplicationContext());
				break;
			}
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
		
		// Adds only the items whose id is not already in the list.
		public void addDistinct(ArrayList<LockStoreItem> toAddList) {
			int j_size = toAddList.size();
			for (int j = 0; j < j_size; ++j) {
				LockStoreItem j_item = toAddList.get(j);
				boolean found = false;
				int i_size = m_toShowDataList.size();
				for (int i = 0; i < i_size; ++i) {
					LockStoreItem i_item = m_toShowDataList.get(i);
					if (i_item.m_id.equals(j_item.m_id)) {
						found = true;
						break;
					}
				}
				if (!found) {
					m_toShowDataList.add(j_item);
				}
			}
		}
		
	}
	
	protected ListView m_listview;
	protected MyAdapter m_adapter;
	
	protected int m_pageNo;
	
	class RefreshEndTask implements Runnable {
		@Override
		public void run() {
		}
	}
	
	class LoadMoreEndTask implements Runnable {
		@Override
		public void run() {
		}
	}
	
	/**
	 * Each of these posts an empty task to the app handler after a one-second delay.
	 */
	@Override
	public void onRefresh() {
		m_injectedAppHandler.postDelayed(new RefreshEndTask(), 1000);
	}
	
	@Override
	public void onLoadMore() {
		m_injectedAppHandler.postDelayed(new LoadMoreEndTask(), 1000);
	}
	
	// /// </页面相关区>
}
