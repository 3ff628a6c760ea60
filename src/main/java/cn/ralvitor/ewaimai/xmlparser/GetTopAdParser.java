/*
 * Loads the list of top advertisements, preferring a cached copy and refreshing it from the
 * server. getMsgDBandNetwork asks getMsgFromCacheDB, which reads the row stored under cacheKey or,
 * on a miss, fetches from the network. getMsgFromNetwork streams the server's XML through a
 * GetTopAdHandler, stamps the result with cacheKey and caches it when the status is "1000". The
 * inner handler builds one TopAdBean per ad element and collects them in a TopAdListBean.
 */
package cn.ralvitor.ewaimai.xmlparser;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import cn.ralvitor.ewaimai.bean.BaseBean;
import cn.ralvitor.ewaimai.bean.TopAdBean;
import cn.ralvitor.ewaimai.bean.TopAdListBean;
import cn.ralvitor.ewaimai.manager.CacheDBManager;
import cn.ralvitor.ewaimai.manager.NetManagerApache;
import cn.ralvitor.ewaimai.storage.Store;

import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 功能说明:获取广告信息
 */
public class GetTopAdParser extends DataToObject {
    private Context ctx;
    /**
     * Key of the cache row read and written for these ads. It is stamped onto each network result
     * so that Store files the result under the same key the cache lookup reads.
     */
    private String cacheKey = "";

    public GetTopAdParser(Context c, String cachekey) {
        super(c);
        this.ctx = c;
        this.cacheKey = cachekey;
    }

    @Override
    public TopAdListBean getMsgDBandNetwork(final Handler handler, final String interfaceType,
            final Hashtable<String, String> tableData) throws Exception {
        // The caller gets a cached or freshly fetched list at once. A null here falls back to a
        // direct network fetch on the calling thread.
        TopAdListBean tlb = getMsgFromCacheDB(handler, interfaceType, tableData);
        if (tlb == null) {
            tlb = getMsgFromNetwork(handler, interfaceType, tableData);
        } else {
            // When a list is already in hand, a background thread fetches again and delivers the
            // newer list asynchronously. The caller can show the old data first and redraw when
            // the new list arrives.
            new Thread() {
                public void run() {
                    TopAdListBean tlb = null;
                    try {
                        tlb = getMsgFromNetwork(handler, interfaceType, tableData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Fetch failures are only printed, so a failed refresh sends nothing. A
                    // successful refresh posts a Message with arg1 = 42 and the list in obj,
                    // leaving what at its default of zero.
                    if (handler != null && tlb != null) {
                        Message msg = new Message();
                        msg.arg1 = 42;
                        msg.obj = tlb;
                        handler.sendMessage(msg);
                    }
                }
            }.start();

        }
        return tlb;
    }

    @Override
    public TopAdListBean getMsgFromCacheDB(Handler handler, String interfaceType,
            Hashtable<String, String> tableData) throws Exception {
        TopAdListBean tlb;
        CacheDBManager db = CacheDBManager.open(ctx);
        Cursor cur = db.getCache(cacheKey);
        // Column 2 of the first cache row holds the serialized list, which stringToBean turns back
        // into beans.
        if (cur != null && cur.moveToFirst()) {
            tlb = new TopAdListBean();
            tlb.stringToBean(cur.getString(2));
            cur.close();
        } else {
            if (cur != null) {
                cur.close();
            }
            tlb = getMsgFromNetwork(handler, interfaceType, tableData);
        }
        return tlb;
    }

    @Override
    public TopAdListBean getMsgFromNetwork(Handler handler, String interfaceType,
            Hashtable<String, String> tableData) throws Exception {
        NetManagerApache net = NetManagerApache.getInstance(ctx);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        GetTopAdHandler topAdHandler = implXmlHander();
        InputStream inputStrem = net.doGetAsInputstream("http://api.takeout.example:8080/EwaimaiV2/client.dev?", tableData);
        // Parsing drives the handler's callbacks. When parse returns, the handler's list is
        // complete.
        parser.parse(inputStrem, topAdHandler);
        TopAdListBean tlb = topAdHandler.getResult();
        tlb.setCacheKey(cacheKey);
        // An error answer keeps the cached ads.
        if ("1000".equals(tlb.resultStatus))
            topAdHandler.storeDataBean(tlb);
        if (inputStrem != null) {
            inputStrem.close();
        }
        return tlb;
    }

    @Override
    public GetTopAdHandler implXmlHander() {
        return new GetTopAdHandler(ctx);
    }

    class GetTopAdHandler extends XmlHandlerBase {

        private TopAdListBean tlb = new TopAdListBean();
        private TopAdBean tb = new TopAdBean();
        /**
         * Text from characters collects here, each chunk trimmed, until the next end tag reads it
         * and clears it.
         */
        private StringBuffer temp = new StringBuffer();
        private Context ctx;

        public GetTopAdHandler(Context c) {
            super(c);
            this.ctx = c;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            temp.append(new String(ch, start, length).trim());
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {

            if (localName.equals("status")) {
                tlb.resultStatus = temp.toString();
            } else if (localName.equals("desc")) {
                tlb.resultDes = temp.toString();
            } else if (localName.equals("ad")) {
                // While inside an ad element, the ad fields are set on tb. At the ad end tag that
                // same object joins the list. startElement replaces tb before the next ad, so list
                // entries never share an object.
                tlb.list.add(tb);
            } else if (localName.equals("adname")) {
                tb.setAdName(temp.toString());
            } else if (localName.equals("adpic")) {
                tb.setAdPic(temp.toString());
            } else if (localName.equals("adtype")) {
                tb.setAdType(temp.toString());
            } else if (localName.equals("adres")) {
                tb.setAdRes(temp.toString());
            }

            // Clearing after every end tag keeps one element's text from leaking into the next.
            // For a container such as ad, only text after its last child would remain.
            temp.delete(0, temp.toString().length());

        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            if (localName.equals("ad")) {
                tb = new TopAdBean();
            }
        }

        @Override
        public TopAdListBean getResult() {
            return tlb;
        }

        @Override
        public boolean storeDataBean(BaseBean data) {
            // Writes through Store into the cache table, under the cache key already set on the
            // bean.
            return Store.getInstance(ctx).store2CacheDB(data);
        }
    }
}
