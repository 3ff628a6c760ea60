/*
 * Lets the user pick a new location on a map and commit it as the app-wide current address and
 * city. On start the map centres on the global current address, or on a fallback point at zoom 5
 * when either coordinate is zero, and a city picker opens at once. A picked city is
 * forward-geocoded on a worker thread and the map moves there. Taps move the marker and enable OK,
 * which reverse-geocodes the point on a worker thread and lists candidate addresses. Choosing one
 * resolves its city through CityManager, and only a matched city is written to GloableData and
 * Preferences; threads reach the UI through the handler's arg1 codes.
 */
package cn.ralvitor.ewaimai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.ralvitor.ewaimai.bean.AddressBean;
import cn.ralvitor.ewaimai.common.EMapActivity;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.common.ListDialog;
import cn.ralvitor.ewaimai.common.LocationService;
import cn.ralvitor.ewaimai.common.MapOverlay;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.manager.CityManager;
import cn.ralvitor.ewaimai.manager.OtherManager;

import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.Geocoder;
import com.mapabc.mapapi.MapController;
import com.mapabc.mapapi.MapView;
import com.mapabc.mapapi.Projection;

import java.util.ArrayList;
import java.util.List;

public class ChangeMyLocationActivity extends EMapActivity  {
	private MapView mapView;
	private MapOverlay mapOverlay;
	private MapController mapController;
	private ProgressDialog pdialog;
	private ListDialog listDialog;
	private Button btn_resetMyLocation;
	private Button btn_ok;
	
	/**
	 * Marked point in degrees; Back compares it with the global address to detect an unsaved move.
	 */
	private double newPoint_la = 0;
	private double newPoint_lo = 0;
	
	//选择输入相关参数
	private AddressBean nowAddressBean = new AddressBean();
	/**
	 * Filled by changeToTheCity from the first matching row and read only when handler code 3
	 * commits.
	 */
	private String nowCityId = "";
	private String nowCityName = "";
	/**
	 * Written by the reverse-geocode worker thread, then read on the UI thread by handler code 2
	 * and its dialog clicks.
	 */
	private ArrayList<AddressBean>myAddress = new ArrayList<AddressBean>();
	
