/*
 * Lets the user mark which of eight listed kinds of error a shop's information has and sends them
 * as one report. Each tap in the grid toggles an entry in errorChecked and adds or removes its bit
 * in jiucuoCode, and the adapter reads errorChecked back to redraw the checkboxes. The confirm
 * button starts a background thread that sends the report through StatusParser and signals
 * progress to the handler with messages 1, 2 and 3. The handler shows and cancels the progress
 * dialog and reads the parsed reply from the shared sb field.
 */
package cn.ralvitor.ewaimai.unit.shop;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;

import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.bean.StatusBean;
import cn.ralvitor.ewaimai.common.EActivity;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.manager.OtherManager;
import cn.ralvitor.ewaimai.xmlparser.StatusParser;

import java.util.Hashtable;

public class ShopJiucuoActivity extends EActivity
{

	private StatusBean sb = new StatusBean();
	private GridView gridview;
	private Button btn_close;
	private Button btn_ok;
	private MyAdapter myAdapter;
	private String[] errors;
	private boolean[] errorChecked;
	private int[] errorCodes;
	/**
	 * Sum of the bit flags of the checked entries. Each flag is added when its entry turns on and
	 * subtracted when it turns off, so the sum equals their bitwise OR; for example, phone (2)
	 * plus menu (32) gives 34.
	 */
	private int jiucuoCode = 0;
	private String shopId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		this.setContentView(R.layout.shop_jiucuo_activity);

		// A missing extra becomes the empty string, which stops the confirm button from
		// submitting.
		shopId = getIntent().getStringExtra("shopId");
		if (shopId == null)
		{
			shopId = "";
		}

		errors = new String[]
		{ "地址有误", "电话有误", "起送价格有误", "送餐时间有误", "送餐范围有误", "菜单有误", "不送外卖",
				"此店消失" };
		// bit flags combined into the report type
		errorCodes = new int[]
		{ 1, 2, 4, 8, 16, 32, 64, 128 };
		// All entries start unchecked, which matches jiucuoCode starting at 0.
		errorChecked = new boolean[errors.length];
		// Init must run first because it assigns gridview, which the next line uses.
		Init();
		myAdapter = new MyAdapter();
		gridview.setAdapter(myAdapter);
	}

	class MyAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return errors.length;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		Holder holder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				holder = new Holder();
				convertView = LayoutInflater.from(ShopJiucuoActivity.this)
						.inflate(R.layout.shop_jiucuo_item, null);
				holder.cb = (CheckBox) convertView
						.findViewById(R.id.checkBox1);
				convertView.setTag(holder);
			} else
			{
				holder = (Holder) convertView.getTag();
			}

			holder.cb.setText(errors[position]);
			holder.cb.setChecked(errorChecked[position]);

			return convertView;
		}
	}

	class Holder
	{
		CheckBox cb;
	}

	public void Init()
	{
		gridview = (GridView) findViewById(R.id.gridView1);
		btn_close = (Button) findViewById(R.id.button1);
		btn_ok = (Button) findViewById(R.id.button2);
		btn_close.setOnClickListener(onClick());
		btn_ok.setOnClickListener(onClick());
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// The flag is toggled first and the running code is then moved by the same flag,
				// so the code stays in step with the checkbox state.
				errorChecked[position] = !errorChecked[position];
				if (errorChecked[position])
				{
					jiucuoCode += errorCodes[position];
				} else
				{
					jiucuoCode -= errorCodes[position];
				}
				myAdapter.notifyDataSetChanged();
			}
		});
	}

	public View.OnClickListener onClick()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
				case R.id.button1:
					finish();
					break;

				case R.id.button2:
					// Submits only when at least one error is checked and a shop id was given;
					// otherwise the button just closes the screen.
					if (jiucuoCode > 0 && !shopId.equals(""))
					{
						commitJiucuo(ShopJiucuoActivity.this, shopId,
								jiucuoCode);
					} else
					{
						finish();
					}
					break;
				}
			}
		};

	}

	public void commitJiucuo(final Context ctx, final String shopId,
			final int jiucuoCode)
	{
		// The network call runs off the main thread and reports back only through handler
		// messages. The report goes out as the rtp, uid, shopid, types and gzip parameters.
		Thread thread = new Thread()
		{
			public void run()
			{
				handler.sendEmptyMessage(1);
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("rtp", "UserReport");
				table.put("uid", GloableData.uid);
				table.put("shopid", shopId);
				table.put("types", String.valueOf(jiucuoCode));
				table.put("gzip", "1");
				StatusParser sp = new StatusParser(ctx);
				try
				{

					// The parsed reply is stored in sb, which the handler reads when message 2
					// arrives. An exception sends 3 instead and returns before 2 can be sent.
					sb = sp.getMsgFromNetwork(handler, "", table);
				} catch (Exception e)
				{
					e.printStackTrace();
					handler.sendEmptyMessage(3);
					return;
				}
				handler.sendEmptyMessage(2);
			}
		};
		thread.start();

	}

	/**
	 * Created while the activity is constructed, so its messages are handled on the main thread,
	 * where dialogs and toasts may be touched.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				pdialog = new ProgressDialog(ShopJiucuoActivity.this);
				pdialog.setMessage("正在提交，请稍后...");
				pdialog.show();
				break;

			case 2:
				pdialog.cancel();
				// Only a status of "1000" counts as success and closes the screen. Any other
				// status, or a null result, leaves the screen open for another try.
				if (sb != null && sb.getStatus().equals("1000"))
				{
					OtherManager.Toast(ShopJiucuoActivity.this, "纠错成功");
					finish();
				} else
				{
					OtherManager.Toast(ShopJiucuoActivity.this, "纠错失败，请重试");
				}
				break;
			case 3:
				pdialog.cancel();
				OtherManager.Toast(ShopJiucuoActivity.this, "纠错失败，请重试");
				break;
			}
		}
	};
	/**
	 * Set by message 1, which the worker thread always sends before 2 or 3, so the later cancel
	 * calls find it assigned.
	 */
	private ProgressDialog pdialog;
}
