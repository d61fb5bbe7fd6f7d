/*
 * Shows the "my account" page: the user's avatar, name and masked phone, plus the currently chosen
 * bike and its remaining protection days. The profile is fetched from the server on every resume.
 * The bike list is fetched only on the first visible pass through lazyLoad, written into the
 * LitePal store, and read back from that store on each resume. Views are found through the host
 * activity once onViewCreated runs, so the network callbacks that fill them depend on initView
 * having run. Taps on the page's sections are routed to UIHelper screens.
 */
package com.pelletia.jusgo.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelletia.jusgo.R;
import com.pelletia.jusgo.http.okhttp.NetRequest;
import com.pelletia.jusgo.http.okhttp.callback.NetResponse;
import com.pelletia.jusgo.http.okhttp.callback.NetResponseListener;
import com.pelletia.jusgo.http.okhttp.utils.MyPreference;
import com.pelletia.jusgo.manager.UIHelper;
import com.pelletia.jusgo.model.Bike;
import com.pelletia.jusgo.model.User;
import com.pelletia.jusgo.util.LogUtil;
import com.pelletia.jusgo.util.LoginUtil;
import com.pelletia.jusgo.util.ToastUtil;
import com.pelletia.jusgo.view.LoadingDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

public class UserFrag extends Fragment implements View.OnClickListener{

    private CircleImageView mHeadImg;
    private TextView mNameTv;
    private TextView mPhoneTv;
    private TextView mBikeNameTv;
    private TextView mBikeTimeTv;
    private LinearLayout mBikeLayout;
    private LinearLayout mBikesLayout;
    private LinearLayout mNoLayout;
    /**
     * Raw JSON of the last loaded user, passed unchanged to the user center screen and null until
     * getUser succeeds.
     */
    private String mJson;
    private User mUser;
    private Bike mBike;
    /**
     * Bikes currently shown; replaced both by the local store in onResume and by the server list
     * in getBikes.
     */
    private List<Bike> mBikes = new ArrayList<>();
    /**
     * The host activity, cached in onCreate and used for every view lookup, preference read and
     * toast.
     */
    public Activity context;
    /**
     * Set once the view exists; lazyLoad needs both this and isUIVisible before fetching bikes.
     */
    private boolean isViewCreated;
    private boolean isUIVisible;
    private View mRootView;
    private Dialog progDialog = null;



    /**
     * Attaches an empty argument bundle, so the fragment carries no arguments.
     */
    public static UserFrag newInstance() {

        Bundle args = new Bundle();

        UserFrag fragment = new UserFrag();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the inflated root across view recreations, so inflation happens only once per
        // fragment instance.
        if(null == mRootView){
            mRootView = inflater.inflate(R.layout.frag_user,container,false);
        }
        isViewCreated = true;
        // Covers the case where the fragment became visible before its view existed.
        lazyLoad();
        return mRootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager can call this before onCreateView, so the visible flag is stored and lazyLoad
        // decides whether the view is ready.
        if(isVisibleToUser){
            isUIVisible = true;
            lazyLoad();
        }else{
            isUIVisible = false;
        }
    }

