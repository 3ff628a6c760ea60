/*
 * Abstract SAX handler base that joins DefaultHandler's callbacks to the XmlParserFactory result
 * contract. Subclasses must implement startElement, endElement, characters, getResult and
 * storeDataBean. The constructor takes a Context but keeps nothing from it, so a subclass holds
 * its own.
 */
package cn.ralvitor.ewaimai.xmlparser;

import android.content.Context;

import cn.ralvitor.ewaimai.bean.BaseBean;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XmlHandlerBase extends DefaultHandler implements
		XmlParserFactory {

	public XmlHandlerBase(Context context) {

	}

	@Override
	public abstract void characters(char[] ch, int start, int length)
			throws org.xml.sax.SAXException;

	@Override
	public abstract void endElement(String uri, String localName, String qName)
			throws org.xml.sax.SAXException;

	@Override
	public abstract BaseBean getResult();

	@Override
	public abstract void startElement(String uri, String localName,
			String qName, Attributes attris) throws org.xml.sax.SAXException;

	@Override
	public abstract boolean storeDataBean(BaseBean dataObject);
}
