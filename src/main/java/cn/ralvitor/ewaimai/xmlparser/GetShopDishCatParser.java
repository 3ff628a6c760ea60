/*
 * Loads a shop's dish categories and dishes into a DishTypeListBean, either from the cache table
 * or by parsing an XML reply from the network. The cache key is beanKey with "#1" appended.
 * getMsgFromNetwork writes a parsed bean back under that same key through Store when its status is
 * "1000", so a later cache read finds it. getMsgDBandNetwork returns a cached bean at once and
 * refreshes it on a background thread, posting to the handler with what = 50; on a miss it fetches
 * synchronously. GetShopDishCatHandler builds categories from <cat> attributes and text, and
 * builds dishes from their child elements.
 */
package cn.ralvitor.ewaimai.xmlparser;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import cn.ralvitor.ewaimai.bean.BaseBean;
import cn.ralvitor.ewaimai.bean.DishBean;
import cn.ralvitor.ewaimai.bean.DishTypeBean;
import cn.ralvitor.ewaimai.bean.DishTypeListBean;
import cn.ralvitor.ewaimai.manager.CacheDBManager;
import cn.ralvitor.ewaimai.manager.NetManagerApache;
import cn.ralvitor.ewaimai.storage.Store;

import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetShopDishCatParser extends DataToObject {

	Context c;

	public GetShopDishCatParser(Context context) {
		super(context);
		c = context;
	}

	@Override
	public DishTypeListBean getMsgDBandNetwork(final Handler handler,
			final String beanKey, final Hashtable<String, String> pramsTable)
			throws Exception {
		DishTypeListBean bean = getMsgFromCacheDB(handler, beanKey, pramsTable);

		if (bean == null) {
			bean = getMsgFromNetwork(handler, beanKey, pramsTable);
		} else {
			new Thread() {
				public void run() {
					DishTypeListBean tempBean;
					try {
						tempBean = getMsgFromNetwork(handler, beanKey,
								pramsTable);
						// A success message carries the new bean in obj and leaves arg1 at its
						// default of 0.
						if (tempBean != null && handler != null) {
							Message msg = new Message();
							msg.what = 50;
							msg.obj = tempBean;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = new Message();
						// A failure uses the same what code with arg1 = 1 and no obj, which lets
						// receivers tell it apart from a success.
						msg.what = 50;
						msg.arg1 = 1;
						if (handler != null)
							handler.sendMessage(msg);
					}
				}
			}.start();
		}

		return bean;
	}

	@Override
	public DishTypeListBean getMsgFromCacheDB(final Handler handler,
			final String beanKey, final Hashtable<String, String> pramsTable)
			throws Exception {
		// This suffix must match the key set before storing in getMsgFromNetwork, or cached
		// entries would never be found.
		String cacheKey = beanKey + "#1";

		DishTypeListBean bean = new DishTypeListBean();
		CacheDBManager db = CacheDBManager.open(c);
		Cursor cur = db.getCache(cacheKey);
		if (cur != null && cur.moveToFirst()) {
			bean.stringToBean(cur.getString(2));
			cur.close();
		} else {
			if (cur != null) {
				cur.close();
			}
			bean = null;
		}
		return bean;
	}

	@Override
	public DishTypeListBean getMsgFromNetwork(Handler handler, String beanKey,
			Hashtable<String, String> pramsTable) throws Exception {

		NetManagerApache mynetmanager = NetManagerApache.getInstance(c);
		// 创建解析工厂
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		InputStream inStream = mynetmanager.doGetAsInputstream(
				"http://api.ewaimai-service.example:8080/EwaimaiV2/client.dev?", pramsTable);
		// 创建解析器
		SAXParser parser = spf.newSAXParser();
		GetShopDishCatHandler dishCatHandler = implXmlHander();
		parser.parse(inStream, dishCatHandler);
		// The stream is closed only after parsing has finished and the handler holds the result.
		if (inStream != null)
			inStream.close();
		DishTypeListBean bean = dishCatHandler.getResult();
		// 存储到缓存表
		if (bean.getResultStatus().equals("1000")) {
			// Only a reply whose status is "1000" is cached, under the same "#1" key that the
			// cache read uses; a reply with any other status is returned without being stored.
			bean.setCacheKey(beanKey + "#1");
			dishCatHandler.storeDataBean(bean);
		}
		return bean;
	}

	@Override
	public GetShopDishCatHandler implXmlHander() {
		return new GetShopDishCatHandler(c);
	}

	class GetShopDishCatHandler extends XmlHandlerBase {

		private DishTypeListBean dtlb = new DishTypeListBean();
		private DishBean db;
		private DishTypeBean dtb;
		/**
		 * Initial capacity of 50 characters; the buffer grows as needed.
		 */
		private StringBuffer str = new StringBuffer(50);

		public GetShopDishCatHandler(Context c) {
			super(c);
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (localName.equals("dish")) {
				db = new DishBean();
			} else if (localName.equals("cat")) {
				dtb = new DishTypeBean();
				// The category id and dish count come from attributes. The count must be an
				// integer, because a NumberFormatException from parseInt is not caught and ends
				// the parse.
				dtb.setDishTypeId(attributes.getValue("id"));
				dtb.setTypeDishNum(Integer.parseInt(attributes
						.getValue("count")));
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (localName.equals("status")) {
				dtlb.setResultStatus(str.toString());
			} else if (localName.equals("desc")) {
				dtlb.setResultDes(str.toString());
			} else if (localName.equals("cat")) {
				// The text collected since the previous end tag becomes the category name, and the
				// finished category is appended to the list.
				dtb.setDishTypeName(str.toString());
				dtlb.dishTypeList.add(dtb);
			} else if (localName.equals("page")) {
				// Page and total are set on the first category's dish list, and only once at least
				// one category exists.
				if (dtlb.dishTypeList.size() > 0)
					dtlb.dishTypeList.get(0).getType_dishList()
							.setPage(Integer.parseInt(str.toString()));
			} else if (localName.equals("total")) {
				if (dtlb.dishTypeList.size() > 0)
					dtlb.dishTypeList.get(0).getType_dishList()
							.setTotal(Integer.parseInt(str.toString()));
			} else if (localName.equals("count")) {
				// The child tags from count through num all write into the DishBean started by the
				// latest <dish>.
				db.setDish_count(str.toString());
			} else if (localName.equals("id")) {
				db.setDish_id(str.toString());
			} else if (localName.equals("name")) {
				db.setDish_name(str.toString());
			} else if (localName.equals("price")) {
				db.setDish_price(str.toString());
			} else if (localName.equals("des")) {
				db.setDish_des(str.toString());
			} else if (localName.equals("img")) {
				db.setDish_image_url(str.toString());
			}else if(localName.equals("bgn")){
				try {
					// Empty or non-numeric bgn, end and num values each fall back to 0.
					db.setLimitBegin(Integer.valueOf(str.toString()));
				} catch (Exception e) {
					db.setLimitBegin(0);
				}
				
			}else if(localName.equals("end")){
				try {
					db.setLimitEnd(Integer.valueOf(str.toString()));
				} catch (Exception e) {
					db.setLimitEnd(0);
				}
				
			}else if(localName.equals("num")){
				try {
					db.setNum(Integer.valueOf(str.toString()));
				} catch (Exception e) {
					db.setNum(0);
				}
			}
			else if (localName.equals("dish")) {
				// Each finished dish is appended to the dish list of the first category in the
				// list.
				dtlb.dishTypeList.get(0).getType_dishList().getDish_list()
						.add(db);
			}
			// Emptied after every end tag so the next element starts with an empty buffer.
			this.str.delete(0, str.toString().length());
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Chunks are trimmed before they are appended; there is no "null" filtering here.
			str.append(new String(ch, start, length).trim());
		}

		@Override
		public DishTypeListBean getResult() {
			return dtlb;
		}

		@Override
		public boolean storeDataBean(BaseBean dataObject) {
			// Stores the bean through the Store singleton's cache table and returns whatever
			// store2CacheDB reports.
			return Store.getInstance(c).store2CacheDB(dataObject);
		}

	}

}
