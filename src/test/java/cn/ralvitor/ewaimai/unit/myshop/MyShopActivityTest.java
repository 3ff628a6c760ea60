/*
 * Exercises the user's own-shop screens against the test server: the shop list (MyShopActivity),
 * the add and edit form (MyShopAddActivity) and the detail (MyShopDetailActivity). Shops are
 * seeded by posting UserCmtShop requests through UserCmtShopParser with the same fields the form
 * sends. Each test then opens a screen and checks it against both the local table read through
 * DBManager and the requests the server recorded. Before each test the user is placed in Nanjing
 * with province, city and district filled in, which the add form reads to prefill its address.
 * Picture tests write real JPEG files and count the files that reach the server.
 */
package cn.ralvitor.ewaimai.unit.myshop;

import static cn.ralvitor.ewaimai.unit.dish.DishActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.ralvitor.ewaimai.AppTestBase;
import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.manager.DBManager;
import cn.ralvitor.ewaimai.unit.shop.ShopActivityTest;
import cn.ralvitor.ewaimai.xmlparser.UserCmtShopParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

public class MyShopActivityTest extends AppTestBase {

	/**
	 * Runs before every test; inNanjing() comes first and the three address fields are then set,
	 * so the add form shows "江苏省南京市" in editText3.
	 */
	@Before
	public void position() {
		ShopActivityTest.inNanjing();
		GloableData.nowAddressBean.pro = "江苏省";
		GloableData.nowAddressBean.city = "南京市";
		GloableData.nowAddressBean.area = "玄武区";
	}

	/** A shop the user sent earlier, as MyShopAddActivity posts it. */
	private void sent(int id, String name) throws Exception {
		// The default city id "385" is the one SettingsActivityTest pairs with 南京.
		sent(id, name, "385");
	}

	/**
	 * Builds the request table field by field and sends it with gzip set; the address is derived
	 * from the id, so id 102 gives "中山路102号", and img_urls holds a JSON list with one empty URL,
	 * so the seeded shop has no picture. The parser's return value is not used.
	 */
	private void sent(int id, String name, String cityId) throws Exception {
		Hashtable<String, String> t = new Hashtable<String, String>();
		t.put("rtp", "UserCmtShop");
		t.put("uid", GloableData.uid);
		t.put("imei", GloableData.imei);
		t.put("ugc_shopid", String.valueOf(id));
		t.put("shopname", name);
		t.put("phone", "13800000000");
		t.put("address", "中山路" + id + "号");
		t.put("cityid", cityId);
		t.put("startprice", "15");
		t.put("pricerange", "20");
		t.put("desc", "好吃");
		t.put("img_urls", "{\"data\":[\"\"]}");
		t.put("gzip", "1");
		new UserCmtShopParser(RuntimeEnvironment.getApplication()).getMsgFromNetwork(null, "", t);
	}

	/**
	 * Closes the cursor after counting, because waitFor calls this over and over while it waits.
	 */
	private static int tableRows() {
		Cursor c = DBManager.open(RuntimeEnvironment.getApplication()).getAllMyShop();
		int n = c.getCount();
		c.close();
		return n;
	}

	private MyShopActivity open() {
		// setup() takes the activity through create, start and resume, so the list starts loading
		// as soon as it opens.
		return Robolectric.buildActivity(MyShopActivity.class).setup().get();
	}

	@Test
	public void theServersShopsFillAnEmptyTableAndALongPressDeletes() throws Exception {
		// Seeds ids 100 to 104 in that order, so shop 104 is the last one sent.
		for (int i = 0; i < 5; i++)
			sent(100 + i, "小店" + i);
		MyShopActivity a = open();
		ListView lv = a.findViewById(R.id.listView1);
		// Waits until both the table and the adapter hold all five shops.
		waitFor(() -> tableRows() == 5 && lv.getAdapter() != null && lv.getAdapter().getCount() == 5);
		// The sleep and the empty wait let any later load finish, so the count of GetUserShops
		// requests below is not read too early.
		Thread.sleep(300);
		waitFor(() -> true);
		assertEquals(5, lv.getAdapter().getCount());
		assertEquals(2, server.requests("GetUserShops").size());
		// long press, then delete
		String name = text(lv.getAdapter().getView(0, null, lv), R.id.textView1);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		// Confirming the dialog sends DelUserShop for shop 104 and removes it from both the table
		// and the list, which takes each from 5 to 4.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.requests("DelUserShop").size() == 1);
		assertEquals(4, tableRows());
		assertEquals(4, lv.getAdapter().getCount());
		assertEquals("104", server.requests("DelUserShop").get(0).get("ugc_shopid"));
		assertEquals("小店4", name);
	}

