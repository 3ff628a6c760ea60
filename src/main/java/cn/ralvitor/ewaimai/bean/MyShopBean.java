package cn.ralvitor.ewaimai.bean;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyShopBean extends BaseBean
{

    /** 商家ID */
    private int shopId = 100;
    /** 商家名称 */
    private String name = "";
    /** 商家电话 */
    private String phone = "";
    /** 商家区域 */
    private String area = "";
    /** 商家地址 */
    private String address = "";
    /** 起送价格 */
    private String qisong_price = "";
    /** 人均价格 */
    private String per_person_price = "";
    /** 简介 */
    private String introduction = "";

    /** 菜品图片地址 */
    private String dish_image_path = "";

    /** icon 地址 */
    private String icon_path = "";
    
    /** icon bitmap*/
    public Bitmap bitMap = null;
    
    private int cityId;

    /**
     * @return the shopId
     */
    public int getShopId()
    {
        return shopId;
    }
    
    /**
     * @return the cityId
     */
    public int getCityId()
    {
        return cityId;
    }
    
    /**
     * @param cityId the cityId to set
     */
    public void setCityId(int cityId)
    {
        this.cityId = cityId;
    }

    /**
     * @param shopId
     *            the shopId to set
     */
    public void setShopId(int shopId)
    {
        this.shopId = shopId;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the phone
     */
    public String getPhone()
    {
        return phone;
    }

    /**
     * @param phone
     *            the phone to set
     */
    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    /**
     * @return the area
     */
    public String getArea()
    {
        return area;
    }

    /**
     * @param area
     *            the area to set
     */
    public void setArea(String area)
    {
        this.area = area;
    }

    /**
     * @return the address
     */
    public String getAddress()
    {
        return address;
    }

    /**
     * @param address
     *            the address to set
     */
    public void setAddress(String address)
    {
        this.address = address;
    }

    /**
     * @return the qisong_price
     */
    public String getQisong_price()
    {
        return qisong_price;
    }

    /**
     * @param qisong_price
     *            the qisong_price to set
     */
    public void setQisong_price(String qisong_price)
    {
        this.qisong_price = qisong_price;
    }

    /**
     * @return the per_person_price
     */
    public String getPer_person_price()
    {
        return per_person_price;
    }

    /**
     * @param per_person_price
     *            the per_person_price to set
     */
    public void setPer_person_price(String per_person_price)
    {
        this.per_person_price = per_person_price;
    }

    /**
     * @return the introduction
     */
    public String getIntroduction()
    {
        return introduction;
    }

    /**
     * @param introduction
     *            the introduction to set
     */
    public void setIntroduction(String introduction)
    {
        this.introduction = introduction;
    }

    /**
     * @return the dish_image_path
     */
    public String getDish_image_path()
    {
        return dish_image_path;
    }

    /**
     * @param dish_image_path
     *            the dish_image_path to set
     */
    public void setDish_image_path(String dish_image_path)
    {
        this.dish_image_path = dish_image_path;
    }

    /**
     * @return the icon_path
     */
    public String getIcon_path()
    {
        return icon_path;
    }

    /**
     * @param icon_path
     *            the icon_path to set
     */
    public void setIcon_path(String icon_path)
    {
        this.icon_path = icon_path;
    }

    /**
     * The keys must match stringToBean; note "cityid" is lower case, unlike the field.
     */
    @Override
    public String beanToString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("shopId", shopId);
            obj.put("name", name);
            obj.put("phone", phone);
            obj.put("area", area);
            obj.put("address", address);
            obj.put("qisong_price", qisong_price);
            obj.put("per_person_price", per_person_price);
            obj.put("introduction", introduction);
            obj.put("icon_path", icon_path);
            obj.put("cityid", cityId);
            obj.put("dish_image_path", dish_image_path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Returns MyShopBean, a narrower return type than the interface declares, so callers avoid a
     * cast.
     */
    @Override
    public MyShopBean stringToBean(String dataStringFromCacheDatabase) {
        // Skips both null and the empty string.
        if (dataStringFromCacheDatabase != null
                && (dataStringFromCacheDatabase == null || !dataStringFromCacheDatabase
                        .equals("")))
        {
            try
            {
                // Fields are set in order, so a missing key keeps those set before it and leaves
                // the rest unchanged.
                JSONObject obj = new JSONObject(dataStringFromCacheDatabase);
                setShopId(obj.getInt("shopId"));
                setName(obj.getString("name"));
                setPhone(obj.getString("phone"));
                setArea(obj.getString("area"));
                setAddress(obj.getString("address"));
                setQisong_price(obj.getString("qisong_price"));
                setPer_person_price(obj.getString("per_person_price"));
                setIntroduction(obj.getString("introduction"));
                setIcon_path(obj.getString("icon_path"));
                setDish_image_path(obj.getString("dish_image_path"));
                // Read last, so a missing "cityid" still leaves every other field set.
                setCityId(obj.getInt("cityid"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return this;
    }

}
