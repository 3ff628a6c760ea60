/*
 * Holds the dishes being ordered from one shop, running totals of count and price, delivery
 * details and a people count. beanToString stores the list as JSON, including each dish's
 * limitNum. beanToCommitString builds a second JSON that formats the price, drops limitNum and
 * keeps only dishes with a positive count. Shop name, contact, phone, time, address and note are
 * in neither JSON. The setAdd/setRem methods change the totals by a delta and never touch the
 * list, so callers must keep the totals in step with the dish counts.
 */
package cn.ralvitor.ewaimai.bean;

import cn.ralvitor.ewaimai.common.FormatParameters;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListBean extends BaseBean{
	@Override
	public String getCacheKey() {
		return "OrderList";
	}
	/**
	 * people starts at 1 and the totals at zero; only the setters and delta methods below change
	 * them.
	 */
	private int allCount=0,people=1;
	private float totalPrice=0;
	private String shopName="",shopId="",contact="",ph="",time="",addr="",note="";
	private ArrayList<DishBean> al_OrderList = new ArrayList<DishBean>();
	@Override
	public String beanToString() {
		JSONObject json = new JSONObject();
		try {
			// The float and int go in as JSON values, and stringToBean reads them back as text
			// before parsing them.
			json.put("totalprice", totalPrice);
			json.put("totalcount", allCount);
			JSONArray list = new JSONArray();
			
			for(DishBean db:al_OrderList){
				JSONObject sub = new JSONObject();
				sub.put("price", db.getDish_price());
				sub.put("count", db.getOrder_count());
				sub.put("name", db.getDish_name());
				sub.put("id", db.getDish_id());
				sub.put("limitNum", db.getNum());
				
				list.put(sub);
			}
			
			json.put("list", list);
			json.put("people", people);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	@Override
	public BaseBean stringToBean(String dataStringFromCacheDatabase) {
		JSONObject json;
		try {
			// Fills this object in place and returns null, so callers must keep their own
			// reference. Dishes are appended to al_OrderList without clearing it, so loading twice
			// into one instance lists each dish twice. A missing key throws JSONException, which
			// is only printed. A count or limitNum that is not an integer throws
			// NumberFormatException, which this catch does not handle.
			json = new JSONObject(dataStringFromCacheDatabase);
			totalPrice = Float.parseFloat(json.getString("totalprice"));
			allCount = Integer.parseInt(json.getString("totalcount"));
			people = json.getInt("people");
			JSONArray list = json.getJSONArray("list");
			for(int i=0;i<list.length();i++){
				DishBean db = new DishBean();
				db.setDish_name(list.getJSONObject(i).getString("name"));
				db.setDish_price(list.getJSONObject(i).getString("price"));
				db.setDish_id(list.getJSONObject(i).getString("id"));
				db.setOrder_count(Integer.parseInt(list.getJSONObject(i).getString("count")));
				db.setNum(Integer.parseInt(list.getJSONObject(i).getString("limitNum")));
				al_OrderList.add(db);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	public String beanToCommitString(){
		JSONObject json = new JSONObject();
		try {
			// The price goes through FormatParameters.formatFloat here, while beanToString puts
			// the raw float.
			json.put("totalprice", FormatParameters.formatFloat(totalPrice));
			json.put("totalcount", allCount);
			JSONArray list = new JSONArray();
			
			for(DishBean db:al_OrderList){
				int count = db.getOrder_count();
				// Dishes with a count of 0 or less are left out. For example, counts 2, 0, 1
				// produce two entries, while totalcount is copied as it stands.
				if(count>0){
					JSONObject sub = new JSONObject();
					sub.put("price", db.getDish_price());
					sub.put("count", db.getOrder_count());
					sub.put("name", db.getDish_name());
					sub.put("id", db.getDish_id());
					
					list.put(sub);
				}
			}
			
			json.put("list", list);
			json.put("people", people);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	public int getAllCount() {
		return allCount;
	}
	public void setAllCount(int allCount) {
		this.allCount = allCount;
	}
	public float getTotalPrice() {
		return totalPrice;
	}
	public void setTotalPrice(float totalPrice) {
		this.totalPrice = totalPrice;
	}
	public String getShopName() {
		return shopName;
	}
	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
	public String getShopId() {
		return shopId;
	}
	public void setShopId(String shopId) {
		this.shopId = shopId;
	}
	/**
	 * Adds num to allCount, and setRemAllCount subtracts it, with no lower bound: allCount 3 with
	 * setAddAllCount(2) gives 5, and setRemAllCount(6) then gives -1.
	 */
	public void setAddAllCount(int num){
		this.allCount+=num;
	}
	public void setRemAllCount(int num){
		this.allCount-=num;
	}
	/**
	 * Repeated float adds and subtracts can leave rounding residue; adding 0.1f ten times does not
	 * give exactly 1.0f.
	 */
	public void setAddTotalPrice(float num){
		this.totalPrice+=num;
	}
	public void setRemTotalPrice(float num){
		this.totalPrice-=num;
	}
	/**
	 * Returns the live list, so edits made through it change what both JSON methods write.
	 */
	public ArrayList<DishBean> getAl_OrderList() {
		return al_OrderList;
	}
	public void setAl_OrderList(ArrayList<DishBean> al_OrderList) {
		this.al_OrderList = al_OrderList;
	}
	public int getPeople() {
		return people;
	}
	public void setPeople(int people) {
		this.people = people;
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
	
	
}
