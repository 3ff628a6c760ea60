/*
 * Loads a shop's dish list for one category, either from the local cache table or by an HTTP GET
 * whose XML reply a SAX handler turns into a DishListBean. getMsgDBandNetwork tries the cache
 * first. On a miss it fetches synchronously; on a hit it returns the cached bean at once, while a
 * background thread fetches again and posts the fresh bean to the handler. getMsgFromNetwork
 * copies shop and category from the request parameters into the bean. For status "1000" it also
 * stores the bean under a key built from shop, category and page. Each network fetch gets a fresh
 * GetListHandler.
 */
package cn.ralvitor.ewaimai.xmlparser;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import cn.ralvitor.ewaimai.bean.BaseBean;
import cn.ralvitor.ewaimai.bean.DishBean;
import cn.ralvitor.ewaimai.bean.DishListBean;
import cn.ralvitor.ewaimai.manager.CacheDBManager;
import cn.ralvitor.ewaimai.manager.NetManagerApache;
import cn.ralvitor.ewaimai.storage.Store;

import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetListParser extends DataToObject
{
    /**
     * Context used to open the cache database, the network manager and the handler's store.
     */
    Context c;

    public GetListParser(Context c)
    {
        super(c);
        this.c = c;
    }

    /**
     * 发现此次请求已经有缓存，则先传回缓存数据，然后线程里面重新请求， 然后传回结果
     */
    @Override
    public DishListBean getMsgDBandNetwork(final Handler handler, final String interfaceType, final Hashtable<String, String> tableData) throws Exception
    {
        DishListBean bean = null;
        bean = getMsgFromCacheDB(handler, interfaceType, tableData);
        // A null result means the cache has no row for this key, so the caller waits on the
        // network fetch instead.
        if (bean == null)
        {
            bean = getMsgFromNetwork(handler, interfaceType, tableData);
        } else
        {
            // On a hit the cached bean is returned right away and the refresh runs on a plain
            // thread. Its result reaches the caller only through the handler message, not through
            // the return value.
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        DishListBean tempBean = getMsgFromNetwork(handler, interfaceType, tableData);
                        // Without a handler the refresh still goes through getMsgFromNetwork,
                        // which caches a "1000" reply, but no one is notified.
                        if (tempBean != null && handler != null)
                        {
                            Message msg = new Message();
                            // The receiver tells this refreshed list apart by message code 51.
                            msg.what = 51;
                            msg.obj = tempBean;
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }

            }.start();

        }
        return bean;
    }

    /**
     * 获取数据库里面的数据
     */
    @Override
    public DishListBean getMsgFromCacheDB(final Handler handler, final String interfaceType, final Hashtable<String, String> tableData) throws Exception
    {
        DishListBean bean = new DishListBean();
        CacheDBManager db = CacheDBManager.open(c);
        Cursor cur = db.getCache(interfaceType);
        // An empty cursor is a miss. Only the first row is read, and its column 2 holds the text
        // that stringToBean turns back into a bean.
        if (cur != null && cur.moveToFirst())
        {

            bean.stringToBean(cur.getString(2));
            cur.close();
        } else
        {
            // The cursor is closed on the miss path too before returning null.
            if (cur != null)
            {
                cur.close();

            }
            return null;
        }

        return bean;
    }

    /**
     * 从网络获取数据
     */
    @Override
    public DishListBean getMsgFromNetwork(final Handler handler, final String interfaceType, final Hashtable<String, String> tableData) throws Exception
    {
        DishListBean bean = null;

        NetManagerApache mynetmanager = NetManagerApache.getInstance(c);
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // The request goes out as a GET with tableData as its parameters. The stream is fully
        // consumed by the SAX parse before it is closed.
        InputStream inStream = mynetmanager.doGetAsInputstream("http://api.service.example:8080/EwaimaiV2/client.dev?", tableData);
        SAXParser parser = spf.newSAXParser();
        GetListHandler listHandler = implXmlHander();

        parser.parse(inStream, listHandler);

        if (inStream != null)
        {
            inStream.close();
        }

        // The handler doesn't read shop or category from the reply, so they come from the request
        // parameters "shopid" and "catid"; an absent key gives null.
        String shopId = tableData.get("shopid");
        String categoryId = tableData.get("catid");
        listHandler.getResult().setCategoryId(categoryId);
        listHandler.getResult().setShopId(shopId);

        bean = listHandler.getResult();
        if (bean.getResultStatus().equals("1000"))
        {
            // Only status "1000" replies are cached. For example, shopid "12", catid "3" and page
            // 2 give the key "12#3#2".
            bean.setCacheKey(shopId + "#" + categoryId + "#" + bean.getPage());
            listHandler.storeDataBean(bean);
        }

        return bean;

    }

    @Override
    public GetListHandler implXmlHander()
    {
        return new GetListHandler(c);
    }

    /**
     * startElement creates a DishBean on each dish tag. endElement routes the buffered text by tag
     * name into either the list bean or the current dish, and a closing dish tag appends that dish
     * to the list.
     */
    class GetListHandler extends XmlHandlerBase
    {

        private DishListBean dlb = new DishListBean();
        /**
         * Text of the current element. characters may deliver it in several chunks, each trimmed
         * before appending, so "a " then "b" becomes "ab".
         */
        StringBuffer str = new StringBuffer(50);
        /**
         * The dish being filled, replaced on every opening dish tag.
         */
        DishBean db;

        public GetListHandler(Context c)
        {
            super(c);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            str.append((new String(ch, start, length)).trim());
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if (localName.equals("id"))
            {
                db.setDish_id(str.toString());
            } else if (localName.equals("status"))
            {
                dlb.setResultStatus(str.toString());
            } else if (localName.equals("desc"))
            {
                dlb.setResultDes(str.toString());
            } else if (localName.equals("page"))
            {
                // page and total have no fallback, so non-numeric text throws and ends the parse.
                // By contrast, bgn, end and num fall back to 0.
                dlb.setPage(Integer.parseInt(str.toString()));
            } else if (localName.equals("total"))
            {
                dlb.setTotal(Integer.parseInt(str.toString()));
            } else if (localName.equals("name"))
            {
                db.setDish_name(str.toString());
            } else if (localName.equals("price"))
            {
                db.setDish_price(str.toString());
            } else if (localName.equals("des"))
            {
                db.setDish_des(str.toString());
            } else if (localName.equals("img"))
            {
                db.setDish_image_url(str.toString());
            } else if (localName.equals("count"))
            {
                db.setDish_count(str.toString());
            } else if (localName.equals("bgn"))
            {
                try
                {
                    db.setLimitBegin(Integer.valueOf(str.toString()));
                } catch (Exception e)
                {
                    db.setLimitBegin(0);
                }
            } else if (localName.equals("end"))
            {
                try
                {
                    db.setLimitEnd(Integer.valueOf(str.toString()));
                } catch (Exception e)
                {
                    db.setLimitEnd(0);
                }
            } else if (localName.equals("num"))
            {
                try
                {
                    db.setNum(Integer.valueOf(str.toString()));
                } catch (Exception e)
                {
                    db.setNum(0);
                }
            } else if (localName.equals("dish"))
            {
                dlb.getDish_list().add(db);
            }
            // Cleared after every end tag so the next element starts from an empty buffer.
            str.delete(0, str.toString().length());
        }

        @Override
        public DishListBean getResult()
        {
            return dlb;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            if (localName.equals("dish"))
            {
                db = new DishBean();
            }
        }

        @Override
        public boolean storeDataBean(BaseBean dataObject)
        {
            // Writes the bean through Store into the cache database and returns Store's result.
            return Store.getInstance(GetListParser.this.c).store2CacheDB(dataObject);
        }

    }

}
