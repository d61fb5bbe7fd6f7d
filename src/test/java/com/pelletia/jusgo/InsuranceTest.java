/*
 * Buys protection plans for the current bike through InsuranceActivity and checks what reaches the
 * server and the screen. bike() logs in and stores the bike id as the current device; buy() taps
 * buy and returns the order the server recorded. The WeChat path is followed to the PayReq the
 * activity builds and to WXPayEntryActivity's handling of replies made by wxReply; the Alipay path
 * ends at the SDK's not-paid status. No order is paid in these tests, so the bike's remaining
 * guard duration stays 0. PayResult parsing is tested on its own.
 */
package com.pelletia.jusgo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.pelletia.jusgo.activity.BikeDetailActivity;
import com.pelletia.jusgo.activity.InsuranceActivity;
import com.pelletia.jusgo.alipay.PayResult;
import com.pelletia.jusgo.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Buying a protection plan, with the real WeChat and Alipay SDKs (neither app is here). */
public class InsuranceTest extends AppTest {
    /**
     * Server id of the bike bike() adds; orders are expected to carry it as bike_id.
     */
    private int id;

    /** A bike bound and current, as Home leaves it. */
    private void bike() throws Exception {
        loggedIn("13800000001");
        id = server.addBike("13800000001", "ECU1", "车一").getIntValue("id");
        pref().putDeviceId(id);
    }

    private static RecyclerView plans(InsuranceActivity a, final int n) throws Exception {
        final RecyclerView rv = a.findViewById(R.id.insurance_rv);
        // The plan rows appear only after the price reply, so wait until exactly n are laid out.
        waitFor(() -> rv.getChildCount() == n);
        return rv;
    }

    private JSONObject buy(InsuranceActivity a) throws Exception {
        // The order list's size before the tap is the index of the order the tap adds.
        final int n = server.orders.size();
        a.findViewById(R.id.buy_btn).performClick();
        waitFor(() -> server.orders.size() > n);
        return server.orders.get(n);
    }

    /** WeChat's reply to the pay request, as the WeChat app sends it to WXPayEntryActivity. */
    static Intent wxReply(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle b = new Bundle();
        resp.toBundle(b);
        // The bundle holds the PayResp, errCode included; the message extras address the reply to
        // APP_ID from the com.tencent.mm package with SDK version 1.
        String content = "weixin://sendresp?appid=" + WXPayEntryActivity.APP_ID;
        return new Intent().putExtras(b).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 1, "com.tencent.mm"));
    }

    /** Sorted prices, a plan with WeChat then Alipay, PUT /recharge, the SDKs' not-paid answers. */
    @Test
    public void buysPlanWithWechatAndAlipay() throws Exception {
        bike();
        server.wxAppId = WXPayEntryActivity.APP_ID;
        BikeDetailActivity d = Robolectric.buildActivity(BikeDetailActivity.class,
                new Intent().putExtra("bike_id", id).putExtra("bike_name", "车一")).setup().get();
        d.findViewById(R.id.buy_btn).performClick();
        InsuranceActivity a = next(d, InsuranceActivity.class).get();
        RecyclerView rv = plans(a, 3);
        // Plans come sorted by price, 30, 55, 100; the 6 and 12 month ones carry a 优惠 line.
        assertEquals("3个月\n￥30\n6个月\n￥55\n优惠\n12个月\n￥100\n优惠\n", texts(rv));

        // Row 2 is the 12-month ￥100 plan; with no channel chosen the order goes by WeChat.
        rv.getChildAt(2).performClick();
        JSONObject order = buy(a);
        assertEquals("wechat", order.getString("channel"));
        assertEquals(12, order.getIntValue("duration"));
        assertEquals(100, order.getIntValue("amount"));
        assertEquals(id, order.getIntValue("bike_id"));
        Field f = InsuranceActivity.class.getDeclaredField("req");
        f.setAccessible(true);
        waitFor(() -> f.get(a) != null); // the order's reply reaches the app after the server notes it
        PayReq req = (PayReq) f.get(a);
        assertEquals("wx" + order.getString("order_no"), req.prepayId);
        assertEquals(server.wxPartnerId, req.partnerId);
        assertEquals(WXPayEntryActivity.APP_ID, req.appId);
        // ERR_COMM is a failed payment: the entry activity shows 支付失败 and finishes.
        WXPayEntryActivity w = Robolectric.buildActivity(WXPayEntryActivity.class, wxReply(BaseResp.ErrCode.ERR_COMM)).setup().get();
        assertEquals("支付失败", toast());
        assertTrue(w.isFinishing());

        a.findViewById(R.id.layout_more).performClick();
        a.findViewById(R.id.layout_ali).performClick();
        assertEquals("alipay", buy(a).getString("channel"));
        // With no Alipay app the SDK answers with a status that is not success, and the toast
        // shows its code.
        waitFor(() -> toast().startsWith("支付失败,交易状态码为:"));
        for (JSONObject o : server.orders) assertFalse(o.getBooleanValue("paid"));
        assertEquals(0, server.bike(id).getIntValue("remain_guard_duration"));
    }

    /** Sorted by amount only (ties keep the server's order); the first plan when none is chosen. */
    @Test
    public void priceSortAndChosenPlan() throws Exception {
        bike();
        server.prices.clear();
        server.prices.add(new JSONObject().fluentPut("Months", 6).fluentPut("Amount", 55).fluentPut("Discount", 0));
        server.prices.add(new JSONObject().fluentPut("Months", 5).fluentPut("Amount", 55).fluentPut("Discount", 0));
        server.prices.add(new JSONObject().fluentPut("Months", 1).fluentPut("Amount", 10).fluentPut("Discount", 0));
        InsuranceActivity a = Robolectric.buildActivity(InsuranceActivity.class).setup().get();
        RecyclerView rv = plans(a, 3);
        // The two ￥55 plans keep the server's order, 6 months before 5, and Discount 0 adds no 优惠
        // line.
        assertEquals("1个月\n￥10\n6个月\n￥55\n5个月\n￥55\n", texts(rv));
        // With no plan tapped, buy orders the first row, the 1-month plan.
        assertEquals(1, buy(a).getIntValue("duration"));

        rv.getChildAt(1).performClick();
        // A second tap on the same row clears the choice, so buy falls back to the first plan, 1
        // month.
        rv.getChildAt(1).performClick();
        assertEquals(1, buy(a).getIntValue("duration"));
    }

    @Test
    public void payResultParsing() {
        // resultStatus is found by key wherever it stands and read from inside its braces; without
        // the key the result is null.
        assertEquals("9000", new PayResult("resultStatus={9000};memo={};result={ok}").getResultStatus());
        assertEquals("6001", new PayResult("memo={用户取消};resultStatus={6001};result={}").getResultStatus());
        assertNull(new PayResult("memo={};result={}").getResultStatus());
    }

    /** WeChat's reply: paid (set by the test) and cancelled. */
    @Test
    public void wechatReplies() {
        Robolectric.buildActivity(WXPayEntryActivity.class, wxReply(BaseResp.ErrCode.ERR_OK)).setup();
        assertEquals("支付成功", toast());
        Robolectric.buildActivity(WXPayEntryActivity.class, wxReply(BaseResp.ErrCode.ERR_USER_CANCEL)).setup();
        assertEquals("已取消支付", toast());
    }
}
