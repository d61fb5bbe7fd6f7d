/*
 * Builds AMap marker info windows in code: a white vertical layout with the marker's title above
 * its snippet.
 */
package com.pelletia.jusgo.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.pelletia.jusgo.manager.ActivityManage;

/**
 * 地图Marker的信息窗：显示标题和内容
 */
public class InfoWinAdapter implements AMap.InfoWindowAdapter {

    @Override
    public View getInfoWindow(Marker marker) {
        // Views are created on the activity that ActivityManage last saw resumed, because this
        // adapter holds no context of its own.
        Activity context = ActivityManage.getScreenManager().currentActivity();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        TextView title = new TextView(context);
        title.setText(marker.getTitle());
        layout.addView(title);
        TextView snippet = new TextView(context);
        snippet.setText(marker.getSnippet());
        layout.addView(snippet);
        return layout;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Only the full-window path is used; no separate contents view is supplied.
        return null;
    }
}
