/*
 * Shows a bike's alarm notification settings in a list and lets the user change the delivery
 * methods of one alarm type at a time. The bike id comes from the "bike_id" intent extra.
 * getAlarmSetting fetches the list, stores it in mNotifications and hands it to the adapter.
 * Tapping a row calls showMethods, which loads that row's methods into four boolean flags and
 * shows a dialog of toggle icons that edit those flags; on confirm, setMethods sends the flags to
 * the server and refetches the list on success. The flags are fields shared by the dialog
 * listeners and setMethods, so only one dialog's choices are held at a time.
 */
package com.pelletia.jusgo.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelletia.jusgo.R;
import com.pelletia.jusgo.adapter.AlarmSettingAdapter;
import com.pelletia.jusgo.http.okhttp.NetRequest;
import com.pelletia.jusgo.http.okhttp.callback.NetResponse;
import com.pelletia.jusgo.http.okhttp.callback.NetResponseListener;
import com.pelletia.jusgo.http.okhttp.utils.MyPreference;
import com.pelletia.jusgo.model.Notification;
import com.pelletia.jusgo.util.LogUtil;
import com.pelletia.jusgo.util.LoginUtil;
import com.pelletia.jusgo.util.NetUtil;
import com.pelletia.jusgo.util.ToastUtil;
import com.pelletia.jusgo.view.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.itangqi.waveloadingview.WaveLoadingView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  报警设置
 */
