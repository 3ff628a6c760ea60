package cn.ralvitor.ewaimai.bean;

import android.graphics.Bitmap;

/**
 * One dish; only the text and number fields are written to the cache, never the bitmap or the
 * order and selection state.
 */
public class DishBean {
    /**
     * 菜品ID
     */
    private String dish_id = "";
    
    /**
     * 菜品名称
     */
    private String dish_name = "";
    
    /**
     * 菜品价格
     */
    private String dish_price = "";
    
    /**
     * 菜品描述
     */
    private String dish_des = "";
    
    /**
     * 菜品图片URL
     */
    private String dish_image_url = "";
    
    /**
     * 菜品图片
     */
    private Bitmap dish_image;
    
    /**
     * 菜品销售数量
     */
    private String dish_count = "";

    /**
     * 菜品点餐数量
     */
    private int order_count = 0;
    /**
     * 最近点餐数量
     */
    private int last_order_count = 0;
    /**
     * 是否选中
     */
    private boolean selected = false;

    /**
     * 限制开始
     */
    private int limitBegin = 0;
    /**
     * 限制结束
     */
    private int limitEnd = 0;
    /**
     * 套餐dots标记
     */
    private int num = 0;
    
    
    
    
    
    
    /**
     * 释放内存
     */
    public void release () {
        // Recycles the bitmap but keeps the reference, so getDish_image can still return a
        // recycled bitmap afterwards.
        if (dish_image != null) {
            dish_image.recycle();
        }
    }
    
    
    
    /**
     * @return the last_order_count
     */
    public int getLast_order_count() {
        return last_order_count;
    }



    /**
     * @param last_order_count the last_order_count to set
     */
    public void setLast_order_count(int last_order_count) {
        this.last_order_count = last_order_count;
    }



    /**
     * @return the dish_image_url
     */
    public String getDish_image_url() {
        return dish_image_url;
    }
    
    
    /**
     * @param dish_image_url the dish_image_url to set
     */
    public void setDish_image_url(String dish_image_url) {
        this.dish_image_url = dish_image_url;
    }
    
    
    
    /**
     * @param dish_image the dish_image to set
     */
    public void setDish_image(Bitmap dish_image) {
        // The bean then holds this bitmap, and release will recycle it.
        this.dish_image = dish_image;
    }


    /**
     * @return the dish_image
     */
    public Bitmap getDish_image() {
        return dish_image;
    }


    
    
    /**
     * @return the selected
     */
    public boolean isSelected() {
        return selected;
    }
    
    
    /**
     * @param selected the selected to set
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    
    
    /**
     * @return the order_count
     */
    public int getOrder_count() {
        return order_count;
    }

    /**
     * @param order_count the order_count to set
     */
    public void setOrder_count(int order_count) {
        this.order_count = order_count;
    }
    
    
    
    /**
     * @param order_count order_count +
     */
    public void setAddOrder_count(int order_count) {
        // Adds to the current count; a negative argument lowers it.
        this.order_count += order_count;
    }
    
    
    /**
     * @param order_count order_count -
     */
    public void setRemOrder_count(int order_count) {
        // Nothing stops the count going below zero, e.g. 1 minus 2 gives -1.
        this.order_count -= order_count;
    }
    
    
    
    /**
     * @return the dish_id
     */
    public String getDish_id() {
        return dish_id;
    }

    /**
     * @param dish_id the dish_id to set
     */
    public void setDish_id(String dish_id) {
        this.dish_id = dish_id;
    }

    /**
     * @return the dish_name
     */
    public String getDish_name() {
        return dish_name;
    }

    /**
     * @param dish_name the dish_name to set
     */
    public void setDish_name(String dish_name) {
        this.dish_name = dish_name;
    }

    /**
     * @return the dish_price
     */
    public String getDish_price() {
        return dish_price;
    }

    /**
     * @param dish_price the dish_price to set
     */
    public void setDish_price(String dish_price) {
        this.dish_price = dish_price;
    }

    /**
     * @return the dish_des
     */
    public String getDish_des() {
        return dish_des;
    }

    /**
     * @param dish_des the dish_des to set
     */
    public void setDish_des(String dish_des) {
        this.dish_des = dish_des;
    }

    /**
     * @return the dish_count
     */
    public String getDish_count() {
        return dish_count;
    }

    /**
     * @param dish_count the dish_count to set
     */
    public void setDish_count(String dish_count) {
        this.dish_count = dish_count;
    }


    
    
    
    /**
     * @return the limitBegin
     */
    public int getLimitBegin() {
        return limitBegin;
    }


    /**
     * @param limitBegin the limitBegin to set
     */
    public void setLimitBegin(int limitBegin) {
        this.limitBegin = limitBegin;
    }


    /**
     * @return the limitEnd
     */
    public int getLimitEnd() {
        return limitEnd;
    }


    /**
     * @param limitEnd the limitEnd to set
     */
    public void setLimitEnd(int limitEnd) {
        this.limitEnd = limitEnd;
    }


    /**
     * @return the num
     */
    public int getNum() {
        return num;
    }


    /**
     * @param num the num to set
     */
    public void setNum(int num) {
        this.num = num;
    }
}
