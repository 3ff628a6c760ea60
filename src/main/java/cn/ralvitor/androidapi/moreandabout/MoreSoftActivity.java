/*
 * Lists recommended apps fetched over the network. A background thread parses the list and posts
 * message 2, whose handler installs the adapter, hides the waiting layout and starts a second
 * thread. That thread caches each icon on external storage, decodes it and posts message 3 to
 * redraw the list. Tapping a row fills and shows a popup panel; its download button opens that
 * entry's apk address, and cancel or back hides it. softList is replaced by the parse thread and
 * read by the adapter, the icon thread and the listeners, while nowViewPosition links the row
 * click to the download button.
 */
package cn.ralvitor.androidapi.moreandabout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * 推荐软件activity，从网络读取软件列表并显示。
 * 
 * 需要的资源：“more_loading_pic”图片、“more_soft_activity_item.xml”和“more_soft_activity.xml”布局。
 */

public class MoreSoftActivity extends Activity{
	
	/** 上下文 */
	private static Context context = null;
	
	/** 推荐软件的列表 */
	private ArrayList<SoftBean> softList = new ArrayList<SoftBean>();
	
	/** 加载时的等待布局 */
	private LinearLayout ll_waiting;
	
	/** 显示推荐软件的listview */
	private ListView listview;
	
	/** 推荐软件listview的适配器 */
	private SoftAdapter softAdapter;
	
	/** 下载的时候pop */
	private LinearLayout ll_pop;
	
	/** 用于显示软件名称的textView */
	private TextView tv_pop_name;
	
	/** 用于显示软件主题的textView */
	private TextView tv_pop_title;
	
	/** 用于显示软件版本的textView */
	private TextView tv_pop_version;
	
	/** 用于显示软件内容的textView */
	private TextView tv_pop_content;
	
	/** 用于显示软件图标的imageView */
	private ImageView iv_image;
	
	/** 确定下载的button */
	private Button btn_pop_download;
	
	/** 确定取消的button */
	private Button btn_pop_cancel;
	
	/** 现在处理的item的position */
	private int nowViewPosition = 0;
	
	/**
	 * Must be called before the activity starts, because every getID call and the adapter's
	 * inflater use this context.
	 */
	public static void setContext(Context c){
		context = c;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getID(context, "layout", "more_soft_activity"));
		
		ll_waiting = (LinearLayout) findViewById(getID(context, "id", "moreActivity_waiting"));
		listview = (ListView) findViewById(getID(context, "id", "moreActivity_listView"));
		ll_pop = (LinearLayout)findViewById(getID(context, "id", "moreActivity_popDialog"));
		tv_pop_name = (TextView)findViewById(getID(context, "id", "moreActivity_popDialog_name"));
		tv_pop_title = (TextView)findViewById(getID(context, "id", "moreActivity_popDialog_title"));
		tv_pop_version = (TextView)findViewById(getID(context, "id", "moreActivity_popDialog_version"));
		tv_pop_content = (TextView)findViewById(getID(context, "id", "moreActivity_popDialog_des"));
		iv_image = (ImageView)findViewById(getID(context, "id", "moreActivity_popDialog_image"));
		btn_pop_download = (Button)findViewById(getID(context, "id", "moreActivity_popDialog_download"));
		btn_pop_cancel = (Button)findViewById(getID(context, "id", "moreActivity_popDialog_cancel"));
		
