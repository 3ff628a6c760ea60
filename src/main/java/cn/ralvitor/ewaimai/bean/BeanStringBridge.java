/*
 * Pairs turning a bean into a string with rebuilding a BaseBean from one.
 */
package cn.ralvitor.ewaimai.bean;

public interface BeanStringBridge {
    public String beanToString();
    
    public BaseBean stringToBean(String dataStringFromCacheDatabase);
}
