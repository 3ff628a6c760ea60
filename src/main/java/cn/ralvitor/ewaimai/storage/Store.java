/*
 * Saves a bean into the cache database under the bean's own cache key, with the value serialized
 * by beanToString. One shared instance keeps the context from its first creation.
 */
package cn.ralvitor.ewaimai.storage;

import android.content.Context;

import cn.ralvitor.ewaimai.bean.BaseBean;
import cn.ralvitor.ewaimai.manager.CacheDBManager;

/**
 * 把数据bean存入缓存数据库，以bean的缓存键为键
 */
public class Store {
	private static Store instance;
	private Context context;

	private Store(Context context) {
		this.context = context;
	}

	/**
	 * Only the first call's context is kept; contexts passed later are ignored.
	 */
	public static Store getInstance(Context context) {
		if (instance == null) {
			instance = new Store(context);
		}
		return instance;
	}

	public boolean store2CacheDB(BaseBean bean) {
		try {
			// true once setCache returns; any exception is printed and turns into false, so
			// callers see no exception.
			CacheDBManager.open(context).setCache(bean.getCacheKey(), bean.beanToString());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
