/*
 * Shows alarm records in a RecyclerView with each alarm's creation time, name and position, and
 * keeps at most one row highlighted after a click. A Boolean list parallel to the alarm list holds
 * one highlight flag per index. The constructor and setDateChanged rebuild those flags all false,
 * and a row click sets only its own flag. A full refresh then repaints every row grey or white
 * from the flags. The click listener has to be set before rows are bound, because binding attaches
 * the click handler only when a listener is present.
 */
package com.pelletia.jusgo.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelletia.jusgo.R;
import com.pelletia.jusgo.model.Alarm;

import java.util.ArrayList;
import java.util.List;

public class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.ViewHolder> {

    private List<Alarm> mDatas = new ArrayList<>();
    private ViewHolder mVh;
    private OnItemClickListener mOnItemClickListener;
    private Context mContext;
    /**
     * One flag per alarm at the same index; true marks the highlighted row.
     */
    private List<Boolean> isClicks;

    //初始化数据源
    public AlarmAdapter(List<Alarm> alarmRecordList, Context context) {
        this.mDatas = alarmRecordList;
        mContext = context;
        // With an empty list isClicks stays unset; it is only built once a non-empty list arrives
        // here or in setDateChanged.
        if (mDatas.size()>0){
            isClicks = new ArrayList<>();
            for (int i = 0; i < mDatas.size(); i++) {
                isClicks.add(false);
            }
        }

    }


    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_alarm, parent, false);
        mVh = new ViewHolder(v);
        return mVh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Alarm alarm = mDatas.get(position);
        holder.mDateTv.setText(alarm.getCreated());
        holder.mActionTv.setText(alarm.getName());
        holder.mAddressTv.setText(alarm.getAlarm_position());

        // Rows bound while no listener is set get no click handler until they are bound again.
        if (mOnItemClickListener != null) {
            //这里利用回调来给RecyclerView设置点击事件
            holder.layout_alarm_adapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the holder's current layout position rather than the captured one, so
                    // the flag matches where the row sits when it is tapped.
                    int position = holder.getLayoutPosition();
                    for (int i = 0; i < isClicks.size(); i++) {
                        isClicks.set(i,false);
                    }
                    isClicks.set(position,true);
                    // A full refresh is needed so that the previously highlighted row is rebound
                    // and turns white again.
                    notifyDataSetChanged();

                    mOnItemClickListener.onItemClick(holder.itemView, position);
                }
            });
        }

        // Recycled holders keep their old background, so both branches always set a color.
        if (isClicks.get(position)){
            holder.layout_alarm_adapter.setBackgroundColor(ContextCompat.getColor(mContext,R.color.colorTransparentGray));
        }else {
            holder.layout_alarm_adapter.setBackgroundColor(ContextCompat.getColor(mContext,R.color.color_white));
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mDateTv;
        TextView mActionTv;
        TextView mAddressTv;
        LinearLayout layout_alarm_adapter;

        public ViewHolder(View itemView) {
            super(itemView);
            mDateTv = itemView.findViewById(R.id.alarm_date);
            mActionTv = itemView.findViewById(R.id.alarm_action);
            mAddressTv = itemView.findViewById(R.id.alarm_address);
            layout_alarm_adapter = itemView.findViewById(R.id.layout_alarm_adapter);

        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setDateChanged(List<Alarm> alarms) {
        mDatas = alarms;
        // The flags are rebuilt all false, so a new list clears any highlight; an empty list
        // leaves the old flags untouched, and with zero rows none are read.
        if (mDatas.size()>0){
            isClicks = new ArrayList<>();
            for (int i = 0; i < mDatas.size(); i++) {
                isClicks.add(false);
            }
        }
        notifyDataSetChanged();
    }

}
