/*
 * Profile screen that shows the name and phone parsed from the user JSON extra. Tapping the phone
 * row starts ChangePhoneActivity for a result. A successful result updates the phone view and
 * writes the returned number to MyPreference.
 */
package com.pelletia.jusgo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pelletia.jusgo.R;
import com.pelletia.jusgo.http.okhttp.utils.MyPreference;
import com.pelletia.jusgo.model.User;

/**
 * 个人中心：显示调用方传入的用户信息，可修改手机号（新号码同时存入本地）
 */
public class UserCenterActivity extends BaseActivity {

    /**
     * Request code that links the ChangePhoneActivity result back to onActivityResult.
     */
    private static final int CHANGE_PHONE = 1;
    private TextView mPhoneTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        mPhoneTv = (TextView) findViewById(R.id.center_phone_tv);
        // 用户信息未获取到时为null
        User user = JSONObject.parseObject(getIntent().getStringExtra("user"), User.class);
        // A null user leaves the name and phone views with their layout defaults.
        if (user != null) {
            ((TextView) findViewById(R.id.center_name_tv)).setText(user.getName());
            mPhoneTv.setText(user.getPhone());
        }
        findViewById(R.id.center_phone_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(UserCenterActivity.this, ChangePhoneActivity.class), CHANGE_PHONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both checks must pass. Another request code or a cancelled result is ignored, so data is
        // read only in the change-phone flow with RESULT_OK.
        if (requestCode == CHANGE_PHONE && resultCode == RESULT_OK) {
            mPhoneTv.setText(data.getStringExtra("phone"));
            MyPreference.getInstance(this).putPhone(data.getStringExtra("phone"));
        }
    }
}
