/*
 * Lists notification settings, one row per notification, showing its name and its delivery methods
 * turned into Chinese labels. setDateChanged swaps in a new list by reference and rebinds every
 * row.
 */
package com.pelletia.jusgo.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelletia.jusgo.R;
import com.pelletia.jusgo.model.Notification;

import java.util.List;

public class AlarmSettingAdapter extends RecyclerView.Adapter<AlarmSettingAdapter.ViewHolder> {

    private List<Notification> mDatas;
    private Activity mContext;

    //初始化数据源
    public AlarmSettingAdapter(List<Notification> notifications, Activity context) {
        mDatas = notifications;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_alarm_setting, parent, false);
        final ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Notification notification = mDatas.get(position);
        // Each replace is a plain substring replacement applied in sequence, so a methods string
        // such as "sms,call" keeps its separators and has each keyword swapped for its label. Text
        // that is not one of the four keywords passes through unchanged, and a keyword inside a
        // longer word is replaced as well.
        String methods = notification.getMethods().
                replace("wechat", "微信").
                replace("sms", "短信").
                replace("call", "电话").
                replace("off", "关闭");
        holder.typeTv.setText(notification.getName());
        holder.methodsTv.setText(methods);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView typeTv;
        TextView methodsTv;
        public ViewHolder(final View itemView) {
            super(itemView);
            view = itemView;
            typeTv = itemView.findViewById(R.id.alarm_type_tv);
            methodsTv = itemView.findViewById(R.id.alarm_methods);
        }
    }

    /**
     * The list is held by reference, not copied, so later changes to it show up the next time rows
     * are bound.
     */
    public void setDateChanged(List<Notification> notifications) {
        mDatas = notifications;
        notifyDataSetChanged();
    }

}
