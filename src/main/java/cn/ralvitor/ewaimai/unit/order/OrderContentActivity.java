/*
 * Shows the details of one delivery order and lets the user confirm receipt by submitting service,
 * speed and taste ratings with a comment. onResume either fetches the order again on a worker
 * thread, when a Preferences flag asks for it, or rebuilds it from a serialized bean kept in
 * Preferences. Both paths end in handler message 12, which parses the dish JSON and fills the
 * views. Worker threads only write oob or commitBean and post numbered messages; the main-thread
 * handler turns those numbers into progress dialogs, toasts and view updates.
 */
package cn.ralvitor.ewaimai.unit.order;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.bean.CommitBean;
import cn.ralvitor.ewaimai.bean.OrderDishConBean;
import cn.ralvitor.ewaimai.bean.OrderDishListBean;
import cn.ralvitor.ewaimai.bean.OrderOrderBean;
import cn.ralvitor.ewaimai.common.EActivity;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.unit.shop.ShopDetailActivity;
import cn.ralvitor.ewaimai.xmlparser.CommitParser;
import cn.ralvitor.ewaimai.xmlparser.GetONeOrderContentParser;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情
 * 
 */
public class OrderContentActivity extends EActivity {

	// 头布局
	TextView tv_orderId;
	TextView tv_orderStatus;

	// 中间布局
	public LinearLayout ll_shopName; // 餐馆名称布局
	TextView tv_shopname; // 餐馆名称
	TextView tv_comdate; // 下单时间
	TextView tv_update; // 接单时间
	TextView tv_stanote; // 确认时间

	// 菜品列表布局
	private LinearLayout ll_list_dish;

	// 下单结果布局
	TextView tv_totalprice; // 总计
	TextView tv_people; // 用餐人数
	TextView tv_note; // 备注
	TextView tv_contact; // 送餐地址联系人
	TextView tv_ph; // 送餐地址电话
	TextView tv_time; // 送餐时间
	TextView tv_addr; // 送餐地址

	// 确认收货布局
	public LinearLayout ll_ConfirmOrder; // 确认送达的状态下显示
	/**
	 * Made unclickable after a successful review submission, so the same order cannot be confirmed
	 * twice from this screen.
	 */
	private Button btn_ConfirmOrder; // 确认送达按钮

	/**
	 * Written by onResume or by the fetch thread, then read on the main thread by message 12 and
	 * by the click listener.
	 */
	private  OrderOrderBean oob = new OrderOrderBean();
	/**
	 * Rebuilt from oob's dish JSON on every message 12; ListDishAdapter reads it to produce the
	 * rows.
	 */
	private  OrderDishListBean odlb = new OrderDishListBean();

	/**
	 * A new dialog is created for each message 11 or 21; messages 12, 13, 22 and 23 cancel
	 * whichever one is current.
	 */
	public ProgressDialog pdialog;
	/**
	 * Replaced on the submit thread; the handler treats status "1000" as success.
	 */
	public CommitBean commitBean = new CommitBean(); // 提交确认收货时返回的结果数据
	/**
	 * Set after a successful submission and consumed by onKeyDown when the user presses back.
	 */
	public boolean CommintIsSuccess = false;

