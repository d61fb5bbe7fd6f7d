/*
 * Tests the all-bikes list, the bike detail, renaming and unbinding against StubServer, and checks
 * the local LitePal Bike rows. twoBikes() sets up a session and two bikes, and helpers move screen
 * to screen with next(), each one waiting until data has loaded. Taps and pulls on the list go
 * through drag() as raw touch events. Checks cover screen text, the server's bike records and the
 * local rows, so any of the three drifting is caught.
 */
package com.pelletia.jusgo;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelletia.jusgo.activity.AlarmRecordActivity;
import com.pelletia.jusgo.activity.AlarmSetActivity;
import com.pelletia.jusgo.activity.BikeDetailActivity;
import com.pelletia.jusgo.activity.BikesActivity;
import com.pelletia.jusgo.activity.DeviceBindActivity;
import com.pelletia.jusgo.activity.DeviceDetailActivity;
import com.pelletia.jusgo.activity.DeviceUnbindActivity;
import com.pelletia.jusgo.activity.FenceListActivity;
import com.pelletia.jusgo.activity.HistoryActivity;
import com.pelletia.jusgo.activity.HomeActivity;
import com.pelletia.jusgo.activity.InsuranceActivity;
import com.pelletia.jusgo.activity.LoginActivity;
import com.pelletia.jusgo.model.Bike;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bike list, a bike's detail, renaming and unbinding. */
public class BikesTest extends AppTest {
    static final String PHONE = "13800000001";
    /**
     * Server ids of 车一 and 车二, set by twoBikes.
     */
    int id1, id2;

    /** Two bikes bound, a session as login leaves it (the password kept). */
    private void twoBikes() throws Exception {
        loggedIn(PHONE);
        // DeviceUnbindActivity checks the typed password against this kept one; without it, that
        // screen opens LoginActivity.
        pref().putPwd("123456");
        id1 = server.addBike(PHONE, "ECU1", "车一").getIntValue("id");
        id2 = server.addBike(PHONE, "ECU2", "车二").getIntValue("id");
    }

