/*
 * Shows a food order for review and editing, then collects contact, address and delivery time, and
 * submits it to the server. One screen holds two stages: stage 2 has the dish list, diner count
 * and note, and stage 3 has the contact form. statusNum records the current stage, and two2three
 * and three2two switch which views are visible. The order lives in orderListBean, which onCreate
 * fills from the "orderlist" extra; the list's plus and minus handlers change it, and setChange
 * redraws it. Submission runs on a worker thread that posts message codes to handler, which shows
 * progress, then stores the address and opens the order screen, or reports failure.
 */
package cn.ralvitor.ewaimai.unit.dish;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.StartActivity;
import cn.ralvitor.ewaimai.bean.AddressBean;
import cn.ralvitor.ewaimai.bean.CityBean;
import cn.ralvitor.ewaimai.bean.CommitBean;
import cn.ralvitor.ewaimai.bean.HistoryAddressBean;
import cn.ralvitor.ewaimai.bean.OrderListBean;
import cn.ralvitor.ewaimai.bean.ProvinceBean;
import cn.ralvitor.ewaimai.common.EActivity;
import cn.ralvitor.ewaimai.common.EtouchException;
import cn.ralvitor.ewaimai.common.FormatParameters;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.manager.CityManager;
import cn.ralvitor.ewaimai.manager.DBManager;
import cn.ralvitor.ewaimai.manager.NetManager;
import cn.ralvitor.ewaimai.manager.OtherManager;
import cn.ralvitor.ewaimai.unit.order.OrderContentActivity;
import cn.ralvitor.ewaimai.xmlparser.CommitMyOrderParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles every button click itself; onClick tells the views apart by reference.
 */
public class ConfirmOrderActivity extends EActivity implements View.OnClickListener {
    /**
     * Message codes posted to handler. handleMessage matches the literal values 0, 1 and 2, and
     * also 100 for a failed submission.
     */
    private static final int START_LOADING = 0;
    private static final int STOP_SUBMIT = 1;
    private static final int JUMP_ORDER = 2;
    // ---------UI控件-------------
    private LinearLayout ll_second_1;
    /**
     * Stage-2 containers. three2two shows them together with scrollview_sec, and two2three hides
     * them.
     */
    private LinearLayout ll_second_2;
    private LinearLayout ll_second_3;
    private LinearLayout ll_second_4;
    /**
     * Stage-3 containers. two2three shows them together with scrollview.
     */
    private LinearLayout ll_third_1;
    private LinearLayout ll_third_2;
    /**
     * Init finds this by the same id as ll_second_3, so the dish rows added to it appear and hide
     * with stage 2.
     */
    private LinearLayout ll_order_detail;
    private LinearLayout layout_note;
    private LinearLayout layout_phone;
    private LinearLayout layout_people;
    private TextView tv_title;
    private TextView tv_allCose;
    private TextView order_detail_title;
    private TextView tv_state_notice;
    private Button btn_people;
    private Button btn_peopleUp;
    private Button btn_peopleDown;
    private Button btn_next;
    private Button btn_back;
    private Button btn_back_third;
    private Button btn_next_third;
    private ImageButton ib_name;
    private ImageButton ib_ph;
    private Button btn_hisAddr;
    private Button btn_province;
    private Button btn_city;
    private Button btn_makeNote;
    private Button btn_order_phone;
    private EditText et_timeSelect;
    private EditText et_note;
    private EditText et_contact_name;
    private EditText et_contact_phone;
    private EditText et_contact_addr;
    private ScrollView scrollview;
    private ScrollView scrollview_sec;
    private ListAdapter listAdapter;
    /**
     * Each getView call reassigns these holders, so they only refer to the row built most
     * recently.
     */
    private ListHolder listHolder;
    private AddrListAdapter addrAdapter;
    private AddrHolder addrHolder;
    /**
     * Holds one inflated row per ordered dish. setChange rebuilds it after every count change.
     */
    private MyLinearLayout mylinear;
    
    /**
     * A new dialog is created for each START_LOADING message; codes 1 and 100 cancel it.
     */
    private ProgressDialog pd_loading;

