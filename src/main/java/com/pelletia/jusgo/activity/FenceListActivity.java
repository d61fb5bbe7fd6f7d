/*
 * Shows the single electronic fence stored for one bike, both on a map and in a panel, and lets
 * the user create, edit or delete it. The bike id comes from the launching Intent's "bike_id"
 * extra. getFence fetches the fence and parses it into mFence and mJson. It then shows either the
 * fence panel or the empty image with a "create" menu. showFence draws a centre marker and a
 * circle and animates the camera to them, while deleteFence sends the fence id and returns the
 * screen to the empty state. The MapView receives each lifecycle call forwarded from the matching
 * activity callback.
 */
package com.pelletia.jusgo.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.pelletia.jusgo.R;
import com.pelletia.jusgo.adapter.FenceAdapter;
import com.pelletia.jusgo.http.okhttp.NetRequest;
import com.pelletia.jusgo.http.okhttp.callback.NetResponse;
import com.pelletia.jusgo.http.okhttp.callback.NetResponseListener;
import com.pelletia.jusgo.http.okhttp.utils.MyPreference;
import com.pelletia.jusgo.manager.UIHelper;
import com.pelletia.jusgo.model.Fence;
import com.pelletia.jusgo.util.AMapUtil;
import com.pelletia.jusgo.util.LoginUtil;
import com.pelletia.jusgo.util.NetUtil;
import com.pelletia.jusgo.util.ToastUtil;
import com.pelletia.jusgo.view.SwipyRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity passes itself to changeCamera as the animation callback, which is why it implements
 * AMap.CancelableCallback.
 */
public class FenceListActivity extends BaseActivity implements View.OnClickListener, AMap.CancelableCallback {

    private SwipyRefreshLayout mSwipeLayout;

    private RecyclerView mFenceRv;

    private MapView mMapView = null;
    private AMap aMap = null;

    private int offset = 1, count = 10;

    private FenceAdapter mAdapter;

    private List<Fence> mFences = new ArrayList<>();
    private LinearLayout mFenceLayout;

    /**
     * Holds the fence parsed from the last successful response with a nonzero amount; showFence
     * and deleteFence read its id, position, type and radius.
     */
    private Fence mFence ;

    private LatLng mCenterLatlng;

    private boolean isFirstLoc = true;
    private Marker mCenterMarker;
    /**
     * Kept so getFence can remove the previously drawn circle before it reloads.
     */
    private Circle mCircle;

