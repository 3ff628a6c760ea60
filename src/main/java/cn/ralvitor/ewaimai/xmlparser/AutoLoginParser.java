/*
 * Fetches an auto-login reply over HTTP GET and turns its XML into an AutoLoginBean. Only
 * getMsgFromNetwork does work: it gets the shared NetManagerApache, sends tableData with the
 * request, and streams the response through a SAX parser into a fresh AutoLoginHandler. The
 * handler raises a flag when a status, uid or authkey element opens and lowers it when that
 * element closes, and character data goes into the matching bean field while its flag is up. The
 * cache and combined lookups return null, so callers must use the network path.
 */
package cn.ralvitor.ewaimai.xmlparser;

import android.content.Context;
import android.os.Handler;

import cn.ralvitor.ewaimai.bean.AutoLoginBean;
import cn.ralvitor.ewaimai.bean.BaseBean;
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

public class AutoLoginParser extends DataToObject {
	Context c;

	public AutoLoginParser(Context c) {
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
	public AutoLoginBean getMsgFromNetwork(Handler handler,
			String interfaceType, Hashtable<String, String> tableData)
			throws Exception {
		NetManagerApache mynetmanager = NetManagerApache.getInstance(c);
		SAXParserFactory spf = SAXParserFactory.newInstance();

		InputStream inStream = mynetmanager.doGetAsInputstream(
				"http://api.takeout.example:8080/EwaimaiV2/client.dev?",
				tableData);
		SAXParser parser = spf.newSAXParser();
		// A new handler is made per call because its bean is created with it, so one reply's text
		// is never appended onto an earlier reply's fields.
		AutoLoginHandler autoLoginHandler = implXmlHander();
		parser.parse(inStream, autoLoginHandler);
		if (inStream != null)
			inStream.close();

		// Returns the bean filled during parse; a field whose element never appeared keeps the
		// bean's initial value.
		return autoLoginHandler.getResult();
	}

	@Override
	public AutoLoginHandler implXmlHander() {
		return new AutoLoginHandler(c);
	}

	class AutoLoginHandler extends XmlHandlerBase {
		private AutoLoginBean ab = new AutoLoginBean();
		private boolean isStatus = false;
		private boolean isUid = false;
		private boolean isAuthkey = false;
		private Context ctx;

		public AutoLoginHandler(Context c) {
			super(c);
			ctx = c;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (localName.equals("status")) {

				isStatus = true;
			} else if (localName.equals("uid")) {
				isUid = true;
			} else if (localName.equals("authkey")) {
				isAuthkey = true;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (localName.equals("status")) {
				isStatus = false;
			} else if (localName.equals("uid")) {
				isUid = false;
			} else if (localName.equals("authkey")) {
				isAuthkey = false;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (isStatus) {
				// SAX may split one element's text over several calls, so chunks are appended, not
				// assigned. Nothing is trimmed, so whitespace inside the element stays in the
				// value.
				ab.resultStatus += new String(ch, start, length);
			} else if (isUid) {
				ab.uid += new String(ch, start, length);
			} else if (isAuthkey) {
				ab.authKey += new String(ch, start, length);
			}
		}

		@Override
		public AutoLoginBean getResult() {
			return ab;
		}

		@Override
		public boolean storeDataBean(BaseBean dataObject) {
			// Nothing is stored, and the bean reaches callers only through getResult.
			return false;
		}

	}

}
