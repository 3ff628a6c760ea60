/*
 * Builds the supported-city list from the citylist.xml file in the app's assets instead of from a
 * network request. getMsgFromNetwork opens the asset, parses it with GetSupportCityHandler, and
 * closes the stream in a finally block even when parsing throws. The handler routes character data
 * with two flags that start tags set and end tags clear. Text inside <status> becomes the result
 * status, text inside <city> becomes the current city's name, and each city also gets its id
 * attribute. Both cache methods return null.
 */
package cn.ralvitor.ewaimai.xmlparser;

import android.content.Context;
import android.os.Handler;

import cn.ralvitor.ewaimai.bean.BaseBean;
import cn.ralvitor.ewaimai.bean.SupportCityBean;
import cn.ralvitor.ewaimai.bean.SupportCityListBean;
import cn.ralvitor.ewaimai.common.EtouchException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetSupportCityParser extends DataToObject
{

	Context c;

	public GetSupportCityParser(Context context)
	{
		super(context);
		c = context;
	}

	@Override
	public SupportCityListBean getMsgFromNetwork(Handler handler, String beanKey, Hashtable<String, String> pramsTable) throws EtouchException.NetworkException, ParserConfigurationException, SAXException, IOException
	{
		// 创建解析工厂
		SAXParserFactory spf = SAXParserFactory.newInstance();
		InputStream inStream = c.getAssets().open("citylist.xml");
		// 创建解析器
		SAXParser parser = spf.newSAXParser();
		GetSupportCityHandler supportCityHandler = implXmlHander();
		try {
			parser.parse(inStream, supportCityHandler);
		} finally {
			// Closing in finally releases the asset stream whether or not parsing succeeds.
			inStream.close();
		}
		return supportCityHandler.getResult();
	}

	@Override
	public GetSupportCityHandler implXmlHander()
	{
		return new GetSupportCityHandler(c);
	}

	class GetSupportCityHandler extends XmlHandlerBase
	{
		private SupportCityListBean sclb = new SupportCityListBean();
		private SupportCityBean scb = new SupportCityBean();
		private Context ctx;
		/**
		 * Because end tags clear these flags, text outside <status> or <city> is ignored.
		 */
		private boolean isStatus = false;
		private boolean isCity = false;

		public GetSupportCityHandler(Context c)
		{
			super(c);
			ctx = c;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{

			if (localName.equals("status"))
			{
				isStatus = true;
			}
			else if (localName.equals("city"))
			{
				isCity = true;
				// A new bean is started for each <city>, taking its id from the attribute; it is
				// added to the list at </city>.
				scb = new SupportCityBean();
				scb.setCityId(attributes.getValue("id"));
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			if (localName.equals("status"))
			{
				isStatus = false;
			}
			else if (localName.equals("city"))
			{
				isCity = false;
				sclb.list.add(scb);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			if (isStatus)
			{
				// Each call sets the value from this chunk alone, replacing anything set before
				// instead of appending to it.
				sclb.setResultStatus(new String(ch, start, length));
			}
			else if (isCity)
			{
				scb.setCityName(new String(ch, start, length));
			}
		}

		@Override
		public SupportCityListBean getResult()
		{
			return sclb;
		}

		@Override
		public boolean storeDataBean(BaseBean dataObject)
		{
			// Returns false: the city list is not stored.
			return false;
		}
	}

	@Override
	public BaseBean getMsgFromCacheDB(Handler handler, String beanKey, Hashtable<String, String> pramsTable)
	{
		return null;
	}

	@Override
	public BaseBean getMsgDBandNetwork(Handler handler, String beanKey, Hashtable<String, String> pramsTable) throws EtouchException.NetworkException, ParserConfigurationException, SAXException, IOException
	{
		return null;
	}

}
