/*
 * Shows the details of one bound bike and lets the user rename it. The bike is fetched from the
 * server using the id passed in the "bike_id" intent extra. initView wires the views and starts
 * getDeviceInfo, whose success callback maps the "bike" object into mBike and hands it to
 * showDevice. Renaming uses an inline panel: onClick reveals it, and the confirm button passes the
 * trimmed text to UpdateDevice, which updates the label and the local LitePal Bike rows once the
 * server accepts the new name. The unbind and buy buttons open other screens through UIHelper, and
 * only the unbind call receives mId.
 */
package com.pelletia.jusgo.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.pelletia.jusgo.util.StringUtil;
import com.pelletia.jusgo.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.LitePal;

public class DeviceDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Bike id from the intent, or -1 when the extra is absent; it is used as the GET query value,
     * the PUT body field and the local-store key, and it is handed to the unbind screen.
     */
    private int mId;
    /**
     * Set only after a successful fetch; showDevice dereferences it, so showDevice must run only
     * after this assignment.
     */
    private Bike mBike;
    private TextView mSafetyCountTv,mSafetyTimeTv,mRemainTimeTv,mDeviceNameTv,mDeviceNoTv,mDevideBindTimeTv,mCloseTv;
    private EditText mNameEt;
    private LinearLayout mEditLayout;
    private Button mYesBtn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        initTop();
        initView();
    }

    private void initView() {
        mTitletv.setText("关于设备");
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back reports RESULT_OK with an empty intent, so a caller started for a
                // result always gets one from this button.
                Intent resultIntent = new Intent();
                setResult(RESULT_OK,resultIntent);
                finish();
            }
        });
        mSafetyCountTv = findViewById(R.id.device_count_tv);
        mSafetyTimeTv = findViewById(R.id.device_safety_time_tv);
        mRemainTimeTv = findViewById(R.id.device_remain_time_tv);
        mDeviceNameTv = findViewById(R.id.device_name);
        mDeviceNoTv = findViewById(R.id.device_no);
        mDevideBindTimeTv = findViewById(R.id.device_bind_time);
        mNameEt = findViewById(R.id.device_name_et);
        mEditLayout = findViewById(R.id.layout_edit);
        mCloseTv = findViewById(R.id.close_tv);
        mYesBtn = findViewById(R.id.yes_btn);
        findViewById(R.id.unbind_btn).setOnClickListener(this);
        findViewById(R.id.buy_btn).setOnClickListener(this);
        findViewById(R.id.change_devide_name).setOnClickListener(this);

        // This must be read before getDeviceInfo runs, because that method checks for the -1
        // default.
        mId = getIntent().getIntExtra("bike_id",-1);

        getDeviceInfo();

        // The rename panel starts hidden; only the change-name button makes it visible.
        mEditLayout.setVisibility(View.GONE);
        mCloseTv.setOnClickListener(this);
        mYesBtn.setOnClickListener(this);
    }

    private void getDeviceInfo() {
        // With no id, a toast is shown and no request is made, so the views keep whatever the
        // layout shows.
        if(mId == -1){
            ToastUtil.showToast(this,"获取信息失败");
            return;
        }
        NetUtil.checkNetwork(this);
        // The dialog opened here is closed on every callback path: after the try/catch in
        // onSuccess, and directly in onFailed.
        showProgressDialog(getString(R.string.dialog_search));
        NetRequest.get()
                .url("https://api.bikeapp.example/v1/bike?bike_id="+mId)
                .addHeader("Content-Type","application/json")
                .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                .addHeader("Bundle","com.pelletia.jusgo")
                .build()
                .connTimeOut(10 * 1000)
                .readTimeOut(10 * 1000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            // A "status" of 200 in the body means success; any other status passes
                            // the raw body to LoginUtil.login.
                            if (new JSONObject(result).getInt("status") == 200) {
                                JSONObject json = new JSONObject(result).getJSONObject("bike");
                                // The org.json object is turned back into a string so the JSON
                                // library can map it onto Bike by field name.
                                mBike = com.alibaba.fastjson.JSONObject.parseObject(json.toString(),Bike.class);
                                showDevice();
                            }else {
                                LoginUtil.login(DeviceDetailActivity.this,result);
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(DeviceDetailActivity.this,"获取失败");
                            e.printStackTrace();
                        }
                        // Placed outside the try so the dialog closes whether parsing succeeded,
                        // failed, or went to login.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(DeviceDetailActivity.this,R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }

    private void showDevice() {
        mDeviceNameTv.setText(mBike.getName());
        // Builds the device number from the token and ECU id; for example, token "A12" and ECU id
        // 7 display as "JUS_A12（7）" with full-width parentheses.
        mDeviceNoTv.setText("JUS_"+mBike.getToken()+"（"+mBike.getEcu_id()+"）");
        mDevideBindTimeTv.setText(mBike.getCreated());
        // Concatenating with a string turns each value into text before it is passed to setText.
        mSafetyCountTv.setText(""+mBike.getAlarm_count());
        mSafetyTimeTv.setText(""+mBike.getGuard_duration());
        mRemainTimeTv.setText(""+mBike.getRemain_guard_duration());
    }

    /**
     * Validates the name, then sends a PUT with a body such as {"bike_id": 5, "name": "My bike"}.
     * On a 200 status it updates the label and the local rows. mBike itself is left unchanged.
     */
    private void UpdateDevice(final String name) {
        // An empty name is rejected before any dialog or request, so no progress dialog needs
        // closing on this path.
        if (StringUtil.isEmpty(name)) {
            ToastUtil.showToast(this,"名称不能为空");
            return;
        }
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_change_name));
        final Map<String,Object> params = new HashMap<>();
        params.put("bike_id",mId);
        params.put("name",name);
        NetRequest.put()
                .url("https://api.bikeapp.example/v1/bike")
                .addHeader("Content-Type","application/json")
                .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                .addHeader("Bundle","com.pelletia.jusgo")
                .jsonObject(params)
                .build()
                .connTimeOut(10 * 1000)
                .readTimeOut(10 * 1000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            if (new JSONObject(result).getInt("status") == 200) {
                                // The label and the local store change only after the server
                                // accepts the name, so a failure leaves the old name shown.
                                mDeviceNameTv.setText(name);
                                ContentValues values = new ContentValues();
                                values.put("name",name);
                                // This updates every local Bike row whose bike_id column equals
                                // mId, so cached copies read elsewhere show the new name.
                                LitePal.updateAll(Bike.class,values,"bike_id = ?",String.valueOf(mId));
                            }else {
                                LoginUtil.login(DeviceDetailActivity.this,result);
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(DeviceDetailActivity.this,"修改失败");
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(DeviceDetailActivity.this,R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.unbind_btn:
                UIHelper.showDeviceUnbind(this,mId);
                break;
            case R.id.buy_btn:
                UIHelper.showInsurance(this);
                break;
            case R.id.change_devide_name:
                mEditLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.yes_btn:
                // Trimming makes a whitespace-only entry empty, so UpdateDevice rejects it.
                String name = mNameEt.getText().toString().trim();
                UpdateDevice(name);
                // The panel closes right away, before the request finishes and even when the name
                // was rejected.
                mEditLayout.setVisibility(View.GONE);
                break;
            case R.id.close_tv:
                mEditLayout.setVisibility(View.GONE);
                break;
        }
    }

}
