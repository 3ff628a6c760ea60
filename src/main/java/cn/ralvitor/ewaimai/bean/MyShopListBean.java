/*
 * Holds a page of shops with status, description, total and page, and stores it as JSON in which
 * each MyShopBean is embedded as its own JSON string. That string carries the shop's id, name,
 * phone, area, address, prices, introduction, image paths and city id, but not its Bitmap.
 * stringToBean rebuilds a fresh MyShopBean from each entry.
 */
package cn.ralvitor.ewaimai.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyShopListBean extends BaseBean {
    private String status = "";
    private String desc = "";
    private int total = 0;
    private int page = 0;
    public ArrayList<MyShopBean> list = new ArrayList<MyShopBean>();    
    /**
     * Starts as "myShopList", unlike the other list beans, whose keys start empty; setCacheKey can
     * change it.
     */
    private String cacheKey = "myShopList";

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the field that is written under the "desc" key.
     */
    public String getDes() {
        return desc;
    }

    public void setDes(String desc) {
        this.desc = desc;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
    
    public String getCacheKey()
    {
        return cacheKey;
    }


    public void setCacheKey(String cacheKey)
    {
        this.cacheKey = cacheKey;
    }
    
    @Override
    public String beanToString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", status);
            obj.put("desc", desc);
            obj.put("total", total);
            obj.put("page", page);
            JSONArray array = new JSONArray();
            for(MyShopBean bean : list)
            {
                array.put(bean.beanToString());
            }
            obj.put("list", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    @Override
    public BaseBean stringToBean(String dataStringFromCacheDatabase) {
        // Parses only non-null, non-empty input; anything else returns the bean untouched.
        if(dataStringFromCacheDatabase != null && (dataStringFromCacheDatabase == null || !dataStringFromCacheDatabase.equals("")))
        {
            try
            {
                JSONObject obj = new JSONObject(dataStringFromCacheDatabase);
                // All five keys are read before the old list is cleared, so a string missing any
                // of them keeps the previous shops, although the fields read before the missing
                // key are already overwritten.
                status = obj.getString("status");
                desc = obj.getString("desc");
                total = obj.getInt("total");
                page = obj.getInt("page");
                JSONArray array = obj.getJSONArray("list");
                // Cleared first, so reading twice into one bean does not add the same shops again.
                list.clear();
                for(int i=0;i<array.length();i++)
                {
                    MyShopBean bean = new MyShopBean();
                    // Elements must be strings, as beanToString writes them; any other element
                    // type makes the cast throw ClassCastException, which is not caught here.
                    bean.stringToBean((String)array.get(i));
                    list.add(bean);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return this;
    }

}
