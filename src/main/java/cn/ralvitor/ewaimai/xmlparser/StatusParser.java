/*
 * Sends a request and reads only a status code and a description from the server's XML into a
 * StatusBean. Nothing is cached: the cache and combined lookups return null, and storeDataBean
 * returns false. getMsgFromNetwork is therefore the only path that yields data. Its handler uses
 * two flags to track whether the parser is inside a status or a desc element.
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

public class StatusParser extends DataToObject{
	
	private Context ctx;
	
	public StatusParser(Context c) {
		super(c);
		this.ctx=c;
	}

	@Override
	public BaseBean getMsgDBandNetwork(Handler handler, String interfaceType,
			Hashtable<String, String> tableData) throws Exception {
		// Returns null, so callers must use getMsgFromNetwork directly.
		return null;
	}

	@Override
	public BaseBean getMsgFromCacheDB(Handler handler, String interfaceType,
			Hashtable<String, String> tableData) throws Exception {
		return null;
	} 

	@Override
	public StatusBean getMsgFromNetwork(Handler handler, String interfaceType,
			Hashtable<String, String> tableData) throws Exception {
		NetManagerApache mynetmanager = NetManagerApache
				.getInstance(ctx);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		InputStream inStream = mynetmanager.doGetAsInputstream("http://api.takeout.example:8080/EwaimaiV2/client.dev?",
				tableData);
		SAXParser parser = spf.newSAXParser();
		GetOrderStatusHandler statusHandler = implXmlHander();
		parser.parse(inStream, statusHandler);
		if (inStream != null) {
			inStream.close();
		}
		return statusHandler.getResult();
	}

	@Override
	public GetOrderStatusHandler implXmlHander() {
		return new GetOrderStatusHandler(ctx);
	}

	class GetOrderStatusHandler extends XmlHandlerBase {
		private StatusBean osb;
		/**
		 * True between the status start and end tags. characters reads this flag to decide where
		 * text goes.
		 */
		private boolean isStatus = false;
		private boolean isDes = false;
		private Context ctx;

		public GetOrderStatusHandler(Context c) {
			super(c);
			this.osb = new StatusBean();
			this.ctx = c;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (localName.equals("status")) {
				isStatus = true;
			} else if (localName.equals("desc")) {
				isDes = true;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (localName.equals("status")) {
				isStatus = false;
			} else if (localName.equals("desc")) {
				isDes = false;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Text goes to whichever field's flag is set, and status is checked first. Text
			// outside both elements is ignored.
			if (isStatus) {
				osb.setStatus(new String(ch, start, length).trim());
			} else if (isDes) {
				osb.setDesc(new String(ch, start, length).trim());
			}
		}

		@Override
		public StatusBean getResult() {
			return osb;
		}

		@Override
		public boolean storeDataBean(BaseBean dataObject) {
			// Nothing is stored for status replies.
			return false;
		}
	}
}