	/**
	 * Read once in onCreate and sent with both the detail request and the review request.
	 */
	String uid = "";
	String imei = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ordercontent_activity);

		uid = Preferences.getInstance(this).getUID();
		imei = Preferences.getInstance(this).getIMEI();

		// The views must be bound here, because onResume's message 12 fills them, and onCreate
		// always runs before onResume.
		Init();

		// 清理掉通知栏
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Cancels only the notification with id 0.
		mNotificationManager.cancel(0);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is cleared before the fetch, so later resumes (for example, returning from the
		// shop page) restore the stored bean instead of fetching again.
		if (Preferences.getInstance(this).getIsNeedLoadData()) {
			Preferences.getInstance(this).setIsNeedLoadData(false);
			// 根据订订单号重新获取数据
			String orderid = Preferences.getInstance(this).getJumpOrderId();
			getDataFromNet(this, uid, imei, orderid);

			OrderActivity.isNeedRefer = true;
		} else {
			// 获取订单bean
			String str_orderOrderBean = Preferences.getInstance(this)
					.getOneOrderBeanString();
			// The bean is created fresh so that stringToBean fills a new object rather than the
			// one currently on screen.
			oob = new OrderOrderBean();
			oob.stringToBean(str_orderOrderBean);
	
			// Message 12 runs the same rendering as after a network load; no progress dialog was
			// opened, and case 12 tolerates that.
			handler.sendEmptyMessage(12);
		}
	}

	/**
	 * 初始化
	 * */
	public void Init() {

		// Clears any earlier submission result when the views are set up.
		commitBean = new CommitBean();

		// 初始化控件s

		ll_shopName = (LinearLayout) findViewById(R.id.linearLayout7);
		// Both clickable views share one listener factory, which tells them apart by view id.
		ll_shopName.setOnClickListener(onClick());

		ll_ConfirmOrder = (LinearLayout) findViewById(R.id.linearLayout12);
		// Hidden until setDataToView finds status 6.
		ll_ConfirmOrder.setVisibility(View.GONE);

		ll_list_dish = (LinearLayout) findViewById(R.id.linearLayout14);

		tv_orderId = (TextView) findViewById(R.id.textView3);
		tv_orderStatus = (TextView) findViewById(R.id.textView29);

		tv_shopname = (TextView) findViewById(R.id.textView7);
		tv_comdate = (TextView) findViewById(R.id.textView9);
		tv_update = (TextView) findViewById(R.id.textView11);
		tv_stanote = (TextView) findViewById(R.id.textView13);

		tv_totalprice = (TextView) findViewById(R.id.textView16);
		tv_people = (TextView) findViewById(R.id.textView18);
		tv_note = (TextView) findViewById(R.id.textView20);
		tv_contact = (TextView) findViewById(R.id.textView22);
		tv_ph = (TextView) findViewById(R.id.textView24);
		tv_time = (TextView) findViewById(R.id.textView26);
		tv_addr = (TextView) findViewById(R.id.textView28);

		btn_ConfirmOrder = (Button) findViewById(R.id.button1);
		btn_ConfirmOrder.setOnClickListener(onClick());
	}

	/**
	 * 点击事件
	 * */
	public View.OnClickListener onClick() {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (v.getId()) {
				case R.id.linearLayout7:// 餐馆名称布局
					Intent intent = new Intent(OrderContentActivity.this,
							ShopDetailActivity.class);
					// Reads the shop id at click time, so it follows whichever order is currently
					// loaded.
					intent.putExtra("shopid", oob.getShopid());
					startActivity(intent);
					break;

				case R.id.button1: // 确认收货按钮
					// A new review dialog is built on every click, using the ids of the order
					// being shown.
					showConfirmOrderDialog(OrderContentActivity.this, oob.getShopid(),oob.getId());
					break;
				}
			}
		};
	}

	/*** Handler *****/
	Handler handler = new Handler() {

		// The handler is built as a field initializer of the activity, so it is bound to the main
		// thread. Message codes: 11/12/13 are detail loading started, succeeded and failed;
		// 21/22/23 are review submission started, answered and failed.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 12:
				if (pdialog != null) {
					if (pdialog.isShowing()) {
						pdialog.cancel();
					}
				}
				if(oob != null){
					// odlb must be rebuilt before setDataToView, because the dish rows and totals
					// are read from it.
					odlb = getOrderDishFormJson(oob.getDishorder());

					setDataToView();
				}
				break;

			/* 下面的case 是提交评论时的消息传递 */
			case 21:
				pdialog = new ProgressDialog(OrderContentActivity.this);
				pdialog.setMessage("正在提交评论...");
				pdialog.show();
				break;

			case 22:
				if (pdialog != null) {
					if (pdialog.isShowing()) {
						pdialog.cancel();
					}
				}
				// "1000" is the only status string treated as success.
				if (commitBean.getStatus().equals("1000")) {

					CommintIsSuccess = true;

					Toast.makeText(OrderContentActivity.this,
							getResources().getString(R.string.commint_success),
							Toast.LENGTH_SHORT).show();
					// The text has just been set to the same string, so the check that follows
					// always matches and the button is disabled.
					btn_ConfirmOrder.setText(getResources().getString(
									R.string.ordercontent_sureaccepted));
					if (btn_ConfirmOrder.getText().toString().trim()
							.equals(getResources().getString(
									R.string.ordercontent_sureaccepted))) {
						btn_ConfirmOrder.setClickable(false);
					}
					// The review dialog is closed only here, on success. On failure it stays open
					// with the user's input, so they can submit again.
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.cancel();
					}

				} else {

					Toast.makeText(OrderContentActivity.this,
							getResources().getString(R.string.commint_filed),
							Toast.LENGTH_SHORT).show();

				}
				break;
			case 23:
				if (pdialog != null) {
					if (pdialog.isShowing()) {
						pdialog.cancel();
					}
				}
				Toast.makeText(OrderContentActivity.this,
						getResources().getString(R.string.commint_filed),
						Toast.LENGTH_SHORT).show();
				break;

			// Does the same as case 22, except that it leaves the review dialog open.
			case 5:
				pdialog.cancel();
				if (commitBean.getStatus().equals("1000")) {

					CommintIsSuccess = true;

					Toast.makeText(OrderContentActivity.this,
							getResources().getString(R.string.commint_success),
							Toast.LENGTH_SHORT).show();
					btn_ConfirmOrder.setText(getResources().getString(
									R.string.ordercontent_sureaccepted));
					if (btn_ConfirmOrder.getText().toString().trim()
							.equals(getResources().getString(
									R.string.ordercontent_sureaccepted))) {
						btn_ConfirmOrder.setClickable(false);
					}
				} else {

					Toast.makeText(OrderContentActivity.this,
							getResources().getString(R.string.commint_filed),
							Toast.LENGTH_SHORT).show();

				}
				break;
			// On a load failure the views keep whatever they showed before.
			case 13:
				if (pdialog != null) {
					if (pdialog.isShowing()) {
						pdialog.cancel();
					}
				}
				Toast.makeText(OrderContentActivity.this, R.string.loadDataError,
						Toast.LENGTH_SHORT).show();
				break;
			case 11:
				pdialog = new ProgressDialog(OrderContentActivity.this);
				pdialog.setMessage(getResources().getString(
						R.string.loading_notice));
				pdialog.show();
				break;
			}
		}
	};

	/**
	 * 增加线程 数据来源 ：互联网
	 * @param uid 		用户唯一标识码
	 * @param imei 		手机唯一辨识码
	 * @param orderId 	本订单id
	 * */
	public void getDataFromNet(final Context ctx,final String uid,final String imei,final String orderId) {

		// The parser call blocks, so it runs off the main thread; results reach the UI only
		// through handler messages.
		new Thread() {

			@Override
			public void run() {

				// Posted first, so the progress dialog is showing before the request starts.
				handler.sendEmptyMessage(11);

				GetONeOrderContentParser orderIdParser = new GetONeOrderContentParser(ctx);
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("rtp", "getOrderDetail");
				table.put("uid", uid);
				table.put("imei", imei);
				table.put("orderid", orderId);
				table.put("gzip", "1");

				try {
					// If the request throws, oob keeps its previous value and message 13 is sent
					// instead of 12.
					oob = orderIdParser.getMsgFromNetwork(handler,
							"", table);
					// Later resumes show this order again, not the one last opened from the list.
					Preferences.getInstance(ctx).setOneOrderBeanString(oob.beanToString());

					handler.sendEmptyMessage(12);// 获取数据成功
					
				} catch (Exception e) {
					handler.sendEmptyMessage(13);
				}
			}
		}.start();
	}

	/***
	 * 将数据 解析为odlb
	 * 
	 * @param dishorder
	 *            菜品的Json字符串
	 */
	public OrderDishListBean getOrderDishFormJson(String dishorder) {

		// This local shadows the field. It is returned empty when dishorder is null. If a key is
		// missing, getString throws JSONException, and the dishes parsed before that point stay in
		// the returned bean. For example,
		// {"totalprice":"30","people":"2","list":[{"price":"12.5","count":"2","name":"A","id":"7"}]}
		// gives one dish.
		OrderDishListBean odlb = new OrderDishListBean();
		try{

			if (dishorder != null) {
	
				JSONObject json = new JSONObject(dishorder);
	
				String totalprice = json.getString("totalprice");
				String people = json.getString("people");
	
				odlb.setTotalprice(totalprice);
				odlb.setPeople(people);
	
				JSONArray json_array = json.getJSONArray("list");
				for (int i = 0; i < json_array.length(); i++) {
					
					OrderDishConBean odcb = new OrderDishConBean();
					
					String price = json_array.getJSONObject(i).getString("price");
					String count = json_array.getJSONObject(i).getString("count");
					String name = json_array.getJSONObject(i).getString("name");
					String id = json_array.getJSONObject(i).getString("id");
	
					odcb.setPrice(price);
					odcb.setCount(count);
					odcb.setName(name);
					odcb.setId(id);
	
					odlb.getOdcbList().add(odcb);
				}
	
				return odlb;
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return odlb;
	}

	/**
	 * 将数据填充到布局中
	 * */
	public void setDataToView() {
		// 头布局的数据填充
		tv_orderId
				.setText(getResources().getString(R.string.ordercontent_num)
						+ oob.getId());
		
		// 中间布局
		tv_shopname.setText(oob.getShopname());
		tv_comdate.setText(oob.getComdate());
		tv_update.setText(oob.getUpdate());
		tv_stanote.setText(oob.getStanote());

		// 下单结果
		tv_totalprice.setText(odlb.getTotalprice()); //总计
		tv_people.setText(odlb.getPeople()); //用餐人数
		tv_note.setText(oob.getNote()); //用餐备注
		tv_contact.setText(oob.getContact());
		tv_ph.setText(oob.getPh());
		tv_time.setText(oob.getTime());
		tv_addr.setText(oob.getAddr());

		///////// 设置各种状态的显示样式

		String [] orderStatus = getResources().getStringArray(R.array.oderStatus);
		
		switch (oob.getSta()) {
		case 1:
			tv_orderStatus.setBackgroundColor(getResources().getColor(
					R.color.onpass));
			tv_orderStatus.setText(orderStatus[0]);

			break;
		case 2:
			tv_orderStatus.setBackgroundColor(getResources().getColor(
					R.color.passing));
			tv_orderStatus.setText(orderStatus[1]);
			break;
		case 3:
			tv_orderStatus.setBackgroundColor(getResources().getColor(
					R.color.nopass_color));
			tv_orderStatus.setText(orderStatus[2]);
			break;
		case 4:
			tv_orderStatus.setBackgroundColor(getResources().getColor(
					R.color.pass));
			tv_orderStatus.setText(orderStatus[3]);
			break;
		case 5:
			tv_orderStatus.setBackgroundColor(getResources().getColor(
					R.color.pass));
			tv_orderStatus.setText(orderStatus[4]);
			break;
		case 6:
			tv_orderStatus.setBackgroundColor(getResources().getColor(
					R.color.passing));
			tv_orderStatus.setText(orderStatus[5]);

			/* 确认收货布局填充 */
			ll_ConfirmOrder.setVisibility(View.VISIBLE);

			break;

		case 7:
			tv_orderStatus.setBackgroundColor(getResources().getColor(
					R.color.nopass_color));
			tv_orderStatus.setText(orderStatus[6]);
			break;

		default:
			tv_orderStatus.setBackgroundColor(getResources().getColor(
					R.color.nopass_color));
			tv_orderStatus.setText(orderStatus[6]);
			break;
		}

		// 设置菜单布局项的填充
		ListDishAdapter adapter = new ListDishAdapter();

		// Message 12 can arrive on every resume, so old rows are removed first to avoid
		// duplicates.
		ll_list_dish.removeAllViews();

		// The adapter serves as a row factory for a plain LinearLayout. With a null convertView,
		// every row is inflated fresh.
		for (int i = 0; i < adapter.getCount(); i++) {
			ll_list_dish.addView(adapter.getView(i, null, null));
		}

	}

	/**** 菜列表 item布局适配器 ****/
	class ListDishAdapter extends BaseAdapter {
		LayoutInflater inflater;
		Hoder hoder;

		@Override
		public int getCount() {
			// Reads odlb at call time, so the count matches the list just built by message 12.
			return odlb.getOdcbList().size();
		}

		@Override
		public Object getItem(int position) {
			return odlb.getOdcbList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			inflater = LayoutInflater.from(OrderContentActivity.this);
			if (convertView == null) {

				convertView = inflater.inflate(
						R.layout.ordercontent_activity_item, null);

				hoder = new Hoder();

				hoder.tv_name = (TextView) convertView
						.findViewById(R.id.textView1);
				hoder.tv_price = (TextView) convertView
						.findViewById(R.id.textView2);
				hoder.tv_lineprice = (TextView) convertView
						.findViewById(R.id.textView3);

				convertView.setTag(hoder);
			} else {
				hoder = (Hoder) convertView.getTag();
			}

			// 填充数据
			OrderDishConBean odcb = odlb.getOdcbList().get(position);

			// The line total multiplies the count, parsed as an int, by the price, parsed as a
			// float. For example, count "2" and price "12.5" display "￥25.0". A value that is not
			// numeric throws NumberFormatException.
			hoder.tv_name.setText(odcb.getName() + ":");
			hoder.tv_price.setText("￥" + odcb.getPrice() + " × "
					+ odcb.getCount());

			hoder.tv_lineprice.setText("￥"
					+ String.valueOf(Integer.parseInt(odcb.getCount())
							* Float.parseFloat(odcb.getPrice())));

			return convertView;
		}
	}

	/**
	 * Holds the row's text views, stored as the row's tag so a reused row can skip findViewById.
	 */
	class Hoder {
		TextView tv_name;
		TextView tv_price;
		TextView tv_lineprice;
	}

	/**
	 * Kept as a field so that handler case 22 can close it after a successful submission.
	 */
	private AlertDialog mDialog;
	private EditText edt_cont;
	/**
	 * Reassigned each time the dialog is built; the submit listener reads their current ratings.
	 */
	RatingBar rb_serve, rb_speed, rb_taste;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The flag is reset before the default back handling runs, so OrderActivity.isNeedRefer is
		// set once per successful submission.
		if (keyCode == KeyEvent.KEYCODE_BACK && CommintIsSuccess) {
			CommintIsSuccess = false;
			OrderActivity.isNeedRefer = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 显示点击收货之后弹出的对话框
	 * 
	 * @param shopid 店铺的id
	 * @param orderid 订单的id
	 * */
	public void showConfirmOrderDialog(final Context ctx,final String shopid,final String orderid) {

		// A new layout is inflated for each dialog, so earlier ratings and text are not carried
		// over.
		View view = LayoutInflater.from(OrderContentActivity.this).inflate(
				R.layout.sureacceptdialog, null);

		rb_serve = (RatingBar) view.findViewById(R.id.RatingBar4);
		rb_speed = (RatingBar) view.findViewById(R.id.ratingBar1);
		rb_taste = (RatingBar) view.findViewById(R.id.ratingBar2);
		edt_cont = (EditText) view.findViewById(R.id.editText1);

		// 设置默认值
		rb_serve.setRating(4);
		rb_speed.setRating(4);
		rb_taste.setRating(4);

		// 客户评价的弹出框
		mDialog = new AlertDialog.Builder(OrderContentActivity.this)
				.setTitle(getResources().getString(R.string.ordercontent_sureaccept))
				.setView(view)
				.setNeutralButton(getResources().getString(R.string.accept_commit),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								String str = edt_cont.getText().toString()
										.trim();
								// Ratings are rounded to whole numbers before sending; for
								// example, 3.5 becomes "4" and 4.4 becomes "4".
								String str_score_serve = String.valueOf(Math
										.round(rb_serve.getRating()));
								String str_score_speed = String.valueOf(Math
										.round(rb_speed.getRating()));
								String str_score_taste = String.valueOf(Math
										.round(rb_taste.getRating()));

								getConfirmOrderStatusFromNet(ctx,shopid,orderid, str_score_serve,
										str_score_speed, str_score_taste, str);

								
							}
						}).create();

		// 替换对话框内部的Handler，点击按钮后对话框不自动关闭
		try {
			// Reads AlertDialog's private mAlert, then that object's mHandler, and replaces it. If
			// either field is missing, the exception is swallowed and the dialog is shown with its
			// own handler unchanged.
			Field field = mDialog.getClass().getDeclaredField("mAlert");
			field.setAccessible(true);
			Object obj = field.get(mDialog);
			field = obj.getClass().getDeclaredField("mHandler");
			field.setAccessible(true);
			field.set(obj, new mHandler(mDialog));
		} catch (Exception e) {
		}

		mDialog.show();
	}

	/**
	 * For the three button codes it calls the listener carried in msg.obj with the dialog; every
	 * other message is dropped.
	 */
	class mHandler extends Handler {
		/**
		 * Held weakly, so get() may return null once the dialog has been collected.
		 */
		private WeakReference<DialogInterface> mDialog;

		public mHandler(DialogInterface dialog) {
			mDialog = new WeakReference<DialogInterface>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEUTRAL:
			case DialogInterface.BUTTON_NEGATIVE:
				((DialogInterface.OnClickListener) msg.obj).onClick(
						mDialog.get(), msg.what);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 从网络获取提交评论
	 * */
	public void getConfirmOrderStatusFromNet(final Context ctx,final String shopid,final String orderid,
			final String service,final String speed,final String taste,final String str) {
		new Thread() {
			@Override
			public void run() {

				// Shows the "submitting" progress dialog before the request starts.
				handler.sendEmptyMessage(21);

				try {
					Hashtable<String, String> table = new Hashtable<String, String>();

					table.put("rtp", "ContOneShop");
					table.put("uid", uid);
					table.put("shopid", shopid);
					table.put("orderid", orderid);
					table.put("service",service); //服务评分
					table.put("speed", speed); //送餐速度
					table.put("taste", taste); //口味
					table.put("cont", str);
					table.put("imei", imei);
					table.put("gzip", "1");

					CommitParser comp = new CommitParser(ctx);

					// On any exception commitBean keeps its previous value, and message 23 reports
					// the failure.
					commitBean = comp.getMsgFromNetwork(handler,
							"", table);

					handler.sendEmptyMessage(22);
				} catch (Exception e) {
					handler.sendEmptyMessage(23);
				}
			}
		}.start();
	}

}
