/*
 * Requests the update XML from the update server through NetManagerApache, passing rtp=VersionCtrl
 * and from=android, and parses it with SAX into an UpdateBean. UpdateHandler collects text into a
 * buffer and, at each recognised end tag, copies it into the matching bean field. getResult() then
 * hands back that bean, or a fresh default bean if no handler was created.
 */
package etouch.update;

import android.content.Context;

import cn.ralvitor.ewaimai.manager.NetManagerApache;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateSax {
	private UpdateHandler updateHandler = null;

	public void parserUpdateXml(Context ctx) {
		NetManagerApache mynetmanager = NetManagerApache.getInstance(ctx);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {

			Hashtable<String, String> hash = new Hashtable<String, String>();
			hash.put("rtp", "VersionCtrl");
			hash.put("from", "android");
			InputStream inStream = mynetmanager.doGetAsInputstream(
					"http://update.example:8080/service/client.dev?", hash);
			SAXParser parser = spf.newSAXParser();
			updateHandler = new UpdateHandler();
			parser.parse(inStream, updateHandler);
			inStream.close();

		} catch (Exception e) {
			// Every failure is caught here. If the request fails, updateHandler stays unset on a
			// first call, so getResult() returns defaults with an empty status. A failure during
			// the parse leaves the fields filled so far.
			e.printStackTrace();
		}
	}

	public UpdateBean getResult() {
		UpdateBean result = new UpdateBean();
		if (updateHandler != null) {
			result = updateHandler.ub;
		}
		return result;
	}

	class UpdateHandler extends DefaultHandler {
		public UpdateBean ub = new UpdateBean();
		public StringBuffer sb = new StringBuffer();

		// external entities are never resolved
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Text can arrive in several chunks; each is trimmed and appended, so surrounding
			// whitespace never reaches the bean.
			sb.append(new String(ch, start, length).trim());
			super.characters(ch, start, length);
		}

		public void endElement(String namespaceURI, String localName,
				String qName) throws SAXException {
			if (localName.equals("status")) {
				ub.status = sb.toString();
			} else if (localName.equals("appname")) {
				ub.appname = sb.toString();
			} else if (localName.equals("must")) {
				ub.must = sb.toString();
			} else if (localName.equals("vesioncode")) {
				// Only all-digit text is converted, e.g. "12" sets 12, while "v12" or "" keep the
				// previous value.
				if (!sb.toString().equals("")) {
					if (sb.toString().matches("[0-9]*"))
						ub.vesioncode = Integer.valueOf(sb.toString());
				}
			} else if (localName.equals("versionname")) {
				ub.versionname = sb.toString();
			} else if (localName.equals("versiondescription")) {
				ub.versiondescription = sb.toString();
			} else if (localName.equals("resoucreurl")) {
				ub.resoucreurl = sb.toString();
			} else if (localName.equals("flag")) {
				if (!sb.toString().equals("")) {
					if (sb.toString().matches("[0-9]*"))
						ub.flag = Integer.valueOf(sb.toString());
				}
			} else if (localName.equals("msg")) {
				// Notice fields come from the msg and url tags.
				ub.noticemsg = sb.toString();
			} else if (localName.equals("url")) {
				ub.noticeurl = sb.toString();
			}

			// Clearing the buffer at every end tag limits each value to the text seen since the
			// previous end tag.
			sb.delete(0, sb.toString().length());
			super.endElement(namespaceURI, localName, qName);
		}

		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {
			super.startElement(namespaceURI, localName, qName, atts);
		}

	}
}