    //懒加载数据
    private void lazyLoad(){
        if(isViewCreated && isUIVisible){
            // Clearing the visible flag after the fetch means the bike list loads once per time
            // the page becomes visible, not again on the later onCreateView call.
            getBikes();
            isUIVisible = false;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile is refreshed on each resume; the bikes come from the local store so they
        // show without waiting for the network.
        getUser();
        mBikes = LitePal.findAll(Bike.class);
        showBikes();
    }

    private void initView(){
        // The title bar and the page rows are looked up through the activity rather than
        // mRootView, so every one of these ids must be reachable from the activity's view
        // hierarchy.
        ImageView iv_add = (ImageView) context.findViewById(R.id.iv_add);
        iv_add.setVisibility(View.INVISIBLE);
        TextView titleTv= (TextView) context.findViewById(R.id.tv_title_dd);
        titleTv.setText("我的");

        //find view
        mHeadImg = (CircleImageView) context.findViewById(R.id.head_img);
        mNameTv = (TextView) context.findViewById(R.id.tv_name);
        mPhoneTv = (TextView) context.findViewById(R.id.tv_phone);
        mBikeNameTv = (TextView) context.findViewById(R.id.device_name_tv);
        mBikeTimeTv = (TextView) context.findViewById(R.id.device_time_tv);
        mBikeLayout = (LinearLayout) context.findViewById(R.id.layout_current_bike);
        mBikesLayout = (LinearLayout) context.findViewById(R.id.layout_bikes);
        mNoLayout = (LinearLayout) context.findViewById(R.id.layout_no);

        //set listener
        context.findViewById(R.id.user_layout).setOnClickListener(this);
        context.findViewById(R.id.layout_feedback).setOnClickListener(this);
        context.findViewById(R.id.layout_about).setOnClickListener(this);
        context.findViewById(R.id.all_tv).setOnClickListener(this);
        mBikeLayout.setOnClickListener(this);

    }


    //获取个人信息
    private void getUser(){
        String url = "https://api.bikeapp.example/v1/user";
        // The saved token is sent in a request header; both timeouts are 10000 ms.
        String token = MyPreference.getInstance(context).getToken();
        NetRequest.get()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization:Bear", token)
                .addHeader("Bundle","com.pelletia.jusgo")
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        // Parsing runs on a new thread, and only setData is posted back to the UI
                        // thread because it touches views.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String result = netResponse.getResult().toString();
                                LogUtil.d("user:" + result);
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    // Any status other than 200 is passed to LoginUtil.login, as
                                    // is any parse failure in the catch below.
                                    if(jsonObject.getInt("status") == 200){
                                        JSONObject json = new JSONObject(result).getJSONObject("user");
                                        mJson = json.toString();
                                        // The nested user object is kept both as text in mJson and
                                        // as a parsed User.
                                        mUser = com.alibaba.fastjson.JSONObject.parseObject(mJson,User.class);
                                        context.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setData();
                                            }
                                        });
                                    }else{
                                        //过期重新登录
                                        LoginUtil.login(context,result);
                                    }
                                }catch (Exception e){
                                    LoginUtil.login(context,result);
                                    e.printStackTrace();
                                }

                            }
                        }).start();
                    }
                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(context,getString(R.string.error_msg));
                    }
                });
    }

    //获取车辆
    private void getBikes(){
        Log.w("getBikes","开始请求车辆列表");
        String url = "https://api.bikeapp.example/v1/bikes";
        String token = MyPreference.getInstance(context).getToken();
        NetRequest.get()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization:Bear", token)
                .addHeader("Bundle","com.pelletia.jusgo")
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        Log.w("getBikes","bikes:" + result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if(jsonObject.getInt("status") == 200){
                                JSONArray json = new JSONObject(result).getJSONArray("bikes");
                                // The stored bikes are cleared before saving, so the local table
                                // ends up holding only the latest server list.
                                LitePal.deleteAll(Bike.class);
                                mBikes = new ArrayList<Bike>();
                                mBikes = com.alibaba.fastjson.JSONObject.parseArray(json.toString(),Bike.class);
                                for (Bike bike : mBikes) {
                                    // Copies each server id into bike_id, the column that
                                    // showBikes queries and that the bike detail screen receives.
                                    bike.setBike_id(bike.getId());
                                }
                                LitePal.saveAll(mBikes);
                                showBikes();
                            }else{
                                // A non-200 status goes to the login flow, while a parse error is
                                // only logged and leaves the earlier list showing.
                                LoginUtil.login(context,result);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(context,getString(R.string.error_msg));
                    }
                });
    }

    //显示车辆
    private void showBikes(){
        // An empty list hides the bike section and shows the "no bike" layout instead.
        if(mBikes.size() > 0){
            mBikesLayout.setVisibility(View.VISIBLE);
            mNoLayout.setVisibility(View.GONE);

            int bikeid = MyPreference.getInstance(context).getDeviceId();
            // Looks up the preferred device id in the store. For example, a saved id of 7 shows
            // the stored row with bike_id 7, and if no row matches, the first bike in mBikes is
            // shown.
            List<Bike> bikeresult = LitePal.where("bike_id = ?",String.valueOf(bikeid)).find(Bike.class);
            if(bikeresult.size() > 0){
                mBike = bikeresult.get(0);
            }else{
                mBike = mBikes.get(0);
            }
            mBikeNameTv.setText(mBike.getName());
            // Remaining protection is shown in days, e.g. 30 becomes the label followed by "30天".
            mBikeTimeTv.setText("剩余保护时间：" + mBike.getRemain_guard_duration() + "天");
        }else{
            mBikesLayout.setVisibility(View.GONE);
            mNoLayout.setVisibility(View.VISIBLE);
        }
    }

    //设置数据
    private void setData(){
        try {
            String url = mUser.getPortrait();
            // The app logo is shown as a placeholder while the portrait loads or if it has no URL.
            Glide.with(this).load(url).placeholder(R.mipmap.ic_logo).into(mHeadImg);
            mNameTv.setText(mUser.getName());

            String phone = mUser.getPhone();
            StringBuilder s = new StringBuilder(phone);
            // Masks digits 3 to 6 and then inserts spaces at indexes 3 and 8. For example,
            // 12345678901 becomes 123****8901 and then 123 ****8901, and finally 123 **** 8901.
            s.replace(3,7,"****");
            for (int i=0;i<phone.length();i++){
                if(i == 8 || i == 3){
                    s.insert(i," ");
                }
            }
            mPhoneTv.setText(s.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 加载等待框
     */
    public void showProgressDialog(String m) {
        // Builds the dialog only when none exists, so repeated calls reuse it until it is
        // dismissed.
        if (progDialog == null) {
            LoadingDialog loadingDialog = new LoadingDialog();
            progDialog = loadingDialog.createLoadingDialog(context, m);
        }
        progDialog.show();
        final Timer t = new Timer();
        // The dialog closes itself after 2000 ms on the Timer's thread, and the timer is then
        // cancelled so its thread ends.
        t.schedule(new TimerTask() {
            public void run() {
                dismissProgressDialog();
                t.cancel();
            }
        }, 2000);
    }

    /**
     * 关闭等待框
     */
    public void dismissProgressDialog() {
        try {
            if (progDialog != null) {
                Log.w("ble", "对话框关闭");
                progDialog.dismiss();
                // Clearing the reference makes the next showProgressDialog build a fresh dialog.
                progDialog = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.user_layout:
                // mJson is null if the profile has not loaded yet.
                UIHelper.showUserCenter(context,mJson);
                break;
            case R.id.layout_feedback:
                UIHelper.showFeedback(context);
                break;
            case R.id.layout_about:
                UIHelper.showAbout(context);
                break;
            case R.id.layout_current_bike:
                // Ignored until showBikes has picked a bike.
                if(mBike != null){
                    UIHelper.showBikeDetail(context,mBike.getBike_id(),mBike.getName());
                }
                break;
            case R.id.all_tv:
                UIHelper.showAll(context);
                break;

        }
    }
}