    /**
     * -1 means the Intent carried no bike id, and in that case getFence sends no request.
     */
    private int mBikeId = -1;
    /**
     * The raw "fence" object from the response, passed as a string to the edit screen in onClick.
     */
    private JSONObject mJson;
    private ImageView mNoImg;
    private TextView mUpdataTv;
    private TextView mDeleteTv;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fence_new);
        mMapView = (MapView) findViewById(R.id.fence_map);
        // The MapView needs its own onCreate with the saved state before initMap calls getMap on
        // it.
        mMapView.onCreate(savedInstanceState);

        initTop();
        // onResume runs after onCreate and also calls getFence, so the fence is reloaded whenever
        // the user returns from the create or edit screen.
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
        getFence();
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

    private void initView(){
        mTitletv.setText("电子围栏");
        mMenuTv.setText("新建");
        mMenuTv.setVisibility(View.VISIBLE);
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mSwipeLayout = (SwipyRefreshLayout) findViewById(R.id.swipeLayout);
        mFenceRv = (RecyclerView) findViewById(R.id.fence_rv);

        mFenceLayout = (LinearLayout) findViewById(R.id.layout_fence);
        mNoImg = (ImageView) findViewById(R.id.no_img);
        mUpdataTv = (TextView) findViewById(R.id.updata_tv);
        mDeleteTv = (TextView) findViewById(R.id.delete_tv);
        // Both the fence panel and the empty image start hidden until a response decides which one
        // to show.
        mFenceLayout.setVisibility(View.GONE);
        mNoImg.setVisibility(View.GONE);
        mDeleteTv.setOnClickListener(this);
        mUpdataTv.setOnClickListener(this);
        mMenuTv.setOnClickListener(this);

        initMap();
        getFence();
    }

    /**
     * 初始化map
     */
    private void initMap(){
        // getMap is called only once, and the same AMap instance is reused for every overlay and
        // camera change.
        if (aMap == null) {
            aMap = mMapView.getMap();
        }
        aMap.getUiSettings().setZoomControlsEnabled(false);
    }

    /**
     *  des:切换地图中心点
     */
    private void changeCamera(CameraUpdate update, AMap.CancelableCallback callback) {
        // Animates over 600 ms, and the callback then receives either onFinish or onCancel.
        aMap.animateCamera(update, 600L, callback);
    }

    /**
     * 获取车辆的电子围栏
     */
    private void getFence(){
        if(mCircle != null){
            mCircle.remove();
        }
        // The id is read from the Intent on every call, so each reload queries the same bike.
        mBikeId = getIntent().getIntExtra("bike_id", -1);
        if(mBikeId != -1){
            NetUtil.checkNetwork(this);
            showProgressDialog(getString(R.string.dialog_search));

            // GET request with the stored token in the headers and 10 second connect and read
            // timeouts.
            NetRequest.get()
                    .url("https://api.bikeapp.example/v1/fence?bike_id=" + mBikeId)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                    .addHeader("Bundle", "com.pelletia.jusgo")
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try {
                                // Status 200 means success; for any other status the raw body is
                                // passed to LoginUtil.login.
                                int status = new JSONObject(result).getInt("status");
                                if (status == 200){
                                    int amount = new JSONObject(result).getInt("amount");
                                    // An amount of 0 means the bike has no fence. Otherwise the
                                    // "fence" object is kept both as raw JSON and as a Fence
                                    // parsed by fastjson.
                                    if (amount != 0){
                                        mJson = new JSONObject(result).getJSONObject("fence");
                                        mFence = com.alibaba.fastjson.JSONObject.parseObject(mJson.toString(), Fence.class);
                                        showFence();
                                        mNoImg.setVisibility(View.GONE);
                                        mFenceLayout.setVisibility(View.VISIBLE);
                                        // While a fence is shown the create menu is hidden; it is
                                        // shown again with the "新建" text when there is none.
                                        mMenuTv.setVisibility(View.GONE);
                                    }else {
                                        mNoImg.setVisibility(View.VISIBLE);
                                        mFenceLayout.setVisibility(View.GONE);
                                        mMenuTv.setVisibility(View.VISIBLE);
                                        mMenuTv.setText("新建");
                                    }
                                }else {
                                    LoginUtil.login(FenceListActivity.this, result);
                                }

                            } catch (Exception e) {
                                // Parse errors are only printed, and the progress dialog is still
                                // dismissed below.
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(FenceListActivity.this, R.string.error_msg);
                            dismissProgressDialog();
                        }
                    });
        }
    }

    /**
     * 显示电子围栏
     */
    private void showFence(){
        // Removes every overlay, including the previous marker and circle, before the fence is
        // redrawn.
        aMap.clear();
        LatLng curLatlng = new LatLng(mFence.getLat(), mFence.getLng());
        // The stored coordinates go through AMapUtil.GpsConvertToGD, and the converted point is
        // used for the marker, the circle and the camera.
        LatLng deslatlng = AMapUtil.GpsConvertToGD(this, curLatlng);
        // Only fence_type 3 is drawn, so for any other type the map stays empty after clear().
        if (mFence.getFence_type() == 3){
            MarkerOptions markerOption = new MarkerOptions()
                    .position(deslatlng)
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                            R.drawable.ic_fence_location)))
                    .anchor(0.5f, 0.5f)
                    .draggable(false).setFlat(true);
            mCenterMarker = aMap.addMarker(markerOption);
            // The circle takes the converted centre and the fence radius, which AMap treats as
            // metres, and draws a dotted outline.
            mCircle = aMap.addCircle(new CircleOptions()
                    .center(deslatlng).setStrokeDottedLineType(AMapPara.DOTTEDLINE_TYPE_CIRCLE)
                    .radius(mFence.getRadius())
                    .fillColor(ContextCompat.getColor(this, R.color.color_fence))
                    .strokeColor(ContextCompat.getColor(this, R.color.color_marker))
                    .strokeWidth(3));
            // Zoom 13 with no tilt or bearing, centred on the fence.
            changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(deslatlng, 13, 0, 0)), this);
        }
    }

    /**
     * 计算从给定点出发，沿给定角度(度)移动给定距离(约111每纬度)后的坐标
     */
    public static LatLng getLatlng(float mDistance, LatLng mLantLng, double mAngle){
        // Latitude shifts by d·cos(angle)/111 and longitude by d·sin(angle)/(111·cos(lat)). For
        // example, d=1.11 and angle 0 add 0.01 to the latitude and nothing to the longitude. At
        // latitude 60 with angle 90, the same d adds 1.11/55.5 = 0.02 to the longitude. Near ±90
        // latitude the divisor approaches zero.
        LatLng newLatlng = new LatLng(mLantLng.latitude + ((mDistance*Math.cos(Math.PI*mAngle/180))/111),
                mLantLng.longitude + ((mDistance*Math.sin(Math.PI*mAngle/180))/(111*Math.cos((Math.PI*mLantLng.latitude/180)))));
        return newLatlng;
    }

    /**
     * 删除电子围栏
     */
    private void deleteFence(){
        // An id of 0 is treated as having no fence to delete, so only a toast is shown and no
        // request is sent.
        if(mFence.getId() == 0 ){
            ToastUtil.showToast(FenceListActivity.this, "删除失败");
        }else {

            NetUtil.checkNetwork(this);
            showProgressDialog(getString(R.string.dialog_delete));
            Map<String, Object> params = new HashMap<>();
            // The fence id goes in the JSON body of the DELETE request, not in the URL.
            params.put("fence_id", mFence.getId());

            NetRequest.delete()
                    .url("https://api.bikeapp.example/v1/fence")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                    .addHeader("Bundle", "com.pelletia.jusgo")
                    .jsonObject(params)
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try {
                                int status = new JSONObject(result).getInt("status");
                                if(status == 200){
                                    // On success the overlays are cleared and the screen switches
                                    // to the empty state with the create menu.
                                    aMap.clear();
                                    mNoImg.setVisibility(View.VISIBLE);
                                    mFenceLayout.setVisibility(View.GONE);
                                    mMenuTv.setVisibility(View.VISIBLE);
                                    mMenuTv.setText("新建");
                                }else {
                                    LoginUtil.login(FenceListActivity.this, result);
                                }
                            } catch (Exception e) {
                                // Unlike getFence, a parse failure here also shows a failure
                                // toast.
                                ToastUtil.showToast(FenceListActivity.this, "删除失败");
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(FenceListActivity.this, R.string.error_msg);
                            dismissProgressDialog();
                        }
                    });
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.updata_tv:  //修改
                // Mode 2 opens the detail screen for editing with the loaded fence JSON, while
                // mode 1 below opens it empty for creation.
                UIHelper.showFenceDetail(this, mBikeId, 2, mJson.toString());
                break;

            case R.id.delete_tv: //删除
                deleteFence();
                break;

            case R.id.tv_menu:  // 创建
                UIHelper.showFenceDetail(this, mBikeId, 1, "");
                break;

            default:
                break;
        }
    }

    /**
     * No work is needed after the camera animation finishes or is cancelled.
     */
    @Override
    public void onFinish() {

    }

    @Override
    public void onCancel() {

    }
}
