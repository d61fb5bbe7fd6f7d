/*
 * Moves the account to a new phone number in two server calls. sendCode asks for an SMS code for
 * the entered number and keeps the returned noncestr; changePhone then sends the number, the typed
 * code and that nonce. A text watcher formats the number field as groups of 3, 4 and 4 digits and
 * enables the confirm button only when the number is complete. After a code is sent, a worker
 * thread counts down a 60-second cooldown and posts each tick to a main-thread Handler, which
 * updates and then re-enables the code button; isStart and delayTime are the state the two threads
 * share.
 */
package com.pelletia.jusgo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelletia.jusgo.R;
import com.pelletia.jusgo.http.okhttp.NetRequest;
import com.pelletia.jusgo.http.okhttp.callback.NetResponse;
import com.pelletia.jusgo.http.okhttp.callback.NetResponseListener;
import com.pelletia.jusgo.http.okhttp.utils.MyPreference;
import com.pelletia.jusgo.util.LoginUtil;
import com.pelletia.jusgo.util.NetUtil;
import com.pelletia.jusgo.util.StringUtil;
import com.pelletia.jusgo.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ChangePhoneActivity extends BaseActivity implements View.OnClickListener {
    private Button mYesBtn;
    private TextView mCodeBtn;
    private EditText mCodeEt;
    private EditText mPwdEt;
    private EditText mPhoneEt;
    /**
     * Seconds left in the resend cooldown. The timer thread writes it and the Handler reads it on
     * the main thread, which is why it is volatile.
     */
    private volatile int delayTime = 60;
    /**
     * True while a countdown runs. Clearing it, as onDestroy does, ends the timer loop after its
     * current sleep.
     */
    private volatile boolean isStart = false;
    private boolean isVisible = false;
    /**
     * Nonce from the last successful sendCode. While it is still empty, changePhone sends nothing.
     */
    private String mNoncestr = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);
        initTop();
        initView();
    }

    private void initView() {
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTitletv.setVisibility(View.GONE);
        mCodeBtn = (TextView) findViewById(R.id.code_btn);
        mPwdEt = (EditText) findViewById(R.id.pwd_et);
        mCodeEt = (EditText) findViewById(R.id.code_et);
        mPhoneEt = (EditText) findViewById(R.id.phone_et);
        // Both the code button and the confirm button route to onClick below, which dispatches by
        // view id.
        findViewById(R.id.code_btn).setOnClickListener(this);
        mYesBtn = (Button) findViewById(R.id.yes_btn);
        mYesBtn.setOnClickListener(this);
        mPhoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Returning on empty text also skips the length check below, so the confirm button
                // keeps its previous state.
                if (null == s || s.length() == 0) return;
                // Format the number as "xxx xxxx xxxx"
                StringBuilder sb = new StringBuilder();
                // Rebuilds the text without stray spaces. A character at index 3 or 8 is kept even
                // if it is a space, so existing separators survive. When the builder reaches
                // length 4 or 9 ending in a digit, a space is inserted before that digit. For
                // example, "1381" becomes "138 1", and "13812345678" pasted at once becomes "138
                // 1234 5678".
                for (int j = 0; j < s.length(); j++) {
                    if (j == 3 || j == 8 || s.charAt(j) != ' ') {
                        sb.append(s.charAt(j));
                        if (sb.length() == 4 || sb.length() == 9) {
                            if (sb.charAt(sb.length() - 1) != ' ')
                                sb.insert(sb.length() - 1, ' ');
                        }
                    }
                }
                // setText re-enters onTextChanged with the formatted text. That pass rebuilds the
                // same string, so the equals check stops the recursion. After each reformat the
                // cursor moves to the end.
                if (!TextUtils.isEmpty(sb.toString().trim()) && !sb.toString().equals(s.toString())) {
                    mPhoneEt.setText(sb.toString());
                    mPhoneEt.setSelection(sb.length());
                }
                // 13 is 11 digits plus the two inserted spaces. The confirm button is enabled only
                // at exactly that length, read from the field since setText above replaced s.
                if (mPhoneEt.getText().length() == 13) {
                    mYesBtn.setEnabled(true);
                    mYesBtn.setBackground(ContextCompat.getDrawable(ChangePhoneActivity.this, R.drawable.ic_text_input));
                } else {
                    mYesBtn.setEnabled(false);
                    mYesBtn.setBackground(ContextCompat.getDrawable(ChangePhoneActivity.this, R.drawable.ic_button_bg));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * The Handler is created with the activity on the main thread, so the counter thread changes
     * the button only by sending messages. 20001 is the only message id used.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 20001:
                    mCodeBtn.setText(delayTime + "s");
                    mCodeBtn.setEnabled(false);
                    // At 0 the button text and clickability are restored and the cooldown ends.
                    // The new listener sends another code directly.
                    if (delayTime == 0) {
                        isStart = false;
                        mCodeBtn.setText(getString(R.string.reg_send_code));
                        mCodeBtn.setEnabled(true);
                        mCodeBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sendCode();
                            }
                        });
                    }
                    break;
            }
        }
    };

    /**
     * Starts a 60-second resend cooldown. The counter is decremented before each message, so the
     * first value shown is 59. The loop ends with the message for 0, or earlier if isStart is
     * cleared.
     */
    private void setTimer() {
        mCodeBtn.setEnabled(false);
        isStart = true;
        // Resetting to 60 here lets a later code request restart the cooldown from the full time.
        delayTime = 60;
        // The countdown runs off the main thread so its sleeps do not block the UI. Each value
        // reaches the screen through the Handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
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
     * The phone is sent with its spaces stripped by getPhone, and this call carries no token
     * header. A 200 reply stores the nonce and starts the cooldown. Other statuses go to
     * LoginUtil.login, and an unparseable body is only logged, with no toast.
     */
    private void sendCode() {
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_code));
        Map<String, String> params = new HashMap<>();
        params.put("phone", getPhone());
        params.put("action", "reset_phone");
        NetRequest.post().url("https://api.bikeapp.example/v1/sms_code")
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
                            if (new JSONObject(result).getInt("status") == 200) {
                                mNoncestr = new JSONObject(result).getString("noncestr");
                                setTimer();
                            } else {
                                LoginUtil.login(ChangePhoneActivity.this, result);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(ChangePhoneActivity.this, getString(R.string.error_msg));
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Returns the number as digits only, so "138 1234 5678" gives "13812345678". sendCode,
     * changePhone and the result extra all use this form.
     */
    public String getPhone() {
        String phone = mPhoneEt.getText().toString();
        return replaceBlank(phone);
    }

    private String replaceBlank(String phone) {
        String dest = "";
        if (phone != null) {
            // The \\s* alternative matches every run of whitespace, so replaceAll removes all
            // spaces, tabs and line breaks; its empty matches replace nothing. Null input yields
            // an empty string.
            Pattern pattern = Pattern.compile("\\s*|\t|\r|\n");
            Matcher matcher = pattern.matcher(phone);
            dest = matcher.replaceAll("");
        }
        return dest;
    }

    private void changePhone() {
        String phone = mPhoneEt.getText().toString().trim();
        String pwd = mPwdEt.getText().toString().trim();
        String code = mCodeEt.getText().toString().trim();
        // The checks run in order: phone, code, password, then nonce. The first one that fails
        // shows its toast and sends nothing.
        if (StringUtil.isEmpty(phone)) {
            ToastUtil.showToast(ChangePhoneActivity.this, R.string.login_phone_input);
        } else if (StringUtil.isEmpty(code)) {
            ToastUtil.showToast(ChangePhoneActivity.this, R.string.login_code_input);
        } else if (StringUtil.isEmpty(pwd)) {
            ToastUtil.showToast(ChangePhoneActivity.this, R.string.login_pwd_input);
        } else if (mNoncestr.equals("")) {
            ToastUtil.showToast(this, "mNoncestr:" + mNoncestr);
        } else {
            NetUtil.checkNetwork(this);
            showProgressDialog(getString(R.string.dialog_code));
            Map<String, String> params = new HashMap<>();
            params.put("phone", getPhone());
            params.put("code", code);
            // The request carries the stripped phone, the typed code and the nonce saved by
            // sendCode, along with the stored token.
            params.put("nonce_str", mNoncestr);
            NetRequest.post().url("https://api.bikeapp.example/v1/phone")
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
                                // On 200 the stripped number is put in the result intent under
                                // "phone" with RESULT_OK before finishing, for the screen that
                                // started this one to read. Other statuses go to LoginUtil.login.
                                if (new JSONObject(result).getInt("status") == 200) {
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("phone", getPhone());
                                    setResult(RESULT_OK, resultIntent);
                                    ChangePhoneActivity.this.finish();
                                } else {
                                    LoginUtil.login(ChangePhoneActivity.this, result);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(ChangePhoneActivity.this, getString(R.string.error_msg));
                            dismissProgressDialog();
                        }
                    });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.code_btn:
                sendCode();
                break;
            case R.id.yes_btn:
                changePhone();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 离开页面时结束倒计时线程
        isStart = false;
    }
}
