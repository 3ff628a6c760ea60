/*
 * Keeps the app's local history and cache in an SQLite database opened through SQLiteOpenHelper:
 * recently viewed entries, the last few delivery addresses, search keywords and cached shop
 * records. A single shared manager comes from open(), which creates the helper and takes a
 * writable handle that every other method uses through static fields. Two list queries trim their
 * table to about twenty newest rows each time they run. insertAddr trims the address history to
 * five rows. Keywords and shops are updated in place when they are already stored, and otherwise
 * inserted.
 */
package cn.ralvitor.ewaimai.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.ralvitor.ewaimai.bean.AddressBean;
import cn.ralvitor.ewaimai.bean.HistoryAddressBean;
import cn.ralvitor.ewaimai.bean.MyShopBean;

import java.util.ArrayList;
import java.util.Date;

public class DBManager {

	/**
	 * These are static and shared by the whole process. They are set once by open() and cleared
	 * through close().
	 */
	private static DBManager dbManager;
	private static SQLiteDatabase db;
	private static DatabaseHelper DBHelper;

	private final Context context;

	private static final String DATABASE_NAME = "ewaimai.db";
	/**
	 * Raising this number makes onUpgrade drop and recreate all four tables, which discards every
	 * stored row.
	 */
	private static final int DATABASE_VERSION = 8;

	static class recentlyHistory {
		public static final String TableName = "recentlyHistory";

		/** ID */
		public static final String KEY_ROWId = "id"; // 最近一条访问外卖信息的ID
		public static final String KEY_IdKey = "IdKey"; // 最近访问的外卖列表标识
		public static final String KEY_content = "content"; // 最近访问记录的json串
		public static final String KEY_date = "date"; // 记录访问的时间
		
		/**
		 * date is the fourth column, so in a select * cursor it sits at index 3, which
		 * getAllRecentlyHistory reads.
		 */
		public static final String create_table = "create table recentlyHistory(id integer primary key autoincrement, IdKey text not null ,content text not null ,date long);";

		public static final String[] columns = new String[] { KEY_ROWId,
				KEY_IdKey, KEY_content, KEY_date };
	}

	static class historyAddress {
		public static final String TableName = "historyAddress";
		public static final String KEY_ADDR = "address"; // 地址字符串
		public static final String KEY_DATE = "addr_date"; // 记录访问的时间
		
		public static final String KEY_NAME = "addr_name"; // 联系人姓名
		
		public static final String KEY_PHONE = "addr_phone";  // 联系人电话
		public static final String Create_table = "create table historyAddress(id integer primary key autoincrement, address text not null,addr_date long not null,addr_name text not null,addr_phone text not null);";

		public static final String[] columns = new String[] { "id",
				KEY_ADDR, KEY_DATE, KEY_NAME, KEY_PHONE };
	}
	
	static class SearchHistory {
		public static final String TableName = "searchHistory";
		public static final String KEY_ROWId = "_id";
		public static final String KEY_KeyWord = "keyWord";  // 关键字
		public static final String KEY_date = "date"; // 记录访问的时间 
		/**
		 * date is the third column, index 2 in a select * cursor, which getAllSearchHistory reads.
		 */
		public static final String Create_table = "create table searchHistory(_id integer primary key autoincrement, keyWord text not null, date long );";

		public static final String[] columns = new String[] {KEY_ROWId, KEY_KeyWord, KEY_date };
	}
	
	static class MyShop {
		public static final String TableName = "myShop";
		/** ShopId */
		public static final String KEY_ROWID = "id";
		/** 商户名称 */
		public static final String KEY_NAME = "name";  // 名称
		/** 联系电话 */
		public static final String KEY_PHONE = "phone"; // 联系电话 
		
		public static final String KEY_AREA = "area";
		
		public static final String KEY_ADDRESS = "address"; // 店铺地址 
		
		public static final String KEY_AVERP = "averp"; // 平均消费 
		
		public static final String KEY_LONMON = "lonmon"; // 起送费 
		
		public static final String KEY_ICON_PATH = "icon_path"; // 头像地址
		
		public static final String KEY_DISH_IMAGE = "dish_image"; // 封面地址
		
		public static final String KEY_DESC = "desc"; //描述
		
		/**
		 * id has no autoincrement, so insertToMyShop stores the shop's own id as the key.
		 */
		public static final String Create_table = "create table myShop(id integer primary key,name text not null, phone text not null, area text not null, address text not null, averp text , lonmon text , icon_path text, dish_image text, desc text );";

		public static final String[] columns = new String[] {KEY_ROWID, KEY_NAME, KEY_PHONE, KEY_AREA, KEY_ADDRESS, KEY_AVERP, KEY_LONMON, KEY_ICON_PATH, KEY_DISH_IMAGE, KEY_DESC };
	}

