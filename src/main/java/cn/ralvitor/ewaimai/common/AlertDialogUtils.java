/*
 * Shows a dialog with the alertdialog layout, puts the title and message into its two text views,
 * lets a touch outside close it, and returns it already showing.
 */
package cn.ralvitor.ewaimai.common;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import cn.ralvitor.ewaimai.R;

public class AlertDialogUtils {

	public static AlertDialog createAlertDialog(Context context,String title,String info){		
    	AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.show();
		dlg.setContentView(R.layout.alertdialog);
		TextView msgalert = (TextView) dlg.findViewById(R.id.alertmeg);
		TextView alert = (TextView) dlg.findViewById(R.id.text);
		msgalert.setText(title);
		alert.setText(info);
		dlg.setCanceledOnTouchOutside(true);
		return dlg;
	}
}
