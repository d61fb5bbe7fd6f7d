/*
 * Shows a bike's recorded rides as a paged list next to a map and draws one ride's track on it.
 * onCreate sets up the views and the map, then getHisroty fetches a page of rides into mRides.
 * showRides binds mRides to a HistoryAdapter and draws the first ride through addPolyline; tapping
 * a list item draws that ride instead. Pull-down and pull-up gestures call refresh or loadMore,
 * which reset or advance the page offset and fetch again. In edit mode, mCheckList runs parallel
 * to mRides; deleting sends the checked ride ids to the server and then reloads page 1.
 */
package com.pelletia.jusgo.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.pelletia.jusgo.R;
import com.pelletia.jusgo.adapter.HistoryAdapter;
import com.pelletia.jusgo.adapter.InfoWinAdapter;
import com.pelletia.jusgo.http.okhttp.NetRequest;
import com.pelletia.jusgo.http.okhttp.callback.NetResponse;
import com.pelletia.jusgo.http.okhttp.callback.NetResponseListener;
import com.pelletia.jusgo.http.okhttp.utils.MyPreference;
import com.pelletia.jusgo.model.Extra;
import com.pelletia.jusgo.model.Ride;
import com.pelletia.jusgo.util.AMapUtil;
import com.pelletia.jusgo.util.DeviceUtil;
import com.pelletia.jusgo.util.LogUtil;
import com.pelletia.jusgo.util.LoginUtil;
import com.pelletia.jusgo.util.NetUtil;
import com.pelletia.jusgo.util.ToastUtil;
import com.pelletia.jusgo.view.SwipyRefreshLayout;
import com.pelletia.jusgo.view.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryActivity extends BaseActivity implements SwipyRefreshLayout.OnRefreshListener,
        View.OnClickListener {

    /**
     * Created in showRides when the first page arrives; edit and onClick call it, so they depend
     * on a page having been shown.
     */
    private HistoryAdapter mAdapter;
    /**
     * Selects between map mode, where tapping an item draws that ride, and checkbox mode; the
     * adapter receives this flag through setEditChanged.
     */
    private boolean isEdit = false;
    /**
     * Holds one flag per ride at the same index as mRides; true marks that ride for deletion.
     */
    private List<Boolean> mCheckList = new ArrayList<>();
    /**
     * Rides gather here across pages; refresh swaps in a new list instead of clearing this one.
     */
    private List<Ride> mRides = new ArrayList<>();
    private SwipyRefreshLayout mSwipeLayout;
    private RecyclerView mHistoryRv;
    private LinearLayout mEditLayout;
    private LinearLayout mHistoryLayout;
    private ImageView mNoImg;
    /**
     * 1-based page number sent as the page parameter, and count is the per_page size.
     */
    private int offset = 1;
    private int count = 10;

    //地图
    private MapView mMapView = null;
    private AMap aMap = null;
    private Polyline mPolyline;
    private InfoWinAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history);

        mMapView = (MapView) findViewById(R.id.history_map);
        // The MapView has to receive onCreate with the saved state before initMap calls getMap.
        mMapView.onCreate(savedInstanceState);

        initTop();

        // initView must run before initSwipe, because initSwipe uses mHistoryRv, which initView
        // looks up; the title, back and menu views come from BaseActivity after initTop.
        initView();

        initMap();

        initSwipe();

        // The first load asks for page 1 of 10, matching the defaults of offset and count, so
        // showRides builds a new adapter.
        getHisroty(1,10);
    }

    private void initMap() {
        if (aMap == null) {
            aMap = mMapView.getMap();
        }
        //去掉放大缩小按钮
        UiSettings settings = aMap.getUiSettings();
        settings.setZoomControlsEnabled(false);

        //InfoWindow的操作
        adapter = new InfoWinAdapter();

        // Marker info windows are built by InfoWinAdapter; the speed marker turns its info window
        // off.
        aMap.setInfoWindowAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The MapView follows the activity's destroy, resume, pause and save-state callbacks only
        // because each one is passed on here and below.
        mMapView.onDestroy();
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
        mMapView.onSaveInstanceState(outState);
    }

    private void initView() {
        mTitletv.setText("历史轨迹");
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mMenuTv.setVisibility(View.VISIBLE);
        mMenuTv.setText("编辑");
        mMenuTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit();
            }
        });

        mEditLayout = (LinearLayout) findViewById(R.id.layout_edit);
        mSwipeLayout = (SwipyRefreshLayout) findViewById(R.id.swipeLayout);
        mHistoryRv = (RecyclerView) findViewById(R.id.history_rv);
        mHistoryLayout = (LinearLayout) findViewById(R.id.layout_history);
        mNoImg = (ImageView) findViewById(R.id.no_img);
        // All three panels stay hidden until the first response decides between the empty image
        // and the history layout.
        mNoImg.setVisibility(View.GONE);
        mHistoryLayout.setVisibility(View.GONE);
        mEditLayout.setVisibility(View.GONE);

        findViewById(R.id.edit_all_tv).setOnClickListener(this);
        findViewById(R.id.edit_delete_tv).setOnClickListener(this);
    }

    private void initSwipe() {
        mHistoryRv.setLayoutManager(new LinearLayoutManager(this));
        mSwipeLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeLayout.setEnabled(true);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
    }

    private void edit() {
        // With no rides, edit mode cannot be entered; a non-empty list also means showRides has
        // already created mAdapter.
        if (mRides.size()==0){
            ToastUtil.showToast(this,"当前没有历史轨迹");
            return;
        }
        isEdit = !isEdit;
        if (isEdit){
            mMenuTv.setText("完成");
            mMenuTv.setVisibility(View.VISIBLE);
            mEditLayout.setVisibility(View.VISIBLE);
        }else {
            mMenuTv.setText("编辑");
            mMenuTv.setVisibility(View.VISIBLE);
            mEditLayout.setVisibility(View.GONE);
        }
        // The adapter switches its items between checkbox mode and map mode with the same flag.
        mAdapter.setEditChanged(isEdit);
    }

    //查询历史
    private void getHisroty(final int offset, final int count) {

        // The bike id comes from the launching intent; the default of -1 means it is missing, and
        // then no request is sent.
        int id = getIntent().getIntExtra("bike_id",-1);
        if (id == -1){
            ToastUtil.showToast(this,"查询失败");
            return;
        }

        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_search));
        String url;
        String page = "&page=" + offset;
        String per_page = "&per_page=" + count;
        // For example, id 7, offset 2 and count 10 give the query "?bike_id=7&page=2&per_page=10".
        url = "https://api.ride-history.example/v1/rides?bike_id=" + id + page + per_page;

        NetRequest.get()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                .addHeader("Bundle", "com.pelletia.jusgo")
                .build()
                .connTimeOut(10000)
                .readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        LogUtil.d("历史轨迹查询:" + result);
                        try {
                            int status = new JSONObject(result).getInt("status");
                            // amount is read before status is checked, so a body without it throws
                            // and ends in the "获取失败" toast.
                            int amount = new JSONObject(result).getInt("amount");
                            if (status == 200) {
                                if (amount > 0) {
                                    JSONArray json = new JSONObject(result).getJSONArray("rides");
                                    List<Ride> rides = com.alibaba.fastjson.JSONObject.parseArray(json.toString(), Ride.class);
                                    for (Ride ride : rides) {
                                        // A ride whose time_to equals this fixed timestamp string
                                        // is skipped; every other ride is appended, so each later
                                        // page extends the earlier ones.
                                        if (!ride.getTime_to().equals("0001-01-01 08:00:00")) {
                                            mRides.add(ride);
                                        }
                                    }

                                } else {
                                    ToastUtil.showToast(HistoryActivity.this, "没有更多");
                                }
                                // The choice is based on the whole accumulated list, so an empty
                                // later page leaves the earlier rides on screen.
                                if (mRides.size() == 0) {
                                    mNoImg.setVisibility(View.VISIBLE);
                                    mHistoryLayout.setVisibility(View.GONE);
                                }else {
                                    mNoImg.setVisibility(View.GONE);
                                    mHistoryLayout.setVisibility(View.VISIBLE);
                                    showRides();
                                }
                            } else {
                                // Any status other than 200 passes the raw body to
                                // LoginUtil.login.
                                LoginUtil.login(HistoryActivity.this, result);
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(HistoryActivity.this, "获取失败");
                            e.printStackTrace();
                        }
                        // The dialog is dismissed after both the parsed path and the exception
                        // path.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(HistoryActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                    }
                });

    }

    private void showRides(){

        // The first ride in the list is drawn each time, after a refresh and after every loaded
        // page.
        Ride ride = mRides.get(0);
        addPolyline(ride);

        // offset 1 means refresh has just replaced mRides and mCheckList with new lists, so a new
        // adapter is bound to them; on later pages the same list goes to setDateChanged.
        if (offset==1){
            mMenuTv.setText("编辑");
            mAdapter = new HistoryAdapter(this, mRides, mCheckList);
            mHistoryRv.setAdapter(mAdapter);
        }else {
            mAdapter.setDateChanged(mRides);
        }

        // On every call this appends one false for each entry in mRides, not only for the newly
        // added rides.
        for (int i = 0; i < mRides.size(); i++) {
            mCheckList.add(false);
        }

        // The listener is set again on each page. In edit mode a tap stores the checkbox state at
        // that position; otherwise it redraws the map with the tapped ride.
        mAdapter.setOnItemListener(new HistoryAdapter.OnItemClickListener() {
            @Override
            public void setOnItemClick(int position, boolean isCheck, boolean isEdit) {
                if (isEdit) {
                    mCheckList.set(position, isCheck);
                } else {
                    Ride ride = mRides.get(position);
                    addPolyline(ride);
                }
            }
        });
    }

    //删除行程
    private void deleteOrbit(List<Integer> ids) {
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_change_name));

        Map<String, Object> params = new HashMap<>();
        // The DELETE request carries a JSON body of the form {"ride_ids": [ ... ]}.
        params.put("ride_ids", ids);
        NetRequest.delete()
                .url("https://api.ride-history.example/v1/rides")
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                .addHeader("Bundle", "com.pelletia.jusgo")
                .jsonObject(params)
                .build()
                .connTimeOut(10000)
                .readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        LogUtil.d("历史轨迹删除：" + result);
                        try {
                            int status = new JSONObject(result).getInt("status");
                            if (status == 200) {
                                // After a delete, the list is rebuilt from page 1 of the server
                                // response, out of edit mode.
                                isEdit = false;
                                // Reloading page 1 makes showRides reset the menu text to "编辑",
                                // which matches isEdit being false.
                                refresh();
                            } else {
                                LoginUtil.login(HistoryActivity.this, result);
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(HistoryActivity.this, "删除失败");
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(HistoryActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }

    //下拉刷新，上拉加载更多
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (SwipyRefreshLayoutDirection.TOP == direction) {

            refresh();

            // The request runs asynchronously, so the swipe indicator is cleared at once and the
            // progress dialog shows the loading instead.
            mSwipeLayout.setRefreshing(false);

        }else if (SwipyRefreshLayoutDirection.BOTTOM == direction){

            loadMore();

            mSwipeLayout.setRefreshing(false);
        }
    }

    private void loadMore() {
        // With nothing loaded there is no page to advance past, so offset stays unchanged.
        if (mRides.size()==0){
            return;
        }else {
            // For example, offset 1 becomes 2, and the request then asks for page=2&per_page=10.
            offset = offset + 1;
            getHisroty(offset,count);
        }

    }

    private void refresh() {
        // New list objects are created rather than clearing the old ones; showRides then sees
        // offset 1 and builds a new adapter around them.
        mRides = new ArrayList<>();
        mCheckList = new ArrayList<>();
        offset = 1;
        getHisroty(offset,count);
    }

    //绘制行程轨迹
    private void addPolyline(Ride ride) {
        // Clearing the map removes the previous ride's line and markers, so only one ride is shown
        // at a time.
        aMap.clear();
        List<LatLng> points = new ArrayList<LatLng>();
        List<Integer> colors = new ArrayList<>();
        List<Extra> extras = ride.getExtra();
        List<Extra> extrasMax = new ArrayList<>();

        // If a ride has no extra points, nothing is drawn and the map stays cleared.
        if (extras!=null){
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder ();
            for (Extra e : extras) {
                extrasMax.add(e);
                // Each point is converted from GPS coordinates to the map's coordinate system
                // before it is used for the line and for the camera bounds.
                LatLng sourceLatLng  = AMapUtil.GpsConvertToGD(this,new LatLng(e.getLat(),e.getLng()));
                points.add(sourceLatLng);//定位点集合
                boundsBuilder.include (sourceLatLng);//显示中心点

                // These speed buckets do not overlap and together cover every integer speed, so
                // each point adds exactly one color and colors stays the same length as points; a
                // speed of 35, for example, falls in (30,40] and gets color_map_3.
                if (e.getSpeed()<=20){
                    colors.add(ContextCompat.getColor(this, R.color.color_map_1));
                }
                if (e.getSpeed()<=30&&e.getSpeed()>20){
                    colors.add(ContextCompat.getColor(this, R.color.color_map_2));
                }
                if (e.getSpeed()<=40&&e.getSpeed()>30){
                    colors.add(ContextCompat.getColor(this, R.color.color_map_3));
                }
                if (e.getSpeed()<=50&&e.getSpeed()>40){
                    colors.add(ContextCompat.getColor(this, R.color.color_map_4));
                }
                if (e.getSpeed()<=60&&e.getSpeed()>50){
                    colors.add(ContextCompat.getColor(this, R.color.color_map_5));
                }
                if (e.getSpeed()<=70&&e.getSpeed()>60){
                    colors.add(ContextCompat.getColor(this, R.color.color_map_6));
                }
                if (e.getSpeed()>70){
                    colors.add(ContextCompat.getColor(this, R.color.color_map_7));
                }

            }

            // A polyline needs at least two points; a ride with only one point leaves the cleared
            // map empty.
            if (points.size() >= 2) {
                mPolyline = aMap.addPolyline(new PolylineOptions().
                        addAll(points).width(10).colorValues(colors));
                LogUtil.d("绘制历史轨迹");

                MarkerOptions markerOption1 = new MarkerOptions()
                        .position(points.get(0))
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.ic_begin_map)))
                        .draggable(false).setFlat(true);
                aMap.addMarker(markerOption1);

                MarkerOptions markerOption2 = new MarkerOptions()
                        .position(points.get(points.size()-1))
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.ic_end_map)))
                        .draggable(false).setFlat(true);
                aMap.addMarker(markerOption2);

                // The camera moves to fit every converted point, with 50dp of padding on each
                // side.
                aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(), DeviceUtil.dp2px(this,50),
                        DeviceUtil.dp2px(this,50), DeviceUtil.dp2px(this,50), DeviceUtil.dp2px(this,50)));

                // extrasMax holds the raw, unconverted extras; after sorting with ComparatorExtra,
                // its first element receives the speed marker, and addSpeedMarker converts that
                // position itself.
                Extra.ComparatorExtra comparator = new Extra.ComparatorExtra();
                Collections.sort(extrasMax,comparator);
                Extra max = extrasMax.get(0);
                addSpeedMarker(new LatLng(max.getLat(),max.getLng()),max.getSpeed());
            }
        }
    }

    /**
     * Builds a marker from an inflated layout that shows the speed as text, with a background
     * picked by speed range, and places it at the converted position.
     */
    protected void addSpeedMarker(LatLng latLng,int speed) {

        LatLng desLatLng = AMapUtil.GpsConvertToGD(this, latLng);
        // 自定义速度Marker视图
        View view = View.inflate(this, R.layout.view_marker_speed, null);
        TextView textView = (TextView) view.findViewById(R.id.speed_tv);
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.speed_layout);
        textView.setText(speed+"");
        // The bucket edges are the same as for the track colors; a speed of 65, for example, falls
        // in (60,70] and gets ic_speed6_bg.
        if (speed <= 20) {
            layout.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_speed1_bg));
        }
        if (speed <= 30 && speed > 20) {
            layout.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_speed2_bg));
        }
        if (speed <= 40 && speed > 30) {
            layout.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_speed3_bg));
        }
        if (speed <= 50 && speed > 40) {
            layout.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_speed4_bg));
        }
        if (speed <= 60 && speed > 50) {
            layout.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_speed5_bg));
        }
        if (speed <= 70 && speed > 60) {
            layout.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_speed6_bg));
        }
        if (speed > 70) {
            layout.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_speed7_bg));
        }

        // The anchor (0.5, 1) puts the bottom centre of the view on the point.
        MarkerOptions options = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromView(view))
                .position(desLatLng)
                .anchor(0.5f, 1)
                .infoWindowEnable(false)
                .draggable(true);
        if (options != null) {
            aMap.addMarker(options);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_all_tv:
                // Sets the first mRides.size() flags to true, then passes both lists to the
                // adapter so every checkbox is redrawn.
                for (int i = 0; i < mRides.size(); i++) {
                    mCheckList.set(i, true);
                }
                mAdapter.setDataChanged(mRides, mCheckList);
                break;
            case R.id.edit_delete_tv:
                List<Integer> ids = new ArrayList<>();
                int length = mCheckList.size();
                // The loop runs backwards so that removing index i does not shift any index not
                // yet visited; for flags [true,false,true], index 2 is removed, then index 0, and
                // the ids are collected in that reverse order.
                for (int i = length - 1; i >=0 ; i--) {
                    if (mCheckList.get(i)){
                        ids.add(mRides.get(i).getId());
                        mCheckList.remove(i);
                        mRides.remove(i);
                    }
                }
                // The local lists are already trimmed and shown before the server answers; a
                // successful reply then reloads page 1.
                deleteOrbit(ids);
                mAdapter.setDataChanged(mRides, mCheckList);
                mEditLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of the back key finishes the activity; every other key returns
        // false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {

            finish();

            return true;
        }
        return false;
    }
}