    // ---------参数变量-----------
    private LayoutInflater inflater;
    /**
     * Holds the default delivery time that doTime builds as "yyyy年MM月dd日 HH:mm". Later picks are
     * checked against this value, and it is not updated after doTime.
     */
    private String thistime = "";
    /**
     * Chosen delivery hour and minute. doTime sets them and a successful time pick replaces them;
     * the picker opens at them and submission uses them.
     */
    private int hour = 0;
    private int minute = 0;
    /**
     * Epoch milliseconds of the chosen delivery time, parsed by getTime and sent as the order
     * time.
     */
    private long time = 0;
    /**
     * 2 while the order list is shown and 3 while the contact form is shown. It decides what the
     * back key does.
     */
    private int statusNum = 2;
    /**
     * 0 means a submit may start. The submit click raises it to 1 at once so repeated taps do
     * nothing, and each validation failure or a network failure puts it back to 0.
     */
    private int submitTime = 0;
    /**
     * Refers to the same object as GloableData.nowAddressBean, so the province, city, road and
     * area changes made here alter that global object too.
     */
    private AddressBean addressBean = GloableData.nowAddressBean;
    /**
     * Date-only prefix ending in a space; callers append "HH:mm" to form the full time string that
     * getTime and checkTime parse.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 ");
    private ArrayList<HistoryAddressBean> addrlist;

    private String str_orderlist = "";
    private String starttime = "";
    private String endtime = "";
    private String orderPrice = "";
    private OrderListBean orderListBean = new OrderListBean();
    private String phone = "";
    /**
     * "0" turns on preview mode in onCreate: a call button instead of the stage buttons, with no
     * note or diner count.
     */
    private String lev = ""; //订单预览标示符——0表示从订单预览进入
    private ArrayList<Object> proList = new ArrayList<Object>();
    private ArrayList<Object> cityList = new ArrayList<Object>();
    // 数据库
    private DBManager db;
    /**
     * Shop's city id from the intent. Before submitting, getCityName turns it into a name and
     * compares it with the chosen city.
     */
    private int cityId; //上一个页面传递过来的城市
    /**
     * Set by the province picker and used to load the city list. It stays 0 until a province is
     * picked.
     */
    private int proId ;
    private String shopId = "";
    private String sendNote = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_order);
        // History must be loaded before Init, which prefills the contact fields from it and shows
        // the history button when it is non-empty.
        db = DBManager.open(this);// 打开数据库
        addrlist = db.getHistoryAddr();// 获取历史数据
        // Province list for the picker dialog, read once from the city database.
        proList = getProvinceList();
        Init();
        // Runs after Init because it writes to et_timeSelect, which Init looks up.
        doTime();
        //获取商户配送说明——starttime是配送开始时间，e g：8:00，endtime配送结束时间
        sendNote = getIntent().getStringExtra("sendnote");
        // An empty delivery note from the shop shows a placeholder text instead.
        if(sendNote.equals("")){
        	tv_state_notice.setText("暂无");
        }else{
        	tv_state_notice.setText(sendNote);
        }
        cityId = getIntent().getIntExtra("cityid", 0);
        phone = getIntent().getStringExtra("phone");
        lev = getIntent().getStringExtra("lev");
        str_orderlist = getIntent().getStringExtra("orderlist");
        // Fills the bean's dish list and totals from the serialized order; doListView and
        // setChange below read from it.
        orderListBean.stringToBean(str_orderlist);
        shopId = getIntent().getStringExtra("shopid");
        orderListBean.setShopId(shopId);
        orderListBean.setShopName(getIntent().getStringExtra("shopname"));
        starttime = getIntent().getStringExtra("start");
        endtime = getIntent().getStringExtra("end");
        orderPrice = getIntent().getStringExtra("orderPrice");
        // Preview mode: the stage buttons stop responding, the call layout appears, and the call
        // button is disabled when the shop phone is blank.
        if ("0".equals(lev)) {
            btn_next.setOnClickListener(null);
            btn_back.setOnClickListener(null);
            layout_phone.setVisibility(View.VISIBLE);
            phone = getIntent().getStringExtra("phone");
            if ("".equals(phone.trim())) {
                btn_order_phone.setEnabled(false);
            }
            layout_note.setVisibility(View.GONE);
            layout_people.setVisibility(View.GONE);
            order_detail_title.setText("订单预览");
        }
        // Must follow the bean setup above, since the rows and the total come from orderListBean;
        // setChange needs mylinear, which doListView creates.
        doListView();
        setChange();
    }

    /**
     * Binds every view, registers the click and text listeners, and prefills the contact form from
     * history, the device number, or the located address.
     */
    private void Init() {
        tv_title = (TextView) findViewById(R.id.TextView1);
        tv_allCose = (TextView) findViewById(R.id.TextView2);
        btn_people = (Button) findViewById(R.id.Button6);
        btn_peopleDown = (Button) findViewById(R.id.Button1);
        btn_peopleUp = (Button) findViewById(R.id.Button2);
        btn_back = (Button) findViewById(R.id.Button4);
        btn_next = (Button) findViewById(R.id.Button5);
        ll_second_1 = (LinearLayout) findViewById(R.id.linearLayout2);
        ll_second_2 = (LinearLayout) findViewById(R.id.linearLayout5);
        ll_second_3 = (LinearLayout) findViewById(R.id.linearLayout6);
        ll_second_4 = (LinearLayout) findViewById(R.id.linearLayout7);
        ll_third_1 = (LinearLayout) findViewById(R.id.s_linearLayout2);
        ll_third_2 = (LinearLayout) findViewById(R.id.s_linearLayout5);
        ll_order_detail = (LinearLayout) findViewById(R.id.linearLayout6);
        et_timeSelect = (EditText) findViewById(R.id.s_editText4);
        scrollview = (ScrollView) findViewById(R.id.s_scrollView1);
        scrollview_sec = (ScrollView) findViewById(R.id.s_scrollView2);
        btn_hisAddr = (Button) findViewById(R.id.s_button1);
        et_note = (EditText) findViewById(R.id.editText1);
        et_contact_name = (EditText) findViewById(R.id.s_editText1);
        et_contact_phone = (EditText) findViewById(R.id.s_editText2);
        et_contact_addr = (EditText) findViewById(R.id.s_editText3);
        btn_province = (Button) findViewById(R.id.s_textView6);
        btn_city = (Button) findViewById(R.id.s_textView7);
        btn_back_third = (Button) findViewById(R.id.s_button2);
        btn_next_third = (Button) findViewById(R.id.s_button3);
        ib_name = (ImageButton) findViewById(R.id.ImageButton1);
        ib_ph = (ImageButton) findViewById(R.id.ImageButton2);
        layout_phone = (LinearLayout) findViewById(R.id.frameLayout2);
        btn_order_phone = (Button) findViewById(R.id.order_phone);
        layout_note = (LinearLayout) findViewById(R.id.linearLayout4);
        layout_people = (LinearLayout) findViewById(R.id.linearLayout3);
        order_detail_title = (TextView) findViewById(R.id.textView7);
        tv_state_notice = (TextView) findViewById(R.id.textView6);
        
        btn_order_phone.setOnClickListener(this);
        ib_ph.setOnClickListener(this);
        ib_name.setOnClickListener(this);
        btn_peopleDown.setOnClickListener(this);
        btn_peopleUp.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        btn_back_third.setOnClickListener(this);
        btn_next_third.setOnClickListener(this);
        btn_hisAddr.setOnClickListener(this);
        // 添加监听器
        et_contact_name.addTextChangedListener(watcher(ib_name));
        et_contact_phone.addTextChangedListener(watcher(ib_ph));
        // With history, the first entry's name and phone fill the form. Otherwise the device line
        // number is tried, and its clear button shows only when a number came back.
        if (addrlist.size() > 0) {
            btn_hisAddr.setVisibility(View.VISIBLE);
            et_contact_phone.setText(addrlist.get(0).getContact_phone());
            et_contact_name.setText(addrlist.get(0).getContact_name());
            ib_name.setVisibility(View.VISIBLE);
            ib_ph.setVisibility(View.VISIBLE);
        } else {
            String phone = getPhoneNumber(this);
            if(!("".equals(phone))){
            	ib_ph.setVisibility(View.VISIBLE);
            	et_contact_phone.setText(phone);
            }
            else{
            	ib_ph.setVisibility(View.INVISIBLE);
            
            }
        }
        // 若手机定位信息为空，则需要用户手动选择城市,否则界面显示需要置灰
        if (addressBean.pro.equals("") && addressBean.city.equals("")) {
            btn_province.setEnabled(true);
            btn_city.setEnabled(true);
        } else {
            // A located address locks both pickers and fills province, city and address from the
            // global address, with the address text in red.
            btn_province.setEnabled(false);
            btn_city.setEnabled(false);
            btn_province.setText(addressBean.pro);
            btn_city.setText(addressBean.city);
            et_contact_addr.setTextColor(Color.RED);
            et_contact_addr.setText(addressBean.area + addressBean.road);
        }
        btn_province.setOnClickListener(this);
        btn_city.setOnClickListener(this);
    }

    /**
     * Sets the default delivery time to now plus 45 minutes. For example, at 14:20 the field shows
     * today's date and "15:05". It also records the matching epoch time in `time` and makes a tap
     * on the field open the time picker.
     */
    private void doTime() {
        // 初始化显示时间为当前时间+45分钟
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 45);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        // The date, hour and minute all come from the shifted calendar, which may be tomorrow.
        thistime = format.format(cal.getTime()) + intToString(hour) + ":" + intToString(minute);
        et_timeSelect.setText(thistime);
        getTime(thistime);
        et_timeSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectTime();
            }
        });
    }

    /**
     * Zero-pads to two digits for time text: 7 gives "07" and 12 gives "12".
     */
    public String intToString(int in) {
        String str;
        if (in > 9) {
            str = in + "";
        } else {
            str = "0" + in;
        }
        return str;
    }

    /**
     * Creates the row container, fills it from the current order, and attaches it under the
     * order-detail layout.
     */
    private void doListView() {
        listAdapter = new ListAdapter();
        mylinear = new MyLinearLayout(this, listAdapter);
        mylinear.setOrientation(LinearLayout.VERTICAL);
        mylinear.setBackgroundResource(R.drawable.words_bg);
        mylinear.setAdapter();
        ll_order_detail.addView(mylinear);
    }

    /**
     * Redraws the total, the diner count and all dish rows from orderListBean. Every count change
     * calls this.
     */
    private void setChange() {
        String strPrice = FormatParameters.formatFloat(orderListBean.getTotalPrice());
        // Formatted results that mean zero ("-.0", ".0" or "0.0") are shown as plain "0", so an
        // emptied order reads "￥0".
        if(strPrice.equals("-.0")||strPrice.equals(".0")||strPrice.equals("0.0")){
        	strPrice = "0";
        }
        tv_allCose.setText("￥" + strPrice);
        btn_people.setText(orderListBean.getPeople() + "");
        mylinear.setAdapter();
    }

    /**
     * Shows a dialog titled with the dish name. A non-zero num adds a message with the dish status
     * and its purchase limit; with 0 the dialog has a title only.
     */
    public void getLimitDialog(String title, int num) {
        StringBuffer message = new StringBuffer();
        if (num != 0) {
            message.append("菜品状态：不可点餐");
            message.append("\n限购数量：" + num);
        }
        AlertDialog mDialog = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message).setPositiveButton("确定", null).create();
        mDialog.show();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        // Back is handled here without calling super, so the default finish never runs. In stage 2
        // it returns the edited order; in stage 3 it goes back to stage 2.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (statusNum == 2) {
                exitActivity();// 返回点菜数据
            } else {
                three2two();
            }
            flag = false;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Returns the possibly edited order under "neworderlist".
     */
    private void exitActivity() {
        // Reuses the launching intent as the result, so the caller gets its own extras back plus
        // the new order string.
        Intent intent = getIntent();
        intent.putExtra("neworderlist", orderListBean.beanToString());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns to stage 2: restores its title and views and hides the contact form.
     */
    private void three2two() {
        tv_title.setText(R.string.confirm_order);
        statusNum = 2;
        ll_third_1.setVisibility(View.GONE);
        ll_third_2.setVisibility(View.GONE);
        scrollview.setVisibility(View.GONE);
        ll_second_1.setVisibility(View.VISIBLE);
        ll_second_2.setVisibility(View.VISIBLE);
        ll_second_3.setVisibility(View.VISIBLE);
        ll_second_4.setVisibility(View.VISIBLE);
        scrollview_sec.setVisibility(View.VISIBLE);
    }

    /**
     * Moves to stage 3: hides the order views and shows the contact form under the order title.
     */
    private void two2three() {
        tv_title.setText(R.string.order_title);
        statusNum = 3;
        ll_second_1.setVisibility(View.GONE);
        ll_second_2.setVisibility(View.GONE);
        ll_second_3.setVisibility(View.GONE);
        ll_second_4.setVisibility(View.GONE);
        scrollview_sec.setVisibility(View.GONE);
        ll_third_1.setVisibility(View.VISIBLE);
        ll_third_2.setVisibility(View.VISIBLE);
        scrollview.setVisibility(View.VISIBLE);
    }

    /**
     * Checks a delivery time given as "HH:mm" against the shop hours shifted 45 minutes later,
     * with both ends excluded. With start "9:00" and end "21:00" the window runs from 9:45 to
     * 21:45, so "9:45" fails and "10:00" passes. Equal start and end mean open all day. Any parse
     * failure returns false.
     */
    private boolean isCanOrder(String nowTime, String starttime, String endtime) {
        boolean ok = false;
        SimpleDateFormat simpledate = new SimpleDateFormat("HH:mm");
        if (starttime.equals(endtime)) {
            // SimpleDateFormat is lenient by default, so "24:00" parses as the next day's midnight
            // and the window covers the whole day.
            starttime = "00:00";
            endtime = "24:00";
        }
        try {
            Date order = simpledate.parse(nowTime);
            Date start = simpledate.parse(starttime);
            // 可送餐时间段是营业时间段整体往后推45分钟
            Calendar cal = Calendar.getInstance();
            cal.setTime(start);
            cal.add(Calendar.MINUTE, 45);
            start = cal.getTime();
            Date end = simpledate.parse(endtime);
            cal.setTime(end);
            cal.add(Calendar.MINUTE, 45);
            end = cal.getTime();
            if (order.after(start) && order.before(end)) {
                ok = true;
            }
        } catch (Exception e) {
        }
        return ok;
    }

    /**
     * 获取手机号码
     */
    public String getPhoneNumber(Context c) {
    	// Returns "" when the telephony lookup throws. Otherwise it returns whatever the service
    	// reports.
    	String phone = "";
    	try {
    		TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
    		phone = tm.getLine1Number(); 
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
    	return phone;
    } 
    /**
     * 正则判断是不是手机号
     */
    private boolean checkMobilePhoneNumber(String mobilePhone){
		// 验证手机号码格式是否合法
		String s = mobilePhone.replace("+86", "");
		Pattern p = Pattern.compile("^(13|15|18)[0-9]{9}$");
		Matcher m = p.matcher(s);
		return m.matches();
	}
    // 时间选择
    public void selectTime() {
        // Opens a 24-hour picker at the current hour and minute. A new pick is rejected if it is
        // not later than thistime, and also if it falls outside the shop's delivery window. An
        // accepted pick updates hour, minute, the field text and the epoch `time`.
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                // The pick always takes today's date, so a default that rolled over to tomorrow
                // cannot be beaten by any pick today.
                String newtime = format.format(new Date()) + intToString(hourOfDay) + ":" + intToString(minuteOfHour);
                String currentTime = intToString(hourOfDay) + ":" + intToString(minuteOfHour);
                String tempTime = thistime;
                // Picking the same value as the default does nothing.
                if (!newtime.equals(tempTime)) {
                    if (checkTime(thistime, newtime)) {
                        if (isCanOrder(currentTime, starttime, endtime)) {
                            hour = hourOfDay;
                            minute = minuteOfHour;
                            String nowtime = format.format(new Date()) + intToString(hour) + ":" + intToString(minute);
                            et_timeSelect.setText(nowtime);
                            getTime(nowtime);
                        } else {
                            OtherManager.Toast(ConfirmOrderActivity.this, "您选择的送餐时间不在" + starttime + "~" + endtime + "送餐时间范围内，请您重新选择该时间内");
                        }
                    } else {
                        OtherManager.Toast(ConfirmOrderActivity.this, "时间设置不正确,请选择当前时间之后的时间");
                    }
                }
            }
        }, hour, minute, true).show();
    }

    /**
     * Turns the full date-and-time text into epoch milliseconds stored in `time`. If parsing
     * fails, `time` keeps its previous value.
     */
    private void getTime(String nowtime) {
        SimpleDateFormat simpledate = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        try {
            time = simpledate.parse(nowtime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    // 检测时间设置
    private boolean checkTime(String thistime, String ordertime) {
        // True only when ordertime is strictly later than thistime; a parse failure gives false.
        boolean isok = false;
        SimpleDateFormat simpledate = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        try {
            Date order = simpledate.parse(ordertime);
            Date now = simpledate.parse(thistime);
            if (order.after(now)) {
                isok = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isok;
    }

    /**
     * Version name of the installed app, sent in the "from" field as "and" plus the name.
     */
    private String getVerName() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo.versionName;
    }

    /**
     * Posts START_LOADING first so the progress dialog appears, then sends the order fields to the
     * server. Status "1000" marks the orders list for reload, stores the new order id and posts
     * JUMP_ORDER; any other status or an exception posts 100. STOP_SUBMIT follows only when no
     * exception was thrown.
     */
    private void submmitMyOrder(final OrderListBean orderListBean) {
        new Thread() {

            @Override
			public void run() {
                handler.sendEmptyMessage(START_LOADING);
                Hashtable<String, String> table = new Hashtable<String, String>();
                table.put("rtp", "CommitMyOrder");
                table.put("imei",GloableData.imei);
                table.put("uid",GloableData.uid);
                table.put("shopid", orderListBean.getShopId());
                table.put("shopname", orderListBean.getShopName());
                table.put("dishorder", orderListBean.beanToCommitString());
                table.put("contact", orderListBean.getContact());
                // The phone is sent without the "+86" prefix, in the same form the mobile-number
                // check tested.
                table.put("ph", orderListBean.getPh().replace("+86", ""));
                table.put("time", orderListBean.getTime());
                table.put("from","and" + getVerName());
                table.put("addr", orderListBean.getAddr());
                String note = orderListBean.getNote();
                // An empty note is replaced with a fixed "no note" text before sending.
                if (("").equals(note)) {
                    note = "无备注";
                }
                table.put("note", note);
                table.put("gzip", "1");
                CommitMyOrderParser parser = new CommitMyOrderParser(ConfirmOrderActivity.this);
                try {
                    CommitBean commitBean = parser.getMsgFromNetwork(null, "", table);
                    if (commitBean.getStatus().equals("1000")) {
                        Preferences.getInstance(ConfirmOrderActivity.this).setIsNeedLoadData(true);
                        Preferences.getInstance(ConfirmOrderActivity.this).setJumpOrderId(commitBean.getOrderid());
                        handler.sendEmptyMessage(JUMP_ORDER);
                    } else {
                        handler.sendEmptyMessage(100);
                    }
                    handler.sendEmptyMessage(STOP_SUBMIT);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(100);
                }
            }
        }.start();
    }

    /**
     * Runs on the main thread, so the dialogs, toasts and navigation the worker thread asks for
     * happen here, in the order the messages were posted.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                pd_loading = new ProgressDialog(ConfirmOrderActivity.this);
                pd_loading.setMessage("正在为您提交订单，请稍后……");
                pd_loading.show();
                break;
            case 1:
                pd_loading.cancel();
                break;
            case 2:
                // On success the contact is added to history unless an identical name, phone and
                // address is already stored. Then the dish activity is told to close by broadcast,
                // and the order content screen opens.
                String name = et_contact_name.getText().toString();
                String phone = et_contact_phone.getText().toString();
                if (!hasAddr(name, phone)) {
                    db.insertAddr(addressBean, name, phone);
                }

                sendBroadcast(new Intent(GloableData.closeDishActivity));
                finish();
                Intent intent = new Intent(ConfirmOrderActivity.this, OrderContentActivity.class);
                startActivity(intent);
                break;
            case 100:
                pd_loading.cancel();
                OtherManager.Toast(ConfirmOrderActivity.this, "提交失败，可能是网络问题，请多尝试几次~");
                // A failure allows another submit attempt.
                submitTime = 0;
                break;
            }
        }

    };

    /**
     * Searches the history from newest to oldest for an entry whose name, phone and address text
     * all equal the given values. An empty history returns false.
     */
    private boolean hasAddr(String name, String phone) {// 判断是否有历史记录
        boolean isok = false;
        int addrsize = addrlist.size();
        if (addrsize > 0) {
            for (int i = (addrsize - 1); i >= 0; i--) {
                if (addrlist.get(i).getContact_name().equals(name) && addrlist.get(i).getContact_phone().equals(phone)
                        && addrlist.get(i).getAddress().toString().equals(addressBean.toString())) {
                    isok = true;
                    break;
                }
            }
        }
        return isok;
    }

    /**
     * Returns a watcher that shows the given clear button while the field has text and hides it
     * when the field is empty.
     */
    private TextWatcher watcher(final ImageButton et) {
        return new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!"".equals(s.toString())) {
                    et.setVisibility(View.VISIBLE);
                } else {
                    et.setVisibility(View.INVISIBLE);
                }
            }

        };
    }

    /**
     * Alert dialog that shows a single-column list of provinces or cities and passes a tapped row
     * to the given listener.
     */
    class MyDialog extends AlertDialog {

        ArrayList<Object> list = new ArrayList<Object>();
        private Context context;

        ListView listView;

        protected MyDialog(Context context) {
            super(context);
            this.context = context;
        }

        public ArrayList<Object> getList() {
            return list;
        }
        /**
         * Must be called before show, because it builds the ListView and installs it as the dialog
         * view. The flag picks the row type: 1 for ProvinceBean and 2 for CityBean; with any other
         * value the rows are left empty.
         */
        public void setList(ArrayList<Object> list, AdapterView.OnItemClickListener onClick, int flag) {
            this.list = list;
            listView = new ListView(context);
            listView.setCacheColorHint(0);
            listView.setBackgroundColor(Color.WHITE);
            MyListDialogAdapter adapter = new MyListDialogAdapter();
            
            if(flag == 1){
                adapter.setFlag(1);
            }else if(flag == 2){
                adapter.setFlag(2);
            }
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(onClick);
            setView(listView, 0, 0, 0, 0);
        }

        class MyListDialogAdapter extends BaseAdapter {
            LayoutInflater inflater;
            int flag;

            public int getFlag() {
                return flag;
            }

            public void setFlag(int flag) {
                this.flag = flag;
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
            public View getView(int position, View convertView, ViewGroup parent) {
                inflater = LayoutInflater.from(context);
                Holder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_dialog_item, null);
                    holder = new Holder();
                    holder.name = (TextView) convertView.findViewById(R.id.list_dialog_item_TextView);
                    convertView.setTag(holder);
                } else {
                    holder = (Holder) convertView.getTag();
                }
                
                // The cast follows the flag, so the list items must match it.
                if (flag == 1) {
                    ProvinceBean bean = (ProvinceBean) list.get(position);
                    holder.name.setText(bean.proName);
                }else if(flag == 2){
                    CityBean bean = (CityBean) list.get(position);
                    holder.name.setText(bean.cityName);
                }
                return convertView;
            }

        }

        class Holder {
            TextView name;
        }

    }

    /**
     * Reads every province from the city database. Column 0 is the id and column 1 the name. An
     * empty cursor gives an empty list.
     */
    public ArrayList<Object> getProvinceList() {
        ArrayList<Object> proList = new ArrayList<Object>();
        CityManager db  = CityManager.open(this);
        Cursor cur = db.getAllProvince();
        if(cur != null && cur.moveToFirst()){
            do{
                ProvinceBean bean = new ProvinceBean();
                bean.proId = cur.getInt(0);
                bean.proName = cur.getString(1);
                proList.add(bean);
            }
            while(cur.moveToNext());
        }
        cur.close();
        return proList;
    }
    
    /**
     * Reads the cities of one province. Only the name in column 1 is kept, because the city picker
     * uses only the name.
     */
    public ArrayList<Object> getCityList(int proId) {
        ArrayList<Object> cityList = new ArrayList<Object>();
        CityManager db  = CityManager.open(this);
        Cursor cur = db.getAllCityByProId(proId);
        if(cur != null && cur.moveToFirst()){
            do{
            	CityBean bean = new CityBean();
                bean.cityName = cur.getString(1);
                cityList.add(bean);
            }
            while(cur.moveToNext());
        }
        cur.close();
        return cityList;
    }
    
    
    
    /**
     * Sends a fire-and-forget request telling the server the shop's phone was used. The response
     * is ignored and network errors are only printed.
     */
    private void getPhoneCount(final Context c,final String shopId) {
		new Thread() {
			@Override
			public void run() {
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("rtp", "ShopCall");
				table.put("shopid",shopId);
				table.put("uid", GloableData.uid);
				NetManager net = NetManager.getInstance(c);
				try {
				   net.dogetAsString("http://api.takeout.example:8080/EwaimaiV2/client.dev?"
							+ FormatParameters.getParametersToString(table));
				} catch (EtouchException.NetworkException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
    final class ListHolder {
        TextView tv_dishName;
        TextView tv_dishprice;
        TextView tv_dishdown;
        TextView tv_dishcount;
        TextView tv_dishup;
    }

    final class AddrHolder {
        TextView tv_name;
        TextView tv_phone;
        TextView tv_addr;
    }

    // 用LinearLayout代替ListView显示菜品列表
    final class MyLinearLayout extends LinearLayout {
        private ListAdapter adapter;

        public MyLinearLayout(Context context, ListAdapter adapter) {
            super(context);
            this.adapter = adapter;

        }

        /**
         * Clears and rebuilds all rows with a null convertView, so every call inflates a new row
         * for each dish.
         */
        private void setAdapter() {
            this.removeAllViews();
            int size = adapter.getCount();
            for (int i = 0; i < size; i++) {
                View v = adapter.getView(i, null, null);
                this.addView(v);
            }

        }
    }

    final class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return orderListBean.getAl_OrderList().size();
        }

        @Override
        public Object getItem(int position) {
            return orderListBean.getAl_OrderList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds one dish row. Since setChange rebuilds every row after each change, the count and
         * limit captured here stay current until the next rebuild.
         */
        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            inflater = LayoutInflater.from(ConfirmOrderActivity.this);
            if (v == null) {
                v = inflater.inflate(R.layout.confirm_order_listview, null);
                listHolder = new ListHolder();
                listHolder.tv_dishName = (TextView) v.findViewById(R.id.textView1);
                listHolder.tv_dishprice = (TextView) v.findViewById(R.id.textView2);
                listHolder.tv_dishdown = (TextView) v.findViewById(R.id.textView3);
                listHolder.tv_dishcount = (TextView) v.findViewById(R.id.textView4);
                listHolder.tv_dishup = (TextView) v.findViewById(R.id.textView5);
                v.setTag(listHolder);
            } else {
                listHolder = (ListHolder) v.getTag();
            }
            final int nownum = orderListBean.getAl_OrderList().get(position).getOrder_count();
            final int limitNum = orderListBean.getAl_OrderList().get(position).getNum();
            final String dishName = orderListBean.getAl_OrderList().get(position).getDish_name();
            // A dish whose count has reached zero stays in the list, with its name in red and
            // struck through.
            if (nownum == 0) {
                SpannableString ss = new SpannableString(orderListBean.getAl_OrderList().get(position).getDish_name());
                ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new StrikethroughSpan(), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                listHolder.tv_dishName.setText(ss);
            } else {
                listHolder.tv_dishName.setText(orderListBean.getAl_OrderList().get(position).getDish_name());
            }
            listHolder.tv_dishprice.setText((orderListBean.getAl_OrderList().get(position).getDish_price()) + "");
            listHolder.tv_dishcount.setText((orderListBean.getAl_OrderList().get(position).getOrder_count()) + "");
            listHolder.tv_dishup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A limit of 0 means no limit. At or above a non-zero limit the limit dialog
                    // appears instead. Example: limit 2 with count 2 shows the dialog, while count
                    // 1 goes up to 2.
                    if ((limitNum != 0) && (nownum >= limitNum)) {
                        getLimitDialog(dishName, limitNum);
                    } else {
                        if ((limitNum == 0) || (limitNum != 0) && (nownum < limitNum)) {
                            // Keeps three things in step: the dish count, the order total (raised
                            // by the dish's parsed price) and the overall dish count. setChange
                            // then redraws the rows and the total.
                            orderListBean.getAl_OrderList().get(position).setAddOrder_count(1);
                            orderListBean.setAddTotalPrice(Float.parseFloat(orderListBean.getAl_OrderList().get(position).getDish_price()));
                            orderListBean.setAddAllCount(1);
                            setChange();
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
            listHolder.tv_dishdown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the count again at click time, so the count can never go below zero. A
                    // count of 1 at price "12.5" becomes 0 and lowers the total by 12.5.
                    int nownum = orderListBean.getAl_OrderList().get(position).getOrder_count();
                    if (nownum != 0) {
                        orderListBean.getAl_OrderList().get(position).setRemOrder_count(1);
                        orderListBean.setRemTotalPrice(Float.parseFloat(orderListBean.getAl_OrderList().get(position).getDish_price()));
                        orderListBean.setRemAllCount(1);
                        setChange();
                        listAdapter.notifyDataSetChanged();
                    }
                }
            });
            return v;
        }

    }

    /**
     * Rows for the history dialog: the name, phone and address text of each history entry.
     */
    final class AddrListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return addrlist.size();
        }

        @Override
        public Object getItem(int position) {
            return addrlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            inflater = LayoutInflater.from(ConfirmOrderActivity.this);
            if (v == null) {
                v = inflater.inflate(R.layout.confirm_addr_listview, null);
                addrHolder = new AddrHolder();
                addrHolder.tv_name = (TextView) v.findViewById(R.id.TextView1);
                addrHolder.tv_phone = (TextView) v.findViewById(R.id.TextView2);
                addrHolder.tv_addr = (TextView) v.findViewById(R.id.TextView3);
                v.setTag(addrHolder);
            } else {
                addrHolder = (AddrHolder) v.getTag();
            }
            addrHolder.tv_name.setText(addrlist.get(position).getContact_name());
            addrHolder.tv_phone.setText(addrlist.get(position).getContact_phone());
            addrHolder.tv_addr.setText(addrlist.get(position).getAddress().toString());
            return v;
        }

    }

    public void onClick(View v) {
        // The clear buttons empty their field and hide themselves.
        if (v == ib_name) {
            et_contact_name.setText("");
            ib_name.setVisibility(View.INVISIBLE);
        } else if (v == ib_ph) {
            et_contact_phone.setText("");
            ib_ph.setVisibility(View.INVISIBLE);
        } else if (v == btn_peopleDown) { // 选择用餐人数——减少
            // The diner count never drops below 1; the up button has no upper bound.
            int nownum = orderListBean.getPeople();
            if (nownum > 1) {
                nownum--;
                orderListBean.setPeople(nownum);
                setChange();
            }
        } else if (v == btn_peopleUp) {// 选择用餐人数——添加
            int nownum = orderListBean.getPeople();
            nownum++;
            orderListBean.setPeople(nownum);
            setChange();
        } else if (v == btn_province) { //省份
            // The chosen province name gets the province suffix added, and it is written to the
            // shared address. Its id is kept so the city picker can load the matching cities.
            final MyDialog dialog = new MyDialog(this);
            dialog.setTitle(getString(R.string.province_null));
            dialog.setList(proList, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ProvinceBean bean = (ProvinceBean) proList.get(position);
                    btn_province.setText(bean.proName + "省");
                    addressBean.pro = btn_province.getText().toString();
                    proId = bean.proId;
                    dialog.cancel();
                }
            },1);
            dialog.show();
        } else if (v == btn_city) { //城市
            final MyDialog cityDialog = new MyDialog(this);
            // Loaded again on each open for the current proId, which is still 0 if no province has
            // been picked.
            cityList = getCityList(proId);
            cityDialog.setTitle(getString(R.string.city_null));
            cityDialog.setList(cityList, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	CityBean bean = (CityBean) cityList.get(position);
                    btn_city.setText(bean.cityName + "市");
                    addressBean.city = btn_city.getText().toString();
                    cityDialog.cancel();
                }
            },2);
            cityDialog.show();
        } else if (v == btn_order_phone) { // 点击一键下单
        	// Reports the call to the server, then opens the dialer with the shop phone filled in,
        	// without placing the call.
        	getPhoneCount(this,shopId);
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            startActivity(intent);
        } else if (v == btn_hisAddr) { // 历史信息
            addrAdapter = new AddrListAdapter();
            new AlertDialog.Builder(this).setAdapter(addrAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Picking a history entry fills the fields from it. Only the road part goes
                    // into the address box; province and city go with the address submitted.
                    btn_province.setText(addrlist.get(which).getAddress().pro);
                    btn_city.setText(addrlist.get(which).getAddress().city);
                    addressBean.pro = addrlist.get(which).getAddress().pro;
                    addressBean.city = addrlist.get(which).getAddress().city;
                    et_contact_addr.setText(addrlist.get(which).getAddress().road);
                    et_contact_name.setText(addrlist.get(which).getContact_name());
                    et_contact_phone.setText(addrlist.get(which).getContact_phone());
                }
            }).setPositiveButton("返回", null).show();
        } else if (v == btn_back) { // 第二阶段——返回
            exitActivity();
        } else if (v == btn_next) { // 第二阶段——下一步
            // 判断是否点菜
            if (orderListBean.getAllCount() == 0) {
                OtherManager.Toast(ConfirmOrderActivity.this, "您还没有点任何菜哦~");
            } else {
                if ((Float.parseFloat(orderPrice) > orderListBean.getTotalPrice())) {
                    new AlertDialog.Builder(ConfirmOrderActivity.this).setTitle("提醒").setMessage("您的订单总价未达到起送价格(" + orderPrice + ")元！")
                            .setPositiveButton("确定", null).show();
                } else {
                    two2three();
                }
            }
        } else if (v == btn_back_third) { 
            three2two();
        } else if (v == btn_next_third) { // 第三阶段——提交订单
        	Date current = new Date();
        	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        	String nowTime =   sdf.format(current);
        	// Submitting is allowed only when the current time is strictly between 8:00 and the
        	// shop's end time, or 24:00 for a shop open all day (equal start and end). Both ends
        	// are excluded.
        	String workEnd = starttime.equals(endtime) ? "24:00" : endtime;
        	if(isWorkTime(nowTime,"8:00",workEnd)){
                if (submitTime == 0) {
                	// Raised before validation, so repeat taps do nothing while the checks or the
                	// network call run. Each failing branch below sets it back to 0.
                	submitTime ++;
                	// Not zero-padded, so 9:05 becomes "9:5"; the lenient "HH:mm" parse in
                	// isCanOrder still reads it as 9:05.
                	String ordertime = hour+":"+minute;
                    int isShowError = 0;
                    // Fields are checked in order: name, phone, phone format, address. Only the
                    // first failure gets an error and focus.
                    if ("".equals(et_contact_name.getText().toString())) {
                        et_contact_name.setError("请填写联系人信息~");
                        if (isShowError == 0) {
                            et_contact_name.requestFocus();
                            isShowError++;
                            submitTime = 0;
                        }
                    } else if ("".equals(et_contact_phone.getText().toString())) {
                        et_contact_phone.setError("请填写联系人电话~");
                        if (isShowError == 0) {
                            et_contact_phone.requestFocus();
                            isShowError++;
                            submitTime = 0;
                        }
                    }  else if ( !checkMobilePhoneNumber(et_contact_phone.getText().toString())) { 
                        et_contact_phone.setError("您的手机号码格式不正确~", null);
                        if (isShowError == 0) {
                            et_contact_phone.requestFocus();
                            isShowError++;
                            submitTime = 0;
                        }
                    } else if ("".equals(et_contact_addr.getText().toString())) {
                        et_contact_addr.setError("请填写联系人详细地址~");
                        if (isShowError == 0) {
                            et_contact_addr.requestFocus();
                            isShowError++;
                            submitTime = 0;
                        }
                    } else if (!"".equals(btn_province.getText().toString().trim()) && !"".equals(btn_city.getText().toString().trim())) { // 有城市坐标才能送餐
                        if (isCanOrder(ordertime, starttime, endtime)) {
                            String name = et_contact_name.getText().toString();
                            String phone = et_contact_phone.getText().toString();
                            String road = et_contact_addr.getText().toString();
                            orderListBean.setContact(name);
                            orderListBean.setPh(phone);
                            addressBean.road = road;
                            // The area is cleared, so the submitted address is built from the
                            // province, city and the typed road only.
                            addressBean.area = "";
                            orderListBean.setAddr(addressBean.toString());
                            orderListBean.setTime(time + "");
                            orderListBean.setNote(et_note.getText().toString());
                            String shopCityName = getCityName(cityId);
                            // The chosen city, without its city suffix, must equal the shop's city
                            // name from the database, or the order is not sent.
                            if (!addressBean.city.replace("市", "").equals(shopCityName)) { // 商户和选择的城市不同
                            	OtherManager.Toast(this,"您的外卖送餐城市与该商户的城市("+shopCityName+"市)不相同，请选择相同的城市");
                                submitTime = 0;
							}else{
								submmitMyOrder(orderListBean);
							}
                        } else {
                        	OtherManager.Toast(this,"您的送餐时间不在" + starttime + "~" + endtime + "送餐时间范围内，请您重新选择该时间内");
                        	 submitTime = 0;
                        }
                    } else {
                        // The dialog may also be closed with back, so submitting is free again now.
                        submitTime = 0;
                        new AlertDialog.Builder(this).setTitle("提醒")
                                .setMessage("还没有获取到您的位置信息，无法为您送餐！请返回首页进行手动定位~").setPositiveButton("确定",new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog,int which) {
										 submitTime = 0;
									}
                                }).setNegativeButton("返回首页", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    	startActivity(new Intent(ConfirmOrderActivity.this, StartActivity.class));
                    					finish();
                    					sendBroadcast(new Intent(GloableData.closeDishActivity));
                                    }
                                }).show();
                    }
                }
        	}else if(!isWorkTime(nowTime,"8:00",workEnd)){
        		 new AlertDialog.Builder(this).setTitle(getString(R.string.notice))
                 .setMessage("对不起，当前时间不在该商户外送服务时间内；请在当日8:00～"+workEnd+"之间向该商户提交订单。")
                 .setPositiveButton("确定",null).show();
        	}
        	
        }
    }

    /**
     * Looks up the shop city's name in column 1 for the given id. The result is "" when no row
     * matches.
     */
    private String getCityName(int cityId) {
        String cityName = "";
        CityManager db  = CityManager.open(this);
        Cursor cur = db.getCityNameById(cityId);
        if(cur != null && cur.moveToFirst()){
            cityName = cur.getString(1);
        }
        cur.close();
        return cityName;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    // 判断当前时间是否在上班时间workStart到商户下班时间workEnd之间
    private boolean isWorkTime(String nowTime, String workStart, String workEnd) {
        boolean ok = false;
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        try {
            Date nowDate = format.parse(nowTime);
            Date start = format.parse(workStart);
            Date end = format.parse(workEnd);
            if (nowDate.after(start) && nowDate.before(end)) {
                ok = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ok;
    }

}
