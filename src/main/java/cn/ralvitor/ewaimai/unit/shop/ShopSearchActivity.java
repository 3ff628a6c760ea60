/*
 * Runs a shop search screen. A keyword, taken from the launching intent or typed into the box, is
 * sent to the server on a background thread, and the result pages fill a list whose footer row
 * loads the next page. The worker threads shown here never touch views: they post message codes to
 * the handler, which runs on the main thread and switches visibility, adapters and dialogs. Three
 * pieces of state are shared between the threads. listBean holds the loaded pages, bitMapList
 * caches shop logos by the file name at the end of each icon URL, and searchList holds the history
 * words read from the database. Each search stores its keyword in history and reloads that
 * history.
 */
package cn.ralvitor.ewaimai.unit.shop;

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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.bean.GetNearbyListBean;
import cn.ralvitor.ewaimai.bean.SearchHistoryBean;
import cn.ralvitor.ewaimai.bean.ShopBean;
import cn.ralvitor.ewaimai.common.EActivity;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.manager.DBManager;
import cn.ralvitor.ewaimai.manager.OtherManager;
import cn.ralvitor.androidapi.moreandabout.SdcardManager;
import cn.ralvitor.ewaimai.unit.myshop.MyShopActivity;
import cn.ralvitor.ewaimai.xmlparser.GetNearbyListParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class ShopSearchActivity extends EActivity {
	/**
	 * Copied once in init from GloableData.nowAddressBean and sent as strings with every search
	 * request.
	 */
	private double lon;
	private double lat;
	private Preferences pre;

	// 店铺列表
	private EditText edt_search;
	private Button btn_search;
	private ListView lv_shop;
	private LayoutInflater inflater;
	private View footView;
	private ProgressBar pb_footview;
	private TextView tv_more;
	/**
	 * Holds every result page loaded so far. The first-page request replaces it from a worker
	 * thread, UPDATE_ADAPTER extends it on the main thread, and MyAdapter and the logo download
	 * thread both read it.
	 */
	private GetNearbyListBean listBean = new GetNearbyListBean();
	private MyAdapter myAdapter;
	/**
	 * The keyword of the current search. Footer clicks and the retry dialog reuse it to fetch
	 * further pages, so it has to match what listBean holds.
	 */
	private String searchKey = "";
	private ProgressDialog progressDialog = null;
	/**
	 * Message codes that the worker threads send and handleMessage switches on; each value must
	 * stay distinct from the others.
	 */
	private final static int SET_ADAPTER = 1;
	private final static int UPDATE_SHOP_PICTURE = 2;
	private final static int FOOTVIEW_PROGRESSBAR_VISIBLE = 3;
	private final static int DATA_EXCEPTION = 6;
	private final static int NO_DATA = 7;
	private final static int UPDATE_ADAPTER = 8;

	// 缓存的店铺logo
	private boolean isActivityRun = true;
	/**
	 * Stops a second next-page load from starting while one is running. A footer click sets it to
	 * false, and UPDATE_ADAPTER or NETERROR_DIALOG sets it back to true.
	 */
	private boolean isFootViewClick = true;
	/**
	 * Synchronized, so puts from the download threads and reads from getView can overlap. The key
	 * is the text after the last slash of the icon URL; for example "a/b/c.png" is stored under
	 * "c.png".
	 */
	private Map<String, Bitmap> bitMapList = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	// 本地搜索历史词
	private ListView lv_search_history;
	private Button btn_clear;
	private SearchHistoryAdapter adapter;
	/**
	 * The history adapter reads this field on every call, and the handler replaces it with the
	 * list each database load builds.
	 */
	private ArrayList<SearchHistoryBean> searchList = new ArrayList<SearchHistoryBean>();
	private final static int SHOW_PROGRESS = 10;
	private final static int NETERROR_GOBACK = 11;
	private final static int NETERROR_DIALOG = 12;
	private final static int UPDATE_SEARCHDATA = 13;
	private final static int DATAEXCEPTION_FINISH = 14;
	private final static int SHOW_NODATA_RESULT = 15;
	private final static int NOTICE_NOTEXT = 17;
	private final static int SHOW_CLEAR_LAYOUT = 18;
	private final static int CANCLE_CLEAR_LAYOUT = 19;
	private LinearLayout ll_NoData;
	private Button btn_addShop;

	// 清除搜索记录
	private LinearLayout layout_search_clear;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// init wires the views and may start a search. This load passes true, so UPDATE_SEARCHDATA
		// creates the history adapter.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_search_activity);
		init();
		getDataFromDB(this, true);
	}

	private void init() {
		// 获取经纬度
		lat = GloableData.nowAddressBean.lat;
		lon = GloableData.nowAddressBean.lon;
		pre = Preferences.getInstance(this);

		// 获取界面
		edt_search = (EditText) findViewById(R.id.EditText01);
		btn_search = (Button) findViewById(R.id.button1);
		lv_shop = (ListView) findViewById(R.id.ListView01);
		inflater = LayoutInflater.from(this);
		footView = inflater.inflate(R.layout.shop_list_footview, null);
		pb_footview = (ProgressBar) footView.findViewById(R.id.ProgressBar01);
		tv_more = (TextView) footView.findViewById(R.id.TextView01);
		lv_search_history = (ListView) findViewById(R.id.ListView02);
		ll_NoData = (LinearLayout) findViewById(R.id.linearLayout_noData);
		ll_NoData.setVisibility(View.GONE);
		btn_addShop = (Button) findViewById(R.id.button_addshop);
		btn_addShop.setOnClickListener(onClick());
		layout_search_clear = (LinearLayout) findViewById(R.id.linearLayout2);
		btn_clear = (Button) findViewById(R.id.button2);
		btn_clear.setOnClickListener(onClick());

		// 设定获取的数据
		searchKey = this.getIntent().getStringExtra("keywords");
		// With no keywords extra, or an empty one, the screen opens on the history list. Otherwise
		// page 1 is searched at once behind the progress dialog and the keyword is stored in
		// history.
		if (searchKey == null || searchKey.equals("")) {
			lv_search_history.setVisibility(View.VISIBLE);
			layout_search_clear.setVisibility(View.GONE);
			searchKey = edt_search.getText().toString();
		} else {
			lv_search_history.setVisibility(View.GONE);
			layout_search_clear.setVisibility(View.GONE);
			getDataFromNet(this, 1, searchKey, true);
			insertToSearchHistory(this, searchKey, new Date().getTime());
			// The history is reloaded after the insert so the new word is listed.
			getDataFromDB(this, false);
			edt_search.setText(searchKey);
		}
		// Puts the cursor after any text in the box.
		edt_search.setSelection(edt_search.getText().toString().length());
		// 设定监听器
		btn_search.setOnClickListener(onClick());
		lv_shop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 indexes listBean.list. The footer row's position equals the list size, so
				// the bounds check makes taps on the footer do nothing here.
				if (listBean != null) {
					ShopBean temp = null;
					if (listBean.list.size() > 0 && listBean.list != null) {
						if (arg2 < listBean.list.size()) {
							temp = listBean.list.get(arg2);
						}
					}
					if (temp != null) {
						// 将bean转换成string保存到数据库
						String content = temp.beanToString();
						// The shop is recorded only when getViewHistory returns false; the
						// database write runs on its own thread.
						if (!pre.getViewHistory()) {
							insertIntoRecentlyHistory(ShopSearchActivity.this,
									temp.getId(), content, new Date().getTime());
						}
						Intent intent = new Intent(ShopSearchActivity.this,
								ShopDetailActivity.class);
						intent.putExtra("shopid", temp.getId());
						startActivity(intent);
					}
				}
			}
		});
		footView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is cleared before the page check, so repeat taps are ignored while a
				// load is pending. For example, page 2 of 5 requests page 3.
				if (isFootViewClick) {
					isFootViewClick = false;
					if (listBean != null) {
						if (listBean.getPage() < listBean.getTotal()) {
							getDataFromNet(ShopSearchActivity.this, listBean
									.getPage() + 1, searchKey, false);
						}
					}
				}
			}
		});
		lv_search_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Tapping a history word only fills the box and moves the cursor to the end of the
				// word; the search starts from the button.
				if (arg2 < searchList.size()) {
					edt_search.setText(searchList.get(arg2).getKeyWord()
							.toString());
					edt_search.setSelection(searchList.get(arg2).getKeyWord()
							.toString().length());
				}
			}
		});
		edt_search.setOnClickListener(onClick());
	}

	/**
	 * One listener serves four views and tells them apart by view id. Each call builds a new
	 * instance, but all instances behave the same.
	 */
	private View.OnClickListener onClick() {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				// 搜索按钮
				case R.id.button1:
					ll_NoData.setVisibility(View.GONE);
					searchKey = edt_search.getText().toString();
					// An empty keyword only shows a toast; no request is sent and no history row
					// is written.
					if (searchKey.equals("")) {
						OtherManager.Toast(ShopSearchActivity.this,
								getString(R.string.search_null_notice));
					} else {
						lv_search_history.setVisibility(View.GONE);
						layout_search_clear.setVisibility(View.GONE);
						lv_shop.setVisibility(View.VISIBLE);
						// Hides the soft keyboard so the results list is not covered.
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(edt_search
								.getWindowToken(), 0);
						// A new search restarts at page 1 behind the full progress dialog and
						// replaces listBean.
						getDataFromNet(ShopSearchActivity.this,
								1, searchKey, true);
						insertToSearchHistory(ShopSearchActivity.this,
								searchKey, new Date().getTime());
						getDataFromDB(ShopSearchActivity.this, false);
					}
					break;
				case R.id.button2:// 清楚搜索历史
					// Deletes every history row on the main thread and then empties the shown
					// list. The message carries no object, so the handler keeps the emptied
					// searchList, refreshes the adapter and hides the clear bar.
					DBManager db = DBManager.open(ShopSearchActivity.this);
					db.deleteSearchHistory();
					searchList.clear();
					handler.sendEmptyMessage(DATAEXCEPTION_FINISH);
					break;
				case R.id.EditText01: {
					ll_NoData.setVisibility(View.GONE);
					// Tapping the box swaps the results for the history list. The clear bar is
					// shown only when at least one history word is loaded.
					lv_search_history.setVisibility(View.VISIBLE);
					if (searchList != null) {
						if (searchList.size() > 0) {
							layout_search_clear.setVisibility(View.VISIBLE);
						} else {
							layout_search_clear.setVisibility(View.GONE);
						}
					} else {
						layout_search_clear.setVisibility(View.GONE);
					}
					lv_shop.setVisibility(View.GONE);
				}
					break;
				case R.id.button_addshop: {
					Intent in_myShop = new Intent(ShopSearchActivity.this,
							MyShopActivity.class);
					startActivity(in_myShop);
				}
					break;
				default:
					break;
				}
			}
		};
		return clickListener;
	}

	/* 将店铺记录插入数据库 ************************** start ***************************** */
	private void insertIntoRecentlyHistory(final Context ctx,
			final String shopId, final String content, final long date) {
		// Updates the row for this shop id when one exists and inserts a row otherwise, so each
		// shop keeps a single row holding its latest content and time.
		new Thread() {
			public void run() {
				DBManager db = DBManager.open(ctx);
				Cursor cur = db.getOneRecentlyHistory(shopId);
				if (cur != null && cur.moveToFirst()) {
					db.updateRecentlyHistory(shopId, content, date);
				} else {
					db.insertToRecentlyHistory(shopId, content, date);
				}
				cur.close();
			}
		}.start();
	}

	/* 将店铺记录插入数据库 ************************** end ***************************** */

	// 从网络获取店铺列表
	private void getDataFromNet(final Context ctx, final int page,
			final String key, final boolean isFirst) {
		ll_NoData.setVisibility(View.GONE);
		// isFirst chooses the mode. True shows the full progress dialog and replaces the results;
		// false shows the footer spinner and appends a page.
		new Thread() {
			public void run() {
				if (isFirst) {
					handler.sendEmptyMessage(SHOW_PROGRESS);
				} else {
					handler.sendEmptyMessage(FOOTVIEW_PROGRESSBAR_VISIBLE);
				}
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("rtp", "SearchList");
				table.put("cityid", GloableData.cityid);
				table.put("uid", GloableData.uid);
				table.put("lat", String.valueOf(lat));
				table.put("lon", String.valueOf(lon));
				table.put("dis", "");
				table.put("key", key);
				table.put("page", String.valueOf(page));
				// The request asks the server for a gzip response and leaves the distance filter
				// empty.
				table.put("gzip", "1");
				GetNearbyListParser listParser = new GetNearbyListParser(ctx);
				GetNearbyListBean listBeanTemp = null;
				if (isFirst) {
					try {
						// The parsed page is assigned to listBean from this thread. SET_ADAPTER
						// then rebinds the list, and logos are fetched for indices 0 up to the new
						// size.
						listBean = listParser.getMsgFromNetwork(handler, "",
								table);
						if (listBean.list.size() == 0 || listBean.list == null) {
							handler.sendEmptyMessage(SHOW_NODATA_RESULT);
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(NETERROR_GOBACK);
					}
					handler.sendEmptyMessage(SET_ADAPTER);
					// 下载店铺logo
					DownloadImage_Shop(ctx, 0, listBean.list.size());
				} else {
					// Later pages are parsed into a separate bean. If the request fails,
					// NETERROR_DIALOG is sent and nothing is appended, so listBean keeps its
					// earlier pages.
					try {
						listBeanTemp = listParser.getMsgFromNetwork(handler,
								"", table);
					} catch (Exception e) {
						handler.sendEmptyMessage(NETERROR_DIALOG);
					}
					if (listBeanTemp != null) {
						// UPDATE_ADAPTER appends the page on the main thread, where the list is drawn.
						handler.obtainMessage(UPDATE_ADAPTER, listBeanTemp).sendToTarget();
					}
				}
			}
		}.start();
	}

	// 下载店铺列表logo
	private synchronized void DownloadImage_Shop(final Context ctx,
			final int start, final int end) {
		// onDestroy nulls the field, so the thread keeps the map it started with.
		final Map<String, Bitmap> bitMapList = this.bitMapList;
		// Fetches logos for list indices from start up to, but not including, end. Each icon is
		// stored as a file named by its key under GloableData.pictureBasePath, then decoded into
		// the map.
		new Thread() {
			public synchronized void run() {
				// The loop stops at whichever comes first, end or the current list size.
				for (int i = start; i < listBean.list.size() && i < end; i++) {
					String name = listBean.list.get(i).getIcon().substring(
							listBean.list.get(i).getIcon().lastIndexOf("/") + 1);
					// Skips icons that are already cached and entries whose icon URL is empty.
					if (bitMapList != null
							&& !bitMapList.containsKey(name)
							&& !(listBean.list.get(i).getIcon().equals(""))) {
						// 分两步：如果SD已经有该图片，读取；如果没有，从网络加载
						File file = new File(GloableData.pictureBasePath
								+ name);
						// A file already on storage is reused, so each icon is downloaded only
						// once.
						if (!file.exists()) {
							SdcardManager.Download(listBean.list.get(i)
									.getIcon(), file.getAbsolutePath());
						}
						// 读取SD
						if (bitMapList != null && !bitMapList.containsKey(name)) {
							bitMapList.put(name, BitmapFactory
									.decodeFile(file.getAbsolutePath()));
						}
					}
					// 下载过程中，更新界面
					if (i % 3 == 0 || i == (listBean.list.size() - 1)
							|| i == end - 1) {
						handler.sendEmptyMessage(UPDATE_SHOP_PICTURE);
					}
				}
			}
		}.start();
	}

	// 检测网络故障是否重试
	private void getAlertDialog(final boolean isFirst) {
		// Retry repeats the failed request: page 1 for a first search, or the page after
		// listBean's current page when loading more. Retry does nothing when searchKey is empty.
		// Both "go back" and the back key finish the activity.
		AlertDialog mDialog = new AlertDialog.Builder(this).setTitle(
				getString(R.string.notice)).setMessage(
				getString(R.string.error_net)).setPositiveButton(
				getString(R.string.retry),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (isFirst && !searchKey.equals("")) {
							getDataFromNet(ShopSearchActivity.this,
									1, searchKey, true);
						} else {
							if (!isFirst && listBean != null
									&& !searchKey.equals("")) {
								getDataFromNet(ShopSearchActivity.this, listBean
										.getPage() + 1, searchKey, false);
							}
						}
					}
				}).setNegativeButton(getString(R.string.goback),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
					return true;
				}
				return false;
			}
		}).create();
		mDialog.show();
	}

	// 从数据库中获取搜索的内容
	private void getDataFromDB(final Context ctx, final boolean isInitBottom) {
		ll_NoData.setVisibility(View.GONE);
		new Thread() {
			public void run() {
				// Reads every history row: column 1 is the keyword and column 2 the stored time.
				DBManager db = DBManager.open(ctx);
				Cursor cursor = db.getAllSearchHistory();
				// Every load fills a list of its own, which the handler puts in place of the shown
				// one, so it always matches the database rather than growing, and two loads do not
				// mix.
				ArrayList<SearchHistoryBean> searchList = new ArrayList<SearchHistoryBean>();
				if (cursor != null && cursor.moveToFirst()) {
					do {
						SearchHistoryBean bean = new SearchHistoryBean();
						bean.setKeyWord(cursor.getString(1));
						bean.setDate(cursor.getLong(2));
						searchList.add(bean);
					} while (cursor.moveToNext());
					cursor.close();
				}
				// SHOW_CLEAR_LAYOUT is queued before DATAEXCEPTION_FINISH, and the latter hides
				// the bar again. So after a search the clear bar ends up hidden.
				if (searchList != null && searchList.size() > 0) {
					handler.sendEmptyMessage(SHOW_CLEAR_LAYOUT);
				} else {
					handler.sendEmptyMessage(CANCLE_CLEAR_LAYOUT);
				}
				// true creates the history adapter through UPDATE_SEARCHDATA; false swaps the list
				// and refreshes the existing adapter through DATAEXCEPTION_FINISH.
				if (isInitBottom) {
					handler.obtainMessage(UPDATE_SEARCHDATA, searchList).sendToTarget();
				} else {
					handler.obtainMessage(DATAEXCEPTION_FINISH, searchList).sendToTarget();
				}
			}
		}.start();

	}

	// Stored before the history reload that follows it starts reading.
	private void insertToSearchHistory(final Context ctx, final String word,
			final long date) {
		// Runs on the calling thread, so the row exists by the time this method returns.
		DBManager db = DBManager.open(ctx);
		db.insertToSearchHistory(word, date);
	}

	// 拦截返回键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while the history list is showing finishes the activity when there are no results.
		// Otherwise it returns to the results list. The event is consumed in both cases, and any
		// other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& lv_search_history.getVisibility() == View.VISIBLE) {
			if (listBean.list.size() == 0) {
				finish();
			} else {
				lv_search_history.setVisibility(View.GONE);
				if (layout_search_clear.getVisibility() == View.VISIBLE) {
					layout_search_clear.setVisibility(View.GONE);
				}
				lv_shop.setVisibility(View.VISIBLE);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// 退出程序释放图片
	protected void onDestroy() {
		// Recycles every cached logo bitmap and empties the cache.
		super.onDestroy();
		isActivityRun = false;
		if (bitMapList != null) {
			// The download threads may still be adding to the map.
			synchronized (bitMapList) {
				for (Iterator<String> it = bitMapList.keySet().iterator(); it
						.hasNext();) {
					String key = it.next();
					if (bitMapList.get(key) != null
							&& !bitMapList.get(key).isRecycled()) {
						bitMapList.get(key).recycle();
					}
				}
				bitMapList.clear();
			}
			// The map is set to null here; a download thread still running keeps its own.
			bitMapList = null;
		}
	}

	// 店铺列表的适配器
	class MyAdapter extends BaseAdapter {
		/**
		 * A single holder field reused across getView calls; it is only meaningful within one
		 * call.
		 */
		Holder holder;

		@Override
		public int getCount() {
			// Counts loaded shops only; the footer row is not included.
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
			// A new row is inflated only when there is no recycled view; a recycled view carries
			// its holder in its tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.shop_item_activity,
						null);
				holder.image_cover = (ImageView) convertView
						.findViewById(R.id.ImageView01);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.TextView01);
				holder.tv_distance = (TextView) convertView
						.findViewById(R.id.TextView02);
				holder.tv_address = (TextView) convertView
						.findViewById(R.id.TextView03);
				holder.ratbar_star = (RatingBar) convertView
						.findViewById(R.id.RatingBar01);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			ShopBean bean = listBean.list.get(position);
			if (bean != null) {
				// 设定店铺logo
				String name = bean.getIcon().substring(
						bean.getIcon().lastIndexOf("/") + 1);
				if (bitMapList.containsKey(name)) {
					BitmapDrawable bitmapDrawable = new BitmapDrawable(
							bitMapList.get(name));
					holder.image_cover.setBackgroundDrawable(bitmapDrawable);
				} else {
					holder.image_cover
							.setBackgroundResource(R.drawable.null_shop_logo);
				}
				// 设定店铺等级
				if (!bean.getLev().equals("")) {
					if (bean.getLev().equals("0")) {
						holder.image_cover
								.setImageResource(R.drawable.shoppic_bg);
					} else {
						holder.image_cover.setImageResource(R.drawable.vip_bg);
					}
				} else {
					holder.image_cover
							.setImageResource(R.drawable.shoppic_bg);
				}
				// 设定店铺名称
				holder.tv_name.setText(bean.getName());
				// 设定店铺距离
				holder.tv_distance.setText(ShopSearchActivity.this
						.getResources().getString(R.string.str_distance_unit)
						+ bean.getDis()
						+ ShopSearchActivity.this.getResources().getString(
								R.string.str_kilometer));
				// 设定店铺地址
				holder.tv_address.setText(ShopSearchActivity.this
						.getResources().getString(R.string.str_shop_address)
						+ bean.getAdress());
				// 设定店铺评分
				holder.ratbar_star.setRating(bean.getStar());
			}
			return convertView;
		}
	}

	/**
	 * Keeps the row views of a shop item so recycled rows skip findViewById.
	 */
	class Holder {
		ImageView image_cover;
		TextView tv_name;
		TextView tv_distance;
		TextView tv_address;
		RatingBar ratbar_star;
	}

	// 搜索历史的适配器
	class SearchHistoryAdapter extends BaseAdapter {
		/**
		 * Resolves to SearchHistoryAdapter's own Holder, not the shop row Holder.
		 */
		Holder holder;

		@Override
		public int getCount() {
			return searchList.size();
		}

		@Override
		public Object getItem(int position) {
			return searchList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.list_dialog_item, null);
				holder.tv_word = (TextView) convertView
						.findViewById(R.id.list_dialog_item_TextView);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Reads searchList at call time, so replacing the list and notifying the adapter shows
			// the new words.
			holder.tv_word.setText(searchList.get(position).getKeyWord());
			return convertView;
		}

		class Holder {
			TextView tv_word;
		}
	}

	// 处理界面更新消息
	Handler handler = new Handler() {
		// The handler is created while the activity is constructed on the main thread, so this
		// method runs there. Every case is skipped once isActivityRun is false.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (isActivityRun) {
				switch (msg.what) {
				case SHOW_PROGRESS:
					progressDialog = new ProgressDialog(ShopSearchActivity.this);
					progressDialog.setMessage(getString(R.string.loading_notice));
					progressDialog.show();
					break;
				case SET_ADAPTER:// 设定适配器
					lv_shop.setVisibility(View.VISIBLE);
					lv_search_history.setVisibility(View.GONE);
					layout_search_clear.setVisibility(View.GONE);
					// The footer is added only once. It is removed when the last page is reached,
					// for example page 3 of 3.
					if (lv_shop.getFooterViewsCount() < 1) {
						lv_shop.addFooterView(footView);
					}
					myAdapter = new MyAdapter();
					lv_shop.setAdapter(myAdapter);
					progressDialog.cancel();
					if (listBean.getPage() >= listBean.getTotal()) {
						lv_shop.removeFooterView(footView);
					}
					break;
				case UPDATE_SHOP_PICTURE:// 更新listview
					if (myAdapter != null)
						myAdapter.notifyDataSetChanged();
					break;
				case FOOTVIEW_PROGRESSBAR_VISIBLE:
					pb_footview.setVisibility(View.VISIBLE);
					tv_more.setVisibility(View.GONE);
					// The search button is disabled while a page loads and enabled again by
					// UPDATE_ADAPTER.
					btn_search.setClickable(false);
					break;
				case DATA_EXCEPTION:
					OtherManager.Toast(ShopSearchActivity.this, getResources()
							.getString(R.string.str_data_exception));
					break;
				case NO_DATA:
					OtherManager.Toast(ShopSearchActivity.this, getResources()
							.getString(R.string.str_data_null));
					break;
				case UPDATE_ADAPTER:// 更新listview
					GetNearbyListBean next = (GetNearbyListBean) msg.obj;
					// The page number is copied from the new response before its items are
					// appended, so the footer checks below compare the new page against the total.
					listBean.setPage(next.getPage());
					// 将下一页返回的网络数据添加到listview
					int length = listBean.list.size();
					// length is the old size, so only the newly appended shops are queued for logo
					// download.
					listBean.list.addAll(next.list);
					// 开始下载下一页的图片
					DownloadImage_Shop(ShopSearchActivity.this, length, listBean.list.size());
					if (myAdapter != null) {
						myAdapter.notifyDataSetChanged();
					}
					pb_footview.setVisibility(View.GONE);
					tv_more.setVisibility(View.VISIBLE);
					if (listBean.getPage() >= listBean.getTotal()) {
						lv_shop.removeFooterView(footView);
					}
					isFootViewClick = true;
					btn_search.setClickable(true);
					break;
				case NETERROR_GOBACK:
					// Closes the first-search progress dialog before offering retry.
					progressDialog.cancel();
					getAlertDialog(true);
					break;
				case NETERROR_DIALOG:
					// Restores the footer text and re-enables footer clicks so the page can be
					// requested again.
					pb_footview.setVisibility(View.GONE);
					tv_more.setVisibility(View.VISIBLE);
					isFootViewClick = true;
					getAlertDialog(false);
					break;
				case UPDATE_SEARCHDATA:
					// Installs the freshly read list and a new adapter bound to it.
					searchList = (ArrayList<SearchHistoryBean>) msg.obj;
					adapter = new SearchHistoryAdapter();
					lv_search_history.setAdapter(adapter);
					break;
				case NOTICE_NOTEXT:
					OtherManager.Toast(ShopSearchActivity.this, getString(R.string.search_null_notice));
					break;
				case DATAEXCEPTION_FINISH:
					// A null object, sent by the clear button, keeps the current list; a database
					// load supplies its new list here.
					if (msg.obj != null) {
						searchList = (ArrayList<SearchHistoryBean>) msg.obj;
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					layout_search_clear.setVisibility(View.GONE);
					break;
				case SHOW_CLEAR_LAYOUT:
					layout_search_clear.setVisibility(View.VISIBLE);
					break;
				case CANCLE_CLEAR_LAYOUT:
					layout_search_clear.setVisibility(View.GONE);
					break;
				case SHOW_NODATA_RESULT:
					ll_NoData.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		};// end handleMessage();
	};// end handler
}
