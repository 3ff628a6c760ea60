/*
 * Submits an order with an HTTP POST and reads the XML reply into a CommitBean with a status, a
 * description and an order id. getMsgFromNetwork posts tableData, parses the response stream with
 * a new CommitHandler, closes the stream and returns the handler's bean. The handler collects
 * trimmed text in one buffer and, at each end tag, stores it in the bean for status, desc or oid
 * before clearing it. The cache and combined lookups return null.
 */
package cn.ralvitor.ewaimai.xmlparser;

import android.content.Context;
import android.os.Handler;

import cn.ralvitor.ewaimai.bean.BaseBean;
import cn.ralvitor.ewaimai.bean.CommitBean;
import cn.ralvitor.ewaimai.common.EtouchException;
import cn.ralvitor.ewaimai.manager.NetManagerApache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CommitMyOrderParser extends DataToObject {
	Context c;

	public CommitMyOrderParser(Context c) {
		super(c);
		this.c = c;
	}

	@Override
	public BaseBean getMsgDBandNetwork(Handler handler, String interfaceType,
			Hashtable<String, String> tableData)
			throws EtouchException.NetworkException, ParserConfigurationException,
			SAXException, IOException {
		return null;
	}

	@Override
	public BaseBean getMsgFromCacheDB(Handler handler, String interfaceType,
			Hashtable<String, String> tableData) throws Exception {
		return null;
	}

	@Override
	public CommitBean getMsgFromNetwork(Handler handler, String interfaceType,
			Hashtable<String, String> tableData) throws Exception {
		NetManagerApache mynetmanager = NetManagerApache.getInstance(c);
		SAXParserFactory spf = SAXParserFactory.newInstance();

		// POST rather than GET, unlike the lookups that read data, so tableData travels in the
		// request body.
		InputStream inStream = mynetmanager.doPostAsInputstream(
				"http://api.takeout.example:8080/EwaimaiV2/client.dev?",
				tableData);
		SAXParser parser = spf.newSAXParser();
		CommitHandler commitHandler = implXmlHander();
		parser.parse(inStream, commitHandler);
		if (inStream != null)
			inStream.close();

		return commitHandler.getResult();
	}

	@Override
	public CommitHandler implXmlHander() {
		return new CommitHandler(c);
	}

	class CommitHandler extends XmlHandlerBase {
		private CommitBean cb = new CommitBean();
		/**
		 * The 50 is only the starting capacity, and the buffer grows for longer text.
		 */
		private StringBuffer str = new StringBuffer(50);

		public CommitHandler(Context c) {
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
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (localName.equals("status")) {
				cb.setStatus(str.toString());
			} else if (localName.equals("desc")) {
				cb.setDesc(str.toString());
			} else if (localName.equals("oid")) {
				cb.setOrderid(str.toString());
			}
			// Cleared after every end tag, so an oid of "123" never gains text left over from an
			// earlier element.
			str.delete(0, str.toString().length());

		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {

			// Trimmed chunks are joined in order. A literal "null" is kept as text here, because
			// nothing filters it out.
			str.append(new String(ch, start, length).trim());
		}

		@Override
		public CommitBean getResult() {
			return cb;
		}

	}

}
