/*
 * Lets the user place a circular fence on a map by panning the map under a fixed center marker and
 * choosing a radius with a seek bar, then sends the map center and radius to a fence endpoint. The
 * intent's "type" extra picks the mode: 1 creates a fence, starting from the user's first location
 * fix, and 2 edits an existing fence, starting at the fence passed as JSON in the "fence" extra.
 * The drawn circle is shared state. Map loading, finished camera moves, seek bar drags and
 * showFence each remove the current circle and add a new one. On confirm, the camera target is
 * converted to WGS84 and sent with the radius in meters, by POST for a new fence or PUT for an
 * edit.
 */
package com.pelletia.jusgo.activity;

import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.AMapPara;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.pelletia.jusgo.R;
import com.pelletia.jusgo.http.okhttp.NetRequest;
import com.pelletia.jusgo.http.okhttp.callback.NetResponse;
import com.pelletia.jusgo.http.okhttp.callback.NetResponseListener;
import com.pelletia.jusgo.http.okhttp.utils.MyPreference;
import com.pelletia.jusgo.model.Fence;
import com.pelletia.jusgo.util.AMapUtil;
import com.pelletia.jusgo.util.LoginUtil;
import com.pelletia.jusgo.util.NetUtil;
import com.pelletia.jusgo.util.ToastUtil;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves as its own location listener, as the callback for camera animations, and as the click
 * listener for the four zoom-level buttons.
 */
public class FenceDetailActivity extends BaseActivity implements AMap.OnMyLocationChangeListener, AMap.CancelableCallback,View.OnClickListener {
    /**
     * 地图相关
     */
    private MapView mMapView = null;
    /**
     * Map controller taken from mMapView in initMap. All drawing and camera moves go through it,
     * so it must be set before the seek bar, the buttons or showFence use it.
     */
    private AMap aMap = null;
    /**
     * Pinned to a screen pixel rather than a coordinate, so it stays at the view center while the
     * map pans beneath it.
     */
    private Marker mCenterMarker;
    /**
     * The fence circle currently drawn. Each redraw removes this instance before adding a new one,
     * so these paths never leave two circles on the map.
     */
    private Circle mCircle;
    /**
     * Cleared after the first non-null location fix, so only that fix moves the camera.
     */
    private boolean isFirstLoc = true;
    /**
     * Zoom level applied by onClick. It starts at 13, which matches the third button and the zoom
     * used when centering on a location or a fence.
     */
    private int mLevel =13;
    /**
     * Camera target captured once, when the marker is first added; it is used only to compute the
     * marker's pixel position.
     */
    private LatLng mCenterLatlng;
    private IndicatorSeekBar mSeekbar;
    private TextView mLevel1Tv;
    private TextView mLevel2Tv;
    private TextView mLevel3Tv;
    private TextView mLevel4Tv;
    /**
     * Fence radius in kilometers, taken from the seek bar. It is multiplied by 1000 both for
     * drawing and for upload, so 2f means a 2000 m circle and a radius of 2000.0 sent.
     */
    private float mSize = 2f;
    //type = 1 创建 2=修改
    private int mType = -1;

