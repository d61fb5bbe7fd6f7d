/*
 * Drives the home screen's bike panel: a map with the user and the selected bike, lock, unlock,
 * ring, key-mode and ride controls, a ride data strip and OTA test buttons. Several sources feed
 * the same fields (mBike, mBikell, mSpeed, mDistance, mVoltage, mKeyMode, isLock): the bike list
 * and per-bike REST calls, a 30-second polling timer that re-queries the server while Bluetooth is
 * disconnected, map location fixes, and hex BLE frames forwarded by HomeActivity and parsed by
 * showBike. Commands go out as AES-encrypted BLE frames when HomeActivity reports a connected,
 * notifying device, and otherwise as server RPCs whose effect getBikeInfo confirms by re-querying
 * up to five times. Views are resolved from the host Activity in onViewCreated, so initView must
 * run before any display method, and every onResume reloads the bike list and restarts polling.
 */
package com.pelletia.jusgo.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import anet.channel.util.StringUtils;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.pelletia.jusgo.R;
import com.pelletia.jusgo.activity.HomeActivity;
import com.pelletia.jusgo.adapter.DevicePopAdapter;
import com.pelletia.jusgo.adapter.MyViewPagerAdapter;
import com.pelletia.jusgo.http.okhttp.NetRequest;
import com.pelletia.jusgo.http.okhttp.callback.NetResponse;
import com.pelletia.jusgo.http.okhttp.callback.NetResponseListener;
import com.pelletia.jusgo.http.okhttp.utils.MyPreference;
import com.pelletia.jusgo.manager.ClientManager;
import com.pelletia.jusgo.manager.UIHelper;
import com.pelletia.jusgo.model.Bike;
import com.pelletia.jusgo.model.KeyMode;
import com.pelletia.jusgo.model.RideInfo;
import com.pelletia.jusgo.model.UmengAlarm;
import com.pelletia.jusgo.overlay.WalkRouteOverlay;
import com.pelletia.jusgo.util.AMapUtil;
import com.pelletia.jusgo.util.AesUtils;
import com.pelletia.jusgo.util.Constants;
import com.pelletia.jusgo.util.CrcUtil;
import com.pelletia.jusgo.util.GpsUtil;
import com.pelletia.jusgo.util.LogUtil;
import com.pelletia.jusgo.util.LoginUtil;
import com.pelletia.jusgo.util.NetUtil;
import com.pelletia.jusgo.util.ToastUtil;
import com.pelletia.jusgo.view.ChildViewPager;
import com.pelletia.jusgo.view.LoadingDialog;
import com.pelletia.jusgo.view.RecyclerItemClickListener;
import com.xys.libzxing.zxing.activity.CaptureActivity;
import com.zhy.magicviewpager.transformer.ScaleInTransformer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

import zhy.com.highlight.HighLight;
import zhy.com.highlight.interfaces.HighLightInterface;
import zhy.com.highlight.position.OnBottomPosCallback;
import zhy.com.highlight.position.OnLeftPosCallback;
import zhy.com.highlight.position.OnRightPosCallback;
import zhy.com.highlight.position.OnTopPosCallback;
import zhy.com.highlight.shape.OvalLightShape;
import zhy.com.highlight.view.HightLightView;

import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;

/**
 * 主页车辆显示Fragment
 */

