/*
 * Holds one dish line of an order (price, count, name, id) as strings and turns it into a
 * delimited text record instead of JSON. Each field is written as its key, the marker #1FKING8#,
 * the value, and then #2FKING8#. stringToBean splits on these two markers.
 */
package cn.ralvitor.ewaimai.bean;

public class OrderDishConBean extends BaseBean{
	private String price,count,name,id;

	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getCount() {
		return count;
	}
	public void setCount(String count) {
		this.count = count;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String beanToString() {
		StringBuffer sb = new StringBuffer();
		// The price key is "pirce" here and in stringToBean, and the two must match for price to
		// read back. A null field is written as the text "null".
		sb.append("pirce"+"#1FKING8#"+getPrice()+"#2FKING8#");
		sb.append("count"+"#1FKING8#"+getCount()+"#2FKING8#");
		sb.append("name"+"#1FKING8#"+getName()+"#2FKING8#");
		sb.append("id"+"#1FKING8#"+getId()+"#2FKING8#");
		return sb.toString();
	}
	@Override
	public OrderDishConBean stringToBean(String dataStringFromCacheDatabase) {
		// Builds and returns a new object and leaves this one unchanged. A record with no value
		// part, such as "id#1FKING8#", throws inside the try and leaves that field null. A null
		// argument throws NullPointerException here.
		String array[] = dataStringFromCacheDatabase.split("#2FKING8#");
		OrderDishConBean odcb = new OrderDishConBean();
		for(String s:array){
			try{
				if(s.startsWith("pirce")){
					odcb.setPrice(s.split("#1FKING8#")[1]);
				}else if(s.startsWith("count")){
					odcb.setCount(s.split("#1FKING8#")[1]);
				}else if(s.startsWith("name")){
					odcb.setName(s.split("#1FKING8#")[1]);
				}else if(s.startsWith("id")){
					odcb.setId(s.split("#1FKING8#")[1]);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return odcb;
	}
}
