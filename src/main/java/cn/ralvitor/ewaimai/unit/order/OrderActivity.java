/*
 * Lists the user's orders, loaded page by page from a server through OrderParser on background
 * threads, with the handler applying every result to the screen. Messages 1, 2 and 6 serve a load
 * of the first page: a progress dialog, installing the result, and an error dialog. Messages 3 and
 * 5 serve "load more" from the list footer. Message 4 merges a result by its page number and then
 * reuses the path of message 2 or 3. The isSingle flag keeps user taps from starting a second load
 * while a thread runs. Tapping an order stores it in Preferences and opens OrderContentActivity.
 */
package cn.ralvitor.ewaimai.unit.order;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.bean.OrderBean;
import cn.ralvitor.ewaimai.bean.OrderDishListBean;
import cn.ralvitor.ewaimai.common.EActivity;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.manager.OtherManager;
import cn.ralvitor.ewaimai.xmlparser.OrderParser;

import java.util.Hashtable;

public class OrderActivity extends EActivity {
	/**
	 * Holds every page loaded so far; its page and total decide whether the footer offers more.
	 */
	public OrderBean orderBean;
	Button btn_refesh;
	public OrderAdapter orderAdapter;
	public ListView lv_order;
	/**
	 * Indexed by order status minus one, so status 1 shows orderStatus[0].
	 */
	private String[] orderStatus;//订单状态数组
	public TextView tv_noData;
	public OrderDishListBean odlb;//订单菜单项

	String listDishString = "";//菜单数组
	String comtime = "";//下单时间
	
	public View footview;  //底部加载更多
	public ProgressBar foot_proBar;
	public TextView foot_tv_name;
	public ProgressDialog prodialog;
	public String id = "";
	/**
	 * Cleared in onDestroy so that messages arriving late from load threads change nothing.
	 */
	public boolean activityOnRun = true;
	/**
	 * Starts false, so refresh and footer taps are ignored until the first load thread finishes.
	 */
	public boolean isSingle = false;
	/**
	 * Static, so its value is shared by every instance of this activity.
	 */
	public static boolean isNeedRefer = false;
	