	//声音效果
	SoundPool soundpool;
	/**
	 * Id returned by load, played on every marker redraw.
	 */
	int soundId = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_mylocation_activity);
		newPoint_la = GloableData.nowAddressBean.lat;
		newPoint_lo = GloableData.nowAddressBean.lon;
		nowAddressBean = GloableData.nowAddressBean;
		
		pdialog = new ProgressDialog(this);
		
        soundpool = new SoundPool(2, AudioManager.STREAM_MUSIC,100);  //第1个参数为同时播放数据流的最大个数，第二数据流类型，第3为声音质量
        soundId = soundpool.load(ChangeMyLocationActivity.this, R.raw.chopwood, 1); //加载音频  
		Init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		soundpool.release();
	}
    
	public void Init() {
		btn_ok = (Button) findViewById(R.id.button_ok);
		btn_ok.setOnClickListener(onClick());
		btn_resetMyLocation = (Button) findViewById(R.id.button_reset);
		btn_resetMyLocation.setOnClickListener(onClick());
		mapView = (MapView) findViewById(R.id.MapView01);
		mapView.setBuiltInZoomControls(true);
		mapView.displayZoomControls(true);
		// OK stays disabled until a tap or a city move produces a point to confirm.
		btn_ok.setEnabled(false);
		
		mapController = mapView.getController();
		mapController.setZoom(16);
		mapView.setOnTouchListener(new OnTouchListener(){
			private float down_x = 0;
			private float down_y = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float now_x = event.getX();
				float now_y = event.getY();
				// A release within 10 px of the press counts as a tap. Larger moves are pans and leave the marker alone.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					down_x = now_x;
					down_y = now_y;
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					if(Math.abs(down_x - now_x) < 10 && Math.abs(down_y - now_y) < 10 ) {
						Projection projection = mapView.getProjection();
						// Pixels are converted through the current projection, so the same screen
						// spot gives different coordinates after panning or zooming.
						GeoPoint newPoint = projection.fromPixels((int) event.getX(), (int) event.getY());
						DrawShopOnMap(newPoint);
						// The E6 integer is scaled back to degrees, e.g. 34761923 becomes about
						// 34.761923.
						newPoint_la = (float) newPoint.getLatitudeE6() / 1E6;
						newPoint_lo = (float) newPoint.getLongitudeE6() / 1E6;
						btn_ok.setEnabled(true);
					}					
				}
				// Returning false leaves the event to the MapView, so panning and the zoom
				// controls keep working.
				return false;
			}
		});
		
		// A zero in either coordinate is treated as having no known location.
		if(newPoint_la == 0 || newPoint_lo == 0){
			//改变默认显示中国地图
			newPoint_la = 34.761923;
			newPoint_lo = 113.642120;
			mapController.setZoom(5);
		}
		// Degrees become E6 integers, e.g. 34.761923 * 1E6 gives 34761923.
		GeoPoint point = new GeoPoint((int) (newPoint_la * 1E6),(int) (newPoint_lo * 1E6));//定位的话，就直接用定位的经纬度
		DrawShopOnMap(point);
		
		// The city picker opens on every start with type 2; its answer returns to onActivityResult
		// under request code 1.
		Intent in = new Intent(ChangeMyLocationActivity.this,SelectCityActivity.class);
		in.putExtra("selectCityType", 2);
		startActivityForResult(in, 1);
	}
	
	public OnClickListener onClick() {
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.button_ok:
					getAddressByGps(ChangeMyLocationActivity.this,newPoint_la,newPoint_lo);
					break;
				case R.id.button_reset:
					// Reset returns to the global address and disables OK, since nothing new
					// remains to confirm.
					newPoint_la = GloableData.nowAddressBean.lat;
					newPoint_lo = GloableData.nowAddressBean.lon;
					DrawShopOnMap(new GeoPoint((int) (newPoint_la * 1E6),(int) (newPoint_lo * 1E6)));
					btn_ok.setEnabled(false);
					break;
				}
			}
		};
	}

	/**
	 * 添加地图的覆盖物
	 * @param geo
	 */

	private void DrawShopOnMap(GeoPoint geo) {
		mapController.animateTo(geo);// 设置地图中心点
		// Clearing every overlay first keeps a single marker on the map.
		mapView.getOverlays().clear();
		Drawable marker = getResources().getDrawable(R.drawable.position_me); // 得到需要标在地图上的资源
		mapOverlay = new MapOverlay(marker, ChangeMyLocationActivity.this, geo);
		mapView.getOverlays().add(mapOverlay);// 添加覆盖物到mapView
		soundpool.play(soundId, 1, 1, 0, 0, 1);
	}
	
	
     @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false; 
		if (keyCode == KeyEvent.KEYCODE_BACK){
			// Exact double comparison, so any tap or city move that changed the point triggers the
			// prompt.
			if(newPoint_la != GloableData.nowAddressBean.lat || newPoint_lo != GloableData.nowAddressBean.lon){
				new AlertDialog.Builder(ChangeMyLocationActivity.this)
				.setTitle(R.string.notice)
				.setMessage(R.string.locationIsChanged)
				.setPositiveButton("更新位置",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getAddressByGps(ChangeMyLocationActivity.this,newPoint_la,newPoint_lo);
					}
				})
				.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
				// Consuming Back keeps the screen open until a dialog button; cancel finishes
				// without saving.
				flag = true;
			}else{
				flag = super.onKeyDown(keyCode, event);
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
     
     //通过经纬度获取街区和小区信息
     public void getAddressByGps(final Context ctx,final double la,final double lo){
     	Thread t = new Thread(){
     		
 			public void run(){
 				// arg1 1 asks the UI thread to show progress, since this thread cannot touch
 				// views.
 				Message msg = new Message(); 
 				msg.arg1 = 1;  
 				handler.sendMessage(msg);
 				
 				String key = ctx.getResources().getString(R.string.gaodeMapKey);
 				Geocoder gc = new Geocoder(ctx,key);
 				List<Address> lstAddr = null;
 				
 				try {
 					// Asks for up to five candidates; an exception leaves lstAddr null and the
 					// list empty.
 					lstAddr = gc.getFromLocation(la, lo, 5);
 				} catch (Exception e) {
 					e.printStackTrace();
 				}
 				
 				// The list is replaced rather than cleared. If lookup fails, it stays empty and the
 				// dialog offers none of the previous run's addresses.
 				myAddress = new ArrayList<AddressBean>();
 				if (null != lstAddr) {
 					for (int i=0; i<lstAddr.size(); i++) {
 						AddressBean ab = new AddressBean();
 						Address addr = lstAddr.get(i);
 						if (addr.getAdminArea() !=  null) {
 							ab.pro = addr.getAdminArea().trim();
 						}
 						if (addr.getLocality() != null) {
 							ab.city = addr.getLocality().trim();
 						}
 						if (addr.getSubLocality() != null) {
 							ab.area = addr.getSubLocality().trim();
 						}
 						// Every address line is appended to road with no separator, e.g. lines "A"
 						// and "B" add "AB".
 						for (int j=0; j<addr.getMaxAddressLineIndex() + 1; j++) {
 							ab.road = ab.road + addr.getAddressLine(j).trim();
 						}
 						// An address without a locality takes the province as its city, so the
 						// later city lookup still has a name.
 						if(ab.city.equals("")) ab.city = ab.pro;
 						// Each candidate keeps the tapped coordinates rather than any returned by
 						// the geocoder.
 						ab.lat = la;
 						ab.lon = lo;
 						myAddress.add(ab);
 					}
 				}
 				
 				Message msg2 = new Message(); 
 				msg2.arg1 = 2;  
 				handler.sendMessage(msg2);
 			}
 			
 		};
 		t.start();
 	}   
     
     	/**
     	 * arg1 codes: 1 and 51 show progress, 2 lists reverse-geocode results, 52 recentres after
     	 * a city move, 3 commits the chosen city.
     	 */
     	Handler handler = new Handler(){
 			 @Override
 		        public void handleMessage(Message msg) {   
 				 switch(msg.arg1){
  					 case 1:
  						 // A fresh dialog each time; the matching code 2 or 52 cancels whichever
  						 // was shown last.
  						 pdialog = new ProgressDialog(ChangeMyLocationActivity.this);
		 				 pdialog.setMessage("正在确定您的位置...");
		 				 pdialog.show();
 						 break;
 					 case 2:
 						 pdialog.cancel();
 						 
 						 listDialog = new ListDialog(ChangeMyLocationActivity.this);
 						 listDialog.setTitle("请选择您的位置");
 						 listDialog.setList(myAddress, new ListView.OnItemClickListener(){
									@Override
									public void onItemClick(AdapterView<?> arg0,View arg1, int position, long arg3) {
										nowAddressBean = myAddress.get(position);
										listDialog.cancel();
										// Every "市" is stripped before lookup, e.g. "郑州市" becomes
										// "郑州".
										changeToTheCity(nowAddressBean.city.replace("市", ""));	
									}
							});
 						 
 						 // With no candidates only a cancel button is offered; auto-select takes
 						 // the first entry.
 						 if(myAddress != null && myAddress.size() > 0){
		 						listDialog.setButton("自动选择", new AlertDialog.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog,int which) {
										nowAddressBean = myAddress.get(0);
										listDialog.cancel();
										changeToTheCity(nowAddressBean.city.replace("市", ""));
									}
								});
 						 }else{
 							listDialog.setButton("取消", new AlertDialog.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog,int which) {
									listDialog.cancel();
								}
							});
 						 }
 						 listDialog.show();
 						 break;
 					 case 3:
 						 // The location service is stopped before the global address, city id and
 						 // name are overwritten.
 						 stopService(new Intent(ChangeMyLocationActivity.this, LocationService.class));
 						 
 						 GloableData.nowAddressBean = nowAddressBean;
 						 GloableData.cityid = nowCityId;
 						 GloableData.cityname = nowCityName;
 						 // The chosen city and the address's province are persisted so they
 						 // outlast this session.
 						 Preferences.getInstance(ChangeMyLocationActivity.this).setCity(GloableData.cityid, GloableData.cityname, nowAddressBean.pro);
 						 setResult(RESULT_OK);		
 					     finish();
 						 break;
 					 case 51:
 						 pdialog = new ProgressDialog(ChangeMyLocationActivity.this);
		 				 pdialog.setMessage("正在移动的您选择的城市...");
		 				 pdialog.show();
 						 break;
 					 case 52:
 						 pdialog.cancel();
 						 // Runs whether or not forward geocoding found a point; on a miss the
 						 // previous point is redrawn at zoom 13.
 						 DrawShopOnMap(new GeoPoint((int) (newPoint_la * 1E6),(int) (newPoint_lo * 1E6)));
 						 mapController.setZoom(13);
 						 btn_ok.setEnabled(true);
 						 break;
 				 }
 			 }
 		 };

     //通过位置信息获得该位置的地标
     public void getGpsByAddress(final Context ctx,final String address){
      	Thread t = new Thread(){
   			public void run(){
   				Message msg = new Message(); 
   				msg.arg1 = 51;  
   				handler.sendMessage(msg);
   				
   				String key = ctx.getResources().getString(R.string.gaodeMapKey);
 				Geocoder gc = new Geocoder(ctx,key);
 				List<Address> lstAddr = null;
 				
 				try {
 					// Only the best match is requested.
 					lstAddr = gc.getFromLocationName(address, 1);
 				} catch (Exception e) {
 					e.printStackTrace();
 				}
 				
 				if (null != lstAddr) {
 					if (lstAddr.size() > 0) {
 						Address address = lstAddr.get(0);
 						// Written on the worker thread; code 52, sent afterwards, reads them on
 						// the UI thread.
 						newPoint_la = address.getLatitude();
 						newPoint_lo = address.getLongitude();
 					}
 				}
   				
   				Message msg52 = new Message(); 
   				msg52.arg1 = 52;  
   				handler.sendMessage(msg52);
   			}
   		};
   		t.start();
   	}
     
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 if (resultCode == Activity.RESULT_OK && requestCode == 1) {
     		// isExit true means the picker wants this screen closed too.
     		boolean isExit = data.getBooleanExtra("isExit", false);
     		
     		if(isExit){
     			finish();
     		}else{
     			OtherManager.ToastWithColor(ChangeMyLocationActivity.this, getResources().getString(R.string.setMyLocation_notice));
     			String cityName = data.getStringExtra("cityName");
     			if(cityName != null && !cityName.equals("")){
     				// The map only moves when the picked city differs from the current global city
     				// name.
     				if(!cityName.equals(GloableData.cityname)){
     					getGpsByAddress(ChangeMyLocationActivity.this,cityName);
     				}
     			}
     		}
    	 }    
    	 super.onActivityResult(requestCode,resultCode,data);   	 
    }
     
  
     
     //根据城市名称改变城市
     public void changeToTheCity(final String cityName){
    	 CityManager cm = CityManager.open(this);
         Cursor cur = cm.getCityByCityName(cityName);
         boolean isFound = false;
     	 if(cur != null){
     		 if(cur.moveToFirst()){
     			isFound = true;
 		 		// Column 0 is taken as the id and column 1 as the name; only the first row counts
 		 		// when several match.
 		 		nowCityId = cur.getString(0);
 		 		nowCityName = cur.getString(1);
     		 }
     		 cur.close();
     	 }
     	 if(isFound){
     		// Posting code 3 lets the handler do the commit and finish after the current click
     		// completes.
     		Message msg = new Message(); 
  			msg.arg1 = 3;  
  			handler.sendMessage(msg);
     	 }else{
    		 new AlertDialog.Builder(ChangeMyLocationActivity.this)
    			.setTitle(R.string.notice)
    			.setMessage("对不起，易外卖暂不支持您选择的城市，请重新选择位置。")
    			.setPositiveButton("确定",new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    						// Dismissing leaves the user on the map to choose another point.
    						;
    				}
    			})
    			.show();
     	}
     }
}
