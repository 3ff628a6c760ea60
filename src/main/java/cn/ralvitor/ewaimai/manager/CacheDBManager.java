/*
 * Process-wide singleton over a SQLite database that maps a unique text key to a row of text
 * content. open creates the database once. getCache returns a cursor that the caller reads and
 * must close. setCache replaces any row with the same key, and deleteAllCache empties the table.
 */
package cn.ralvitor.ewaimai.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 网络数据缓存数据库ewaimaicache.db：每个缓存键一行，第2列是缓存的字符串
 */
public class CacheDBManager {

	private static CacheDBManager cacheDBManager;
	/**
	 * Static, so every call through the singleton uses the one database opened by the first open
	 * call.
	 */
	private static SQLiteDatabase db;

	private static final String DATABASE_NAME = "ewaimaicache.db";
	private static final int DATABASE_VERSION = 1;

	static class cache {
		public static final String TableName = "cache";
		public static final String KEY_ROWId = "id";
		public static final String KEY_key = "cacheKey";
		public static final String KEY_content = "content";
		public static final String create_table = "create table cache(id integer primary key autoincrement, cacheKey text not null unique, content text not null);";
		public static final String[] columns = new String[] { KEY_ROWId, KEY_key, KEY_content };
	}

	private CacheDBManager(Context ctx) {
		db = new DatabaseHelper(ctx).getWritableDatabase();
	}

	public static synchronized CacheDBManager open(Context ctx) {
		if (cacheDBManager == null) {
			cacheDBManager = new CacheDBManager(ctx);
		}
		return cacheDBManager;
	}

	/**
	 * 没有缓存时返回空游标
	 */
	public Cursor getCache(String key) {
		return db.query(cache.TableName, cache.columns, cache.KEY_key + "=?", new String[] { key }, null, null, null);
	}

	/**
	 * 写入缓存，替换同一个键原有的一行
	 */
	public void setCache(String key, String content) {
		ContentValues cv = new ContentValues();
		cv.put(cache.KEY_key, key);
		cv.put(cache.KEY_content, content);
		// The unique constraint on cacheKey makes CONFLICT_REPLACE delete the old row and insert a
		// new one, so the row id changes on each write.
		db.insertWithOnConflict(cache.TableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * 清空缓存，并压缩数据库文件
	 */
	public void deleteAllCache() {
		db.delete(cache.TableName, null, null);
		// VACUUM rebuilds the file to release the freed pages; it cannot run inside a transaction.
		db.execSQL("VACUUM");
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(cache.create_table);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version bump discards every cached row and recreates the table empty.
			db.execSQL("DROP TABLE IF EXISTS " + cache.TableName);
			onCreate(db);
		}
	}
}
