/*
 * ListActivity base that, on create, sets MyCustomExceptionHandler as the default handler for
 * uncaught exceptions on every thread.
 */
package cn.ralvitor.ewaimai.common;

import android.app.ListActivity;
import android.os.Bundle;

public class EListActivity extends ListActivity {

	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new MyCustomExceptionHandler(this));
	}
}
