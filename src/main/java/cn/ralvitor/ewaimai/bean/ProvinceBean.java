package cn.ralvitor.ewaimai.bean;

/**
 * 省份Bean
 *
 */
public class ProvinceBean {
	/**
	 * 省份Id
	 */
	public int proId = 0;
	/**
	 * 省份名称
	 */
	public String proName = "";
}
