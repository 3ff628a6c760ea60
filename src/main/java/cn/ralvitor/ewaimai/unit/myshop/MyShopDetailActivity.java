/*
 * Shows one shop's details and its picture, and lets the user call the shop, view the picture or
 * edit the shop. onCreate rebuilds a MyShopBean from the "list" extra and fills the text views
 * from it. A background thread then loads the picture into the bean's bitMap, downloading it into
 * GloableData.pictureBasePath first if no local copy exists, and message 1 on the handler shows it
 * on the main thread. After a successful edit, onActivityResult reloads the shop's row from
 * DBManager and redraws both the text and the picture.
 */
package cn.ralvitor.ewaimai.unit.myshop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.bean.MyShopBean;
import cn.ralvitor.ewaimai.common.EActivity;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.manager.DBManager;
import cn.ralvitor.androidapi.moreandabout.SdcardManager;

import java.io.File;

public class MyShopDetailActivity extends EActivity {

	private Button btn_edit;
	private TextView tv_name;
	private TextView tv_phone;
	private TextView tv_area;
	private TextView tv_address;
	private TextView tv_lomon;
	private TextView tv_per_person;
	private TextView tv_note;

	private ImageView iv_icon;
	private Button btn_phone;

	/**
	 * Shared by the main thread and the download thread: the thread writes bitMap and the handler
	 * reads it.
	 */
	private MyShopBean shopBean = new MyShopBean();
	/**
	 * Built during field initialisation on the main thread, so handleMessage runs there and may
	 * touch views; message 1 means the download thread has finished.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				if (shopBean != null) {
					
					// bitMap stays null when the file could not be downloaded or decoded, so the
					// placeholder logo is shown instead.
					if (shopBean.bitMap == null) {
						iv_icon.setImageResource(R.drawable.null_shop_logo);
					} else {
						iv_icon.setImageBitmap(shopBean.bitMap);
					}
				}
				break;

			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myshop_detail_activity);
		// Without extras the bean keeps its default values and the screen shows those.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			shopBean.stringToBean(bundle.getString("list"));
		}
		// Must follow stringToBean, because init calls setView and starts the download, and both
		// read shopBean.
		init();
	}
	

	private void init() {
		btn_edit = (Button) findViewById(R.id.button2);
		btn_phone = (Button) findViewById(R.id.button1);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_area = (TextView) findViewById(R.id.textView4);
		tv_address = (TextView) findViewById(R.id.textView6);
		tv_lomon = (TextView) findViewById(R.id.textView8);
		tv_per_person = (TextView) findViewById(R.id.textView10);
		tv_note = (TextView) findViewById(R.id.textView12);

		iv_icon = (ImageView) findViewById(R.id.imageView1);

		// Each call creates a new listener, but all of them dispatch on which view was clicked, so
		// they behave the same.
		btn_edit.setOnClickListener(onClick());
		btn_phone.setOnClickListener(onClick());
		iv_icon.setOnClickListener(onClick());

		// Text is filled at once; the picture arrives later through the handler.
		setView(shopBean);
		DownloadImage_Shop(this);
	}

	/**
	 * 界面初始化
	 */
	private void setView(MyShopBean bean) {
		
		tv_name.setText(bean.getName());
		tv_phone.setText(bean.getPhone());
		tv_area.setText(bean.getArea());
		tv_address.setText(bean.getAddress());
		tv_lomon.setText(bean.getQisong_price());
		tv_per_person.setText(bean.getPer_person_price());
		tv_note.setText(bean.getIntroduction());
	}

	/**
	 * 点击事件
	 */
	private View.OnClickListener onClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == btn_edit) {
					Intent intent = new Intent(MyShopDetailActivity.this,
							MyShopAddActivity.class);// 跳转到修改界面

					// Sent under the same "list" key that onCreate reads, in the format that
					// stringToBean parses.
					intent.putExtra("list", shopBean.beanToString());
					// onActivityResult checks only resultCode, so this request code 2 is not used
					// to tell results apart.
					startActivityForResult(intent, 2);

				} else if (v == btn_phone) {// 电话
					// An empty phone number opens no dialer.
					if (!shopBean.getPhone().equals("")) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri
								.parse("tel:" + shopBean.getPhone()));
						startActivity(intent);
					}
				} else if (v == iv_icon) {// 图片
					Intent viewIntent = new Intent();
					viewIntent.setAction(Intent.ACTION_VIEW);
					// The local file name is the text after the last "/", e.g. "img/shop/a.jpg"
					// gives "a.jpg"; a path with no "/" is used whole, since lastIndexOf returns
					// -1.
					String name = shopBean.getDish_image_path().substring(
							shopBean.getDish_image_path().lastIndexOf("/") + 1);
					File file = new File(GloableData.pictureBasePath + name);
					// Points the viewer at the local copy under pictureBasePath, not at the remote
					// path.
					viewIntent.setDataAndType(Uri.fromFile(file), "image/*");
					startActivity(viewIntent);

				}
			}
		};

	}

	/**
	 * 返回结果 数据刷新
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only when the editor reports success and the global isMyShopRefresh flag is set.
		if (resultCode == Activity.RESULT_OK) {// 已经修改成功
			if (GloableData.isMyShopRefresh) {// 如果需要刷新
				DBManager db = DBManager.open(this);
				// Columns are read by position, from 0 for the id to 9 for the introduction, so
				// this order must match the query's column order.
				Cursor cur = db.getMyShopById(shopBean.getShopId());
				
				// With no matching row the bean keeps its old values, but the screen is still
				// redrawn.
				if (cur != null && cur.moveToFirst()) {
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
					cur.close();
				} else if (cur != null) {
					cur.close();
				}
				setView(shopBean);// 界面刷新
				// Same file-name rule as DownloadImage_Shop, so an edited picture already saved
				// locally is found here.
				String name = shopBean.getDish_image_path().substring(
						shopBean.getDish_image_path().lastIndexOf("/") + 1);
				File file = new File(GloableData.pictureBasePath + name);
				// Decoded directly on the main thread; if the file is missing, the previous bitmap
				// is kept.
				if (file.exists()) {
					shopBean.bitMap = BitmapFactory.decodeFile(file
							.getAbsolutePath());
				}
				if (shopBean.bitMap == null) {
					iv_icon.setImageResource(R.drawable.null_shop_logo);
				} else {
					iv_icon.setImageBitmap(shopBean.bitMap);
				}
			}

		}

	}

	/**
	 * 图片下载
	 */
	private synchronized void DownloadImage_Shop(final Context ctx) {

		// Downloading and decoding run off the main thread; the result reaches the views only
		// through message 1.
		Thread thread = new Thread() {
			// Does nothing when a bitmap is already loaded or the image path is empty.
			public synchronized void run() {
				// 获取新的bitmap
				if (shopBean.bitMap == null
						&& !shopBean.getDish_image_path().equals("")) {
					String name = shopBean.getDish_image_path().substring(
							shopBean.getDish_image_path().lastIndexOf("/") + 1);
					File file = new File(GloableData.pictureBasePath + name);
					// An existing file acts as a cache, so the picture is downloaded only on the
					// first visit.
					if (!file.exists()) {
						SdcardManager.Download(shopBean
								.getDish_image_path(), file.getAbsolutePath());

					}
					shopBean.bitMap = BitmapFactory.decodeFile(file
							.getAbsolutePath());
					// Sent even when decoding returns null, so the handler shows the placeholder
					// in that case.
					handler.sendEmptyMessage(1);
				}

			}
		};
		thread.start();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

}
