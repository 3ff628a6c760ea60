// Stand-in for the missing parts of the autonavi location SDK (com.autonavi.gelocator.api); the
// SDK's own classes in src/main/java gather the fixes, cells and access points.
package com.autonavi.gelocator.api;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/** Reads the location server's answer: the text of its sres element. */
final class ParserXml {

	String parse(InputStream in) throws Exception {
		ResultXmlHandler handler = new ResultXmlHandler(this);
		SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
		return handler.text;
	}
}
