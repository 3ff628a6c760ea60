/*
 * Home screen of the app: it lays out the search box, ad carousel, location bar and menu buttons,
 * and routes clicks to the other activities. Background work and broadcasts are all turned into
 * Handler messages keyed by arg1, so widget updates run on the main thread: 2 opens a clicked ad,
 * 3 moves the carousel dots, 41 builds the carousel once ads are loaded, 51 shows the locating
 * dialog, and 52 shows the resolved location. The location state itself is shared through
 * GloableData.nowAddressBean and Preferences. The first 52 also triggers a network ad reload and a
 * comparison of the chosen city against the located one.
 */
package cn.ralvitor.ewaimai;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ralvitor.ewaimai.bean.AddressBean;
import cn.ralvitor.ewaimai.bean.TopAdListBean;
import cn.ralvitor.ewaimai.common.EActivity;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.common.LocationService;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.manager.CityManager;
import cn.ralvitor.ewaimai.unit.collect.CollectActivity;
import cn.ralvitor.ewaimai.unit.myshop.MyShopActivity;
import cn.ralvitor.ewaimai.unit.order.OrderActivity;
import cn.ralvitor.ewaimai.unit.settings.SettingsActivity;
import cn.ralvitor.ewaimai.unit.shop.ShopActivity;
import cn.ralvitor.ewaimai.unit.shop.ShopDetailActivity;
import cn.ralvitor.ewaimai.unit.shop.ShopSearchActivity;
import cn.ralvitor.ewaimai.xmlparser.GetTopAdParser;

import java.io.File;
import java.util.Hashtable;

import me.ljg.AdView.CustomAdView;

public class StartActivity extends EActivity {
	private TextView tv_title;
	private EditText edt_search;
	private CustomAdView cav_customAdView;
	private LinearLayout ll_AdPosition;
	private ImageView[] img_adPosition;
	private ProgressBar pbar;
	private Button btn_dianWaiMai;
	private Button btn_myOrder;
	private Button btn_myCollect;
	private Button btn_settings;
	private Button btn_addShop;
	private TextView tv_myLocation;
	private LinearLayout ll_myLocation;
	
	Preferences prefrence;
	private ImageView iv_refreshPicture;
	private ProgressBar pb_refreshLocation;
	private LinearLayout ll_locationNotice;
	
