/*
 * Shows a page whose title and address come from the intent extras "title" and "linkUrl". The
 * WebView is built in code with JavaScript on and appended to the title's parent layout, where it
 * fills the remaining space.
 */
package cn.ralvitor.ewaimai;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ewaimai.common.EActivity;

/**
 * 显示广告的网页：标题title，地址linkUrl
 */
public class WebViewActivity extends EActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		Bundle b = getIntent().getExtras();
		TextView tv_title = (TextView) findViewById(R.id.webview_title_name);
		tv_title.setText(b == null ? "" : b.getString("title"));
		WebView webView = new WebView(this);
		// A plain WebViewClient keeps link clicks inside this view instead of handing them to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		((ViewGroup) tv_title.getParent()).addView(webView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		// Without extras or a linkUrl nothing loads and the view stays blank.
		if (b != null && b.getString("linkUrl") != null)
			webView.loadUrl(b.getString("linkUrl"));
	}
}
