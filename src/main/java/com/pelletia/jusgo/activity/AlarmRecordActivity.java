/*
 * Shows one bike's alarm records as a paged list beside a map, and marks alarm positions on the
 * map. onCreate hands the saved state to the MapView and builds the views, then asks for page 1
 * through getAlarm. Each successful reply is appended to the shared mAlarms list, and showAlarms
 * then builds or updates the adapter and animates the camera to a marker on the first record. A
 * pull down resets the list and page number to 1, and a pull up moves to the next page. The
 * activity's lifecycle calls are forwarded to the MapView.
 */
package com.pelletia.jusgo.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.pelletia.jusgo.R;
import com.pelletia.jusgo.adapter.AlarmAdapter;
import com.pelletia.jusgo.http.okhttp.NetRequest;
import com.pelletia.jusgo.http.okhttp.callback.NetResponse;
import com.pelletia.jusgo.http.okhttp.callback.NetResponseListener;
import com.pelletia.jusgo.http.okhttp.utils.MyPreference;
import com.pelletia.jusgo.manager.UIHelper;
import com.pelletia.jusgo.model.Alarm;
import com.pelletia.jusgo.util.AMapUtil;
import com.pelletia.jusgo.util.LoginUtil;
import com.pelletia.jusgo.util.NetUtil;
import com.pelletia.jusgo.util.ToastUtil;
import com.pelletia.jusgo.view.SwipyRefreshLayout;
import com.pelletia.jusgo.view.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 报警记录
 */
