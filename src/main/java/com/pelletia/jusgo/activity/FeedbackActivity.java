/*
 * Sends the text typed into the content field as app feedback, as a POST with the JSON body
 * {"content": text} and the stored token in the headers. Pressing the feedback button calls
 * feedback, and the listener handles the reply. A 200 status shows a success toast, any other
 * status hands the body to LoginUtil.login, and a transport failure shows the shared error
 * message.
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
import com.pelletia.jusgo.util.LoginUtil;
import com.pelletia.jusgo.util.NetUtil;
import com.pelletia.jusgo.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity{
    private EditText mContentEt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initTop();
        initView();
    }


    private void initView() {
        // This field holds the text that feedback sends; its id is content_tv.
        mContentEt = findViewById(R.id.content_tv);

        mTitletv.setText("APP问题反馈");
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Each tap sends a new request; the button stays enabled while a request is in flight.
        findViewById(R.id.feedback_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedback();
            }
        });
    }

    private void feedback(){
        NetUtil.checkNetwork(this);
        // The text is neither trimmed nor checked, so empty or whitespace-only feedback is sent as
        // typed. For example, "  slow map " goes out unchanged.
        String content = mContentEt.getText().toString();
        Map<String,String> params = new HashMap<>();
        params.put("content",content);
        NetRequest.post()
                .url("https://api.bikeapp.example/v1/feedback")
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization:Bear", MyPreference.getInstance(FeedbackActivity.this).getToken())
                .addHeader("Bundle", "com.pelletia.jusgo")
                .jsonObject(params)
                .build()
                .connTimeOut(10 * 1000)
                .readTimeOut(10 * 1000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            // Only a "status" of 200 counts as accepted; the toast is the only
                            // visible result.
                            if (new JSONObject(result).getInt("status") == 200) {
                                ToastUtil.showToast(FeedbackActivity.this,"提交成功");
                            }else
                            {
                                dismissProgressDialog();
                                // A non-200 body goes to LoginUtil.login, the same handling the
                                // device screens use for non-200 replies.
                                LoginUtil.login(FeedbackActivity.this,result);
                            }
                        } catch (Exception e) {
                            // Reached when the reply is not JSON or lacks an integer "status".
                            ToastUtil.showToast(FeedbackActivity.this,"操作失败");
                            e.printStackTrace();
                            dismissProgressDialog();
                        }
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(FeedbackActivity.this,getString(R.string.error_msg));
                        dismissProgressDialog();
                    }
                });
    }
}
