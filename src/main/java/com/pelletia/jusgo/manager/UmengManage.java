/*
 * Wraps the Umeng PushAgent in a lazily built singleton that registers the device, stores its
 * token, switches push on or off, and turns incoming messages into notifications, dialogs and
 * alarm screens. init(context) must come first, because the first getManage() call builds the
 * instance from that static context. The constructor installs the custom message handler, and
 * register() adds the click handler. Incoming notification messages go through getNotification,
 * which checks whether the app has a running service, may launch the app, waits a second, and then
 * shows a dialog on the current activity before building the notification. Clicks open the alarm
 * screen for the bike named in the message payload.
 */
package com.pelletia.jusgo.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.pelletia.jusgo.R;
import com.pelletia.jusgo.http.okhttp.utils.MyPreference;
import com.pelletia.jusgo.model.UmengAlarm;
import com.pelletia.jusgo.util.LogUtil;
import com.umeng.message.IUmengCallback;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 友盟推送管理工具
 */

public class UmengManage {
    /**
     * Bound to the main looper, so runnables posted from the custom-message callback run on the UI
     * thread.
     */
    private Handler handler;
    private UTrack.ICallBack mAliasCallBack;
    // 友盟推送
    private PushAgent mPushAgent;
    /**
     * Set only through init() and shared by the constructor and the inner callbacks, which use it
     * for the push agent, token storage and message tracking.
     */
    private static Context mContext;

    /**
     * Runs once, during UmengHoder's class initialisation. If init() has not supplied a context,
     * the exception makes that initialisation fail. Under Java's class-loading rules, later
     * getManage() calls then fail as well instead of retrying, even after init() has been called.
     */
    private UmengManage() {
        if (mContext == null)
            throw new RuntimeException("must invoke init() method before using this");
        mAliasCallBack = new AliasCallbackImpl();
        mPushAgent = PushAgent.getInstance(mContext);
        handler = new Handler(Looper.getMainLooper());
        mPushAgent.setMessageHandler(new UmengMsgCallback());
    }

    /**
     * A null context is ignored, so any earlier context stays in place. A later non-null context
     * replaces the static field, but an instance that already exists keeps the PushAgent it took
     * from the earlier context.
     */
    public static void init(Context context) {
        if (context != null)
            UmengManage.mContext = context;
    }

    /**
     * Initialization-on-demand holder: the JVM builds the instance on the first getManage() call
     * and guarantees this happens only once, even across threads.
     */
    private static class UmengHoder {
        public static final UmengManage UmengManage = new UmengManage();
    }

    public static UmengManage getManage() {
        return UmengHoder.UmengManage;
    }

    /**
     * 注册
     */
    public void register() {
        if (mPushAgent != null) {
            mPushAgent.register(new UmengRegisterImpl());
            mPushAgent.setNotificationClickHandler(notificationClickHandler);
        }
    }

    public void onAppStart() {
        if (mPushAgent != null)
            mPushAgent.onAppStart();
    }

