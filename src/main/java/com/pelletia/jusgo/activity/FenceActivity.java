/*
 * Lets the user view, draw, change and delete a polygon fence for one bike on the map. onCreate
 * sets up the map and buttons, then getFence loads the saved fence and showFence draws it as
 * draggable vertex markers with a filled polygon. The user adds vertices at a pin fixed to the
 * screen centre, and drawOverlay redraws the polygon from the markers list. The create, update and
 * delete requests run only after showDialog confirms them, and their results switch the button and
 * menu labels that onClick reads to decide what the next tap does. A single location fix places
 * the user's own marker and centres the camera once.
 */
package com.pelletia.jusgo.activity;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.pelletia.jusgo.R;
import com.pelletia.jusgo.http.okhttp.NetRequest;
import com.pelletia.jusgo.http.okhttp.callback.NetResponse;
import com.pelletia.jusgo.http.okhttp.callback.NetResponseListener;
import com.pelletia.jusgo.http.okhttp.utils.MyPreference;
import com.pelletia.jusgo.model.Fence;
import com.pelletia.jusgo.model.Lnglat;
import com.pelletia.jusgo.util.AMapUtil;
import com.pelletia.jusgo.util.DeviceUtil;
import com.pelletia.jusgo.util.LoginUtil;
import com.pelletia.jusgo.util.NetUtil;
import com.pelletia.jusgo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FenceActivity extends BaseActivity implements View.OnClickListener, LocationSource,
        GeocodeSearch.OnGeocodeSearchListener, AMapLocationListener, AMap.CancelableCallback {

    private MapView mMapView = null;
    /**
     * Polygon drawn from the current vertices; replaced on every redraw and removed before a
     * reload or after a delete.
     */
    private Polygon mOverlay;
    private AMap aMap = null;
    /**
     * Vertex markers in drawing order; the polygon and the coordinates sent to the server are both
     * built from their current positions.
     */
    private List<Marker> markers = new ArrayList<Marker>();
    private Marker mUserMarker;
    /**
     * Pin fixed at the screen centre; addCenterToMap only creates it while this is null, so code
     * that clears the map must null it first.
     */
    private Marker mCenterMarker;
    private LatLng mCenterLatlng;
    private AMapLocationClient mLocationClient = null;//定位发起端
    private AMapLocationClientOption mLocationOption = null;//定位参数
    private OnLocationChangedListener mListener;//定位监听器
    private UiSettings mUiSettings;
    /**
     * Last successful location fix; stays null until one arrives, and the location button checks
     * for that.
     */
    private LatLng mUserll;
    /**
     * Server id of the shown fence; the int default 0 means none is known, and deleteFence refuses
     * to run then.
     */
    private int mFenceId;
    private Button mAddBtn;
    private Button mEditBtn;
    private Button mCreateBtn;
    /**
     * Used only by getAddress, which makes a fresh search object on each call.
     */
    private GeocodeSearch geocoderSearch;

    /**
     * 是否首次定位，首次定位时将地图移到当前位置
     */
    private boolean isFirstLoc = true;
    /**
     * Reverse-geocoding helper set up in initMap with this activity as its listener.
     */
    private GeocodeSearch mGeocoderSearch;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fence);

        mMapView = (MapView) findViewById(R.id.fence_mapview);
        // The MapView must receive the activity's lifecycle calls (here and in onResume, onPause,
        // onSaveInstanceState and onDestroy) or it won't render or free its resources.
        mMapView.onCreate(savedInstanceState);// 此方法必须重写

        initTop();
        initView();
    }

    /**
     * Wires the title, the back arrow and every button to onClick, then sets up the map before
     * getFence starts the first load.
     */
    private void initView() {
        mTitletv.setText("电子围栏");
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mAddBtn = (Button) findViewById(R.id.add_btn);
        mEditBtn = (Button) findViewById(R.id.edit_btn);
        mCreateBtn = (Button) findViewById(R.id.create_btn);

        mAddBtn.setOnClickListener(this);
        mEditBtn.setOnClickListener(this);
        mCreateBtn.setOnClickListener(this);
        mMenuTv.setOnClickListener(this);
        findViewById(R.id.refresh_btn).setOnClickListener(this);
        findViewById(R.id.location_btn).setOnClickListener(this);

        initMap();
        getFence();
    }

    /**
     * 获取电子围栏数据
     */
    private void getFence() {
        // Removes the previous polygon so a refresh doesn't stack a second copy on the map.
        if (mOverlay != null)
            mOverlay.remove();

        // Without a bike id passed in the intent (default -1) nothing is requested and the map
        // stays empty.
        int id = getIntent().getIntExtra("bike_id", -1);
        if (id != -1) {
            NetUtil.checkNetwork(FenceActivity.this);
            showProgressDialog(getString(R.string.dialog_search));
            NetRequest.get()
                    .url("https://api.fleet-service.example/v1/fence?bike_id=" + id)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(FenceActivity.this).getToken())
                    .addHeader("Bundle", "com.pelletia.jusgo")
                    .build()
                    .connTimeOut(10 * 1000)
                    .readTimeOut(10 * 1000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String result = response.getResult().toString();
                            try {
                                // The body is parsed again for each field. A status other than 200
                                // passes the raw body to LoginUtil.login, and any parse error is
                                // only printed.
                                if (new JSONObject(result).getInt("status") == 200) {
                                    int amount = new JSONObject(result).getInt("amount");
                                    // An amount of 0 means the bike has no fence yet, so only the
                                    // create button is left showing.
                                    if (amount != 0) {
                                        mCreateBtn.setVisibility(View.GONE);
                                        JSONObject json = new JSONObject(result).getJSONObject("fence");//更多信息
                                        Fence fence = com.alibaba.fastjson.JSONObject.parseObject(json.toString(), Fence.class);//解析以及数据装配
                                        showFence(fence);
                                    } else {
                                        mCreateBtn.setVisibility(View.VISIBLE);
                                        mEditBtn.setVisibility(View.GONE);
                                        mAddBtn.setVisibility(View.GONE);
                                    }
                                } else {
                                    LoginUtil.login(FenceActivity.this, result);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Sits after the try/catch so the progress dialog closes even when
                            // parsing fails.
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse response) {
                            ToastUtil.showToast(FenceActivity.this, R.string.error_msg);
                            dismissProgressDialog();
                        }
                    });
        }
    }

    /**
     * 地图上画出围栏
     *
     * @param fence
     */
    private void showFence(Fence fence) {
        // clear() also removes the user marker and the centre pin, so the pin is re-added right
        // after.
        aMap.clear();
        // clear() 已移除中心点Marker，需重新添加
        mCenterMarker = null;
        addCenterToMap();
        // Kept so that a later delete can name this fence.
        mFenceId = fence.getId();
        mAddBtn.setVisibility(View.GONE);
        mEditBtn.setVisibility(View.GONE);
        mMenuTv.setText("修改");
        mMenuTv.setVisibility(View.VISIBLE);
        // Starts a fresh vertex list; new vertices added in edit mode are appended after the
        // loaded ones.
        markers = new ArrayList<>();

        List<Lnglat> extra = fence.getExtra();
        LatLng[] pts = new LatLng[extra.size()];
        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromResource(R.drawable.ic_fence_bound);
        // 调整可视区域
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (int i = 0; i < extra.size(); i++) {
            // Stored points are GPS coordinates and are converted to the map's own coordinate
            // system before drawing. The reverse conversion happens before sending in createFence
            // and updateFence.
            LatLng point = AMapUtil.GpsConvertToGD(FenceActivity.this,new LatLng(extra.get(i).getLat(), extra
                    .get(i).getLng()));
            pts[i] = point;
            boundsBuilder.include(point);

            // Vertices are draggable. drawOverlay reads their positions again, so a moved vertex
            // shows in the polygon at the next redraw and in the next upload.
            MarkerOptions option = new MarkerOptions()
                    .position(point)
                    .icon(bitmap)
                    .draggable(true);

            Marker marker = aMap.addMarker(option);
            markers.add(marker);
        }
        PolygonOptions polygonOption = new PolygonOptions()
                .add(pts)
                .strokeWidth(3) // 多边形的边框
                .strokeColor(ContextCompat.getColor(this, R.color.color_marker))
                .fillColor(ContextCompat.getColor(this, R.color.color_fence));// 多边形的填充色
        mOverlay  = aMap.addPolygon(polygonOption);
        // Fits the camera to the fence with 50 dp padding on each of the four sides. For example,
        // on a density of 3 each side gets 150 px.
        aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(), DeviceUtil
                .dp2px(FenceActivity.this, 50), DeviceUtil
                .dp2px(FenceActivity.this, 50), DeviceUtil
                .dp2px(FenceActivity.this, 50), DeviceUtil
                .dp2px(FenceActivity.this, 50)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The location client may already be gone, because onPause calls deactivate, which
        // destroys it and sets it to null.
        if (null != mLocationClient) {
            /**
             * 如果AMapLocationClient是在当前Activity实例化的，
             * 在Activity的onDestroy中一定要执行AMapLocationClient的onDestroy
             */
            mLocationClient.unRegisterLocationListener(this);
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
        if (null != mLocationClient) {
            mLocationClient.startLocation();
        }
        // Resets the zoom to street level (17) each time the screen comes back.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(17f));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
        if (null != mLocationClient) {
            mLocationClient.unRegisterLocationListener(this);
            mLocationClient.stopLocation();
        }
        // Tears down the location client and drops the map's listener; the map calls activate
        // again to create a new client.
        deactivate();
    }


    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }


    private void initMap() {
        // The AMap is fetched once and reused for all overlays and camera moves.
        if (aMap == null) {
            aMap = mMapView.getMap();
        }
        aMap.getUiSettings().setZoomControlsEnabled(false);

        // Registering this activity as the LocationSource and enabling the location layer is what
        // makes the map call activate.
        aMap.setLocationSource(this);// 设置定位监听
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false

        //初始化地理编码搜索
        mGeocoderSearch = new GeocodeSearch(this);
        mGeocoderSearch.setOnGeocodeSearchListener(this);

        // The centre pin needs a valid camera target and projection, so it is only placed once the
        // map has finished loading.
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                addCenterToMap();
            }
        });

    }

    /**
     * @description: 添加多边形Marker
     */
    private void addMarker() {
        // A vertex goes wherever the centre pin currently points, so the user pans the map to pick
        // each point. The pin must already exist, which happens once the map has loaded.
        LatLng point = mCenterMarker.getPosition();
        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromResource(R.drawable.ic_fence_bound);

        MarkerOptions option = new MarkerOptions()
                .position(point)
                .icon(bitmap)
                .draggable(true);

        Marker marker = aMap.addMarker(option);
        markers.add(marker);
        drawOverlay();
    }

    /**
     * @description: 用于绘制围栏
     */
    private void drawOverlay() {
        // A polygon needs at least three corners. The first two taps only drop markers, and the
        // third draws the first polygon, for example a triangle from three pans.
        if (markers.size() > 2) {
            if (mOverlay != null)
                mOverlay.remove();
            // Each redraw replaces the old polygon with one built from the current marker
            // positions, in list order.
            LatLng[] pts = new LatLng[markers.size()];
            for (int i = 0; i < markers.size(); i++) {
                pts[i] = markers.get(i).getPosition();
            }
            PolygonOptions polygonOption = new PolygonOptions()
                    .add(pts)
                    .strokeWidth(3) // 多边形的边框
                    .strokeColor(ContextCompat.getColor(this, R.color.color_marker))
                    .fillColor(ContextCompat.getColor(this, R.color.color_fence));// 多边形的填充色
            mOverlay = aMap.addPolygon(polygonOption);
        }
    }

    /**
     * The given text is both the prompt, shown as "确定" + text + "吗？", and the key that picks the
     * action on confirm.
     */
    private void showDialog(final String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.fence_dialog, null);
        builder.setView(view);
        builder.setCancelable(true);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText("确定" + text + "吗？");
        final Button btn_cancel = (Button) view.findViewById(R.id.cancel);
        final Button btn_comfirm = (Button) view.findViewById(R.id.comfirm);
        final AlertDialog dialog = builder.create();
        dialog.show();

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btn_comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The create and delete labels are compared with string resources, and the update
                // case with the literal menu text. Any other text just closes the dialog.
                if (text.equals(getString(R.string.fence_create))) {
                    createFence();
                } else if (text.equals(getString(R.string.fence_delete))) {
                    deleteFence();
                } else if (text.equals("修改")) {
                    updateFence();
                }
            }
        });
    }

    /**
     * @description: 修改围栏信息
     */
    private void updateFence() {
        // The request needs the bike id from the intent; without it the update stops with the same
        // failure toast that create uses.
        int bikeid = getIntent().getIntExtra("bike_id", -1);
        if (bikeid == -1) {
            ToastUtil.showToast(FenceActivity.this, "创建失败");
        } else {
            NetUtil.checkNetwork(FenceActivity.this);
            showProgressDialog(getString(R.string.dialog_create));
            List<Lnglat> list = new ArrayList<>();
            // Each vertex goes back to WGS-84 before sending, as in createFence.
            for (Marker marker : markers) {
                Lnglat lnglat = new Lnglat();
                LatLonPoint p = AMapUtil.toWGS84Point(marker.getPosition().latitude, marker.getPosition().longitude);
                lnglat.setLat(p.getLatitude());
                lnglat.setLng(p.getLongitude());
                list.add(lnglat);
            }
            // The vertex list is sent as a JSON array string inside the lnglats field, not as a
            // nested array. Fence type 2 matches the value createFence sends.
            String lnglats = JSON.toJSONString(list);

            Map<String, Object> params = new HashMap<>();
            params.put("bike_id", bikeid);//车辆id
            params.put("fence_type", 2);//围栏类型
            params.put("lnglats", lnglats);//地点集合
            NetRequest.put()
                    .url("https://api.fleet-service.example/v1/fence")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(FenceActivity.this).getToken())
                    .addHeader("Bundle", "com.pelletia.jusgo")
                    .jsonObject(params)
                    .build()
                    .connTimeOut(10 * 1000)
                    .readTimeOut(10 * 1000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String result = response.getResult().toString();
                            try {
                                if (new JSONObject(result).getInt("status") == 200) {
                                    // Reading the fence object makes a reply without one throw,
                                    // which falls into the catch and shows the failure toast.
                                    new JSONObject(result).getJSONObject("fence");//更多信息
                                    // After a successful save the screen returns to view mode,
                                    // with only the "修改" menu left.
                                    mAddBtn.setVisibility(View.GONE);
                                    mEditBtn.setVisibility(View.GONE);
                                    mMenuTv.setText("修改");
                                    mMenuTv.setVisibility(View.VISIBLE);
                                } else {
                                    LoginUtil.login(FenceActivity.this, result);
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(FenceActivity.this, "创建失败");
                                e.printStackTrace();
                            }

                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse response) {
                            ToastUtil.showToast(FenceActivity.this, R.string.error_msg);
                            dismissProgressDialog();
                        }
                    });
        }
    }

    /**
     * @description: 删除围栏
     */
    private void deleteFence() {
        // 0 means no fence has been loaded or created on this screen yet.
        if (mFenceId == 0) {
            ToastUtil.showToast(FenceActivity.this, "删除失败");
        } else {
            NetUtil.checkNetwork(FenceActivity.this);
            showProgressDialog(getString(R.string.dialog_delete));
            Map<String, Object> params = new HashMap<>();
            params.put("fence_id", mFenceId);
            NetRequest.delete()
                    .url("https://api.fleet-service.example/v1/fence")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(FenceActivity.this).getToken())
                    .addHeader("Bundle", "com.pelletia.jusgo")
                    .jsonObject(params)
                    .build()
                    .connTimeOut(10 * 1000)
                    .readTimeOut(10 * 1000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String result = response.getResult().toString();
                            try {
                                if (new JSONObject(result).getInt("status") == 200) {
                                    // On success the polygon and all vertex markers are cleared,
                                    // and the edit button is relabelled for creating, so the next
                                    // confirm on it posts a new fence.
                                    mOverlay.remove();
                                    for (Marker marker : markers) {
                                        marker.remove();
                                    }
                                    markers = new ArrayList<Marker>();
                                    mAddBtn.setVisibility(View.VISIBLE);
                                    mEditBtn.setVisibility(View.VISIBLE);
                                    mEditBtn.setText(R.string.fence_create);
                                    mMenuTv.setVisibility(View.GONE);
                                } else {
                                    LoginUtil.login(FenceActivity.this, result);
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(FenceActivity.this, "删除失败");
                                e.printStackTrace();
                            }

                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse response) {
                            ToastUtil.showToast(FenceActivity.this, R.string.error_msg);
                            dismissProgressDialog();
                        }
                    });
        }
    }

    /**
     * @description: 创建围栏
     */
    private void createFence() {
        // Same body as updateFence, but sent with POST to make a new fence for the bike.
        int bikeid = getIntent().getIntExtra("bike_id", -1);
        if (bikeid == -1) {
            ToastUtil.showToast(FenceActivity.this, "创建失败");
        } else {
            NetUtil.checkNetwork(FenceActivity.this);
            showProgressDialog(getString(R.string.dialog_create));
            List<Lnglat> list = new ArrayList<>();
            for (Marker marker : markers) {
                Lnglat lnglat = new Lnglat();
                LatLng l = marker.getPosition();
                LatLonPoint p = AMapUtil.toWGS84Point(l.latitude, l.longitude);
                lnglat.setLat(p.getLatitude());
                lnglat.setLng(p.getLongitude());
                list.add(lnglat);
            }
            String lnglats = JSON.toJSONString(list);

            Map<String, Object> params = new HashMap<>();
            params.put("bike_id", bikeid);//车辆id
            params.put("fence_type", 2);//围栏类型
            params.put("lnglats", lnglats);//地点集合
            NetRequest.post()
                    .url("https://api.fleet-service.example/v1/fence")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(FenceActivity.this).getToken())
                    .addHeader("Bundle", "com.pelletia.jusgo")
                    .jsonObject(params)
                    .build()
                    .connTimeOut(10 * 1000)
                    .readTimeOut(10 * 1000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String result = response.getResult().toString();
                            try {
                                if (new JSONObject(result).getInt("status") == 200) {
                                    JSONObject json = new JSONObject(result).getJSONObject("fence");//更多信息
                                    Fence fence = com.alibaba.fastjson.JSONObject.parseObject(json.toString(), Fence.class);//解析以及数据装配
                                    // The returned id is stored so that delete works without
                                    // reloading the fence first.
                                    mFenceId = fence.getId();
                                    mAddBtn.setVisibility(View.GONE);
                                    mEditBtn.setVisibility(View.GONE);
                                    mMenuTv.setText("修改");
                                    mMenuTv.setVisibility(View.VISIBLE);
                                } else {
                                    LoginUtil.login(FenceActivity.this, result);
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(FenceActivity.this, "创建失败");
                                e.printStackTrace();
                            }

                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse response) {
                            ToastUtil.showToast(FenceActivity.this, R.string.error_msg);
                            dismissProgressDialog();
                        }
                    });
        }
    }


    /**
     * 改变地图可视区域
     *
     * @param update
     * @param callback
     */
    private void changeCamera(CameraUpdate update, AMap.CancelableCallback callback) {
        // Animates over 600 ms; the callback methods onFinish and onCancel do nothing here.
        aMap.animateCamera(update, 600, callback);
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        // A client is built only when none exists, so repeated activate calls reuse it until
        // deactivate sets it to null.
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(FenceActivity.this);
            //设置定位参数
            mLocationOption = new AMapLocationClientOption();
            //设置定位时间间隔(毫秒)
            mLocationOption.setInterval(1000 * 10);
            //设置定位监听
            mLocationClient.setLocationListener(FenceActivity.this);
            // 设置为低功耗定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
            //设置为单次定位
            mLocationOption.setOnceLocation(true);
            // 设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            //设置获取地址信息（国家，省，市，区，街道，POIID）
            mLocationOption.setNeedAddress(true);
            // Cached positions are turned off, so the first fix reflects where the device is now.
            mLocationOption.setLocationCacheEnable(false);

            //开始定位
            mLocationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        mListener = null;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        // Nulling the field lets the next activate build a new client instead of reusing a
        // destroyed one.
        mLocationClient = null;
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Fixes that arrive after deactivate has cleared the listener are ignored.
        if (mListener != null && amapLocation != null) {
            if (amapLocation != null
                    && amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                // The fix is drawn with this activity's own marker rather than passed to
                // mListener. Each fix replaces the previous marker.
                mUserll = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                if (mUserMarker != null) {
                    mUserMarker.remove();
                }
                MarkerOptions userOption = new MarkerOptions()
                        .position(mUserll)
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable
                                .ic_location_map)))
                        .draggable(false)
                        .setFlat(true);
                mUserMarker = aMap.addMarker(userOption);

                //设置当前地图显示为当前位置
                if (isFirstLoc) {
                    if (aMap != null) {
                        changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mUserll, 17, 0, 0)),
                                FenceActivity.this);
                    }
                    isFirstLoc = false;
                }
            } else {
                //显示错误信息ErrCode是错误码，errInfo是错误信息
                String errText = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();
                // Failed fixes are only logged, with their error code and message; the user marker
                // and camera stay as they were.
                Log.e("AmapErr", errText);
            }
        }
    }

    /**
     * 往地图上添加一个Marker
     */
    private void addCenterToMap() {
        if (mCenterMarker == null) {
            // zIndex 2 keeps the pin above the vertex markers, and the bottom-centre anchor puts
            // the tip of the icon on the chosen point.
            mCenterMarker = aMap.addMarker(new MarkerOptions().zIndex(2)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_fence_location)));
            mCenterMarker.setAnchor(0.5f, 1.0f);
            // The pin is placed on the camera target's screen pixel, which pins it to the screen
            // centre while the map moves under it; addMarker then reads its map position.
            mCenterLatlng = aMap.getCameraPosition().target;
            Point screenPosition = aMap.getProjection().toScreenLocation(mCenterLatlng);
            mCenterMarker.setPositionByPixels(screenPosition.x, screenPosition.y);
            mCenterMarker.setClickable(false);//不可点击
        }
    }

    //根据经纬度获取地址
    public void getAddress(final LatLonPoint latLonPoint) {
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
        // Searches within 100 m of the point, in the map's coordinate system. The result arrives
        // asynchronously in onRegeocodeSearched, which does nothing with it.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100,GeocodeSearch.AMAP);//第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是gps原生坐标系
        geocoderSearch.getFromLocationAsyn(query);//设置异步逆地理编码请求
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onClick(View view) {
        // The button and menu labels serve as the screen's mode. The create label on the edit
        // button means create mode, a "修改" menu means view mode and a "确认" menu means edit mode.
        switch (view.getId()) {
            case R.id.refresh_btn:
                getFence();
                break;
            case R.id.location_btn:
                // 尚未定位成功时没有可移动到的位置
                if (mUserll != null) {
                    changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mUserll, 17, 0, 0)),
                            FenceActivity.this);
                }
                break;
            case R.id.create_btn:
                // Enters create mode: the add and edit buttons appear, with the edit button
                // labelled for creating.
                mCreateBtn.setVisibility(View.GONE);
                mEditBtn.setVisibility(View.VISIBLE);
                mAddBtn.setVisibility(View.VISIBLE);
                mEditBtn.setText(R.string.fence_create);
                mMenuTv.setVisibility(View.GONE);
                break;
            case R.id.edit_btn:
                // The trimmed label (create or delete) becomes the dialog text and decides which
                // request runs on confirm.
                showDialog(mEditBtn.getText().toString().trim());
                break;
            case R.id.add_btn:
                // When editing an existing fence, adding a vertex brings up the "确认" menu so the
                // change can be saved. In create mode the edit button does the saving instead.
                if (!mEditBtn.getText().toString().equals(getText(R.string.fence_create))) {
                    mMenuTv.setText("确认");
                    mMenuTv.setVisibility(View.VISIBLE);
                }
                addMarker();
                break;
            case R.id.tv_menu:
                String str = mMenuTv.getText().toString().trim();
                // "修改" enters edit mode, with delete on the edit button and "确认" on the menu. "确认"
                // leaves edit mode and asks before sending the update.
                if (str.equals("修改")) {
                    mAddBtn.setVisibility(View.VISIBLE);
                    mEditBtn.setText(R.string.fence_delete);
                    mEditBtn.setVisibility(View.VISIBLE);
                    mMenuTv.setText("确认");
                } else if (str.equals("确认")) {
                    mAddBtn.setVisibility(View.GONE);
                    mEditBtn.setVisibility(View.GONE);
                    mMenuTv.setText("修改");
                    showDialog("修改");
                }
                break;
        }
    }

    /**
     * 监听手机按键
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Only the first back-key down event closes the screen. Repeats and other keys return
        // false and are not consumed here.
        if (keyCode == event.KEYCODE_BACK && event.getAction() == event.ACTION_DOWN && event.getRepeatCount() == 0) {
            finish();
            flag = true;
        }
        return flag;
    }
}