	@Test
	public void aShopWithoutACityIsListedToo() throws Exception {
		// An empty cityid still gives one listed row and one stored row.
		sent(100, "小店", "");
		MyShopActivity a = open();
		ListView lv = a.findViewById(R.id.listView1);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		assertEquals(1, tableRows());
	}

	@Test
	public void noShopsShowTheEmptyPanel() {
		MyShopActivity a = open();
		// With nothing seeded the empty panel appears, and its button2 opens the add form for a
		// result.
		waitFor(() -> a.findViewById(R.id.layout_shop_null).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.button2).performClick();
		assertEquals(MyShopAddActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	private static Intent add() {
		// An empty "list" extra opens the form as a new shop; every new-shop test starts from this
		// intent.
		return new Intent(RuntimeEnvironment.getApplication(), MyShopAddActivity.class).putExtra("list", "");
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void aNewShopWithACameraPictureIsUploadedAndPosted() throws Exception {
		MyShopAddActivity a = Robolectric.buildActivity(MyShopAddActivity.class, add()).setup().get();
		assertEquals("江苏省南京市", ((EditText) a.findViewById(R.id.editText3)).getText().toString());
		// the picture folder exists once any list has downloaded a picture
		File photo = new File(GloableData.pictureBasePath + "photo.jpg");
		// The test writes the photo itself, so the folder has to exist first; nothing here has
		// downloaded a picture that would create it.
		photo.getParentFile().mkdirs();
		// textView10 opens the picture source dialog, whose item 0 is "拍照".
		a.findViewById(R.id.textView10).performClick();
		AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("拍照", source.getListView().getAdapter().getItem(0));
		shadowOf(source.getListView()).performItemClick(0);
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes its picture where it was asked to
		FileOutputStream out = new FileOutputStream(photo);
		// Stands in for the camera: a 400×300 JPEG written at quality 90.
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The result carries no data, so the form has to read the picture from the file it asked
		// the camera to fill.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor(() -> a.findViewById(R.id.imageView1).getVisibility() == View.VISIBLE);
		type(a, R.id.editText1, "我的小店");
		type(a, R.id.editText2, "13912345678");
		type(a, R.id.editText5, "10");
		a.findViewById(R.id.button1).performClick();
		// Saving finishes the form at once; the upload and the post come afterwards, so the checks
		// below wait for them.
		assertTrue(a.isFinishing());
		waitFor(() -> server.requests("UserCmtShop").size() == 1);
		Map<String, String> posted = server.requests("UserCmtShop").get(0);
		assertEquals("我的小店", posted.get("shopname"));
		// A fresh shop is posted with ugc_shopid "100".
		assertEquals("100", posted.get("ugc_shopid"));
		// The JSON escapes slashes as "\/", so they are unescaped before looking for the uploaded
		// picture's path.
		assertTrue(posted.get("img_urls"), posted.get("img_urls").replace("\\/", "/").contains("/EwaimaiV2/pic/10001_100_"));
		assertEquals(1, server.files.size());
		Cursor c = DBManager.open(a).getAllMyShop();
		c.moveToFirst();
		// Column 8 of the stored row holds the picture's server URL rather than the local file
		// path.
		assertTrue(c.getString(8).startsWith("http://api.takeout.example:8080/EwaimaiV2/pic/"));
		c.close();
	}

	/** Picks the source of the picture: 0 is the camera, 1 the gallery. */
	private static Intent pictureFrom(MyShopAddActivity a, int which) {
		a.findViewById(R.id.textView10).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(which);
		// Returns the intent the form started, so the caller can answer it with receiveResult.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	private static void nameAndPhoneThenSave(MyShopAddActivity a) {
		// Fills only the two required fields before saving.
		type(a, R.id.editText1, "我的小店");
		type(a, R.id.editText2, "13912345678");
		a.findViewById(R.id.button1).performClick();
	}

	@Test
	public void aCancelledCameraLeavesTheShopToBePostedWithoutAPicture() {
		MyShopAddActivity a = Robolectric.buildActivity(MyShopAddActivity.class, add()).setup().get();
		// A cancelled camera must still let the shop be saved; the post then goes out with zero
		// uploaded files.
		shadowOf(a).receiveResult(pictureFrom(a, 0), Activity.RESULT_CANCELED, null);
		nameAndPhoneThenSave(a);
		waitFor(() -> server.requests("UserCmtShop").size() == 1);
		assertEquals(0, server.files.size());
	}

	/** A gallery whose rows hold the file in the data column, which is not the second column. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by the test before the provider is registered; query() puts it in every row it
		 * returns.
		 */
		static String file;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { 1, "shop.jpg", file });
			return c;
		}

		/**
		 * The other provider operations do nothing; only query is used.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes real files: a wrong path gives no picture
	public void aGalleryPictureIsReadFromItsFileAndUploaded() throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shop.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Gallery.file = picture.getAbsolutePath();
		// Registers the provider under the authority "gallery", which is the one the content uri
		// below points to.
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		MyShopAddActivity a = Robolectric.buildActivity(MyShopAddActivity.class, add()).setup().get();
		Intent pick = pictureFrom(a, 1);
		// Item 1 asks for a picture with ACTION_GET_CONTENT instead of the camera.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
		// The preview only appears if the file at the provider's data path decodes.
		waitFor(() -> a.findViewById(R.id.imageView1).getVisibility() == View.VISIBLE);
		nameAndPhoneThenSave(a);
		waitFor(() -> server.requests("UserCmtShop").size() == 1);
		assertEquals(1, server.files.size());
	}

	@Test
	public void nameAndAValidPhoneAreRequiredAndBackAsksFirst() {
		MyShopAddActivity a = Robolectric.buildActivity(MyShopAddActivity.class, add()).setup().get();
		a.findViewById(R.id.button1).performClick();
		// An empty name stops the save with an error on editText1.
		assertEquals("外卖商户的名称不能为空", ((EditText) a.findViewById(R.id.editText1)).getError().toString());
		type(a, R.id.editText1, "我的小店");
		// "12" is too short to pass as a phone number, so the save stops with an error on
		// editText2.
		type(a, R.id.editText2, "12");
		a.findViewById(R.id.button1).performClick();
		assertEquals("电话号码格式不正确，请确认您的格式", ((EditText) a.findViewById(R.id.editText2)).getError().toString());
		// Neither failed save stored a row.
		assertEquals(0, tableRows());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Back only shows a dialog; the form finishes once its positive button is pressed.
		assertTrue(a.isFinishing() == false);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> a.isFinishing());
	}

	@Test
	public void theDetailShowsAnEditedShop() throws Exception {
		// Seeds one shop with start price "15" and phone "13800000000", which the detail screen
		// shows.
		sent(100, "小店");
		MyShopActivity list = open();
		ListView lv = list.findViewById(R.id.listView1);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		shadowOf(lv).performItemClick(0);
		Intent detailIntent = shadowOf(list).getNextStartedActivity();
		MyShopDetailActivity detail = Robolectric.buildActivity(MyShopDetailActivity.class, detailIntent).setup().get();
		assertEquals("小店", text(detail.getWindow().getDecorView(), R.id.tv_name));
		assertEquals("15", text(detail.getWindow().getDecorView(), R.id.textView8));
		detail.findViewById(R.id.button1).performClick();
		// button1 dials the shop's phone through a tel: uri.
		assertEquals("tel:13800000000", shadowOf(detail).getNextStartedActivity().getDataString());
		detail.findViewById(R.id.button2).performClick();
		// button2 opens the form for editing, prefilled with the shop's name.
		Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
		MyShopAddActivity add = Robolectric.buildActivity(MyShopAddActivity.class, edit).setup().get();
		assertEquals("小店", ((EditText) add.findViewById(R.id.editText1)).getText().toString());
		type(add, R.id.editText1, "老店新开");
		// back before saving asks first
		add.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask != null && ask.isShowing());
		// The negative button keeps the form open with the edited name still in it.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		add.findViewById(R.id.button1).performClick();
		// The result intent is empty, so the detail has to take the new name from somewhere other
		// than the result.
		shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, new Intent());
		assertEquals("老店新开", text(detail.getWindow().getDecorView(), R.id.tv_name));
		// Two UserCmtShop posts are expected: the seed and the edit.
		waitFor(() -> server.requests("UserCmtShop").size() == 2);
		assertEquals("老店新开", server.requests("UserCmtShop").get(1).get("shopname"));
	}
}
