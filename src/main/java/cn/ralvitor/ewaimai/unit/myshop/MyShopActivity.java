/*
 * Shows the user's list of takeaway shops, read from a local database table and, when that table
 * is empty, loaded from the network page by page. Background threads do the database reads,
 * network requests and icon downloads, and report back mostly through the handler's numbered
 * messages: 2 opens the loading dialog, 1 swaps in a freshly read list, 3 reports a network
 * failure, 4 redraws rows after icons arrive and 5 follows the first network page. Each shown list
 * starts a download of shop icons into a bitmap cache keyed by file name, which the adapter reads.
 * Once the activity is destroyed the handler drops every message.
 */
package cn.ralvitor.ewaimai.unit.myshop;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.bean.MyShopBean;
import cn.ralvitor.ewaimai.bean.MyShopListBean;
import cn.ralvitor.ewaimai.common.EActivity;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.manager.DBManager;
import cn.ralvitor.ewaimai.manager.OtherManager;
import cn.ralvitor.androidapi.moreandabout.SdcardManager;
import cn.ralvitor.ewaimai.xmlparser.DelUserShopsParser;
import cn.ralvitor.ewaimai.xmlparser.GetUserShopsParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * 我的外卖店
 * 
 */
public class MyShopActivity extends EActivity {
	/**
	 * Message 1 makes exactly one of these two layouts visible: the empty one when the list has no
	 * shops, the list one otherwise.
	 */
	private LinearLayout layout_shop_null;// 没有外卖店布局
	private LinearLayout layout_shop_list;// 有外卖店布局
	private ListView lv_myshop;
	private Button btn_add_shop;// 我要开店按钮
	private ImageButton iv_btn;
	private LayoutInflater inflater;
	/**
	 * Message 1 replaces its list on the UI thread, and the first network page replaces the whole
	 * bean; the adapter, the item listeners and the icon download all read from it.
	 */
	private MyShopListBean listBean = new MyShopListBean();// 外卖店列表数据
	/**
	 * Filled by the download thread and read by the adapter; entries are never removed here.
	 */
	private HashMap<String, Bitmap> bitMapList = new HashMap<String, Bitmap>();
	private ProgressDialog progressDialog;
	/**
	 * Created by the first message 1 and reused afterwards; message 4 checks it because it is null
	 * until then.
	 */
	private MyAdapter myAdapter = null;
	/**
	 * Once this is false the handler ignores every message, so late thread results touch no views.
	 */
	private boolean isActivityRun = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myshop_activity);
		inflater = LayoutInflater.from(this);
		init();
		// The first load opens the loading dialog and may fall back to the network when the table
		// is empty.
		getFromDB(true, true);
	}

	/**
	 * 初始化
	 */
	private void init() {
		layout_shop_null = (LinearLayout) findViewById(R.id.layout_shop_null);
		layout_shop_list = (LinearLayout) findViewById(R.id.layout_shop_list);
		btn_add_shop = (Button) findViewById(R.id.button2);
		iv_btn = (ImageButton) findViewById(R.id.imageButton1);
		lv_myshop = (ListView) findViewById(R.id.listView1);
		btn_add_shop.setOnClickListener(onClick());
		iv_btn.setOnClickListener(onClick());
		lv_myshop.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MyShopActivity.this,MyShopDetailActivity.class);
				intent.putExtra("list", listBean.list.get(position).beanToString());
				startActivity(intent);
			}
		});
		lv_myshop.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				new AlertDialog.Builder(MyShopActivity.this)
				.setTitle(getString(R.string.notice))
				.setMessage(getString(R.string.delete_shop_notice))
				.setPositiveButton(getString(R.string.str_sure), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The local row is deleted first and the server request runs on its own
						// thread, so the entry leaves the list without waiting for the server.
						DBManager db = DBManager.open(MyShopActivity.this);
						db.deleteMyShopById(listBean.list.get(position).getShopId());
						delMyshop(MyShopActivity.this, listBean.list.get(position).getShopId());
						listBean.list.remove(position);
						myAdapter.notifyDataSetChanged();
					}
				})
				.setNegativeButton(getString(R.string.str_cancel), null)
				.show();
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}
	
	/**
	 * 删除外卖店
	 */
	private void delMyshop(final Context context,final int shopId) {
		new Thread(){
			public void run() {
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("rtp", "DelUserShop");
				table.put("uid", GloableData.uid);
				table.put("imei", GloableData.imei);
				table.put("ugc_shopid", String.valueOf(shopId));
				table.put("gzip", "1");
				DelUserShopsParser xml = new DelUserShopsParser(context);
				try {
					// Any exception is only printed, so the user sees no error and the local row
					// stays deleted.
					xml.getMsgFromNetwork(handler, "", table);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	/**
	 * 从数据库获取数据
	 */
	private void getFromDB(final boolean isFirst,final boolean isFromNet) {
		new Thread(){
			public void run() {
				// One reload at a time, so the last list handed on is the last one read.
				synchronized (MyShopActivity.this) {
				DBManager db = DBManager.open(MyShopActivity.this);
				// The rows are read into a list of their own; message 1 puts them in place of the
				// shown ones on the UI thread, where the adapter reads them.
				ArrayList<MyShopBean> shops = new ArrayList<MyShopBean>();
				Cursor cur = db.getAllMyShop();
				if(isFirst){
					// Only first loads open the dialog; later reloads send just message 1, which
					// cancels a dialog only if one is showing.
					handler.sendEmptyMessage(2);
				}
				if(cur !=null && cur.moveToFirst()){
					do{
						MyShopBean shopBean = new MyShopBean();
						// Columns are read by position 0 to 9, in the order the query returns
						// them.
						shopBean.setShopId(cur.getInt(0));
						shopBean.setName(cur.getString(1));
						shopBean.setPhone(cur.getString(2));
						shopBean.setArea(cur.getString(3));
						shopBean.setAddress(cur.getString(4));
						shopBean.setPer_person_price(cur.getString(5));
						shopBean.setQisong_price(cur.getString(6));
						shopBean.setIcon_path(cur.getString(7));
						shopBean.setDish_image_path(cur.getString(8));
						shopBean.setIntroduction(cur.getString(9));
						shops.add(shopBean);
					}while(cur.moveToNext());
					cur.close();
				}else{
					if(cur!=null){
						cur.close();
					}
				}
				
				// An empty table on a load that allows the network starts page 1 instead of
				// sending message 1; the list then appears through message 5's reload. Any other
				// case sends message 1, even with no shops, which shows the empty layout.
				if(shops.size() == 0 && isFromNet){
					getDataFromNet(MyShopActivity.this,1,true);
				}else{
					handler.obtainMessage(1, shops).sendToTarget();
				}
				}
			};
		}.start();
	}
	/**
	 * 批量下载外卖店头像
	 */
	private synchronized void DownloadImage_Shop(final Context ctx,final int start,final int end) {
		// A reload puts a new list in place, so the thread keeps the one shown now.
		final ArrayList<MyShopBean> shops = listBean.list;
		// The method holds the activity's lock, the same one getFromDB's read holds, so a call
		// made while a read runs waits for that read to end.
		new Thread(){
			public synchronized void run() {
				// 下载店外卖店头像
				for(int i=start;i<shops.size() && i<end;i++){
					// The cache key is the text after the last slash, e.g. a path ending in
					// "/img/a12.jpg" gives "a12.jpg"; a path with no slash gives index -1, so the
					// whole path becomes the key.
					String name = shops.get(i).getDish_image_path().substring(shops.get(i).getDish_image_path().lastIndexOf("/")+1);
					if(!bitMapList.containsKey(name) && !shops.get(i).getDish_image_path().equals("")){
						File file = new File(GloableData.pictureBasePath + name);
						// A file already in the picture folder is reused without downloading; if
						// the download leaves no file, nothing is cached and the row keeps the
						// default logo.
						if(!file.exists()){
							SdcardManager.Download(shops.get(i).getDish_image_path(), file.getAbsolutePath());
						}
						if(file.exists()){
							if(bitMapList != null && !bitMapList.containsKey(name)){
								bitMapList.put(name, BitmapFactory.decodeFile(file.getAbsolutePath()));
							}
						}
					}
					
					// Rows are redrawn every third index and at the last one: for 5 shops with
					// start 0 and end 5, message 4 is sent at i = 0, 3 and 4.
					if( i % 3 == 0 || i==shops.size()-1 || i == end-1 ){
						handler.sendEmptyMessage(4);
					}
				}
				
			};
		}.start();
	}
	/**
	 * 从网络获取数据
	 */
	private void getDataFromNet(final Context context,final int page,final boolean isFirst) {
		new Thread(){
			public void run() {
				Hashtable<String, String> table = new Hashtable<String, String>();

				table.put("rtp", "GetUserShops");
				table.put("uid", GloableData.uid);
				table.put("imei", GloableData.imei);
				table.put("page", String.valueOf(page));
				table.put("gzip", "1");
				GetUserShopsParser gp = new GetUserShopsParser(context);
				try {
					if(isFirst){
						// The first page's parsed bean replaces listBean as a whole, and message 5
						// reads its page and total to request the rest.
						listBean = gp.getMsgFromNetwork(handler, "", table);
						handler.sendEmptyMessage(5);
					}else{
						MyShopListBean listBeanTemp = gp.getMsgFromNetwork(handler, "", table);
						// The parser stores the page's shops in the table. The list is reloaded
						// from it after every later page (the first one is reloaded through
						// message 5), as pages can arrive in any order. A null result is skipped.
						if(listBeanTemp!=null){
							getFromDB(false,false);
						}
					}
				} catch (Exception e) {
					// Only a failing first page closes the dialog and shows an error; failures on
					// later pages are dropped without notice.
					if(isFirst){
						handler.sendEmptyMessage(3);
					}
				}
			}
		}.start();
	}

	/**
	 * 界面公共事件监听
	 */
	private View.OnClickListener onClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons open the add screen the same way, with an empty "list" extra and
				// request code 1.
				if (v == btn_add_shop) {
					Intent intent = new Intent(MyShopActivity.this,MyShopAddActivity.class);
					intent.putExtra("list", "");
					startActivityForResult(intent, 1);
				} else if (v == iv_btn) {
					Intent intent = new Intent(MyShopActivity.this,MyShopAddActivity.class);
					intent.putExtra("list", "");
					startActivityForResult(intent, 1);
				}
			}
		};
	}
	
	/**
	 * 信息回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No result is handled here; the list is reloaded in onResume only when the refresh flag
		// is set.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * onresume方法
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(GloableData.isMyShopRefresh){// 标志被置位时从数据库重新加载
			GloableData.isMyShopRefresh = false;
			// The flag is cleared first, so one set causes one reload; it opens the dialog but
			// never goes to the network.
			getFromDB(true, false);
		}
	}
	
	/**
	 * 界面销毁
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isActivityRun = false;
	}

	/**
	 * 界面数据
	 * 
	 */
	class MyAdapter extends BaseAdapter {
		/**
		 * One holder field serves every row; getView reassigns it at the start of each call, so it
		 * always refers to the row being built.
		 */
		Holder holder;

		@Override
		public int getCount() {
			// The count follows listBean.list, so any change to that list must be followed by
			// notifyDataSetChanged.
			return listBean.list.size();
		}

		@Override
		public Object getItem(int position) {
			return listBean.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they shift when a shop is removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.myshop_activity_item,null);
				holder.iv_icon = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.tv_name = (TextView) convertView.findViewById(R.id.textView1);
				holder.tv_phone = (TextView) convertView.findViewById(R.id.textView2);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			if(listBean!=null && position < listBean.list.size()){
				MyShopBean temp = listBean.list.get(position);
				if(temp!=null){
					// Uses the same key as the download, so a row shows its icon once the cache
					// has it and the default logo until message 4 redraws it.
					String name = temp.getDish_image_path().substring(temp.getDish_image_path().lastIndexOf("/")+1);
					if(bitMapList.containsKey(name)){
						BitmapDrawable bitmapDrawable = new BitmapDrawable(bitMapList.get(name));
						holder.iv_icon.setBackgroundDrawable(bitmapDrawable);
					}else{
						holder.iv_icon.setBackgroundResource(R.drawable.null_shop_logo);
					}
					
					holder.tv_name.setText(temp.getName());
					holder.tv_phone.setText(temp.getPhone());
				}
			}
			return convertView;
		}

		class Holder {
			ImageView iv_icon;
			TextView tv_name;
			TextView tv_phone;
		}

	}

	/**
	 * 处理handler
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(isActivityRun){
				switch (msg.what) {
					case 2:// 显示loading对话框
						progressDialog = new ProgressDialog(MyShopActivity.this);
						progressDialog.setMessage(getString(R.string.loading_notice));
						progressDialog.show();
						break;
					case 1:// 数据显示到界面
						// The reloaded list takes the shown one's place here, on the UI thread,
						// before the adapter is told.
						listBean.list = (ArrayList<MyShopBean>) msg.obj;
						if(progressDialog.isShowing()){
							progressDialog.cancel();
						}
						if(myAdapter == null){
							myAdapter = new MyAdapter();
							lv_myshop.setAdapter(myAdapter);
						}else{
							try {
								myAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
						// Every shown list starts a download over all its shops; icons already
						// cached are skipped inside.
						DownloadImage_Shop(MyShopActivity.this, 0,listBean.list.size());
						if(listBean.list.size()==0){
							layout_shop_null.setVisibility(View.VISIBLE);
							layout_shop_list.setVisibility(View.GONE);
						}else{
							layout_shop_list.setVisibility(View.VISIBLE);
							layout_shop_null.setVisibility(View.GONE);
						}
						break;
						
					case 3:
						// Closes the dialog from message 2 and shows a network-error toast; the
						// layouts are left as they were.
						progressDialog.cancel();
						OtherManager.Toast(MyShopActivity.this, "网络异常");
						break;
						
					case 4:
						if(myAdapter != null){
							myAdapter.notifyDataSetChanged();
						}
						break;
					case 5:
						progressDialog.cancel();
						// The first page is shown by reloading from the table, not from the parsed
						// bean.
						getFromDB(false,false);
						// Pages continue from the first page's own number: with page 1 and total 3
						// this requests pages 2 and 3, each on its own thread, so they may finish
						// in any order.
						for(int i=listBean.getPage();i<listBean.getTotal();i++){
							getDataFromNet(MyShopActivity.this, i+1, false);
						}
						break;
				}
			}
		};
	};

}
