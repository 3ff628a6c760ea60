/*
 * Loads the user's shop list from a cache row or from the server's XML. getMsgFromCacheDB looks up
 * the row keyed by interfaceType and returns null on a miss. getMsgDBandNetwork then fetches on
 * the calling thread; on a hit it returns the cached list and refreshes it on a background thread.
 * getMsgFromNetwork parses the response with a UserShopHandler, which inserts each parsed shop
 * into the local DBManager store as it goes. The network result is returned without being written
 * to the cache here.
 */
package cn.ralvitor.ewaimai.xmlparser;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.ralvitor.ewaimai.bean.BaseBean;
import cn.ralvitor.ewaimai.bean.MyShopBean;
import cn.ralvitor.ewaimai.bean.MyShopListBean;
import cn.ralvitor.ewaimai.manager.CacheDBManager;
import cn.ralvitor.ewaimai.manager.DBManager;
import cn.ralvitor.ewaimai.manager.NetManagerApache;
import cn.ralvitor.ewaimai.storage.Store;

import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetUserShopsParser extends DataToObject {

    private Context c;

    public GetUserShopsParser(Context c) {
        super(c);
        this.c = c;
    }

    @Override
    public MyShopListBean getMsgFromNetwork(Handler handler, String interfaceType, Hashtable<String, String> tableData)
            throws Exception {
        NetManagerApache manager = NetManagerApache.getInstance(c);
        // The request parameters in tableData go with a GET to the fixed endpoint. The returned
        // stream is read straight into the SAX parser.
        InputStream in = manager.doGetAsInputstream("http://api.takeout.example:8080/EwaimaiV2/client.dev?", tableData);
        UserShopHandler userShopHandler = implXmlHander();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        parser.parse(in, userShopHandler);
        if (in != null) {
            in.close();
        }
        return userShopHandler.getResult();
    }


    @Override
    public MyShopListBean getMsgFromCacheDB(Handler handler, String interfaceType, Hashtable<String, String> tableData)
            throws Exception {
        CacheDBManager db = CacheDBManager.open(c);
        MyShopListBean tempListBean = new MyShopListBean();
        Cursor cur = db.getCache(interfaceType);
        if (cur != null && cur.moveToFirst()) {
            tempListBean.stringToBean(cur.getString(2));
            cur.close();
        } else {
            if (cur != null) {
                cur.close();
            }
            // A miss returns null, which getMsgDBandNetwork treats as the signal to fetch from the
            // network.
            tempListBean = null;
        }
        return tempListBean;
    }

    @Override
    public MyShopListBean getMsgDBandNetwork(final Handler handler, final String interfaceType,
                                             final Hashtable<String, String> tableData) throws Exception {
        MyShopListBean shopListBean = getMsgFromCacheDB(handler, interfaceType, tableData);
        if (shopListBean == null) {
            shopListBean = getMsgFromNetwork(handler, interfaceType, tableData);
        } else {
            // On a cache hit the older list is returned immediately, and a fresh one is posted
            // with what = 50 and the new list in obj. Any exception during the fetch or the send
            // is printed, and no message follows.
            new Thread() {
                public void run() {
                    try {
                        MyShopListBean newListBean = getMsgFromNetwork(handler, interfaceType, tableData);
                        Message msg = new Message();
                        msg.what = 50;
                        msg.obj = newListBean;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }.start();
        }
        return shopListBean;
    }

    @Override
    public UserShopHandler implXmlHander() {
        return new UserShopHandler(c);
    }

    class UserShopHandler extends XmlHandlerBase {
        private MyShopListBean listBean = new MyShopListBean();
        /**
         * The shop currently being filled. startElement creates a new one at each shop tag, so
         * each list entry is a separate object.
         */
        private MyShopBean bean;
        private StringBuffer buffer = new StringBuffer();

        public UserShopHandler(Context c) {
            super(c);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            if (localName.equals("shop")) {
                bean = new MyShopBean();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            buffer.append(new String(ch, start, length).trim());
            // A literal null or NULL text becomes empty, so fields set from it get the empty
            // string. The check compares the whole buffer after each chunk is appended.
            if (buffer.toString().equals("null") || buffer.toString().equals("NULL")) {
                buffer.delete(0, buffer.toString().length());
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // This first chain fills the list-level fields. page and total fall back to 0 when the
            // text is not an integer; for example, an empty page gives 0.
            if ("status".equals(localName)) {
                listBean.setStatus(buffer.toString());
            } else if ("desc".equals(localName)) {
                listBean.setDes(buffer.toString());
            } else if ("page".equals(localName)) {
                try {
                    listBean.setPage(Integer.valueOf(buffer.toString()));
                } catch (Exception e) {
                    listBean.setPage(0);
                }
            } else if ("total".equals(localName)) {
                try {
                    listBean.setTotal(Integer.valueOf(buffer.toString()));
                } catch (Exception e) {
                    listBean.setTotal(0);
                }
            }

            // This second chain handles per-shop tags and runs independently of the first. If id
            // or city fails to parse, the bean keeps its earlier value and the error is only
            // printed.
            if ("name".equals(localName)) {
                bean.setName(buffer.toString());
            } else if ("id".equals(localName)) {
                try {
                    bean.setShopId(Integer.valueOf(buffer.toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("city".equals(localName)) {
                try {
                    bean.setCityId(Integer.valueOf(buffer.toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("icon".equals(localName)) {
                bean.setIcon_path(buffer.toString());
            } else if ("dishimages".equals(localName)) {
                try {
                    // The text is a JSON object whose data array holds image paths, and only the
                    // first is kept. For example, {"data":["a.jpg","b.jpg"]} sets a.jpg. Invalid
                    // JSON leaves the path as it was.
                    JSONObject dishImageObject = new JSONObject(buffer.toString());
                    JSONArray array = dishImageObject.getJSONArray("data");
                    bean.setDish_image_path((String) array.get(0));
                    Log.d("@@@@@@@@@@2", "url=" + bean.getDish_image_path());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("averp".equals(localName)) {
                bean.setPer_person_price(buffer.toString());
            } else if ("addr".equals(localName)) {
                bean.setAddress(buffer.toString());
            } else if ("ph".equals(localName)) {
                bean.setPhone(buffer.toString());
            } else if ("details".equals(localName)) {
                bean.setIntroduction(buffer.toString());
            } else if ("lonmon".equals(localName)) {
                bean.setQisong_price(buffer.toString());
            } else if ("loc".equals(localName)) {
                bean.setArea(buffer.toString());
            } else if ("shop".equals(localName)) {
                // Each finished shop is inserted into the local DBManager store before it is added
                // to the returned list. Parsing therefore also writes to that database.
                DBManager db = DBManager.open(c);
                db.insertToMyShop(bean);
                listBean.list.add(bean);
            }
            // Cleared after every end tag, so each field sees only the text gathered since the
            // previous tag closed.
            buffer.delete(0, buffer.toString().length());
        }

        @Override
        public MyShopListBean getResult() {
            return listBean;
        }

        @Override
        public boolean storeDataBean(BaseBean dataObject) {
            // Caches through Store. getMsgFromNetwork in this class does not call it.
            return Store.getInstance(c).store2CacheDB(dataObject);
        }
    }

}