    /**
     * Turns push delivery off through the SDK. The callback does nothing on either outcome, so
     * callers get no report of success or failure.
     */
    public void disable(){
        mPushAgent.disable(new IUmengCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(String s, String s1) {

            }

        });
    }

    /**
     * Counterpart of disable(); here too, neither success nor failure is reported back.
     */
    public void enable(){
        mPushAgent.enable(new IUmengCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(String s, String s1) {

            }

        });
    }

    /**
     * 判断指定包名的程序是否在运行
     *
     * @param context     上下文
     * @param packageName 包名
     * @return true 在运行 false 不在运行
     */
    public static boolean isAppRunning(Context context, String packageName) {
        boolean isAppRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 100 tasks and matches on the package of each task's base activity,
        // returning at the first match. On newer Android versions the system reports only the
        // caller's own tasks here.
        List<ActivityManager.RunningTaskInfo> runningTaskList = activityManager.getRunningTasks(100);
        if (runningTaskList.size() > 0) {
            for (ActivityManager.RunningTaskInfo running : runningTaskList) {
                if (running.baseActivity.getPackageName().equals(packageName)) {
                    isAppRunning = true;
                    return true;
                }
            }
        }
        return isAppRunning;
    }

    /**
     * 获取指定包名的程序的uid
     *
     * @param context     上下文
     * @param packageName 包名
     * @return 指定包名的程序的uid，获取失败返回 -1
     */
    public static int getPackageUid(Context context, String packageName) {
        try {
            // A NameNotFoundException or any other exception gives -1, as does a null result.
            // getNotification only proceeds when the uid is greater than 0.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (applicationInfo != null) {
                return applicationInfo.uid;
            }
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }

    /**
     * 判断进程是否启动
     * @param context     上下文
     * @param uid 程序的uid
     * @return true 启动   false 未启动
     */
    public static boolean isProcessRunning(Context context, int uid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Checks only running services, up to 200 of them. It returns true when any service has
        // the given uid, so an app with visible activities but no running service yields false.
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = am.getRunningServices(200);
        if (runningServiceInfos.size() > 0) {
            for (ActivityManager.RunningServiceInfo appProcess : runningServiceInfos) {
                if (uid == appProcess.uid) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 注册推送监听
     */
    private class UmengRegisterImpl implements IUmengRegisterCallback {
        @Override
        public void onSuccess(String deviceToken) {
            // The token itself is not logged; it is saved through MyPreference using the static
            // context.
            LogUtil.d("deviceToken registered");
            //注册成功会返回device token
            MyPreference.getInstance(mContext).putDeviceToken(deviceToken);// 储存deviceToken
        }

        @Override
        public void onFailure(String s, String s1) {
            LogUtil.d("注册失败，s:" + s + "   s1:" + s1);
        }
    }

    /**
     * Only logs the message text from alias operations; the success flag is not used.
     */
    private class AliasCallbackImpl implements UTrack.ICallBack {
        @Override
        public void onMessage(boolean b, String s) {
            LogUtil.d("别名处理->" + s);
        }
    }


    /**
     * 自定义消息的回调方法
     */
    private class UmengMsgCallback extends UmengMessageHandler {

        @Override
        public void dealWithCustomMessage(final Context context, UMessage uMessage) {
            // The parameter is copied into a final local so the runnable can use it. The runnable
            // is posted to the main-thread handler, so message tracking and the toast of the raw
            // custom payload run on the UI thread.
            final UMessage msg = uMessage;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean isClickOrDismissed = true;
                    if (isClickOrDismissed) {
                        UTrack.getInstance(mContext.getApplicationContext()).trackMsgClick(msg);
                    } else {
                        UTrack.getInstance(mContext.getApplicationContext()).trackMsgDismissed(msg);
                    }
                    Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * 自定义消息的展示
         * 消息的展示样式是自定义的
         * @param context
         * @param msg
         */
        @Override
        public Notification getNotification(Context context, final UMessage msg) {
            LogUtil.d("getNotification>>" + msg.text);
            Notification.Builder builder = null;
            final String text = msg.text;
            try {
                // Looks up this app's own uid. When the lookup fails and gives -1, the whole
                // launch-and-dialog step is skipped and only the notification below is built.
                String pName = "com.pelletia.jusgo";
                int uid = getPackageUid(context, pName);
                if (uid > 0) {

                    boolean rstA = isAppRunning(context, pName);
                    boolean rstB = isProcessRunning(context, uid);
                    // Only rstB decides the outcome; rstA is computed just for the log line. When
                    // no service with the app's uid is running, the app's launcher activity is
                    // started.
                    if (rstB) {
                        LogUtil.d("umeng:指定包名的程序正在运行中" + "    rstA>" + rstA + "   rstB>" + rstB);
                    } else {
                        LogUtil.d("umeng:指定包名的程序未在运行中");
                        Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage("com.pelletia.jusgo");
                        context.startActivity(LaunchIntent);
                    }
                    // Gives the launched or running app one second to bring an activity to the
                    // front before the current activity is read. This blocks whichever thread
                    // called getNotification.
                    Thread.sleep(1000);
                    Activity activity = ActivityManage.getScreenManager().currentActivity();
                    ComponentName cn = activity.getComponentName();
                    String name = cn.getClassName();
                    // No dialog is shown when the alarm dialog is already in front or when the
                    // text marks a mode switch. Otherwise the custom payload is passed to
                    // showDialog together with the "UMENGALARM" argument.
                    if (name.equals("com.pelletia.jusgo.activity.AlarmDialogActivity") || text.equals("切换模式")) {

                    } else {
                        UIHelper.showDialog(activity, "UMENGALARM", msg.custom);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupted sleep skips the dialog but falls through to the normal
                // notification build after the try.
                e.printStackTrace();
            } catch (Throwable e) {
                // Any other failure, such as a null current activity, abandons the dialog step.
                // The same notification as after the try is then built and returned here.
                builder = new Notification.Builder(context);
                if (text.equals("切换模式")) {
                    Message message = new Message();
                    message.obj = msg.custom;
                    EventBus.getDefault().post(message);
                } else {
                    RemoteViews myNotificationView = new RemoteViews(context.getPackageName(),
                            R.layout.notification_view);
                    myNotificationView.setTextViewText(R.id.notification_title, msg.title);
                    myNotificationView.setTextViewText(R.id.notification_text, msg.text);
                    builder.setContent(myNotificationView)
                            .setSmallIcon(getSmallIconId(context, msg))
                            .setTicker(msg.ticker)
                            .setAutoCancel(true);
                }
                return builder.getNotification();
            }
            builder = new Notification.Builder(context);
            // A mode-switch message does not get a visible layout. Instead, an android.os.Message
            // carrying the custom payload is posted on EventBus, and a builder with no content or
            // icon set is returned.
            if (text.equals("切换模式")) {
                Message message = new Message();
                message.obj = msg.custom;
                EventBus.getDefault().post(message);
            } else {

                // Other messages use the notification_view layout filled with the title and text,
                // plus the SDK's small icon for the message, the ticker, and auto-cancel on tap.
                RemoteViews myNotificationView = new RemoteViews(context.getPackageName(),
                        R.layout.notification_view);
                myNotificationView.setTextViewText(R.id.notification_title, msg.title);
                myNotificationView.setTextViewText(R.id.notification_text, msg.text);
                builder.setContent(myNotificationView)
                        .setSmallIcon(getSmallIconId(context, msg))
                        .setTicker(msg.ticker)
                        .setAutoCancel(true);
            }
            return builder.getNotification();
        }


    }

    /**
     * An instance field, so it is built before the constructor body runs and is ready when
     * register() installs it.
     */
    UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
        @Override
        public void handleMessage(final Context context, final UMessage uMessage) {
            // The SDK's default click handling runs first. The alarm screen is then opened from a
            // separate thread, so the one-second wait does not block the caller.
            super.handleMessage(context, uMessage);
            LogUtil.w("umeng>>>UmengNotificationClickHandler:handleMessage");
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits for the app to bring an activity to the front, so the alarm screen
                        // opens on top of it.
                        Thread.sleep(1000);
                        LogUtil.w("umeng>>>UmengNotificationClickHandler:showDialog");
                        final Activity activity = ActivityManage.getScreenManager().currentActivity();
                        ComponentName cn = activity.getComponentName();
                        String name = cn.getClassName();
                        LogUtil.d("getNotification:name" + name);
                        // msg.custom must be JSON that maps to UmengAlarm. A parse failure or a
                        // null activity is caught below and opens nothing; the screen opens on
                        // the main thread.
                        final UmengAlarm alarm = JSONObject.parseObject(uMessage.custom, UmengAlarm.class);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Opens the alarm screen for the bike id read from the parsed
                                // payload.
                                UIHelper.showAlarm(activity, alarm.getBike_id());
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }


        @Override
        public void dealWithCustomAction(Context context, UMessage msg) {
            // Custom actions only show the raw custom payload as a long toast.
            Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
        }
    };
}
