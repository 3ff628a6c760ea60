/*
 * Holds one order: its id, shop, numeric status with a status note, dish description, contact
 * details, times and note. beanToString writes each field into a JSON object under a key of the
 * same name. stringToBean reads those same keys back into this instance and returns it. OrderBean
 * uses this pair to store each element of its order list.
 */
package cn.ralvitor.ewaimai.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderOrderBean extends BaseBean {

	private String id;//订单ID
	private String shopname;//店铺名称
	private String shopid;//商家ID
	/**
	 * Unlike the other fields, sta is an int, so it is always written (0 if never set) and read
	 * with getInt.
	 */
	private int sta;//订单状态
	private String stanote;//状态描述
	private String dishorder;//菜品订单描述
	private String contact;//预定人
	private String ph;//电话
	private String time;//预定时间
	private String addr;//送达地址
	private String note;//留言
	private String comdate;//下单日期
	private String update;//修改时间
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getShopname() {
		return shopname;
	}
	public void setShopname(String shopname) {
		this.shopname = shopname;
	}
	public String getShopid() {
		return shopid;
	}
	public void setShopid(String shopid) {
		this.shopid = shopid;
	}
	public int getSta() {
		return sta;
	}
	public void setSta(int sta) {
		this.sta = sta;
	}
	public String getStanote() {
		return stanote;
	}
	public void setStanote(String stanote) {
		this.stanote = stanote;
	}
	public String getDishorder() {
		return dishorder;
	}
	public void setDishorder(String dishorder) {
		this.dishorder = dishorder;
	}
	public String getContact() {
		return contact;
	}
	public void setContact(String contact) {
		this.contact = contact;
	}
	public String getPh() {
		return ph;
	}
	public void setPh(String ph) {
		this.ph = ph;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getAddr() {
		return addr;
	}
	public void setAddr(String addr) {
		this.addr = addr;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public String getComdate() {
		return comdate;
	}
	public void setComdate(String comdate) {
		this.comdate = comdate;
	}
	public String getUpdate() {
		return update;
	}
	public void setUpdate(String update) {
		this.update = update;
	}
	@Override
	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", getId());
			obj.put("shopname", getShopname());
			obj.put("shopid", getShopid());
			obj.put("sta", getSta());
			obj.put("stanote", getStanote());
			obj.put("dishorder", getDishorder());
			obj.put("contact", getContact());
			obj.put("ph", getPh());
			obj.put("time", getTime());
			obj.put("addr", getAddr());
			obj.put("note", getNote());
			obj.put("comdate", getComdate());
			obj.put("update", getUpdate());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
	@Override
	public BaseBean stringToBean(String data) {
		// A null field has no key (JSONObject drops it), so it reads back as null; the fields
		// after it are still read.
		if(data != null){
			try {
				// Text that is not a JSON object throws here, and every field keeps its earlier
				// value.
				JSONObject obj = new JSONObject(data);
				setId(obj.optString("id", null));
				setShopname(obj.optString("shopname", null));
				setShopid(obj.optString("shopid", null));
				// sta is required. If it is missing or not a number, getInt throws and the catch
				// skips every field after it, which keep their earlier values.
				setSta(obj.getInt("sta"));
				setStanote(obj.optString("stanote", null));
				setDishorder(obj.optString("dishorder", null));
				setContact(obj.optString("contact", null));
				setPh(obj.optString("ph", null));
				setTime(obj.optString("time", null));
				setAddr(obj.optString("addr", null));
				setNote(obj.optString("note", null));
				setComdate(obj.optString("comdate", null));
				setUpdate(obj.optString("update", null));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Returns this in every case, including null data or a parse failure.
		return this;
	}
}
