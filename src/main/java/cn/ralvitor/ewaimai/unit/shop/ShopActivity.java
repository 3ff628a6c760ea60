/*
 * Shows a list of nearby shops with a header of up to four ad images and a footer that loads the
 * next page. Background threads fetch shop pages and ads through parsers and post integer message
 * codes to `handler`, which changes the views on the main thread. `listBean` is shared by the
 * fetch threads, the handler and the adapter. Shop logos are downloaded into `bitMapList`, keyed
 * by file name, and the adapter reads them from there. `init()` must run before any fetch, since
 * the handler touches views it creates, and `isActivityRun` stops the handler after `onDestroy`.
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
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.WebViewActivity;
import cn.ralvitor.ewaimai.bean.GetNearbyListBean;
import cn.ralvitor.ewaimai.bean.ShopBean;
import cn.ralvitor.ewaimai.bean.TopAdBean;
import cn.ralvitor.ewaimai.bean.TopAdListBean;
import cn.ralvitor.ewaimai.common.EActivity;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.common.ResizePicture;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.manager.DBManager;
import cn.ralvitor.ewaimai.manager.OtherManager;
import cn.ralvitor.androidapi.moreandabout.SdcardManager;
import cn.ralvitor.ewaimai.unit.myshop.MyShopActivity;
import cn.ralvitor.ewaimai.xmlparser.GetNearbyListParser;
import cn.ralvitor.ewaimai.xmlparser.GetTopAdParser;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * 附近商家列表Activity
 */

public class ShopActivity extends EActivity
{
	private LayoutInflater inflater;
	private ListView lv_shop;
	private View headView, footView;
	private ImageView iv_advertisement1, iv_advertisement2, iv_advertisement3, iv_advertisement4;
	private ProgressBar foot_pb;
	private TextView foot_tv_more;
	private Preferences preference;
	private LinearLayout ll_NoData;
	private Button btn_addShop;

