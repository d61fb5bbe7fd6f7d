/*
 * Login screen that skips straight to the home screen when a push device token and a login token
 * are both already stored; otherwise the user types a phone number and password and signs in. Two
 * text watchers keep the phone field formatted as groups of 3, 4 and 4 digits, and keep the login
 * button enabled and styled only while both fields hold input. Pressing login strips the spaces
 * from the phone and posts it with the password passed through SHA1Util.shaEncrypt. It then stores
 * the returned token, phone and password in MyPreference, and bindDevice registers the stored push
 * token under that login token before showing home. Pressing back twice within two seconds closes
 * every activity.
 */
package com.pelletia.jusgo.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelletia.jusgo.R;
import com.pelletia.jusgo.http.okhttp.NetRequest;
import com.pelletia.jusgo.http.okhttp.callback.NetResponse;
import com.pelletia.jusgo.http.okhttp.callback.NetResponseListener;
import com.pelletia.jusgo.http.okhttp.utils.MyPreference;
import com.pelletia.jusgo.manager.ActivityManage;
import com.pelletia.jusgo.manager.UIHelper;
import com.pelletia.jusgo.util.LogUtil;
import com.pelletia.jusgo.util.NetUtil;
import com.pelletia.jusgo.util.SHA1Util;
import com.pelletia.jusgo.util.StringUtil;
import com.pelletia.jusgo.util.ToastUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText mPhoneEt;
    private EditText mPwdEt;
    private ImageView mVisibleImg;
    /**
     * Starts false, so the password begins masked; setVisible flips it on each tap of the eye
     * icon.
     */
    private boolean isVisible = false;
    private Button mLoginBtn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
    }

    /**
     * 初始化布局
     */
    private void initView() {
        // Both the push device token and the login token must be non-empty to skip login, and
        // bindDevice only reaches home after both are stored. finish() does not stop this method,
        // so the views below are still set up.
        if (!MyPreference.getInstance(this).getDeviceToken().equals("") && !StringUtil.isEmpty(MyPreference.getInstance(LoginActivity.this).getToken())) {
            UIHelper.showHome(this);
            finish();
        }
        mPhoneEt = findViewById(R.id.phone_et);
        mPwdEt = findViewById(R.id.pwd_et);
        mVisibleImg = findViewById(R.id.visible_btn);
        mVisibleImg.setOnClickListener(this);
        View registerBtn = findViewById(R.id.register_btn);
        registerBtn.setOnClickListener(this);
        View forgetPwdTv = findViewById(R.id.forget_pwd_tv);
        forgetPwdTv.setOnClickListener(this);
        mLoginBtn = findViewById(R.id.login_btn);
        // The button starts disabled with the grey input background; the code below and both
        // watchers switch it between this style and the enabled one.
        mLoginBtn.setEnabled(false);
        mLoginBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_text_input));
        mLoginBtn.setTextColor(ContextCompat.getColor(this, R.color.color_text));
        mLoginBtn.setOnClickListener(this);

        // Pre-fills the phone saved by the last successful login and inserts spaces to match the
        // watcher's format. For 12345678901, a space goes in at index 3 (123 45678901) and then at
        // index 8 (123 4567 8901), giving 13 characters. The loop bound is the unspaced length, so
        // a number shorter than 4 gets no space.
        String phone = MyPreference.getInstance(LoginActivity.this).getPhone();
        String pwd = mPwdEt.getText().toString();
        StringBuilder s = new StringBuilder(phone);
        for (int i = 0; i < phone.length(); i++) {
            if (i == 8 || i == 3) {
                s.insert(i, " ");
            }
        }
        mPhoneEt.setText(s.toString());
        mPhoneEt.setSelection(s.length());
        // Enabled only when the stored phone and the current password text are both non-empty.
        if (phone.equals("") || pwd.equals("")) {
            mLoginBtn.setEnabled(false);
            mLoginBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_text_input));
            mLoginBtn.setTextColor(ContextCompat.getColor(this, R.color.color_text));
        } else {
            mLoginBtn.setEnabled(true);
            mLoginBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_button_bg));
            mLoginBtn.setTextColor(ContextCompat.getColor(this, R.color.color_white));
        }

        // Password watcher: enables the button whenever the password is non-empty and the phone
        // field holds anything after trimming; it does not check the 13-character length the phone
        // watcher uses.
        mPwdEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String phone = mPhoneEt.getText().toString().trim();
                if (charSequence.length() != 0 && !StringUtil.isEmpty(phone)) {
                    mLoginBtn.setEnabled(true);
                    mLoginBtn.setBackground(ContextCompat.getDrawable(LoginActivity.this, R.drawable.ic_button_bg));
                    mLoginBtn.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.color_white));
                } else {
                    mLoginBtn.setEnabled(false);
                    mLoginBtn.setBackground(ContextCompat.getDrawable(LoginActivity.this, R.drawable.ic_text_input));
                    mLoginBtn.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.color_text));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mPhoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field returns here without touching the button state.
                if (s == null || s.length() == 0)
                    return;
                // Reformat the phone number as "xxx xxxx xxxx"
                StringBuilder sb = new StringBuilder();
                // Rebuilds the text keeping every non-space char plus whatever sits at index 3 or
                // 8. When the result reaches length 4 or 9 without a trailing space, a space is
                // slid in before the last char. Typing 1234 builds 1234 at length 4, which becomes
                // 123 4.
                for (int i = 0; i < s.length(); i++) {
                    if (i == 3 || i == 8 || s.charAt(i) != ' ')
                        sb.append(s.charAt(i));
                    if (sb.length() == 4 || sb.length() == 9) {
                        if (sb.charAt(sb.length() - 1) != ' ')
                            sb.insert(sb.length() - 1, ' ');
                    }
                }

                if (!TextUtils.isEmpty(sb.toString().trim())) {

                }
                // setText re-enters this watcher with the formatted text; that pass rebuilds an
                // identical string, so the inequality check ends the recursion. The cursor is then
                // moved to the end.
                if (!TextUtils.isEmpty(sb.toString().trim()) && !sb.toString().equals(s.toString())) {
                    mPhoneEt.setText(sb.toString());
                    mPhoneEt.setSelection(sb.length());
                }
                String pwd = mPwdEt.getText().toString().trim();
                // 13 is 11 digits plus the two inserted spaces, so the button enables only for a
                // full number together with a non-empty password.
                if (mPhoneEt.getText().length() == 13 && !StringUtil.isEmpty(pwd)) {
                    mLoginBtn.setEnabled(true);
                    mLoginBtn.setBackground(ContextCompat.getDrawable(LoginActivity.this, R.drawable.ic_button_bg));
                    mLoginBtn.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.color_white));
                } else {
                    mLoginBtn.setEnabled(false);
                    mLoginBtn.setBackground(ContextCompat.getDrawable(LoginActivity.this, R.drawable.ic_text_input));
                    mLoginBtn.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.color_text));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 登录跳转主界面
     */
    private void login() {
        NetUtil.checkNetwork(this);
        getSerIp();
        // getPhone removes the display spaces so the server receives digits only; empty input
        // shows a prompt toast and stops before any dialog is opened.
        final String phone = getPhone();
        final String pwd = mPwdEt.getText().toString().trim();
        if (StringUtil.isEmpty(phone)) {
            ToastUtil.showToast(this, "请输入账号");
            return;
        } else if (StringUtil.isEmpty(pwd)) {
            ToastUtil.showToast(this, "请输入密码");
            return;
        }
        showProgressDialog(getString(R.string.dialog_login));
        NetUtil.checkNetwork(this);
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        // Only the value from SHA1Util.shaEncrypt is sent; the password as typed is kept in pwd
        // for storing after success.
        params.put("password", SHA1Util.shaEncrypt(pwd));
        NetRequest.post()
                .url("https://api.service.example/v1/login")
                .addHeader("Content-Type", "application/json")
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
                            // Success is decided by the status field in the JSON body, not by the
                            // transport callback; any other status shows the server's message.
                            int ret = new JSONObject(result).getInt("status");
                            String message = new JSONObject(result).getString("message");
                            if (ret == 200) {
                                MyPreference.getInstance(LoginActivity.this).putDeviceId(-1);
                                // The token is saved before bindDevice runs because bindDevice
                                // reads it back from MyPreference for its request header.
                                String token = new JSONObject(result).getJSONObject("user").getString("token");
                                MyPreference myPreference = MyPreference.getInstance(getApplicationContext());
                                myPreference.putToken(token);
                                myPreference.putPwd(pwd);
                                myPreference.putPhone(phone);
                                bindDevice();
                            } else {
                                ToastUtil.showToast(LoginActivity.this, message);
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(LoginActivity.this, e.getMessage());
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        // Transport failure shows a generic error and closes the dialog opened
                        // before the request.
                        ToastUtil.showToast(LoginActivity.this, getString(R.string.error_msg));
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Registers the stored push token for the newly logged-in account with a PUT request carrying
     * the saved login token. Home is shown only on status 200, and this activity is not finished
     * here. If no push token is stored, the user is told to restart and stays on this screen;
     * initView will not skip login on a later launch either, since it also needs that token.
     */
    private void bindDevice() {
        String deviceToken = MyPreference.getInstance(LoginActivity.this).getDeviceToken();
        if (!deviceToken.equals("")) {
            LogUtil.d("deviceToken present");
            Map<String, String> params = new HashMap<>();
            params.put("action", "ack");
            params.put("platform", "android");
            params.put("push_token", deviceToken);
            NetRequest.put()
                    .url("https://api.service.example/v1/push_token")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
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
                                int ret = new JSONObject(result).getInt("status");
                                String message = new JSONObject(result).getString("message");
                                if (ret == 200) {
                                    UIHelper.showHome(LoginActivity.this);
                                } else {
                                    ToastUtil.showToast(LoginActivity.this, message);
                                }
                            } catch (Exception e) {
                                // A malformed reply shows the generic error string rather than the
                                // exception text.
                                ToastUtil.showToast(LoginActivity.this, getString(R.string.error_msg));
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(LoginActivity.this, getString(R.string.error_msg));
                        }
                    });
        } else {
            ToastUtil.showToast(LoginActivity.this, "device token为空,请退出程序重试");
        }
    }

    /**
     * 设置密码可见或不可见
     */
    private void setVisible() {
        isVisible = !isVisible;
        // True shows the password as plain text with the invisible icon; false restores masking
        // with the visible icon.
        if (isVisible) {
            mVisibleImg.setImageDrawable(ContextCompat.getDrawable(LoginActivity.this, R.drawable.ic_login_invisible));
            mPwdEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mVisibleImg.setImageDrawable(ContextCompat.getDrawable(LoginActivity.this, R.drawable.ic_login_visible));
            mPwdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * Returns the phone field without whitespace, for example 123 4567 8901 becomes 12345678901.
     */
    public String getPhone() {
        String str = mPhoneEt.getText().toString();
        return replaceBlank(str);
    }

    /**
     * Null input yields an empty string rather than null.
     */
    private String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * Zero initially, so the first back press is always more than two seconds after it.
     */
    private long mExitTime;//记录双击退出程序的时间

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Only the first ACTION_DOWN of a back press counts, so holding the key does not trigger
        // the exit. A second press within 2000 ms of the recorded time closes all activities
        // through ActivityManage; otherwise the time is recorded and a hint is shown. Other keys
        // return false without calling super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)
                && (event.getRepeatCount() == 0)) {
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                mExitTime = System.currentTimeMillis();
                ToastUtil.showToast(this, "再按一次退出程序");
            } else {
                ActivityManage.getScreenManager().popAllActivity(this);
                finish();
            }
            ret = true;
        }
        return ret;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.visible_btn:
                setVisible();
                break;
            case R.id.forget_pwd_tv:
                UIHelper.showForgetPwd(this);
                break;
            case R.id.login_btn:
                login();
                break;
            case R.id.register_btn:
                UIHelper.showRegister(this);
                break;
            default:
                break;
        }
    }

    public static String getSerIp() {
        String serIp = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (inetAddress != null && inetAddress instanceof Inet4Address
                            && !inetAddress.getHostAddress().equals("127.0.0.1")) {
                        serIp = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return serIp;
    }

}
