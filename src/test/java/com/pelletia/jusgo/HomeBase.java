package com.pelletia.jusgo;

import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pelletia.jusgo.activity.HomeActivity;
import com.pelletia.jusgo.fragment.DeviceFrag;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Home started from the launcher by a logged-in user whose bikes are on the stand-in server. */
public abstract class HomeBase extends AppTest {
    protected static final String PHONE = "13800000001";
    protected static final String PLACE = "上海市徐汇区漕溪路1号";
    protected ActivityController<HomeActivity> controller;
    protected HomeActivity home;
    protected DeviceFrag frag;
    protected JSONObject bike;
    private final List<ActivityController<HomeActivity>> homes = new ArrayList<>();

    /** Binds the named bikes to a logged-in user, the first (the current one) at PLACE. */
    protected void bikes(String... names) throws Exception {
        loggedIn(PHONE);
        for (int i = 0; i < names.length; i++) {
            JSONObject b = server.addBike(PHONE, "ECU" + i, names[i]);
            if (i == 0) bike = b;
        }
        server.setPosition(bike.getIntValue("id"), 31.2, 121.5, PLACE);
    }

    protected void startHome(String... names) throws Exception {
        bikes(names);
        openHome();
    }

    /** Starts the app; returns once the first poll is shown. */
    protected void openHome() throws Exception {
        home(next(launch(), HomeActivity.class));
        waitFor(() -> !text(R.id.tv_title).equals("未绑定"));
        // the 30 s poll starts 1 s after onResume and is lost if GET /bikes has not come back by then
        controller.pause().resume();
        waitFor(() -> text(R.id.bike_location_tv).equals(PLACE));
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof DeviceFrag) frag = (DeviceFrag) f;
    }

    protected void home(ActivityController<HomeActivity> c) {
        homes.add(controller = c);
        home = c.get();
    }

    /** Ends the Homes: their 30 s poll and EventBus registration would reach into later tests. */
    @After
    public void closeHomes() {
        for (ActivityController<HomeActivity> c : homes) if (!c.get().isDestroyed()) c.pause().stop().destroy();
    }

    protected String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        home.findViewById(id).performClick();
        idle();
    }

    protected boolean shown(int id) {
        return home.findViewById(id).isShown();
    }

    /** The drawable resource an ImageView shows. */
    protected int icon(int id) {
        return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A private field: what AMap draws and the poll timer cannot be read otherwise here. */
    protected static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