    /**
     * The MapView must receive onCreate before initView runs, because initView calls initMap,
     * which reads the map from mMapView.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fence_detail);
        //获取地图控件引用
        mMapView = (MapView) findViewById(R.id.fence_map);
        //在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，创建地图
        mMapView.onCreate(savedInstanceState);
        // Runs before initView, which sets text, visibility and listeners on mTitletv, mBackImg
        // and mMenuTv.
        initTop();
        initView();
    }
    /**
     * 初始化
     */
    private void initMap() {
        //初始化地图控制器对象
        if (aMap == null) {
            // The controller is fetched only once; later calls reuse the same instance.
            aMap = mMapView.getMap();
        }
        //设置定位监听
        aMap.setOnMyLocationChangeListener(this);
        //定位的小图标
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // This style draws the location dot without recentering the map on each 10 s update. Only
        // onMyLocationChange moves the camera, and only once, so the user can pan freely after the
        // first fix.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
        // 设置连续定位模式下的定位间隔，只在连续定位模式下生效，单次定位模式下不会生效。单位为毫秒
        myLocationStyle.interval(10000);
        myLocationStyle.showMyLocation(true);
        aMap.setMyLocationStyle(myLocationStyle);
        //不显示默认定位按钮
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        //不显示缩放按钮
        aMap.getUiSettings().setZoomControlsEnabled(false);
        // Panning is how the fence center is chosen, so scroll gestures must stay enabled.
        aMap.getUiSettings().setScrollGesturesEnabled(true);
        //显示定位层并且可以触发定位
        aMap.setMyLocationEnabled(true);

        //地图加载完成监听
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                // When the map has loaded, the center marker is placed. In create mode a 2000 m
                // circle is also drawn at the camera target, which matches the initial mSize of 2
                // km.
                addCenterToMap();
                if (mType == 1) {
                    LatLng center = aMap.getCameraPosition().target;
                    if (mCircle != null) {
                        mCircle.remove();
                    }
                    mCircle = aMap.addCircle(new CircleOptions()
                            .center(center)
                            .setStrokeDottedLineType(AMapPara.DOTTEDLINE_TYPE_CIRCLE)
                            .radius(2000)
                            .fillColor(ContextCompat.getColor(FenceDetailActivity.this, R.color.color_fence))
                            .strokeColor(ContextCompat.getColor(FenceDetailActivity.this, R.color.color_marker))
                            .strokeWidth(3f));
                }
            }
        });
        //相机状态监听
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // The circle is removed while the camera is moving and is not redrawn here. It
                // reappears at the new target in onCameraChangeFinish.
                if (mCircle != null) {
                    mCircle.remove();
                }
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Redraws the circle at the final camera target with the current seek bar radius.
                // For example, mSize 1.5 gives a 1500 m circle centered under the marker.
                if (mCircle != null) {
                    mCircle.remove();
                }
                // 绘制一个圆形
                mCircle = aMap.addCircle(new CircleOptions()
                        .center(cameraPosition.target)
                        .setStrokeDottedLineType(AMapPara.DOTTEDLINE_TYPE_CIRCLE)
                        .radius(mSize * 1000)
                        .fillColor(ContextCompat.getColor(FenceDetailActivity.this, R.color.color_fence))
                        .strokeColor(ContextCompat.getColor(FenceDetailActivity.this, R.color.color_marker))
                        .strokeWidth(3f));
            }
        });
    }

    /**
     * 销毁界面
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Forwarded after super.onDestroy so the map view can release its resources along with the
        // activity.
        mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView.onResume ()，重新绘制加载地图
        mMapView.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView.onPause ()，暂停地图的绘制
        mMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，保存地图当前的状态
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * 初始化界面
     */
    private void initView() {
        // The mode is read first because initMap's load callback, the confirm button and the edit
        // branch below all test mType. A missing extra gives -1, and then confirming does nothing.
        mType = getIntent().getIntExtra("type", -1);
        mTitletv.setText("电子围栏");
        mTitletv.setVisibility(View.VISIBLE);
        // Tapping the title closes the screen, the same as the back icon.
        mTitletv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mMenuTv.setText("确认");
        mMenuTv.setVisibility(View.VISIBLE);
        mLevel1Tv = (TextView) findViewById(R.id.level1_tv);
        mLevel2Tv = (TextView) findViewById(R.id.level2_tv);
        mLevel3Tv = (TextView) findViewById(R.id.level3_tv);
        mLevel4Tv = (TextView) findViewById(R.id.level4_tv);
        mSeekbar = (IndicatorSeekBar) findViewById(R.id.size_seekbar);
        // Dragging redraws the circle live at the current camera target. progressFloat becomes
        // mSize in kilometers, so 3.2 on the bar draws a 3200 m circle and later uploads 3200.0.
        mSeekbar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (mCircle != null) {
                    mCircle.remove();
                }
                mSize = seekParams.progressFloat;
                mCircle = aMap.addCircle(new CircleOptions()
                        .center(aMap.getCameraPosition().target)
                        .setStrokeDottedLineType(AMapPara.DOTTEDLINE_TYPE_CIRCLE)
                        .radius(mSize * 1000)
                        .fillColor(ContextCompat.getColor(FenceDetailActivity.this, R.color.color_fence))
                        .strokeColor(ContextCompat.getColor(FenceDetailActivity.this, R.color.color_marker))
                        .strokeWidth(3f));
            }

            // Touch start and stop need no work, because onSeeking already keeps mSize and the
            // circle current.
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });
        // initMap must run before showFence, because showFence animates the camera and draws
        // through aMap.
        initMap();
        initListener();
        if (mType == 2) {
            showFence();
        }
    }

    /**
     * Edit mode: parses the fence JSON into a Fence, sets the seek bar from its radius, converts
     * the stored coordinates with AMapUtil.GpsConvertToGD, and animates the camera there at zoom
     * 13 over 600 ms. It also draws a circle at that point right away.
     */
    private void showFence() {
        String fenceStr = getIntent().getStringExtra("fence");
        // An empty extra skips everything below. The map then stays where it was, because in edit
        // mode location fixes do not move the camera.
        if (!fenceStr.equals("")) {
            Fence fence = JSONObject.parseObject(fenceStr, Fence.class);
            // The radius is stored in meters and the bar works in kilometers, so 1500 becomes
            // 1.5f. The float divisor keeps the fraction.
            float size = fence.getRadius() / 1000.0f;
            mSeekbar.setProgress(size);
            LatLng latLng = AMapUtil.GpsConvertToGD(this, new LatLng(fence.getLat(), fence.getLng()));
            changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 13, 0, 0)), this);
            if (mCircle != null) {
                mCircle.remove();
            }
            mCircle = aMap.addCircle(new CircleOptions()
                    .center(latLng)
                    .setStrokeDottedLineType(AMapPara.DOTTEDLINE_TYPE_CIRCLE)
                    .radius(2000)
                    .fillColor(ContextCompat.getColor(FenceDetailActivity.this, R.color.color_fence))
                    .strokeColor(ContextCompat.getColor(FenceDetailActivity.this, R.color.color_marker))
                    .strokeWidth(3f));
        }
    }

    private void initListener() {
        mLevel1Tv.setOnClickListener(this);
        mLevel2Tv.setOnClickListener(this);
        mLevel3Tv.setOnClickListener(this);
        mLevel4Tv.setOnClickListener(this);
        // The confirm button dispatches by mode. Any mType other than 1 or 2 sends nothing.
        mMenuTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mType == 1) {
                    createFence();
                } else if (mType == 2) {
                    updateFence();
                }
            }
        });
    }

    /**
     * 在地图上添加中心图标
     */
    private void addCenterToMap() {
        // The marker is created only once; the guard keeps repeated load callbacks from stacking
        // markers.
        if (mCenterMarker == null) {
            mCenterMarker = aMap.addMarker(new MarkerOptions().zIndex(2f)
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_fence_location)));
            // Centers the icon on its position, so the icon's middle marks the fence center rather
            // than its corner.
            mCenterMarker.setAnchor(0.5f, 0.5f);

            mCenterLatlng = aMap.getCameraPosition().target;

            // Converts the camera target to screen pixels. Fixing the marker to that pixel keeps
            // it over whatever point the camera targets, which is the point later uploaded.
            Point screenPosition = aMap.getProjection().toScreenLocation(mCenterLatlng);
            mCenterMarker.setPositionByPixels(screenPosition.x,
                    screenPosition.y);

            mCenterMarker.setClickable(false);
        }
    }
    /**
     * Programmatic camera moves animate over 600 ms. The callback passed here is this activity,
     * whose onFinish and onCancel do nothing.
     */
    private void changeCamera(CameraUpdate update, AMap.CancelableCallback callback) {
        aMap.animateCamera(update, 600, callback);
    }
    /**
     * 定位变化回调函数
     */
    @Override
    public void onMyLocationChange(Location location) {
        // Null fixes are ignored and leave isFirstLoc set, so a later valid fix can still recenter
        // the map.
        if (location != null) {
            LatLng mUserll = new LatLng(location.getLatitude(), location.getLongitude());//定位到的坐标
            // Only the first fix in create mode recenters the map, at zoom 13. Edit mode keeps the
            // fence's position, and later fixes do not pull the camera away while the user pans.
            if (isFirstLoc && mType == 1) {
                if (aMap != null) {
                    //地图移动到定位到的位置
                    changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mUserll, 13, 0, 0)), this);
                }
                // Cleared even when aMap is null, so at most one fix is ever used for centering.
                isFirstLoc = false;//设置为false表示已经定位过了
            }
        }
    }

    /**
     * Nothing to do when an animation completes or is cancelled. Redrawing is handled by the
     * camera change listener.
     */
    @Override
    public void onFinish() {

    }

    @Override
    public void onCancel() {

    }

    /**
     * 更新围栏
     */
    private void updateFence() {
        // The bike comes from the intent. If it is missing (-1), a toast is shown and no request
        // is sent.
        int bikeId = getIntent().getIntExtra("bike_id", -1);
        if (bikeId == -1) {
            ToastUtil.showToast(this, "失败");
            return;
        }
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_create));
        // The fence center is the current camera target, which is the point under the center
        // marker. It is converted to WGS84 before it is sent.
        LatLonPoint latLonPoint = AMapUtil.toWGS84Point(aMap.getCameraPosition().target.latitude, aMap.getCameraPosition().target.longitude);
        Map<String, Object> params = new HashMap<>();
        params.put("bike_id", bikeId);
        params.put("fence_type",3);
        params.put("lng", latLonPoint.getLongitude());
        params.put("lat", latLonPoint.getLatitude());
        // The radius is sent in meters as a float; for example, mSize 2.5 is sent as 2500.0.
        params.put("radius", mSize * 1000);
        // PUT with a JSON body, the stored token header and 10 s connect and read timeouts. The
        // callbacks below handle the response.
        NetRequest.put().url("https://api.bikeapp.example/v1/fence").addHeader("Content-Type", "application/json").addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken()).addHeader("Bundle", "com.pelletia.jusgo").jsonObject(params)
                .build().connTimeOut(10000).readTimeOut(10000).execute(new NetResponseListener() {
            @Override
            public void onSuccess(NetResponse netResponse) {
                // onSuccess means the request returned a response body; the body's status field
                // decides the outcome. A status of 200 closes the screen, and any other value
                // passes the raw body to LoginUtil.login.
                String result = netResponse.getResult().toString();
                try {
                    org.json.JSONObject responseObject = new org.json.JSONObject(result);
                    int status = responseObject.getInt("status");
                    if (status == 200) {
                        finish();
                    } else {
                        LoginUtil.login(FenceDetailActivity.this, result);
                    }
                } catch (Exception e) {
                    ToastUtil.showToast(FenceDetailActivity.this, "修改失败");
                    e.printStackTrace();
                }
                // Placed after the try/catch, so the progress dialog is dismissed on every
                // onSuccess path, including parse errors.
                dismissProgressDialog();
            }

            @Override
            public void onFailed(NetResponse netResponse) {
                // Transport failures show a generic error and dismiss the dialog, leaving the
                // screen open for a retry.
                ToastUtil.showToast(FenceDetailActivity.this, getString(R.string.error_msg));
                dismissProgressDialog();
            }
        });

    }

    /**
     * 创建围栏
     */
    private void createFence() {
        // Mirrors updateFence with the same parameters, but sends a POST and shows a success toast
        // before closing.
        int bikeId = getIntent().getIntExtra("bike_id", -1);
        if (bikeId == -1) {
            ToastUtil.showToast(this, "创建失败");
            return;
        }
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_create));
        LatLonPoint latLonPoint = AMapUtil.toWGS84Point(aMap.getCameraPosition().target.latitude, aMap.getCameraPosition().target.longitude);
        Map<String, Object> params = new HashMap<>();
        params.put("bike_id", bikeId);
        params.put("fence_type",3);
        params.put("lng", latLonPoint.getLongitude());
        params.put("lat", latLonPoint.getLatitude());
        params.put("radius", mSize * 1000);
        NetRequest.post().url("https://api.bikeapp.example/v1/fence").addHeader("Content-Type", "application/json").addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken()).addHeader("Bundle", "com.pelletia.jusgo").jsonObject(params)
                .build().connTimeOut(10000).readTimeOut(10000).execute(new NetResponseListener() {
            @Override
            public void onSuccess(NetResponse netResponse) {
                String result = netResponse.getResult().toString();
                try {
                    org.json.JSONObject responseObject = new org.json.JSONObject(result);
                    int status = responseObject.getInt("status");
                    // Only a status of 200 counts as created. Other statuses go to LoginUtil.login
                    // with the raw body, as in updateFence.
                    if (status == 200) {
                        ToastUtil.showToast(FenceDetailActivity.this,"创建成功");
                        finish();
                    } else {
                        LoginUtil.login(FenceDetailActivity.this, result);
                    }
                } catch (Exception e) {
                    ToastUtil.showToast(FenceDetailActivity.this, "创建失败");
                    e.printStackTrace();
                }
                // Dismissed on every onSuccess path, including when parsing throws.
                dismissProgressDialog();
            }

            @Override
            public void onFailed(NetResponse netResponse) {
                ToastUtil.showToast(FenceDetailActivity.this, getString(R.string.error_msg));
                dismissProgressDialog();
            }
        });

    }

    /**
     * The four level buttons set zoom 5, 10, 13 and 17, from first to fourth. Each highlights its
     * own background and resets the others; the fourth button uses the bottom shapes and the rest
     * use the middle shapes.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.level1_tv:
                mLevel = 5;
                mLevel1Tv.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle_on));
                mLevel2Tv.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle));
                mLevel3Tv.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle));
                mLevel4Tv.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_bottom));
                break;
            case R.id.level2_tv:
                mLevel = 10;
                mLevel1Tv.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle));
                mLevel2Tv.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle_on));
                mLevel3Tv.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle));
                mLevel4Tv.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_bottom));
                break;
            case R.id.level3_tv:
                mLevel = 13;
                mLevel1Tv.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle));
                mLevel2Tv.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle));
                mLevel3Tv.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle_on));
                mLevel4Tv.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_bottom));
                break;
            case R.id.level4_tv:
                mLevel = 17;
                mLevel1Tv.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle));
                mLevel2Tv.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle));
                mLevel3Tv.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle));
                mLevel4Tv.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_bottom_on));
                break;
        }
        // Applied after the switch, so a click from an unlisted id re-applies the previous level.
        // moveCamera jumps without animation and keeps the same center.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(mLevel));
    }
}
