/*
 * Shows one bike's guard statistics and links to its related screens. initView reads the bike id
 * and name from the intent, wires the title bar and rows, and starts getDeviceInfo. getDeviceInfo
 * fetches the bike, parses it into mBike and writes three counters through showDevice. Every
 * navigation target that takes an id receives mId, which is -1 when the extra is missing.
 */
package com.pelletia.jusgo.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.pelletia.jusgo.R;
import com.pelletia.jusgo.http.okhttp.NetRequest;
import com.pelletia.jusgo.http.okhttp.callback.NetResponse;
import com.pelletia.jusgo.http.okhttp.callback.NetResponseListener;
import com.pelletia.jusgo.http.okhttp.utils.MyPreference;
import com.pelletia.jusgo.manager.UIHelper;
import com.pelletia.jusgo.model.Bike;
import com.pelletia.jusgo.util.LoginUtil;
import com.pelletia.jusgo.util.NetUtil;
import com.pelletia.jusgo.util.ToastUtil;

import org.json.JSONObject;

/**
 * 设备信息
 */
public class BikeDetailActivity extends BaseActivity implements View.OnClickListener {
    private TextView mSafetyCountTv;
    private TextView mSafetyTimeTv;
    private TextView mRemainTimeTv;
    private int mId;
    private Bike mBike;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bike_detail);
        initTop();
        initView();
    }

    private void initView(){
        // Stored as a field because the settings button and the row clicks pass it on.
        mId=getIntent().getIntExtra("bike_id",-1);
        String name=getIntent().getStringExtra("bike_name");
        mTitletv.setText(name);
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BikeDetailActivity.this.finish();
            }
        });
        mMenuTv.setVisibility(View.VISIBLE);
        mMenuTv.setText("设置");
        mMenuTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "设置" menu opens the device detail screen for this bike.
                UIHelper.showDeviceDetail(BikeDetailActivity.this,mId);
            }
        });
        // The request starts before the three text views below are looked up. showDevice writes to
        // them, so they must be assigned before the response callback runs.
        getDeviceInfo();//获取设备详情
        mSafetyCountTv=(TextView)findViewById(R.id.device_count_tv);
        mSafetyTimeTv=(TextView)findViewById(R.id.device_safety_time_tv);
        mRemainTimeTv=(TextView)findViewById(R.id.device_remain_time_tv);
        findViewById(R.id.layout_history).setOnClickListener(this);
        findViewById(R.id.layout_alarm).setOnClickListener(this);
        findViewById(R.id.layout_fence).setOnClickListener(this);
        findViewById(R.id.layout_alarm_settting).setOnClickListener(this);
        findViewById(R.id.buy_btn).setOnClickListener(this);
    }

    /**
     * 获取设备详情
     */
    private void getDeviceInfo(){
        // With no bike id, no request is made and the counters keep their layout text.
        if (mId==-1){
            ToastUtil.showToast(this,"获取信息失败");
            return;
        }else {
            NetUtil.checkNetwork(this);
            showProgressDialog(getString(R.string.dialog_search));

            NetRequest.get()
                    .url("https://api.tracker.example/v1/bike?bike_id="+mId)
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
                            try {
                                // A 200 status carries a "bike" object, which fastjson maps onto
                                // Bike. Other statuses hand the raw body to LoginUtil.login, and
                                // parse errors show "获取失败". The progress dialog is closed on every
                                // path.
                                if (new JSONObject(result).getInt("status")==200){
                                    JSONObject json=new JSONObject(result).getJSONObject("bike");
                                    mBike=com.alibaba.fastjson.JSONObject.parseObject(json.toString(),Bike.class);
                                    showDevice();
                                }else {
                                    LoginUtil.login(BikeDetailActivity.this,result);
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(BikeDetailActivity.this,"获取失败");
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(BikeDetailActivity.this, R.string.error_msg);
                            dismissProgressDialog();
                        }
                    });
        }

    }

    /**
     * 显示信息
     */
    private void showDevice(){
        // Appending "" turns each value into a String, so a number is shown as text instead of
        // being read by setText as a string resource id.
        mSafetyCountTv.setText(mBike.getAlarm_count()+"");
        mSafetyTimeTv.setText(mBike.getGuard_duration()+"");
        mRemainTimeTv.setText(mBike.getRemain_guard_duration()+"");
    }

    @Override
    public void onClick(View v) {
        // Each row opens its own screen for the same bike; only the buy button opens one without
        // the id.
        switch (v.getId()){
            case R.id.layout_history:
                UIHelper.showHistory(this,mId);
                break;
            case R.id.layout_alarm:
                UIHelper.showAlarm(this,mId);
                break;
            case R.id.layout_fence:
                UIHelper.showFence(this,mId);
                break;
            case R.id.layout_alarm_settting:
                UIHelper.showAlarmSetting(this,mId);
                break;
            case R.id.buy_btn:
                UIHelper.showInsurance(this);
                break;
        }
    }
}
