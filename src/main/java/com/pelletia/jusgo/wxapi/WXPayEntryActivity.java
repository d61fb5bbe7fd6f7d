package com.pelletia.jusgo.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.pelletia.jusgo.util.ToastUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    // 微信开放平台AppID(占位，发布时替换)
    public static final String APP_ID = "wx0000000000000000";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // 0 成功，-2 用户取消，其他为失败
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            ToastUtil.showToast(this, "支付成功");
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            ToastUtil.showToast(this, "已取消支付");
        } else {
            ToastUtil.showToast(this, "支付失败");
        }
        finish();
    }
}
