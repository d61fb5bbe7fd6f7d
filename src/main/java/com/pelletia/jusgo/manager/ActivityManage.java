/*
 * Singleton lifecycle listener that keeps the live activities in a list, with the most recently
 * resumed one last. A created activity is added, a resumed one moves to the end, and a destroyed
 * one is removed; the other callbacks do nothing. Every list access is synchronized on the single
 * instance.
 */
package com.pelletia.jusgo.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity栈管理，由MyApplication注册为生命周期回调；最后onResume的在栈顶
 */
public class ActivityManage implements Application.ActivityLifecycleCallbacks {

    private static final ActivityManage instance = new ActivityManage();
    /**
     * Holds strong references until onActivityDestroyed removes them.
     */
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityManage getScreenManager() {
        return instance;
    }

    // 当前(最后显示)的activity，没有时为null
    public synchronized Activity currentActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    // 关闭除 keep 外的所有activity
    public synchronized void popAllActivity(Activity keep) {
        // Iterating over a copy keeps the loop independent of removals made by lifecycle
        // callbacks.
        for (Activity activity : new ArrayList<>(activities)) {
            // Comparison is by identity, and a null keep finishes every tracked activity.
            if (activity != keep) activity.finish();
        }
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        // Remove then add moves an already tracked activity to the top. For example, [A, B] with A
        // resumed becomes [B, A].
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