    /** A finger going down at y, moving to y2 and lifting (y2 == y: a tap). */
    private static void drag(View v, float y, float y2) {
        // All three events share timestamp t. MOVE and UP are at y2, so 20 to 300 is a 280 px pull
        // down, and y2 == y gives a tap.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int a : actions) {
            MotionEvent e = MotionEvent.obtain(t, t, a, 10, a == MotionEvent.ACTION_DOWN ? y : y2, 0);
            v.dispatchTouchEvent(e);
            // Each event is recycled after dispatch because obtain takes it from a shared pool.
            e.recycle();
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The all-bikes list as the profile tab opens it, once loaded with n rows. */
    private static RecyclerView list(BikesActivity a, final int n) throws Exception {
        final RecyclerView rv = a.findViewById(R.id.bikes_rv);
        // Counts laid-out child views, not adapter items.
        waitFor(() -> rv.getChildCount() == n);
        return rv;
    }

    private static BikesActivity bikes() throws Exception {
        // Built with no intent, so no bike_id. Waiting for two rows means callers must have run
        // twoBikes first.
        BikesActivity a = Robolectric.buildActivity(BikesActivity.class).setup().get();
        list(a, 2);
        return a;
    }

    /** Taps the row, opens the detail it starts and waits for its figures. */
    private static BikeDetailActivity detail(BikesActivity a, int row) throws Exception {
        View v = ((RecyclerView) a.findViewById(R.id.bikes_rv)).getChildAt(row);
        // Taps the vertical centre of the row: its top plus half its height.
        drag(a.findViewById(R.id.bikes_rv), v.getTop() + v.getHeight() / 2f, v.getTop() + v.getHeight() / 2f);
        final BikeDetailActivity d = next(a, BikeDetailActivity.class).get();
        // A non-empty alarm count means the detail's reply has arrived.
        waitFor(() -> text(d, R.id.device_count_tv).length() > 0);
        return d;
    }

    /** The device settings opened by the detail's "设置", once loaded. */
    private static DeviceDetailActivity device(BikeDetailActivity d) throws Exception {
        d.findViewById(R.id.tv_menu).performClick();
        final DeviceDetailActivity dd = next(d, DeviceDetailActivity.class).get();
        waitFor(() -> text(dd, R.id.device_name).length() > 0);
        return dd;
    }

    private static HomeActivity homeShows(final String title) throws Exception {
        final HomeActivity home = next(launch(), HomeActivity.class).get();
        waitFor(() -> title.equals(text(home, R.id.tv_title)));
        return home;
    }

    /** From the profile tab, the list, a pull that reloads it and a row opening its detail. */
    @Test
    public void allBikesListRefreshesAndOpensDetail() throws Exception {
        twoBikes();
        HomeActivity home = homeShows("车一");
        home.findViewById(R.id.all_tv).performClick();
        BikesActivity a = next(home, BikesActivity.class).get();
        RecyclerView rv = list(a, 2);
        // Bikes with no remain_guard_duration on the server show 0天.
        assertEquals("车一\n剩余保护时间：0天\n车二\n剩余保护时间：0天\n", texts(rv));

        // The server changes after the first load: 车二 gets 30 days and a third bike is added. Only
        // a reload can show them.
        server.bike(id2).put("remain_guard_duration", 30);
        server.addBike(PHONE, "ECU3", "车三");
        drag(a.findViewById(R.id.swipeLayout), 20, 300);
        list(a, 3);
        assertTrue(texts(rv).endsWith("车二\n剩余保护时间：30天\n车三\n剩余保护时间：0天\n"));
        // Three local rows show that the reload also stores bikes through LitePal.
        assertEquals(3, LitePal.findAll(Bike.class).size());

        BikeDetailActivity d = detail(a, 1);
        assertEquals(id2, d.getIntent().getIntExtra("bike_id", -1));
        assertEquals("车二", text(d, R.id.tv_title_dd));
    }

    /** Alarm count and protection times, and where each link goes. */
    @Test
    public void bikeDetailShowsFiguresAndLinks() throws Exception {
        twoBikes();
        server.addAlarm(id2, 1, 30.5, 114.3, "路口");
        // fluentPut returns the record, so two fields are set in one chain.
        server.bike(id2).fluentPut("guard_duration", 12).put("remain_guard_duration", 30);
        BikeDetailActivity d = detail(bikes(), 1);
        assertEquals("1", text(d, R.id.device_count_tv));
        assertEquals("12", text(d, R.id.device_safety_time_tv));
        assertEquals("30", text(d, R.id.device_remain_time_tv));

        // A parallel array: clicking links[i] must start screens[i].
        int[] links = {R.id.layout_history, R.id.layout_alarm, R.id.layout_fence, R.id.layout_alarm_settting,
                R.id.tv_menu, R.id.buy_btn};
        Class<?>[] screens = {HistoryActivity.class, AlarmRecordActivity.class, FenceListActivity.class,
                AlarmSetActivity.class, DeviceDetailActivity.class, InsuranceActivity.class};
        for (int i = 0; i < links.length; i++) {
            d.findViewById(links[i]).performClick();
            Intent started = shadowOf(d).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // the protection plan is bought for the current bike: no bike_id
            assertEquals(i < 5 ? id2 : -1, started.getIntExtra("bike_id", -1));
        }
    }

    /** PUT /bike, the screen and the local copy follow; the list and device tab show it. */
    @Test
    public void renameReachesServerListAndDeviceTab() throws Exception {
        twoBikes();
        BikesActivity a = bikes();
        // Row 0 of the list is 车一, so the rename applies to id1.
        final DeviceDetailActivity dd = device(detail(a, 0));
        assertEquals("车一", text(dd, R.id.device_name));
        dd.findViewById(R.id.change_devide_name).performClick();
        ((EditText) dd.findViewById(R.id.device_name_et)).setText("新车名");
        dd.findViewById(R.id.yes_btn).performClick();
        waitFor(() -> "新车名".equals(text(dd, R.id.device_name)));
        assertEquals("新车名", server.bike(id1).getString("name"));
        // The local row is found by its bike_id column, which holds the server id.
        assertEquals("新车名", LitePal.where("bike_id = ?", "" + id1).find(Bike.class).get(0).getName());

        // Pulls the list again so it reloads the new name from the server.
        drag(a.findViewById(R.id.swipeLayout), 20, 300);
        waitFor(() -> texts(a.findViewById(R.id.bikes_rv)).startsWith("新车名\n"));
        homeShows("新车名");
    }

    /** A wrong password is refused; the right one unbinds (DELETE /bike) and goes Home. */
    @Test
    public void unbindAfterPasswordGoesHome() throws Exception {
        twoBikes();
        DeviceDetailActivity dd = device(detail(bikes(), 0));
        dd.findViewById(R.id.unbind_btn).performClick();
        final DeviceUnbindActivity u = next(dd, DeviceUnbindActivity.class).get();
        EditText pwd = u.findViewById(R.id.pwd_et);
        pwd.setText("654321");
        u.findViewById(R.id.yes_btn).performClick();
        // The wrong password is refused before any request, so the toast is checked with no wait.
        assertEquals("密码输入错误", toast());

        pwd.setText("123456");
        u.findViewById(R.id.yes_btn).performClick();
        waitFor(() -> shadowOf(u).peekNextStartedActivity() != null);
        // user_id 0 on the server marks the bike as unbound.
        assertEquals(0, server.bike(id1).getIntValue("user_id"));
        // The stored device id is reset to -1 once its bike is unbound.
        assertEquals(-1, pref().getDeviceId());
        HomeActivity home = next(u, HomeActivity.class).get();
        waitFor(() -> "车二".equals(text(home, R.id.tv_title)));
        assertFalse(texts(home.getWindow().getDecorView()).contains("车一"));
    }

    /** Unbind: empty password, no kept password (back to login), a bike the server no longer has. */
    @Test
    public void unbindPasswordCheck() throws Exception {
        loggedIn(PHONE);
        int id = server.addBike(PHONE, "ECU1", "车一").getIntValue("id");
        ActivityController<DeviceUnbindActivity> c = Robolectric.buildActivity(DeviceUnbindActivity.class,
                new Intent().putExtra("bike_id", id)).setup();
        final DeviceUnbindActivity u = c.get();
        // With no kept password, setup itself starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(u).getNextStartedActivity().getComponent().getClassName());

        pref().putPwd("123456");
        c.pause().resume();
        u.findViewById(R.id.yes_btn).performClick();
        // An empty field is refused with a toast before any request is sent.
        assertEquals("请输入登录密码", toast());

        // Setting user_id to 0 detaches the bike on the server, so the correct password now gets
        // 车辆不存在 and no screen starts.
        server.bike(id).put("user_id", 0);
        ((EditText) u.findViewById(R.id.pwd_et)).setText("123456");
        u.findViewById(R.id.yes_btn).performClick();
        waitFor(() -> "车辆不存在".equals(toast()));
        assertEquals(null, shadowOf(u).getNextStartedActivity());
    }

    /** Local Bike rows: id is LitePal's row id, bike_id the server's, through bind, rename and unbind. */
    @Test
    public void localBikeRowsFollowBindRenameUnbind() throws Exception {
        loggedIn(PHONE);
        pref().putPwd("123456");
        int[] ids = new int[2];
        // Binds ECU0 and then ECU1 through DeviceBindActivity. After each bind, pref's device id
        // holds the newly bound bike's server id.
        for (int i = 0; i < 2; i++) {
            final DeviceBindActivity b = Robolectric.buildActivity(DeviceBindActivity.class,
                    new Intent().putExtra("ecu_uuid", "ECU" + i)).setup().get();
            ((EditText) b.findViewById(R.id.device_name_et)).setText("车" + i);
            b.findViewById(R.id.yes_btn).performClick();
            waitFor(() -> shadowOf(b).getNextStartedActivity() != null);
            ids[i] = pref().getDeviceId();
            assertEquals("ECU" + i, server.bike(ids[i]).getString("ecu_uuid"));
        }
        List<Bike> rows = LitePal.findAll(Bike.class);
        assertEquals(2, rows.size());
        // LitePal row ids run 1 then 2 in the order of binding, while bike_id keeps the server
        // ids. The two sets of numbers need not match.
        assertEquals(1, rows.get(0).getId());
        assertEquals(ids[0], rows.get(0).getBike_id());
        assertEquals(2, rows.get(1).getId());
        assertEquals(ids[1], rows.get(1).getBike_id());

        // renamed after the screen's GET /bike failed
        server.stop();
        final DeviceDetailActivity dd = Robolectric.buildActivity(DeviceDetailActivity.class,
                new Intent().putExtra("bike_id", ids[0])).setup().get();
        waitFor(() -> dd.getString(R.string.error_msg).equals(toast()));
        System.setProperty("jusgo.server", server.start(0));
        ((EditText) dd.findViewById(R.id.device_name_et)).setText("新名");
        dd.findViewById(R.id.yes_btn).performClick();
        waitFor(() -> "新名".equals(LitePal.findFirst(Bike.class).getName()));
        // The rename updates the existing row: its id stays 1 and its bike_id stays ids[0].
        assertEquals(1, LitePal.findFirst(Bike.class).getId());
        assertEquals(ids[0], LitePal.findFirst(Bike.class).getBike_id());

        final DeviceUnbindActivity u = Robolectric.buildActivity(DeviceUnbindActivity.class,
                new Intent().putExtra("bike_id", ids[0])).setup().get();
        ((EditText) u.findViewById(R.id.pwd_et)).setText("123456");
        u.findViewById(R.id.yes_btn).performClick();
        // Unbinding ids[0] deletes only its local row, leaving the row with id 2 for ids[1].
        waitFor(() -> LitePal.findAll(Bike.class).size() == 1);
        assertEquals(2, LitePal.findFirst(Bike.class).getId());
        assertEquals(ids[1], LitePal.findFirst(Bike.class).getBike_id());
    }
}
