/*
 * Shows one shop's dish categories and dishes and lets the user build an order before handing it
 * to the confirmation screen. Categories load on a worker thread through GetShopDishCatParser, and
 * dish pages load through GetListParser from the network or its cache. Every result reaches the UI
 * only as a message to the shared handler, whose switch on the message code updates views, paging
 * flags and the progress dialog. Both adapters read the shared dishTypeListBean at typeIndex. Taps
 * on dishes change the dish beans and orderList, which setCondition sums up, and the order string
 * that comes back from confirmation is merged by frushDishStatus.
 */
package cn.ralvitor.ewaimai.unit.dish;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.bean.DishBean;
import cn.ralvitor.ewaimai.bean.DishListBean;
import cn.ralvitor.ewaimai.bean.DishTypeBean;
import cn.ralvitor.ewaimai.bean.DishTypeListBean;
import cn.ralvitor.ewaimai.bean.OrderListBean;
import cn.ralvitor.ewaimai.common.AlertDialogUtils;
import cn.ralvitor.ewaimai.common.EActivity;
import cn.ralvitor.ewaimai.common.FormatParameters;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.manager.OtherManager;
import cn.ralvitor.androidapi.moreandabout.SdcardManager;
import cn.ralvitor.ewaimai.xmlparser.GetListParser;
import cn.ralvitor.ewaimai.xmlparser.GetShopDishCatParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * 商户的菜品分类.
 */
public class DishActivity extends EActivity {
	/**
	 * Shared by both adapters and reassigned inside their getView calls.
	 */
	private LayoutInflater inflater;

