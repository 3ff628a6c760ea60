/*
 * Plain holder that pairs a contact name and phone with an AddressBean. It does not extend
 * BaseBean and has no JSON methods of its own.
 */
package cn.ralvitor.ewaimai.bean;

/**
 * 一条历史送餐地址：联系人、电话和地址
 */
public class HistoryAddressBean {
	private String contact_name = "";
	private String contact_phone = "";
	/**
	 * Starts as an empty AddressBean rather than null.
	 */
	private AddressBean address = new AddressBean();

	public String getContact_name() {
		return contact_name;
	}

	public void setContact_name(String contact_name) {
		this.contact_name = contact_name;
	}

	public String getContact_phone() {
		return contact_phone;
	}

	public void setContact_phone(String contact_phone) {
		this.contact_phone = contact_phone;
	}

	public AddressBean getAddress() {
		return address;
	}

	public void setAddress(AddressBean address) {
		this.address = address;
	}
}
