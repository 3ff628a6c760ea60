/*
 * Shows two lists of shops: a paged collect list fetched from the network and a recently viewed
 * list read from a local database. Worker threads do the network, database and icon work and
 * report back through the handler by message code, which updates the views on the UI thread. The
 * two toggle buttons switch between the lists and use flags set by item clicks and
 * onActivityResult to decide whether to reload. Downloaded icons go into one synchronized map
 * keyed by file name, which both adapters read and onDestroy recycles.
 */
package cn.ralvitor.ewaimai.unit.collect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.bean.GetNearbyListBean;
import cn.ralvitor.ewaimai.bean.ShopBean;
import cn.ralvitor.ewaimai.common.EActivity;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.manager.DBManager;
import cn.ralvitor.ewaimai.manager.OtherManager;
import cn.ralvitor.androidapi.moreandabout.SdcardManager;
import cn.ralvitor.ewaimai.unit.shop.ShopDetailActivity;
import cn.ralvitor.ewaimai.xmlparser.GetNearbyListParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class CollectActivity extends EActivity {

	private ToggleButton togbtn_collect;
	private ToggleButton togbtn_recently_view;
	private Button btn_clear_record;
	private ListView lv_shop;
	private ListView lv_view;
	/**
	 * Holds the current page, the total and every item loaded so far. A first-page load assigns it
	 * on a worker thread, and message 13 appends to it. It becomes null when the parser returns
	 * null.
	 */
	private GetNearbyListBean listBean = new GetNearbyListBean();
	private ProgressDialog dialog = null;
	private MyAdapter myAdapter;
	private MyViewAdapter myViewAdaper;
	/**
	 * Replaced rather than changed in place, by message 22 and by the clear dialog. MyViewAdapter
	 * reads this field on every call.
	 */
	private ArrayList<ShopBean> viewList = new ArrayList<ShopBean>();
	private LayoutInflater inflater;
	private TextView tv_error;
	private double lat;
	private double lon;
	/**
	 * Set false in onDestroy, after which the handler drops every message.
	 */
	private boolean isActivityRun = true;
	private View foot_view;
	private TextView tv_footview_more;
	private ProgressBar pb_footview;
	/**
	 * Set false while a next-page request is in flight.
	 */
	private boolean isFootViewCanClick = true;
	/**
	 * Keys are the text after the last "/" of a shop's icon URL, so "img/logo.png" gives
	 * "logo.png". The same name is the file name under GloableData.pictureBasePath, which is how a
	 * downloaded icon is found again on disk.
	 */
	private Map<String, Bitmap> picBitMapList = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private LinearLayout linearLayout;
	private Preferences pre;
	/**
	 * Set from the result of the shop detail screen and read when the collect tab is pressed or a
	 * result for request 1 arrives.
	 */
	private boolean isMyCollectNeedRefresh = false;
	/**
	 * Starts true, so the first switch to the recently viewed tab loads from the database.
	 */
	private boolean isRecentViewNeedRefresh = true;
	private boolean isCollectToViewRefresh = false;// 从我的收藏打开过商家后，切到最近浏览列表时需要刷新

	/**
	 * Created with the no-argument constructor while the activity is built, so it runs messages on
	 * the UI thread even when a worker thread sends them.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isActivityRun) {
				switch (msg.what) {
				// Message codes: 11 to 17 drive the collect list and 21 to 23 drive the recently
				// viewed list. Each "show dialog" message must be followed by its cancel message
				// (12/14 or 22), because the cancel calls use the field set here.
				case 11: // show dialog
					dialog = new ProgressDialog(CollectActivity.this);
					dialog.setMessage(getString(R.string.loading_notice));
					dialog.show();
					break;
				case 12:
					dialog.cancel();

					// listBean is null here when the parser returned null for the first page.
					if (listBean != null) {
						lv_shop.setVisibility(View.VISIBLE);
						myAdapter = new MyAdapter();
						lv_shop.setAdapter(myAdapter);

						// 添加页脚
						pb_footview.setVisibility(View.GONE);
						tv_footview_more.setVisibility(View.VISIBLE);
						// The footer stays only while pages remain: page 2 of 3 keeps it, page 3
						// of 3 removes it. The count checks stop it being added twice or removed
						// when absent.
						if (listBean.getPage() >= listBean.getTotal()) {
							if (lv_shop.getFooterViewsCount() > 0) {
								lv_shop.removeFooterView(foot_view);
							}
						} else {
							if (lv_shop.getFooterViewsCount() <= 0) {
								lv_shop.addFooterView(foot_view);
							}
						}

						// The empty-list text is set only while the collect tab is checked, so a
						// reload does not overwrite what the recently viewed tab shows.
						if (togbtn_collect.isChecked()) {
							if (listBean.list.size() > 0) {
								lv_shop.setVisibility(View.VISIBLE);
								tv_error.setVisibility(View.GONE);
							} else {
								tv_error.setVisibility(View.VISIBLE);
								tv_error.setText("\u60a8\u8fd8\u6ca1\u6709\u6536\u85cf\u5546\u6237");
								lv_shop.setVisibility(View.GONE);
							}
						}

					} else {
						OtherManager.Toast(CollectActivity.this, "\u83b7\u53d6\u6570\u636e\u5931\u8d25");
					}
					break;
				case 13:
					// The next page is appended here, on the thread that draws the list. length is
					// taken before the append, so only the new items' icons are downloaded.
					// Example: 10 old plus 10 new items gives DownloadImage_Shop(ctx, 10, 20).
					GetNearbyListBean next = (GetNearbyListBean) msg.obj;
					listBean.setPage(next.getPage());
					listBean.setTotal(next.getTotal());
					int length = listBean.list.size();
					listBean.list.addAll(next.list);
					DownloadImage_Shop(CollectActivity.this, length, listBean.list.size());
					pb_footview.setVisibility(View.GONE);
					tv_footview_more.setVisibility(View.VISIBLE);
					if (myAdapter != null) {
						myAdapter.notifyDataSetChanged();
					}

					// Reaching the last page removes the footer, so no further page can be
					// requested.
					if (listBean.getPage() >= listBean.getTotal()) {
						lv_shop.removeFooterView(foot_view);
					}

					isFootViewCanClick = true;
					break;
				// The retry dialog opened with true reloads page 1 from the network.
				case 14: // 请求数据失败
					dialog.cancel();
					getAlertDialog(true);
					break;
				// The retry dialog opened with false asks again for the page after listBean's
				// current page.
				case 17: // 加载下一页失败
					pb_footview.setVisibility(View.GONE);
					tv_footview_more.setVisibility(View.VISIBLE);
					isFootViewCanClick = true;
					getAlertDialog(false);
					break;
				// Sent by DownloadImage_Shop every few icons so rows redraw with the bitmaps now
				// in the map.
				case 15:
					if (myAdapter != null) {
						myAdapter.notifyDataSetChanged();
					}
					break;

				case 16: // 拿到数据，更新
					// The bean in msg.obj replaces the page, total and items of listBean in place.
					// Message 12 then rebuilds the adapter, and icons are fetched for the whole
					// list.
					GetNearbyListBean gnlb = (GetNearbyListBean) msg.obj;
					if (gnlb != null) {
						if (listBean == null) {
							listBean = new GetNearbyListBean();
						}
						listBean.setPage(gnlb.getPage());
						listBean.setTotal(gnlb.getTotal());
						listBean.list.clear();
						listBean.list.addAll(gnlb.list);
						handler.sendEmptyMessage(12);
						DownloadImage_Shop(CollectActivity.this, 0,
								listBean.list.size());
					}
					break;

				// 以下为浏览记录的message
				case 21:// show dialog
					dialog = new ProgressDialog(CollectActivity.this);
					dialog.setMessage(getString(R.string.loading_notice));
					dialog.show();
					break;

				case 22:
					// The list built by getRecentlyRecord becomes the field that MyViewAdapter
					// reads. A new adapter is set right after, so the rows match the new list.
					viewList = (ArrayList<ShopBean>) msg.obj;
					dialog.cancel();
					myViewAdaper = new MyViewAdapter();
					lv_view.setAdapter(myViewAdaper);

					if (viewList.size() > 0) {
						lv_view.setVisibility(View.VISIBLE);
						tv_error.setVisibility(View.GONE);
					} else {
						tv_error.setVisibility(View.VISIBLE);
						tv_error.setText("\u60a8\u8fd8\u6ca1\u6709\u6d4f\u89c8\u8bb0\u5f55");
						lv_view.setVisibility(View.GONE);
					}
					// Icons are fetched for every item of the newly loaded list.
					DownloadImage_View(CollectActivity.this, 0, viewList.size());
					break;
				case 23:
					// Sent by DownloadImage_View as icons arrive.
					if (myViewAdaper != null) {
						myViewAdaper.notifyDataSetChanged();
					}
					break;

				}
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collect_activity);

		// init must run first: getCollectListFromNet hides tv_error, and the handler uses the
		// list, footer and dialog fields that init sets.
		init();
		// The first load reads the cache and shows the progress dialog.
		getCollectListFromNet(this, 1, true, true);
	}

	private void init() {
		togbtn_collect = (ToggleButton) findViewById(R.id.ToggleButton01);
		togbtn_recently_view = (ToggleButton) findViewById(R.id.ToggleButton02);
		btn_clear_record = (Button) findViewById(R.id.Button04);
		lv_shop = (ListView) findViewById(R.id.ListView01);
		lv_view = (ListView) findViewById(R.id.ListView02);
		linearLayout = (LinearLayout) findViewById(R.id.LinearLayout04);

		inflater = LayoutInflater.from(this);
		// Inflated once and reused, so it can be added and removed as pages run out.
		foot_view = inflater.inflate(R.layout.shop_list_footview, null);
		tv_footview_more = (TextView) foot_view.findViewById(R.id.TextView01);
		pb_footview = (ProgressBar) foot_view
				.findViewById(R.id.ProgressBar01);
		tv_error = (TextView) findViewById(R.id.errortext);
		pre = Preferences.getInstance(this);

		// onClick() builds a new listener for each button, and each listener dispatches on the
		// view id.
		togbtn_collect.setOnClickListener(onClick());
		togbtn_recently_view.setOnClickListener(onClick());
		btn_clear_record.setOnClickListener(onClick());

		// 加载更多
		lv_shop.addFooterView(foot_view);
		foot_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isFootViewCanClick blocks a second page request until message 13 or 17 resets it.
				if (isFootViewCanClick && listBean != null) {
					// Example: page 2 of a total of 4 requests page 3.
					if (listBean.getPage() < listBean.getTotal()) {
						pb_footview.setVisibility(View.VISIBLE);
						tv_footview_more.setVisibility(View.GONE);
						isFootViewCanClick = false;
						getCollectListFromNet(CollectActivity.this,
								listBean.getPage() + 1, false, false);
					}
				}
			}
		});
		lv_shop.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 收藏列表
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						// The footer's position is past the last shop.
						if (listBean != null && position < listBean.list.size()) {
							final ShopBean temp = listBean.list.get(position);
							if (temp != null) {
								// The serialized bean is stored as the history row, and
								// getRecentlyRecord later turns it back into a ShopBean.
								String content = temp.beanToString(); // bean转String
								// A history row is written only when pre.getViewHistory() returns
								// false, and only then is the recently viewed list marked for
								// reload.
								if (!pre.getViewHistory()) {
									// 插入对应浏览记录
									insertIntoRecentlyHistory(
											CollectActivity.this, temp.getId(),
											content, new Date().getTime());
									isCollectToViewRefresh = true; // 我的收藏跳到最近浏览列表需要更新
								}
								// 打开商家详情
								Intent intent = new Intent(
										CollectActivity.this,
										ShopDetailActivity.class);
								intent.putExtra("shopid", temp.getId());
								// Request code 1 tells onActivityResult that the detail screen was
								// opened from the collect list.
								startActivityForResult(intent, 1);
							}
						}
					}
				});
		lv_view.setOnItemClickListener(new AdapterView.OnItemClickListener() { // 最近浏览列表
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(CollectActivity.this,
								ShopDetailActivity.class); // 打开商家详情
						if (viewList != null && viewList.size() > 0) {
							String shopId = viewList.get(position).getId();
							intent.putExtra("shopid", shopId);
					// Request code 2 marks an opening from the recently viewed list.
					startActivityForResult(intent, 2);
						}
					}
				});

		// 地址
		lat = GloableData.nowAddressBean.lat;
		lon = GloableData.nowAddressBean.lon;

		// The screen opens on the collect list.
		lv_shop.setVisibility(View.VISIBLE);
		lv_view.setVisibility(View.GONE);
		tv_error.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Overwritten on every successful result, including request 2. A true value left here
			// is acted on the next time the collect tab is pressed.
			isMyCollectNeedRefresh = data.getBooleanExtra(
					"isCollectStatusChanged", false); // 是否需要取消收藏刷新界面

			if (requestCode == 2) { // 浏览历史跳转
				lv_shop.setVisibility(View.GONE);
				lv_view.setVisibility(View.VISIBLE);
			} else if (requestCode == 1) { // 我收藏的

				lv_shop.setVisibility(View.VISIBLE);
				lv_view.setVisibility(View.GONE);
				// Opening a shop from the collect list can change the history, so the next switch
				// to the recently viewed tab reloads it.
				isRecentViewNeedRefresh = true;// 改变浏览记录和收藏列表状态，最近浏览需要重新加载
				if (isMyCollectNeedRefresh) {
					isMyCollectNeedRefresh = false;// 置假
					// Page 1 is fetched from the network without the cache, behind the progress
					// dialog.
					getCollectListFromNet(CollectActivity.this, 1, true, false);
				}
			}
		}
	}

	private View.OnClickListener onClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.ToggleButton01: // 我收藏的

					togbtn_collect.setChecked(true);
					togbtn_recently_view.setChecked(false);
					lv_shop.setVisibility(View.VISIBLE);
					lv_view.setVisibility(View.GONE);
					// linearLayout, which holds the clear button, is shown only on the recently
					// viewed tab.
					linearLayout.setVisibility(View.GONE);

					if (isMyCollectNeedRefresh) {
						isMyCollectNeedRefresh = false;
						getCollectListFromNet(CollectActivity.this, 1, true,
								false);

					} else {
						// This test passes only when listBean is non-null and has at least one
						// item.
						if (listBean != null
								&& (listBean == null || listBean.list.size() > 0)) {
							lv_shop.setVisibility(View.VISIBLE);
							tv_error.setVisibility(View.GONE);
						} else {
							tv_error.setVisibility(View.VISIBLE);
							tv_error.setText("\u60a8\u8fd8\u6ca1\u6709\u6536\u85cf\u5546\u6237");
							lv_shop.setVisibility(View.GONE);
						}
					}
					break;
				case R.id.ToggleButton02: // 最近浏览

					togbtn_recently_view.setChecked(true);
					togbtn_collect.setChecked(false);
					lv_shop.setVisibility(View.GONE);
					lv_view.setVisibility(View.VISIBLE);
					linearLayout.setVisibility(View.VISIBLE);
					// Both flags are cleared before the load so the next switch shows the loaded
					// list without querying again.
					if (isRecentViewNeedRefresh || isCollectToViewRefresh) { // 需要刷新
						isCollectToViewRefresh = false;
						isRecentViewNeedRefresh = false;
						getRecentlyRecord(CollectActivity.this);
					} else {
						// This test passes only when viewList is non-null and has at least one
						// item.
						if (viewList != null
								&& (viewList == null || viewList.size() > 0)) {
							lv_view.setVisibility(View.VISIBLE);
							tv_error.setVisibility(View.GONE);
						} else {
							tv_error.setVisibility(View.VISIBLE);
							tv_error.setText("\u60a8\u8fd8\u6ca1\u6709\u6d4f\u89c8\u8bb0\u5f55");
							lv_view.setVisibility(View.GONE);
						}
					}
					break;
				case R.id.Button04: // 清空记录
					View view = inflater.inflate(R.layout.shop_delete_dialog,
							null);

					final CheckBox cb = (CheckBox) view
							.findViewById(R.id.CheckBox01); // 是否记录浏览历史
					// The checkbox starts from the stored preference. Its new state is saved only
					// when the positive button is pressed.
					cb.setChecked(pre.getViewHistory());

					AlertDialog mDialog = new AlertDialog.Builder(
							CollectActivity.this)
							.setTitle(
									getResources().getString(
											R.string.dialog_notice))
							.setView(view)
							.setPositiveButton(
									getResources()
											.getString(R.string.str_sure),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The database and viewList are cleared, and the
											// adapter is told so the old rows go.
											DBManager db = DBManager
													.open(CollectActivity.this);
											db.deleteRecentlyHistory(); // 删除所有历史浏览记录

											viewList = new ArrayList<ShopBean>(); // 清空列表数据
											if (myViewAdaper != null) {
												myViewAdaper.notifyDataSetChanged();
											}
											tv_error.setVisibility(View.VISIBLE);
											tv_error.setText("\u6ca1\u6709\u6700\u8fd1\u6d4f\u89c8\u8bb0\u5f55");

											pre.setViewHistory(cb.isChecked()); // 把弹出窗口的选择保存在配置中
										}
									})
							.setNegativeButton(
									getResources()
											.getString(R.string.str_cancel),
									null).create();
					mDialog.show();
					break;
				}
			}
		};
	}

	// 浏览记录
	private void insertIntoRecentlyHistory(final Context ctx,
			final String shopId, final String content, final long date) {
		// Runs on its own thread. When a row for shopId exists, its content and time are updated
		// instead of a second row being inserted. When the cursor is null, nothing is written.
		new Thread() {
			public void run() {
				DBManager db = DBManager.open(ctx);
				Cursor cur = db.getOneRecentlyHistory(shopId);// 通过shopId得到当前商家浏览的记录
				if (cur != null) {
					if (cur.moveToFirst()) {
						cur.close();
						db.updateRecentlyHistory(shopId, content, date); // 更新浏览记录
					} else {
						cur.close();
						db.insertToRecentlyHistory(shopId, content, date); // 插入当前浏览记录
					}
				}
			}
		}.start();
	}

	// 最近浏览列表
	private void getRecentlyRecord(final Context ctx) {
		new Thread() {
			public void run() {
				DBManager db = DBManager.open(ctx);
				// Filled here into a list of its own; message 22 puts it in place on the UI
				// thread, where MyViewAdapter reads it.
				ArrayList<ShopBean> list = new ArrayList<ShopBean>();// 重新加载浏览信息
				// The dialog is requested before the query, and message 22 closes it.
				handler.sendEmptyMessage(21);
				Cursor cur = db.getAllRecentlyHistory();// 得到所有的浏览记录
				if (cur != null) {
					if (cur.moveToFirst()) {
						do { // 每条浏览记录转换为一个Bean放到List中
							// Column index 2 is read as the string that stringToBean parses.
							String content = cur.getString(2);
							ShopBean bean = new ShopBean();
							bean.stringToBean(content);
							list.add(bean);
						} while (cur.moveToNext());
					}
					cur.close();
				}
				// Sent even when the cursor is null, with an empty list, so the dialog opened by
				// message 21 is still cancelled.
				handler.obtainMessage(22, list).sendToTarget();
			}
		}.start();
	}

	/**
	 * Starts one worker thread per call. The synchronized modifiers lock the activity and the
	 * thread object only, so two calls can fill picBitMapList at the same time: it is a
	 * synchronized map. onDestroy nulls the field, so the thread keeps the map it started with.
	 */
	private synchronized void DownloadImage_Shop(final Context ctx,
			final int start, final int end) {
		// Takes the map into a local so the thread keeps working on it after onDestroy sets the
		// field to null.
		final Map<String, Bitmap> picBitMapList = this.picBitMapList;
		new Thread() {
			public synchronized void run() {
				// Stops at the smaller of end and the current list size. listBean.list is read on
				// each pass, so items appended later do not break the bound.
				for (int i = start; i < listBean.list.size() && i < end; i++) {
					String name = listBean.list.get(i).getIcon()
							.substring(
									listBean.list.get(i).getIcon()
											.lastIndexOf("/") + 1);
					if (picBitMapList != null
							&& !picBitMapList.containsKey(name)
							&& !listBean.list.get(i).getIcon().equals("")) {

						// Icons already on disk are only decoded. A missing file is downloaded
						// first.
						File file = new File(GloableData.pictureBasePath + name);
						if (!file.exists()) {
							SdcardManager.Download(listBean.list.get(i)
									.getIcon(), file.getAbsolutePath());
						}

						// Checked again because another download thread may have put the same name
						// while this one was downloading.
						if (picBitMapList != null
								&& !picBitMapList.containsKey(name)) {
							picBitMapList.put(name, BitmapFactory
									.decodeFile(file.getAbsolutePath()));
						}
					}

					// Rows refresh on every third index and at the last index. For start 10 and
					// end 20 on a 20-item list, message 15 goes out at i = 12, 15, 18 and 19.
					if (i % 3 == 0 || i == listBean.list.size() - 1
							|| i == (end - 1))
						handler.sendEmptyMessage(15);
				}
			}
		}.start();
	}

	/**
	 * Same loop as DownloadImage_Shop, but over viewList, and it refreshes with message 23. A
	 * reload or a clearing puts a new list in viewList, so the thread keeps the one it started with.
	 */
	private synchronized void DownloadImage_View(final Context ctx,
			final int start, final int end) {
		final Map<String, Bitmap> picBitMapList = this.picBitMapList;
		final ArrayList<ShopBean> viewList = this.viewList;
		new Thread() {
			public synchronized void run() {
				// A failed decode puts null under the name, and the adapters then draw that null
				// bitmap.
				for (int i = start; i < viewList.size() && i < end; i++) {
					String name = viewList
							.get(i)
							.getIcon()
							.substring(
									viewList.get(i).getIcon().lastIndexOf("/") + 1);
					if (picBitMapList != null
							&& !picBitMapList.containsKey(name)
							&& !viewList.get(i).getIcon().equals("")) {

						File file = new File(GloableData.pictureBasePath + name);
						if (!file.exists()) {
							SdcardManager.Download(viewList.get(i)
									.getIcon(), file.getAbsolutePath());
						}

						if (picBitMapList != null
								&& !picBitMapList.containsKey(name)) {
							picBitMapList.put(name, BitmapFactory
									.decodeFile(file.getAbsolutePath()));
						}
					}

					// For start 0 and end 7 on a 7-item list, message 23 goes out at i = 0, 3 and
					// 6.
					if (i % 3 == 0 || i == viewList.size() - 1 || i == (end - 1))
						handler.sendEmptyMessage(23);
				}
			}
		}.start();
	}

	// Network function
	private void getCollectListFromNet(final Context ctx, final int page,
			final boolean isFirst, final boolean isNeedReadCache) {
		// Called on the UI thread before the worker starts, since it touches a view.
		tv_error.setVisibility(View.GONE);
		new Thread() {
			public void run() {
				// Only the first page shows the progress dialog. Later pages show the footer's
				// progress bar instead.
				if (isFirst) {
					handler.sendEmptyMessage(11); // 显示 dialog
				}
				// The request carries the device and user ids, the location read in init and the
				// page number.
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("rtp", "GetCollectList");
				table.put("imei", GloableData.imei);
				table.put("uid", GloableData.uid);
				table.put("lat", String.valueOf(lat));
				table.put("lon", String.valueOf(lon));
				table.put("page", String.valueOf(page));
				table.put("gzip", "1");
				GetNearbyListParser listParser = new GetNearbyListParser(ctx);
				GetNearbyListBean listBeanTemp = null;
				// A first-page result replaces listBean as a whole. When parsing throws, messages
				// 14 and 12 are both sent, in that order.
				if (isFirst) {
					try {
						// A cache read is used only for the load from onCreate. Reloads go
						// straight to the network.
						if (isNeedReadCache) {
							listBean = listParser
									.getMsgDBandNetwork(handler,
											"collectShopList",
											table); // 第一次请求是从缓存中返回数据
						} else {
							listBean = listParser
									.getMsgFromNetwork(handler,
											"collectShopList",
											table);
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(14);
					}
					handler.sendEmptyMessage(12);
					// Called from this worker thread. It starts another thread for the icons of
					// the new list.
					if (listBean != null)
						DownloadImage_Shop(ctx, 0, listBean.list.size());
				} else {
					try {
						listBeanTemp = listParser
								.getMsgFromNetwork(handler,
										"collectShopList",
										table);
					} catch (Exception e) {
						e.printStackTrace();
						// A failed page load brings the footer back and offers a retry.
						handler.sendEmptyMessage(17);
					}
					// Only a non-null page is handed to message 13, which appends it on the UI
					// thread.
					if (listBeanTemp != null) {
						handler.obtainMessage(13, listBeanTemp).sendToTarget();
					}
				}
			}
		}.start();
	}

	/**
	 * Reads listBean directly, so message 13 needs only notifyDataSetChanged. Message 12 sets a
	 * new instance each time.
	 */
	class MyAdapter extends BaseAdapter {
		/**
		 * Reassigned on every getView call, from a new row or from the tag of a recycled one.
		 */
		Holder holder;

		@Override
		public int getCount() {
			return listBean.list.size();
		}

		@Override
		public Object getItem(int position) {
			return listBean.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Only a new row is inflated and gets its Holder stored as the tag. A recycled row
			// reuses its tag.
			if (view == null) {
				view = inflater.inflate(R.layout.shop_item_activity, null);
				holder = new Holder();
				holder.image_cover = (ImageView) view
						.findViewById(R.id.ImageView01);
				holder.tv_name = (TextView) view.findViewById(R.id.TextView01);
				holder.tv_distance = (TextView) view
						.findViewById(R.id.TextView02);
				holder.tv_address = (TextView) view
						.findViewById(R.id.TextView03);
				holder.ratbar_star = (RatingBar) view
						.findViewById(R.id.RatingBar01);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			ShopBean bean = new ShopBean();
			if (listBean.list != null && listBean.list.size() > 0) {
				bean = listBean.list.get(position);
			}
			if (bean != null) {
				// The map key is worked out the same way as in the download threads, so a
				// downloaded icon is found.
				String name = bean.getIcon().substring(
						bean.getIcon().lastIndexOf("/") + 1);
				if (picBitMapList.containsKey(name)) {
					BitmapDrawable bitmapDrawable = new BitmapDrawable(
							picBitMapList.get(name));
					holder.image_cover.setBackgroundDrawable(bitmapDrawable);
				} else {
					holder.image_cover
							.setBackgroundResource(R.drawable.null_shop_logo);
				}

				// The foreground image lies over the icon background: "0" or an empty level gives
				// shoppic_bg, and any other level gives vip_bg.
				if (!bean.getLev().equals("")) {
					if (bean.getLev().equals("0")) {
						holder.image_cover.setImageResource(R.drawable.shoppic_bg);
					} else {
						holder.image_cover.setImageResource(R.drawable.vip_bg);
					}
				} else {
					holder.image_cover.setImageResource(R.drawable.shoppic_bg);
				}

				holder.tv_name.setText(bean.getName());
				// The distance is shown between two resource strings, the unit text and the
				// kilometre suffix.
				holder.tv_distance
						.setText(getResources().getString(
								R.string.str_distance_unit)
								+ bean.getDis()
								+ getResources().getString(
										R.string.str_kilometer));
				holder.tv_address.setText(getResources().getString(
						R.string.str_shop_address)
						+ bean.getAdress());
				holder.ratbar_star.setRating(bean.getStar());
			}

			return view;
		}
	}

	/**
	 * Reads the viewList field on each call, so after the clear dialog assigns an empty list,
	 * notifyDataSetChanged shows no rows.
	 */
	class MyViewAdapter extends BaseAdapter {
		Holder holder;

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public Object getItem(int position) {
			return viewList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				holder = new Holder();
				view = inflater.inflate(R.layout.shop_item_activity, null);
				holder.image_cover = (ImageView) view
						.findViewById(R.id.ImageView01);
				holder.tv_name = (TextView) view.findViewById(R.id.TextView01);
				holder.tv_distance = (TextView) view
						.findViewById(R.id.TextView02);
				holder.tv_address = (TextView) view
						.findViewById(R.id.TextView03);
				holder.ratbar_star = (RatingBar) view
						.findViewById(R.id.RatingBar01);

				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			ShopBean bean = new ShopBean();
			// A position outside the list keeps the blank ShopBean created just above.
			if (viewList.size() > 0 && viewList != null
					&& position < viewList.size()) {
				bean = viewList.get(position);
			}
			if (bean != null) {
				String name = bean.getIcon().substring(
						bean.getIcon().lastIndexOf("/") + 1);
				if (picBitMapList.containsKey(name)) {
					BitmapDrawable bitmapDrawable = new BitmapDrawable(
							picBitMapList.get(name));
					holder.image_cover.setBackgroundDrawable(bitmapDrawable);
				} else {
					holder.image_cover
							.setBackgroundResource(R.drawable.null_shop_logo);
				}

				if (!bean.getLev().equals("")) {
					if (bean.getLev().equals("0")) {
						holder.image_cover.setImageResource(R.drawable.shoppic_bg);
					} else {
						holder.image_cover.setImageResource(R.drawable.vip_bg);
					}
				} else {
					holder.image_cover.setImageResource(R.drawable.shoppic_bg);
				}

				holder.tv_name.setText(bean.getName());
				// Recently viewed rows have no distance to show.
				holder.tv_distance.setVisibility(View.GONE);
				holder.tv_address.setText(getResources().getString(
						R.string.str_shop_address)
						+ bean.getAdress());
				holder.ratbar_star.setRating(bean.getStar());
			}
			return view;
		}
	}

	/**
	 * Keeps a row's views so recycled rows skip the findViewById lookups.
	 */
	class Holder {
		ImageView image_cover;
		TextView tv_name;
		TextView tv_distance;
		TextView tv_address;
		RatingBar ratbar_star;
	}

	/**
	 * Offers a retry or leaving the screen. true retries page 1 from the network with the dialog,
	 * false retries the page after listBean's current one, and the negative button calls finish().
	 */
	private void getAlertDialog(final boolean isFirst) {
		AlertDialog mDialog = new AlertDialog.Builder(CollectActivity.this)
				.setTitle(getString(R.string.notice))
				.setMessage(getString(R.string.error_net))
				.setPositiveButton(getString(R.string.retry),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (isFirst) {
									getCollectListFromNet(CollectActivity.this,
											1, true, false);
								} else {
									if (listBean != null)
										getCollectListFromNet(
												CollectActivity.this,
												listBean.getPage() + 1, false,
												false);
								}
							}
						})
				.setNegativeButton(getString(R.string.goback),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).create();
		mDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared first so that messages still queued or sent by running threads are ignored.
		isActivityRun = false;

		if (picBitMapList != null) {
			// A synchronized map must be locked by hand while its key set is iterated, so download
			// threads cannot change it during the loop.
			synchronized (picBitMapList) {
				Iterator<String> it = picBitMapList.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					// Every bitmap not yet recycled is recycled before the entries are removed,
					// freeing their memory.
					if (picBitMapList.get(key) != null
							&& !picBitMapList.get(key).isRecycled()) {
						picBitMapList.get(key).recycle();
					}
				}
				picBitMapList.clear();
			}
			// The map is set to null here; a running download thread keeps its own reference.
			picBitMapList = null;
		}
	}

}