	private ImageView iv_step;
	private Button btn_selectType, btn_nextStatus, btn_back;
	private GridView gridview;
	private ListView listview;
	private LinearLayout listLayout;
	private TextView tv_condition, tv_errorText, tv_title; // 用户已点菜的个数；错误文字；标题
	private DishAdapter dishAdapter;
	private ListAdapter listAdapter;
	/**
	 * Holder of the list row bound most recently; getView overwrites it on every call.
	 */
	private ListHolder listHolder;
	/**
	 * Holder of the grid cell bound most recently; reassigned on every getView call, including
	 * when a cell is recycled.
	 */
	private GridViewHolder gridViewHolder;
	/**
	 * Categories together with the dish pages loaded for each one. getType's worker thread or
	 * message 50 sets it, and code that indexes into it assumes a category load has already
	 * succeeded.
	 */
	private DishTypeListBean dishTypeListBean;
	/**
	 * The retry button of showErrorDialog reloads only when this is 0. Message cases 1000, 1004
	 * and default choose their text and dialog by comparing it with 0.
	 */
	private int errorIndex = 0;// 0表示类别请求失败，1表示list请求失败； 3表示有分类，但是该分类下没有菜品
	/**
	 * typeIndex is the selected category, reset to 0 when the offline bar is tapped. cityId comes
	 * from the intent and is forwarded to the confirmation screen.
	 */
	private int typeIndex = 0, cityId; // 记录的菜类别索引
	private Drawable defaultDra; // 默认图
	/**
	 * Chooses how a page load shows progress: true puts a progress bar in the grid cells (messages
	 * 5 and 6), false uses the modal dialog. It is set to true again after a page when hasNextPage
	 * still holds.
	 */
	private boolean isNextRead = true; // 是否继续继续下一页
	private boolean isReadOk = false; // 获取大类别是否成功
	private boolean hasError = false; // 是否有错误产生
	/**
	 * Read by DishAdapter.getView, so every bound cell shows or hides its progress bar together.
	 */
	private boolean needProgressShow = false; // 是否给当前条目加滚动条
	/**
	 * Set to true by the loader threads while they run and by the next-page tap. While it is true,
	 * getView binds the next-page cell with no listener.
	 */
	private boolean isClicked = false;// 防止重复点击
	/**
	 * Dishes the user has chosen, with running count and price totals kept through the
	 * setAdd/setRem calls.
	 */
	private OrderListBean orderList = new OrderListBean(); // 菜品
	private CloseDishActivityReceiver closerecriver;
	// 用于比较
	private String currentCategoryId = "", shopId = "", shopName = "",
			start = "", end = "", orderPrice = "", level = "", phone = "",sendNote="";
	/**
	 * Created in messages 1 and 5 and cancelled in most other message cases, which call cancel on
	 * whichever dialog was created last.
	 */
	private ProgressDialog pd_loading;
	private Preferences pre;// 首选项对象
	private LinearLayout layout_net_exception;
	/**
	 * Becomes false after a network exception. While it is false, category and next-page taps read
	 * from the cache and the submit button refuses to go on.
	 */
	private boolean isFirstNetSuccess = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dish_activity);
		pre = Preferences.getInstance(this);

		// Must run before the extras are read, because tv_title is bound here and used a few lines
		// below.
		Init();
		// Registered here and unregistered in onDestroy, so a closeDishActivity broadcast can
		// finish this screen from elsewhere.
		closerecriver = new CloseDishActivityReceiver();
		IntentFilter filter = new IntentFilter(GloableData.closeDishActivity);
		registerReceiver(closerecriver, filter);
		level = getIntent().getStringExtra("lev");
		sendNote= getIntent().getStringExtra("sendnote");
		phone = getIntent().getStringExtra("phone");
		shopId = getIntent().getStringExtra("shopid");
		shopName = getIntent().getStringExtra("shopname");
		tv_title.setText(shopName);
		start = getIntent().getStringExtra("start");
		end = getIntent().getStringExtra("end");
		orderPrice = getIntent().getStringExtra("orderprice");
		cityId = getIntent().getIntExtra("cityid", 0);
		// A level of "0" swaps the step indicator image; any other value keeps the layout's
		// default.
		if ("0".equals(level))
			iv_step.setImageResource(R.drawable.step_phone_1);
		// The first load passes isRefresh false, so the parser's combined cache-and-network path
		// is used.
		getType(shopId, false);
	}

	/**
	 * 初始化对象.
	 */
	private void Init() {
		defaultDra = getResources().getDrawable(R.drawable.null_dish);

		btn_selectType = (Button) findViewById(R.id.Button1);
		btn_nextStatus = (Button) findViewById(R.id.Button2);
		btn_back = (Button) findViewById(R.id.Button3);
		tv_condition = (TextView) findViewById(R.id.TextView1);
		tv_errorText = (TextView) findViewById(R.id.errortext);
		gridview = (GridView) findViewById(R.id.GridView1);
		listview = (ListView) findViewById(R.id.listView1);
		listLayout = (LinearLayout) findViewById(R.id.LinearLayout01);
		iv_step = (ImageView) findViewById(R.id.imageView1);
		tv_title = (TextView) findViewById(R.id.textView3);
		layout_net_exception = (LinearLayout) findViewById(R.id.linearLayout4);

		// onClick() builds a new listener on each call; all of them dispatch by comparing the
		// clicked view with these fields.
		listLayout.setOnClickListener(onClick());
		tv_condition.setOnClickListener(onClick());
		btn_selectType.setOnClickListener(onClick());
		btn_nextStatus.setOnClickListener(onClick());
		btn_back.setOnClickListener(onClick());
		layout_net_exception.setOnClickListener(onClick());

		// Caps the category button at half the screen width in pixels.
		btn_selectType.setMaxWidth(getScreenPix() / 2);
	}

	/**
	 * 点击事件.
	 * 
	 * @return
	 */
	private OnClickListener onClick() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both the order summary and the category button open the category panel.
				if (v == tv_condition) {
					TypeViewToView();
				} else if (v == btn_selectType) {
					TypeViewToView();
				} else if (v == btn_nextStatus) {
					// Offline data cannot be submitted, and an empty order is refused before the
					// intent is built.
					if (!isFirstNetSuccess) {
						OtherManager.Toast(DishActivity.this,
								"您现在看到的是离线数据，暂不能提交订单，请谅解！");
					} else if (orderList.getAl_OrderList().size() == 0) {
						OtherManager.Toast(DishActivity.this, "您还没有点餐哦~");
					} else {
						Intent i = new Intent(DishActivity.this,
								ConfirmOrderActivity.class);
						i.putExtra("lev", level);
						i.putExtra("orderlist", orderList.beanToString());
						i.putExtra("phone", phone);
						i.putExtra("shopid", shopId);
						i.putExtra("shopname", shopName);
						i.putExtra("start", start);
						i.putExtra("end", end);
						i.putExtra("orderPrice", orderPrice);
						i.putExtra("cityid", cityId);
						i.putExtra("sendnote", sendNote);
						// The result comes back in onActivityResult, which checks only RESULT_OK
						// and reads the "neworderlist" extra.
						startActivityForResult(i, 1);
					}
				} else if (v == btn_back) {
					finish();
				} else if (v == listLayout) {
					TypeViewToGone();
				} else if (v == layout_net_exception) {
					// Tapping the offline bar goes back to the first category and reloads
					// categories through the cache-and-network path.
					typeIndex = 0;
					getType(shopId, false);
				}
			}
		};
	}

	/**
	 * Loads one page of a category from the local cache on a worker thread. The cache key joins
	 * the shop id, the category id and the next page number with '#'; for example shop "12",
	 * category "3" and stored page 0 give "12#3#1". A result with status "1000" and at least one
	 * dish posts message 6 with the category index in arg1. An empty or other result posts 47, and
	 * an exception posts 49. isClicked stays true until the thread ends.
	 */
	private void getFromCache(final String shopId, final String dish_type_id,
			final int page, final int typeIndex) {

		// Clears any earlier error text before the load, so a stale message does not stay on
		// screen over the new page.
		tv_errorText.setVisibility(View.GONE);
		hasError = false;
		new Thread() {
			public void run() {
				try {
					isClicked = true;
					// Message 5 opens either the in-grid progress bar or the modal dialog,
					// depending on isNextRead and the category.
					handler.sendEmptyMessage(5);
					GetListParser gp = new GetListParser(DishActivity.this);
					DishListBean cacheListBean = gp
							.getMsgFromCacheDB(handler, shopId + "#"
									+ dish_type_id + "#" + (page + 1), null);
					if (cacheListBean.getResultStatus().equals("1000")
							&& cacheListBean.dish_list.size() > 0) {
						// Message 6 appends the page on the UI thread, where the grid is drawn.
						handler.obtainMessage(6, typeIndex, 0, cacheListBean).sendToTarget();
					} else
						handler.sendEmptyMessage(47);
				} catch (Exception e) {
					handler.sendEmptyMessage(49);
					e.printStackTrace();
				} finally {
					isClicked = false;
				}
			}
		}.start();
	}

	/**
	 * Returns minutes since local midnight, read through Date's hour and minute getters; for
	 * example 13:20 gives 800.
	 */
	private int getCurrentMinute() {
		Date date = new Date();
		int minute = date.getHours() * 60 + date.getMinutes();// 当前分钟数
		return minute;
	}

	/**
	 * 获取屏幕像素，用来适应不同密度的手机.
	 * 
	 * @return
	 */
	private int getScreenPix() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * 获取大类别.
	 * 
	 * @param shopid
	 *            商户ID
	 */
	private void getType(final String shopid, final boolean isRefresh) {
		tv_errorText.setVisibility(View.GONE);
		new Thread() {
			public void run() {
				handler.sendEmptyMessage(1);
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("rtp", "GetShopDishCat");
				table.put("cityid", GloableData.cityid);
				table.put("shopid", shopid);
				table.put("uid", GloableData.uid);
				table.put("gzip", "1");
				GetShopDishCatParser gsdcp = new GetShopDishCatParser(
						DishActivity.this);
				try {
					if (!isRefresh) {
						dishTypeListBean = gsdcp.getMsgDBandNetwork(handler,
								shopid, table);
					} else {
						dishTypeListBean = gsdcp.getMsgFromNetwork(handler,
								shopid, table);
					}
					if (dishTypeListBean.getResultStatus().equals("1000")) {
						if (dishTypeListBean.dishTypeList.size() > 0) {
							isReadOk = true;
							// Even when no category has dishes, message 2 still runs so the lists
							// are built, with errorIndex 3.
							if (hasDish()) {
								// typeIndex is still the old selection at this point (0 after a
								// retry tap), and the category id is read from it.
								currentCategoryId = dishTypeListBean.dishTypeList
										.get(typeIndex).getDishTypeId();
								// The first category being empty marks errorIndex 3, while
								// categories later in the list may still hold dishes.
								if (dishTypeListBean.dishTypeList.get(0)
										.getTypeDishNum() == 0) {
									errorIndex = 3;
								}
								handler.sendEmptyMessage(2);
							} else {
								errorIndex = 3;
								handler.sendEmptyMessage(2);
							}
						} else {
							errorIndex = 0;
							// A successful status with an empty list reaches the handler as
							// message 1000, which shows the shop as having no dishes.
							handler.sendEmptyMessage(Integer
									.parseInt(dishTypeListBean
											.getResultStatus()));
						}

					} else {
						errorIndex = 0;
						handler.sendEmptyMessage(Integer
								.parseInt(dishTypeListBean.getResultStatus()));
					}
					// Cleared only after the parse succeeded without throwing, so a later
					// exception flips the screen into offline mode.
					isFirstNetSuccess = true;
				} catch (Exception e) {
					e.printStackTrace();
					// Marks the session offline; message 4 then shows the network error dialog
					// with its retry button.
					isFirstNetSuccess = false;
					handler.sendEmptyMessage(4);
				}
			}
		}.start();
	}

	/**
	 * 根据条件获取菜品的集合.
	 * 
	 * @param dish_type_id
	 *            大类别ID
	 * @param page
	 *            页参数
	 * @param shopid
	 *            商户ID
	 */
	private void getList(final String dish_type_id, final int page,
			final String shopid, final int index) {
		tv_errorText.setVisibility(View.GONE);
		hasError = false;
		// Categories whose server dish count is zero get no request and go straight to message
		// 1000, which shows "该分类下没有菜品" because errorIndex is 1.
		if (dishTypeListBean.dishTypeList.get(typeIndex).getTypeDishNum() > 0) {
			new Thread() {
				public void run() {
					isClicked = true;
					handler.sendEmptyMessage(5);
					Hashtable<String, String> table = new Hashtable<String, String>();
					table.put("rtp", "GetList");
					table.put("cityid", GloableData.cityid);
					table.put("shopid", shopid);
					table.put("uid", GloableData.uid);
					table.put("catid", dish_type_id);
					table.put("page", (page + 1) + "");
					table.put("gzip", "1");
					GetListParser gp = new GetListParser(DishActivity.this);
					try {
						DishListBean dlb = gp.getMsgFromNetwork(handler, "",
								table);
						if (dlb.getResultStatus().equals("1000")
								&& dlb.dish_list.size() > 0) {
							// Message 6 appends the page on the UI thread, where the grid is drawn.
							handler.obtainMessage(6, index, 0, dlb).sendToTarget();
						} else {
							errorIndex = 1;
							handler.sendEmptyMessage(Integer.parseInt(dlb
									.getResultStatus()));
						}
						isFirstNetSuccess = true;
					} catch (Exception e) {
						e.printStackTrace();
						isFirstNetSuccess = false;
						handler.sendEmptyMessage(48);
						getFromCache(shopId, currentCategoryId,
								dishTypeListBean.dishTypeList.get(typeIndex)
										.getType_dishList().getPage(),
								typeIndex);
					} finally {
						isClicked = false;
					}
				}
			}.start();
		} else {
			errorIndex = 1;
			handler.sendEmptyMessage(1000);
		}
	}

	/**
	 * 判断是否有分类下存在菜品.
	 * 
	 * @return
	 */
	private boolean hasDish() {
		boolean isOk = false;
		for (int i = (dishTypeListBean.dishTypeList.size() - 1); i >= 0; i--) {
			if (dishTypeListBean.dishTypeList.get(i).getTypeDishNum() > 0) {
				isOk = true;
				break;
			}
		}
		return isOk;
	}

	/**
	 * 是否选择了同一类别的菜品.
	 * 
	 * @return
	 */
	private boolean isSameType() {
		boolean isok = false;
		if (dishTypeListBean.dishTypeList.get(typeIndex).getDishTypeId()
				.equals(currentCategoryId)) {
			isok = true;
		}
		return isok;
	}

	/**
	 * 填充DishActivity界面.
	 * 
	 */
	private void doGridView() {
		if (dishAdapter == null) {
			dishAdapter = new DishAdapter();
			gridview.setAdapter(dishAdapter);
		} else
			dishAdapter.notifyDataSetChanged();
		gridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DishBean bean = dishTypeListBean.dishTypeList.get(typeIndex)
						.getType_dishList().getDish_list().get(position);
				// Non-zero supply-window bounds, in minutes since midnight, are moved 45 earlier
				// before the check; zero means no window. For example, begin 660 and end 840
				// accept 615 to 795, so a tap at minute 800 shows the limit dialog instead of
				// selecting.
				int limitBegin = bean.getLimitBegin();
				int limitEnd = bean.getLimitEnd();
				if (limitBegin != 0)
					limitBegin -= 45;
				if (limitEnd != 0)
					limitEnd -= 45;
				int limitNum = bean.getNum();
				int currentTime = getCurrentMinute();
				String dishName = bean.getDish_name();
				if ((limitBegin != 0 && limitEnd != 0)
						&& (currentTime < limitBegin || currentTime > limitEnd)) { // 不同时段，显示time对话框
					// The dialog gets the unshifted bounds, so it shows the times as stored on the
					// bean.
					getLimitDialog(dishName, bean.getLimitBegin(),
							bean.getLimitEnd(), limitNum);
				} else {
					// A tap toggles selection. Selecting restores the last count and deselecting
					// remembers it.
					bean.setSelected(!bean.isSelected());
					if (bean.isSelected()) {
						int nownum = bean.getLast_order_count();
						// A dish that was never chosen starts at one portion. A dish chosen before
						// comes back at its remembered count; for example, a count of 3 adds 3 to
						// every total and 3 × price to the order price.
						if (nownum == 0) {
							nownum += 1;
							dishTypeListBean.dishTypeList.get(typeIndex)
									.setAddTypeSelectedNum(1);
							bean.setAddOrder_count(nownum);
							orderList.getAl_OrderList().add(bean);
							orderList.setAddAllCount(1);
							orderList.setAddTotalPrice(Float.parseFloat(bean
									.getDish_price()));
						} else {
							int nownum1 = dishTypeListBean.dishTypeList.get(
									typeIndex).getType_dishList().getDish_list()
									.get(position).getLast_order_count();
							dishTypeListBean.dishTypeList.get(typeIndex)
									.setAddTypeSelectedNum(nownum1);
							dishTypeListBean.dishTypeList.get(typeIndex)
									.getType_dishList().getDish_list()
									.get(position).setAddOrder_count(nownum1);
							orderList
									.getAl_OrderList()
									.add(dishTypeListBean.dishTypeList.get(
											typeIndex).getType_dishList()
											.getDish_list().get(position));
							orderList.setAddAllCount(nownum1);
							orderList
									.setAddTotalPrice(nownum1
											* Float.parseFloat(dishTypeListBean.dishTypeList
													.get(typeIndex)
													.getType_dishList()
													.getDish_list()
													.get(position)
													.getDish_price()));
						}
					} else {
						// Deselecting stores the current count in last_order_count and removes
						// that many portions and their price from the category, the dish and
						// orderList.
						int nownum = dishTypeListBean.dishTypeList
								.get(typeIndex).getType_dishList().getDish_list()
								.get(position).getOrder_count();
						if (nownum != 0) {
							dishTypeListBean.dishTypeList.get(typeIndex)
									.getType_dishList().getDish_list()
									.get(position).setLast_order_count(nownum);
							dishTypeListBean.dishTypeList.get(typeIndex)
									.setRemTypeSelectedNum(nownum);
							dishTypeListBean.dishTypeList.get(typeIndex)
									.getType_dishList().getDish_list()
									.get(position).setRemOrder_count(nownum);
							orderList
									.getAl_OrderList()
									.remove(dishTypeListBean.dishTypeList.get(
											typeIndex).getType_dishList()
											.getDish_list().get(position));
							orderList.setRemAllCount(nownum);
							orderList
									.setRemTotalPrice(nownum
											* Float.parseFloat(dishTypeListBean.dishTypeList
													.get(typeIndex)
													.getType_dishList()
													.getDish_list()
													.get(position)
													.getDish_price()));
						}
					}
					// The summary and the grid are refreshed only in the toggle branch; the limit
					// dialog branch changes nothing.
					setCondition();
					dishAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Compares the stored page with the total for the current category; for example, page 2 of 5
	 * means more pages remain. With no categories it returns false. DishAdapter uses it to add the
	 * extra next-page cell.
	 */
	private boolean hasNextPage() {
		boolean isOk = true;
		if (dishTypeListBean.dishTypeList.size() > 0) {
			if (dishTypeListBean.dishTypeList.get(typeIndex)
					.getType_dishList().getPage() == dishTypeListBean.dishTypeList
					.get(typeIndex).getType_dishList().getTotal()) {
				isOk = false;
			}
		} else {
			isOk = false;
		}
		return isOk;
	}

	/**
	 * 填充菜品类别列表.
	 * 
	 */
	private void doList() {
		if (listAdapter == null) {
			listAdapter = new ListAdapter();
			listview.setAdapter(listAdapter);
		} else
			listAdapter.notifyDataSetChanged();
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				hasError = false;
				TypeViewToGone();
				currentCategoryId = dishTypeListBean.dishTypeList.get(position)
						.getDishTypeId();
				typeIndex = position;
				btn_selectType.setText(dishTypeListBean.dishTypeList.get(
						position).getDishTypeName());
				if (dishTypeListBean.dishTypeList.get(typeIndex)
						.getType_dishList().getDish_list().size() == 0) {
					// With isNextRead false, messages 5 and 6 use the modal dialog instead of the
					// in-grid progress bar for this first page.
					isNextRead = false;
					if (isFirstNetSuccess)
						getList(
								currentCategoryId,
								dishTypeListBean.dishTypeList.get(position)
										.getType_dishList().getPage(), shopId,
								typeIndex);
					else {
						getFromCache(shopId, currentCategoryId,
								dishTypeListBean.dishTypeList.get(typeIndex)
										.getType_dishList().getPage(),
								typeIndex);
					}
				} else {
					btn_selectType.setText(dishTypeListBean.dishTypeList.get(
							typeIndex).getDishTypeName());
					doGridView();
				}
			}
		});
	}

	/**
	 * 收缩的方式切换页面.
	 */
	public void TypeViewToGone() {
		// Hides the category panel with an animation and shows any pending error text, which
		// TypeViewToView hid while the panel was open.
		Animation an = AnimationUtils.loadAnimation(this,
				R.anim.scale_translate_togone);
		listLayout.startAnimation(an);
		listLayout.setVisibility(View.GONE);
		if (hasError)
			tv_errorText.setVisibility(View.VISIBLE);
	}

	/**
	 * 伸展的方向切换页面.
	 */
	public void TypeViewToView() {
		// Hides the error text while the panel is open and refreshes the list so the
		// selected-count badges are current.
		if (hasError)
			tv_errorText.setVisibility(View.GONE);
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
		Animation an = AnimationUtils.loadAnimation(this,
				R.anim.scale_translate_toview);
		listLayout.startAnimation(an);
		listLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置选择数量的状态条件.
	 */
	private void setCondition() {
		// The total goes through FormatParameters.formatFloat, and the three zero-like forms it
		// can produce are shown as "0", for example "已点:0份 共0元".
		String strPrice = FormatParameters.formatFloat(orderList.getTotalPrice());
		if (strPrice.equals("-.0") || strPrice.equals(".0")
				|| strPrice.equals("0.0"))
			strPrice = "0";
		tv_condition.setText("已点:" + orderList.getAllCount() + "份 共"
				+ strPrice + "元");
	}

	/**
	 * 显示菜品详情对话框.
	 * 
	 * @param description
	 *            描述
	 * @param dishName
	 *            菜名
	 * @param price
	 *            价格
	 * @param clickCount
	 *            被点次数
	 */
	public void getDetailDialog(String description, String dishName,
			String price, String clickCount) {

		// A description that is blank after trimming is shown as "描述:无".
		String info = "价格:" + price
				+ "元\n"
				+ (("".equals(description.trim()) ? "描述:无" : ("描述:" + description)))
				+ "\n被点次数:" + clickCount;
		AlertDialogUtils.createAlertDialog(this, dishName, info);
	}

	/**
	 * 对话框显示菜品的限购吧咯.
	 * 
	 * @param title
	 * @param begin
	 *            开始时间
	 * @param end
	 *            结束时间
	 * @param num
	 *            可以购买的总数
	 */
	@SuppressWarnings("deprecation")
	public void getLimitDialog(String title, int begin, int end, int num) {
		// Builds the supply-time line only when both bounds are non-zero, and the limit line only
		// when num is non-zero. Minute values become clock times through Date, for example 690
		// shows as 11:30. When both are zero the dialog has a title but no message.
		StringBuffer message = new StringBuffer();
		if (begin != 0 && end != 0) {
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			Date beginDate = new Date();
			beginDate.setHours(begin / 60);
			beginDate.setMinutes(begin % 60);
			Date endDate = new Date();
			endDate.setHours(end / 60);
			endDate.setMinutes(end % 60);
			message.append("菜品状态：不可点餐");
			message.append("\n供应时间：" + format.format(beginDate) + "~"
					+ format.format(endDate));
		}
		if (num != 0) {
			message.append("\n限购数量：" + num);
		}
		AlertDialog mDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("确定", null).create();
		mDialog.show();
	}

	/**
	 * 下载后台菜品图片.
	 * 
	 * @param ctx
	 *            上下文
	 * @param start
	 *            开始下载位置
	 * @param end
	 *            结束下载位置
	 * @param index
	 *            商户类别索引
	 */
	private synchronized void DownloadImage_Dish(final Context ctx,
			final int start, final int end, final int index) {
		new Thread() {
			@Override
			public synchronized void run() {
				// The size is read once, so dishes added during this pass are left for the next
				// call.
				int imageSize = dishTypeListBean.dishTypeList.get(index)
						.getType_dishList().getDish_list().size();
				for (int i = start; i < imageSize && i < end; i++) {
					if (dishTypeListBean.dishTypeList.get(index)
							.getType_dishList().getDish_list().get(i)
							.getDish_image() == null
							&& !dishTypeListBean.dishTypeList.get(index)
									.getType_dishList().getDish_list().get(i)
									.getDish_image_url().equals("")) {
						String name = dishTypeListBean.dishTypeList
								.get(index)
								.getType_dishList()
								.getDish_list()
								.get(i)
								.getDish_image_url()
								.substring(
										dishTypeListBean.dishTypeList
												.get(index)
												.getType_dishList()
												.getDish_list()
												.get(i)
												.getDish_image_url()
												.lastIndexOf("/") + 1);
						File file = new File(GloableData.pictureBasePath
								+ name);
						if (!file.exists() && pre.getAutoDownPic()) {
							try {
								SdcardManager.Download(
										dishTypeListBean.dishTypeList.get(index)
												.getType_dishList()
												.getDish_list().get(i)
												.getDish_image_url(),
										file.getAbsolutePath());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						dishTypeListBean.dishTypeList.get(index)
								.getType_dishList().getDish_list().get(i)
								.setDish_image(
										BitmapFactory.decodeFile(file
												.getAbsolutePath()));
					}

					// Message 3 refreshes the grid every third index and on the last one; for
					// example, 7 dishes with end 7 send it at i = 0, 3 and 6.
					if (i % 3 == 0 || i == imageSize - 1 || i == end - 1) { // 防止频繁刷新UI
						Message msg = new Message();
						msg.what = 3;
						handler.sendMessage(msg);
					}
				}
			}
		}.start();
	}

	/**
	 * Created with no looper argument while the activity is built, so its messages run on the main
	 * thread; worker threads post here instead of touching views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Opens the modal dialog at the start of a category load.
			case 1:
				// 开启读取
				pd_loading = new ProgressDialog(DishActivity.this);
				pd_loading.setMessage(getString(R.string.loading_notice));
				// 可见事件
				pd_loading.show();
				break;
			// Categories are ready, or the confirmation screen has returned: both adapters are
			// built or refreshed and an image pass starts for the current category.
			case 2:
				pd_loading.cancel();
				if (layout_net_exception.getVisibility() == View.VISIBLE)
					layout_net_exception.setVisibility(View.GONE);
				doGridView();
				doList();
				btn_selectType.setText(dishTypeListBean.dishTypeList.get(
						typeIndex).getDishTypeName());
				DownloadImage_Dish(DishActivity.this, 0, dishTypeListBean.dishTypeList
						.get(typeIndex).getType_dishList().getDish_list()
						.size(), typeIndex);
				break;
			// Sent during image loading; it redraws the grid so each new bitmap appears.
			case 3:
				if (dishAdapter != null) {
					// 同步UI显示菜品列表
					dishAdapter.notifyDataSetChanged();
				} else {
					dishAdapter = new DishAdapter();
					gridview.setAdapter(dishAdapter);
				}
				break;
			// A category load threw. The grid is reset only if an earlier load had succeeded,
			// because the adapter exists only then. The dialog offers a retry when errorIndex is
			// 0.
			case 4:
				pd_loading.cancel();
				if (isReadOk) {
					// 先还原进度条状态
					needProgressShow = false;
					dishAdapter.notifyDataSetChanged();
					btn_selectType.setText(dishTypeListBean.dishTypeList.get(
							typeIndex).getDishTypeName());
				}
				showErrorDialog(getString(R.string.error_net));
				hasError = false;
				break;
			// The grid progress bar is used only for another page of the category already shown;
			// any other load uses the modal dialog.
			case 5:
				if (isSameType()) {
					if (isNextRead) {
						// 给当前条目加加载框
						needProgressShow = true;
						dishAdapter.notifyDataSetChanged();
					} else {
						pd_loading = new ProgressDialog(DishActivity.this);
						pd_loading.setMessage(getString(R.string.loading_notice));
						pd_loading.show();
					}
				} else {
					pd_loading = new ProgressDialog(DishActivity.this);
					pd_loading.setMessage(getString(R.string.loading_notice));
					pd_loading.show();
				}
				break;
			case 6:
				// arg1 is the category index captured when the request started, so the page joins
				// that category even if the user has switched since. The page and total are then
				// taken from the response.
				DishListBean page = (DishListBean) msg.obj;
				DishListBean dishes = dishTypeListBean.dishTypeList.get(msg.arg1).getType_dishList();
				dishes.getDish_list().addAll(page.getDish_list());
				dishes.setPage(page.getPage());
				dishes.setTotal(page.getTotal());
				hasError = false;
				dishAdapter.notifyDataSetChanged();
				// 刷新完成后如果不是离线数据则去掉异常层
				if (isFirstNetSuccess && (layout_net_exception.getVisibility() == View.VISIBLE))
					layout_net_exception.setVisibility(View.GONE);
				// 给当前分类加页，关闭加载框
				if (isNextRead) {
					needProgressShow = false;
					dishAdapter.notifyDataSetChanged();
					isNextRead = false;
				} else {
					pd_loading.cancel();
				}
				if (hasNextPage()) {
					isNextRead = true;
				}
				btn_selectType.setText(dishTypeListBean.dishTypeList.get(
						typeIndex).getDishTypeName());
				// The image pass runs over every dish of the current category, and dishes that
				// already have a bitmap are skipped.
				DownloadImage_Dish(DishActivity.this, 0, dishTypeListBean.dishTypeList
						.get(typeIndex).getType_dishList().getDish_list()
						.size(), typeIndex);
				break;
			// Shows the offline bar and clears every loading indicator while keeping the data
			// already shown.
			case 7:
				if (layout_net_exception.getVisibility() == View.GONE) {
					layout_net_exception.setVisibility(View.VISIBLE);
				}
				tv_errorText.setVisibility(View.GONE);
				if (pd_loading.isShowing()) {
					pd_loading.cancel();
				}
				// 先还原进度条状态
				needProgressShow = false;
				dishAdapter.notifyDataSetChanged();
				btn_selectType.setText(dishTypeListBean.dishTypeList.get(
						typeIndex).getDishTypeName());
				break;
			// Sent before the cache fallback in getList: it shows the offline bar and closes the
			// dialog.
			case 48:
				layout_net_exception.setVisibility(View.VISIBLE);
				if (pd_loading.isShowing()) {
					pd_loading.cancel();
				}
				break;
			// The cache read threw: the offline bar is shown only if the session is already
			// offline, and the user is told that no offline data is available.
			case 49:
				// 给个提示离线
				if (!isFirstNetSuccess)
					layout_net_exception.setVisibility(View.VISIBLE);
				tv_errorText.setVisibility(View.GONE);
				if (pd_loading.isShowing()) {
					pd_loading.cancel();
				}
				// 先还原进度条状态
				needProgressShow = false;
				dishAdapter.notifyDataSetChanged();
				btn_selectType.setText(dishTypeListBean.dishTypeList.get(
						typeIndex).getDishTypeName());
				OtherManager.Toast(DishActivity.this, "对不起，本地暂时无离线数据了");
				break;
			case 50:
				// arg1 of 1 only marks the session offline. Any other value treats obj as a
				// replacement category list; a null obj keeps the current list but still refreshes
				// both adapters.
				switch (msg.arg1) {
				case 1:
					isFirstNetSuccess = false;
					if (layout_net_exception.getVisibility() == View.GONE) {
						layout_net_exception.setVisibility(View.VISIBLE);
					}
					break;
				default:
					DishTypeListBean tempDishTypeListBean = (DishTypeListBean) msg.obj;
					if (tempDishTypeListBean != null) {
						if (layout_net_exception.getVisibility() == View.VISIBLE) {
							layout_net_exception.setVisibility(View.GONE);
						}
						dishTypeListBean = tempDishTypeListBean;
						// With an empty list the button reads "暂无" and there is nothing to show.
						if (dishTypeListBean.dishTypeList.size() == 0) {
							btn_selectType.setText("暂无");
							gridview.setAdapter(null);
							listview.setAdapter(null);
							// This break leaves only the inner switch, so the image pass below is
							// skipped and the outer break follows.
							break;
						}
						if (dishTypeListBean.dishTypeList.get(0)
								.getTypeDishNum() == 0) {
							tv_errorText.setVisibility(View.VISIBLE);
							tv_errorText.setText("该分类下没有菜品");
						}
					}
					if (dishAdapter == null) {
						dishAdapter = new DishAdapter();
						gridview.setAdapter(dishAdapter);
					} else {
						dishAdapter.notifyDataSetChanged();
					}
					if (listAdapter == null) {
						listAdapter = new ListAdapter();
						listview.setAdapter(listAdapter);
					} else {
						listAdapter.notifyDataSetChanged();
					}
					DownloadImage_Dish(DishActivity.this, 0,
							dishTypeListBean.dishTypeList.get(typeIndex)
									.getType_dishList().getDish_list().size(),
							typeIndex);
				}
				break;
			// Appends dishes to the current category without changing its page or total, then
			// fetches their images.
			case 51:
				DishListBean temp = (DishListBean) msg.obj;
				dishTypeListBean.dishTypeList.get(typeIndex)
						.getType_dishList().getDish_list()
						.addAll(temp.getDish_list());
				dishAdapter.notifyDataSetChanged();
				DownloadImage_Dish(DishActivity.this, 0,
						dishTypeListBean.dishTypeList.get(typeIndex)
								.getType_dishList().getDish_list().size(),
						typeIndex);
				break;
			// The cache had no usable page for this category.
			case 47:
				OtherManager.Toast(DishActivity.this, "对不起，本地暂时无离线数据了");
				break;
			// A successful status with no data. errorIndex decides between the shop-level and the
			// category-level text, and the text shows only while the panel is closed.
			case 1000:
				layout_net_exception.setVisibility(View.GONE);
				pd_loading.cancel();
				hasError = true;
				if (isReadOk && hasNextPage()) {
					needProgressShow = false;
					dishAdapter.notifyDataSetChanged();
				}
				if (errorIndex == 0) {
					tv_errorText.setText("该商户还没有菜品");
					if (listLayout.getVisibility() == View.GONE) {
						tv_errorText.setVisibility(View.VISIBLE);
					}
				} else {
					tv_errorText.setText("该分类下没有菜品");
					if (listLayout.getVisibility() == View.GONE) {
						tv_errorText.setVisibility(View.VISIBLE);
					}
				}
				if (dishTypeListBean.dishTypeList.size() > 0) {
					btn_selectType.setText(dishTypeListBean.dishTypeList.get(
							typeIndex).getDishTypeName());
				} else {
					btn_selectType.setText("暂无");
				}
				break;
			// Same handling as the default case, but with a login failure text.
			case 1004:
				layout_net_exception.setVisibility(View.GONE);
				if (errorIndex == 0)
					showErrorDialog(getString(R.string.error_net));
				hasError = true;
				pd_loading.cancel();
				if (isReadOk && hasNextPage()) {
					needProgressShow = false;
					dishAdapter.notifyDataSetChanged();
					btn_selectType.setText(dishTypeListBean.dishTypeList.get(
							typeIndex).getDishTypeName());
				}
				tv_errorText.setText("登录失败，请稍后重试。");
				if (listLayout.getVisibility() == View.GONE) {
					tv_errorText.setVisibility(View.VISIBLE);
				}
				break;
			// Any other status code. The retry dialog appears only when errorIndex is 0, meaning a
			// category load failed.
			default:
				layout_net_exception.setVisibility(View.GONE);
				if (errorIndex == 0)
					showErrorDialog(getString(R.string.error_net));
				hasError = true;
				pd_loading.cancel();
				if (isReadOk && hasNextPage()) {
					needProgressShow = false;
					dishAdapter.notifyDataSetChanged();
					btn_selectType.setText(dishTypeListBean.dishTypeList.get(
							typeIndex).getDishTypeName());
				}
				tv_errorText.setText("请求数据失败，请返回重试！");
				hasError = true;
				if (listLayout.getVisibility() == View.GONE) {
					tv_errorText.setVisibility(View.VISIBLE);
				}
				break;
			}
		};
	};

	/**
	 * 更新菜品的个数.
	 * 
	 * @param orderlist
	 */
	private void frushDishStatus(String orderlist) {
		OrderListBean newOrderListBean = new OrderListBean();
		newOrderListBean.stringToBean(orderlist);
		for (DishBean newDishBean : newOrderListBean.getAl_OrderList()) {
			for (DishTypeBean dtb : dishTypeListBean.dishTypeList) {
				for (DishBean oldDishBean : dtb.getType_dishList()
						.getDish_list()) {
					if (newDishBean.getDish_id().equals(oldDishBean.getDish_id())) {
						int nowNum = newDishBean.getOrder_count();
						int oldNum = oldDishBean.getOrder_count();
						if (nowNum != oldNum) {
							if (nowNum == 0)
								oldDishBean.setSelected(false);
							if (nowNum > oldNum) {
								dtb.setAddTypeSelectedNum(nowNum
										- oldNum);
							} else {
								dtb.setRemTypeSelectedNum(oldNum
										- nowNum);
							}
							oldDishBean.setOrder_count(nowNum);
							oldDishBean.setLast_order_count(nowNum);
						}
					}
				}
			}
		}
		// remove数量为0的菜品
		ArrayList<DishBean> removelist = new ArrayList<DishBean>();
		for (DishBean newDishBean : newOrderListBean.getAl_OrderList()) {
			for (DishBean oldDishBean : orderList.getAl_OrderList()) {
				if (oldDishBean.getDish_id().equals(newDishBean.getDish_id())) {
					if (newDishBean.getOrder_count() == 0) {
						removelist.add(oldDishBean);
						continue;
					}
					oldDishBean.setOrder_count(newDishBean.getOrder_count());
				}
			}
		}
		orderList.getAl_OrderList().removeAll(removelist);
		// 更新OrderListBean的状态
		orderList.setTotalPrice(newOrderListBean.getTotalPrice());
		orderList.setAllCount(newOrderListBean.getAllCount());
		orderList.setPeople(newOrderListBean.getPeople());
	}

	/**
	 * 显示错误窗口.
	 */
	private void showErrorDialog(String message) {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.notice))
				.setMessage(message)
				.setPositiveButton(getString(R.string.retry),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (errorIndex == 0) {
									shopId = getIntent().getStringExtra(
											"shopid");
									shopName = getIntent().getStringExtra(
											"shopname");
									start = getIntent().getStringExtra("start");
									end = getIntent().getStringExtra("end");
									getType(shopId, true);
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
						}).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key, so no key reaches the default handling. Back closes an open
		// category panel first and finishes the screen only when the panel is hidden.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (listLayout.getVisibility() == View.VISIBLE) {
				TypeViewToGone();
			} else {
				this.finish();
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other results leave the order as it was.
		if (resultCode == RESULT_OK) {
			// Reads "neworderlist" and merges it, then message 2 rebuilds the lists and starts
			// another image pass.
			frushDishStatus(data.getStringExtra("neworderlist"));
			dishAdapter.notifyDataSetChanged();
			setCondition();
			handler.sendEmptyMessage(2);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate. The category bean is released only if a load
		// ever set it.
		unregisterReceiver(closerecriver);
		if (dishTypeListBean != null)
			dishTypeListBean.release();
	}

	final class CloseDishActivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Finishes this screen on a broadcast whose action matches the one it was registered
			// for.
			if (intent.getAction().equals(GloableData.closeDishActivity)) {
				DishActivity.this.finish();
			}
		}
	}

	/**
	 * The grid over the dishes of the category at typeIndex. When hasNextPage holds, the count is
	 * one more than the dishes loaded, and that last position becomes the next-page cell.
	 */
	final class DishAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int count = 0;
			if (hasNextPage())
				count = dishTypeListBean.dishTypeList.get(typeIndex)
						.getType_dishList().getDish_list().size() + 1;
			else
				count = dishTypeListBean.dishTypeList.get(typeIndex)
						.getType_dishList().getDish_list().size();
			return count;
		}

		@Override
		public Object getItem(int position) {
			return dishTypeListBean.dishTypeList.get(typeIndex)
					.getType_dishList().getDish_list().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Inflates the cell and its holder once, then reuses them from the tag when the cell
			// is recycled.
			if (convertView == null) {
				inflater = LayoutInflater.from(DishActivity.this);
				convertView = inflater.inflate(R.layout.dish_activity_item, null);
				gridViewHolder = new GridViewHolder();
				gridViewHolder.tv_dishNumDown = (TextView) convertView
						.findViewById(R.id.Textview3);
				gridViewHolder.tv_dishNumUp = (TextView) convertView
						.findViewById(R.id.Textview4);
				gridViewHolder.tv_dishNum = (TextView) convertView
						.findViewById(R.id.Textview2);
				gridViewHolder.iv_dish = (ImageView) convertView
						.findViewById(R.id.imageView1);
				gridViewHolder.progressbar = (ProgressBar) convertView
						.findViewById(R.id.loading_progressBar1);
				gridViewHolder.iv_dish_checked = (ImageView) convertView
						.findViewById(R.id.iv_dish_checked);
				gridViewHolder.tv_dishCount = (TextView) convertView
						.findViewById(R.id.Textview2);
				gridViewHolder.tv_dishName = (TextView) convertView
						.findViewById(R.id.Textview1);
				gridViewHolder.tv_dishPrice = (TextView) convertView
						.findViewById(R.id.Textview5);
				gridViewHolder.ll_dishTitle = (LinearLayout) convertView
						.findViewById(R.id.linearLayout1);
				gridViewHolder.ll_nextPage = (LinearLayout) convertView
						.findViewById(R.id.linearLayout4);
				convertView.setTag(gridViewHolder);
			} else
				gridViewHolder = (GridViewHolder) convertView.getTag();

			// Minus: removes one portion. At a count of 1 the dish is also deselected and removed
			// from orderList; at 0 the tap only refreshes the views.
			gridViewHolder.tv_dishNumDown
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							int nownum = dishTypeListBean.dishTypeList
									.get(typeIndex).getType_dishList()
									.getDish_list().get(position)
									.getOrder_count();
							if (nownum != 0) {
								if (nownum == 1) {
									dishTypeListBean.dishTypeList.get(typeIndex)
											.getType_dishList().getDish_list()
											.get(position).setSelected(false);
									orderList
											.getAl_OrderList()
											.remove(dishTypeListBean.dishTypeList
													.get(typeIndex)
													.getType_dishList()
													.getDish_list().get(position));
								} else
									dishTypeListBean.dishTypeList.get(typeIndex)
											.getType_dishList().getDish_list()
											.get(position).setSelected(true);
								nownum -= 1; // 扣除“已点”数
								gridViewHolder.tv_dishCount.setText(nownum
										+ "");
								dishTypeListBean.dishTypeList.get(typeIndex)
										.setRemTypeSelectedNum(1);
								dishTypeListBean.dishTypeList.get(typeIndex)
										.getType_dishList().getDish_list()
										.get(position).setRemOrder_count(1);
								orderList.setRemAllCount(1);
								orderList
										.setRemTotalPrice(Float.parseFloat(dishTypeListBean.dishTypeList
												.get(typeIndex)
												.getType_dishList()
												.getDish_list().get(position)
												.getDish_price()));
								setCondition();
								dishAdapter.notifyDataSetChanged();
							} else {
								setCondition();
								dishAdapter.notifyDataSetChanged();
							}
						}
					});
			// Plus checks three things in order: the shifted supply window, then the purchase
			// limit, then adds a portion. For example, a limit of 2 with a count of 2 shows the
			// dialog, while a count of 1 goes to 2. The first portion also adds the bean to
			// orderList.
			gridViewHolder.tv_dishNumUp.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int nownum = dishTypeListBean.dishTypeList.get(typeIndex)
							.getType_dishList().getDish_list().get(position)
							.getOrder_count();
					DishBean bean = dishTypeListBean.dishTypeList
							.get(typeIndex).getType_dishList().getDish_list()
							.get(position);
					int limitBegin = bean.getLimitBegin();
					int limitEnd = bean.getLimitEnd();
					if (limitBegin != 0)
						limitBegin -= 45;
					if (limitEnd != 0)
						limitEnd -= 45;
					int limitNum = bean.getNum();
					String dishName = bean.getDish_name();
					int currentTime = getCurrentMinute();
					int limitNum1 = dishTypeListBean.dishTypeList.get(typeIndex)
							.getType_dishList().getDish_list().get(position)
							.getNum();
					if ((limitBegin != 0 && limitEnd != 0)
							&& (currentTime < limitBegin || currentTime > limitEnd)) { // 不同时段，显示对话框
						getLimitDialog(dishName, bean.getLimitBegin(),
								bean.getLimitEnd(), limitNum1);
					} else if (limitNum1 != 0 && nownum >= limitNum1) {// 限购
						getLimitDialog(dishName, bean.getLimitBegin(), bean.getLimitEnd(), limitNum);
					} else if (limitNum1 == 0
							|| (limitNum1 != 0 && nownum < limitNum1)) {
						// 无限购或没有达到最大值
						if (nownum == 0) {
							dishTypeListBean.dishTypeList.get(typeIndex)
									.getType_dishList().getDish_list()
									.get(position).setSelected(true);
							orderList
									.getAl_OrderList()
									.add(dishTypeListBean.dishTypeList.get(
											typeIndex).getType_dishList()
											.getDish_list().get(position));
						} else
							dishTypeListBean.dishTypeList.get(typeIndex)
									.getType_dishList().getDish_list()
									.get(position).setSelected(true);
						nownum += 1;
						gridViewHolder.tv_dishCount.setText(nownum + "");
						dishTypeListBean.dishTypeList.get(typeIndex)
								.setAddTypeSelectedNum(1);
						dishTypeListBean.dishTypeList.get(typeIndex)
								.getType_dishList().getDish_list().get(position)
								.setAddOrder_count(1);
						orderList.setAddAllCount(1);
						orderList
								.setAddTotalPrice(Float.parseFloat(dishTypeListBean.dishTypeList
										.get(typeIndex).getType_dishList()
										.getDish_list().get(position)
										.getDish_price()));
						setCondition();
						dishAdapter.notifyDataSetChanged();
					}
				}
			});
			gridViewHolder.ll_dishTitle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					getDetailDialog(
							dishTypeListBean.dishTypeList.get(typeIndex)
									.getType_dishList().getDish_list()
									.get(position).getDish_des(),
							dishTypeListBean.dishTypeList.get(typeIndex)
									.getType_dishList().getDish_list()
									.get(position).getDish_name(),
							dishTypeListBean.dishTypeList.get(typeIndex)
									.getType_dishList().getDish_list()
									.get(position).getDish_price(),
							dishTypeListBean.dishTypeList.get(typeIndex)
									.getType_dishList().getDish_list()
									.get(position).getDish_count());
				}
			});
			// While a load is running, the next-page cell gets no listener, so the same page
			// cannot be requested twice.
			if (isClicked) {
				gridViewHolder.ll_nextPage.setOnClickListener(null);
			} else {
				gridViewHolder.ll_nextPage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						isClicked = true;
						System.out.println("isnextread=" + isNextRead);
						if (isFirstNetSuccess)
							getList(currentCategoryId,
									dishTypeListBean.dishTypeList.get(typeIndex)
											.getType_dishList().getPage(),
									shopId, typeIndex);
						else {
							getFromCache(
									shopId,
									currentCategoryId,
									dishTypeListBean.dishTypeList.get(typeIndex)
											.getType_dishList().getPage(),
									typeIndex);
						}
					}
				});
			}
			// Hidden by default and shown only on the extra cell, because recycled cells may have
			// shown it before.
			gridViewHolder.ll_nextPage.setVisibility(View.GONE);
			// A position equal to the number of dishes is the extra next-page cell and shows no
			// dish data.
			if (position != dishTypeListBean.dishTypeList.get(typeIndex)
					.getType_dishList().getDish_list().size()) {
				Bitmap bmp = dishTypeListBean.dishTypeList.get(typeIndex)
						.getType_dishList().getDish_list().get(position)
						.getDish_image();
				if (bmp != null) {
					gridViewHolder.iv_dish.setBackgroundDrawable(OtherManager
							.BitmapToDrawable(bmp));
				} else {
					gridViewHolder.iv_dish.setBackgroundDrawable(defaultDra);
				}
				gridViewHolder.tv_dishName
						.setText(dishTypeListBean.dishTypeList.get(typeIndex)
								.getType_dishList().getDish_list().get(position)
								.getDish_name());
				gridViewHolder.tv_dishCount
						.setText(dishTypeListBean.dishTypeList.get(typeIndex)
								.getType_dishList().getDish_list().get(position)
								.getOrder_count()
								+ "");
				gridViewHolder.tv_dishPrice
						.setText("￥"
								+ dishTypeListBean.dishTypeList.get(typeIndex)
										.getType_dishList().getDish_list()
										.get(position).getDish_price());
				if (dishTypeListBean.dishTypeList.get(typeIndex)
						.getType_dishList().getDish_list().get(position)
						.isSelected()) {
					gridViewHolder.iv_dish_checked.setVisibility(View.VISIBLE);
					gridViewHolder.tv_dishNum
							.setBackgroundResource(R.drawable.quantity_bg_sel);
				} else {
					gridViewHolder.iv_dish_checked.setVisibility(View.GONE);
					gridViewHolder.tv_dishNum
							.setBackgroundResource(R.drawable.quantity_bg);
				}
			} else {
				gridViewHolder.iv_dish_checked.setVisibility(View.GONE);
				gridViewHolder.ll_nextPage.setVisibility(View.VISIBLE);
			}
			// Applies to every bound cell, including the next-page cell.
			if (needProgressShow)
				gridViewHolder.progressbar.setVisibility(View.VISIBLE);
			else
				gridViewHolder.progressbar.setVisibility(View.GONE);
			return convertView;
		}
	}

	/**
	 * One row per category, showing its server dish count in parentheses, for example "Soups(12)".
	 * A "已选:" badge appears only when the category's selected count is non-zero.
	 */
	final class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dishTypeListBean.dishTypeList.size();
		}

		@Override
		public Object getItem(int position) {
			return dishTypeListBean.dishTypeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			inflater = LayoutInflater.from(DishActivity.this);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.dish_activity_listview, null);
				listHolder = new ListHolder();
				listHolder.tv_typeName = (TextView) convertView
						.findViewById(R.id.textView1);
				listHolder.tv_typeSelect = (TextView) convertView
						.findViewById(R.id.textView2);
				convertView.setTag(listHolder);
			} else
				listHolder = (ListHolder) convertView.getTag();
			listHolder.tv_typeName.setText(dishTypeListBean.dishTypeList.get(
					position).getDishTypeName()
					+ "("
					+ dishTypeListBean.dishTypeList.get(position)
							.getTypeDishNum() + ")");
			int selectedNum = dishTypeListBean.dishTypeList.get(position)
					.getTypeSelectedNum();
			if (selectedNum != 0) {
				listHolder.tv_typeSelect.setVisibility(View.VISIBLE);
				listHolder.tv_typeSelect.setText("已选:" + selectedNum);
			} else
				listHolder.tv_typeSelect.setVisibility(View.GONE);
			return convertView;
		}

	}

	/**
	 * tv_dishNum and tv_dishCount are looked up with the same id, so they are one view: the
	 * background goes on one name and the count text on the other.
	 */
	final class GridViewHolder {
		TextView tv_dishNumDown, tv_dishNumUp, tv_dishNum, tv_dishCount,
				tv_dishName, tv_dishPrice;
		ImageView iv_dish;
		ProgressBar progressbar;
		LinearLayout ll_dishTitle, ll_nextPage;
		ImageView iv_dish_checked;
	}

	/**
	 * Views of one category row, cached in the row's tag.
	 */
	final class ListHolder {
		TextView tv_typeName, tv_typeSelect;
	}
}
