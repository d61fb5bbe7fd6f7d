/*
 * Loads the list of recharge prices from the server on every resume, sorts them and shows them in
 * a two-column grid where one entry at a time is marked as selected. The user picks a payment
 * channel, WeChat by default or Alipay, and the buy button sends a PUT recharge request with that
 * channel, the selected price's months and amount, and the stored device id. The server's payment
 * data is then passed either to the WeChat SDK as a PayReq or to Alipay's PayTask on a worker
 * thread, whose result comes back through mHandler to the main thread as a toast. mPrices and
 * mCheckList are kept the same length and are read together when buying.
 */
package com.pelletia.jusgo.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.pelletia.jusgo.R;
import com.pelletia.jusgo.adapter.InsuranceAdapter;
import com.pelletia.jusgo.alipay.PayResult;
import com.pelletia.jusgo.http.okhttp.NetRequest;
import com.pelletia.jusgo.http.okhttp.callback.NetResponse;
import com.pelletia.jusgo.http.okhttp.callback.NetResponseListener;
import com.pelletia.jusgo.http.okhttp.utils.MyPreference;
import com.pelletia.jusgo.model.Price;
import com.pelletia.jusgo.util.LogUtil;
import com.pelletia.jusgo.util.LoginUtil;
import com.pelletia.jusgo.util.NetUtil;
import com.pelletia.jusgo.util.ToastUtil;
import com.pelletia.jusgo.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView mRv;
    private LinearLayout mAliLayout, mWechatLayout, mMoreLayout;
    private ImageView mAliImg, mWechatImg;

    /**
     * One flag per entry in mPrices at the same index; true marks the price that recharge will
     * buy.
     */
    private List<Boolean> mCheckList = new ArrayList<>();
    private InsuranceAdapter mAdapter;
    /**
     * These strings are sent as the "channel" parameter and compared against PAY to choose the SDK
     * branch once the recharge response arrives.
     */
    private String WECHAT = "wechat", ALI = "alipay";
    private String PAY = WECHAT;
    private List<Price> mPrices = new ArrayList<>();

    /**
     * msgApi is registered once in onCreate and must be registered before WeChatPay calls sendReq.
     */
    private IWXAPI msgApi;
    private PayReq req;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance);
        initTop();
        initView();
        regToWx();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetching here rebuilds the adapter on each return to the screen, so the selection
        // resets to the first price.
        getPrice();
    }

    private void initView() {
        mTitletv.setText("闪酷守护");
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mAliLayout = (LinearLayout)findViewById(R.id.layout_ali);
        mWechatLayout = (LinearLayout)findViewById(R.id.layout_wechat);
        mMoreLayout = (LinearLayout)findViewById(R.id.layout_more);

        mAliImg = (ImageView)findViewById(R.id.ali_ispay);
        mWechatImg = (ImageView)findViewById(R.id.wechat_ispay);

        findViewById(R.id.buy_btn).setOnClickListener(this);
        mAliLayout.setOnClickListener(this);
        mWechatLayout.setOnClickListener(this);

        mRv = (RecyclerView)findViewById(R.id.insurance_rv);
        mRv.setLayoutManager(new GridLayoutManager(this, 2));
        mMoreLayout.setOnClickListener(this);
    }

    /**
     * Creates the WeChat API without an app id, then registers it with WXPayEntryActivity.APP_ID
     * so later payment requests go through that registration.
     */
    private void regToWx(){
        msgApi = WXAPIFactory.createWXAPI(this, null);
        msgApi.registerApp(WXPayEntryActivity.APP_ID);
    }

    /**
     * Only a 200 "status" in the body counts as success; any other status sends the raw response
     * to LoginUtil.login, and transport failures show error_msg.
     */
    private void getPrice(){
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_search));
        NetRequest.get().url("https://api.scooter.example/v1/price")
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                .addHeader("Bundle", "com.pelletia.jusgo")
                .build()
                .connTimeOut(10000)
                .readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();try {

                            // The body is parsed as JSON again for each field read; a missing
                            // "status" or "prices" key throws and lands in the catch below.
                            int status = new JSONObject(result).getInt("status");
                            if (status == 200) {
                                JSONArray json = new JSONObject(result).getJSONArray("prices");
                                // Replaces mPrices with a new list, so the later showPrices call
                                // has to rebuild mCheckList to match its new size.
                                mPrices = com.alibaba.fastjson.JSONObject.parseArray(json.toString(), Price.class);

                                Price.ComparatorPrice comparator = new Price.ComparatorPrice();
                                // Sorting happens before showPrices, so the entry preselected at
                                // index 0 is the first one in the comparator's order.
                                Collections.sort(mPrices, comparator);
                                showPrices();
                            } else {
                                LoginUtil.login(InsuranceActivity.this, result);
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(InsuranceActivity.this, "获取失败");
                            e.printStackTrace();
                        }
                        // Placed after the try/catch so the dialog closes both on success and when
                        // parsing throws.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(InsuranceActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Builds a fresh flag list with only index 0 true, for example [true, false, false] for three
     * prices; an empty price list gives an empty flag list and nothing selected.
     */
    private void showPrices() {
        mCheckList = new ArrayList<>();
        for(int i = 0; i < mPrices.size(); i++){
            if(i == 0){
                mCheckList.add(true);
            }else{
                mCheckList.add(false);
            }
        }
        mAdapter = new InsuranceAdapter(this, mPrices, mCheckList);
        mRv.setAdapter(mAdapter);

        mAdapter.setOnItemListener(new InsuranceAdapter.OnItemClickListener() {
            @Override
            public void setOnItemClick(int position, boolean isCheck) {
                // Rebuilds every flag as false and then stores the tapped one, so at most one flag
                // is true. With three prices, tapping position 2 with isCheck true gives [false,
                // false, true]; with isCheck false all are false, and recharge then falls back to
                // index 0.
                mCheckList.clear();
                for (int i = 0; i < mPrices.size(); i++) {
                    mCheckList.add(false);
                }
                mCheckList.set(position, isCheck);
                mAdapter.setDataChanged(mCheckList);
            }
        });
    }

    /**
     * Copies the fields of the response's "payment" object into a PayReq and hands it to the
     * WeChat app; if any field is missing, the JSONException is caught and no request is sent.
     */
    private void WeChatPay(String result) {
        JSONObject mJsonObject;
        try {
            mJsonObject = new JSONObject(result).getJSONObject("payment");
            req = new PayReq();

            req.appId = mJsonObject.getString("appid");
            req.partnerId = mJsonObject.getString("partnerid");
            req.prepayId = mJsonObject.getString("prepayid");
            req.nonceStr = mJsonObject.getString("noncestr");
            req.timeStamp = mJsonObject.getString("timestamp");
            req.packageValue = mJsonObject.getString("package");
            req.sign = mJsonObject.getString("sign");
            req.extData = "Android";

            msgApi.sendReq(req);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static final int SDK_PAY_FLAG = 1;

    /**
     * Created on the main thread with that thread's looper, so handleMessage runs there and can
     * show toasts for results posted from the Alipay worker thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    // Statuses 9000, 8000, 6002, 6001 and 4000 each get their own toast; any other
                    // code shows a failure toast with the code appended.
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(InsuranceActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(InsuranceActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "6002")) {
                        Toast.makeText(InsuranceActivity.this, "当前网络异常", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        Toast.makeText(InsuranceActivity.this, "已取消支付", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "4000")) {
                        Toast.makeText(InsuranceActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    } else {
                        // 其他值判断为支付失败
                        Toast.makeText(InsuranceActivity.this, "支付失败,交易状态码为:" + resultStatus, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * PayTask.pay blocks until Alipay returns, so it runs on a new thread and posts its result
     * string to mHandler under SDK_PAY_FLAG.
     */
    public void payV2(String payInfo) {
        final String orderInfo = payInfo;   // 订单信息
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(InsuranceActivity.this);
                String result = alipay.pay(orderInfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.layout_ali: //支付宝
                PAY = ALI;
                // Swaps the two check icons and sets PAY, which recharge sends as the channel.
                mAliImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_yes));
                mWechatImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_no));
                break;
            case R.id.layout_wechat: //微信
                PAY = WECHAT;
                mWechatImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_yes));
                mAliImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_no));
                break;
            case R.id.layout_more: //更多支付方式
                // Shows the Alipay row and hides the "more" row, which is not made visible again
                // here.
                mAliLayout.setVisibility(View.VISIBLE);
                mMoreLayout.setVisibility(View.GONE);
                break;
            case R.id.buy_btn: //购买
                recharge();
                break;
        }
    }

    /**
     * Stops with a toast if the stored device id is -1 or no prices have loaded, before any
     * request is sent.
     */
    private void recharge() {
        int bike_id = MyPreference.getInstance(this).getDeviceId();
        if(bike_id == -1){
            ToastUtil.showToast(this, "充值失败");
            return;
        }
        if(mPrices.isEmpty()){
            ToastUtil.showToast(this, "充值失败");
            return;
        }
        // Keeps the last index whose flag is true; if no flag is true, pos stays 0 and the first
        // price is bought.
        int pos = 0;
        for(int i = 0; i<mCheckList.size(); i++){
            if(mCheckList.get(i)){
                pos = i;
            }
        }
        Price price = mPrices.get(pos);
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_recharge));
        // The body carries the channel string, the price's months as "duration", its amount and
        // the device id.
        Map<String,Object> params = new HashMap<>();
        params.put("channel", PAY);
        params.put("duration", price.getMonths());
        params.put("amount", price.getAmount());
        params.put("bike_id", bike_id);
        LogUtil.d("请求参数："+ params.toString());
        NetRequest.put().url("https://api.scooter.example/v1/recharge")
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
                        String result = netResponse.getResult().toString();try {

                            int status = new JSONObject(result).getInt("status");
                            if (status == 200) {
                                String payment = new JSONObject(result).getString("payment");

                                // PAY is read when the response arrives, so the branch follows the
                                // channel selected at that moment; Alipay receives the "payment"
                                // value as a string, while WeChatPay reparses the whole result.
                                if (PAY.equals(WECHAT)) {
                                    WeChatPay(result);
                                } else if (PAY.equals(ALI)) {
                                    payV2(payment);
                                }
                            } else {
                                LoginUtil.login(InsuranceActivity.this, result);
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(InsuranceActivity.this, "充值失败");
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(InsuranceActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }
}
