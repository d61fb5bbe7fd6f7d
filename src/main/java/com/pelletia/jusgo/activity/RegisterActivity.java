/*
 * Runs a sign-up screen: the user types a phone number, asks for an SMS code, enters that code and
 * a password, then registers. A code request that the server answers with status 200 stores a
 * nonce in mNoncestr and starts a background countdown thread, which posts to the main-thread
 * handler once a second so the code button shows the remaining seconds. Registration is refused
 * until that nonce exists; when it succeeds, the code chains login, then bindDevice, each started
 * from the previous request's success callback, and only the last one opens the home screen. The
 * countdown state (delayTime, isStart) is shared by the timer thread, the handler and onDestroy.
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
import com.pelletia.jusgo.http.okhttp.utils.MyPreference;
import com.pelletia.jusgo.manager.UIHelper;
import com.pelletia.jusgo.util.LogUtil;
import com.pelletia.jusgo.util.LoginUtil;
import com.pelletia.jusgo.util.NetUtil;
import com.pelletia.jusgo.util.SHA1Util;
import com.pelletia.jusgo.util.StringUtil;
import com.pelletia.jusgo.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Acts as the click listener for all four clickable views, so onClick must dispatch on the view
 * id.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    
    
    private EditText mPhoneEt, mCodeEt, mPwdEt;
    //发送验证码
    private TextView mCodeBtn, mProtocolTv;
    //显示密码
    private ImageView mVisibleImg;
    //注册按钮
    private Button mRegisterBtn;
    /**
     * Seconds left in the resend countdown. setTimer resets it on the main thread, the timer
     * thread decrements it, and the handler reads it, so it is volatile to keep each thread's view
     * current.
     */
    private volatile int delayTime = 60;
    /**
     * True while a countdown runs. The handler clears it when the count reaches zero and onDestroy
     * clears it too; the timer thread checks it after each sleep to stop early.
     */
    private volatile boolean isStart = false;
    /**
     * False means the password field is masked, which is the field's starting state.
     */
    private boolean isVisible = false;
    /**
     * Empty until a code request succeeds. register blocks while it is empty, and otherwise sends
     * it as nonce_str with the code.
     */
    private String mNoncestr = "";
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so view updates from the timer thread are posted here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Each tick shows the remaining seconds and keeps the button disabled. At zero the
                // label and the enabled state are restored right after, so "0s" never stays
                // visible.
                case 20001:
                    mCodeBtn.setText(delayTime + "s");
                    mCodeBtn.setEnabled(false);
                    if (delayTime == 0) {
                        isStart = false;
                        mCodeBtn.setText(getString(R.string.reg_send_code));
                        mCodeBtn.setEnabled(true);
                    }
                    break;
            }
        }
    };
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
    }
    
    private void initView() {
        mPhoneEt = (EditText) findViewById(R.id.phone_et);
        mCodeEt = (EditText) findViewById(R.id.code_et);
        mPwdEt = (EditText) findViewById(R.id.pwd_et);
        mCodeBtn = (TextView) findViewById(R.id.code_btn);
        mVisibleImg = (ImageView) findViewById(R.id.visible_btn);
        mProtocolTv = (TextView) findViewById(R.id.protocol_tv);
        mProtocolTv.setOnClickListener(this);
        mVisibleImg.setOnClickListener(this);
        mRegisterBtn = (Button) findViewById(R.id.register_btn);
        mRegisterBtn.setOnClickListener(this);
        findViewById(R.id.code_btn).setOnClickListener(this);
        mPhoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                
            }
            
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Reformats the number into 3-4-4 groups. It keeps every non-space character plus
                // whatever sits at index 3 or 8, and inserts a space before the 4th or 9th
                // character when that character is not a space. Example: "1381" becomes "138 1",
                // and "13812345678" becomes "138 1234 5678".
                if (s != null && s.length() != 0) {
                    StringBuilder newStr = new StringBuilder();
                    for (int j = 0; j < s.length(); j++) {
                        if (j == 3 || j == 8 || s.charAt(j) != ' ') {
                            newStr.append(s.charAt(j));
                            if (newStr.length() == 4 || newStr.length() == 9) {
                                if (newStr.charAt(newStr.length() - 1) != ' ') {
                                    newStr.insert(newStr.length() - 1, ' ');
                                }
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(newStr.toString().trim())) {
                    }
                    if (!TextUtils.isEmpty(newStr.toString().trim()) &&
                            !newStr.toString().equals(s.toString())) {
                        // setText fires this watcher again. On that second pass the rebuilt string
                        // equals the input, so the equals check above prevents endless rewriting.
                        mPhoneEt.setText(newStr.toString());
                        // Moves the cursor to the end, because setText would otherwise leave it at
                        // the start.
                        mPhoneEt.setSelection(newStr.length());
                    }
                    // 13 characters means 11 digits plus the two inserted spaces. Only then is the
                    // register button enabled and given its active background.
                    if (mPhoneEt.getText().length() == 13) {
                        mRegisterBtn.setEnabled(true);
                        mRegisterBtn.setBackground(ContextCompat.getDrawable(RegisterActivity.this,
                                R.drawable
                                        .ic_button_bg));
                    } else {
                        mRegisterBtn.setEnabled(false);
                        mRegisterBtn.setBackground(ContextCompat.getDrawable(RegisterActivity.this, R.drawable
                                .ic_text_input));
                    }
                }
                
            }
            
            @Override
            public void afterTextChanged(Editable editable) {
            
            }
        });
        
    }
    
    /**
     * Must run on the main thread because it touches mCodeBtn directly. Resetting delayTime to 60
     * before starting the thread means the first tick shows 59s.
     */
    private void setTimer() {
        mCodeBtn.setEnabled(false);
        isStart = true;
        delayTime = 60;
        //启动线程来执行任务
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass decrements and then posts, so the messages carry 59 down to 0, about
                // one second apart.
                while (true) {
                    //循环去执行发送消息
                    
                    delayTime--;
                    handler.sendEmptyMessage(20001);
                    // 0 is the last message: no sleep after it, so a resend's thread runs alone
                    if (delayTime <= 0) {
                        return;
                    }
                    try {
                        //每隔1s发送一次
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Lets onDestroy, or the handler reaching zero, end the loop after the current
                    // sleep instead of running all 60 ticks.
                    if (!isStart || delayTime <= 0) {
                        return;
                    }
                }
            }
        }).start();
    }
    
    /**
     * Sends the phone with its spaces removed by getPhone, plus action "register", as a JSON POST
     * with 10-second connect and read timeouts.
     */
    private void sendCode() {
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_code));
        Map<String, String> params = new HashMap<>();
        params.put("phone", getPhone());
        params.put("action", "register");
        NetRequest.post()
                .url("https://api.appserver.example/v1/sms_code")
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
                            // A 200 status stores the nonce and starts the countdown. Any other
                            // status shows the server's "message" text, and the countdown does not
                            // start.
                            if (new JSONObject(result).getInt("status") == 200) {
                                mNoncestr = new JSONObject(result).getString("noncestr");
                                setTimer();
                            } else {
                                String msg = new JSONObject(result).getString("message");
                                ToastUtil.showToast(RegisterActivity.this, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }
                    
                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(RegisterActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }
    
    /**
     * Returns the digits without the display spaces, e.g. "138 1234 5678" gives "13812345678". The
     * register and login requests both send it this way.
     */
    public String getPhone() {
        String string = mPhoneEt.getText().toString();
        
        return replaceBlank(string);
        
    }
    
    private String replaceBlank(String str) {
        
        String dest = "";
        
        if (str != null) {
            
            // The \s* alternative already covers tab, CR and LF. Its empty matches are replaced
            // with empty text, so the net effect is removing every whitespace character. A null
            // input yields "".
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            
            Matcher m = p.matcher(str);
            
            dest = m.replaceAll("");
            
        }
        return dest;
        
    }
    
    /**
     * Each call flips isVisible and swaps the icon. HideReturnsTransformationMethod shows the
     * password as plain text and PasswordTransformationMethod masks it again.
     */
    private void setVisible() {
        isVisible = !isVisible;
        if (isVisible) {
            mVisibleImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_login_invisible));
            mPwdEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mVisibleImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_login_visible));
            mPwdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        
    }
    
    /**
     * Checks run in a fixed order: phone, code, password, then nonce. The first one that fails
     * shows its message and returns without any request.
     */
    private void register() {
        // The trimmed value here is only used for the emptiness check; the request itself sends
        // getPhone's space-free form.
        final String phone = mPhoneEt.getText().toString().trim();
        final String pwd = mPwdEt.getText().toString().trim();
        String code = mCodeEt.getText().toString().trim();
        if (StringUtil.isEmpty(phone)) {
            ToastUtil.showToast(this, R.string.login_phone_input);
            return;
        }
        if (StringUtil.isEmpty(code)) {
            ToastUtil.showToast(this, R.string.login_code_input);
            return;
        }
        if (StringUtil.isEmpty(pwd)) {
            ToastUtil.showToast(this, R.string.login_pwd_input);
            return;
        }
        // Passes only after a code request in this activity instance got status 200 and set the
        // nonce.
        if (mNoncestr.equals("")) {
            ToastUtil.showToast(this, "请检查验证码");
            return;
        }
        
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_login));
        Map<String, Object> params = new HashMap<>();
        params.put("phone", getPhone());
        params.put("code", code);
        params.put("nonce_str", mNoncestr);
        // The server receives the SHA1Util hash. pwd stays final and raw because the success
        // callback passes it to login, which hashes it itself.
        params.put("password", SHA1Util.shaEncrypt(pwd));
        NetRequest.post()
                .url("https://api.appserver.example/v1/register")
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
                            // On 200 the same phone and raw password go straight to login. Any
                            // other status hands the raw response text to LoginUtil.login.
                            if (new JSONObject(result).getInt("status") == 200) {
                                login(getPhone(), pwd);
                                
                            } else {
                                LoginUtil.login(RegisterActivity.this, result);
                            }
                            
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                        
                    }
                    
                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(RegisterActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                        
                    }
                });
    }
    
    /**
     * Sends the phone and the hashed password. On status 200 it reads user.token from the
     * response, saves the token and the raw password, and moves on to bindDevice.
     */
    private void login(String _phone, final String pwd) {
        showProgressDialog(getString(R.string.dialog_login));
        NetUtil.checkNetwork(this);
        Map<String, String> params = new HashMap<>();
        params.put("phone", _phone);
        params.put("password", SHA1Util.shaEncrypt(pwd));
        NetRequest.post()
                .url("https://api.appserver.example/v1/login")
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
                            int status = new JSONObject(result).getInt("status");
                            // "message" is read before the status check. JSONObject.getString
                            // throws when that key is absent, which lands in the catch even on
                            // 200, so the token is not saved.
                            String msg = new JSONObject(result).getString("message");
                            if (status == 200) {
                                String token = new JSONObject(result).getJSONObject("user").getString("token");
                                MyPreference myPreference = MyPreference.getInstance(getApplicationContext());
                                // The token must be saved before bindDevice, because bindDevice
                                // reads it back from MyPreference for its request header.
                                myPreference.putToken(token);
                                myPreference.putPwd(pwd);
                                bindDevice(pwd);
                            } else {
                                ToastUtil.showToast(RegisterActivity.this, msg);
                            }
                            
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                        
                    }
                    
                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(RegisterActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                        
                    }
                });
    }
    
    /**
     * Sends a PUT with action "ack", platform "android" and the stored push token, authorized by
     * the saved login token. Only a 200 reply opens the home screen; the pwd argument is not read.
     */
    private void bindDevice(String pwd) {
        
        String deviceToken = MyPreference.getInstance(this).getDeviceToken();
        if (deviceToken.equals("")) {
            LogUtil.d("deviceToken" + deviceToken);
        }
        Map<String, String> params = new HashMap<>();
        params.put("action", "ack");
        params.put("platform", "android");
        params.put("push_token", deviceToken);
        NetRequest.put()
                .url("https://api.appserver.example/v1/push_token")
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
                            int status = new JSONObject(result).getInt("status");
                            
                            if (status == 200) {
                                UIHelper.showHome(RegisterActivity.this);
                            } else {
                                ToastUtil.showToast(RegisterActivity.this, new JSONObject(result).getString("message"));
                            }
                            
                        } catch (Exception e) {
                            ToastUtil.showToast(RegisterActivity.this, R.string.error_msg);
                            e.printStackTrace();
                        }
                        
                    }
                    
                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(RegisterActivity.this, R.string.error_msg);
                    }
                });
    }
    
    
    //申明控件点击事件
    @Override
    public void onClick(View view) {
        // Ids without a case here do nothing.
        switch (view.getId()) {
            case R.id.code_btn:
                sendCode();
                break;
            case R.id.protocol_tv:
                UIHelper.showProtocol(this);
                break;
            case R.id.register_btn:
                register();
                break;
            case R.id.visible_btn:
                setVisible();
                break;
        }
    }

    /**
     * The timer thread sees isStart cleared only after its current one-second sleep, so one more
     * tick can still reach the handler.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 离开页面时结束倒计时线程
        isStart = false;
    }
}
