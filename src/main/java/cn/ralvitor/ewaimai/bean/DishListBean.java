/*
 * Holds one page of a shop's dishes for a category, together with the server's result status, page
 * number and total, and converts that page to and from a JSON string. beanToString flattens the
 * scalar fields and each DishBean into a single JSONObject. stringToBean parses the same layout
 * back into this instance, replaces its dish list and returns the instance itself. Only the text
 * and number fields travel through the string: bitmaps, order counts, selection flags, resultDes
 * and cacheKey are not stored, so rebuilt dishes start at their defaults and this bean keeps its
 * current resultDes and cacheKey. release frees the dish images the list holds.
 */
package cn.ralvitor.ewaimai.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线菜单列表实体类
 */
public class DishListBean extends BaseBean {
    /**
     * 结果状态
     */
    private String resultStatus = "";
    
    
    /**
     * 结果描述
     */
    private String resultDes = "";
    
    /**
     * 当前页次
     */
    private int page = 0;
    
    /**
     * 结果总数
     */
    private int total = 0;
    
    /**
     * 菜单列表
     */
    public ArrayList<DishBean> dish_list = new ArrayList<DishBean>();
    
    /**
     * 商家ID
     */
    private String shopId = "";
    
    /**
     * 分类ID
     */
    private String categoryId = "";
    
    /**
     * 缓存KEY
     */
    private String cacheKey = "";
    
    
    
    
    /**
     * @return the cacheKey
     */
    @Override
    public String getCacheKey() {
        // Returns whatever setCacheKey stored, which is the empty string until then, instead of
        // BaseBean's "-1".
        return cacheKey;
    }

    /**
     * @param cacheKey the cacheKey to set
     */
    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    /**
     * @return the resultStatus
     */
    public String getResultStatus() {
        return resultStatus;
    }

    /**
     * @param resultStatus the resultStatus to set
     */
    public void setResultStatus(String resultStatus) {
        this.resultStatus = resultStatus;
    }

    /**
     * @return the resultDes
     */
    public String getResultDes() {
        return resultDes;
    }

    /**
     * @param resultDes the resultDes to set
     */
    public void setResultDes(String resultDes) {
        this.resultDes = resultDes;
    }

    /**
     * @return the page
     */
    public int getPage() {
        return page;
    }

    /**
     * @param page the page to set
     */
    public void setPage(int page) {
        this.page = page;
    }


    /**
     * @return the total
     */
    public int getTotal() {
        return total;
    }

    /**
     * @param total the total to set
     */
    public void setTotal(int total) {
        this.total = total;
    }

    
    
    /**
     * @return the dish_list
     */
    public ArrayList<DishBean> getDish_list() {
        return dish_list;
    }

    /**
     * @param dish_list the dish_list to set
     */
    public void setDish_list(ArrayList<DishBean> dish_list) {
        // Stores the given list itself rather than a copy, so later changes made through either
        // reference show in both.
        this.dish_list = dish_list;
    }

    
    
    
    /**
     * @return the shopId
     */
    public String getShopId() {
        return shopId;
    }

    /**
     * @param shopId the shopId to set
     */
    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    /**
     * @return the categoryId
     */
    public String getCategoryId() {
        return categoryId;
    }

    /**
     * @param categoryId the categoryId to set
     */
    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    


    /* (non-Javadoc)
     * @see cn.ralvitor.ewaimai.bean.BeanStringBridge#beanToString()
     */
    @Override
    public String beanToString() {
        // The keys written here, including the lowercase "shopid" and "categoryid", must match the
        // ones stringToBean reads, or reading the string back fails with JSONException.
        JSONObject obj = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            obj.put("resultStatus", resultStatus);
            obj.put("shopid", shopId);
            obj.put("categoryid", categoryId);
            obj.put("page", getPage());
            obj.put("total", getTotal());
            
            DishBean db;
            // Each dish becomes an object with nine keys; for example, a page of two dishes yields
            // a "dishList" array of two such objects, in list order.
            for (int i =0; i<dish_list.size(); i++) {
                JSONObject tempObj = new JSONObject();
                db = dish_list.get(i);
                tempObj.put("dish_id", db.getDish_id());
                tempObj.put("dish_name", db.getDish_name());
                tempObj.put("dish_price", db.getDish_price());
                tempObj.put("dish_des", db.getDish_des());
                tempObj.put("dish_image_url", db.getDish_image_url());
                tempObj.put("dish_count", db.getDish_count());
                tempObj.put("limitBegin", db.getLimitBegin());
                tempObj.put("limitEnd", db.getLimitEnd());
                tempObj.put("num", db.getNum());
                
                array.put(tempObj);
            }
            obj.put("dishList", array);
        } catch (JSONException e) {
            // A failed put is only printed, and whatever was added before it is still returned as
            // a string.
            e.printStackTrace();
        }
        return obj.toString();
    }


    /* (non-Javadoc)
     * @see cn.ralvitor.ewaimai.bean.BeanStringBridge#stringToBean(java.lang.String)
     */
    @Override
    public BaseBean stringToBean(String dataStringFromCacheDatabase) {
        // A null string leaves the bean untouched and returns it as it is.
        if (dataStringFromCacheDatabase != null) {
            // The old dishes are dropped before parsing starts, so a string that fails to parse
            // (an empty one included) leaves the list holding only the dishes read before the
            // failure, possibly none.
            if (!dish_list.isEmpty())
                dish_list.clear();
            try {
                JSONObject jobj = new JSONObject(dataStringFromCacheDatabase);
                // Every key is required: a missing one throws JSONException, and the fields
                // assigned before it keep their new values while the rest keep their old ones.
                resultStatus = jobj.getString("resultStatus");
                page = jobj.getInt("page");
                total = jobj.getInt("total");
                shopId = jobj.getString("shopid");
                categoryId = jobj.getString("categoryid");
                JSONArray array = jobj.getJSONArray("dishList");
                
                DishBean db;
                for (int i=0; i<array.length(); i++) {
                    // A fresh DishBean is built for each entry, so its image, order count and
                    // selection start at their defaults.
                    db = new DishBean();
                    db.setDish_id(array.getJSONObject(i).getString("dish_id"));
                    db.setDish_name(array.getJSONObject(i).getString("dish_name"));
                    db.setDish_price(array.getJSONObject(i).getString("dish_price"));
                    db.setDish_des(array.getJSONObject(i).getString("dish_des"));
                    db.setDish_image_url(array.getJSONObject(i).getString("dish_image_url"));
                    db.setDish_count(array.getJSONObject(i).getString("dish_count"));
                    db.setLimitBegin(array.getJSONObject(i).getInt("limitBegin"));
                    db.setLimitEnd(array.getJSONObject(i).getInt("limitEnd"));
                    db.setNum(array.getJSONObject(i).getInt("num"));
                    
                    dish_list.add(db);
                }
                
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Returns this same instance, not a copy, whether or not parsing succeeded.
        return this;
    }
    
    
    /**
     * 释放内存
     */
    public void release() {
        // Recycles each dish's Bitmap through DishBean.release; dishes rebuilt by stringToBean
        // hold no bitmap, so for them this does nothing.
        if (dish_list != null) {
            for(DishBean db : dish_list) {
                db.release();
            }
        }
    }
    
    
}
