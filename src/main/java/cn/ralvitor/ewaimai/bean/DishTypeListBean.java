/*
 * Holds a shop's dish categories plus the dish page of its first category, and stores both in one
 * flat JSON string. beanToString writes the categories as a "categoryList" array and copies the
 * first category's DishListBean into top-level "page", "total", "shopid", "categoryid" and
 * "dishList" keys, the same key set DishListBean writes. stringToBean rebuilds the categories and
 * hands the parsed page back to the first one. Other categories' dish lists, selected counts,
 * resultDes and images are not stored. release cascades through each category down to its dishes'
 * bitmaps.
 */
package cn.ralvitor.ewaimai.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线菜单分类列表实体类
 */
public class DishTypeListBean extends BaseBean{
    
    /**
     * 结果状态
     */
    private String resultStatus = "";
    
    /**
     * 结果描述
     */
    private String resultDes = "";
    
    /**
     * 菜品分类列表
     */
    public ArrayList<DishTypeBean> dishTypeList = new ArrayList<DishTypeBean>();
    
    /**
     * 缓存键
     */
    private String cacheKey = "";


    /**
     * @return the cacheKey
     */
    @Override
    public String getCacheKey() {
        // Empty until setCacheKey runs, and it overrides BaseBean's "-1".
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


    /* (non-Javadoc)
     * @see cn.ralvitor.ewaimai.bean.BeanStringBridge#beanToString()
     */
    @Override
    public String beanToString() {
        JSONObject obj = new JSONObject();
        JSONArray array = new JSONArray();
        JSONArray dishArray = new JSONArray();
        try {
            // Only the id, name and typeDishNum are kept for each category; typeSelectedNum is not
            // written, so it reads back as zero.
            for (int i=0; i<dishTypeList.size(); i++) {
                JSONObject tempobj = new JSONObject();
                tempobj.put("dishTypeId", dishTypeList.get(i).getDishTypeId());
                tempobj.put("dishTypeName", dishTypeList.get(i).getDishTypeName());
                tempobj.put("typeDishNum", dishTypeList.get(i).getTypeDishNum());
                array.put(tempobj);
            }
            obj.put("categoryList", array);
            
            // A shop with no categories is written with an empty first page.
            DishListBean dlb = dishTypeList.isEmpty() ? new DishListBean() : dishTypeList.get(0).getType_dishList();
            // The status comes from this bean, while the paging and id fields come from the first
            // category's list.
            obj.put("resultStatus", resultStatus);
            obj.put("shopid", dlb.getShopId());
            obj.put("categoryid", dlb.getCategoryId());
            obj.put("page", dlb.getPage());
            obj.put("total", dlb.getTotal());
            
            
            // These are the same nine keys per dish that DishListBean.beanToString writes, so a
            // change here needs the same change there and in both stringToBean methods.
            for (int i =0; i<dlb.dish_list.size(); i++) {
                JSONObject tempObj = new JSONObject();
                DishBean db = dlb.dish_list.get(i);
                tempObj.put("dish_id", db.getDish_id());
                tempObj.put("dish_name", db.getDish_name());
                tempObj.put("dish_price", db.getDish_price());
                tempObj.put("dish_des", db.getDish_des());
                tempObj.put("dish_image_url", db.getDish_image_url());
                tempObj.put("dish_count", db.getDish_count());
                tempObj.put("limitBegin", db.getLimitBegin());
                tempObj.put("limitEnd", db.getLimitEnd());
                tempObj.put("num", db.getNum());
                
                dishArray.put(tempObj);
            }
            obj.put("dishList", dishArray);
            
        } catch (JSONException e) {
            // A failed put is only printed, and the partly built object is still returned.
            e.printStackTrace();
        }
        return obj.toString();
    }


    /* (non-Javadoc)
     * @see cn.ralvitor.ewaimai.bean.BeanStringBridge#stringToBean(java.lang.String)
     */
    @Override
    public BaseBean stringToBean(String dataStringFromCacheDatabase) {
        // Null input returns this bean unchanged.
        if (dataStringFromCacheDatabase != null) {
            // Categories are dropped before parsing, so a string that fails to parse leaves only
            // the categories read before the failure.
            if (!dishTypeList.isEmpty())
                dishTypeList.clear();
            try {
                JSONObject jobj = new JSONObject(dataStringFromCacheDatabase);
                JSONArray array = jobj.getJSONArray("categoryList");
                
                DishTypeBean dtb;
                
                // Each new DishTypeBean starts with its own empty DishListBean, which stays empty
                // for every category except the first.
                for (int i=0; i<array.length(); i++) {
                    dtb = new DishTypeBean();
                    dtb.setDishTypeId(array.getJSONObject(i).getString("dishTypeId"));
                    dtb.setDishTypeName(array.getJSONObject(i).getString("dishTypeName"));
                    dtb.setTypeDishNum(array.getJSONObject(i).getInt("typeDishNum"));
                    
                    dishTypeList.add(dtb);
                }
                
                
                // This is read after the categories, so if "resultStatus" or any paging key is
                // missing, the categories are still loaded but no dishes are attached.
                resultStatus = jobj.getString("resultStatus");
                // The resultStatus and cacheKey of dlb stay empty; only page, total, the ids and
                // the dishes are filled in.
                DishListBean dlb = new DishListBean();
                dlb.setPage(jobj.getInt("page"));
                dlb.setTotal(jobj.getInt("total"));
                dlb.setShopId(jobj.getString("shopid"));
                dlb.setCategoryId(jobj.getString("categoryid"));
                JSONArray dishArray = jobj.getJSONArray("dishList");
                
                DishBean db;
                for (int i=0; i<dishArray.length(); i++) {
                    db = new DishBean();
                    db.setDish_id(dishArray.getJSONObject(i).getString("dish_id"));
                    db.setDish_name(dishArray.getJSONObject(i).getString("dish_name"));
                    db.setDish_price(dishArray.getJSONObject(i).getString("dish_price"));
                    db.setDish_des(dishArray.getJSONObject(i).getString("dish_des"));
                    db.setDish_image_url(dishArray.getJSONObject(i).getString("dish_image_url"));
                    db.setDish_count(dishArray.getJSONObject(i).getString("dish_count"));
                    db.setLimitBegin(dishArray.getJSONObject(i).getInt("limitBegin"));
                    db.setLimitEnd(dishArray.getJSONObject(i).getInt("limitEnd"));
                    db.setNum(dishArray.getJSONObject(i).getInt("num"));
                    
                    // All dishes join the one parsed page; for example, three categories and five
                    // dishes give three DishTypeBeans, the first holding all five dishes and the
                    // other two none, and with no categories the parsed dishes are discarded.
                    dlb.dish_list.add(db);
                }
                
                // 菜品列表只属于第一个分类
                if (!dishTypeList.isEmpty())
                    dishTypeList.get(0).setType_dishList(dlb);
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Returns this instance itself, after success or failure alike.
        return this;
    }
    
    
    /**
     * 释放内存
     */
    public void release() {
        // Walks every category, and each one releases its DishListBean and, through it, each
        // dish's bitmap.
        if (dishTypeList != null)
        {
            for (DishTypeBean dtb: dishTypeList) {
                dtb.release();
            }
        }
    }
}
