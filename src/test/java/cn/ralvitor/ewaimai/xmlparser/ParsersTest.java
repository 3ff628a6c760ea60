/*
 * Feeds XML answers to the app's SAX handlers and to the location SDK's ResultXmlHandler at most
 * two bytes per read, so the parser hands an element's text over in several characters calls and a
 * three-byte UTF-8 character is split across reads. Each handler must still yield the whole value:
 * the location's numbers, the commit's Chinese description, and the SDK handler's comma-separated
 * answer read back from its text field.
 */
package cn.ralvitor.ewaimai.xmlparser;

import static org.junit.Assert.assertEquals;

import cn.ralvitor.ewaimai.bean.CommitBean;
import cn.ralvitor.ewaimai.bean.LocationBean;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.helpers.DefaultHandler;

/** Answers as a network delivers them: a few bytes at a time, so an element's text comes in pieces. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	private static void parseInPieces(DefaultHandler handler, String xml) throws Exception {
		InputStream pieces = new FilterInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8"))) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Capping len at 2 makes every read return at most two bytes, whatever buffer size
				// the parser asks for.
				return super.read(b, off, Math.min(len, 2));
			}
		};
		SAXParserFactory.newInstance().newSAXParser().parse(pieces, handler);
	}

	@Test
	public void textThatArrivesInPiecesIsReadWhole() throws Exception {
		XmlHandlerBase location = new FixedLocationParser(RuntimeEnvironment.getApplication()).implXmlHander();
		parseInPieces(location, "<resp><status>1000</status><lat>32.060312</lat><lon>118.796877</lon></resp>");
		LocationBean lb = (LocationBean) location.getResult();
		assertEquals("1000", lb.resultState);
		// A zero delta needs every digit, so text kept from only one piece would fail.
		assertEquals(32.060312, lb.la, 0);
		assertEquals(118.796877, lb.lo, 0);

		XmlHandlerBase commit = new CommitParser(RuntimeEnvironment.getApplication()).implXmlHander();
		parseInPieces(commit, "<resp><status>1000</status><desc>评价成功，谢谢</desc></resp>");
		CommitBean cb = (CommitBean) commit.getResult();
		assertEquals("1000", cb.getStatus());
		assertEquals("评价成功，谢谢", cb.getDesc());

		// the location SDK's own handler of the position answer
		Constructor<?> c = Class.forName("com.autonavi.gelocator.api.ResultXmlHandler").getDeclaredConstructors()[0];
		c.setAccessible(true);
		DefaultHandler sres = (DefaultHandler) c.newInstance((Object) null);
		parseInPieces(sres, "<resp><sres>32.0603,118.7969,500,江苏省,南京市,玄武区,中山路</sres></resp>");
		// getField only finds a public field named text.
		Field text = sres.getClass().getField("text");
		text.setAccessible(true);
		assertEquals("32.0603,118.7969,500,江苏省,南京市,玄武区,中山路", text.get(sres));
	}
}
