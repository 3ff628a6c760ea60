/*
 * Holds a result status and a public list of SupportCityBean entries. Both conversion methods
 * return null, so this bean has no text form.
 */
package cn.ralvitor.ewaimai.bean;

import java.util.ArrayList;

/**
 * 目前支持城市列表bean
 *
 */
public class SupportCityListBean extends BaseBean {

	/**
	 * 返回状态
	 */
	private String resultStatus = "";
	/**
	 * Public and mutable; callers add entries directly.
	 */
	public ArrayList<SupportCityBean> list = new ArrayList<SupportCityBean>();

	public String getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(String resultStatus) {
		this.resultStatus = resultStatus;
	}

	@Override
	public String beanToString() {
		return null;
	}

	@Override
	public BaseBean stringToBean(String dataStringFromCacheDatabase) {
		return null;
	}

}
