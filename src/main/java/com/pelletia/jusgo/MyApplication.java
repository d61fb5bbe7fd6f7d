/*
 * Startup setup for the whole app: it initializes LitePal storage and the shared Bluetooth client,
 * registers the activity tracker for lifecycle callbacks, and then initializes and registers Umeng
 * push.
 */
package com.pelletia.jusgo;

import android.app.Application;

import com.pelletia.jusgo.manager.ActivityManage;
import com.pelletia.jusgo.manager.ClientManager;
import com.pelletia.jusgo.manager.UmengManage;

import org.litepal.LitePal;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        LitePal.initialize(this);
        ClientManager.init(this);
        // 记录当前activity
        registerActivityLifecycleCallbacks(ActivityManage.getScreenManager());
        // 友盟推送，BaseActivity用到前必须先init
        UmengManage.init(this);
        UmengManage.getManage().register();
    }
}
