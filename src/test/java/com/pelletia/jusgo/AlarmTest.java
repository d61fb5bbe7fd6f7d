/*
 * Covers three alarm features against the in-process StubServer: the alarm records screen with
 * paging and map markers, the notify-method settings dialog, and a pushed alarm handled by the
 * push agent's handlers. Each test starts from BikeAppTest's logged-in user and bound bike, then
 * reaches the screen through bikeDetail() or settings(). Server replies arrive on other threads,
 * so every check after a request polls with waitFor. The tests check the screen (row texts, and
 * markers that MapWatch records) and also the server's stored state, which methods() reads back.
 */
package com.pelletia.jusgo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.Marker;
import com.pelletia.jusgo.activity.AlarmDialogActivity;
import com.pelletia.jusgo.activity.AlarmRecordActivity;
import com.pelletia.jusgo.activity.AlarmSetActivity;
import com.pelletia.jusgo.activity.HomeActivity;
import com.pelletia.jusgo.view.SwipyRefreshLayoutDirection;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmTest extends BikeAppTest {

    /** Two pages of alarms; the newest is marked on the map, a tapped row moves the marker there. */
    @Test
    public void alarmRecords() throws Exception {
        // Adds twelve alarms with latitudes 30.50 to 30.61 in steps of 0.01, named 地点0 to 地点11.
        // The last one added (i = 11, at 30.61) is expected at the top of the list. Twelve is more
        // than the first load shows, so a second page has to be fetched.
        for (int i = 0; i < 12; i++) {
            server.addAlarm(bikeId, 1, 30.5 + i * 0.01, 114.3, "地点" + i);
        }
        Activity detail = bikeDetail();
        detail.findViewById(R.id.layout_alarm).performClick();
        final AlarmRecordActivity a = next(detail, AlarmRecordActivity.class).get();
        final RecyclerView rv = a.findViewById(R.id.alarm_rv);
        // The first load holds ten rows. Row 0 is the newest alarm: 30.5 + 11 × 0.01 = 30.61,
        // 地点11.
        waitFor(() -> rows(rv) == 10);
        assertTrue(texts(row(rv, 0)).endsWith("震动报警\n地点11\n"));
        // onMap lists only what was added since the map's last clear(), so element 0 is the marker
        // for the newest alarm. gd converts the WGS-84 point the same way the map shows it.
        assertAt(gd(30.61, 114.3), onMap(a, R.id.alarm_map, Marker.class).get(0).getPosition());

        // Calling onRefresh with BOTTOM loads the next page, which appends the two older alarms.
        a.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> rows(rv) == 12);
        // Row 11 is the oldest alarm (i = 0, at 30.5). A single marker after the tap shows that
        // the map was cleared before the tapped alarm was marked.
        row(rv, 11).performClick();
        List<Marker> markers = onMap(a, R.id.alarm_map, Marker.class);
        assertEquals(1, markers.size());
        assertAt(gd(30.5, 114.3), markers.get(0).getPosition());

        // a pull down that fails keeps the rows, and a tap still marks the alarm shown
        server.stop();
        // The count is captured before the refresh, because the only sign of the failed request is
        // one more toast.
        int toasts = ShadowToast.shownToastCount();
        a.onRefresh(SwipyRefreshLayoutDirection.TOP);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // start(0) returns the server's address, so the setting is renewed for the app's later
        // requests.
        System.setProperty("jusgo.server", server.start(0));
        // Row 0 still holds the newest alarm at 30.61, which shows that the failed pull down left
        // the twelve rows in place.
        row(rv, 0).performClick();
        assertAt(gd(30.61, 114.3), onMap(a, R.id.alarm_map, Marker.class).get(0).getPosition());
    }

    /** 震动报警 set to SMS, then off (PUT /notify_method); the list shows what the server holds. */
    @Test
    public void alarmSettings() throws Exception {
        // Row 0 is alarm type 1 (震动报警). It starts as "关闭" because nothing has been set on the
        // server yet.
        final RecyclerView rv = settings();
        assertEquals("震动报警\n关闭\n", texts(row(rv, 0)));
        // Picks only msg_select_img and confirms. The row and the server's methods for type 1 must
        // then both read SMS.
        choose(rv, 0, R.id.msg_select_img);
        waitFor(() -> texts(row(rv, 0)).equals("震动报警\n短信\n"));
        assertEquals("sms", methods(1));
        // Picking only no_select_img gives "off" on the server and 关闭 on screen.
        choose(rv, 0, R.id.no_select_img);
        waitFor(() -> texts(row(rv, 0)).equals("震动报警\n关闭\n"));
        assertEquals("off", methods(1));
    }

    /** Rule: the choice goes out as wechat, sms, call in that order; the dialog starts from it; none is "off". */
    @Test
    public void notifyMethods() throws Exception {
        final RecyclerView rv = settings();
        // Phone is clicked before wechat, yet the server receives "wechat, call". The order
        // therefore comes from the fixed wechat, sms, call sequence and not from the order of the
        // clicks. Row 1 is alarm type 2.
        choose(rv, 1, R.id.phone_select_img, R.id.wechat_select_img);
        waitFor(() -> texts(row(rv, 1)).equals("断电报警\n微信, 电话\n"));
        assertEquals("wechat, call", methods(2));

        // Reopening the dialog must show wechat and phone as selected (ic_pay_yes) and sms and
        // none as unselected. That matches the saved choice.
        tap(rv, 1);
        Dialog d = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.wechat_select_img, R.id.msg_select_img, R.id.phone_select_img, R.id.no_select_img};
        int[] shown = {R.drawable.ic_pay_yes, R.drawable.ic_pay_no, R.drawable.ic_pay_yes, R.drawable.ic_pay_no};
        for (int i = 0; i < ids.length; i++) {
            ImageView img = d.findViewById(ids[i]);
            // getCreatedFromResId gives the drawable resource the ImageView was set from, so the
            // selection state is checked by resource and not by pixels.
            assertEquals(shown[i], shadowOf(img.getDrawable()).getCreatedFromResId());
        }
        // Clicking wechat and phone again clears both. With nothing selected, confirming sends
        // "off" rather than an empty list.
        d.findViewById(R.id.wechat_select_img).performClick();
        d.findViewById(R.id.phone_select_img).performClick();
        d.findViewById(R.id.yes_btn).performClick();
        waitFor(() -> texts(row(rv, 1)).equals("断电报警\n关闭\n"));
        assertEquals("off", methods(2));
    }

    /**
     * A pushed alarm opens the alarm dialog; its button shows the alarm on the device tab, and a tap
     * there opens the bike's alarm records; so does a tap on the notification.
     */
    @Test
    public void alarmPush() throws Exception {
        // A single stored alarm means the records screen opened at the end must show exactly one
        // row.
        server.addAlarm(bikeId, 1, 30.5, 114.3, "武汉");
        ActivityController<HomeActivity> homeCtl = next(launch(), HomeActivity.class);
        final HomeActivity home = homeCtl.get();
        waitFor(() -> texts(home.findViewById(R.id.tv_title)).contains("小绿"));
        ((ViewPager) home.findViewById(R.id.main_mypager)).setCurrentItem(1);

        // the push service, running in the app's process, hands over the message
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.uid = app.getApplicationInfo().uid;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(service));
        // custom is a JSON string nested in the message body. Its bike_name, alarm_name and
        // bike_address make up the dialog text "小绿 震动报警\n武汉" checked below, and bike_id chooses
        // the records to open.
        String custom = new JSONObject().fluentPut("bike_id", bikeId).fluentPut("bike_name", "小绿")
                .fluentPut("alarm_name", "震动报警").fluentPut("bike_address", "武汉").toJSONString();
        UMessage msg = new UMessage(new org.json.JSONObject().put("display_type", "notification")
                .put("body", new org.json.JSONObject().put("title", "报警").put("text", "震动报警")
                        .put("after_open", "go_app").put("custom", custom)));
        PushAgent.getInstance(app).getMessageHandler().handleMessage(app, msg);

        AlarmDialogActivity dialog = next(home, AlarmDialogActivity.class).get();
        assertEquals("小绿 震动报警\n武汉", ((TextView) dialog.findViewById(R.id.dialog_content_tv)).getText().toString());
        dialog.findViewById(R.id.dialog_btn).performClick();
        // The intent started by the dialog's button is delivered to the running HomeActivity
        // through newIntent. It must switch the pager from tab 1 to tab 0 and fill layout_alarm.
        homeCtl.newIntent(shadowOf(dialog).getNextStartedActivity());
        assertEquals(0, ((ViewPager) home.findViewById(R.id.main_mypager)).getCurrentItem());
        TextView alarm = home.findViewById(R.id.layout_alarm);
        assertEquals("小绿 震动报警", alarm.getText().toString());
        alarm.performClick();
        final AlarmRecordActivity records = next(home, AlarmRecordActivity.class).get();
        // Exactly one row shows the records are those of the pushed bike_id.
        waitFor(() -> rows((RecyclerView) records.findViewById(R.id.alarm_rv)) == 1);

        // a tap on the notification
        PushAgent.getInstance(app).getNotificationClickHandler().handleMessage(app, msg);
        // The click handler may start the activity from another thread. The loop therefore drains
        // started intents until one targets AlarmRecordActivity. It keeps that intent in shown[0]
        // because each getNextStartedActivity call consumes the intent it returns.
        final Intent[] shown = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(records).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(AlarmRecordActivity.class.getName())) shown[0] = i;
            return shown[0] != null;
        });
        assertEquals(bikeId, shown[0].getIntExtra("bike_id", -1));

        // a tap on a notification whose payload is no alarm opens nothing and kills nothing
        final Throwable[] died = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on a background thread would go to the default handler. Recording it in
        // died lets the test fail on it, where it would otherwise pass unnoticed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> died[0] = e);
        try {
            PushAgent.getInstance(app).getNotificationClickHandler().handleMessage(app, new UMessage(
                    new org.json.JSONObject().put("display_type", "notification").put("body",
                            new org.json.JSONObject().put("title", "报警").put("text", "?").put("custom", "?"))));
            // The sleep gives background work time to finish, and idle then runs anything it
            // posted to the main looper before died is checked.
            Thread.sleep(1500);
            idle();
        } finally {
            // Restored in finally, so the handler installed for this check never outlives it.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(died[0]);
    }

    /**
     * Opens AlarmSetActivity from the bike detail and waits for its three rows. Row 0 is checked
     * as 震动报警 (type 1) and row 1 as 断电报警 (type 2).
     */
    private RecyclerView settings() throws Exception {
        Activity detail = bikeDetail();
        detail.findViewById(R.id.layout_alarm_settting).performClick();
        final RecyclerView rv = next(detail, AlarmSetActivity.class).get().findViewById(R.id.alarm_rv);
        waitFor(() -> rows(rv) == 3);
        return rv;
    }

    /** Taps the row, then the given choices in the dialog, then its confirm button. */
    private static void choose(RecyclerView rv, int pos, int... choices) {
        // Each id clicked in the dialog toggles that choice, and yes_btn then sends the result to
        // the server.
        tap(rv, pos);
        Dialog d = ShadowDialog.getLatestDialog();
        for (int id : choices) {
            d.findViewById(id).performClick();
        }
        d.findViewById(R.id.yes_btn).performClick();
    }

    private String methods(int type) throws Exception {
        // Reads the bike's notifications from the server and returns the methods of the entry
        // whose alarm_type matches. It returns null when no entry has that type.
        for (Object o : call("GET", "/notify_method?bike_id=" + bikeId, null).getJSONArray("notifications")) {
            if (((JSONObject) o).getIntValue("alarm_type") == type) return ((JSONObject) o).getString("methods");
        }
        return null;
    }
}
