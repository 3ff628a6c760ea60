/*
 * A SAX handler that collects the character data found inside sres elements into the public text
 * field; everything else in the document is ignored.
 */
package com.autonavi.gelocator.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class ResultXmlHandler extends DefaultHandler
{
	private boolean inSres = false;
	public String text = "";
	
	ResultXmlHandler(ParserXml parserXml)
	{
	}
	
	public final void characters(char[] ch, int start, int length) throws SAXException
	{
		if(inSres)
		{ 
			// SAX may deliver one element's text in several chunks, so the chunks are appended;
			// text is never cleared, so several sres elements concatenate.
			text += new String(ch, start, length);
		}
		super.characters(ch, start, length);
	}
	
	public final void endElement(String namespaceURI, String localName, String qName) throws SAXException 
	{
		if (localName.equals("sres"))
		{
			inSres = false;
		}
		
		super.endElement(namespaceURI, localName, qName);
	}
	
	public final void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException 
	{
		if (localName.equals("sres"))
		{
			inSres = true;
		}
	
		super.startElement(namespaceURI, localName, qName, atts);
	}
}
