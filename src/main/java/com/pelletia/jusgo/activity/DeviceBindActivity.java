/*
 * Registers a scanned device as a bike on the user's account. It takes the ecu_uuid from the
 * intent that launched the screen and a name typed by the user, posts both with the stored token,
 * and on success saves the returned bike locally and opens the home screen. Tapping the confirm
 * button is the only way to reach bindDevice, which checks both values before making any request.
 */
package com.pelletia.jusgo.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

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

public class DeviceBindActivity extends BaseActivity {
    private EditText mName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);
        initTop();
        initView();

    }

    private void initView() {
        mName = (EditText) findViewById(R.id.device_name_et);
        mTitletv.setText(R.string.device_bind);
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.yes_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bindDevice();
            }
        });
    }

    private void bindDevice() {
        // The uuid is read on each tap from the intent that started this screen. If it is empty,
        // the bind stops with a toast before the name is checked.
        String ecu_uuid = getIntent().getStringExtra("ecu_uuid");
        String name = mName.getText().toString().trim();
        if (StringUtil.isEmpty(ecu_uuid)) {
            ToastUtil.showToast(this, "扫描结果为空");
        } else if (StringUtil.isEmpty(name)) {
            ToastUtil.showToast(this, "请填写设备名称");
        } else {
            NetUtil.checkNetwork(this);
            // Nothing is sent unless both the uuid and the trimmed name are non-empty.
            showProgressDialog(getString(R.string.dialog_bind));
            Map<String, String> params = new HashMap<>();
            params.put("ecu_uuid", ecu_uuid);
            params.put("name", name);
            NetRequest.post().url("https://api.bikeapp.example/v1/bike")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(DeviceBindActivity.this).getToken())
                    .addHeader("Bundle", "com.pelletia.jusgo")
                    .jsonObject(params)
                    .build()
                    .connTimeOut(10000)
                    .readTimeOut(10000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try {
                                // On 200 the reply's bike object is parsed, and its id is copied
                                // into bike_id, as the bike list does. That id is stored as the
                                // current device id, the row is saved, and home is shown. Any
                                // other status goes to LoginUtil.login. A reply without a bike
                                // object throws and shows the bind-failed toast.
                                if (new JSONObject(result).getInt("status") == 200) {
                                    JSONObject json = new JSONObject(result).getJSONObject("bike");
                                    Bike bike = com.alibaba.fastjson.JSONObject.parseObject(json.toString(), Bike.class);
                                    bike.setBike_id(bike.getId());
                                    MyPreference.getInstance(DeviceBindActivity.this).putDeviceId(bike.getBike_id());
                                    bike.save();
                                    UIHelper.showHome(DeviceBindActivity.this);
                                } else {
                                    LoginUtil.login(DeviceBindActivity.this, result);
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(DeviceBindActivity.this, "绑定失败");
                                e.printStackTrace();
                            }
                            // The dialog is dismissed on every onSuccess path, including after an
                            // exception.
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(DeviceBindActivity.this, getString(R.string.error_msg));
                            dismissProgressDialog();
                        }
                    });
        }
    }
}
