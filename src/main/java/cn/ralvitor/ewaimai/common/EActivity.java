/*
 * Base activity whose onCreate installs a MyCustomExceptionHandler for itself as the process-wide
 * default uncaught-exception handler.
 */
package cn.ralvitor.ewaimai.common;

import android.app.Activity;
import android.os.Bundle;

public class EActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new MyCustomExceptionHandler(this));
	}
}
