/*
 * Confirms unbinding a bike by asking for the login password, then sends a DELETE request for the
 * bike id in the "bike_id" intent extra. onResume reloads the stored password value each time the
 * screen appears, and opens login if there is none. unbind checks the typed password against that
 * value through SHA1Util.shaEncrypt before calling doUnbind. On a 200 status, doUnbind deletes the
 * matching local Bike row, resets the stored device id to -1 and opens the home screen. The eye
 * button toggles the field between masked and plain text.
 */
package com.pelletia.jusgo.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelletia.jusgo.R;
import com.pelletia.jusgo.http.okhttp.NetRequest;
import com.pelletia.jusgo.http.okhttp.callback.NetResponse;
import com.pelletia.jusgo.http.okhttp.callback.NetResponseListener;
import com.pelletia.jusgo.http.okhttp.utils.MyPreference;
import com.pelletia.jusgo.manager.UIHelper;
import com.pelletia.jusgo.model.Bike;
import com.pelletia.jusgo.util.LoginUtil;
import com.pelletia.jusgo.util.NetUtil;
import com.pelletia.jusgo.util.SHA1Util;
import com.pelletia.jusgo.util.StringUtil;
import com.pelletia.jusgo.util.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.LitePal;

public class DeviceUnbindActivity extends BaseActivity implements View.OnClickListener {
    private EditText mPwdEt;
    private ImageView mVisibleImg;
    /**
     * This starts false, so the first tap on the eye button switches the field to plain text.
     */
    private boolean isVisible = false;
    /**
     * The stored password value, refreshed in onResume and compared against the hashed input in
     * unbind.
     */
    private String mPwd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_unbind);
        initTop();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading this in onResume rather than onCreate means that returning from the login screen
        // picks up a newly stored value.
        mPwd = MyPreference.getInstance(this).getPwd();

        if(StringUtil.isEmpty(mPwd)){
            UIHelper.showLogin(this);
        }
    }

    private void initView() {
        mTitletv.setVisibility(View.GONE);
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mPwdEt = findViewById(R.id.pwd_et);
        mVisibleImg = findViewById(R.id.visible_btn);
        mVisibleImg.setOnClickListener(this);
        findViewById(R.id.forget_pwd_tv).setOnClickListener(this);
        findViewById(R.id.yes_btn).setOnClickListener(this);
    }

    private void setVisible(){
        // The flag is flipped first, and the branch below applies the new state to both the icon
        // and the field.
        isVisible = !isVisible;
        if(isVisible){
            mVisibleImg.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_login_invisible));
            // HideReturnsTransformationMethod shows the characters, and the icon switches to the
            // one for hiding them again.
            mPwdEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }else{
            mVisibleImg.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_login_visible));
            mPwdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    private void unbind(){
        // The input is trimmed. An empty entry gets a prompt, a hash mismatch gets an error toast,
        // and only a match reaches doUnbind.
        String pwd = mPwdEt.getText().toString().trim();
        if(StringUtil.isEmpty(pwd)){
            ToastUtil.showToast(this,"请输入登录密码");
        }else if(!SHA1Util.shaEncrypt(pwd).equals(mPwd)){
            ToastUtil.showToast(this,"密码输入错误");
        }else{
            doUnbind();
        }
    }

    private void doUnbind() {
        // -1 is the default for an absent extra; that case shows a toast and sends nothing.
        final int id = getIntent().getIntExtra("bike_id",-1);
        if(id == -1)
        {
            ToastUtil.showToast(this,"获取信息失败");
            return;
        }
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_change_name));
        // The body is {"bike_id": id}, sent with the DELETE request.
        Map<String,Object> params = new HashMap<>();
        params.put("bike_id",id);
        NetRequest.delete()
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
                                // Only the first local row with this bike_id is deleted. When none
                                // exists, deletion is skipped but the reset and navigation still
                                // happen.
                                List<Bike> bikeresult = LitePal.where("bike_id = ?",String.valueOf(id)).find(Bike.class);
                                Bike bike;
                                if(bikeresult.size() > 0){
                                    bike = bikeresult.get(0);
                                    bike.delete();
                                }
                                // -1 is stored as the device id, which is also the "none" marker
                                // this code uses for bike ids.
                                MyPreference.getInstance(DeviceUnbindActivity.this).putDeviceId(-1);
                                UIHelper.showHome(DeviceUnbindActivity.this);
                            }else {
                                LoginUtil.login(DeviceUnbindActivity.this,result);
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(DeviceUnbindActivity.this,"解绑失败");
                            e.printStackTrace();
                        }
                        // This runs after every onSuccess path, including login redirection and
                        // parse errors.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(DeviceUnbindActivity.this,getString(R.string.error_msg));
                        dismissProgressDialog();
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.visible_btn:
                setVisible();
                break;
            case R.id.forget_pwd_tv:
                UIHelper.showForgetPwd(this);
                break;
            case R.id.yes_btn:
                unbind();
                break;
        }
    }
}