	private TextView tv_readNetErrorNowViewIsCache;//用来提示读取网络数据失败时当前是员来的缓存
	String uid = "";
	String imei = "";
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_activity);
		uid = Preferences.getInstance(this).getUID();
		imei = Preferences.getInstance(this).getIMEI();
		orderStatus = getResources().getStringArray(R.array.oderStatus);
		Init();
		// Set after Init so that the onResume following onCreate loads page 1 exactly once.
		isNeedRefer = true;
	}

	protected void onResume() {
		super.onResume();
		if(isNeedRefer){
			// Cleared before loading so that later resumes do not reload unless the flag is set
			// again.
			isNeedRefer = false;
			getDataFromNet(this, 1, true, true);
		}
	}

	/**
	 * 初始化
	 */
	public void Init() {
		btn_refesh = (Button) findViewById(R.id.button1);
		btn_refesh.setOnClickListener(onClick());
		tv_noData = (TextView) findViewById(R.id.textView2);
		tv_readNetErrorNowViewIsCache = (TextView) findViewById(R.id.textView3);//读取网络失败时显示的当前为缓存
		tv_readNetErrorNowViewIsCache.setVisibility(View.GONE);
		tv_readNetErrorNowViewIsCache.setOnClickListener(onClick());
		lv_order = (ListView) findViewById(R.id.listView1);
		// Inflated once; the handler removes it when the last page is reached and adds it back on
		// a new first-page load.
		footview = getLayoutInflater().inflate(R.layout.shop_list_footview, null);
		lv_order.addFooterView(footview);
		foot_proBar = (ProgressBar) footview.findViewById(R.id.ProgressBar01);
		foot_tv_name = (TextView) footview.findViewById(R.id.TextView01);
		lv_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// The footer's position is past the last order.
				if (pos < orderBean.al_listOrder.size())
					goOrderContentActivity(pos);
			}
		});
		footview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example: at page 2 of 5, a tap shows the footer spinner and asks for page 3 as a
				// non-first load, so no progress dialog appears.
				if (isSingle) {
					if (orderBean.getPage() < orderBean.getTotal()) {
						foot_proBar.setVisibility(View.VISIBLE);
						foot_tv_name.setVisibility(View.GONE);
						getDataFromNet(OrderActivity.this,
								orderBean.getPage() + 1, false, true);
					}
				}
			}

		});
	}

	/**
	 * 点击事件
	 */
	public View.OnClickListener onClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// The cached-data notice and the refresh button both reload page 1, reading the
				// cache first.
				switch (v.getId()) {
				case R.id.textView3:
					if (isSingle) {
						getDataFromNet(OrderActivity.this, 1, true, true);
					}
					break;
				case R.id.button1:
					if (isSingle) {
						getDataFromNet(OrderActivity.this, 1, true, true);
					}
					break;
				}
				
			}
		};

	}

	/**
	 * 实现方法:<br/>
	 * 跳到订单详状态
	 */
	public void goOrderContentActivity(int pos) {		
		Intent intent = new Intent(OrderActivity.this,
				OrderContentActivity.class);
		// The chosen order is handed over through Preferences as a string, not as an intent extra.
		Preferences.getInstance(this).setOneOrderBeanString(orderBean.al_listOrder.get(pos).beanToString());
		Preferences.getInstance(this).setIsNeedLoadData(false);
		startActivity(intent);
	}

	/**
	 * isFirstRun chooses the page-1 path (messages 1, 2 and 6) over the append path (messages 3
	 * and 5); isNeedReadCache chooses getMsgDBandNetwork over getMsgFromNetwork. Both parsers also
	 * receive the handler.
	 */
	public void getDataFromNet(final Context ctx, final int page,
			final boolean isFirstRun, final boolean isNeedReadCache) {
		if (isFirstRun) {
	        // A fresh load hides any earlier notice that cached data is shown.
	        tv_readNetErrorNowViewIsCache.setVisibility(View.GONE);
	    }
		// Set before start(), so a tap just after the call is refused.
		isSingle = false;
		new Thread() {
			public void run() {
				OrderParser dishParser = new OrderParser(ctx, page);
				// Request parameters, with the page number sent as a decimal string.
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("rtp", "GetMyList");
				table.put("uid", uid);
				table.put("page", page+"");
				table.put("imei", imei);
				table.put("gzip", "1");
				OrderBean orderBean_temp ;
				if (isFirstRun) {
					try {
						// Shows the dialog before the fetch blocks this thread; message 2 or 6
						// later cancels it.
						handler.sendEmptyMessage(1);
						if(isNeedReadCache){
							orderBean_temp = dishParser.getMsgDBandNetwork(handler,
									"", table);
						}else{
							orderBean_temp = dishParser.getMsgFromNetwork(handler,
									"", table);
						}
						// Message 2 puts the result in place on the main thread; a null result
						// keeps what is shown, and without anything to show it fails as 6 does.
						if(orderBean_temp != null || orderBean != null){
							handler.obtainMessage(2, orderBean_temp).sendToTarget();
						}else{
							handler.sendEmptyMessage(6);
						}
					} catch (Exception e) {//网络请求有异常
						handler.sendEmptyMessage(6);
						isSingle = true;
					}
				} else {
					try {
						if(isNeedReadCache){
							orderBean_temp = dishParser.getMsgDBandNetwork(handler,
									"", table);
						}else{
							orderBean_temp = dishParser.getMsgFromNetwork(handler,
									"", table);
						}
						// Message 3 appends the page on the main thread. A null result leaves the
						// list unchanged but still sends 3, so the footer spinner is reset.
						handler.obtainMessage(3, orderBean_temp).sendToTarget();
					} catch (Exception e) {//网络请求有异常
						handler.sendEmptyMessage(5);
						isSingle = true;
					}

				}
				// Runs after both the success path and the failure path, releasing the guard for
				// the next tap.
				isSingle = true;
			}
		}.start();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Drops every message once the activity is destroyed.
			if (activityOnRun) {
				switch (msg.what) {
				case 1:
					prodialog = new ProgressDialog(OrderActivity.this);
					prodialog.setMessage(getResources().getString(
							R.string.loading_notice));
					prodialog.show();
					break;
				case 2:
					if (msg.obj != null) {
						// A null result keeps the previous orderBean, which is then shown again.
						orderBean = (OrderBean) msg.obj;
					}
					// Cancels the dialog created by message 1.
					prodialog.cancel();
					// An earlier last page may have removed the footer, so it is added back before
					// the new adapter is set.
					if (lv_order.getFooterViewsCount() <= 0) {
						lv_order.addFooterView(footview);
					}
					// The adapter reads orderBean directly, so later appends need only
					// notifyDataSetChanged.
					orderAdapter = new OrderAdapter();
					lv_order.setAdapter(orderAdapter);
					if (orderBean.al_listOrder.size() <= 0) {
						tv_noData.setVisibility(View.VISIBLE);
					} else {
						tv_noData.setVisibility(View.GONE);
					}
					foot_proBar.setVisibility(View.GONE);
					foot_tv_name.setVisibility(View.VISIBLE);
					// Example: page 3 of total 3 removes the footer, because there is nothing more
					// to load.
					if (orderBean.getPage() >= orderBean.getTotal()
							&& lv_order.getFooterViewsCount() > 0) {
						lv_order.removeFooterView(footview);
					}
					break;
				case 3:
					OrderBean next = (OrderBean) msg.obj;
					if (next != null) {
						// Assumes orderBean came from an earlier first-page load; the footer only
						// asks for a later page after one.
						orderBean.setPage(next.getPage());
						orderBean.setTotal(next.getTotal());
						orderBean.al_listOrder.addAll(next.al_listOrder);
					}
					// Null when no first page has been installed yet.
					if (orderAdapter != null)
						orderAdapter.notifyDataSetChanged();
					foot_proBar.setVisibility(View.GONE);
					foot_tv_name.setVisibility(View.VISIBLE);
					// After an append reaches the last page, e.g. page 4 of 4, the footer is
					// removed.
					if (orderBean.getPage() >= orderBean.getTotal()) {
						lv_order.removeFooterView(footview);
					}
					break;
                case 4:
                	// A null result means the load failed, so the list is left as it is and the
                	// cached-data notice is shown.
                	OrderBean ob_t = (OrderBean)msg.obj;
					if(ob_t != null){
					    if(orderBean == null){
					    	orderBean = new OrderBean();
					    }
					    orderBean.setPage(ob_t.getPage());
					    orderBean.setTotal(ob_t.getTotal());
					    // A page of 1 or less replaces the whole list.
					    if(ob_t.getPage() <= 1){//第一页时清除现有数据，覆盖数据
					    	orderBean.al_listOrder.clear();
					    	orderBean.al_listOrder.addAll(ob_t.al_listOrder);
					    	// Sent without an object, so message 2 keeps the orderBean just
					    	// updated and only rebuilds the view.
					    	OrderActivity.this.handler.sendEmptyMessage(2);
						}else{
						   //补充数据前，现判断上下两页数据是否有重复
					       while(true){
							   // Trims the list to the earlier pages before appending, which is
							   // set for four items per page. Page 3: at most 8 items are kept,
							   // so a row delivered twice by cache and network is not repeated.
							   if(orderBean.al_listOrder.size() > ((ob_t.getPage() - 1) * 4)){
								   orderBean.al_listOrder.remove(orderBean.al_listOrder.size()-1);
							   }else{
								   break;
							   }	   
						   }

						   orderBean.al_listOrder.addAll(ob_t.al_listOrder);
						   // Sent without an object, so message 3 skips appending and only
						   // refreshes the adapter and footer.
						   OrderActivity.this.handler.sendEmptyMessage(3);
						}
					} else {//显示网络加载数据失败时显示的文字提示
						tv_readNetErrorNowViewIsCache.setVisibility(View.VISIBLE);
					}
					break;
                case 5:
                	// After the toast, an empty message 3 hides the footer spinner again.
                	OtherManager.Toast(OrderActivity.this, R.string.loadDataError);
                	handler.sendEmptyMessage(3);
                	break;
				case 6:
				    // The dialog offers to retry page 1 or to close the activity.
				    prodialog.cancel();
					new AlertDialog.Builder(OrderActivity.this)
					    .setTitle(getResources().getString(R.string.notice))
					    .setMessage(getResources().getString(R.string.error_net))
					    .setPositiveButton(getResources().getString(R.string.retry),
						    new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							    getDataFromNet(OrderActivity.this, 1, true, true);
							}
						    })
						.setNegativeButton(getResources().getString(R.string.goback),
						    new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						    }).show();
					break;
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityOnRun = false;
	}

	/**
	 * 适配器
	 */
	class OrderAdapter extends BaseAdapter {
		LayoutInflater inflater;
		Hoder hoder;

		@Override
		public int getCount() {
			// Counts only the orders; the footer row is added by the ListView, which is why item
			// clicks check the position against this size.
			return orderBean.al_listOrder.size();
		}

		@Override
		public Object getItem(int position) {
			return orderBean.al_listOrder.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			inflater = LayoutInflater.from(OrderActivity.this);
			// Rows are reused: a new row stores its Hoder as its tag, and a reused row reads the
			// Hoder back instead of searching its views again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.order_activity_item,
						null);
				hoder = new Hoder();
				hoder.tv_shopName = (TextView) convertView
						.findViewById(R.id.textView7);
				hoder.tv_comTime = (TextView) convertView
						.findViewById(R.id.textView1);
				hoder.tv_comAddr = (TextView) convertView
						.findViewById(R.id.textView2);
				hoder.tv_orderId = (TextView) convertView
						.findViewById(R.id.textView6);
				hoder.tv_orderStatus = (TextView) convertView
						.findViewById(R.id.textView4);

				convertView.setTag(hoder);
			} else {
				hoder = (Hoder) convertView.getTag();
			}

			hoder.tv_shopName
					.setText(orderBean.al_listOrder.get(position).getShopname());
			hoder.tv_comTime
					.setText(orderBean.al_listOrder.get(position).getComdate());
			hoder.tv_comAddr
					.setText(orderBean.al_listOrder.get(position).getAddr());
			hoder.tv_orderId.setText(orderBean.al_listOrder.get(position)
					.getId());
			// Statuses 1 to 7 map to orderStatus[0] to orderStatus[6] with colours; any other
			// value is shown like status 7.
			switch (orderBean.al_listOrder.get(position).getSta()) {
			case 1://未处理
				hoder.tv_orderStatus.setBackgroundColor(getResources()
						.getColor(R.color.onpass));
				hoder.tv_orderStatus.setText(orderStatus[0]);
				break;
			case 2://处理中
				hoder.tv_orderStatus.setBackgroundColor(getResources()
						.getColor(R.color.passing));
				hoder.tv_orderStatus.setText(orderStatus[1]);
				break;
			case 3://未通过
				hoder.tv_orderStatus.setBackgroundColor(getResources()
						.getColor(R.color.nopass_color));
				hoder.tv_orderStatus.setText(orderStatus[2]);
				break;
			case 4://已通过
				hoder.tv_orderStatus.setBackgroundColor(getResources()
						.getColor(R.color.pass));
				hoder.tv_orderStatus.setText(orderStatus[3]);
				break;
			case 5:
				hoder.tv_orderStatus.setBackgroundColor(getResources()
						.getColor(R.color.pass));
				hoder.tv_orderStatus.setText(orderStatus[4]);
				break;
			case 6:
				hoder.tv_orderStatus.setBackgroundColor(getResources()
						.getColor(R.color.passing));
				hoder.tv_orderStatus.setText(orderStatus[5]);
				break;
			case 7:
				hoder.tv_orderStatus.setBackgroundColor(getResources()
						.getColor(R.color.nopass_color));
				hoder.tv_orderStatus.setText(orderStatus[6]);
				break;
			default:
				hoder.tv_orderStatus.setBackgroundColor(getResources()
						.getColor(R.color.nopass_color));
				hoder.tv_orderStatus.setText(orderStatus[6]);
				break;
			}

			return convertView;
		}

	}

	/**
	 * Holds one row's text views so that getView can refill a reused row without calling
	 * findViewById again.
	 */
	class Hoder {
		TextView tv_shopName;
		TextView tv_comTime;
		TextView tv_comAddr;
		TextView tv_orderId;
		TextView tv_orderStatus;

	}
}
