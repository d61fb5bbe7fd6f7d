/*
 * Runs the app's home screen: a two-page pager with a tab bar, an update check at start-up, and
 * one BLE link to the currently selected bike. The Bluetooth path goes initBle, then
 * connectDeviceIfNeeded, searchDevice, mSearchResponse, connectDevice, mNotifyRsp and
 * mMtuResponse. Incoming frames are then routed to aesEncrypt (time sync), the OTA listener or
 * aesDecrypt (bike data). The BLE address, token, secret, service and characteristic all live in
 * MyPreference, and every getter rereads them, so changing the stored bike changes the target of
 * every later call. Fragments receive results through the on*Listener interfaces, which they must
 * register before the matching callbacks fire.
 */
package com.pelletia.jusgo.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleMtuResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.receiver.listener.BluetoothBondListener;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.inuker.bluetooth.library.utils.BluetoothLog;
import com.inuker.bluetooth.library.utils.ByteUtils;
import com.pelletia.jusgo.R;
import com.pelletia.jusgo.adapter.MyViewPagerAdapter;
import com.pelletia.jusgo.fragment.DeviceFrag;
import com.pelletia.jusgo.fragment.UserFrag;
import com.pelletia.jusgo.http.okhttp.utils.MyPreference;
import com.pelletia.jusgo.manager.ActivityManage;
import com.pelletia.jusgo.manager.ClientManager;
import com.pelletia.jusgo.model.Bike;
import com.pelletia.jusgo.model.KeyMode;
import com.pelletia.jusgo.util.AesUtils;
import com.pelletia.jusgo.util.Base64Decoder;
import com.pelletia.jusgo.util.CrcUtil;
import com.pelletia.jusgo.util.LogUtil;
import com.pelletia.jusgo.util.ToastUtil;
import com.pelletia.jusgo.view.ViewPagerSlide;
import com.pgyersdk.update.DownloadFileListener;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.pgyersdk.update.javabean.AppBean;

import devlight.io.library.ntb.NavigationTabBar;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;
import static com.inuker.bluetooth.library.Constants.STATUS_CONNECTED;

/**
 * Owns the single BLE session plus the listener fields that fragments use to subscribe to status,
 * bike data, alarms, key mode, lock state and OTA frames.
 */
public class HomeActivity extends BaseActivity {

