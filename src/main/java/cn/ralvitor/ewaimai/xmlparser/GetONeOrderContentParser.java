/*
 * Fetches one order by HTTP GET and parses the XML reply into an OrderOrderBean, turning numeric
 * timestamps into readable dates. Only the network path does work: the cache and combined methods
 * return null and storeDataBean returns false, so nothing is cached. Each call makes a new
 * OrderIdHandler. That handler resets its bean when an order element opens and fills fields as
 * their tags close.
 */
package cn.ralvitor.ewaimai.xmlparser;

import android.content.Context;
import android.os.Handler;

import cn.ralvitor.ewaimai.bean.BaseBean;
import cn.ralvitor.ewaimai.bean.OrderOrderBean;
import cn.ralvitor.ewaimai.manager.NetManagerApache;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetONeOrderContentParser extends DataToObject
{

    /**
     * Context passed to the network manager and to the handler.
     */
    Context c;

    public GetONeOrderContentParser(Context c)
    {
        super(c);
        this.c = c;

    }

    /**
     * Single orders have no cache, so this and getMsgFromCacheDB return null and callers must use
     * getMsgFromNetwork.
     */
    @Override
    public BaseBean getMsgDBandNetwork(final Handler handler, final String interfaceType, final Hashtable<String, String> tableData) throws Exception
    {
        return null;
    }

    @Override
    public BaseBean getMsgFromCacheDB(final Handler handler, final String interfaceType, final Hashtable<String, String> tableData) throws Exception
    {
        return null;
    }

    @Override
    public OrderOrderBean getMsgFromNetwork(final Handler handler, final String interfaceType, final Hashtable<String, String> tableData) throws Exception
    {
        OrderOrderBean order = null;

        NetManagerApache mynetManager = NetManagerApache.getInstance(c);
        SAXParserFactory spf = SAXParserFactory.newInstance();
        InputStream instream = mynetManager.doGetAsInputstream("http://api.service.example:8080/EwaimaiV2/client.dev?", tableData);
        SAXParser saxP = spf.newSAXParser();
        OrderIdHandler orderIdHandler = implXmlHander();
        saxP.parse(instream, orderIdHandler);

        if (instream != null)
        {
            instream.close();
        }

        // The handler replaces its bean on each opening order tag. The result is therefore the
        // last order in the reply, or an empty bean if the reply has none.
        order = orderIdHandler.getResult();

        return order;
    }

    @Override
    public OrderIdHandler implXmlHander()
    {
        return new OrderIdHandler(c);
    }

    class OrderIdHandler extends XmlHandlerBase
    {
        private StringBuffer str = new StringBuffer();
        private OrderOrderBean orderOrderBean = new OrderOrderBean();
        private Context ctx;
        /**
         * Formats epoch milliseconds in fixed GMT+8, so the output doesn't depend on the device's
         * zone; "0" becomes "1970-01-01 08:00:00".
         */
        SimpleDateFormat sdf;

        public OrderIdHandler(Context c)
        {
            super(c);
            ctx = c;
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            str.append((new String(ch, start, length)).trim());
            // A buffer reading exactly "null" or "NULL" is emptied, so a literal null becomes an
            // empty field.
            if (str.toString().equals("null") || str.toString().equals("NULL"))
            {
                str.delete(0, str.toString().length());
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if (localName.equals("id"))
            {
                orderOrderBean.setId(str.toString());
            } else if (localName.equals("shopname"))
            {
                orderOrderBean.setShopname(str.toString());
            } else if (localName.equals("shopid"))
            {
                orderOrderBean.setShopid(str.toString());
            } else if (localName.equals("sta"))
            {
                // sta must be all digits; any other text, empty included, is stored as 3.
                if (str.toString().trim().matches("[0-9]+"))
                {
                    orderOrderBean.setSta(Integer.valueOf(str.toString().trim()));
                } else
                {
                    orderOrderBean.setSta(3);
                }

            } else if (localName.equals("stanote"))
            {
                orderOrderBean.setStanote(str.toString());
            } else if (localName.equals("dishorder"))
            {
                orderOrderBean.setDishorder(str.toString());
            } else if (localName.equals("contact"))
            {
                orderOrderBean.setContact(str.toString());
            } else if (localName.equals("ph"))
            {
                orderOrderBean.setPh(str.toString());
            } else if (localName.equals("time"))
            {
                // Text made only of digits is treated as milliseconds, so "1000" becomes
                // "1970-01-01 08:00:01". Any other text, including empty, is kept as it is.
                if (str.toString().matches("[0-9]+"))
                {
                    orderOrderBean.setTime(sdf.format(Long.parseLong(str.toString())));
                } else
                {
                    orderOrderBean.setTime(str.toString());
                }

            } else if (localName.equals("addr"))
            {
                orderOrderBean.setAddr(str.toString());
            } else if (localName.equals("note"))
            {
                orderOrderBean.setNote(str.toString());
            } else if (localName.equals("comdate"))
            {
                // Same digits-only rule as time.
                if (str.toString().matches("[0-9]+"))
                {
                    orderOrderBean.setComdate(sdf.format(Long.parseLong(str.toString())));
                } else
                {
                    orderOrderBean.setComdate(str.toString());
                }

            } else if (localName.equals("update"))
            {
                // Same digits-only rule as time.
                if (str.toString().matches("[0-9]+"))
                {
                    orderOrderBean.setUpdate(sdf.format(Long.parseLong(str.toString())));
                } else
                {
                    orderOrderBean.setUpdate(str.toString());
                }
            }
            str.delete(0, str.toString().length());
        }

        @Override
        public OrderOrderBean getResult()
        {
            return orderOrderBean;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            // A fresh bean per order element keeps fields of an earlier order out of a later one.
            if (localName.equals("order"))
            {
                orderOrderBean = new OrderOrderBean();
            }
        }

        @Override
        public boolean storeDataBean(BaseBean dataObject)
        {
            // Returns false, so order details are never written to the cache.
            return false;
        }

    }
}
