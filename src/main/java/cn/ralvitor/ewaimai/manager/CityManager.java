/*
 * Provides read access to a city database file kept under the app's private files directory,
 * listing provinces, the cities of a province and hot cities, and looking up names and ids. One
 * shared instance comes from open(), whose private constructor opens the file read-write into a
 * static handle that every query uses. Most methods return the raw Cursor, which the caller reads
 * and closes. getProIdByProName reads and closes its own cursor.
 */
package cn.ralvitor.ewaimai.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class CityManager {
	/**
	 * Both fields are static, and close() clears the instance, so the next open() builds a new
	 * manager and reopens the file.
	 */
	private static CityManager dbManager;
	private static SQLiteDatabase db;
	
	private final Context context;
	
	/**
	 * The order of columns fixes the cursor indexes: proId is index 0, which getProIdByProName
	 * reads.
	 */
	static class Province {
		public static final String TableName = "province";

		/** ID */
		public static final String KEY_proId = "proId";
		/** 省份名称 */
		public static final String KEY_ProName = "proName";

		public static final String KEY_sort = "sort";

		public static final String[] columns = new String[] { KEY_proId, KEY_ProName, KEY_sort };
	}
	
	static class City {
		public static final String TableName = "city";

		public static final String KEY_cityId = "cityId";
		public static final String KEY_cityName = "cityName";
		public static final String KEY_proId = "proId";
		public static final String KEY_IsHotCity = "isHotCity";
		public static final String KEY_sort = "sort";

		public static final String[] columns = new String[] { KEY_cityId, KEY_cityName, KEY_proId,
				KEY_IsHotCity, KEY_sort };
	}

	/**
	 * No create flag is passed to openDatabase, so the file must already exist at that path or the
	 * open fails.
	 */
	private CityManager(Context ctx) {
		this.context = ctx;
		
		File f = context.getFilesDir();
		String dbPath = f.getAbsolutePath()+"/ewaimaicity.db";
		
		db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance. After that, the ctx
	 * argument is ignored until close() is called.
	 */
	public static synchronized CityManager open(Context ctx) throws SQLException {
		if (dbManager == null) {
			dbManager = new CityManager(ctx);
		}

		return dbManager;
	}

	public void close() {
		if(db != null) {
			db.close();
		}
		if(dbManager != null) {
			dbManager = null;
		}
	}
	
	public Cursor getHotCity() {
		// isHotCity is compared with the string "1". Rows come highest sort value first.
		Cursor cur = db.query(City.TableName, City.columns, City.KEY_IsHotCity+"=?",new String[]{"1"}, null, null, City.KEY_sort+" DESC");
		return cur;
	}
	
	public Cursor getAllProvince() {
		Cursor cur = db.query(Province.TableName, Province.columns, null, null,null, null, Province.KEY_sort+" DESC");
		return cur;
	}
	
	public Cursor getAllCityByProId(int proId) {
		Cursor cur = db.query(City.TableName, City.columns, City.KEY_proId+"=?", new String[]{String.valueOf(proId)}, null, null, City.KEY_sort + " DESC");
		return cur;
	}
	
	public Cursor getCityByCityName(String cityName) {
		// The name is used as a LIKE pattern with no wildcards added, so the caller adds % for
		// partial matches, as in "Hang%".
		Cursor cur = db.query(City.TableName,City.columns, City.KEY_cityName+" like ?", new String[]{cityName}, null, null, null);
		return cur;
	}
	
	/**
	 * With no match, -1 is returned. Column 0 is proId from Province.columns.
	 */
	public int getProIdByProName(String proName) {
		Cursor cur = db.query(Province.TableName, Province.columns, Province.KEY_ProName+"=?", new String[]{proName}, null, null, null);
		// With several matching rows, the first row's id is taken.
		int proId = cur.moveToFirst() ? cur.getInt(0) : -1;
		cur.close();
		return proId;
	}
	
	public Cursor getProNameById(int proId) {
		Cursor cur = db.query(Province.TableName, Province.columns, Province.KEY_proId+"=?", new String[]{String.valueOf(proId)}, null, null, null);
		return cur;
	}
	
	public Cursor getCityNameById(int cityId) {
		// The id is matched as a LIKE pattern on its decimal text, so 12 matches the text "12".
		Cursor cur = db.query(City.TableName, City.columns, City.KEY_cityId+" like ?", new String[]{String.valueOf(cityId)}, null, null, null);
		return cur;
	}
	
}
