/*
 * Carries one update-check result and round-trips it through JSON. beanToString() writes all ten
 * fields under their own names and stringToBean() reads them back, so the output of one is valid
 * input to the other.
 */
package etouch.update;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 版本更新业务类
 * 
 */
public class UpdateBean {

	public String status = "";// 状态
	public String appname = "";// 应用名称
	public String versionname = "";// 版本号
	public String versiondescription = "";// 版本描述
	public String resoucreurl = "";// 下载地址apk
	public String must = "";// 是否必须更新
	public String noticemsg = "";// 公告
	public String noticeurl = "";// 公告URL
	/**
	 * Stays -1 when no code was parsed or stored.
	 */
	public int vesioncode = -1;// 版本编号
	public int flag = 1;// 更新状态
	

	public String beanToString() {
		JSONObject jsonobject = new JSONObject();

		try {
			jsonobject.put("status", status);
			jsonobject.put("appname",appname);
			jsonobject.put("must",must);
			jsonobject.put("versionname",versionname);
			jsonobject.put("versiondescription",versiondescription);
			jsonobject.put("resoucreurl",resoucreurl);
			jsonobject.put("noticemsg",noticemsg);
			jsonobject.put("noticeurl",noticeurl);
			jsonobject.put("vesioncode",vesioncode);
			jsonobject.put("flag",flag);			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonobject.toString();
	}

	public void stringToBean(String jsonobjStr) {
		// Null or empty input leaves every field unchanged.
		if(jsonobjStr==null||jsonobjStr.equals(""))
		{
			return ;
		}
			try {
				JSONObject jsonobject = new JSONObject(jsonobjStr);
				// getString/getInt throw on a missing key, and the catch stops the reads there.
				// Fields read before that key are updated and later ones keep their old values;
				// for example, JSON without "must" updates only status and appname.
				status = jsonobject.getString("status");
				appname = jsonobject.getString("appname");
				must = jsonobject.getString("must");
				versionname = jsonobject.getString("versionname");
				versiondescription = jsonobject.getString("versiondescription");
				resoucreurl = jsonobject.getString("resoucreurl");
				noticemsg = jsonobject.getString("noticemsg");
				noticeurl = jsonobject.getString("noticeurl");
				vesioncode = jsonobject.getInt("vesioncode");
				flag = jsonobject.getInt("flag");
			} catch (JSONException e) {
				e.printStackTrace();
		}

	}

}
