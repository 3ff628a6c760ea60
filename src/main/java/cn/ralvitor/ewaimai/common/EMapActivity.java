/*
 * Does the same as EActivity for map screens: its onCreate installs MyCustomExceptionHandler as
 * the default uncaught-exception handler.
 */
package cn.ralvitor.ewaimai.common;

import android.os.Bundle;

import com.mapabc.mapapi.MapActivity;

public class EMapActivity extends MapActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new MyCustomExceptionHandler(this));
	}
}
