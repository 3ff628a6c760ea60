/*
 * Declares three ways a subclass turns an interface type and a parameter table into a BaseBean, a
 * Handler being passed along: network, cache database, or both. It also declares the XML handler
 * each subclass parses with.
 */
package cn.ralvitor.ewaimai.xmlparser;

import android.content.Context;
import android.os.Handler;

import cn.ralvitor.ewaimai.bean.BaseBean;

import java.util.Hashtable;

/**
 * 接口数据的获取方式：网络、缓存数据库、先缓存后网络
 */
public abstract class DataToObject {

	/**
	 * The context is accepted but not kept here.
	 */
	public DataToObject(Context c) {
	}

	public abstract BaseBean getMsgFromNetwork(Handler handler, String interfaceType, Hashtable<String, String> tableData) throws Exception;

	public abstract BaseBean getMsgFromCacheDB(Handler handler, String interfaceType, Hashtable<String, String> tableData) throws Exception;

	public abstract BaseBean getMsgDBandNetwork(Handler handler, String interfaceType, Hashtable<String, String> tableData) throws Exception;

	public abstract XmlHandlerBase implXmlHander();
}
