/*
 * A RecyclerView adapter that shows one row per price option, with its months, its amount and a
 * sale label, and highlights the rows marked true in a parallel list of booleans. Checked rows get
 * the blue background with white text, and unchecked rows get the white background with bar_bg
 * text. A tap changes nothing in the adapter. It sends the row's position and the opposite of its
 * current flag to the registered listener. New colors appear only after setDataChanged supplies a
 * new check list and redraws every row.
 */
package com.pelletia.jusgo.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelletia.jusgo.R;
import com.pelletia.jusgo.model.Price;

import java.util.List;

public class InsuranceAdapter extends RecyclerView.Adapter<InsuranceAdapter.ViewHolder> {
    /**
     * Price options backing the rows; the row count is this list's size.
     */
    private List<Price> mDatas;
    private Context mContext;
    private OnItemClickListener onItemClickListener;
    /**
     * Selection flags indexed like mDatas, so each index must exist for every row position, or
     * get(position) throws IndexOutOfBoundsException.
     */
    private List<Boolean> mCheckList;

    public InsuranceAdapter(Context context, List<Price> datas, List<Boolean> checkDatas){
        this.mContext = context;
        this.mDatas = datas;
        this.mCheckList = checkDatas;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(mContext).inflate(R.layout.layout_insurance,parent,false);
        InsuranceAdapter.ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(final InsuranceAdapter.ViewHolder holder, final int position) {
        Price info_price = mDatas.get(position);
        // The months value is followed by the month unit, so 12 displays as "12个月"; the amount
        // gets a yuan sign prefix.
        holder.mTimeTv.setText(info_price.getMonths() + "个月");
        holder.mMoneytV.setText("￥"  + info_price.getAmount());
        // Both branches set every color because row views are recycled; setting only one state
        // would leave a reused row showing the previous row's highlight.
        if(mCheckList.get(position)){
            holder.view.setBackground(ContextCompat.getDrawable(mContext,R.drawable.shape_blue));
            holder.mTimeTv.setTextColor(ContextCompat.getColor(mContext,R.color.color_white));
            holder.mMoneytV.setTextColor(ContextCompat.getColor(mContext, R.color.color_white));
        }else{
            holder.view.setBackground(ContextCompat.getDrawable(mContext,R.drawable.shape_white));
            holder.mTimeTv.setTextColor(ContextCompat.getColor(mContext,R.color.bar_bg));
            holder.mMoneytV.setTextColor(ContextCompat.getColor(mContext, R.color.bar_bg));
        }
        // Any non-zero discount shows the sale label; GONE rather than INVISIBLE also removes its
        // space.
        if(info_price.getDiscount() != 0)
            holder.mSaleTv.setVisibility(View.VISIBLE);
        else
            holder.mSaleTv.setVisibility(View.GONE);
        // The listener is rebuilt on every bind so it captures the position this holder currently
        // shows.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a registered listener a tap does nothing.
                if(onItemClickListener != null){
                    // Reports the toggled state: a checked row sends false and an unchecked row
                    // sends true; mCheckList itself is not changed here.
                    if(mCheckList.get(position)){
                        onItemClickListener.setOnItemClick(position,false);
                    }else{
                        onItemClickListener.setOnItemClick(position,true);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Caches the row root and its three text views so binding skips findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        private TextView mTimeTv;
        private TextView mMoneytV;
        private TextView mSaleTv;
        private View view;
        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            mTimeTv = (TextView) itemView.findViewById(R.id.insurance_time);
            mMoneytV = (TextView) itemView.findViewById(R.id.insurance_money);
            mSaleTv = (TextView) itemView.findViewById(R.id.insurance_sale);
        }
    }

    //回调方法
    public interface OnItemClickListener{
        /**
         * isChecked is the requested new state for the row at position, not its current state.
         */
        void setOnItemClick(int position,boolean isChecked);
    }

    /**
     * Replaces any earlier listener; passing null turns taps into no-ops.
     */
    public void setOnItemListener(OnItemClickListener onItemClickListener){
        this.onItemClickListener = onItemClickListener;
    }

    //刷新视图
    public void setDataChanged(List<Boolean> mCheckList){
        // Keeps the caller's list as given, so it must still match mDatas in length.
        this.mCheckList = mCheckList;
        // Rebinds every visible row so each one picks up its new flag.
        notifyDataSetChanged();
    }


    //改变选中状态
    private void setClick(InsuranceAdapter.ViewHolder holder, int position){
        if(mCheckList.get(position)){
            holder.view.setBackground(ContextCompat.getDrawable(mContext,R.drawable.shape_white));
            holder.mTimeTv.setTextColor(ContextCompat.getColor(mContext,R.color.bar_bg));
            holder.mMoneytV.setTextColor(ContextCompat.getColor(mContext, R.color.bar_bg));
            onItemClickListener.setOnItemClick(position,false);
        }else{
            holder.view.setBackground(ContextCompat.getDrawable(mContext,R.drawable.shape_blue));
            holder.mTimeTv.setTextColor(ContextCompat.getColor(mContext,R.color.color_white));
            holder.mMoneytV.setTextColor(ContextCompat.getColor(mContext, R.color.color_white));
            onItemClickListener.setOnItemClick(position,true);
        }
    }
}