    /**
     * Collects every device reported during searches so onSearchStopped can tell whether the
     * stored address was seen; the shown code never clears it, so results from earlier searches
     * still count.
     */
    private List<SearchResult> mDevices = new ArrayList<>();
    /**
     * Passed as the IV to every AesUtils encrypt and decrypt call, so the device has to use the
     * same sixteen bytes.
     */
    public byte[] mAesIv = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    private ViewPagerSlide MyPager;
    private List<Fragment> fragmentList;
    private MyViewPagerAdapter mAdapter;
    /**
     * isNotify becomes true once notification subscription succeeds, and changeBleConnnect uses it
     * to skip reconnecting. isConnected follows the connect-status callback and the time-sync
     * write. isFirstConnect limits automatic reconnection to one attempt per connection.
     */
    private boolean isNotify, isConnected, isFirstConnect;
    private NavigationTabBar navigationTabBar;
    private long mExitTime;
    private PgyUpdateManager mPgyUpdateManager;
    private int count = 0;
    /**
     * REQUEST_EXTERNAL_STORAGE and REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSIONS share the value
     * 1, so onRequestPermissionsResult handles both under the same case.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 2;
    private static final int REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSIONS = 1;
    /**
     * verifyStoragePermissions requests all five of these at once when any one of them is missing.
     */
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE"
    };

    /**
     * Set when a connect starts and cleared in the connect response, so a second found-device
     * callback cannot start an overlapping connect.
     */
    private boolean isConnecting;
    /**
     * Timestamps for the stage timings. startTime marks the search start (T1), searchTime marks
     * when the device was found (T2), and notifyStartTime marks when subscription began (T3). Each
     * reset path sets them back to zero.
     */
    private long startTime = 0;
    private long searchTime = 0;
    private long notifyStartTime = 0;
    private long notifyTime = 0;
    private long successTime = 0;
    /**
     * Collects the padded T1/T2/T3 timing lines as text, and is emptied again on failure,
     * disconnect and Bluetooth state changes.
     */
    private String msg = "";

    /**
     * None of the listener fields below is null-checked before it is called, so each must be set
     * before the callback that uses it can run.
     */
    private onAlarmListener alarmListener;

    public void setAlarmListener(onAlarmListener alarmListener) {
        this.alarmListener = alarmListener;
    }

    private onKeyListener keyListener;

    public void setKeyListener(onKeyListener keyListener) {
        this.keyListener = keyListener;
    }

    private onLockListener lockListener;

    public void setLockListener(onLockListener lockListener) {
        this.lockListener = lockListener;
    }

    private onOtaListener otaListener;

    public void setOtaListener(onOtaListener otaListener) {
        this.otaListener = otaListener;
    }

    private onBleListener bleListener;
    private onStatusListener statusListener;

    public void setonBleListener(onBleListener bleListener) {
        this.bleListener = bleListener;
    }

    public void setStatusListener(onStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    private onConnectingListener connectListener;

    public void setConnectingListener(onConnectingListener connectListener) {
        this.connectListener = connectListener;
    }

    /**
     * Runs in this order: the permission prompt, the pager and tab setup, the Bluetooth-on check,
     * updater registration, then EventBus registration so onEvent can receive Message posts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        verifyStoragePermissions(this);
        intView();
        checkBle();
        initPgy();
        // Paired with the unregister in onDestroy; if this were skipped, onEvent would never be
        // delivered.
        EventBus.getDefault().register(this);
    }

    /**
     * Requests storage read/write on Android M and above when read is not yet granted, then
     * registers PgyUpdateManager as forced, with no user retry and with old APKs deleted.
     */
    private void initPgy() {
        // Storage access is only asked for here; the update manager is registered whether or not
        // it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSIONS);
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_WRITE_EXTERNAL_STORAGE);

            }
        }
        //注册
        mPgyUpdateManager = new PgyUpdateManager.Builder()
                .setForced(true)
                .setUserCanRetry(false)
                .setDeleteHistroyApk(true)
                .setUpdateManagerListener(new UpdateManagerListener() {
                    @Override
                    public void onNoUpdateAvailable() {
                        //没有更新是回调此方法
                        Log.d("pgyer", "there is no new version");
                    }

                    @Override
                    public void onUpdateAvailable(AppBean appBean) {
                        Log.d("pgyer", "there is new version can updatenew versionCode is " + appBean.getVersionCode());
                        Toast.makeText(HomeActivity.this, "检测到新版本" + appBean.getVersionName() + "，正在下载", Toast.LENGTH_SHORT).show();
                        // With an update found, the download starts at once after the toast, with
                        // no prompt, which fits setForced(true).
                        PgyUpdateManager.downLoadApk(appBean.getDownloadURL());
                    }

                    @Override
                    public void checkUpdateFailed(Exception e) {
                        //更新检测失败回调
                        Log.e("pgyer", "check update failed ", e);
                    }
                })
                .setDownloadFileListener(new DownloadFileListener() {
                    @Override
                    public void downloadFailed() {
                        //下载失败
                        Log.e("pgyer", "download apk failed");
                    }

                    @Override
                    public void downloadSuccessful(Uri uri) {
                        // When the download succeeds, the file uri goes to installApk on the next
                        // line so the user is prompted to install.
                        Log.e("pgyer", "download apk failed");
                        // 使用蒲公英提供的安装方法提示用户 安装apk
                        PgyUpdateManager.installApk(uri);
                    }

                    @Override
                    public void onProgressUpdate(Integer... integers) {
                        Log.e("pgyer", "update download apk progress" + integers);
                    }
                })
                .register();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Tears down the link when state is saved, in the order unsubscribe, disconnect, then drop the
     * status listener. The listener is removed last so the disconnect it may report is still seen
     * while isConnected is already false.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        isConnected = false;
        String mac = getMac();
        UUID serviceUUID = getService();
        UUID notify = getCharacter();
        // getMac returns an empty string when no BLE token is stored, which means no bike is
        // selected and there is nothing to release.
        if (!mac.equals("")) {
            ClientManager.getClient().unnotify(mac, serviceUUID, notify, mUnnotifyRsp);
            ClientManager.getClient().disconnect(mac);
            isConnected = false;
            ClientManager.getClient().unregisterConnectStatusListener(mac, mConnectStatusListener);
        }
    }

    /**
     * Releases the same BLE resources as onSaveInstanceState and additionally drops the
     * adapter-state and bond listeners and the update manager, so no callbacks reach a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        isConnected = false;
        String mac = getMac();
        UUID serviceUUID = getService();
        UUID notify = getCharacter();
        if (!mac.equals("") && !mac.equals("")) {
            ClientManager.getClient().unnotify(mac, serviceUUID, notify, mUnnotifyRsp);
            ClientManager.getClient().disconnect(mac);
            isConnected = false;
            ClientManager.getClient().unregisterConnectStatusListener(mac, mConnectStatusListener);
        }
        ClientManager.getClient().unregisterBluetoothStateListener(mBluetoothStateListener);
        ClientManager.getClient().unregisterBluetoothBondListener(mBluetoothBondListener);
        PgyUpdateManager.unRegister();
    }

    /**
     * Checks five permissions one by one. If any is missing it shows the location hint toast and
     * requests the whole array under REQUEST_EXTERNAL_STORAGE, so the user sees a single system
     * prompt.
     */
    public static void verifyStoragePermissions(Activity activity) {
        int permission1 = ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION");
        int permission2 = ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION");
        int permission3= ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
        int permission4= ActivityCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE");
        int permission5=ActivityCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE");
 if (permission1 != PackageManager.PERMISSION_GRANTED
         || permission2 != PackageManager.PERMISSION_GRANTED
         || permission3 != PackageManager.PERMISSION_GRANTED
         || permission4 != PackageManager.PERMISSION_GRANTED
         || permission5 != PackageManager.PERMISSION_GRANTED) {
     Toast.makeText(activity.getApplicationContext(),"没有权限,请手动开启定位权限",Toast.LENGTH_SHORT).show();
     ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
 } // 缺少任一权限时请求全部权限
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE: {
                for (int index = 0; index < permissions.length; index++) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    }
                }
            }
            case REQUEST_EXTERNAL_STORAGE: {
                for (int index = 0; index < permissions.length; index++) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    }
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    // 报警弹窗的"查看"带着 type/content 回到首页
    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that showAlarm, which reads getIntent(), sees the new
        // type/content extras and not the launch intent.
        setIntent(intent);
        showAlarm();
    }

    /**
     * Switches to page 0 (DeviceFrag) and forwards the content extra to alarmListener. It expects
     * a non-null "type" extra, because equals is called on it directly.
     */
    private void showAlarm() {
        if (getIntent().getStringExtra("type").equals("UMENGALARM")) {
            MyPager.setCurrentItem(0);
            String msgStr = getIntent().getStringExtra("content");
            alarmListener.getAlarm(msgStr);
        }
    }

    /**
     * Asks the library to turn Bluetooth on when it is off; the actual search starts later, from
     * mBluetoothStateListener, once the adapter reports it is on.
     */
    private void checkBle() {
        if (!ClientManager.getClient().isBluetoothOpened()) {
            dismissProgressDialog();
            Log.w("ble", "手机蓝牙未开启");
            ClientManager.getClient().openBluetooth();
        }
    }

    /**
     * Sets up page 0 as DeviceFrag and page 1 as UserFrag, ties the tab bar to the pager with one
     * icon model per page, and routes push alarms to page 0.
     */
    private void intView() {
        MyPager = (ViewPagerSlide) findViewById(R.id.main_mypager);
        fragmentList = new ArrayList<>();
        fragmentList.add(DeviceFrag.newInstance());
        fragmentList.add(UserFrag.newInstance());
        mAdapter = new MyViewPagerAdapter(getSupportFragmentManager(), fragmentList);
        MyPager.setAdapter(mAdapter);
        // The pager starts on UserFrag here; the tab bar is attached to the same pager right
        // after.
        MyPager.setCurrentItem(1);
        MyPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        getResources().getStringArray(R.array.default_preview);

        navigationTabBar = (NavigationTabBar) findViewById(R.id.ntb_horizontal);

        navigationTabBar.setViewPager(MyPager, 0);
        navigationTabBar.setActiveColor(ContextCompat.getColor(this, R.color.bar_bg));

        navigationTabBar.setIsBadged(false);

        navigationTabBar.setIsTitled(false);

        final ArrayList<NavigationTabBar.Model> models = new ArrayList<>();
        models.add(new NavigationTabBar.Model.Builder(getResources().getDrawable(R.drawable.ic_device), Color.parseColor("#ffffff"))
                .selectedIcon(getResources().getDrawable(R.drawable.ic_device_on))
                .title("")
                .badgeTitle("")
                .build()
        );
        models.add(new NavigationTabBar.Model.Builder(getResources().getDrawable(R.drawable.ic_user), Color.parseColor("#ffffff"))
                        .selectedIcon(getResources().getDrawable(R.drawable.ic_user_on))
                        .title("")
                        .badgeTitle("")
                        .build()
        );

        navigationTabBar.setModels(models);

        navigationTabBar.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                navigationTabBar.getModels().get(position).hideBadge();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // After 500 ms, each tab's badge is shown 100 ms after the previous one: tab 0 at 500 ms
        // and tab 1 at 600 ms.
        navigationTabBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < navigationTabBar.getModels().size(); i++) {
                    final NavigationTabBar.Model model = navigationTabBar.getModels().get(i);
                    navigationTabBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            model.showBadge();
                        }
                    }, i * 100);
                }
            }
        }, 500);
        // Handles alarms delivered through BaseActivity the same way showAlarm does, by jumping to
        // the device page and passing the text to alarmListener.
        setUmengListener(new onUmengListener() {
            @Override
            public void getAlarm(String umeng) {
                MyPager.setCurrentItem(0);
                alarmListener.getAlarm(umeng);
            }
        });

    }

    /**
     * Does nothing when no BLE token is stored. Otherwise it re-registers the adapter-state and
     * bond listeners and starts a search if one is needed.
     */
    private void initBle() {

        String mac = getMac();
        Log.w("ble", "mac：：" + mac);
        if (!mac.equals("")) {
            // 在蓝牙打开状态改变和设备连接状态改变回调中进行处理（换车时先去掉上次注册的）
            ClientManager.getClient().unregisterBluetoothStateListener(mBluetoothStateListener);
            ClientManager.getClient().unregisterBluetoothBondListener(mBluetoothBondListener);
            ClientManager.getClient().registerBluetoothStateListener(mBluetoothStateListener);
            ClientManager.getClient().registerBluetoothBondListener(mBluetoothBondListener);
            // This only starts a search when Bluetooth is on and no link is up; otherwise the
            // state listener will react once Bluetooth turns on.
            connectDeviceIfNeeded();
        }

    }

    /**
     * Switches the active bike. It keeps the current link only if the token is unchanged, the
     * device reports STATE_CONNECTED and notifications are active. Otherwise it disconnects,
     * stores the new bike's id/token/secret and reconnects.
     */
    public void changeBleConnnect(Bike bike) {
                String mac = getMac();
        int status = 0;
        if (!mac.equals("")) {
            status = ClientManager.getClient().getConnectStatus(mac);
        } else {
            dismissProgressDialog();
        }
        String token = getToken();
        // status stays 0 when no token is stored, so that case never counts as connected and
        // always takes the reconnect branch.
        if (token.equals(bike.getToken()) && status == BluetoothProfile.STATE_CONNECTED && isNotify) {
            dismissProgressDialog();
        } else {
            // The disconnect has to run before the new token is stored, because getMac derives the
            // address from the stored token; swapping the order would disconnect the new bike and
            // leave the old one connected.
            ClientManager.getClient().disconnect(mac);
            isConnected = false;
            ClientManager.getClient().unregisterConnectStatusListener(mac, mConnectStatusListener);
            MyPreference.getInstance(HomeActivity.this).putDeviceId(bike.getBike_id());
            MyPreference.getInstance(HomeActivity.this).putBleToken(bike.getToken());
            MyPreference.getInstance(HomeActivity.this).putSecret(bike.getSecret());
            // The stored service and characteristic still belong to the previous bike until
            // connectDevice finds the matching characteristic on the new one.
            initBle();
        }
    }


    /**
     * Posted to the UI thread because the disconnect handler calls this from a library callback
     * thread. It clears the stage timers before each new search so T1..T3 measure only this
     * attempt.
     */
    private void connectDeviceIfNeeded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ClientManager.getClient().isBluetoothOpened()) {
                    // 蓝牙已打开且未连接时才开始搜索
                    if (!isConnected) {
                        startTime = System.currentTimeMillis();
                        searchTime = 0;
                        notifyStartTime = 0;
                        notifyTime = 0;
                        successTime = 0;
                        searchDevice();
                    }
                }
            }
        });
    }


    /**
     * Connects to the stored address, looks for the characteristic whose UUID contains the BLE
     * token, stores that service/characteristic pair and subscribes to it. Failure is reported
     * through statusListener.
     */
    private void connectDevice() {
        final String mac = getMac();
        // Calls made while a connect is pending are ignored until the response below clears the
        // flag.
        if (!isConnecting) {
            isConnecting = true;
            Log.w("ble", "connect start mac：" + mac);
            if (!mac.equals("")) {
                final String tokenStr = getToken();
                // Allows up to 3 connect retries at 5000 ms each and 3 service-discovery retries
                // at 2000 ms each before the response reports failure.
                BleConnectOptions options = new BleConnectOptions.Builder()
                        .setConnectRetry(3)
                        .setConnectTimeout(5000)
                        .setServiceDiscoverRetry(3)
                        .setServiceDiscoverTimeout(2000)
                        .build();
                ClientManager.getClient().connect(mac, options, new BleConnectResponse() {
                    @Override
                    public void onResponse(int code, BleGattProfile profile) {
                        // Cleared first, so a later search can start a new connect whatever the
                        // result.
                        isConnecting = false;
                        BluetoothLog.v(String.format("profile:\n%s", profile));
                        if (code == REQUEST_SUCCESS) {
                            // The status listener is registered only after a successful connect,
                            // which lets later drops trigger the reconnect logic in
                            // mConnectStatusListener.
                            ClientManager.getClient().registerConnectStatusListener(mac, mConnectStatusListener);
                            Log.w("ble", "connect success" + "  mNotify::" + isNotify);

                            // Every characteristic of every service is checked; the loop does not
                            // stop at the first match. If several UUIDs contain the token, each
                            // gets a notify request and the preferences keep the last one.
                            List<BleGattService> services = profile.getServices();

                            // 特征值UUID中包含token的即为设备通讯通道
                            for (BleGattService service : services) {
                                List<BleGattCharacter> characters = service.getCharacters();
                                for (BleGattCharacter character : characters) {
                                    String uuid = character.getUuid().toString().toLowerCase();
                                    // Both sides are lowercased, so a token such as "AABBCC"
                                    // matches a UUID text containing "aabbcc".
                                    if (uuid.contains(tokenStr.toLowerCase())) {
                                        Log.w("ble", "uuid:" + uuid + "token:" + tokenStr);
                                        final String serviceStr = service.getUUID().toString();
                                        final String characterStr = character.getUuid().toString();
                                        // Saved before notify is called because mNotifyRsp and
                                        // every writer read the service and characteristic back
                                        // through getService/getCharacter.
                                        MyPreference.getInstance(HomeActivity.this).putService(serviceStr);
                                        MyPreference.getInstance(HomeActivity.this).putCharacter(characterStr);
                                        notifyStartTime = System.currentTimeMillis();
                                        // T2 is the time from the device being found (searchTime)
                                        // to the channel being found. For example, found at 1000
                                        // ms and matched at 1850 ms gives 850.
                                        long total = System.currentTimeMillis() - searchTime;
                                        searchTime = 0;
                                        notifyTime = 0;
                                        successTime = 0;
                                        String result = total + "";
                                        StringBuffer sb1 = new StringBuffer();
                                        // Pads the number to a fixed-width column by adding two
                                        // spaces for each missing digit below eight: "850" gets
                                        // five pairs, ten spaces, then "850".
                                        for (int index = 0; index < 8 - result.length(); index++) {
                                            sb1.append("  ");
                                        }
                                        sb1.append(result);
                                        result = sb1.toString();
                                        msg = msg + "T2:" + result + "\n";
                                        Log.w("ble", "notify start");

                                        final byte[] bs = {0x1, 0};
                                        // The notify request is started on a new thread instead of
                                        // inside the connect callback; its result arrives in
                                        // mNotifyRsp.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ClientManager.getClient().notify(mac, UUID.fromString(serviceStr), UUID.fromString(characterStr), mNotifyRsp);
                                            }
                                        }).start();


                                    }
                                }
                            }
                        } else {
                            // On connect failure the T2 line is recorded, statusListener gets
                            // false, and msg is emptied.
                            notifyStartTime = System.currentTimeMillis();
                            long total = System.currentTimeMillis() - searchTime;
                            searchTime = 0;
                            notifyTime = 0;
                            successTime = 0;
                            msg = msg + "T2:" + total + "\n";
                            statusListener.getStatus(false);
                            msg = "";
                        }
                    }
                });
            }
        }


    }

    /**
     * Handles frames from the subscribed characteristic and the result of the subscription itself.
     */
    private final BleNotifyResponse mNotifyRsp = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {

            UUID serviceUUID = getService();
            UUID notify = getCharacter();
            String secret = getSecret();
            // Frames are ignored unless a secret and the saved channel exist and the frame comes
            // from exactly that service and characteristic.
            if (!secret.equals("") && serviceUUID != null && notify != null) {
                if (service.equals(serviceUUID) && character.equals(notify)) {
                    // The raw bytes are hex text of an ASCII frame, so they are turned back into
                    // the ASCII string, which is framed as "$...!".
                    String str = ByteUtils.hexStr2Str(ByteUtils.byteToString(value));
                    // frameHex is the Base64 body decoded to raw bytes and shown as hex behind
                    // "$", which is how plain, unencrypted frames are recognised.
                    String frameHex = "$" + AesUtils.byte2hex(Base64Decoder.decodeToBytes(str.replace("$", "").replace("!", "")));
                    String result = str.replace("$", "").replace("!", "");
                    // result1 is the same body AES-decrypted with the stored secret and the IV,
                    // behind "$", which is how encrypted OTA frames are recognised.
                    String result1 = "$" + AesUtils.decrypt(AesUtils.toBytes(secret), result, mAesIv);
                    Log.w("ble", "result:" + result1 + "    onNotify:" + ByteUtils.byteToString(value) + "    Base64:" + frameHex);
                    // Dispatch order matters: a plain frame containing "$A0" goes to the time-sync
                    // reply first. The OTA check runs only if that fails, and anything else is
                    // treated as bike data.
                    if (frameHex.contains("$A0")) {
                        aesEncrypt(frameHex.replace("$", ""));
                    } else if (result1.contains("$40") && result1.contains("3108")) {
                        otaListener.getOta(result1);
                    } else {
                        // The original framed string is passed in; aesDecrypt strips the markers
                        // and decrypts it again itself.
                        aesDecrypt(str);
                    }


                }
            }
        }

        // On success it requests a 400-byte MTU, whose result continues in mMtuResponse, and
        // records T3. On failure it resets all timers, reports not-connecting and not-connected,
        // and drops the link.
        @Override
        public void onResponse(int code) {
            String mac = getMac();
            UUID serviceUUID = getService();
            UUID notify = getCharacter();
            if (code == REQUEST_SUCCESS) {
                Log.w("ble", "mtu start");
                if (!mac.equals("") &&  serviceUUID != null && notify != null) {

                    // The status is not reported as connected here; that waits for the MTU
                    // response.
                    ClientManager.getClient().requestMtu(mac, 400, mMtuResponse);
                    Log.w("ble", "notify REQUEST_SUCCESS");
                    isNotify = true;
                    notifyTime = System.currentTimeMillis();
                    // T3 is the time from the notify request (notifyStartTime) to its success.
                    long total = System.currentTimeMillis()-notifyStartTime;
                    notifyStartTime = 0;
                    successTime = 0;
                    String result = total+"";
                    StringBuffer sb1 = new StringBuffer();
                    for (int index = 0; index < 8 -result.length(); index++) {
                        sb1.append("  ");
                    }
                    sb1.append(result);
                    result = sb1.toString();
                    msg = msg+"T3:"+result+"\n";
                    msg = "";
                }

            } else {
                long total = System.currentTimeMillis()-notifyStartTime;
                startTime = 0;
                searchTime = 0;
                notifyStartTime = 0;
                notifyTime = 0;
                successTime = 0;
                msg = msg+"订阅失败，时间："+total;
                msg = "";
                connectListener.isConnecting(false);
                statusListener.getStatus(false);
                // The link is disconnected before the unsubscribe call, and isNotify is cleared
                // directly rather than waiting for mUnnotifyRsp.
                ClientManager.getClient().disconnect(mac);
                ClientManager.getClient().unnotify(mac, serviceUUID, notify, mUnnotifyRsp);
                isNotify = false;
                if (ClientManager.getClient().getConnectStatus(mac) == BluetoothProfile.STATE_CONNECTED) {
                }
                dismissProgressDialog();
                Log.w("ble", "notify REQUEST_FAILED");

            }
        }
    };
    /**
     * Only a successful MTU change marks the bike as connected to listeners. On failure it only
     * logs, so statusListener never gets true for that connection.
     */
    private final BleMtuResponse mMtuResponse = new BleMtuResponse() {
        @Override
        public void onResponse(int code, Integer data) {
            if (code == REQUEST_SUCCESS) {
                Log.w("ble", "request mtu success,mtu = " + data);
                final String mac = getMac();
                final UUID serviceUUID = getService();
                UUID notify = getCharacter();
                if (!mac.equals("") && serviceUUID != null && notify != null) {
                    statusListener.getStatus(true);
                    // The two-byte value is written without response on the notify characteristic
                    // right after connected status is reported.
                    byte[] by = {0x01, 0x00};
                    ClientManager.getClient().writeNoRsp(mac, serviceUUID, notify, by, mWriteRsp);
                }
            } else {
                Log.w("ble", "request mtu failed");
            }
        }
    };


    /**
     * Handles a bike-data frame. It hides the progress dialog and writes a two-byte value to the
     * channel, then decrypts the body with the secret and IV and hands the text to bleListener.
     * Nothing is decrypted if the channel or the secret is missing.
     */
    private void aesDecrypt(final String value) {
        dismissProgressDialog();
        String mac = getMac();
        UUID serviceUUID = getService();
        UUID notify = getCharacter();
        if (!mac.equals("") && serviceUUID != null && notify != null) {
            // This write is sent before decryption, so it goes out even if decrypting the frame
            // fails.
            byte[] by = {0x00, 0x37};
            ClientManager.getClient().writeNoRsp(mac, serviceUUID, notify, by, mWriteRsp);

            String str = value.replace("$", "").replace("!", "");
            String secret = getSecret();
            if (!secret.equals("")) {
                String result = AesUtils.decrypt(AesUtils.toBytes(secret), str, mAesIv);
                bleListener.getBike(result);
                Log.d("车辆数据:", result);
            }
        }
    }

    /**
     * Takes the hex of a plain frame whose last four hex characters hold a CRC-16/CCITT-FALSE over
     * the rest, in little-endian order. If the CRC matches, it replies with an encrypted frame
     * carrying the current time. The string needs at least four characters because the substrings
     * are taken before the try block.
     */
    private void aesEncrypt(String str) {
        // 末尾4位为CRC校验值，校验通过后回写当前时间
        String dataStr = str.substring(0, str.length() - 4);
        // For "0102A1B2", dataStr is "0102" and crcStr is "A1B2".
        String crcStr = str.substring(str.length() - 4, str.length());
        // The CRC is computed over the bytes of dataStr, not over the hex text.
        byte[] results = CrcUtil.intToBytesLittle(CrcUtil.crc_16_CCITT_False(AesUtils.toBytes(dataStr), AesUtils.toBytes(dataStr).length));
        String resultstr = AesUtils.bytesToHexString(results);
        // Compared without regard to case, because the computed hex and the received hex may
        // differ in case.
        if (resultstr.toUpperCase().equals(crcStr.toUpperCase())) {
            Long systime = System.currentTimeMillis();
            // currentTimeMillis in hex usually has 11 digits; the next line left-pads it to
            // exactly 16 hex digits, which is 8 bytes.
            String lInt32 = Long.toHexString(systime);
            // %16s pads with spaces, and replacing them with "0" turns something like
            // "18f0a1b2c3d" into "0000018f0a1b2c3d".
            lInt32 = String.format("%16s", lInt32).replaceAll(" ", "0");

            // Builds the reply hex: a fixed prefix, the 8-byte time, a second tag, the same time
            // again and zero padding. The result is then passed through CrcUtil.setParamCRC.
            StringBuilder locationData = new StringBuilder("");
            locationData.append("a01400a408");
            locationData.append(lInt32);
            locationData.append("a508");
            locationData.append(lInt32);
            locationData.append("00000000000000");
            byte[] crcData = CrcUtil.setParamCRC(AesUtils.toBytes(locationData.toString()));

            String crcResult = AesUtils.bytesToHexString(crcData);
            try {
                String mac = getMac();
                String secret = getSecret();
                UUID serviceUUID = getService();
                UUID notify = getCharacter();
                if (!mac.equals("") && !secret.equals("") && serviceUUID != null && notify != null) {
                    // The CRC-protected hex is AES-encrypted with the secret and IV, then wrapped
                    // in the same "$" and "!" markers that incoming frames use.
                    String result = "$" + AesUtils.encrypt(AesUtils.toBytes(secret), crcResult, mAesIv) + "!";
                    // The framed text is sent as its ASCII bytes by converting it to hex and back
                    // to bytes, which mirrors how onNotify decodes incoming frames.
                    String hexStr = AesUtils.stringToHexString(result);
                    byte[] resultByte = AesUtils.toBytes(hexStr);
                    ClientManager.getClient().writeNoRsp(mac, serviceUUID, notify, resultByte, mWriteRsp);
                    // A completed time-sync write is what sets isConnected here, in addition to
                    // the status listener.
                    isConnected = true;
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears startTime so that onSearchStarted sets the T1 reference.
     */
    public void searchDevice() {
        LogUtil.w("ble:开始搜索蓝牙");
        startTime = 0;
        // Scans classic Bluetooth for 3000 ms, one round, then BLE for 3000 ms, one round; each
        // device found arrives in mSearchResponse.
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothClassicDevice(3000, 1) // 先扫经典蓝牙3s
                .searchBluetoothLeDevice(3000, 1)      // 再扫BLE蓝牙3s
                .build();
        ClientManager.getClient().search(request, mSearchResponse);
    }

    /**
     * Builds the device address from the stored BLE token by inserting ':' after every two
     * characters. "AABBCCDDEEFF" goes through indexes 2, 5, 8, 11 and 14 and stops at 17 to give
     * "AA:BB:CC:DD:EE:FF". An empty token gives "", which callers treat as no bike.
     */
    public String getMac() {
        // 每两个字符插入一个冒号，把token转成MAC地址格式
        String token = MyPreference.getInstance(HomeActivity.this).getBleToken();
        StringBuffer s1 = new StringBuffer(token);
        // index moves by 3 because each insert makes the buffer one character longer; the bound is
        // rechecked against the growing length.
        for (int index = 2; index < s1.length(); ) {
            s1.insert(index, ':');
            index = index + 3;
        }
        return s1.toString();
    }

    /**
     * Returns null when no service has been saved yet, and callers check for null before using it.
     * A malformed stored string would make UUID.fromString throw.
     */
    public UUID getService() {
        String s = MyPreference.getInstance(HomeActivity.this).getService();
        if (!s.equals("")) {
            return UUID.fromString(s);
        } else {
            return null;
        }

    }

    public UUID getCharacter() {
        String c = MyPreference.getInstance(HomeActivity.this).getCharacter();
        if (!c.equals("")) {
            return UUID.fromString(c);
        } else {
            return null;
        }

    }

    /**
     * Returns the stored AES key text, which AesUtils.toBytes turns into key bytes; callers skip
     * encryption work when it is empty.
     */
    public String getSecret() {
        return MyPreference.getInstance(HomeActivity.this).getSecret();
    }

    /**
     * This is the BLE token that also supplies the address and the characteristic match, and it is
     * separate from the login token read in mConnectStatusListener.
     */
    public String getToken() {
        return MyPreference.getInstance(HomeActivity.this).getBleToken();
    }

    /**
     * Shared by every writeNoRsp call in this activity and only logs the outcome.
     */
    private final BleWriteResponse mWriteRsp = new BleWriteResponse() {
        @Override
        public void onResponse(int code) {
            if (code == REQUEST_SUCCESS) {
                Log.w("ble",  "Home写入成功");
            } else {
                Log.w("ble", "Home写入失败");
            }
        }
    };
    private final BleReadResponse mReadRsp = new BleReadResponse() {
        @Override
        public void onResponse(int code, byte[] data) {
            if (code == REQUEST_SUCCESS) {
                Log.w("ble", "读成功");

            } else {
                Log.w("ble", "读成功");
            }
        }
    };
    public boolean isNotify() {
        return isNotify;
    }


    public void setNotify(boolean notify) {
        isNotify = notify;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    /**
     * Clears isNotify only when unsubscribing succeeds; a failed unsubscribe leaves the flag as it
     * was.
     */
    private final BleUnnotifyResponse mUnnotifyRsp = new BleUnnotifyResponse() {
        @Override
        public void onResponse(int code) {
            if (code == REQUEST_SUCCESS) {
                Log.w("ble", "notify断开");
                isNotify = false;
            }
        }
    };

    /**
     * Fires when the phone's Bluetooth is switched on or off and resets every stage timer and msg.
     */
    private final BluetoothStateListener mBluetoothStateListener = new BluetoothStateListener() {
        @Override
        public void onBluetoothStateChanged(boolean openOrClosed) {
            startTime = 0;
            searchTime = 0;
            notifyStartTime = 0;
            notifyTime = 0;
            successTime = 0;
            msg = "";
            Log.w("ble", "手机蓝牙开启状态：" + openOrClosed);
            // Turning Bluetooth on starts a search immediately, without the isConnected check that
            // connectDeviceIfNeeded does; turning it off reports not-connected.
            if (openOrClosed) {
                searchDevice();
            } else {
                isNotify = false;
                statusListener.getStatus(false);
            }
        }
    };

    /**
     * Follows the search and starts a connect as soon as the stored device shows up.
     */
    private final SearchResponse mSearchResponse = new SearchResponse() {
        @Override
        public void onSearchStarted() {
            // T1 is measured from this moment.
            startTime = System.currentTimeMillis();
            BluetoothLog.w("onSearchStarted");
        }

        @Override
        public void onDeviceFounded(SearchResult device) {
            // 每搜索到一个设备就会回调
            if (!mDevices.contains(device)) {
                // Duplicates are checked with contains, which relies on SearchResult equality.
                mDevices.add(device);
            }

            String mac = getMac();
            // Addresses are compared without regard to case because the token may be stored in
            // either case.
            if (device.getAddress().toUpperCase().equals(mac.toUpperCase())) {
                connectListener.isConnecting(true);
                // The scan is stopped before connecting so that it does not run alongside the
                // connection attempt.
                ClientManager.getClient().stopSearch();  // 找到我们的设备就可以停止搜索
                Log.w("ble", "搜索到蓝牙" + device.getAddress());
                // Marks the start of T2; T1 runs from startTime to now.
                searchTime = System.currentTimeMillis();
                long total = System.currentTimeMillis()-startTime;
                startTime = 0;
                notifyStartTime = 0;
                notifyTime = 0;
                successTime = 0;
                String result = total+"";
                StringBuffer sb = new StringBuffer();
                for (int index = 0; index < 8 -result.length(); index++) {
                        sb.append("  ");
                }
                sb.append(result);
                result = sb.toString();
                msg = msg+"T1:"+result+"\n";

                // Repeated reports of the same device are ignored while isConnecting is still
                // true.
                connectDevice();

            }
        }


        // Also runs after the stopSearch above. The toast appears only when the stored address was
        // never collected into mDevices.
        @Override
        public void onSearchStopped() {
            String mac = getMac();
            List<String> addressList = new ArrayList<>();
            for (SearchResult devicelist : mDevices) {
                addressList.add(devicelist.getAddress().toUpperCase());
            }
            // The address list is upper-cased to match mac.toUpperCase() regardless of the case
            // the library returns.
            if (addressList.contains(mac.toUpperCase())) {
            } else {
                ToastUtil.showToast(HomeActivity.this, "未搜索到该蓝牙，请重试");
            }
            // startTime is already 0 when the device was found, so in that case total is the
            // current epoch time rather than a duration.
            long total = System.currentTimeMillis()-startTime;
            startTime = 0;
            msg = msg+"未搜索到蓝牙，时间："+total+"毫秒";
            BluetoothLog.w("onSearchStopped");
            msg="";
        }

        @Override
        public void onSearchCanceled() {
            BluetoothLog.w("onSearchCanceled");
        }
    };

    private final BluetoothBondListener mBluetoothBondListener = new BluetoothBondListener() {
        @Override
        public void onBondStateChanged(String mac, int bondState) {
        }
    };

    /**
     * Tracks drops of the connected device and tries to reconnect once after each drop.
     */
    private final BleConnectStatusListener mConnectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String mac, int status) {
            BluetoothLog.v(String.format("DeviceDetailActivity onConnectStatusChanged %d in %s",
                    status, Thread.currentThread().getName()));
            // Any status other than STATUS_CONNECTED counts as disconnected.
            isConnected = (status == STATUS_CONNECTED);

            if (isConnected) {
                dismissProgressDialog();
                Log.w("ble",  "设备连接");
                // A successful connection re-arms the single reconnect attempt below.
                isFirstConnect = false;
            } else {
                startTime = 0;
                searchTime = 0;
                notifyStartTime = 0;
                notifyTime = 0;
                successTime = 0;
                msg = "";
                // device disconnect
                Log.w("ble", "设备断开");
                statusListener.getStatus(false);
                // 断开后等待1秒，已登录时尝试重连一次
                if (!isFirstConnect) {
                    // Waits 1000 ms on the callback's thread before retrying. Reconnection happens
                    // only if a login token is stored, and isFirstConnect is then set so a second
                    // drop before reconnecting does not retry again.
                    try {
                        Thread.sleep(1000);
                        // Locks the listener object itself, so the flag updates and the retry are
                        // serialised against any other drop callback.
                        synchronized (this) {
                            isNotify = false;
                            // Uses the login token from MyPreference, not the BLE token, so a
                            // logged-out user gets no automatic reconnect.
                            String token = MyPreference.getInstance(HomeActivity.this).getToken();
                            if (!token.equals("")) {
                                connectDeviceIfNeeded();

                            }
                            // Set whether or not a retry was started, so further drops wait for
                            // the next successful connect.
                            isFirstConnect = true;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Treats two back presses within 2000 ms as an exit that closes all activities; the first
     * press only records the time and shows a hint.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            // mExitTime starts at 0, so the first press always shows the hint rather than exiting.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                mExitTime = System.currentTimeMillis();
                ToastUtil.showToast(HomeActivity.this, "再按一次退出程序");
            } else {
                ActivityManage.getScreenManager().popAllActivity(HomeActivity.this);
                finish();

            }
            return true;
        }
        return false;
    }

    //event

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Message msg) {
        // Expects msg.obj to be a JSON string that maps to KeyMode; the mode goes to keyListener
        // and the lock flag to lockListener, and both listeners must already be set.
        String msgStr = (String) msg.obj;
        KeyMode keyMode = JSONObject.parseObject(msgStr, KeyMode.class);
        keyListener.getKey(keyMode.getMode());
        lockListener.getLock(keyMode.is_lock());
    }

    /**
     * Receives the decrypted bike data text produced by aesDecrypt.
     */
    public interface onBleListener {
        void getBike(String bike);
    }

    /**
     * Gets true after the MTU request succeeds, and false on connect failure, notify failure,
     * disconnect or Bluetooth off.
     */
    public interface onStatusListener {
        void getStatus(boolean status);
    }

    /**
     * Gets true when the stored device is found during search, and false when subscription fails.
     */
    public interface onConnectingListener {
        void isConnecting(boolean isConnecting);
    }

    /**
     * Receives alarm content from a new intent or from the push listener, after the pager has
     * switched to page 0.
     */
    public interface onAlarmListener {
        void getAlarm(String bike);
    }

    public interface onKeyListener {
        void getKey(int mode);
    }

    /**
     * Receives the is_lock value parsed from an EventBus message.
     */
    public interface onLockListener {
        void getLock(boolean isLock);
    }

    /**
     * Receives the decrypted frame, starting with "$", that contains both "$40" and "3108".
     */
    public interface onOtaListener {
        void getOta(String ota);
    }


}
