/*
 * Fetches an XML list of recommended apps over HTTP and turns it into SoftBean objects with a SAX
 * handler. Each soft element starts a new bean. While a name, icon, apk, ver, sdes or des child is
 * open, its flag is raised, and text arriving under that flag is appended to the matching field.
 * The bean joins the list when its soft element closes.
 */
package cn.ralvitor.androidapi.moreandabout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 用于解析软件的xml
 * 
 */
public class SoftParser {

	/**
	 * 获得推荐的软件
	 * @return ArrayList集合
	 */
	public ArrayList<SoftBean> parserSoft() throws IOException, Exception {
		String url = "http://softlist.example/PRODUCT_SERVER/etouchsofts.xml";//从哪里获取，用URL表示
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// Turning off external entities stops the document from pulling in outside content
			// during parsing.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// 解析器不支持这些特性时照常解析
		}
		SAXParser parser = factory.newSAXParser();
		SoftXmlHandler handler = new SoftXmlHandler();//自定义解析
		//解析getArrayList
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();			
		// Connection or HTTP errors are thrown from here to the caller instead of returning a
		// partial list.
		InputStream in = con.getInputStream();
		try {
			parser.parse(in, handler);
		} finally {
			in.close();
			con.disconnect();
		}
		return handler.list;
	}
	
	class SoftXmlHandler extends DefaultHandler {
		public ArrayList<SoftBean> list = new ArrayList<SoftBean>();
		/**
		 * A bean exists before the first soft element so stray text has a target. Only beans
		 * closed by a soft end tag reach the list.
		 */
		private SoftBean sb = new SoftBean();

		private boolean isName = false, isIcon = false, isApk = false,
				isVer = false, isTitle = false, isDes = false;

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if(localName.equals("soft")){
				sb = new SoftBean();
			}else if(localName.equals("name")){
				isName = true;
			}else if(localName.equals("icon")){
				isIcon = true;
			}else if(localName.equals("apk")){
				isApk = true;
			}else if(localName.equals("ver")){
				isVer = true;
			}else if(localName.equals("sdes")){
				// sdes fills title and des fills content.
				isTitle = true;
			}else if(localName.equals("des")){
				isDes = true;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if(localName.equals("soft")){
				list.add(sb);
			}else if(localName.equals("name")){
				isName = false;
			}else if(localName.equals("icon")){
				isIcon = false;
			}else if(localName.equals("apk")){
				isApk = false;
			}else if(localName.equals("ver")){
				isVer = false;
			}else if(localName.equals("sdes")){
				isTitle = false;
			}else if(localName.equals("des")){
				isDes = false;
			}
		}
		
		// 一个元素的文本可能分多次回调，所以拼接
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Only the first raised flag receives the text, and flags clear on their end tags, so
			// whitespace between elements is dropped. A name delivered as "A" then "b" ends as
			// "Ab".
			if(isName){
				sb.name += new String(ch, start, length);
			}else if(isIcon){
				sb.iconPath += new String(ch, start, length);
			}else if(isApk){
				sb.apkPath += new String(ch, start, length);
			}else if(isVer){
				sb.ver += new String(ch, start, length);
			}else if(isTitle){
				sb.title += new String(ch, start, length);
			}else if(isDes){
				sb.content += new String(ch, start, length);
			}
		}
		
	}
}