	UpdateReceiver updateReceiver;
	/**
	 * True until the first location message (52) has been handled; clicking the location bar sets
	 * it back so the next fix reloads ads and rechecks the city.
	 */
	private boolean isFirstGetLocation = true;
	/**
	 * Replaced by getMainPageAd on a worker thread and read on the main thread by InitAd and the
	 * ad-click branch of the handler.
	 */
	private TopAdListBean topAdListBean = new TopAdListBean();
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.start_activity);
		prefrence= Preferences.getInstance(this);
		
		//注册广播接收器
		updateReceiver = new UpdateReceiver();
    	// One receiver serves all three actions; onReceive tells them apart by action string.
    	IntentFilter f0 = new IntentFilter(GloableData.updateMyLocation_br);
    	IntentFilter f1 = new IntentFilter("besttone.me.ljg.AdView.CustomAdView_Click");
    	IntentFilter f2 = new IntentFilter("besttone.me.ljg.AdView.CustomAdView_NowViewScreenChange");
    	registerReceiver(updateReceiver,f0);
    	registerReceiver(updateReceiver,f1);
    	registerReceiver(updateReceiver,f2);
    	
		// Runs after the receiver is registered, so location broadcasts sent while the views are
		// being set up still reach the handler.
		Init();
	}
	private void Init(){
		tv_title = (TextView)findViewById(R.id.TextView01);
		edt_search = (EditText)findViewById(R.id.EditText01);
		cav_customAdView = (CustomAdView)findViewById(R.id.CustomAdView01);
		ll_AdPosition = (LinearLayout)findViewById(R.id.LinearLayout02);
		pbar = (ProgressBar)findViewById(R.id.ProgressBar01);
		btn_dianWaiMai = (Button)findViewById(R.id.Button05);
		btn_myOrder = (Button)findViewById(R.id.Button02);
		btn_myCollect = (Button)findViewById(R.id.Button01);
		btn_settings = (Button)findViewById(R.id.Button04);
		btn_addShop = (Button)findViewById(R.id.Button03);
		
		btn_dianWaiMai.setOnClickListener(onClick());
		btn_myOrder.setOnClickListener(onClick());
		btn_myCollect.setOnClickListener(onClick());
		btn_settings.setOnClickListener(onClick());
		btn_addShop.setOnClickListener(onClick());
		
		tv_myLocation = (TextView)findViewById(R.id.TextView02);
		ll_myLocation = (LinearLayout)findViewById(R.id.LinearLayout04);
		iv_refreshPicture = (ImageView)findViewById(R.id.imageView1);
		pb_refreshLocation = (ProgressBar)findViewById(R.id.ProgressBar02);
		ll_locationNotice = (LinearLayout)findViewById(R.id.LinearLayout13);
		
		edt_search.setOnClickListener(onClick());
		ll_myLocation.setOnClickListener(onClick());
		tv_myLocation.setOnClickListener(onClick());
		
		ll_locationNotice.setOnClickListener(onClick());
		
		// The location notice is shown only on the very first launch; the flag is cleared at once,
		// so every later launch hides it.
		if(Preferences.getInstance(this).getIsFirstRun()){
			ll_locationNotice.setVisibility(View.VISIBLE);
			Preferences.getInstance(this).setIsFirstRun(false);
		}else{
			ll_locationNotice.setVisibility(View.GONE);
		}
		
		// Loads the cached ads first; the network copy is fetched later, when the first location
		// message (52) arrives.
		getMainPageAd(StartActivity.this,true);
		Message msg = new Message();
		msg.arg1 = 51;
		handler.sendMessage(msg);
		
		// A stored position with both coordinates non-zero counts as a known location: message 52
		// follows straight after 51 and cancels the locating dialog it just opened.
		if(GloableData.nowAddressBean.lat!=0&&GloableData.nowAddressBean.lon!=0){
			Message msg52 = new Message();
			msg52.arg1 = 52;
			handler.sendMessage(msg52);
		}
		
		 
	}
	
	/**
	 * Each call builds a new listener. Since every listener dispatches on the view id, all the
	 * wired views can share the same switch.
	 */
	private View.OnClickListener onClick(){
		View.OnClickListener lis = new View.OnClickListener(){
			public void onClick(View v) {
				switch(v.getId()){
					case R.id.LinearLayout04:
						// Relocating only starts when GloableData.imei differs from the fixed
						// comparison value; otherwise the click does nothing.
						if(!GloableData.imei.equals("000000000000000")){
							tv_myLocation.setText("正在更新位置...");
							iv_refreshPicture.setVisibility(View.GONE);
							pb_refreshLocation.setVisibility(View.VISIBLE);
							// Resetting the flag makes the next message 52 fetch ads from the
							// network and recheck the city again.
							isFirstGetLocation = true;
							prefrence.setIsNeedUpdateLocation(true);
							// A map pick stops LocationService: it is started again, and a running
							// one locates again on the broadcast.
							startService(new Intent(StartActivity.this,LocationService.class));
							sendBroadcast(new Intent(GloableData.reloadMyLocation));
						}
						
						break;
						
					case R.id.TextView02:
						// The request code lets onActivityResult refresh the location text once
						// the other screen returns RESULT_OK.
						startActivityForResult(new Intent(StartActivity.this,ChangeMyLocationActivity.class), startActivity_requestCode_changeMyLocation);
						break;
						
					case R.id.EditText01:
						Intent shopSearch = new Intent(StartActivity.this,ShopSearchActivity.class);
						startActivity(shopSearch);
						break;
						
					case R.id.Button05:
						startActivity(new Intent(StartActivity.this,ShopActivity.class));
						break;
						
					case R.id.Button02:
						startActivity(new Intent(StartActivity.this,OrderActivity.class));
						break;
						
					case R.id.Button01:
						startActivity(new Intent(StartActivity.this,CollectActivity.class));
						break;
						
					case R.id.Button04:
						Intent in = new Intent(StartActivity.this,SettingsActivity.class);
						startActivity(in);
						break;
						
					case R.id.Button03:
						Intent in_myShop = new Intent(StartActivity.this,MyShopActivity.class);
						startActivity(in_myShop);
						break;
					case R.id.LinearLayout13:
						ll_locationNotice.setVisibility(View.GONE);
						break;
				}
			}
		};
		
		return lis;
	}
	/**
	 * Builds one indicator dot per ad picture, with the first dot selected. For example, 3 ads
	 * give 3 dots, with dot 0 shown as point_sel. Any earlier dots are removed first, so reloading
	 * does not stack them.
	 */
	private void InitAd(){
		if(topAdListBean!=null){
			String[] temp = new String[topAdListBean.list.size()];
			for(int i = 0;i<topAdListBean.list.size();i++){
				temp[i] = topAdListBean.list.get(i).getAdPic();
			}
			// Each ad stays on screen for 8000 ms.
			cav_customAdView.setADLongTime(8000);
			cav_customAdView.setADContent(GloableData.pictureBasePath,temp);
			img_adPosition = new ImageView[temp.length];
			
			temp = null;
			
			ll_AdPosition.removeAllViews();
			
			for(int i = 0;i<img_adPosition.length;i++){
				img_adPosition[i] = new ImageView(this);
				img_adPosition[i].setPadding(5, 0, 5, 0);
				img_adPosition[i].setImageResource(i==0?R.drawable.point_sel:R.drawable.point);
				ll_AdPosition.addView(img_adPosition[i]);
			}
		}
	}
	/**
	 * Marks only the dot at position as selected. For 4 dots and position 2, dot 2 gets point_sel
	 * and dots 0, 1 and 3 get point. Before InitAd has run the array is null, so nothing happens.
	 */
	private void updateAdPosition(int position){
		if(img_adPosition!=null){
			for(int i = 0;i<img_adPosition.length;i++){
					img_adPosition[i].setImageResource(i==position?R.drawable.point_sel:R.drawable.point);
			}
		}
	}
	//uid  lat  lon  reqtype  client  gzip
	public void getMainPageAd(final Context ctx,final boolean isReadFromDB){
		
		new Thread(){
			public void run(){
				Hashtable<String , String> table = new Hashtable<String, String>();
				table.put("rtp", "GetTopAd");
				table.put("cityid", GloableData.cityid);
				// An empty global uid is replaced by a fixed uid before the request is sent.
				table.put("uid", GloableData.uid.equals("")?"111111":GloableData.uid);
				table.put("lat", GloableData.nowAddressBean.lat+"");
				table.put("lon", GloableData.nowAddressBean.lon+"");
				table.put("reqtype", "1");
				table.put("client", "and");
				table.put("gzip", "1");
				//设置节点parser为 topAd_startActivity
				GetTopAdParser gtap = new GetTopAdParser(ctx,"topAd_startActivity");
				try {
					if(isReadFromDB){
						topAdListBean = gtap.getMsgFromCacheDB(handler,"", table);
					}else{
						topAdListBean = gtap.getMsgFromNetwork(handler, "", table);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Message msg41 = new Message();
				msg41.arg1 = 41;
				handler.sendMessage(msg41);
			}
		}.start();
		
		
	}
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.arg1){
				case 2:
					// arg2 is the carousel position from the click broadcast. It must be inside
					// the list; ad type "1" opens a shop by id, "2" opens a web page with title
					// and link, and "3" runs a shop search with the ad's text as keywords. Any
					// other type is ignored.
					if(topAdListBean!=null&&msg.arg2<topAdListBean.list.size()){
						if(topAdListBean.list.get(msg.arg2).getAdType().equals("1")){
							Intent in = new Intent(StartActivity.this,ShopDetailActivity.class);
							in.putExtra("shopid", topAdListBean.list.get(msg.arg2).getAdRes());
							startActivity(in);
						}else if(topAdListBean.list.get(msg.arg2).getAdType().equals("2")){
							Intent in = new Intent(StartActivity.this,WebViewActivity.class);
							Bundle b = new Bundle();
							b.putString("title", topAdListBean.list.get(msg.arg2).getAdName());
							b.putString("linkUrl", topAdListBean.list.get(msg.arg2).getAdRes());
							in.putExtras(b);
							startActivity(in);
						}else if(topAdListBean.list.get(msg.arg2).getAdType().equals("3")){
							Intent in = new Intent(StartActivity.this,ShopSearchActivity.class);
							in.putExtra("keywords", topAdListBean.list.get(msg.arg2).getAdRes());
							startActivity(in);
						}
					}
					break;
					
				case 3:
					updateAdPosition(msg.arg2);
					break;
				case 41:
					pbar.setVisibility(View.GONE);
					InitAd();
					break;
					
				case 51:
					// A new dialog is created each time and stored in pdialog, so message 52 can
					// cancel it.
					pdialog = new ProgressDialog(StartActivity.this);
					pdialog.setTitle(R.string.notice);
					pdialog.setMessage("正在确定您的位置，请稍后...");
					// The "use last position" button appears only when onDestroy has earlier saved
					// a position. Picking it restores the saved AddressBean, turns off location
					// updates and posts 52 as if a fix had arrived.
					if(prefrence.getLastPositionAndAddress()!=null){
						pdialog.setButton("使用上次位置", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								AddressBean ab = new AddressBean();
								ab.stringToBean(prefrence.getLastPositionAndAddress());
								prefrence.setIsNeedUpdateLocation(false);
								GloableData.nowAddressBean = ab;
								Message msg52 = new Message();
								msg52.arg1 = 52;
								handler.sendMessage(msg52);
							}
						});
					}
					
					pdialog.show();
					tv_myLocation.setText("正在获取您的位置,请稍后...");
					iv_refreshPicture.setVisibility(View.GONE);
					pb_refreshLocation.setVisibility(View.VISIBLE);
					break;
				case 52:
					if(pdialog!=null&&pdialog.isShowing()){
						pdialog.cancel();
					}
					iv_refreshPicture.setVisibility(View.VISIBLE);
					pb_refreshLocation.setVisibility(View.GONE);
					// If the chosen city differs from the GPS city, only the chosen city name is
					// shown; otherwise the full address is shown.
					if(!GloableData.cityname.equals(GloableData.GpsCityName)){
						tv_myLocation.setText("当前选择城市："+GloableData.cityname);
					}else{
						tv_myLocation.setText(GloableData.nowAddressBean.toShowString());
					}
					
					if(isFirstGetLocation){
						isFirstGetLocation = false;
						getMainPageAd(StartActivity.this,false);
						if(!GloableData.nowAddressBean.city.equals("")){
							// The trailing "市" is stripped from the located city before it is
							// compared with the chosen city name.
							checkSelectCityAndGpsCityIsEquals(GloableData.nowAddressBean.city.replace("市", ""));
						}
					}
					break;
			}
		}
	};
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;
		if (keyCode ==  KeyEvent.KEYCODE_BACK){
			if(ll_locationNotice.getVisibility()==View.VISIBLE){
				ll_locationNotice.setVisibility(View.GONE);
			}else{
				new AlertDialog.Builder(this)
				.setTitle(R.string.notice)
				.setMessage("确定退出易外卖?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						StartActivity.this.finish();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
			}
			
			
			returnValue = true;
		}else{
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == startActivity_requestCode_changeMyLocation && resultCode == RESULT_OK) {
			tv_myLocation.setText(GloableData.nowAddressBean.toShowString());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the location service and announces the exit over broadcast before the receiver is
		// unregistered.
		stopService(new Intent(StartActivity.this,LocationService.class));
		sendBroadcast(new Intent(GloableData.softwareHaveExit_br));
		if(updateReceiver!=null){
    		unregisterReceiver(updateReceiver);
    	}
		cav_customAdView.destory();
		
		//吧地点存入preferences
		if(GloableData.nowAddressBean.lat!=0&&GloableData.nowAddressBean.lon!=0){
			Preferences.getInstance(StartActivity.this).setLastPositionAndAddress(GloableData.nowAddressBean.beanToString());
		}
		
		// Deletes every file in the app's files directory except the one whose path ends in
		// /ewaimaicity.db.
		File[] file = this.getFilesDir().listFiles();
		for(int i = 0;i<file.length;i++){
			if(!file[i].getAbsolutePath().endsWith("/ewaimaicity.db")){
				file[i].delete();
			}
		}
    } 
	
	
	/**
     * 加载更新位置及广播接收器，更新图片轮播位置
     */
    class UpdateReceiver extends BroadcastReceiver {

		/**
		 * Turns the location-update broadcast into message 52, and the carousel click and
		 * page-change broadcasts into messages 2 and 3, carrying the "position" extra (default 0)
		 * in arg2.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(GloableData.updateMyLocation_br)){
				Message msg52 = new Message();
				msg52.arg1 = 52;
				handler.sendMessage(msg52);
			}
			
			if(intent.getAction().equals("besttone.me.ljg.AdView.CustomAdView_Click")){
				Message msg = new Message();
				msg.arg1 = 2;
				msg.arg2 = intent.getIntExtra("position", 0);
				handler.sendMessage(msg);
			}else if(intent.getAction().equals("besttone.me.ljg.AdView.CustomAdView_NowViewScreenChange")){
				Message msg = new Message();
				msg.arg1 = 3;
				msg.arg2 = intent.getIntExtra("position", 0);
				handler.sendMessage(msg);
			}
			
    	}
    }
    
    private ProgressDialog pdialog;
	private final int startActivity_requestCode_changeMyLocation = 1;
    /**
     * Asks the user only when nowCity does not start with the chosen city name. With chosen "AB"
     * and located "ABC" no dialog appears; with chosen "AB" and located "CD" it does. Ignoring, by
     * button or by Back, clears the address down to the chosen city and province with zero
     * coordinates and stops further location updates; switching calls changeToTheCity.
     */
    public void checkSelectCityAndGpsCityIsEquals(final String nowCity){
    	if(!nowCity.startsWith(GloableData.cityname)){
    		new AlertDialog.Builder(this)
			.setTitle(R.string.notice)
			.setMessage("您当前所选的城市["+GloableData.cityname+"]与定位城市["+nowCity+"]不同,是否切换到定位城市?")
			.setPositiveButton("忽略", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					GloableData.nowAddressBean.reset();
					GloableData.nowAddressBean.lat=0;
					GloableData.nowAddressBean.lon=0;
					GloableData.nowAddressBean.city=GloableData.cityname;
					GloableData.nowAddressBean.pro=GloableData.provincename;
					prefrence.setIsNeedUpdateLocation(false);
					tv_myLocation.setText("当前选择城市："+GloableData.cityname);
				}
			})
			.setNegativeButton("切换", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					changeToTheCity(nowCity);
				}
			})
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode ==  KeyEvent.KEYCODE_BACK){
						GloableData.nowAddressBean.reset();
						GloableData.nowAddressBean.lat=0;
						GloableData.nowAddressBean.lon=0;
						GloableData.nowAddressBean.city=GloableData.cityname;
						GloableData.nowAddressBean.pro=GloableData.provincename;
						prefrence.setIsNeedUpdateLocation(false);
						tv_myLocation.setText("当前选择城市："+GloableData.cityname);
					}
					// Returning false lets the dialog handle Back in its usual way after the
					// address has been reset.
					return false;
				}
			})
			.show();
    	}
    }
    
    /**
     * Looks the city up by name in the city database. On a match, column 0 becomes the city id and
     * column 1 the city name, the province is taken from the current address, and all three are
     * saved to preferences. With no match, the user is told the city is not supported and the
     * global city is left unchanged.
     */
    public void changeToTheCity(String cityName){
    	CityManager cm = CityManager.open(this);
		Cursor cur = cm.getCityByCityName(cityName);
		boolean isFound = false;
		if(cur!=null){
			if(cur.moveToFirst()){
				isFound = true;
				GloableData.cityid = cur.getString(0);
				GloableData.cityname = cur.getString(1);
				GloableData.provincename = GloableData.nowAddressBean.pro;
				prefrence.setCity(GloableData.cityid, GloableData.cityname,GloableData.nowAddressBean.pro);
			}
			cur.close();
		}
		if(isFound){
			tv_myLocation.setText(GloableData.nowAddressBean.toShowString());
		}else{
			new AlertDialog.Builder(this)
			.setTitle(R.string.notice)
			.setMessage("对不起，易外卖暂不支持您所在的城市，您可以点击屏幕下方重新选择位置。")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
		}
    }


}
