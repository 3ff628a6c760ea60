/*
 * Loads a shop's details into a ShopDetailBean, either from the local cache table or from the
 * network. getMsgDBandNetwork checks the cache first. On a miss it parses the network reply on the
 * calling thread and returns it. On a hit it returns the cached bean at once, then starts a
 * background thread that fetches again and posts the new bean, or null on failure, to the handler
 * with what = 25. GetShopDetailHandler maps each known end tag onto one field of a single bean.
 * Network results are not written back to the cache here.
 */
package cn.ralvitor.ewaimai.xmlparser;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import cn.ralvitor.ewaimai.bean.BaseBean;
import cn.ralvitor.ewaimai.bean.ShopDetailBean;
import cn.ralvitor.ewaimai.manager.CacheDBManager;
import cn.ralvitor.ewaimai.manager.NetManagerApache;

import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetShopDetailsParser extends DataToObject {

	private Context c;

	public GetShopDetailsParser(Context context) {
		super(context);
		this.c = context;
	}

	@Override
	public ShopDetailBean getMsgDBandNetwork(final Handler handler,
			final String beanKey, final Hashtable<String, String> pramsTable)
			throws Exception {
		ShopDetailBean sdb = getMsgFromCacheDB(handler, beanKey, pramsTable);

		// On a cache miss the caller waits for the network fetch, and any exception goes to the
		// caller; the handler gets no message on this path.
		if (sdb == null) {
			sdb = getMsgFromNetwork(handler, beanKey, pramsTable);
		} else
			new Thread() {
				public void run() {
					ShopDetailBean sdb_t;
					try {
						sdb_t = getMsgFromNetwork(handler, beanKey, pramsTable);
						// A success message is sent only when both the fetched bean and the
						// handler are non-null.
						if (sdb_t != null && handler != null) {
							Message msg = new Message();
							msg.what = 25;
							msg.obj = sdb_t;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A failure uses the same what code with a null obj, so receivers of code
						// 25 must handle a missing bean.
						Message msg = new Message();
						msg.what = 25;
						msg.obj = null;
						if (handler != null)
							handler.sendMessage(msg);
					}
				}
			}.start();

		return sdb;
	}

	@Override
	public ShopDetailBean getMsgFromCacheDB(final Handler handler,
			final String beanKey, final Hashtable<String, String> pramsTable)
			throws Exception {
		// The lookup uses beanKey unchanged. The text in column index 2 of the first row is passed
		// to stringToBean. The cursor is closed on both paths, and null means no cached row.
		ShopDetailBean sdb = new ShopDetailBean();
		CacheDBManager db = CacheDBManager.open(c);
		Cursor cur = db.getCache(beanKey);
		if (cur != null && cur.moveToFirst()) {
			sdb.stringToBean(cur.getString(2));
			cur.close();
		} else {
			if (cur != null) {
				cur.close();
			}
			sdb = null;
		}
		return sdb;
	}

	@Override
	public ShopDetailBean getMsgFromNetwork(final Handler handler,
			final String beanKey, final Hashtable<String, String> pramsTable)
			throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();
		InputStream is = NetManagerApache.getInstance(c).doGetAsInputstream(
				"http://api.ewaimai-service.example:8080/EwaimaiV2/client.dev?", pramsTable);
		GetShopDetailHandler shopHandler = implXmlHander();
		// The handler fills its bean while parsing runs; the stream is closed only after parsing
		// has finished.
		parser.parse(is, shopHandler);
		if (is != null)
			is.close();
		return shopHandler.getResult();
	}

	@Override
	public GetShopDetailHandler implXmlHander() {
		return new GetShopDetailHandler(c);
	}

	class GetShopDetailHandler extends XmlHandlerBase {

		private StringBuffer str = new StringBuffer();
		private ShopDetailBean shopDetailBean = new ShopDetailBean();

		public GetShopDetailHandler(Context c) {
			super(c);
		}

		/**
		 * Does nothing here: every field is taken from the buffered text when its end tag arrives.
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {

		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Chunks are appended untrimmed, so whitespace around values is kept; a buffer that
			// reads "null" or "NULL" is emptied.
			str.append(new String(ch, start, length));
			if (str.toString().equals("null") || str.toString().equals("NULL"))
				str.delete(0, str.toString().length());
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (localName.equals("status")) {
				shopDetailBean.setStatus(str.toString());
			} else if (localName.equals("desc")) {
				shopDetailBean.setDesc(str.toString());
			} else if (localName.equals("name")) {
				shopDetailBean.setName(str.toString());
			} else if (localName.equals("id")) {
				shopDetailBean.setId(str.toString());
			} else if (localName.equals("city")) {
				try {
					// A missing or non-integer city value gives a city id of 0.
					shopDetailBean.setCityId(Integer.valueOf(str.toString()));
				} catch (Exception e) {
					shopDetailBean.setCityId(0);
				}
			} else if (localName.equals("lev")) {
				shopDetailBean.setLev(str.toString());
			} else if (localName.equals("icon")) {
				shopDetailBean.setIcon(str.toString());
			} else if (localName.equals("star")) {
				try {
					// Unparsable star text gives a rating of 0.
					shopDetailBean
							.setStar(Float.valueOf(str.toString()));
				} catch (Exception e) {
					shopDetailBean.setStar(0f);
				}
			} else if (localName.equals("averp")) {
				shopDetailBean.setAverp(str.toString());
			} else if (localName.equals("iscoll")) {
				shopDetailBean.setIscoll(str.toString());
			} else if (localName.equals("addr")) {
				shopDetailBean.setAddr(str.toString());
			} else if (localName.equals("ph")) {
				shopDetailBean.setPh(str.toString());
			} else if (localName.equals("details")) {
				shopDetailBean.setDetails(str.toString());
			} else if (localName.equals("rec")) {
				shopDetailBean.setRec(str.toString());
			} else if (localName.equals("location")) {
				try
				{
					// Location is expected as "lat,lng"; for example, "31.2,121.5" sets latitude
					// 31.2 and longitude 121.5. If the comma or either number is missing, an
					// exception is thrown and both values are reset to 0.
					shopDetailBean.setLatitude(Double.valueOf(str.toString().split(",")[0]));
					shopDetailBean.setLongitude(Double.valueOf(str.toString().split(",")[1]));
				}
				catch (Exception e)
				{
					shopDetailBean.setLatitude(0d);
					shopDetailBean.setLongitude(0d);
				}
			} else if (localName.equals("start")) {
				shopDetailBean.setStart(str.toString());
			} else if (localName.equals("end")) {
				shopDetailBean.setEnd(str.toString());
			} else if (localName.equals("lonmon")) {
				shopDetailBean.setLonmon(str.toString());
			} else if (localName.equals("area")) {
				shopDetailBean.setArea(str.toString());
			} else if (localName.equals("note")) {
				shopDetailBean.setNote(str.toString());
			}else if(localName.equals("poly")){
				shopDetailBean.setPoly(str.toString());				
			}
			// Emptied after every end tag so each field gets only its own element's text.
			str.delete(0, str.toString().length());
		}

		@Override
		public ShopDetailBean getResult() {
			return shopDetailBean;
		}

		@Override
		public boolean storeDataBean(BaseBean dataObject) {
			// Returns false: details parsed from the network are not stored by this handler.
			return false;
		}

	}

}
