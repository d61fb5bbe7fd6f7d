/*
 * Checks the Home screen started by HomeBase for a user with one bike, 小蓝: its two tabs, the white
 * status bar with dark icons, the update-check log, leaving by pressing back twice, and a Umeng
 * push that switches the device tab's mode.
 */
package com.pelletia.jusgo;

import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import devlight.io.library.ntb.NavigationTabBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeTest extends HomeBase {

    /** Home's tabs, status bar, update check and double back; a logged-in start skips the login screen. */
    @Test
    public void homeTabsStatusBarUpdateCheckAndDoubleBack() throws Exception {
        startHome("小蓝");
        NavigationTabBar bar = home.findViewById(R.id.ntb_horizontal);
        ViewPager pager = home.findViewById(R.id.main_mypager);
        assertEquals(2, bar.getModels().size());
        assertEquals(0, pager.getCurrentItem());
        // An ACTION_UP at three quarters of the bar's width falls in the second of two tabs, so
        // the pager moves to item 1.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() * 0.75f, 1, 0));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(ContextCompat.getColor(home, R.color.color_white), home.getWindow().getStatusBarColor());
        assertTrue((home.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        // The first log line under tag pgyer is the update check's answer.
        assertEquals("there is no new version", ShadowLog.getLogsForTag("pgyer").get(0).msg);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back only shows the toast and leaves the activity running; a second press
        // finishes it.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", toast());
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(home.isFinishing());
    }

    /** A "切换模式" push (as Umeng hands it over) turns the device tab to key mode, unlocked. */
    @Test
    public void pushedModeChangeReachesDeviceTab() throws Exception {
        startHome("小蓝");
        assertEquals(R.drawable.ic_key_auto, icon(R.id.key_img));
        JSONObject body = new JSONObject().put("title", "小蓝").put("text", "切换模式")
                .put("custom", "{\"mode\":1,\"is_lock\":false}");
        PushAgent.getInstance(home).getMessageHandler()
                .handleMessage(home, new UMessage(new JSONObject().put("display_type", "notification").put("body", body)));
        idle();
        assertEquals(R.drawable.ic_ble_key, icon(R.id.key_img));
        assertEquals(R.drawable.ic_go_key, icon(R.id.go_img));
        assertTrue(shown(R.id.layout_go));
    }
}
