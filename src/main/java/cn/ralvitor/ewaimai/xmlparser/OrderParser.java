/*
 * Loads one page of the user's orders and caches each page separately. The page given to the
 * constructor forms the cache key GetMyList plus the page number. That key is used to read the row
 * in getMsgFromCacheDB and to stamp network results before storing them. getMsgDBandNetwork
 * returns the cached page at once and refreshes it on a background thread, or fetches directly
 * when nothing is cached. OrderHandler parses the XML into an OrderBean holding one OrderOrderBean
 * per order element, turning numeric timestamps into readable GMT+8 dates.
 */
package cn.ralvitor.ewaimai.xmlparser;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import cn.ralvitor.ewaimai.bean.BaseBean;
import cn.ralvitor.ewaimai.bean.OrderBean;
import cn.ralvitor.ewaimai.bean.OrderOrderBean;
import cn.ralvitor.ewaimai.manager.CacheDBManager;
import cn.ralvitor.ewaimai.manager.NetManagerApache;
import cn.ralvitor.ewaimai.storage.Store;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class OrderParser extends DataToObject {
    private Context c;
    /**
     * Page number that selects the cache row. For example, page 2 reads and writes GetMyList2.
     */
    private int page = 0;

    public OrderParser(Context c, int page) {
        super(c);
        this.c = c;
        this.page = page;
    }

    @Override
    public OrderBean getMsgDBandNetwork(final Handler handler, final String interfaceType,
            final Hashtable<String, String> tableData) throws Exception {
        OrderBean ob = getMsgFromCacheDB(handler, interfaceType, tableData);
        if (ob == null) {
            ob = getMsgFromNetwork(handler, interfaceType, tableData);
        } else {
            new Thread() {
                public void run() {
                    try {

                        // A successful refresh posts what = 4 with the new OrderBean in obj.
                        OrderBean ob_t = getMsgFromNetwork(handler, interfaceType, tableData);
                        if (ob_t != null && handler != null) {
                            Message msg = new Message();
                            msg.what = 4;
                            msg.obj = ob_t;
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed refresh also posts what = 4 but with obj null, so the receiver
                        // can tell the refresh ended without data.
                        Message msg = new Message();
                        msg.what = 4;
                        msg.obj = null;
                        if (handler != null)
                            handler.sendMessage(msg);
                    }
                }
            }.start();

        }
        return ob;
    }

    @Override
    public OrderBean getMsgFromCacheDB(Handler handler, String interfaceType,
            Hashtable<String, String> tableData) throws Exception {
        OrderBean ob = new OrderBean();
        CacheDBManager db = CacheDBManager.open(c);
        Cursor cur = db.getCache("GetMyList" + this.page);
        if (cur != null && cur.moveToFirst()) {
            ob.stringToBean(cur.getString(2));
            cur.close();
        } else {
            if (cur != null) {
                cur.close();
            }
            // A miss yields null, so getMsgDBandNetwork fetches from the network instead.
            ob = null;
        }
        return ob;
    }

    @Override
    public OrderBean getMsgFromNetwork(Handler handler, String interfaceType,
            Hashtable<String, String> tableData) throws Exception {
        NetManagerApache mynetManager = NetManagerApache.getInstance(c);
        SAXParserFactory spf = SAXParserFactory.newInstance();

        InputStream instream = mynetManager.doGetAsInputstream("http://api.takeout.example:8080/EwaimaiV2/client.dev?",
                tableData);

        SAXParser saxP = spf.newSAXParser();
        OrderHandler orderHandler = implXmlHander();
        saxP.parse(instream, orderHandler);
        OrderBean ob = orderHandler.getResult();
        // The key must be set before storeDataBean, because Store files the bean under it. It
        // matches the key getMsgFromCacheDB reads for the same page.
        ob.setCacheKey("GetMyList" + this.page);
        // An error answer keeps the cached page.
        if ("1000".equals(ob.getStatus()))
            orderHandler.storeDataBean(ob);
        if (instream != null) {
            instream.close();
        }
        // getResult returns the same bean as ob, which now carries the cache key.
        return orderHandler.getResult();
    }

    @Override
    public OrderHandler implXmlHander() {
        return new OrderHandler(c);
    }

    class OrderHandler extends XmlHandlerBase {
        private OrderBean orderBean = new OrderBean();
        /**
         * Created fresh at each order start tag and added to the list at the matching end tag.
         */
        private OrderOrderBean orderOrderBean = null;
        private StringBuffer str = new StringBuffer();
        private Context ctx;
        /**
         * Formatter shared by all timestamp fields. It renders epoch milliseconds as yyyy-MM-dd
         * HH:mm:ss in GMT+8, whatever the device's own time zone.
         */
        SimpleDateFormat sdf;

        public OrderHandler(Context c) {
            super(c);
            this.ctx = c;
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {

            str.append(new String(ch, start, length).trim());
            // A literal null or NULL text is emptied, so such fields are stored as empty strings.
            if (str.toString().equals("null") || str.toString().equals("NULL")) {
                str.delete(0, str.toString().length());
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {

            if (localName.equals("status")) {
                orderBean.setStatus(str.toString());
            } else if (localName.equals("desc")) {
                orderBean.setDesc(str.toString());
            } else if (localName.equals("page")) {
                // This local shadows the parser's page field used for the cache key. Only digit
                // strings are parsed, so an empty or signed value such as -1 gives 0.
                int page = 0;
                if (str.toString().matches("[0-9]+"))
                    page = Integer.valueOf(str.toString());
                orderBean.setPage(page);
            } else if (localName.equals("total")) {
                int total = 0;
                if (str.toString().matches("[0-9]+"))
                    total = Integer.valueOf(str.toString());

                orderBean.setTotal(total);
            }

            else if (localName.equals("id")) {
                orderOrderBean.setId(str.toString());
            } else if (localName.equals("shopname")) {
                orderOrderBean.setShopname(str.toString());
            } else if (localName.equals("shopid")) {
                orderOrderBean.setShopid(str.toString());
            } else if (localName.equals("sta")) {
                // a non-numeric status falls back to 3
                if (str.toString().trim().matches("[0-9]+")) {
                    orderOrderBean.setSta(Integer.valueOf(str.toString().trim()));
                } else {
                    orderOrderBean.setSta(3);
                }

            } else if (localName.equals("stanote")) {
                orderOrderBean.setStanote(str.toString());
            } else if (localName.equals("dishorder")) {
                orderOrderBean.setDishorder(str.toString());
            } else if (localName.equals("contact")) {
                orderOrderBean.setContact(str.toString());
            } else if (localName.equals("ph")) {
                orderOrderBean.setPh(str.toString());
            } else if (localName.equals("time")) {
                // All digits is read as epoch milliseconds; for example, 0 becomes 1970-01-01
                // 08:00:00 under GMT+8. Any other text is stored as received.
                if (str.toString().matches("[0-9]+")) {
                    orderOrderBean.setTime(sdf.format(Long.parseLong(str.toString())));
                } else {
                    orderOrderBean.setTime(str.toString());
                }

            } else if (localName.equals("addr")) {
                orderOrderBean.setAddr(str.toString());
            } else if (localName.equals("note")) {
                orderOrderBean.setNote(str.toString());
            } else if (localName.equals("comdate")) {
                // comdate follows the same rule as time.
                if (str.toString().matches("[0-9]+")) {
                    orderOrderBean.setComdate(sdf.format(Long.parseLong(str.toString())));
                } else {
                    orderOrderBean.setComdate(str.toString());
                }

            } else if (localName.equals("update")) {
                // update follows the same digits-or-verbatim rule.
                if (str.toString().matches("[0-9]+")) {
                orderOrderBean.setUpdate(sdf.format(Long.parseLong(str.toString())));
                } else {
                    orderOrderBean.setUpdate(str.toString());
                }
            }
            else if (localName.equals("order")) {
                // The finished order joins the list. The next order start tag replaces
                // orderOrderBean, so list entries stay distinct objects.
                orderBean.al_listOrder.add(orderOrderBean);
            }
            // Cleared after every end tag so each field reads only its own text.
            str.delete(0, str.toString().length());
        }

        @Override
        public OrderBean getResult() {
            return orderBean;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            if (localName.equals("order")) {
                orderOrderBean = new OrderOrderBean();
            }
        }

        @Override
        public boolean storeDataBean(BaseBean dataObject) {
            // Writes through Store into the cache, under the key set in getMsgFromNetwork.
            return Store.getInstance(ctx).store2CacheDB(dataObject);
        }
    }
}
