/*
 * Resets a forgotten password using an SMS code. The phone field reformats what is typed into the
 * groups "3 4 4" separated by spaces, and it enables the reset button only at 13 characters.
 * sendCode strips the spaces, requests a code and stores the returned nonce, then setTimer starts
 * a 60 second countdown. The countdown runs on a background thread that posts to a main-thread
 * Handler. reset requires the phone, code and password plus a nonce from an earlier successful
 * sendCode, hashes the password and opens login on success. onDestroy clears isStart so the
 * countdown loop stops.
 */
package com.pelletia.jusgo.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelletia.jusgo.R;
import com.pelletia.jusgo.http.okhttp.NetRequest;
import com.pelletia.jusgo.http.okhttp.callback.NetResponse;
import com.pelletia.jusgo.http.okhttp.callback.NetResponseListener;
import com.pelletia.jusgo.manager.UIHelper;
import com.pelletia.jusgo.util.NetUtil;
import com.pelletia.jusgo.util.SHA1Util;
import com.pelletia.jusgo.util.StringUtil;
import com.pelletia.jusgo.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener{
    private TextView mCodeBtn;
    private Button mResetBtn;
    private ImageView mVisibleBnt;

    private EditText mNewPwdEt;
    private EditText mPhoneEt;
    private EditText mCodeEt;

    /**
     * volatile because the countdown thread writes delayTime and the main-thread handler reads it,
     * while isStart is written on the main thread and read by the loop.
     */
    private volatile int delayTime = 60;
    private volatile boolean isStart = false;
    private boolean isVisible = false;
    /**
     * Stays empty until a code request succeeds, and reset refuses to continue while it is empty.
     */
    private String mNoncestr = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        initTop();
        initView();
    }

    private void initView(){
        mTitletv.setText("忘记密码");
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mCodeBtn = (TextView) findViewById(R.id.code_btn);
        mNewPwdEt = (EditText) findViewById(R.id.new_pwd_et);
        mVisibleBnt = (ImageView) findViewById(R.id.visible_btn);
        mPhoneEt = (EditText) findViewById(R.id.phone_et);
        mCodeEt = (EditText) findViewById(R.id.code_et);
        mResetBtn = (Button) findViewById(R.id.reset_btn);
        findViewById(R.id.code_btn).setOnClickListener(this);
        findViewById(R.id.visible_btn).setOnClickListener(this);
        findViewById(R.id.reset_btn).setOnClickListener(this);

        mPhoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Typing "13812345678" builds "138 1234 5678": a space is inserted when the
                // builder reaches length 4 and again at length 9. Spaces at indexes 3 and 8 are
                // kept rather than skipped, so reformatted text passes through unchanged.
                if (charSequence != null && charSequence.length() != 0) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0;i < charSequence.length();i ++) {
                        if (i != 3 && i != 8 && charSequence.charAt(i) == ' ') {
                            continue;
                        }
                        builder.append(charSequence.charAt(i));
                        if (builder.length() == 4 || builder.length() == 9) {
                            if (builder.charAt(builder.length() - 1) != ' ') {
                                builder.insert(builder.length() - 1, ' ');
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(builder.toString().trim())) {

                    }
                    // Text is rewritten only when it differs, because setText calls this watcher
                    // again. With the spaces already at 3 and 8 the second pass matches and stops,
                    // and the cursor is moved to the end.
                    if (!TextUtils.isEmpty(builder.toString().trim()) && !builder.toString().equals(charSequence.toString())) {
                        mPhoneEt.setText(builder.toString());
                        mPhoneEt.setSelection(builder.length());
                    }
                    // 13 characters means 11 digits plus the two inserted spaces.
                    if(mPhoneEt.getText().length() == 13){
                        mResetBtn.setEnabled(true);
                        mResetBtn.setBackground(ContextCompat.getDrawable(ForgetPwdActivity.this,
                                R.drawable.ic_button_bg));
                    }else {
                        mResetBtn.setEnabled(false);
                        mResetBtn.setBackground(ContextCompat.getDrawable(ForgetPwdActivity.this,
                                R.drawable.ic_text_input));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.code_btn:
                sendCode();
                break;

            case R.id.reset_btn:
                reset();
                break;

            case R.id.visible_btn:
                setVisible();
                break;

            default:
                break;
        }
    }

    /**
     * 设置验证码倒计时
     */
    private void setTimer(){
        mCodeBtn.setEnabled(false);
        isStart = true;
        // Resetting to 60 here makes a resend start a full countdown.
        delayTime = 60;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass decrements and posts message 20001, so the handler sees 59 down to 0,
                // one per second.
                do {
                    delayTime--;
                    handler.sendEmptyMessage(20001);
                    // 0 is the last message: no sleep after it, so a resend's thread runs alone
                    if (delayTime <= 0) break;
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (isStart && delayTime > 0);

            }
        }).start();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * handleMessage can touch views.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 20001:
                    // It reads the shared delayTime when the message is handled rather than a
                    // value carried in the message.
                    mCodeBtn.setText(delayTime+"s");
                    mCodeBtn.setEnabled(false);
                    // At 0 the countdown ends: the flag is cleared, the send label is restored and
                    // the button is enabled again.
                    if (delayTime == 0){
                        isStart = false;
                        mCodeBtn.setText(getString(R.string.reg_send_code));
                        mCodeBtn.setEnabled(true);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 设置密码可见
     */
    private void setVisible(){
        // Each click flips the flag: true shows the password as plain text with the invisible
        // icon, false masks it again.
        isVisible = !isVisible;
        if(isVisible){
            mVisibleBnt.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_login_invisible));
            mNewPwdEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }else {
            mVisibleBnt.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_login_visible));
            mNewPwdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * 请求短信验证码
     */
    private void sendCode(){
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_code));

        Map<String, String> params = new HashMap<>();
        // getPhone removes the spaces inserted by the watcher, so only digits are sent.
        params.put("phone", getPhone());
        params.put("action", "reset_password");


        NetRequest.post()
                .url("https://api.bikeapp.example/v1/sms_code")
                .addHeader("Content-Type", "application/json")
                .addHeader("Bundle", "com.pelletia.jusgo")
                .jsonObject(params)
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            int status = new JSONObject(result).getInt("status");
                            if(status == 200){
                                // The nonce is kept for reset, and the countdown starts only on
                                // status 200.
                                mNoncestr = new JSONObject(result).getString("noncestr");
                                setTimer();
                            }else {
                                // For a status other than 200 the server's "message" field is
                                // shown as a toast and no countdown starts.
                                String msg = new JSONObject(result).getString("message");
                                ToastUtil.showToast(ForgetPwdActivity.this, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(ForgetPwdActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }

    public String getPhone() {
        String phone = mPhoneEt.getText().toString();
        return replaceBlank(phone);
    }

    private String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            // \s* matches any run of whitespace, including tabs and newlines, so "138 1234 5678"
            // becomes "13812345678"; a null input gives "".
            Pattern pattern = Pattern.compile("\\s*|\t|\r|\n");
            Matcher matcher = pattern.matcher(str);
            dest = matcher.replaceAll("");
        }
        return dest;
    }

    /**
     * 密码重置
     */
    private void reset(){
        // The emptiness checks use the trimmed field text, while the request sends the stripped
        // value from getPhone.
        String phone = mPhoneEt.getText().toString().trim();
        String pwd = mNewPwdEt.getText().toString().trim();
        String code = mCodeEt.getText().toString().trim();
        if (StringUtil.isEmpty(phone)) {
            ToastUtil.showToast(this, R.string.login_phone_input);
        }else if(StringUtil.isEmpty(code)){
            ToastUtil.showToast(this, R.string.login_code_input);
        }else if(StringUtil.isEmpty(pwd)){
            ToastUtil.showToast(this, R.string.login_pwd_input);
        }else if(mNoncestr.equals("")){
            ToastUtil.showToast(this, "请检查验证码");
        } else {

            NetUtil.checkNetwork(this);
            showProgressDialog(getString(R.string.dialog_change_pwd));

            Map<String, String> params = new HashMap<>();
            params.put("phone", getPhone());
            params.put("code", code);
            params.put("nonce_str", mNoncestr);
            // Only the SHA1Util hash of the new password goes into the request body.
            params.put("password", SHA1Util.shaEncrypt(pwd));
            NetRequest.put()
                    .url("https://api.bikeapp.example/v1/password")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Bundle", "com.pelletia.jusgo")
                    .jsonObject(params)
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try {
                                int status = new JSONObject(result).getInt("status");
                                if(status == 200){
                                    UIHelper.showLogin(ForgetPwdActivity.this);
                                }else {
                                    String msg = new JSONObject(result).getString("message");
                                    ToastUtil.showToast(ForgetPwdActivity.this, msg);
                                }
                            } catch (Exception e) {
                                // Parse failures show a failure toast and still dismiss the dialog
                                // below.
                                ToastUtil.showToast(ForgetPwdActivity.this, "密码修改失败");
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(ForgetPwdActivity.this, R.string.error_msg);
                            dismissProgressDialog();
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 离开页面时结束倒计时线程
        isStart = false;
    }
}
