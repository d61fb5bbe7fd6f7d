/*
 * Loads the user's bikes from the server into a pull-to-refresh list, copies them into the local
 * LitePal Bike table, and opens a detail screen for a tapped row. onCreate builds the top bar,
 * then initView wires the list and adapter and makes the first getBikes call. Each pull, from
 * either edge, calls getBikes again. The mBikes field is shared state: the response handler
 * replaces it and passes it to the adapter, and the tap handler looks up rows in it by position.
 */
package com.pelletia.jusgo.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.pelletia.jusgo.R;
import com.pelletia.jusgo.adapter.AllAdapter;
import com.pelletia.jusgo.http.okhttp.NetRequest;
import com.pelletia.jusgo.http.okhttp.callback.NetResponse;
import com.pelletia.jusgo.http.okhttp.callback.NetResponseListener;
import com.pelletia.jusgo.http.okhttp.utils.MyPreference;
import com.pelletia.jusgo.manager.UIHelper;
import com.pelletia.jusgo.model.Alarm;
import com.pelletia.jusgo.model.Bike;
import com.pelletia.jusgo.util.LoginUtil;
import com.pelletia.jusgo.util.NetUtil;
import com.pelletia.jusgo.util.ToastUtil;
import com.pelletia.jusgo.view.RecyclerItemClickListener;
import com.pelletia.jusgo.view.SwipyRefreshLayout;
import com.pelletia.jusgo.view.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * Shows the user's bikes as a list and opens a bike's detail screen on tap. The list is fetched
 * when the screen is created and on each pull.
 */
public class BikesActivity extends BaseActivity implements SwipyRefreshLayout.OnRefreshListener {
    private int offset = 1;
    private int count = 10;
    private SwipyRefreshLayout mSwipeLayout;
    private RecyclerView mBikesRv;
    private AllAdapter mAdapter;
    private List<Alarm> mAlarms = new ArrayList<>();
    /**
     * Backs both the adapter and the tap handler. It starts empty, so no rows show until the first
     * response arrives. Each successful load replaces it with a new list rather than changing it
     * in place.
     */
    private List<Bike> mBikes = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bikes);
        // initTop runs first because initView uses the inherited mTitletv and mBackImg views.
        initTop();
        initView();
    }

    private void initView() {
        mTitletv.setText("全部车辆");
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mSwipeLayout = (SwipyRefreshLayout) findViewById(R.id.swipeLayout);
        mBikesRv = (RecyclerView) findViewById(R.id.bikes_rv);
        // The adapter starts with the empty initial list. Later lists reach it only through
        // setDataChanged in getBikes.
        mAdapter = new AllAdapter(mBikes);
        mBikesRv.setAdapter(mAdapter);
        initSwipe();
        getBikes();
        // Row taps go through RecyclerItemClickListener. The position indexes mBikes, which is the
        // same list last passed to the adapter, so the bike_id and name sent to the detail screen
        // belong to the tapped row. Long presses do nothing.
        mBikesRv.addOnItemTouchListener(new RecyclerItemClickListener(this, mBikesRv, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                int bike_id = mBikes.get(position).getBike_id();
                String name = mBikes.get(position).getName();
                UIHelper.showBikeDetail(BikesActivity.this, bike_id, name);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
    }

    private void initSwipe() {
        // The RecyclerView lays out no rows until it has a layout manager, so this must be set for
        // the list to appear.
        mBikesRv.setLayoutManager(new LinearLayoutManager(this));
        mSwipeLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeLayout.setEnabled(true);
        mSwipeLayout.setOnRefreshListener(this);
        // BOTH lets a pull from the top or the bottom edge trigger onRefresh. Either direction
        // reloads the whole list in the same way.
        mSwipeLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        getBikes();
        // The swipe spinner is hidden straight away. The progress dialog shown by getBikes marks
        // the load instead.
        mSwipeLayout.setRefreshing(false);
    }

    private void getBikes() {
        Log.w("getBikes", "开始请求车辆列表");
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_search));
        NetRequest.get().url("https://api.bikeapp.example/v1/bikes")
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization:Bear", MyPreference.getInstance(BikesActivity.this).getToken())
                .addHeader("Bundle", "com.pelletia.jusgo")
                .build()
                .connTimeOut(10000)
                .readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        Log.w("getBikes", "bikes:" + result);
                        try {
                            // Any status other than 200 passes the raw body to LoginUtil.login. A
                            // body that is not JSON, or that lacks status or bikes, throws and
                            // ends in the failure toast. The progress dialog is dismissed after
                            // every one of these paths.
                            if (new JSONObject(result).getInt("status") == 200) {
                                JSONArray json = new JSONObject(result).getJSONArray("bikes");
                                // The local Bike table is cleared once the new list is parsed,
                                // so it holds only the latest server list. If parsing throws, the
                                // table and the screen keep the previous list.
                                mBikes = com.alibaba.fastjson.JSONObject.parseArray(json.toString(), Bike.class);
                                LitePal.deleteAll(Bike.class);
                                for (Bike bike : mBikes) {
                                    // Each parsed Bike's id is copied into bike_id before saving,
                                    // because the tap handler and the detail screen read bike_id.
                                    bike.setBike_id(bike.getId());
                                }
                                LitePal.saveAll(mBikes);
                                mAdapter.setDataChanged(mBikes);
                            } else {
                                LoginUtil.login(BikesActivity.this, result);
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(BikesActivity.this, "获取失败");
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(BikesActivity.this, getString(R.string.error_msg));
                        dismissProgressDialog();
                    }
                });
    }
}
