/*
 * Handler contract: getResult yields the parsed BaseBean, and storeDataBean takes one and returns
 * a boolean.
 */
package cn.ralvitor.ewaimai.xmlparser;

import cn.ralvitor.ewaimai.bean.BaseBean;

/**
 * @Description 提供获取所有接口数据的方法
 *
 */
public interface XmlParserFactory {

	public abstract BaseBean getResult();

	public abstract boolean storeDataBean(BaseBean dataObject);

}
