/*
 * AlertDialog that shows a list of strings in a white ListView set through setView. Each setList
 * overload fills the shared list from its input (addresses through toShowString, city names, or
 * plain strings). It then builds a new ListView with a new adapter and passes row clicks to the
 * caller's listener. The address and city overloads also turn off isNeedCloseWindowByTouch; while
 * it stays true, any touch event reaching the dialog dismisses it. The position overload marks one
 * row with a filled rating icon and every other row with an empty one.
 */
package cn.ralvitor.ewaimai.common;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.bean.AddressBean;
import cn.ralvitor.ewaimai.bean.SupportCityListBean;

import java.util.ArrayList;

public class ListDialog extends AlertDialog{	
	
	private Context context;
	ArrayList<String> list =new ArrayList<String>();
	/**
	 * True by default. Only the address and city overloads set it to false, and nothing here sets
	 * it back to true.
	 */
	public boolean isNeedCloseWindowByTouch =true;	
	public ListDialog(Context context) {
		super(context);
		this.context=context;
	}
	ListView listView;
	public void setList(ArrayList<AddressBean> address,AdapterView.OnItemClickListener onClick){
		// The list is cleared first, so calling setList again replaces the rows instead of adding
		// to them.
		list.clear();
		for (int i = 0; i < address.size(); i++) {
			list.add(address.get(i).toShowString());
		}
		
		isNeedCloseWindowByTouch=false;
		listView=new ListView(context);
		// A cache color hint of 0 is transparent, so scrolling shows the white background instead
		// of a cached fill.
		listView.setCacheColorHint(0);
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(new MyListDialogAdapter());
		listView.setOnItemClickListener(onClick);
		// Zero spacing on all four sides lets the ListView fill the dialog's content area.
		setView(listView, 0, 0, 0, 0);
	}
	public void setList(String[] str,AdapterView.OnItemClickListener onClick){
		list.clear();
		for (int i = 0; i < str.length; i++) {
			list.add(str[i]);
		}
		listView=new ListView(context);
		listView.setCacheColorHint(0);
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(new MyListDialogAdapter());
		listView.setOnItemClickListener(onClick);
		setView(listView, 0, 0, 0, 0);
		
	}
	public void setList(String[] str,int position,AdapterView.OnItemClickListener onClick){
		list.clear();
		for (int i = 0; i < str.length; i++) {
			list.add(str[i]);
		}
		listView=new ListView(context);
		listView.setCacheColorHint(0);
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(new MyListDialogWithPositionAdapter(position));
		listView.setOnItemClickListener(onClick);
		setView(listView, 0, 0, 0, 0);
	}
	
	public void setList(SupportCityListBean sb,AdapterView.OnItemClickListener onClick) {
	   list.clear();
	   // A null bean gives an empty list instead of an exception.
	   if (sb != null) {
		   for (int i = 0; i < sb.list.size(); i++) {
			   list.add(sb.list.get(i).getCityName());
		   }
	   }
	   isNeedCloseWindowByTouch = false;
	   listView = new ListView(context);
	   listView.setCacheColorHint(0);
	   listView.setBackgroundColor(Color.WHITE);
	   listView.setAdapter(new MyListDialogAdapter());
	   listView.setOnItemClickListener(onClick);
	   setView(listView, 0, 0, 0, 0);
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// Dialog.onTouchEvent only gets touches that no view inside the dialog handled, such as
		// taps outside its window.
		if(isNeedCloseWindowByTouch){
			this.dismiss();
			}
		return super.onTouchEvent(event);
	}
	
	
	
	class MyListDialogAdapter extends BaseAdapter{


		LayoutInflater inflater;
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			inflater=LayoutInflater.from(context);
			Holder holder;
			// Rows are recycled. A row is inflated only when convertView is null, and its Holder
			// is stored as the view tag so that later reuse skips findViewById.
			if(convertView==null){
				convertView=inflater.inflate(R.layout.list_dialog_item, null);
				holder=new Holder();
				holder.name=(TextView) convertView.findViewById(R.id.list_dialog_item_TextView);
				convertView.setTag(holder);
			}else {
				holder=(Holder) convertView.getTag();
			}
			holder.name.setText(list.get(position));
			return convertView;
		}}
	
	class Holder{
		TextView name;
	}
	
	
	class MyListDialogWithPositionAdapter extends BaseAdapter{
		

		LayoutInflater inflater;
		/**
		 * With -1 no row matches, so every row shows the empty icon.
		 */
		private int pos=-1;
		public MyListDialogWithPositionAdapter(int po){
			pos=po;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			inflater=LayoutInflater.from(context);
			Holder_po holder;
			if(convertView==null){
				convertView=inflater.inflate(R.layout.list_dialog_item, null);
				holder=new Holder_po();
				holder.name=(TextView) convertView.findViewById(R.id.list_dialog_item_TextView);
				holder.iv=(ImageView) convertView.findViewById(R.id.ImageView01);
				convertView.setTag(holder);
			}else {
				holder=(Holder_po) convertView.getTag();
			}
			holder.name.setText(list.get(position));
			// This adapter always shows the icon; MyListDialogAdapter leaves it as the layout
			// defines it.
			holder.iv.setVisibility(View.VISIBLE);
			// For example, with pos 2, row 2 gets ratingbar_filled and rows 0, 1 and 3 get
			// ratingbar_empty. Rows are recycled, so both branches must set the image.
			if(position==pos){
				holder.iv.setImageResource(R.drawable.ratingbar_filled);
			}else {
				holder.iv.setImageResource(R.drawable.ratingbar_empty);
			}
			return convertView;
		}}
	
	class Holder_po{
		TextView name;
		ImageView iv;
	}
}
