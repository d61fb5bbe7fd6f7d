/*
 * Checks whether any network interface reports a connected state. If none does, a dialog asks the
 * user to open the system wireless settings.
 */
package com.pelletia.jusgo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.TextView;

public class NetUtil {
    public static boolean isNetworkAvalible(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when the connectivity service or its network list is missing. Otherwise
        // the first connected entry ends the scan with true.
        if (cm != null) {
            NetworkInfo[] net_info = cm.getAllNetworkInfo();
            if (net_info != null) {
                for (int i = 0; i < net_info.length; i++) {
                    if (net_info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void checkNetwork(final Activity activity){
        if(!isNetworkAvalible(activity)) {
            TextView msg = new TextView(activity);
            msg.setText("当前没有可以使用的网络，请设置网络！");
            // The cancel listener is empty, so that button only closes the dialog. The confirm
            // button opens the wireless settings with request code 0, and the result comes back to
            // this activity's onActivityResult.
            new AlertDialog.Builder(activity).setTitle("网络状态提示").setView(msg)
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                        }
                    })
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //跳转到设置界面
                 activity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
                        }
                    }).create().show();
        }
    }
}