	private DBManager(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	/**
	 * The constructor must run first because it creates DBHelper. getWritableDatabase then runs
	 * onCreate or onUpgrade when the file is new or its version differs.
	 */
	public static synchronized DBManager open(Context ctx) throws SQLException {
		if (dbManager == null) {
			dbManager = new DBManager(ctx);
			db = DBHelper.getWritableDatabase();
		}

		return dbManager;
	}

	/**
	 * Closes the handle and the helper and clears the instance, so a later open() builds both
	 * again.
	 */
	public void close() {
		if (db != null) {
			db.close();
		}
		if (DBHelper != null) {
			DBHelper.close();
		}
		if (dbManager != null) {
			dbManager = null;
		}
	}

	public void insertToRecentlyHistory(String IdKey, String content, long date) {
		ContentValues cv = new ContentValues();
		cv.put(recentlyHistory.KEY_IdKey, IdKey);
		cv.put(recentlyHistory.KEY_content, content);
		cv.put(recentlyHistory.KEY_date, date);
		// The row is inserted without checking IdKey, so repeated calls leave several rows for one
		// key. updateRecentlyHistory rewrites existing rows instead.
		db.insert(recentlyHistory.TableName, null, cv);
	}
	
	public void deleteRecentlyHistory() {
		db.delete(recentlyHistory.TableName, null, null);
	}
	
	

	/**
	 * 最多支持访问20条
	 */
	public synchronized Cursor getAllRecentlyHistory() {
		String sql = "select * from recentlyHistory order by date desc limit 0,20";
		Cursor cur = db.rawQuery(sql, null);
		// When 20 rows come back, row 19 holds the 20th newest date T. Every row older than T is
		// deleted, so the table keeps the newest 20 plus any rows that share date T. The returned
		// cursor is the query made before the delete.
		if (cur != null && cur.getCount() >= 20) {
			if (cur.moveToPosition(19)) {
				long earlyTime = cur.getLong(3);
				String deleteSql = "delete from recentlyHistory where date<"+earlyTime;
				db.execSQL(deleteSql);
			}
		}
		return cur;
	}

	public void updateRecentlyHistory(String IdKey, String content, long date) {
		ContentValues cv = new ContentValues();
		cv.put(recentlyHistory.KEY_IdKey, IdKey);
		cv.put(recentlyHistory.KEY_content, content);
		cv.put(recentlyHistory.KEY_date, date);
		// Every row whose IdKey matches the LIKE pattern gets the new content and date.
		db.update(recentlyHistory.TableName, cv, recentlyHistory.KEY_IdKey
				+ " LIKE ?", new String[] { IdKey });
	}

	public Cursor getOneRecentlyHistory(String IdKey) {
		Cursor cur = db.query(recentlyHistory.TableName, recentlyHistory.columns,
				recentlyHistory.KEY_IdKey + " LIKE ?",
				new String[] { IdKey }, null, null, null);
		return cur;
	}
	
	/**
	 * 插入地址字符串到数据库
	 * @param addrbean
	 * @param contact_name
	 * @param contact_phone
	 */
	public void insertAddr(AddressBean addrbean, String contact_name,String contact_phone) {
		ContentValues cv = new ContentValues();
		cv.put(historyAddress.KEY_ADDR, addrbean.beanToString());
		// The date column holds millis, so ordering by it compares times.
		cv.put(historyAddress.KEY_DATE, new Date().getTime());
		cv.put(historyAddress.KEY_NAME, contact_name);
		cv.put(historyAddress.KEY_PHONE, contact_phone);
		// 获取最近使用的历史地址数
		Cursor cur = db.query(historyAddress.TableName,
				historyAddress.columns, null, null, null, null,
				historyAddress.KEY_DATE + " asc");
		// On the fresh cursor, moveToNext lands on the first row. With 5 or more rows stored, the
		// oldest is deleted before the insert, so 5 rows become 4 and then 5 again.
		if (cur != null && cur.moveToNext() && cur.getCount() > 4) {
			String id = cur.getString(cur.getColumnIndex("id"));
			db.delete(historyAddress.TableName, " id='" + id + "'", null);
		}
		cur.close();
		db.insert(historyAddress.TableName, null, cv);
	}
	
	
	/**
	 * 获取最近使用的5条地址记录
	 */
	public ArrayList<HistoryAddressBean> getHistoryAddr() {
		ArrayList<HistoryAddressBean> addrlist = new ArrayList<HistoryAddressBean>();
		// Newest first. No limit is needed here because insertAddr keeps at most five rows.
		Cursor cur = db.query(historyAddress.TableName,
				historyAddress.columns, null, null, null, null, historyAddress.KEY_DATE+" desc");
		if (cur != null && cur.moveToFirst()) {
			do {
				HistoryAddressBean addrbean = new HistoryAddressBean();
				AddressBean addr = new AddressBean();
				// The stored text is turned back into an AddressBean by stringToBean, the
				// counterpart of beanToString in insertAddr.
				addr.stringToBean(cur.getString(cur
							.getColumnIndex(historyAddress.KEY_ADDR)));
				addrbean.setContact_name(cur.getString(cur
							.getColumnIndex(historyAddress.KEY_NAME)));
				addrbean.setContact_phone(cur.getString(cur
							.getColumnIndex(historyAddress.KEY_PHONE)));
				addrbean.setAddress(addr);
				addrlist.add(addrbean);
				
			} while (cur.moveToNext());
		}
		cur.close();
		return addrlist;
	}
	

	/**
	 * 插入到搜索历史
	 * @param keyWords 关键词
	 * @param date 日期
	 */
	public void insertToSearchHistory(String keyWords, long date) {
		ContentValues cv = new ContentValues();
		cv.put(SearchHistory.KEY_KeyWord, keyWords);
		cv.put(SearchHistory.KEY_date, date);
		Cursor cur = db.query(SearchHistory.TableName,
				SearchHistory.columns, SearchHistory.KEY_KeyWord + " = ?", new String[]{keyWords}, null, null,
				SearchHistory.KEY_date + " desc");
		// The keyword is matched exactly. If it is already stored, only its date is refreshed,
		// which moves it to the top of getAllSearchHistory instead of adding a duplicate.
		if (cur != null && cur.moveToFirst()) {
			db.update(SearchHistory.TableName, cv, SearchHistory.KEY_KeyWord + " = ?",
					new String[]{keyWords});
		} else {
			db.insert(SearchHistory.TableName, null, cv);
		}
		cur.close();
	}
	
	public Cursor getAllSearchHistory() {
		String sql = "select * from searchHistory order by date desc limit 0,20";
		Cursor cur = db.rawQuery(sql, null);
		// This trims the table the same way as getAllRecentlyHistory, using the date at index 2.
		// For example, if the 20th newest date is T, every row older than T is removed.
		if (cur != null && cur.getCount() >= 20) {
			if (cur.moveToPosition(19)) {
				long earlyTime = cur.getLong(2);
				String deleteSql = "delete from searchHistory where date<"+earlyTime;
				db.execSQL(deleteSql);
			}
		}
		return cur;
	}
	
	public void deleteSearchHistory() {
		db.delete(SearchHistory.TableName, null, null);
	}
	
	/**
	 * 保存网支店信息到数据库
	 * @param bean
	 */
	public void insertToMyShop(MyShopBean bean) {
		ContentValues cv = new ContentValues();
		cv.put(MyShop.KEY_ROWID, bean.getShopId());
		cv.put(MyShop.KEY_NAME, bean.getName());
		cv.put(MyShop.KEY_PHONE, bean.getPhone());
		cv.put(MyShop.KEY_AREA, bean.getArea());
		cv.put(MyShop.KEY_ADDRESS, bean.getAddress());
		cv.put(MyShop.KEY_AVERP, bean.getPer_person_price());
		cv.put(MyShop.KEY_LONMON, bean.getQisong_price());
		cv.put(MyShop.KEY_ICON_PATH, bean.getIcon_path());
		cv.put(MyShop.KEY_DISH_IMAGE, bean.getDish_image_path());
		cv.put(MyShop.KEY_DESC, bean.getIntroduction());
		// The shop id is matched as a LIKE pattern on its decimal text. A match leads to an update
		// of every column, and otherwise a new row keyed by the shop id is inserted.
		Cursor cur = db.query(MyShop.TableName, MyShop.columns, MyShop.KEY_ROWID + " LIKE ?", new String[]{String.valueOf(bean.getShopId())}, null, null, MyShop.KEY_ROWID + " desc");
		if(cur != null && cur.moveToFirst()) {
			db.update(MyShop.TableName, cv, MyShop.KEY_ROWID+" LIKE ?", new String[]{String.valueOf(bean.getShopId())});
		}else{
			db.insert(MyShop.TableName, null, cv);
		}
		
		cur.close();
		
	}
	
	/**
	 * 得到缓存的网支店信息
	 */
	public Cursor getAllMyShop() {
		// Shops are ordered by id, highest first, not by when they were saved.
		Cursor cur = db.query(MyShop.TableName, MyShop.columns, null, null, null, null, MyShop.KEY_ROWID + " desc");
		return cur;
	}
	
	public Cursor getMyShopById(int id) {
		Cursor cur = db.query(MyShop.TableName, MyShop.columns, MyShop.KEY_ROWID + " LIKE ?", new String[]{String.valueOf(id)}, null, null, null);
		return cur;
	}
	
	public void deleteMyShopById(int id) {
		// Removes the row whose id text matches the decimal id. No rows are removed when the id is
		// absent.
		db.delete(MyShop.TableName, MyShop.KEY_ROWID+" like ?", new String[]{String.valueOf(id)});
	}

	/**
	 * onCreate runs when the file is first created and builds the four tables. onUpgrade drops all
	 * four and rebuilds them, so no data is carried across versions.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(recentlyHistory.create_table);
			db.execSQL(historyAddress.Create_table);
			db.execSQL(SearchHistory.Create_table);
			db.execSQL(MyShop.Create_table);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + recentlyHistory.TableName);
			db.execSQL("DROP TABLE IF EXISTS " + historyAddress.TableName);
			db.execSQL("DROP TABLE IF EXISTS " + SearchHistory.TableName);
			db.execSQL("DROP TABLE IF EXISTS " + MyShop.TableName);
			onCreate(db);
		}
	}
}
