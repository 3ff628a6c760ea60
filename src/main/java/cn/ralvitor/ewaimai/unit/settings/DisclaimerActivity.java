/*
 * Shows the disclaimer screen; all of its content comes from the setting_disclaimer layout, with
 * no behaviour added in code.
 */
package cn.ralvitor.ewaimai.unit.settings;

import android.os.Bundle;

import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.common.EActivity;

/**
 * 免责声明界面
 * 
 */
public class DisclaimerActivity extends EActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_disclaimer);

	}

}
