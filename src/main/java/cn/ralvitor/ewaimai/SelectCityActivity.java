/*
 * Lets the user pick a city across three pages of a view flipper: hot cities, then provinces, then
 * the cities of one province. Each page's list is loaded from CityManager cursors and bound to its
 * ListView through handler messages 1 to 3. The "selectCityType" extra decides what a chosen city
 * does: 0 saves it and starts StartActivity, 1 switches the current city and broadcasts the
 * change, 2 returns its name to the caller. A location-update receiver posts message 4 so the GPS
 * label refreshes once a city name is known.
 */
package cn.ralvitor.ewaimai;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.ralvitor.ewaimai.bean.CityBean;
import cn.ralvitor.ewaimai.bean.ProvinceBean;
import cn.ralvitor.ewaimai.common.EActivity;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.common.LocationService;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.manager.CityManager;

import java.util.ArrayList;

public class SelectCityActivity extends EActivity {
	private TextView tv_gpsCity;
	private LinearLayout ll_hotCity, ll_province, ll_city;
	private ViewFlipper viewFlipper;
	private ListView lv_hotCity, lv_province, lv_city;
	private Button btn_showProvince;
	/**
	 * The hot-city and province lists are filled once and reused, while the city list is refilled
	 * each time a province is tapped.
	 */
	private ArrayList<CityBean> list_hotCity = new ArrayList<CityBean>();
	private ArrayList<CityBean> list_citys = new ArrayList<CityBean>();
	private ArrayList<ProvinceBean> list_provinces = new ArrayList<ProvinceBean>();
	/**
	 * Holds 0, 1 or 2 from the intent; any other value makes clickOnCity do nothing.
	 */
	private int selectCityType = 0;
	UpdateReceiver updateReceiver;
	/**
	 * Only forwards the location-update broadcast to handler message 4, which does the view
	 * update.
	 */
	class UpdateReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(GloableData.updateMyLocation_br)) {
				handler.sendEmptyMessage(4);
			}
		}
	}

	/**
	 * Messages 2 and 3 bind the adapter before calling showNextView, so the page is already filled
	 * when it slides in; message 1 does not flip because hot cities is the page shown first.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				lv_hotCity.setAdapter(new MyAdapter(list_hotCity,false));
				break;
			case 2: {
				lv_province.setAdapter(new MyAdapter(list_provinces, true));
				showNextView();
			}
				break;
			case 3: {
				lv_city.setAdapter(new MyAdapter(list_citys,false));
				showNextView();
			}
				break;
			case 4: {
				// Leaves the locating placeholder in place while the GPS city name is still empty.
				if(!GloableData.GpsCityName.equals("")){
					tv_gpsCity.setText(GloableData.GpsCityName);
				}
			}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_city_activity);
		// Defaults to 0 (the start-page behaviour) when the caller passes no extra.
		selectCityType = getIntent().getIntExtra("selectCityType", 0);
		updateReceiver = new UpdateReceiver();
		IntentFilter filter = new IntentFilter(GloableData.updateMyLocation_br);
		// Registered here and unregistered in onDestroy, so these two calls must stay paired.
		registerReceiver(updateReceiver, filter);
		Init();
	}

	public void Init() {
		tv_gpsCity = (TextView) findViewById(R.id.textView_gpsCity);
		ll_hotCity = (LinearLayout) findViewById(R.id.linearLayout_hotcity);
		ll_province = (LinearLayout) findViewById(R.id.linearLayout_province);
		ll_city = (LinearLayout) findViewById(R.id.linearLayout_city);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper1);
		lv_hotCity = (ListView) findViewById(R.id.listView1);
		lv_province = (ListView) findViewById(R.id.listView2);
		lv_city = (ListView) findViewById(R.id.listView3);
		btn_showProvince = (Button) findViewById(R.id.button1);
		// Both views share one listener type, which tells them apart by view id.
		btn_showProvince.setOnClickListener(onClick());
		tv_gpsCity.setOnClickListener(onClick());
		lv_hotCity.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					clickOnCity(list_hotCity.get(position));
			}
			
		});
		lv_province.setOnItemClickListener(new OnItemClickListener() {

			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Loading the province's cities ends with message 3, which also advances the
				// flipper to the city page.
				getProvinceCitys(list_provinces.get(position).proId);
			}
			
		});
		lv_city.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clickOnCity(list_citys.get(position));
			}
		});

		getHotCitys();
		// Shows a placeholder text until a GPS city name is known; message 4 replaces it later.
		if (GloableData.GpsCityName.equals("")) {
			tv_gpsCity.setText("正在定位...");
		} else {
			tv_gpsCity.setText(GloableData.GpsCityName);
		}
	}

	public OnClickListener onClick() {
		return new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.button1: {
					getProvinces();
				}
					break;
				case R.id.textView_gpsCity: {
					// Tapping the GPS label is a shortcut: the name is looked up in the city
					// table, and if no row matches (for example while still locating) nothing
					// happens.
					if (GloableData.GpsCityName != null) {
						CityBean cb = getCityByName(GloableData.GpsCityName);
						if (cb != null) {
							clickOnCity(cb);
						}
					}
				}
					break;
				}
			}
		};
	}

	public void getHotCitys() {
		// Only queries the database on the first call; message 1 is sent either way, so the
		// adapter is rebuilt from the cached list.
		if (list_hotCity.size() <= 0) {
			CityManager cm = CityManager.open(this);
			Cursor cur = cm.getHotCity();
			if (cur != null) {
				if (cur.moveToFirst()) {
					do {
						CityBean cb = new CityBean();
						// Columns are read by position: 0 city id, 1 city name, 2 province id.
						cb.cityId = cur.getInt(0);
						cb.cityName = cur.getString(1);
						cb.proId = cur.getInt(2);
						list_hotCity.add(cb);
					} while (cur.moveToNext());
				}
				cur.close();
			}
		}
		handler.sendEmptyMessage(1);
	}

	public void getProvinces() {
		// Provinces are cached like hot cities; message 2 rebinds the list and flips forward one
		// page.
		if (list_provinces.size() <= 0) {
			CityManager cm = CityManager.open(this);
			Cursor cur = cm.getAllProvince();
			if (cur != null) {
				if (cur.moveToFirst()) {
					do {
						ProvinceBean pb = new ProvinceBean();
						pb.proId = cur.getInt(0);
						pb.proName = cur.getString(1);
						list_provinces.add(pb);
					} while (cur.moveToNext());
				}
				cur.close();
			}
		}

		handler.sendEmptyMessage(2);
	}

	public void getProvinceCitys(int proId) {
		// Cleared first so the cities of a previously tapped province do not stay in the list.
		list_citys.clear();
		CityManager cm = CityManager.open(this);
		Cursor cur = cm.getAllCityByProId(proId);
		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					CityBean cb = new CityBean();
					cb.cityId = cur.getInt(0);
					cb.cityName = cur.getString(1);
					cb.proId = cur.getInt(2);
					list_citys.add(cb);
				} while (cur.moveToNext());
			}
			cur.close();
		}
		handler.sendEmptyMessage(3);

	}

	/**
	 * Returns the first matching row as a bean, or null when the cursor is null or empty; the
	 * cursor is closed on both paths.
	 */
	public CityBean getCityByName(String cityName) {
		CityManager cm = CityManager.open(this);
		Cursor cur = cm.getCityByCityName(cityName);
		if (cur != null) {
			if (cur.moveToFirst()) {
				CityBean cb = new CityBean();
				cb.cityId = cur.getInt(0);
				cb.cityName = cur.getString(1);
				cb.proId = cur.getInt(2);
				cur.close();
				return cb;
			}
			cur.close();
		}
		return null;
	}

	public ProvinceBean getProvinceById(int proId) {
		CityManager cm = CityManager.open(this);
		Cursor cur = cm.getProNameById(proId);
		if (cur != null) {
			if (cur.moveToFirst()) {
				ProvinceBean pb = new ProvinceBean();
				pb.proId = cur.getInt(0);
				pb.proName = cur.getString(1);
				cur.close();
				return pb;
			}
			cur.close();
		}
		return null;
	}

	/**
	 * Leaving the hot-city page slides vertically (bottom in, top out); going from provinces to
	 * cities slides horizontally (right in, left out).
	 */
	public void showNextView() {
		if (viewFlipper.getCurrentView() == ll_hotCity) {
			viewFlipper.setInAnimation(this, R.anim.push_bottom_in);
			viewFlipper.setOutAnimation(this, R.anim.push_top_out);
		} else {
			viewFlipper.setInAnimation(this, R.anim.push_right_in);
			viewFlipper.setOutAnimation(this, R.anim.push_left_out);
		}
		viewFlipper.showNext();
	}

	/**
	 * Mirrors showNextView: back to the hot-city page slides vertically, back to provinces slides
	 * horizontally.
	 */
	public void showPreView() {
		if (viewFlipper.getCurrentView() == ll_province) {
			viewFlipper.setInAnimation(this, R.anim.push_top_in);
			viewFlipper.setOutAnimation(this, R.anim.push_bottom_out);
		} else {
			viewFlipper.setInAnimation(this, R.anim.push_left_in);
			viewFlipper.setOutAnimation(this, R.anim.push_right_out);
		}
		viewFlipper.showPrevious();
	}

	public boolean onKeyDown(int keyCode, KeyEvent e) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On the city or province page, Back is consumed and only steps back one page.
			if (viewFlipper.getCurrentView() == ll_city) {
				showPreView();
				return true;
			} else if (viewFlipper.getCurrentView() == ll_province) {
				showPreView();
				return true;
			} else if (viewFlipper.getCurrentView() == ll_hotCity && selectCityType == 0) {
				// Type 0 stops LocationService, then falls through to the default Back handling.
				stopService(new Intent(this,LocationService.class));
			}else if(viewFlipper.getCurrentView() == ll_hotCity && selectCityType == 2){
				// Type 2 reports isExit so the caller can tell that no city was chosen.
				Intent resultIntent = new Intent();
				resultIntent.putExtra("isExit", true);
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
		}
		return super.onKeyDown(keyCode, e);
	}

	public void clickOnCity(CityBean cb) {
		// The province name falls back to an empty string when no row matches the city's province
		// id, and the same value goes into GloableData and the saved preferences.
		if (selectCityType == 0) //启动页
		{
			ProvinceBean pb = getProvinceById(cb.proId);
			GloableData.provincename = pb == null ? "" : pb.proName;
			Preferences.getInstance(SelectCityActivity.this).setCity(cb.cityId + "", cb.cityName, GloableData.provincename);
			GloableData.cityid = cb.cityId + "";
			GloableData.cityname = cb.cityName;
			startActivity(new Intent(SelectCityActivity.this, StartActivity.class));
			finish();
		}else if(selectCityType == 1) //切换城市
		{
			// Nothing is changed when the tapped city is already current, but RESULT_OK is still
			// returned.
			if (!GloableData.cityid.equals(cb.cityId + "")) 
			{
				// The update-location flag is true only when the chosen city equals the GPS city:
				// with GPS "A", choosing "A" gives true, while choosing "B" or having no GPS name
				// gives false.
				if (GloableData.GpsCityName.equals(""))
				{
					Preferences.getInstance(SelectCityActivity.this).setIsNeedUpdateLocation(false);
				}else{
					if(GloableData.GpsCityName.equals(cb.cityName)){
						Preferences.getInstance(SelectCityActivity.this).setIsNeedUpdateLocation(true);
					}else{
						Preferences.getInstance(SelectCityActivity.this).setIsNeedUpdateLocation(false);
					}
				}
				GloableData.cityid = cb.cityId + "";
				GloableData.cityname = cb.cityName;
				// Reset comes first so address fields from the previous city do not remain
				// alongside the new city and province.
				GloableData.nowAddressBean.reset();
				GloableData.nowAddressBean.city = cb.cityName;
				ProvinceBean pb = getProvinceById(cb.proId);
				GloableData.nowAddressBean.pro = pb==null?"":pb.proName;
				GloableData.provincename = GloableData.nowAddressBean.pro;
				Preferences.getInstance(SelectCityActivity.this).setCity(cb.cityId + "", cb.cityName, GloableData.nowAddressBean.pro);
				// Tells listeners of this action, this activity's own receiver included, that the
				// current city changed.
				sendBroadcast(new Intent(GloableData.updateMyLocation_br));// 发送广播，通知当前城市已更新
			}
			setResult(RESULT_OK);
			finish();
		}
		else if (selectCityType == 2) //返回所选城市名
		{
			Intent resultIntent = new Intent();
			resultIntent.putExtra("cityName", cb.cityName);
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
	}
	
	/**
	 * Copies only the display names at construction, so later changes to the source lists show
	 * only after a new adapter is made, which is why the handler builds a fresh one each time.
	 */
	class MyAdapter extends BaseAdapter{
		private Holder holder;
		private LayoutInflater inflater;
		private ArrayList<String> list = new ArrayList<String>();
		private boolean isProvince = false;
		@SuppressWarnings("unchecked")
		public MyAdapter(ArrayList list ,boolean isProvince){
			this.list.clear();
			this.isProvince = isProvince;
			if(this.isProvince){
				for (int i = 0; i < list.size(); i++) {
					this.list .add(((ProvinceBean)list.get(i)).proName);
				}
			}else{
				for (int i = 0; i < list.size(); i++) {
					this.list .add(((CityBean)list.get(i)).cityName);
				}
			}
		}
		public int getCount() {
			return list.size();
		}
		/**
		 * Returns the position instead of a bean; the item listeners index the activity's lists
		 * directly by position.
		 */
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			inflater = LayoutInflater.from(SelectCityActivity.this);
			// Rows are inflated once and then recycled, with their views cached in a Holder stored
			// as the tag.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.select_city_activity_item,null);
				holder = new Holder();
				holder.tv = (TextView) convertView.findViewById(R.id.textView1);
				holder.img = (ImageView) convertView.findViewById(R.id.imageView1);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			holder.tv.setText(list.get(position));
			// The image shows only on province rows and is hidden on city rows.
			holder.img.setVisibility(isProvince?View.VISIBLE:View.GONE);
			return convertView;
		}
	}
	class Holder{
		public TextView tv;
		public ImageView img;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null-checked so teardown does not touch a receiver that was never created.
		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
		}
	}
	
}
