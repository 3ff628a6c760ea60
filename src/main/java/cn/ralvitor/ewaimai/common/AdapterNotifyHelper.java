/*
 * Merges repeated data-change notices into one delayed notifyDataSetChanged call on a BaseAdapter.
 * NotifyAdapterDataChanged sets a pending flag and schedules message 0 on the inner Handler. Until
 * that message runs, further calls do nothing, so many updates within the 4000 ms window cause one
 * refresh. The handler refreshes and then clears the flag, which opens the next window.
 */
package cn.ralvitor.ewaimai.common;

import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

/**
 * 定时刷新Adapter。
 */
public class AdapterNotifyHelper {
	
	/**
	 * Adapter.
	 */
	private BaseAdapter adapter = null;
	
	/**
	 * Handler.
	 */
	private RefreshHandler refreshHandler = null;
	
	/**
	 * 刷新间隔。
	 */
	private long refreshStep = 4000;

	/**
	 * 是否需要刷新。
	 */
	private boolean isNeedNotifyDataChanged = false;
	
	/**
	 * 
	 * @param adapter Adapter
	 */
	public AdapterNotifyHelper(BaseAdapter adapter) {
		this.adapter = adapter;
		refreshHandler = new RefreshHandler();
	}	
	
	/**
	 * 通知Adapter数据需要刷新。
	 */
	public void NotifyAdapterDataChanged(){
		if (!isNeedNotifyDataChanged) {
			isNeedNotifyDataChanged = true;
			if (refreshHandler == null) {
				refreshHandler = new RefreshHandler();
			}				
			// 延时刷新
			refreshHandler.sleep(refreshStep);
		}
	}
	
	/**
	 * 定时去刷新Adapter。
	 */
	class RefreshHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (isNeedNotifyDataChanged) {
				adapter.notifyDataSetChanged();
				isNeedNotifyDataChanged = false;
			}
		}
		
		/**
		 * 延时发送刷新消息。
		 * @param delayMillis 延时多少毫秒后刷新。
		 */
		public void sleep(long delayMillis) {
			// Any queued refresh is dropped first, so at most one message 0 is ever pending.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
    }
}
