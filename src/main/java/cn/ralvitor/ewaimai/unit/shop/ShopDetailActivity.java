/*
 * Shows one shop's details and a paged list of its comments. From this screen the user can mark or
 * unmark the shop as a favourite, dial it, open a correction screen or a map, and go on to its
 * dishes. Each network call runs on a new thread and posts a numbered message to handler, which
 * updates views on the main thread only while isActivityRun is true. onCreate starts the detail
 * request; its success message loads the first comment page, and a separate download fills in the
 * logo. detailBean and commentListBean are shared by these threads and the handler, onDestroy
 * writes detailBean to the cache database, and the back key returns whether the favourite toggle
 * was tapped.
 */
package cn.ralvitor.ewaimai.unit.shop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.bean.CollectShopBean;
import cn.ralvitor.ewaimai.bean.GetShopContsListBean;
import cn.ralvitor.ewaimai.bean.ShopContBean;
import cn.ralvitor.ewaimai.bean.ShopDetailBean;
import cn.ralvitor.ewaimai.common.EActivity;
import cn.ralvitor.ewaimai.common.EtouchException;
import cn.ralvitor.ewaimai.common.FormatParameters;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.manager.NetManager;
import cn.ralvitor.ewaimai.manager.OtherManager;
import cn.ralvitor.androidapi.moreandabout.SdcardManager;
import cn.ralvitor.ewaimai.storage.Store;
import cn.ralvitor.ewaimai.unit.dish.DishActivity;
import cn.ralvitor.ewaimai.unit.dish.DishListActivity;
import cn.ralvitor.ewaimai.xmlparser.CollectShopParser;
import cn.ralvitor.ewaimai.xmlparser.GetShopContsListParse;
import cn.ralvitor.ewaimai.xmlparser.GetShopDetailsParser;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class ShopDetailActivity extends EActivity {

	// control
	private ImageView iv_logo;
	private Button btn_kancaidan, btn_dianwaimai, btn_jiucuo,btn_phone;
	private ToggleButton togbtn_collect;
	private TextView tv_per_people_price;
	private TextView tv_waimai_time, tv_waimai_price, tv_waimai_scope,
			tv_waimai_introduction, tv_address, tv_phone, tv_introduction,
			tv_recommend, tv_title, tv_readNetErrorNowViewIsCache;
	/**
	 * Comment rows are shown through this custom layout's setAdpter rather than a ListView, so the
	 * rows are rebuilt from the adapter whenever it is set again.
	 */
	private LinearLayoutForListView lv_linearLayout;
	/**
	 * layout_more is the load-more footer under the comments; layout_buttons is made visible only
	 * once details have been set.
	 */
	private LinearLayout layout_more, layout_address, layout_phone,layout_buttons;
	
	private LinearLayout layout_waimai_scope, layout_comment;
	private LayoutInflater inflater;
	private ProgressBar foot_pb;
	private TextView foot_tv_more;
	private RatingBar ratingBar;
	// bean
	private ShopDetailBean detailBean = new ShopDetailBean();
	/**
	 * Replaced wholesale by the first comment page; each later page merges its page counters and
	 * appends its items.
	 */
	private GetShopContsListBean commentListBean = new GetShopContsListBean();
	private CollectShopBean collectBean = new CollectShopBean();

	private Preferences pre;
	private MyAdapter myAdapter;
	private ProgressDialog progressDialog;
	private String shopId = "";
	/**
	 * isActivityRun lets the handler drop messages once the activity is destroyed. isFootViewClic
	 * blocks a second load-more tap until message 13 resets it. isCollectStatusChanged is set by
	 * any toggle tap and returned to the caller on back.
	 */
	private boolean isActivityRun = true, isFootViewClic = true,isCollectStatusChanged = false;

	/**
	 * Worker threads post here by code: 11, 12 and 13 for comments; 21 to 25 for details, the logo
	 * and errors; 31, 32 and 34 for favourite results. Code 25 is not sent by this class and must
	 * carry a ShopDetailBean in msg.obj.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Threads still running after onDestroy may post messages; these are ignored rather
			// than touching views of a finished activity.
			if (isActivityRun) {
				switch (msg.what) {
				case 11:
					layout_more.setVisibility(View.VISIBLE);
					foot_pb.setVisibility(View.VISIBLE);
					foot_tv_more.setVisibility(View.GONE);
					break;
				case 12:
					// A new adapter is needed because the first page replaced the commentListBean
					// object the old adapter would otherwise have shown.
					myAdapter = new MyAdapter();
					lv_linearLayout.setAdpter(myAdapter);

					foot_pb.setVisibility(View.GONE);
					foot_tv_more.setVisibility(View.VISIBLE);

					// The footer stays only while pages remain: page 1 of total 3 keeps it
					// visible, and page 3 of 3 hides it.
					if (commentListBean.getPage() >= commentListBean.getTotal()) {
						layout_more.setVisibility(View.GONE);
					} else {
						layout_more.setVisibility(View.VISIBLE);
					}

					if (commentListBean.list.size() > 0) {
						layout_comment.setVisibility(View.VISIBLE);
					} else {
						layout_comment.setVisibility(View.GONE);
					}
					break;
				case 13:

					// Setting the same adapter again makes the layout rebuild its rows, so items
					// appended by a later page appear.
					if (myAdapter != null) {
						lv_linearLayout.setAdpter(myAdapter);
					}

					foot_pb.setVisibility(View.GONE);
					foot_tv_more.setVisibility(View.VISIBLE);

					if (commentListBean.getPage() >= commentListBean.getTotal()) {
						layout_more.setVisibility(View.GONE);
					} else {
						layout_more.setVisibility(View.VISIBLE);
					}

					if (commentListBean.list.size() > 0) {
						layout_comment.setVisibility(View.VISIBLE);
					} else {
						layout_comment.setVisibility(View.GONE);
					}

					// Re-enables the footer, which was disabled by the tap that requested this
					// page.
					isFootViewClic = true;
					break;

				case 21:
					// A new dialog is created on each load; cases 22 and 24 cancel the most recent
					// one.
					progressDialog = new ProgressDialog(ShopDetailActivity.this);
					progressDialog.setMessage(getString(R.string.loading_notice));
					progressDialog.show();
					break;

				case 22:
					// getShopDetailFromNet posts 22 only when the parser returned; detailBean may
					// still be null here.
					if (detailBean != null) {
						// The dialog is closed only after the views are filled, and the first
						// comment page is then requested with isFirst true so it replaces the
						// list.
						setShopDetailsToView(detailBean);
						progressDialog.cancel();
						getCommentListFromNet(ShopDetailActivity.this, shopId,1, true);
					}else {
						OtherManager.Toast(ShopDetailActivity.this, getString(R.string.shop_detail_null));
					}

					break;
				
				case 23:
					if (detailBean != null) {
						// Posted after the logo file is decoded; decoding can yield no bitmap, and
						// then the default logo is shown.
						if (detailBean.bitMap == null) {
							iv_logo.setBackgroundResource(R.drawable.null_shop_logo);
						} else {
							BitmapDrawable dr = new BitmapDrawable(detailBean.bitMap);
							iv_logo.setBackgroundDrawable(dr);
						}
					}
					break;

				// The detail request failed. Retry reruns it, which posts 21 and opens a new
				// progress dialog, while the negative button or the back key closes the screen.
				// The comment footer is hidden because no comments were loaded.
				case 24:
					progressDialog.cancel();
					AlertDialog mdiDialog = new AlertDialog.Builder(ShopDetailActivity.this)
							.setTitle(getString(R.string.notice))
							.setMessage(getString(R.string.error_net))
							.setPositiveButton(getString(R.string.retry),new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											getShopDetailFromNet(ShopDetailActivity.this, shopId);
										}
									})
							.setNegativeButton(getString(R.string.goback),new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog,final int which) {
											finish();
										}
									}).setOnKeyListener(new DialogInterface.OnKeyListener() {

								@Override
								public boolean onKey(DialogInterface arg0,
										int arg1, KeyEvent arg2) {
									boolean flag = false;
									if (arg1 == KeyEvent.KEYCODE_BACK) {
										flag = true;
										finish();
									}
									return flag;
								}
							}).show();
					layout_more.setVisibility(View.GONE);
					break;
				
				case 25:
					// Only a bean for the shop already shown is taken. With the same icon URL, the
					// decoded bitmap moves over so no download is needed; with a new URL, the logo
					// is fetched again. A bean for another shop, or none, shows the notice that
					// the page is from cache, which reloads when tapped.
					ShopDetailBean sdb = (ShopDetailBean) msg.obj;
					if (sdb!=null && sdb.getId().equals(detailBean.getId())) {
						if (sdb.getIcon().equals(detailBean.getIcon())) {
							sdb.bitMap = detailBean.bitMap;
							detailBean = sdb;
						}else {
							detailBean = sdb;
							DownloadImage_Shop(ShopDetailActivity.this);
						}
						setShopDetailsToView(detailBean);	
					}else {
						tv_readNetErrorNowViewIsCache.setVisibility(View.VISIBLE);
					}
					
					break;
				// Posted after the server accepts removal from favourites; texts are blanked so
				// the toggle shows only its checked or unchecked look.
				case 31:
					togbtn_collect.setChecked(false);
					togbtn_collect.setText("");
					togbtn_collect.setTextOff("");
					togbtn_collect.setTextOn("");
					OtherManager.Toast(ShopDetailActivity.this, getResources().getString(R.string.shop_detail_cancel_sucessful));
					break;
				// Posted after the server accepts adding to favourites, the mirror of case 31.
				case 32:
					togbtn_collect.setChecked(true);
					togbtn_collect.setText("");
					togbtn_collect.setTextOn("");
					togbtn_collect.setTextOff("");
					OtherManager.Toast(ShopDetailActivity.this, getResources().getString(R.string.shop_detail_collect_sucessful));
					break;
				
				case 34:
					// The toggle flipped itself on the tap: it shows again what detailBean says.
					togbtn_collect.setChecked(detailBean.getIscoll().equals("1"));
					AlertDialog mDialog = new AlertDialog.Builder(ShopDetailActivity.this)
							.setTitle(getString(R.string.notice))
							.setMessage(getString(R.string.error_net))
							.setPositiveButton(getString(R.string.retry),new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int which) {
											// Retry asks again for the opposite of the stored
											// state, as the toggle tap does.
											if (detailBean.getIscoll().equals("0")) {
												getCollectFromNet(ShopDetailActivity.this, shopId, "1");
											}else if (detailBean.getIscoll().equals("1")) {
												getCollectFromNet(ShopDetailActivity.this, shopId, "0");
											}
										}
									})
							.setNegativeButton(getString(R.string.cancel), null).create();
					mDialog.show();
					break;
				}
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_detail_activity);

		// The shop id from the launching Intent is sent with every request made by this screen.
		shopId = getIntent().getStringExtra("shopid");
		pre = Preferences.getInstance(this);
		// Views must be bound before the request starts, since its messages write to them.
		init();
		getShopDetailFromNet(this, shopId);
	}

	/**
	 * Binds every view used by the handler and gives each clickable view a listener from
	 * onclick(); all the listeners share one switch on the view id.
	 */
	private void init() {
		tv_readNetErrorNowViewIsCache = (TextView)findViewById(R.id.textView9);
		tv_readNetErrorNowViewIsCache.setVisibility(View.GONE);
		iv_logo = (ImageView) findViewById(R.id.ImageView01);
		tv_per_people_price = (TextView) findViewById(R.id.TextView03);
		togbtn_collect = (ToggleButton) findViewById(R.id.ToggleButton01);
		btn_kancaidan = (Button) findViewById(R.id.Button02);
		btn_dianwaimai = (Button) findViewById(R.id.button3);
		btn_jiucuo = (Button) findViewById(R.id.button2);
		
		tv_waimai_time = (TextView) findViewById(R.id.TextView05);
		tv_waimai_price = (TextView) findViewById(R.id.TextView06);
		tv_waimai_scope = (TextView) findViewById(R.id.TextView07);
		layout_waimai_scope = (LinearLayout) findViewById(R.id.layout_fanwei);
		tv_waimai_introduction = (TextView) findViewById(R.id.TextView08);
		tv_address = (TextView) findViewById(R.id.TextView10);
		tv_phone = (TextView) findViewById(R.id.TextView11);
		tv_introduction = (TextView) findViewById(R.id.TextView12);
		tv_recommend = (TextView) findViewById(R.id.TextView13);
		lv_linearLayout = (LinearLayoutForListView) findViewById(R.id.my_list);
		layout_more = (LinearLayout) findViewById(R.id.LinearLayout11);
		layout_address = (LinearLayout) findViewById(R.id.LinearLayout12);
		layout_phone = (LinearLayout) findViewById(R.id.LinearLayout13);
		foot_pb = (ProgressBar) findViewById(R.id.ProgressBar01);
		foot_tv_more = (TextView) findViewById(R.id.TextView15);
		ratingBar = (RatingBar) findViewById(R.id.RatingBar01);
		inflater = LayoutInflater.from(this);
		layout_comment = (LinearLayout) findViewById(R.id.LinearLayout05);
		tv_title = (TextView) findViewById(R.id.TextView01);
		layout_buttons = (LinearLayout)findViewById(R.id.layout_hint);
		btn_phone = (Button)findViewById(R.id.button1);

		btn_jiucuo.setOnClickListener(onclick());
		togbtn_collect.setOnClickListener(onclick());
		btn_kancaidan.setOnClickListener(onclick());
		btn_dianwaimai.setOnClickListener(onclick());
		layout_waimai_scope.setOnClickListener(onclick());
		layout_more.setOnClickListener(onclick());
		layout_address.setOnClickListener(onclick());
		layout_phone.setOnClickListener(onclick());
		btn_phone.setOnClickListener(onclick());
		tv_readNetErrorNowViewIsCache.setOnClickListener(onclick());
	}

	private View.OnClickListener onclick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.ToggleButton01:
					// Requests the opposite of the stored state: "0" sends type "1" and "1" sends
					// type "0". detailBean changes only when the server replies with status
					// "1000", yet the result flag is set even if the request fails.
					if (detailBean.getIscoll().equals("0")) {
						getCollectFromNet(ShopDetailActivity.this, shopId, "1");
					}else if (detailBean.getIscoll().equals("1")) {
						getCollectFromNet(ShopDetailActivity.this, shopId, "0");
					}
					isCollectStatusChanged = true;
					break;
				
				case R.id.button1:
				case R.id.LinearLayout13:
					// Both the call button and the phone row land here. A background call-count
					// request is sent, then ACTION_DIAL opens the dialer with the number filled
					// in, so the user still places the call.
					if (detailBean != null) {
						if (!detailBean.getPh().equals("")) {
							getPhoneCount(ShopDetailActivity.this,shopId);
							Intent intent = new Intent("android.intent.action.DIAL",Uri.parse("tel:"+ detailBean.getPh()));
							startActivity(intent);
						}else {
							OtherManager.Toast(ShopDetailActivity.this, "您拨打的商店无电话");
						}
					}
					break;
				case R.id.button2:
					Intent shopJiucuo = new Intent(ShopDetailActivity.this, ShopJiucuoActivity.class);
					shopJiucuo.putExtra("shopId", shopId);
					startActivity(shopJiucuo);
					break;
				// The cache notice is tappable: it hides itself and reloads the details.
				case R.id.textView9:
					tv_readNetErrorNowViewIsCache.setVisibility(View.GONE);
					getShopDetailFromNet(ShopDetailActivity.this, shopId);
					break;
				// The scope row and the address row both open the map with the shop's name,
				// coordinates and delivery polygon.
				case R.id.layout_fanwei:
				case R.id.LinearLayout12:
					Intent showMapIntent = new Intent(ShopDetailActivity.this,ShowOnMapActivity.class);
					showMapIntent.putExtra("shopname", detailBean.getName());
					showMapIntent.putExtra("lat", detailBean.getLatitude());
					showMapIntent.putExtra("lon", detailBean.getLongitude());
					showMapIntent.putExtra("shoppoly", detailBean.getPoly());
					startActivity(showMapIntent);
					break;

				// Requests page + 1 only while page < total: with page 2 of 3 it asks for page 3
				// with isFirst false, so the items are appended.
				case R.id.LinearLayout11:
					if (isFootViewClic) {
						isFootViewClic = false;
						if (commentListBean != null) {
							if (commentListBean.getPage() < commentListBean.getTotal()) {
								getCommentListFromNet(ShopDetailActivity.this, shopId,commentListBean.getPage() + 1, false);
							}

						}
					}
					break;
				// Does nothing until the id, name and delivery hours are known. Otherwise it warns
				// when the current time is outside the delivery hours, then opens the dish screen
				// anyway.
				case R.id.button3:
					if (shopId.equals("") || detailBean.getName().equals("")
							|| detailBean.getStart().equals("") || detailBean.getEnd().equals("")) {
						break;
					}else {
						SimpleDateFormat formate = new SimpleDateFormat("HH:mm");
						try {
							// The current time is formatted to "HH:mm" and parsed back so that all
							// three values lie on the same base day and compare by time of day
							// only. For example, 10:00 to 21:00 with the clock at 22:15 gives
							// currentDate > endDate and shows the warning.
							long currentDate = formate.parse(formate.format(new Date())).getTime();
							long beginDate = formate.parse(detailBean.getStart()).getTime();
							long endDate = formate.parse(detailBean.getEnd()).getTime();
							if ((beginDate != 0) || (endDate != 0)) {
								if (currentDate < beginDate || currentDate > endDate) {
									OtherManager.Toast(ShopDetailActivity.this, "当前时间不在送餐时间范围内，可能造成无法送餐");
								}
							}
						} catch (ParseException e) {
							// A start or end that is not in "HH:mm" form only skips the warning;
							// the dish screen still opens.
							e.printStackTrace();
						}
						
						// These extras carry everything the next screen needs, so it can work
						// without loading the shop again.
						Intent intent = new Intent(ShopDetailActivity.this, DishActivity.class);
						if (intent != null) {
							intent.putExtra("shopid", shopId);
							intent.putExtra("shopname", detailBean.getName());
							intent.putExtra("start", detailBean.getStart());
							intent.putExtra("end", detailBean.getEnd());
							intent.putExtra("lev", detailBean.getLev());
							intent.putExtra("phone", detailBean.getPh());
							intent.putExtra("orderprice", detailBean.getLonmon());
							intent.putExtra("cityid", detailBean.getCityId());
							intent.putExtra("sendnote", detailBean.getNote());
							startActivity(intent);
						}
					}
					break;
				// The same checks and warning as the order button, but the menu list screen is
				// opened.
				case R.id.Button02:
					if (shopId.equals("") || detailBean.getName().equals("")
							|| detailBean.getStart().equals("") || detailBean.getEnd().equals("")) {
						break;
					}else {
						SimpleDateFormat formate = new SimpleDateFormat("HH:mm");
						try {
							long currentDate = formate.parse(formate.format(new Date())).getTime();
							long beginDate = formate.parse(detailBean.getStart()).getTime();
							long endDate = formate.parse(detailBean.getEnd()).getTime();
							if ((beginDate != 0) || (endDate != 0)) {
								if (currentDate < beginDate || currentDate > endDate) {
									OtherManager.Toast(ShopDetailActivity.this, "当前时间不在送餐时间范围内，可能造成无法送餐");
								}
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
						
						Intent intent = new Intent(ShopDetailActivity.this, DishListActivity.class);
						if (intent != null) {
							intent.putExtra("shopid", shopId);
							intent.putExtra("shopname", detailBean.getName());
							intent.putExtra("start", detailBean.getStart());
							intent.putExtra("end", detailBean.getEnd());
							intent.putExtra("lev", detailBean.getLev());
							intent.putExtra("phone", detailBean.getPh());
							intent.putExtra("orderprice", detailBean.getLonmon());
							intent.putExtra("cityid", detailBean.getCityId());
							intent.putExtra("sendnote", detailBean.getNote());
							startActivity(intent);
						}
					}
					break;
				}
			}
		};
	}

	

	/**
	 * Reports a call to the shop's phone on a background thread. The response is ignored and
	 * network errors are only printed, so dialing never waits on or depends on this request.
	 */
	private void getPhoneCount(final Context c,final String shopId) {
		new Thread(){
			
			public void run() {
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("rtp", "ShopCall");
				table.put("shopid", shopId);
				table.put("uid", GloableData.uid);
				
				NetManager net = NetManager.getInstance(c);
				try {
					net.dogetAsString("http://api.takeout.example:8080/EwaimaiV2/client.dev?"+ FormatParameters.getParametersToString(table));
				} catch (EtouchException.NetworkException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Posts 21 to show progress, then asks the parser for the shop details, passing it the
	 * handler. Any exception posts 24 and stops there. On success it posts 22, which fills the
	 * views and loads comments, and then starts the logo download, which does nothing if the bean
	 * already holds a bitmap.
	 */
	private void getShopDetailFromNet(final Context ctx, final String shopId) {
		new Thread() {
			public void run() {
				handler.sendEmptyMessage(21);
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("rtp", "GetShopDetails");
				table.put("shopid", shopId);
				table.put("uid", GloableData.uid);
				table.put("gzip", "1");

				GetShopDetailsParser xml = new GetShopDetailsParser(ctx);
				try {
					// This runs on the worker thread while the handler may read the same field;
					// message 22 is posted only after this assignment.
					detailBean = xml.getMsgDBandNetwork(handler, shopId, table);
				} catch (Exception e) {
					// The error dialog offers a retry; nothing else is shown or requested.
					handler.sendEmptyMessage(24);
					return;
				}

				handler.sendEmptyMessage(22);
				DownloadImage_Shop(ShopDetailActivity.this);
			}
		}.start();
	}

	/**
	 * 获取评论列表
	 * 
	 * @param ctx
	 * @param shopId
	 * @param page
	 * @param isFirst
	 */
	private void getCommentListFromNet(final Context ctx, final String shopId,final int page, final boolean isFirst) {
		// Posts 11 to show the footer spinner, then fetches one comment page. The first page
		// replaces commentListBean and posts 12; if it throws, the previous object is kept. A
		// later page merges into the existing list and posts 13, which also re-enables the footer.
		new Thread() {
			public void run() {
				handler.sendEmptyMessage(11);
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("rtp", "GetShopContsList");
				table.put("shopid", shopId);
				table.put("uid", GloableData.uid);
				table.put("page", String.valueOf(page));
				table.put("gzip", "1");

				GetShopContsListParse xml = new GetShopContsListParse(ctx);
				GetShopContsListBean tempBean = null;
				if (isFirst) {
					try {
						commentListBean = xml.getMsgFromNetwork(handler, "",table);
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(12);
				}else {
					try {
						tempBean = xml.getMsgFromNetwork(handler, "",table);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Merging example: with page 1 of 3 and 10 items, a page-2 reply of 10 items
					// leaves page 2, total 3 and 20 items. A failed later page changes nothing but
					// still posts 13.
					if (tempBean != null) {
						commentListBean.setPage(tempBean.getPage());
						commentListBean.setTotal(tempBean.getTotal());
						commentListBean.list.addAll(tempBean.list);
					}
					handler.sendEmptyMessage(13);
				}
			}
		}.start();
	}

	/**
	 * 收藏或 取消收藏
	 * @param ctx
	 * @param shopId
	 * @param type  
	 */
	private void getCollectFromNet(final Context ctx,final String shopId,final String type) {
		// Sends the favourite request, where type "1" adds the shop and "0" removes it. An
		// exception posts 34 for the retry dialog. A reply with status "1000" updates detailBean's
		// flag and posts 31 or 32; any other status or a null reply posts nothing and leaves the
		// toggle as the tap set it.
		new Thread() {

			public void run() {
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("rtp", "CollectShop");
				table.put("imei",GloableData.imei);
				table.put("uid",GloableData.uid);
				table.put("shopid",shopId);
				table.put("type", type);
				table.put("gzip", "1");

				CollectShopParser xml = new CollectShopParser(ctx);
				try {
					collectBean = xml.getMsgFromNetwork(handler, "", table);
				} catch (Exception e) {
					handler.sendEmptyMessage(34);
					return;
				}

				if (collectBean != null && collectBean.getStatus().equals("1000")) {
					if (type.equals("0")) {
						detailBean.setIscoll("0");
						handler.sendEmptyMessage(31);
					}else if (type.equals("1")) {
						detailBean.setIscoll("1");
						handler.sendEmptyMessage(32);
					}
					
				}
			}
		}.start();
	}

	

	/**
	 * 根据ImageUrl下载图片显示
	 * @param ctx
	 */
	private synchronized void DownloadImage_Shop(final Context ctx) {
		// Works only while detailBean has no bitmap and a non-empty icon URL. The file name is the
		// text after the last "/", so ".../logo/12.png" becomes "12.png" under pictureBasePath.
		// The file is downloaded only if it is not already on disk, then decoded, and 23 is
		// posted.
		new Thread() {
			public synchronized void run() {
				if (detailBean.bitMap == null) {
					if (!detailBean.getIcon().equals("")) {
						String name = detailBean.getIcon().substring(detailBean.getIcon().lastIndexOf("/")+ 1);
						File file = new File(GloableData.pictureBasePath+ name);
						if (!file.exists()) {
							SdcardManager.Download(detailBean.getIcon(), file.getAbsolutePath());
						}

						detailBean.bitMap = BitmapFactory.decodeFile(file.getAbsolutePath());
						handler.sendEmptyMessage(23);
					}
				}
			}
		}.start();
	}

	/**
	 * Back returns RESULT_OK with the toggle flag so the previous screen can refresh its
	 * favourites; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("isCollectStatusChanged", isCollectStatusChanged);
			this.setResult(RESULT_OK, intent);
			finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The current details go to the cache database, from which a later visit can be shown
		// first.
		Store.getInstance(this).store2CacheDB(detailBean);
		this.isActivityRun = false;
	}

	/**
	 * Caches the views of one comment row so a reused row does not look them up again.
	 */
	class Holder {
		ImageView iv_line;
		TextView tv_uid, tv_date, tv_content;
	}

	/**
	 * Reads commentListBean directly, so the count and items always come from the list the handler
	 * last saw.
	 */
	class MyAdapter extends BaseAdapter {
		Holder holder;

		@Override
		public int getCount() {
			return commentListBean.list.size();
		}

		@Override
		public Object getItem(int position) {
			return commentListBean.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.shop_detail_comment_item, null);
				holder.tv_uid = (TextView) convertView.findViewById(R.id.TextView01);
				holder.tv_date = (TextView) convertView.findViewById(R.id.TextView02);
				holder.tv_content = (TextView) convertView.findViewById(R.id.TextView03);
				holder.iv_line = (ImageView) convertView.findViewById(R.id.ImageView01);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			ShopContBean bean = null;
			if (commentListBean != null) {
				bean = commentListBean.list.get(position);
				// The divider under the last row shows only while more pages can be loaded; every
				// other row keeps it.
				if (position == commentListBean.list.size() - 1) {
					if (commentListBean.getPage() < commentListBean.getTotal()) {
						holder.iv_line.setVisibility(View.VISIBLE);
					}else {
						holder.iv_line.setVisibility(View.GONE);
					}
				}else {
					holder.iv_line.setVisibility(View.VISIBLE);
				}
			}

			if (bean != null) {
				holder.tv_uid.setText(bean.getUid());
				holder.tv_date.setText(bean.getDate());
				holder.tv_content.setText(bean.getContent());
			}
			return convertView;
		}

	}

	/**
	 * Fills the header and info rows from a bean. An empty field shows a placeholder text, the map
	 * hint for scope and address, and the recommend and introduction rows are hidden when empty. A
	 * null bean changes nothing, and an iscoll value other than "0" or "1" leaves the toggle as it
	 * was.
	 */
	private void setShopDetailsToView(ShopDetailBean sb) {
		if (sb != null) {
			if (sb.bitMap == null) {
				iv_logo.setBackgroundResource(R.drawable.null_shop_logo);
			} else {
				BitmapDrawable dr = new BitmapDrawable(sb.bitMap);
				iv_logo.setBackgroundDrawable(dr);
			}

			tv_title.setText(sb.getName());
			ratingBar.setRating(sb.getStar());
			tv_per_people_price.setText("￥"+ sb.getAverp());
			
			if (sb.getIscoll().equals("0")) {
				togbtn_collect.setChecked(false);
				togbtn_collect.setText("");
				togbtn_collect.setTextOff("");
				togbtn_collect.setTextOn("");
			}else if (sb.getIscoll().equals("1")) {
				togbtn_collect.setChecked(true);
				togbtn_collect.setText("");
				togbtn_collect.setTextOn("");
				togbtn_collect.setTextOff("");
			}
			
			if (sb.getStart().equals("") && sb.getEnd().equals("")) {
				tv_waimai_time.setText(getString(R.string.shop_data_null));
			}else {
				tv_waimai_time.setText(sb.getStart() + "~"+ detailBean.getEnd());
			}
			
			if (sb.getLonmon().equals("")) {
				tv_waimai_price.setText(getString(R.string.shop_data_null));
			}else {
				tv_waimai_price.setText(sb.getLonmon() + "元");
			}
			
			if (sb.getArea().equals("")) {
				tv_waimai_scope.setText(getString(R.string.look_map));
			}else {
				tv_waimai_scope.setText(sb.getArea());
			}
			
			if (sb.getNote().equals("")) {
				tv_waimai_introduction.setText(getString(R.string.shop_data_null));
			}else {
				tv_waimai_introduction.setText(sb.getNote());
			}
			
			if (sb.getAddr().equals("")) {
				tv_address.setText(getString(R.string.look_map));
			}else {
				tv_address.setText(sb.getAddr());
			}
			
			if (sb.getPh().equals("")) {
				tv_phone.setText(getString(R.string.shop_data_null));
				// With no number the phone row is not clickable, though the call button is handled
				// in the click code.
				layout_phone.setClickable(false);
			}else {
				tv_phone.setText(sb.getPh());
				layout_phone.setClickable(true);
			}
			
			if (sb.getRec().equals("")) {
				tv_recommend.setVisibility(View.GONE);
				tv_recommend.setText(getString(R.string.shop_detail_recommend)+ getString(R.string.shop_data_null));
			} else {
				tv_recommend.setVisibility(View.VISIBLE);
				tv_recommend.setText(getResources().getString(R.string.shop_detail_recommend)+ sb.getRec());
			}

			if (sb.getDetails().equals("")) {
				tv_introduction.setVisibility(View.GONE);
				tv_introduction.setText(getString(R.string.shop_detail_introduction) + getString(R.string.shop_data_null));
			} else {
				tv_introduction.setVisibility(View.VISIBLE);
				tv_introduction.setText(getResources().getString(R.string.shop_detail_introduction)+ sb.getDetails());
			}
			
			layout_buttons.setVisibility(View.VISIBLE);
			
			// Any lev other than "0" shows only the order button and the VIP background; "0" shows
			// the call and menu buttons and the plain background.
			if (!sb.getLev().equals("0")) {
				btn_phone.setVisibility(View.GONE);
				btn_kancaidan.setVisibility(View.GONE);
				btn_dianwaimai.setVisibility(View.VISIBLE);
				iv_logo.setImageResource(R.drawable.vip_bg);
			}else {
				btn_phone.setVisibility(View.VISIBLE);
				btn_kancaidan.setVisibility(View.VISIBLE);
				btn_dianwaimai.setVisibility(View.GONE);
				iv_logo.setImageResource(R.drawable.shoppic_bg);
			}
		}
	}
}
