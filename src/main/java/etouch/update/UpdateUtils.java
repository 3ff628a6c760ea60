/*
 * Runs an update check synchronously through UpdateSax and keeps the result in the static ub,
 * which all instances share.
 */
package etouch.update;

import android.content.Context;

public class UpdateUtils {

	public static UpdateBean ub = new UpdateBean();

	public  UpdateBean CheckUpdate(Context v) {
		UpdateSax us = new UpdateSax();
		us.parserUpdateXml(v);
		ub = us.getResult();
		return ub;
	}
}
