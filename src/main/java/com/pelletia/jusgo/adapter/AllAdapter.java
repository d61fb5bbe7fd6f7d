/*
 * Binds a list of bikes to rows showing each bike's name and its remaining guard duration in days.
 * setDataChanged replaces the list and refreshes all rows.
 */
package com.pelletia.jusgo.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelletia.jusgo.R;
import com.pelletia.jusgo.model.Bike;

import java.util.List;

public class AllAdapter extends RecyclerView.Adapter<AllAdapter.ViewHolder> {

    private List<Bike> mDatas;

    //初始化数据源
    public AllAdapter(List<Bike> bikes) {
        mDatas = bikes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the row without attaching it to the parent, because RecyclerView attaches rows
        // itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_bikes, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Bike bike = mDatas.get(position);
        holder.mNameTv.setText(bike.getName());
        // The duration is placed between a Chinese label and a day suffix, so a duration of 7
        // shows as the label followed by "7天".
        holder.mTimeTv.setText("剩余保护时间：" + bike.getRemain_guard_duration()+"天");
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mNameTv;
        TextView mTimeTv;

        public ViewHolder(View view) {
            super(view);
            mNameTv = view.findViewById(R.id.device_name_tv);
            mTimeTv = view.findViewById(R.id.device_time_tv);
        }
    }

    /**
     * Keeps the given list by reference and rebinds every row.
     */
    public void setDataChanged(List<Bike> bikes){
        mDatas = bikes;
        notifyDataSetChanged();
    }
}