		ll_pop.setVisibility(View.GONE);
		// Passing null still makes the panel clickable, so touches on it are consumed by it rather
		// than passed to the views beneath.
		ll_pop.setOnClickListener(null);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {//弹出软件介绍的监听
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The position is kept so the download button later opens the same entry's apk
				// address.
				nowViewPosition = position;
				if(softList.get(nowViewPosition).icon != null){
					iv_image.setImageBitmap(softList.get(nowViewPosition).icon);
				}else{
					// An icon not yet downloaded, or one that failed to decode, shows the
					// placeholder drawable.
					iv_image.setImageResource(getID(context, "drawable", "more_loading_pic"));
				}
				tv_pop_title.setText(softList.get(nowViewPosition).title);
				tv_pop_name.setText("名称:" + softList.get(nowViewPosition).name);
				tv_pop_version.setText("版本:" + softList.get(nowViewPosition).ver);
				tv_pop_content.setText(softList.get(nowViewPosition).content);
				ll_pop.setVisibility(View.VISIBLE);
			}
		});
		
		btn_pop_download.setOnClickListener(new View.OnClickListener() {//下载软件的监听
			public void onClick(View v) {
				// Uses the entry from the last row click, and the view intent lets the system
				// choose what handles the address.
				Uri uri = Uri.parse(softList.get(nowViewPosition).apkPath);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				ll_pop.setVisibility(View.GONE);
			}
		});
		btn_pop_cancel.setOnClickListener(new View.OnClickListener() {//取消下载，关闭pop
			public void onClick(View v) {
				ll_pop.setVisibility(View.GONE);
			}
		});
		
		readFromNet();
	}
	
	/**
	 * 从网络上读取Soft的数据
	 */
	public void readFromNet(){
		new Thread(){
			public void run() {
				try {
					// If parsing throws, softList keeps its earlier contents (initially empty).
					// Message 2 is still sent, so the waiting layout is hidden either way.
					softList = new SoftParser().parserSoft();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The Handler was created with the activity on the main thread, so handleMessage
				// runs there even though this message comes from a worker thread.
				handler.sendEmptyMessage(2);
			}
		}.start();
	}
	
	Handler handler = new Handler(){//2：列表读取完成，3：图标下载完成
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 2:
				// The adapter reads softList each time it draws, so it sees the list assigned by
				// the loading thread.
				softAdapter = new SoftAdapter();
				listview.setAdapter(softAdapter);
				ll_waiting.setVisibility(View.GONE);
				listview.setVisibility(View.VISIBLE);
				// Icons start loading only once the list is on screen.
				DownloadPictures();
				break;
			case 3:
				if(softAdapter != null)
					softAdapter.notifyDataSetChanged();
				break;
			default : break;
			}
		}
	};
	
	/**
	 * 逐个下载软件图标，每张下载后刷新列表
	 */
	public void DownloadPictures(){
		new Thread(){
			public synchronized void run() {
				if(softList == null){
					return;
				}
				for(int i=0; i<softList.size(); i++){
					// The cache file is named after the last segment of the icon address, e.g.
					// .../img/a.png becomes a.png in the download folder. Entries whose addresses
					// end in the same name share one file.
					File file = new File(getLocalPath("/sdcard/etouch/.download/", softList.get(i).iconPath));
					if(!file.exists()){//不存在该文件
						// Skipped when the file exists, so a cached icon is reused on later
						// launches.
						SdcardManager.Download(softList.get(i).iconPath, file.getAbsolutePath());
					}
					// When the download failed or wrote nothing, decodeFile returns null and the
					// row keeps the placeholder.
					softList.get(i).icon = BitmapFactory.decodeFile(file.getAbsolutePath());
					handler.sendEmptyMessage(3);
				}
			};
		}.start();
	}
	
	/**
	 * Rows are recycled. A row is inflated only when convertView is null, and its Holder is stored
	 * in the view's tag so later calls skip the findViewById lookups.
	 */
	class SoftAdapter extends BaseAdapter{
		LayoutInflater inflater;
		Holder holder;
		public int getCount() {
			return softList.size();
		}
		/**
		 * Returns the position rather than the bean, and the click listener reads softList
		 * directly.
		 */
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			inflater = LayoutInflater.from(context);
			if(convertView == null){
				convertView = inflater.inflate(getID(context, "layout", "more_soft_activity_item"), null);
				holder = new Holder();
				holder.icon = (ImageView) convertView.findViewById(getID(context, "id", "moreActivity_item_image"));
				holder.name = (TextView) convertView.findViewById(getID(context, "id", "moreActivity_item_name"));
				holder.title = (TextView) convertView.findViewById(getID(context, "id", "moreActivity_item_title"));
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			
			SoftBean sb = softList.get(position);
			holder.name.setText(sb.name);
			holder.title.setText(sb.title);
			if(sb.icon != null){
				holder.icon.setImageBitmap(sb.icon);
			}else{
				holder.icon.setImageResource(getID(context, "drawable", "more_loading_pic"));
			}
			
			return convertView;
		}
	}
	class Holder {
		ImageView icon;
		TextView name;
		TextView title;
	}
	
	
	//响应返回按钮
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back hides an open popup and consumes the key. In every other case the default key
		// handling applies.
		if(keyCode == KeyEvent.KEYCODE_BACK && ll_pop.getVisibility() == View.VISIBLE){
			ll_pop.setVisibility(View.GONE);
			flag = true;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	/**
	 * 根据地址获得本地文件地址Path
	 * @param picDir 本地文件存储文档
	 * @param netPath 网络路径的地址
	 * @return
	 */
	public String getLocalPath(String picDir, String netPath){
		String picName = netPath.substring(netPath.lastIndexOf("/")+1);
		if(!picDir.endsWith("/"))
			picDir += "/";
		return picDir + picName;
	}
	
	/**
	 * 获得资源文件中，id资源的索引
	 * @param context
	 * @param type
	 * @param name
	 * @return
	 */
	private int getID(Context context, String type, String name){
		int id = 0;
		try{
			// Same reflective lookup as in AboutActivity: the field name of R$type is parsed to an
			// int, and 0 is returned on any failure.
			id = Integer.parseInt(
				Class.forName(context.getPackageName() + ".R$" + type)
				.getField(name)
				.get(name)
				.toString()
				);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return id;
	}
	
}
