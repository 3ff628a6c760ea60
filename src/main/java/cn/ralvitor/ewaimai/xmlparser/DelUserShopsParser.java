/*
 * Sends a remove-shops request over HTTP GET and reads the XML reply into a StatusBean.
 * getMsgFromNetwork builds a SAX parser and a new DelUserShopHandler, fetches the response with
 * tableData, parses it, closes the stream and returns the handler's bean. The handler gathers text
 * in one buffer, copies it into the bean's status or desc at the matching end tag, and clears it
 * after every end tag. The cache and combined lookups return null.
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

public class DelUserShopsParser extends DataToObject {
	private Context c;

	public DelUserShopsParser(Context c) {
		super(c);
		this.c=c;
	}

	@Override
	public StatusBean getMsgFromNetwork(Handler handler, String interfaceType,
			Hashtable<String, String> tableData) throws Exception {
		NetManagerApache net=NetManagerApache.getInstance(c);
		
	SAXParserFactory factory=SAXParserFactory.newInstance();
	SAXParser parser=factory.newSAXParser();
	DelUserShopHandler	delUserShopHandler=implXmlHander();
	// Built after the handler, so parser setup errors throw before anything is sent.
	InputStream in=net.doGetAsInputstream("http://api.takeout.example:8080/EwaimaiV2/client.dev?", tableData);
		parser.parse(in, delUserShopHandler);
		if(in!=null)
			in.close();
		return delUserShopHandler.getResult();
	}

	@Override
	public BaseBean getMsgFromCacheDB(Handler handler, String interfaceType,
			Hashtable<String, String> tableData) throws Exception {
		return null;
	}

	@Override
	public BaseBean getMsgDBandNetwork(Handler handler, String interfaceType,
			Hashtable<String, String> tableData) throws Exception {
		return null;
	}

	@Override
	public DelUserShopHandler implXmlHander() {
		
		return new DelUserShopHandler(c);
	}

	class DelUserShopHandler extends XmlHandlerBase {
		/**
		 * Made once per handler, and since implXmlHander builds a new handler for each call, every
		 * request gets its own bean.
		 */
		StatusBean bean=new StatusBean();
		private StringBuffer str=new StringBuffer();

		public DelUserShopHandler(Context c) {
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
			// Each chunk is trimmed before it is appended. A buffer reading exactly "null" or
			// "NULL" is emptied, so the server's null marker reaches the bean as an empty string.
			str.append(new String(ch,start,length).trim());
			if(str.toString().equals("null")||str.toString().equals("NULL")){
				str.delete(0, str.toString().length());
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if(localName.equals("status")){
				bean.setStatus(str.toString());
			}else if(localName.equals("desc")){
				bean.setDesc(str.toString());
			}
			// This runs at every end tag, so text left by an earlier element cannot prefix status
			// or desc.
			str.delete(0, str.toString().length());
		}

		@Override
		public StatusBean getResult() {
			return bean;
		}

	}

}
