/*
 * Fetches shop lists by HTTP POST, parses the XML reply into a GetNearbyListBean and caches first
 * pages under the caller's key. Which list is meant follows from that key, such as
 * "collectShopList" or the city id followed by "nearbyShopList". getMsgDBandNetwork returns a
 * cached list at once when one exists and refreshes it on a background thread. That thread reports
 * through the handler with a message code chosen by the key. On a cache miss it fetches
 * synchronously instead. A ShopListHandler is created per fetch and collects a ShopBean each time
 * a shop element closes.
 */
package cn.ralvitor.ewaimai.xmlparser;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import cn.ralvitor.ewaimai.bean.BaseBean;
import cn.ralvitor.ewaimai.bean.GetNearbyListBean;
import cn.ralvitor.ewaimai.bean.ShopBean;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.manager.CacheDBManager;
import cn.ralvitor.ewaimai.manager.NetManagerApache;
import cn.ralvitor.ewaimai.storage.Store;

import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetNearbyListParser extends DataToObject
{
    /**
     * Context used for the cache database, the network manager and the store.
     */
    private Context c;

    public GetNearbyListParser(Context c)
    {
        super(c);
        this.c = c;
    }

    @Override
    /**
     * 直接判断是否存在相同城市的缓存
     * 如果不存在，则网络请求，并且缓存cache
     * 如果存在，则读取数据库中数据，传回给用户，然后线程里面重新请求，然后传回cache，同时缓存
     */
    public GetNearbyListBean getMsgDBandNetwork(final Handler handler, final String beanKey, final Hashtable<String, String> tableData) throws Exception
    {
        // The key doubles as the cache key. A null or empty key makes this return null, so the
        // network path runs.
        GetNearbyListBean gnlb = getMsgFromCacheDB(handler, beanKey, tableData);
        if (gnlb == null)
        {
            gnlb = getMsgFromNetwork(handler, beanKey, tableData);
            // After a synchronous fetch, only the current city's nearby key sends empty message
            // 16; with cityid "5" that key is "5nearbyShopList". Other keys send nothing.
            if (beanKey.equals(GloableData.cityid + "nearbyShopList"))
                handler.sendEmptyMessage(16);
        } else
        {
            // With no handler there is no one to notify, so no refresh thread starts and the
            // cached list is all the caller gets.
            if (handler != null)
            {
                new Thread()
                {
                    public void run()
                    {
                        GetNearbyListBean gnlb_t = null;
                        try
                        {
                            gnlb_t = getMsgFromNetwork(handler, beanKey, tableData);
                            if (gnlb_t != null)
                            {
                                // Only status "1000" replies are forwarded: "collectShopList" gets
                                // code 16 and the city's nearby key gets code 15, each with the
                                // new bean. Other keys are refreshed in the cache but not
                                // reported.
                                if (gnlb_t.getStatus().equals("1000"))
                                {
                                    if (beanKey.equals("collectShopList"))
                                    {
                                        Message msg = new Message();
                                        msg.what = 16;
                                        msg.obj = gnlb_t;
                                        handler.sendMessage(msg);
                                    } else if (beanKey.equals(GloableData.cityid + "nearbyShopList"))
                                    {
                                        Message msg = new Message();
                                        msg.what = 15;
                                        msg.obj = gnlb_t;
                                        handler.sendMessage(msg);
                                    }
                                }
                            }
                        } catch (Exception e)
                        {
                            // On failure the nearby key still gets code 15. Its obj is whatever
                            // gnlb_t held, which is null when getMsgFromNetwork itself threw, so
                            // the receiver has to accept a null obj.
                            e.printStackTrace();
                            if (beanKey.equals(GloableData.cityid + "nearbyShopList"))
                            {
                                Message msg = new Message();
                                msg.what = 15;
                                msg.obj = gnlb_t;
                                handler.sendMessage(msg);
                            }
                        }
                    }
                }.start();
            }
        }
        return gnlb;
    }

    @Override
    public GetNearbyListBean getMsgFromCacheDB(final Handler handler, final String beanKey, final Hashtable<String, String> tableData) throws Exception
    {
        GetNearbyListBean gnlb = null;
        // A null or empty key means no lookup: the method returns null without opening the
        // database.
        if (beanKey != null && !beanKey.equals(""))
        {
            gnlb = new GetNearbyListBean();
            CacheDBManager db = CacheDBManager.open(c);
            Cursor cur = db.getCache(beanKey);
            // Only the first row is read, with column 2 restored by stringToBean. An empty cursor
            // is closed and treated as a miss.
            if (cur != null && cur.moveToFirst())
            {

                gnlb.stringToBean(cur.getString(2));
                cur.close();
            } else
            {
                if (cur != null)
                {
                    cur.close();
                }
                return null;
            }
        }
        return gnlb;
    }

    /**
     * 从网络获取数据
     */
    @Override
    public GetNearbyListBean getMsgFromNetwork(final Handler handler, final String beanKey, final Hashtable<String, String> tableData) throws Exception
    {
        NetManagerApache net = NetManagerApache.getInstance(c);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        ShopListHandler shopListHandler = implXmlHander();

        // This request is sent as a POST with tableData as its parameters.
        InputStream inputStrem = net.doPostAsInputstream("http://api.service.example:8080/EwaimaiV2/client.dev?", tableData);

        parser.parse(inputStrem, shopListHandler);

        GetNearbyListBean gnlb = shopListHandler.getResult();

        // Only a first page (page 0 or 1, including an unparseable page that became 0) with status
        // "1000" is cached, under the caller's key; an error answer keeps the cached list.
        if (beanKey != null && !beanKey.equals("") && gnlb.getPage() <= 1 && "1000".equals(gnlb.getStatus()))
        {
            gnlb.setCacheKey(beanKey);
            shopListHandler.storeDataBean(gnlb);
        }

        if (inputStrem != null)
        {
            inputStrem.close();
        }
        return gnlb;
    }

    @Override
    public ShopListHandler implXmlHander()
    {
        return new ShopListHandler(c);
    }

    class ShopListHandler extends XmlHandlerBase
    {
        /**
         * The bean being built; one handler serves one fetch, so each fetch starts from an empty
         * list.
         */
        private GetNearbyListBean shopListBean = new GetNearbyListBean();
        /**
         * The current shop, created on each opening shop tag.
         */
        private ShopBean shopBean;
        private StringBuffer str = new StringBuffer();

        public ShopListHandler(Context c)
        {
            super(c);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            // A buffer that reads exactly "null" or "NULL" is emptied, so a literal null from the
            // server reads as an empty string. The check runs on the whole buffer, so the chunks
            // "nu" and "ll" are also cleared.
            str.append((new String(ch, start, length)).trim());
            if (str.toString().equals("null") || str.toString().equals("NULL"))
            {
                str.delete(0, str.toString().length());
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if (localName.equals("status"))
            {
                shopListBean.setStatus(str.toString());
            } else if (localName.equals("desc"))
            {
                shopListBean.setDesc(str.toString());
            } else if (localName.equals("page"))
            {
                // page and total fall back to 0 on empty or non-numeric text instead of aborting
                // the parse.
                try
                {
                    shopListBean.setPage(Integer.valueOf(str.toString()));
                } catch (Exception e)
                {
                    shopListBean.setPage(0);
                }
            } else if (localName.equals("total"))
            {
                try
                {
                    shopListBean.setTotal(Integer.valueOf(str.toString()));
                } catch (Exception e)
                {
                    shopListBean.setTotal(0);
                }
            } else if (localName.equals("name"))
            {
                shopBean.setName(str.toString());
            } else if (localName.equals("id"))
            {
                shopBean.setId(str.toString());
            } else if (localName.equals("lev"))
            {
                shopBean.setLev(str.toString());
            } else if (localName.equals("icon"))
            {
                shopBean.setIcon(str.toString());
            } else if (localName.equals("star"))
            {
                try
                {
                    shopBean.setStar(Float.valueOf(str.toString()));
                } catch (Exception e)
                {
                    shopBean.setStar(0.0F);
                }
            } else if (localName.equals("location"))
            {
                // location is split at the comma, so "31.2,121.4" gives latitude 31.2 and
                // longitude 121.4. A missing comma or a bad number sets both to 0.0, even when the
                // latitude had already parsed.
                try
                {
                    shopBean.setLatitude(Double.valueOf(str.toString().split(",")[0]));
                    shopBean.setLongtude(Double.valueOf(str.toString().split(",")[1]));
                } catch (Exception e)
                {
                    shopBean.setLatitude(0.0);
                    shopBean.setLongtude(0.0);
                }
            } else if (localName.equals("addr"))
            {
                shopBean.setAdress(str.toString());
            } else if (localName.equals("dis"))
            {
                shopBean.setDis(str.toString());
            } else if (localName.equals("shop"))
            {
                // A closing shop tag adds the current ShopBean to the list.
                shopListBean.list.add(shopBean);
            }
            str.delete(0, str.toString().length());
        }

        @Override
        public GetNearbyListBean getResult()
        {
            return shopListBean;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            if (localName.equals("shop"))
            {
                shopBean = new ShopBean();
            }
        }

        @Override
        public boolean storeDataBean(BaseBean dataObject)
        {
            // Writes through Store to the cache database. getMsgFromNetwork ignores the returned
            // boolean.
            return Store.getInstance(GetNearbyListParser.this.c).store2CacheDB(dataObject);
        }
    }

}
