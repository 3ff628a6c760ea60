/*
 * Gives every bean the string bridge contract and a default cache key of "-1".
 */
package cn.ralvitor.ewaimai.bean;

public abstract class BaseBean implements BeanStringBridge {
    public String getCacheKey() {
        return "-1";
    }
}
