/*
 * Holds the result of an automatic login as three public strings, resultStatus, uid and authKey,
 * each starting empty, and reports a fixed cache key.
 */
package cn.ralvitor.ewaimai.bean;

public class AutoLoginBean extends BaseBean {
    /**
     * 结果状态
     */
    public String resultStatus = "";
    
    /**
     * 用户Id
     */
    public String uid = "";
    
    /**
     * 身份验证密钥
     */
    public String authKey = "";
    
    
    /* (non-Javadoc)
     * @see cn.ralvitor.ewaimai.bean.BaseBean#getCacheKey()
     */
    @Override
    public String getCacheKey() {
        // Every instance reports this same key, replacing the "-1" that BaseBean returns by
        // default.
        return "AutoLogin";
    }


    /* (non-Javadoc)
     * @see cn.ralvitor.ewaimai.bean.BeanStringBridge#beanToString()
     */
    @Override
    public String beanToString() {
        return null;
    }

    /* (non-Javadoc)
     * @see cn.ralvitor.ewaimai.bean.BeanStringBridge#stringToBean(java.lang.String)
     */
    @Override
    public BaseBean stringToBean(String dataStringFromCacheDatabase) {
        return null;
    }
}
