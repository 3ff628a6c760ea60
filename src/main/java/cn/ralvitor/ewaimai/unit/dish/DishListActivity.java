/*
 * Shows one shop's dishes by category, lets the user tick dishes into an order, and hands that
 * order to ConfirmOrderActivity. onCreate reads the shop extras and starts getCategoryAndDish,
 * which loads categories and the first page on a worker thread. Every result reaches the UI as a
 * message to handler, which builds the adapters, shows errors and adds or removes the footer.
 * Footer clicks page further through getDishList from the network, or through getFromCache once a
 * network load has failed. Arriving pages pass through addDishPage, which starts
 * DownloadImage_Dish. Picked dishes are tracked in three places kept in step: DishBean selection
 * and counts, per-category selected counts, and orderListBean; frushDishStatus resyncs them after
 * the confirm screen returns.
 */
package cn.ralvitor.ewaimai.unit.dish;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import cn.ralvitor.ewaimai.common.EtouchException;
import cn.ralvitor.ewaimai.common.FormatParameters;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.manager.NetManager;
import cn.ralvitor.ewaimai.manager.OtherManager;
import cn.ralvitor.androidapi.moreandabout.SdcardManager;
import cn.ralvitor.ewaimai.xmlparser.GetListParser;
import cn.ralvitor.ewaimai.xmlparser.GetShopDishCatParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class DishListActivity extends EActivity{

	public final static int RESULT_CODE = 9;
	
	private Button  btn_select_type;
	private TextView tv_condition;

	private ListView lv_dish;
	private ListView lv_type;
	
	private Button btn_phone;
	
	private LinearLayout  layout_type;
	private LinearLayout layout_net_exception;
	
	private TextView tv_error;
	private TextView footview_tv;
	private TextView tv_title;
	
	/**
	 * Index into categoryDishListBean.dishTypeList for the shown category; both adapters and most
	 * handler cases read through it, so it must stay in range whenever the list is non-empty.
	 */
	private int currentCategoryIndex = 0;
	/**
	 * Id of the category at currentCategoryIndex, sent as the catid parameter and used by the
	 * cache fallback.
	 */
	private String currentCategoryId = "";

	private LayoutInflater inflater;
	private DishHolder dishHolder;
	private ListHolder listHolder;
	private View footView;
	private ProgressBar footview_pb; 
	

	private Preferences pre;
	private ProgressDialog progressDialog;
	private MyDishAdapter myDishAdapter;
	private ListAdapter listAdapter;
	private CloseDishActivityReceiver closerecriver;
	
	private String shopId = "";
	private String shopName = "";
	private String start = "";
	private String end = "";
	private String lev = "";
	private String phone = "";
	private String orderPrice = "";
	private String sendNote = "";

	/**
	 * Replaced wholesale by getCategoryAndDish on a worker thread, or refilled in place by message
	 * 50. Each DishTypeBean keeps its own DishListBean, so pages already loaded for a category
	 * stay when the user switches away and back.
	 */
	private DishTypeListBean categoryDishListBean = new DishTypeListBean();
	/**
	 * Dishes currently picked, with running piece count and total price; serialized with
	 * beanToString for the confirm screen.
	 */
	private OrderListBean orderListBean = new OrderListBean();

	/**
	 * Named handler codes; the other codes the handler switches on are plain literals.
	 */
	private static final int CATEGORY_NULL = 11;
	private static final int CATEGORY_DISH_NULL = 12;
	private static final int STATUS_EXCEPTION = 13;
	private static final int UPDATE_DISH_IMAGE = 40;
	private int cityId;
	
	/**
	 * Cleared in onDestroy so messages that worker threads post after the screen is gone change no
	 * views.
	 */
	private boolean isActivityRun = true;
	/**
	 * Lets only one footer load run at a time: the footer click clears it, and handler cases and
	 * getFromCache's finally set it back.
	 */
	private boolean isFootViewClick= true;
	/**
	 * Read by TypeViewToGone and TypeViewToView to decide whether tv_error is restored;
	 * getFromCache resets it.
	 */
	private boolean hasError = false;
	/**
	 * Result of the last network load; when false, the footer reads the next page from cache, and
	 * cases 9, 47 and 49 show offline notices instead of empty-list text.
	 */
	private boolean isFirstNetSuccess = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dish_list_activity);
		pre = Preferences.getInstance(this);
		init();
		// A broadcast with action GloableData.closeDishActivity finishes this screen; the receiver
		// is unregistered in onDestroy.
		closerecriver = new CloseDishActivityReceiver();
		IntentFilter filter = new IntentFilter(GloableData.closeDishActivity);
		registerReceiver(closerecriver, filter);
		Bundle bundle = getIntent().getExtras();
		if(null != bundle){
			sendNote = bundle.getString("sendnote");
			shopId = bundle.getString("shopid");
			shopName = bundle.getString("shopname");
			tv_title.setText(shopName);
			start = bundle.getString("start");
			end = bundle.getString("end");
			lev = bundle.getString("lev");
			phone = bundle.getString("phone");
			// Expects the phone extra to be present; an empty number disables the call button and
			// gives it a placeholder label.
			if(phone.equals("")){
				btn_phone.setEnabled(false);
				btn_phone.setText("暂无电话");
			}
			orderPrice = bundle.getString("orderprice");
			cityId = bundle.getInt("cityid");
		}
		// First load reads cache and network (isRefresh false); the retry dialog later forces
		// network only.
		getCategoryAndDish(this,shopId,false);
	}
	
	/**
	 * Reads one page of a category from the local cache DB on a worker thread, keyed
	 * shopId#typeId#page; for shop "12", type "3", page 2 the key is "12#3#2".
	 */
	private void getFromCache(final Context ctx,final String shopId,final String dish_type_id,final int page,final int typeIndex, final boolean isFirst) {
		tv_error.setVisibility(View.GONE);
		hasError = false;
		new Thread(){
			@Override
			public void run() {
				try {
					// A first page shows the full progress dialog (1); a further page only shows
					// the footer spinner (3).
					if(isFirst){
						handler.sendEmptyMessage(1);
					}else{
						handler.sendEmptyMessage(3);
					}
					GetListParser gp = new GetListParser(DishListActivity.this);
					DishListBean cacheListBean = gp.getMsgFromCacheDB(handler, shopId+"#"+dish_type_id+"#"+page, null);
					// Status "1000" counts as success, and an empty page is treated like no data
					// and reported as message 9.
					if(cacheListBean.getResultStatus().equals("1000") && cacheListBean.dish_list.size()>0){
						// Message 5 or 4 adds the rows on the UI thread, where the list is drawn.
						handler.obtainMessage(isFirst ? 5 : 4, typeIndex, 0, cacheListBean).sendToTarget();
					}else{
						handler.sendEmptyMessage(9);
					}
				} catch (Exception e1) {
					// Cache read failures report 49 for a first page and 47 for a further page.
					if(isFirst){
						handler.sendEmptyMessage(49);
					}else{
						handler.sendEmptyMessage(47);
					}
					e1.printStackTrace();
				}finally{
					// Re-enables the footer even when the read threw.
					isFootViewClick = true;
				}
			};
		}.start();
	}

	private void init(){
		btn_select_type = (Button)findViewById(R.id.Button1);
		tv_condition = (TextView)findViewById(R.id.TextView1);
		lv_dish = (ListView)findViewById(R.id.listView1);
		lv_type = (ListView)findViewById(R.id.listView2);
		btn_phone = (Button)findViewById(R.id.button1);
		layout_type = (LinearLayout)findViewById(R.id.LinearLayout01);
		layout_net_exception = (LinearLayout)findViewById(R.id.layout_exception);
		// onClick() builds a new listener on each call, but every copy branches on the clicked
		// view, so they act alike.
		layout_net_exception.setOnClickListener(onClick());
		tv_error = (TextView)findViewById(R.id.errortext);
		
		btn_select_type.setOnClickListener(onClick());
		btn_phone.setOnClickListener(onClick());
		layout_type.setOnClickListener(onClick());
		inflater = LayoutInflater.from(this);
		footView = inflater.inflate(R.layout.shop_list_footview, null);
		footview_pb = (ProgressBar)footView.findViewById(R.id.ProgressBar01);
		footview_tv = (TextView)footView.findViewById(R.id.TextView01);
		tv_title = (TextView)findViewById(R.id.textView3);
		
		footView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ignores taps while a page load is still running.
				if(isFootViewClick){
					isFootViewClick = false;
					DishListBean bean = categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList();
					// Online, the next page is asked for only while page < total; with page 1 of
					// total 3 it requests page 2. Offline, the next page is read from cache
					// without that check.
					if(isFirstNetSuccess){
						if(bean.getPage()<bean.getTotal()){
							getDishList(DishListActivity.this ,shopId, currentCategoryId,categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getPage()+1,currentCategoryIndex,false);
						}
					}else{
						getFromCache(DishListActivity.this, shopId, currentCategoryId, categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getPage()+1,currentCategoryIndex, false);
					}
				}
			}
		});
		
		// Caps the category button at half the screen width, so a long category name cannot widen
		// it further.
		btn_select_type.setMaxWidth(getScreenPix()/2);
		
		lv_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
				TypeViewToGone();
				currentCategoryId = categoryDishListBean.dishTypeList.get(position).getDishTypeId();
				currentCategoryIndex = position;
				btn_select_type.setText(categoryDishListBean.dishTypeList.get(position).getDishTypeName());
				// A category with no rows yet fetches the page after its stored one as a first
				// page; one already loaded is redrawn from stored rows through message 15.
				if(categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getDish_list().size()==0){
					getDishList(DishListActivity.this ,shopId, currentCategoryId,categoryDishListBean.dishTypeList.get(position).getType_dishList().getPage()+1,currentCategoryIndex,true);
				}else{
					btn_select_type.setText(categoryDishListBean.dishTypeList.get(currentCategoryIndex).getDishTypeName());
					handler.sendEmptyMessage(15);
				}
			}
		});
		
		lv_dish.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				DishBean bean = categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getDish_list().get(arg2);
				int limitBegin = bean.getLimitBegin();
				int limitEnd = bean.getLimitEnd();
				// Non-zero limit minutes are moved 45 earlier before comparing; zero means no
				// window. With limits 660 and 840 the window is 615 to 795, so at 10:00 (minute
				// 600) the dialog is shown, with the unshifted times.
				if(limitBegin!=0){
					limitBegin = limitBegin-45;
				}
				if(limitEnd!=0){
					limitEnd = limitEnd-45;
				}
				int limitNum = bean.getNum();
				// Minutes since midnight, the same unit as the dish limits.
				int currentTime = getCurrentMinute();
				String dishName = bean.getDish_name();
				if(limitBegin!=0 && limitEnd!=0 && (currentTime<limitBegin || currentTime>limitEnd)){
					getLimitDialog(dishName , bean.getLimitBegin(),bean.getLimitEnd(), limitNum);
				}else{
					// A tap toggles the dish; a dish outside its window is never toggled.
					bean.setSelected(!bean.isSelected());
						if(bean.isSelected()){
							// Selecting adds one to the category's selected count, the order count
							// and the total price. Deselecting takes all the dish's units off, so
							// they stay balanced as long as every change passes through here or
							// through frushDishStatus.
							categoryDishListBean.dishTypeList.get(currentCategoryIndex).setAddTypeSelectedNum(1);
							bean.setAddOrder_count(1);
							// Adds the very DishBean shown in the list, so the removal below
							// passes the same object, and count changes made on that bean also
							// show in the order.
							orderListBean.getAl_OrderList().add(bean);
							orderListBean.setAddAllCount(1);
							orderListBean.setAddTotalPrice(Float.parseFloat(bean.getDish_price()));
						}else{
							// All units of the dish go, also those added on the confirm screen.
							int count = bean.getOrder_count();
							categoryDishListBean.dishTypeList.get(currentCategoryIndex).setRemTypeSelectedNum(count);
							categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getDish_list().get(arg2).setRemOrder_count(count);
							orderListBean.getAl_OrderList().remove(categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getDish_list().get(arg2));
							orderListBean.setRemAllCount(count);
							// Removes price times count; a dish at "12.5" with 3 pieces takes 37.5
							// off the total.
							orderListBean.setRemTotalPrice(Float.parseFloat(categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getDish_list().get(arg2).getDish_price())*count);
						}
					// Rebuilds the summary text from orderListBean's updated totals.
					setCondition();
					if(myDishAdapter != null){					
						myDishAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}
	
	/**
	 * Builds the text from price and description; a blank description shows a placeholder.
	 */
	public void getDetailDialog(String description,String dishName,String price,String clickCount){
		String info = "价格:"+price+"元\n"+(!"".equals(description.trim())?("描述:"+description):"描述:无");
		AlertDialogUtils.createAlertDialog(this, dishName, info);
	}
	
	/**
	 * Screen width in pixels of the default display.
	 */
	private int getScreenPix(){
		 DisplayMetrics dm = new DisplayMetrics();   
		 getWindowManager().getDefaultDisplay().getMetrics(dm);   
		 int screenWidth = dm.widthPixels;
		 return screenWidth;
	}
	/**
	 * Reports a call to the shop on a worker thread; the response is ignored, and network errors
	 * are only printed, so dialing never waits on it.
	 */
	private void getPhoneCount(final Context c,final String shopId){
		new Thread(){
			@Override
			public void run() {
					Hashtable<String,String> table = new Hashtable<String,String>();
					table.put("rtp", "ShopCall");
					table.put("shopid", shopId);
					table.put("uid", GloableData.uid);
					NetManager net = NetManager.getInstance(c);
					try {
						net.dogetAsString("http://api.service.example:8080/EwaimaiV2/client.dev?"+FormatParameters.getParametersToString(table));
					} catch (EtouchException.NetworkException e) {
						e.printStackTrace();
					}
				};
			}.start();
	}

	private View.OnClickListener onClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				if(v==tv_condition){
					TypeViewToView();
				}else if(v == btn_select_type){
					TypeViewToView();
				}else if(v == btn_phone){
					// With nothing picked the button dials the shop; otherwise it opens the
					// confirm screen for a result, request code 1, which onActivityResult handles.
					if(orderListBean.getAl_OrderList().size()==0){
						getPhoneCount(DishListActivity.this,shopId);
						Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:"+phone));   
						startActivity(intent);	
					}else{
						Intent intent = new Intent(DishListActivity.this,ConfirmOrderActivity.class);
						intent.putExtra("phone", phone);
						intent.putExtra("lev", lev);
						// The order travels as a string; the confirm screen sends its edited
						// version back under "neworderlist".
						intent.putExtra("orderlist", orderListBean.beanToString());
						intent.putExtra("shopid", shopId);
						intent.putExtra("shopname", shopName);
						intent.putExtra("start", start);
						intent.putExtra("end", end);
						intent.putExtra("orderPrice", orderPrice);
						intent.putExtra("cityid", cityId);
						intent.putExtra("sendnote", sendNote);
						startActivityForResult(intent, 1);
					}
				}else if(v == layout_type){
					TypeViewToGone();
				}else if(v == layout_net_exception){
					currentCategoryIndex = 0;
					getCategoryAndDish(DishListActivity.this, shopId,false);
				}
			}
		};
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the category panel if it is open, and only then finishes; the method
		// returns true for every key, so all key events stop here.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(layout_type.getVisibility()==View.VISIBLE){
				TypeViewToGone();
			}else{
				finish();
			}
		}
		return true;
	}
	
	/**
	 * Loads categories and the current category's first page on a worker thread and reports
	 * through handler; the parser gets the handler too.
	 */
	private void getCategoryAndDish(final Context ctx,final String shopId,final boolean isRefresh){
		tv_error.setVisibility(View.GONE);
		new Thread(){
			public void run() {	
				handler.sendEmptyMessage(1);
				Hashtable<String,String> table = new Hashtable<String,String>();
				table.put("rtp", "GetShopDishCat");
				table.put("cityid", GloableData.cityid);
				table.put("shopid", shopId);
				table.put("uid", GloableData.uid);
				table.put("length", "10");
				table.put("gzip","1");
				GetShopDishCatParser gsdcp = new GetShopDishCatParser(ctx);
				try {
					// isRefresh true skips the cache and asks the network only.
					if(!isRefresh){
						categoryDishListBean = gsdcp.getMsgDBandNetwork(handler, shopId, table);
					}else{
						categoryDishListBean = gsdcp.getMsgFromNetwork(handler, shopId, table);
					}
					// On status "1000": no categories gives CATEGORY_NULL, an empty current
					// category gives CATEGORY_DISH_NULL, otherwise message 2 builds the lists and
					// images load for all rows of the current category.
					if(categoryDishListBean.getResultStatus().equals("1000")){
						if(categoryDishListBean.dishTypeList.size()>0){
							currentCategoryId = categoryDishListBean.dishTypeList.get(currentCategoryIndex).getDishTypeId();
						}
						if(categoryDishListBean.dishTypeList.size()==0){
							handler.sendEmptyMessage(CATEGORY_NULL);
						}else if(categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getDish_list().size()==0){
							handler.sendEmptyMessage(CATEGORY_DISH_NULL);
						}else{
							handler.sendEmptyMessage(2);
							DownloadImage_Dish(ctx, 0, categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getDish_list().size(), currentCategoryIndex);
						}
					}else{
						handler.sendEmptyMessage(STATUS_EXCEPTION);
					}
					// Set only after a call that did not throw; a throw clears it and reports 7.
					isFirstNetSuccess = true;
				}catch (Exception e) {
					isFirstNetSuccess = false;
					handler.sendEmptyMessage(7);
					e.printStackTrace();
				} 
			};
		}.start();		
	}

	/**
	 * Fetches one page of one category from the network on a worker thread; a successful page goes
	 * to the handler as message 5 (first) or 4 (more).
	 */
	private void getDishList(final Context ctx,final String shopId,final String categoryId ,final int page,final int index, final boolean isFirst){
		if(tv_error.getVisibility() == View.VISIBLE){
			tv_error.setVisibility(View.GONE);
		}
		new Thread(){
			public void run() {
				if(isFirst){
					handler.sendEmptyMessage(1);
				}else{
					handler.sendEmptyMessage(3);
				}
				Hashtable<String,String> table = new Hashtable<String,String>();
				table.put("rtp", "GetList");
				table.put("cityid", GloableData.cityid);
				table.put("shopid", shopId);
				table.put("uid", GloableData.uid);
				table.put("catid", categoryId);
				table.put("page", String.valueOf(page));
				table.put("length", "10");
				table.put("gzip","1");
				GetListParser gp = new GetListParser(ctx);
				try {
					DishListBean dlb = gp.getMsgFromNetwork(handler, "", table);
					if(dlb.getResultStatus().equals("1000") && dlb.dish_list.size()>0){
						// Message 5 or 4 adds the rows on the UI thread, where the list is drawn.
						handler.obtainMessage(isFirst ? 5 : 4, index, 0, dlb).sendToTarget();
					}else{
						handler.sendEmptyMessage(9);
					}
					isFirstNetSuccess = true;
				} catch (Exception e) {
					isFirstNetSuccess = false;
					handler.sendEmptyMessage(8);
					getFromCache(DishListActivity.this, shopId, currentCategoryId, categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getPage()+1,currentCategoryIndex, true);
				}
			};
		}.start();
	}
	
	/**
	 * Appends a page to its category and loads the images: from row 0 for a first page, else only
	 * the new rows'. Runs on the UI thread, which draws the list.
	 */
	private void addDishPage(DishListBean page, int index, boolean isFirst){
		DishListBean dishes = categoryDishListBean.dishTypeList.get(index).getType_dishList();
		// Row count before the append is where new images begin: 10 stored rows plus a page of 10
		// loads images 10 to 19.
		int length = dishes.getDish_list().size();
		dishes.getDish_list().addAll(page.getDish_list());
		// Page and total come from the arriving page, so the handler's page >= total check can
		// drop the footer after the last page.
		dishes.setPage(page.getPage());
		dishes.setTotal(page.getTotal());
		DownloadImage_Dish(this, isFirst ? 0 : length, dishes.getDish_list().size(), index);
	}

	/**
	 * Animates the category panel away and brings back the error text if hasError is set.
	 */
	public void TypeViewToGone(){
		Animation an = AnimationUtils.loadAnimation(this, R.anim.scale_translate_togone);
		layout_type.startAnimation(an);
		layout_type.setVisibility(View.GONE);
		if(hasError){
			tv_error.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Refreshes the category adapter before showing it, so the selected counts match the current
	 * picks.
	 */
	public void TypeViewToView(){
		if(hasError){
			tv_error.setVisibility(View.GONE);
		}
		if(listAdapter != null){
			listAdapter.notifyDataSetChanged();
		}
		Animation an = AnimationUtils.loadAnimation(this, R.anim.scale_translate_toview);
		layout_type.startAnimation(an);
		layout_type.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Merges the order returned by the confirm screen. Each returned dish is matched by id in
	 * every category; the category's selected count moves by the difference and the dish takes the
	 * new count. Old 2, new 5 adds 3; new 0 removes 2 and unticks the dish.
	 */
	private void frushDishStatus(String orderlist){
		OrderListBean newOrderListBean = new OrderListBean();
		newOrderListBean.stringToBean(orderlist);
		for(DishBean newDishBean:newOrderListBean.getAl_OrderList()){
			for(DishTypeBean dtb : categoryDishListBean.dishTypeList){
				for(DishBean oldDishBean:dtb.getType_dishList().getDish_list()){
					if(newDishBean.getDish_id().equals(oldDishBean.getDish_id())){
						int nowNum = newDishBean.getOrder_count();
						int oldNum = oldDishBean.getOrder_count();
						if(nowNum != oldNum){
							if(nowNum==0){
								oldDishBean.setSelected(false);
							}
							if(nowNum>oldNum){
								dtb.setAddTypeSelectedNum(nowNum-oldNum);
							}else{
								dtb.setRemTypeSelectedNum(oldNum-nowNum);
							}
							oldDishBean.setOrder_count(nowNum);
							oldDishBean.setLast_order_count(nowNum);
						}
					}
				}
			}
		}
		
		// Dishes set to zero are gathered first and removed after the loop, because removing from
		// orderListBean's list while iterating over it would throw
		// ConcurrentModificationException.
		ArrayList<DishBean> removelist = new ArrayList<DishBean>();
		for(DishBean newDishBean : newOrderListBean.getAl_OrderList()){
			for(DishBean oldDishBean : orderListBean.getAl_OrderList()){
				if(oldDishBean.getDish_id().equals(newDishBean.getDish_id())){
					if(newDishBean.getOrder_count()==0){
						removelist.add(oldDishBean);
					}else{
						oldDishBean.setOrder_count(newDishBean.getOrder_count());
					}
				}
			}
			
		}
		
		orderListBean.getAl_OrderList().removeAll(removelist);
		// Total, count and people are copied from the returned order, not recomputed from the
		// dishes.
		orderListBean.setTotalPrice(newOrderListBean.getTotalPrice());
		orderListBean.setAllCount(newOrderListBean.getAllCount());
		orderListBean.setPeople(newOrderListBean.getPeople());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK carries a new order; myDishAdapter must already exist, which holds once
		// message 2 or CATEGORY_DISH_NULL has run.
		if(resultCode == RESULT_OK){
			frushDishStatus(data.getStringExtra("neworderlist"));
			myDishAdapter.notifyDataSetChanged();
			setCondition();
		}
	}
	
	/**
	 * Created on the UI thread, so handleMessage runs there; every view change asked for by a
	 * worker thread passes through this switch.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(isActivityRun){
				switch (msg.what) {
				case 1: //显示加载对话框
					progressDialog = new ProgressDialog(DishListActivity.this);
					progressDialog.setMessage(getString(R.string.loading_notice));
					progressDialog.show();				
					break;
				case 3: //显示底部加载进度
					footview_pb.setVisibility(View.VISIBLE);
					footview_tv.setVisibility(View.GONE);
					break;
				case 2: //获取分类及菜品成功
					if(layout_net_exception.getVisibility()==View.VISIBLE){
						layout_net_exception.setVisibility(View.GONE);
					}
					// Adds the footer only when none is attached, so repeated loads never stack
					// footers.
					if(lv_dish.getFooterViewsCount()<1){
						lv_dish.addFooterView(footView);
					}
					myDishAdapter = new MyDishAdapter();
					lv_dish.setAdapter(myDishAdapter);
					listAdapter = new ListAdapter();
					lv_type.setAdapter(listAdapter);
					btn_select_type.setText(categoryDishListBean.dishTypeList.get(currentCategoryIndex).getDishTypeName());
					progressDialog.cancel();
					
					// Drops the footer on the last page; page 3 of total 3 removes it.
					if(categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getPage()>=categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getTotal()){
						lv_dish.removeFooterView(footView);
					}
					break;
				case 48:
					layout_net_exception.setVisibility(View.VISIBLE);
					if(progressDialog.isShowing()){						
						progressDialog.cancel();
					}
					break;
				case 5: //获取分类第一页菜品成功
					addDishPage((DishListBean)msg.obj, msg.arg1, true);
					if(isFirstNetSuccess){
						if(layout_net_exception.getVisibility()==View.VISIBLE){
							layout_net_exception.setVisibility(View.GONE);
						}
					}
					progressDialog.cancel();
					if(lv_dish.getFooterViewsCount()<1){
						lv_dish.addFooterView(footView);
					}
					if(myDishAdapter != null){
						myDishAdapter.notifyDataSetChanged();
					}
					btn_select_type.setText(categoryDishListBean.dishTypeList.get(currentCategoryIndex).getDishTypeName());
					if(categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getPage()>=categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getTotal()){
						lv_dish.removeFooterView(footView);
					}
					isFootViewClick = true;
					break;

				// Online an empty result shows text in the list area; offline it only toasts.
				case 9: //没有取到菜品
					if(progressDialog.isShowing()){
						progressDialog.cancel();
					}
					if(!isFirstNetSuccess){
						OtherManager.Toast(DishListActivity.this, "对不起，本地暂时无离线数据了");
					}else{						
						tv_error.setVisibility(View.VISIBLE);
						tv_error.setText("该分类下没有菜品");
					}
					isFootViewClick = true;
					break;
				case 49: //读取离线数据失败
					OtherManager.Toast(DishListActivity.this, "对不起，本地暂时无离线数据了");
					if(!isFirstNetSuccess){
						layout_net_exception.setVisibility(View.VISIBLE);
					}
					if(progressDialog.isShowing()){
						progressDialog.cancel();
					}
					myDishAdapter.notifyDataSetChanged();
					btn_select_type.setText(categoryDishListBean.dishTypeList.get(currentCategoryIndex).getDishTypeName());
					break;
				// A failed category load offers retry or back through showErrorDialog.
				case 7: //获取分类网络异常
					showErrorDialog(getString(R.string.net_error));
					layout_net_exception.setVisibility(View.GONE);
					progressDialog.cancel();
					isFootViewClick = true;
					break;
				// After this, getDishList goes on to try the same page from cache.
				case 8: //获取菜品网络异常
					if(layout_net_exception.getVisibility()==View.GONE){
					layout_net_exception.setVisibility(View.VISIBLE);
					}
					if(progressDialog.isShowing()){
						progressDialog.cancel();
					}
					footview_pb.setVisibility(View.GONE);
					footview_tv.setVisibility(View.VISIBLE);
					isFootViewClick = true;
					break;
				case 47: //加载更多时读取离线数据失败
					if(!isFirstNetSuccess){
						layout_net_exception.setVisibility(View.VISIBLE);
					}
					footview_pb.setVisibility(View.GONE);
					footview_tv.setVisibility(View.VISIBLE);
					isFootViewClick = true;
					OtherManager.Toast(DishListActivity.this, "对不起，本地暂时无离线数据了");
					break;
				// Switching to a loaded category only reattaches or drops the footer for that
				// category and redraws.
				case 15: //切换到已加载过的分类
					if(lv_dish.getFooterViewsCount()<1){
						lv_dish.addFooterView(footView);
					}
					if(categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getPage()>=categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getTotal()){
						lv_dish.removeFooterView(footView);
					}
					if(myDishAdapter!=null){
						myDishAdapter.notifyDataSetChanged();
					}
					isFootViewClick = true;
					break;
				case 4: //加载更多成功
					addDishPage((DishListBean)msg.obj, msg.arg1, false);
					if(isFirstNetSuccess){
						if(layout_net_exception.getVisibility()==View.VISIBLE){
							layout_net_exception.setVisibility(View.GONE);
						}
					}
					footview_pb.setVisibility(View.GONE);
					footview_tv.setVisibility(View.VISIBLE);
					if(categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getPage()>=categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getTotal()){
						lv_dish.removeFooterView(footView);
					}
					if(myDishAdapter!=null){
						myDishAdapter.notifyDataSetChanged();
					}
					isFootViewClick = true;
					btn_select_type.setEnabled(true);
					break;
					
					
				case CATEGORY_NULL:
					progressDialog.cancel();
					btn_select_type.setText("暂无");
					tv_error.setVisibility(View.VISIBLE);
					tv_error.setText("该商户还没有菜品");
					break;
				case CATEGORY_DISH_NULL:
					progressDialog.cancel();
					myDishAdapter = new MyDishAdapter();
					lv_dish.setAdapter(myDishAdapter);
					listAdapter = new ListAdapter();
					lv_type.setAdapter(listAdapter);
					btn_select_type.setText(categoryDishListBean.dishTypeList.get(currentCategoryIndex).getDishTypeName());
					tv_error.setVisibility(View.VISIBLE);
					tv_error.setText("该分类下没有菜品");
					break;
				case STATUS_EXCEPTION:
					progressDialog.cancel();
					showErrorDialog(getString(R.string.net_error));
					btn_select_type.setText("暂无");
					tv_error.setVisibility(View.VISIBLE);
					tv_error.setText("该商户还没有菜品");
					break;
				case UPDATE_DISH_IMAGE:
					myDishAdapter.notifyDataSetChanged();
					break;
				// arg1 of 1 marks failure; otherwise the new categories are copied into the
				// existing bean with clear and addAll, keeping the object that the adapters and
				// worker threads read.
				case 50: //获取分类结果，arg1为1时表示失败
					if(msg.arg1==1){
						isFirstNetSuccess = false;
						if(layout_net_exception.getVisibility()==View.GONE){
							layout_net_exception.setVisibility(View.VISIBLE);
						}
					}else{
						DishTypeListBean tempDishTypeListBean = (DishTypeListBean)msg.obj;
						if(null == tempDishTypeListBean){
							break;
						}
						if(layout_net_exception.getVisibility()==View.VISIBLE){
							layout_net_exception.setVisibility(View.GONE);
						}
						categoryDishListBean.setResultStatus(tempDishTypeListBean.getResultStatus());
						categoryDishListBean.dishTypeList.clear();
						categoryDishListBean.dishTypeList.addAll(tempDishTypeListBean.dishTypeList);
						if(categoryDishListBean.dishTypeList.size()==0){
							btn_select_type.setText("暂无");
							lv_dish.setAdapter(null);
							lv_type.setAdapter(null);
							break;
						}
						
						// Only the first category's dish count decides whether the empty-list text
						// shows.
						if(categoryDishListBean.dishTypeList.get(0).getTypeDishNum()==0){
							tv_error.setVisibility(View.VISIBLE);
							tv_error.setText("该分类下没有菜品");
						}
						myDishAdapter = new MyDishAdapter();
						lv_dish.setAdapter(myDishAdapter);
						if(listAdapter == null){
							listAdapter = new ListAdapter();
							lv_type.setAdapter(listAdapter);
						}else{
							listAdapter.notifyDataSetChanged();
						}
						DownloadImage_Dish(DishListActivity.this, 0, categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getDish_list().size(),currentCategoryIndex);
					}
					break;
				// Appends to the current category without changing page or total; images restart
				// at row 0, and rows that already have a bitmap are not loaded again.
				case 51: //获取列表分页成功
					DishListBean tempdishbean = (DishListBean)msg.obj;
					categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getDish_list().addAll(tempdishbean.getDish_list());

					DownloadImage_Dish(DishListActivity.this, 0, categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getDish_list().size(), currentCategoryIndex);
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Minutes since midnight; 13:25 gives 805.
	 */
	private int getCurrentMinute(){
		Date date = new Date();
		return date.getHours()*60+date.getMinutes();		
	}
	
	/**
	 * begin and end are minutes since midnight, so 690 prints as 11:30; the time lines appear only
	 * when both are non-zero, and the limit line only when num is non-zero.
	 */
	public void getLimitDialog(String title,int begin,int end,int num){
		StringBuffer message = new StringBuffer();
		if(begin!=0 && end!=0){
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			Date beginDate = new Date();
			beginDate.setHours(begin/60);
			beginDate.setMinutes(begin%60);
			Date endDate = new Date();
			endDate.setHours(end/60);
			endDate.setMinutes(end%60);
			message.append("菜品状态：不可点餐");
			message.append("\n供应时间："+format.format(beginDate)+"~"+format.format(endDate));
		}
		if(num!=0){
			message.append("\n限购数量："+num);
		}
		AlertDialog mDialog = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("确定", null)
		.create();
		mDialog.show();
	}
	
	/**
	 * Always reads the current category, so after a category switch a notifyDataSetChanged is
	 * enough to show its rows.
	 */
	final class MyDishAdapter extends BaseAdapter{

		public int getCount() {
			return categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getDish_list().size();
		}

		public Object getItem(int position) {
			return categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getDish_list().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				inflater = LayoutInflater.from(DishListActivity.this);
				convertView = inflater.inflate(R.layout.dish_list_activity_item, null);
				dishHolder = new DishHolder();
				dishHolder.iv_logo = (ImageView)convertView.findViewById(R.id.ImageView01);
				dishHolder.tv_name = (TextView)convertView.findViewById(R.id.textView1);
				dishHolder.tv_price = (TextView)convertView.findViewById(R.id.textView2);
				dishHolder.imag_check = (ImageView)convertView.findViewById(R.id.imageView1);
				convertView.setTag(dishHolder);
			}else{
				dishHolder = (DishHolder)convertView.getTag();
			}
			final DishBean dishBean = categoryDishListBean.dishTypeList.get(currentCategoryIndex).getType_dishList().getDish_list().get(position);
			// Rows whose image has not been loaded yet show a placeholder until UPDATE_DISH_IMAGE
			// redraws them.
			if(dishBean.getDish_image()!=null){
				dishHolder.iv_logo.setImageBitmap(dishBean.getDish_image());
			}else{
				dishHolder.iv_logo.setImageResource(R.drawable.null_shop_logo);
			}
			dishHolder.tv_name.setText(dishBean.getDish_name());
			dishHolder.tv_price.setText("￥"+dishBean.getDish_price());
			// The listener is set on every bind, so a recycled row opens the details of the dish
			// it now shows.
			dishHolder.iv_logo.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					getDetailDialog(dishBean.getDish_des(), dishBean.getDish_name(), dishBean.getDish_price(),dishBean.getDish_count());
				}
			});
			if(dishBean.isSelected()){
				dishHolder.imag_check.setImageResource(R.drawable.check_on);
			}else {
				dishHolder.imag_check.setImageResource(R.drawable.check_off);
			}
			return convertView;
		}
	}
	
	/**
	 * Rows show name(count) and, when non-zero, the number of picked pieces in that category.
	 */
	final class ListAdapter extends BaseAdapter{

		public int getCount() {
			return categoryDishListBean.dishTypeList.size();
		}

		public Object getItem(int position) {
			return categoryDishListBean.dishTypeList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			inflater = LayoutInflater.from(DishListActivity.this);
			if(convertView == null){
				convertView = inflater.inflate(R.layout.dish_activity_listview, null);
				listHolder = new ListHolder();
				listHolder.tv_typeName = (TextView)convertView.findViewById(R.id.textView1);
				listHolder.tv_typeSelect = (TextView)convertView.findViewById(R.id.textView2);
				convertView.setTag(listHolder);
			}else{
				listHolder = (ListHolder)convertView.getTag();
			}
			
			listHolder.tv_typeName.setText(categoryDishListBean.dishTypeList.get(position).getDishTypeName()+
					"("+categoryDishListBean.dishTypeList.get(position).getTypeDishNum()+")");
			int selectedNum = categoryDishListBean.dishTypeList.get(position).getTypeSelectedNum();
			// Hides the selected label at zero so a recycled row keeps no old number.
			if(selectedNum != 0){
				listHolder.tv_typeSelect.setVisibility(View.VISIBLE);
				listHolder.tv_typeSelect.setText("已选:"+selectedNum);
			}else{
				listHolder.tv_typeSelect.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Views of one dish row, kept as the row's tag so getView finds them without new lookups.
	 */
	class DishHolder{
		ImageView iv_logo;
		TextView tv_name;
		TextView tv_price;
		ImageView imag_check;
	}
	
	final class ListHolder{
		TextView tv_typeName;
		TextView tv_typeSelect;
	}
	
	final class CloseDishActivityReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(GloableData.closeDishActivity)){
				DishListActivity.this.finish();
			}
		}
	}
	
	private void setCondition(){
		String strPrice = FormatParameters.formatFloat(orderListBean.getTotalPrice());
		// Any of these three forms of a zero total is shown as "0".
		if(strPrice.equals("-.0") || strPrice.equals(".0") || strPrice.equals("0.0")){
			strPrice = "0";
		}
		tv_condition.setText("已点:"+orderListBean.getAllCount()+"份 共"+strPrice+"元");
	}
	
	private void showErrorDialog(String message){
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.notice))
		.setMessage(message)
		.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {		
			public void onClick(DialogInterface dialog, int which) {
				// Retry reads the shop extras again and reloads from the network only, skipping
				// the cache.
				shopId = getIntent().getStringExtra("shopid");
				shopName = getIntent().getStringExtra("shopname");
				start = getIntent().getStringExtra("start");
				end = getIntent().getStringExtra("end");
				getCategoryAndDish(DishListActivity.this, shopId,true);
			}
		})
		.setNegativeButton(getString(R.string.goback), new DialogInterface.OnClickListener() {		
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.show();
	}
	
	
	/**
	 * Loads bitmaps for rows start to end-1 of one category, capped at its size. Rows with no
	 * bitmap and a non-empty URL use a file named by the URL's last segment under pictureBasePath;
	 * the file is downloaded only if it is missing and the auto-download preference is on.
	 */
	private synchronized void DownloadImage_Dish(final Context ctx,final int start,final int end,final int index){
		new Thread(){
			@Override
			public synchronized void run() {
				final int imageSize = categoryDishListBean.dishTypeList.get(index).getType_dishList().getDish_list().size();
				for(int i=start;i<imageSize && i<end;i++){
					String url = categoryDishListBean.dishTypeList.get(index).getType_dishList().getDish_list().get(i).getDish_image_url();
					if(categoryDishListBean.dishTypeList.get(index).getType_dishList().getDish_list().get(i).getDish_image()==null && (!url.equals(""))){
						String name = url.substring(url.lastIndexOf("/")+1);
						File file = new File(GloableData.pictureBasePath+name);
						if(!file.exists() && pre.getAutoDownPic()){
							try {
								SdcardManager.Download(url, file.getAbsolutePath());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// With no file, on disk or downloaded, the row keeps its placeholder and
						// skips the redraw check.
						if(!file.exists()){
							continue;
						}
						categoryDishListBean.dishTypeList.get(index).getType_dishList().getDish_list().get(i).setDish_image(BitmapFactory.decodeFile(file.getAbsolutePath()));
					}
					// Redraws every third index and at the end: start 10, end 20 redraws at 12,
					// 15, 18 and 19.
					if(i%3 == 0 || i==imageSize-1 || i==end-1){
						handler.sendEmptyMessage(UPDATE_DISH_IMAGE);
					}
				}
			}
		}.start();
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// From here on the handler ignores late messages from worker threads; the receiver is
		// unregistered and the bean's resources are released.
		isActivityRun = false;
		unregisterReceiver(closerecriver);
		if(categoryDishListBean!=null){
			categoryDishListBean.release();
		}
	}

}
