/*
 * Holds one page of nearby shops with the server's status and description, and stores it as JSON
 * in which each shop is embedded as its own string. beanToString asks every ShopBean for its
 * string, and stringToBean hands each stored string to a new ShopBean, so the format of each shop
 * entry is whatever ShopBean produces and reads.
 */
package cn.ralvitor.ewaimai.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNearbyListBean extends BaseBean
{
    private String cacheKey = "";
    
    private int page;
    
    private int total;
    
    private String status = "";
    
    private String desc = "";
    
    public ArrayList<ShopBean> list = new ArrayList<ShopBean>();
    
    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @return the desc
     */
    public String getDesc() {
        return desc;
    }

    /**
     * @param resultDes the desc to set
     */
    public void setDesc(String resultDes) {
        this.desc = resultDes;
    }

    
    /**
     * @param resultStatus the status to set
     */
    public void setStatus(String resultStatus) {
        this.status = resultStatus;
    }
    public GetNearbyListBean()
    {
    }
    
    public int getPage()
    {
        return page;
    }
    public void setPage(int page)
    {
        this.page = page;
    }
    public int getTotal()
    {
        return total;
    }
    public void setTotal(int total)
    {
        this.total = total;
    }
    
    /**
     * Empty until setCacheKey is called, and it replaces BaseBean's "-1".
     */
    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String key) {
        this.cacheKey = key;
    }

    public String beanToString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", status);
            obj.put("desc", desc);
            obj.put("page", page);
            obj.put("total", total);
            JSONArray array = new JSONArray();
            for(ShopBean sb : list)
            {
                // Each shop goes in as a string element, not a nested object, so the outer JSON
                // holds escaped inner JSON.
                array.put(sb.beanToString());
            }
            obj.put("list", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
    
    public BaseBean stringToBean(String data)
    {
        // Parses only a non-null, non-empty string; otherwise the bean is returned unchanged.
        if(data != null && (data == null || !data.equals("")))
        {
            try
            {
                // The list is cleared before parsing, so after a failure it holds none of the
                // earlier shops, only those read before the failure.
                list.clear();
                JSONObject obj = new JSONObject(data);
                status = obj.getString("status");
                desc = obj.getString("desc");
                page = obj.getInt("page");
                total = obj.getInt("total");
                JSONArray array = obj.getJSONArray("list");
                for(int i=0;i<array.length();i++)
                {
                    ShopBean sb = new ShopBean();
                    // The cast needs string elements, as beanToString writes them; any other
                    // element type throws ClassCastException, which the JSONException handler does
                    // not catch.
                    sb.stringToBean((String)array.get(i));
                    list.add(sb);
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
