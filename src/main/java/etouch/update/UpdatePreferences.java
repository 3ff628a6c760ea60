/*
 * Lazily created singleton over the private "Update.db" SharedPreferences. It stores the
 * auto-check flag, the last update result string and the last notice message, shares one Editor
 * and commits after every write.
 */
package etouch.update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 软件更新设置数据类
 *
 */
public class UpdatePreferences {
	private String DB_NAME = "Update.db";
	private static UpdatePreferences instance;
	private Context context;
	SharedPreferences settings;// 软件更新SharedPreferences
	SharedPreferences.Editor editor;// 软件更新SharedPreferences

	private UpdatePreferences(Context context) {
		this.context = context;
		settings = this.context.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
	}

	/**
	 * Only the first caller's context is used; contexts passed by later callers are ignored.
	 */
	public static UpdatePreferences getInstance(Context context) {
		if (instance == null) {
			instance = new UpdatePreferences(context);
		}
		return instance;
	}

	public void setIsAutoCheckUpdate(boolean IsAutoCheckUpdate) {
		if (settings.contains("IsAutoCheckUpdate")) {
			// Removing and then putting in the same editor before commit leaves just the new
			// value.
			editor.remove("IsAutoCheckUpdate");
		}
		editor.putBoolean("IsAutoCheckUpdate", IsAutoCheckUpdate);
		editor.commit();
	}

	public boolean getIsAutoCheckUpdate() {
		// Defaults to true until a value is saved.
		return settings.getBoolean("IsAutoCheckUpdate", true);
	}

	public void setLastUpdateResult(String UpdateResult) {
		if (settings.contains("LastUpdateResult")) {
			editor.remove("LastUpdateResult");
		}
		editor.putString("LastUpdateResult", UpdateResult);
		editor.commit();
	}

	public String getLastUpdateResult() {
		// Defaults to "", which UpdateBean.stringToBean treats as nothing stored.
		return settings.getString("LastUpdateResult", "");
	}

	public void setLastNoticeMsg(String msg) {
		editor.putString("LastNoticeMsg", msg);
		editor.commit();
	}

	public String getLastNoticeMsg() {
		return settings.getString("LastNoticeMsg", "");
	}

}
