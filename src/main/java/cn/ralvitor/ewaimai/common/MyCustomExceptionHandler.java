/*
 * Crash handler: on any uncaught exception it shows a short toast asking the user to reopen the
 * app, then kills the current process. It keeps the default handler that was set when it was
 * constructed.
 */
package cn.ralvitor.ewaimai.common;

import android.content.Context;
import android.os.Process;
import android.widget.Toast;

public class MyCustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultUEH;
	private Context ctx=null;
	public MyCustomExceptionHandler(Context c) {
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		ctx=c;
	}

	public void uncaughtException(Thread t, Throwable e) {
		Toast.makeText(ctx, "应用程序异常,请重新进入", Toast.LENGTH_SHORT).show();
		Process.killProcess(Process.myPid());
		defaultUEH.uncaughtException(t, e);
	}
}
