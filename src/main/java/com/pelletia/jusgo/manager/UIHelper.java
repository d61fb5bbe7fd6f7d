/*
 * Static navigation helpers that build explicit intents and start them from the given context.
 * Per-vehicle screens get the vehicle as the int extra bike_id, and other screens get named string
 * or int extras. Only login and home add task flags, so the other helpers rely on the caller
 * passing an activity context, because a non-activity context needs FLAG_ACTIVITY_NEW_TASK to
 * start an activity.
 */
package com.pelletia.jusgo.manager;

import android.content.Context;
import android.content.Intent;

import com.pelletia.jusgo.activity.AboutActivity;
import com.pelletia.jusgo.activity.AlarmDialogActivity;
import com.pelletia.jusgo.activity.AlarmRecordActivity;
import com.pelletia.jusgo.activity.AlarmSetActivity;
import com.pelletia.jusgo.activity.BikeDetailActivity;
import com.pelletia.jusgo.activity.BikesActivity;
import com.pelletia.jusgo.activity.DeviceBindActivity;
import com.pelletia.jusgo.activity.DeviceDetailActivity;
import com.pelletia.jusgo.activity.DeviceUnbindActivity;
import com.pelletia.jusgo.activity.FeedbackActivity;
import com.pelletia.jusgo.activity.FenceDetailActivity;
import com.pelletia.jusgo.activity.FenceListActivity;
import com.pelletia.jusgo.activity.ForgetPwdActivity;
import com.pelletia.jusgo.activity.HistoryActivity;
import com.pelletia.jusgo.activity.HomeActivity;
import com.pelletia.jusgo.activity.InsuranceActivity;
import com.pelletia.jusgo.activity.LoginActivity;
import com.pelletia.jusgo.activity.ProtocolActivity;
import com.pelletia.jusgo.activity.RegisterActivity;
import com.pelletia.jusgo.activity.UserCenterActivity;

/**
 * 界面跳转
 */
public class UIHelper {

    /**
     * Plain start with no extras and no flags.
     */
    private static void show(Context context, Class<?> cls) {
        context.startActivity(new Intent(context, cls));
    }

    /**
     * The single int extra is stored under the key bike_id.
     */
    private static void showBike(Context context, Class<?> cls, int bike_id) {
        context.startActivity(new Intent(context, cls).putExtra("bike_id", bike_id));
    }

    // 清空任务栈后打开
    private static void showNewTask(Context context, Class<?> cls) {
        // CLEAR_TASK takes effect only together with NEW_TASK. Together they finish every activity
        // in the target task before it starts, so back cannot return to earlier screens.
        context.startActivity(new Intent(context, cls)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public static void showLogin(Context context) {
        showNewTask(context, LoginActivity.class);
    }

    public static void showHome(Context context) {
        showNewTask(context, HomeActivity.class);
    }

    public static void showRegister(Context context) {
        show(context, RegisterActivity.class);
    }

    public static void showForgetPwd(Context context) {
        show(context, ForgetPwdActivity.class);
    }

    public static void showProtocol(Context context) {
        show(context, ProtocolActivity.class);
    }

    public static void showFeedback(Context context) {
        show(context, FeedbackActivity.class);
    }

    public static void showAll(Context context) {
        show(context, BikesActivity.class);
    }

    public static void showInsurance(Context context) {
        show(context, InsuranceActivity.class);
    }

    public static void showAbout(Context context) {
        show(context, AboutActivity.class);
    }

    /**
     * Sends both bike_id and bike_name, unlike the helpers that send only the id.
     */
    public static void showBikeDetail(Context context, int bike_id, String bike_name) {
        context.startActivity(new Intent(context, BikeDetailActivity.class)
                .putExtra("bike_id", bike_id).putExtra("bike_name", bike_name));
    }

    public static void showDeviceDetail(Context context, int bike_id) {
        showBike(context, DeviceDetailActivity.class, bike_id);
    }

    public static void showHistory(Context context, int bike_id) {
        showBike(context, HistoryActivity.class, bike_id);
    }

    // 报警记录，也会在推送的工作线程中调用
    public static void showAlarm(Context context, int bike_id) {
        showBike(context, AlarmRecordActivity.class, bike_id);
    }

    public static void showFence(Context context, int bike_id) {
        showBike(context, FenceListActivity.class, bike_id);
    }

    public static void showAlarmSetting(Context context, int bike_id) {
        showBike(context, AlarmSetActivity.class, bike_id);
    }

    public static void showDeviceUnbind(Context context, int bike_id) {
        showBike(context, DeviceUnbindActivity.class, bike_id);
    }

    // type 1 创建，2 修改(fence为围栏JSON)
    public static void showFenceDetail(Context context, int bike_id, int type, String fence) {
        // All three values go as extras under bike_id, type and fence.
        context.startActivity(new Intent(context, FenceDetailActivity.class)
                .putExtra("bike_id", bike_id).putExtra("type", type).putExtra("fence", fence));
    }

    public static void showBind(Context context, String ecu_uuid) {
        // ecu_uuid is the only extra, and no bike_id is sent.
        context.startActivity(new Intent(context, DeviceBindActivity.class).putExtra("ecu_uuid", ecu_uuid));
    }

    // user 为用户信息JSON
    public static void showUserCenter(Context context, String user) {
        // UserCenterActivity parses this string into User and fills name and phone only when the
        // result is non-null.
        context.startActivity(new Intent(context, UserCenterActivity.class).putExtra("user", user));
    }

    // 推送的报警弹窗
    public static void showDialog(Context context, String type, String content) {
        // AlarmDialogActivity parses content for display and forwards type and content unchanged
        // to HomeActivity.
        context.startActivity(new Intent(context, AlarmDialogActivity.class)
                .putExtra("type", type).putExtra("content", content));
    }
}
