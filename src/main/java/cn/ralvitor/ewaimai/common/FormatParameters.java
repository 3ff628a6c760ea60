/*
 * Converts between a Hashtable of request parameters and a key=value& string, and formats a float
 * with one decimal place.
 */
package cn.ralvitor.ewaimai.common;

import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;

public class FormatParameters {

	public static String getParametersToString(Hashtable<String, String> parameters) {
		
		// This writes gzip=1 into the caller's own table. Pair order follows Hashtable
		// enumeration, not insertion order, and the output ends with a trailing '&'.
		parameters.put("gzip", "1");
		Enumeration<String> e_key = parameters.keys();
		
		StringBuffer sb = new StringBuffer();
		while (e_key.hasMoreElements()) {
			String key = e_key.nextElement();
			sb.append(key + "=" + parameters.get(key) + "&");
		}
		return sb.toString();
	}
	
	public static Hashtable<String, String> getStringToParameters(String parameters) {
		
		Hashtable<String, String> hashparam = new Hashtable<String, String>();
		
		String[] pkgeParam = parameters.split("&");
		
		for(int i=0;i<pkgeParam.length;i++) {
			String[] pkgeIndParam = pkgeParam[i].split("=");
			// Only the first value part is kept: "a=b=c" stores "b", and a bare "k" stores an
			// empty string.
			hashparam.put(pkgeIndParam[0], pkgeIndParam.length > 1 ? pkgeIndParam[1] : "");
		}
		return hashparam;
		
	}
	
	public static String formatFloat(float temp){
        DecimalFormat df = new DecimalFormat("#.0");
        return df.format(temp);
	}
}
