/*
 * Base class for the app's screens. On create it reports app start through UmengManage and paints
 * the status bar white with dark icons. It also gives subclasses title-bar views and one shared
 * loading dialog. Subclasses call setContentView and then initTop before touching the title-bar
 * fields. showProgressDialog and dismissProgressDialog share progDialog, which is null whenever no
 * dialog is open.
 */
package com.pelletia.jusgo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.pelletia.jusgo.R;
import com.pelletia.jusgo.manager.UmengManage;
import com.pelletia.jusgo.view.LoadingDialog;
import com.umeng.message.PushAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 *  activity基类
 */
public class BaseActivity extends AppCompatActivity {

    ImageView mBackImg;
    TextView mTitletv;
    TextView mMenuTv;
    ImageView mMenuImg;
    private ImmersionBar mImmersionBar;
    private Dialog progDialog = null;
    private PushAgent mPushAgent;
    private onUmengListener umengListener;
    private Activity activity;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UmengManage.getManage().onAppStart();
        mImmersionBar=ImmersionBar.with(this);
        mImmersionBar.statusBarColor(R.color.color_white).statusBarDarkFont(true);
        mImmersionBar.init();
        activity=this;
    }
    /**
     * The ids must exist in the layout set by the subclass; a missing one leaves its field null.
     */
    public void initTop(){
        mTitletv = (TextView) findViewById(R.id.tv_title_dd);
        mMenuTv = (TextView) findViewById(R.id.tv_menu);
        mBackImg = (ImageView) findViewById(R.id.iv_back_dd);
        mMenuImg = (ImageView) findViewById(R.id.iv_add);
    }

    public void showProgressDialog(String message){
        // Reuses the dialog if one is already open, so a second call only re-shows it and ignores
        // the new message.
        if (progDialog==null){
            LoadingDialog loadingDialog =new LoadingDialog();
            progDialog = loadingDialog.createLoadingDialog(this, message);
        }
        progDialog.show();
        // Each call starts its own one-shot timer that dismisses whatever dialog is open after 5
        // s, even if the request is still running; the dismissal runs on the main thread.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                    }
                });
                // Cancelling the Timer ends its background thread once the single task has run.
                t.cancel();
            }
        }, 5000);//5秒后消失
    }

    public void dismissProgressDialog(){
        try
        {
            if (progDialog!=null){
                Log.w("ble","对话框关闭");
                progDialog.dismiss();
                // Clearing the field lets the next showProgressDialog build a fresh dialog and
                // makes further dismiss calls do nothing.
                progDialog=null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a dialog that is still open when the screen is destroyed.
        dismissProgressDialog();
    }

    public void setUmengListener(onUmengListener umengListener){
        // The listener is only stored; nothing in this class calls it.
        this.umengListener=umengListener;
    }
    public interface onUmengListener{
        void getAlarm(String json);
    }
}
