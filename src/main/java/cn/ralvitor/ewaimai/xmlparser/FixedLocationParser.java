/*
 * Requests a coordinate conversion over HTTP GET from the map offset service and reads the reply's
 * status and longitude/latitude into a LocationBean. getMsgFromNetwork streams the response into a
 * new FixedLocationHandler through a SAX parser, closes the stream and returns the bean. The
 * handler sets a flag when status, lon or lat opens. Status text is appended directly to the bean,
 * while coordinate text is buffered and converted to a double when lon or lat closes. The cache
 * and combined lookups return null.
 */
package cn.ralvitor.ewaimai.xmlparser;

import android.content.Context;
import android.os.Handler;

import cn.ralvitor.ewaimai.bean.BaseBean;
import cn.ralvitor.ewaimai.bean.LocationBean;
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

public class FixedLocationParser extends DataToObject {
	Context c;

	public FixedLocationParser(Context c) {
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
			Hashtable<String, String> tableData) {
		return null;
	}

	@Override
	public LocationBean getMsgFromNetwork(Handler handler,
			String interfaceType, Hashtable<String, String> tableData)
			throws Exception {
		NetManagerApache mynetmanager = NetManagerApache.getInstance(c);
		SAXParserFactory spf = SAXParserFactory.newInstance();

		// This endpoint differs from the order and shop services, and tableData supplies the
		// coordinates to convert.
		InputStream inStream = mynetmanager.doGetAsInputstream(
				"http://api.takeout.example:8080/CNMapOffset/Offset.do?",
				tableData);
		SAXParser parser = spf.newSAXParser();
		FixedLocationHandler flp = implXmlHander();
		parser.parse(inStream, flp);
		if (inStream != null)
			inStream.close();

		return flp.getResult();
	}

	@Override
	public FixedLocationHandler implXmlHander() {
		return new FixedLocationHandler(c);
	}

	class FixedLocationHandler extends XmlHandlerBase {
		private LocationBean lb = new LocationBean();
		private boolean isStatus = false;
		private boolean isLo = false;
		private boolean isLa = false;
		/**
		 * Shared by lon and lat. This works because the buffer is emptied at every end tag and the
		 * two elements do not overlap.
		 */
		private StringBuffer num = new StringBuffer();
		private Context ctx;

		public FixedLocationHandler(Context c) {
			super(c);
			ctx = c;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (localName.equals("status")) {

				isStatus = true;
			} else if (localName.equals("lon")) {
				isLo = true;
			} else if (localName.equals("lat")) {
				isLa = true;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (localName.equals("status")) {
				isStatus = false;
			} else if (localName.equals("lon")) {
				isLo = false;
				// Double.valueOf ignores leading and trailing whitespace, so " 116.4 " gives
				// 116.4. Empty or non-numeric text throws NumberFormatException, which ends the
				// parse.
				lb.lo = Double.valueOf(num.toString());
			} else if (localName.equals("lat")) {
				isLa = false;
				lb.la = Double.valueOf(num.toString());
			}
			// Emptied after every end tag, including status and unknown ones, so a lat value never
			// starts with leftover lon digits.
			num.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// The text can come in several chunks: a coordinate is read whole at its end tag.
			if (isStatus) {
				// Appended untrimmed while the flag is up, so any whitespace inside the status
				// element is kept.
				lb.resultState += new String(ch, start, length);
			} else if (isLa || isLo) {
				num.append(ch, start, length);
			}
		}

		@Override
		public LocationBean getResult() {
			return lb;
		}

		@Override
		public boolean storeDataBean(BaseBean dataObject) {
			return false;
		}

	}

}
