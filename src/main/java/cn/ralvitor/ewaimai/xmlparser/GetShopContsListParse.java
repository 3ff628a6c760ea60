/*
 * Fetches a shop's comment list over HTTP and turns the XML reply into a GetShopContsListBean with
 * a SAX handler. getMsgFromNetwork opens the stream through the NetManagerApache singleton with
 * the caller's parameter table, parses it with CommentHandler, and returns the result the handler
 * has built. The handler keeps one text buffer across callbacks: characters appends to it, and
 * endElement moves its contents into a list-level field or into the current ShopContBean, then
 * clears it. Both cache methods here return null.
 */
package cn.ralvitor.ewaimai.xmlparser;

import android.content.Context;
import android.os.Handler;

import cn.ralvitor.ewaimai.bean.BaseBean;
import cn.ralvitor.ewaimai.bean.GetShopContsListBean;
import cn.ralvitor.ewaimai.bean.ShopContBean;
import cn.ralvitor.ewaimai.manager.NetManagerApache;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 获取店铺评论数据
 */
public class GetShopContsListParse extends DataToObject
{
	private Context c;

	public GetShopContsListParse(Context context)
	{
		super(context);
		this.c = context;
	}

	@Override
	public GetShopContsListBean getMsgFromNetwork(Handler handler, String beanKey, Hashtable<String, String> pramsTable) throws Exception
	{
		NetManagerApache net=NetManagerApache.getInstance(c);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// External general and parameter entities are switched off on the factory before the
		// parser is created, so entity declarations in the reply are not resolved.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();
		CommentHandler commentHandler = implXmlHander();
		InputStream is=net.doGetAsInputstream("http://api.ewaimai-service.example:8080/EwaimaiV2/client.dev?", pramsTable);
		// Parsing runs synchronously on the calling thread, so the handler holds the finished
		// result once this returns.
		parser.parse(is, commentHandler);
		if (is != null)
			is.close();
		return commentHandler.getResult();
	}

	@Override
	public CommentHandler implXmlHander()
	{
		return new CommentHandler(c);
	}

	class CommentHandler extends XmlHandlerBase
	{
		/**
		 * Holds the text of the element being read; it is emptied at every end tag so values from
		 * neighbouring elements do not run together.
		 */
		private StringBuffer str = new StringBuffer();
		private ShopContBean commentBean;
		private GetShopContsListBean commentList = new GetShopContsListBean();

		public CommentHandler(Context c)
		{
			super(c);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			if (localName.equals("cont"))
			{
				// A fresh bean is started for each <cont>; the uid, content and date end tags that
				// follow write into it until </cont> adds it to the list.
				commentBean = new ShopContBean();
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			if (localName.equals("status"))
			{
				commentList.setStatus(str.toString());
			}
			else if (localName.equals("desc"))
			{
				commentList.setDesc(str.toString());
			}
			else if (localName.equals("page"))
			{
				try
				{
					// Empty or non-numeric text falls back to 0; for example, "" makes
					// Integer.valueOf throw NumberFormatException.
					commentList.setPage(Integer.valueOf(str.toString()));
				} catch (Exception e)
				{
					commentList.setPage(0);
				}
			}
			else if (localName.equals("total"))
			{
				try
				{
					// Same fallback as page: unparsable text gives a total of 0.
					commentList.setTotal(Integer.valueOf(str.toString()));
				} catch (Exception e)
				{
					commentList.setTotal(0);
				}
			}
			else if (localName.equals("uid"))
			{
				commentBean.setUid(str.toString());
			}
			else if (localName.equals("content"))
			{
				commentBean.setContent(str.toString());
			}
			else if (localName.equals("date"))
			{
				try
				{
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					// The text is read as epoch milliseconds and formatted in the default time
					// zone, e.g. "0" gives "1970-01-01 00:00" under UTC; text that is not a number
					// is stored exactly as received.
					commentBean.setDate(df.format(new Date(Long.valueOf(str.toString()))));
				} catch (Exception e)
				{
					commentBean.setDate(str.toString());
				}
			}
			else if (localName.equals("cont"))
			{
				commentList.list.add(commentBean);
			}

			// Runs after every end tag, matched or not, so text from unknown elements is dropped
			// too.
			str.delete(0, str.toString().length());
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			// Each chunk is trimmed before it is appended, and a buffer that reads "null" or
			// "NULL" is emptied, so setters receive "" for those values.
			str.append(new String(ch, start, length).trim());
			if (str.toString().equals("null") || str.toString().equals("NULL"))
				str.delete(0, str.toString().length());
		}

		@Override
		public GetShopContsListBean getResult()
		{
			return commentList;
		}

		@Override
		public boolean storeDataBean(BaseBean dataObject)
		{
			// Returns false: this parser does not store its result.
			return false;
		}
	}

	@Override
	public BaseBean getMsgFromCacheDB(Handler handler, String beanKey, Hashtable<String, String> pramsTable) throws Exception
	{
		return null;
	}

	@Override
	public BaseBean getMsgDBandNetwork(Handler handler, String beanKey, Hashtable<String, String> pramsTable) throws Exception
	{
		return null;
	}

}
