/*
 * Holds an order's total price, people count and dish lines as plain state. Both conversion
 * methods return null, so this bean has no text form.
 */
package cn.ralvitor.ewaimai.bean;

import java.util.ArrayList;

public class OrderDishListBean  extends BaseBean{

	private String totalprice,people;
	private ArrayList<OrderDishConBean> odcbList = new ArrayList<OrderDishConBean>();
	public String getTotalprice() {
		return totalprice;
	}
	public void setTotalprice(String totalprice) {
		this.totalprice = totalprice;
	}
	public String getPeople() {
		return people;
	}
	public void setPeople(String people) {
		this.people = people;
	}
	/**
	 * Returns the live list, so changes made through it change this bean.
	 */
	public ArrayList<OrderDishConBean> getOdcbList() {
		return odcbList;
	}
	public void setOdcbList(ArrayList<OrderDishConBean> odcbList) {
		this.odcbList = odcbList;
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
