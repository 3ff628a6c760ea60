/*
 * Vertical LinearLayout that turns every adapter row into a child view, so a whole list can sit
 * inside a scrolling parent.
 */
package cn.ralvitor.ewaimai.unit.shop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * 放在ScrollView里的列表：每次设置适配器都按适配器重建所有子项
 */
public class LinearLayoutForListView extends LinearLayout {

	public LinearLayoutForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * Each call clears the children and builds every row anew without recycling; no observer is
	 * registered, so call again after the data changes.
	 */
	public void setAdpter(BaseAdapter adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
	}
}