public class AlarmSetActivity extends BaseActivity {
    /**
     * Holds the rows shown by the adapter. It is replaced wholesale after each fetch, and
     * showMethods indexes into it with the adapter position, so the adapter and this field must
     * hold the same list.
     */
    private List<Notification> mNotifications=new ArrayList<>();
    private RecyclerView mAlarmRv;
    private AlarmSettingAdapter mAdapter;
    /**
     * Kept as a field so the confirm button's listener, which is attached after the dialog is
     * created, can close it.
     */
    private AlertDialog dialog;//选择报警方式对话框
    /**
     * Working selection for the open dialog. Wechat, sms and call can be on together, while isNo
     * stands for "off" and clears the other three whenever it is set.
     */
    boolean isWechat=false;
    boolean isMsg=false;
    boolean isPhone=false;
    boolean isNo=false;
    private WaveLoadingView mWaveLoadingView;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarmsetting);
        initTop();
        initView();
        getAlarmSetting();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void initView(){
        mTitletv.setText("警报设置");
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmSetActivity.this.finish();
            }
        });
        mAlarmRv = (RecyclerView)findViewById(R.id.alarm_rv);
        mAlarmRv.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the initial empty list; rows appear only after showAlarms passes
        // it the fetched list.
        mAdapter = new AlarmSettingAdapter(mNotifications,this);
        mAlarmRv.setAdapter(mAdapter);

        //recycleview点击事件
        mAlarmRv.addOnItemTouchListener(new RecyclerItemClickListener(this, mAlarmRv,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // position is the adapter position and is used directly as an index into
                        // mNotifications.
                        showMethods(position);//设置推送方式
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                }));
    }

    private void getAlarmSetting(){
        // -1 is the fallback when the extra is missing and is treated below as "no bike", so no
        // request is made.
        final int id=getIntent().getIntExtra("bike_id",-1);
        if (id==-1){
            ToastUtil.showToast(this,"查询失败");
            return;
        }else {
            NetUtil.checkNetwork(this);
            showProgressDialog(getString(R.string.dialog_search));
            NetRequest.get()
                    .url("https://api.tracker.example/v1/notify_method?bike_id="+id)
                    .addHeader("Content-Type","application/json")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                    .addHeader("Bundle","com.pelletia.jusgo")
                    .build()
                    .connTimeOut(10000)
                    .readTimeOut(10000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result=netResponse.getResult().toString();
                            LogUtil.d(result);
                            try {
                                // A body whose "status" is 200 carries a "notifications" array.
                                // Any other status passes the raw body to LoginUtil.login. Missing
                                // keys or malformed JSON throw and end in the "获取失败" toast, and
                                // the progress dialog is closed on every path.
                                if (new JSONObject(result).getInt("status")==200){
                                    JSONArray json=new JSONObject(result).getJSONArray("notifications");
                                    // fastjson maps each array element to a Notification,
                                    // producing a new list that replaces the field.
                                    mNotifications=com.alibaba.fastjson.JSONObject.parseArray(json.toString(),Notification.class);
                                    showAlarms();
                                }else {
                                    LoginUtil.login(AlarmSetActivity.this,result);
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(AlarmSetActivity.this,"获取失败");
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(AlarmSetActivity.this, R.string.error_msg);
                            dismissProgressDialog();
                        }
                    });
        }
    }

    private void showAlarms(){
        // The parsed list is a different object from the one the adapter was built with, so it has
        // to be pushed to the adapter explicitly.
        mAdapter.setDateChanged(mNotifications);
    }

    /**
     * Builds the method picker for the tapped row. The row's methods string is matched by
     * substring, so "wechat, sms" turns on isWechat and isMsg. Any string containing "off" forces
     * the three methods off and isNo on, whatever else it lists.
     */
    private void showMethods(int pos){
        final Notification notification=mNotifications.get(pos);
        String methods=notification.getMethods();
        int type=notification.getAlarm_type();
        // 先清空上一次的选择，再按当前条目设置
        isWechat=false;
        isMsg=false;
        isPhone=false;
        isNo=false;
        if (methods.contains("wechat")){
            isWechat=true;
            isNo=false;
        }
        if (methods.contains("sms")){
            isMsg=true;
            isNo=false;
        }
        if (methods.contains("call")){
            isPhone=true;
            isNo=false;
        }
        if (methods.contains("off")){
            isMsg=false;
            isWechat=false;
            isPhone=false;
            isNo=true;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.layout_alarm_dialog, null);
        builder.setView(view);
        builder.setCancelable(true);
        Button btn_comfirm = (Button) view.findViewById(R.id.yes_btn);
        final ImageView wechatImg = (ImageView)view.findViewById(R.id.wechat_select_img);
        final ImageView msgImg = (ImageView)view.findViewById(R.id.msg_select_img);
        final ImageView phoneImg = (ImageView)view.findViewById(R.id.phone_select_img);
        final ImageView noImg = (ImageView)view.findViewById(R.id.no_select_img);
        // Each icon shows ic_pay_yes when its flag is on and ic_pay_no otherwise, and any chosen
        // method also marks the "off" icon as unselected.
        if (isWechat){
            wechatImg.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_yes));
            noImg.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_no));
        }else {
            wechatImg.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_no));
        }
        if (isPhone){
            phoneImg.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_yes));
            noImg.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_no));
        }else {
            phoneImg.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_no));
        }
        if (isMsg){
            msgImg.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_yes));
            noImg.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_no));
        }else {
            msgImg.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_no));
        }
        // The "off" state wins: it redraws all three method icons as unselected and clears their
        // flags.
        if (isNo){
            noImg.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_yes));
            msgImg.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_no));
            wechatImg.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_no));
            phoneImg.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_no));
            isMsg=false;
            isPhone=false;
            isWechat=false;
        }else {
            noImg.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_no));
        }
        wechatImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling a method on cancels "off"; toggling it off leaves "off" unselected. All
                // four can therefore end up cleared, and setMethods still sends that case as
                // "off".
                isWechat=!isWechat;
                if (isWechat){
                    isNo=false;
                    wechatImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_yes));
                    noImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_no));
                }else {
                    wechatImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_no));
                }

            }
        });
        msgImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMsg=!isMsg;
                if (isMsg){
                    isNo=false;
                    msgImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_yes));
                    noImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_no));
                }else {
                    msgImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_no));
                }
            }
        });
        phoneImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPhone=!isPhone;
                if (isPhone){
                    isNo=false;
                    phoneImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_yes));
                    noImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_no));
                }else {
                    phoneImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_no));
                }
            }
        });
        noImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting "off" clears every method flag and icon, while deselecting it changes
                // only its own icon.
                isNo=!isNo;
                if (isNo){
                    noImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_yes));
                    msgImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_no));
                    wechatImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_no));
                    phoneImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_no));
                    isMsg=false;
                    isPhone=false;
                    isWechat=false;
                }else {
                    noImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_no));
                }
            }
        });
        // The dialog is created and shown before the confirm listener is attached; the listener
        // reads the field, which holds this dialog by the time a click arrives.
        dialog = builder.create();
        dialog.show();

        btn_comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                dialog=null;
                // setMethods reads the flags synchronously to build its request, so the reset
                // below has to come after this call.
                setMethods(type);
                isWechat=false;
                isMsg=false;
                isPhone=false;
            }
        });

    }

    /**
     * 修改报警方式
     */
    private void setMethods(int type){
        // Sends the chosen methods for one alarm type. With isWechat and isPhone set, the list is
        // [wechat, call], whose toString "[wechat, call]" is stripped of its brackets to give
        // "wechat, call". With no method set, the value is "off". The body carries bike_id,
        // alarm_type and this string.
        final int mId=getIntent().getIntExtra("bike_id",-1);
        if (mId==-1){
            ToastUtil.showToast(this,"设置失败");
            return;
        }else {
            List<String> methods=new ArrayList<>();
            if (isWechat){
                methods.add("wechat");
            }
            if (isMsg){
                methods.add("sms");
            }
            if (isPhone){
                methods.add("call");
            }
            // Covers both an explicit "off" choice and a dialog in which every method was toggled
            // off.
            if (!isWechat&&!isMsg&&!isPhone){
                methods=new ArrayList<>();
                methods.add("off");
            }
            // List.toString separates items with ", ", so the sent string keeps a space after each
            // comma.
            String methodsStr=methods.toString().replace("[","").replace("]","");
            NetUtil.checkNetwork(this);
            showProgressDialog(getString(R.string.dialog_rpc));
            Map<String,Object> params=new HashMap<>();
            params.put("bike_id",mId);
            params.put("alarm_type",type);
            params.put("methods",methodsStr);
            NetRequest.put()
                    .url("https://api.tracker.example/v1/notify_method")
                    .addHeader("Content-Type","application/json")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                    .addHeader("Bundle","com.pelletia.jusgo")
                    .jsonObject(params)
                    .build()
                    .connTimeOut(10000)
                    .readTimeOut(10000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result=netResponse.getResult().toString();
                            try {
                                // On status 200 the list is fetched again so that the rows show
                                // what the server saved. Other statuses go to LoginUtil.login, and
                                // parse errors show "设置失败".
                                if (new JSONObject(result).getInt("status")==200){
                                    getAlarmSetting();
                                }else {
                                    LoginUtil.login(AlarmSetActivity.this,result);
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(AlarmSetActivity.this,"设置失败");
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(AlarmSetActivity.this, R.string.error_msg);
                            dismissProgressDialog();
                        }
                    });
        }

    }

}
