/*
 * An Android screen for creating a new shop or editing one passed in as a serialized string under
 * the "list" extra. Save checks the name, phone and address and writes the shop to the local
 * database through DBManager. It then finishes the screen and hands network work to background
 * threads, which upload any new picture and post the shop fields, reporting failures through
 * handler message 2. A picture comes from the camera (request 0) or the gallery (request 1) and is
 * compressed on a worker thread, with handler messages 3 and 4 showing and then closing a progress
 * dialog. oldString keeps the original serialized shop; comparing it with shopBean decides whether
 * edits are posted and whether Back asks for confirmation.
 */
package cn.ralvitor.ewaimai.unit.myshop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.bean.MyShopBean;
import cn.ralvitor.ewaimai.common.CompressPicture;
import cn.ralvitor.ewaimai.common.EActivity;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.common.UploadImage;
import cn.ralvitor.ewaimai.manager.DBManager;
import cn.ralvitor.ewaimai.manager.OtherManager;
import cn.ralvitor.ewaimai.xmlparser.UserCmtShopParser;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyShopAddActivity extends EActivity {
	private EditText edt_shop_name, edt_phone, edt_area, edt_address,edt_lomon,edt_averp,edt_introduction;
	private ImageView iv_small_logo;
	private TextView tv_camera;
	private Button btn_save_shop;
	/**
	 * The one bean that the form fields, the save path, the Back key check and the upload and post
	 * threads all read and write.
	 */
	private MyShopBean shopBean = new MyShopBean();
	/**
	 * The camera's output file, or the file path read from a gallery row; this is the input to
	 * compression.
	 */
	private String photoTempPath = "";
	/**
	 * Stays empty until a compression finishes; onActivityResult resets it on every result, and
	 * the worker thread sets it.
	 */
	private String compress_image_path = "";
	private ProgressDialog progressDialog = null;
	/**
	 * The serialized shop this screen was opened with; null or empty means a new shop is being
	 * created.
	 */
	private String oldString = "";
	/**
	 * Screen size in pixels, used as the bounds when compressing a picture.
	 */
	private int width, height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myshop_add_activity);

		init();

		edt_area.setEnabled(false);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			oldString = bundle.getString("list");
			// New shop: it gets the next free id, and the area is the province and city joined
			// with no separator. The logo stays hidden until a picture is compressed.
			if (bundle.getString("list") == null || bundle.getString("list").equals("")) {
				int maxShopId = getMaxShopId();
				shopBean.setShopId(maxShopId);
				edt_area.setText(GloableData.nowAddressBean.pro + GloableData.nowAddressBean.city);
				edt_address.setText(GloableData.nowAddressBean.area);
				edt_address.setSelection(edt_address.getText().toString().length());
				iv_small_logo.setVisibility(View.GONE);
			} else {
				shopBean.stringToBean(bundle.getString("list"));
				setEditContent(shopBean);

				// Loads the logo from the local picture folder by the file name after the last
				// "/"; for example ".../img/b.jpg" gives "b.jpg".
				String name = shopBean.getDish_image_path().substring(shopBean.getDish_image_path().lastIndexOf("/") + 1);
				File file = new File(GloableData.pictureBasePath + name);
				iv_small_logo.setVisibility(View.VISIBLE);
				iv_small_logo.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
			}
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
	}

	private void setEditContent(MyShopBean bean) {
		edt_shop_name.setText(bean.getName());
		edt_phone.setText(bean.getPhone());
		edt_area.setText(bean.getArea());
		edt_address.setText(bean.getAddress());
		edt_averp.setText(bean.getPer_person_price());
		edt_lomon.setText(bean.getQisong_price());
		edt_introduction.setText(bean.getIntroduction());
		
		edt_shop_name.setSelection(edt_shop_name.getText().toString().length());
		edt_phone.setSelection(edt_phone.getText().toString().length());
		edt_area.setSelection(edt_area.getText().toString().length());
		edt_address.setSelection(edt_address.getText().toString().length());
		edt_averp.setSelection(edt_averp.getText().toString().length());
		edt_lomon.setSelection(edt_lomon.getText().toString().length());
		edt_introduction.setSelection(edt_introduction.getText().toString().length());
	}

	/**
	 * Wraps the items as {"data":[...]}; for example ["u"] gives {"data":["u"]}. A JSONException
	 * is printed, and the object is returned as built so far.
	 */
	private String getJson(String[] items) {
		JSONObject obj = new JSONObject();
		JSONArray array = new JSONArray();

		try {
			for (String item : items) {
				array.put(item);
			}
			obj.put("data", array);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj.toString();
	}

	private void init() {
		edt_shop_name = (EditText) findViewById(R.id.editText1);
		edt_phone = (EditText) findViewById(R.id.editText2);
		edt_area = (EditText) findViewById(R.id.editText3);
		edt_address = (EditText) findViewById(R.id.editText4);
		edt_lomon = (EditText) findViewById(R.id.editText5);
		edt_averp = (EditText) findViewById(R.id.editText6);
		tv_camera = (TextView) findViewById(R.id.textView10);
		edt_introduction = (EditText) findViewById(R.id.editText7);

		btn_save_shop = (Button) findViewById(R.id.button1);
		iv_small_logo = (ImageView) findViewById(R.id.imageView1);
		// Each onClick() call makes a new listener. All of them branch on which view was clicked.
		iv_small_logo.setOnClickListener(onClick());
		btn_save_shop.setOnClickListener(onClick());
		tv_camera.setOnClickListener(onClick());
	}

	private OnClickListener onClick() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in this order: name not empty, phone not empty, phone format, address
				// not empty. The first failure sets an error on its field and stops, and fields
				// checked before it have already been copied into shopBean.
				if (v == btn_save_shop) {
					if (edt_shop_name.getText().toString().equals("")) {
						edt_shop_name.setError("外卖商户的名称不能为空");
					} else {
						shopBean.setName(edt_shop_name.getText().toString());

						if (edt_phone.getText().toString().equals("")) {
							edt_phone.setError("商户的电话不能为空");
						} else {
							if (checkPhoneNumber(edt_phone.getText().toString())) {
								shopBean.setPhone(edt_phone.getText().toString());
								shopBean.setArea(edt_area.getText().toString());

								if (edt_address.getText().toString().equals("")) {
									edt_address.setError("商户的地址不能为空");
								} else {
									shopBean.setAddress(edt_address.getText().toString());
									shopBean.setIntroduction(edt_introduction.getText().toString());
									shopBean.setPer_person_price(edt_averp.getText().toString());
									shopBean.setQisong_price(edt_lomon.getText().toString());
									
									// A new picture replaces the image path, and a new shop
									// without one gets "". An edit without a new picture keeps the
									// path that stringToBean loaded.
									if (compress_image_path.equals("")) {
										if (oldString == null || oldString.equals("")) {
											shopBean.setDish_image_path("");
										}
									} else {
										shopBean.setDish_image_path(compress_image_path);
									}

									// The refresh flag and the local insert happen before
									// finish(). The upload and post threads keep running after the
									// screen closes.
									GloableData.isMyShopRefresh = true;
									DBManager db = DBManager.open(MyShopAddActivity.this);
									db.insertToMyShop(shopBean);
									
									Intent intent = new Intent();
									setResult(RESULT_OK, intent);
									finish();

									// New shop without a picture: getImageUrl with "" skips the
									// upload and just posts. Edit without a new picture: posts
									// only if something changed, with the image path taken from
									// oldString. Any new picture: upload, then post. An unchanged
									// edit posts nothing.
									if (compress_image_path.equals("")) {
										if (oldString == null || oldString.equals("")) {
											getImageUrl(shopBean.getShopId(), "");
										} else if (!isSameBean(oldString, shopBean)) {
											MyShopBean temp = new MyShopBean();
											shopBean.setDish_image_path(temp.stringToBean(oldString).getDish_image_path());
											postToNet(MyShopAddActivity.this, shopBean);
										}
									} else {
										getImageUrl(shopBean.getShopId(), compress_image_path);
									}
								}
							} else {
								edt_phone.setError("电话号码格式不正确，请确认您的格式");
							}
						}
					}
				} else if (v == tv_camera) {
					// Item 0 is the camera and item 1 the gallery. Each request code equals the
					// item index, and onActivityResult handles both.
					new AlertDialog.Builder(MyShopAddActivity.this).setTitle(R.string.image_select_notice).setItems(R.array.image_select, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							if (which == 1) {
								Intent in = new Intent(Intent.ACTION_GET_CONTENT);
								in.setType("image/*");
								startActivityForResult(in, 1);
							} else if (which == 0) {
								photoTempPath = GloableData.pictureBasePath + "photo.jpg";
								Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// EXTRA_OUTPUT makes the camera write the full picture to
								// photo.jpg in the picture folder, not return a thumbnail.
								cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoTempPath)));
								startActivityForResult(cameraIntent, 0);
							}

						}
					}).show();
				} else if (v == iv_small_logo) {
					Intent viewIntent = new Intent();
					viewIntent.setAction(Intent.ACTION_VIEW);
					File file;
					// Which file to show: a newly compressed picture comes first. With no stored
					// file name the compressed path is used, otherwise the local copy of the
					// stored image.
					String name = shopBean.getDish_image_path().substring(shopBean.getDish_image_path().lastIndexOf("/") + 1);
					if (name == null || name.equals("")) {
						file = new File(compress_image_path);
					}else {
						if (!compress_image_path.equals("")) {
							file = new File(compress_image_path);
						} else {
							file = new File(GloableData.pictureBasePath + name);
						}
					}
					
					viewIntent.setDataAndType(Uri.fromFile(file), "image/*");
					startActivity(viewIntent);
				}
			}
		};
	}
	
	private boolean checkPhoneNumber(String phone){
		// Either a "1" followed by ten digits, or 7 to 8 digits with an optional "+" country code,
		// bracketed area code and dash, such as "010-12345678". find() only needs a matching
		// substring, so any input that contains seven digits in a row passes.
		Pattern pattern = Pattern.compile("1([\\d]{10})|((\\+[0-9]{2,4})?\\(?[0-9]+\\)?-?)?[0-9]{7,8}");
		Matcher matcher = pattern.matcher(phone);
		
		return matcher.find();
	}
	
	private void getImageUrl(final int shopId, final String compress_image_path){
		new Thread() {
			public void run() {
				UploadImage image = new UploadImage();
				// The upload id is the user id and the shop id joined by "_"; user "u1" with shop
				// 101 gives "u1_101".
				String targetId = GloableData.uid + "_" + shopId;
				try {
					// compress_image_path is set only once a camera or gallery picture has been
					// taken and compressed. Without one, the upload is skipped and the shop is
					// posted as is.
					if (!compress_image_path.equals("")) {
						// The returned URL replaces the local image path, and the shop is stored
						// again so the database holds the URL before the post is sent.
						String url = image.upload("ugc_shop", targetId, shopBean.getName(), compress_image_path);
						shopBean.setDish_image_path(url);
						DBManager db = DBManager.open(MyShopAddActivity.this);
						db.insertToMyShop(shopBean);
					}
					
					postToNet(MyShopAddActivity.this, shopBean);
				} catch (IOException e) {
					handler.sendEmptyMessage(2);
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared on every result, so a cancelled or failed pick also drops a picture compressed
		// earlier.
		compress_image_path = "";

		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				getCompressPicture(photoTempPath, width, height);
			}
			break;
		case 1:
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				// A gallery result with no URI, or a query that returns no cursor, leaves the
				// picture unchanged and skips compression.
				Cursor cursor = uri == null ? null : getContentResolver().query(uri, null, null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					// The gallery row's data column holds the file path.
					photoTempPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();

					getCompressPicture(photoTempPath, width, height);
				}
			}
			break;
		}

	}

	private void getCompressPicture(final String path, final int width, final int height) {
		new Thread() {
			public void run() {
				// Message 3 opens the progress dialog before work starts, and message 4 closes it
				// after compress_image_path is set. The handler delivers both in order on the
				// thread it belongs to.
				handler.sendEmptyMessage(3);
				CompressPicture cp = new CompressPicture();
				cp.compressWithBounds(path, width, height);
				compress_image_path = cp.getCompressedPicturePath();
				handler.sendEmptyMessage(4);
			};
		}.start();
	}
	
	/**
	 * Built while the activity is being constructed, so it belongs to the main thread. Worker
	 * threads use it to touch the UI. It is also handed to UserCmtShopParser.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 2:
				OtherManager.Toast(MyShopAddActivity.this, "网络异常，请重新提交");
				break;

			case 3: {
				progressDialog = new ProgressDialog(MyShopAddActivity.this);
				progressDialog.setMessage(getString(R.string.compress_prictur_notice));
				progressDialog.show();
				break;
			}
			case 4: {
				// This relies on message 3 from the same compression having created progressDialog
				// first.
				progressDialog.cancel();

				if (iv_small_logo.getVisibility() == View.GONE) {
					iv_small_logo.setVisibility(View.VISIBLE);
				}

				File file = new File(compress_image_path);
				iv_small_logo.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
				break;
			}
			}
		};
	};
	
	private int getMaxShopId(){
		// Returns 100 when there are no rows; otherwise column 0 of the first row plus one, so 105
		// gives 106.
		int maxShopId = 100;
		DBManager db = DBManager.open(this);
		Cursor cur = db.getAllMyShop();
		if (cur != null && cur.moveToFirst()) {
			maxShopId = cur.getInt(0) + 1;
		}
		cur.close();
		
		return maxShopId;
	}

	/**
	 * Sends the shop as request parameters. The image path goes as a one-element JSON array built
	 * by getJson. Any exception from the request becomes message 2.
	 */
	private void postToNet(final Context context, final MyShopBean bean){
		new Thread(){
			public void run() {
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("rtp", "UserCmtShop");
				table.put("uid", GloableData.uid);
				table.put("imei", GloableData.imei);
				table.put("ugc_shopid", String.valueOf(bean.getShopId()));
				table.put("shopname", bean.getName());
				table.put("phone", bean.getPhone());
				table.put("address", bean.getAddress());
				table.put("cityid", GloableData.cityid);
				table.put("startprice", bean.getQisong_price());
				table.put("pricerange", bean.getPer_person_price());
				table.put("desc", bean.getIntroduction());
				table.put("img_urls", getJson(new String[]{bean.getDish_image_path()}));
				table.put("gzip", "1");
				
				UserCmtShopParser ucs = new UserCmtShopParser(context);
				try {
					ucs.getMsgFromNetwork(handler, "", table);
				} catch (Exception e) {
					handler.sendEmptyMessage(2);
				}
			};
		}.start();
	}
	
	/**
	 * Returns false when there is no original string. Otherwise it compares phone, name, address,
	 * image path, introduction and both prices; the area is not compared.
	 */
	private boolean isSameBean(String oldString, MyShopBean shopBean){
		boolean isSame = false;
		
		if (oldString == null || oldString.equals("")) {
			isSame = false;
		} else {
			MyShopBean tempBean = new MyShopBean();
			tempBean.stringToBean(oldString);
			if (tempBean.getPhone().equals(shopBean.getPhone()) && tempBean.getName().equals(shopBean.getName()) &&
					tempBean.getAddress().equals(shopBean.getAddress()) 
					&& tempBean.getDish_image_path().equals(shopBean.getDish_image_path())
					&& tempBean.getIntroduction().equals(shopBean.getIntroduction()) 
					&& tempBean.getPer_person_price().equals(shopBean.getPer_person_price())
					&& tempBean.getQisong_price().equals(shopBean.getQisong_price())) {
				isSame = true;
			}
		}
		
		return isSame;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyDown = true;
		
		// Back asks before leaving when the shop is new or differs from its saved state, the fields
		// as they are now included. Otherwise the key is handled normally.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Copies the visible fields into shopBean so that the comparison below sees unsaved
			// edits. The area and image path are left as they are.
			shopBean.setName(edt_shop_name.getText().toString());
			shopBean.setPhone(edt_phone.getText().toString());
			shopBean.setAddress(edt_address.getText().toString());
			shopBean.setIntroduction(edt_introduction.getText().toString());
			shopBean.setPer_person_price(edt_averp.getText().toString());
			shopBean.setQisong_price(edt_lomon.getText().toString());
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && (oldString == null || oldString.equals("") || !isSameBean(oldString, shopBean))) {
			new AlertDialog.Builder(this).setTitle(getString(R.string.notice)).setMessage("您还未保存商户信息，确定要放弃操作吗？")
			.setPositiveButton("放弃", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setNegativeButton(getString(R.string.cancel), null).show();
			// Returning true consumes Back, so the screen stays open unless the user confirms in
			// the dialog.
			isKeyDown = true;
		}else {
			isKeyDown = super.onKeyDown(keyCode, event);
		}
		
		return isKeyDown;
	}
	
	/**
	 * Only calls the superclass; the worker threads are not stopped here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