	private double lat, lon;
	private ProgressDialog progressDialog;
	private MyAdapter myAdapter;
	/**
	 * Set true only by message 15 with a null result; the header notice retries on a click only
	 * while this is true.
	 */
	private boolean isHouTaiReadNetError = false;// 后台读网取数据是否失败的标志
	private TextView tv_readNetOrNetErrorNotice;
	private TopAdListBean topAdListBean = new TopAdListBean();
	/**
	 * Width passed to `ResizePicture` for each ad image; `onCreate` replaces the default with half
	 * the display width.
	 */
	private float f_adPic_width = 145;
	private GetNearbyListBean listBean = new GetNearbyListBean();
	/**
	 * Cleared in `onDestroy`; the handler then ignores every message, so late background results
	 * touch no views.
	 */
	private boolean isActivityRun = true;// 该Activity是否正在运行
	/**
	 * False while a next-page request is in flight; message 14 sets it back to true, which
	 * re-enables the footer.
	 */
	private boolean isFootViewClick = true;// 防重复点击
	private Map<String, Bitmap> bitMapList = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_activity);
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// Integer division of the pixel width, e.g. 720 gives 360 and 721 also gives 360.
		f_adPic_width = display.getWidth() / 2;
		init();
		// Page 1 as a first load: the handler shows the progress dialog, and the cache may be used
		// when the network fails.
		getDataFromNet(this, 1, true, true);
		getTopAd(this);
	}

	// 初始化控件
	private void init()
	{
		lv_shop = (ListView) findViewById(R.id.ListView01);
		inflater = LayoutInflater.from(this);
		headView = inflater.inflate(R.layout.shop_list_headview, null);
		iv_advertisement1 = (ImageView) headView.findViewById(R.id.ImageView01);
		iv_advertisement2 = (ImageView) headView.findViewById(R.id.ImageView02);
		iv_advertisement3 = (ImageView) headView.findViewById(R.id.ImageView03);
		iv_advertisement4 = (ImageView) headView.findViewById(R.id.ImageView04);
		tv_readNetOrNetErrorNotice = (TextView) headView.findViewById(R.id.textView1);
		tv_readNetOrNetErrorNotice.setVisibility(View.GONE);
		tv_readNetOrNetErrorNotice.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isHouTaiReadNetError)
				{
					isHouTaiReadNetError = false;
					tv_readNetOrNetErrorNotice.setVisibility(View.GONE);
					getDataFromNet(ShopActivity.this, 1, true, true);
					getTopAd(ShopActivity.this);
				}
			}
		});
		// 目前广告位置只能容纳两个广告
		iv_advertisement3.setVisibility(View.GONE);
		iv_advertisement4.setVisibility(View.GONE);
		footView = inflater.inflate(R.layout.shop_list_footview, null);
		foot_pb = (ProgressBar) footView.findViewById(R.id.ProgressBar01);
		foot_tv_more = (TextView) footView.findViewById(R.id.TextView01);
		ll_NoData = (LinearLayout) findViewById(R.id.linearLayout1);
		ll_NoData.setVisibility(View.GONE);
		btn_addShop = (Button) findViewById(R.id.button1);
		// 用户所在位置的经纬度
		lat = GloableData.nowAddressBean.lat;
		lon = GloableData.nowAddressBean.lon;
		preference = Preferences.getInstance(this);
		// 添加lv_shop的FootView&HeadView
		lv_shop.addFooterView(footView);
		lv_shop.addHeaderView(headView);
		// 列表点击事件
		lv_shop.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// Adapter position 0 is the header view, which opens no shop.
				if (arg2 != 0 && listBean != null)
				{
					ShopBean temp = null;
					// Size is read before the null check, so this guard only protects against a
					// position past the list, not a null one.
					if (listBean.list.size() >= arg2 && listBean.list != null)
					{
						// Position 0 is the header view, so list item n sits at adapter position n
						// + 1. The footer gives arg2 == list size + 1, past the end of the list, so
						// it opens nothing.
						temp = listBean.list.get(arg2 - 1);
					}

					// 数据合法性的判断
					if (temp != null)
					{
						String content = temp.beanToString();
						// 看是否需要存历史记录
						if (!preference.getViewHistory())
						{
							insertIntoRecentlyHistory(ShopActivity.this, temp.getId(), content, new Date().getTime());
						}
						Intent intent = new Intent(ShopActivity.this, ShopDetailActivity.class);
						intent.putExtra("shopid", temp.getId());
						startActivity(intent);
					}
				}
			}
		});
		// FootView事件设置
		footView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 防止重复点击
				if (isFootViewClick && listBean != null && listBean.getPage() < listBean.getTotal())
				{
					foot_pb.setVisibility(View.VISIBLE);
					foot_tv_more.setVisibility(View.GONE);
					isFootViewClick = false;
					// Not a first load: no progress dialog and no cache; the result comes back as
					// message 14.
					getDataFromNet(ShopActivity.this, listBean.getPage() + 1, false, false);
				}
			}
		});
		// 新加按钮事件设置
		btn_addShop.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent in_myShop = new Intent(ShopActivity.this, MyShopActivity.class);
				startActivity(in_myShop);
			}
		});
		// 顶部广告点击事件
		iv_advertisement1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TopAdOnClick(0);
			}
		});
		iv_advertisement2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TopAdOnClick(1);
			}
		});
		iv_advertisement3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TopAdOnClick(2);
			}
		});
		iv_advertisement4.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TopAdOnClick(3);
			}
		});
	}

	/* 顶部广告点击事件 */
	private void TopAdOnClick(int position)
	{
		// Index guard, so a click on an ad slot with no loaded ad does nothing; an unknown ad type
		// is also ignored.
		if (topAdListBean != null && topAdListBean.list.size() > position)
		{
			/*
			 * 1表示商家详情页,2表示外链页,3表示关键字商家列表
			 */
			if (topAdListBean.list.get(position).getAdType().equals("1"))
			{// 商家
				Intent in = new Intent(ShopActivity.this, ShopDetailActivity.class);
				in.putExtra("shopid", topAdListBean.list.get(position).getAdRes());
				startActivity(in);
			}
			else if (topAdListBean.list.get(position).getAdType().equals("2"))
			{// 外链
				Intent in = new Intent(ShopActivity.this, WebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", topAdListBean.list.get(position).getAdName());
				bundle.putString("linkUrl", topAdListBean.list.get(position).getAdRes());
				in.putExtras(bundle);
				startActivity(in);
			}
			else if (topAdListBean.list.get(position).getAdType().equals("3"))
			{// 关键字
				Intent in = new Intent(ShopActivity.this, ShopSearchActivity.class);
				in.putExtra("keywords", topAdListBean.list.get(position).getAdRes());
				startActivity(in);
			}
		}
	}

	// 商家浏览历史存入数据库中的方法
	private void insertIntoRecentlyHistory(final Context ctx, final String shopId, final String content, final long date)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// Upsert: inserts when no row exists for the shop id, otherwise updates its
				// content and time. It runs on its own thread so the database work stays off the
				// UI thread.
				DBManager db = DBManager.open(ctx);
				Cursor cur = db.getOneRecentlyHistory(shopId);
				if (cur == null || !cur.moveToFirst())
				{
					db.insertToRecentlyHistory(shopId, content, date);
				}
				else
				{
					db.updateRecentlyHistory(shopId, content, date);
				}
				if (cur != null)
				{
					cur.close();
				}
			}
		}.start();
	}

	/**
	 * 初始化数据的方法
	 * 
	 * @param ctx
	 * @param page
	 * @param isFirst
	 * @param isNeedReadCache
	 *            是否需要在无网的情况读取缓存
	 */
	private void getDataFromNet(final Context ctx, final int page, final boolean isFirst, final boolean isNeedReadCache)
	{
		// Hides the empty-list panel before every fetch; message 12 shows it again if the result
		// is empty.
		ll_NoData.setVisibility(View.GONE);
		new Thread()
		{
			public void run()
			{
				if (isFirst)
				{
					// Only first loads send 10, which creates the progress dialog that messages 11
					// and 12 cancel.
					handler.sendEmptyMessage(10);
				}
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("rtp", "GetNearbyList");
				table.put("cityid", GloableData.cityid);
				table.put("uid", GloableData.uid);
				table.put("lat", String.valueOf(lat));
				table.put("lon", String.valueOf(lon));
				table.put("dis", "");
				table.put("orderBy", "2");
				table.put("page", String.valueOf(page));
				table.put("gzip", "1");
				GetNearbyListParser listParser = new GetNearbyListParser(ctx);
				if (isFirst)
				{
					try
					{
						if (isNeedReadCache)
						{
							// Assigns the shared `listBean` from this thread; the cache key is the
							// city id followed by "nearbyShopList".
							listBean = listParser.getMsgDBandNetwork(handler, GloableData.cityid + "nearbyShopList", table);
						}
						else
						{
							listBean = listParser.getMsgFromNetwork(handler, GloableData.cityid + "nearbyShopList", table);
						}
						// Message 12 is posted before the logo download starts, so rows first
						// appear with the placeholder logo.
						handler.sendEmptyMessage(12);
						DownloadImage_Shop(ctx, 0, listBean.list.size());
					}
					catch (Exception e)
					{
						// Any failure in the first load opens the retry dialog through message 11.
						handler.sendEmptyMessage(11);
					}
				}
				else
				{
					try
					{
						GetNearbyListBean listBeanTemp = listParser.getMsgFromNetwork(handler, "nearbyShopList", table);
						// Message 14 appends the page on the main thread; with a null result it
						// only resets the footer.
						handler.obtainMessage(14, listBeanTemp).sendToTarget();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						handler.sendEmptyMessage(14);
					}
				}
			}
		}.start();
	}

	/* 下载商家图片（这里下载是为了防止商家图片出现重复的情况） */
	private synchronized void DownloadImage_Shop(final Context ctx, final int start, final int end)
	{
		new Thread()
		{
			public synchronized void run()
			{
				// The size is read on every pass because message 14 can append to the list while
				// this loop runs.
				for (int i = start; i < listBean.list.size() && i < end; i++)
				{
					/**
					 * 先从图片池中取得图片，如果图片池中有，则不下载，如果没有，则判读是否有文件，
					 * 如果有再解析到图片池中否则再下载到SD卡中，从而解析到图片池中
					 */
					String name = listBean.list.get(i).getIcon().substring(listBean.list.get(i).getIcon().lastIndexOf("/") + 1);
					// 图片池中没有，则判读是否有文件
					if ((bitMapList != null && !bitMapList.containsKey(name) && !listBean.list.get(i).getIcon().equals("")))
					{
						// 判断文件是否存在,不存在则下载,否则直接解析到图片池中
						File file = new File(GloableData.pictureBasePath + name);
						// Files are named by the URL's last segment, so a logo already on storage
						// is decoded without a download.
						if (!file.exists())
						{
							SdcardManager.Download(listBean.list.get(i).getIcon(), file.getAbsolutePath());
						}
						// 再次判断一下
						if (bitMapList != null && !bitMapList.containsKey(name))
						{
							bitMapList.put(name, BitmapFactory.decodeFile(file.getAbsolutePath()));
						}
					}
					// Refreshes the list after every third index and at the end of the range, e.g.
					// start 0 and end 10 post message 13 at i = 0, 3, 6 and 9.
					if (i % 3 == 0 || i == listBean.list.size() - 1 || i == end - 1)
					{
						handler.sendEmptyMessage(13);
					}
				}
			}
		}.start();
	}

	// 手机键盘发起的响应
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean b = false;
		// Back finishes this activity directly instead of using the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			b = true;
		}
		else
		{
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	/** 找到顶部广告的方法 **/
	public void getTopAd(final Context ctx)
	{
		// Loads up to two ads on a thread: first from the cache database, then from the network.
		// Each phase downloads any missing image, resizes it to `f_adPic_width` by 70, and posts
		// message 91 with the ad index, so network images replace cached ones.
		new Thread()
		{
			public void run()
			{
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("rtp", "GetTopAd");
				table.put("cityid", GloableData.cityid);
				table.put("uid", GloableData.uid);
				table.put("lat", String.valueOf(GloableData.nowAddressBean.lat));
				table.put("lon", String.valueOf(GloableData.nowAddressBean.lon));
				table.put("reqtype", "2");
				table.put("client", "and");
				table.put("count", "2");
				table.put("gzip", "1");

				GetTopAdParser gtap = new GetTopAdParser(ctx, "topAd_shopActivity");
				try
				{
					/* 读DB广告 */
					topAdListBean = gtap.getMsgFromCacheDB(handler, "", table);
					// A null cache result skips straight to the network phase.
					if (topAdListBean != null)
					{
						for (int i = 0; i < topAdListBean.list.size(); i++)
						{
							String name = topAdListBean.list.get(i).getAdPic().substring(topAdListBean.list.get(i).getAdPic().lastIndexOf("/") + 1);
							File file = new File(GloableData.pictureBasePath + name);
							if (!file.exists())
							{
								SdcardManager.Download(topAdListBean.list.get(i).getAdPic(), file.getAbsolutePath());
							}
							ResizePicture rp = new ResizePicture(file.getAbsolutePath(), f_adPic_width, 70);
							topAdListBean.list.get(i).drawable = rp.getDrawable();
							// `arg1` carries the ad index; the handler looks the ad up in
							// `topAdListBean` when the message is handled, by which time the
							// network result may have replaced the list.
							Message msg = new Message();
							msg.what = 91;
							msg.arg1 = i;
							handler.sendMessage(msg);
						}
					}
					/* 据DB广告拿网络广告并下载广告图片以及加入相应的Message中去 */
					topAdListBean = gtap.getMsgFromNetwork(handler, "", table);
					if (topAdListBean != null)
					{
						for (int i = 0; i < topAdListBean.list.size(); i++)
						{
							String name = topAdListBean.list.get(i).getAdPic().substring(topAdListBean.list.get(i).getAdPic().lastIndexOf("/") + 1);
							File file = new File(GloableData.pictureBasePath + name);
							if (!file.exists())
							{
								SdcardManager.Download(topAdListBean.list.get(i).getAdPic(), file.getAbsolutePath());
							}
							ResizePicture rp = new ResizePicture(file.getAbsolutePath(), f_adPic_width, 70);
							topAdListBean.list.get(i).drawable = rp.getDrawable();
							Message msg = new Message();
							msg.what = 91;
							msg.arg1 = i;
							handler.sendMessage(msg);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}

	/********************************************************************************
	 * 处理后台返回的消息
	 *******************************************************************************/
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// All message codes, including the progress dialog, are dropped once the activity is
			// destroyed.
			if (isActivityRun)
			{// 只有在该Activity正在运行时，才解析显示后台返回的数据
				switch (msg.what)
				{
					case 10:
						// Each message 10 creates a new dialog and shows the header notice with
						// the loading background.
						progressDialog = new ProgressDialog(ShopActivity.this);
						progressDialog.setMessage(getString(R.string.loading_notice));
						progressDialog.show();
						tv_readNetOrNetErrorNotice.setBackgroundResource(R.drawable.offline_1);
						tv_readNetOrNetErrorNotice.setVisibility(View.VISIBLE);
						break;
					case 11:
						progressDialog.cancel();
						getAlertDialog(true);
						break;
					case 12:
						progressDialog.cancel();
						if (listBean != null)
						{
							// The footer may have been removed after the last page, so a reload
							// adds it back before the new adapter is set.
							if (lv_shop.getFooterViewsCount() <= 0)
							{
								lv_shop.addFooterView(footView);
							}
							myAdapter = new MyAdapter();
							lv_shop.setAdapter(myAdapter);
							foot_pb.setVisibility(View.GONE);
							foot_tv_more.setVisibility(View.VISIBLE);
							// On the last page the footer is removed, e.g. page 3 with total 3.
							if (listBean.getPage() >= listBean.getTotal())
							{
								if (lv_shop.getFooterViewsCount() > 0)
									lv_shop.removeFooterView(footView);
							}
							// An empty result swaps the list for the panel with the add-shop
							// button.
							if (listBean.list.size() <= 0)
							{
								ll_NoData.setVisibility(View.VISIBLE);
								lv_shop.setVisibility(View.GONE);
							}
							else
							{
								lv_shop.setVisibility(View.VISIBLE);
								ll_NoData.setVisibility(View.GONE);
							}
						}
						else
						{
							OtherManager.Toast(ShopActivity.this, "获取数据失败");
						}
						break;
					case 13:
						if (myAdapter != null)
						{
							myAdapter.notifyDataSetChanged();
						}
						// 继续执行case 14的处理
					case 14:
						// Message 13 and the failure path of the next-page fetch carry no object,
						// so only the footer reset and the refresh below run.
						GetNearbyListBean next = (GetNearbyListBean) msg.obj;
						if (next != null)
						{
							listBean.setPage(next.getPage());
							listBean.setTotal(next.getTotal());
							// The old size is where the new page starts, e.g. 20 rows plus 20 new
							// ones download logos for indexes 20 to 39.
							int length = listBean.list.size();
							listBean.list.addAll(next.list);
							DownloadImage_Shop(ShopActivity.this, length, listBean.list.size());
						}
						foot_pb.setVisibility(View.GONE);
						foot_tv_more.setVisibility(View.VISIBLE);
						if (myAdapter != null)
						{
							myAdapter.notifyDataSetChanged();
						}
						if (listBean.getPage() >= listBean.getTotal())
						{
							lv_shop.removeFooterView(footView);
						}
						// Re-enables the footer for the next page request.
						isFootViewClick = true;
						break;
					case 15:
						// Expects a `GetNearbyListBean` in `obj`: a non-null one replaces the list
						// contents in place, and null turns the header notice into a retry button.
						GetNearbyListBean gnlb = (GetNearbyListBean) msg.obj;
						if (gnlb != null)
						{
							if (listBean == null)
							{
								listBean = new GetNearbyListBean();
							}
							listBean.setPage(gnlb.getPage());
							listBean.setTotal(gnlb.getTotal());
							listBean.list.clear();
							listBean.list.addAll(gnlb.list);
							tv_readNetOrNetErrorNotice.setVisibility(View.GONE);
							// Posts message 12 so the adapter and footer are rebuilt by the same
							// code as a first load.
							handler.sendEmptyMessage(12);
							DownloadImage_Shop(ShopActivity.this, 0, listBean.list.size());
						}
						else
						{
							isHouTaiReadNetError = true;
							tv_readNetOrNetErrorNotice.setBackgroundResource(R.drawable.offline);
							tv_readNetOrNetErrorNotice.setVisibility(View.VISIBLE);
						}
						break;
					case 16:
						tv_readNetOrNetErrorNotice.setVisibility(View.GONE);
						break;
					case 91:/* 刷新顶部广告 */
							// 注意：iv_advertisement1=广告1,iv_advertisement2=广告2,
							// iv_advertisement3=广告3,iv_advertisement4=广告4;
						if (msg.arg1 >= 4 || topAdListBean == null || topAdListBean.list.size() <= msg.arg1)
						{
							// Only four ad image views exist, and the index must still exist in
							// the current ad list.
							return;
						}
						TopAdBean tb = topAdListBean.list.get(msg.arg1);
						switch (msg.arg1)
						{
							case 0:
								if (tb.drawable != null)
									iv_advertisement1.setBackgroundDrawable(tb.drawable);
								break;
							case 1:
								if (tb.drawable != null)
									iv_advertisement2.setBackgroundDrawable(tb.drawable);
								break;
							case 2:
								if (tb.drawable != null)
								{
									// Slots 3 and 4 are hidden in `init` and become visible only
									// when their ad has an image.
									iv_advertisement3.setVisibility(View.VISIBLE);
									iv_advertisement3.setBackgroundDrawable(tb.drawable);
								}
								break;
							case 3:
								if (tb.drawable != null)
								{
									iv_advertisement4.setVisibility(View.VISIBLE);
									iv_advertisement4.setBackgroundDrawable(tb.drawable);
								}
								break;
						}
						break;
					default:
						break;
				}
			}
		}
	};

	class MyAdapter extends BaseAdapter
	{
		/**
		 * Reassigned on every `getView` call, either to a new holder or to the one tagged on the
		 * recycled view.
		 */
		Holder holder;

		@Override
		public int getCount()
		{
			// Counts shop rows only; the ListView adds the header and footer positions around
			// them.
			return listBean.list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return listBean.list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				holder = new Holder();
				convertView = inflater.inflate(R.layout.shop_item_activity, null);
				holder.image_cover = (ImageView) convertView.findViewById(R.id.ImageView01);
				holder.tv_name = (TextView) convertView.findViewById(R.id.TextView01);
				holder.tv_distance = (TextView) convertView.findViewById(R.id.TextView02);
				holder.tv_address = (TextView) convertView.findViewById(R.id.TextView03);
				holder.ratbar_star = (RatingBar) convertView.findViewById(R.id.RatingBar01);
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder) convertView.getTag();
			}
			ShopBean bean = listBean.list.get(position);
			if (bean != null)
			{
				// Uses the same file-name key that `DownloadImage_Shop` stores under; until the
				// download finishes, the row shows the placeholder logo.
				String name = bean.getIcon().substring(bean.getIcon().lastIndexOf("/") + 1);
				if (bitMapList.containsKey(name))
				{
					BitmapDrawable bitmapDrawable = new BitmapDrawable(bitMapList.get(name));
					holder.image_cover.setBackgroundDrawable(bitmapDrawable);
				}
				else
				{
					holder.image_cover.setBackgroundResource(R.drawable.null_shop_logo);
				}
				// The overlay image sits above the logo background: level "0" or an empty level
				// gives `shoppic_bg`, and any other level gives `vip_bg`.
				if (!bean.getLev().equals(""))
				{
					if (bean.getLev().equals("0"))
					{
						holder.image_cover.setImageResource(R.drawable.shoppic_bg);
					}
					else
					{
						holder.image_cover.setImageResource(R.drawable.vip_bg);
					}
				}
				else
				{
					holder.image_cover.setImageResource(R.drawable.shoppic_bg);
				}
				holder.tv_name.setText(bean.getName());
				// The distance unit label, the distance value and the kilometer label are joined
				// into one text.
				holder.tv_distance.setText(getResources().getString(R.string.str_distance_unit) + bean.getDis() + getResources().getString(R.string.str_kilometer));
				holder.tv_address.setText(getResources().getString(R.string.str_shop_address) + bean.getAdress());
				holder.ratbar_star.setRating(bean.getStar());
			}
			return convertView;
		}
	}

	class Holder
	{
		ImageView image_cover;
		TextView tv_name, tv_distance, tv_address;
		RatingBar ratbar_star;
	}

	// 网络问题提示框
	private void getAlertDialog(final boolean isFirst)
	{
		// Retry reloads page 1 with the cache when `isFirst` is true; otherwise it asks for the
		// page after the last loaded one. Cancel only closes the dialog.
		new AlertDialog.Builder(ShopActivity.this).setTitle(getString(R.string.notice)).setMessage(getString(R.string.error_net)).setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (isFirst)
				{
					getDataFromNet(ShopActivity.this, 1, true, true);
				}
				else if (listBean != null)
				{
					getDataFromNet(ShopActivity.this, listBean.getPage() + 1, false, false);
				}
			}
		}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The handler is stopped before the bitmaps are recycled, so no later refresh draws a
		// recycled bitmap.
		isActivityRun = false;
		if (bitMapList != null)
		{
			// The download threads may still be adding to the map.
			synchronized (bitMapList)
			{
				Iterator<String> it = bitMapList.keySet().iterator();
				while (it.hasNext())
				{
					String key = it.next();
					// Recycles each bitmap that is present and not yet recycled, then empties the
					// map.
					if (bitMapList.get(key) != null && !bitMapList.get(key).isRecycled())
					{
						bitMapList.get(key).recycle();
					}
					;
				}
				bitMapList.clear();
			}
		}
		;
	}
}
