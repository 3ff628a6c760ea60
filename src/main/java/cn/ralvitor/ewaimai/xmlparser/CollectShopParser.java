/*
 * Sends a shop-favourite request over HTTP GET and reads the XML reply into a CollectShopBean
 * holding a status and a description. getMsgFromNetwork opens the response stream, hands it to a
 * new CollectHandler through a SAX parser, closes the stream and returns the handler's bean. The
 * handler gathers text in one buffer and, at each end tag, copies it to the bean for status or
 * desc before clearing it. The cache and combined lookups return null.
 */
package cn.ralvitor.ewaimai.xmlparser;

import android.content.Context;
import android.os.Handler;

import cn.ralvitor.ewaimai.bean.BaseBean;
import cn.ralvitor.ewaimai.bean.CollectShopBean;
import cn.ralvitor.ewaimai.manager.NetManagerApache;

import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 收藏店铺管理解析
 */
public class CollectShopParser extends DataToObject {
	private Context c;

	public CollectShopParser(Context c) {
		super(c);
		this.c = c;
	}

	@Override
	public BaseBean getMsgDBandNetwork(Handler handler, String interfaceType,
			Hashtable<String, String> tableData) throws Exception {
		return null;
	}

	@Override
	public BaseBean getMsgFromCacheDB(Handler handler, String interfaceType,
			Hashtable<String, String> tableData) throws Exception {
		return null;
	}

	@Override
	public CollectShopBean getMsgFromNetwork(Handler handler,
			String interfaceType, Hashtable<String, String> tableData)
			throws Exception {
		NetManagerApache net = NetManagerApache.getInstance(c);

		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		CollectHandler collectHandler = implXmlHander();
		// The request goes out only after the parser and handler are ready, so a parser setup
		// failure throws before any network call is made.
		InputStream is = net.doGetAsInputstream(
				"http://api.takeout.example:8080/EwaimaiV2/client.dev?",
				tableData);
		parser.parse(is, collectHandler);
		if (is != null)
			is.close();
		return collectHandler.getResult();
	}

	@Override
	public CollectHandler implXmlHander() {
		return new CollectHandler(c);
	}

	class CollectHandler extends XmlHandlerBase {
		private CollectShopBean collectBean = new CollectShopBean();
		private StringBuffer str = new StringBuffer();

		public CollectHandler(Context c) {
			super(c);
		}

		@Override
		public boolean storeDataBean(BaseBean dataObject) {
			return false;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Each chunk is trimmed before it is appended. If the whole buffer then reads "null"
			// or "NULL", it is emptied, so such a reply leaves an empty string in the bean.
			str.append(new String(ch, start, length).trim());
			if (str.toString().equals("null") || str.toString().equals("NULL")) {
				str.delete(0, str.toString().length());
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// status
			if (localName.equals("status")) {
				collectBean.setStatus(str.toString());
			} else if (localName.equals("desc")) {
				collectBean.setDesc(str.toString());
			}
			// The buffer is cleared at every end tag, matched or not, so text from one element
			// never carries into the next.
			str.delete(0, str.toString().length());

		}

		@Override
		public CollectShopBean getResult() {
			return collectBean;
		}

	}

}
