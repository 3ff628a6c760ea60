package cn.ralvitor.ewaimai.bean;

/**
 * 在线菜单分类实体类
 */
public class DishTypeBean {
    /**
     * 分类ID
     */
    private String dishTypeId = "";
    
    /**
     * 分类名称
     */
    private String dishTypeName = "";
    
    /**
     * 分类已选数量
     */
    private int typeSelectedNum = 0;
    
    /**
     * 分类总数量
     */
    private int typeDishNum = 0;
    
    
    /**
     * 分类中的菜品列表
     */
    private DishListBean type_dishList = new DishListBean();


    /**
     * @return the dishTypeId
     */
    public String getDishTypeId() {
        return dishTypeId;
    }


    /**
     * @param dishTypeId the dishTypeId to set
     */
    public void setDishTypeId(String dishTypeId) {
        this.dishTypeId = dishTypeId;
    }


    /**
     * @return the dishTypeName
     */
    public String getDishTypeName() {
        return dishTypeName;
    }


    /**
     * @param dishTypeName the dishTypeName to set
     */
    public void setDishTypeName(String dishTypeName) {
        this.dishTypeName = dishTypeName;
    }


    /**
     * @return the typeSelectedNum
     */
    public int getTypeSelectedNum() {
        return typeSelectedNum;
    }


    /**
     * @param typeSelectedNum the typeSelectedNum to set
     */
    public void setTypeSelectedNum(int typeSelectedNum) {
        this.typeSelectedNum = typeSelectedNum;
    }


    /**
     * @return the typeDishNum
     */
    public int getTypeDishNum() {
        return typeDishNum;
    }


    /**
     * @param typeDishNum the typeDishNum to set
     */
    public void setTypeDishNum(int typeDishNum) {
        this.typeDishNum = typeDishNum;
    }
    
    
    /**
     * 设置分类已选数组++
     */
    public void setAddTypeSelectedNum(int typeSelectedNum) {
        // Adds to the current count; a negative argument lowers it.
        this.typeSelectedNum += typeSelectedNum;
    }
    
    
    /**
     * 设置分类已选数组--
     */
    public void setRemTypeSelectedNum(int typeSelectedNum) {
        // Nothing stops the count going below zero.
        this.typeSelectedNum -= typeSelectedNum;
    }


    /**
     * @return the type_dishList
     */
    public DishListBean getType_dishList() {
        return type_dishList;
    }


    /**
     * @param type_dishList the type_dishList to set
     */
    public void setType_dishList(DishListBean type_dishList) {
        // Replaces the list without releasing the old one's bitmaps.
        this.type_dishList = type_dishList;
    }
    
    
    /**
     * 释放内存用
     */
    public void release () {
        // Passes release on to the dish list so its bitmaps are recycled.
        if (type_dishList != null) {
            type_dishList.release();
        }
    }
}
