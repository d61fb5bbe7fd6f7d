/*
 * Lists ride history rows, each showing the start time and a line with the ride's duration and
 * distance. It also has an edit mode with a checkbox per row, and highlights a single row on
 * click. Three index-parallel lists drive binding: the rides, the caller-owned check states read
 * in edit mode, and the highlight flags the adapter keeps itself. Checkbox taps and row taps are
 * both reported through one listener, with a flag telling them apart. setEditChanged toggles the
 * checkboxes, setDataChanged swaps rides and check states together, and each of them rebinds every
 * row.
 */
package com.pelletia.jusgo.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pelletia.jusgo.R;
import com.pelletia.jusgo.model.Ride;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    private List<Ride> mDatas;//骑行列表
    /**
     * When true, every row shows its checkbox, with the state taken from mCheckList.
     */
    private boolean isEdit = false; //是否编辑
    private boolean isAll;// 是否全选
    /**
     * Supplied by the caller and read by index here; the adapter never writes to it.
     */
    private List<Boolean> mCheckList;// 记录item选择状态
    private Context context;
    /**
     * Highlight flags, one per ride index and initially all false; after a row tap exactly one is
     * true.
     */
    private List<Boolean> isClicks;

    public HistoryAdapter(Context context, List<Ride> historys, List<Boolean> checkList) {
        mDatas = historys;
        mCheckList = checkList;
        this.context = context;
        isClicks = new ArrayList<>();
        if (mDatas.size() > 0) {
            for (int i = 0; i < mDatas.size(); i++) {
                isClicks.add(false);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_history, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Ride ride = mDatas.get(position);
        holder.dateTv.setText(ride.getTime_from());
        //格式化骑行时间
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date startdata = df.parse(ride.getTime_from());
            Date todata = df.parse(ride.getTime_to());
            // Splits the millisecond gap into whole days, then the leftover hours, minutes and
            // seconds; 90,061,000 ms gives 1 day, 1 hour, 1 minute and 1 second.
            long l = todata.getTime() - startdata.getTime();
            long day = l / (24 * 60 * 60 * 1000);
            long hour = (l / (60 * 60 * 1000) - day * 24);
            long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
            long s = (l / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
            StringBuilder time = new StringBuilder();
            // Zero units are omitted, and seconds appear only when the ride lasted under a minute.
            // So the example above reads 1天1小时1分, a 45 second ride reads 45秒, and a zero-length
            // ride gets an empty duration.
            if (day != 0)
                time.append(day + "天");
            if (hour != 0)
                time.append(hour + "小时");
            if (min != 0)
                time.append(min + "分");
            if (day == 0 && hour == 0 && min == 0 && s != 0)
                time.append(s + "秒");
            String distance;
            String unit;
            // Distances under 1000 are shown with one decimal and an M unit; larger ones are
            // divided by 1000 for KM. So 850 gives 850.0M and 2500 gives 2.5KM. String.format uses
            // the default locale, so the decimal separator may differ.
            if (ride.getMileage() == 0) {
                distance = "0";
                unit = "M";
            } else if (ride.getMileage() < 1000) {
                distance = String.format("%.1f", ride.getMileage());
                unit = "M";
            } else {
                distance = String.format("%.1f", ride.getMileage() / 1000);
                unit = "KM";
            }
            String content = "骑行时间：" + time.toString() + " 骑行距离：" + distance + unit;
            CharSequence charSequence;
            // From API 24 the flag-taking overload of fromHtml is used; older versions only have
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                charSequence = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY);
            } else {
                charSequence = Html.fromHtml(content);
            }
            holder.detailTv.setText(charSequence);

        } catch (ParseException e) {
            holder.detailTv.setText("");
            e.printStackTrace();
        }

        if (isEdit) {
            holder.editCb.setVisibility(View.VISIBLE);
            // The checkbox state is set on every bind because a recycled holder keeps the previous
            // row's state.
            holder.editCb.setChecked(mCheckList.get(position));
            holder.editCb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        // Flips relative to mCheckList rather than the widget's own state, and
                        // reports the new state with isCheckbox true; mCheckList changes only if
                        // the caller's list changes.
                        if (mCheckList.get(position)){
                            holder.editCb.setChecked(false);
                            onItemClickListener.setOnItemClick(position,false,true);
                        }else {
                            holder.editCb.setChecked(true);
                            onItemClickListener.setOnItemClick(position,true,true);
                        }

                    }
                }
            });
        } else {
            holder.editCb.setVisibility(View.GONE);
        }

        JSONObject.toJSONString(ride);
        // A row tap first reports the position captured at bind time as checked with isCheckbox
        // false. It then moves the highlight to the holder's current layout position and refreshes
        // all rows.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.setOnItemClick(position, true, false);
                }
                int position = holder.getLayoutPosition();
                for (int i = 0; i < isClicks.size(); i++) {
                    isClicks.set(i, false);
                }
                isClicks.set(position, true);
                notifyDataSetChanged();
            }
        });

        // Both colors are set explicitly because recycled holders keep their last background.
        if (isClicks.get(position)) {
            holder.layout_history_adapter.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTransparentGray));
        } else {
            holder.layout_history_adapter.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white));
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView dateTv;
        TextView detailTv;
        AppCompatCheckBox editCb;
        View view;
        RelativeLayout layout_history_adapter;
        public ViewHolder(View itemView) {
            super(itemView);
            dateTv = itemView.findViewById(R.id.history_date);
            detailTv = itemView.findViewById(R.id.history_detail_tv);
            editCb = itemView.findViewById(R.id.history_cb);
            view = itemView.findViewById(R.id.layout_history);
            layout_history_adapter = itemView.findViewById(R.id.layout_history_adapter);
        }
    }

    /**
     * Rebinds all rows so each checkbox is shown or hidden to match the new mode.
     */
    public void setEditChanged(boolean isEditChanged) {
        isEdit = isEditChanged;
        notifyDataSetChanged();
    }

    /**
     * Replaces the rides and their check states together. isClicks gains a flag for each new row.
     */
    public void setDataChanged(List<Ride> histories, List<Boolean> list) {
        mDatas = histories;
        mCheckList = list;
        // Existing flags are kept, so a highlighted index stays highlighted. With 3 flags and 5
        // rides, two false flags are added; a shorter list leaves the extra flags unread.
        while (isClicks.size() < mDatas.size()) {
            isClicks.add(false);
        }
        notifyDataSetChanged();
    }

    public void setAll() {
        isAll = true;
        notifyDataSetChanged();
    }
    public interface OnItemClickListener {
        void setOnItemClick(int posotion, boolean isChecked, boolean isCheckbox);
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Leaves mCheckList as it was, so check states still come from the list given earlier. Adds
     * one false flag per ride to isClicks without clearing the flags already there.
     */
    public void setDateChanged(List<Ride> rides) {
        mDatas = rides;
        if (mDatas.size() > 0) {
            for (int i = 0; i < mDatas.size(); i++) {
                isClicks.add(false);
            }
        }
        notifyDataSetChanged();
    }
}
