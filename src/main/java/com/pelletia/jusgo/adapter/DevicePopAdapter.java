/*
 * RecyclerView adapter for a vehicle picker: one row per string in the caller's list, each bound
 * to a single text view.
 */
package com.pelletia.jusgo.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelletia.jusgo.R;

import java.util.List;

/**
 * 切换车辆弹窗：每行一个车名，最后一行（空名）是添加车辆
 */
public class DevicePopAdapter extends RecyclerView.Adapter<DevicePopAdapter.ViewHolder> {

    private List<String> mDatas;

    public DevicePopAdapter(List<String> names) {
        // Holds the caller's list itself, so the caller's later edits show after a notify call.
        mDatas = names;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_pop, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String name = mDatas.get(position);
        // An empty name marks the add-vehicle row. For example, names ["A", ""] show "A" and then
        // "+ 添加车辆".
        holder.mNameTv.setText(name.isEmpty() ? "+ 添加车辆" : name);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mNameTv;

        public ViewHolder(View view) {
            super(view);
            mNameTv = view.findViewById(R.id.pop_name_tv);
        }
    }
}
