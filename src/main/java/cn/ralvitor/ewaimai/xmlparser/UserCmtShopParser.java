/*
 * Posts the request parameters to a fixed service endpoint and SAX-parses the XML reply into a
 * StatusBean. getMsgFromNetwork builds a new inner handler through implXmlHander, feeds it the
 * response stream, and returns the bean filled from the status and desc elements. The cache and
 * database variants return null.
 */
package cn.ralvitor.ewaimai.xmlparser;

import android.content.Context;
import android.os.Handler;

import cn.ralvitor.ewaimai.bean.BaseBean;
import cn.ralvitor.ewaimai.bean.StatusBean;
import cn.ralvitor.ewaimai.manager.NetManagerApache;

import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * @Description 用户点评具体某家商铺
 * 
 */
public class UserCmtShopParser extends DataToObject {

	private Context context;

	public UserCmtShopParser(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public StatusBean getMsgFromNetwork(Handler mHandler, String interfaceType, Hashtable<String, String> params)
			throws Exception {
		NetManagerApache net = NetManagerApache.getInstance(context);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		UserCmtShopHandler userCmtShopHandler = implXmlHander();
		// The params go to a fixed endpoint, and interfaceType is not used.
		InputStream in = net.doPostAsInputstream("http://api.service.example:8080/EwaimaiV2/client.dev?", params);
		parser.parse(in, userCmtShopHandler);
		if (in != null)
			in.close();
		return userCmtShopHandler.getResult();
	}

	@Override
	public BaseBean getMsgFromCacheDB(Handler mHandler, String interfaceType, Hashtable<String, String> params)
			throws Exception {
		return null;
	}

	@Override
	public BaseBean getMsgDBandNetwork(Handler mHandler, String interfaceType, Hashtable<String, String> params)
			throws Exception {
		return null;
	}

	@Override
	public UserCmtShopHandler implXmlHander() {
		return new UserCmtShopHandler(context);
	}

	class UserCmtShopHandler extends XmlHandlerBase {
		/**
		 * implXmlHander creates a new handler on each call, so every network request gets its own
		 * bean.
		 */
		StatusBean bean = new StatusBean();

		private StringBuffer str = new StringBuffer();

		public UserCmtShopHandler(Context context) {

			super(context);

		}

		/* 触发事件：字符数据。 */
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// SAX may deliver text in several chunks, so each trimmed chunk is appended. If the
			// buffer equals null or NULL, it is emptied, so that literal becomes an empty value.
			str.append(new String(ch, start, length).trim());
			if (str.toString().equals("null") || str.toString().equals("NULL")) {
				str.delete(0, str.toString().length());
			}

		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {

			if (localName.equals("status")) {
				bean.setStatus(str.toString());
			} else if (localName.equals("desc")) {
				bean.setDesc(str.toString());
			}
			// The buffer is cleared after every closing tag, matched or not, so text never carries
			// into the next element. For example, <status>1</status><desc>ok</desc> yields status
			// 1 and desc ok.
			str.delete(0, str.toString().length());

		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {

		}

		@Override
		public StatusBean getResult() {

			return bean;
		}

		@Override
		public boolean storeDataBean(BaseBean dataObject) {

			return false;
		}

	}

}