public class DeviceFrag extends SupportMapFragment implements View.OnClickListener, AMap.CancelableCallback
        , GeocodeSearch.OnGeocodeSearchListener, RouteSearch.OnRouteSearchListener, SensorEventListener, AMap.OnMyLocationChangeListener {

    /**
     * Callback for the ride distance built from BLE positions: showBikeInfo passes the running
     * total in meters and the same value truncated to int, e.g. 152.7 and 152.
     */
    public interface onTraceDistance {
        public void getTrace(double distance, int intDistance);
    }

    /**
     * Callback type for speed values; a listener is stored through setOnSpeedListener.
     */
    public interface onSpeedListener {
        public void getSpeed(float speed);
    }

    /**
     * Callback type for battery voltage values; a listener is stored through setVoltageListener.
     */
    public interface onVoltageListener {
        public void getVoltage(double voltage);
    }

    /**
     * Host Activity, captured in onCreate; every view lookup, toast and HomeActivity cast goes
     * through it, so nothing that uses it may run before onCreate.
     */
    public Activity context;
    private HighLight mHightLight;//新手引导
    private RelativeLayout mLayout;
    private MapView mMapView = null;
    private AMap aMap = null;
    private TextView mTitleTv;
    private ImageView mTitleImg;
    private ImageView mScanImg;
    private ImageView mAddImg;
    private ImageView mGoImg;
    private ImageView mLockImg;
    private ImageView mGoStopImg;
    private ImageView mMainStopImg;
    private TextView mBleStatusTv;
    private TextView mTimeTv;
    private TextView mSpeedTv;
    private TextView mDistanceTv;
    private TextView mTotalTv;
    private TextView mDataTv;
    private TextView mMainTotalTv;
    private TextView mVoltageTv;
    private TextView mMainVoltageTv;
    private Button mNavigationBtn;
    private RelativeLayout mMainLayout;
    private RelativeLayout mGoLayout;
    private ImageView mGoLoadImg;
    private ImageView mLockLoadImg;
    private ImageView mGoStopLoadImg;
    private ImageView mMainStopLoadImg;
    private Animation hyperspaceJumpAnimation;
    private Animation pauseHyperspaceJumpAnimation;
    private ChildViewPager mViewPager;
    private LinearLayout mTitleLayout;
    private List<Fragment> mFragmentList;
    private MyViewPagerAdapter mAdapter;
    private LinearLayout mLocationLayout;
    private TextView mLocationTv;
    private LinearLayout mGoInfoLayout;
    private LinearLayout mMainInfoLayout;
    private Button mBikeBtn;
    private Button mRingBtn;
    private Button mBikesBtn;
    private ImageView mKeyImg;

    private Marker mMarker;//车辆、用户Marker
    private Marker mUserMarker;
    private GeocodeSearch mGeocoderSearch;
    private RouteSearch mRouteSearch;
    private WalkRouteOverlay walkRouteOverlay;//步行路线
    /**
     * Held in meters: showData prints it with an M suffix below 1000 and in Km from 1000 up. doGo
     * and doChangeKey reset it to 0, and each BLE position segment adds to it.
     */
    private double mDistance;//此次骑行里程
    private int mTotalMileage;//总里程
    /**
     * Bike positions in map coordinates received over BLE during this session; showBikeInfo
     * measures only the last two, and picking another bike in the popup starts a new list.
     */
    private List<LatLng> mBikeLatLngs = new ArrayList<>();//所有点
    private float mSpeed = 0;//速度
    private float mMapSpeed = 0;//高德速度
    private double mVoltage = 0;//电压
    private onTraceDistance distanceListener;//传轨迹
    private onSpeedListener speedListener;//传速度
    private onVoltageListener voltageListener;//传电量

    private Dialog progDialog = null;// 搜索时进度条
    private PopupWindow mPop;//pop
    private DevicePopAdapter mPopAdapter;
    private int mPopPos = 0;
    private List<Bike> mBikes = new ArrayList<>();//车辆列表
    private Bike mBike;//车辆
    private AMapLocationClient mLocationClient = null;
    private AMapLocationClientOption mLocationOption = null;
    private double mBikeLat;//车辆纬度
    private double mBikeLng;//车辆经度
    /**
     * Both start at (0, 0), which every position check in this class treats as not yet known; a
     * real coordinate with latitude or longitude exactly 0 is treated the same way.
     */
    private LatLng mUserll = new LatLng(0, 0);//用户经纬度
    private LatLng mBikell = new LatLng(0, 0);//车辆经纬度

    private View mRootView;
    private Polyline mPolyline;//轨迹
    /**
     * Flags passed to bikeSync that choose which fields the sync request carries.
     */
    private static String BIKE_LOCK = "BIKE_LOCK";//车辆锁车
    private static String BIKE_INFO = "BIKE_INFO";//轨迹
    private static String BIKE_KEY = "BIKE_KEY";//模式

    /**
     * Set to true by the BLE reply handlers (showLock for lock and go, showKey for key mode) to
     * end the matching resend loop; each command resets its own flag to false before resending
     * starts.
     */
    private boolean isLockBack = false;//返回标识
    private boolean isGoBack = false;
    private boolean isKeyBack = false;
    private boolean isBleBack = false;

    private long lockLastClickTime = 0;//最后一次点击时间，防多次点击
    private long unlockLastClickTime = 0;
    private long ringLastClickTime = 0;
    private long keyLastClickTime = 0;
    private long stopLastClickTime = 0;

    /**
     * Times of the last frame actually written by lock(), unlock() and changekey(); each of those
     * skips sending when called within 2000 ms of it, so a retry that comes sooner transmits
     * nothing.
     */
    private long lockTime = 0;//最后一次点击时间，防多次点击
    private long unlockTime = 0;
    private long keyTime = 0;
    private static final int FAST_CLICK_DELAY_TIME = 500; // 快速点击间隔
    /**
     * putRideInfo records at most one sample per this many milliseconds.
     */
    private static final int MAP_LATLNG_TIME = 10000; // 定位间隔

    private boolean isStartTimer = false;//计时器标识
    private boolean isStartBleTimer = false;//蓝牙计时器标识
    private boolean isBleDis = false;//蓝牙断开是否显示
    private boolean isLock = true;//车辆是否上锁
    private String actionBle;//发送长连接指令
    /**
     * Re-query counters for confirming lock state (count) and key mode (keyCount) in getBikeInfo;
     * bikeRpc resets both to 0 and the retries stop once a counter reaches 5.
     */
    private int count = 0;//最大查询次数
    private int keyCount = 0;
    private int bleCount = 0;//最大发送次数
    /**
     * True until the first location fix has centered the camera on the user.
     */
    private boolean isFirstLoc = true;

    private Timer timer = null;
    private int mKeyMode = 0;//0 自动模式，其他为钥匙模式
    private static final int DEVICE = 7;//二维码扫描
    /**
     * Time of the last user command; showLock measures the elapsed time from it.
     */
    private long operaTime = System.currentTimeMillis();//操作时间
    private long showTime = 0;
    private Marker startMarker;
    private Sensor mSensor;//地图方向
    private SensorManager mSensorManager;
    private float mAngle;
    /**
     * Time of the last accepted orientation update; with TIME_SENSOR it limits marker rotation to
     * one update per 100 ms.
     */
    private long lastTime = 0;
    private final int TIME_SENSOR = 100;//自定义差值
    private boolean isRide = false;//true行程开始

    private boolean isBle = false;//蓝牙连接状态
    private boolean isData = false;//底部展开状态
    private boolean isNavi = false;//是否导航

    /**
     * Last pushed alarm received through HomeActivity; alarm() opens the records of its bike.
     */
    private UmengAlarm umengAlarm;

    /**
     * Creates the fragment with an empty argument bundle; nothing in this class reads the
     * arguments.
     */
    public static DeviceFrag newInstance() {
        Bundle args = new Bundle();
        DeviceFrag fragment = new DeviceFrag();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is non-null here because onCreate runs after the fragment is attached;
        // later callbacks all use this stored reference.
        this.context = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is inflated once and reused if the view is recreated, but the MapView is
        // looked up and given onCreate each time, and initMap then reattaches listeners to its
        // AMap.
        if (mRootView == null)
            mRootView = inflater.inflate(R.layout.frag_device, container, false);
        mMapView = (MapView) mRootView.findViewById(R.id.mapview);
        mMapView.onCreate(savedInstanceState);
        initMap();
        isViewCreated = true;
        return mRootView;
    }

    private boolean isViewCreated;
    private boolean isUIVisible;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run first, because initGuide hands the bound view fields to the highlight
        // steps.
        initView();
        initGuide();
    }

    /**
     * Builds and shows the walkthrough overlay: eight fixed steps, then a go or lock step only in
     * auto mode (go when locked, lock when unlocked), then six data-panel rows only while the
     * panel is expanded. Because autoRemove is off and the click callback calls next(), each tap
     * advances exactly one step. It runs on every view creation and again from the add button,
     * each time with a new HighLight.
     */
    private void initGuide() {
        mHightLight = new HighLight(context)
                .autoRemove(false)
                .enableNext()
                .addHighLight(mKeyImg, R.layout.view_guide_key, new OnRightPosCallback(10),
                        new OvalLightShape(5, 5, 20))
                .addHighLight(mTitleLayout, R.layout.view_guide_1, new OnBottomPosCallback(10),
                        new OvalLightShape(5, 5, 20))
                .addHighLight(mAddImg, R.layout.view_guide_2, new OnBottomPosCallback(10),
                        new OvalLightShape(5, 5, 20))
                .addHighLight(mBikeBtn, R.layout.view_guide_3, new OnBottomPosCallback(10),
                        new OvalLightShape(5, 5, 20))
                .addHighLight(mRingBtn, R.layout.view_guide_4, new OnBottomPosCallback(10),
                        new OvalLightShape(5, 5, 20))
                .addHighLight(mDataTv, R.layout.view_guide_5, new OnBottomPosCallback(10),
                        new OvalLightShape(5, 5, 20))
                .addHighLight(mNavigationBtn, R.layout.view_guide_6, new OnBottomPosCallback(10),
                        new OvalLightShape(5, 5, 20))
                .addHighLight(mBikesBtn, R.layout.view_guide_7,
                        new OnLeftPosCallback(), new OvalLightShape(5, 5, 20))
                .setClickCallback(new HighLightInterface.OnClickCallback() {
                    @Override
                    public void onClick() {
                        mHightLight.next();
                    }
                })
                //移除时的回调
                .setOnRemoveCallback(new HighLightInterface.OnRemoveCallback() {
                    @Override
                    public void onRemove() {
                    }
                })
                //显示时的回调
                .setOnShowCallback(new HighLightInterface.OnShowCallback() {
                    @Override
                    public void onShow(HightLightView hightLightView) {

                    }
                })
                .setOnNextCallback(new HighLightInterface.OnNextCallback() {
                    @Override
                    public void onNext(HightLightView hightLightView, View targetView, View tipView) {
                    }
                });
        // In key modes neither step is added, matching onClick, where the go and lock images act
        // only in auto mode.
        if (mKeyMode == 0) {
            if (isLock) {
                mHightLight.addHighLight(mGoImg, R.layout.view_guide_8, new OnTopPosCallback(20),
                        new OvalLightShape(5, 5, 20));
            } else {
                mHightLight.addHighLight(mLockImg, R.layout.view_guide_12, new OnTopPosCallback(20),
                        new OvalLightShape(5, 5, 20));
            }
        }
        // These rows are not bound in initView, so they are looked up here on demand.
        if (isData) {
            LinearLayout layout_1_go = (LinearLayout) context.findViewById(R.id.layout_1_go);
            LinearLayout layout_1_main = (LinearLayout) context.findViewById(R.id.layout_1_main);
            LinearLayout layout_2_go = (LinearLayout) context.findViewById(R.id.layout_2_go);
            LinearLayout layout_2_main = (LinearLayout) context.findViewById(R.id.layout_2_main);
            LinearLayout layout_3_go = (LinearLayout) context.findViewById(R.id.layout_3_go);
            LinearLayout layout_3_main = (LinearLayout) context.findViewById(R.id.layout_3_main);
            mHightLight
                    .addHighLight(layout_1_go, R.layout.view_guide_9, new OnTopPosCallback(10),
                            new OvalLightShape(5, 5, 20))
                    .addHighLight(layout_1_main, R.layout.view_guide_9, new OnTopPosCallback(10),
                            new OvalLightShape(5, 5, 20))
                    .addHighLight(layout_2_go, R.layout.view_guide_10, new OnTopPosCallback(10),
                            new OvalLightShape(5, 5, 20))
                    .addHighLight(layout_2_main, R.layout.view_guide_10, new OnTopPosCallback(10),
                            new OvalLightShape(5, 5, 20))
                    .addHighLight(layout_3_go, R.layout.view_guide_11, new OnTopPosCallback(10),
                            new OvalLightShape(5, 5, 20))
                    .addHighLight(layout_3_main, R.layout.view_guide_11, new OnLeftPosCallback(),
                            new OvalLightShape(5, 5, 20));
        }
        mHightLight.show();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 获取车辆列表
     */
    private void getBikes() {
        // Loads the user's bikes from the server and replaces the whole local Bike table with
        // them, copying each server id into bike_id so later lookups by bike_id match. On success
        // and on network failure showFirstData renders from the local table, so a failed request
        // still shows the cached bikes; a non-200 status hands the raw body to LoginUtil.login
        // instead. Called on every onResume.
        Log.w("getBikes", "开始请求车辆列表");
        NetUtil.checkNetwork(context);
        // The dialog closes when the response arrives or, at the latest, after the 5 s
        // auto-dismiss set up in showProgressDialog.
        showProgressDialog(getString(R.string.dialog_search));
        NetRequest.get()
                .url("https://api.ebike.example/v1/bikes")
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization:Bear", MyPreference.getInstance(context).getToken())
                .addHeader("Bundle", "com.example.ebike")
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        Log.w("getBikes", "bikes:" + result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int responseCode = jsonObject.getInt("status");
                            if (responseCode == 200) {
                                LitePal.deleteAll(Bike.class);
                                JSONArray json = new JSONObject(result).getJSONArray("bikes");
                                LitePal.deleteAll(Bike.class);
                                mBikes = new ArrayList<>();
                                // fastjson maps the array onto Bike objects; this list is what
                                // gets saved, so mBikes and the table hold the same rows.
                                mBikes = com.alibaba.fastjson.JSONObject.parseArray(json.toString(), Bike.class);
                                for (Bike bike : mBikes) {
                                    bike.setBike_id(bike.getId());
                                }
                                LitePal.saveAll(mBikes);
                                showFirstData();
                            } else {
                                LoginUtil.login(context, result);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Sits after the try block, so the dialog also closes when parsing throws.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(context, getString(R.string.error_msg));
                        showFirstData();
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * 数据显示
     */
    private void showFirstData() {
        // Picks the current bike through showTitle, then sets the key-mode icons, converts the
        // bike's stored GPS position to map coordinates and copies voltage, speed and mileage into
        // the display fields before drawing. A device type of 2 hides the go and key buttons and
        // the BLE label and disables ringing; any other type shows them. If mBike is still null
        // after showTitle, nothing below runs.
        try {
            showTitle();
            if (mBike != null) {
                mKeyMode = mBike.getControl_mode();
                try {
                    if (mKeyMode == 0) {
                        mKeyImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_key_auto));
                        mGoImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_go));
                        mLockImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lock));
                    } else {
                        mKeyImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_ble_key));
                        mGoImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_go_key));
                        mLockImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lock_key));
                    }
                    // GpsConvertToGD turns the raw GPS coordinates into the map's coordinate
                    // system; markers, routes and trace distances all use converted values.
                    mBikell = AMapUtil.GpsConvertToGD(context, new LatLng(mBike.getLat(), mBike.getLng()));
                    if (mBike.getDevice_type() == 2) {
                        mGoImg.setVisibility(View.GONE);
                        mKeyImg.setVisibility(View.GONE);
                        mBleStatusTv.setVisibility(View.GONE);
                        mRingBtn.setEnabled(false);
                    } else {
                        mGoImg.setVisibility(View.VISIBLE);
                        mKeyImg.setVisibility(View.VISIBLE);
                        mBleStatusTv.setVisibility(View.VISIBLE);
                        mRingBtn.setEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mVoltage = mBike.getVoltage();
                mSpeed = mBike.getSpeed();
                mDistance = mBike.getMileage();
                // showData reads the three values just assigned plus mBike's total mileage, so it
                // has to come after them.
                showData();
                // true also refreshes the ride buttons from ride_id, besides choosing the locked
                // or unlocked layout.
                showBikeStatus(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化地图
     */
    private void initMap() {
        // Configures the map for this view: the built-in location layer reports a fix every 10 s
        // to onMyLocationChange without drawing its arrow or moving the camera, the zoom and
        // location buttons are hidden, route and reverse-geocode searches report back to this
        // fragment, and the orientation sensor is registered for marker rotation and later
        // unregistered in onDestroyView.
        if (aMap == null)
            aMap = mMapView.getMap();

        aMap.setOnMyLocationChangeListener(this);
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // This location type rotates with the device but never recenters, so camera moves stay
        // with changeCamera.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
        myLocationStyle.interval(10000);
        myLocationStyle.showMyLocation(false);//不显示箭头
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.setMyLocationEnabled(true);
        mRouteSearch = new RouteSearch(context);
        mRouteSearch.setRouteSearchListener(this);
        mGeocoderSearch = new GeocodeSearch(context);
        mGeocoderSearch.setOnGeocodeSearchListener(this);

        //方向传感器
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * 设置地图样式
     */
    private void setBlueMap(Context context, String fileName) {
        // Copies the named asset into the cache directory and applies that file as the custom map
        // style. If the copy throws, the exception is printed and the cache path is still applied.
        File file = new File(context.getCacheDir(), fileName);

        try {
            InputStream inputStream = context.getAssets().open(fileName);

            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[1024];
                    int len;
                    // read returns -1 at end of stream; the > 0 test also ends the loop on a
                    // zero-byte read.
                    while ((len = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, len);
                    }
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        aMap.setCustomMapStylePath(file.getAbsolutePath());
        aMap.setMapCustomEnable(true);
    }

    @Override
    public void onDestroyView() {
        // Stops what is tied to this view: the ride clock, the key-mode resend timer, location
        // updates, the orientation sensor and the MapView. The 30 s polling timer was already
        // stopped in onPause.
        super.onDestroyView();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        stopBleTimer();
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mSensorManager.unregisterListener(this, mSensor);
        mMapView.onDestroy();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        // Cancels the four message timers declared near the end of the class.
        timer1.cancel();
        timer2.cancel();
        timer3.cancel();
        timer4.cancel();
    }

    @Override
    public void onResume() {
        // Each resume reloads the bike list with a loading dialog, resumes the map and location
        // client, resets the zoom to 17 and starts the 30 s server polling; startTimer does
        // nothing if polling is already running.
        super.onResume();
        getBikes();
        mMapView.onResume();
        if (mLocationClient != null) {
            mLocationClient.startLocation();
        }
        aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
        startTimer();
    }

    @Override
    public void onPause() {
        // Pauses the map and location client and stops polling so no server queries run while the
        // screen is hidden; the ride clock and BLE timers keep running.
        super.onPause();
        mMapView.onPause();
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
        }
        stopTimer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Forwards the bundle so the MapView can save its state, paired with the mMapView.onCreate
        // call in onCreateView.
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * 初始化view
     */
    private void initView() {
        // Looks up every view through the host Activity rather than mRootView, so these ids must
        // be reachable from the Activity's window. The go and lock spinners share
        // hyperspaceJumpAnimation, the title starts as the unbound placeholder with the scan icon,
        // and the click handlers, pager and HomeActivity listeners are attached last because they
        // use the fields set here.
        mTitleLayout = (LinearLayout) context.findViewById(R.id.layout_title);
        mTitleTv = (TextView) context.findViewById(R.id.tv_title);
        mTitleImg = (ImageView) context.findViewById(R.id.iv_name);
        mScanImg = (ImageView) context.findViewById(R.id.iv_scan);
        mAddImg = (ImageView) context.findViewById(R.id.img_add);
        mGoImg = (ImageView) context.findViewById(R.id.go_img);
        mLockImg = (ImageView) context.findViewById(R.id.lock_img);
        mGoStopImg = (ImageView) context.findViewById(R.id.go_stop_img);
        mMainStopImg = (ImageView) context.findViewById(R.id.main_stop_img);
        mMainLayout = (RelativeLayout) context.findViewById(R.id.layout_main);
        mGoLayout = (RelativeLayout) context.findViewById(R.id.layout_go);
        mBleStatusTv = (TextView) context.findViewById(R.id.ble_status_tv);
        mViewPager = (ChildViewPager) context.findViewById(R.id.viewpager_device);
        mLayout = (RelativeLayout) context.findViewById(R.id.layout_device);
        mLocationTv = (TextView) context.findViewById(R.id.bike_location_tv);
        mBikeBtn = (Button) context.findViewById(R.id.bike_btn);
        mRingBtn = (Button) context.findViewById(R.id.ring_btn);
        mBikesBtn = (Button) context.findViewById(R.id.bikes_btn);
        mLocationLayout = (LinearLayout) context.findViewById(R.id.layout_location);
        mGoInfoLayout = (LinearLayout) context.findViewById(R.id.layout_bike_info_go);
        mMainInfoLayout = (LinearLayout) context.findViewById(R.id.layout_bike_info_main);
        mVoltageTv = (TextView) context.findViewById(R.id.voltage_tv);
        mMainVoltageTv = (TextView) context.findViewById(R.id.main_voltage_tv);
        mTimeTv = (TextView) context.findViewById(R.id.time_tv);
        mSpeedTv = (TextView) context.findViewById(R.id.speed_tv);
        mDistanceTv = (TextView) context.findViewById(R.id.distance_tv);
        mTotalTv = (TextView) context.findViewById(R.id.total_tv);
        mMainTotalTv = (TextView) context.findViewById(R.id.main_total_tv);
        mDataTv = (TextView) context.findViewById(R.id.data_tv);
        mNavigationBtn = (Button) context.findViewById(R.id.navigation_btn);
        mGoLoadImg = (ImageView) context.findViewById(R.id.go_loading_image);
        mLockLoadImg = (ImageView) context.findViewById(R.id.lock_loading_image);
        mGoStopLoadImg = (ImageView) context.findViewById(R.id.go_stop_loading_image);
        mMainStopLoadImg = (ImageView) context.findViewById(R.id.main_stop_loading_image);
        mKeyImg = (ImageView) context.findViewById(R.id.key_img);

        mLocationLayout.setVisibility(View.VISIBLE);
        mLockLoadImg.setVisibility(View.GONE);
        mGoLoadImg.setVisibility(View.GONE);
        mGoStopLoadImg.setVisibility(View.GONE);
        mMainStopLoadImg.setVisibility(View.GONE);
        hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        pauseHyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);

        // onClick and the title listener compare the title against this exact text to tell that no
        // bike is bound, so every place that sets it must use the same string.
        mTitleTv.setText("未绑定");
        mScanImg.setVisibility(View.VISIBLE);
        initClick();
        initViewPager();
        initListener();
    }

    /**
     * Sends taps to onClick, with two exceptions: the add image restarts the guide, and the title
     * layout gets a second listener below; setOnClickListener replaces the first one, so title
     * taps go to the anonymous listener.
     */
    private void initClick() {
        mBikeBtn.setOnClickListener(this);
        mTitleLayout.setOnClickListener(this);
        mDataTv.setOnClickListener(this);
        mNavigationBtn.setOnClickListener(this);
        mGoStopImg.setOnClickListener(this);
        mMainStopImg.setOnClickListener(this);
        mLockImg.setOnClickListener(this);
        mRingBtn.setOnClickListener(this);
        mBikesBtn.setOnClickListener(this);
        mKeyImg.setOnClickListener(this);
        context.findViewById(R.id.go_img).setOnClickListener(this);

        context.findViewById(R.id.ota_begin).setOnClickListener(this);
        context.findViewById(R.id.ota_stop).setOnClickListener(this);

        mAddImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initGuide();
            }
        });
        mTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no bike bound a tap starts QR scanning, or first requests the camera
                // permission (request code 1) if it is missing; with a bike bound it opens the
                // bike picker when any bikes are loaded.
                if (mTitleTv.getText().toString().equals("未绑定")) {
                    if (ContextCompat.checkSelfPermission(context,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        //请求权限
                        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, 1);
                    } else {
                        //开始二维码扫描
                        Intent openCameraIntent = new Intent(context, CaptureActivity.class);
                        // The scan result returns to onActivityResult under request code DEVICE.
                        startActivityForResult(openCameraIntent, DEVICE);
                    }
                } else if (mBikes.size() > 0) {
                    showPop();
                }
            }
        });
    }

    /**
     * 显示标题
     */
    private void showTitle() {
        // Chooses mBike from the local table: the row whose bike_id equals the saved device id,
        // else the first row, and asks HomeActivity to connect to it. With bikes, the title shows
        // its name and the BLE label stays hidden only if it already reads as linked. With no
        // rows, or if anything throws, the unbound placeholder and scan icon are shown and mBike
        // is not cleared.
        try {
            mBikes = new ArrayList<>();
            mBikes = LitePal.findAll(Bike.class);
            if (mBikes.size() > 0) {
                int bikeid = MyPreference.getInstance(context).getDeviceId();
                List<Bike> bikeresult = LitePal.where("bike_id = ?", String.valueOf(bikeid)).find(Bike.class);
                if (bikeresult.size() > 0) {
                    mBike = bikeresult.get(0);
                } else {
                    mBike = mBikes.get(0);
                }
                ((HomeActivity) context).changeBleConnnect(mBike);
                mTitleTv.setText(mBike.getName());
                mTitleTv.setTextColor(ContextCompat.getColor(context, R.color.bar_bg));
                mTitleImg.setVisibility(View.VISIBLE);
                mScanImg.setVisibility(View.GONE);
                if (mBleStatusTv.getText().toString().equals(getText(R.string.ble_status_link))) {
                    mBleStatusTv.setVisibility(View.GONE);
                } else {
                    mBleStatusTv.setVisibility(View.VISIBLE);
                }
            } else {
                mTitleTv.setText("未绑定");
                mTitleImg.setVisibility(View.GONE);
                mScanImg.setVisibility(View.VISIBLE);
                mBleStatusTv.setVisibility(View.GONE);
                mTitleTv.setTextColor(ContextCompat.getColor(context, R.color.color_marker));

            }
        } catch (Exception e) {
            e.printStackTrace();
            mTitleTv.setText("未绑定");
            mTitleImg.setVisibility(View.GONE);
            mScanImg.setVisibility(View.VISIBLE);
            mBleStatusTv.setVisibility(View.GONE);
            mTitleTv.setTextColor(ContextCompat.getColor(context, R.color.color_marker));
        }
    }

    /**
     * Hosts the child fragments SpeedFrag, TimeFrag and MapFrag in a pager with a scale
     * transition; the page listener's callbacks are empty.
     */
    private void initViewPager() {
        mFragmentList = new ArrayList<>();
        mFragmentList.add(new SpeedFrag());
        mFragmentList.add(new TimeFrag());
        mFragmentList.add(new MapFrag());
        mAdapter = new MyViewPagerAdapter(getChildFragmentManager(), mFragmentList);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setPageTransformer(true, new ScaleInTransformer());
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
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
    }

    /**
     * Registers this fragment's handlers on HomeActivity, which delivers key mode changes, server
     * lock state, raw BLE frames, connection state, OTA replies and pushed alarms. The host must
     * be a HomeActivity or these casts throw.
     */
    private void initListener() {
        ((HomeActivity) context).setKeyListener(new HomeActivity.onKeyListener() {
            @Override
            public void getKey(int mode) {
                mKeyMode = mode;
                if (mKeyMode == 0) {
                    mKeyImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_key_auto));
                    mGoImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_go));
                    mLockImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lock));
                } else {
                    mKeyImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_ble_key));
                    mGoImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_go_key));
                    mLockImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lock_key));
                }
            }
        });

        ((HomeActivity) context).setLockListener(new HomeActivity.onLockListener() {
            @Override
            public void getLock(boolean is_lock) {
                // While BLE is connected, lock state comes only from BLE frames through showLock,
                // so lock updates from HomeActivity are ignored.
                if (!isBle) {
                    isLock = is_lock;
                    if (isLock) {
                        showMain();
                    } else {
                        showVP();
                    }
                }
            }
        });

        ((HomeActivity) context).setonBleListener(new HomeActivity.onBleListener() {
            @Override
            public void getBike(String bikeInfo) {
                Log.w("ble", "收到回复");
                showBike(bikeInfo);
            }
        });

        ((HomeActivity) context).setStatusListener(new HomeActivity.onStatusListener() {
            @Override
            public void getStatus(boolean isConnected) {
                // Connected: polling stops because BLE frames now supply the state. The label
                // reads linked, and a background thread hides it after 3 s unless its text changed
                // in between; isBleDis then keeps later connections from showing the label at all.
                if (isConnected) {
                    isBle = true;
                    if (!isBleDis) {
                        mBleStatusTv.setVisibility(View.VISIBLE);
                    }
                    mBleStatusTv.setText(R.string.ble_status_link);
                    mBleStatusTv.setBackgroundColor(ContextCompat.getColor(context, R.color.color_link));
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                Thread.sleep(3000);
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mBleStatusTv.getText().toString().equals(getText(R.string.ble_status_link))) {
                                            mBleStatusTv.setVisibility(View.GONE);
                                        }
                                        isBleDis = true;
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                    stopTimer();
                } else {
                    // Disconnected: the label is shown again and server polling resumes, so the
                    // state keeps updating without BLE.
                    isBle = false;
                    if (mBleStatusTv == null) {
                        mBleStatusTv = (TextView) context.findViewById(R.id.ble_status_tv);
                    }
                    mBleStatusTv.setVisibility(View.VISIBLE);
                    mBleStatusTv.setText(R.string.ble_status_unlink);
                    mBleStatusTv.setBackgroundColor(ContextCompat.getColor(context, R.color.color_unlink));
                    startTimer();
                }
            }
        });

        ((HomeActivity) context).setConnectingListener(new HomeActivity.onConnectingListener() {
            @Override
            public void isConnecting(boolean isConnecting) {
                // Only true is handled; false leaves the label as the status listener last set it.
                if (isConnecting) {
                    isBle = false;
                    mBleStatusTv.setVisibility(View.VISIBLE);
                    mBleStatusTv.setText(R.string.ble_status_linking);
                    mBleStatusTv.setBackgroundColor(ContextCompat.getColor(context, R.color.color_linking));
                }
            }
        });

        ((HomeActivity) context).setOtaListener(new HomeActivity.onOtaListener() {
            @Override
            public void getOta(String ota) {
                otaSend(ota);
            }
        });

        // 推送的报警显示在设备页，点击查看该车报警记录
        ((HomeActivity) context).setAlarmListener(new HomeActivity.onAlarmListener() {
            @Override
            public void getAlarm(String alarm) {
                // The alarm JSON is parsed with fastjson; the banner shows the bike and alarm
                // names, and a tap reaches onClick's layout_alarm case.
                umengAlarm = com.alibaba.fastjson.JSONObject.parseObject(alarm, UmengAlarm.class);
                TextView alarmTv = (TextView) context.findViewById(R.id.layout_alarm);
                alarmTv.setText(umengAlarm.getBike_name() + " " + umengAlarm.getAlarm_name());
                alarmTv.setVisibility(View.VISIBLE);
                alarmTv.setOnClickListener(DeviceFrag.this);
            }
        });
    }

    /**
     * 显示GoView
     */
    private void showVP() {
        // Shows the unlocked layout. The ride clock is created once per view, since timer is only
        // cleared in onDestroyView. isGo is set by the go button, so the data panel opens by
        // itself only on the first unlock after that tap, not on later refreshes.
        mGoLayout.setVisibility(View.VISIBLE);
        mMainLayout.setVisibility(View.GONE);
        if (timer == null) {
            Timer();
        }
        if (isGo) {
            isData = true;
            showBikeData();
            isGo = false;
        }
    }

    /**
     * 显示数据
     */
    private void showData() {
        // Formats the cached values into the voltage, speed, distance and total labels. A voltage
        // of 100 or more is read as hundredths of a volt: 1000 shows as 10.00V, while 12.5 shows
        // as 12.50V. Speed is the phone's location speed when BLE, GPS and network are all
        // available, otherwise the bike's reported speed. Distances are meters, shown with one
        // decimal and switched to Km from 1000 up, e.g. 1534 gives 1.5Km; the total adds the
        // bike's stored total mileage, so mBike must be non-null.
        String voltageStr, speedStr, distanceStr, distanceKmStr, totalStr, totalKmStr;

        if (mVoltage == 0) {
            voltageStr = "0";
        } else if (mVoltage < 100) {
            voltageStr = String.format("%.2f", mVoltage);
        } else {
            voltageStr = String.format("%.2f", mVoltage / 100);
        }
        mVoltageTv.setText(voltageStr + "V");
        mMainVoltageTv.setText(voltageStr + "V");
        LogUtil.d("speed::" + mSpeed);
        boolean isOpen = GpsUtil.isOPen(context);
        boolean isNetworkAvalible = NetUtil.isNetworkAvalible(context);
        float speed = isBle && isOpen && isNetworkAvalible ? mMapSpeed : mSpeed;
        if (speed == 0) {
            speedStr = "0";
        } else {
            speedStr = String.format("%.2f", speed);
        }
        mSpeedTv.setText(speedStr);
        if (mDistance == 0) {
            distanceStr = "0";
            distanceKmStr = "M";
        } else if ((mDistance) < 1000) {
            distanceStr = String.format("%.1f", mDistance);
            distanceKmStr = "M";
        } else {
            distanceStr = String.format("%.1f", (mDistance) / 1000);
            distanceKmStr = "Km";
        }
        double total = mBike.getTotal_mileage() + mDistance;
        if (total == 0) {
            totalStr = "0";
            totalKmStr = "M";
        } else if (total < 1000) {
            totalStr = String.format("%.1f", total);
            totalKmStr = "M";
        } else {
            totalStr = String.format("%.1f", (total) / 1000);
            totalKmStr = "Km";
        }
        mDistanceTv.setText(distanceStr + distanceKmStr);
        mTotalTv.setText(totalStr + totalKmStr);
        mMainTotalTv.setText(totalStr + totalKmStr);
    }

    /**
     * 显示Main
     */
    private void showMain() {
        // Shows the locked layout and reloads bikes from the local table; with rows it reselects
        // mBike through showBikes, with none it calls showNoBike.
        mGoLayout.setVisibility(View.GONE);
        mMainLayout.setVisibility(View.VISIBLE);
        mBikes = new ArrayList<>();
        mBikes = LitePal.findAll(Bike.class);
        if (mBikes.size() > 0) {
            showBikes();
        } else {
            showNoBike();
        }
    }

    /**
     * 显示车辆
     */
    private void showBikes() {
        // Reselects mBike by the saved device id, where -1 or 0 means none is saved and the first
        // row is taken. If the saved id has no row, mBike keeps its previous value. Then the map
        // and main layout are shown and the pager is hidden.
        int bikeid = MyPreference.getInstance(context).getDeviceId();
        if (bikeid != -1 && bikeid != 0) {
            String id = bikeid + "";
            List<Bike> bikeresult = LitePal.where("bike_id = ?", id).find(Bike.class);
            if (bikeresult.size() > 0) {
                mBike = bikeresult.get(0);
            }
        } else {
            mBike = LitePal.findFirst(Bike.class);
        }
        mMapView.setVisibility(View.VISIBLE);
        mMainLayout.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.INVISIBLE);
        mAddImg.setVisibility(View.VISIBLE);
    }

    /**
     * 显示无车辆
     */
    private void showNoBike() {

    }

    /**
     * pop
     */
    private void showPop() {
        // Shows a dropdown with each bike's name plus one empty trailing row; tapping the trailing
        // row starts QR scanning, tapping a different bike makes it current.
        View popView = context.getLayoutInflater().inflate(R.layout.view_pop, null);
        // Focusable and outside-touchable with a background drawable, so a tap outside the list
        // closes it.
        mPop = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        mPop.setBackgroundDrawable(new BitmapDrawable());
        mPop.setFocusable(true);
        mPop.setOutsideTouchable(true);
        mPop.update();
        // Anchored to mLayout, centered horizontally and placed 60 dp below its top.
        mPop.showAtLocation(mLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, Constants.dp2px(60));
        RecyclerView recyclerView = (RecyclerView) popView.findViewById(R.id.devide_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        List<String> names = new ArrayList<>();
        for (Bike bike : mBikes) {
            names.add(bike.getName());
        }
        // The empty extra entry gives the list one row past the bikes; its position equals
        // mBikes.size(), which the click handler treats as the scan action.
        names.add("");
        mPopAdapter = new DevicePopAdapter(names);
        recyclerView.setAdapter(mPopAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                mPop.dismiss();
                if (position < mBikes.size()) {
                    // Tapping the bike already selected does nothing. A new choice is saved as the
                    // device id, shown as disconnected, gets polling restarted and a new trace
                    // list, and HomeActivity's notify flag is cleared before it connects to the
                    // bike and the screen is redrawn.
                    if (mBike.getBike_id() != mBikes.get(position).getBike_id()) {
                        mBike = mBikes.get(position);
                        MyPreference.getInstance(context).putDeviceId(mBike.getBike_id());
                        mTitleTv.setText(mBike.getName());
                        mTitleTv.setTextColor(ContextCompat.getColor(context, R.color.bar_bg));
                        mBleStatusTv.setText(R.string.ble_status_unlink);
                        mBleStatusTv.setBackgroundColor(ContextCompat.getColor(context, R.color.color_unlink));
                        startTimer();
                        mBikeLatLngs = new ArrayList<>();
                        ((HomeActivity) context).setNotify(false);
                        ((HomeActivity) context).changeBleConnnect(mBike);
                        showFirstData();
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(context,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        //请求权限
                        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, 1);
                    } else {
                        //开始二维码扫描
                        Intent openCameraIntent = new Intent(context, CaptureActivity.class);
                        startActivityForResult(openCameraIntent, DEVICE);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }

    /**
     * 请求车辆信息
     *
     * @param id
     * @param is_rpc
     * @param is_key
     */
    private void getBikeInfo(int id, final boolean is_rpc, final boolean is_key) {
        // Fetches one bike, where id -1 means the saved device id and a resulting 0 or -1 sends
        // nothing. The reply replaces the local row with the same bike_id and refreshes the cached
        // values. With is_rpc false it only redraws. With is_rpc true it confirms a command: while
        // the server still reports the state from before it, it asks again after 1 s, up to five
        // times, then gives up and clears the spinners; a changed state redraws and closes the
        // dialog. is_key picks whether key mode or lock state is compared.
        int bikeid;
        if (id == -1) {
            bikeid = MyPreference.getInstance(context).getDeviceId();
        } else {
            bikeid = id;
        }
        if (bikeid != -1 && bikeid != 0) {
            NetRequest.get()
                    .url("https://api.ebike.example/v1/bike?bike_id=" + bikeid)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(context).getToken())
                    .addHeader("Bundle", "com.example.ebike")
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int responseCode = jsonObject.getInt("status");
                                if (responseCode == 200) {
                                    JSONObject json = new JSONObject(result).getJSONObject("bike");
                                    mBike = com.alibaba.fastjson.JSONObject.parseObject(json.toString(), Bike.class);
                                    mBike.setBike_id(mBike.getId());
                                    mBikell = AMapUtil.GpsConvertToGD(context, new LatLng(mBike.getLat(), mBike.getLng()));
                                    mVoltage = mBike.getVoltage();
                                    mSpeed = mBike.getSpeed();
                                    mDistance = mBike.getMileage();
                                    mTotalMileage = mBike.getTotal_mileage();
                                    LitePal.deleteAll(Bike.class, "bike_id = ?", "" + mBike.getId());
                                    mBike.save();
                                    LogUtil.d("showDevice:isLockBefore>" + isLockBefore + " bike_islock>" + mBike.is_lock());
                                    LogUtil.d("showKey:isKeyBefore>" + mKeyMode + "  Control_mode>" + mBike.getControl_mode());
                                    if (is_rpc) {
                                        if (is_key) {
                                            // mKeyMode still holds the mode from before the
                                            // switch, so equality means the server has not applied
                                            // it yet; e.g. asking for key mode from auto and
                                            // getting control_mode 0 back leads to another query.
                                            if (mKeyMode == mBike.getControl_mode()) {
                                                LogUtil.d("showKey:钥匙状态一致");
                                                Handler handler = new Handler(Looper.getMainLooper());
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // keyCount is reset only in bikeRpc, so one command
                                                        // is followed by at most five re-queries.
                                                        if (keyCount < 5) {
                                                            keyCount++;
                                                            getBikeInfo(mBike.getBike_id(), true, is_key);
                                                        } else {
                                                            dismissProgressDialog();
                                                        }
                                                    }
                                                }, 1000);
                                            } else {
                                                LogUtil.d("showDevice:" + result);
                                                mKeyMode = mBike.getControl_mode();
                                                showDevice();
                                                dismissProgressDialog();
                                            }
                                        } else {
                                            // isLockBefore holds the state before the command:
                                            // doGo sets true and doLock false. A reply with the
                                            // same is_lock means the bike has not switched yet.
                                            if (isLockBefore == mBike.is_lock()) {
                                                LogUtil.d("showDevice:车锁状态一致");
                                                Handler handler = new Handler(Looper.getMainLooper());
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (count < 5) {
                                                            count++;
                                                            getBikeInfo(mBike.getBike_id(), true, is_key);
                                                        } else {
                                                            mGoLoadImg.clearAnimation();
                                                            mLockLoadImg.clearAnimation();
                                                            mMainStopLoadImg.clearAnimation();
                                                            mGoStopLoadImg.clearAnimation();
                                                            mGoLoadImg.setVisibility(View.GONE);
                                                            mLockLoadImg.setVisibility(View.GONE);
                                                            mMainStopLoadImg.setVisibility(View.GONE);
                                                            mGoStopLoadImg.setVisibility(View.GONE);
                                                            dismissProgressDialog();
                                                        }
                                                    }
                                                }, 1000);
                                            } else {
                                                LogUtil.d("showDevice:" + result);
                                                showDevice();
                                                dismissProgressDialog();
                                            }

                                        }
                                    } else {
                                        showDevice();
                                    }
                                } else {
                                    // A non-200 status stops polling before LoginUtil.login
                                    // handles the body, so the timer does not keep repeating the
                                    // failing request.
                                    stopTimer();
                                    LoginUtil.login(context, result);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(context, getString(R.string.error_msg));
                        }
                    });
        }
    }

    /**
     * 显示车辆信息
     */
    private void showDevice() {
        // Redraws everything from mBike after a server fetch. The icons follow mKeyMode only while
        // BLE is disconnected, because with BLE showKey sets them from frames. It also moves the
        // marker, switches layouts and ride buttons, takes isLock from the server, and shows the
        // server's address text unless BLE, GPS and network are all available, in which case
        // onMyLocationChange supplies it. All four spinners stop at the end.
        if (!isBle) {
            if (mKeyMode == 0) {
                mKeyImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_key_auto));
                mGoImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_go));
                mLockImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lock));
            } else {
                mKeyImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_ble_key));
                mGoImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_go_key));
                mLockImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lock_key));
            }
        }
        mBikell = AMapUtil.GpsConvertToGD(context, new LatLng(mBike.getLat(), mBike.getLng()));
        showBikeLocation();
        showBikeStatus(true);
        isLock = mBike.is_lock();
        if (mTitleTv == null)
            mTitleTv = (TextView) context.findViewById(R.id.tv_title);
        mTitleTv.setText(mBike.getName());
        mTitleTv.setTextColor(ContextCompat.getColor(context, R.color.bar_bg));
        mTitleImg.setVisibility(View.VISIBLE);
        mScanImg.setVisibility(View.GONE);
        mAddImg.setVisibility(View.VISIBLE);
        showData();

        boolean isOpen = GpsUtil.isOPen(context);
        boolean isNetworkAvalible = NetUtil.isNetworkAvalible(context);
        if (!(isBle && isOpen && isNetworkAvalible)) {
            mLocationTv.setText(mBike.getPosition());
            LogUtil.d("地址：" + mBike.getPosition());
        }

        mGoLoadImg.setVisibility(View.GONE);
        mLockLoadImg.setVisibility(View.GONE);
        mGoStopLoadImg.setVisibility(View.GONE);
        mMainStopLoadImg.setVisibility(View.GONE);
        mGoLoadImg.clearAnimation();
        mLockLoadImg.clearAnimation();
        mGoStopLoadImg.clearAnimation();
        mMainStopLoadImg.clearAnimation();
    }

    /**
     * 显示车辆状态
     */
    private void showBikeStatus(boolean isNet) {
        // Chooses the locked or unlocked layout from mBike. isNet true means server data, and then
        // isRide and the ride buttons also follow ride_id, where 0 means no ride; showLock passes
        // false because BLE frames carry no ride id.
        if (mBike.is_lock()) {
            showMain();
        } else {
            showVP();
        }
        if (isNet) {
            if (mBike.getRide_id() == 0) {
                isRide = false;
                mMainStopImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.selector_proceed));
                mGoStopImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.selector_proceed));
            } else {
                isRide = true;
                mMainStopImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.selector_pause));
                mGoStopImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.selector_pause));
            }
        }
    }

    /**
     * 显示车辆位置
     */
    private void showBikeLocation() {
        // Draws the bike marker and centers on it, or starts walking navigation when that mode is
        // on. An unknown position (null or a zero coordinate) shows a toast and returns, unless
        // BLE, GPS and network are all up; then the user's position is used as the bike's.
        if (mBikell == null ||
                (mBikell.latitude == 0 || mBikell.longitude == 0)) {
            boolean isOpen = GpsUtil.isOPen(context);
            boolean isNetworkAvalible = NetUtil.isNetworkAvalible(context);
            if (!(isBle && isOpen && isNetworkAvalible)) {
                ToastUtil.showToast(context, "暂未获取到当前车辆位置");
                return;
            } else {
                mBikell = mUserll;
            }
        }
        if (mMarker != null) {
            mMarker.remove();
        }
        if (walkRouteOverlay != null) {
            walkRouteOverlay.removeFromMap();
        }
        if (isNavi) {
            doNavigation();
        } else {
            MarkerOptions bikeOption = new MarkerOptions()
                    .position(mBikell)
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_location_map)))
                    .draggable(false)//不可拖动
                    .setFlat(false);
            mMarker = aMap.addMarker(bikeOption);
            changeCamera(
                    CameraUpdateFactory.changeLatLng(mBikell),
                    this);
        }
    }

    /**
     * Camera animation callbacks for changeCamera; nothing happens when an animation ends or is
     * cancelled.
     */
    @Override
    public void onFinish() {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
        // Result of the reverse geocode started in showBikeInfo; only a success code updates the
        // address label.
        if (i == AMapException.CODE_AMAP_SUCCESS) {
            try {
                mLocationTv.setText(regeocodeResult.getRegeocodeAddress().getFormatAddress());
                LogUtil.d("地址：" + regeocodeResult.getRegeocodeAddress().getFormatAddress());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {

    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int errorCode) {
        // Draws the first walking path between user and bike, zooms to fit it and keeps its start
        // marker so onSensorChanged can rotate it; the plain bike marker is then removed. Error
        // codes, a null result and null paths show a no-result toast, while an empty, non-null
        // path list shows nothing.
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            if (walkRouteResult != null && walkRouteResult.getPaths() != null) {
                if (walkRouteResult.getPaths().size() > 0) {
                    if (walkRouteOverlay != null) {
                        walkRouteOverlay.removeFromMap();
                    }
                    final WalkPath walkPath = walkRouteResult.getPaths().get(0);
                    if (walkPath != null) {
                        walkRouteOverlay = new WalkRouteOverlay(
                                context,
                                aMap,
                                walkPath,
                                walkRouteResult.getStartPos(),
                                walkRouteResult.getTargetPos());
                        walkRouteOverlay.removeFromMap();
                        walkRouteOverlay.addToMap();
                        walkRouteOverlay.zoomToSpan();
                        startMarker = walkRouteOverlay.getStartMarker();
                        if (mMarker != null) {
                            mMarker.remove();
                        }
                    }
                } else if (walkRouteResult != null && walkRouteResult.getPaths() == null) {
                    ToastUtil.showToast(context, R.string.no_result);
                }
            } else {
                ToastUtil.showToast(context, R.string.no_result);
            }
        } else {
            ToastUtil.showToast(context.getApplicationContext(), R.string.no_result);
        }
    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Turns the compass heading into a rotation for the route's start marker. Events within
        // 100 ms of the last accepted one are dropped. Heading plus screen rotation is folded into
        // the range -180 to 180: x 300 with rotation 0 gives -60, x 350 with rotation 90 gives 80.
        // Changes under 3 degrees are skipped without updating lastTime, so the next event is
        // checked again at once.
        try {
            if (System.currentTimeMillis() - lastTime >= TIME_SENSOR) {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ORIENTATION:
                        float x = event.values[SensorManager.DATA_X];
                        float y = (x + getScreenRotationOnPhone()) % 360;
                        if (y > 180)
                            y -= 360;
                        else if (y < -180)
                            y += 360;
                        if (Math.abs(mAngle - y) < 3)
                            break;
                        // A NaN heading gets this far because NaN fails the under-3-degrees test
                        // above; it is stored as 0.
                        if (Float.isNaN(y)) {
                            y = 0;
                        }
                        mAngle = y;
                        if (startMarker != null) {
                            // The marker receives 360 minus the heading, e.g. -60 becomes 420.
                            startMarker.setRotateAngle(360.0f - mAngle);
                        }
                        lastTime = System.currentTimeMillis();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the display rotation to the degrees added to the heading; 270 is returned as -90, and a
     * failure or an unlisted value gives 0.
     */
    public int getScreenRotationOnPhone() {
        try {
            final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    return 0;
                case Surface.ROTATION_90:
                    return 90;
                case Surface.ROTATION_180:
                    return 180;
                case Surface.ROTATION_270:
                    return -90;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onMyLocationChange(Location location) {
        // Each fix from the map's location layer (every 10 s) updates the user's position and the
        // phone-measured speed that showData uses. With BLE, GPS and network all available, it
        // also takes the address from the location's text and, while unlocked, queues a ride
        // sample. The camera centers on the user at the first fix and again on every fix while the
        // bike's latitude is still 0.
        if (location != null) {
            mUserll = new LatLng(location.getLatitude(), location.getLongitude());
            mMapSpeed = location.getSpeed();

            boolean isOpen = GpsUtil.isOPen(context);
            boolean isNetworkAvalible = NetUtil.isNetworkAvalible(context);
            if (isBle && isOpen && isNetworkAvalible) {
                String info = location.toString();
                // The address is cut out between "#address=" and the next "#"; text without
                // "#address=" makes info2[1] throw, and nothing after it runs.
                String[] info2 = info.split("#address=");
                String result = info2[1];
                String[] info3 = result.split("#");
                String address = info3[0];
                mLocationTv.setText(address);
                LogUtil.d("地址：" + address);
                if (!isLock) {
                    putRideInfo();
                }
            }

            if (isFirstLoc || mBikell.latitude == 0) {
                if (aMap != null)
                    changeCamera(
                            CameraUpdateFactory.changeLatLng(mUserll),
                            this);
                isFirstLoc = false;
            }
        }
    }

    private List<RideInfo> rideInfos = new ArrayList<>();
    private long mapLatlngTime = 0;

    /**
     * Samples the user's position and speed at most once per 10 s while unlocked with BLE; when
     * the list passes five entries, all six go to the server as BIKE_INFO and a new list begins.
     * E.g. samples at 0, 10, 20, 30, 40 and 50 s send the batch at 50 s.
     */
    private void putRideInfo() {
        if (System.currentTimeMillis() - mapLatlngTime >= MAP_LATLNG_TIME) {
            mapLatlngTime = System.currentTimeMillis();
            //同步行程
            RideInfo rideInfo = new RideInfo();
            rideInfo.setCur_lat((float) mUserll.latitude);
            rideInfo.setCur_lng((float) mUserll.longitude);
            // Location speed is meters per second, truncated here, e.g. 4.8 becomes 4.
            rideInfo.setSpeed((int) mMapSpeed);
            rideInfo.setTimestamp(System.currentTimeMillis());
            rideInfos.add(rideInfo);
            if (rideInfos.size() > 5) {
                bikeSync(BIKE_INFO, false);
                // bikeSync already put the old list into its request map, so replacing the field
                // does not empty the batch being sent.
                rideInfos = new ArrayList<>();
            }
        }
    }

    //-----------------------------------Main---------------------------------------

    public void setOnTraceDistance(onTraceDistance distance) {
        // Stores the listener that showBikeInfo calls with the running ride distance; null turns
        // the callback off.
        this.distanceListener = distance;
    }

    public void setOnSpeedListener(onSpeedListener listener) {
        this.speedListener = listener;
    }

    public void setVoltageListener(onVoltageListener listener) {
        this.voltageListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the QR scan: on RESULT_OK the scanned "ecu_uuid" extra opens the bind screen for
        // request DEVICE, and an exception while reading it shows a mismatch toast. Other result
        // codes are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            String ecu_uuid;
            try {
                ecu_uuid = extras.getString("ecu_uuid");
                if (requestCode == DEVICE) {
                    UIHelper.showBind(context, ecu_uuid);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast(context, "二维码信息不对应");
            }

        }
    }

    /**
     * 显示进度条对话框
     */
    public void showProgressDialog(String msg) {
        // A dialog is built only when none exists, so a message passed while one is showing is not
        // applied. Each call also schedules a one-shot Timer that dismisses the dialog on the UI
        // thread after 5 s and then cancels itself.
        if (progDialog == null) {
            LoadingDialog loadingDialog = new LoadingDialog();
            progDialog = loadingDialog.createLoadingDialog(context, msg);
        }
        progDialog.show();
        final Timer t = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                    }
                });
                t.cancel();
            }

        };
        t.schedule(tt, 5000);
    }

    /**
     * 隐藏进度条对话框
     */
    public void dismissProgressDialog() {
        // Clearing progDialog lets the next showProgressDialog build a dialog with its own
        // message; with no dialog this does nothing.
        try {
            if (progDialog != null) {
                Log.w("ble", "对话框关闭");
                progDialog.dismiss();
                progDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        // Every button is blocked with a toast while the title still shows the unbound
        // placeholder, so no command runs without a bike.
        if (mTitleTv.getText().toString().equals("未绑定")) {
            ToastUtil.showToast(context, "请先绑定车辆");
        } else {
            switch (v.getId()) {
                case R.id.main_stop_img:
                case R.id.go_stop_img:
                    // isRide comes from the server's ride_id or from the last start or stop
                    // response.
                    if (isRide) {
                        stopRide();
                    } else {
                        startRide();
                    }
                    break;
                case R.id.iv_name:
                    if (mBikes.size() > 0) {
                        showPop();//pop
                    }
                    break;
                // Recenters on the bike and leaves navigation mode, with the same unknown-position
                // handling as showBikeLocation.
                case R.id.bike_btn://调整视角
                    if (mMarker != null) {
                        mMarker.remove();
                    }
                    if (walkRouteOverlay != null) {
                        walkRouteOverlay.removeFromMap();
                    }
                    if (mBikell == null ||
                            (mBikell.latitude == 0 || mBikell.longitude == 0)) {
                        boolean isOpen = GpsUtil.isOPen(context);
                        boolean isNetworkAvalible = NetUtil.isNetworkAvalible(context);
                        if (!(isBle && isOpen && isNetworkAvalible)) {
                            ToastUtil.showToast(context, "未获取到当前车辆位置");
                            break;
                        } else {
                            mBikell = mUserll;
                        }
                    }
                    isNavi = false;
                    mNavigationBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.selector_navigation));
                    changeCamera(
                            CameraUpdateFactory.changeLatLng(mBikell),
                            this);
                    MarkerOptions bikeOption = new MarkerOptions()
                            .position(mBikell)
                            .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_location_map)))
                            .draggable(false)//不可拖动
                            .setFlat(false);
                    mMarker = aMap.addMarker(bikeOption);
                    break;
                case R.id.ring_btn://响铃
                    operaTime = System.currentTimeMillis();
                    doRing();
                    break;
                case R.id.lock_img:
                    // Lock and go act only in auto mode (mKeyMode 0); in key modes these taps do
                    // nothing.
                    if (mKeyMode == 0) {
                        operaTime = System.currentTimeMillis();
                        isData = false;
                        mDataTv.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_bike_data));
                        mLocationLayout.setVisibility(View.VISIBLE);
                        mMainInfoLayout.setVisibility(View.GONE);
                        doLock();
                    }
                    break;
                case R.id.bikes_btn://车辆详情
                    if (mBike != null) {
                        UIHelper.showBikeDetail(context, mBike.getBike_id(), mBike.getName());
                    }
                    break;
                case R.id.go_img://开锁
                    if (mKeyMode == 0) {
                        operaTime = System.currentTimeMillis();
                        // isGo makes showVP open the data panel once the bike reports unlocked,
                        // and isData is set here so that panel opens expanded.
                        isGo = true;
                        isData = true;
                        doGo();
                    }
                    break;
                case R.id.key_img:
                    // Key mode can be switched only while the bike is locked.
                    if (isLock) {
                        doChangeKey();
                    } else {
                        ToastUtil.showToast(context, "请先锁车");
                    }
                    break;
                case R.id.data_tv:
                    isData = !isData;
                    showBikeData();
                    break;
                case R.id.layout_alarm:
                    alarm();
                    break;
                case R.id.navigation_btn:
                    if (mMarker != null) {
                        mMarker.remove();
                    }
                    if (walkRouteOverlay != null) {
                        walkRouteOverlay.removeFromMap();
                    }
                    if (mBikell == null ||
                            (mBikell.latitude == 0 || mBikell.longitude == 0)) {
                        ToastUtil.showToast(context, "未获取到当前车辆位置");
                        break;
                    }
                    // Unlike the bike button there is no user-position fallback here: an unknown
                    // bike position always stops. Turning navigation off redraws the plain marker.
                    isNavi = !isNavi;
                    if (isNavi) {
                        doNavigation();
                        mNavigationBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_navigation_map_on));
                    } else {
                        mNavigationBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.selector_navigation));
                        changeCamera(
                                CameraUpdateFactory.changeLatLng(mBikell),
                                this);
                        MarkerOptions bikeOption1 = new MarkerOptions()
                                .position(mBikell)
                                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_location_map)))
                                .draggable(false)//不可拖动
                                .setFlat(false);
                        mMarker = aMap.addMarker(bikeOption1);
                    }
                    break;
                // These buttons send the OTA start and exit frames; the data chunks follow through
                // HomeActivity's OTA listener and otaSend.
                case R.id.ota_begin:
                    otaBegin();
                    break;
                case R.id.ota_stop:
                    otaStop();
                    break;
            }
        }
    }

    /***
     * 显示底部信息
     */
    private void showBikeData() {
        // Expanding shows the ride data rows in both layouts and hides the address row; collapsing
        // does the reverse.
        if (isData) {
            mDataTv.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_bike_data_on));
            mGoInfoLayout.setVisibility(View.VISIBLE);
            mMainInfoLayout.setVisibility(View.VISIBLE);
            mLocationLayout.setVisibility(View.GONE);
        } else {
            mDataTv.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_bike_data));
            mLocationLayout.setVisibility(View.VISIBLE);
            mGoInfoLayout.setVisibility(View.GONE);
            mMainInfoLayout.setVisibility(View.GONE);
        }
    }

    private void changeCamera(CameraUpdate update, AMap.CancelableCallback callback) {
        // Every camera move animates over 600 ms and reports to this fragment's empty
        // CancelableCallback methods.
        aMap.animateCamera(update, 600, callback);
    }

    /**
     * 发送车辆远程指令
     *
     * @param action lock/unlock车辆上锁/断电，beep车辆响铃
     */
    private void bikeRpc(final String action) {
        // Counters are reset here so each command gets its own five confirmation queries. The
        // server command is posted for the current bike, and on status 200 getBikeInfo starts
        // confirming: "mode_key" and "mode_auto" compare key mode, any other action, "beep"
        // included, compares lock state.
        count = 0;
        keyCount = 0;
        final int id = mBike.getBike_id();
        // An id of -1 sends nothing; mBike must be non-null or getBike_id throws before this
        // check.
        if (id != -1) {
            NetUtil.checkNetwork(context);
            Map<String, Object> params = new HashMap<>();
            params.put("bike_id", id);
            params.put("action", action);
            NetRequest.post()
                    .url("https://api.ebike.example/v1/bike/rpc")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(context).getToken())
                    .addHeader("Bundle", "com.example.ebike")
                    .jsonObject(params)
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int responseCode = jsonObject.getInt("status");
                                if (responseCode == 200) {
                                    boolean is_key = action.equals("mode_key") || action.equals("mode_auto");
                                    getBikeInfo(id, true, is_key);
                                } else {
                                    // Status 400018 carries a mode in custom[0]; a non-zero mode
                                    // switches the icons to the key style. The body still goes to
                                    // LoginUtil.login afterwards.
                                    if (responseCode == 400018) {
                                        JSONArray json = new JSONObject(result).getJSONArray("custom");
                                        KeyMode keyMode = com.alibaba.fastjson.JSONObject.parseObject(json.get(0).toString(), KeyMode.class);
                                        mKeyMode = keyMode.getMode();
                                        if (mKeyMode != 0) {
                                            mKeyImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_ble_key));
                                            mGoImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_go_key));
                                            mLockImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lock_key));
                                        }
                                    }
                                    dismissProgressDialog();
                                    LoginUtil.login(context, result);
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(context, "操作失败");
                                e.printStackTrace();
                                dismissProgressDialog();
                            }
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(context, getString(R.string.error_msg));
                            dismissProgressDialog();
                        }
                    });
        }
    }

    /**
     * Set by the go button and cleared by showVP the first time the unlocked layout is shown after
     * it.
     */
    private boolean isGo = false;

    /**
     * GO
     */
    private void doGo() {
        // Unlocks the bike, ignoring taps within 500 ms of the last one. Over BLE it sends at
        // once, then resends from a Handler every 4 s until showLock sets isGoBack or bleCount
        // reaches 3; since unlock() skips sends within 2 s, the retry at 0.5 s sends nothing,
        // frames go out at about 0, 4.5 and 8.5 s, and the spinner is hidden at 12.5 s. Without a
        // connected, notifying device it posts an "unlock" RPC and after 3 s asks HomeActivity to
        // reconnect if Bluetooth is on. Either way the ride clock restarts from now.
        bleCount = 0;
        isStop = false;
        try {
            // The session distance starts again from 0 for the new ride.
            mDistance = 0;
            if (System.currentTimeMillis() - unlockLastClickTime >= FAST_CLICK_DELAY_TIME) {
                unlockLastClickTime = System.currentTimeMillis();
                mGoLoadImg.setVisibility(View.VISIBLE);
                mGoLoadImg.startAnimation(hyperspaceJumpAnimation);
                String mac = ((HomeActivity) context).getMac();
                int status = ClientManager.getClient().getConnectStatus(mac);
                boolean isNotify = ((HomeActivity) context).isNotify();
                if (status == BluetoothProfile.STATE_CONNECTED && isNotify) {
                    unlock();
                    isLockBefore = true;
                    isGoBack = false;
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (bleCount < 3 && !isGoBack) {
                                bleCount++;
                                unlock();
                                handler.postDelayed(this, 4000);
                            } else {
                                mGoLoadImg.setVisibility(View.GONE);
                                mGoLoadImg.clearAnimation();
                            }
                        }
                    };
                    handler.postDelayed(runnable, FAST_CLICK_DELAY_TIME);
                } else {
                    LogUtil.d("showDevice:开锁");
                    isLockBefore = true;
                    bikeRpc("unlock");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                                boolean isOn = ClientManager.getClient().isBluetoothOpened();
                                if (isOn) {
                                    ((HomeActivity) context).changeBleConnnect(mBike);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                MyPreference.getInstance(context).putTime(new Date(System.currentTimeMillis()).getTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * RING
     */
    private void doRing() {
        // Rings the bike. Over BLE it writes one frame with no resend and no send throttle;
        // otherwise it posts a "beep" RPC plus the delayed reconnect attempt.
        try {
            if (System.currentTimeMillis() - ringLastClickTime >= FAST_CLICK_DELAY_TIME) {
                ringLastClickTime = System.currentTimeMillis();
                String mac = ((HomeActivity) context).getMac();
                int status = ClientManager.getClient().getConnectStatus(mac);
                boolean isNotify = ((HomeActivity) context).isNotify();
                if (status == BluetoothProfile.STATE_CONNECTED && isNotify) {
                    ring();
                } else {
                    bikeRpc("beep");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                                boolean isOn = ClientManager.getClient().isBluetoothOpened();
                                if (isOn) {
                                    ((HomeActivity) context).changeBleConnnect(mBike);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * LOCK
     */
    private void doLock() {
        // Counterpart of doGo for locking: a 500 ms tap guard, an immediate BLE send with resends
        // every 4 s until showLock sets isLockBack or three retries pass, or a "lock" RPC with
        // isLockBefore false so getBikeInfo waits for is_lock to become true.
        bleCount = 0;
        isStop = false;
        try {
            if (System.currentTimeMillis() - lockLastClickTime >= FAST_CLICK_DELAY_TIME) {
                lockLastClickTime = System.currentTimeMillis();
                mLockLoadImg.setVisibility(View.VISIBLE);
                mLockLoadImg.startAnimation(hyperspaceJumpAnimation);
                String mac = ((HomeActivity) context).getMac();
                int status = ClientManager.getClient().getConnectStatus(mac);
                boolean isNotify = ((HomeActivity) context).isNotify();
                if (status == BluetoothProfile.STATE_CONNECTED && isNotify) {
                    lock();
                    isLockBack = false;
                    final Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (bleCount < 3 && !isLockBack) {
                                bleCount++;
                                lock();
                                handler.postDelayed(this, 4000);
                            } else {
                                mLockLoadImg.setVisibility(View.GONE);
                                mLockLoadImg.clearAnimation();
                            }
                        }
                    };
                    handler.postDelayed(runnable, FAST_CLICK_DELAY_TIME);
                } else {
                    LogUtil.d("showDevice:锁车");
                    isLockBefore = false;
                    bikeRpc("lock");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                                boolean isOn = ClientManager.getClient().isBluetoothOpened();
                                if (isOn) {
                                    ((HomeActivity) context).changeBleConnnect(mBike);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Key
     */
    private void doChangeKey() {
        // Switches between auto and key mode, choosing the BLE frame and the RPC action from the
        // current mode: auto (0) asks for key mode, any key mode asks for auto. The dialog opens
        // before the 500 ms tap guard, so a guarded tap still shows it until the 5 s auto-close.
        // Over BLE the frame is sent once and the key timer resends every 2 s until showKey
        // reports a change through isKeyBack or three resends pass.
        bleCount = 0;
        actionBle = "8003008601000000000000000000";
        String action;
        if (mKeyMode == 0) {
            action = "mode_key";
            actionBle = "8003008601800000000000000000";
            showProgressDialog("正在切换至钥匙模式...");
            LogUtil.d("ble：切换钥匙模式");
        } else {
            action = "mode_auto";
            actionBle = "8003008601000000000000000000";
            showProgressDialog("正在切换至自动模式...");
            LogUtil.d("ble：切换自动模式");
        }

        try {
            // The session distance also resets on a mode switch.
            mDistance = 0;
            if (System.currentTimeMillis() - keyLastClickTime >= FAST_CLICK_DELAY_TIME) {
                keyLastClickTime = System.currentTimeMillis();
                String mac = ((HomeActivity) context).getMac();
                int status = ClientManager.getClient().getConnectStatus(mac);
                boolean isNotify = ((HomeActivity) context).isNotify();
                if (status == BluetoothProfile.STATE_CONNECTED && isNotify) {
                    changekey(actionBle);
                    isKeyBack = false;
                    startBleTimer();
                } else {
                    LogUtil.d("showDevice:切换模式");
                    bikeRpc(action);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                                boolean isOn = ClientManager.getClient().isBluetoothOpened();
                                if (isOn) {
                                    ((HomeActivity) context).changeBleConnnect(mBike);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                MyPreference.getInstance(context).putTime(new Date(System.currentTimeMillis()).getTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void changekey(String action) {
        // Builds and writes one encrypted BLE frame for the given command hex, at most once per 2
        // s. The command bytes pass through CrcUtil.setParamCRC, that result as hex is
        // AES-encrypted with the secret and IV from HomeActivity, wrapped in "$" and "!", turned
        // into hex text and back into bytes, and written without response. unlock(), lock(),
        // ring() and the OTA methods build their frames the same way.
        if (System.currentTimeMillis() - keyTime >= 2000) {
            keyTime = System.currentTimeMillis();
            String serect = ((HomeActivity) context).getSecret();
            String mac = ((HomeActivity) context).getMac();
            UUID service = ((HomeActivity) context).getService();
            UUID character = ((HomeActivity) context).getCharacter();
            byte[] by = ((HomeActivity) context).mAesIv;
            byte[] crcData = CrcUtil.setParamCRC(AesUtils.toBytes(action));
            String crcResult = StringUtils.bytesToHexString(crcData);
            try {
                String result = "$" + AesUtils.encrypt(AesUtils.toBytes(serect), crcResult, by) + "!";
                String hexStr = AesUtils.stringToHexString(result);
                byte[] resultByte = AesUtils.toBytes(hexStr);
                ClientManager.getClient().writeNoRsp(mac, service, character, resultByte, mWriteRsp);
                Log.w("ble", "切换模式" + hexStr + "  crcResult：" + crcResult);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 步行导航
     */
    private void doNavigation() {
        // Requests a walking route from user to bike only when both positions are known (no zero
        // coordinate); the result arrives later in onWalkRouteSearched.
        if (mUserll.latitude != 0 && mUserll.longitude != 0
                && mBikell.latitude != 0 && mBikell.longitude != 0) {
            RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                    new LatLonPoint(mUserll.latitude, mUserll.longitude),
                    new LatLonPoint(mBikell.latitude, mBikell.longitude)
            );
            int ROUTE_TYPE_WALK = 3;
            RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, ROUTE_TYPE_WALK);
            mRouteSearch.calculateWalkRouteAsyn(query);
        } else {
            ToastUtil.showToast(context, "起始点定位有误");
        }
    }

    /**
     * 发送开锁指令
     */
    private void unlock() {
        // Same frame pipeline as changekey with a fixed command string, and its own 2 s send
        // throttle kept in unlockTime.
        if (System.currentTimeMillis() - unlockTime >= 2000) {
            unlockTime = System.currentTimeMillis();
            String serect = ((HomeActivity) context).getSecret();
            String mac = ((HomeActivity) context).getMac();
            UUID service = ((HomeActivity) context).getService();
            UUID character = ((HomeActivity) context).getCharacter();
            byte[] by = ((HomeActivity) context).mAesIv;
            String unlock = "80030080015A0000000000000000";//开锁
            byte[] crcData = CrcUtil.setParamCRC(AesUtils.toBytes(unlock));
            String crcResult = StringUtils.bytesToHexString(crcData);
            try {
                String result = "$" + AesUtils.encrypt(AesUtils.toBytes(serect), crcResult, by) + "!";
                String hexStr = AesUtils.stringToHexString(result);
                byte[] resultByte = AesUtils.toBytes(hexStr);
                ClientManager.getClient().writeNoRsp(mac, service, character, resultByte, mWriteRsp);
                Log.w("ble", "发送开锁" + mac + "、" + character + "/" + hexStr + "  crcResult：" + crcResult);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送关锁指令
     */
    private void lock() {
        // Same pipeline with a fixed command string and its own 2 s throttle kept in lockTime.
        if (System.currentTimeMillis() - lockTime >= 2000) {
            lockTime = System.currentTimeMillis();
            String serect = ((HomeActivity) context).getSecret();
            String mac = ((HomeActivity) context).getMac();
            UUID service = ((HomeActivity) context).getService();
            UUID character = ((HomeActivity) context).getCharacter();
            byte[] by = ((HomeActivity) context).mAesIv;
            String lock = "8003008001A50000000000000000";//lock
            byte[] crcData = CrcUtil.setParamCRC(AesUtils.toBytes(lock));
            String crcResult = StringUtils.bytesToHexString(crcData);
            try {
                String result = "$" + AesUtils.encrypt(AesUtils.toBytes(serect), crcResult, by) + "!";
                String hexStr = AesUtils.stringToHexString(result);
                byte[] resultByte = AesUtils.toBytes(hexStr);
                ClientManager.getClient().writeNoRsp(mac, service, character, resultByte, mWriteRsp);
                Log.w("ble", "发送锁车" + hexStr + "  crcResult：" + crcResult);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pipeline with no send throttle; doRing's 500 ms tap guard is the only limit.
     */
    private void ring() {
        String serect = ((HomeActivity) context).getSecret();
        String mac = ((HomeActivity) context).getMac();
        UUID service = ((HomeActivity) context).getService();
        UUID character = ((HomeActivity) context).getCharacter();
        byte[] by = ((HomeActivity) context).mAesIv;
        String lock = "8003008101030000000000000000";//beep
        byte[] crcData = CrcUtil.setParamCRC(AesUtils.toBytes(lock));
        String crcResult = StringUtils.bytesToHexString(crcData);
        try {
            String result = "$" + AesUtils.encrypt(AesUtils.toBytes(serect), crcResult, by) + "!";
            String hexStr = AesUtils.stringToHexString(result);
            byte[] resultByte = AesUtils.toBytes(hexStr);
            ClientManager.getClient().writeNoRsp(mac, service, character, resultByte, mWriteRsp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared write callback for every BLE frame; it only logs failures, and any resend is left to
     * the retry loops.
     */
    private final BleWriteResponse mWriteRsp = new BleWriteResponse() {
        @Override
        public void onResponse(int code) {
            if (code != REQUEST_SUCCESS) {
                Log.w("ble", "Device写入失败");
            }
        }
    };

    /**
     * 计时器
     */
    public String chargeSecondsToNowTime() {
        // Formats the time since the saved start timestamp as HH:mm:ss; -1 means no start is saved
        // and gives "0". The difference is formatted as a GMT date so it reads as a duration, e.g.
        // 3725000 ms gives 01:02:05; from 24 hours on, the hour field starts again at 00.
        long start = MyPreference.getInstance(context).getTime();
        String timeStr;
        if (start == -1) {
            timeStr = "0";
        } else {
            Date endDate = new Date(System.currentTimeMillis());
            long diff = endDate.getTime() - start;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));//设置时区为GMT
            Date date = new Date(diff);
            timeStr = simpleDateFormat.format(date);
        }
        return timeStr;
    }

    private void Timer() {
        // Starts the ride clock: after 2 s it refreshes the time label every second on the UI
        // thread. Callers check timer == null first so only one runs, and onDestroyView cancels
        // it.
        timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String timeStr = chargeSecondsToNowTime();
                        mTimeTv.setText(timeStr);
                    }
                });
            }
        };
        timer.schedule(task, 2000, 1000);
    }

    //------------------------------BLE------------------------------------

    private final int TAG_LOCK = 1;
    /**
     * These and TAG_LOCK above are the message codes handler understands; TAG_BIKE and TAG_KEY
     * come from the polling and key-resend timers, the rest from timer1 to timer4.
     */
    private final int TAG_GO = 2;
    private final int TAG_BIKE = 3;
    private final int TAG_BLUETOOTH = 4;
    private final int TAG_CLOSE_BLUETOOTH = 5;
    private final int TAG_KEY = 6;
    /**
     * isLockBefore is the lock state before the last command, compared by getBikeInfo; isStop is
     * reset to false by doGo and doLock.
     */
    private boolean isLockBefore = false;
    private boolean isStop = false;

    /**
     * Dispatches the message codes on the looper of the thread that constructed the fragment, so
     * timer threads can start UI and network work there. Exceptions from any branch are printed
     * and swallowed, so one failing message does not stop later ones.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                if (msg.what == TAG_LOCK) {
                    doLock();
                } else if (msg.what == TAG_GO) {
                    doGo();
                } else if (msg.what == TAG_BIKE) {
                    getBikeInfo(mBike.getBike_id(), false, false);
                    LogUtil.d("查询车辆信息");
                } else if (msg.what == TAG_BLUETOOTH) {
                    ClientManager.getClient().openBluetooth();
                } else if (msg.what == TAG_CLOSE_BLUETOOTH) {
                    ClientManager.getClient().closeBluetooth();
                } else if (msg.what == TAG_KEY) {//重发切换模式指令
                    // actionBle is the frame chosen by doChangeKey; resending stops early once
                    // showKey sets isKeyBack.
                    if (bleCount < 3 && !isKeyBack && !actionBle.equals("")) {
                        bleCount++;
                        LogUtil.d("钥匙模式：重发次数" + bleCount);
                        changekey(actionBle);
                    } else {
                        stopBleTimer();
                        LogUtil.d("钥匙模式：关闭计时器");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 车辆状态
     **/
    private void showBike(String conStr) {
        // Unpacks one BLE frame: the byte at hex positions 2-4 is the payload length and the
        // payload starts at position 6, e.g. a length byte of 0A takes positions 6 to 26. The
        // payload is split into consecutive commands with splitCommand and all of them go to
        // showInfo together. A declared length longer than the text makes substring throw.
        String bikeStr = conStr.substring(6, Integer.parseInt(conStr.substring(2, 4), 16) * 2 + 6);
        List<Str> args = new ArrayList<>();
        Str str = splitCommand(bikeStr);
        args.add(0, str);
        int i = 1;
        // Each pass splits the remainder left by the previous command; the loop ends as soon as a
        // remainder is empty.
        while (1 == 1) {
            String result = args.get(i - 1).getResultTotal();
            if (result.equals("")) {
                showInfo(args);
                break;
            }
            Str mStr = splitCommand(result);
            args.add(mStr);
            if (mStr.getResultTotal().equals("")) {
                showInfo(args);
                break;
            }
            i++;
        }
    }

    /**
     * 取指令和剩余指令
     */
    private Str splitCommand(String string) {
        // A command is a two-byte code whose second byte is the payload length, followed by that
        // many bytes. E.g. "00015A" plus more: length 1, end (1+2)*2 = 6, so "00015A" is the
        // command and everything after it is the remainder.
        int len1 = Integer.parseInt(string.substring(2, 4), 16);
        int end = (len1 + 2) * 2;
        String result = string.substring(0, end);
        String resultTotal = string.substring(end);
        Str str = new Str();
        str.setResult(result);
        str.setResultTotal(resultTotal);
        return str;
    }


    /**
     * One command split off a frame, plus the text still left after it.
     */
    private class Str {
        String result;//指令
        String resultTotal;//剩余指令

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public String getResultTotal() {
            return resultTotal;
        }

        public void setResultTotal(String resultTotal) {
            this.resultTotal = resultTotal;
        }
    }

    /**
     * Dispatches each command by its two-byte code: "0001" carries lock state, "2024" position and
     * speed, and any code starting with "28" key mode plus voltage. Other codes are skipped.
     * showData runs after every command, so the labels refresh even when nothing changed.
     */
    private void showInfo(List<Str> args) {
        for (Str str : args) {
            String info;
            info = str.getResult();
            LogUtil.d("showInfo:" + info);
            String zhiling = info.substring(0, 4);
            String conStr = info.substring(4);
            if (zhiling.equals("0001")) {
                showLock(conStr);
            } else if (zhiling.equals("2024")) {
                showBikeInfo(conStr);
            } else if (zhiling.substring(0, 2).equals("28")) {
                showKey(conStr);
                // Voltage is payload bytes 6 and 7 swapped into big-endian order, e.g. "E8" then
                // "03" becomes "03E8".
                String vstr = conStr.substring(14, 16) + conStr.substring(12, 14);
                showVoltage(vstr);
            }
            showData();
        }
    }

    /**
     * 开锁关锁
     */
    private void showLock(String conStr) {
        // Applies a lock-state byte from BLE. 5A means unlocked: on a change from locked it saves
        // the ride clock start and syncs is_lock false, and isGoBack ends doGo's resends. A5 means
        // locked: on a change from unlocked it syncs is_lock true, and isLockBack ends doLock's
        // resends. Any other value changes no state but still redraws the layout and stops all
        // four spinners.
        long time = System.currentTimeMillis() - operaTime;
        String str = time + "";
        if (str.length() < 5) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < 8 - str.length(); i++) {
                sb.append("  ");
            }
            sb.append(str);
            sb.toString();
        }
        String lockStr = conStr.substring(0, 2);
        if (lockStr.equals("5A")) {
            LogUtil.d("ble：已开锁");
            if (isLock) {
                MyPreference.getInstance(context).putTime(new Date(System.currentTimeMillis()).getTime());
                bikeSync(BIKE_LOCK, false);
            }
            isLock = false;
            isGoBack = true;
            mBike.setIs_lock(false);
        } else if (lockStr.equals("A5")) {
            LogUtil.d("ble：已锁车");
            if (!isLock) {
                bikeSync(BIKE_LOCK, true);
            }
            isLock = true;
            isLockBack = true;
            mBike.setIs_lock(true);
        }

        showBikeStatus(false);
        mGoLoadImg.clearAnimation();
        mLockLoadImg.clearAnimation();
        mMainStopLoadImg.clearAnimation();
        mGoStopLoadImg.clearAnimation();
        mGoLoadImg.setVisibility(View.GONE);
        mLockLoadImg.setVisibility(View.GONE);
        mMainStopLoadImg.setVisibility(View.GONE);
        mGoStopLoadImg.setVisibility(View.GONE);
    }

    /**
     * 同步服务器车辆状态
     *
     * @param flag    车辆或模式
     * @param is_lock 车锁为true
     */
    private void bikeSync(String flag, boolean is_lock) {
        // Pushes one kind of state to the server: BIKE_LOCK sends is_lock, BIKE_INFO the queued
        // ride samples, BIKE_KEY the current mKeyMode. The response status is parsed but not acted
        // on; a network failure shows a toast.
        int id = mBike.getBike_id();
        Map<String, Object> params = new HashMap<>();
        if (flag.equals(BIKE_LOCK)) {
            params = new HashMap<>();
            params.put("bike_id", id);
            params.put("is_lock", is_lock);
        } else if (flag.equals(BIKE_INFO)) {
            params = new HashMap<>();
            params.put("bike_id", id);
            params.put("ride_info_list", rideInfos);
        } else if (flag.equals(BIKE_KEY)) {
            params.put("bike_id", id);
            params.put("control_mode", mKeyMode);
        }
        NetRequest.put()
                .url("https://api.ebike.example/v1/bike/sync")
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization:Bear", MyPreference.getInstance(context).getToken())
                .addHeader("Bundle", "com.example.ebike")
                .jsonObject(params)
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            jsonObject.getInt("status");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(context, R.string.error_msg);
                    }
                });
    }

    /**
     * 电压
     */
    private void showVoltage(String conStr) {
        // Parses the hex as a number that showData later scales, e.g. "04B0" is 1200 and prints as
        // 12.00V.
        mVoltage = Long.parseLong(conStr, 16);
    }

    /**
     * 钥匙模式和感应
     */
    private void showKey(String conStr) {
        // Reads key mode from BLE: a second payload byte of 80 means mode 3 or 2 depending on bit
        // 2 of the first byte; otherwise bit 2 set means mode 1 and clear means auto (0). E.g.
        // first byte 84 with 80 gives mode 3, first byte 04 with 00 gives mode 1. A change from
        // the earlier mode closes the dialog, sets isKeyBack to end the resend timer and syncs the
        // new mode to the server.
        int modeBefore = mKeyMode;
        String modeStr = conStr.substring(2, 4);
        // 8 binary digits with leading zeros, so index 5 is always bit 2 (value 4)
        String fStr = Integer.toBinaryString(0x100 | Integer.valueOf(conStr.substring(0, 2), 16)).substring(1);
        String keyStr = fStr.substring(5, 6);
        if (modeStr.equals("80")) {
            LogUtil.d("ble：钥匙模式");
            mKeyImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_ble_key));
            mGoImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_go_key));
            mLockImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lock_key));
            if (keyStr.equals("1")) {
                mKeyMode = 3;
            } else {
                mKeyMode = 2;
            }
        } else if (keyStr.equals("1")) {
            LogUtil.d("ble：钥匙模式");
            mKeyMode = 1;
            mKeyImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_ble_key));
            mGoImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_go_key));
            mLockImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lock_key));
        } else {
            LogUtil.d("ble：自动模式");
            mKeyMode = 0;
            mKeyImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_key_auto));
            mGoImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_go));
            mLockImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lock));
        }
        String beforeStr, nowStr;
        if (modeBefore == 0) {
            beforeStr = "自动模式";
        } else {
            beforeStr = "钥匙模式";
        }
        if (mKeyMode == 0) {
            nowStr = "自动模式";
        } else {
            nowStr = "钥匙模式";
        }
        LogUtil.d("钥匙模式：之前" + beforeStr + " 之后：" + nowStr);
        if (modeBefore != mKeyMode) {
            dismissProgressDialog();
            isKeyBack = true;
            bikeSync(BIKE_KEY, false);
        }
    }

    /**
     * 经度 纬度 速度
     */
    private void showBikeInfo(String conStr) {
        // Decodes a position frame: hex 0-16 is longitude and 16-32 latitude as little-endian
        // doubles, hex 48-56 is speed as a little-endian float. Without BLE, GPS and network all
        // up, the bike position is converted to map coordinates and reverse-geocoded; with them
        // mBikell keeps its last value, and a zero or missing position falls back to the user's.
        // Each point is appended to the trace, the marker or route is redrawn, and the step from
        // the previous point is added to the ride distance.
        String lngStr = conStr.substring(0, 16);
        String latStr = conStr.substring(16, 32);
        LogUtil.d("showInfo:lngStr>>" + lngStr);
        LogUtil.d("showInfo:latStr>>" + latStr);
        if (mPolyline != null)
            mPolyline.remove();
        StringBuffer s1 = new StringBuffer(latStr);
        StringBuffer slat = new StringBuffer("");
        StringBuffer s2 = new StringBuffer(lngStr);
        StringBuffer slng = new StringBuffer("");
        // Inserting ':' at every third position cuts the hex into byte pairs, which are then
        // joined in reverse: "1122334455667788" becomes "8877665544332211", the big-endian text
        // that Long.valueOf reads.
        for (int i = 2; i < s1.length(); i += 3) {
            s1.insert(i, ':');
        }
        String[] rt1 = s1.toString().split(":");
        for (int y = rt1.length; y > 0; y--) {
            slat.append(rt1[y - 1]);
        }
        for (int i = 2; i < s1.length(); i += 3) {
            s2.insert(i, ':');
        }
        String[] rt2 = s2.toString().split(":");
        for (int y = rt2.length; y > 0; y--) {
            slng.append(rt2[y - 1]);
        }
        // Long.valueOf with radix 16 accepts at most 7FFFFFFFFFFFFFFF, so a double with its sign
        // bit set, i.e. a negative coordinate, makes it throw.
        mBikeLat = Double.longBitsToDouble(Long.valueOf(slat.toString(), 16));
        mBikeLng = Double.longBitsToDouble(Long.valueOf(slng.toString(), 16));
        LogUtil.d("showInfo:slat>>" + slat.toString());
        LogUtil.d("showInfo:llat>>" + Long.valueOf(slat.toString(), 16));
        LogUtil.d("showInfo:lat>>" + mBikeLat);

        //储存经纬度
        LatLng sourceLatLng = new LatLng(mBikeLat, mBikeLng);

        boolean isOpen = GpsUtil.isOPen(context);
        boolean isNetworkAvalible = NetUtil.isNetworkAvalible(context);
        if (!(isBle && isOpen && isNetworkAvalible)) {
            mBikell = AMapUtil.GpsConvertToGD(context, sourceLatLng);
            //显示地址
            LatLonPoint latLonPoint = new LatLonPoint(mBikell.latitude, mBikell.longitude);
            // Searches within 200 m; the address arrives in onRegeocodeSearched.
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
            mGeocoderSearch.getFromLocationAsyn(query);
        }

        if (mBikeLat == 0 || mBikeLng == 0) {
            mBikell = mUserll;
        }

        if (mBikell == null ||
                (mBikell.latitude == 0 || mBikell.longitude == 0)) {
            mBikell = mUserll;
        }

        mBikeLatLngs.add(mBikell);

        //储存marker
        if (mMarker != null) {
            mMarker.remove();
        }

        if (isNavi) {
            doNavigation();
        } else {
            MarkerOptions bikeOption = new MarkerOptions()
                    .position(mBikell)
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_location_map)))
                    .draggable(false)//不可拖动
                    .setFlat(false);
            mMarker = aMap.addMarker(bikeOption);
            changeCamera(
                    CameraUpdateFactory.changeLatLng(mBikell),
                    this);
        }
        //计算此次轨迹距离
        if (mBikeLatLngs.size() > 1) {
            // Straight-line meters between the previous and newest point; the first point adds
            // nothing and a repeated point adds 0.
            double distance = AMapUtils.calculateLineDistance(mBikeLatLngs.get(mBikeLatLngs.size() - 2), mBikeLatLngs.get(mBikeLatLngs.size() - 1));
            mDistance += distance;
            if (distanceListener != null) {
                distanceListener.getTrace(mDistance, (int) (mDistance));
            }
        }
        String str = conStr.substring(48, 56);
        StringBuffer speedSb = new StringBuffer(str);
        // The same byte reversal for the 4-byte speed field, e.g. "00002041" yields the values
        // 0x41, 0x20, 0x00, 0x00 in that order, which CrcUtil.bytesToIntBig turns into the int
        // whose bits become the float.
        for (int i = 2; i < speedSb.length(); i += 3) {
            speedSb.insert(i, ':');
        }
        String[] rt = speedSb.toString().split(":");
        List<Integer> value = new ArrayList<>();
        for (int y = rt.length; y > 0; y--) {
            value.add(Integer.parseInt(rt[y - 1], 16));
        }
        byte[] by = new byte[4];
        by[0] = (byte) value.get(0).intValue();
        by[1] = (byte) value.get(1).intValue();
        by[2] = (byte) value.get(2).intValue();
        by[3] = (byte) value.get(3).intValue();
        mSpeed = Float.intBitsToFloat(CrcUtil.bytesToIntBig(by, 0));//速度
        LogUtil.d("speed>>string:" + str + " speedBy:" + Arrays.toString(by));
    }

    /**
     * 查询车辆信息定时器
     */
    Timer bikeTimer;
    TimerTask bikeTimerTask;

    private void startTimer() {
        // Starts server polling: the first query after 1 s, then one every 30 s, each posted to
        // handler as TAG_BIKE so getBikeInfo runs on its looper. The isStartTimer flag makes
        // repeated calls do nothing.
        if (!isStartTimer) {
            LogUtil.d("查询车辆信息:开始");
            isStartTimer = true;
            if (bikeTimer == null) {
                bikeTimer = new Timer();
            }
            if (bikeTimerTask == null) {
                bikeTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        sendMessage(TAG_BIKE);
                    }
                };
            }
            if (bikeTimer != null && bikeTimerTask != null) {
                bikeTimer.schedule(bikeTimerTask, 1000, 30000);
            }
        }
    }

    private void stopTimer() {
        // Cancels and drops both the Timer and the task; a cancelled Timer cannot schedule again
        // and a TimerTask cannot be scheduled twice, so startTimer must build new ones.
        if (isStartTimer) {
            LogUtil.d("查询车辆信息:停止");
            isStartTimer = false;
            if (bikeTimer != null) {
                bikeTimer.cancel();
                bikeTimer = null;
            }
            if (bikeTimerTask != null) {
                bikeTimerTask.cancel();
                bikeTimerTask = null;
            }
        }
    }

    Timer timerBle;
    TimerTask timerTaskBle;

    /**
     * 指令发送定时器
     */
    private void startBleTimer() {
        // Drives key-mode resends: a TAG_KEY message every 2 s, starting after 2 s, until the
        // handler calls stopBleTimer.
        if (!isStartBleTimer) {
            isStartBleTimer = true;
            if (timerBle == null) {
                timerBle = new Timer();
            }
            if (timerTaskBle == null) {
                timerTaskBle = new TimerTask() {
                    @Override
                    public void run() {
                        sendMessage(TAG_KEY);
                    }
                };
            }
            if (timerBle != null && timerTaskBle != null) {
                timerBle.schedule(timerTaskBle, 2000, 2000);
            }
        }
    }

    private void stopBleTimer() {
        // Same teardown as stopTimer, so the next key switch gets a fresh Timer and task.
        if (isStartBleTimer) {
            isStartBleTimer = false;
            if (timerBle != null) {
                timerBle.cancel();
                timerBle = null;
            }
            if (timerTaskBle != null) {
                timerTaskBle.cancel();
                timerTaskBle = null;
            }
        }
    }

    /**
     * 发送消息
     *
     * @param id
     */
    public void sendMessage(int id) {
        // Callable from timer threads; the message is handled on handler's looper.
        if (handler != null) {
            Message message = Message.obtain(handler, id);
            handler.sendMessage(message);
        }
    }

    /**
     * timer1 to timer4 each own a task that posts one message code to handler; onDestroy cancels
     * all four.
     */
    Timer timer1 = new Timer();
    TimerTask timerTask1 = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = TAG_LOCK;
            handler.sendMessage(message);
        }
    };
    Timer timer2 = new Timer();
    TimerTask timerTask2 = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = TAG_GO;
            handler.sendMessage(message);
        }
    };
    Timer timer3 = new Timer();
    TimerTask timerTask3 = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = TAG_BLUETOOTH;
            handler.sendMessage(message);
        }
    };
    Timer timer4 = new Timer();
    TimerTask timerTask4 = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = TAG_CLOSE_BLUETOOTH;
            handler.sendMessage(message);
        }
    };

    /**
     * 结束行程
     */
    private void stopRide() {
        // Ends the current ride on the server; only status 200 clears isRide and switches both
        // ride buttons back to the proceed image, while other bodies go to LoginUtil.login. mBike
        // must be non-null here.
        final int id = mBike.getBike_id();
        if (id != -1) {
            NetUtil.checkNetwork(context);
            Map<String, Object> params = new HashMap<>();
            params.put("bike_id", id);
            NetRequest.post()
                    .url("https://api.ebike.example/v1/stop_ride")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(context).getToken())
                    .addHeader("Bundle", "com.example.ebike")
                    .jsonObject(params)
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int responseCode = jsonObject.getInt("status");
                                if (responseCode == 200) {
                                    LogUtil.w("行程：结束");
                                    isRide = false;
                                    mMainStopImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.selector_proceed));
                                    mGoStopImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.selector_proceed));
                                } else {
                                    dismissProgressDialog();
                                    LoginUtil.login(context, result);
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(context, "操作失败");
                                e.printStackTrace();
                                dismissProgressDialog();
                            }
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(context, R.string.error_msg);
                            dismissProgressDialog();
                        }
                    });
        }
    }

    /**
     * 开始行程
     */
    private void startRide() {
        // Starts a ride on the server; status 200 sets isRide and shows the pause buttons. A null
        // mBike or a failing id read leaves nothing sent, since id stays -1.
        if (mBike != null) {
            int id = -1;
            try {
                id = mBike.getBike_id();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (id != -1) {
                NetUtil.checkNetwork(context);
                Map<String, Object> params = new HashMap<>();
                params.put("bike_id", id);
                NetRequest.post()
                        .url("https://api.ebike.example/v1/start_ride")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authorization:Bear", MyPreference.getInstance(context).getToken())
                        .addHeader("Bundle", "com.example.ebike")
                        .jsonObject(params)
                        .build()
                        .connTimeOut(10000L)
                        .readTimeOut(10000L)
                        .execute(new NetResponseListener() {
                            @Override
                            public void onSuccess(NetResponse netResponse) {
                                String result = netResponse.getResult().toString();
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    int responseCode = jsonObject.getInt("status");
                                    if (responseCode == 200) {
                                        LogUtil.w("行程：开启");
                                        isRide = true;
                                        mMainStopImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.selector_pause));
                                        mGoStopImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.selector_pause));
                                    } else {
                                        dismissProgressDialog();
                                        LoginUtil.login(context, result);
                                    }
                                } catch (Exception e) {
                                    ToastUtil.showToast(context, "操作失败");
                                    e.printStackTrace();
                                    dismissProgressDialog();
                                }
                            }

                            @Override
                            public void onFailed(NetResponse netResponse) {
                                ToastUtil.showToast(context, R.string.error_msg);
                                dismissProgressDialog();
                            }
                        });
            }
        }
    }

    //------------------------------------OTA---------------------------------------

    /**
     * 获取文件大小
     */
    public static int getOtaFileSize(Context c) {
        // Returns the OTA asset's size from available() on the freshly opened stream, or 0 if it
        // cannot be opened.
        int fileSize = 0;
        AssetManager assets = c.getResources().getAssets();
        try {
            InputStream in = assets.open("syx0802_otatest_output.bin");
            fileSize = in.available();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileSize;
    }

    /**
     * 获取文件内容
     *
     * @return 文件内容byte[]
     */
    private byte[] InputStream2ByteArray() {
        // Reads the whole OTA asset into memory, or returns an empty array if opening or reading
        // fails; otaSend calls it for every chunk, so the file is read again each time.
        AssetManager manager = context.getResources().getAssets();
        InputStream in;
        byte[] data = new byte[]{};
        try {
            in = manager.open("syx0802_otatest_output.bin");
            data = toByteArray(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 把InputStream转换为byte[]
     *
     * @param input 输入流
     * @return 二进制字节内容byte[]
     * @throws IOException
     */
    private byte[] toByteArray(InputStream input) throws IOException {
        // Copies the stream in 4 KB reads until read returns -1; closing the stream is left to the
        // caller.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 4];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * 开始OTA
     */
    private void otaBegin() {
        // Sends the OTA start frame: the asset size as 4 little-endian bytes goes inside the fixed
        // template, e.g. 1000 bytes become E8030000. The device's chunk requests come back through
        // HomeActivity's OTA listener to otaSend.
        String serect = ((HomeActivity) context).getSecret();
        String mac = ((HomeActivity) context).getMac();
        UUID service = ((HomeActivity) context).getService();
        UUID character = ((HomeActivity) context).getCharacter();
        byte[] by = ((HomeActivity) context).mAesIv;
        int size = getOtaFileSize(context);//文件大小
        byte[] sizeBy = CrcUtil.intToBytesLittle4(size);
        StringBuffer sizeStr = new StringBuffer(AesUtils.bytesToHexString(sizeBy));
        LogUtil.w("ble  ota size::" + sizeStr);
        String otabegin = "800F00C00D" + sizeStr + "000000000100000000000000000000000000000000";
        byte[] crcData = CrcUtil.setParamCRC(AesUtils.toBytes(otabegin));
        String crcResult = StringUtils.bytesToHexString(crcData);

        try {
            String result = "$" + AesUtils.encrypt(AesUtils.toBytes(serect), crcResult, by) + "!";
            String hexStr = AesUtils.stringToHexString(result);
            byte[] resultByte = AesUtils.toBytes(hexStr);
            showProgressDialog("正在OTA");
            ClientManager.getClient().writeNoRsp(mac, service, character, resultByte, mWriteRsp);
            Log.w("ble", "发送OTA" + hexStr + "  crcResult：" + crcResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[] getBytes(char[] chars) {
        // Encodes the chars as UTF-8 and returns the encoder buffer's backing array as it is.
        Charset cs = Charset.forName("UTF-8");
        CharBuffer cb = CharBuffer.allocate(chars.length);
        cb.put(chars);
        cb.flip();
        ByteBuffer bb = cs.encode(cb);

        return bb.array();

    }

    /**
     * 收到回复发送OTA
     */
    private void otaSend(String otaInfo) {
        // Answers a device request for the next chunk. The 8 hex characters after the first "3108"
        // are the requested byte offset, little-endian, doubled into a hex-character index; 98 hex
        // characters (49 bytes) are taken from there and padded with '0' past the file's end. E.g.
        // offset 49 in a 60-byte file: from 98, end 196, the file has 120 hex characters, so 22
        // are copied and 76 zeros added. An offset past the file makes substring throw.
        String index1 = otaInfo.replace("$", "");
        String index2 = index1.split("3108")[1];
        String fromStr = index2.substring(0, 8);
        int from = CrcUtil.bytesToIntLittle(AesUtils.toBytes(fromStr), 0) * 2;
        int end = from + 98;
        String serect = ((HomeActivity) context).getSecret();
        String mac = ((HomeActivity) context).getMac();
        UUID service = ((HomeActivity) context).getService();
        UUID character = ((HomeActivity) context).getCharacter();
        byte[] by = ((HomeActivity) context).mAesIv;
        byte[] ota = InputStream2ByteArray();
        String otaStr = AesUtils.bytesToHexString(ota);
        int add = end - ota.length * 2;
        if (otaStr.length() < end) {
            end = otaStr.length();
        }
        StringBuffer addStr = new StringBuffer("");
        String otaResult = otaStr.substring(from, end);
        if (add > 0) {
            for (int i = 0; i < add; i++) {
                addStr.append("0");
            }
        }
        otaResult += addStr;
        LogUtil.d("otaStr::" + otaResult);
        String sendOta = "803B00C139" + fromStr + "00000000" + otaResult;
        byte[] crcData = CrcUtil.setParamCRC(AesUtils.toBytes(sendOta));
        String crcResult = StringUtils.bytesToHexString(crcData);
        try {
            String result = "$" + AesUtils.encrypt(AesUtils.toBytes(serect), crcResult, by) + "!";
            String hexStr = AesUtils.stringToHexString(result);
            // An odd-length hex string cannot be split into bytes, so a trailing '0' is added
            // before conversion.
            if (hexStr.length() % 2 != 0) {//加“0”
                hexStr += "0";
            }
            byte[] resultByte = AesUtils.toBytes(hexStr);
            showProgressDialog("正在OTA");
            ClientManager.getClient().writeNoRsp(mac, service, character, resultByte, mWriteRsp);
            Log.w("ble", "发送OTA:" + hexStr + "  crcResult：" + crcResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 退出OTA
     */
    private void otaStop() {
        // Sends the fixed OTA exit frame through the same pipeline and shows a dialog that closes
        // itself after 5 s.
        String serect = ((HomeActivity) context).getSecret();
        String mac = ((HomeActivity) context).getMac();
        UUID service = ((HomeActivity) context).getService();
        UUID character = ((HomeActivity) context).getCharacter();
        byte[] by = ((HomeActivity) context).mAesIv;
        String sendOta = "800300C201010000000000000000";
        byte[] crcData = CrcUtil.setParamCRC(AesUtils.toBytes(sendOta));
        String crcResult = StringUtils.bytesToHexString(crcData);

        try {
            String result = "$" + AesUtils.encrypt(AesUtils.toBytes(serect), crcResult, by) + "!";
            String hexStr = AesUtils.stringToHexString(result);
            byte[] resultByte = AesUtils.toBytes(hexStr);
            showProgressDialog("退出OTA");
            ClientManager.getClient().writeNoRsp(mac, service, character, resultByte, mWriteRsp);
            Log.w("ble", "退出OTA:" + hexStr + "  crcResult：" + crcResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //---------------------友盟---------------------

    private void alarm() {
        // Opens the alarm records for the bike in the last pushed alarm; umengAlarm is set by the
        // alarm listener before its banner can be tapped.
        mLocationLayout.setVisibility(View.VISIBLE);
        UIHelper.showAlarm(context, umengAlarm.getBike_id());
    }
}