public class AlarmRecordActivity extends BaseActivity implements View.OnClickListener,
        SwipyRefreshLayout.OnRefreshListener, AMap.CancelableCallback {

    /**
     * The order matters here: mMapView.onCreate must get the saved state before initView runs,
     * because initView calls initMap, which fetches the map from the MapView.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_record);
        mMapView = (MapView) findViewById(R.id.alarm_map);
        mMapView.onCreate(savedInstanceState);
        initTop();
        initView();
    }

    /**
     * 初始化地图
     */
    private void initMap() {
        // The map is fetched from the MapView only once; later calls reuse the stored aMap.
        if (aMap == null) {
            aMap = mMapView.getMap();
        }
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);//控制放大缩小的按钮显示与隐藏
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();//在activity执行onDestroy时必须调用mMapView.onDestroy()
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);//在activity执行onSaveInstanceState时必须调用mMapView. onSaveInstanceState (outState)，实现地图生命周期管理
    }

    /**
     * 初始化视图
     */
    private void initView(){
        mTitletv.setText("电子围栏");
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The bike id comes from the "bike_id" extra, and -1 means it is absent. With -1, getAlarm
        // only shows a toast and makes no request.
        mId = getIntent().getIntExtra("bike_id",-1);
        // This overwrites the title set above, so this text is the one shown.
        mTitletv.setText("报警记录");
        mMenuTv.setText("警报设置");
        mMenuTv.setVisibility(View.VISIBLE);
        // The menu opens alarm settings for the same bike id that this list is loaded for.
        mMenuTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //跳转到警报设置
                UIHelper.showAlarmSetting(AlarmRecordActivity.this,mId);
            }
        });
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mSwipeLayout = (SwipyRefreshLayout) findViewById(R.id.swipeLayout);
        mAlarmRv = (RecyclerView) findViewById(R.id.alarm_rv);
        mAlarmLayout = (LinearLayout) findViewById(R.id.layout_alarm);
        mNoImg = (ImageView) findViewById(R.id.no_img);
        mNavigationTv = (TextView) findViewById(R.id.navigation_tv);
        mNavigationTv.setOnClickListener(this);
        // Both the empty-state image and the list layout stay hidden until the first reply decides
        // which one to show.
        mNoImg.setVisibility(View.GONE);
        mAlarmLayout.setVisibility(View.GONE);
        initMap();
        initSwipe();
        // The first request uses offset 1 and count 10, so it asks for records 1 to 10.
        getAlarm(offset, count);
    }

    /**
     * 初始化swipe控件
     */
    private void initSwipe(){
        mAlarmRv.setLayoutManager(new LinearLayoutManager(this));
        mSwipeLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeLayout.setEnabled(true);
        mSwipeLayout.setOnRefreshListener(this);
        // BOTH enables pull down and pull up; onRefresh maps them to refresh and loadMore.
        mSwipeLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
    }

    /**
     * 得到报警记录列表
     * @param offset 页码
     * @param count 每页数量
     */
    private void getAlarm(int offset,int count){
        if(mId == -1){
            ToastUtil.showToast(this,"查询失败");
        }else {
            NetUtil.checkNetwork(this);
            showProgressDialog(getString(R.string.dialog_search));
            // The query is bike_id, then page, then per_page. For example, offset 2 and count 10
            // add "&page=2&per_page=10".
            String page = "&page=" + offset;
            String per_page = "&per_page=" + count;
            NetRequest.get()
                    .url("https://api.bikealarm.example/v1/alarm?bike_id=" + mId + page + per_page)
                    .addHeader("Content-Type","application/json")
                    .addHeader("Authorization:Bear",MyPreference.getInstance(this).getToken())
                    .addHeader("Bundle", "com.pelletia.jusgo")
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try {
                                // Both "status" and "amount" are read before status is checked. A
                                // reply without either key therefore ends in the catch block and
                                // shows the failure toast.
                                int status = new JSONObject(result).getInt("status");
                                int counter = new JSONObject(result).getInt("amount");
                                // Only status 200 counts as data. Any other status passes the raw
                                // reply to LoginUtil.login.
                                if (status == 200) {
                                    if (counter > 0) {
                                        // The "alarms" array is parsed into Alarm objects with
                                        // fastjson and appended. Pages accumulate in mAlarms
                                        // instead of replacing each other.
                                        JSONArray json = new JSONObject(result).getJSONArray("alarms");
                                        List<Alarm> alarms = com.alibaba.fastjson.JSONObject.parseArray(json.toString(), Alarm.class);
                                        for (Alarm alarm : alarms) {
                                            mAlarms.add(alarm);
                                        }
                                    } else {
                                        ToastUtil.showToast(AlarmRecordActivity.this, "没有更多");
                                    }
                                    // The choice is made on the accumulated size, not on this
                                    // page. For example, an empty page 3 after 20 loaded records
                                    // still shows the list and calls showAlarms again.
                                    if (mAlarms.size() == 0) {
                                        mNoImg.setVisibility(View.VISIBLE);
                                        mAlarmLayout.setVisibility(View.GONE);
                                    } else {
                                        mNoImg.setVisibility(View.GONE);
                                        mAlarmLayout.setVisibility(View.VISIBLE);
                                        showAlarms();
                                    }
                                } else {
                                    LoginUtil.login(AlarmRecordActivity.this, result);
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(AlarmRecordActivity.this, "查询失败");
                                e.printStackTrace();
                            }
                            // The dialog is dismissed after both a handled reply and a caught
                            // exception.
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            // A failed page is asked for again by the next pull up.
                            if (offset > 1) {
                                // The captured offset is the page this call asked for. A failed
                                // page 3 sets the field back to 2, and page 1 is never lowered.
                                AlarmRecordActivity.this.offset = offset - 1;
                            }
                            ToastUtil.showToast(AlarmRecordActivity.this, getString(R.string.error_msg));
                            dismissProgressDialog();
                        }
                    });
        }
    }

    /**
     * This is reached only when mAlarms is non-empty, so the get(0) below is in range.
     */
    private void showAlarms(){
        // Page 1 gets a new adapter over the current list. Later pages pass the grown list to
        // setDateChanged on the existing adapter.
        if(offset == 1){
            mAdapter = new AlarmAdapter(mAlarms,this);
            mAlarmRv.setAdapter(mAdapter);
        }else{
            mAdapter.setDateChanged(mAlarms);
        }
        // The listener is set again on every page load, and each click reads from the list this
        // adapter shows (a refresh swaps mAlarms before its reply arrives).
        final List<Alarm> shownAlarms = mAlarms;
        mAdapter.setOnItemClickListener(new AlarmAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Clearing removes every marker on the map, so only the clicked record stays
                // marked.
                aMap.clear();
                // The record's latitude and longitude go through AMapUtil.GpsConvertToGD before
                // they are placed on the map.
                LatLng fenceLatlng = AMapUtil.GpsConvertToGD(AlarmRecordActivity.this,
                        new LatLng(shownAlarms.get(position).getLat(),shownAlarms.get(position).getLng()));
                // A converted latitude of 0 is taken as no position. The toast is shown, but a
                // marker is still placed there.
                if(fenceLatlng.latitude == 0){
                    ToastUtil.showToast(AlarmRecordActivity.this,"未获取到警报位置信息");
                }
                MarkerOptions markerOption = new MarkerOptions()
                        .position(fenceLatlng)
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_fence_bound)))
                        .draggable(false)
                        .setFlat(true);
                mMarker = aMap.addMarker(markerOption);
                // The alarm id is attached to the marker as its object.
                mMarker.setObject(shownAlarms.get(position).getId());
                // The camera moves to zoom 17 with tilt 0 and bearing 0, animated over 600 ms, and
                // this activity receives the end callbacks.
                changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(fenceLatlng, 17, 0, 0)),
                        AlarmRecordActivity.this);
            }
        });
        // After every successful page load, the map is marked at the first record in the whole
        // list and the camera moves there.
        Alarm alarm = mAlarms.get(0);
        LatLng fenceLatlng = AMapUtil.GpsConvertToGD(this,new LatLng(alarm.getLat(),alarm.getLng()));
        if(fenceLatlng.latitude == 0){
            ToastUtil.showToast(this,"未获取到警报位置信息");
        }
        MarkerOptions markerOption = new MarkerOptions()
                .position(fenceLatlng)
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_fence_bound)))
                .draggable(false)
                .setFlat(true);
        // Only the newest page's first alarm stays marked.
        if (mMarker != null) {
            mMarker.remove();
        }
            mMarker = aMap.addMarker(markerOption);
        mMarker.setObject(alarm.getId());
                changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(fenceLatlng, 17, 0, 0)),
                        this);
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // The swipe spinner is stopped as soon as the request starts; the progress dialog from
        // getAlarm shows while the reply is pending.
        if (SwipyRefreshLayoutDirection.TOP == direction) {
            refresh();
            mSwipeLayout.setRefreshing(false);
        } else if (SwipyRefreshLayoutDirection.BOTTOM == direction) {
            loadMore();
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * 加载更多
     */
    private void loadMore() {
        // A pull up does nothing until at least one record has loaded.
        if(mAlarms.size() != 0){
            // The page number is advanced before the request; it is not rolled back if that page
            // comes back empty, only if the request fails.
            offset++;
            getAlarm(offset,count);
        }
    }

    /**
     * 刷新
     */
    private void refresh() {
        if (mMarker != null) {
            mMarker.remove();
        }
        // A new list is assigned instead of clearing the old one. The adapter keeps the old list
        // until the page 1 reply replaces it in showAlarms.
        mAlarms = new ArrayList<>();
        offset = 1;
        getAlarm(offset,count);
    }

    /**
     * 改变地图的镜头
     * @param update
     * @param callback 动画结束回调
     */
    private void changeCamera(CameraUpdate update, AMap.CancelableCallback callback) {
        // The animation runs for 600 ms, and the callback gets onFinish or onCancel when it ends.
        aMap.animateCamera(update, 600, callback);
    }

    /**
     * Required by AMap.CancelableCallback; nothing happens when a camera animation ends or is
     * cancelled.
     */
    @Override
    public void onFinish() {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
    }

    /**
     * Only the first down event of the back key finishes the activity and is consumed. Every other
     * key returns false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 是否触发按键为back键
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            finish();
            return true;
        } else {
            // 如果不是back键正常响应
            return false;
        }
    }

    private SwipyRefreshLayout mSwipeLayout;
    private RecyclerView mAlarmRv;
    private LinearLayout mAlarmLayout;
    private AlarmAdapter mAdapter;
    private ImageView mNoImg;
    private TextView mNavigationTv;
    /**
     * offset is the 1-based page number sent as "page", and count is the fixed page size sent as
     * "per_page".
     */
    private int offset = 1;
    private int count = 10;
    /**
     * Holds every record loaded since the last refresh, in page order; refresh replaces it with a
     * new empty list.
     */
    private List<Alarm> mAlarms = new ArrayList<>();
    //得到Intent传值
    private int mId = -1;

    //地图
    private MapView mMapView = null;
    private AMap aMap = null;

    /**
     * This is the marker added most recently. refresh removes it, and so does showAlarms before it
     * adds a new page's marker.
     */
    private Marker mMarker;
}
