/*
 * Handles a server JSON reply. When its message is one of three listed texts and the login screen
 * is not on top, it clears the stored session and Bluetooth binding, disconnects the bound device,
 * deletes stored bikes and opens login. It then shows the message as a toast.
 */
package com.pelletia.jusgo.util;

import android.app.Activity;

import com.pelletia.jusgo.http.okhttp.utils.MyPreference;
import com.pelletia.jusgo.manager.ActivityManage;
import com.pelletia.jusgo.manager.ClientManager;
import com.pelletia.jusgo.manager.UIHelper;
import com.pelletia.jusgo.model.Bike;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class LoginUtil {

    public static void login(final Activity activity, String res) {
        try {
            JSONObject jsonObject = new JSONObject(res);
            String msg = jsonObject.getString("message");
            Activity topActivity = ActivityManage.getScreenManager().currentActivity();
            String name = topActivity.getComponentName().getClassName();
            LogUtil.d("getNotification:name" + name);
            // The top activity's class name is compared so that a reply arriving while the login
            // screen is already shown neither resets the session nor reopens it.
            if(!name.equals("com.pelletia.jusgo.activity.LoginActivity")
                    && (msg.equals("需要先登录")||msg.equals("手机号已注册")
                    ||msg.equals("成功"))) {
                MyPreference.getInstance(activity).putToken("");
                MyPreference.getInstance(activity).putDeviceId(-1);
                String mac=MyPreference.getInstance(activity).getBleToken();
                // Example: "AABBCCDDEEFF" (12 characters) becomes "AA:BB:CC:DD:EE:FF" (17
                // characters) after five insertions.
                StringBuffer mMAC = new StringBuffer(mac);
                // 每两个字符插入一个冒号，长度随插入增长
                for (int i = 2; i < mMAC.length(); i += 3)
                    mMAC.insert(i, ':');
                if (!mMAC.toString().equals("")) {
                    ClientManager.getClient().disconnect(mMAC.toString());
                }
                MyPreference.getInstance(activity).putBleToken("");
                LitePal.deleteAll(Bike.class);
                UIHelper.showLogin(activity);
            }
            // The toast is skipped only for the first listed message while the login screen is on
            // top.
            if(!(name.equals("com.pelletia.jusgo.activity.LoginActivity")&&msg.equals("需要先登录"))) ToastUtil.showToast(activity,msg);
        }catch (JSONException e) {
            // A reply that is not JSON, or that lacks a message key, ends here with no reset and
            // no toast.
            e.printStackTrace();
        }

    }
}
