/*
 * Shows the last system notice saved by the update component. onCreate parses the stored update
 * result into an UpdateBean before Init, because Init needs it to fill the notice text and to
 * decide whether the see-more button row is visible. Clicking the button opens the bean's
 * noticeurl with ACTION_VIEW.
 */
package cn.ralvitor.ewaimai.unit.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.common.EActivity;

import etouch.update.UpdateBean;
import etouch.update.UpdatePreferences;

public class SystemMsgActivity extends EActivity {

	private TextView tv_text;
	private Button btn_seeMore;
	private LinearLayout ll_btnLayout;

	UpdateBean lastub;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_msg_activity);
		lastub = new UpdateBean();
		lastub.stringToBean(UpdatePreferences.getInstance(SystemMsgActivity.this).getLastUpdateResult());
		Init();
	}

	public void Init() {
		tv_text = (TextView) findViewById(R.id.textView2);
		btn_seeMore = (Button) findViewById(R.id.Button01);
		ll_btnLayout = (LinearLayout) findViewById(R.id.LinearLayout02);
		btn_seeMore.setOnClickListener(onClick());
		tv_text.setText(lastub.noticemsg);
		// The row is hidden when the bean has an empty notice URL, so the button can only be
		// tapped when an address is set.
		if (lastub.noticeurl.equals("")) {
			ll_btnLayout.setVisibility(View.GONE);
		} else {
			ll_btnLayout.setVisibility(View.VISIBLE);
		}
	}

	public View.OnClickListener onClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.Button01:
					Uri uri = Uri.parse(lastub.noticeurl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					break;
				default:
					break;
				}
			}
		};
	}
}
