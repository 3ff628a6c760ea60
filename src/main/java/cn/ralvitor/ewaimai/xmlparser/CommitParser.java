/*
 * Posts tableData over HTTP and parses the XML reply into a CommitBean with a status and a
 * description. getMsgFromNetwork posts the request, runs a SAX parse with a new CommitHandler,
 * closes the stream and returns the handler's bean. The handler makes its bean only when a resp
 * element opens, and at each status or desc end tag it stores the text gathered since the last end
 * tag.
 */
package cn.ralvitor.ewaimai.xmlparser;

import android.content.Context;
import android.os.Handler;

import cn.ralvitor.ewaimai.bean.BaseBean;
import cn.ralvitor.ewaimai.bean.CommitBean;
import cn.ralvitor.ewaimai.manager.NetManagerApache;

import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CommitParser extends DataToObject {
	Context c;

	public CommitParser(Context c) {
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
	public CommitBean getMsgFromNetwork(Handler handler, String interfaceType,
			Hashtable<String, String> tableData) throws Exception {
		NetManagerApache nm = NetManagerApache.getInstance(c);
		SAXParserFactory spf = SAXParserFactory.newInstance();

		InputStream is = nm.doPostAsInputstream(
				"http://api.takeout.example:8080/EwaimaiV2/client.dev?",
				tableData);

		SAXParser sp = spf.newSAXParser();
		CommitHandler commitHandler = implXmlHander();
		sp.parse(is, commitHandler);
		if (is != null)
			is.close();
		return commitHandler.getResult();
	}

	@Override
	public CommitHandler implXmlHander() {
		return new CommitHandler(c);
	}

	class CommitHandler extends XmlHandlerBase {
		/**
		 * Stays null until a resp start tag arrives, so getResult returns null for a reply without
		 * one.
		 */
		public CommitBean cb = null;
		public String str = "";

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
			if (localName.equals("resp")) {
				cb = new CommitBean();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Chunks are trimmed and concatenated. For example, "O" and "K " become "OK".
			str += new String(ch, start, length).trim();
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (localName.equals("status")) {
				cb.setStatus(str);
			} else if (localName.equals("desc")) {
				cb.setDesc(str);
			}
			// Reset at every end tag, so each value holds only the text read since the previous
			// element closed.
			str = "";
		}

		@Override
		public CommitBean getResult() {
			return cb;
		}
	}
}
